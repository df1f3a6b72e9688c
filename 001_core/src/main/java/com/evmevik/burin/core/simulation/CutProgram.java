package com.evmevik.burin.core.simulation;

import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.Vec3;

import java.util.List;

// A compiled program presented for simulation.
// toolpathNames / toolpathLines are parallel lists.
public record CutProgram(
        String title,
        String text,                // the G-code
        Tool tool,
        List<String> toolpathNames,
        List<Integer> toolpathLines,
        Vec3 offset,
        double rapidRate,
        Double maxPower) {          // nullable

    public CutProgram {
        // Immutable copies; null lists or null elements throw.
        toolpathNames = List.copyOf(toolpathNames);
        toolpathLines = List.copyOf(toolpathLines);
    }

    /** Constructor without an explicit max power. */
    public CutProgram(String title, String text, Tool tool, List<String> toolpathNames,
                      List<Integer> toolpathLines, Vec3 offset, double rapidRate) {
        this(title, text, tool, toolpathNames, toolpathLines, offset, rapidRate, null);
    }

    /**
     * The program-origin → render-frame offset: the job's origin offset plus the tile corner in XY,
     * and the negated Z offset in Z.
     */
    public static Vec3 offset(JobSetup job, Vec2 tileCorner) {
        Vec2 o = job.originOffset();
        // Z is negated, so a positive zOffset lowers the render frame.
        return new Vec3(o.x() + tileCorner.x(), o.y() + tileCorner.y(), -job.zOffset());
    }

    public static Vec3 offset(JobSetup job) { return offset(job, Vec2.zero); }
}
