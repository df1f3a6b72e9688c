/*
 * Animates a stock slab for a JavaFX preview: a vertex grid whose heights and normals follow
 * surface patches from the cut engine, and a texture whose texels hold a base colour darkened by
 * the tool's contact shadow. The global arrays (points, normals, faces, texelZ, base, shade) are
 * the master copy. apply writes a patch into them, then copies only the changed vertex rows and
 * quad faces into the 64-quad tiles whose meshes it re-uploads. Both setShadow and apply end in
 * composite, which rebuilds only the changed texel rectangle of the texture. The constructor must
 * fill the global arrays through write and writeFaces before the tiles copy from them.
 */
package com.evmevik.burin.desktop.preview;

import com.evmevik.burin.core.JobSetup;

import java.util.Arrays;

import javafx.scene.Group;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.shape.VertexFormat;

/**
 * The stock slab as a grid of vertices whose depth follows the cut, split into tiled meshes.
 * The top surface is coloured by a texture rebuilt per texel, which also carries the tool's
 * contact shadow. Bottom, skirt and spoilboard are static meshes.
 */
public final class AnimatedStock {

    /**
     * Holds the surface tiles, bottom, skirt, spoilboard and bitHolder under one machine-to-scene
     * transform, so the bit shares the stock's coordinates.
     */
    public final Group root = new Group();
    public final Group bitHolder = new Group();

    /**
     * Quads per tile side, so a tile has up to 65 by 65 vertices, and neighbouring tiles share
     * their edge row or column of vertices.
     */
    static final int tileQuads = 64;
    private final int cols, rows, texW, texH;
    private final double texel;
    private final float lowest;
    /**
     * Vertex k = r * cols + c owns points[k*3..k*3+2] and the same slots in normals; x and y are
     * fixed by spacing and only z changes. texelZ holds one depth per texel at r * texW + c, in
     * grid row order.
     */
    private final float[] points, normals, texelZ;
    /**
     * Holds 18 ints per quad at (r * (cols - 1) + c) * 18, which is six face vertices with three
     * indices each; the tiles translate these global indices into their own.
     */
    private final int[] faces;
    private final WritableImage texture;
    /**
     * base is BGRA in image row order (image row = texH - 1 - grid row). shade is one strength
     * byte per texel in grid row order, with 0 meaning unshadowed.
     */
    private final byte[] base, shade;
    /**
     * Row-major, with tile (tx, ty) at ty * tilesX + tx.
     */
    private final Tile[] tiles;
    private final int tilesX, tilesY;

    /** The tool shape casting the contact shadow, or null for none. */
    private BitShadow.Occluder occluder;

    /**
     * Last pose given to setShadow, reused when apply refreshes the shadow after a cut.
     */
    private double toolX, toolY, toolZ;
    /**
     * Texels last darkened in shade; refreshShadow zeroes this rectangle before filling the new
     * one.
     */
    private BitShadow.Rect shadowRect = BitShadow.Rect.EMPTY;

    /**
     * One renderable piece of the surface: a local copy of vc by vr vertices starting at global
     * column c0 and row r0, with faces indexed into that copy.
     */
    private static final class Tile {
        final int c0, r0, vc, vr;
        final TriangleMesh mesh = new TriangleMesh(VertexFormat.POINT_NORMAL_TEXCOORD);
        final float[] points, normals;
        final int[] faces;

        Tile(int c0, int r0, int vc, int vr) {
            this.c0 = c0; this.r0 = r0; this.vc = vc; this.vr = vr;
            points = new float[vc * vr * 3];
            normals = new float[vc * vr * 3];
            // One 18-int slot per local quad, in the global faces layout but with quad stride vc -
            // 1.
            faces = new int[(vc - 1) * (vr - 1) * 18];
        }

        /** global vertex index -> local, for face index arrays */
        int local(int c, int r) { return (r - r0) * vc + (c - c0); }
    }

    public AnimatedStock(CutAnimationEngine engine, JobSetup job) {
        cols = engine.cols;
        rows = engine.rows;
        float spacing = engine.spacing;
        texW = engine.textureWidth;
        texH = engine.textureHeight;
        texel = engine.texelSize();
        // Bottom face depth, passed to BitShadow.footprint as the lowest z.
        lowest = (float) -job.thickness;
        // per-texel depth, base colour (BGRA) and shadow strength
        texelZ = new float[texW * texH];
        base = new byte[texW * texH * 4];
        shade = new byte[texW * texH];

        root.setId("stock");
        root.getTransforms().setAll(PreviewScene.machineToScene(job));

        // ---- the shared grid

        int n = cols * rows;
        points = new float[n * 3];
        normals = new float[n * 3];
        float[] tex = new float[n * 2];
        // Texels per vertex step. For example, step 0.5 and textureStep 0.25 give 2, so vertex
        // column 3 samples the centre of texel 6 at u = 6.5 / texW.
        float perTexel = (float) engine.step / engine.textureStep;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int k = r * cols + c;
                points[k * 3] = c * spacing;
                points[k * 3 + 1] = r * spacing;
                normals[k * 3 + 2] = 1; // the whole stock starts flat
                tex[k * 2] = (c * perTexel + 0.5f) / texW;
                // v is flipped because grid row 0 maps to the bottom image row, which matches how
                // write and composite place texel rows.
                tex[k * 2 + 1] = 1 - (r * perTexel + 0.5f) / texH;
            }
        }
        faces = new int[(cols - 1) * (rows - 1) * 6 * 3];
        texture = new WritableImage(texW, texH);
        // Black diffuse and specular colours leave the self-illumination map as the only colour
        // source, so the texture shows as written, baked shadow included, whatever the scene
        // lights.
        PhongMaterial surfaceMat = new PhongMaterial(Color.BLACK);
        surfaceMat.setSelfIlluminationMap(texture);
        surfaceMat.setSpecularColor(Color.BLACK);
        // Runs after the texture and per-texel arrays exist, because write composites into the
        // texture. It runs before writeFaces so that PreviewMesh.quad receives the patched
        // heights.
        write(engine.fullPatch());
        writeFaces(0, 0, cols - 2, rows - 2);

        // ---- the surface splits into per-tile meshes; a cut re-uploads only the tiles it
        // touched
        tilesX = Math.max(1, (cols - 2) / tileQuads + 1);
        tilesY = Math.max(1, (rows - 2) / tileQuads + 1);
        tiles = new Tile[tilesX * tilesY];
        Group surface = new Group();
        surface.setId("surface");
        for (int ty = 0; ty < tilesY; ty++) {
            for (int tx = 0; tx < tilesX; tx++) {
                int c0 = tx * tileQuads, r0 = ty * tileQuads;
                // Width in vertices is one more than the quads covered, clamped at the grid edge;
                // for c0 128 and cols 130 it is 2.
                int vc = Math.min(cols, c0 + tileQuads + 1) - c0;
                int vr = Math.min(rows, r0 + tileQuads + 1) - r0;
                Tile t = new Tile(c0, r0, vc, vr);
                tiles[ty * tilesX + tx] = t;
                float[] ttex = new float[vc * vr * 2];
                for (int r = 0; r < vr; r++) {
                    // Texture coordinates never change, so each tile gets them once here, one run
                    // per vertex row.
                    int g = (r0 + r) * cols + c0, l = r * vc;
                    System.arraycopy(tex, g * 2, ttex, l * 2, vc * 2);
                }
                copyTileRows(t, r0, r0 + vr - 1);
                // Relies on the global faces written above and covers every quad of the tile.
                writeTileFaces(t, c0, r0, c0 + vc - 2, r0 + vr - 2);
                t.mesh.getTexCoords().setAll(ttex);
                t.mesh.getPoints().setAll(t.points);
                t.mesh.getNormals().setAll(t.normals);
                t.mesh.getFaces().setAll(t.faces);
                MeshView v = new MeshView(t.mesh);
                v.setMaterial(surfaceMat);
                v.setCullFace(CullFace.NONE);
                surface.getChildren().add(v);
            }
        }

        // ---- walls, bottom and spoilboard: the static skeleton

        WoodTexture wood = WoodTextures.texture(job);
        // A job with a wood texture uses the wood's average colour at 90 percent; otherwise the
        // scene's fixed side colour is used.
        Float3 sideColor = wood != null ? wood.averageColor().times(0.9f) : PreviewScene.woodSide;
        PhongMaterial side = new PhongMaterial(color(sideColor));
        side.setSpecularColor(Color.gray(0.15));
        side.setSpecularPower(8);
        PhongMaterial spoil = new PhongMaterial(color(PreviewScene.spoilboardColor));
        spoil.setSpecularColor(Color.gray(0.05));
        float th = (float) job.thickness;
        float w = (cols - 1) * spacing, hh = (rows - 1) * spacing;
        // Four corners of the grid's extent at z = -th, with normals straight down and two
        // triangles.
        PreviewMesh.MeshData bottom = new PreviewMesh.MeshData("bottom",
                new float[] { 0, 0, -th, w, 0, -th, w, hh, -th, 0, hh, -th },
                new float[] { 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1 }, null, new int[] { 0, 2, 1, 0, 3, 2 });
        PreviewMesh.SpoilboardBounds sb = PreviewMesh.spoilboardBounds(job);
        root.getChildren().addAll(surface,
                view(PreviewScene.fxMesh(bottom), side),
                view(PreviewScene.fxMesh(PreviewMesh.skirtDescriptor((float) job.width, (float) job.height, th)), side),
                view(PreviewScene.fxMesh(PreviewMesh.spoilboardDescriptor(sb.minX(), sb.minY(), sb.maxX(), sb.maxY(), sb.z())), spoil));
        // bitHolder sits under root, so its children take the stock's transform.
        bitHolder.setId("bit");
        root.getChildren().add(bitHolder);
    }

    /** A cut: patch the depth of the covered vertices, then re-upload only the tiles it
     * touched — and only their triangles, not the whole grid's. */
    public void apply(CutAnimationEngine.SurfacePatch patch) {
        // Updates the global vertex, texel and texture arrays first, since everything below copies
        // from them.
        write(patch);
        // the shadow is recomputed against the new texel depths
        if (occluder != null) refreshShadow();
        // Vertex c borders quads c - 1 and c, so a patch over columns 10..12 changes quads 9..12,
        // clamped to 0..cols-2; rows work the same way. These quads are rebuilt because
        // PreviewMesh.quad is handed the new points.
        int q0 = Math.max(0, patch.c0() - 1), q1 = Math.min(cols - 2, patch.c1());
        int s0 = Math.max(0, patch.r0() - 1), s1 = Math.min(rows - 2, patch.r1());
        if (q0 <= q1 && s0 <= s1) writeFaces(q0, s0, q1, s1);
        // Starting from row r0 - 1 catches the tile that holds quad r0 - 1. For example, r0 64
        // starts at tile 0, whose quad 63 and shared vertex row 64 both change; for r0 0, Java's
        // -1 / 64 is 0.
        for (int ty = Math.max(0, (patch.r0() - 1) / tileQuads);
             ty < tilesY && ty * tileQuads <= patch.r1(); ty++) {
            for (int tx = Math.max(0, (patch.c0() - 1) / tileQuads);
                 tx < tilesX && tx * tileQuads <= patch.c1(); tx++) {
                Tile t = tiles[ty * tilesX + tx];
                // Last global vertex column and row of this tile, inclusive.
                int tc1 = t.c0 + t.vc - 1, tr1 = t.r0 + t.vr - 1;
                int c0 = Math.max(t.c0, patch.c0()), c1 = Math.min(tc1, patch.c1());
                int r0 = Math.max(t.r0, patch.r0()), r1 = Math.min(tr1, patch.r1());
                if (c0 > c1 || r0 > r1) continue;
                // Clamped vertex run per row, counted in floats; set(l, src, l, w) uploads only
                // that run instead of the whole mesh array.
                int w = (c1 - c0 + 1) * 3;
                for (int r = r0; r <= r1; r++) {
                    int g = (r * cols + c0) * 3, l = t.local(c0, r) * 3;
                    System.arraycopy(points, g, t.points, l, w);
                    System.arraycopy(normals, g, t.normals, l, w);
                    t.mesh.getPoints().set(l, t.points, l, w);
                    t.mesh.getNormals().set(l, t.normals, l, w);
                }
                // A tile's quads end one short of its last vertex, hence tc1 - 1.
                int fq0 = Math.max(t.c0, q0), fq1 = Math.min(tc1 - 1, q1);
                int fs0 = Math.max(t.r0, s0), fs1 = Math.min(tr1 - 1, s1);
                if (fq0 > fq1 || fs0 > fs1) continue;
                writeTileFaces(t, fq0, fs0, fq1, fs1);
                int qw = (fq1 - fq0 + 1) * 18;
                for (int r = fs0; r <= fs1; r++) {
                    // Local face offset of the row's first changed quad, using quad stride vc - 1;
                    // qw ints are sent per row.
                    int at = ((r - t.r0) * (t.vc - 1) + (fq0 - t.c0)) * 18;
                    t.mesh.getFaces().set(at, t.faces, at, qw);
                }
            }
        }
    }

    /**
     * Copies full tile-width vertex rows r0..r1 from the global arrays.
     */
    private void copyTileRows(Tile t, int r0, int r1) {
        for (int r = r0; r <= r1; r++) {
            System.arraycopy(points, (r * cols + t.c0) * 3, t.points, (r - t.r0) * t.vc * 3, t.vc * 3);
            System.arraycopy(normals, (r * cols + t.c0) * 3, t.normals, (r - t.r0) * t.vc * 3, t.vc * 3);
        }
    }

    /**
     * The quad range must lie inside the tile and already be written to the global faces array.
     */
    private void writeTileFaces(Tile t, int c0, int r0, int c1, int r1) {
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                int from = (r * (cols - 1) + c) * 18, to = ((r - t.r0) * (t.vc - 1) + (c - t.c0)) * 18;
                for (int i = 0; i < 18; i++) {
                    int g = faces[from + i];
                    // Splits global index g into column g % cols and row g / cols, then maps it to
                    // the tile. For example, with cols 130, g 8450 is column 0, row 65, which is
                    // local index vc in a tile with r0 64.
                    t.faces[to + i] = t.local(g % cols, g / cols);
                }
            }
        }
    }

    /** Face indices for the whole grid: each face vertex uses the same index for its point,
     * normal and texture coordinate. */
    private void writeFaces(int c0, int r0, int c1, int r1) {
        int[] tri = new int[6];
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                // Fills tri with the six vertex indices of the quad starting at vertex r * cols +
                // c.
                PreviewMesh.quad(tri, 0, r * cols + c, cols, points, 3, 2);
                int f = (r * (cols - 1) + c) * 18;
                for (int v : tri) {
                    faces[f++] = v; faces[f++] = v; faces[f++] = v;
                }
            }
        }
    }

    /**
     * The patch arrays are row-major over its rectangle, with one z and three normal floats per
     * vertex, walked by k in step with r and c.
     */
    private void write(CutAnimationEngine.SurfacePatch patch) {
        int width = patch.width(), k = 0;
        for (int r = patch.r0(); r <= patch.r1(); r++) {
            for (int c = patch.c0(); c <= patch.c1(); c++) {
                int o = (r * cols + c) * 3;
                points[o + 2] = patch.z()[k];
                normals[o] = patch.normals()[k * 3];
                normals[o + 1] = patch.normals()[k * 3 + 1];
                normals[o + 2] = patch.normals()[k * 3 + 2];
                k++;
            }
        }
        CutAnimationEngine.TexelPatch t = patch.texels();
        // Without texels, write leaves texelZ, base and the texture unchanged.
        if (t == null) return;
        int tw = t.width();
        // z rows are copied in grid order from r0, but bgra row j lands at image row texH - 1 - r1
        // + j, which is the row composite reads for grid row r1 - j. For example, texH 100 with
        // rows 10..12 puts bgra row 0 at image row 87.
        for (int j = 0; j < t.height(); j++) {
            System.arraycopy(t.z(), j * tw, texelZ, (t.r0() + j) * texW + t.c0(), tw);
            // the image row for texel row r sits at the flipped image row
            System.arraycopy(t.bgra(), j * tw * 4,
                    base, ((texH - 1 - t.r1() + j) * texW + t.c0()) * 4, tw * 4);
        }
        // Recolours the changed texels using the current shade values.
        composite(new BitShadow.Rect(t.c0(), t.r0(), t.c1(), t.r1()));
    }

    /** Re-aim the contact shadow at the tool's pose. Does nothing when occluder and pose are
     * unchanged. */
    public void setShadow(BitShadow.Occluder newOccluder, double x, double y, double z) {
        // The occluder is compared by reference and the pose by exact equality, so any tool
        // movement recomputes the shadow.
        if (newOccluder == occluder && x == toolX && y == toolY && z == toolZ) return;
        occluder = newOccluder;
        toolX = x; toolY = y; toolZ = z;
        refreshShadow();
    }

    /**
     * Rebuilds shade for the current occluder and pose against texelZ, then recolours both the old
     * and the new footprint.
     */
    private void refreshShadow() {
        BitShadow.Rect old = shadowRect;
        // Clearing first lets texels that leave the shadow return to their base colour once the
        // union is composited.
        for (int r = old.r0(); r <= old.r1(); r++) {
            java.util.Arrays.fill(shade, r * texW + old.c0(), r * texW + old.c1() + 1, (byte) 0);
        }
        // A null occluder leaves shade cleared and the rectangle EMPTY, which removes the shadow.
        shadowRect = occluder == null ? BitShadow.Rect.EMPTY
                : BitShadow.footprint(occluder, toolX, toolY, toolZ, lowest, texW, texH, texel);
        if (occluder != null) {
            BitShadow.fill(occluder, toolX, toolY, toolZ, shadowRect, texW, texel,
                    texelZ, 1, 0, shade);
        }
        // The union covers texels that lost their shadow as well as texels that gained one.
        composite(old.union(shadowRect));
    }

    /** Rebuild the affected texels only: the base colour, darkened by up to half where the
     * shadow reaches. */
    private void composite(BitShadow.Rect rect) {
        // rect is in grid texel coordinates, with inclusive bounds.
        if (rect.isEmpty()) return;
        int w = rect.c1() - rect.c0() + 1, h = rect.r1() - rect.r0() + 1;
        byte[] out = new byte[w * h * 4];
        for (int j = 0; j < h; j++) {
            // Out row j is image row texH - 1 - r1 + j, which holds grid row r1 - j, so the block
            // is built top row first.
            int imageRow = texH - 1 - rect.r1() + j, gridRow = rect.r1() - j;
            int from = (imageRow * texW + rect.c0()) * 4;
            System.arraycopy(base, from, out, j * w * 4, w * 4);
            for (int i = 0; i < w; i++) {
                // & 0xFF reads the signed Java byte as 0..255.
                int s = shade[gridRow * texW + rect.c0() + i] & 0xFF;
                if (s == 0) continue;
                // The factor falls linearly from 1 at s 0 to 1 - STRENGTH at s 255; a channel of
                // 200 becomes round(200 * f).
                double f = 1 - BitShadow.STRENGTH * s / 255.0;
                int o = (j * w + i) * 4;
                for (int ch = 0; ch < 3; ch++) {
                    // Only bytes 0..2 (blue, green, red) are scaled; alpha keeps its base value.
                    out[o + ch] = (byte) Math.round((out[o + ch] & 0xFF) * f);
                }
            }
        }
        // y is the block's top image row, texH - 1 - r1, and the scanline stride is w * 4.
        texture.getPixelWriter().setPixels(rect.c0(), texH - 1 - rect.r1(), w, h,
                PixelFormat.getByteBgraInstance(), out, 0, w * 4);
    }

    /** The texture's own bytes at one texel. */
    byte[] pixel(int c, int r) {
        // Reads grid texel (c, r) through the same row flip, so the bytes include any shadow
        // darkening.
        byte[] px = new byte[4];
        texture.getPixelReader().getPixels(c, texH - 1 - r, 1, 1,
                PixelFormat.getByteBgraInstance(), px, 0, 4);
        return px;
    }

    /**
     * Wraps a static mesh; CullFace.NONE draws both sides.
     */
    private static MeshView view(PreviewScene.FxMesh fxMesh, PhongMaterial material) {
        TriangleMesh tm = new TriangleMesh(VertexFormat.POINT_NORMAL_TEXCOORD);
        tm.getPoints().setAll(fxMesh.points());
        tm.getNormals().setAll(fxMesh.normals());
        tm.getTexCoords().setAll(fxMesh.texCoords());
        tm.getFaces().setAll(fxMesh.faces());
        MeshView v = new MeshView(tm);
        v.setId(fxMesh.name());
        v.setMaterial(material);
        v.setCullFace(CullFace.NONE);
        return v;
    }

    /**
     * Color.color throws on components outside 0..1, hence the clamp.
     */
    static Color color(Float3 rgb) {
        return Color.color(clamp(rgb.x()), clamp(rgb.y()), clamp(rgb.z()));
    }

    private static double clamp(float v) {
        return Math.max(0, Math.min(1, v));
    }
}
