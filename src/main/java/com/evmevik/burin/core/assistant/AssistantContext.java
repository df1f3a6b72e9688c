package com.evmevik.burin.core.assistant;

import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;

import java.util.ArrayList;
import java.util.List;

/** Job limits, available bits, and optional creative tools for one request. */
public record AssistantContext(JobSetup job, List<Tool> bits, boolean creativeLicense,
        List<String> fonts, double margin, double minCapHeight) {

    public AssistantContext {
        // Copied so the caller's later edits to the job cannot change limits for this request.
        job = job.copy(); // defensive copy
        List<Tool> kept = new ArrayList<>();
        // Laser tools are not bits; keep copies of the rest.
        for (Tool t : bits) if (!t.isLaser()) kept.add(t.copy());
        bits = List.copyOf(kept);
        // A null fonts list or null entry throws here.
        fonts = List.copyOf(fonts);
    }

    public AssistantContext(JobSetup job, List<Tool> bits, boolean creativeLicense) {
        this(job, bits, creativeLicense, List.of(), 10, 6.0);
    }

    public AssistantContext(JobSetup job) { this(job, List.of(), false); }

    /** Smallest diameter among cutting bits (not V-bit, engraving, chamfer or drill), clamped to 0.5–1.5 mm; 1.5 when there is none. */
    public double minFeature() {
        Double smallest = null;
        for (Tool t : bits) {
            if (t.type != ToolType.vBit && t.type != ToolType.engraving
                    && t.type != ToolType.chamfer && t.type != ToolType.drill
                    && (smallest == null || t.diameter < smallest)) smallest = t.diameter;
        }
        // Clamped into 0.5–1.5 mm: a 0.2 mm bit gives 0.5, a 3 mm bit gives 1.5, and no qualifying
        // bit also gives 1.5.
        return Math.max(0.5, Math.min(smallest == null ? 1.5 : smallest, 1.5));
    }

    public AssistantLimits limits() {
        return new AssistantLimits(job.materialRect(), margin, minFeature(), minCapHeight);
    }
}
