/*
 * Holds one generated toolpath's moves and warnings with its own copies of the tool and lists, and
 * estimates run time by summing each move's distance over its rate.
 */
package com.evmevik.burin.core;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Output of the generator: moves plus warnings. */
public final class ToolpathResult {
    public UUID specID;
    public Tool tool;
    public List<Move> moves;
    public List<String> warnings;

    public ToolpathResult(UUID specID, Tool tool, List<Move> moves, List<String> warnings) {
        this.specID = specID;
        // Copies the tool and both lists, so later edits to the caller's objects do not reach this
        // result.
        this.tool = tool.copy();
        this.moves = new ArrayList<>(moves);
        this.warnings = new ArrayList<>(warnings);
    }

    public ToolpathResult copy() {
        return new ToolpathResult(specID, tool, moves, warnings);
    }

    /** Rough cutting-time estimate in seconds. */
    public double estimatedSeconds(double startZ, double rapidRate) {
        double t = 0;
        // Starting at the first move's target makes that first move add no time; startZ only
        // matters when there are no moves.
        var p = moves.isEmpty() ? new Vec3(0, 0, startZ) : moves.get(0).to();
        for (var m : moves) {
            double d = p.distance(m.to());
            switch (m.kind()) {
                case rapid -> t += d / rapidRate;
                case plunge -> t += d / Math.max(1, tool.plungeRate);
                // Time accumulates in minutes; for example, 100 units fed at 500 per minute adds
                // 0.2, which is 12 seconds after the final times 60.
                default -> t += d / Math.max(1, m.rate(tool));
            }
            if (m.dwell() != null) t += m.dwell() / 60_000.0;
            p = m.to();
        }
        return t * 60;
    }

    public double estimatedSeconds(double startZ) {
        return estimatedSeconds(startZ, 5080);
    }
}
