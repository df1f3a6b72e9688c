package com.evmevik.burin.desktop.preview;

import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.StockSimulator;
import com.evmevik.burin.core.WoodSpecies;
import com.evmevik.burin.core.simulation.CutPlayback;
import com.evmevik.burin.core.simulation.CutTimeline;
import com.evmevik.burin.core.simulation.MotionSegment;

import java.util.Arrays;
import java.util.List;

/**
 * Carves the stock to any motion time and reports the changed part of the surface mesh and
 * colour map as patches.
 *
 * <p>The mesh heights and colour map are built once for the whole stock; each seek patches the
 * part it changed.
 */
public final class CutAnimationEngine {

    public final CutPlayback playback;

    /** Mesh sample counts and the colour texture size. */
    public final int cols, rows, step;
    public final float spacing;
    public final int textureWidth, textureHeight, textureStep;
    /** The wood texture, or null to use the species' base colour. */
    private final WoodTexture wood;
    private final Float3 base;

    private final StockLighting lighting;

    /** Surface height at mesh samples: the patch Z's source. */
    private final float[] zs;
    /** Surface height at texture texels: the lighting's source. */
    private final float[] texelZ;
    /** The colour map, four bytes per texel, baked blue-first. */
    private final byte[] colors;

    /** A carve, as rows starting at {@code (c0, r0)}: what the JavaFX mesh is patched with. */
    public record SurfacePatch(int c0, int r0, int c1, int r1, float[] z, float[] normals,
                               TexelPatch texels) {
        public int width() { return c1 - c0 + 1; }
        public int height() { return r1 - r0 + 1; }
    }

    /** The colour map's changed texels, in BGRA byte layout. */
    public record TexelPatch(int c0, int r0, int c1, int r1, float[] z, byte[] bgra) {
        public int width() { return c1 - c0 + 1; }
        public int height() { return r1 - r0 + 1; }
    }

    /**
     * @param maxCells playback's heightmap cap
     * @param meshVertices target surface vertices per side
     */
    public CutAnimationEngine(CutTimeline timeline, JobSetup job, int maxCells, int meshVertices, int memoryBudget) {
        playback = new CutPlayback(timeline, job, maxCells, memoryBudget);
        StockSimulator s = playback.sim;

        // At least 64 vertices per side are assumed, so step never exceeds ceil(max/64). For
        // example, a grid of 2000 cells with 500 vertices gives step 4 and 500 columns.
        step = Math.max(1, (int) Math.ceil((double) Math.max(s.nx, s.ny) / Math.max(64, meshVertices)));
        // The last cell is always a sample: (nx-1)/step+1 covers index 0 through nx-1 rounded down
        // to a step.
        cols = (s.nx - 1) / step + 1;
        rows = (s.ny - 1) / step + 1;
        spacing = (float) (s.cellSize * step);

        // Colour texture: at most 4096 texels per side.
        textureStep = Math.max(1, (int) Math.ceil(
                Math.max(s.nx, s.ny) / 4096.0));
        textureWidth = (s.nx - 1) / textureStep + 1;
        textureHeight = (s.ny - 1) / textureStep + 1;
        wood = WoodTextures.texture(job);
        WoodSpecies.RGB b = job.species.baseColor();
        base = new Float3((float) b.r(), (float) b.g(), (float) b.b());

        double lowest = 0;
        boolean any = false;
        for (var seg : timeline.segments) {
            // Only cutting moves count; rapids above the stock would otherwise set the depth.
            if (seg.motion().kind != MotionSegment.Kind.cut) continue;
            double z = Math.min(seg.motion().start.z(), seg.motion().end.z());
            lowest = any ? Math.min(lowest, z) : z;
            any = true;
        }
        // lighting depth: the deepest cut, at most the stock thickness and at least 0.5
        double texel = s.cellSize * textureStep;
        lighting = new StockLighting(textureWidth, textureHeight, texel, texel,
                (float) Math.max(0.5, Math.min(job.thickness, -lowest)), Math.max(1, step / textureStep));

        zs = new float[cols * rows];
        texelZ = new float[textureWidth * textureHeight];
        colors = new byte[textureWidth * textureHeight * 4];
        java.util.Arrays.fill(colors, (byte) 0xFF); // every channel starts at 255

        paint(0, 0, textureWidth - 1, textureHeight - 1);
    }

    /** The colour map's texel pitch, for sizing the map on the stock. */
    public double texelSize() { return lighting.texelX(); }

    /** The uncut stock, as the first patch. */
    public SurfacePatch fullPatch() {
        return patch(0, 0, cols - 1, rows - 1, texels(0, 0, textureWidth - 1, textureHeight - 1));
    }

    /**
     * Carve to motion time {@code t}. Null when nothing changed. The returned patch covers (a
     * margin beyond) the heightfield cells this carve changed.
     */
    public SurfacePatch seek(double t) {
        CutPlayback.CellRect cells = playback.seek(t);
        if (cells == null) return null; // the heightfield and the burns are where they were

        // Changed heightfield cells -> the mesh vertex patch that reads them.
        int half = step / 2;
        // Bounds widen by half a step each way, because a vertex samples its block's corner and
        // neighbouring blocks share edges.
        int c0 = Math.max(0, (cells.i0() - half) / step);
        int c1 = Math.min(cols - 1, (cells.i1() + half + step - 1) / step);
        int r0 = Math.max(0, (cells.j0() - half) / step);
        int r1 = Math.min(rows - 1, (cells.j1() + half + step - 1) / step);
        // Reached when the changed cells lie wholly outside the sampled grid after clamping.
        if (c0 > c1 || r0 > r1) return null;

        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) zs[r * cols + c] = blockMin(c, r);
        }

        // Colour texels covering the changed heightfield cells.
        int ts = textureStep;
        int t0 = Math.max(0, cells.i0() / ts), t1 = Math.min(textureWidth - 1, (cells.i1() + ts - 1) / ts);
        int u0 = Math.max(0, cells.j0() / ts), u1 = Math.min(textureHeight - 1, (cells.j1() + ts - 1) / ts);
        TexelPatch texels = null;
        if (t0 <= t1 && u0 <= u1) {
            StockSimulator s = playback.sim;
            for (int r = u0; r <= u1; r++) {
                // Each texel reads the corner cell of its block, matching how blockMin samples the
                // mesh.
                for (int c = t0; c <= t1; c++) texelZ[r * textureWidth + c] = s.heights[(r * ts) * s.nx + c * ts];
            }
            // bake the lighting window around the dirty box, so the neighbours are relit too
            int m = lighting.margin();
            // paint and texels both receive a range that may run past the edges; texels clamps it.
            paint(t0 - m, u0 - m, t1 + m, u1 + m);
            texels = texels(t0 - m, u0 - m, t1 + m, u1 + m);
        }
        // one sample around the vertex patch so the normals keep matching the seams
        return patch(Math.max(0, c0 - 1), Math.max(0, r0 - 1), Math.min(cols - 1, c1 + 1),
                Math.min(rows - 1, r1 + 1), texels);
    }

    /** The motion time this engine is showing. */
    public double time() { return playback.time(); }

    // maps

    /** The height at the corner sample of the step x step block. */
    private float blockMin(int c, int r) {
        StockSimulator s = playback.sim;
        // Despite the name, this reads a single corner cell rather than a minimum over the block.
        return s.heights[(r * step) * s.nx + c * step];
    }

    /** The most this texel has burned, 0..255, across the textureStep x textureStep cells under
     *  it. */
    private int texelBurn(int c, int r) {
        if (!playback.hasLaser) return 0;
        StockSimulator s = playback.sim;
        int ts = textureStep, v = 0;
        byte[] burn = playback.burn;
        for (int j = r * ts; j <= Math.min(s.ny - 1, r * ts + ts - 1); j++)
            for (int i = c * ts; i <= Math.min(s.nx - 1, c * ts + ts - 1); i++) v = Math.max(v, burn[j * s.nx + i] & 0xFF);
        return v;
    }

    /** Rebake colour over a rectangle: wood colour, then scorch where the laser burned. */
    private void paint(int c0, int r0, int c1, int r1) {
        double texel = lighting.texelX();
        boolean burns = playback.hasLaser;
        lighting.bake(texelZ, c0, r0, c1, r1,
                // colour as red, green, blue
                (c, r, out) -> {
                    Float3 rgb = wood != null ? wood.color(c * texel, r * texel) : base;
                    if (burns) { int v = texelBurn(c, r); if (v > 0) rgb = PreviewMesh.scorch(rgb, v); }
                    out[0] = rgb.x(); out[1] = rgb.y(); out[2] = rgb.z();
                }, colors, /* blue-first = PixelFormat.BGRA_8888 bytes */ true);
    }

    /**
     * A colour patch as BGRA bytes, its rows taken from the colour map in reverse order (the map
     * is stored flipped vertically), together with the heights of the same texels.
     */
    private TexelPatch texels(int c0, int r0, int c1, int r1) {
        c0 = Math.max(0, c0); r0 = Math.max(0, r0);
        c1 = Math.min(textureWidth - 1, c1); r1 = Math.min(textureHeight - 1, r1);
        int w = c1 - c0 + 1, hgt = r1 - r0 + 1;
        float[] z = new float[w * hgt];
        for (int r = r0; r <= r1; r++)
            System.arraycopy(texelZ, r * textureWidth + c0, z, (r - r0) * w, w);
        byte[] px = new byte[w * hgt * 4];
        int o = 0;
        for (int r = r1; r >= r0; r--) {
            // Colour row r is stored at map row textureHeight-1-r, so walking r downward emits the
            // patch top-down.
            System.arraycopy(colors, ((textureHeight - 1 - r) * textureWidth + c0) * 4, px, o, w * 4);
            o += w * 4;
        }
        return new TexelPatch(c0, r0, c1, r1, z, px);
    }

    /** Positions and central-difference normals for a box. */
    private SurfacePatch patch(int c0, int r0, int c1, int r1, TexelPatch texels) {
        int w = c1 - c0 + 1, hgt = r1 - r0 + 1;
        float[] z = new float[w * hgt];
        float[] n = new float[w * hgt * 3];
        float h = spacing;
        int k = 0;
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                z[k] = zs[r * cols + c];
                // Samples at the edges reuse themselves on the missing side, giving one-sided
                // differences there.
                float zl = zs[r * cols + Math.max(0, c - 1)], zr = zs[r * cols + Math.min(cols - 1, c + 1)];
                float zd = zs[Math.max(0, r - 1) * cols + c], zu = zs[Math.min(rows - 1, r + 1) * cols + c];
                // Scaling by 2h matches differences taken across two samples; nz is always
                // positive, so the normals face up and len is never zero.
                float nx = zl - zr, ny = zd - zu, nz = 2 * h;
                float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                n[k * 3] = nx / len; n[k * 3 + 1] = ny / len; n[k * 3 + 2] = nz / len;
                k++;
            }
        }
        return new SurfacePatch(c0, r0, c1, r1, z, n, texels);
    }

}
