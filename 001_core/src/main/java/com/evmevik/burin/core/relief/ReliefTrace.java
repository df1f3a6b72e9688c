package com.evmevik.burin.core.relief;

import com.evmevik.burin.core.BitmapTracer;
import com.evmevik.burin.core.DistanceField;
import com.evmevik.burin.core.GrayImage;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.TraceOptions;
import com.evmevik.burin.core.TraceResult;
import com.evmevik.burin.core.Vec2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

// Trace RIDGES and VALLEYS of a height map.
//
// Method:
// 1. Band-pass the depth: smooth a bit and a lot, subtract. What's left rises above
//    zero over a peak (a ridge) and drops below zero in a bowl (a valley). Sensitivity
//    picks how strong it must be relative to the whole band range.
// 2. Keep only components that are long enough and pass the relative gate against a
//    much wider smoothing.
// 3. A component too wide for the line width is kept as its outline; one that fits
//    becomes its midline (the medial axis of its distance field).
// 4. Prune short stubs off the medial axis and chain the pieces into longer lines.

public final class ReliefTrace {

    // Largest map traced, in cells. Bigger maps are downsampled first.
    public static final int maxCells = 4_000_000;

    // Cell cap for the distance field behind the medial axis.
    public static final int maxFieldCells = 1_000_000;

    // Smallest band-pass range (depth units) that counts as relief at all; also the
    // floor of the detection threshold.
    static final double minAmplitude = 0.015;
    // A component passes only if its wide band sum stays below this multiple of its
    // narrow band sum.
    static final double curvatureRatio = 3.5;

    private ReliefTrace() {}

    /// Which feature families to trace.
    public enum Which {
        ridges,
        valleys,
        both;

        public String rawValue() { return name(); }
        public static Which fromRawValue(String raw) {
            // Returns null for any unknown name; callers must handle that.
            for (Which w : values()) if (w.name().equals(raw)) return w;
            return null;
        }
    }

    /// The knobs. The low/high bounds are the sanitized ranges.
    public static final class Options {
        // How strong a feature must stand out, as a fraction of the band range.
        // 0.02..0.6, lower picks up more.
        public double sensitivity;
        // Widest a traced line may be, mm. A feature fatter than this is kept as its
        // outline rather than a single line.
        public double maxLineWidth;
        // Shortest extent a feature must have, mm. Anything shorter is dropped.
        public double minLength;
        public Which which;

        public static final double sensitivityLow = 0.02;
        public static final double sensitivityHigh = 0.6;
        public static final double maxLineWidthLow = 0.2;
        public static final double maxLineWidthHigh = 20;
        public static final double minLengthLow = 0;
        public static final double minLengthHigh = 100;
        public static final double defaultSensitivity = 0.08;
        public static final double defaultMaxLineWidth = 2;
        public static final double defaultMinLength = 2;

        public Options() { this(defaultSensitivity, defaultMaxLineWidth, defaultMinLength, Which.both); }

        public Options(double sensitivity, double maxLineWidth, double minLength, Which which) {
            this.sensitivity = sensitivity;
            this.maxLineWidth = maxLineWidth;
            this.minLength = minLength;
            this.which = which;
        }

        public Options copy() { return new Options(sensitivity, maxLineWidth, minLength, which); }

        // Clamps each numeric knob into its range; a non-finite value falls back to
        // its default first.
        public Options sanitized() {
            Options o = copy();
            o.sensitivity = Math.min(sensitivityHigh, Math.max(sensitivityLow, finite(sensitivity, defaultSensitivity)));
            o.maxLineWidth = Math.min(maxLineWidthHigh, Math.max(maxLineWidthLow, finite(maxLineWidth, defaultMaxLineWidth)));
            o.minLength = Math.min(minLengthHigh, Math.max(minLengthLow, finite(minLength, defaultMinLength)));
            return o;
        }

        private static double finite(double x, double fallback) {
            return Double.isFinite(x) ? x : fallback;
        }

        @Override public boolean equals(Object other) {
            if (!(other instanceof Options o)) return false;
            // Double.compare (not ==) so -0.0/0.0 and NaN compare consistently.
            return Double.compare(sensitivity, o.sensitivity) == 0
                && Double.compare(maxLineWidth, o.maxLineWidth) == 0
                && Double.compare(minLength, o.minLength) == 0
                && which == o.which;
        }

        @Override public int hashCode() { return Objects.hash(sensitivity, maxLineWidth, minLength, which); }
    }

    /// The traced features. ridges/valleys are OPEN lines; shapes are CLOSED outlines
    /// of features too wide to be a line. Coordinates are mm inside `rect`.
    public static final class Result {
        public List<List<Vec2>> ridges;
        public List<List<Vec2>> valleys;
        public List<List<Vec2>> shapes;

        public Result() { this(new ArrayList<>(), new ArrayList<>(), new ArrayList<>()); }

        public Result(List<List<Vec2>> ridges, List<List<Vec2>> valleys, List<List<Vec2>> shapes) {
            this.ridges = ridges;
            this.valleys = valleys;
            this.shapes = shapes;
        }

        /// Total open-line features (ridges + valleys).
        public int lineCount() { return ridges.size() + valleys.size(); }
        /// Closed-loop features.
        public int shapeCount() { return shapes.size(); }
        public boolean isEmpty() { return ridges.isEmpty() && valleys.isEmpty() && shapes.isEmpty(); }

        @Override public boolean equals(Object other) {
            if (!(other instanceof Result r)) return false;
            return ridges.equals(r.ridges) && valleys.equals(r.valleys) && shapes.equals(r.shapes);
        }

        @Override public int hashCode() { return Objects.hash(ridges, valleys, shapes); }
    }

    /// Feature counts only.
    public record Count(int lines, int shapes) {}

    /// Trace a height map into features. `rect` gives the mm area the map covers (the
    /// cell size and the output coordinates); `depth` scales the height values. An
    /// empty result comes back for a map under 3x3, an empty rect or a non-positive depth.
    public static Result trace(HeightMap map, Rect2 rect, double depth, Options options) {
        Options o = options.sanitized();
        // The negated comparisons also reject NaN widths and depth, not just zero or negative
        // ones.
        if (map.width < 3 || map.height < 3
            || !(rect.width() > 0.0) || !(rect.height() > 0.0)
            || !(depth > 0)) return new Result();
        if ((long) map.width * map.height > maxCells) {
            // Shrinks the longer side so the cell count lands near maxCells while keeping the
            // aspect ratio. For a 4000 x 2000 map (8M cells), sqrt(4M / 8M) is about 0.707, so
            // side = floor(4000 * 0.707) = 2828. The result is never below 3.
            int side = (int) java.lang.Math.floor(
                java.lang.Math.max(map.width, map.height)
                    * java.lang.Math.sqrt(maxCells / (double) (map.width * map.height)));
            map = ReliefDetail.downsample(map, java.lang.Math.max(3, side));
        }

        int w = map.width, h = map.height;
        double cellX = rect.width() / w, cellY = rect.height() / h;
        double cell = java.lang.Math.min(cellX, cellY);

        // Pin to the masked area: zero out coverage outside the drawing area and
        // renormalize the blur at the rim so it isn't dragged toward zero.
        boolean masked = map.mask != null;
        float[] covered = new float[w * h];
        // Without a mask every cell counts as covered, so `inside` below becomes every cell.
        for (int i = 0; i < w * h; i++) covered[i] = (map.mask == null || map.mask[i]) ? 1f : 0f;
        float[] weighted;
        if (masked) {
            weighted = new float[w * h];
            for (int i = 0; i < w * h; i++) weighted[i] = map.values[i] * covered[i];
        } else {
            // Without a mask the raw values are used directly and both passes skip
            // renormalization.
            weighted = map.values;
        }

        // The band runs from 0.7 cells up to the line width in cells, but never under 1.5 cells.
        // For example, maxLineWidth 2 mm at 0.1 mm per cell gives bandLo = 20 cells. A feature
        // narrower than bandLo survives the subtraction; broader slopes cancel out.
        double bandHi = 0.7, bandLo = java.lang.Math.max(1.5, o.maxLineWidth / cell);
        float[] fine = pass(weighted, masked ? covered : null, w, h, bandHi);
        float[] coarse = pass(weighted, masked ? covered : null, w, h, bandLo);
        // A much wider pass, for the relative (contrast against surroundings) gate.
        float[] wideFine = widePass(weighted, masked ? covered : null, w, h, 4 * bandLo);

        // With a mask, cells closer than `inset` to its edge are left out.
        double inset = 1.5 * bandLo;
        boolean[] insideStrict = new boolean[w * h];
        for (int i = 0; i < w * h; i++) insideStrict[i] = covered[i] > 0;
        if (masked) {
            double[] dInset = DistanceTransform.squaredDistanceToOutside(insideStrict, w, h, false);
            double insetC2 = inset * inset;
            // Rim cells are dropped because their blur mixes in renormalized edge values that are
            // not real relief.
            for (int i = 0; i < w * h; i++) if (insideStrict[i] && dInset[i] <= insetC2) insideStrict[i] = false;
        }
        boolean[] inside = insideStrict;

        double[] amp = new double[w * h];
        double[] rel = new double[w * h];
        double gHi = Double.NEGATIVE_INFINITY, gLo = Double.POSITIVE_INFINITY;
        for (int i = 0; i < w * h; i++) {
            if (!inside[i]) continue;
            // amp is the band-pass value in depth units: positive over a ridge, negative in a
            // valley. rel is the same against the wide pass and only feeds the relative gate.
            double a = (fine[i] - coarse[i]) * depth;
            amp[i] = a;
            rel[i] = (fine[i] - wideFine[i]) * depth;
            if (a > gHi) gHi = a;
            if (a < gLo) gLo = a;
        }
        // Both extremes stay infinite when no cell is inside, so an all-masked or fully inset map
        // returns empty here.
        if (!Double.isFinite(gHi) || !Double.isFinite(gLo) || gHi - gLo <= minAmplitude) return new Result();

        // A ridge cell must exceed the threshold and its neighbourhood minimum must not
        // fall below -2x its own band value; valleys mirror this with the maximum.
        double threshold = java.lang.Math.max(o.sensitivity * (gHi - gLo), minAmplitude);
        double rimReach = 1.5 * bandLo;
        int reachR = (int) java.lang.Math.ceil(rimReach);

        double[] neighborhoodMax = extremes(amp, w, h, reachR, true);
        double[] flankMin = extremes(amp, w, h, reachR, false);

        Result result = new Result();
        double mmPerCell = cell;
        Frame frame = new Frame(w, h, cellX, cellY, mmPerCell, rect);
        boolean[] ridgeMask = new boolean[w * h], valleyMask = new boolean[w * h];
        for (int i = 0; i < w * h; i++) {
            // A ridge cell whose surroundings dip deeper than twice its own height is rejected, so
            // the rebound beside a strong valley is not taken as a ridge. The valley test mirrors
            // this with the neighbourhood maximum.
            ridgeMask[i] = inside[i] && amp[i] > threshold && flankMin[i] > -2.0 * amp[i];
            valleyMask[i] = inside[i] && amp[i] < -threshold && neighborhoodMax[i] < -2.0 * amp[i];
        }

        // Cells of too-wide features of each family. Ridges mostly lying near the
        // valley plateaus are dropped, and valleys near the ridge plateaus.
        boolean[] ridgeWalls = features(ridgeMask, frame, o, amp, rel, 1, fine, null).plateau;
        boolean[] valleyWalls = features(valleyMask, frame, o, amp, rel, -1, fine, null).plateau;

        if (o.which != Which.valleys) {
            Features r = features(ridgeMask, frame, o, amp, rel, 1, fine, flankBand(valleyWalls, w, h, reachR));
            result.ridges = r.lines; result.shapes.addAll(r.shapes);
        }
        if (o.which != Which.ridges) {
            Features v = features(valleyMask, frame, o, amp, rel, -1, fine, flankBand(ridgeWalls, w, h, reachR));
            result.valleys = v.lines; result.shapes.addAll(v.shapes);
        }
        return result;
    }

    // Cells within `reach` of any marked cell, or null when no cell is marked.
    private static boolean[] flankBand(boolean[] of, int w, int h, int reach) {
        boolean any = false;
        for (boolean b : of) if (b) { any = true; break; }
        if (!any) return null;
        boolean[] not = new boolean[of.length];
        for (int i = 0; i < of.length; i++) not[i] = !of[i];
        double[] d = DistanceTransform.squaredDistanceToOutside(not, w, h, false);
        double r = reach;
        boolean[] out = new boolean[of.length];
        for (int i = 0; i < of.length; i++) out[i] = d[i] <= r * r;
        return out;
    }

    // Gaussian "pass" with coverage renormalization at the drawing-area rim.
    private static float[] pass(float[] weighted, float[] covered, int w, int h, double sigma) {
        float[] v = BitmapTracer.gaussianBlur(weighted, w, h, sigma);
        if (covered == null) return v;
        float[] c = BitmapTracer.gaussianBlur(covered, w, h, sigma);
        float[] out = new float[w * h];
        // Dividing by blurred coverage undoes the pull toward zero near the mask edge. Cells with
        // almost no coverage (under 1e-4) become 0 rather than dividing by a near-zero weight.
        for (int i = 0; i < w * h; i++) out[i] = c[i] > 1e-4f ? v[i] / c[i] : 0f;
        return out;
    }

    /// The wide local average for the relative gate. For a large sigma the values are
    /// summed into k x k blocks, blurred at that coarse resolution and bilinearly
    /// upsampled; a small sigma falls back to a plain full-resolution pass.
    static float[] widePass(float[] values, float[] covered, int w, int h, double sigma) {
        // The block size is a quarter of sigma, in cells. For example, sigma 80 gives 20 x 20
        // blocks blurred with sigma 4 on the coarse grid. Below sigma 8, k is 1 and the
        // full-resolution path is used.
        int k = java.lang.Math.max(1, (int) java.lang.Math.floor(sigma / 4.0));
        if (k <= 1) {
            float[] v = BitmapTracer.gaussianBlur(values, w, h, sigma);
            if (covered == null) return v;
            float[] c = BitmapTracer.gaussianBlur(covered, w, h, sigma);
            float[] out = new float[w * h];
            for (int i = 0; i < w * h; i++) out[i] = c[i] > 1e-4f ? v[i] / c[i] : 0f;
            return out;
        }
        // Ceiling division, so the last partial block row and column still get a coarse cell.
        int cw = (w + k - 1) / k, ch = (h + k - 1) / k;
        float[] sv = new float[cw * ch];
        float[] sc = new float[cw * ch];
        for (int y = 0; y < ch; y++) {
            for (int x = 0; x < cw; x++) {
                float sum = 0f, cnt = 0f;
                for (int sy = y * k; sy < java.lang.Math.min(h, (y + 1) * k); sy++) {
                    for (int sx = x * k; sx < java.lang.Math.min(w, (x + 1) * k); sx++) {
                        int i = sy * w + sx;
                        float c = covered != null ? covered[i] : 1f;
                        sum += values[i];
                        cnt += c;
                    }
                }
                // The sums are divided by the blurred coverage count below, so a partly covered
                // block is averaged over its covered cells only.
                sv[y * cw + x] = sum;
                sc[y * cw + x] = cnt;
            }
        }
        float[] bv = BitmapTracer.gaussianBlur(sv, cw, ch, sigma / k);
        float[] bc = BitmapTracer.gaussianBlur(sc, cw, ch, sigma / k);
        float[] coarse = new float[cw * ch];
        for (int i = 0; i < cw * ch; i++) coarse[i] = bc[i] > 1e-4f ? bv[i] / bc[i] : 0f;
        float[] out = new float[w * h];
        for (int y = 0; y < h; y++) {
            // Maps a fine cell centre to coarse-grid coordinates, measured between block centres
            // and clamped at the borders so the edge rows and columns reuse the outermost block.
            double fy = java.lang.Math.max(0.0, java.lang.Math.min(ch - 1, (y + 0.5) / k - 0.5));
            int y0 = (int) fy;
            int y1 = java.lang.Math.min(ch - 1, y0 + 1);
            float ty = (float) (fy - y0);
            for (int x = 0; x < w; x++) {
                double fx = java.lang.Math.max(0.0, java.lang.Math.min(cw - 1, (x + 0.5) / k - 0.5));
                int x0 = (int) fx;
                int x1 = java.lang.Math.min(cw - 1, x0 + 1);
                float tx = (float) (fx - x0);
                float a = coarse[y0 * cw + x0] * (1f - tx) + coarse[y0 * cw + x1] * tx;
                float b = coarse[y1 * cw + x0] * (1f - tx) + coarse[y1 * cw + x1] * tx;
                out[y * w + x] = a * (1f - ty) + b * ty;
            }
        }
        return out;
    }

    // Running max (or min) over a square window of radius r, done as a row pass and a
    // column pass. r <= 0 returns the input array itself.
    static double[] extremes(double[] v, int w, int h, int r, boolean wantMax) {
        // The input array itself is returned here, not a copy, so the caller must not modify the
        // result.
        if (r <= 0) return v;
        double[] rows = new double[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double e = v[y * w + x];
                for (int dx = java.lang.Math.max(0, x - r); dx <= java.lang.Math.min(w - 1, x + r); dx++) {
                    double c = v[y * w + dx];
                    if (wantMax ? c > e : c < e) e = c;
                }
                rows[y * w + x] = e;
            }
        }
        double[] out = new double[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double e = rows[y * w + x];
                for (int dy = java.lang.Math.max(0, y - r); dy <= java.lang.Math.min(h - 1, y + r); dy++) {
                    double c = rows[dy * w + x];
                    if (wantMax ? c > e : c < e) e = c;
                }
                out[y * w + x] = e;
            }
        }
        return out;
    }

    // Cheap estimate of how many features the options would find -> (lines, closedShapes).
    public static Count count(HeightMap map, Rect2 rect, double depth, Options options) {
        return count(map, rect, depth, options, 400);
    }

    /// `count` on a coarse grid: the map is downsampled to `maxSide` before tracing.
    public static Count count(HeightMap map, Rect2 rect, double depth, Options options, int maxSide) {
        // The same rect is passed with the smaller map, so cells get coarser but mm lengths and
        // widths keep their meaning.
        Result r = trace(ReliefDetail.downsample(map, maxSide), rect, depth, options);
        return new Count(r.lineCount(), r.shapeCount());
    }

    // ---------- Components -> loops (rasterize + reuse the region tracer) ----------

    record Frame(int width, int height, double cellX, double cellY, double cell, Rect2 rect) {
        // Map a traced point in this rasterized block back to engraving mm (Y flipped).
        Vec2 mm(Vec2 p, int x0, int y0, int ch) {
            // Image rows grow downward while mm Y grows upward, so the row is counted from the
            // bottom of the crop before subtracting from maxY.
            return new Vec2(
                rect.minX() + (double) (x0 + p.x()) * cellX,
                rect.maxY() - (double) (y0 + ch - p.y()) * cellY);
        }
    }

    // 8-connected components of a mask, each with its cell list and bounding box.
    static final class Component {
        int x0, y0, x1, y1;
        final List<Integer> cells = new ArrayList<>();
        Component(int x0, int y0, int x1, int y1) { this.x0 = x0; this.y0 = y0; this.x1 = x1; this.y1 = y1; }
    }

    static List<Component> components(boolean[] mask, int w, int h) {
        boolean[] seen = new boolean[w * h];
        List<Component> out = new ArrayList<>();
        for (int start = 0; start < w * h; start++) {
            if (!mask[start] || seen[start]) continue;
            // The bounding box starts inverted (min at w/h, max at -1) so the first visited cell
            // sets it.
            Component c = new Component(w, h, -1, -1);
            List<Integer> queue = new ArrayList<>();
            queue.add(start); seen[start] = true;
            int head = 0;
            while (head < queue.size()) {
                int i = queue.get(head++);
                int x = i % w, y = i / w;
                c.cells.add(i);
                if (x < c.x0) c.x0 = x;
                if (x > c.x1) c.x1 = x;
                if (y < c.y0) c.y0 = y;
                if (y > c.y1) c.y1 = y;
                for (int dy = -1; dy <= 1; dy++) {
                    int ny = y + dy;
                    if (ny < 0 || ny >= h) continue;
                    for (int dx = -1; dx <= 1; dx++) {
                        if (dx == 0 && dy == 0) continue;
                        int nx = x + dx;
                        if (nx < 0 || nx >= w) continue;
                        int j = ny * w + nx;
                        if (mask[j] && !seen[j]) { seen[j] = true; queue.add(j); }
                    }
                }
            }
            out.add(c);
        }
        return out;
    }

    // The features a mask turns into: traced lines, closed too-fat outlines, and the
    // cells of those too-fat features (used as exclusions for the other family).
    static final class Features {
        final List<List<Vec2>> lines; final List<List<Vec2>> shapes; final boolean[] plateau;
        Features(List<List<Vec2>> lines, List<List<Vec2>> shapes, boolean[] plateau) {
            this.lines = lines; this.shapes = shapes; this.plateau = plateau;
        }
    }

    static Features features(boolean[] mask, Frame frame, Options o, double[] amp, double[] rel,
                             double sign, float[] fine, boolean[] exclude) {
        List<List<Vec2>> lines = new ArrayList<>();
        List<List<Vec2>> shapes = new ArrayList<>();
        boolean[] plateau = new boolean[frame.width() * frame.height()];
        for (Component c : components(mask, frame.width(), frame.height())) {
            // Components of one or two cells are dropped before any other test.
            if (c.cells.size() < 3) continue;
            double spanX = (c.x1 - c.x0 + 1) * frame.cellX(), spanY = (c.y1 - c.y0 + 1) * frame.cellY();
            // Extent is the bounding-box side in mm, not the path length. The negation also drops
            // the component if the span is NaN.
            if (!(java.lang.Math.max(spanX, spanY) >= o.minLength)) continue;

            // Drop a component lying mostly inside `exclude`. Then keep it only if its
            // summed band is positive (in the family's direction) and its summed wide
            // band stays below curvatureRatio times that.
            if (exclude != null) {
                int hits = 0;
                for (int i : c.cells) if (exclude[i]) hits++;
                // The component is dropped only when strictly more than half of its cells are
                // excluded.
                if (hits * 2 > c.cells.size()) continue;
            }
            double curv = 0, flank = 0;
            for (int i : c.cells) { curv += sign * amp[i]; flank += sign * rel[i]; }
            // curv must be positive in the family's direction. The wide-band sum may exceed it by
            // at most a factor of curvatureRatio, which rejects a bump that is only a slope of a
            // larger shape.
            if (!(curv > 0) || !(flank < curvatureRatio * curv)) continue;

            // Crop the component with a 2-cell margin and fill the holes that belong
            // to it.
            int pad = 2;
            // The crop origin can be negative near the map edge. Such cells have no height (see
            // height) and are skipped when writing plateau.
            int cx0 = c.x0 - pad, cy0 = c.y0 - pad;
            int cw = c.x1 - c.x0 + 1 + 2 * pad, ch = c.y1 - c.y0 + 1 + 2 * pad;
            boolean[] crop = new boolean[cw * ch];
            for (int i : c.cells) {
                int x = i % frame.width() - cx0, y = i / frame.width() - cy0;
                crop[y * cw + x] = true;
            }
            fillPlateaus(crop, cw, ch, cx0, cy0, frame, fine, sign);

            // Rasterize, trace, map back, and read the deepest interior distance for the
            // too-fat cutoff.
            float[] bin = new float[cw * ch];
            // Feature cells are written dark (0) on a light (1) background, so the tracer outlines
            // the feature itself.
            for (int i = 0; i < cw * ch; i++) bin[i] = crop[i] ? 0f : 1f;
            GrayImage img = new GrayImage(cw, ch, bin);
            TraceResult tr = BitmapTracer.trace(img, new TraceOptions(0.5, false, 0.7, 1.0, 0.5));

            List<List<Vec2>> mapped = new ArrayList<>();
            for (List<Vec2> loop : tr.loops) {
                if (loop.size() < 3) continue;
                List<Vec2> mm = new ArrayList<>(loop.size());
                for (Vec2 p : loop) mm.add(frame.mm(p, cx0, cy0, ch));
                mapped.add(mm);
            }
            if (mapped.isEmpty()) continue;

            double[] d = DistanceTransform.squaredDistanceToOutside(crop, cw, ch);
            double deepest = 0; boolean any = false;
            for (double x : d) { deepest = any ? java.lang.Math.max(deepest, x) : x; any = true; }
            // deepest is a squared distance in cells. Half a cell is removed because distances are
            // measured from cell centres. For example, deepest 25 gives 5 cells, and (5 - 0.5) *
            // cell is the half width in mm.
            double halfWidth = java.lang.Math.max(0, java.lang.Math.sqrt(deepest) - 0.5) * frame.cell();
            // Allows half a cell of slack, so a feature exactly at the line width still becomes a
            // midline.
            boolean tooFat = halfWidth > o.maxLineWidth / 2 + 0.5 * frame.cell();

            if (tooFat) {
                shapes.addAll(mapped);
                for (int i = 0; i < cw * ch; i++) {
                    if (!crop[i]) continue;
                    int x = cx0 + i % cw, y = cy0 + i / cw;
                    if (x < 0 || y < 0 || x >= frame.width() || y >= frame.height()) continue;
                    plateau[y * frame.width() + x] = true;
                }
            } else {
                DistanceField field = new DistanceField(mapped, frame.cell(), frame.cell() * 0.5, maxFieldCells);
                List<List<Vec2>> axis = field.medialAxis(25, 0.5 * frame.cell());
                // Dead-end stubs shorter than the widest allowed line (and at least
                // three cells) are pruned before chaining.
                double pruneLength = java.lang.Math.max(o.maxLineWidth, 3.0 * frame.cell());
                List<List<Vec2>> chained = chain(axis, frame.cell(), pruneLength);
                // Chained lines are kept from half of minLength, with a floor of two cells,
                // because a midline is shorter than the bounding extent tested above.
                double keep = java.lang.Math.max(o.minLength * 0.5, 2.0 * frame.cell());
                for (List<Vec2> l : chained) if (length(l) >= keep) lines.add(l);
            }
        }
        return new Features(lines, shapes, plateau);
    }

    // Fill the enclosed holes of a feature so it enters the crop as one solid blob.
    // Outside is flood-filled from the crop border first. A hole is filled when its
    // mean height lies on the feature's side of the rim (above it for a ridge, below
    // for a valley, within 0.005) and is closer to the rim's mean than to the outside's.
    static void fillPlateaus(boolean[] crop, int cw, int ch, int x0, int y0, Frame frame, float[] fine, double sign) {
        boolean[] outside = new boolean[cw * ch];
        List<Integer> queue = new ArrayList<>();
        // Every border cell is queued, but only non-feature ones are marked outside; feature cells
        // on the border are skipped in the loop.
        for (int x = 0; x < cw; x++) { queue.add(x); queue.add((ch - 1) * cw + x); }
        for (int y = 0; y < ch; y++) { queue.add(y * cw); queue.add(y * cw + cw - 1); }
        for (int i : queue) if (!crop[i]) outside[i] = true;
        int head = 0;
        while (head < queue.size()) {
            int i = queue.get(head++);
            if (!outside[i]) continue;
            int x = i % cw, y = i / cw;
            int[][] around = {{x - 1, y}, {x + 1, y}, {x, y - 1}, {x, y + 1}};
            for (int[] n : around) {
                int nx = n[0], ny = n[1];
                if (nx < 0 || ny < 0 || nx >= cw || ny >= ch) continue;
                int j = ny * cw + nx;
                if (crop[j] || outside[j]) continue;
                outside[j] = true; queue.add(j);
            }
        }

        List<Integer> rimCells = new ArrayList<>(), outsideCells = new ArrayList<>();
        for (int i = 0; i < cw * ch; i++) {
            if (crop[i]) rimCells.add(i);
            if (outside[i]) outsideCells.add(i);
        }
        Double rimZ = mean(rimCells, cw, x0, y0, frame, fine);
        Double outZ = mean(outsideCells, cw, x0, y0, frame, fine);
        // Without rim or outside heights on the map there is nothing to compare against, and no
        // hole is filled.
        if (rimZ == null || outZ == null) return;

        // Whatever is neither outside nor feature is an enclosed hole. Each hole is gathered with
        // a 4-connected flood.
        boolean[] seen = outside.clone();
        for (int i : rimCells) seen[i] = true;
        for (int start = 0; start < cw * ch; start++) {
            if (seen[start]) continue;
            List<Integer> hole = new ArrayList<>();
            hole.add(start); seen[start] = true;
            int h = 0;
            while (h < hole.size()) {
                int i = hole.get(h++);
                int x = i % cw, y = i / cw;
                int[][] around = {{x - 1, y}, {x + 1, y}, {x, y - 1}, {x, y + 1}};
                for (int[] n : around) {
                    int nx = n[0], ny = n[1];
                    if (nx < 0 || ny < 0 || nx >= cw || ny >= ch) continue;
                    int j = ny * cw + nx;
                    if (seen[j]) continue;
                    seen[j] = true; hole.add(j);
                }
            }
            Double holeZ = mean(hole, cw, x0, y0, frame, fine);
            if (holeZ == null) continue;
            boolean beyondRim = sign > 0 ? holeZ >= rimZ - 0.005 : holeZ <= rimZ + 0.005;
            // Both conditions must hold: the hole lies on the feature's side of the rim (within
            // 0.005), and its height is nearer the rim's mean than the outside's mean.
            if (!beyondRim || !(java.lang.Math.abs(holeZ - rimZ) < java.lang.Math.abs(holeZ - outZ))) continue;
            for (int i : hole) crop[i] = true;
        }
    }

    private static Double height(int i, int cw, int x0, int y0, Frame frame, float[] fine) {
        int x = x0 + i % cw, y = y0 + i / cw;
        // Crop cells past the map edge have no height and are left out of every mean.
        if (x < 0 || y < 0 || x >= frame.width() || y >= frame.height()) return null;
        return (double) fine[y * frame.width() + x];
    }

    private static Double mean(List<Integer> cells, int cw, int x0, int y0, Frame frame, float[] fine) {
        double s = 0; int n = 0;
        for (int i : cells) {
            Double h = height(i, cw, x0, y0, frame, fine);
            if (h != null) { s += h; n++; }
        }
        return n > 0 ? s / n : null;
    }

    static double length(List<Vec2> pts) {
        double s = 0;
        // With zero or one point the loop does not run and the length is 0.
        for (int i = 1; i < java.lang.Math.max(1, pts.size()); i++) s += pts.get(i).distance(pts.get(i - 1));
        return s;
    }

    // A closed ring has its first vertex repeated at the end; prune and join work on
    // open polylines only.
    private static boolean isRing(List<Vec2> l) {
        // Needs at least 4 points and an endpoint gap of at most 1e-9 to count as a closed ring.
        return l.size() >= 4 && l.get(0).distance(l.get(l.size() - 1)) <= 1e-9;
    }

    // Endpoint node (cluster) index for every polyline end.
    private static int[][] nodes(List<List<Vec2>> lines, double joinDistance) {
        List<Vec2> centres = new ArrayList<>();
        int[][] out = new int[lines.size()][2];
        for (int i = 0; i < lines.size(); i++) {
            List<Vec2> l = lines.get(i);
            out[i][0] = node(centres, l.get(0), joinDistance);
            out[i][1] = node(centres, l.get(l.size() - 1), joinDistance);
        }
        return out;
    }

    private static int node(List<Vec2> centres, Vec2 p, double joinDistance) {
        // The first existing centre within joinDistance wins, so clustering depends on line order
        // and centres never move.
        for (int k = 0; k < centres.size(); k++) if (centres.get(k).distance(p) <= joinDistance) return k;
        centres.add(p);
        return centres.size() - 1;
    }

    // Turn medial-axis branches into longer lines: prune short dead-end stubs, then
    // join lines whose ends meet, until nothing more changes.
    static List<List<Vec2>> chain(List<List<Vec2>> branches, double joinDistance, double pruneLength) {
        List<List<Vec2>> lines = new ArrayList<>();
        for (List<Vec2> b : branches) if (b.size() >= 2) lines.add(b);
        if (lines.isEmpty()) return new ArrayList<>();

        // 1. Prune a branch shorter than pruneLength with one free end (degree 1) and
        // the other end at a junction (degree >= 3), one at a time.
        boolean changed = true;
        while (changed) {
            changed = false;
            int[][] ends = nodes(lines, joinDistance);
            Map<Integer, Integer> degree = new HashMap<>();
            for (int i = 0; i < ends.length; i++) {
                // Rings take no part in degree counting, so they are never pruned and never count
                // toward a junction.
                if (isRing(lines.get(i))) continue;
                degree.merge(ends[i][0], 1, Integer::sum);
                degree.merge(ends[i][1], 1, Integer::sum);
            }
            for (int i = 0; i < lines.size(); i++) {
                if (isRing(lines.get(i))) continue;
                if (!(length(lines.get(i)) < pruneLength)) continue;
                int ds = degree.getOrDefault(ends[i][0], 0), de = degree.getOrDefault(ends[i][1], 0);
                if ((ds == 1 && de >= 3) || (de == 1 && ds >= 3)) {
                    // Only one stub is removed per round. Indices and nodes shift after a removal,
                    // so they are recomputed before the next one.
                    lines.remove(i); changed = true; break;
                }
            }
        }

        // 2. Join two different lines that are the only ones ending at a shared node.
        boolean joined = true;
        while (joined) {
            joined = false;
            int[][] ends = nodes(lines, joinDistance);
            // A TreeMap visits nodes in a fixed order, so the same input always joins the same
            // way.
            TreeMap<Integer, List<int[]>> at = new TreeMap<>();
            for (int i = 0; i < ends.length; i++) {
                if (isRing(lines.get(i))) continue;
                // Each entry is tagged 1 when the line's start lies at the node and 0 when its end
                // does. The reversals below use this tag so the shared node ends up at the seam
                // between the two lines.
                at.computeIfAbsent(ends[i][0], k -> new ArrayList<>()).add(new int[]{i, 1});
                at.computeIfAbsent(ends[i][1], k -> new ArrayList<>()).add(new int[]{i, 0});
            }
            for (Map.Entry<Integer, List<int[]>> e : at.entrySet()) {
                List<int[]> list = e.getValue();
                // A node touched by anything but exactly two line ends is a junction or a free end
                // and is not joined. When both ends belong to one line, joining would close it
                // into a ring, so that is skipped too.
                if (list.size() != 2 || list.get(0)[0] == list.get(1)[0]) continue;
                int[] a = list.get(0), b = list.get(1);
                List<Vec2> first = new ArrayList<>(lines.get(a[0]));
                List<Vec2> second = new ArrayList<>(lines.get(b[0]));
                if (a[1] == 1) Collections.reverse(first);
                if (b[1] != 1) Collections.reverse(second);
                List<Vec2> merged = new ArrayList<>(first);
                // The second line's first point sits at the shared node, so it is dropped rather
                // than duplicated.
                merged.addAll(second.subList(1, second.size()));
                int lo = java.lang.Math.min(a[0], b[0]), hi = java.lang.Math.max(a[0], b[0]);
                // The higher index is removed first so the lower index stays valid. The merged
                // line then takes the lower slot.
                lines.remove(hi); lines.remove(lo);
                lines.add(lo, merged); joined = true;
                break;
            }
        }
        return lines;
    }

}
