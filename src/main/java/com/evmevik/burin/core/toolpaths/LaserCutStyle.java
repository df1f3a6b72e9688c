package com.evmevik.burin.core.toolpaths;

import com.evmevik.burin.core.ClosedRange;
import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.Move;
import com.evmevik.burin.core.MoveBuilder;
import com.evmevik.burin.core.MoveKind;
import com.evmevik.burin.core.ToolpathGenerator;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.Vec3;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

/**
 * Geometry of the laser-cut operation: burn intervals along a path (continuous
 * or perforated, with holding tabs left unburned), powered and dotted traces,
 * through cuts (lead-in, perimeter, overcut, lead-out as one trajectory) and
 * lead placement on the scrap side of a loop.
 */
public final class LaserCutStyle
{
    /**
     * Leads that don't fit are halved toward this; anything shorter than this is dropped instead.
     */
    public static final double minLead = 0.2; // shortest lead kept when one has to be shortened

    private LaserCutStyle() { }

    /// Burn stretches in path distance: the whole of `total` (continuous) or
    /// runs of `cut` on then `skip` off (perforate); then each tab is cut out
    /// of those runs. The gaps left behind are the unburned tabs.
    public static List<ClosedRange> burnIntervals(double total, boolean perforate, double cut, double skip, List<ClosedRange> tabs)
    {
        // Burn runs in ascending order along the path; every tab below only splits or trims them,
        // so the order is kept.
        List<ClosedRange> on = new ArrayList<>();
        // With no positive cut or a negative skip the run is continuous. Example: total 10, cut 3,
        // skip 1 gives [0,3], [4,7], [8,10], and the last run is clipped to total.
        if (perforate && cut > 0 && skip >= 0)
        {
            double period = cut + skip;
            // The tolerance stops a zero-length run from starting exactly at total.
            for (double s = 0; s < total - 1e-9; s += period)
                on.add(new ClosedRange(s, Math.min(total, s + cut)));
        }
        else
            on.add(new ClosedRange(0, total));
        for (ClosedRange tab : tabs)
        {
            List<ClosedRange> next = new ArrayList<>(on.size() + 1);
            for (ClosedRange r : on)
            {
                // A tab that only touches a run at an end leaves it whole; a tab covering a whole
                // run removes it.
                if (tab.upperBound() <= r.lowerBound() || tab.lowerBound() >= r.upperBound()) { next.add(r); continue; }
                // Example: tab [5,6] over run [4,7] leaves [4,5] and [6,7].
                if (tab.lowerBound() > r.lowerBound()) next.add(new ClosedRange(r.lowerBound(), tab.lowerBound()));
                if (tab.upperBound() < r.upperBound()) next.add(new ClosedRange(tab.upperBound(), r.upperBound()));
            }
            on = next;
        }
        return on;
    }

    /**
     * The bounds are strict, so a point exactly on a run's edge counts as dark. Callers test
     * segment midpoints, which never sit on an edge.
     */
    private static boolean burns(List<ClosedRange> on, double s)
    {
        for (ClosedRange r : on)
            if (s > r.lowerBound() && s < r.upperBound()) return true;
        return false;
    }

    /// Feed moves along the path at height `z`, split at every vertex and
    /// burn-interval edge; segments inside a burn interval keep the stream's
    /// power, the rest are fed with zero power.
    public static void tracePowered(MoveBuilder b, List<Vec2> pts, boolean closed, List<ClosedRange> on, double z)
    {
        if (pts.isEmpty()) return;
        // The last entry is the full length; for a closed path it includes the closing leg back to
        // pts[0].
        double[] cum = ToolpathGenerator.cumulativeArcs(pts, closed);
        double total = cum[cum.length - 1];
        List<Double> breaks = new ArrayList<>();
        for (int i = 1; i < cum.length; i++) breaks.add(cum[i]);
        for (ClosedRange r : on)
        {
            // Edges at either end of the path would only add zero-length segments, so they are
            // left out.
            if (r.lowerBound() > 1e-9 && r.lowerBound() < total - 1e-9) breaks.add(r.lowerBound());
            if (r.upperBound() > 1e-9 && r.upperBound() < total - 1e-9) breaks.add(r.upperBound());
        }
        breaks.sort(null);
        b.emit(MoveKind.rapid, new Vec3(pts.get(0), z));
        double prev = 0;
        int vertex = 1;
        for (double s : breaks)
        {
            // Duplicate breaks, such as a run edge on a vertex, are skipped so no zero-length move
            // is emitted.
            if (s - prev < 1e-9) continue;
            // A break on a vertex uses the vertex itself. The modulo maps the closing vertex of a
            // closed path back to pts[0].
            Vec2 q = (vertex < cum.length && Math.abs(cum[vertex] - s) < 1e-9)
                ? pts.get(vertex++ % pts.size())
                : ToolpathGenerator.point(pts, cum, s);
            // A null power leaves the stream's power in effect; outside the burn runs the segment
            // is fed at zero power.
            b.emit(MoveKind.feed, new Vec3(q, z), burns(on, (prev + s) / 2) ? null : Float.valueOf(0f));
            prev = s;
        }
    }

    /// Dots every `spacing` along the path (plus the end of an open path):
    /// the head travels between dots with zero-power feed moves and dwells
    /// at each dot with `power`.
    public static void traceDots(MoveBuilder b, List<Vec2> pts, boolean closed, double spacing, double dwell, Float power, double z)
    {
        // A spacing that is zero, negative or NaN would never advance, so nothing is emitted.
        if (pts.isEmpty() || !(spacing > 0)) return;
        double[] cum = ToolpathGenerator.cumulativeArcs(pts, closed);
        double total = cum[cum.length - 1];
        List<Double> dots = new ArrayList<>();
        // On a closed path the dot at total is left out because it coincides with the dot at 0.
        // Example: open, total 10, spacing 4 gives 0, 4, 8 and the added 10.
        for (int k = 0; k * spacing <= total - 1e-9; k++) dots.add(k * spacing);
        if (!closed && (dots.isEmpty() || total - dots.get(dots.size() - 1) > 1e-9))
            dots.add(total);
        b.emit(MoveKind.rapid, new Vec3(pts.get(0), z));
        int vertex = 1;
        double prev = 0;
        for (double s : dots)
        {
            // Walk dark through the vertices before the dot.
            while (vertex < cum.length && cum[vertex] < s - 1e-9)
                b.emit(MoveKind.feed, new Vec3(pts.get(vertex++ % pts.size()), z), Float.valueOf(0f));
            // The dot at 0 is where the rapid left the head, so it uses pts[0] without
            // interpolating.
            Vec2 q = (vertex < cum.length && Math.abs(cum[vertex] - s) < 1e-9)
                ? pts.get(vertex++ % pts.size())
                : s <= 1e-12 ? pts.get(0) : ToolpathGenerator.point(pts, cum, s);
            // No move when the dot sits where the head already is.
            if (s - prev > 1e-9) b.emit(MoveKind.feed, new Vec3(q, z), Float.valueOf(0f));
            // Every dot dwells, including the first one at the start point.
            b.dwell(dwell, power);
            prev = s;
        }
    }

    // ── Through cuts ────────────────────────────────────────────────────
    //
    // A complete cut runs lead-in → perimeter → overcut → lead-out as ONE
    // trajectory; burn intervals along it decide where the beam fires, and
    // pierce delays and power ramps hang off the tab-free stretches.

    /// Rotate a closed loop so it starts at the point `s` along it.
    public static List<Vec2> rotated(List<Vec2> loop, double s)
    {
        int n = loop.size();
        if (n < 2) return loop;
        double[] cum = ToolpathGenerator.cumulativeArcs(loop, true);
        int i = 1;
        while (i < cum.length && cum[i] < s - 1e-9) i++;
        List<Vec2> out = new ArrayList<>(n + 1);
        if (i < cum.length && Math.abs(cum[i] - s) < 1e-9)
        {
            // `s` falls on a vertex; index n wraps to 0, the original start.
            int j = i % n;
            out.addAll(loop.subList(j, n));
            out.addAll(loop.subList(0, j));
            return out;
        }
        // Off a vertex, the interpolated point becomes the new start, followed by the vertex after
        // it. The result then has n+1 points.
        out.add(ToolpathGenerator.point(loop, cum, s));
        int m = i % n;
        out.addAll(loop.subList(m, n));
        out.addAll(loop.subList(0, m));
        return out;
    }

    public record ThroughPath(List<Vec2> points, List<ClosedRange> on, List<ClosedRange> stretches) { }

    /// Build a through trajectory. `loop` is the closed perimeter in start
    /// order; `loopOn` and `tabs` are distances along it from its start (tabs
    /// repeat over the overcut). `stretches` are the runs between tabs; `on`
    /// are the burn intervals — the same as `stretches` without perforation,
    /// otherwise the lead-in, the shifted `loopOn` runs and the lead-out.
    public static ThroughPath throughPath(
        List<Vec2> loop,
        Vec2 leadIn,
        Vec2 leadOut,
        double overcut,
        List<ClosedRange> loopOn,
        List<ClosedRange> tabs,
        boolean perforate)
    {
        List<Vec2> pts = new ArrayList<>();
        Consumer<Vec2> add = q ->
        {
            // Consecutive duplicate points are dropped, so `a`, `e` and `o` index the deduplicated
            // list.
            if (pts.isEmpty() || !(pts.get(pts.size() - 1).distance(q) < 1e-9))
                pts.add(q);
        };
        if (leadIn != null) add.accept(leadIn);
        add.accept(loop.get(0));
        int a = pts.size() - 1; // perimeter starts here
        for (int i = 1; i < loop.size(); i++) add.accept(loop.get(i));
        // Closes the perimeter explicitly, because `pts` is treated as an open path.
        add.accept(loop.get(0));
        int e = pts.size() - 1; // perimeter ends here
        double perimeter = Geometry.length(loop, true);
        // The overcut is capped at one full lap.
        double oc = Math.min(overcut, perimeter);
        if (oc > 1e-9)
        {
            double[] cum = ToolpathGenerator.cumulativeArcs(loop, true);
            int i = 1;
            while (i < cum.length && cum[i] < oc - 1e-9) add.accept(loop.get(i++ % loop.size()));
            add.accept(i < cum.length && Math.abs(cum[i] - oc) < 1e-9
                ? loop.get(i % loop.size())
                : ToolpathGenerator.point(loop, cum, oc));
        }
        int o = pts.size() - 1; // overcut ends here
        if (leadOut != null) add.accept(leadOut);
        // Arc distances along the combined path → burn intervals.
        double[] cpath = ToolpathGenerator.cumulativeArcs(pts, false);
        double total = cpath[cpath.length - 1];
        // Tab and burn ranges given relative to the loop start are shifted by the lead-in length.
        double acut = cpath[a];
        double ecut = cpath[e];
        double ocut = cpath[o];
        List<ClosedRange> gaps = new ArrayList<>();
        for (ClosedRange t : tabs)
            gaps.add(new ClosedRange(acut + t.lowerBound(), acut + t.upperBound()));
        // Tabs repeat over the overcut and are clipped at its end, so the lead-out is never
        // tabbed.
        if (ocut > ecut + 1e-9)
            for (ClosedRange t : tabs)
                if (ecut + t.lowerBound() < ocut - 1e-9)
                    gaps.add(new ClosedRange(ecut + t.lowerBound(), Math.min(ocut, ecut + t.upperBound())));
        List<ClosedRange> stretches = burnIntervals(total, false, 0, 0, gaps);
        // Without perforation every tab-free stretch burns.
        if (!perforate)
            return new ThroughPath(pts, stretches, stretches);
        List<ClosedRange> on = new ArrayList<>();
        // The lead-in and lead-out always burn when perforating; only the perimeter follows
        // `loopOn`.
        if (acut > 1e-9) on.add(new ClosedRange(0, acut));
        for (ClosedRange r : loopOn)
            on.add(new ClosedRange(acut + r.lowerBound(), acut + r.upperBound()));
        if (total > ocut + 1e-9) on.add(new ClosedRange(ocut, total));
        return new ThroughPath(pts, on, stretches);
    }

    public record Through(
        double pierce, // dwell at the first burn of each stretch (0 = none)
        double rampLength, // ramp length at each end of a stretch (0 = none)
        double rampStart, // fraction of level to start at
        double level // power the ramp climbs toward
    ) { }

    private record Ramp(ClosedRange r, double len, int n) { }

    /// Trace a through trajectory: ramps ride the ends of each stretch and
    /// pierce delays fire where the first burn interval of a stretch opens.
    public static void traceThrough(MoveBuilder b, List<Vec2> pts, List<ClosedRange> on, List<ClosedRange> stretches, Through through, double z)
    {
        if (pts.isEmpty()) return;
        double[] cum = ToolpathGenerator.cumulativeArcs(pts, false);
        double total = cum[cum.length - 1];
        // Ramp steps are at least 0.25 long. Example: rampLength 4 gives piece 0.5, so 8 steps.
        double piece = Math.max(0.25, through.rampLength() / 8);
        List<Ramp> ramps = new ArrayList<>();
        if (through.rampLength() > 0)
            for (ClosedRange r : stretches)
            {
                // Each ramp is capped at half the stretch, so the rising ramp and the falling ramp
                // never overlap.
                double len = Math.min(through.rampLength(), (r.upperBound() - r.lowerBound()) / 2);
                if (len > 1e-9)
                    ramps.add(new Ramp(r, len, Math.max(1, (int) Math.floor(len / piece + 1e-9))));
            }
        List<Double> pierces = new ArrayList<>();
        if (through.pierce() > 0)
            for (ClosedRange r : stretches)
            {
                double first = Double.POSITIVE_INFINITY;
                for (ClosedRange i : on)
                    if (i.upperBound() - i.lowerBound() > 1e-9 && i.lowerBound() >= r.lowerBound() - 1e-9 && i.lowerBound() < r.upperBound() - 1e-9)
                        first = Math.min(first, i.lowerBound());
                if (Double.isFinite(first)) pierces.add(first);
            }
        List<Double> breaks = new ArrayList<>();
        for (int i = 1; i < cum.length; i++) breaks.add(cum[i]);
        DoubleConsumer edge = s -> { if (s > 1e-9 && s < total - 1e-9) breaks.add(s); };
        for (ClosedRange r : on) { edge.accept(r.lowerBound()); edge.accept(r.upperBound()); }
        for (ClosedRange r : stretches) { edge.accept(r.lowerBound()); edge.accept(r.upperBound()); }
        for (Ramp ramp : ramps)
        {
            double step = ramp.len() / ramp.n();
            for (int k = 1; k <= ramp.n(); k++)
            {
                edge.accept(ramp.r().lowerBound() + k * step);
                edge.accept(ramp.r().upperBound() - k * step);
            }
        }
        breaks.sort(null);
        b.emit(MoveKind.rapid, new Vec3(pts.get(0), z));
        // A pierce due at the start fires before any motion.
        pierce(b, pierces, 0, through);
        double prev = 0;
        int vertex = 1;
        for (double s : breaks)
        {
            if (s - prev < 1e-9) continue;
            while (vertex < cum.length && cum[vertex] < s - 1e-9) vertex++;
            Vec2 q = (vertex < cum.length && Math.abs(cum[vertex] - s) < 1e-9)
                ? pts.get(vertex)
                : ToolpathGenerator.point(pts, cum, s);
            b.emit(MoveKind.feed, new Vec3(q, z), rampPower(on, ramps, through, (prev + s) / 2));
            prev = s;
            // The pierce comes after arriving at the break, so the dwell happens at the point
            // where the burn opens.
            pierce(b, pierces, s, through);
        }
    }

    /// Power mid-segment: 0 off (outside the burn intervals), the ramp near
    /// a stretch end, or null = the stream's cut power.
    private static Float rampPower(List<ClosedRange> on, List<Ramp> ramps, Through through, double m)
    {
        // A zero is returned outright for dark segments, so ramps never apply to them.
        if (!burns(on, m)) return 0f;
        double f = 1.0;
        for (Ramp ramp : ramps)
        {
            if (!(m > ramp.r().lowerBound() && m < ramp.r().upperBound())) continue;
            double step = ramp.len() / ramp.n();
            if (m - ramp.r().lowerBound() < ramp.len())
            {
                int k = Math.min(ramp.n() - 1, (int) Math.floor((m - ramp.r().lowerBound()) / step));
                // Each step uses the level at its middle. Example: rampStart 0.2, n 4, k 0 gives
                // 0.2 + 0.8 × 0.125 = 0.3 of `level`.
                f = Math.min(f, through.rampStart() + (1 - through.rampStart()) * (k + 0.5) / ramp.n());
            }
            if (ramp.r().upperBound() - m < ramp.len())
            {
                int k = Math.min(ramp.n() - 1, (int) Math.floor((ramp.r().upperBound() - m) / step));
                // This mirrors the start ramp for the stretch's end. Taking the minimum keeps the
                // lower factor where both ends are near.
                f = Math.min(f, through.rampStart() + (1 - through.rampStart()) * (k + 0.5) / ramp.n());
            }
        }
        // Full power returns null so the stream's own cut power is used, not `level`.
        return f < 1 ? Float.valueOf((float) (through.level() * f)) : null;
    }

    private static void pierce(MoveBuilder b, List<Double> pierces, double s, Through through)
    {
        boolean due = false;
        for (double p : pierces)
            if (Math.abs(p - s) < 1e-9) { due = true; break; }
        if (!due) return;
        // No pierce delay when the previous move already burned up to here.
        if (!b.moves.isEmpty())
        {
            Move last = b.moves.get(b.moves.size() - 1);
            // A prior feed that burned, at stream power or a nonzero power, means the beam is
            // already through here.
            if (last.kind() == MoveKind.feed && last.dwell() == null &&
                (last.power() == null || last.power().floatValue() != 0f))
                return;
        }
        b.dwell(through.pierce(), null);
    }

    // ── Leads ───────────────────────────────────────────────────────────

    public record Leads(Vec2 in, Vec2 out) { }

    private static boolean onScrap(List<Vec2> loop, Vec2 p0, Vec2 dir, boolean scrapOutside)
    {
        // Probes a short step along `dir`. The point is on scrap when its inside/outside status
        // differs from where the kept part is.
        return Geometry.contains(loop, p0.plus(dir.times(0.01))) != scrapOutside;
    }

    /// First lead direction, tilted by the lead angle, that leaves `p0` on
    /// the scrap side; null if none does.
    private static Vec2 pick(List<Vec2> loop, Vec2 p0, Vec2 t, double natural, double ca, double sa, boolean ccw, boolean scrapOutside)
    {
        Vec2 side = outward(t, ccw, scrapOutside);
        // The preferred side and the natural direction are tried first; then the reversed
        // direction, then the opposite side.
        for (Vec2 s : new Vec2[] { side, side.negated() })
            for (double along : new double[] { natural, -natural })
            {
                Vec2 dir = t.times(along * ca).plus(s.times(sa));
                if (onScrap(loop, p0, dir, scrapOutside)) return dir;
            }
        return null;
    }

    /// The side to burn on for this loop, given its winding.
    private static Vec2 outward(Vec2 t, boolean ccw, boolean scrapOutside)
    {
        // This is the right-hand normal of the travel direction.
        Vec2 right = new Vec2(t.y(), -t.x());
        return ccw == scrapOutside ? right : right.negated();
    }

    private static void note(List<String> warnings, String w)
    {
        if (!warnings.contains(w)) warnings.add(w);
    }

    /// `len` if the chord from `p0` stays off the perimeter, else a
    /// shortened length that clears it, else 0 (drop) with a warning.
    private static double fit(Vec2 p0, Vec2 dir, double len, List<Vec2> loop, double nearest, List<String> warnings, String what)
    {
        Vec2 q = p0.plus(dir.times(len));
        if (!crosses(p0, q, loop)) return len;
        // Half the distance to the nearest other perimeter leg, but never
        // above the requested length.
        double fitLen = nearest / 2;
        // The shortened length is used only if it is at least `minLead` and still shorter than
        // requested.
        if (fitLen >= minLead && !(fitLen >= len)) return fitLen;
        // Reached when the requested length is already below half the nearest distance.
        if (fitLen >= len) return len;
        note(warnings, what + " dropped on a shape too small for it (it would cross the cut).");
        return 0;
    }

    private static boolean crosses(Vec2 p0, Vec2 q, List<Vec2> loop)
    {
        int n = loop.size();
        // The legs touching p0 are skipped, since every lead starts on them. Leg 0–1 is skipped by
        // starting at i = 1, and the closing leg never appears because the loop isn't closed here.
        for (int i = 1; i < n - 1; i++)
            if (segmentsCross(p0, q, loop.get(i), loop.get(i + 1))) return true;
        return false;
    }

    static boolean segmentsCross(Vec2 a, Vec2 b, Vec2 c, Vec2 d)
    {
        Vec2 r = b.minus(a);
        Vec2 s = d.minus(c);
        double denom = r.cross(s);
        if (Math.abs(denom) < 1e-12) return false; // parallel — treat as clear
        Vec2 cma = c.minus(a);
        double t = cma.cross(s) / denom;
        double u = cma.cross(r) / denom;
        // The strict bounds on `t` ignore touching at the lead's own start point and at its end.
        return t > 1e-9 && t < 0.999999999 && u >= -1e-9 && u <= 1.000000001;
    }

    /// Lead-in and lead-out end points at the loop's start vertex, on the
    /// scrap side and tilted by `angleDegrees`. A lead that would cross the
    /// perimeter is shortened to fit, or dropped with a warning when even
    /// `minLead` won't fit.
    public static Leads leads(List<Vec2> loop, double leadIn, double leadOut, double angleDegrees, boolean scrapOutside, List<String> warnings)
    {
        int n = loop.size();
        // Fewer than three points encloses no area, so no scrap side can be found.
        if (n < 3 || !(leadIn > 0 || leadOut > 0)) return new Leads(null, null);
        Vec2 p0 = loop.get(0);
        boolean ccw = Geometry.signedArea(loop) > 0;
        double a = angleDegrees * Math.PI / 180.0;
        double ca = DetMath.cos(a);
        double sa = DetMath.sin(a);
        double nearest = Double.POSITIVE_INFINITY;
        // The nearest distance uses the same legs as `crosses`, leaving out those that meet at p0.
        for (int i = 1; i < n - 1; i++)
            nearest = Math.min(nearest, Math.sqrt(Geometry.distanceSquared(p0, loop.get(i), loop.get(i + 1))));
        Vec2 pin = null, pout = null;
        if (leadIn > 0)
        {
            // The lead-in runs backward from the first leg, so it enters along the travel
            // direction.
            Vec2 t = loop.get(1).minus(p0).normalized(); // along-travel direction
            Vec2 dir = pick(loop, p0, t, -1, ca, sa, ccw, scrapOutside); // natural in = -travel
            if (dir != null)
            {
                double len = fit(p0, dir, leadIn, loop, nearest, warnings, "Lead-in");
                if (len > 0) pin = p0.plus(dir.times(len));
            }
            else note(warnings, "Lead-in dropped on a shape with no room for it on the scrap side.");
        }
        if (leadOut > 0)
        {
            // The lead-out continues along the last, closing leg's direction of travel.
            Vec2 t = p0.minus(loop.get(n - 1)).normalized(); // arriving-travel direction
            Vec2 dir = pick(loop, p0, t, 1, ca, sa, ccw, scrapOutside); // natural out = +travel
            if (dir != null)
            {
                double len = fit(p0, dir, leadOut, loop, nearest, warnings, "Lead-out");
                if (len > 0) pout = p0.plus(dir.times(len));
            }
            else note(warnings, "Lead-out dropped on a shape with no room for it on the scrap side.");
        }
        return new Leads(pin, pout);
    }
}
