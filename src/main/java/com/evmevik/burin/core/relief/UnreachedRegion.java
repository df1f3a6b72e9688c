package com.evmevik.burin.core.relief;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Vec2;

import java.util.List;

// Raster of material that no cut reaches: one boolean mask per part, with a point hit-test.
public final class UnreachedRegion {

    /** One part's unreached cells: bounds in drawn mm + a row-major boolean mask (true =
     *  unreached). Row 0 is the bounds' top row (+y). */
    public record Part(Rect2 rect, int width, int height, boolean[] mask) { }

    public final List<Part> parts;

    /**
     * An immutable copy; a null element in the list throws.
     */
    public UnreachedRegion(List<Part> parts) { this.parts = List.copyOf(parts); }

    /** True when no part has an unreached cell. */
    public boolean isEmpty() {
        for (Part p : parts) for (boolean b : p.mask()) if (b) return false;
        return true;
    }

    /** Total unreached cells across all parts. */
    public int cellCount() {
        int n = 0;
        for (Part p : parts) for (boolean b : p.mask()) if (b) n++;
        return n;
    }

    /** Does any part have unreached material at this drawn-mm point? */
    public boolean covers(Vec2 p) {
        for (Part part : parts) {
            if (!part.rect().contains(p)) continue;
            // Maps the point to cell space; the -0.5 puts cell centres at whole numbers before
            // rounding. For example, with a 10 mm wide rect, 10 cells and x = minX + 3.2, fx is
            // 2.7, which rounds to cell 3.
            double fx = (p.x() - part.rect().minX()) / part.rect().width() * part.width() - 0.5;
            // Y is measured down from maxY because row 0 is the top row.
            double fy = (part.rect().maxY() - p.y()) / part.rect().height() * part.height() - 0.5;
            // Clamped because a point exactly on the max edge maps to index width, past the last
            // cell.
            int ix = Math.min(part.width() - 1, Math.max(0, CFormat.roundedInt(fx)));
            int iy = Math.min(part.height() - 1, Math.max(0, CFormat.roundedInt(fy)));
            if (part.mask()[iy * part.width() + ix]) return true;
        }
        return false;
    }
}
