/*
 * Lowers a grid of stock-top heights as a tool follows a toolpath. The constructor sizes the grid
 * from the job area and a cell budget. apply turns each move that dips below z 0 into samples half
 * a cell apart, each with a disk radius and a depth profile read from tables built by
 * profileTable. The samples go to a compute backend when the budget allows and the backend accepts
 * them; otherwise rows are split into bands, and each band lowers its own cells in parallel, using
 * span to find the covered columns. The CPU path only lowers cells, never below the stock bottom.
 */
package com.evmevik.burin.core;

import com.evmevik.burin.core.compute.ComputeBackends;
import com.evmevik.burin.core.compute.GenerationContext;
import com.evmevik.burin.core.compute.ProfileTable;
import com.evmevik.burin.core.compute.StockSamples;
import com.evmevik.burin.core.compute.StockSweepBackend;

import java.util.List;

/** Simulates cuts into a height map of the stock. */
public final class StockSimulator {
    public final JobSetup job;
    /**
     * Grid points per axis; point i sits at x = i * cellSize, so the grid reaches at least the job
     * width and height.
     */
    public final int nx, ny;
    public final double cellSize;
    public float[] heights;      // row-major ny x nx, cell [j*nx + i]

    /** Grid resolution follows the budget's cell cap; explicit values override it. */
    public StockSimulator(JobSetup job) { this(job, null); }

    public StockSimulator(JobSetup job, Integer maxCells) {
        // A null maxCells falls back to the current generation budget.
        int maxC = maxCells != null ? maxCells : GenerationContext.current().budget.maxSimulationCells();
        this.job = job;
        double area = Math.max(1, job.width * job.height);
        // Cell side that splits the area into about maxC cells, never under 0.05. Example: a 100
        // by 50 job with maxC 20000 gives sqrt(5000 / 20000) = 0.5, so nx = 200 + 1 = 201 and ny =
        // 100 + 1 = 101; the extra point per axis lets the count exceed maxC slightly.
        cellSize = Math.max(0.05, Math.sqrt(area / maxC));
        nx = Math.max(2, (int) Math.ceil(job.width / cellSize) + 1);
        ny = Math.max(2, (int) Math.ceil(job.height / cellSize) + 1);
        heights = new float[nx * ny];
    }

    /**
     * Zeroes every height, the uncut top, since cuts only come from samples below z 0.
     */
    public void reset() { heights = new float[nx * ny]; }

    /** Restores a saved copy of the heights. */
    public void restore(float[] saved) {
        if (saved.length != nx * ny) throw new IllegalArgumentException("heights from a different simulator");
        // Copies, so later cuts do not alter the caller's saved array.
        heights = saved.clone();
    }

    /** Height of a stock cell. */
    public float height(int i, int j) { return heights[j * nx + i]; }

    /** Tabulates the tool's profile height over the radius, 16 entries per cell. */
    static ProfileTable profileTable(Tool tool, double radius, double cellSize) {
        // Radius in cells, raised to just over sqrt(0.5), half a cell's diagonal.
        double cells = Math.max(radius / cellSize, Math.sqrt(0.5) + 1e-6);
        // Entry count is 16 per cell clamped to 64..8192, plus one for the end point. Example:
        // radius 1 at cellSize 0.5 gives 2 cells; 32 is raised to 64, so n = 65 and perCell = 64 /
        // 2 = 32.
        int n = Math.min(8192, Math.max(64, (int) Math.ceil(cells * 16))) + 1;
        float[] offsets = new float[n];
        for (int k = 0; k < n; k++) {
            // When cells was raised above the real radius, the entries past it repeat the profile
            // at the radius.
            double x = Math.min(radius, (double) k / (n - 1) * cells * cellSize);
            Double z = tool.profileHeight(x);
            // A null profile height is treated as 0.
            offsets[k] = z == null ? 0f : (float) (double) z;
        }
        return new ProfileTable((float) cells, (float) ((n - 1) / cells), offsets);
    }

    /**
     * Widens small reaches: the disk grows by shift, and apply subtracts it again from each cell's
     * distance before reading the profile. Example: reach 0.5 gives 0.75 and a disk of 1.25; reach
     * 1.75 or more gives 0.
     */
    static float shift(float reach) { return Math.max(0f, Math.min(0.75f, 1.75f - reach)); }

    /**
     * Columns of row {@code j} inside the circle around (sx, sy): writes [i0, i1, bits of dy]
     * into {@code out}; false when the row misses the circle.
     */
    static boolean span(int j, float sx, float sy, float radius, int[] out) {
        // Distance in cells from row j to the centre; rem below zero means the row lies outside
        // the circle.
        float dy = j - sy;
        float rem = radius * radius - dy * dy;
        if (rem < 0f) return false;
        float w = (float) Math.sqrt(rem);
        // Only columns whose centres lie on or inside the circle count. Example: j 3, sy 2.5,
        // radius 1 and sx 4 give w ≈ 0.866, i0 = ceil(3.134) = 4 and i1 = floor(4.866) = 4.
        int i0 = (int) Math.ceil(sx - w);
        int i1 = (int) Math.floor(sx + w);
        if (i0 > i1) return false;
        out[0] = i0;
        out[1] = i1;
        // dy travels as raw float bits so the int array can carry it back.
        out[2] = Float.floatToRawIntBits(dy);
        return true;
    }

    /** Cuts the moves of a toolpath result into the heights. */
    public void apply(ToolpathResult result) {
        final Tool tool = result.tool;
        final double h = cellSize;
        final float bottom = (float) -job.thickness;

        final ProfileTable full = profileTable(tool, tool.radius(), h);
        // A separate table is built only when the sweep radius is smaller; otherwise both names
        // share one table.
        final ProfileTable sweep = tool.sweepRadius() < tool.radius() ? profileTable(tool, tool.sweepRadius(), h) : full;
        final int nx = this.nx, ny = this.ny;

        final java.util.List<Move> moves = result.moves;
        // Samples are spaced half a cell apart along each move.
        final double step = h * 0.5;

        StockSamples samples = new StockSamples();
        // Total length of the moves that go below the stock top, to size the sample buffer.
        double coverLen = 0;
        // The walk starts at the first move's end, so the first move adds no length and no
        // samples.
        Vec3 pos = moves.isEmpty() ? new Vec3(0, 0, job.safeZ) : moves.get(0).to();
        for (Move m : moves) {
            if (pos.z() < 0 || m.to().z() < 0) coverLen += pos.distance(m.to());
            pos = m.to();
        }
        // Sizes the buffer ahead, plus one per move since each sampled move also gets an end
        // sample.
        samples.reserveCapacity((int) (coverLen / step) + moves.size());
        pos = moves.isEmpty() ? new Vec3(0, 0, job.safeZ) : moves.get(0).to();
        for (Move m : moves) {
            Vec3 to = m.to();
            if (pos.z() >= 0 && to.z() >= 0) {
                pos = to;
                continue;   // pure rapid above stock
            }
            double dist = pos.distance(to);
            boolean vertical = Math.abs(to.x() - pos.x()) < 1e-6 && Math.abs(to.y() - pos.y()) < 1e-6;
            // Example: a 1.2-long move with step 0.25 gives 5 steps and 6 samples, both ends
            // included.
            int nSteps = Math.max(1, (int) Math.ceil(dist / step));
            for (int s = 0; s <= nSteps; s++) {
                double t = (double) s / nSteps;
                double wx = pos.x() + (to.x() - pos.x()) * t;
                double wy = pos.y() + (to.y() - pos.y()) * t;
                float cz = (float) (pos.z() + (to.z() - pos.z()) * t);
                // Only points below the stock top cut.
                if (cz >= 0) continue;
                float cx = (float) (wx / h), cy = (float) (wy / h);
                // Straight plunges use the full profile; any move with XY travel uses the sweep
                // profile.
                float reach = (vertical ? full : sweep).reach(cz);
                float shft = shift(reach);
                float hr = reach + shft;
                // Skips samples whose widened disk lies wholly outside the grid.
                if (cx + hr < 0 || cx - hr > nx - 1 || cy + hr < 0 || cy - hr > ny - 1) continue;
                samples.append(cx, cy, cz, hr, vertical, shft);
            }
            pos = to;
        }
        final int count = samples.count();
        if (count <= 0) return;

        final GenerationContext ctx = GenerationContext.current();
        final StockSweepBackend backend = ComputeBackends.stockSweep();
        // A false result from the backend falls through to the CPU path with the same samples.
        if (ctx.budget.useGPU() && backend != null &&
                backend.sweep(samples, full, sweep, heights, nx, ny, bottom)) return;

        final float[] sx = samples.x, sy = samples.y, sz = samples.z,
                        sr = samples.r, ssh = samples.shift;
        final byte[] spl = samples.plunge;

        // Band-partitioned so each thread owns whole rows - no two sweeps write the same cell.
        final int nBands = Math.max(1, Math.min(ny, ctx.budget.parallelWorkers() * 3));
        // Rounds up so the bands cover every row. Example: ny 101 with 12 bands gives 9-row bands,
        // the last holding rows 99 and 100.
        final int bandH = (ny + nBands - 1) / nBands;
        final int[] bandOff = new int[nBands + 1];
        // First pass of a counting sort: each sample is counted in every band its clipped row
        // range reaches.
        for (int k = 0; k < count; k++) {
            int j0 = Math.max(0, (int) Math.ceil(sy[k] - sr[k]));
            int j1 = Math.min(ny - 1, (int) Math.floor(sy[k] + sr[k]));
            if (j0 > j1) continue;
            for (int b = j0 / bandH; b <= j1 / bandH; b++) bandOff[b + 1]++;
        }
        // Prefix sums turn the counts into start offsets.
        for (int b = 1; b <= nBands; b++) bandOff[b] += bandOff[b - 1];
        final int[] bandSamples = new int[bandOff[nBands]];
        int[] cursor = bandOff.clone();
        // The second pass must use the same row range as the first, or the offsets stop matching.
        // Samples fill in rising k, so each band sees them in path order.
        for (int k = 0; k < count; k++) {
            int j0 = Math.max(0, (int) Math.ceil(sy[k] - sr[k]));
            int j1 = Math.min(ny - 1, (int) Math.floor(sy[k] + sr[k]));
            if (j0 > j1) continue;
            for (int b = j0 / bandH; b <= j1 / bandH; b++) bandSamples[cursor[b]++] = k;
        }

        final boolean fullFlat = full.isFlat(), sweepFlat = sweep.isFlat();
        final float fullMin = full.offsets[0], sweepMin = sweep.offsets[0];
        final float[] grid = heights;

        // Each band writes only rows j0 to j1 - 1, so bands share no cells and need no locking.
        Parallel.concurrentPerform(nBands, band -> {
            int j0 = band * bandH, j1 = Math.min(ny, j0 + bandH);
            // Cancellation is checked once per band, before any cell is written.
            if (j0 >= j1 || ctx.isCancelled()) return;
            int[] si = new int[3], pi = new int[3];   // span out, previous-sample span out
            for (int b = bandOff[band]; b < bandOff[band + 1]; b++) {
                int k = bandSamples[b];
                boolean vertical = spl[k] != 0;
                ProfileTable tab = vertical ? full : sweep;
                float[] offs = tab.offsets;
                float per = tab.perCell;
                boolean flat = vertical ? fullFlat : sweepFlat;
                float px = sx[k], py = sy[k], pz = sz[k], pr = sr[k], sh = ssh[k];
                // Clips the sample's rows to this band.
                int rj0 = Math.max(j0, (int) Math.ceil(py - pr));
                int rj1 = Math.min(j1 - 1, (int) Math.floor(py + pr));
                if (rj0 > rj1) continue;
                int prevK = -1;
                // A flat sample may skip cells the preceding sample already painted, when that
                // sample was also flat and cut at least as deep; those cells already hold that
                // depth or lower. Because samples arrive in k order, k - 1 was processed first in
                // any row both reach within this band.
                if (flat && k > 0) {
                    boolean prevVertical = spl[k - 1] != 0;
                    boolean prevFlat = prevVertical ? fullFlat : sweepFlat;
                    float prevMin = prevVertical ? fullMin : sweepMin;
                    if (prevFlat && Math.max(bottom, sz[k - 1] + prevMin) <= Math.max(bottom, pz + offs[0])) prevK = k - 1;
                }
                for (int j = rj0; j <= rj1; j++) {
                    if (!span(j, px, py, pr, si)) continue;
                    int i0 = Math.max(0, si[0]), i1 = Math.min(nx - 1, si[1]);
                    if (i0 > i1) continue;
                    float dy = Float.intBitsToFloat(si[2]);
                    int row = j * nx;
                    if (flat) {
                        // Flat depth is position-independent: the disk fills with one depth,
                        // minus the sub-span the previous, at least as deep sample already painted.
                        float depth = Math.max(bottom, pz + offs[0]);
                        if (prevK >= 0 && span(j, sx[prevK], sy[prevK], sr[prevK], pi) &&
                            pi[0] <= i1 && pi[1] >= i0) {
                            // Paints only the parts of this row outside the previous disk's span;
                            // either loop is empty when that span runs past the edge.
                            for (int i = i0; i < pi[0]; i++) if (depth < grid[row + i]) grid[row + i] = depth;
                            for (int i = pi[1] + 1; i <= i1; i++) if (depth < grid[row + i]) grid[row + i] = depth;
                        } else {
                            for (int i = i0; i <= i1; i++) if (depth < grid[row + i]) grid[row + i] = depth;
                        }
                        continue;
                    }
                    int last = offs.length - 1;
                    float dy2 = dy * dy;
                    for (int i = i0; i <= i1; i++) {
                        float dx = i - px;
                        // Distance from the sample, minus the shift, indexes the table at perCell
                        // entries per cell.
                        float r = Math.max(0f, (float) Math.sqrt(dx * dx + dy2) - sh);
                        float idx = r * per;
                        int lo = (int) idx;
                        // Linear interpolation between table entries; distances past the end use
                        // the last entry. Example: per 32 and r 0.5 read offs[16] exactly.
                        float v = lo >= last ? offs[last] : offs[lo] + (offs[lo + 1] - offs[lo]) * (idx - lo);
                        // Depth is clamped to the stock bottom and only replaces a higher cell.
                        float again = Math.max(bottom, pz + v);
                        if (again < grid[row + i]) grid[row + i] = again;
                    }
                }
            }
        });
    }
}
