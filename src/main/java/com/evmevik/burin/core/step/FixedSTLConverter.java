package com.evmevik.burin.core.step;

import java.time.Duration;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

/**
 * A {@link STEPMeshConverter} test double: it returns a fixed STL byte array regardless of the
 * STEP input, with a triangle count read from the STL's binary header (or zero when the data is shorter
 * than that header). It can also simulate how long the conversion takes, and honour cancellation.
 */
public final class FixedSTLConverter implements STEPMeshConverter {
    public final byte[] stl;
    public final Duration delay;

    public FixedSTLConverter(byte[] stl, Duration delay) { this.stl = stl; this.delay = delay; }
    public FixedSTLConverter(byte[] stl) { this(stl, Duration.ZERO); }

    @Override
    public Conversion convertSTEP(byte[] data, String filename, Consumer<String> progress) {
        // The size check runs before any delay, so oversized input fails the same way the real
        // converter does.
        STEPMeshConversion.checkSize(data);
        progress.accept("Converting " + filename + "…");
        if (delay.compareTo(Duration.ZERO) > 0) {
            try { Thread.sleep(delay.toMillis()); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new CancellationException("STEP conversion stopped"); }
        }
        if (Thread.currentThread().isInterrupted()) throw new CancellationException("STEP conversion stopped");
        // Read the triangle count straight from the STL's little-endian binary header (bytes 80..83).
        int triangles = 0;
        if (stl.length >= 84) {
            // The mask with 0xFFL stops sign extension of each byte, so bytes 80..83 of 10 00 00
            // 00 give 16.
            long n = (stl[80] & 0xFFL) | ((stl[81] & 0xFFL) << 8) | ((stl[82] & 0xFFL) << 16) | ((stl[83] & 0xFFL) << 24);
            // Counts of 2^31 or more wrap to a negative int.
            triangles = (int) n;
        }
        return new Conversion(stl, ConversionReport.ofTriangles(triangles));
    }
}
