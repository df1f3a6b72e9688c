package com.evmevik.burin.core.simulation;

import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.Vec2;

import java.util.ArrayList;
import java.util.List;

// Shape derivation for bit drawings: a Tool's profile (Tool.profileHeight) plus shank geometry
// becomes a 2-D outline, which can be lathed into a revolved mesh. Returns only plain data.
public final class BitShape {

    private BitShape() { }

    /** A revolved mesh: flat xyz position/normal floats + triangle indices. */
    public record Lathe(float[] positions, float[] normals, int[] indices) {
        public int vertexCount() { return positions.length / 3; }
    }

    /** Shank diameter: 12.7 mm for cutters wider than 13 mm, else 6.35 mm. */
    public static double shankDiameter(Tool tool) {
        // Strictly greater: a 13 mm cutter gets the 6.35 mm shank.
        return tool.diameter > 13 ? 12.7 : 6.35;
    }

    /** Height of the cutting part above the tip, derived from the profile top and the tool type. */
    public static double cuttingHeight(Tool tool) {
        // The profile height at the full radius is the top of the cutting edge; a null profile
        // counts as zero.
        Double top = tool.profileHeight(tool.radius());
        double profileTop = top != null ? top : 0;
        switch (tool.type) {
            case vBit, engraving, chamfer, drill, taperedBallNose:
                return profileTop + Math.max(2.0, tool.diameter * 0.25);
            case keyhole:
                return Math.max(1.5, tool.diameter * 0.25);
            case roundover, form:
                return Math.max(profileTop, tool.diameter * 0.35) + 1.0;
            default:
                // Fluted cutters: 2.5 × diameter, limited to 8–32 mm, but always at least 1 mm
                // above the profile top. For example, a 6 mm cutter gives 15 mm.
                return Math.max(profileTop + 1.0, Math.min(32, Math.max(tool.diameter * 2.5, 8)));
        }
    }

    /** Outline points in millimeters (x = radius, y = height), from the tip outward and up to the
     *  shank top at `shaftLength` or above. A keyhole steps in to its neck above the cutting head. */
    public static List<Vec2> outline(Tool tool, double shaftLength, int samples) {
        // A floor of 0.05 mm keeps a zero-diameter tool from collapsing the outline onto the axis.
        double radius = Math.max(0.05, tool.radius());
        // Cutting profile sampled from the tool's analytic shape.
        List<Vec2> out = new ArrayList<>();
        // samples + 1 points from the axis to the rim; samples must be positive or r becomes NaN.
        for (int k = 0; k <= samples; k++) {
            double r = radius * k / samples;
            Double ph = tool.profileHeight(r);
            out.add(new Vec2(r, ph != null ? ph : 0));
        }
        // The cutting height never lies below the profile's own top.
        double cut = Math.max(out.get(out.size() - 1).y(), cuttingHeight(tool));
        double shankR = shankDiameter(tool) / 2;
        if (tool.type == ToolType.keyhole) {
            // Head, then step in to the neck column, then out to the shank.
            double neck = tool.neckDiameter > 0 ? Math.min(radius, tool.neckDiameter / 2) : radius * 0.5;
            out.add(new Vec2(radius, cut));
            out.add(new Vec2(neck, cut));
            double neckTop = cut + Math.max(3, tool.diameter * 0.4);
            out.add(new Vec2(neck, neckTop));
            out.add(new Vec2(shankR, neckTop + 0.5));
        } else {
            out.add(new Vec2(radius, cut));
            // Adds a shoulder ring only when the shank and cutter radii differ by more than 0.05
            // mm, so two near-identical rings aren't produced.
            if (Math.abs(shankR - radius) > 0.05)
                out.add(new Vec2(shankR, cut + Math.max(0.5, Math.abs(shankR - radius))));
        }
        // The shank reaches at least 5 mm above the last point, even when shaftLength is shorter.
        out.add(new Vec2(shankR, Math.max(shaftLength, out.get(out.size() - 1).y() + 5)));
        // Closes the top onto the axis so the revolved mesh is capped.
        out.add(new Vec2(0, Math.max(shaftLength, out.get(out.size() - 1).y())));
        // Force Y non-decreasing so the profile stays a single-valued radius(y) curve for the lathe.
        for (int k = 1; k < out.size(); k++)
            if (out.get(k).y() < out.get(k - 1).y())
                out.set(k, out.get(k).withY(out.get(k - 1).y()));
        return out;
    }

    public static List<Vec2> outline(Tool tool) { return outline(tool, 50, 24); }

    /** Revolve a {@link #outline} curve into a flat xyz/normal mesh with `sides` circumference segments. */
    public static Lathe lathe(List<Vec2> outline, int sides) {
        int rings = outline.size();
        // sides + 1 vertices per ring: the seam vertex is duplicated, so each ring's last column
        // closes the strip without wrapping indices.
        int verts = rings * (sides + 1);
        float[] pos = new float[verts * 3];
        float[] nrm = new float[verts * 3];
        int v = 0;
        for (int k = 0; k < rings; k++) {
            // Finite-difference tangent → outward normal (dr, dz) per ring, shared around the circumference.
            // The neighbours are clamped at each end, so the first/last rings use one-sided differences.
            Vec2 a = outline.get(Math.max(0, k - 1));
            Vec2 b = outline.get(Math.min(rings - 1, k + 1));
            double nr = b.y() - a.y(), nz = -(b.x() - a.x());
            double len = Math.sqrt(nr * nr + nz * nz);
            // Coincident neighbours give no tangent, so a radial normal is used as a fallback.
            if (len > 1e-9) { nr /= len; nz /= len; } else { nr = 1; nz = 0; }
            for (int s = 0; s <= sides; s++) {
                double ang = (double) s / sides * 2.0 * Math.PI;
                double c = DetMath.cos(ang), sn = DetMath.sin(ang);
                pos[v * 3] = (float) (outline.get(k).x() * c); pos[v * 3 + 1] = (float) (outline.get(k).x() * sn); pos[v * 3 + 2] = (float) outline.get(k).y();
                nrm[v * 3] = (float) (nr * c); nrm[v * 3 + 1] = (float) (nr * sn); nrm[v * 3 + 2] = (float) nz;
                v++;
            }
        }
        int w = sides + 1;
        // Two triangles per quad; fewer than two rings gives no triangles.
        int[] idx = new int[Math.max(0, rings - 1) * sides * 6];
        int n = 0;
        for (int k = 0; k < rings - 1; k++)
            for (int s = 0; s < sides; s++) {
                int a = k * w + s, b = a + 1, c = a + w, d = c + 1;
                idx[n++] = a; idx[n++] = b; idx[n++] = d;
                idx[n++] = a; idx[n++] = d; idx[n++] = c;
            }
        return new Lathe(pos, nrm, idx);
    }

    public static Lathe lathe(List<Vec2> outline) { return lathe(outline, 32); }
}
