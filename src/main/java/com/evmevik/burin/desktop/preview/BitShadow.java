package com.evmevik.burin.desktop.preview;

import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.Vec2;

import java.util.ArrayList;
import java.util.List;

/**
 * Contact shadowing from a piece's own geometry. For every patch under a piece's footprint
 * the piece's lathed cylinders and boxes are traced toward the key light, and how much of
 * the light is blocked is baked into a per-patch shade value.
 *
 * <p>Cylinders get a soft penumbra that widens with distance along the ray; boxes are
 * traced with a small cone of rays and shaded by the fraction that is blocked.
 */
public final class BitShadow {

    /** How deep the occluded side goes. */
    public static final double STRENGTH = 0.5;

    /** Angular offset of the extra rays fanned out around the key direction. */
    private static final double LIGHT_HALF_ANGLE = Math.toRadians(2.0);
    /** Penumbra growth rate: feather width per unit distance along the ray. */
    static final double PENUMBRA = DetMath.tan(Math.toRadians(1.5));

    private BitShadow() {}

    /**
     * A vertical cylinder of radius {@code r} spanning heights {@code z0} to {@code z1}.
     */
    public record Cylinder(double r, double z0, double z1) {}

    /**
     * An axis-aligned box spanning {@code ±hx} and {@code ±hy} about its axis and heights
     * {@code z0} to {@code z1}.
     */
    public record Box(double hx, double hy, double z0, double z1) {}

    /**
     * Everything that can block the light from one piece: lathed cylinders and boxes.
     */
    public record Occluder(List<Cylinder> cylinders, List<Box> boxes) {
        /** The widest this piece reaches horizontally — what the footprint must cover. */
        double reach() {
            // Boxes use their half-diagonal, which bounds any rotation-free corner: hx = 3, hy = 4
            // reaches 5.
            double r = 0;
            for (Cylinder c : cylinders) r = Math.max(r, c.r());
            for (Box b : boxes) r = Math.max(r, DetMath.hypot(b.hx(), b.hy()));
            return r;
        }

        double minZ() {
            // With no cylinders or boxes minZ stays at MAX_VALUE and maxZ at -MAX_VALUE, so
            // footprint() returns EMPTY.
            double z = Double.MAX_VALUE;
            for (Cylinder c : cylinders) z = Math.min(z, c.z0());
            for (Box b : boxes) z = Math.min(z, b.z0());
            return z;
        }

        double maxZ() {
            double z = -Double.MAX_VALUE;
            for (Cylinder c : cylinders) z = Math.max(z, c.z1());
            for (Box b : boxes) z = Math.max(z, b.z1());
            return z;
        }
    }

    /**
     * Turns a profile outline (x = radius, y = height) into one cylinder per segment, using
     * the segment's larger radius. Segments with no height or no radius are skipped.
     */
    static List<Cylinder> lathe(List<Vec2> outline) {
        List<Cylinder> out = new ArrayList<>();
        for (int i = 0; i + 1 < outline.size(); i++) {
            Vec2 a = outline.get(i), b = outline.get(i + 1);
            double z0 = Math.min(a.y(), b.y()), z1 = Math.max(a.y(), b.y());
            double r = Math.max(a.x(), b.x());
            // Degenerate segments are dropped; a radius-less segment would never block anything.
            if (z1 - z0 < 1e-6 || r < 1e-6) continue;
            out.add(new Cylinder(r, z0, z1));
        }
        return out;
    }

    /**
     * Bake one piece's shadow into {@code shade} over the given tile rectangle.
     *
     * @param heights the model grid; the ground height of tile {@code k} is at
     *                {@code k * stride + offset}
     */
    static void fill(Occluder occluder, double tx, double ty, double tz, Rect box,
                     int cols, double spacing, float[] heights, int stride,
                     int offset, byte[] shade) {
        if (box.isEmpty()) return;

        for (int r = box.r0(); r <= box.r1(); r++) {
            for (int c = box.c0(); c <= box.c1(); c++) {
                int k = r * cols + c;
                double px = c * spacing, py = r * spacing;
                // Ground height of this patch, read from the grid.
                double pz = heights[k * stride + offset];
                double cover = coverage(occluder, tx, ty, tz, px, py, pz, spacing);
                // Coverage in [0, 1] maps to 0..255; values above 127 wrap to negative bytes, so
                // readers must mask with 0xFF.
                shade[k] = (byte) Math.round(255 * cover);
            }
        }
    }

    /** How much of the key light is blocked at one patch, from 0 to 1. */
    static double coverage(Occluder occluder, double tx, double ty, double tz,
                           double px, double py, double pz, double spacing) {
        double[] l = PbrMaterial.KEY;
        double cover = 0;

        // Cylinders: distance of the ray's closest approach from the axis, feathered by a
        // penumbra that widens with distance along the ray.
        for (Cylinder cy : occluder.cylinders()) {
            // A ray starting below the span's bottom enters it at a positive distance; clamping to
            // 0 means a patch already inside the height span starts in it. Dividing by l[2]
            // assumes the key light points upward (l[2] > 0).
            double t0 = Math.max(0, (tz + cy.z0() - pz) / l[2]);
            double t1 = (tz + cy.z1() - pz) / l[2];
            if (t1 < t0) continue; // the ray never passes the cylinder's height span
            double dx = tx - px, dy = ty - py;
            double ll = l[0] * l[0] + l[1] * l[1];
            // Closest approach of the ray's horizontal track to the axis, clamped to the stretch
            // where the ray is inside the height span. A vertical key (ll == 0) just uses the
            // entry point.
            double t = ll > 0 ? (dx * l[0] + dy * l[1]) / ll : t0;
            t = Math.max(t0, Math.min(t1, t));
            double qx = px + t * l[0] - tx, qy = py + t * l[1] - ty;
            double out = Math.sqrt(qx * qx + qy * qy) - cy.r(); // <0: in shadow, >0: in light
            // Feather never narrows below one patch spacing, so shading near the base stays
            // smooth. With the 1.5 degree growth rate, at t = 10 the width is about 2 * 10 * 0.026
            // = 0.52.
            double w = Math.max(spacing, 2 * t * PENUMBRA);
            // Half coverage exactly at the silhouette (out = 0), ramping linearly to full at out =
            // -w/2 and none at +w/2. Cylinders combine by maximum, not sum.
            cover = Math.max(cover, Math.max(0, Math.min(1, 0.5 - out / w)));
            // Nothing can raise coverage past 1, so the box rays are skipped.
            if (cover >= 1) return 1.0;
        }

        // Boxes: fraction of the ray cone that is blocked.
        if (!occluder.boxes().isEmpty()) {
            int hits = 0;
            // Only boxes are passed so blocked() does not test the cylinders again; they are
            // already feathered above.
            Occluder boxes = new Occluder(List.of(), occluder.boxes());
            for (double[] ray : RAYS)
                if (blocked(boxes, tx, ty, tz, px, py, pz, ray)) hits++;
            // With five rays, coverage steps in fifths: two hits give 0.4.
            cover = Math.max(cover, hits / (double) RAYS.length);
        }
        return cover;
    }

    /** Whether anything in {@code occluder} interrupts the ray from the patch along {@code l}. */
    static boolean blocked(Occluder occluder, double tx, double ty, double tz,
                           double px, double py, double pz, double[] l) {
        for (Cylinder cy : occluder.cylinders()) {
            double t0 = Math.max(0, (tz + cy.z0() - pz) / l[2]);
            double t1 = (tz + cy.z1() - pz) / l[2];
            if (t1 < t0) continue;
            double dx = tx - px, dy = ty - py;
            double ll = l[0] * l[0] + l[1] * l[1];
            double t = ll > 0 ? (dx * l[0] + dy * l[1]) / ll : t0;
            t = Math.max(t0, Math.min(t1, t));
            double qx = px + t * l[0] - tx, qy = py + t * l[1] - ty;
            if (qx * qx + qy * qy <= cy.r() * cy.r()) return true;
        }
        for (Box b : occluder.boxes()) {
            // Slab-test the ray against the box within the box's height span.
            double t0 = Math.max(0, (tz + b.z0() - pz) / l[2]);
            double t1 = (tz + b.z1() - pz) / l[2];
            if (t1 < t0) continue;
            double[] lo = {t0}, hi = {t1};
            // lo and hi are one-element arrays so each slab call narrows the same interval; the
            // box is hit only if all three (height, x, y) intervals still overlap.
            if (!slab(px - tx, l[0], b.hx(), lo, hi)) continue;
            if (!slab(py - ty, l[1], b.hy(), lo, hi)) continue;
            return true;
        }
        return false;
    }

    /** Narrow {@code [lo, hi]} to the interval where one axis is within the slab. */
    private static boolean slab(double p, double d, double h, double[] lo, double[] hi) {
        // A ray parallel to this axis is either always inside the slab or never.
        if (Math.abs(d) < 1e-12) return Math.abs(p) <= h;
        double a = (-h - p) / d, b = (h - p) / d;
        if (a > b) { double s = a; a = b; b = s; }
        lo[0] = Math.max(lo[0], a);
        hi[0] = Math.min(hi[0], b);
        return lo[0] <= hi[0];
    }

    public record Rect(int c0, int r0, int c1, int r1) {
        /**
         * c1 and r1 below c0 and r0 make this empty, and union() treats it as the identity.
         */
        static final Rect EMPTY = new Rect(0, 0, -1, -1);
        boolean isEmpty() { return c1 < c0 || r1 < r0; }

        Rect union(Rect o) {
            if (isEmpty()) return o;
            if (o.isEmpty()) return this;
            return new Rect(Math.min(c0, o.c0), Math.min(r0, o.r0),
                    Math.max(c1, o.c1), Math.max(r1, o.r1));
        }
    }

    /**
     * The tiles one piece can possibly shadow, clamped to the grid.
     */
    static Rect footprint(Occluder occluder, double tx, double ty, double tz, double lowest,
                          int cols, int rows, double spacing) {
        double top = tz + occluder.maxZ(), bottom = tz + occluder.minZ();
        // Comparing the top with the lowest ground height means a piece entirely below every patch
        // casts nothing.
        if (top <= lowest) return Rect.EMPTY; // nothing of this piece clears the ground

        // Project the piece's height range along each ray onto the ground plane.
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (double[] l : RAYS) {
            // Distances are taken along each ray so that both the near end (the piece's base) and
            // the far end (its top above the lowest ground) land on the ground plane, giving the
            // widest spread over all five rays.
            double tMin = Math.max(0, bottom / l[2]);
            double tMax = (top - lowest) / l[2];
            for (double t : new double[]{tMin, tMax}) {
                double x = tx - t * l[0], y = ty - t * l[1];
                minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                minY = Math.min(minY, y); maxY = Math.max(maxY, y);
            }
        }
        // Padding by the horizontal reach covers the piece's width on top of the projected axis
        // positions.
        double r = occluder.reach();
        int c0 = Math.max(0, (int) Math.floor((minX - r) / spacing));
        // ceil and floor round outward so a partly covered tile is included; clamping can leave c1
        // < c0 when the piece lies off the grid, hence the EMPTY check.
        int c1 = Math.min(cols - 1, (int) Math.ceil((maxX + r) / spacing));
        int r0 = Math.max(0, (int) Math.floor((minY - r) / spacing));
        int r1 = Math.min(rows - 1, (int) Math.ceil((maxY + r) / spacing));
        return (c1 >= c0 && r1 >= r0) ? new Rect(c0, r0, c1, r1) : Rect.EMPTY;
    }

    /** The key ray plus four neighbouring rays spread around it. */
    static final double[][] RAYS = rays(PbrMaterial.KEY, LIGHT_HALF_ANGLE);

    /** The key ray plus four rays tilted by {@code halfAngle} along two perpendicular axes. */
    static double[][] rays(double[] key, double halfAngle) {
        // u is horizontal and perpendicular to the key; v = key × u completes a frame, so the four
        // tilted rays sit evenly around the key. A vertical key makes u undefined.
        double[] u = PbrMaterial.normalize(-key[1], key[0], 0); // perpendicular to key
        double[] v = {
                key[1] * u[2] - key[2] * u[1],
                key[2] * u[0] - key[0] * u[2],
                key[0] * u[1] - key[1] * u[0]
        };
        double s = DetMath.tan(halfAngle);
        double[][] out = new double[1 + 4][];
        // Ray 0 is the unmodified key, so the cone always includes the exact light direction.
        out[0] = key.clone();
        int i = 1;
        for (double[] axis : new double[][]{u, v})
            for (int sign = -1; sign <= 1; sign += 2)
                out[i++] = PbrMaterial.normalize(
                        key[0] + sign * s * axis[0],
                        key[1] + sign * s * axis[1],
                        key[2] + sign * s * axis[2]);
        return out;
    }

}
