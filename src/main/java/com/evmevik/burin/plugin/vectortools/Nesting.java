package com.evmevik.burin.plugin.vectortools;

import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Transform2D;
import com.evmevik.burin.core.Vec2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Packs rigid parts onto a sheet by their bounding boxes.
 *
 * <p>Parts are baked into their own local origin before packing; each output
 * transform maps a part's original outline to its place on the sheet.
 */
public final class Nesting {

    private Nesting() {}

    public enum Rotation {
        none, quarter, any;

        public final String rawValue;

        Rotation() {
            rawValue = name();
        }

        public static Rotation fromRawValue(String s) {
            // Returns null for a string no constant matches, including null.
            for (Rotation r : values()) if (r.rawValue.equals(s)) return r;
            return null;
        }
    }

    /** One rigid part to place: an id and its world-space outline. */
    public record Part(int id, List<Vec2> outline) {}

    /** Where a part goes: id and the transform to apply to its outline. */
    public record Placement(int id, Transform2D transform) {}

    public record Result(List<Placement> placed, List<Integer> unplaced) {}

    /**
     * Pack {@code parts} onto {@code sheet}.
     *
     * @param spacing  clear gap kept between parts
     * @param rotation how part orientations may be varied
     */
    public static Result nest(List<Part> parts, Rect2 sheet, double spacing, Rotation rotation) {
        // Bake each part into its own origin so rotation is about a known point.
        List<Prepared> prepared = new ArrayList<>();
        for (Part p : parts) {
            Transform2D t = Transform2D.identity;
            if (rotation == Rotation.any) {
                Double angle = minimumAreaAngle(p.outline());
                if (angle != null) t = Transform2D.rotation(-angle);
            }
            Rect2 b = Geometry.bounds(apply(t, p.outline()));
            // Moves the rotated bounding box's lower-left corner to the origin, so the part
            // occupies 0..w by 0..h.
            t = Transform2D.translation(-b.minX(), -b.minY()).concatenating(t);
            prepared.add(new Prepared(p.id(), t, b.width(), b.height()));
        }

        // Largest first.
        List<Prepared> order = new ArrayList<>(prepared);
        // Sorts by box area, largest first; the stable sort keeps input order for equal areas.
        order.sort(java.util.Comparator.comparingDouble((Prepared q) -> Math.max(q.w, q.h) * Math.min(q.w, q.h)).reversed());

        // Each claimed region is grown by 'spacing' on the right/top, which keeps
        // every later placement at least that far from every earlier one.
        List<Rect2> free = new ArrayList<>(List.of(new Rect2(
                sheet.minX(), sheet.minY(), sheet.maxX() + spacing, sheet.maxY() + spacing)));

        List<Placement> placed = new ArrayList<>();
        List<Integer> unplaced = new ArrayList<>();

        for (Prepared p : order) {
            // A square box gives the same result turned, so only one option is tried.
            List<Option> options = (rotation == Rotation.none || Math.abs(p.w - p.h) < 1e-9)
                    ? List.of(new Option(p.w, p.h, false))
                    : List.of(new Option(p.w, p.h, false), new Option(p.h, p.w, true));

            double[] bestScore = null;
            Rect2 bestRect = null;
            boolean bestTurned = false;

            // Best-short-side fit: the smallest leftover on the tighter side wins;
            // ties go to the lowest, then leftmost free rectangle, then to the
            // smaller leftover on the other side.
            for (Option o : options) {
                // The claimed slot includes the gap to the right and above the part.
                double w = o.w + spacing, h = o.h + spacing;
                for (Rect2 f : free) {
                    // The 1e-9 tolerance lets a part that fits exactly, apart from rounding, still
                    // be accepted.
                    if (!(f.width() >= w - 1e-9) || !(f.height() >= h - 1e-9)) continue;
                    double l0 = Math.min(f.width() - w, f.height() - h);
                    double l1 = Math.max(f.width() - w, f.height() - h);
                    // Packs the tie-breakers into one number: y outweighs x, which outweighs the
                    // long-side leftover; this assumes coordinates small enough not to overlap at
                    // these scales.
                    double[] score = new double[] { l0, f.minY() * 1e-6 + f.minX() * 1e-9 + l1 * 1e-12 };
                    if (bestScore == null || score[0] < bestScore[0]
                            || (score[0] == bestScore[0] && score[1] < bestScore[1])) {
                        bestScore = score;
                        bestRect = new Rect2(f.minX(), f.minY(), f.minX() + w, f.minY() + h);
                        bestTurned = o.turned;
                    }
                }
            }

            if (bestRect == null) {
                unplaced.add(p.id);
                continue;
            }

            Transform2D t = p.base;
            if (bestTurned) {
                // A quarter turn maps the 0..w by 0..h box to -h..0 by 0..w; shifting by h brings
                // it back to the origin.
                t = Transform2D.translation(p.h, 0).concatenating(Transform2D.rotation(Math.PI / 2)).concatenating(t);
            }
            t = Transform2D.translation(bestRect.minX(), bestRect.minY()).concatenating(t);
            placed.add(new Placement(p.id, t));
            // Only the chosen slot is carved, so later parts cannot overlap it.
            free = split(free, bestRect);
        }

        // Results are returned in id order, not packing order.
        placed.sort(java.util.Comparator.comparingInt(Placement::id));
        Collections.sort(unplaced);
        return new Result(placed, unplaced);
    }

    /** A part baked into its own origin: rotation + translation, and its size at that angle. */
    private record Prepared(int id, Transform2D base, double w, double h) {}

    private record Option(double w, double h, boolean turned) {}

    private static List<Vec2> apply(Transform2D t, List<Vec2> pts) {
        List<Vec2> out = new ArrayList<>(pts.size());
        for (Vec2 p : pts) out.add(t.apply(p));
        return out;
    }

    /**
     * Removes {@code used} from the free rectangles. Only free regions the placed
     * rectangle actually overlaps are carved, each into up to four overlapping
     * slabs around it; the others are kept as they are.
     */
    static List<Rect2> split(List<Rect2> free, Rect2 used) {
        List<Rect2> out = new ArrayList<>();
        for (Rect2 f : free) {
            // Rectangles that only touch the used one along an edge are kept whole.
            if (!f.intersects(used) || used.minX() >= f.maxX() || used.maxX() <= f.minX()
                    || used.minY() >= f.maxY() || used.maxY() <= f.minY()) {
                out.add(f);
                continue;
            }
            // Left, right, bottom and top slabs each span the whole free rectangle, so they
            // overlap one another.
            if (used.minX() > f.minX()) out.add(new Rect2(f.minX(), f.minY(), used.minX(), f.maxY()));
            if (used.maxX() < f.maxX()) out.add(new Rect2(used.maxX(), f.minY(), f.maxX(), f.maxY()));
            if (used.minY() > f.minY()) out.add(new Rect2(f.minX(), f.minY(), f.maxX(), used.minY()));
            if (used.maxY() < f.maxY()) out.add(new Rect2(f.minX(), used.maxY(), f.maxX(), f.maxY()));
        }
        // Drop slivers and rectangles contained in another (one copy of duplicates stays).
        out.removeIf(r -> !(r.width() > 1e-9) || !(r.height() > 1e-9));
        List<Rect2> keep = new ArrayList<>();
        for (int i = 0; i < out.size(); i++) {
            Rect2 r = out.get(i);
            boolean contained = false;
            for (int j = 0; j < out.size() && !contained; j++) {
                if (j == i) continue;
                Rect2 o = out.get(j);
                // Of equal rectangles only the first survives; a strictly larger one always
                // removes a smaller one.
                contained = o.contains(r) && (!o.equals(r) || j < i);
            }
            if (!contained) keep.add(r);
        }
        return keep;
    }

    /**
     * Angle (radians) of the hull edge whose alignment gives the smallest
     * bounding box, or null when the hull has fewer than three points.
     */
    static Double minimumAreaAngle(List<Vec2> pts) {
        List<Vec2> hull = convexHull(pts);
        // Fewer than three hull points means a point or a line, which has no angle worth turning
        // to.
        if (hull.size() < 3) return null;
        double best = Double.POSITIVE_INFINITY, bestAngle = 0;
        for (int i = 0; i < hull.size(); i++) {
            Vec2 e = hull.get((i + 1) % hull.size()).minus(hull.get(i));
            double a = DetMath.atan2(e.y(), e.x());
            double c = DetMath.cos(-a), s = DetMath.sin(-a);
            double lox = Double.POSITIVE_INFINITY, loy = Double.POSITIVE_INFINITY;
            double hix = Double.NEGATIVE_INFINITY, hiy = Double.NEGATIVE_INFINITY;
            for (Vec2 p : hull) {
                double x = p.x() * c - p.y() * s, y = p.x() * s + p.y() * c;
                lox = Math.min(lox, x); loy = Math.min(loy, y);
                hix = Math.max(hix, x); hiy = Math.max(hiy, y);
            }
            double area = (hix - lox) * (hiy - loy);
            // A new angle wins only if it is smaller by more than 1e-9, so near-ties keep the
            // earlier edge.
            if (area < best - 1e-9) { best = area; bestAngle = a; }
        }
        return bestAngle;
    }

    static List<Vec2> convexHull(List<Vec2> input) {
        List<Vec2> pts = new ArrayList<>(input);
        pts.sort((p, q) -> p.x() != q.x() ? (p.x() < q.x() ? -1 : 1) : (p.y() < q.y() ? -1 : (q.y() < p.y() ? 1 : 0)));
        // With fewer than three points the sorted copy is the hull.
        if (pts.size() < 3) return pts;
        List<Vec2> lower = new ArrayList<>(), upper = new ArrayList<>();
        for (Vec2 p : pts) {
            while (lower.size() >= 2
                    && lower.get(lower.size() - 1).minus(lower.get(lower.size() - 2))
                            .cross(p.minus(lower.get(lower.size() - 1))) <= 0) lower.remove(lower.size() - 1);
            lower.add(p);
        }
        for (int i = pts.size() - 1; i >= 0; i--) {
            Vec2 p = pts.get(i);
            while (upper.size() >= 2
                    && upper.get(upper.size() - 1).minus(upper.get(upper.size() - 2))
                            .cross(p.minus(upper.get(upper.size() - 1))) <= 0) upper.remove(upper.size() - 1);
            upper.add(p);
        }
        // The last point of each chain starts the other one, so it is dropped to avoid duplicates.
        List<Vec2> out = new ArrayList<>(lower.subList(0, lower.size() - 1));
        out.addAll(upper.subList(0, upper.size() - 1));
        return out;
    }
}
