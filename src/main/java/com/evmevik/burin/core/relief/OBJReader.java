package com.evmevik.burin.core.relief;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads an OBJ model, so a user who can't export STL can still bring a
 * model in.
 *
 * <p>Handles {@code v} and {@code f} records, N-gon faces
 * (fan-triangulated), negative (relative) indices, {@code v/vt/vn} and
 * {@code v//vn} forms, {@code \}-joined continuation lines and comments.
 * Materials, groups, smoothing, texture coordinates and normals are
 * irrelevant to a height relief and ignored.
 *
 * <p>A line whose first token isn't one of those records is ignored
 * rather than rejected: the format is full of extensions
 * ({@code o}, {@code g}, {@code usemtl}, {@code s}, {@code l}, ...).
 */
public final class OBJReader {

    private OBJReader() {}

    /** Triangles as nine floats per triangle. Throws for mesh-free input. */
    public static float[] triangles(byte[] data) {
        return triangles(data, Integer.MAX_VALUE);
    }

    static float[] triangles(byte[] data, int limit) {
        String text = new String(data, StandardCharsets.UTF_8);
        float[] verts = new float[768];
        int nv = 0;
        float[] tris = new float[2304];
        int nt = 0;
        boolean sawVertex = false;

        // v/f records, gathered as we go: vertices in read order (the
        // index base for `f`), triangles flat.
        int faceCapacity = 16;
        int[] face = new int[faceCapacity];

        StringBuilder continuation = null;
        int length = text.length();
        int position = 0;
        while (position <= length) {
            int eol = text.indexOf('\n', position);
            if (eol < 0) eol = length;
            String raw = text.substring(position, eol);
            position = eol + 1;
            if (!raw.isEmpty() && raw.charAt(raw.length() - 1) == '\r') {
                raw = raw.substring(0, raw.length() - 1);
            }
            if (!raw.isEmpty() && raw.charAt(raw.length() - 1) == '\\') {
                if (continuation == null) continuation = new StringBuilder();
                continuation.append(raw, 0, raw.length() - 1).append(' ');
                if (position <= length) continue;
                raw = "";
            }
            String line;
            if (continuation != null) {
                continuation.append(raw);
                line = continuation.toString();
                continuation = null;
            } else {
                line = raw;
            }
            if (position > length && line.isEmpty()) break;

            int hash = line.indexOf('#');
            if (hash >= 0) line = line.substring(0, hash);
            int i = 0, n = line.length();
            while (i < n && (line.charAt(i) == ' ' || line.charAt(i) == '\t')) i++;
            if (i >= n) continue;
            char c0 = line.charAt(i);
            char c1 = i + 1 < n ? line.charAt(i + 1) : ' ';

            if (c0 == 'v' && (c1 == ' ' || c1 == '\t')) {
                // v x y z [w] - the optional homogeneous factor w is ignored.
                sawVertex = true;
                String[] parts = split(line.substring(i + 1));
                if (parts.length < 3) continue;
                Float x = HeightMap.swiftFloat(parts[0]);
                Float y = HeightMap.swiftFloat(parts[1]);
                Float z = HeightMap.swiftFloat(parts[2]);
                if (x == null || y == null || z == null) continue;
                if (nv * 3 + 3 > verts.length) verts = Arrays.copyOf(verts, verts.length * 2);
                verts[nv * 3] = x; verts[nv * 3 + 1] = y; verts[nv * 3 + 2] = z;
                nv++;
            } else if (c0 == 'f' && (c1 == ' ' || c1 == '\t')) {
                // f v1/vt1/vn1 v2... - a bad vertex reference skips
                // this face instead of rejecting the model. A mesh with
                // no faces at all still fails, reported as empty.
                String[] parts = split(line.substring(i + 1));
                int count = 0;
                boolean ok = true;
                for (String p : parts) {
                    int slash = p.indexOf('/');
                    String v = slash < 0 ? p : p.substring(0, slash);
                    int idx;
                    try {
                        idx = Integer.parseInt(v);
                        idx = idx > 0 ? idx - 1 : (idx < 0 ? nv + idx : -1);
                    } catch (NumberFormatException e) { ok = false; break; }
                    if (idx < 0 || idx >= nv) { ok = false; break; }
                    if (count == face.length) face = Arrays.copyOf(face, face.length * 2);
                    face[count++] = idx;
                }
                if (!ok || count < 3) continue;
                // Fan triangulation: (0,1,2), (0,2,3), ... - exact for
                // convex faces.
                for (int k = 1; k + 1 < count; k++) {
                    if (nt * 9 + 9 > tris.length) tris = Arrays.copyOf(tris, tris.length * 2);
                    int o = nt * 9;
                    int a = face[0], b = face[k], c = face[k + 1];
                    tris[o]     = verts[a * 3];     tris[o + 1] = verts[a * 3 + 1]; tris[o + 2] = verts[a * 3 + 2];
                    tris[o + 3] = verts[b * 3];     tris[o + 4] = verts[b * 3 + 1]; tris[o + 5] = verts[b * 3 + 2];
                    tris[o + 6] = verts[c * 3];     tris[o + 7] = verts[c * 3 + 1]; tris[o + 8] = verts[c * 3 + 2];
                    nt++;
                }
                if (nt > limit) throw ModelFormat.tooMany(nt, limit);
            }
            // Every other record is ignored; see the class doc.
        }
        if (!sawVertex || nv == 0)
            throw HeightMap.ImportError.unreadable("it has no vertices, so it isn't an OBJ model");
        if (nt == 0) throw HeightMap.ImportError.empty();
        return Arrays.copyOf(tris, nt * 9);
    }

    private static String[] split(String s) {
        String trimmed = s.trim();
        String[] raw = trimmed.split("[ \t]+");
        int n = 0;
        for (String r : raw) if (!r.isEmpty()) n++;
        if (n == raw.length) return raw;
        String[] out = new String[n];
        int k = 0;
        for (String r : raw) if (!r.isEmpty()) out[k++] = r;
        return out;
    }
}
