package com.evmevik.burin.core.step;

import com.evmevik.burin.core.export.CutList;

import java.time.Duration;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

/**
 * A {@link STEPDesignExporter} test double: it returns a fixed {@code .step} byte array and a
 * {@link ConversionReport} whose {@link ConversionReport#includedCuts()} mirrors the number of cuts found
 * in the design. It can simulate build time and honour cancellation.
 */
public final class FixedSTEPExporter implements com.evmevik.burin.core.step.STEPDesignExporter {
    public final byte[] step;
    public final Duration delay;

    public FixedSTEPExporter(byte[] step, Duration delay) { this.step = step; this.delay = delay; }
    public FixedSTEPExporter(byte[] step) { this(step, Duration.ZERO); }

    @Override
    public Export exportSTEP(byte[] design, Consumer<String> progress) {
        progress.accept("Building the STEP file…");
        if (delay.compareTo(Duration.ZERO) > 0) {
            // Sleeping stands in for build time, so tests can cancel a save while it is in flight.
            try { Thread.sleep(delay.toMillis()); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new CancellationException("Save as STEP stopped"); }
        }
        // This catches an interrupt that arrived with no delay configured, so cancellation is
        // still reported as a CancellationException.
        if (Thread.currentThread().isInterrupted()) throw new CancellationException("Save as STEP stopped");
        int cuts;
        // A design that CutList cannot parse counts as zero cuts rather than failing the export.
        try { cuts = CutList.parse(design).cuts.size(); }
        catch (RuntimeException e) { cuts = 0; }
        return new Export(step, ConversionReport.ofSolids(1).withIncludedCuts(cuts));
    }
}
