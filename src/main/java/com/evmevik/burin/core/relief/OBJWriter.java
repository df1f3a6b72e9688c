package com.evmevik.burin.core.relief;

import java.util.List;

/**
 * Writes objects as a Wavefront OBJ file: one file, vertices and faces
 * only, with global 1-based vertex references across all objects.
 */
public final class OBJWriter {

    private OBJWriter() {}

    /** Format version written into the header comment. */
    public static final String version = "0.1";

    public static byte[] data(List<ThreeMFWriter.Object> objects) {
        return data(objects, "Burin");
    }

    /** The header is a {@code #} comment naming the application. */
    public static byte[] data(List<ThreeMFWriter.Object> objects, String application) {
        long bytes = 64;
        for (ThreeMFWriter.Object o : objects)
            bytes += o.mesh().vertexCount() * 24L + o.mesh().triangleCount() * 26L + 32;
        ThreeMFWriter.Bytes out = new ThreeMFWriter.Bytes((int) Math.min(bytes, Integer.MAX_VALUE - 16));
        out.text("# " + application + " " + version + "\n");
        int offset = 0;
        for (ThreeMFWriter.Object o : objects) {
            MeshSolid m = o.mesh();
            String name = String.join(" ", o.name().strip().split("\\s+"));
            out.text("o " + (name.isEmpty() ? "object" : name) + "\n");
            float[] v = m.vertices;
            for (int k = 0; k + 2 < v.length; k += 3)
                out.ascii("v ").number(v[k]).ascii(" ").number(v[k + 1]).ascii(" ").number(v[k + 2]).ascii("\n");
            int[] t = m.indices;
            for (int k = 0; k + 2 < t.length; k += 3)
                out.ascii("f ").integer(t[k] + 1 + offset).ascii(" ").integer(t[k + 1] + 1 + offset)
                    .ascii(" ").integer(t[k + 2] + 1 + offset).ascii("\n");
            offset += m.vertexCount();
        }
        return out.toArray();
    }
}
