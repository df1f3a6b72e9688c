/*
 * Checks that ModelExport turns a placed relief into a closed, outward-facing mesh, and that its
 * 3MF and OBJ encodings read back to the same triangles. wedge builds small height maps and job
 * wraps one in a single-relief job for ModelExport.build. assertWatertight and volume then judge
 * the resulting MeshSolid from its vertex and index arrays alone. The 3MF bytes are unpacked as a
 * zip to inspect its parts, and both encodings are parsed back through ModelFormat and compared
 * triangle by triangle.
 */
package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.relief.HeightMap;
import com.evmevik.burin.core.relief.MeshSolid;
import com.evmevik.burin.core.relief.ModelFormat;
import com.evmevik.burin.core.relief.ThreeMFWriter;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.*;

class ModelExportTest {

    /** A 4 × 3 map rising to the right; masked, the top-left cell is outside the footprint. */
    static HeightMap wedge(boolean masked) {
        // Values are stored row-major at index y * 4 + x, so each row runs 0, 1/3, 2/3, 1 from
        // left to right; the volume check reads this as a linear rise across the width.
        float[] v = new float[12];
        boolean[] mask = new boolean[12];
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 4; x++) {
                v[y * 4 + x] = x / 3f;
                // Only index 0 (x = 0, y = 0) is false; every other cell lies inside the
                // footprint.
                mask[y * 4 + x] = !(x == 0 && y == 0);
            }
        }
        // Passing null when unmasked lets the same heights exercise the no-mask path.
        return new HeightMap(4, 3, v, masked ? mask : null);
    }

    /**
     * Places the map on a 30 × 20 rectangle at the origin; the name carries an ampersand so the
     * 3MF check can look for it escaped.
     */
    static ModelExport.Job job(HeightMap map) {
        return new ModelExport.Job(ModelExport.Kind.model, ModelExport.Detail.fast, new JobSetup(), "Sign", List.of(),
                List.of(new ModelExport.Relief("Wedge & co", map.pngData(), map.maskPNGData(), new Rect2(0, 0, 30, 20), 6)));
    }

    /** Every edge is used once in each direction: closed and consistently wound. */
    static void assertWatertight(MeshSolid m) {
        // Each key packs a directed edge as from << 32 | to, and merge sums the counts, so a
        // repeated directed edge shows up as 2.
        Map<Long, Integer> edges = new HashMap<>();
        int[] t = m.indices;
        for (int k = 0; k < t.length; k += 3) {
            // (e + 1) % 3 wraps the third edge back to the first vertex: triangle (a, b, c) yields
            // a→b, b→c and c→a; the long cast keeps the from-index in the high half.
            for (int e = 0; e < 3; e++) edges.merge((long) t[k + e] << 32 | t[k + (e + 1) % 3], 1, Integer::sum);
        }
        for (Map.Entry<Long, Integer> e : edges.entrySet()) {
            // Swaps the halves to form the reverse key to << 32 | from; >>> keeps the high half
            // from sign-extending.
            long back = (e.getKey() & 0xFFFFFFFFL) << 32 | e.getKey() >>> 32;
            assertEquals(1, e.getValue());
            // A missing reverse edge means the surface has a hole.
            assertEquals(1, edges.getOrDefault(back, 0), "an open or doubly wound edge");
        }
    }

    /** Signed volume; positive when the normals face out. */
    static double volume(MeshSolid m) {
        double v = 0;
        float[] p = m.vertices;
        int[] t = m.indices;
        for (int k = 0; k < t.length; k += 3) {
            int a = t[k] * 3, b = t[k + 1] * 3, c = t[k + 2] * 3;
            // Adds det[a, b, c] / 6, the signed volume of the tetrahedron from the origin to the
            // triangle; over a closed mesh the origin's share cancels, leaving the enclosed
            // volume.
            v += (p[a] * (p[b + 1] * p[c + 2] - p[b + 2] * p[c + 1])
                    - p[a + 1] * (p[b] * p[c + 2] - p[b + 2] * p[c])
                    + p[a + 2] * (p[b] * p[c + 1] - p[b + 1] * p[c])) / 6;
        }
        return v;
    }

    @Test
    void placedModelsExportAs3MFAndOBJThatReadBack() throws IOException {
        List<ThreeMFWriter.Object> objects = ModelExport.build(job(wedge(false)));
        MeshSolid solid = objects.get(0).mesh();
        assertWatertight(solid);
        // A wedge rising from 0 to 6 mm over 30 mm, 20 mm deep, standing on the floor.
        assertEquals(0.5 * 30 * 20 * 6, volume(solid), 1e-3);
        // An unmasked 4 × 3 grid must give exactly the triangle count MeshSolid.estimate predicts.
        assertEquals(solid.triangleCount(), MeshSolid.estimate(4, 3).triangles());

        MeshSolid masked = ModelExport.build(job(wedge(true))).get(0).mesh();
        assertWatertight(masked);
        // Cutting out one cell must leave a smaller solid that is still outward-wound.
        assertTrue(volume(masked) > 0 && volume(masked) < volume(solid));

        byte[] threeMF = ModelExport.encode(objects, ModelExport.Format.threeMF, "Sign");
        Map<String, String> parts = new HashMap<>();
        // Each entry is read in full before getNextEntry moves on, and is stored by its path
        // inside the package.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(threeMF))) {
            for (ZipEntry z; (z = in.getNextEntry()) != null; ) parts.put(z.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertTrue(parts.containsKey("[Content_Types].xml"));
        assertTrue(parts.get("_rels/.rels").contains("/3D/3dmodel.model"));
        assertTrue(parts.get("3D/3dmodel.model").contains("name=\"Wedge &amp; co\""));

        byte[] obj = ModelExport.encode(objects, ModelExport.Format.obj, "Sign");
        float[] from3MF = ModelFormat.threeMF.triangles(threeMF);
        // Nine floats per triangle: x, y and z for each of three vertices.
        assertEquals(solid.triangleCount() * 9, from3MF.length);
        // Both encodings must parse back to the same flat triangle list, within 1e-4.
        assertArrayEquals(from3MF, ModelFormat.obj.triangles(obj), 1e-4f);
        HeightMap.STLModel back = HeightMap.fromTriangles(from3MF);
        // Rebuilding a height map from the triangles recovers the 30 mm width and the 6 mm height.
        assertEquals(30, back.size().x(), 1e-4);
        assertEquals(6, back.size().z(), 1e-4);
    }
}
