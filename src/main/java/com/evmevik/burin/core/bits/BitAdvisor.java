/*
 * Checks one toolpath's bit against its job and turns each problem into a finding with a suggested
 * replacement. adviseAll walks the project's toolpaths in order. advise drops laser work and then
 * runs one Analysis per spec, which makes its checks in a set order: bit type against typeRule,
 * then size (narrow spots, holes or relief reach), then flute length and V-carve width, and a
 * better-bit tip only when nothing else was found. Each check tightens a shared Need and stores
 * the narrow-area field and hole radii that the fits test reuses. recommend then tries the user's
 * bits, then database bits, then a generic standard size, or a reach-based finishing picker for
 * relief finishing paths.
 */
package com.evmevik.burin.core.bits;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.DistanceField;
import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.Move;
import com.evmevik.burin.core.MoveKind;
import com.evmevik.burin.core.ProfileSide;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.ToolpathResult;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.relief.HeightMap;
import com.evmevik.burin.core.relief.PlacedModel;
import com.evmevik.burin.core.relief.Relief3DDetailStrategy;
import com.evmevik.burin.core.relief.Relief3DFinishingStrategy;
import com.evmevik.burin.core.relief.Relief3DRoughingStrategy;
import com.evmevik.burin.core.relief.ReliefDetail;
import com.evmevik.burin.core.toolpaths.AreaClearanceStrategy;
import com.evmevik.burin.core.toolpaths.LaserCutStrategy;
import com.evmevik.burin.core.toolpaths.LaserEngraveStrategy;
import com.evmevik.burin.core.toolpaths.LaserImageStrategy;
import com.evmevik.burin.core.toolpaths.VCarveInlayStrategy;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.ToDoubleFunction;

/**
 *     The tool advisor.
 *
 *     <p>Checks a toolpath's bit against its job: the wrong type, too wide for the shapes, too short
 *     for the depth, or a better bit at hand. Each check records what a replacement must meet, and
 *     one picker turns that into a suggestion: your bits first, then the database, then a generic
 *     size and shape to buy. All lengths are millimeters; messages convert for display only.
 */
public final class BitAdvisor {

    /**
     * No instances are made; everything here is static or nested.
     */
    private BitAdvisor() {}

    /**
     * The declaration order is the display order: advise sorts by ordinal, so wrongType findings
     * come first and betterBit tips come last.
     */
    public enum Kind {
        wrongType, tooBig, tooShallow, betterBit;

        /**
         * The constant's name, used as the suffix of Finding.id keys.
         */
        public final String rawValue = name();
    }

    /** Where a suggestion's tool comes from. */
    public enum Source {
        /**
         * Listed in the order the picker tries them: the user's bits, then database bits, then a
         * generic size to buy.
         */
        myTools, database, generic;

        public final String rawValue = name();
    }

    /**
     * A mutable suggestion. run sets disclosure after construction, so the same recommendation
     * compares unequal before and after that step.
     */
    public static final class Recommendation {
        public Source source;

        /** Present when a real bit fits: the user's Tool record, or the database item itself.
         *  Absent for the generic case, which suggests a size and shape to go buy. */
        public Tool tool;
        /** The name to show. */
        public String label;
        /** The buy link: a link for a database item, or a search built from the geometry for the
         *  generic case; both carry the context's tag. */
        public URI url;
        /** Set when this is a finishing bit judged by ReliefDetail.reach; null for size/type fixes. */
        public Double reach;
        /** The disclosure text for a pick that carries a link. */
        public String disclosure;

        /**
         * disclosure starts null; Analysis.run fills it in only for recommendations whose url is
         * non-null.
         */
        public Recommendation(Source source, Tool tool, String label, URI url, Double reach) {
            this.source = source;
            this.tool = tool;
            this.label = label;
            this.url = url;
            this.reach = reach;
        }

        /**
         * Builds a new Recommendation holding the same tool and url references, then copies
         * disclosure, which the constructor does not take.
         */
        public Recommendation copy() {
            Recommendation r = new Recommendation(source, tool, label, url, reach);
            r.disclosure = disclosure;
            return r;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Recommendation)) return false;
            Recommendation r = (Recommendation) o;
            // All six fields take part, and hashCode hashes the same six, so the two stay
            // consistent.
            return source == r.source && Objects.equals(tool, r.tool) && Objects.equals(label, r.label)
                    && Objects.equals(url, r.url) && Objects.equals(reach, r.reach)
                    && Objects.equals(disclosure, r.disclosure);
        }

        @Override
        public int hashCode() { return Objects.hash(source, tool, label, url, reach, disclosure); }
    }

    /**
     * Mutable by design: the checks create findings with no recommendation, and Analysis.run later
     * fills in recommendation and lengthens message.
     */
    public static final class Finding {
        public Kind kind;
        public UUID specID;
        /** The short title of the finding. */
        public String headline;

        /** What happened and why. Problem findings close with their suggestion, generated from
         *  the requirement. */
        public String message;

        /** The suggested bit, if any. */
        public Recommendation recommendation;

        /**
         * Problem checks pass a null recommendation; only betterBit findings are built with one
         * already in place.
         */
        public Finding(Kind kind, UUID specID, String headline, String message, Recommendation recommendation) {
            this.kind = kind;
            this.specID = specID;
            this.headline = headline;
            this.message = message;
            this.recommendation = recommendation;
        }

        /** A stable key for the finding: the spec ID and the kind. */
        public String id() { return specID.toString().toUpperCase(Locale.ROOT) + "|" + kind.rawValue; }

        /**
         * betterBit is the one kind that is advice rather than a problem; run never calls
         * recommend for it.
         */
        public boolean isTip() { return kind == Kind.betterBit; }

        /** The headline and the message as one text. */
        public String summary() { return headline + ". " + message; }

        /** A copy whose headline is prefixed with a toolpath name. */
        public Finding titled(String name) {
            // kind and specID are kept, so the titled copy has the same id() as the original.
            return new Finding(kind, specID, name + ": " + headline, message,
                    recommendation == null ? null : recommendation.copy());
        }

        /** A copy with its own recommendation. */
        public Finding copy() {
            // The recommendation is copied as well, so setting its disclosure on the copy leaves
            // the original alone.
            return new Finding(kind, specID, headline, message,
                    recommendation == null ? null : recommendation.copy());
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Finding)) return false;
            Finding f = (Finding) o;
            return kind == f.kind && Objects.equals(specID, f.specID) && Objects.equals(headline, f.headline)
                    && Objects.equals(message, f.message) && Objects.equals(recommendation, f.recommendation);
        }

        @Override
        public int hashCode() { return Objects.hash(kind, specID, headline, message, recommendation); }

        /**
         * Prints the enum name followed by the headline-and-message text.
         */
        @Override
        public String toString() { return "Finding(" + kind + ", " + summary() + ")"; }
    }

    /** Everything a run reads beyond the project itself:
     *  the tool library, the buy-link tag, and
     *  knownReach — reach values already known, keyed by reachKey, consulted before computing. */
    public static final class Context {
        /**
         * Unmodifiable copies. Analysis seeds its own reach memo from knownReach instead of
         * writing into it.
         */
        public final List<Tool> library;
        public final String tag;
        public final Map<String, Double> knownReach;

        public Context(List<Tool> library, String tag, Map<String, Double> knownReach) {
            // List.copyOf and Map.copyOf reject null elements, keys and values, and return lists
            // and maps that cannot be changed.
            this.library = List.copyOf(library);
            this.tag = tag;
            this.knownReach = Map.copyOf(knownReach);
        }

        public Context(List<Tool> library, String tag) {
            this(library, tag, Map.of());
        }

        /** Uses the active link tag. */
        public Context(List<Tool> library) {
            this(library, MakivoLinks.activeTag(), Map.of());
        }
    }

    /** Which bits a path's job allows, and why the others are wrong. */
    public record TypeRule(List<ToolType> preferred, Set<ToolType> wrong, String reason) {}

    /** Bits with a V-shaped tip. */
    static final Set<ToolType> vShapes = Collections.unmodifiableSet(
            EnumSet.of(ToolType.vBit, ToolType.engraving, ToolType.chamfer));

    /**
     * Every tool type except the ones given. typeRule uses it to mark all types but the V-bit and
     * the laser as wrong.
     */
    private static Set<ToolType> allBut(ToolType... keep) {
        EnumSet<ToolType> s = EnumSet.allOf(ToolType.class);
        for (ToolType t : keep) s.remove(t);
        return s;
    }

    /**
     * A fresh mutable set holding the three V-shaped types plus the extras; vShapes itself is
     * never changed.
     */
    private static Set<ToolType> vShapesAnd(ToolType... more) {
        EnumSet<ToolType> s = EnumSet.copyOf(vShapes);
        Collections.addAll(s, more);
        return s;
    }

    /** The type rule for a toolpath kind, or null when the kind has none. */
    public static TypeRule typeRule(ToolpathKind kind) {
        // The order of preferred matters: run's Need names the first entry in its sentence, and
        // genericBit builds its suggestion from it.
        if (kind.equals(ToolpathKind.vcarve)) {
            return new TypeRule(List.of(ToolType.vBit), allBut(ToolType.vBit, ToolType.laser),
                    "V-Carve needs a V-bit. Any other bit cuts the wrong depth everywhere.");
        }
        if (kind.equals(VCarveInlayStrategy.kindID)) {
            return new TypeRule(List.of(ToolType.vBit), allBut(ToolType.vBit, ToolType.laser),
                    "Inlays need a V-bit, so the pocket and the plug fit together.");
        }
        // Finishing and detail share one wrong set. A type in neither list (radiusedEndMill here,
        // for example) gets no wrongType finding.
        if (kind.equals(Relief3DFinishingStrategy.kindID)) {
            return new TypeRule(List.of(ToolType.ballNose, ToolType.taperedBallNose),
                    EnumSet.of(ToolType.endMill, ToolType.vBit, ToolType.engraving, ToolType.chamfer,
                            ToolType.drill, ToolType.keyhole, ToolType.roundover),
                    "A ball nose leaves a smooth 3D surface. This bit leaves steps and ridges.");
        }
        if (kind.equals(Relief3DDetailStrategy.kindID)) {
            return new TypeRule(List.of(ToolType.ballNose, ToolType.taperedBallNose),
                    EnumSet.of(ToolType.endMill, ToolType.vBit, ToolType.engraving, ToolType.chamfer,
                            ToolType.drill, ToolType.keyhole, ToolType.roundover),
                    "A small ball nose follows emboss and engrave detail. This bit leaves steps and ridges.");
        }
        if (kind.equals(Relief3DRoughingStrategy.kindID)) {
            // Roughing accepts either an end mill or a ball nose; shaped and point bits are wrong.
            return new TypeRule(List.of(ToolType.endMill, ToolType.ballNose),
                    vShapesAnd(ToolType.drill, ToolType.keyhole, ToolType.roundover),
                    "Roughing needs an end mill or a ball nose to clear the wood fast.");
        }
        if (kind.equals(ToolpathKind.drill)) {
            // Drilling treats V-shaped bits, keyholes and roundovers as wrong.
            return new TypeRule(List.of(ToolType.drill, ToolType.endMill), vShapesAnd(ToolType.keyhole, ToolType.roundover), "This bit makes a cone, not a round hole.");
        }
        if (kind.equals(ToolpathKind.pocket)) {
            return new TypeRule(List.of(ToolType.endMill, ToolType.radiusedEndMill),
                    vShapesAnd(ToolType.drill, ToolType.keyhole, ToolType.roundover),
                    "A pocket needs a flat-bottom bit. This one leaves a pointed floor.");
        }
        if (kind.equals(AreaClearanceStrategy.kindID)) {
            return new TypeRule(List.of(ToolType.endMill),
                    vShapesAnd(ToolType.ballNose, ToolType.taperedBallNose, ToolType.drill, ToolType.keyhole, ToolType.roundover),
                    "Clearing needs a flat end mill.");
        }
        // Profiles mark only V-shaped bits and drills as wrong, and run also lets a shaped bit
        // through on a profile that stops short of the full thickness.
        if (kind.equals(ToolpathKind.profile)) {
            return new TypeRule(List.of(ToolType.endMill), vShapesAnd(ToolType.drill),
                    "This bit can't cut straight down through the material.");
        }
        // With no rule, run makes no type check and the Need keeps only the current bit's type.
        return null;
    }

    /** Every finding for a project, in toolpath order. `results` maps spec IDs to computed paths. */
    public static List<Finding> adviseAll(Project project, Map<UUID, ToolpathResult> results, Context context) {
        List<Finding> out = new ArrayList<>();
        // A path with no entry in results gets null, and the later steps fall back to estimates
        // from the spec.
        for (ToolpathSpec s : project.toolpaths) {
            out.addAll(advise(s, project, results.get(s.id), context));
        }
        return out;
    }

    /** Laser burn widths aren't mills, so geometry findings and bit suggestions are both meaningless. */
    public static List<Finding> advise(ToolpathSpec spec, Project project, ToolpathResult result, Context context) {
        Tool tool = spec.tool;
        // The negated comparison rejects zero, negative and NaN diameters all at once.
        if (tool.isLaser() || !(tool.diameter > 0) || isLaserKind(spec.kind)) return new ArrayList<>();
        Analysis a = new Analysis(spec, project, result, context);
        a.run();
        // A fresh list, so callers can change it without touching the Analysis.
        List<Finding> out = new ArrayList<>(a.findings);
        // Sorted by kind alone.
        out.sort(Comparator.comparingInt(f -> f.kind.ordinal()));
        return out;
    }

    static boolean isLaserKind(ToolpathKind kind) {
        // The three laser strategies; their specs are dropped before any analysis.
        return kind.equals(LaserCutStrategy.kindID) || kind.equals(LaserEngraveStrategy.kindID) || kind.equals(LaserImageStrategy.kindID);
    }

    /** The deepest material a path actually carves, in millimeters: the lowest cutting point in the
     *  computed moves. Uncomputed paths are estimated from the spec. */
    public static double deepestCut(ToolpathSpec spec, Project project, ToolpathResult result) {
        // Computed moves win over the estimate. Depth below the top is negative Z, so the lowest
        // cutting Z is negated: a lowest Z of -6.35 gives 6.35, and a path that never goes below
        // zero gives 0.
        if (result != null) {
            Double z = null;
            for (Move m : result.moves) {
                // Rapids are skipped; only feed moves count as cutting.
                if (m.kind() != MoveKind.rapid) {
                    z = (z == null) ? m.to().z() : Math.min(z, m.to().z());
                }
            }
            // If the result holds only rapids, z stays null and the spec estimate is used instead.
            if (z != null) return Math.max(0, -z);
        }
        // Relief paths use the deepest model whose frame is selected, or the background depth when
        // clearing around the board, whichever is larger. For example, models 4 and 7 mm deep with
        // a 9 mm background give 9.
        if (spec.kind.equals(Relief3DFinishingStrategy.kindID) || spec.kind.equals(Relief3DRoughingStrategy.kindID)
                || spec.kind.equals(Relief3DDetailStrategy.kindID)) {
            Double models = null;
            for (PlacedModel m : project.models) {
                if (spec.pathIDs.contains(m.frameID)) models = (models == null) ? m.depth : Math.max(models, m.depth);
            }
            // These parameter keys are the roughing strategy's, and they are read for finishing
            // and detail specs too.
            double floor = "board".equals(spec.parameters.string(Relief3DRoughingStrategy.clearAround))
                    ? spec.parameters.doubleValue(Relief3DRoughingStrategy.backgroundDepth) : 0;
            return Math.max(models == null ? 0 : models, floor);
        }
        // Without a result, V-carve and inlay paths estimate 0, so checkTooShallow raises no flute
        // finding for them.
        if (spec.kind.equals(ToolpathKind.vcarve) || spec.kind.equals(VCarveInlayStrategy.kindID)) return 0;
        // A negative cutDepth is clamped to 0.
        return Math.max(0, spec.cutDepth);
    }

    /** A Context.knownReach cache key: rawValue|diameter|tipRadius|angle. */
    public static String reachKey(Tool t) {
        // Name and ID are left out, so bits with the same type and geometry share one cached
        // reach. Numbers use Double's string form with no rounding.
        return t.type.rawValue + "|" + t.diameter + "|" + t.tipRadius + "|" + t.angle;
    }

    /**
     * width is the frame's bounding width and depth the model depth clamped at zero; reach reads
     * both.
     */
    public record ReliefModel(UUID id, HeightMap map, double width, double depth) {}

    /** Every carving model that still resolves, joined with its frame. Models without a usable
     *  frame or height map are skipped. */
    public static List<ReliefModel> reliefModels(List<UUID> ids, Project project) {
        // Each id must match both a placed model and a path with the same id, which serves as its
        // frame.
        List<ReliefModel> out = new ArrayList<>();
        for (UUID id : ids) {
            PlacedModel m = project.model(id);
            if (m == null) continue;
            VectorPath frame = null;
            for (VectorPath p : project.paths) if (p.id.equals(id)) { frame = p; break; }
            // Zero-width and NaN-width frames are skipped along with missing ones.
            if (frame == null || !(frame.bounds().width() > 0)) continue;
            HeightMap map;
            // A height map that throws or comes back null skips just that model rather than ending
            // the run.
            try {
                map = m.heightMap();
            } catch (RuntimeException e) {
                continue;
            }
            if (map == null) continue;
            out.add(new ReliefModel(m.id, map, frame.bounds().width(), Math.max(0, m.depth)));
        }
        return out;
    }

    // The everyday stock a suggestion is allowed to pick: common inch sizes in millimeters.
    static final double[] standardSizes = mm(1.0 / 2.0, 3.0 / 8.0, 1.0 / 4.0, 3.0 / 16.0, 1.0 / 8.0, 1.0 / 16.0, 1.0 / 32.0);
    /**
     * standardSizes runs from largest to smallest and standardVSizes from smallest to largest.
     * genericBit keeps that order for tooBig and for V-bits, so it offers the largest flat bit
     * that fits, or the smallest V-bit that is wide enough.
     */
    static final double[] standardVSizes = mm(1.0 / 4.0, 1.0 / 2.0, 3.0 / 4.0, 1.0, 1.25, 1.5, 2.0);
    /**
     * Tip radii in millimeters, largest first, used for the tapered ball nose options.
     */
    static final double[] standardTips = new double[] { 0.5, 0.25, 0.125 };

    /**
     * 25.4 mm per inch, so 1/4 becomes 6.35 and 1/32 becomes 0.79375.
     */
    private static double[] mm(double... inches) {
        double[] out = new double[inches.length];
        for (int i = 0; i < inches.length; i++) out[i] = inches[i] * 25.4;
        return out;
    }

    static final UUID zeroID = new UUID(0L, 0L);

    // A stock bit of the given shape with fixed default settings, used to size generic suggestions.
    static Tool standardTool(ToolType type, double diameter, double angle, double tip) {
        // Only type, diameter, angle and tip vary; the name is empty and the other arguments are
        // the same fixed values for every stock bit.
        return new Tool(zeroID, "", type, diameter, angle, 1.0, 0.4, 1000.0, 300.0, 18000, null, tip, 0, 0, List.of(), 0);
    }

    static Tool standardTool(ToolType type, double diameter) {
        // Flat shapes get a 90-degree angle and no tip radius.
        return standardTool(type, diameter, 90, 0);
    }

    // "an" before a vowel and before sizes read aloud as eight, eleven or eighteen; "a" otherwise.
    static String withArticle(String s) {
        // Returns an empty string unchanged. The vowel test covers only a, e, i and o. "8 mm ball
        // nose" becomes "an 8 mm ball nose", while "80 mm" does not start with "8 " and gets "a".
        if (s.isEmpty()) return s;
        char first = s.toLowerCase(Locale.ROOT).charAt(0);
        boolean vowelSound = "aeio".indexOf(first) >= 0 || s.startsWith("8 ") || s.startsWith("11 ") || s.startsWith("18 ");
        return (vowelSound ? "an " : "a ") + s;
    }

    // Upper-cases the first character.
    static String capitalized(String s) {
        if (s.isEmpty()) return s;
        // Measured in code points, so a leading surrogate pair is upper-cased as one character.
        int n = Character.charCount(s.codePointAt(0));
        return s.substring(0, n).toUpperCase(Locale.ROOT) + s.substring(n);
    }

    /** What a replacement bit must meet, accumulated until the picker turns it into a tool. */
    static final class Need {
        /** In preference order: the first is what the sentence names. */
        List<ToolType> types;
        /**
         * Upper bound in mm; each check lowers it with min, and null means no bound.
         */
        Double maxDiameter;
        /**
         * Lower bound in mm, raised by checkHoles and set by checkVCarveWidth.
         */
        Double minDiameter;
        /**
         * The depth the flutes must cover; set only by checkTooShallow, and read by fluteOK.
         */
        Double minFlute;
        /**
         * Preferred V angle. It only affects ranking and the generic angle, and never rules a bit
         * out.
         */
        Double angle;

        /**
         * The constructor fills types with the current bit's type first, then the rule's preferred
         * types.
         */
        Need(List<ToolType> types) { this.types = types; }
    }

    /**
     * A bit paired with the reach computed for it.
     */
    record Reached(Tool tool, double reach) {}

    /**
     * sentence is appended to the finding's message; both parts are null when nothing could be
     * suggested.
     */
    record Rec(Recommendation recommendation, String sentence) {}

    /** One pass of checks over a toolpath's bit. */
    static final class Analysis {
        final ToolpathSpec spec;
        final Project project;
        final ToolpathResult result;
        final Context context;
        final List<Finding> findings = new ArrayList<>();

        /** The toolpath's current bit. */
        final Tool tool;
        /**
         * Used only by fmt; every length stored here stays in millimeters.
         */
        final Units units;
        // Lengths stay millimeters; messages convert at render time.

        NarrowAreas narrow;       // set by checkNarrow
        /**
         * Computed once from the current bit by checkNarrow and reused by fits, so every candidate
         * is judged against the same threshold.
         */
        double narrowMinDepth = 0;
        /**
         * One estimated radius per closed loop, filled by checkHoles; when it is empty, fits does
         * no hole test.
         */
        List<Double> holeRadii = new ArrayList<>();
        /**
         * Loaded on demand by checkReach, checkBetterBit or recommend; reach takes the minimum
         * over these, and with none it returns 1.0.
         */
        List<ReliefModel> models = new ArrayList<>();

        /**
         * A HashMap copy, because Context.knownReach cannot be changed and reach writes new values
         * into this memo.
         */
        final Map<String, Double> reachMemo;
        final Need need;
        /**
         * Fit results keyed by a rounded integer size, shared by checkNarrow and fits.
         */
        final Map<Integer, Boolean> fitMemo = new HashMap<>();

        Analysis(ToolpathSpec spec, Project project, ToolpathResult result, Context context) {
            this.spec = spec;
            this.project = project;
            this.result = result;
            this.context = context;
            tool = spec.tool;
            units = project.job.units;
            // Known values are seeded first, so a reach already in the context is never
            // recomputed.
            reachMemo = new HashMap<>(context.knownReach);
            TypeRule rule = BitAdvisor.typeRule(spec.kind);
            List<ToolType> types = new ArrayList<>();
            types.add(spec.tool.type);
            if (rule != null) {
                // Duplicates are skipped, so a current bit that is already preferred appears only
                // once, at the front.
                for (ToolType t : rule.preferred()) if (!types.contains(t)) types.add(t);
            }
            need = new Need(types);
        }

        // Formats a millimeter length in the job's units.
        String fmt(double mm) { return units == Units.millimeters ? ToolNaming.number(mm) + " mm" : ToolNaming.number(mm / 25.4) + " in"; }

        /**
         * The order is load-bearing: checks fill the Need and the narrow and hole data first, and
         * only then does recommend pick a bit, so every suggestion meets what all the checks
         * require.
         */
        void run() {
            ToolpathKind kind = spec.kind;
            TypeRule rule = BitAdvisor.typeRule(kind);
            boolean wrong = false;
            if (rule != null && rule.wrong().contains(tool.type)) {
                // A profile that doesn't cut through the material may use a shaped bit.
                boolean through = spec.cutDepth >= project.job.thickness - 1e-6;
                if (!kind.equals(ToolpathKind.profile) || through) {
                    wrong = true;
                    // Replacing the list drops the wrong current type, so the picker can't suggest
                    // that type again.
                    need.types = new ArrayList<>(rule.preferred());
                    ToolType first = rule.preferred().get(0);
                    // Among the rules shown, only V-carve and inlay start with a V-bit; those get
                    // a 60-degree target angle.
                    if (vShapes.contains(first) || first == ToolType.vBit) need.angle = 60.0;
                    findings.add(new Finding(Kind.wrongType, spec.id, "Wrong kind of bit for " + kindLabel(), rule.reason(), null));
                }
            }
            // Size checks are skipped for a bit of the wrong type.
            if (!wrong) checkTooBig();
            // The depth check still runs after a wrongType finding, so one spec can report both,
            // and minFlute then limits the type fix as well.
            checkTooShallow();

            // A tip appears only when the bit has no problems at all.
            if (findings.isEmpty()) checkBetterBit();

            for (Finding f : findings) {
                if (f.kind == Kind.betterBit) continue;
                // Every problem finding is given a pick against the same combined Need, so two
                // findings on one spec can name the same bit.
                Rec r = recommend(f.kind);
                f.recommendation = r.recommendation();
                if (r.sentence() != null) f.message = f.message + " " + r.sentence();
            }

            // Only findings that carry a purchase link get the disclosure.
            String disclosure = MakivoLinks.disclosure(context.tag);
            // betterBit recommendations get the disclosure too when they carry a database link;
            // my-tools picks have no url and are skipped.
            for (Finding f : findings) {
                if (f.recommendation == null || f.recommendation.url == null) continue;
                f.recommendation.disclosure = disclosure;
            }
        }

        // The toolpath kind as it reads in a headline.
        String kindLabel() {
            // Kinds without a case fall back to ToolpathKind.label().
            ToolpathKind k = spec.kind;
            if (k.equals(ToolpathKind.vcarve)) return "V-Carve";
            if (k.equals(ToolpathKind.pocket)) return "a pocket";
            if (k.equals(ToolpathKind.profile)) return "a profile";
            if (k.equals(ToolpathKind.drill)) return "drilling";
            if (k.equals(VCarveInlayStrategy.kindID)) return "an inlay";
            if (k.equals(Relief3DFinishingStrategy.kindID)) return "3D finishing";
            if (k.equals(Relief3DRoughingStrategy.kindID)) return "3D roughing";
            if (k.equals(Relief3DDetailStrategy.kindID)) return "detail finishing";
            if (k.equals(AreaClearanceStrategy.kindID)) return "clearing";
            return k.label();
        }

        // MARK: Too big.

        void checkTooBig() {
            // Only these kinds get a size check; relief roughing, detail and V-carve get none
            // here.
            ToolpathKind kind = spec.kind;
            if (kind.equals(ToolpathKind.pocket) || kind.equals(ToolpathKind.profile)) {
                checkNarrow();
            } else if (kind.equals(ToolpathKind.drill)) {
                checkHoles();
            } else if (kind.equals(Relief3DFinishingStrategy.kindID)) {
                checkReach();
            }
        }

        /**
         * Paths are cleaned first; open paths and any with fewer than three points are left out.
         */
        List<List<Vec2>> closedLoops() {
            List<List<Vec2>> out = new ArrayList<>();
            for (VectorPath p : project.paths(spec.pathIDs)) {
                VectorPath c = p.cleaned();
                if (!c.closed() || c.points().size() < 3) continue;
                out.add(c.points());
            }
            return out;
        }

        void checkNarrow() {
            // On-line profiles cut along the boundary, not inside it — a width test says
            // nothing about them.
            if (spec.kind.equals(ToolpathKind.profile) && spec.side == ProfileSide.on) return;
            // With no closed loops there is nothing to measure, and narrow stays null.
            List<List<Vec2>> loops = closedLoops();
            if (loops.isEmpty()) return;
            // Sweep radius is used rather than the plain radius; the outside flag is set only for
            // outside profiles.
            double r0 = tool.sweepRadius();
            NarrowAreas field = new NarrowAreas(loops,
                    spec.kind.equals(ToolpathKind.profile) && spec.side == ProfileSide.outside,
                    NarrowAreas.cellSize(r0), r0);
            // Kept so that fits can test candidate bits against this same field.
            narrow = field;
            narrowMinDepth = field.minDepth(r0);
            List<NarrowAreas.Area> areas = field.significantAreas(r0, narrowMinDepth);
            boolean tooLarge = false;
            // A path generator warning that starts with this exact text counts as a failure, even
            // when the field finds no narrow areas.
            if (result != null) {
                for (String w : result.warnings) {
                    if (w.startsWith("The tool is too large to fit")) tooLarge = true;
                }
            }
            if (areas.isEmpty() && !tooLarge) return;
            // The current size is known not to fit.
            fitMemo.put(CFormat.roundedInt(tool.diameter * 1000), false);
            Double widest = null;
            // Areas with infinite or NaN width are ignored when finding the widest.
            for (NarrowAreas.Area a : areas) if (Double.isFinite(a.width())) widest = (widest == null) ? a.width() : Math.max(widest, a.width());
            // A replacement must be no wider than the widest narrow spot and narrower than this bit.
            if (widest != null && widest > 0) {
                // The 0.1 floor keeps a tiny spot from driving the bound to nothing. With a widest
                // spot of 2.5 mm and a 6.35 mm bit, maxDiameter becomes 2.5.
                need.maxDiameter = Math.min(need.maxDiameter != null ? need.maxDiameter : Double.POSITIVE_INFINITY, Math.max(widest, 0.1));
            }
            // Always strictly narrower than the current bit; when only the warning fired, a 6.35
            // mm bit gives 6.349.
            need.maxDiameter = Math.min(need.maxDiameter != null ? need.maxDiameter : Double.POSITIVE_INFINITY, tool.diameter - 0.001);
            int n = areas.size();
            // n is zero only when the finding came from the generator's warning alone.
            String message = (n == 0)
                    ? "The " + tool.shortName() + " is too wide to fit inside the shapes."
                    : "The " + tool.shortName() + " can't get into " + n + " narrow spot" + (n == 1 ? "" : "s") + ".";
            findings.add(new Finding(Kind.tooBig, spec.id,
                    "This bit is too wide for some spots", message, null));
        }

        /**
         * Each hole's radius is estimated as the distance from its bounding-box center to the
         * nearest edge; a round hole 10 mm across gives about 5.
         */
        void checkHoles() {
            List<List<Vec2>> loops = closedLoops();
            if (loops.isEmpty()) return;
            holeRadii = new ArrayList<>();
            for (List<Vec2> loop : loops) {
                Vec2 c = Geometry.bounds(loop).center();
                double best = Double.POSITIVE_INFINITY;
                for (int i = 0; i < loop.size(); i++) {
                    Vec2 a = loop.get(i), b = loop.get((i + 1) % loop.size());
                    best = Math.min(best, distance(c, a, b));
                }
                holeRadii.add(best);
            }
            int small = 0;
            // A 0.01 mm tolerance, so a bit exactly the size of the hole is not flagged.
            for (double r : holeRadii) if (tool.radius() > r + 0.01) small++;
            if (small == 0) return;
            // The smallest hole sets the window even if it isn't the one that failed. Radii 3 and
            // 5 with a 4 mm radius bit give maxDiameter 6.02 and minDiameter 4.8.
            double smallest = 2 * Collections.min(holeRadii);
            need.maxDiameter = Math.min(need.maxDiameter != null ? need.maxDiameter : Double.POSITIVE_INFINITY, smallest + 0.02);
            need.minDiameter = Math.max(need.minDiameter != null ? need.minDiameter : 0.0, 0.8 * smallest);
            int total = holeRadii.size();
            String message = (small == total)
                    ? "The " + tool.shortName() + " is wider than " + (total == 1 ? "the hole" : "the holes") + "."
                    : "The " + tool.shortName() + " is wider than " + small + " of the " + total + " holes.";
            findings.add(new Finding(Kind.tooBig, spec.id,
                    "This bit is bigger than the holes", message, null));
        }

        /**
         * Distance from p to segment ab. The projection is clamped to [0,1] so the ends count, and
         * a zero-length segment falls back to point a.
         */
        static double distance(Vec2 p, Vec2 a, Vec2 b) {
            Vec2 ab = b.minus(a);
            double len2 = ab.lengthSquared();
            double t = len2 > 0 ? Math.max(0, Math.min(1, p.minus(a).dot(ab) / len2)) : 0;
            return p.distance(a.plus(ab.times(t)));
        }

        // MARK: Reach and depth.

        double reach(Tool t) {
            // Memoized by reachKey. Across several models the worst reach decides.
            String key = BitAdvisor.reachKey(t);
            Double memo = reachMemo.get(key);
            if (memo != null) return memo;
            double r = 1.0;
            for (ReliefModel m : models) r = Math.min(r, ReliefDetail.reach(m.map(), m.width(), m.depth(), t));
            reachMemo.put(key, r);
            return r;
        }

        void checkReach() {
            models = BitAdvisor.reliefModels(spec.pathIDs, project);
            if (models.isEmpty()) return;
            double r = reach(tool);
            // Below 70% is a problem; 70 to 90% is left to checkBetterBit as a tip.
            if (r < 0.7) {
                findings.add(new Finding(Kind.tooBig, spec.id,
                        "This bit misses some detail",
                        "It reaches " + ReliefDetail.percent(r) + " of the model's detail.", null));
            }
        }

        void checkTooShallow() {
            // V-carves with no flat depth and a V-bit get the width check, and then go on to the
            // flute check as well.
            if (spec.kind.equals(ToolpathKind.vcarve) && spec.cutDepth <= 0 && tool.type == ToolType.vBit) checkVCarveWidth();
            // With no known flute length there is nothing to compare against, so no depth finding
            // is made.
            Double flute = ToolNaming.knownFluteLength(tool);
            if (flute == null) return;
            double depth = BitAdvisor.deepestCut(spec, project, result);
            // A 0.01 mm tolerance: a 12.705 mm cut with 12.7 mm flutes raises no finding.
            if (!(depth > flute + 0.01)) return;
            // The exact depth is stored; only genericBit's wording rounds it up.
            need.minFlute = depth;
            findings.add(new Finding(Kind.tooShallow, spec.id,
                    "This bit can't cut deep enough",
                    "It cuts " + fmt(depth) + " deep, but its flutes are only " + fmt(flute) + " long.", null));
        }

        void checkVCarveWidth() {
            List<List<Vec2>> loops = closedLoops();
            if (loops.isEmpty()) return;
            // Cell size is radius/8 clamped to [0.05, 0.25]; a 6.35 mm radius gives 0.79, which is
            // clamped to 0.25.
            DistanceField field = new DistanceField(loops, 1.0, Math.max(0.05, Math.min(0.25, tool.radius() / 8)), 1_500_000);
            double dMax = field.maxValue;
            // dMax is the largest inside distance, so the widest part needs a bit 2·dMax across.
            // With a 3 mm radius, a 0.25 cell and dMax 4, 4 > 3.25, so an 8 mm bit is needed.
            if (!(dMax > tool.radius() + Math.max(0.05, field.cellSize))) return;
            need.minDiameter = 2 * dMax;
            // Keeps the current V angle so picks with the same angle rank first.
            need.angle = tool.angle;
            if (!need.types.contains(ToolType.vBit)) need.types.add(0, ToolType.vBit);
            findings.add(new Finding(Kind.tooShallow, spec.id,
                    "This V-bit is too small for the widest parts",
                    "The widest parts need a V-bit at least " + fmt(2 * dMax) + " across. With this one they get a flat floor."
                    + " You can also set a flat depth.",
                    null));
        }

        // MARK: Better bit (only when nothing else was found).

        void checkBetterBit() {
            // Two kinds of tip are possible: finer detail on relief finishing, and an end mill
            // instead of a ball nose on pockets.
            List<Tool> mine = MyTools.tools(context.library);
            if (spec.kind.equals(Relief3DFinishingStrategy.kindID)) {
                // checkReach normally loaded these already; they are loaded here only if the list
                // is still empty.
                if (models.isEmpty()) models = BitAdvisor.reliefModels(spec.pathIDs, project);
                if (models.isEmpty()) return;
                double r = reach(tool);
                // Tips only between 70% and 90% reach.
                if (!(r >= 0.7) || !(r < 0.9)) return;

                // A tip must gain at least 5 points: at 80% reach, a bit has to reach 85% or more.
                double gain = 0.05;
                Recommendation rec = null;
                String sentence = "";
                List<Tool> myPool = new ArrayList<>();
                for (Tool t : mine) if (fluteOK(t)) myPool.add(t);
                Reached best = bestFinishing(myPool);
                // The user's own bits come first; database bits are tried only when none of them
                // gains enough.
                if (best != null && best.reach() >= r + gain) {
                    rec = new Recommendation(Source.myTools, best.tool(), best.tool().shortName(), null, best.reach());
                    sentence = "Your " + best.tool().shortName() + " reaches " + ReliefDetail.percent(best.reach()) + ".";
                } else {
                    List<Tool> dbPool = new ArrayList<>();
                    // Database suggestions here are never wider than the current bit.
                    for (Tool t : MyTools.databaseTools(context.library)) if (fluteOK(t) && t.diameter <= tool.diameter + 1e-6) dbPool.add(t);
                    Reached db = bestFinishing(dbPool);
                    if (db != null && db.reach() >= r + gain) {
                        rec = new Recommendation(Source.database, db.tool(), db.tool().shortName(),
                                MakivoLinks.amazonLink(db.tool(), context.tag), db.reach());
                        sentence = "The " + db.tool().shortName() + " reaches " + ReliefDetail.percent(db.reach()) + ".";
                    }
                }
                if (rec == null) return;
                findings.add(new Finding(Kind.betterBit, spec.id,
                        "A smaller bit would keep more detail",
                        "This bit reaches " + ReliefDetail.percent(r) + " of the model's detail. " + sentence, rec));
                return;
            }

            // Apart from relief finishing, the only tip is for a ball nose used in a pocket.
            if (!spec.kind.equals(ToolpathKind.pocket) || tool.type != ToolType.ballNose) return;
            List<List<Vec2>> loops = closedLoops();
            if (loops.isEmpty()) return;
            // Built on the ball nose radius, and its minDepth is reused for every candidate so all
            // are held to the same threshold.
            NarrowAreas field = new NarrowAreas(loops, false, NarrowAreas.cellSize(tool.radius()), tool.radius());
            double minDepth = field.minDepth(tool.radius());
            List<Tool> candidates = new ArrayList<>();
            for (Tool t : mine) if (t.type == ToolType.endMill && t.diameter <= tool.diameter + 0.001 && fluteOK(t)) candidates.add(t);
            // Widest first, so the pick is the largest end mill of the user's that leaves no
            // significant narrow spots.
            candidates.sort(order(t -> -t.diameter));
            Tool pick = null;
            for (Tool t : candidates) {
                if (field.significantAreas(t.radius(), minDepth).isEmpty()) { pick = t; break; }
            }
            if (pick == null) return;
            Recommendation rec = new Recommendation(Source.myTools, pick, pick.shortName(), null, null);
            findings.add(new Finding(Kind.betterBit, spec.id,
                    "An end mill leaves a flat floor",
                    "A ball nose leaves ridges on a pocket floor. Your " + pick.shortName() + " leaves it flat.", rec));
        }

        // MARK: Matching.

        /** True when no flute length is required, or the bit's known flute length covers it. */
        boolean fluteOK(Tool t) {
            // When a flute length is required, a bit whose flute length is unknown fails.
            if (need.minFlute == null) return true;
            Double f = ToolNaming.knownFluteLength(t);
            return f != null && f >= need.minFlute - 1e-6;
        }

        /** Everything short of the geometry test: type, size and flute. */
        boolean basicFit(Tool t) {
            // The current bit is ruled out by ID, as are laser bits and bits of implausible size.
            if (!need.types.contains(t.type) || t.isLaser() || !t.hasPlausibleSize() || t.id.equals(tool.id)) return false;
            // A bit of the same geometry is no fix...
            if (t.sameGeometry(tool)) {
                // ...unless a flute length is required and this one's differs.
                if (need.minFlute == null || Objects.equals(ToolNaming.knownFluteLength(t), ToolNaming.knownFluteLength(tool))) return false;
            }
            // Bounds allow 1e-6 mm of slack for rounding.
            if (need.maxDiameter != null && t.diameter > need.maxDiameter + 1e-6) return false;
            if (need.minDiameter != null && t.diameter < need.minDiameter - 1e-6) return false;
            return fluteOK(t);
        }

        /** The geometry test: the bit must clear the narrow spots and fit the holes.
         *  Memoized by sweep radius. */
        boolean fits(Tool t) {
            // A sweep radius of 3.175 gives key 6350. checkNarrow's diameter-based key lands on
            // the same number when sweep radius equals radius.
            int key = CFormat.roundedInt(t.sweepRadius() * 2000);    // mm, 0.0005 resolution
            Boolean memo = fitMemo.get(key);
            if (memo != null) return memo;
            boolean ok = true;
            // When no narrow check ran, narrow is null and only the holes are tested.
            if (narrow != null) ok = narrow.significantAreas(t.sweepRadius(), narrowMinDepth).isEmpty();
            if (ok) {
                for (double r : holeRadii) {
                    if (t.radius() > r + 0.01) { ok = false; break; }
                }
            }
            fitMemo.put(key, ok);
            return ok;
        }

        // MARK: The picker.

        // Bits named for metal, plastic or single flutes rank behind ordinary ones of the same
        // type and angle. Detection is on the full name.
        static final List<String> specialtyWords = List.of(
                "steel", "stainless", "aluminum", "aluminium", "metal", "acrylic", "plastic",
                "o flute", "o-flute", "0-flute", "single flute");
        /**
         * A plain substring test on the lower-cased name.
         */
        static boolean isSpecialty(Tool t) {
            String n = t.name.toLowerCase(Locale.ROOT);
            for (String w : specialtyWords) if (n.contains(w)) return true;
            return false;
        }

        /** Orders by the primary value, then name, then ID. */
        static Comparator<Tool> order(ToDoubleFunction<Tool> primary) {
            // Primary values within 1e-9 count as equal; ties fall to name, then to the
            // upper-cased UUID string, so the order is repeatable.
            return (a, b) -> {
                double pa = primary.applyAsDouble(a), pb = primary.applyAsDouble(b);
                if (Math.abs(pa - pb) > 1e-9) return pa < pb ? -1 : 1;
                if (!a.name.equals(b.name)) return a.name.compareTo(b.name) < 0 ? -1 : 1;
                String ia = a.id.toString().toUpperCase(Locale.ROOT), ib = b.id.toString().toUpperCase(Locale.ROOT);
                return ia.compareTo(ib);
            };
        }

        /**
         * Lower ranks first. Type order dominates, then a wrong angle, then specialty. For tooBig,
         * wider ranks better: a 6.35 end mill scores -6.35 and beats a 3.175 at -3.175. Otherwise,
         * closeness to the current size counts: with a 6.35 bit, 6.35 scores about -0.006 and
         * 3.175 about 31.75.
         */
        ToDoubleFunction<Tool> rank(Kind kind) {
            List<ToolType> types = need.types;
            Double angle = need.angle;
            double cur = tool.diameter;
            return t -> {
                int idx = types.indexOf(t.type);
                double typeRank = (idx >= 0 ? idx : types.size()) * 1_000_000;    // type outweighs everything else
                // An angle more than 0.5 degrees off the target counts as a miss, and only for
                // types that have an angle.
                double angleRank = (angle != null && t.type.hasAngle() && Math.abs(t.angle - angle) > 0.5) ? 100_000 : 0;
                double specialty = isSpecialty(t) ? 10_000 : 0;
                double size = (kind == Kind.tooBig) ? -t.diameter : Math.abs(t.diameter - cur) * 10 - t.diameter * 0.001;
                return typeRank + angleRank + specialty + size;
            };
        }

        /** Null means nothing clears it — then the generic suggestion takes over. */
        Tool pick(List<Tool> pool, Kind kind) {
            // The cheap filters and the sort come first; the costly fits test runs in rank order
            // and stops at the first pass.
            List<Tool> sorted = new ArrayList<>();
            for (Tool t : pool) if (basicFit(t)) sorted.add(t);
            sorted.sort(order(rank(kind)));
            for (Tool t : sorted) if (fits(t)) return t;
            return null;
        }

        /** The finishing bit with the best reach; among bits within 0.02 of the best, the largest
         *  diameter wins. */
        Reached bestFinishing(List<Tool> pool) {
            // Candidates are sorted widest first. Reaches of 0.86 for 3.175 mm and 0.87 for 1.5875
            // mm give a best of 0.87; both are within 0.02, so 3.175 is picked.
            List<Tool> candidates = new ArrayList<>();
            for (Tool t : pool) if (ReliefDetail.isFinishingCandidate(t) && !t.sameGeometry(tool)) candidates.add(t);
            candidates.sort(order(t -> -t.diameter));
            if (candidates.isEmpty()) return null;
            double[] reaches = new double[candidates.size()];
            double best = 0;
            for (int i = 0; i < reaches.length; i++) {
                reaches[i] = reach(candidates.get(i));
                best = (i == 0) ? reaches[i] : Math.max(best, reaches[i]);
            }
            int pick = -1;
            for (int i = 0; i < reaches.length; i++) {
                if (reaches[i] >= best - 0.02) {
                    // A strict comparison, so among equal diameters the first in sorted order
                    // stays.
                    if (pick < 0 || candidates.get(i).diameter > candidates.get(pick).diameter + 1e-9) pick = i;
                }
            }
            return new Reached(candidates.get(pick), reaches[pick]);
        }

        Rec recommend(Kind kind) {
            List<Tool> mine = MyTools.tools(context.library);
            List<Tool> database = MyTools.databaseTools(context.library);
            // Only tooBig and wrongType on finishing use the reach picker; tooShallow goes through
            // the general picker.
            boolean finishing = spec.kind.equals(Relief3DFinishingStrategy.kindID)
                    && (kind == Kind.tooBig || kind == Kind.wrongType);

            if (finishing) {
                if (models.isEmpty()) models = BitAdvisor.reliefModels(spec.pathIDs, project);
                // If no model resolves, the general picker below is used instead.
                if (!models.isEmpty()) return recommendFinishing(mine, database, kind);
            }

            Tool t = pick(mine, kind);
            // The user's bits are tried before any database bit, no matter how they rank.
            if (t != null) return new Rec(new Recommendation(Source.myTools, t, t.shortName(), null, null), "Your " + t.shortName() + " " + verb(kind) + ".");
            t = pick(database, kind);
            if (t != null) return new Rec(new Recommendation(Source.database, t, t.shortName(), MakivoLinks.amazonLink(t, context.tag), null),
                    "None of your bits " + verbPlural(kind) + ". The " + t.shortName() + " does.");
            // Reached only when neither list has a bit that passes basicFit and fits.
            String[] g = genericBit(kind);
            if (g != null) {
                String label = g[0];
                return new Rec(new Recommendation(Source.generic, null, label, MakivoLinks.amazonSearch(g[1], context.tag), null),
                        "None of the bits in your Tool Library " + verbPlural(kind) + ". " + BitAdvisor.capitalized(label) + " would.");
            }
            // Both parts null: run leaves the message unchanged and the recommendation null.
            return new Rec(null, null);
        }

        String verb(Kind kind) {
            switch (kind) {
                case tooBig:
                    return "fits";
                case tooShallow:
                    // On a V-carve, a minDiameter means the width check fired, so the sentence is
                    // about size rather than depth.
                    return (spec.kind.equals(ToolpathKind.vcarve) && need.minDiameter != null) ? "is big enough" : "reaches deep enough";
                case wrongType, betterBit:
                    return "would work";
            }
            return null;
        }

        String verbPlural(Kind kind) {
            switch (kind) {
                case tooBig:
                    return "fit";
                case tooShallow:
                    return (spec.kind.equals(ToolpathKind.vcarve) && need.minDiameter != null) ? "are big enough" : "reach deep enough";
                case wrongType, betterBit:
                    return "would work";
            }
            return null;
        }

        // MARK: Finishing suggestions.
        private static boolean good(Reached b, double current, double gain) {
            // Good means reaching 90%, or gaining the given margin over the current reach.
            if (b == null) return false;
            return b.reach() >= 0.9 || b.reach() >= current + gain;
        }

        record Option(String label, String query, double reach) {}

        Rec recommendFinishing(List<Tool> mine, List<Tool> database, Kind kind) {
            // When the current type is not allowed (the type list was replaced), its reach counts
            // as zero, so any pick gaining 10 points qualifies.
            double current = need.types.contains(tool.type) ? reach(tool) : 0.0;
            List<Tool> myPool = new ArrayList<>();
            for (Tool t : mine) if (fluteOK(t)) myPool.add(t);

            Reached myBest = bestFinishing(myPool);

            // Database bits no larger than the current one or 1/4 inch, whichever is larger.
            List<Tool> dbPool = new ArrayList<>();
            // The cap is the larger of the current diameter and 6.35 mm.
            for (Tool t : database) if (fluteOK(t) && t.diameter <= Math.max(tool.diameter, 0.25 * 25.4) + 1e-6) dbPool.add(t);
            Reached dbBest = bestFinishing(dbPool);

            // A pick must reach 90% or gain at least this much over the current bit.
            double gain = 0.1;
            // The user's bit wins if it is good and it reaches 90%, or is within 0.02 of the
            // database best, or the database best is not good. With current 0.6, the user's 0.84
            // beats the database's 0.85.
            if (myBest != null && good(myBest, current, gain) && (myBest.reach() >= 0.9 || myBest.reach() >= (dbBest != null ? dbBest.reach() : 0.0) - 0.02 || !good(dbBest, current, gain))) {
                return new Rec(new Recommendation(Source.myTools, myBest.tool(), myBest.tool().shortName(), null, myBest.reach()), "Your " + myBest.tool().shortName() + " reaches " + ReliefDetail.percent(myBest.reach()) + ".");
            }
            if (dbBest != null && good(dbBest, current, gain)) {
                return new Rec(new Recommendation(Source.database, dbBest.tool(), dbBest.tool().shortName(), MakivoLinks.amazonLink(dbBest.tool(), context.tag), dbBest.reach()), "The " + dbBest.tool().shortName() + " reaches " + ReliefDetail.percent(dbBest.reach()) + ".");
            }

            // The generic fallback: a standard size and shape the user can buy anywhere, with its
            // reach computed so the message can print it.
            List<Option> options = new ArrayList<>();
            // Ball noses come from the descending standard sizes within the same cap, followed by
            // 3.175 mm, 10-degree tapered ball noses for each tip radius.
            for (double d : BitAdvisor.standardSizes) {
                if (d <= Math.max(tool.diameter, 0.25 * 25.4) + 1e-6) {
                    Tool t = BitAdvisor.standardTool(ToolType.ballNose, d);
                    options.add(new Option(BitAdvisor.withArticle(ToolNaming.size(d) + " ball nose"), ToolNaming.size(d) + " ball nose CNC router bit", reach(t)));
                }
            }
            for (double tip : BitAdvisor.standardTips) {
                Tool t = BitAdvisor.standardTool(ToolType.taperedBallNose, 1.0 / 8.0 * 25.4, 10.0, tip);
                options.add(new Option("a tapered ball nose with a " + ToolNaming.number(tip) + " mm radius tip",
                        "tapered ball nose " + ToolNaming.number(tip) + " mm radius CNC router bit", reach(t)));
            }
            Option o = null;
            // The first option in list order that reaches 90% wins, so the largest ball nose that
            // qualifies is chosen; otherwise the highest reach wins, the earliest one on ties.
            for (Option x : options) if (x.reach() >= 0.9) { o = x; break; }
            if (o == null) for (Option x : options) if (o == null || o.reach() < x.reach()) o = x;
            // A wrongType finding always gets a generic suggestion; other kinds need a gain of 10
            // points.
            if (o != null && (o.reach() >= current + gain || kind == Kind.wrongType)) {
                return new Rec(new Recommendation(Source.generic, null, o.label(), MakivoLinks.amazonSearch(o.query(), context.tag), o.reach()), "None of the bits in your Tool Library do much better. " + BitAdvisor.capitalized(o.label()) + " would reach " + ReliefDetail.percent(o.reach()) + ".");
            }
            return new Rec(null, null);
        }

        /** A generic suggestion the user can go buy: a size and shape, never a brand.
         *  Returns the label and the search query, or null when no standard size fits. */
        String[] genericBit(Kind kind) {
            // The suggestion is built from the first needed type only.
            if (need.types.isEmpty()) return null;
            ToolType type = need.types.get(0);
            List<Double> sizes = new ArrayList<>();
            double angle = 90.0;
            // V-shaped types take V sizes and the needed angle, or 60 degrees if none is set.
            if (type == ToolType.vBit || type == ToolType.engraving || type == ToolType.chamfer) {
                for (double d : BitAdvisor.standardVSizes) sizes.add(d);
                angle = (need.angle != null) ? need.angle : 60.0;
            } else {
                for (double d : BitAdvisor.standardSizes) sizes.add(d);
            }
            if (type == ToolType.drill) {
                // Drills use 118 degrees plus one extra size, maxDiameter floored to 0.1 mm. With
                // maxDiameter 6.02 and minDiameter 4.8, 6.35 is too big and 4.7625 too small, so
                // 6.0 is offered.
                angle = 118.0;
                if (need.maxDiameter != null && Double.isFinite(need.maxDiameter)) {
                    sizes.add(Math.floor(need.maxDiameter * 10) / 10.0);    // the largest allowed size, floored to 0.1 mm
                }
            }
            // Except for tooBig and V-bits, sizes are tried nearest the current diameter first,
            // with the larger size winning ties.
            if (kind != Kind.tooBig && type != ToolType.vBit) {
                double cur = tool.diameter;
                sizes.sort((a, b) -> {
                    double da = Math.abs(a - cur), db = Math.abs(b - cur);
                    if (da == db) return Double.compare(b, a);
                    return da < db ? -1 : 1;
                });
            }
            for (double d : sizes) {
                Tool t = BitAdvisor.standardTool(type, d, angle, 0);
                if (need.maxDiameter != null && d > need.maxDiameter + 1e-6) continue;
                if (need.minDiameter != null && d < need.minDiameter - 1e-6) continue;
                // The same memoized fits test as the picker, so a generic size also clears the
                // narrow spots and fits the holes.
                if (!fits(t)) continue;
                String words = ToolNaming.geometry(t);
                String query = words;
                if (need.minFlute != null) {
                    // A 20 mm flute requirement is 0.787 in; × 8 gives 6.3, rounded up to 7, so
                    // 7/8 in.
                    double eighths = Math.ceil(need.minFlute / 25.4 * 8.0) / 8.0;
                    String len = ToolNaming.size(eighths * 25.4);    // rounded up to the next eighth inch
                    words = words + " with flutes at least " + len + " long";
                    query = query + " " + len + " cutting length";
                }
                // The label gets its article; the query goes through the links helper's
                // finishQuery.
                return new String[] { BitAdvisor.withArticle(words), MakivoLinks.finishQuery(query + " CNC") };
            }
            return null;
        }
    }
}
