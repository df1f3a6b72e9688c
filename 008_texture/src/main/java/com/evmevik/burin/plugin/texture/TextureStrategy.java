/*
 * Defines the texture toolpath: its parameters, the defaults for new specs and the move
 * generation. generate reads the pattern settings, warns about the tool and the depth, builds a
 * TextureField over the closed shapes and samples raster lines of cutter heights from it. It then
 * cuts those lines level by level from the material top to the full depth. At each level it keeps
 * only the stretches that reach below the previous level and links them into the move builder.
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
import com.evmevik.burin.core.extensions.SpecFeatures;
import com.evmevik.burin.core.extensions.ToolpathInput;
import com.evmevik.burin.core.extensions.ToolpathStrategy;
import com.evmevik.burin.core.relief.ReliefRaster;
import com.evmevik.burin.core.relief.ReliefSurface;

import java.util.UUID;

/** Periodic surface textures, carved with the relief raster machinery. */
public final class TextureStrategy implements ToolpathStrategy {

    public static final ToolpathKind kindID = new ToolpathKind("com.burin.texture");

    /**
     * The choice is stored as the constant's name and read back with fromRawValue.
     */
    public static final ParameterDescriptor pattern = ParameterDescriptor.choice("pattern",
            "Pattern", patternChoices(), TexturePattern.basketWeave.rawValue(), null, "Texture");
    public static final ParameterDescriptor tileSize = ParameterDescriptor.length("tileSize",
            "Tile size", 25, new ClosedRange(2, 1000),
            "Basket weave: one block of strands. Wood grain and waves: line spacing. Hammered: one mark.",
            "Texture");
    public static final ParameterDescriptor depth = ParameterDescriptor.length("depth", "Depth", 2,
            new ClosedRange(0.1, 50), "From the material top to the deepest part of the pattern.",
            "Texture");
    public static final ParameterDescriptor angle = ParameterDescriptor.angle("angle",
            "Pattern angle", 0, new ClosedRange(-180, 180), null, "Texture");
    public static final ParameterDescriptor seed = ParameterDescriptor.integer("seed", "Variation",
            1, new ClosedRange(1, 999),
            "Wood grain, hammered, rattan and twill: a different number gives a different random layout.",
            "Texture");

    private static java.util.List<ParameterDescriptor.Choice> patternChoices() {
        java.util.List<ParameterDescriptor.Choice> out = new java.util.ArrayList<>();
        for (TexturePattern p : TexturePattern.values())
            out.add(new ParameterDescriptor.Choice(p.rawValue(), p.label()));
        // This is an immutable copy with one choice per constant, in declaration order.
        return java.util.List.copyOf(out);
    }

    public ToolpathKind kind() { return kindID; }
    public String label() { return "Texture"; }
    public String symbol() { return "checkerboard.rectangle"; }
    public String summary() {
        return "Carve a basket weave, wood grain, wave, hammered, rattan or twill texture inside "
                + "the selected closed shapes, with a ball-nose bit.";
    }
    public ToolType preferredToolType() { return ToolType.ballNose; }
    public SpecFeatures features() { return SpecFeatures.of(); }
    public java.util.List<ParameterDescriptor> parameters() {
        return java.util.List.of(pattern, tileSize, depth, angle, seed,
                ReliefRaster.directionParameter);
    }

    /**
     * Cut depth stays 0, and generate takes its depth from the depth parameter.
     */
    public double defaultCutDepth(JobSetup job) { return 0; }

    @Override
    public ToolpathSpec defaultSpec(String name, Tool tool, java.util.List<UUID> pathIDs,
                                    JobSetup job) {
        ToolpathSpec spec = new ToolpathSpec(name, kind(), tool, pathIDs, 0);
        // Inch jobs replace the 25 and 2 defaults with these values.
        if (job.units == Units.inches) {
            spec.parameters.set(tileSize.key(), 25.4);
            spec.parameters.set(depth.key(), 1.5875);
        }
        return spec;
    }

    // ---- generate ---------------------------------------------------------

    @Override
    public void generate(ToolpathInput input, MoveBuilder b, java.util.List<String> warnings) {
        if (input.closed().isEmpty())
            throw ToolpathError.invalid("Select closed shapes to fill with the texture.");

        var v = input.spec().parameters;
        // An unknown or missing pattern name falls back to basket weave.
        TexturePattern pat = java.util.Objects.requireNonNullElse(
                TexturePattern.fromRawValue(v.string(pattern)), TexturePattern.basketWeave);
        double tile = v.doubleValue(tileSize);
        double dep = v.doubleValue(depth);
        Tool tool = input.tool();

        if (tool.type != ToolType.ballNose && tool.type != ToolType.taperedBallNose)
            warnings.add("A ball-nose bit gives a much smoother texture than “" + tool.name + "”.");
        // Warns when the diameter exceeds a third of the tile, for example any diameter over about
        // 8.33 with a tile of 25.
        if (tool.diameter > tile / 3)
            warnings.add("The bit is large for this tile size; fine detail will be lost. "
                    + "Use a smaller ball nose or a larger tile.");
        if (dep > input.job().thickness)
            warnings.add("The texture is deeper than the material.");

        // The grid cell is min(tile/16, radius/3), held within 0.05...0.3. A tile of 25 with a
        // radius of 1.5 gives min(1.5625, 0.5) = 0.5, which is then cut to 0.3.
        double cell = TexturePattern.max(0.05,
                TexturePattern.min(TexturePattern.min(tile / 16, tool.radius() / 3), 0.3));
        // The field extends a tool radius plus two cells past the shapes' bounds.
        TextureField field = new TextureField(input.closed(), pat, tile, dep,
                v.doubleValue(angle), v.integer(seed), tool.radius() + cell * 2, cell);
        var fp = new ReliefSurface.Footprint(tool,
                TexturePattern.max(0.05, TexturePattern.min(cell, tool.radius() / 8)));
        // The stepover comes from the tool's fraction and is at least 0.02.
        double stepover = TexturePattern.max(0.02, tool.diameter * tool.stepover);
        double sample = TexturePattern.max(0.05, TexturePattern.min(cell, tool.radius() / 4));
        // Any direction value other than y rasters along X.
        boolean rasterAlongX = !"y".equals(v.string(ReliefRaster.directionParameter));

        Rect2 area = Rect2.empty;
        for (java.util.List<Vec2> l : input.closed()) area = area.union(Geometry.bounds(l));
        // Line heights come from toolZ, which never rises above 0, the material top.
        var lines = ReliefRaster.lines(area, stepover, sample, rasterAlongX,
                p -> field.toolZ(p, fp));

        // The step passed is the tool's stepdown, but never less than 0.1.
        var levels = ToolpathGenerator.passDepths(0, dep, TexturePattern.max(0.1, tool.stepdown));
        // gap is two tool diameters measured in samples, at least 2: a diameter of 3 with a sample
        // of 0.3 gives 20. Shorter stretches of samples that are not needed stay inside a run
        // instead of splitting it.
        int gap = Math.max(2, (int) (tool.diameter * 2 / sample));
        double above = 0;
        for (double level : levels) {
            double floorZ = -level, aboveZ = -above;
            for (var line : lines) {
                int n = line.size();
                double[] zs = new double[n];
                // No pass goes below this level's floor.
                for (int i = 0; i < n; i++) zs[i] = TexturePattern.max(floorZ, line.get(i).z());
                var runs = new java.util.ArrayList<java.util.List<Vec3>>();
                int start = -1, lastNeeded = -1;
                for (int i = 0; i < n; i++) {
                    // A sample is needed when it lies deeper than the previous level, allowing a
                    // tolerance of 0.0001.
                    if (zs[i] < aboveZ - 0.0001) {
                        // A new run starts only after more than gap samples without a needed one,
                        // and each run ends at its last needed sample, not at the line's last
                        // sample.
                        if (start >= 0 && i - lastNeeded > gap) {
                            runs.add(run(line, zs, start, lastNeeded));
                            start = i;
                        } else if (start < 0) start = i;
                        lastNeeded = i;
                    }
                }
                if (start >= 0) runs.add(run(line, zs, start, lastNeeded));
                for (var r : runs) {
                    var pts = ReliefRaster.simplify(r, 0.01);
                    // The linking heights never go deeper than the previous level, where material
                    // has already been removed.
                    double rough = aboveZ;
                    ReliefRaster.link(b, pts.get(0), stepover * 2.5,
                            p -> TexturePattern.max(rough, field.toolZ(p, fp)));
                    for (int i = 1; i < pts.size(); i++) b.feed(pts.get(i));
                }
            }
            // The next level's needed samples are judged against this one.
            above = level;
        }
    }

    private static java.util.List<Vec3> run(java.util.List<Vec3> line, double[] zs, int from,
                                            int through) {
        // Copies the samples from..through inclusive, using the clamped heights instead of the
        // line's own z.
        var out = new java.util.ArrayList<Vec3>(through - from + 1);
        for (int i = from; i <= through; i++)
            out.add(new Vec3(line.get(i).xy(), zs[i]));
        return out;
    }
}
