/*
 * Rasterizes the feed moves of laser toolpaths into a grid of shades. A first pass collects the
 * bounds of the feed endpoints and the widest tool diameter, and these set the padded area and the
 * cell size. A second pass stamps a disc at each sample point along every feed segment, and each
 * cell keeps the brightest shade that reaches it.
 */
package com.evmevik.burin.core.laser;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.Move;
import com.evmevik.burin.core.MoveKind;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.ToolpathResult;
import com.evmevik.burin.core.Vec2;

import java.util.List;

public final class BurnMap {
    public final Rect2 rect;
    public final int width;
    public final int height;
    /**
     * Cells are read as unsigned values from 0 to 255, and 0 means nothing was burned there.
     */
    public byte[] cells;  // row-major, brightest wins

    BurnMap(Rect2 rect, int width, int height, byte[] cells) {
        this.rect = rect;
        this.width = width;
        this.height = height;
        this.cells = cells;
    }

    public static BurnMap of(List<ToolpathResult> results, int maxSide) {
        Rect2 bounds = Rect2.empty;
        double beam = 0;
        for (ToolpathResult r : results) {
            if (!r.tool.isLaser()) continue;
            beam = Math.max(beam, r.tool.diameter);
            for (Move m : r.moves) if (m.kind() == MoveKind.feed) bounds = bounds.including(m.to().xy());
        }
        // Returns null when there are no laser feed moves at all.
        if (bounds.isEmpty()) return null;
        // Padding by the beam width, with a minimum of 0.5, keeps discs stamped at the edges
        // inside the grid.
        double pad = Math.max(beam, 0.5);
        Rect2 rect = new Rect2(bounds.minX() - pad, bounds.minY() - pad, bounds.maxX() + pad, bounds.maxY() + pad);
        // For a 100 by 50 area with maxSide 1600, each cell is 0.0625 wide, which gives a 1600 by
        // 800 grid.
        double cell = Math.max(0.05, Math.max(rect.width(), rect.height()) / maxSide);
        int w = Math.max(1, (int) Math.ceil(rect.width() / cell));
        int h = Math.max(1, (int) Math.ceil(rect.height() / cell));
        byte[] cells = new byte[w * h];
        for (ToolpathResult r : results) {
            if (!r.tool.isLaser()) continue;
            // The radius is floored, so a beam narrower than two cells stamps only a single cell.
            int radius = (int) Math.floor(r.tool.diameter / 2 / cell);
            // prev starts at the first move's own endpoint, so the first move becomes a
            // zero-length segment.
            Vec2 prev = r.moves.isEmpty() ? Vec2.zero : r.moves.get(0).to().xy();
            for (Move m : r.moves) {
                Vec2 from = prev;
                prev = m.to().xy();
                if (m.kind() != MoveKind.feed) continue;
                double power = m.power() != null ? m.power() : (float) r.tool.laserPower;
                if (!(power > 0)) continue;
                // The shade is never below 1, so any positive power leaves a visible mark.
                int shade = (int) Math.min(255, Math.max(1, CFormat.rounded(power * 255)));
                Vec2 target = m.to().xy();
                double len = from.distance(target);
                // Sampling every half cell, with n+1 points including both ends, leaves no gaps
                // along a segment.
                int n = Math.max(1, (int) (len / (cell * 0.5)));
                for (int i = 0; i <= n; i++) {
                    Vec2 p = from.lerp(target, (double) i / n);
                    int cx = (int) ((p.x() - rect.minX()) / cell), cy = (int) ((p.y() - rect.minY()) / cell);
                    for (int dy = -radius; dy <= radius; dy++) {
                        int y = cy + dy;
                        if (y < 0 || y >= h) continue;
                        for (int dx = -radius; dx <= radius; dx++) {
                            int x = cx + dx;
                            if (x < 0 || x >= w || dx * dx + dy * dy > radius * radius) continue;
                            if ((cells[y * w + x] & 0xFF) < shade) cells[y * w + x] = (byte) shade;
                        }
                    }
                }
            }
        }
        return new BurnMap(rect, w, h, cells);
    }

    public static BurnMap of(List<ToolpathResult> results) { return of(results, 1600); }

    public BurnMap copy() { return new BurnMap(rect, width, height, cells.clone()); }
}
