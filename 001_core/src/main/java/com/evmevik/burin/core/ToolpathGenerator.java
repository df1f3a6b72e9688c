package com.evmevik.burin.core;

import com.evmevik.burin.core.extensions.ToolpathInput;

/** Static entry points for toolpath generation and the helpers shared by the strategies. */
public final class ToolpathGenerator {
    private ToolpathGenerator() {
    }

    /** Field resolution in project units. Coarser = faster offsets. */
    public static volatile double fieldResolution = 0.05;

    public record LevelLoops(double level, java.util.List<java.util.List<Vec2>> loops) {}

    public record LevelRing(double level, java.util.List<Vec2> ring) {}

    public static ToolpathResult generate(ToolpathSpec spec, Project project,
                                           com.evmevik.burin.core.extensions.ToolpathRegistry registry,
                                           com.evmevik.burin.core.compute.GenerationContext context) {
        return com.evmevik.burin.core.compute.GenerationContext.run(context,
                () -> generate(spec, project, registry));
    }

    public static ToolpathResult generate(ToolpathSpec spec, Project project,
                                           com.evmevik.burin.core.compute.GenerationContext context) {
        return generate(spec, project, com.evmevik.burin.core.extensions.ToolpathRegistry.shared, context);
    }

    public static ToolpathResult generate(ToolpathSpec spec, Project project,
                                           com.evmevik.burin.core.extensions.ToolpathRegistry registry) {
        var maybeStrategy = registry.strategy(spec.kind);
        if (maybeStrategy == null) {
            throw ToolpathError.unknownKind(spec.kind.rawValue());
        }
        // The cast assumes every registry entry is a ToolpathStrategy.
        var strategy = (com.evmevik.burin.core.extensions.ToolpathStrategy) maybeStrategy;

        // A laser tool only makes sense with a laser strategy, and a spindle bit only with a spindle
        // strategy.
        if ((strategy.machine() == com.evmevik.burin.core.laser.MachineKind.laser) != spec.tool.isLaser()) {
            throw ToolpathError.invalid(strategy.machine() == com.evmevik.burin.core.laser.MachineKind.laser
                ? strategy.label() + " needs a laser tool. Pick one from the Laser folder of the Tool Library."
                : "A laser can't run a " + strategy.label() + " toolpath. Pick a router bit, or use Laser Cut or Laser Engrave.");
        }

        // Defensive cleaning: the strategies cannot trust that the geometry they receive is sane.
        java.util.List<VectorPath> vectors = new java.util.ArrayList<>();
        for (var v : project.paths(spec.pathIDs)) vectors.add(v.cleaned());
        // Imported moves carry their own geometry, so only that kind may run with no vectors
        // selected.
        if (vectors.isEmpty() && !spec.kind.equals(com.evmevik.burin.core.toolpaths.ImportedMovesStrategy.kindID)) {
            throw ToolpathError.noVectors();
        }

        java.util.List<String> warnings = new java.util.ArrayList<>();
        var b = new MoveBuilder(project.job.safeZ);
        java.util.List<java.util.List<Vec2>> closed = new java.util.ArrayList<>();
        java.util.List<com.evmevik.burin.core.curves.PathCurve> closedCurves = new java.util.ArrayList<>();
        java.util.List<java.util.List<Vec2>> open = new java.util.ArrayList<>();
        for (var v : vectors) {
            // Closed paths need at least 3 points and open paths at least 2. Shorter or degenerate
            // paths are silently dropped.
            if (v.closed() && v.points().size() >= 3) {
                closed.add(v.points());
                closedCurves.add(v.outline());
            }
        }
        for (var v : vectors) {
            if (!v.closed() && v.points().size() >= 2) {
                open.add(v.points());
            }
        }

        // Depth beyond the material cuts into the machine bed or the spoilboard. Only strategies
        // with a cut depth are checked, and flat-depth strategies are exempt.
        if (spec.cutDepth > project.job.thickness + 1e-6
            && strategy.features().contains(com.evmevik.burin.core.extensions.SpecFeatures.cutDepth)
            && !strategy.features().contains(com.evmevik.burin.core.extensions.SpecFeatures.flatDepth)) {
            var u = project.job.units;
            double over = spec.cutDepth - project.job.thickness;
            warnings.add("Cut depth " + u.format(spec.cutDepth) + " " + u.abbreviation()
                + " is " + u.format(over) + " " + u.abbreviation()
                + " deeper than the material (" + u.format(project.job.thickness) + " " + u.abbreviation()
                + "). The bit will cut into the spoilboard or machine bed.");
        }

        var input = new ToolpathInput(spec, project, closed, open, fieldResolution, closedCurves);
        strategy.generate(input, b, warnings);
        // Cancellation is checked after the strategy returns, so a cancelled run throws before
        // finish or any result.
        com.evmevik.burin.core.compute.GenerationContext.current().checkCancelled();
        b.finish();

        // An empty move list is reported as a warning, not thrown, so the caller still gets a
        // result.
        if (b.moves.isEmpty()) {
            warnings.add("No toolpath could be generated — the tool may be too large for the selected shapes.");
        }

        return new ToolpathResult(spec.id, spec.tool, b.moves, warnings);
    }

    public static ToolpathResult generate(ToolpathSpec spec, Project project) {
        return generate(spec, project, com.evmevik.burin.core.extensions.ToolpathRegistry.shared);
    }

    // ---------- Depth passes ----------

    /** Optional fixed number of depth passes; 0 means automatic. */
    public static final com.evmevik.burin.core.extensions.ParameterDescriptor passCountParameter =
        com.evmevik.burin.core.extensions.ParameterDescriptor.integer(
            "passCount", "Number of passes", 0,
            new ClosedRange(0, 100),
            "Auto takes as many passes as the bit's pass depth needs. A number splits the depth into that many equal passes.",
            "Depth");

    public static int passCount(ToolpathSpec spec) {
        // Negative stored counts read as 0, which means automatic.
        return Math.max(0, spec.parameters.integer(passCountParameter));
    }

    /**
     * Pass depths stepping down to {@code end}, either the supplied count of equal passes or as many
     * as fit at {@code stepdown}.
     */
    public static java.util.List<Double> passDepths(double start, double end, double stepdown, int count) {
        if (count <= 0) return passDepths(start, end, stepdown);
        double total = end - start;
        java.util.List<Double> out = new java.util.ArrayList<>();
        // Returns an empty list when end is at or above start, or when the span is NaN. With count
        // 4 from 0 to 2 the depths are 0.5, 1.0, 1.5 and 2.0, so the last pass always lands
        // exactly on end.
        if (!(total > 1e-9)) return out;
        for (int k = 1; k <= count; k++) {
            out.add(start + total * k / count);
        }
        return out;
    }

    /**
     * Pass depths stepping down from {@code start} to {@code end} with at most
     * {@code stepdown} per pass, in equal-sized steps.
     */
    public static java.util.List<Double> passDepths(double start, double end, double stepdown) {
        double total = end - start;
        java.util.List<Double> out = new java.util.ArrayList<>();
        if (!(total > 1e-9)) return out;
        // Stepdown is floored at 0.01 so a zero or negative stepdown cannot make the count
        // explode. The -1e-9 keeps an exact fit from gaining a pass: a total of 3 at stepdown 1
        // gives 3 passes, not 4. All passes are equal, so 3.2 at stepdown 1 gives 4 passes of 0.8.
        int n = Math.max(1, (int) Math.ceil(total / Math.max(stepdown, 0.01) - 1e-9));
        for (int k = 1; k <= n; k++) {
            out.add(start + total * k / n);
        }
        return out;
    }

    // ---------- Link moves ----------

    /**
     * Step over between contours at working depth when the gap is clear of material, otherwise
     * retract and plunge.
     */
    public static void linkOrPlunge(MoveBuilder b, Vec2 to, double z, DistanceField field, Vec2 from, double minLevel) {
        Vec2 q = to, p = from;
        // A step-over at depth is only considered when the tool already sits at this z and has
        // emitted a move. Before the first move, pos is only the builder's start position.
        boolean atDepth = Math.abs(b.pos.z() - z) < 1e-9 && !b.moves.isEmpty();
        if (atDepth) {
            double dist = p.distance(q);
            // Samples fall about every two field cells along the gap, with at least 2 so both ends
            // and the middle are checked. A 10-unit gap on 0.05 cells gives 100 samples.
            int samples = Math.max(2, (int) (dist / (field.cellSize * 2)));
            // Gaps of 50 units or more always retract, however clear the field reads.
            boolean ok = dist < 50;
            if (ok) {
                for (int i = 0; i <= samples; i++) {
                    double t = (double) i / samples;
                    // Any sample below minLevel, less a 0.02 margin, means the straight link would
                    // cross material, so the tool lifts and plunges instead.
                    if (field.sample(p.lerp(q, t)) < minLevel - 0.02) {
                        ok = false;
                        break;
                    }
                }
            }
            if (ok) {
                b.feed(new Vec3(q, z));
                return;
            }
        }
        b.plunge(q, z);
    }

    // ---------- Ordering ----------

    public static double nearestDistance(java.util.List<java.util.List<Vec2>> loops, Vec2 p) {
        double best = Double.POSITIVE_INFINITY;
        for (var l : loops) {
            for (var q : l) {
                double dx = q.x() - p.x(), dy = q.y() - p.y();
                best = Math.min(best, dx * dx + dy * dy);
            }
        }
        return best;
    }

    /**
     * Order curves greedily, nearest first. With {@code closed=true} a curve is measured at its
     * nearest vertex; with {@code closed=false} it is measured at either end and the next search
     * starts from its last point. The curves themselves are left intact.
     */
    public static java.util.List<java.util.List<Vec2>> orderNearest(
            java.util.List<java.util.List<Vec2>> items, Vec2 start, boolean closed) {
        var remaining = new java.util.ArrayList<>(items);
        var out = new java.util.ArrayList<java.util.List<Vec2>>(items.size());
        Vec2 here = start;
        while (!remaining.isEmpty()) {
            int idx = 0;
            double best = Double.POSITIVE_INFINITY;
            for (int k = 0; k < remaining.size(); k++) {
                var item = remaining.get(k);
                double d = closed
                    ? nearestDistance(java.util.List.of(item), here)
                    : Math.min(item.get(0).minus(here).lengthSquared(),
                               item.get(item.size() - 1).minus(here).lengthSquared());
                // Strict less-than means ties keep the earliest remaining item, so equal inputs
                // order the same way every run.
                if (d < best) { best = d; idx = k; }
            }
            var item = remaining.remove(idx);
            out.add(item);
            // For closed items the next search starts from the item's vertex nearest the current
            // point, which is where the strategy is expected to enter it. For open items it starts
            // from the last point, though the item is never reversed.
            here = closed ? Geometry.rotatedToStart(item, here).get(0) : item.get(item.size() - 1);
        }
        return out;
    }

    public static java.util.List<java.util.List<Vec2>> orderNearest(java.util.List<java.util.List<Vec2>> items, Vec2 start) {
        return orderNearest(items, start, true);
    }

    /** Group level contours into islands for constant-Z surfacing. */
    public static java.util.Map<Integer, java.util.List<LevelRing>> groupRingsByRegion(
            java.util.List<LevelLoops> levels) {
        var byRegion = new java.util.HashMap<Integer, java.util.List<LevelRing>>();
        if (levels.isEmpty()) return byRegion;
        var outer = new java.util.ArrayList<java.util.List<Vec2>>();
        // Only the first level's counter-clockwise loops (positive signed area) become region
        // seeds. They are sorted smallest first, so a ring is credited to the innermost outer loop
        // that holds it.
        for (var l : levels.get(0).loops()) {
            if (Geometry.signedArea(l) > 0) outer.add(l);
        }
        outer.sort((x, y) -> Double.compare(Geometry.signedArea(x), Geometry.signedArea(y)));
        for (var lv : levels) {
            for (var ring : lv.loops()) {
                int region = 0;
                for (int k = 0; k < outer.size(); k++) {
                    var o = outer.get(k);
                    // A ring is tested by its first and middle vertex only. A ring outside every
                    // seed falls into region 0, as does an empty levels list giving no map
                    // entries.
                    if (Geometry.contains(o, ring.get(0)) || Geometry.contains(o, ring.get(ring.size() / 2))) {
                        region = k;
                        break;
                    }
                }
                byRegion.computeIfAbsent(region, r -> new java.util.ArrayList<>())
                        .add(new LevelRing(lv.level(), ring));
            }
        }
        return byRegion;
    }

    // ---------- Ramp entry ----------

    // Entering a contour at an angle along the path is gentler on bits and machines than a straight
    // plunge. The ramp settings are surfaced as cut parameters shared by cutting strategies.

    public static final com.evmevik.burin.core.extensions.ParameterDescriptor rampParameter =
        com.evmevik.burin.core.extensions.ParameterDescriptor.bool(
            "ramp", "Ramp into the cut", false,
            "Enter each pass along the path at an angle instead of plunging straight down. "
            + "Gentler on the bit and the machine.", "Plunge");

    public static final com.evmevik.burin.core.extensions.ParameterDescriptor rampAngleParameter =
        com.evmevik.burin.core.extensions.ParameterDescriptor.angle("rampAngle", "Ramp angle", 15,
            new ClosedRange(1, 45), null, "Plunge");

    public static java.util.List<com.evmevik.burin.core.extensions.ParameterDescriptor> rampParameters() {
        return java.util.List.of(rampParameter, rampAngleParameter);
    }

    public static RampSettings ramp(ToolpathSpec spec) {
        // A null result means no ramp, and enter treats null as a plain plunge.
        if (!spec.parameters.bool(rampParameter)) return null;
        return new RampSettings(spec.parameters.doubleValue(rampAngleParameter));
    }

    /** Arc length at each vertex starting from the first, plus the total as the last entry. */
    public static double[] cumulativeArcs(java.util.List<Vec2> path, boolean closed) {
        int n = path.size();
        // A closed path gets an extra slot for the closing edge back to vertex 0. An empty path
        // still yields a one-element array holding 0. For a closed unit square the result is 0, 1,
        // 2, 3, 4.
        double[] cum = new double[Math.max(1, closed && n > 1 ? n + 1 : n)];
        for (int i = 1; i < n; i++) cum[i] = cum[i - 1] + path.get(i).distance(path.get(i - 1));
        if (closed && n > 1) cum[n] = cum[n - 1] + path.get(n - 1).distance(path.get(0));
        return cum;
    }

    /**
     * Arc position on the path after travelling {@code travelled}.
     *
     * <p>Closed paths wrap. Open paths run there and back.
     */
    public static double arcPosition(double travelled, double total, boolean closed) {
        if (!(total > 1e-12)) return 0;
        if (closed) {
            double r = travelled % total;
            return r < 0 ? r + total : r;
        }
        // An open path is walked out and back, so the period is twice its length. With total 10,
        // travelling 13 gives position 7. Negative travel is folded into range first.
        double r = travelled % (2 * total);
        if (r < 0) r += 2 * total;
        return r > total ? 2 * total - r : r;
    }

    /** Point at arc position {@code s}, wrapping for closed paths. */
    public static Vec2 point(java.util.List<Vec2> path, double[] cum, double s) {
        int n = path.size();
        // A single-vertex path returns that vertex. An empty path throws here.
        if (n <= 1) return path.get(0);
        int lo = 1, hi = cum.length - 1;
        // The binary search finds the first cumulative entry at or beyond s, starting at 1 so i-1
        // is always valid. The modulo maps the closing edge's end index n back to vertex 0.
        while (lo < hi) { int mid = (lo + hi) / 2; if (cum[mid] < s) lo = mid + 1; else hi = mid; }
        int i = lo;
        Vec2 a = path.get((i - 1) % n), b = path.get(i % n);
        double len = cum[i] - cum[i - 1];
        double t = len > 1e-12 ? Math.min(1, Math.max(0, (s - cum[i - 1]) / len)) : 0;
        return a.lerp(b, t);
    }

    /**
     * Points for travelling {@code length} along {@code path} from {@code fromArc}, each at the depth
     * given by {@code z(distance travelled)}, raised to {@code tabZ} inside tabs.
     */
    public static java.util.List<Vec3> pathMoves(java.util.List<Vec2> path, boolean closed, double fromArc,
        double length, java.util.function.DoubleUnaryOperator z,
        java.util.List<ClosedRange> tabs, double tabZ) {
        if (path.size() <= 1 || !(length > 1e-12)) return new java.util.ArrayList<>();
        double[] cum = cumulativeArcs(path, closed);
        double total = cum[cum.length - 1];
        if (!(total > 1e-12)) return new java.util.ArrayList<>();
        // Break the traverse at every vertex and tab boundary, over enough laps to cover the travel.
        java.util.List<Double> breaks = new java.util.ArrayList<>();
        breaks.add(length);
        // Breaks are added at every vertex and tab edge for each lap within the travel. This keeps
        // emitted segments straight along the path and lets depth change exactly at tab
        // boundaries.
        double period = closed ? total : 2 * total;
        java.util.List<Double> marks = new java.util.ArrayList<>();
        for (int k = 0; k < cum.length - 1; k++) marks.add(cum[k]);
        // On an open path the return leg reaches each vertex at its mirrored arc, 2*total minus
        // the outward arc.
        if (!closed) for (double c : cum) marks.add(2 * total - c);
        for (var iv : tabs) {
            marks.add(iv.lowerBound());
            marks.add(iv.upperBound());
            if (!closed) {
                // A tab in the return leg sits at the mirror of the mark.
                marks.add(2 * total - iv.lowerBound());
                marks.add(2 * total - iv.upperBound());
            }
        }
        // One extra lap covers marks that fall before fromArc within the first period.
        int laps = (int) Math.ceil((fromArc + length) / period) + 1;
        for (double m : marks) {
            for (int k = 0; k <= laps; k++) {
                double t = m + k * period - fromArc;
                // Breaks within 1e-9 of either end are dropped. The length itself is always a
                // break, so the final point is reached.
                if (t > 1e-9 && t < length - 1e-9) breaks.add(t);
            }
        }
        var br = new double[breaks.size()];
        for (int k = 0; k < br.length; k++) br[k] = breaks.get(k);
        java.util.Arrays.sort(br);
        var out = new java.util.ArrayList<Vec3>();
        double currentZ = z.applyAsDouble(0);
        double prevT = 0;
        for (double t : br) {
            // After sorting, duplicate breaks from coinciding marks are skipped here.
            if (t - prevT < 1e-9) continue;
            // Each segment is classed as tab or not at its midpoint. That classification is
            // reliable only because tab edges are always breaks.
            boolean tab = inTab((prevT + t) / 2, tabs, fromArc, total, closed);
            // Inside a tab the depth never goes below the tab top.
            double startZ = tab ? Math.max(z.applyAsDouble(prevT), tabZ) : z.applyAsDouble(prevT);
            // An extra point is emitted only where depth jumps at a segment start, such as
            // entering or leaving a tab. This gives a vertical step instead of a sloped one.
            if (Math.abs(startZ - currentZ) > 1e-9) {
                out.add(new Vec3(point(path, cum, arcPosition(fromArc + prevT, total, closed)), startZ));
            }
            double endZ = tab ? Math.max(z.applyAsDouble(t), tabZ) : z.applyAsDouble(t);
            out.add(new Vec3(point(path, cum, arcPosition(fromArc + t, total, closed)), endZ));
            currentZ = endZ;
            prevT = t;
        }
        return out;
    }

    private static boolean inTab(double t, java.util.List<ClosedRange> tabs,
        double fromArc, double total, boolean closed) {
        if (tabs.isEmpty()) return false;
        double a = arcPosition(fromArc + t, total, closed);
        for (var r : tabs) if (r.contains(a)) return true;
        return false;
    }

    public static java.util.List<Vec3> pathMoves(java.util.List<Vec2> path, boolean closed, double fromArc,
        double length, java.util.function.DoubleUnaryOperator z) {
        return pathMoves(path, closed, fromArc, length, z, java.util.List.of(), 0.0);
    }

    /**
     * Ramp down into a contour instead of plunging, following the path at the ramp angle.
     * Returns the arc position where the entry ends.
     */
    public static double enter(MoveBuilder b, java.util.List<Vec2> path, boolean closed, double fromArc,
        double z, double zTop, RampSettings ramp,
        java.util.List<ClosedRange> tabs, double tabZ) {
        double[] cum = cumulativeArcs(path, closed);
        double total = cum.length > 0 ? cum[cum.length - 1] : 0;
        Vec2 startPoint = point(path, cum, arcPosition(fromArc, total, closed));
        // With no ramp, no height to descend, or a zero-length path, this is a plain plunge at the
        // entry point.
        if (ramp == null || !(zTop > z + 1e-9) || !(total > 1e-9)) {
            b.plunge(startPoint, z);
            return arcPosition(fromArc, total, closed);
        }
        b.plunge(startPoint, zTop);
        // The ramp's horizontal length is the drop divided by the angle's tangent. A 2-unit drop
        // at 15 degrees (tangent about 0.268) runs about 7.46 units along the path and may wrap
        // several laps.
        double length = (zTop - z) / ramp.tangent;
        double tangent = ramp.tangent;
        for (var p : pathMoves(path, closed, fromArc, length, d -> zTop - d * tangent, tabs, tabZ)) {
            // Ramp points are emitted as plunge moves, so they take the tool's plunge rate.
            b.emit(MoveKind.plunge, p);
        }
        return arcPosition(fromArc + length, total, closed);
    }

    public static double enter(MoveBuilder b, java.util.List<Vec2> path, boolean closed, double fromArc,
        double z, double zTop, RampSettings ramp) {
        return enter(b, path, closed, fromArc, z, zTop, ramp, java.util.List.of(), 0.0);
    }

    public static double enter(MoveBuilder b, java.util.List<Vec2> path, boolean closed, double z,
        double zTop, RampSettings ramp) {
        return enter(b, path, closed, 0.0, z, zTop, ramp, java.util.List.of(), 0.0);
    }

    /** Step over at {@code z} if clear of material, else re-enter the path at its start. */
    public static double linkOrEnter(MoveBuilder b, java.util.List<Vec2> path, boolean closed, double z,
        double zTop, DistanceField field, double minLevel, RampSettings ramp) {
        Vec2 here = b.pos.xy();
        boolean atDepth = Math.abs(b.pos.z() - z) < 1e-9 && !b.moves.isEmpty();
        if (atDepth) {
            // The link targets the path's first vertex and uses the same clearance test as
            // linkOrPlunge.
            Vec2 q = path.get(0);
            double dist = here.distance(q);
            int samples = Math.max(2, (int) (dist / (field.cellSize * 2)));
            boolean ok = dist < 50;
            if (ok) {
                for (int i = 0; i <= samples; i++) {
                    double t = (double) i / samples;
                    if (field.sample(here.lerp(q, t)) < minLevel - 0.02) { ok = false; break; }
                }
            }
            if (ok) {
                b.feed(new Vec3(q, z));
                // Linking straight to the start means entry is at arc 0, same as enter's result
                // for a fresh start.
                return 0;
            }
        }
        return enter(b, path, closed, z, zTop, ramp);
    }
}
