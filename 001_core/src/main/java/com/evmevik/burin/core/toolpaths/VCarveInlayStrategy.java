/*
 * Produces one half of a matched inlay pair, either the pocket in the base or a mirrored plug, by
 * running the V-carve strategy on a scratch copy of the spec. generate checks the tool and the
 * shapes and records width warnings through checkShapeWidths. The pocket is the shapes carved
 * directly at the inlay depth. The plug carves plugLoops in one pass into a side builder, then
 * replays that pass shifted down by startDepth and clamped at each pass depth. exportFile names a
 * separate export file only for the plug.
 */
package com.evmevik.burin.core.toolpaths;

import com.evmevik.burin.core.ClosedRange;
import com.evmevik.burin.core.DistanceField;
import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.Move;
import com.evmevik.burin.core.MoveBuilder;
import com.evmevik.burin.core.MoveKind;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.ToolpathError;
import com.evmevik.burin.core.ToolpathGenerator;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.Vec3;
import com.evmevik.burin.core.compute.GenerationContext;
import com.evmevik.burin.core.extensions.ParameterDescriptor;
import com.evmevik.burin.core.extensions.SpecFeatures;
import com.evmevik.burin.core.extensions.ToolpathInput;
import com.evmevik.burin.core.extensions.ToolpathStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleFunction;

/**
 * Registered under kindID with five inlay parameters; generate requires a V-bit and at least one
 * closed shape.
 */
public final class VCarveInlayStrategy implements ToolpathStrategy {

    /** Which of the matched pair this toolpath cuts. */
    public enum Part {
        pocket("pocket"),
        plug("plug");

        /** The stored raw value. */
        public final String rawValue;
        Part(String rawValue) { this.rawValue = rawValue; }

        public String label() {
            return this == pocket ? "Pocket (base)" : "Plug (inlay piece)";
        }

        /**
         * An unknown or null raw value matches no constant and gives null; part(spec) maps that to
         * pocket.
         */
        public static Part fromRawValue(String raw) {
            for (Part p : values()) {
                if (p.rawValue.equals(raw)) return p;
            }
            return null;
        }
    }

    /** Stable identity of this strategy. */
    public static final ToolpathKind kindID = new ToolpathKind("vcarve-inlay");

    /**
     * The choices follow Part's declaration order, and the default is pocket.
     */
    public static final ParameterDescriptor part = ParameterDescriptor.choice(
        "inlayPart", "Part", partChoices(), Part.pocket.rawValue,
        "The pocket is cut in the base. The plug is cut from the inlay wood, mirrored, and saved in its own file.",
        "Inlay");

    public static final ParameterDescriptor depth = ParameterDescriptor.length(
        "inlayDepth", "Inlay depth", 5.0, new ClosedRange(0.5, 30.0),
        "How deep the pocket goes. The plug's walls are cut this deep too.",
        "Inlay");

    public static final ParameterDescriptor glueGap = ParameterDescriptor.length(
        "glueGap", "Glue gap", 1.0, new ClosedRange(0.0, 10.0),
        "Space left under the plug for glue. The plug sits this far above the pocket floor; plane the excess off.",
        "Inlay");

    public static final ParameterDescriptor margin = ParameterDescriptor.length(
        "plugMargin", "Plug margin", 6.0, new ClosedRange(1.0, 50.0),
        "Plug only: how far around the shapes the plug board is carved away.",
        "Inlay");

    public static final ParameterDescriptor makePlug = ParameterDescriptor.bool(
        "makePlug", "Also create the plug toolpath", true,
        "When creating a pocket, add the matching plug toolpath with the same settings.",
        "Inlay");

    private static List<ParameterDescriptor.Choice> partChoices() {
        List<ParameterDescriptor.Choice> out = new ArrayList<>();
        for (Part p : Part.values()) {
            out.add(new ParameterDescriptor.Choice(p.rawValue, p.label()));
        }
        return out;
    }

    @Override public ToolpathKind kind() { return kindID; }
    @Override public String label() { return "V-Carve Inlay"; }
    @Override public String symbol() { return "square.on.square.intersection.dashed"; }
    @Override public String summary() { return "Matching V-carved pocket and plug for wood inlays."; }
    @Override public ToolType preferredToolType() { return ToolType.vBit; }
    @Override public SpecFeatures features() {
        return SpecFeatures.of(SpecFeatures.vStepover, SpecFeatures.direction);
    }
    @Override public List<ParameterDescriptor> parameters() {
        return List.of(part, depth, glueGap, margin, makePlug);
    }
    /**
     * generate takes its depth from the inlayDepth parameter, so the spec's own cut depth starts
     * at zero.
     */
    @Override public double defaultCutDepth(JobSetup job) { return 0.0; }

    /** The stored part choice, with an unrecognised value treated as the default (pocket). */
    public static Part part(ToolpathSpec spec) {
        Part p = Part.fromRawValue(spec.parameters.string(part));
        return p != null ? p : Part.pocket;
    }

    @Override public String exportFile(ToolpathSpec spec) {
        // Pocket toolpaths return null; plug toolpaths go to a file named "Inlay plug".
        return part(spec) == Part.plug ? "Inlay plug" : null;
    }

    /** The plug's start depth: the pocket depth minus the glue gap. */
    public static double startDepth(ToolpathSpec spec) {
        // A depth of 5 with a glue gap of 1 gives 4; a gap larger than the depth is clamped to 0
        // instead of going negative.
        return Math.max(0.0, spec.parameters.doubleValue(depth) - spec.parameters.doubleValue(glueGap));
    }

    /**
     * Warns, without failing, when the shapes are too thin for a workable
     * inlay: the plug's start depth removes every feature narrower than
     * 2 x start x tan(halfAngle).
     */
    static void checkShapeWidths(List<List<Vec2>> loops, ToolpathSpec spec, Units units,
                                 double resolution, List<String> warnings) {
        GenerationContext ctx = GenerationContext.current();
        DistanceField field = ctx.fieldCache.field(loops, 1.0, resolution,
            ctx.budget.maxFieldCells(), () -> new DistanceField(loops, 1.0, resolution));
        // maxValue is the largest distance to the boundary, so twice it is the widest inscribed
        // width.
        double widest = 2.0 * field.maxValue;            // twice the largest inscribed distance
        double tanHalf = spec.tool.vTan();
        double lost = 2.0 * startDepth(spec) * tanHalf;
        double p = spec.parameters.doubleValue(depth);
        DoubleFunction<String> f = mm -> units.format(mm) + " " + units.abbreviation();
        // Example: depth 5 and gap 3 give start 2, and with tanHalf 0.5, lost = 2. A widest part
        // of 1.8 lands here. A widest part of 2.2 passes this test, but 2.2 / 0.5 = 4.4 < 5, so
        // the second warning fires. That second branch is reachable only when twice the start
        // depth is less than the depth. Both branches only append warnings.
        if (widest <= lost) {
            warnings.add("These shapes are too thin for an inlay: the widest part is "
                    + f.apply(widest) + ", and the plug's start depth removes every feature narrower than "
                    + f.apply(lost) + ", so the plug loses the whole design. "
                    + "Inlays need solid, filled shapes (a silhouette, bold lettering), not line art. "
                    + "A shallower inlay depth or smaller glue gap keeps finer detail.");
        } else if (widest / tanHalf < p) {
            warnings.add("The widest part of these shapes is " + f.apply(widest)
                    + ", so the pocket only reaches " + f.apply(widest / tanHalf)
                    + " deep, not the " + f.apply(p) + " inlay depth, and plug features narrower than "
                    + f.apply(lost) + " are lost.");
        }
    }

    /**
     * The plug's carve region: the shapes' bounding box grown by the margin
     * and the V-bit's reach, followed by each loop mirrored about the box's
     * vertical centre line and reversed.
     */
    public static List<List<Vec2>> plugLoops(ToolpathSpec spec, List<List<Vec2>> closed) {
        double p = spec.parameters.doubleValue(depth);
        double s = startDepth(spec);
        Rect2 bounds = Rect2.empty;
        for (List<Vec2> l : closed) bounds = bounds.union(Geometry.bounds(l));
        double cx = (bounds.minX() + bounds.maxX()) / 2.0;
        // The box grows by the margin plus the V-bit's reach at depth s + p: a margin of 6, s of
        // 4, p of 5 and vTan of 0.5 give 10.5.
        double m = spec.parameters.doubleValue(margin) + (s + p) * spec.tool.vTan();
        List<List<Vec2>> out = new ArrayList<>(closed.size() + 1);
        // The outer rectangle comes first, in corner order min-x/min-y, max-x/min-y, max-x/max-y,
        // min-x/max-y.
        out.add(List.of(
            new Vec2(bounds.minX() - m, bounds.minY() - m),
            new Vec2(bounds.maxX() + m, bounds.minY() - m),
            new Vec2(bounds.maxX() + m, bounds.maxY() + m),
            new Vec2(bounds.minX() - m, bounds.maxY() + m)));
        for (List<Vec2> loop : closed) {
            List<Vec2> mir = new ArrayList<>(loop.size());
            for (int k = loop.size() - 1; k >= 0; k--) {
                // x' = 2cx − x mirrors about the box's centre line, so the shapes stay inside the
                // same box (cx 10 maps x 4 to 16). Mirroring flips each loop's winding, and
                // reading the points backwards flips it back.
                mir.add(new Vec2(2.0 * cx - loop.get(k).x(), loop.get(k).y()));
            }
            out.add(mir);
        }
        return out;
    }

    @Override
    public void generate(ToolpathInput input, MoveBuilder builder, List<String> warnings) {
        MoveBuilder b = builder;
        ToolpathSpec spec = input.spec();
        // Any tool but a V-bit is rejected before any moves are emitted.
        if (spec.tool.type != ToolType.vBit) {
            throw ToolpathError.invalid("Inlays need a V-bit; \u201c"
                + spec.tool.name + "\u201d is a " + spec.tool.type.label() + ".");
        }
        if (input.closed().isEmpty()) {
            throw ToolpathError.needsClosedVectors();
        }
        double p = spec.parameters.doubleValue(depth);
        // Runs for both parts, before carving, at the same field resolution the carve uses.
        checkShapeWidths(input.closed(), spec, input.job().units, input.fieldResolution(), warnings);

        // A scratch copy carved as a plain V-carve at the inlay depth.
        ToolpathSpec carve = spec.copy();
        carve.kind = ToolpathKind.vcarve;
        carve.cutDepth = p;
        // Pass count and clear stepover are zeroed, the same values ToolpathDefaults recommends
        // for them.
        carve.parameters.set(ToolpathGenerator.passCountParameter.key(), 0);
        carve.parameters.set(VCarveStrategy.clearStepover.key(), 0.0);

        if (part(spec) == Part.pocket) {
            // radius / vTan is the depth at which the V reaches its full width: radius 3 and vTan
            // 0.5 give 6, so a depth of 5 raises no warning.
            if (p > spec.tool.radius() / spec.tool.vTan() + 1e-6) {
                warnings.add("The inlay depth is deeper than this V-bit can reach "
                    + "with its full width; wide areas get a flat floor.");
            }
            // The pocket carves the original shapes straight into the caller's builder.
            new VCarveStrategy().generate(new ToolpathInput(
                carve, input.project(), input.closed(), List.of(), input.fieldResolution()), b, warnings);
        } else {
            double s = startDepth(spec);
            // A stepdown this large keeps the V-carve to a single pass, which is replayed at each
            // pass depth below.
            carve.tool.stepdown = 1_000_000;
            // A separate builder with the same safe Z and clearance collects that pass; finish
            // runs before its moves are read.
            MoveBuilder single = new MoveBuilder(b.safeZ, b.clearance);
            new VCarveStrategy().generate(new ToolpathInput(
                carve, input.project(), plugLoops(spec, input.closed()), List.of(),
                input.fieldResolution()), single, warnings);
            single.finish();
            // Replay the single-pass carve, raised by the start depth and
            // clamped to each pass depth in turn.
            for (double d : ToolpathGenerator.passDepths(0.0, s + p, spec.tool.stepdown)) {
                for (Move mv : single.moves) {
                    if (mv.kind() == MoveKind.rapid) {
                        // Rapids are replayed at their original positions.
                        b.emit(MoveKind.rapid, mv.to());
                    } else {
                        // Cutting moves are shifted down by s, then held no deeper than -d. With s
                        // = 4 and d = 3, a move at z = -2 becomes -6 and is clamped to -3.
                        b.emit(mv.kind(),
                            new Vec3(mv.to().xy(), Math.max(mv.to().z() - s, -d)));
                    }
                }
            }
            // The deepest plug cut is s + p, so a job board thinner than that, beyond a 1e-6
            // tolerance, gets a warning.
            if (s + p > input.job().thickness + 1e-6) {
                warnings.add("The plug needs a board at least "
                    + input.job().units.format(s + p) + " "
                    + input.job().units.abbreviation() + " thick.");
            }
        }
    }
}
