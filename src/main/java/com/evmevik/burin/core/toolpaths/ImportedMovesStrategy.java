package com.evmevik.burin.core.toolpaths;

import com.evmevik.burin.core.MoveBuilder;
import com.evmevik.burin.core.ToolpathError;
import com.evmevik.burin.core.ToolpathGenerator;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.Vec3;
import com.evmevik.burin.core.compute.GenerationContext;
import com.evmevik.burin.core.extensions.SpecFeatures;
import com.evmevik.burin.core.extensions.ToolpathInput;
import com.evmevik.burin.core.extensions.ToolpathStrategy;

import java.util.List;

/**
 * The imported moves' strategy: it generates nothing. It replays the recorded moves, lifted by the start-depth
 * shift, and warns when the placement, the bit or the depths no longer match what was imported.
 *
 * Missing moves or a problem reported by the project refuse with an error rather than answer empty.
 */
public final class ImportedMovesStrategy implements ToolpathStrategy {
    public static final ToolpathKind kindID = new ToolpathKind("imported-moves");

    @Override
    public ToolpathKind kind() {
        return kindID;
    }

    @Override
    public String label() {
        return "Imported Moves";
    }

    @Override
    public String symbol() {
        return "arrow.down.doc";
    }

    @Override
    public String summary() {
        return "Imported from a CRV project: Makivo replays the file's moves. Start depth moves the whole program up"
                + " or down; change the bit or the depths below the start in the program that made the file.";
    }

    @Override
    public boolean usesBitStepover() {
        return false;
    }

    /** No tunable features. */
    @Override
    public SpecFeatures features() {
        return SpecFeatures.of();
    }

    @Override
    public boolean isCompanion() {
        return true;
    }

    @Override
    public void generate(ToolpathInput input, MoveBuilder b, List<String> warnings) {
        // A missing record is an error, not an empty toolpath, so a lost import never looks like a
        // finished one with no cuts.
        var stored = input.project().importedMoves(input.spec().id);
        if (stored == null) throw ToolpathError.invalid(
                "This toolpath's imported moves are missing. Import it from the CRV project again.");
        var problem = input.project().importedMovesProblem(input.spec());
        if (problem != null) throw ToolpathError.invalid(problem);
        var tool = input.spec().tool;
        var u = input.project().job.units;
        var depthNote = stored.depthNote(tool);
        if (depthNote != null) warnings.add(depthNote);
        var toolNote = stored.toolNote(tool, u);
        if (toolNote != null) warnings.add(toolNote);
        var ctx = GenerationContext.current();
        var moves = stored.moves();
        var shift = stored.shift();
        // The depth checks use the lifted deepest cut, the depth the machine will actually reach.
        var deepest = ImportedMoves.cutDepth(ImportedMoves.depths(moves).cut(), shift);
        var depth = ToolpathGenerator.depthWarning(deepest, input.project().job);
        if (depth != null) warnings.add(depth);
        // A cut deeper than the bit's flute length runs its shank into the wall.
        if (tool.fluteLength > 0 && deepest > tool.fluteLength + 1e-6)
            warnings.add("It cuts " + u.format(deepest) + " " + u.abbreviation() + " deep but \u201C"
                    + tool.name + "\u201D only cuts " + u.format(tool.fluteLength) + " " + u.abbreviation()
                    + " deep (its flute length): the shank would rub.");
        var raised = false;
        for (int i = 0; i < moves.size(); i++) {
            // Checks for cancellation every 4096 moves.
            if ((i & 0xFFF) == 0) ctx.checkCancelled();
            var m = moves.get(i);
            var z = m.to().z() + shift;
            // Only moves at or above the top get the clearance rule; cuts below it keep their
            // lifted z even when the lift takes them above zero.
            if (m.to().z() >= -1e-9) {
                // Moves at or above the top keep their shifted height unless it falls below 0.5; then they rise
                // to 0.5, but never above their imported height.
                z = Math.min(Math.max(z, 0.5), m.to().z());
                // Notes when the clearance rule raised a move above its shifted height, so the
                // warning appears once.
                if (z > m.to().z() + shift + 1e-9) raised = true;
            }
            // xy is replayed as stored; only z is changed.
            b.emit(m.kind(), new Vec3(m.to().xy(), z));
        }
        if (raised) warnings.add(travelRaisedWarning);
    }

    /** Added when moves at or above the top were raised to the clearance height. */
    public static final String travelRaisedWarning =
            "The imported program's travel height was raised to clear the material.";
}
