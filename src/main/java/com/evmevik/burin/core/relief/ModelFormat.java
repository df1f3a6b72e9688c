/*
 * Reads STL, OBJ and 3MF model bytes into one flat float array of triangles, nine floats (three x,
 * y, z corners) per triangle. `detect` picks the format from a file name's extension or, failing
 * that, from the shape of the bytes, and `triangles` sends the data to the matching reader:
 * binary-STL size checks then `HeightMap.stlTriangles`, `OBJReader`, or the nested `ThreeMF`
 * reader. `ThreeMF` unzips the package, finds its model part, parses objects and build items with
 * a streaming XML reader, then walks each build item through its components, composing transforms
 * and scaling to millimetres. `maxTriangles` bounds the work at each stage, and unreadable input
 * surfaces as `HeightMap.ImportError`.
 */
package com.evmevik.burin.core.relief;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/** The 3D model files a relief can be made from, each read to triangles (nine floats each). */
public enum ModelFormat {
    stl("stl", "STL"),
    obj("obj", "OBJ"),
    threeMF("3mf", "3MF");

    /**
     * The lowercase extension; `detect` compares it with a lowercased file extension, so it must
     * stay lowercase to match.
     */
    public final String rawValue;
    private final String label;

    ModelFormat(String rawValue, String label) {
        this.rawValue = rawValue;
        this.label = label;
    }

    /** More triangles than this are refused rather than read. */
    static final int maxTriangles = 20_000_000;

    public String fileExtension() { return rawValue; }

    public String label() { return label; }

    /** Whether the file states its own units (3MF does; STL and OBJ are bare numbers). Formats
     *  that carry them are read into millimetres. */
    public boolean carriesUnits() { return this == threeMF; }

    public static List<String> allExtensions() {
        List<String> out = new ArrayList<>();
        for (ModelFormat f : values()) out.add(f.rawValue);
        return out;
    }

    /** The triangles of a model in this format; throws {@link HeightMap.ImportError} when it
     *  can't be read. */
    public float[] triangles(byte[] data) {
        return switch (this) {
            case stl -> {
                if (data.length >= 84) {
                    // A binary STL is an 80-byte header, a little-endian unsigned 32-bit count,
                    // then 50 bytes per triangle: a count of 2 means exactly 84 + 100 = 184 bytes.
                    // The limit is only enforced when the length agrees, so an ASCII STL whose
                    // bytes 80 to 83 happen to read as a large number is not refused here.
                    long count = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(80) & 0xFFFFFFFFL;
                    if (84 + count * 50L == data.length && count > maxTriangles) throw tooMany((int) Math.min(count, Integer.MAX_VALUE), maxTriangles);
                }
                yield HeightMap.stlTriangles(data);
            }
            case obj -> OBJReader.triangles(data, maxTriangles);
            case threeMF -> ThreeMF.triangles(data);
        };
    }

    /** The error for a model with more triangles than can be carved. */
    public static HeightMap.ImportError tooMany(int count, int limit) {
        // A count above the limit is reported as "over" the limit rather than as itself, so
        // callers may pass any number past it, as the 3MF reader does with limit + 1.
        return HeightMap.ImportError.unreadable("it has " + (count > limit ? "over " + limit : count)
                + " triangles, more than can be carved. Simplify the mesh and try again");
    }

    /** The format named by a file's extension, or null. */
    public static ModelFormat detect(Path url) {
        // `getFileName` gives null for a root path, which names no format.
        Path name = url.getFileName();
        if (name == null) return null;
        String n = name.toString();
        int dot = n.lastIndexOf('.');
        if (dot < 0) return null;
        // The text after the last dot, so "part.v2.OBJ" gives "obj"; a name ending in a dot gives
        // an empty extension that matches nothing.
        String ext = n.substring(dot + 1).toLowerCase(Locale.ROOT);
        for (ModelFormat f : values()) if (f.rawValue.equals(ext)) return f;
        return null;
    }

    /** The format of a file's content: its name's extension when it names one, else what the
     *  bytes look like. Null when they look like none of the formats. */
    public static ModelFormat detect(byte[] data, String name) {
        // A recognised extension wins over anything the bytes suggest.
        if (name != null && !name.isEmpty()) {
            ModelFormat byName = detect(Path.of(name));
            if (byName != null) return byName;
        }
        // The ZIP local-file-header signature; 3MF is a ZIP package, so any ZIP archive is taken
        // as 3MF here.
        if (data.length >= 4 && data[0] == 'P' && data[1] == 'K' && data[2] == 3 && data[3] == 4) return threeMF;
        if (data.length >= 84) {
            long count = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(80) & 0xFFFFFFFFL;
            // The exact-size test comes before the ASCII test because binary STL headers may
            // themselves begin with "solid".
            if (84 + count * 50L == data.length) return stl;
        }
        // ISO-8859-1 maps every byte to one character, so any binary data becomes a string; only
        // the first 4096 bytes are examined.
        String head = new String(data, 0, Math.min(data.length, 4096), StandardCharsets.ISO_8859_1);
        String lead = head.stripLeading().toLowerCase(Locale.ROOT);
        // "solid" alone is not enough; the head must also show "facet" or "endsolid".
        if (lead.startsWith("solid") && (head.contains("facet") || head.contains("endsolid"))) return stl;
        // OBJ: a vertex record near the top (faces may come much later).
        for (String line : head.split("\r?\n")) {
            String t = line.stripLeading();
            // "v" followed by a space or tab, so normal ("vn") and texture ("vt") records do not
            // count.
            if (t.startsWith("v ") || t.startsWith("v\t")) return obj;
        }
        return null;
    }

    /** The 3MF reader: the package's model part, its mesh objects and the build items that
     *  place them, scaled to millimetres. */
    static final class ThreeMF {
        private ThreeMF() {}

        /**
         * Used both for build items and for components inside an object; a null transform means
         * none is applied.
         */
        record Component(String objectID, double[] transform) {}

        /**
         * A mesh object with growable vertex and triangle arrays and their used counts; `placing`
         * marks it while its components are being walked.
         */
        static final class Object {
            float[] vertices = new float[0];
            int vertexCount;
            int[] triangles = new int[0];
            int triangleCount;
            final List<Component> components = new ArrayList<>();
            boolean placing;
        }

        static float[] triangles(byte[] data) {
            byte[] model = modelPart(data);
            if (model == null) throw HeightMap.ImportError.unreadable("it has no 3D model part, so it isn't a 3MF package");
            Map<String, Object> objects = new HashMap<>();
            List<Component> build = new ArrayList<>();
            double scale;
            try {
                scale = parse(model, objects, build);
            } catch (XMLStreamException | RuntimeException e) {
                if (e instanceof HeightMap.ImportError ie) throw ie;
                throw HeightMap.ImportError.unreadable("its 3D model part is damaged");
            }
            if (build.isEmpty()) {
                // Without build items every mesh object is taken as it stands.
                for (Map.Entry<String, Object> e : objects.entrySet()) {
                    // Objects made only of components have no triangles of their own and are not
                    // taken here; `HashMap` order decides the order of the output.
                    if (e.getValue().triangleCount > 0) build.add(new Component(e.getKey(), null));
                }
            }
            // `n` is a one-element array so the recursive `place` calls share one running count;
            // `out` is passed back because growing it replaces the array.
            float[] out = new float[1024];
            int[] n = {0};
            for (Component item : build) out = place(objects, item.objectID, item.transform, scale, out, n, 0);
            if (n[0] == 0) throw HeightMap.ImportError.empty();
            return Arrays.copyOf(out, n[0]);
        }

        /** The bytes of the 3D model part: the one the package relationships name, else any
         *  {@code .model} entry. */
        static byte[] modelPart(byte[] data) {
            Map<String, byte[]> entries = new HashMap<>();
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
                ZipEntry e;
                while ((e = zip.getNextEntry()) != null) {
                    String name = e.getName();
                    String lower = name.toLowerCase(Locale.ROOT);
                    // Only model and relationship entries are kept in memory; other package
                    // content is skipped.
                    if (lower.endsWith(".model") || lower.endsWith(".rels")) entries.put(name, zip.readAllBytes());
                }
            } catch (IOException | RuntimeException e) {
                return null;
            }
            byte[] rels = entries.get("_rels/.rels");
            if (rels != null) {
                String text = new String(rels, StandardCharsets.UTF_8);
                // Finds the relationship whose type ends in `3dmodel"` and backs up to the start
                // of its element to read its `Target`.
                int at = text.indexOf("3dmodel\"");
                int rel = at < 0 ? -1 : text.lastIndexOf("<Relationship", at);
                if (rel >= 0) {
                    int target = text.indexOf("Target=\"", rel);
                    if (target >= 0) {
                        int end = text.indexOf('"', target + 8);
                        String path = text.substring(target + 8, end);
                        // ZIP entry names carry no leading slash, while package targets usually
                        // do.
                        if (path.startsWith("/")) path = path.substring(1);
                        byte[] part = entries.get(path);
                        if (part != null) return part;
                    }
                }
            }
            // When several `.model` entries exist, `HashMap` order decides which one is returned.
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                if (e.getKey().toLowerCase(Locale.ROOT).endsWith(".model")) return e.getValue();
            }
            return null;
        }

        /** Reads objects and build items; returns millimetres per model unit. */
        static double parse(byte[] model, Map<String, Object> objects, List<Component> build) throws XMLStreamException {
            XMLInputFactory f = XMLInputFactory.newFactory();
            // The reader processes no DTD and resolves no external entities.
            f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader r = f.createXMLStreamReader(new ByteArrayInputStream(model));
            double scale = 1;
            Object current = null;
            // Counts triangles across every object, so the limit applies to the whole part.
            long triangles = 0;
            while (r.hasNext()) {
                if (r.next() != XMLStreamConstants.START_ELEMENT) continue;
                switch (r.getLocalName()) {
                    // Millimetres per model unit; a missing or unrecognised unit gives 1.
                    case "model" -> scale = unitScale(r.getAttributeValue(null, "unit"));
                    case "object" -> {
                        current = new Object();
                        // A later object with the same id replaces the earlier one; vertices and
                        // triangles below go to the most recently opened object.
                        objects.put(r.getAttributeValue(null, "id"), current);
                    }
                    case "vertex" -> {
                        if (current == null) break;
                        if (current.vertexCount * 3 + 3 > current.vertices.length) {
                            // Doubles capacity, with a floor of 768 entries (256 vertices) since
                            // the arrays start empty.
                            current.vertices = Arrays.copyOf(current.vertices, Math.max(768, current.vertices.length * 2));
                        }
                        int o = current.vertexCount * 3;
                        current.vertices[o] = number(r, "x");
                        current.vertices[o + 1] = number(r, "y");
                        current.vertices[o + 2] = number(r, "z");
                        current.vertexCount++;
                    }
                    case "triangle" -> {
                        if (current == null) break;
                        // Passing one past the limit makes the message read "over" the limit.
                        if (++triangles > maxTriangles) throw tooMany((int) triangles, maxTriangles);
                        if (current.triangleCount * 3 + 3 > current.triangles.length) {
                            current.triangles = Arrays.copyOf(current.triangles, Math.max(768, current.triangles.length * 2));
                        }
                        int o = current.triangleCount * 3;
                        // Indices are not checked against the vertex count here; `place` does that
                        // when it emits the triangle.
                        current.triangles[o] = Integer.parseInt(r.getAttributeValue(null, "v1").trim());
                        current.triangles[o + 1] = Integer.parseInt(r.getAttributeValue(null, "v2").trim());
                        current.triangles[o + 2] = Integer.parseInt(r.getAttributeValue(null, "v3").trim());
                        current.triangleCount++;
                    }
                    case "component" -> {
                        if (current != null) {
                            current.components.add(new Component(r.getAttributeValue(null, "objectid"),
                                    transform(r.getAttributeValue(null, "transform"))));
                        }
                    }
                    case "item" -> build.add(new Component(r.getAttributeValue(null, "objectid"),
                            transform(r.getAttributeValue(null, "transform"))));
                    default -> { }
                }
            }
            return scale;
        }

        private static float number(XMLStreamReader r, String name) {
            String v = r.getAttributeValue(null, name);
            if (v == null) throw HeightMap.ImportError.unreadable("a vertex lacks its " + name + " coordinate");
            return Float.parseFloat(v.trim());
        }

        static double unitScale(String unit) {
            if (unit == null) return 1;
            // For example, a model in inches has each coordinate multiplied by 25.4.
            return switch (unit) {
                case "micron" -> 0.001;
                case "centimeter" -> 10;
                case "inch" -> 25.4;
                case "foot" -> 304.8;
                case "meter" -> 1000;
                default -> 1;
            };
        }

        /** A 3MF transform: twelve numbers, a 3×3 matrix row by row then the translation,
         *  applied to row vectors. Null for none. */
        static double[] transform(String s) {
            if (s == null || s.isBlank()) return null;
            // For example, "1 0 0 0 1 0 0 0 1 5 0 0" is the identity matrix followed by a shift of
            // 5 along x.
            String[] parts = s.trim().split("\\s+");
            if (parts.length != 12) throw HeightMap.ImportError.unreadable("a transform doesn't have twelve numbers");
            double[] m = new double[12];
            for (int i = 0; i < 12; i++) m[i] = Double.parseDouble(parts[i]);
            return m;
        }

        /** Transform {@code inner} first, then {@code outer}. */
        static double[] then(double[] inner, double[] outer) {
            if (inner == null) return outer;
            if (outer == null) return inner;
            double[] m = new double[12];
            // For row vectors, the combined matrix is inner × outer, and the translation row is
            // inner's translation times outer's matrix plus outer's translation: an inner shift
            // (1, 0, 0) under an outer uniform scale of 2 becomes a shift of (2, 0, 0).
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 3; col++) {
                    double v = row == 3 ? outer[9 + col] : 0;
                    for (int k = 0; k < 3; k++) v += inner[row * 3 + k] * outer[k * 3 + col];
                    m[row * 3 + col] = v;
                }
            }
            return m;
        }

        private static float[] place(Map<String, Object> objects, String id, double[] t, double scale,
                                     float[] out, int[] n, int depth) {
            // Emits the object's component meshes first, each under its own transform composed
            // with `t`, then the object's own triangles under `t`.
            Object o = objects.get(id);
            // Components referring to themselves or nesting absurdly deep are left out.
            if (o == null || o.placing || depth > 32) return out;
            // Set only while the object's subtree is walked, so one object may be placed by
            // several siblings but never inside its own components.
            o.placing = true;
            for (Component c : o.components) out = place(objects, c.objectID, then(c.transform, t), scale, out, n, depth + 1);
            o.placing = false;
            for (int k = 0; k < o.triangleCount; k++) {
                // Stops at the limit on emitted triangles, which, with components reused, can
                // exceed the triangles the file itself lists.
                if (n[0] / 9 >= maxTriangles) throw tooMany(n[0] / 9 + 1, maxTriangles);
                if (n[0] + 9 > out.length) out = Arrays.copyOf(out, out.length * 2);
                for (int v = 0; v < 3; v++) {
                    int idx = o.triangles[k * 3 + v];
                    if (idx < 0 || idx >= o.vertexCount) throw HeightMap.ImportError.unreadable("a triangle refers to a missing vertex");
                    double x = o.vertices[idx * 3], y = o.vertices[idx * 3 + 1], z = o.vertices[idx * 3 + 2];
                    if (t != null) {
                        // Row-vector application: each new coordinate is x, y and z times one
                        // column of the matrix plus that column's translation.
                        double tx = x * t[0] + y * t[3] + z * t[6] + t[9];
                        double ty = x * t[1] + y * t[4] + z * t[7] + t[10];
                        double tz = x * t[2] + y * t[5] + z * t[8] + t[11];
                        x = tx;
                        y = ty;
                        z = tz;
                    }
                    // Scaling after the transform puts translations, which are in model units,
                    // into millimetres as well.
                    out[n[0]++] = (float) (x * scale);
                    out[n[0]++] = (float) (y * scale);
                    out[n[0]++] = (float) (z * scale);
                }
            }
            return out;
        }
    }
}
