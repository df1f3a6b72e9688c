package com.evmevik.burin.core.relief;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.Units;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

/// Checks how much of a relief model's detail a tool reaches: the tool's footprint is replayed over the
/// height map, and cells the tool would stay above by more than a tolerance count as missed.
public final class ReliefDetail {
    private ReliefDetail() {}

    /// Grid size (per side) used when scanning the region a face's details cover.
    public static final int detailCropSide = 1200;

    /// Height (mm) by which a cell may be missed before it counts as unreached: 2% of the depth,
    /// at least 0.05 mm.
    public static double tolerance(double depth) {
        // Example: a 10 mm deep model gives 0.2 mm; a 1 mm model gives the 0.05 mm floor.
        return Math.max(0.05, 0.02 * depth);
    }

    /// Fraction (0…1) of the model's carved detail this tool reaches.
    /// `maxSide` bounds the scanned grid: larger maps are downsampled first.
    public static double reach(HeightMap map, double widthMM, double depth, Tool tool) {
        return reach(map, widthMM, depth, tool, null, 240);
    }

    public static double reach(HeightMap map, double widthMM, double depth, Tool tool,
                               Double tolerance, int maxSide) {
        // Empty maps, a non-positive width or a zero diameter count as fully reached; the negated
        // comparison also catches NaN.
        if (map.width <= 0 || map.height <= 0 || !(widthMM > 0) || !(tool.diameter > 0)) return 1;
        map = downsample(map, maxSide);
        var m = missedCells(map, widthMM, depth, tool, tolerance);
        // A fully masked map has no cells to check and counts as fully reached.
        if (m.covered() <= 0) return 1;
        long reached = 0;
        for (int i = 0; i < m.missed().length; i++)
            if ((map.mask == null || map.mask[i]) && !m.missed()[i]) reached++;
        return (double) reached / m.covered();
    }

    /// Per-cell missed-detail mask for this tool, plus the number of cells checked (mask cells only).
    public record Missed(boolean[] missed, int covered) {}

    public static Missed missedCells(HeightMap map, double widthMM, double depth, Tool tool) {
        return missedCells(map, widthMM, depth, tool, null);
    }

    /// Per-cell missed-detail mask, as used by [reach]: a cell is missed where some point of the tool's
    /// footprint would hold the tool more than `tolerance` above it. Rows are scanned in parallel.
    public static Missed missedCells(HeightMap map, double widthMM, double depth, Tool tool,
                                     Double tolerance) {
        int w = map.width, h = map.height;
        // Degenerate input returns an all-false mask with 0 covered, which callers read as fully
        // reached.
        if (w <= 0 || h <= 0 || !(widthMM > 0) || !(tool.diameter > 0)) return new Missed(new boolean[w * h], 0);
        // Cells are taken as square: the cell size comes from the width alone.
        double cell = widthMM / w, tol = tolerance != null ? tolerance : tolerance(depth);
        var fp = new ReliefSurface.Footprint(tool, cell);
        // footprint points in ascending height order
        var sorted = new ArrayList<>(fp.points);
        // Sorting by footprint height puts the lowest points first, which tends to find a hit
        // sooner and end the inner loop early.
        sorted.sort((a, b) -> Double.compare(a.height(), b.height()));
        int count = sorted.size();
        int[] dxs = new int[count], dys = new int[count];
        double[] hs = new double[count];
        for (int k = 0; k < count; k++) {
            var p = sorted.get(k);
            dxs[k] = CFormat.roundedInt(p.offset().x() / cell);
            dys[k] = CFormat.roundedInt(p.offset().y() / cell);
            hs[k] = p.height();
        }
        // surface heights in mm: (value - 1) * depth
        float[] values = map.values;
        double[] surf = new double[w * h];
        // Values run from 0 at the base to 1 at the top, so heights run from -depth to 0; for
        // example 0.25 at depth 8 is -6 mm.
        for (int i = 0; i < w * h; i++) surf[i] = (values[i] - 1.0) * depth;
        boolean[] maskBuf = map.mask;
        boolean hasMask = maskBuf != null;
        boolean[] missed = new boolean[w * h];
        // Each row writes only its own covered slot and missed cells, so the parallel rows never
        // share a write.
        int[] covered = new int[h];
        java.util.stream.IntStream.range(0, h).parallel().forEach(row -> {
            int c = 0;
            for (int x = 0; x < w; x++) {
                if (hasMask && !maskBuf[row * w + x]) continue;
                c++;
                double limit = surf[row * w + x] + tol;
                // missed if any footprint point, resting on its own cell, holds the tool above `limit`
                boolean hit = false;
                for (int j = 0; j < count; j++) {
                    int sx = x + dxs[j], sy = row + dys[j];
                    // Footprint points that fall off the map or onto masked cells cannot hold the
                    // tool up and are ignored.
                    if (sx < 0 || sx >= w || sy < 0 || sy >= h) continue;
                    int idx = sy * w + sx;
                    if (hasMask && !maskBuf[idx]) continue;
                    if (surf[idx] - hs[j] > limit) { hit = true; break; }
                }
                if (hit) missed[row * w + x] = true;
            }
            covered[row] = c;
        });
        int total = 0;
        for (int y = 0; y < h; y++) total += covered[y];
        return new Missed(missed, total);
    }

    /// Worst reach over every carved face.
    public static double reach(ReliefSurface surface, Tool tool) {
        return reach(surface, tool, 240);
    }

    /// Worst reach over every carved face. Faces with details are checked on their composite map, and
    /// the region the details cover is checked again on a crop scanned at up to [detailCropSide] cells
    /// per side.
    public static double reach(ReliefSurface surface, Tool tool, int maxSide) {
        double worst = 1;
        for (int i = 0; i < surface.entries.size(); i++) {
            var e = surface.entries.get(i);
            if (e.details().isEmpty()) {
                worst = Math.min(worst, reach(e.map(), e.rect().width(), e.depth(), tool, null, maxSide));
                continue;
            }
            var c = surface.compositeMap(i);
            var cmap = c.map();
            var cdepth = c.depth();
            worst = Math.min(worst, reach(cmap, e.rect().width(), cdepth, tool, null, maxSide));
            // the union of the detail footprints, cropped to this face, at the composite's resolution
            var b = Rect2.empty;
            for (var f : e.details()) b = b.union(f.bounds);
            // The detail bounds are clamped to the face rectangle; an empty union gives an empty
            // or inverted rect, which is skipped below.
            b = new Rect2(Math.max(b.minX(), e.rect().minX()), Math.max(b.minY(), e.rect().minY()),
                    Math.min(b.maxX(), e.rect().maxX()), Math.min(b.maxY(), e.rect().maxY()));
            if (b.isEmpty() || !(b.width() > 0) || !(b.height() > 0)) continue;
            double cw = e.rect().width() / cmap.width, ch = e.rect().height() / cmap.height;
            int x0 = Math.max(0, (int) Math.floor((b.minX() - e.rect().minX()) / cw));
            int x1 = Math.min(cmap.width - 1, (int) Math.ceil((b.maxX() - e.rect().minX()) / cw));
            // Rows count down from the top edge, so y uses maxY minus the bound.
            int y0 = Math.max(0, (int) Math.floor((e.rect().maxY() - b.maxY()) / ch));
            int y1 = Math.min(cmap.height - 1, (int) Math.ceil((e.rect().maxY() - b.minY()) / ch));
            if (x1 <= x0 || y1 <= y0) continue;
            var crop = cmap.cropped(x0, y0, x1, y1);
            // The crop keeps the composite's cell width, and its scan limit is at least
            // detailCropSide so fine details are not averaged away.
            worst = Math.min(worst, reach(crop, crop.width * cw, cdepth, tool, null, Math.max(detailCropSide, maxSide)));
        }
        return worst;
    }

    /// Block-averages the map so that neither side exceeds `maxSide`; masked-out cells are left out of
    /// each block's mean.
    public static HeightMap downsample(HeightMap map, int maxSide) {
        int longer = Math.max(map.width, map.height);
        if (maxSide <= 0 || longer <= maxSide) return map;
        // The factor is rounded up so the longer side fits: 1000 cells with maxSide 240 gives
        // factor 5 and 200 cells.
        int factor = (longer + maxSide - 1) / maxSide;
        int w = (map.width + factor - 1) / factor, h = (map.height + factor - 1) / factor;
        var values = new float[w * h];
        var mask = map.mask == null ? null : new boolean[w * h];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            // mean of the unmasked cells in the block
            double sum = 0; int n = 0;
            for (int sy = y * factor; sy < Math.min(map.height, (y + 1) * factor); sy++)
                for (int sx = x * factor; sx < Math.min(map.width, (x + 1) * factor); sx++) {
                    int i = sy * map.width + sx;
                    if (map.mask != null && !map.mask[i]) continue;
                    sum += map.values[i];
                    n++;
                }
            // A block with no unmasked cells stays at value 0 and masked out.
            if (n > 0) {
                values[y * w + x] = (float) (sum / n);
                if (mask != null) mask[y * w + x] = true;
            }
        }
        return new HeightMap(w, h, values, mask);
    }

    public static boolean isFinishingCandidate(Tool tool) {
        return (tool.type == ToolType.ballNose || tool.type == ToolType.taperedBallNose)
                && !tool.isLaser() && tool.diameter > 0 && tool.hasPlausibleSize();
    }

    /// The finishing candidate with the highest reach; among those within 0.02 of the best, the one
    /// with the largest diameter. `maxSide` bounds the scanned grid.
    public static BestTool bestFinishingTool(List<Tool> tools, HeightMap map, double widthMM, double depth) {
        return bestFinishingTool(tools, map, widthMM, depth, 240);
    }

    public static BestTool bestFinishingTool(List<Tool> tools, HeightMap map, double widthMM,
                                             double depth, int maxSide) {
        var candidates = new ArrayList<Tool>();
        for (var t : tools) if (isFinishingCandidate(t)) candidates.add(t);
        if (candidates.isEmpty()) return null;
        int count = candidates.size();
        int[] shapeOf = new int[count];
        final List<Integer> shapes = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int found = -1;
            // Candidates with the same geometry share one measurement, so duplicate tools are
            // measured once.
            for (int s : shapes) if (candidates.get(s).sameGeometry(candidates.get(i))) { found = s; break; }
            if (found >= 0) shapeOf[i] = found; else { shapes.add(i); shapeOf[i] = i; }
        }
        // one reach per distinct tool shape, measured in parallel
        var measured = new double[count];
        java.util.stream.IntStream.range(0, shapes.size()).parallel().forEach(k -> {
            int shape = shapes.get(k);
            // Each parallel task writes only its own shape's slot.
            measured[shape] = reach(map, widthMM, depth, candidates.get(shape), null, maxSide);
        });
        var reaches = new double[count];
        for (int i = 0; i < count; i++) reaches[i] = measured[shapeOf[i]];
        double best = 0;
        for (int i = 0; i < count; i++) best = i == 0 ? reaches[i] : Math.max(best, reaches[i]);
        int pick = 0;
        for (int i = 0; i < count; i++) {
            if (reaches[i] < best - 0.02) continue;
            // Among candidates within 0.02 of the best reach, the largest diameter wins; ties keep
            // the earlier tool.
            if (reaches[pick] < best - 0.02 || candidates.get(i).diameter > candidates.get(pick).diameter + 1e-9) pick = i;
        }
        return new BestTool(candidates.get(pick), reaches[pick]);
    }

    public record BestTool(Tool tool, double reach) {}

    /// fine ≥ 90% reach, fair ≥ 70%, else poor.
    public static String rating(double reach) {
        return reach >= 0.9 ? "fine" : reach >= 0.7 ? "fair" : "poor";
    }

    public static String percent(double reach) {
        // Reach is clamped to 0…1 before rounding, so the text never shows above 100% or below 0%.
        return CFormat.roundedInt(Math.min(1, Math.max(0, reach)) * 100) + "%";
    }

    static boolean hasNumber(String s) {
        for (int i = 0; i < s.length(); ) {
            int t = Character.getType(s.codePointAt(i));
            if (t == Character.DECIMAL_DIGIT_NUMBER || t == Character.LETTER_NUMBER || t == Character.OTHER_NUMBER)
                return true;
            i += Character.charCount(s.codePointAt(i));
        }
        return false;
    }

    /// Note on how much of the model the tool reaches, suggesting `better` when it reaches noticeably more.
    public static String note(double reach, Tool tool, BestTool better, Units units) {
        var s = tool.shortName() + " reaches " + percent(reach) + " of this model's detail.";
        // A suggestion is made only below 95% reach and when the other tool gains more than 2
        // points.
        if (better != null && reach < 0.95 && better.reach() > reach + 0.02) {
            // don't suggest the tool already in use (same id and same geometry)
            var suggested = better.tool();
            if (!suggested.id.equals(tool.id) || !suggested.sameGeometry(tool)) {
                s = s + " " + describe(better.tool(), units) + " would reach " + percent(better.reach()) + ".";
            }
        }
        return s;
    }

    public static String describe(Tool tool, Units units) {
        return tool.shortName();
    }

    /// Warning that the tool is too big for the model's detail, suggesting `better` if given.
    public static String warning(double reach, BestTool better, Units units) {
        var s = "This bit is too big for the model's detail: it reaches " + percent(reach) + ".";
        if (better != null) s = s + " Try " + describe(better.tool(), units) + " (" + percent(better.reach()) + ").";
        return s;
    }

    /// Whether `s` is a warning made by [warning].
    public static boolean isReachWarning(String s) {
        // Matches the fixed opening that warning always writes; changing that text breaks this
        // check.
        return s.startsWith("This bit is too big for the model's detail");
    }
}
