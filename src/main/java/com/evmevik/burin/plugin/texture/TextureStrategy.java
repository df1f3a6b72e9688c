/*
 * Turns a chosen texture pattern into carving moves. The generate method reads the spec's
 * parameters, builds a TextureField over the closed shapes, and samples its tool height along
 * raster lines through ReliefRaster using a footprint of the bit. It then cuts those lines level
 * by level down to the texture depth. Each level emits only the stretches whose height lies below
 * what the previous level already reached.
 */
package com.evmevik.burin.plugin.texture;

import com.evmevik.burin.core.ClosedRange;
import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.MoveBuilder;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.ToolpathError;
import com.evmevik.burin.core.ToolpathGenerator;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.Vec3;
import com.evmevik.burin.core.extensions.ParameterDescriptor;
import com.evmevik.burin.core.extensions.ParameterValues;
import com.evmevik.burin.core.extensions.SpecFeatures;
import com.evmevik.burin.core.extensions.ToolpathInput;
import com.evmevik.burin.core.extensions.ToolpathStrategy;
import com.evmevik.burin.core.relief.ReliefRaster;
import com.evmevik.burin.core.relief.ReliefSurface;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Tiled texture surfacing: a height field over the closed shapes, carved with raster
 * passes at increasing depth levels. The patterns themselves live in
 * {@link TexturePattern}.
 */
public final class TextureStrategy implements ToolpathStrategy {

    public static final ToolpathKind kindID = new ToolpathKind("com.burin.texture");

    // — Parameters —
    public static final ParameterDescriptor pattern = ParameterDescriptor.choice(
        "pattern", "Pattern", patternChoices(), TexturePattern.basketWeave.rawValue(), null, "Texture");
    /**
     * defaultSpec replaces this default, and the depth default, with 25.4 and 1.5875 when the job
     * is in inches.
     */
    public static final ParameterDescriptor tileSize = ParameterDescriptor.length(
        "tileSize", "Tile size", 25, new ClosedRange(2, 1000),
        "The size of one repeat of the pattern.", "Texture")
        .withDetail("Basket weave: one block of strands. Wood grain and waves: the line spacing. Hammered: one mark.");
    public static final ParameterDescriptor depth = ParameterDescriptor.length(
        "depth", "Depth", 2, new ClosedRange(0.1, 50),
        "From the material top to the deepest part of the pattern.", "Texture");
    public static final ParameterDescriptor angle = ParameterDescriptor.angle(
        "angle", "Pattern angle", 0, new ClosedRange(-180, 180),
        null, "Texture");
    public static final ParameterDescriptor seed = ParameterDescriptor.integer(
        "seed", "Variation", 1, new ClosedRange(1, 999),
        "A different number gives a different random layout.", "Texture")
        .withDetail("Used by wood grain, hammered, rattan and twill.");

    /**
     * One choice per TexturePattern constant in declaration order, keyed by the raw value that
     * fromRawValue reads back in generate and shown with its label.
     */
    private static List<ParameterDescriptor.Choice> patternChoices() {
        var out = new ArrayList<ParameterDescriptor.Choice>();
        for (TexturePattern p : TexturePattern.values()) out.add(new ParameterDescriptor.Choice(p.rawValue(), p.label()));
        return List.copyOf(out);
    }

    @Override public ToolpathKind kind() { return kindID; }
    @Override public String label() { return "Texture"; }
    @Override public String symbol() { return "checkerboard.rectangle"; }
    @Override public String summary() {
        return "Carve a basket weave, wood grain, wave, hammered, rattan or twill texture inside the selected closed shapes, with a ball-nose bit.";
    }
    @Override public ToolType preferredToolType() { return ToolType.ballNose; }
    @Override public SpecFeatures features() { return SpecFeatures.of(); }
    @Override public List<ParameterDescriptor> parameters() {
        return List.of(pattern, tileSize, depth, angle, seed, ReliefRaster.directionParameter);
    }
    /**
     * The carving depth comes from the depth parameter, so the spec's own cut depth stays zero.
     */
    @Override public double defaultCutDepth(JobSetup job) { return 0; }

    @Override public ToolpathSpec defaultSpec(String name, Tool tool, List<UUID> pathIDs, JobSetup job) {
        // The path IDs are the shapes later handed to generate as closed outlines.
        ToolpathSpec spec = new ToolpathSpec(name, kind(), tool, pathIDs, 0);
        if (job.units == Units.inches) {
            spec.parameters.set(tileSize.key(), 25.4);
            spec.parameters.set(depth.key(), 1.5875);
        }
        return spec;
    }

    @Override public void generate(ToolpathInput input, MoveBuilder b, List<String> warnings) {
        if (input.closed().isEmpty()) throw ToolpathError.invalid("Select closed shapes to fill with the texture.");
        ParameterValues v = input.spec().parameters;
        // A missing or unrecognised pattern string makes fromRawValue return null, which falls
        // back to basket weave instead of failing.
        TexturePattern pat = TexturePattern.fromRawValue(v.string(pattern));
        if (pat == null) pat = TexturePattern.basketWeave;
        double tile = v.doubleValue(tileSize);
        double dep = v.doubleValue(depth);
        Tool tool = input.tool();

        // Warnings: a non-ball bit, a bit too large for the tile, a texture deeper than the
        // material.
        if (tool.type != ToolType.ballNose && tool.type != ToolType.taperedBallNose)
            warnings.add("A ball-nose bit gives a much smoother texture than “" + tool.name + "”.");
        // For example, a 25 tile warns for any bit wider than about 8.33.
        if (tool.diameter > tile / 3)
            warnings.add("The bit is large for this tile size; fine detail will be lost. Use a smaller ball nose or a larger tile.");
        if (dep > input.job().thickness)
            warnings.add("The texture is deeper than the material.");

        // Field cell size from the tile and the bit; the field's margin is the bit radius
        // plus two cells.
        double cell = TexturePattern.min(TexturePattern.min(tile / 16, tool.radius() / 3), 0.3);
        cell = TexturePattern.max(0.05, cell);
        TextureField field = new TextureField(input.closed(), pat, tile, dep,
            v.doubleValue(angle), v.integer(seed), tool.radius() + cell * 2, cell);

        // The footprint resolution is kept no coarser than the field cell or an eighth of the
        // radius, with a floor of 0.05.
        var fp = new ReliefSurface.Footprint(tool, TexturePattern.max(0.05, TexturePattern.min(cell, tool.radius() / 8)));
        // stepover is a fraction of the diameter here, floored at 0.02.
        double stepover = TexturePattern.max(0.02, tool.diameter * tool.stepover);
        double sample = TexturePattern.max(0.05, TexturePattern.min(cell, tool.radius() / 4));
        // Any direction value other than "y" rasters along x, including a missing one.
        boolean alongX = !"y".equals(v.string(ReliefRaster.directionParameter));

        // Raster over the combined bounds of all closed shapes.
        Rect2 area = Rect2.empty;
        for (List<Vec2> l : input.closed()) area = area.union(Geometry.bounds(l));
        // Each raster point's z is the tool tip height the field allows there with this footprint.
        List<List<Vec3>> lines = ReliefRaster.lines(area, stepover, sample, alongX, p -> field.toolZ(p, fp));

        // Levels run from 0 to the full depth, with a step of at least 0.1 even if the tool's
        // stepdown is smaller.
        List<Double> levels = ToolpathGenerator.passDepths(0, dep, TexturePattern.max(0.1, tool.stepdown));
        // Short stretches that need no cut are bridged instead of splitting the run.
        int gap = Math.max(2, (int) (tool.diameter * 2 / sample));
        double previous = 0;
        for (double level : levels) {
            // floor is this level's lowest allowed z; done is the depth the previous level already
            // cut, 0 on the first level.
            double floor = -level, done = -previous;
            for (List<Vec3> line : lines) {
                int n = line.size();
                double[] z = new double[n];
                // Clamping to floor keeps this pass from cutting below its level.
                for (int i = 0; i < n; i++) z[i] = TexturePattern.max(floor, line.get(i).z());
                List<List<Vec3>> runs = new ArrayList<>();
                int start = -1, lastNeeded = -1;
                for (int i = 0; i < n; i++) {
                    // A point counts as needed only if it lies below what earlier levels cut; the
                    // 1e-4 tolerance ignores rounding noise.
                    if (z[i] < done - 1e-4) {
                        // When more than gap samples pass since the last needed point, the current
                        // run closes at that point and a new one starts. Shorter stretches stay
                        // inside the run at their clamped heights.
                        if (start >= 0 && i - lastNeeded > gap) { runs.add(run(line, z, start, lastNeeded)); start = i; }
                        else if (start < 0) start = i;
                        lastNeeded = i;
                    }
                }
                // The last open run would otherwise be dropped.
                if (start >= 0) runs.add(run(line, z, start, lastNeeded));
                for (List<Vec3> r : runs) {
                    List<Vec3> pts = ReliefRaster.simplify(r, 0.01);
                    // The link move to each run's start gets a height function that never goes
                    // below done, the depth earlier levels reached.
                    ReliefRaster.link(b, pts.get(0), stepover * 2.5, p -> TexturePattern.max(done, field.toolZ(p, fp)));
                    for (int k = 1; k < pts.size(); k++) b.feed(pts.get(k));
                }
            }
            previous = level;
        }
    }

    /**
     * Copies the inclusive index range from..through, keeping each point's xy and taking its z
     * from the clamped array.
     */
    private static List<Vec3> run(List<Vec3> line, double[] z, int from, int through) {
        List<Vec3> out = new ArrayList<>(through - from + 1);
        for (int k = from; k <= through; k++) out.add(new Vec3(line.get(k).xy(), z[k]));
        return out;
    }
}
