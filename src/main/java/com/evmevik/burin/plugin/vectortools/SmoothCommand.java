/*
 * Smooths each selected path that has at least three points, scaling the smoothing length by a
 * per-path feature length times a strength factor. run filters the selection and calls
 * Smoothing.smooth on each kept path. It maps each id to itself so the smoothed path replaces its
 * source in place. It then loads the stored originals, remembers the kept paths, and returns the
 * updated data under the smoothing key. The context-menu test is the opposite of the remove
 * command's: this command shows only when smoothing is not automatic.
 */
package com.evmevik.burin.plugin.vectortools;

import com.evmevik.burin.core.ClosedRange;
import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.extensions.ParameterDescriptor;
import com.evmevik.burin.core.extensions.ParameterValues;
import com.evmevik.burin.kit.VectorCommand;
import com.evmevik.burin.kit.VectorCommandError;
import com.evmevik.burin.kit.VectorCommandResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Cleans jagged or hand-drawn vectors into smooth, flowing lines, remembering the originals
 *  so the smoothing can be removed later. */
public final class SmoothCommand implements VectorCommand {

    /**
     * Choice ids must match keys in factors; run maps an unknown id to 0.6.
     */
    static final ParameterDescriptor strength = ParameterDescriptor.choice(
        "strength", "Strength", List.of(
            new ParameterDescriptor.Choice("light", "Light — soften jaggies"),
            new ParameterDescriptor.Choice("medium", "Medium — smooth curves"),
            new ParameterDescriptor.Choice("strong", "Strong — flowing lines"),
            new ParameterDescriptor.Choice("max", "Maximum — gentle waves")
        ), "medium",
        "Measured against each vector's own segments, so it suits big and small shapes alike.", null);

    static final ParameterDescriptor keepCorners = ParameterDescriptor.bool(
        "keepCorners", "Keep sharp corners", false);

    /**
     * Read only when keepCorners is on, and held between 10 and 170 degrees.
     */
    static final ParameterDescriptor cornerAngle = ParameterDescriptor.angle(
        "cornerAngle", "Corners sharper than", 60.0,
        new ClosedRange(10.0, 170.0),
        "With Keep sharp corners on, corners that turn more than this stay sharp.", null);

    /**
     * Multipliers on featureLength. For example, a feature length of 20 gives a smoothing length
     * of 20 × 1.0 = 20 with strong, and 32 with max.
     */
    static final Map<String, Double> factors =
        Map.of("light", 0.3, "medium", 0.6, "strong", 1.0, "max", 1.6);

    public String id() { return "com.burin.vector.smooth"; }
    public String title() { return "Smooth"; }
    @Override public String symbol() { return "wand.and.rays"; }
    public String summary() {
        return "Clean up jagged or hand-drawn vectors into smooth, flowing lines.";
    }

    public List<ParameterDescriptor> parameters() {
        return List.of(strength, keepCorners, cornerAngle);
    }

    /** Typical edge length: the median edge of a simplified outline, which ignores small
     *  hand-drawn wiggles. Clamped to half the bounding-box diagonal. */
    static double featureLength(VectorPath p) {
        Rect2 b = p.bounds();
        double diag = b.maxPoint().minus(b.minPoint()).length();
        // The tolerance is 1% of the diagonal, with a floor of 0.001; a 100-unit diagonal gives
        // 1.0, and the floor keeps the tolerance positive for a zero-size path.
        List<Vec2> pts = Geometry.simplifyPolyline(
            p.points(), Math.max(0.001, diag * 0.01), p.closed());
        // A closed path has as many edges as points, counting the wrap-around edge; an open path
        // has one fewer.
        int n = p.closed() ? pts.size() : pts.size() - 1;
        if (n <= 0) return diag * 0.05; // no edges left: fall back to a fraction of the diagonal
        List<Double> lengths = new ArrayList<>(n);
        // The modulo supplies the closing edge of a closed path; on an open path i + 1 stays below
        // pts.size(), so it has no effect.
        for (int i = 0; i < n; i++) lengths.add(pts.get(i).distance(pts.get((i + 1) % pts.size())));
        Collections.sort(lengths);
        // For an even count this takes the upper median: lengths [2, 4, 6, 8] give index 2, which
        // is 6. The result is then capped at half the diagonal.
        return Math.min(lengths.get(lengths.size() / 2), diag * 0.5);
    }

    public boolean isEnabled(List<VectorPath> selection) {
        // Enabled when any selected vector has at least three points; run() skips the rest.
        for (VectorPath p : selection) if (p.points().size() >= 3) return true;
        return false;
    }

    @Override public boolean showsInContextMenu(List<VectorPath> selection, Project project) {
        return !SmoothingSettings.automatic() && !selection.isEmpty();
    }

    public VectorCommandResult run(List<VectorPath> selection, Project project, ParameterValues v) {
        double factor = factors.getOrDefault(v.string(strength), 0.6);
        // angle stays null unless Keep sharp corners is on, so the corner threshold is ignored
        // otherwise.
        Double angle = v.bool(keepCorners) ? v.doubleValue(cornerAngle) : null;
        List<VectorPath> added = new ArrayList<>();
        Map<UUID, List<UUID>> replacements = new LinkedHashMap<>();
        List<VectorPath> smoothable = new ArrayList<>();
        // This uses the same three-point filter as isEnabled; shorter paths are left untouched and
        // are not in the result.
        for (VectorPath p : selection) if (p.points().size() >= 3) smoothable.add(p);
        for (VectorPath p : smoothable) {
            added.add(Smoothing.smooth(p, featureLength(p) * factor, angle));
            // The smoothed path keeps its source's id, which is the id RemoveSmoothingCommand
            // later uses to look up the original.
            replacements.put(p.id, List.of(p.id));
        }
        if (added.isEmpty())
            throw new VectorCommandError("Select vectors with at least three points.");
        // Store the originals in the project so the smoothing can be removed later.
        SmoothingOriginals originals = SmoothingOriginals.load(project);
        // Reached only after every kept path has been smoothed, and only kept paths are
        // remembered, so skipped short paths get no stored original.
        originals.remember(smoothable, project);
        Map<String, byte[]> data = new HashMap<>();
        // RemoveSmoothingCommand writes its trimmed data under this same key.
        data.put("com.burin.vector.smoothing", originals.data());
        return new VectorCommandResult(replacements, added, null, data);
    }
}
