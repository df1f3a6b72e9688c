package com.evmevik.burin.core;

import com.evmevik.burin.core.compute.ComputeBackends;
import com.evmevik.burin.core.compute.GenerationContext;
import com.evmevik.burin.core.compute.ProfileTable;
import com.evmevik.burin.core.compute.StockSamples;
import com.evmevik.burin.core.compute.StockSweepBackend;

import java.util.List;

/** Rasterized material-removal simulation: the carved height per grid cell, which can be saved
 * and restored. */
public final class StockSimulator {

    public final JobSetup job;
    public final double cellSize;
    public final int nx, ny;
    public float[] heights;

    /** Sizes the grid from the current generation budget's cell limit. */
    public StockSimulator(JobSetup job) { this(job, null); }

    /** Sizes the grid using {@code maxCells} instead of the budget's limit when it is given.
     * The cell size is chosen so the grid holds about that many cells, but never goes below
     * 0.05. */
    public StockSimulator(JobSetup job, Integer maxCells) {
        // A null maxCells falls back to the budget, so callers that pass nothing follow the
        // generation settings.
        int maxC = maxCells != null ? maxCells
                : GenerationContext.current().budget.maxSimulationCells();
        this.job = job;
        // The area is floored at 1 so a zero-sized job still gives a finite, positive cell size
        // instead of zero.
        double area = Math.max(1, job.width * job.height);
        // Example: a 400 by 300 job with 120000 cells gives sqrt(120000 / 120000) = 1.0 per cell;
        // the 0.05 floor caps resolution on small jobs.
        cellSize = Math.max(0.05, Math.sqrt(area / maxC));
        // The +1 puts a sample on both edges, so a 400 wide job at cell 1.0 has 401 columns; at
        // least 2 keeps interpolation across one cell possible.
        nx = Math.max(2, (int) Math.ceil(job.width / cellSize) + 1);
        ny = Math.max(2, (int) Math.ceil(job.height / cellSize) + 1);
        // Carving only ever lowers these values, so a fresh zeroed array is the uncut stock.
        heights = new float[nx * ny];       // height relative to the stock's top surface, 0 = uncut
    }

    /** Discards all carving so the simulation can run again from the untouched stock. */
    public void reset() { heights = new float[nx * ny]; }

    /** Puts back a previously saved heightmap. The simulator must have been built for the same
     * grid, or the cell count will not match. */
    public void restore(float[] saved) {
        if (saved.length != nx * ny)
            throw new IllegalArgumentException("heights from a different simulator");
        // The array is cloned so later carving never changes the caller's saved copy.
        heights = saved.clone();
    }

    /** Carved height relative to the top surface at grid cell {@code (i, j)}. */
    public float height(int i, int j) { return heights[j * nx + i]; }

    /** Tabulates the tool's carve profile from 0 to {@code radius}, so the hot loop interpolates
     * instead of calling Tool.profileHeight per cell. */
    static ProfileTable profileTable(Tool tool, double radius, double cellSize) {
        // The reach is at least just over sqrt(0.5) cells, so even a tiny tool covers the nearest
        // cell from any position within a cell.
        double cells = Math.max(radius / cellSize, Math.sqrt(0.5) + 1e-6);
        // About 16 table entries per cell of radius, clamped to 64..8192; the extra entry holds
        // the value at the rim so interpolation at k+1 stays in range.
        int segs = Math.min(8192, Math.max(64, (int) Math.ceil(cells * 16))) + 1;
        float[] offs = new float[segs];
        for (int k = 0; k < segs; k++) {
            // Min with radius keeps the sample distance inside the tool when the widened reach
            // exceeds the real radius.
            double d = Math.min(radius, k / (double) (segs - 1) * cells * cellSize);
            Double o = tool.profileHeight(d);
            // A null profile height is stored as 0, meaning no offset from the tool tip at that
            // distance.
            offs[k] = o == null ? 0f : (float) (double) o;
        }
        // perCell converts a distance in cells to a table index: (segs - 1) entries span cells
        // cells.
        return new ProfileTable((float) cells, (float) ((segs - 1) / cells), offs);
    }

    /** The column span at row {@code j} covered by a disc of {@code radius} centred at
     * {@code (sx, sy)}. Returns false when the row misses the disc or the span holds no column;
     * otherwise packs {@code i0, i1} and the raw bits of {@code dy} into {@code out}. */
    static boolean span(int j, float sx, float sy, float radius, int[] out) {
        float dy = j - sy;
        float rem = radius * radius - dy * dy;
        // A negative remainder means the row lies outside the disc.
        if (rem < 0) return false;
        float w = (float) Math.sqrt(rem);
        // Ceil and floor keep only columns whose centres lie inside the disc; a narrow chord can
        // hold none.
        int i0 = (int) Math.ceil(sx - w);
        int i1 = (int) Math.floor(sx + w);
        if (i0 > i1) return false;
        // dy goes out as raw bits so one int array can return all three values without allocating.
        out[0] = i0; out[1] = i1; out[2] = Float.floatToRawIntBits(dy);
        return true;
    }

    /** Carves every cutting move of {@code result} into the stock. */
    public void apply(ToolpathResult result) {
        Tool tool = result.tool;
        double h = cellSize;
        float bottom = (float) -job.thickness;

        // Profile tables for plunges (full radius) and for sideways moves (sweep radius).
        ProfileTable full = profileTable(tool, tool.radius(), h);
        // Sideways moves share the plunge table when the sweep radius is not smaller.
        ProfileTable sweep = tool.sweepRadius() < tool.radius()
                ? profileTable(tool, tool.sweepRadius(), h) : full;

        // Copied to locals so the band lambda captures plain values.
        int nx = this.nx, ny = this.ny;

        List<Move> moves = result.moves;
        // Samples are taken every half cell along each cutting move.
        double step = h * 0.5;
        StockSamples samples = new StockSamples();
        // Reserve once for the length of the moves below the surface instead of growing the
        // sample arrays as they fill.
        double length = 0;
        // The walk starts at the first move's endpoint, so the first move contributes no length.
        Vec3 p = moves.isEmpty() ? new Vec3(0, 0, job.safeZ) : moves.get(0).to();
        for (Move m : moves) {
            // A segment counts when either end is below the surface, matching the filter in the
            // sampling loop.
            if (p.z() < 0 || m.to().z() < 0) length += p.distance(m.to());
            p = m.to();
        }
        // One extra sample per move covers the endpoint that each segment samples in addition to
        // its steps.
        samples.reserveCapacity((int) (length / step) + moves.size());
        p = moves.isEmpty() ? new Vec3(0, 0, job.safeZ) : moves.get(0).to();
        for (Move m : moves) {
            Vec3 to = m.to();
            // Segments wholly at or above the surface cut nothing.
            if (p.z() >= 0 && to.z() >= 0) { p = to; continue; }
            double len = p.distance(to);
            // A move with no horizontal travel beyond 1e-6 is a plunge and uses the full-radius
            // table.
            boolean plunge = Math.abs(to.x() - p.x()) < 1e-6 && Math.abs(to.y() - p.y()) < 1e-6;
            int steps = Math.max(1, (int) Math.ceil(len / step));
            // Both ends are sampled, so a segment with steps = n gives n + 1 samples.
            for (int s = 0; s <= steps; s++) {
                double t = (double) s / steps;
                double x = p.x() + (to.x() - p.x()) * t;
                double y = p.y() + (to.y() - p.y()) * t;
                float z = (float) (p.z() + (to.z() - p.z()) * t);
                // Samples above the surface are skipped even on a segment that dips below it.
                if (z >= 0) continue;
                float fx = (float) (x / h), fy = (float) (y / h);
                float r = (plunge ? full : sweep).reach(z);
                // Samples whose footprint misses the grid entirely are dropped.
                if (fx + r < 0 || fx - r > nx - 1 || fy + r < 0 || fy - r > ny - 1) continue;
                samples.append(fx, fy, z, r, plunge);
            }
            p = to;
        }
        if (samples.count() <= 0) return;

        GenerationContext ctx = GenerationContext.current();
        // GPU sweep when available and enabled; otherwise the CPU loops below.
        StockSweepBackend backend = ComputeBackends.stockSweep();
        // A backend that returns false falls through to the CPU path, which carves the same
        // heights.
        if (ctx.budget.useGPU() && backend != null
                && backend.sweep(samples, full, sweep, heights, nx, ny, bottom)) return;

        // Band parallelism: each job owns a disjoint row range of the heightmap, so workers never
        // write the same cell. Samples are bucketed to the bands their footprint overlaps, keeping
        // each worker's work proportional to its own strip rather than the whole toolpath, with
        // carving order preserved within a band.
        int sampleCount = samples.count();
        float[] sxs = samples.x, sys = samples.y, sz = samples.z, sr = samples.r;
        byte[] spl = samples.plunge;
        // Three bands per worker spreads uneven work; never more bands than rows.
        int workers = ctx.budget.parallelWorkers(), bandCount = Math.max(1, Math.min(ny, workers * 3));
        int bandHeight = (ny + bandCount - 1) / bandCount;
        int[] counts = new int[bandCount + 1];          // counts[b+1], prefix-summed to counts[b]
        for (int s = 0; s < sampleCount; s++) {
            int lo = Math.max(0, (int) Math.ceil(sys[s] - sr[s]));
            int hi = Math.min(ny - 1, (int) Math.floor(sys[s] + sr[s]));
            // Each sample is counted in every band its row range touches, so one sample may be
            // stamped by several workers, each inside its own rows.
            if (lo <= hi) for (int b = lo / bandHeight; b <= hi / bandHeight; b++) counts[b + 1]++;
        }
        // After this prefix sum counts[b]..counts[b+1] is band b's slice of items.
        for (int b = 1; b <= bandCount; b++) counts[b] += counts[b - 1];
        int[] items = new int[counts[bandCount]];
        int[] fill = counts.clone();
        for (int s = 0; s < sampleCount; s++) {
            int lo = Math.max(0, (int) Math.ceil(sys[s] - sr[s]));
            int hi = Math.min(ny - 1, (int) Math.floor(sys[s] + sr[s]));
            // Samples are added in increasing order, so each band carves in toolpath order.
            if (lo <= hi) for (int b = lo / bandHeight; b <= hi / bandHeight; b++) items[fill[b]++] = s;
        }
        boolean fullFlat = full.isFlat(), sweepFlat = sweep.isFlat();
        float fullFloor = full.offsets[0], sweepFloor = sweep.offsets[0];
        float[] base = heights;
        Parallel.concurrentPerform(bandCount, band -> {
            int j0 = band * bandHeight, j1 = Math.min(ny, j0 + bandHeight);
            // The last bands can be empty when bandHeight rounding covers ny with fewer bands.
            if (j0 >= j1 || ctx.isCancelled()) return;
            int[] sp = new int[3], prevSp = new int[3];
            for (int si = counts[band]; si < counts[band + 1]; si++) {
                int smp = items[si];
                boolean plunge = spl[smp] != 0;
                ProfileTable pt = plunge ? full : sweep;
                float[] offs = pt.offsets;
                float perCell = pt.perCell;
                boolean flatFoot = plunge ? fullFlat : sweepFlat;
                float msx = sxs[smp], msy = sys[smp], msz = sz[smp], msr = sr[smp];
                int jA = Math.max(j0, (int) Math.ceil(msy - msr));
                int jB = Math.min(j1 - 1, (int) Math.floor(msy + msr));
                if (jA > jB) continue;
                // Cross-sample coalescing: when this sample and the previous one are both flat
                // and the previous one cut no higher, the cells under both already hold a value
                // no higher than this sample's, so only the part outside the previous span needs
                // stamping.
                int prev = -1;
                // Coalescing compares with sample smp - 1 in toolpath order, whether or not that
                // sample is in this band.
                if (flatFoot && smp > 0) {
                    boolean pp = spl[smp - 1] != 0;
                    if ((pp ? fullFlat : sweepFlat)
                            && Math.max(bottom, sz[smp - 1] + (pp ? fullFloor : sweepFloor))
                                    <= Math.max(bottom, msz + offs[0]))
                        prev = smp - 1;
                }
                for (int j = jA; j <= jB; j++) {
                    if (!span(j, msx, msy, msr, sp)) continue;
                    // Spans are clipped to the grid, but the previous span below is compared
                    // unclipped.
                    int i0 = Math.max(0, sp[0]), i1 = Math.min(nx - 1, sp[1]);
                    if (i0 > i1) continue;
                    float dy = Float.intBitsToFloat(sp[2]);
                    int rowBase = j * nx;
                    if (flatFoot) {
                        // Cuts never go below the stock bottom.
                        float nz = Math.max(bottom, msz + offs[0]);
                        if (prev >= 0 && span(j, sxs[prev], sys[prev], sr[prev], prevSp)
                                && prevSp[0] <= i1 && prevSp[1] >= i0) {
                            // Only the columns outside the previous sample's span on this row are
                            // stamped.
                            for (int i = i0; i < prevSp[0]; i++)
                                if (nz < base[rowBase + i]) base[rowBase + i] = nz;
                            for (int i = prevSp[1] + 1; i <= i1; i++)
                                if (nz < base[rowBase + i]) base[rowBase + i] = nz;
                        } else {
                            // With no overlapping previous span the whole row span is stamped.
                            for (int i = i0; i <= i1; i++)
                                if (nz < base[rowBase + i]) base[rowBase + i] = nz;
                        }
                    } else {
                        int last = offs.length - 1;
                        float dy2 = dy * dy;
                        for (int i = i0; i <= i1; i++) {
                            float dx = i - msx;
                            float u = (float) Math.sqrt(dx * dx + dy2) * perCell;
                            int k = (int) u;
                            // Beyond the last entry the rim value is used; otherwise it
                            // interpolates linearly between entries k and k + 1.
                            float off = k >= last ? offs[last] : offs[k] + (offs[k + 1] - offs[k]) * (u - k);
                            float nz = Math.max(bottom, msz + off);
                            // Keeping the minimum makes samples commute within a cell, so band and
                            // GPU results do not depend on sample order.
                            if (nz < base[rowBase + i]) base[rowBase + i] = nz;
                        }
                    }
                }
            }
        });
    }
}
