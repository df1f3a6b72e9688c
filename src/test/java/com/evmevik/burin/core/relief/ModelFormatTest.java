/*
 * Checks that one pyramid, written as binary STL, text STL and OBJ, is detected as the right
 * format and becomes the same height map, and that broken input raises the import error with the
 * expected kind. The three encoders build bytes from the shared pyramid table, and the tests pass
 * those bytes to ModelFormat and HeightMap.fromModel.
 */
package com.evmevik.burin.core.relief;

import com.evmevik.burin.core.Vec3;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class ModelFormatTest {

    /** A square pyramid, 20 × 10 at the base and 5 high, as four sides and a two-triangle base. */
    static final float[][] pyramid = {
            {0, 0, 0}, {20, 0, 0}, {10, 5, 5},
            {20, 0, 0}, {20, 10, 0}, {10, 5, 5},
            {20, 10, 0}, {0, 10, 0}, {10, 5, 5},
            {0, 10, 0}, {0, 0, 0}, {10, 5, 5},
            {0, 0, 0}, {0, 10, 0}, {20, 10, 0},
            {0, 0, 0}, {20, 10, 0}, {20, 0, 0},
    };

    static byte[] binarySTL() {
        int n = pyramid.length / 3;
        // Binary STL is an 80-byte header left zero, a little-endian triangle count, then 50 bytes
        // per triangle: twelve floats and a 2-byte attribute. Six triangles give 84 + 300 = 384
        // bytes.
        ByteBuffer b = ByteBuffer.allocate(84 + 50 * n).order(ByteOrder.LITTLE_ENDIAN);
        b.position(80);
        b.putInt(n);
        for (int t = 0; t < n; t++) {
            // Each normal is written as zeros. The OBJ input carries no normals either, yet it
            // must give the same map.
            b.putFloat(0).putFloat(0).putFloat(0);
            for (int v = 0; v < 3; v++) for (float c : pyramid[t * 3 + v]) b.putFloat(c);
            b.putShort((short) 0);
        }
        return b.array();
    }

    static byte[] asciiSTL() {
        StringBuilder s = new StringBuilder("solid pyramid\n");
        for (int t = 0; t < pyramid.length / 3; t++) {
            s.append("  facet normal 0 0 0\n    outer loop\n");
            for (int v = 0; v < 3; v++) {
                float[] p = pyramid[t * 3 + v];
                // Floats go through Java's float-to-string conversion, so 20 is written as "20.0".
                // The regex in the third test depends on that form.
                s.append("      vertex ").append(p[0]).append(' ').append(p[1]).append(" ").append(p[2]).append('\n');
            }
            s.append("    endloop\n  endfacet\n");
        }
        return s.append("endsolid pyramid\n").toString().getBytes(StandardCharsets.US_ASCII);
    }

    static byte[] obj() {
        // OBJ indices start at 1. The faces mix v/vt/vn triples, plain indices, negative indices
        // and a quad base. With five vertices, -2 -5 -1 resolves to 4 1 5, the fourth side.
        return ("# pyramid\no pyramid\nv 0 0 0\nv 20 0 0\nv 20 10 0\nv 0 10 0\nv 10 5 5\n"
                + "f 1/1/1 2/2/2 5/5/5\nf 2 3 5\nf 3 4 5\nf -2 -5 -1\nf 1 4 3 2\n").getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    void binaryAndAsciiSTLAndOBJGiveTheSameHeightMap() {
        assertEquals(ModelFormat.stl, ModelFormat.detect(Path.of("Pyramid.STL")));
        assertEquals(ModelFormat.obj, ModelFormat.detect(obj(), null));
        assertEquals(ModelFormat.stl, ModelFormat.detect(binarySTL(), null));
        assertEquals(ModelFormat.stl, ModelFormat.detect(asciiSTL(), null));

        // The test expects a width of 40 and a height of 20, so the 20 × 10 footprint keeps its
        // 2:1 ratio.
        HeightMap.STLModel binary = HeightMap.fromModel(binarySTL(), ModelFormat.stl, HeightMap.Orientation.top, 40);
        HeightMap.STLModel ascii = HeightMap.fromModel(asciiSTL(), ModelFormat.detect(asciiSTL(), null), HeightMap.Orientation.top, 40);
        HeightMap.STLModel fromOBJ = HeightMap.fromModel(obj(), ModelFormat.obj, HeightMap.Orientation.top, 40);

        assertEquals(new Vec3(20, 10, 5), binary.size());
        assertEquals(binary.map(), ascii.map());
        assertEquals(binary.map(), fromOBJ.map());
        HeightMap m = binary.map();
        assertEquals(40, m.width);
        assertEquals(20, m.height);
        // The apex is the highest point, the rim the lowest.
        assertEquals(1.0, m.sample(19.5, 9.5), 0.06);
        assertEquals(0.0, m.values[0], 0.06);
    }

    @Test
    void unreadableModelsGiveTheModelError() {
        HeightMap.ImportError shortFile = assertThrows(HeightMap.ImportError.class,
                () -> ModelFormat.stl.triangles(new byte[10]));
        assertEquals(HeightMap.ImportError.Kind.unreadable, shortFile.kind);

        byte[] words = new byte[200];
        java.util.Arrays.fill(words, (byte) 'x');
        // Only the exception type is asserted here, not its kind.
        assertThrows(HeightMap.ImportError.class, () -> ModelFormat.stl.triangles(words));

        HeightMap.ImportError noFaces = assertThrows(HeightMap.ImportError.class,
                () -> ModelFormat.obj.triangles("v 0 0 0\nv 1 0 0\n".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(HeightMap.ImportError.Kind.empty, noFaces.kind);

        // The input starts with the zip signature "PK" but is not a zip archive.
        assertThrows(HeightMap.ImportError.class, () -> ModelFormat.threeMF.triangles("PK not a zip".getBytes(StandardCharsets.US_ASCII)));
        assertNull(ModelFormat.detect(Path.of("photo.png")));
        assertNull(ModelFormat.detect("just some words".getBytes(StandardCharsets.US_ASCII), null));
    }

    @Test
    void aTextSTLVertexWithABadNumberDropsOnlyItsOwnTriangle() {
        // replaceFirst hits the first "vertex 20.0 10.0 0.0". That is the middle vertex of
        // triangle 1, and a letter o replaces the zero.
        String text = new String(asciiSTL(), StandardCharsets.US_ASCII).replaceFirst("vertex 20\\.0 10\\.0 0\\.0", "vertex 20.0 1o.0 0.0");
        float[] read = ModelFormat.stl.triangles(text.getBytes(StandardCharsets.US_ASCII));

        // The second side's middle vertex is unreadable: that side goes, the other five stay whole.
        assertEquals(5 * 9, read.length);
        // t walks the source triangles, while kept indexes the packed output at nine floats per
        // triangle. Skipping t == 1 without advancing kept realigns the two.
        for (int t = 0, kept = 0; t < pyramid.length / 3; t++) {
            if (t == 1) continue;
            for (int v = 0; v < 3; v++) for (int c = 0; c < 3; c++)
                assertEquals(pyramid[t * 3 + v][c], read[kept * 9 + v * 3 + c], "triangle " + t);
            kept++;
        }
    }
}
