package com.evmevik.burin.core.relief;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.GrayImage;
import com.evmevik.burin.core.PNGCodec;
import com.evmevik.burin.core.Vec3;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * heightmap :
 * Un champ de hauteur est une grille de valeurs de gris.
 * **Caractéristique :**
 *  - Taille x/y ( grille de pixel )
 *  - Valeurs de gris, rangées ligne par ligne
 *      - l'emplacement se trouve à `x = idx % largeur` et `y = idx / largeur`
 *  - Masque optionnel : les cellules qui font partie de la surface
 * ### Leurs sources
 *  - Une simple image en niveaux de gris.
 *  - Un modèle 3D, vu du dessus, en gardant la face la plus haute.
 *  - Une carte enregistrée en PNG.
 */
public final class HeightMap   {

    /** Raised when a model or stored height map can't be read, or has nothing to carve. */
    public static final class ImportError extends RuntimeException {
        public enum Kind { unreadable, empty }

        public final Kind kind;
        public final String why;

        private ImportError(Kind kind, String why) {
            super(
                kind == Kind.unreadable
                    ? "The 3D model couldn't be read: " + why
                    : "The 3D model has no surface to carve."
            );
            this.kind = kind;
            this.why = why;
        }

        public static ImportError unreadable(String why) { return new ImportError(Kind.unreadable, why); }
        public static ImportError empty() { return new ImportError(Kind.empty, null); }

        public String errorDescription() { return getMessage(); }
    }

    /* ── Which way is "up" when imported ───────────────────────────── */

    /** How a 3D model is turned before being flattened into a height map. */
    public enum Orientation {
        /** The model as stored, +Z up. */
        top,
        /** Turned over, −Z up. */
        bottom,
        /** −Y up. */
        front,
        /** +Y up. */
        back,
        /** −X up. */
        left,
        /** +X up. */
        right;

        public final String rawValue = name();

        public static Orientation fromRawValue(String raw) {
            for (Orientation o : values()) {
                if (o.rawValue.equals(raw)) return o;
            }
            return null;
        }

        public String label() {
            switch (this) {
                case top: return "Top (+Z up)";
                case bottom: return "Bottom (−Z up)";
                case front: return "Front (−Y up)";
                case back: return "Back (+Y up)";
                case left: return "Left (−X up)";
                default: return "Right (+X up)";
            }
        }

        /** Map a stored point into view space, where the third component is height. */
        float[] view(float x, float y, float z) {
            switch (this) {
                case top:    return new float[]{  x, y,  z };
                case bottom: return new float[]{ -x, y, -z };
                case front:  return new float[]{  x, z, -y };
                case back:   return new float[]{ -x, z,  y };
                case left:   return new float[]{ -y, z, -x };
                default:     return new float[]{  y, z,  x }; // right
            }
        }
    }

    /** Pull an STL's triangles out as x,y,z floats (nine per triangle).
     *  <p>The file is read as binary when its length matches the stored triangle
     *      count, and as ASCII ("vertex x y z" lines) otherwise. */
    public static float[] stlTriangles(byte[] data) {
        if (data.length < 84) throw ImportError.unreadable("the file is too short to be an STL");

        // Binary layout: 80-byte header, then a 4-byte little-endian count, then
        // count × 50 bytes; that count against the file length settles it.
        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        long count = bb.getInt(80) & 0xFFFFFFFFL;
        if (84 + count * 50L == data.length) {
            int n = (int) count;
            float[] pts = new float[n * 9];
            int k = 0;
            for (int t = 0; t < n; t++) {
                int base = 84 + t * 50 + 12; // skip the 12-byte normal
                for (int v = 0; v < 3; v++) {
                    int o = base + v * 12;
                    pts[k++] = bb.getFloat(o);
                    pts[k++] = bb.getFloat(o + 4);
                    pts[k++] = bb.getFloat(o + 8);
                }
            }
            return pts;
        }

        // Otherwise it's ASCII: read its "vertex x y z" lines. A vertex with an
        // unreadable number drops its whole triangle, so later ones keep their vertices.
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (!text.contains("vertex")) throw ImportError.unreadable("it has no triangles, binary or text, so it isn't an STL model");

        float[] pts = new float[64];
        int k = 0;
        int skip = 0;
        for (String line : text.split("\r\n|\r|\n")) {
            String[] raw = line.split("[ \t]+");
            List<String> parts = new ArrayList<>();
            for (String r : raw) if (!r.isEmpty()) parts.add(r);
            if (parts.size() != 4 || !parts.get(0).equals("vertex")) continue;
            if (skip > 0) { skip--; continue; }
            Float x = swiftFloat(parts.get(1));
            Float y = swiftFloat(parts.get(2));
            Float z = swiftFloat(parts.get(3));
            if (x == null || y == null || z == null) { skip = 2 - k % 9 / 3; k -= k % 9; continue; }
            if (k + 3 > pts.length) pts = Arrays.copyOf(pts, pts.length * 2);
            pts[k++] = x; pts[k++] = y; pts[k++] = z;
        }
        int count3 = k / 3;
        if (count3 < 3) throw ImportError.empty();
        return Arrays.copyOf(pts, (count3 - count3 % 3) * 3);
    }

    /** Parse a number token, or null when it isn't one. */
    static Float swiftFloat(String s) {
        if (!s.matches("(?i)[+-]?(\\d+\\.?\\d*(e[+-]?\\d+)?|\\.\\d+(e[+-]?\\d+)?"
                + "|0x(\\p{XDigit}+\\.?\\p{XDigit}*|\\.\\p{XDigit}+)p[+-]?\\d+|inf|infinity|nan)")) return null;
        try {
            String t = s.toLowerCase(Locale.ROOT);
            return Float.parseFloat(t.replace("infinity", "Infinity").replace("inf", "Infinity")
                .replace("nan", "NaN"));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public record STLModel(HeightMap map, Vec3 size) {}

    /** Build a height map from an STL file's raw bytes, seen from the top, at the
     *      default resolution. */
    public static STLModel fromSTL(byte[] data) {
        return fromSTL(data, Orientation.top, 1000);
    }

    /** Build a height map from an STL file's raw bytes, turned by ``orientation``,
     *      with the longer side spanning ``resolution`` cells. */
    public static STLModel fromSTL(byte[] data, Orientation orientation, int resolution) {
        return fromTriangles(stlTriangles(data), orientation, resolution);
    }

    /** Build a height map straight from model-space triangles (nine floats per
     *      triangle), seen from the top, at the default resolution. */
    public static STLModel fromTriangles(float[] pts) {
        return fromTriangles(pts, Orientation.top, 1000);
    }

    /** Build a height map from any model the given ``ModelFormat`` reads. */
    public static STLModel fromModel(byte[] data, ModelFormat format,
                                     Orientation orientation, int resolution) {
        return fromTriangles(format.triangles(data), orientation, resolution);
    }

    public static STLModel fromModel(byte[] data, ModelFormat format) {
        return fromModel(data, format, Orientation.top, 1000);
    }

    public static STLModel fromTriangles(float[] raw, Orientation orientation,
                                         int resolution) {
        int triangles = raw.length / 9;
        float[] pts = new float[triangles * 9];
        int n = 0;
        for (int t = 0; t < triangles; t++) {
            boolean finite = true;
            for (int k = 0; k < 9; k++) {
                if (!Float.isFinite(raw[t * 9 + k])) { finite = false; break; }
            }
            if (!finite) continue;
            for (int v = 0; v < 3; v++) {
                int i = t * 9 + v * 3;
                float[] q = orientation.view(raw[i], raw[i + 1], raw[i + 2]);
                pts[n * 3] = q[0]; pts[n * 3 + 1] = q[1]; pts[n * 3 + 2] = q[2];
                n++;
            }
        }
        if (n < 3) throw ImportError.empty();

        // Bounding box across every vertex, turned and all.
        float lo0 = Float.POSITIVE_INFINITY, lo1 = lo0, lo2 = lo0;
        float hi0 = Float.NEGATIVE_INFINITY, hi1 = hi0, hi2 = hi0;
        for (int i = 0; i < n; i++) {
            lo0 = swiftMin(lo0, pts[i * 3]); hi0 = swiftMax(hi0, pts[i * 3]);
            lo1 = swiftMin(lo1, pts[i * 3 + 1]); hi1 = swiftMax(hi1, pts[i * 3 + 1]);
            lo2 = swiftMin(lo2, pts[i * 3 + 2]); hi2 = swiftMax(hi2, pts[i * 3 + 2]);
        }
        float sx = hi0 - lo0, sy = hi1 - lo1, sz = hi2 - lo2;
        if (!(sx > 0) || !(sy > 0)) throw ImportError.empty();

        // Square cells; the model's longer side spans ``resolution`` of them.
        float cell = swiftMax(sx, sy) / resolution;
        int w = Math.max(2, (int) Math.ceil(sx / cell));
        int h = Math.max(2, (int) Math.ceil(sy / cell));
        float[] heights = new float[w * h];
        Arrays.fill(heights, Float.NEGATIVE_INFINITY);

        for (int t = 0; t < n - 2; t += 3) {
            int ia = t * 3, ib = (t + 1) * 3, ic = (t + 2) * 3;
            float ax = (pts[ia] - lo0) / cell,     ay = (hi1 - pts[ia + 1]) / cell;
            float bx = (pts[ib] - lo0) / cell,     by = (hi1 - pts[ib + 1]) / cell;
            float qx = (pts[ic] - lo0) / cell,     qy = (hi1 - pts[ic + 1]) / cell;
            float az = pts[ia + 2], bz = pts[ib + 2], cz = pts[ic + 2];

            float det = (by - qy) * (ax - qx) + (qx - bx) * (ay - qy);
            if (!(Math.abs(det) > 1e-12)) continue; // edge-on: covers no pixel centre

            int x0 = Math.max(0, (int) Math.floor(swiftMin(swiftMin(ax, bx), qx)));
            int x1 = Math.min(w - 1, (int) Math.ceil(swiftMax(swiftMax(ax, bx), qx)));
            int y0 = Math.max(0, (int) Math.floor(swiftMin(swiftMin(ay, by), qy)));
            int y1 = Math.min(h - 1, (int) Math.ceil(swiftMax(swiftMax(ay, by), qy)));
            if (x0 > x1 || y0 > y1) continue;

            for (int y = y0; y <= y1; y++) {
                float py = y + 0.5f;
                for (int x = x0; x <= x1; x++) {
                    float px = x + 0.5f;
                    float l1 = ((by - qy) * (px - qx) + (qx - bx) * (py - qy)) / det;
                    float l2 = ((qy - ay) * (px - qx) + (ax - qx) * (py - qy)) / det;
                    float l3 = 1 - l1 - l2;
                    if (!(l1 >= -1e-4f && l2 >= -1e-4f && l3 >= -1e-4f)) continue; // outside
                    float z = l1 * az + l2 * bz + l3 * cz;
                    if (z > heights[y * w + x]) heights[y * w + x] = z;
                }
            }
        }

        boolean any = false;
        for (float v : heights) if (v > Float.NEGATIVE_INFINITY) { any = true; break; }
        if (!any) throw ImportError.empty();

        float span = swiftMax(sz, 1e-6f);
        float[] values = new float[w * h];
        boolean[] mask = new boolean[w * h];
        boolean allCovered = true;
        for (int i = 0; i < values.length; i++) {
            float v = heights[i];
            boolean covered = v != Float.NEGATIVE_INFINITY;
            values[i] = covered ? swiftMin(1, swiftMax(0, (v - lo2) / span)) : 0;
            mask[i] = covered;
            if (!covered) allCovered = false;
        }
        return new STLModel(
            new HeightMap(w, h, values, allCovered ? null : mask),
            new Vec3(sx, sy, sz)
        );
    }

    static float swiftMin(float x, float y) { return y < x ? y : x; }
    static float swiftMax(float x, float y) { return y > x ? y : x; }

    public final int width;
    public final int height;
    /** Row-major, index ``y * width + x``. */
    public float[] values;

    /** Optional coverage footprint, row-major: ``true`` = cell is surface.
     *      ``null`` means every cell is surface. */
    public boolean[] mask;

    /** Wrap an existing grid of heights with no footprint — every cell a surface. */
    public HeightMap(int width, int height, float[] values) {
        this(width, height, values, null);
    }

    public HeightMap(int width, int height, float[] values, boolean[] mask) {
        if (values.length != width * height) {
            throw new IllegalArgumentException("value count must be width × height");
        }
        if (mask != null && mask.length != width * height) {
            throw new IllegalArgumentException("mask count must be width × height");
        }
        this.width = width;
        this.height = height;
        this.values = values;
        this.mask = mask;
    }

    /** Decode a 16-bit grayscale PNG into a height map, values scaled to 0...1.
     *      Throws ``ImportError`` when the data can't be decoded. */
    public HeightMap(byte[] pngData) {
        this(decodedPNG(pngData));
    }

    /** Field-wise copy, the delegation target of the PNG constructor. */
    private HeightMap(HeightMap other) {
        this(other.width, other.height, other.values, other.mask);
    }

    /** Decode the png, throw an error if damaged. */
    private static HeightMap decodedPNG(byte[] data) {
        PNGCodec.Image img = PNGCodec.decode(data);
        if (img == null) throw ImportError.unreadable("the stored height map is damaged");
        float[] v = new float[img.gray16().length];
        for (int i = 0; i < v.length; i++) v[i] = img.gray16()[i] / 65535f;
        return new HeightMap(img.width(), img.height(), v);
    }

    /** Decode a stored height-map PNG plus an optional footprint PNG. A footprint
     *      that doesn't decode or doesn't match the map's size is ignored. */
    public static HeightMap fromPNG(byte[] heights, byte[] mask) {
        HeightMap m = new HeightMap(heights);
        if (mask == null) {
            return m;
        }
        PNGCodec.Image img = PNGCodec.decode(mask);
        if (img == null || img.width() != m.width || img.height() != m.height) {
            return m;
        }
        boolean[] covered = new boolean[m.values.length];
        boolean all = true;
        for (int i = 0; i < covered.length; i++) {
            covered[i] = img.gray16()[i] >= 128 * 257; // at least half of full scale
            if (!covered[i]) all = false;
        }
        m.mask = all ? null : covered;
        return m;
    }

    public HeightMap copy() {
        return new HeightMap(
            width, height, values.clone(), mask == null ? null : mask.clone()
        );
    }

    /** Whether a cell is part of the surface. With no footprint every cell is. */
    public boolean isCovered(int x, int y) {
        return mask == null || mask[y * width + x];
    }

    /** Fraction of cells that are surface (1.0 with no footprint). */
    public double coveredFraction() {
        if (mask == null || mask.length == 0) return 1;
        int n = 0;
        for (boolean b : mask) if (b) n++;
        return n / (double) mask.length;
    }

    /** Inclusive cell bounds ``{x0, y0, x1, y1}`` of the covered area, or
     *      ``null`` when nothing is covered. */
    public record CellBounds(int x0, int y0, int x1, int y1) {}

    public CellBounds coveredBounds() {
        if (mask == null) return new CellBounds(0, 0, width - 1, height - 1);
        int x0 = width, y0 = height, x1 = -1, y1 = -1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int x = 0; x < width; x++) {
                if (mask[row + x]) {
                    if (x < x0) x0 = x;
                    if (x > x1) x1 = x;
                    if (y < y0) y0 = y;
                    if (y > y1) y1 = y;
                }
            }
        }
        return x1 >= 0 ? new CellBounds(x0, y0, x1, y1) : null;
    }

    /** One connected shape of a footprint, trimmed to its own bounds, with its
     *      offset in the full map. */
    public record Piece(HeightMap map, int x0, int y0) {}

    /** Split the footprint into its 4-connected shapes, largest first. Pieces under
     *      ``minFraction`` of the covered area are dropped, except the largest.
     *      Returns ``null`` without a footprint or when nothing is covered. */
    public List<Piece> footprintPieces(double minFraction) {
        if (mask == null) return null;
        int n = width * height;
        int[] label = new int[n];
        Arrays.fill(label, -1);
        List<int[]> boxes = new ArrayList<>(); // {x0, y0, x1, y1, area}
        int[] queue = new int[n];
        int covered = 0;
        for (int start = 0; start < n; start++) {
            if (!mask[start] || label[start] >= 0) continue;
            int id = boxes.size();
            int[] box = new int[]{width, height, -1, -1, 0};
            int head = 0, tail = 0;
            queue[tail++] = start;
            label[start] = id;
            while (head < tail) {
                int i = queue[head++];
                int x = i % width, y = i / width;
                box[4]++;
                if (x < box[0]) box[0] = x; if (x > box[2]) box[2] = x;
                if (y < box[1]) box[1] = y; if (y > box[3]) box[3] = y;
                if (x > 0 && mask[i - 1] && label[i - 1] < 0) { label[i - 1] = id; queue[tail++] = i - 1; }
                if (x + 1 < width && mask[i + 1] && label[i + 1] < 0) { label[i + 1] = id; queue[tail++] = i + 1; }
                if (y > 0 && mask[i - width] && label[i - width] < 0) { label[i - width] = id; queue[tail++] = i - width; }
                if (y + 1 < height && mask[i + width] && label[i + width] < 0) { label[i + width] = id; queue[tail++] = i + width; }
            }
            covered += box[4];
            boxes.add(box);
        }
        if (covered == 0) return null;

        // Largest first, so the biggest shape is always kept.
        List<Integer> order = new ArrayList<>();
        for (int k = 0; k < boxes.size(); k++) order.add(k);
        order.sort((p, q) -> Integer.compare(boxes.get(q)[4], boxes.get(p)[4]));

        List<Piece> out = new ArrayList<>();
        for (int k : order) {
            int[] b = boxes.get(k);
            if (!out.isEmpty() && b[4] < covered * minFraction) break;
            int w = b[2] - b[0] + 1, h = b[3] - b[1] + 1;
            float[] v = new float[w * h];
            boolean[] m = new boolean[w * h];
            boolean anyFalse = false;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int src = (y + b[1]) * width + (x + b[0]);
                    if (label[src] == k) {
                        m[y * w + x] = true;
                        v[y * w + x] = values[src];
                    } else {
                        anyFalse = true;
                    }
                }
            }
            out.add(new Piece(
                new HeightMap(w, h, v, anyFalse ? m : null), b[0], b[1]
            ));
        }
        return out;
    }

    /** With the default speck threshold. */
    public List<Piece> footprintPieces() {
        return footprintPieces(0.002);
    }

    /** The rectangle ``[x0...x1] × [y0...y1]`` (inclusive cell bounds) as its own map. */
    public HeightMap cropped(int x0, int y0, int x1, int y1) {
        int w = x1 - x0 + 1, h = y1 - y0 + 1;
        float[] v = new float[w * h];
        boolean[] m = mask == null ? null : new boolean[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                v[y * w + x] = values[(y + y0) * width + (x + x0)];
                if (m != null) m[y * w + x] = mask[(y + y0) * width + (x + x0)];
            }
        }
        return new HeightMap(w, h, v, m);
    }

    /** The footprint as an 8-bit grayscale PNG on the map's own grid, or ``null``
     *      without a footprint or for an empty map. */
    public byte[] maskPNGData() {
        if (mask == null || width <= 0 || height <= 0) return null;
        byte[] px = new byte[mask.length];
        for (int i = 0; i < px.length; i++) px[i] = mask[i] ? (byte) 0xFF : 0;
        return PNGCodec.encodeGray8(width, height, px);
    }

    /** Cells above the image's lowest value plus this much count as drawn. */
    private static final float footprintBackground = 2f / 255f;

    /** The footprint of a grey map: cells above its lowest value plus ``background``.
     *      Returns ``null`` when less than 1% or more than 99% of cells are background. */
    public static boolean[] footprintMask(GrayImage img, float background) {
        float[] px = img.pixels;
        if (px.length == 0) return null;
        float lo = px[0];
        for (float v : px) if (v < lo) lo = v;
        float level = lo + background;
        boolean[] mask = new boolean[px.length];
        int uncovered = 0;
        for (int i = 0; i < px.length; i++) {
            mask[i] = px[i] > level;
            if (!mask[i]) uncovered++;
        }
        double share = (double) uncovered / px.length;
        if (share < 0.01 || share > 0.99) return null;
        return mask;
    }

    public static boolean[] footprintMask(GrayImage img) {
        return footprintMask(img, footprintBackground);
    }

    /** Lowest and highest covered height, or ``null`` when nothing is covered. */
    public record Range(double lo, double hi) {}

    public Range heightRange() {
        float lo = Float.POSITIVE_INFINITY, hi = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < values.length; i++) {
            if (mask == null || mask[i]) {
                lo = Math.min(lo, values[i]);
                hi = Math.max(hi, values[i]);
            }
        }
        return lo <= hi ? new Range(lo, hi) : null;
    }

    /** Stretch the covered heights across the whole 0...1 range; uncovered cells
     *      become 0. A flat or already full-range map is returned as is. */
    public HeightMap fittedToFullRange() {
        Range r = heightRange();
        if (r == null || r.hi() - r.lo() <= 1e-6f
                || (r.lo() == 0 && r.hi() == 1)) {
            return this;
        }
        float scale = 1 / (float) (r.hi() - r.lo());
        float[] v = new float[values.length];
        for (int i = 0; i < v.length; i++) {
            v[i] = mask != null && !mask[i]
                ? 0
                : Math.min(1, Math.max(0, (values[i] - (float) r.lo()) * scale));
        }
        return new HeightMap(width, height, v, mask);
    }

    /** Bilinear height at continuous grid coordinates, clamped to the edge. */
    public float sample(double x, double y) {
        double fx = Math.min(width - 1, Math.max(0, x));
        double fy = Math.min(height - 1, Math.max(0, y));
        int x0 = (int) fx, y0 = (int) fy;
        int x1 = Math.min(width - 1, x0 + 1), y1 = Math.min(height - 1, y0 + 1);
        float tx = (float) (fx - x0), ty = (float) (fy - y0);
        float a = values[y0 * width + x0] * (1 - tx) + values[y0 * width + x1] * tx;
        float b = values[y1 * width + x0] * (1 - tx) + values[y1 * width + x1] * tx;
        return a * (1 - ty) + b * ty;
    }

    /** Heights straight from a grey image, optionally inverted, with no footprint. */
    public static HeightMap fromImage(GrayImage img, boolean invert) {
        float[] v = new float[img.pixels.length];
        for (int i = 0; i < v.length; i++) {
            v[i] = invert ? 1 - img.pixels[i] : img.pixels[i];
        }
        return new HeightMap(img.width, img.height, v);
    }

    public static HeightMap fromImage(GrayImage img) {
        return fromImage(img, false);
    }

    /** Heights from a grey image; with ``leaveOutBackground`` the footprint is
     *      taken from the resulting heights. */
    public static HeightMap fromImage(GrayImage img, boolean invert, boolean leaveOutBackground) {
        HeightMap map = fromImage(img, invert);
        if (leaveOutBackground) {
            map.mask = footprintMask(new GrayImage(img.width, img.height, map.values));
        }
        return map;
    }

    /** Heights from a grey image with a given footprint; one of the wrong size is ignored. */
    public static HeightMap fromImage(GrayImage img, boolean invert, boolean[] mask) {
        HeightMap m = fromImage(img, invert);
        m.mask = mask != null && mask.length == img.pixels.length ? mask : null;
        return m;
    }

    /** The map as a 16-bit grayscale PNG, or ``null`` for an empty map. */
    public byte[] pngData() {
        if (width <= 0 || height <= 0) return null;
        int[] words = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            words[i] = (int) CFormat.rounded(Math.min(1, Math.max(0, values[i])) * 65535);
        }
        return PNGCodec.encodeGray16(width, height, words);
    }

    /** A shaded preview of the surface, lit from the upper left. */
    public GrayImage shaded(double depthPerCell) {
        double lx = -0.5, ly = 0.5, lz = 0.7;
        double ln = Math.sqrt(lx * lx + ly * ly + lz * lz);
        float[] px = new float[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double dx = (heightAt(x + 1, y, depthPerCell)
                    - heightAt(x - 1, y, depthPerCell)) / 2.0;
                double dy = (heightAt(x, y - 1, depthPerCell)
                    - heightAt(x, y + 1, depthPerCell)) / 2.0;
                double nx = -dx, ny = -dy, nz = 1.0;
                double nn = Math.sqrt(nx * nx + ny * ny + nz * nz);
                double lambert = Math.max(0, (nx * lx + ny * ly + nz * lz) / (nn * ln));
                // A quarter ambient, the lit slope, and a fifth of the height itself.
                px[y * width + x] = (float) (0.25 + 0.55 * lambert + 0.2 * values[y * width + x]);
            }
        }
        return new GrayImage(width, height, px);
    }

    private double heightAt(int cx, int cy, double depthPerCell) {
        return values[Math.min(height - 1, Math.max(0, cy)) * width +
            Math.min(width - 1, Math.max(0, cx))] * depthPerCell;
    }

    /** A copy keeping only the covered cells ``keep`` accepts; heights are shared. */
    public HeightMap trimmed(CellTest keep) {
        boolean[] m = mask != null ? mask.clone() : filledMask();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (m[y * width + x] && !keep.keep(x, y)) m[y * width + x] = false;
            }
        }
        return new HeightMap(width, height, values, m);
    }

    /** Cell-coordinate filter accepted by ``trimmed``.  */
    @FunctionalInterface
    public interface CellTest {
        boolean keep(int x, int y);
    }

    /** An all-covered footprint. */
    private boolean[] filledMask() {
        boolean[] m = new boolean[width * height];
        Arrays.fill(m, true);
        return m;
    }

    /** Open the footprint: erode by ``radius`` and re-grow the same amount.
     *      With ``keepArea``, removed regions larger than that many cells are restored. */
    public HeightMap openedFootprint(int radius, Integer keepArea) {
        if (radius <= 0) return this;
        boolean[] original = mask != null ? mask : filledMask();

        // Erode: a cell survives when it lies farther than radius from the outside.
        double[] inside = DistanceTransform.squaredDistanceToOutside(original, width, height, true);
        double r2 = radius * radius;
        boolean[] notEroded = new boolean[inside.length];
        for (int i = 0; i < inside.length; i++) notEroded[i] = !(inside[i] > r2);
        double[] grown = DistanceTransform.squaredDistanceToOutside(notEroded, width, height, false);

        boolean[] m = original.clone();
        for (int i = 0; i < m.length; i++) {
            if (m[i]) m[i] = grown[i] <= r2;
        }

        if (keepArea != null) {
            boolean[] seen = new boolean[m.length];
            int[] run = new int[m.length];
            for (int start = 0; start < m.length; start++) {
                if (!original[start] || m[start] || seen[start]) continue;
                int count = 0;
                run[count++] = start;
                seen[start] = true;
                int head = 0;
                while (head < count) {
                    int i = run[head++];
                    int x = i % width, y = i / width;
                    int[][] next = new int[][]{
                        {x - 1, y}, {x + 1, y}, {x, y - 1}, {x, y + 1}
                    };
                    for (int[] n : next) {
                        int nx = n[0], ny = n[1];
                        if (nx < 0 || ny < 0 || nx >= width || ny >= height) continue;
                        int j = ny * width + nx;
                        if (!original[j] || m[j] || seen[j]) continue;
                        seen[j] = true;
                        run[count++] = j;
                    }
                }
                if (count > keepArea) {
                    for (int k = 0; k < count; k++) m[run[k]] = true;
                }
            }
        }

        return new HeightMap(width, height, values, m);
    }

    public HeightMap openedFootprint(int radius) {
        return openedFootprint(radius, null);
    }

    /** Drop the pieces under ``minFraction`` of the footprint; the largest piece
     *      always stays. */
    public HeightMap withoutSpecks(double minFraction) {
        if (mask == null) return this;
        List<Piece> pieces = footprintPieces(minFraction);
        if (pieces == null) return this;
        boolean[] m = new boolean[width * height];
        for (Piece p : pieces) {
            for (int y = 0; y < p.map().height; y++) {
                for (int x = 0; x < p.map().width; x++) {
                    if (p.map().isCovered(x, y)) {
                        m[(y + p.y0()) * width + (x + p.x0())] = true;
                    }
                }
            }
        }
        return new HeightMap(width, height, values, m);
    }

    /** With the default speck threshold. */
    public HeightMap withoutSpecks() {
        return withoutSpecks(0.002);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HeightMap m)) return false;
        return width == m.width && height == m.height
            && Arrays.equals(values, m.values) && Arrays.equals(mask, m.mask);
    }

    @Override
    public int hashCode() {
        int h = 31 * width + height;
        h = 31 * h + Arrays.hashCode(values);
        h = 31 * h + Arrays.hashCode(mask);
        return h;
    }
}
