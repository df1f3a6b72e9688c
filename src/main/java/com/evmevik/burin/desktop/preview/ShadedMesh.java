package com.evmevik.burin.desktop.preview;

import com.evmevik.burin.core.Vec2;

/**
 * A solid whose surface is shaded per vertex by a {@link PbrMaterial} against the eye and
 * written into a self-illumination map, one texel per mesh vertex.
 */
public final class ShadedMesh extends javafx.scene.shape.MeshView {
    private final PbrMaterial material;
    private final float[] pos;
    private final float[] nrm;
    private final int gridW, gridH;
    private final int[] pixels;
    private final javafx.scene.image.WritableImage texture;
    private final double[] rgb = new double[3];

    ShadedMesh(final float[] pos, final float[] nrm, final int gridW, final int gridH,
               final int[] idx, final PbrMaterial material) {
        this.pos = pos;
        this.nrm = nrm;
        this.gridW = gridW;
        this.gridH = gridH;
        this.material = material;
        // Points and normals must both hold three floats for every grid vertex, since shadeFrom
        // writes texel k from vertex k; a grid of 3×4 needs exactly 36 floats in each.
        if (pos.length != gridW * gridH * 3 || nrm.length != pos.length) {
            throw new IllegalArgumentException("grid size mismatch");
        }
        // Each vertex samples the centre of its own texel in the shading map.
        final float[] tex = new float[gridW * gridH * 2];
        for (int j = 0; j < gridH; j++) {
            for (int i = 0; i < gridW; i++) {
                final int k = j * gridW + i;
                tex[k * 2] = (i + 0.5f) / gridW;
                tex[k * 2 + 1] = (j + 0.5f) / gridH;
            }
        }
        // POINT_NORMAL_TEXCOORD faces take a point/normal/texcoord triplet per corner; all
        // three use the same vertex index.
        final int[] faces = new int[idx.length * 3];
        for (int i = 0; i < idx.length; i++) {
            faces[i * 3] = idx[i];
            faces[i * 3 + 1] = idx[i];
            faces[i * 3 + 2] = idx[i];
        }
        final javafx.scene.shape.TriangleMesh mesh =
            new javafx.scene.shape.TriangleMesh(javafx.scene.shape.VertexFormat.POINT_NORMAL_TEXCOORD);
        mesh.getPoints().setAll(pos);
        mesh.getNormals().setAll(nrm);
        mesh.getTexCoords().setAll(tex);
        mesh.getFaces().setAll(faces);
        setMesh(mesh);

        // One int per texel, reused on every shade so re-shading allocates nothing.
        pixels = new int[gridW * gridH];
        texture = new javafx.scene.image.WritableImage(gridW, gridH);
        // Black diffuse and specular leave the self-illumination map as the only visible colour,
        // so the shading done here is not lit a second time by the scene.
        final javafx.scene.paint.PhongMaterial m = new javafx.scene.paint.PhongMaterial(javafx.scene.paint.Color.BLACK);
        m.setSpecularColor(javafx.scene.paint.Color.BLACK);
        m.setSelfIlluminationMap(texture);
        setMaterial(m);
        // Both sides are drawn, since shading does not depend on which way a face winds.
        setCullFace(javafx.scene.shape.CullFace.NONE);
        // Starts from a fixed eye so the map holds colour before the first update call.
        shadeFrom(0, -1000, 700);
    }

    static ShadedMesh lathe(final java.util.List<com.evmevik.burin.core.Vec2> outline, final int sides, final PbrMaterial material) {
        final var l = com.evmevik.burin.core.simulation.BitShape.lathe(outline, sides);
        // The lathe grid has sides + 1 columns, so the seam vertex is repeated, and one row per
        // outline point.
        return new ShadedMesh(l.positions(), l.normals(), sides + 1, outline.size(), l.indices(), material);
    }

    /** Closed cylinder about z from z0 to z1, with {@code rings} bands along its side. */
    static ShadedMesh cylinder(final double radius, final double z0, final double z1, final int sides,
                               final int rings, final PbrMaterial material) {
        final java.util.List<Vec2> o = new java.util.ArrayList<>();
        o.add(new Vec2(0, z0));
        o.add(new Vec2(radius, z0));
        // The side points run from z0 to z1 inclusive, so the rim points at z0 and z1 appear
        // twice; each repeated row keeps its own normal, giving sharp edges at the caps. A rings
        // value of zero divides by zero here.
        for (int i = 0; i <= rings; i++) {
            o.add(new Vec2(radius, z0 + (z1 - z0) * i / rings));
        }
        o.add(new Vec2(radius, z1));
        o.add(new Vec2(0, z1));
        return lathe(o, sides, material);
    }

    /**
     * A shaded box of size sx×sy×sz centred at (cx, cy, cz). Six faces of four corners each,
     * so every face keeps its own flat normal.
     */
    static ShadedMesh box(final double sx, final double sy, final double sz,
                          final double cx, final double cy, final double cz, final PbrMaterial material) {
        final double hx = sx / 2, hy = sy / 2, hz = sz / 2;
        final double[][] n = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        final float[] pos = new float[6 * 4 * 3];
        final float[] nrm = new float[6 * 4 * 3];
        final int[] idx = new int[6 * 6];
        for (int f = 0; f < 6; f++) {
            // Face-local axes: u is x when the normal is along z, else z; v = n × u.
            final double[] nn = n[f];
            final double[] u = Math.abs(nn[2]) > 0 ? new double[]{1, 0, 0} : new double[]{0, 0, 1};
            final double[] v = cross(nn, u);
            for (int c = 0; c < 4; c++) {
                final double su = (c % 2 == 0) ? -1 : 1;   // corner order: (-,-) (+,-) (-,+) (+,+)
                final double sv = (c < 2) ? -1 : 1;
                final double px = nn[0] * hx + (u[0] * su + v[0] * sv) * hx;
                final double py = nn[1] * hy + (u[1] * su + v[1] * sv) * hy;
                final double pz = nn[2] * hz + (u[2] * su + v[2] * sv) * hz;
                final int k = (f * 4 + c) * 3;
                pos[k] = (float) (cx + px);
                pos[k + 1] = (float) (cy + py);
                pos[k + 2] = (float) (cz + pz);
                nrm[k] = (float) nn[0];
                nrm[k + 1] = (float) nn[1];
                nrm[k + 2] = (float) nn[2];
            }
            // Quad (-,-), (+,-), (-,+), (+,+) as triangles 0, 1, 3 and 0, 3, 2.
            final int b = f * 4;
            final int[] tri = {b, b + 1, b + 3, b, b + 3, b + 2};
            System.arraycopy(tri, 0, idx, f * 6, 6);
        }
        // The 24 box vertices are laid out as a 2×12 grid only so the texture holds one texel per
        // vertex; the grid shape carries no spatial meaning.
        return new ShadedMesh(pos, nrm, 2, 12, idx, material);
    }

    private static double[] cross(final double[] a, final double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    /** Re-shade from the camera's eye, given in scene coordinates. */
    public void update(final javafx.geometry.Point3D eyeInScene) {
        final javafx.geometry.Point3D e = sceneToLocal(eyeInScene);
        // sceneToLocal can give null, and then the last shading is kept.
        if (e == null) {
            return;
        }
        shadeFrom(e.getX(), e.getY(), e.getZ());
    }

    /** Shade every texel against the eye given in this mesh's own coordinates. */
    void shadeFrom(final double ex, final double ey, final double ez) {
        final int n = gridW * gridH;
        for (int k = 0; k < n; k++) {
            final double vx = ex - pos[k * 3], vy = ey - pos[k * 3 + 1], vz = ez - pos[k * 3 + 2];
            double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
            // An eye sitting on a vertex would divide by zero, so the unnormalised zero vector is
            // passed on instead.
            if (vl < 1e-9) {
                vl = 1;
            }
            double nx = nrm[k * 3], ny = nrm[k * 3 + 1], nz = nrm[k * 3 + 2];
            double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
            // A zero normal falls back to +z rather than giving NaN.
            if (nl < 1e-9) {
                nx = 0;
                ny = 0;
                nz = 1;
                nl = 1;
            }
            material.shade(nx / nl, ny / nl, nz / nl, vx / vl, vy / vl, vz / vl, rgb);
            pixels[k] = PbrMaterial.toArgb(rgb[0], rgb[1], rgb[2]);
        }
        // Upload the shaded texels to the self-illumination map.
        texture.getPixelWriter().setPixels(0, 0, gridW, gridH,
            javafx.scene.image.PixelFormat.getIntArgbInstance(), pixels, 0, gridW);
    }

    // --- Accessors for the shaded texels and the grid size. ---

    int[] pixels() {
        // A copy, so callers cannot change the array the next upload reads.
        return pixels.clone();
    }

    int gridWidth() {
        return gridW;
    }

    int gridHeight() {
        return gridH;
    }
}
