/*
 * Replays a spec's stored imported moves into the move builder unchanged. It first looks the
 * stored blob up by spec id and throws an invalid-toolpath error if the blob is absent or the
 * project reports a problem with it. It then adds warnings for a placement that scales or mirrors
 * the moves, a bit that differs from the imported one, and cuts deeper than the flute length.
 * Finally it emits the decoded moves in order.
 */
package com.evmevik.burin.core.toolpaths;

import com.evmevik.burin.core.Move;
import com.evmevik.burin.core.MoveBuilder;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolpathError;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.compute.GenerationContext;
import com.evmevik.burin.core.extensions.SpecFeatures;
import com.evmevik.burin.core.extensions.ToolpathInput;
import com.evmevik.burin.core.extensions.ToolpathStrategy;

import java.util.List;

/**
 * The {@link ToolpathStrategy} that replays the stored moves of a Vectric VCarve import verbatim.
 */
public final class ImportedMovesStrategy implements ToolpathStrategy {

    public static final ToolpathKind kindID = new ToolpathKind("imported-moves");

    @Override public ToolpathKind kind() { return kindID; }
    @Override public String label() { return "Imported Moves"; }
    @Override public String symbol() { return "arrow.down.doc"; }
    @Override public String summary() { return "Imported from VCarve: Makivo replays Vectric's moves; change the bit or depths in VCarve."; }
    @Override public SpecFeatures features() { return SpecFeatures.of(); }
    @Override public boolean isCompanion() { return true; }

    @Override
    public void generate(ToolpathInput input, MoveBuilder b, List<String> warnings) {
        ImportedMoves stored = input.project().importedMoves(input.spec().id);
        if (stored == null) {
            throw ToolpathError.invalid(
                    "This toolpath's imported moves are missing. Import it from the VCarve project again.");
        }
        // Runs after the presence check, so a missing blob always gives the reimport message
        // rather than the project's own problem text.
        String problem = input.project().importedMovesProblem(input.spec());
        if (problem != null) throw ToolpathError.invalid(problem);
        // Warn when the placement has scaled or mirrored the moves since import.
        Tool tool = input.spec().tool;
        String note = stored.depthNote(tool);
        if (note != null) warnings.add(note);
        // Warn when the bit has changed since import.
        String toolNote = stored.toolNote(tool, input.project().job.units);
        if (toolNote != null) warnings.add(toolNote);
        GenerationContext ctx = GenerationContext.current();
        List<Move> moves = stored.moves();
        // Warn when the moves cut deeper than the bit's flute length.
        if (tool.fluteLength > 0) {
            // Starts at zero, so moves at or above the surface never trigger the warning. Example:
            // depths -2 and -5 with a 4 flute length give -5, and 5 > 4 warns.
            double deepest = 0;
            for (Move m : moves) deepest = Math.min(deepest, m.to().z());
            // The 1e-6 margin keeps a cut exactly at the flute length from warning through float
            // noise in the decoded depths.
            if (-deepest > tool.fluteLength + 1e-6) {
                Units u = input.project().job.units;
                warnings.add("It cuts " + u.format(-deepest) + " " + u.abbreviation()
                        + " deep but \u201C" + tool.name + "\u201D only cuts "
                        + u.format(tool.fluteLength) + " " + u.abbreviation()
                        + " deep (its flute length): the shank would rub.");
            }
        }
        for (int i = 0; i < moves.size(); i++) {
            // Polls for cancellation once every 4096 moves, when the low twelve bits of the index
            // are zero, starting with the first move.
            if ((i & 0xFFF) == 0) ctx.checkCancelled();
            b.emit(moves.get(i).kind(), moves.get(i).to());
        }
    }
}
