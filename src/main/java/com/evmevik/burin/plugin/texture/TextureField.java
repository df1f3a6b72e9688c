package com.evmevik.burin.plugin.texture;

import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.relief.ReliefSurface;

import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

/**
 * The texture as a height field over the region being carved.
 *
 * <p>Inside the shapes, the height at an XY position is {@code -depth * (1 - relief)},
 * where relief is the pattern's value there; outside the shapes it is 0. The field is
 * stored on a regular grid so it can be queried for <em>every</em> clearing
 * cut without re-evaluating the pattern.
 */
final class TextureField {

    /** World position of the first grid sample. */
    final Vec2 origin;
    /**
     * Grid spacing in world units; may be coarser than the requested resolution when the cell cap
     * forces it.
     */
    final double cell;
    final int nx, ny;
    /**
     * Row-major heights, index j * nx + i; cells never reached by a scanline span stay 0.
     */
    final float[] z;

    TextureField(List<List<Vec2>> closed, TexturePattern pattern, double tileSize, double depth,
                 double angleDegrees, long seed, double margin, double resolution) {
        // Caps the grid at 8,000,000 samples (about 32 MB of floats).
        this(closed, pattern, tileSize, depth, angleDegrees, seed, margin, resolution, 8_000_000);
    }

    TextureField(List<List<Vec2>> closed, TexturePattern pattern, double tileSize, double depth,
                 double angleDegrees, long seed, double margin, double resolution, int maxCells) {
        Rect2 bounds = Rect2.empty;
        for (List<Vec2> loop : closed) bounds = bounds.union(Geometry.bounds(loop));
        bounds = bounds.expanded(margin);

        double cellSize = TexturePattern.max(0.02, resolution);
        // Grows the cell by 25% until the estimated sample count fits maxCells; the long product
        // keeps the estimate from overflowing int.
        while ((((long) (bounds.width() / cellSize) + 2)
                * ((long) (bounds.height() / cellSize) + 2)) > maxCells) {
            cellSize *= 1.25;
        }
        // Two extra samples per axis so the far edge of the bounds still has a neighbour for
        // interpolation.
        int nx = (int) Math.ceil(bounds.width() / cellSize) + 2;
        int ny = (int) Math.ceil(bounds.height() / cellSize) + 2;
        origin = bounds.minPoint();
        cell = cellSize;
        this.nx = nx;
        this.ny = ny;

        List<Vec2[]> edges = new java.util.ArrayList<>();
        for (List<Vec2> loop : closed) {
            for (int i = 0; i < loop.size(); i++)
                edges.add(new Vec2[] {loop.get(i), loop.get((i + 1) % loop.size())});
        }
        Vec2[][] edgeArray = edges.toArray(new Vec2[0][]);

        // Negative angle: sample positions are rotated back into pattern space, which turns the
        // pattern by +angle in the world.
        double theta = -angleDegrees * Math.PI / 180;
        double c = DetMath.cos(theta), s = DetMath.sin(theta);
        float[] grid = new float[nx * ny];
        final Vec2 origin = this.origin;
        final double cellFinal = cellSize;
        // Scanline inside/outside per row, then the pattern height per cell inside.
        IntStream.range(0, ny).parallel().forEach(j -> {
            double y = origin.y() + j * cellFinal;
            double[] contacts = new double[edgeArray.length];
            int n = 0;
            for (Vec2[] e : edgeArray) {
                // Half-open crossing test: a vertex exactly on the scanline counts for only one of
                // its two edges, and horizontal edges never count.
                if ((e[0].y() > y) != (e[1].y() > y)) {
                    contacts[n++] = e[0].x()
                            + (y - e[0].y()) * (e[1].x() - e[0].x()) / (e[1].y() - e[0].y());
                }
            }
            Arrays.sort(contacts, 0, n);
            // Even-odd fill: sorted crossings pair up as enter/exit, so holes and overlaps
            // alternate inside and outside.
            for (int pair = 0; pair + 1 < n; pair += 2) {
                // Only samples whose centres fall within the span are set; ceil and floor keep
                // boundary samples outside.
                int iStart = Math.max(0, (int) Math.ceil((contacts[pair] - origin.x()) / cellFinal));
                int iEnd = Math.min(nx - 1, (int) Math.floor((contacts[pair + 1] - origin.x()) / cellFinal));
                for (int i = iStart; i <= iEnd; i++) {
                    double x = origin.x() + i * cellFinal;
                    double u = (x * c - y * s) / tileSize;
                    double v = (x * s + y * c) / tileSize;
                    grid[j * nx + i] = (float) (-depth * (1 - pattern.height(u, v, seed)));
                }
            }
        });
        z = grid;
    }

    /** Surface height at a point (0 outside the shapes). */
    double surface(Vec2 p) {
        double gx = (p.x() - origin.x()) / cell;
        double gy = (p.y() - origin.y()) / cell;
        // The negated form also sends NaN coordinates to 0; the upper bound leaves room for the
        // i+1 and j+1 neighbours.
        if (!(gx >= 0 && gy >= 0 && gx < nx - 1 && gy < ny - 1)) return 0;
        int i = (int) gx, j = (int) gy;
        double tx = gx - i, ty = gy - j;
        double a = z[j * nx + i], b = z[j * nx + i + 1];
        double cc = z[(j + 1) * nx + i], d = z[(j + 1) * nx + i + 1];
        // Bilinear blend of the four corner samples.
        return (a * (1 - tx) + b * tx) * (1 - ty) + (cc * (1 - tx) + d * tx) * ty;
    }

    /** Cutter-centre Z whose full footprint clears every texture point under it. */
    double toolZ(Vec2 centre, ReliefSurface.Footprint fp) {
        // The lowest centre Z at which no footprint point goes below the surface is the largest of
        // surface minus offset height.
        double best = Double.NEGATIVE_INFINITY;
        for (ReliefSurface.Footprint.Point off : fp.points)
            best = TexturePattern.max(best, surface(centre.plus(off.offset())) - off.height());
        // Never above the material top at Z = 0.
        return TexturePattern.min(0, best);
    }
}
