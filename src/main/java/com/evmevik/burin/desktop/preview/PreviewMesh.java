/*
 * Turns a stock simulation's height grid into a decimated surface mesh, a matching bottom grid and
 * a baked, lit RGBA texture, and hands out plain vertex and index arrays for the scene builder.
 * `build` samples heights every stride cells in parallel, then derives positions, normals, texture
 * coordinates and bottom vertices from those heights. It bakes the texture through `StockLighting`
 * with a per-texel albedo that mixes wood or plain colour with laser scorch. Last, it emits
 * triangles, skipping cells cut right through. After building, `dim` edits the texture bytes in
 * place, and `colorImage` and `bgra` reorder them for JavaFX; `surfaceDescriptor` passes the
 * mesh's own arrays without copying.
 */
package com.evmevik.burin.desktop.preview;

import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.Parallel;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.StockSimulator;
import com.evmevik.burin.core.WoodSpecies;
import com.evmevik.burin.core.laser.BurnMap;

import java.util.Arrays;
import java.util.stream.IntStream;

import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;

/**
 * The preview components as plain arrays: one shared (decimated)
 * surface grid, a side skirt, a recessed spoilboard and a bottom
 * grid at the stock's underside.
 */
public final class PreviewMesh {
    public final int cols;
    public final int rows;
    public final float spacing;
    public final JobSetup job;

    /** Surface vertices: 3 floats each, row-major (row r at y = r*spacing). */
    public float[] positions = new float[0];

    /** Matching smooth normals. */
    public float[] normals = new float[0];

    /** Texture coordinates into the baked colour image. */
    public float[] uvs = new float[0];

    /** Triangle corner indices into the vertex arrays. */
    public int[] indices = new int[0];

    /** Bottom grid vertices, one under each surface vertex at the stock's underside. */
    public float[] bottomPositions = new float[0];

    /** RGBA lit texture image, rows top-down; see {@link #colorImage()}. */
    public byte[] colorPixels = new byte[0];

    public int textureWidth = 0;
    public int textureHeight = 0;

    /** Image pixel pitch in stock millimetres. */
    public double texelX = 1.0;
    public double texelY = 1.0;


    /** Grid cells completely below the through threshold. */
    public int throughCells = 0;

    /** Largest removed depth (mm), at least 0.5. */
    public float deepest = 0.0f;

    /** Stock colour used for skirt walls. */
    public Float3 sideColor = new Float3(0.78f, 0.62f, 0.42f);

    /**
     * Package-private, so callers go through `build`; until then every array is empty and the
     * counts are zero.
     */
    PreviewMesh(int cols, int rows, float spacing, JobSetup job) {
        this.cols = cols;
        this.rows = rows;
        this.spacing = spacing;
        this.job = job;
    }

    /** Triangle count of the full grid, through-cut cells included. */
    public int fullTriangleCount() {
        // Counts every cell, whether skipped or not; a 3×3 vertex grid gives 2·2·2 = 8 triangles.
        return (cols - 1) * (rows - 1) * 2;
    }

    /**
     * Can be lower than `fullTriangleCount`, because `build` trims the index array when
     * through-cut cells are skipped.
     */
    public int triangleCount() {
        return indices.length / 3;
    }

    public int vertexCount() {
        return positions.length / 3;
    }

    /** The i-th surface vertex. */
    public Float3 position(int i) {
        return new Float3(positions[i * 3], positions[i * 3 + 1], positions[i * 3 + 2]);
    }

    /** The i-th vertex of the twin grid below, at the job's cut thickness. */
    public Float3 bottomPosition(int i) {
        return new Float3(bottomPositions[i * 3], bottomPositions[i * 3 + 1], bottomPositions[i * 3 + 2]);
    }

    public Float3 normal(int i) {
        return new Float3(normals[i * 3], normals[i * 3 + 1], normals[i * 3 + 2]);
    }

    /** (Re)build the mesh from a simulation. */
    public static PreviewMesh build(StockSimulator sim, JobSetup job, int meshVertices) {
        return build(sim, job, meshVertices, null, null, 4096);
    }

    /** Build with a wood texture and no burn overlay. */
    public static PreviewMesh build(StockSimulator sim, JobSetup job, int meshVertices, WoodTexture wood) {
        return build(sim, job, meshVertices, wood, null, 4096);
    }

    /**
     * @param burn  optional laser burn overlay darkening the baked texture.
     */
    public static PreviewMesh build(StockSimulator sim, JobSetup job, int meshVertices, WoodTexture wood, BurnMap burn, int maxTexture) {
        // Budgets below 64 are raised to 64. For nx=2000, ny=1000 and a budget of 600, stride is
        // ceil(2000/600) = 4, giving cols = 1999/4+1 = 500 and rows = 999/4+1 = 250 at four times
        // the cell size.
        int maxV = Math.max(64, meshVertices);
        int stride = Math.max(1, (int) Math.ceil((double) Math.max(sim.nx, sim.ny) / maxV));
        int cols = (sim.nx - 1) / stride + 1;
        int rows = (sim.ny - 1) / stride + 1;
        double h = sim.cellSize * stride;
        PreviewMesh mesh = new PreviewMesh(cols, rows, (float) h, job);

        // Heights first (parallel-friendly), normals after.
        float[] zs = new float[cols * rows];
        // Each row task writes only its own slice of zs, so rows can run concurrently without
        // locking.
        Parallel.concurrentPerform(rows, row -> {
            for (int col = 0; col < cols; col++) {
                zs[row * cols + col] = sim.height(col * stride, row * stride);
            }
        });
        // zmin starts at 0, so heights above zero never count; a lowest point of -3.2 gives
        // deepest = 3.2, and an untouched surface gives 0.5.
        float zmin = 0f;
        for (float v : zs) {
            zmin = Math.min(zmin, v);
        }
        mesh.deepest = Math.max(0.5f, -zmin);
        float thick = (float) job.thickness;
        float hf = (float) h;

        // Skirt colour priority: the wood texture's average ×0.9, else the species colour ×0.85
        // unless generic, else the field's default.
        if (wood != null) {
            mesh.sideColor = wood.averageColor().times(0.9f);
        } else if (job.species != WoodSpecies.generic) {
            WoodSpecies.RGB b = job.species.baseColor();
            mesh.sideColor = new Float3((float) b.r(), (float) b.g(), (float) b.b()).times(0.85f);
        }

        WoodSpecies.RGB baseRGB = job.species.baseColor();
        Float3 base = new Float3((float) baseRGB.r(), (float) baseRGB.g(), (float) baseRGB.b());

        // Texture resolution: capped by maxTexture, otherwise at least one
        // texel per simulation cell or per burn cell (at most 20 per mm).
        double spanX = (sim.nx - 1) * sim.cellSize;
        double spanY = (sim.ny - 1) * sim.cellSize;
        // The ceiling keeps the larger side within maxTexture texels; the floor is one texel per
        // sim cell or per burn cell, with the burn cell clamped to at least 0.05 mm. For a 300×200
        // mm span with 0.5 mm cells and no burn: min(4095/300 = 13.65, 2) = 2, giving 601×401
        // texels.
        double perMM = Math.min(
            (maxTexture - 1) / Math.max(spanX, spanY),
            Math.max(1.0 / sim.cellSize, burn != null ? 1.0 / Math.max(burn.rect.width() / burn.width, 0.05) : 0.0));
        int tw = Math.max(2, roundedInt(spanX * perMM) + 1);
        int th = Math.max(2, roundedInt(spanY * perMM) + 1);
        mesh.textureWidth = tw;
        mesh.textureHeight = th;
        // If the texture matches the sim grid exactly, the cell size is reused as is; otherwise
        // the span is split evenly, so the last texel sits on the far edge.
        mesh.texelX = tw == sim.nx ? sim.cellSize : spanX / (tw - 1);
        mesh.texelY = th == sim.ny ? sim.cellSize : spanY / (th - 1);

        // Arrays - flat, scene-agnostic.
        int n = cols * rows;
        mesh.positions = new float[n * 3];
        mesh.normals = new float[n * 3];
        mesh.uvs = new float[n * 2];
        mesh.bottomPositions = new float[n * 3];

        double texelX = mesh.texelX;
        double texelY = mesh.texelY;
        // This pass reads neighbours' heights, so it needs the first parallel pass over zs to have
        // finished.
        Parallel.concurrentPerform(rows, row -> {
            for (int col = 0; col < cols; col++) {
                int v = row * cols + col;
                float zz = zs[v];
                float x = col * hf;
                float y = row * hf;
                mesh.positions[v * 3] = x;
                mesh.positions[v * 3 + 1] = y;
                mesh.positions[v * 3 + 2] = zz;
                mesh.bottomPositions[v * 3] = x;
                mesh.bottomPositions[v * 3 + 1] = y;
                mesh.bottomPositions[v * 3 + 2] = -thick;

                // Central differences with indices clamped at the borders; (zl−zr, zd−zu, 2h) is
                // the height gradient scaled by 2h and negated, with z up.
                float zl = zs[row * cols + Math.max(0, col - 1)];
                float zr = zs[row * cols + Math.min(cols - 1, col + 1)];
                float zd = zs[Math.max(0, row - 1) * cols + col];
                float zu = zs[Math.min(rows - 1, row + 1) * cols + col];
                Float3 nrm = new Float3(zl - zr, zd - zu, 2f * hf).normalized();
                mesh.normals[v * 3] = nrm.x();
                mesh.normals[v * 3 + 1] = nrm.y();
                mesh.normals[v * 3 + 2] = nrm.z();
                // x/texelX is a texel index; adding 0.5 aims at the texel centre and dividing by
                // tw normalises. For x = 0 that is 0.5/tw.
                mesh.uvs[v * 2] = ((float) (x / texelX) + 0.5f) / tw;
                mesh.uvs[v * 2 + 1] = ((float) (y / texelY) + 0.5f) / th;
            }
        });
        float[] heights = new float[tw * th];
        // Heights are resampled at texture resolution over the full texel range, separately from
        // the coarser mesh grid.
        StockLighting.sample(sim, heights, tw, mesh.texelX, mesh.texelY, 0, 0, tw - 1, th - 1);
        mesh.colorPixels = new byte[tw * th * 4];
        // Every byte starts at 0xFF, so alpha is opaque unless the bake overwrites it.
        Arrays.fill(mesh.colorPixels, (byte) 0xFF);
        // The final argument is texels per mesh spacing, at least 1; with h = 2 mm and 0.5 mm
        // texels it is 4.
        new StockLighting(tw, th, mesh.texelX, mesh.texelY, mesh.deepest, Math.max(1, (int) Math.round(h / Math.min(mesh.texelX, mesh.texelY))))
            .bake(heights, 0, 0, tw - 1, th - 1, mesh.albedo(wood, base, burn), mesh.colorPixels, false);

        // Cells whose four corners all reach the stock's underside are cut
        // through and get no surface triangles.
        float throughZ = -thick + 0.01f;
        // Sized for every cell and trimmed below once the skipped cells are known.
        int[] indices = new int[(cols - 1) * (rows - 1) * 6];
        int cursor = 0;
        int through = 0;
        for (int r = 0; r < rows - 1; r++) {
            for (int c = 0; c < cols - 1; c++) {
                if (zs[r * cols + c] <= throughZ && zs[r * cols + c + 1] <= throughZ
                    && zs[(r + 1) * cols + c] <= throughZ && zs[(r + 1) * cols + c + 1] <= throughZ) {
                    through++;
                    continue;
                }
                quad(indices, cursor, r * cols + c, cols, zs, 1, 0);
                cursor += 6;
            }
        }
        // The copy is avoided when no cell was skipped.
        mesh.indices = cursor == indices.length ? indices : Arrays.copyOf(indices, cursor);
        mesh.throughCells = through;
        return mesh;
    }

    /** Two triangles for one grid cell, split along the flatter diagonal. */
    static void quad(int[] out, int at, int a, int cols, float[] zs, int stride, int offset) {
        int b = a + 1;
        int d = a + cols;
        int e = d + 1;
        float za = zs[a * stride + offset];
        float zb = zs[b * stride + offset];
        float zd = zs[d * stride + offset];
        float ze = zs[e * stride + offset];
        if (Math.abs(za - ze) <= Math.abs(zb - zd)) {
            out[at] = a;
            out[at + 1] = b;
            out[at + 2] = e;
            out[at + 3] = a;
            out[at + 4] = e;
            out[at + 5] = d;
        } else {
            out[at] = a;
            out[at + 1] = b;
            out[at + 2] = d;
            out[at + 3] = b;
            out[at + 4] = e;
            out[at + 5] = d;
        }
    }

    /**
     * Rounds halves away from zero, unlike Math.round: −2.5 gives −3 and 2.5 gives 3.
     */
    private static int roundedInt(float v) {
        return (int) (v < 0f ? -Math.floor(-v + 0.5f) : Math.floor(v + 0.5f));
    }

    private static int roundedInt(double v) {
        return (int) (v < 0.0 ? -Math.floor(-v + 0.5) : Math.floor(v + 0.5));
    }

    /** Vertex index nearest a point, clamped to the grid. */
    public int vertexIndex(double x, double y) {
        // x = 10.4 with spacing 2 gives 5.2, so column 5; points off the grid clamp to the nearest
        // edge vertex.
        int c = Math.min(cols - 1, Math.max(0, roundedInt((float) x / spacing)));
        int r = Math.min(rows - 1, Math.max(0, roundedInt((float) y / spacing)));
        return r * cols + c;
    }

    /** Baked tone under a local stock point; includes laser overlays. */
    public Float3 color(double x, double y) {
        int c = Math.min(textureWidth - 1, Math.max(0, roundedInt(x / texelX)));
        int r = Math.min(textureHeight - 1, Math.max(0, roundedInt(y / texelY)));
        // Image rows are stored top-down, so texel row r, counted from y = 0, is image row th−1−r;
        // r = 0 is the last image row.
        int px = ((textureHeight - 1 - r) * textureWidth + c) * 4;
        return new Float3(colorPixels[px] & 0xFF, colorPixels[px + 1] & 0xFF, colorPixels[px + 2] & 0xFF).div(255f);
    }

    private StockLighting.Albedo albedo(WoodTexture wood, Float3 plain, BurnMap burn) {
        double tx = texelX, ty = texelY;
        double burnCell = burn != null ? burn.rect.width() / burn.width : 1.0;
        // reach is how many burn cells half a texel covers: 0.5 mm texels over 0.1 mm burn cells
        // give floor(0.5/0.1/2) = 2, a 5×5 window. Without a burn map, burnCell is unused.
        int reach = Math.max(0, (int) Math.floor(Math.max(tx, ty) / burnCell / 2.0));
        // Called once per texel with its column and row; it writes RGB in 0..1 into out.
        return (c, r, out) -> {
            double x = c * tx, y = r * ty;
            Float3 rgb = wood != null ? wood.color(x, y) : plain;
            if (burn != null) {
                int v = 0;
                int by = (int) Math.floor((y - burn.rect.minY()) / burnCell);
                int bx = (int) Math.floor((x - burn.rect.minX()) / burnCell);
                int j0 = Math.max(0, by - reach);
                int j1 = Math.min(burn.height - 1, by + reach);
                int i0 = Math.max(0, bx - reach);
                int i1 = Math.min(burn.width - 1, bx + reach);
                // The window is empty when the texel lies more than reach cells outside the burn
                // rectangle, and the colour is then left unscorched.
                if (j0 <= j1 && i0 <= i1) {
                    for (int j = j0; j <= j1; j++) {
                        for (int i = i0; i <= i1; i++) {
                            // Taking the maximum instead of an average keeps thin burn lines
                            // visible when many burn cells fall under one texel.
                            v = Math.max(v, burn.cells[j * burn.width + i] & 0xFF);
                        }
                    }
                }
                if (v > 0) {
                    rgb = scorch(rgb, v);
                }
            }
            out[0] = rgb.x();
            out[1] = rgb.y();
            out[2] = rgb.z();
        };
    }

    private static final Float3 SCORCH = new Float3(90f, 55f, 25f).div(255f);

    /** Wood darkens towards the scorch colour as burn intensity rises. */
    static Float3 scorch(Float3 rgb, int v) {
        // At v = 255, a = 1 and alpha = 0.95, giving rgb·0.05 plus no scorch colour, so nearly
        // black; at v = 128, alpha ≈ 0.60, giving rgb·0.40 + SCORCH·0.30.
        float a = v / 255f;
        float alpha = 0.25f + 0.7f * a;
        return rgb.times(1f - alpha).plus(SCORCH.times((1f - a) * alpha));
    }

    // -- Descriptors for the realtime preview's scene builder ----------------
    // Plain arrays plus index buffers: the builder needs no built
    // mesh object.

    /**
     * Plain vertex/triangle data; the scene builder maps it into
     * whatever node type the display pipeline uses.
     */
    public record MeshData(String name, float[] positions, float[] normals, float[] uvs, int[] indices) {
        public int vertexCount() {
            return positions.length / 3;
        }

        public Float3 position(int i) {
            return new Float3(positions[i * 3], positions[i * 3 + 1], positions[i * 3 + 2]);
        }

        public int triangleCount() {
            return indices.length / 3;
        }
    }

    /**
     * Corners are given in order; the skirt builder turns them into triangles a,b,c and a,c,d with
     * one flat normal.
     */
    private interface Quad {
        void add(Float3 a, Float3 b, Float3 c, Float3 d, Float3 normal);
    }

    /** The surface grid as plain data. */
    public MeshData surfaceDescriptor() {
        // The mesh's own arrays are passed, not copies, so later writes to them show through the
        // descriptor.
        return new MeshData("surface", positions, normals, uvs, indices);
    }

    /** The bottom as plain data, winding faces down. */
    public MeshData bottomDescriptor() {
        int count = bottomPositions.length / 3;
        // With no holes the bottom collapses to one rectangle from the first to the last grid
        // vertex, that is (0,0) to ((cols−1)·h, (rows−1)·h); indices 0,2,1 and 0,3,2 give the
        // downward winding.
        if (throughCells == 0 && count > 0) {
            Float3 first = bottomPosition(0), last = bottomPosition(count - 1);
            float[] pos = {
                first.x(), first.y(), first.z(),
                last.x(), first.y(), first.z(),
                last.x(), last.y(), last.z(),
                first.x(), last.y(), first.z(),
            };
            return new MeshData("bottom", pos, down(4), null, new int[] {0, 2, 1, 0, 3, 2});
        }
        // With holes, the surface triangles are reused with each one's second and third corners
        // swapped, so the bottom has the same openings but faces down.
        int[] flipped = indices.clone();
        for (int i = 0; i + 2 < flipped.length; i += 3) {
            int t = flipped[i + 1];
            flipped[i + 1] = flipped[i + 2];
            flipped[i + 2] = t;
        }
        return new MeshData("bottom", bottomPositions, down(count), null, flipped);
    }

    /**
     * Every normal is (0, 0, −1); the x and y slots stay at their zero default.
     */
    private static float[] down(int n) {
        float[] out = new float[n * 3];
        for (int i = 0; i < n; i++) {
            out[i * 3 + 2] = -1f;
        }
        return out;
    }

    /** Darken every texel outside the rectangle by the given factor (clamped to 0..1). */
    public void dim(Rect2 rect, float factor) {
        // Nothing to dim before a texture is baked.
        if (textureWidth <= 0 || textureHeight <= 0) {
            return;
        }
        float f = Math.max(0, Math.min(1, factor));
        int tw = textureWidth, th = textureHeight;
        byte[] p = colorPixels;
        IntStream.range(0, th).parallel().forEach(r -> {
            double y = r * texelY;
            // The 1e-9 tolerance counts texels lying exactly on the rectangle's edge as inside.
            boolean rowIn = y >= rect.minY() - 1e-9 && y <= rect.maxY() + 1e-9;
            int imageRow = th - 1 - r;
            for (int c = 0; c < tw; c++) {
                double x = c * texelX;
                if (rowIn && x >= rect.minX() - 1e-9 && x <= rect.maxX() + 1e-9) {
                    continue;
                }
                int i = (imageRow * tw + c) * 4;
                // Truncating cast: 201·0.5 becomes 100. Repeated calls compound, so two calls at
                // 0.5 leave 0.25 of the original.
                p[i] = (byte) ((p[i] & 0xFF) * f);
                p[i + 1] = (byte) ((p[i + 1] & 0xFF) * f);
                p[i + 2] = (byte) ((p[i + 2] & 0xFF) * f);
            }
        });
    }

    /** The baked lit texture for materials. */
    public WritableImage colorImage() {
        // Returns null until `build` has produced a texture of the recorded size.
        if (textureWidth <= 0 || textureHeight <= 0 || colorPixels.length < textureWidth * textureHeight * 4) {
            return null;
        }
        WritableImage image = new WritableImage(textureWidth, textureHeight);
        image.getPixelWriter().setPixels(
            0, 0, textureWidth, textureHeight, PixelFormat.getByteBgraInstance(), bgra(), 0, textureWidth * 4);
        return image;
    }

    /** Display-ready BGRA bytes for the lit preview texture. */
    public byte[] bgra() {
        // Allocates a new array on each call, swaps red and blue, and forces alpha to opaque.
        int n = textureWidth * textureHeight;
        byte[] out = new byte[n * 4];
        for (int i = 0; i < n; i++) {
            out[i * 4] = colorPixels[i * 4 + 2];
            out[i * 4 + 1] = colorPixels[i * 4 + 1];
            out[i * 4 + 2] = colorPixels[i * 4];
            out[i * 4 + 3] = (byte) 0xFF;
        }
        return out;
    }

    /** The side skirt (four walls) as plain data. */
    public static MeshData skirtDescriptor(float w, float h, float th) {
        // Four walls from z = −th up to 0 around 0..w × 0..h. Each wall gets its own four vertices
        // so its flat normal isn't shared at the corners. The one-element count array is the
        // mutable counter that the lambda updates.
        float z0 = -th, z1 = 0f;
        float[] pos = new float[4 * 12];
        float[] nrm = new float[4 * 12];
        int[] idx = new int[4 * 6];
        int[] count = {0};
        Quad quad = (a, b, c, d, n) -> {
            int base = count[0];
            Float3[] corners = {a, b, c, d};
            for (int k = 0; k < 4; k++) {
                int v = (base + k) * 3;
                pos[v] = corners[k].x();
                pos[v + 1] = corners[k].y();
                pos[v + 2] = corners[k].z();
                nrm[v] = n.x();
                nrm[v + 1] = n.y();
                nrm[v + 2] = n.z();
            }
            // Wall k starts at vertex 4k, and its six indices start at 6k.
            int q = base / 4 * 6;
            idx[q] = base;
            idx[q + 1] = base + 1;
            idx[q + 2] = base + 2;
            idx[q + 3] = base;
            idx[q + 4] = base + 2;
            idx[q + 5] = base + 3;
            count[0] += 4;
        };
        // front
        quad.add(new Float3(0, 0, z0), new Float3(w, 0, z0), new Float3(w, 0, z1), new Float3(0, 0, z1), new Float3(0, -1, 0));
        // right
        quad.add(new Float3(w, 0, z0), new Float3(w, h, z0), new Float3(w, h, z1), new Float3(w, 0, z1), new Float3(1, 0, 0));
        // back
        quad.add(new Float3(w, h, z0), new Float3(0, h, z0), new Float3(0, h, z1), new Float3(w, h, z1), new Float3(0, 1, 0));
        // left
        quad.add(new Float3(0, h, z0), new Float3(0, 0, z0), new Float3(0, 0, z1), new Float3(0, h, z1), new Float3(-1, 0, 0));
        return new MeshData("skirt", pos, nrm, null, idx);
    }

    /** The work-area spoilboard as plain data. */
    public static MeshData spoilboardDescriptor(float minX, float minY, float maxX, float maxY, float z) {
        // A single upward-facing quad at height z; it takes no part in through-cut handling.
        float[] pos = {
            minX, minY, z, maxX, minY, z, maxX, maxY, z, minX, maxY, z,
        };
        float[] nrm = {
            0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1,
        };
        return new MeshData("spoilboard", pos, nrm, null, new int[] {0, 1, 2, 0, 2, 3});
    }

    /**
     * Spoilboard extents — the job rectangle plus a margin, just below
     * the stock's underside.
     */
    public record SpoilboardBounds(float minX, float minY, float maxX, float maxY, float z) {}

    public static SpoilboardBounds spoilboardBounds(JobSetup job) {
        // The margin is 8% of the shorter side, but at least 10 mm: 300×200 gives 16, 100×50 gives
        // 10. The board sits 0.02 mm under −thickness, so it doesn't coincide with the bottom
        // grid.
        float margin = (float) Math.max(10.0, Math.min(job.width, job.height) * 0.08);
        return new SpoilboardBounds(
            -margin, -margin,
            (float) job.width + margin,
            (float) job.height + margin,
            (float) -job.thickness - 0.02f);
    }
}
