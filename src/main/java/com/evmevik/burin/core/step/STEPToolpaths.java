package com.evmevik.burin.core.step;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.ProfileSide;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Toolpath suggestions for STEP imports.
 *
 * <p>The tool is chosen from measured geometry, by <em>width</em>: faces are judged by their
 * smaller extent, as are holes at every depth. Exterior profiles get tabs by default.
 */
public final class STEPToolpaths {
    private STEPToolpaths() {}


    /** Width (mm) below which a loop gets the narrow stock tool. */
    public static final double narrow = 8.0;

    /** One face whose loops are placed in the drawing (mm, drawing origin). */
    public record PlacedFace(STEPOutlines.Face face, VectorPath outer, List<VectorPath> holes) {
        public PlacedFace {
            holes = List.copyOf(holes);
        }
    }

    public record Suggestion(List<ToolpathSpec> toolpaths, List<String> notes) {}

/** "0.500 in" or "12.7 mm" - for toolpath names and notes. */
public static String length(double mm, Units units) {
    return units == Units.inches ? CFormat.fixed(mm / 25.4, 3) + " in" : CFormat.fixed(mm, 1) + " mm";
}

/** A fresh copy of the wide or narrow stock tool. */
static Tool tool(boolean narrow) {
    // Index 1 of the stock defaults is the narrow tool and index 0 the wide one. The copy gets a
    // fresh id so each suggestion owns its tool, and the angle is fixed at 90.
    var t = Tool.defaults.get(narrow ? 1 : 0);
    return new Tool(UUID.randomUUID(), t.name, t.type, t.diameter,
        90, t.stepdown, t.stepover, t.feedRate, t.plungeRate, t.spindleRPM,
        null, 0, 0, 0, List.of(), 0);
}

/** The loop's width: the smaller bounding-box extent. */
static double width(VectorPath p) {
    Rect2 b = p.bounds();
    // Judging by the smaller extent keeps a long slot narrow: a 3 x 40 mm slot has width 3, which
    // is under 8, so it gets the narrow tool.
    return Math.min(b.width(), b.height());
}

/**
 * Whether {@code p} sits inside {@code loop}: bounds and area nest, and either the centre or at
 * least half the vertices lie in the loop, or else every vertex lies on the loop's edges.
 */
static boolean inside(VectorPath p, VectorPath loop) {
    Rect2 a = p.bounds();
    Rect2 b = loop.bounds();
    // 1 micron of slack, so loops that share an edge still count as nested despite rounding.
    double e = 1e-3;
    if (a.minX() < b.minX() - e || a.minY() < b.minY() - e
        || a.maxX() > b.maxX() + e || a.maxY() > b.maxY() + e)
        return false;
    // A loop enclosing more area than its container cannot sit inside it, even when the bounding
    // boxes nest.
    if (Math.abs(Geometry.signedArea(p.points())) > Math.abs(Geometry.signedArea(loop.points())) + 1e-6)
        return false;
    List<Vec2> pts = p.points();
    List<Vec2> lp = loop.points();
    int inner = 0;
    for (Vec2 q : pts) if (Geometry.contains(lp, q)) inner++;
    // Mostly outside: accept only if every vertex rides on the loop's edges.
    if (!Geometry.contains(lp, a.center()) && inner * 2 < pts.size())
        for (Vec2 q : pts) {
            boolean onEdge = false;
            for (int i = 0; i < lp.size(); i++)
                if (distanceToSegment(q, lp.get(i), lp.get((i + 1) % lp.size())) < e) {
                    onEdge = true;
                    break;
                }
            if (!onEdge) return false;
        }
    return true;
}

static double distanceToSegment(Vec2 p, Vec2 a, Vec2 b) {
    Vec2 ab = b.minus(a);
    double l = ab.lengthSquared();
    // t is the projection clamped to the segment. A zero-length segment falls back to point a, so
    // the division never happens on 0.
    double t = l > 0 ? Math.max(0, Math.min(1, p.minus(a).dot(ab) / l)) : 0;
    return p.distance(a.plus(ab.times(t)));
}

/** Depth as a bucket key, 0.1 micron steps. */
static long depthKey(double d) { return (long)(CFormat.rounded(d * 10000)); }

/**
 * Pockets for the recesses, one outside profile for the silhouette, and inside profiles for
 * the holes that pass through.
 */
public static Suggestion suggest(List<PlacedFace> faces, double thickness, Units units) {
    return suggest(faces, thickness, units, List.of());
}

/**
 * As above, but the exterior profile is cut along {@code outline} when given. Without it the
 * outermost faces stand in.
 */
public static Suggestion suggest(List<PlacedFace> faces, double thickness, Units units,
        List<VectorPath> outline) {
    var specs = new ArrayList<ToolpathSpec>();
    var notes = new ArrayList<String>();

    // DEPTH LEVELS: each distinct recess depth becomes one pocket.
    var levels = new ArrayList<Long>();
    var byLevel = new HashMap<Long, List<PlacedFace>>();
    for (var f : faces) {
        // Faces at the datum (depth 0) are the top surface and get no pocket.
        if (f.face.depth() <= 1e-6) continue;
        long k = depthKey(f.face.depth());
        // The levels list keeps first-seen order, so pockets come out in face order and not in
        // HashMap order.
        if (!byLevel.containsKey(k)) levels.add(k);
        byLevel.computeIfAbsent(k, x -> new ArrayList<>()).add(f);
    }
    for (long k : levels) {
        var fs = byLevel.get(k);
        // All faces in a bucket share a depth to 0.1 micron, so the first stands for the rest.
        double depth = fs.get(0).face.depth();
        boolean narrow = false;
        var ids = new ArrayList<UUID>();
        for (var f : fs) {
            // One narrow face makes the whole level use the narrow tool, since a pocket carries a
            // single tool.
            if (width(f.outer) < STEPToolpaths.narrow) narrow = true;
            ids.add(f.outer.id);
            // Holes go in with the outer loop so the pocket leaves islands standing.
            for (var h : f.holes) ids.add(h.id);
        }
        specs.add(new ToolpathSpec("Pocket " + length(depth, units),
            ToolpathKind.pocket, tool(narrow), ids, depth));
    }

    // THROUGH-HOLES: holes with no other face (deeper floor or raised island) inside them.
    record Through(VectorPath hole, boolean narrow) {}
    var through = new ArrayList<Through>();
    for (var f : faces)
        for (var h : f.holes) {
            boolean deeperInside = false;
            for (var o : faces)
                if (o != f && inside(o.outer, h)) {
                    deeperInside = true;
                    break;
                }
            if (!deeperInside) through.add(new Through(h, width(h) < STEPToolpaths.narrow));
        }

    // Wide holes come first, then narrow ones, and each group gets one inside-profile spec per
    // tool.
    for (boolean narrow : new boolean[] {false, true}) {
        var hs = new ArrayList<VectorPath>();
        for (var t : through) if (t.narrow == narrow) hs.add(t.hole);
        if (hs.isEmpty()) continue;
        var tool = tool(narrow);
        var ids = new ArrayList<UUID>();
        for (var h : hs) ids.add(h.id);
        var spec = new ToolpathSpec(
            hs.size() == 1 ? "Hole through" : "Holes through",
            ToolpathKind.profile, tool, ids, thickness);
        spec.side = ProfileSide.inside;
        specs.add(spec);
        int small = 0;
        // An inside profile cannot cut a hole no wider than the bit, so these holes get a note.
        for (var h : hs) if (width(h) <= tool.diameter + 1e-6) small++;
        if (small > 0) notes.add((small == 1 ? "A hole is" : small + " holes are") +
            " no wider than the " + tool.name + " bit; drill " +
            (small == 1 ? "it" : "them") + " or pick a smaller bit.");
    }

    // PROFILE: the exterior. Without an outline, the faces that lie inside no other face stand in.
    var outermost = new ArrayList<VectorPath>(outline);
    // A given outline replaces the face-derived exterior entirely. Faces are then not scanned.
    for (var f : outline.isEmpty() ? faces : List.<PlacedFace>of()) {
        boolean within = false;
        for (var o : faces)
            if (!o.outer.id.equals(f.outer.id) && inside(f.outer, o.outer))
                {
                    within = true;
                    break;
                }
        if (!within) outermost.add(f.outer);
    }
    if (!outermost.isEmpty()) {
        boolean narrow = false;
        var ids = new ArrayList<UUID>();
        for (var p : outermost) {
            if (width(p) < STEPToolpaths.narrow) narrow = true;
            ids.add(p.id);
        }
        var spec = new ToolpathSpec("Outside profile",
            ToolpathKind.profile, tool(narrow), ids, thickness);
        spec.side = ProfileSide.outside;
        // Tabs hold the part in the stock once the outside cut goes through.
        spec.tabs.enabled = true;
        specs.add(spec);
    }

    return new Suggestion(specs, notes);
}

}
