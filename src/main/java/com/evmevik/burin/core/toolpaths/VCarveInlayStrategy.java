/*
 * Generates V-carved inlay toolpaths from closed design loops. The loops are first shrunk when a
 * test size is set and checked for width, then a V-carve copy of the spec is handed to
 * VCarveStrategy. A pocket is carved from the design straight to the inlay depth. A plug is carved
 * once, in a single pass, around the mirrored design inside a margin rectangle, into a scratch
 * MoveBuilder. Those moves are then replayed into the real builder once per depth level, lowered
 * by startDepth and clamped to each level. exportFile and isTest choose the G-code file from the
 * part and test size parameters.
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
 * V-carved inlays: a pocket and a matching plug.
 *
 * The pocket is cut as {@link VCarveStrategy} cuts any V-carve, to the inlay depth. The plug is
 * cut with the same bit from the design mirrored in X, inside a rectangular margin, starting
 * {@code inlayDepth - glueGap} lower so that a gap is left under it for glue.
 *
 * Only ever a V-bit.
 */
public final class VCarveInlayStrategy implements ToolpathStrategy {
    /**
     * rawValue is the string stored in the spec's inlayPart parameter; label is the text shown for
     * each choice.
     */
    public enum Part {
        pocket("pocket"), plug("plug");

        public final String rawValue;

        Part(String rawValue) {
            this.rawValue = rawValue;
        }

        public String label() {
            return this == pocket ? "Pocket (base)" : "Plug (inlay piece)";
        }

        /**
         * Returns null for any string that matches no constant, including null; part(spec) turns
         * that into pocket.
         */
        public static Part fromRawValue(String raw) {
            for (Part p : values()) if (p.rawValue.equals(raw)) return p;
            return null;
        }
    }

    public static final ToolpathKind kindID = new ToolpathKind("vcarve-inlay");

    /**
     * The choices are built from Part.values(), so they appear in declaration order, pocket first,
     * and pocket is the default.
     */
    public static final ParameterDescriptor part = ParameterDescriptor.choice("inlayPart", "Part", partChoices(), Part.pocket.rawValue, "The pocket is cut in the base; the plug is cut from the inlay wood.", "Inlay").withDetail("The plug is cut mirrored, face down, and saved in its own G-code file.");
    public static final ParameterDescriptor depth = ParameterDescriptor.length("inlayDepth", "Inlay depth", 5.0, new ClosedRange(0.5, 30), "How deep the pocket goes. The plug's walls are cut this deep too.", "Inlay").withDetail("Shallower keeps finer detail in the plug.");
    public static final ParameterDescriptor glueGap = ParameterDescriptor.length("glueGap", "Glue gap", 1.0, new ClosedRange(0, 10), "Space left under the plug for glue. Use the same value for the pocket and the plug.", "Inlay").withDetail("The plug's walls meet the pocket's walls before it reaches the floor. If a test plug bottoms out with gaps along the edges, increase this; if it stands too proud, reduce it.");
    public static final ParameterDescriptor margin = ParameterDescriptor.length("plugMargin", "Plug margin", 6.0, new ClosedRange(1, 50), "Plug only: how far around the shapes the plug board is carved away.", "Inlay");
    public static final ParameterDescriptor finalFeed = ParameterDescriptor.percent("finalFeed", "Last pass feed", 0.6, new ClosedRange(0.1, 1), "Feed rate on the last pass, as a share of the bit's feed rate.", "Inlay").withDetail("Slower keeps sharp corners and fine tips from chipping; 100% runs every pass at full feed.");
    /**
     * Zero means no test cut: isTest and designLoops both treat only a positive value as switched
     * on.
     */
    public static final ParameterDescriptor testSize = ParameterDescriptor.length("testSize", "Test cut size", 0.0, new ClosedRange(0, 200), "Shrinks the design to this size, to check the fit in offcuts first.", "Inlay").withDetail("A test pocket and plug cut at a smaller size show whether the inlay will fit before the real piece is cut. Thin features suffer most when shrunk, so a test that fits is a safe sign.").zero(new ParameterDescriptor.ZeroMeans.Off("Test cut at a smaller size", 50.0));
    public static final ParameterDescriptor makePlug = ParameterDescriptor.bool("makePlug", "Also create the plug toolpath", true, "When creating a pocket, add the matching plug toolpath with the same settings.", "Inlay");

    /**
     * Pairs each Part's stored raw value with its display label for the choice parameter.
     */
    private static List<ParameterDescriptor.Choice> partChoices() {
        List<ParameterDescriptor.Choice> out = new ArrayList<>();
        for (Part p : Part.values()) out.add(new ParameterDescriptor.Choice(p.rawValue, p.label()));
        return out;
    }

    @Override
    public ToolpathKind kind() {
        return kindID;
    }

    @Override
    public String label() {
        return "V-Carve Inlay";
    }

    @Override
    public String symbol() {
        return "square.on.square.intersection.dashed";
    }

    @Override
    public String summary() {
        return "Matching V-carved pocket and plug for wood inlays.";
    }

    @Override
    public ToolType preferredToolType() {
        return ToolType.vBit;
    }

    @Override
    public boolean usesBitStepover() {
        return false;
    }

    @Override
    public SpecFeatures features() {
        return SpecFeatures.of(SpecFeatures.vStepover, SpecFeatures.direction);
    }

    @Override
    public List<ParameterDescriptor> parameters() {
        return List.of(part, depth, glueGap, margin, finalFeed, testSize, makePlug);
    }

    /**
     * Zero because generate takes the depth from the inlayDepth parameter and writes it into the
     * carve spec's cutDepth itself.
     */
    @Override
    public double defaultCutDepth(JobSetup job) {
        return 0;
    }

    /**
     * A missing or unrecognised stored value falls back to pocket, so callers never see null.
     */
    public static Part part(ToolpathSpec spec) {
        Part p = Part.fromRawValue(spec.parameters.string(part));
        return p != null ? p : Part.pocket;
    }

    /**
     * The plug, and a test pocket, go into their own G-code file; the real pocket stays in the
     * main one.
     */
    @Override
    public String exportFile(ToolpathSpec spec) {
        // Only a real pocket returns null. For example, a plug with a test size of 40 gives "Inlay
        // test plug", and a pocket with a test size of 0 gives null.
        boolean test = isTest(spec);
        return part(spec) == Part.plug ? (test ? "Inlay test plug" : "Inlay plug") : (test ? "Inlay test pocket" : null);
    }

    /**
     * Any positive test size counts as a test cut.
     */
    public static boolean isTest(ToolpathSpec spec) {
        return spec.parameters.doubleValue(testSize) > 0;
    }

    /**
     * The design at test size: scaled evenly about its own centre so its longest side is the test
     * size. Otherwise, or when the design is already no larger, {@code closed}, untouched.
     */
    public static List<List<Vec2>> designLoops(ToolpathSpec spec, List<List<Vec2>> closed) {
        double size = spec.parameters.doubleValue(testSize);
        // Written as a negated comparison so that a NaN size also leaves the design untouched.
        if (!(size > 0)) return closed;
        Rect2 bounds = Rect2.empty;
        for (List<Vec2> l : closed) bounds = bounds.union(Geometry.bounds(l));
        double longest = Math.max(bounds.maxX() - bounds.minX(), bounds.maxY() - bounds.minY());
        // A design whose longest side is already at or below the test size is returned as is; it
        // is never enlarged.
        if (!(longest > size)) return closed;
        // For example, bounds of 100 by 40 with a size of 50 give k = 0.5, so the result is 50 by
        // 20.
        double k = size / longest;
        // Scaling about the centre of the combined bounds keeps the shrunk design where the
        // original sat.
        Vec2 c = new Vec2((bounds.minX() + bounds.maxX()) / 2, (bounds.minY() + bounds.maxY()) / 2);
        List<List<Vec2>> out = new ArrayList<>(closed.size());
        for (List<Vec2> loop : closed) {
            List<Vec2> l = new ArrayList<>(loop.size());
            // Each point's offset from the centre is multiplied by k.
            for (Vec2 p : loop) l.add(c.plus(p.minus(c).times(k)));
            out.add(l);
        }
        return out;
    }

    public static final List<String> afterCutNotes = List.of("Use a sharp V-bit of the same angle for the pocket and the plug; a dull bit leaves gaps in the corners.", "Let both woods sit in the same room for a few days first, so a hairline doesn't open as they dry.", "Glue the sloped walls as well as the floor (slow-setting wood glue, or epoxy for more open time).", "Press the plug in by hand first: it should get tighter near the top as the walls meet.", "Clamp with even pressure over a caul; don't re-tighten while the glue sets.", "Remove the plug's backing with a bandsaw, plane or scraper, then sand flush. Surfacing it with the router can leave divots.");

    /**
     * How far the plug's carve is lowered: the inlay depth less the glue gap, never negative.
     */
    public static double startDepth(ToolpathSpec spec) {
        // For example, a depth of 5 with a gap of 1 gives 4, while a gap of 6 gives 0 instead of
        // -1.
        return Math.max(0, spec.parameters.doubleValue(depth) - spec.parameters.doubleValue(glueGap));
    }

    /**
     * Warns when the shapes are too thin for the plug to keep them, or too narrow for the pocket to
     * reach the inlay depth.
     */
    static void checkShapeWidths(List<List<Vec2>> loops, ToolpathSpec spec, Units units, double resolution, List<String> warnings) {
        // The distance field is read through the shared cache under the current budget. maxValue
        // is the largest distance from an edge, so the widest part is twice that.
        GenerationContext ctx = GenerationContext.current();
        DistanceField field = ctx.fieldCache.field(loops, 1, resolution, ctx.budget.maxFieldCells(), () -> new DistanceField(loops, 1, resolution));
        double widest = 2 * field.maxValue;
        double tanHalf = spec.tool.vTan();
        // Lowering the plug by s removes a band of width s times vTan on each side of every
        // feature. For example, s = 4 and vTan = 0.5 give lost = 4.
        double lost = 2 * startDepth(spec) * tanHalf;
        double p = spec.parameters.doubleValue(depth);
        DoubleFunction<String> f = mm -> units.format(mm) + " " + units.abbreviation();
        // The two warnings are exclusive: the thin-shape case wins, and the depth case is checked
        // only when some of the design survives.
        if (widest <= lost) {
            warnings.add("These shapes are too thin for an inlay: the widest part is " + f.apply(widest) + ", and the plug's start depth removes every feature narrower than " + f.apply(lost) + ", so the plug loses the whole design. Inlays need solid, filled shapes (a silhouette, bold lettering), not line art. A shallower inlay depth or smaller glue gap keeps finer detail.");
        } else if (widest / tanHalf < p) {
            warnings.add("The widest part of these shapes is " + f.apply(widest) + ", so the pocket only reaches " + f.apply(widest / tanHalf) + " deep, not the " + f.apply(p) + " inlay depth, and plug features narrower than " + f.apply(lost) + " are lost.");
        }
    }

    /**
     * The plug's loops: a rectangle around the design's bounds, widened by the margin and the V's
     * reach at full depth, followed by every shape mirrored in X about the design's centre.
     */
    public static List<List<Vec2>> plugLoops(ToolpathSpec spec, List<List<Vec2>> closed) {
        double p = spec.parameters.doubleValue(depth);
        double s = startDepth(spec);
        Rect2 bounds = Rect2.empty;
        for (List<Vec2> l : closed) bounds = bounds.union(Geometry.bounds(l));
        double cx = (bounds.minX() + bounds.maxX()) / 2;
        // The margin plus how far the V reaches sideways at the plug's full depth.
        double m = spec.parameters.doubleValue(margin) + (s + p) * spec.tool.vTan();
        List<List<Vec2>> out = new ArrayList<>(closed.size() + 1);
        // The rectangle always comes first. Its corners run min-min, max-min, max-max, min-max,
        // which is counter-clockwise with y pointing up.
        out.add(List.of(new Vec2(bounds.minX() - m, bounds.minY() - m), new Vec2(bounds.maxX() + m, bounds.minY() - m), new Vec2(bounds.maxX() + m, bounds.maxY() + m), new Vec2(bounds.minX() - m, bounds.maxY() + m)));
        // Reflected about the vertical through cx, reversed so the winding stays a winding.
        for (List<Vec2> loop : closed) {
            List<Vec2> mir = new ArrayList<>(loop.size());
            // x becomes 2·cx − x; for example, cx = 50 maps x = 30 to 70. The points are read from
            // last to first.
            for (int k = loop.size() - 1; k >= 0; k--) mir.add(new Vec2(2 * cx - loop.get(k).x(), loop.get(k).y()));
            out.add(mir);
        }
        return out;
    }

    @Override
    public void generate(ToolpathInput input, MoveBuilder builder, List<String> warnings) {
        MoveBuilder b = builder;
        ToolpathSpec spec = input.spec();
        // The tool type is checked before anything is measured or carved.
        if (spec.tool.type != ToolType.vBit) throw ToolpathError.invalid("Inlays need a V-bit; \u201c" + spec.tool.name + "\u201d is a " + spec.tool.type.label() + ".");
        if (input.closed().isEmpty()) throw ToolpathError.needsClosedVectors();
        double p = spec.parameters.doubleValue(depth);
        // Scaling happens before the width check, so the warnings describe the shrunk test design.
        List<List<Vec2>> closed = designLoops(spec, input.closed());
        checkShapeWidths(closed, spec, input.job().units, input.fieldResolution(), warnings);
        if (isTest(spec))
            warnings.add("Test cut: the design is shrunk to " + input.job().units.format(spec.parameters.doubleValue(testSize)) + " " + input.job().units.abbreviation() + ". Cut it in offcuts to check the fit, then set Test cut size to 0 for the real piece.");
        float finalScale = (float) spec.parameters.doubleValue(finalFeed);
        // All the following changes go to the object returned by spec.copy(), which is switched to
        // a plain V-carve at the inlay depth. Pass count and clear stepover are set to 0, matching
        // the recommendations in ToolpathDefaults.
        ToolpathSpec carve = spec.copy();
        carve.kind = ToolpathKind.vcarve;
        carve.cutDepth = p;
        carve.parameters.set(ToolpathGenerator.passCountParameter.key(), 0);
        carve.parameters.set(VCarveStrategy.clearStepover.key(), 0.0);
        // The last-pass feed share travels to VCarveStrategy as a float.
        carve.parameters.set(VCarveStrategy.finalPassFeed.key(), finalScale);
        if (part(spec) == Part.pocket) {
            // radius / vTan is the depth at which the V reaches the bit's full width. For example,
            // radius 6 and vTan 0.5 give 12; anything deeper flattens out.
            if (p > spec.tool.radius() / spec.tool.vTan() + 1e-6) warnings.add("The inlay depth is deeper than this V-bit can reach with its full width; wide areas get a flat floor.");
            new VCarveStrategy().generate(new ToolpathInput(carve, input.project(), closed, List.of(), input.fieldResolution()), b, warnings);
        } else {
            double s = startDepth(spec);
            // Carve in a single pass; the depth levels are applied below, after lowering by the start depth.
            carve.tool.stepdown = 1e6;
            // The scratch builder shares safeZ and clearance so that the replayed rapids land at
            // the same heights.
            MoveBuilder single = new MoveBuilder(b.safeZ, b.clearance);
            List<String> carveWarnings = new ArrayList<>();
            new VCarveStrategy().generate(new ToolpathInput(carve, input.project(), plugLoops(spec, closed), List.of(), input.fieldResolution()), single, carveWarnings);
            // The carve's own cut depth warnings don't apply to the plug.
            for (String w : carveWarnings) if (!w.startsWith("Cut depth ")) warnings.add(w);
            // The scratch builder is finished before its moves are read back.
            single.finish();
            // The levels run from the surface down to s + p, the plug's lowered full depth,
            // stepping by the spec's tool stepdown.
            List<Double> limits = ToolpathGenerator.passDepths(0, s + p, spec.tool.stepdown);
            for (int li = 0; li < limits.size(); li++) {
                double limit = limits.get(li);
                boolean last = (li == limits.size() - 1);
                for (Move mv : single.moves) {
                    // Rapids are replayed unchanged, so only cutting moves are lowered and
                    // clamped.
                    if (mv.kind() == MoveKind.rapid) b.emit(MoveKind.rapid, mv.to());
                    else b.emit(mv.kind(), new Vec3(mv.to().xy(), Math.max(mv.to().z() - s, -limit)), null, last ? mv.feedScale() : null);
                }
            }
            // The plug's deepest cut is s + p, so the board must be at least that thick. The small
            // tolerance stops an exact match from triggering the warning.
            if (s + p > input.job().thickness + 1e-6) warnings.add("The plug needs a board at least " + input.job().units.format(s + p) + " " + input.job().units.abbreviation() + " thick.");
        }
    }
}
