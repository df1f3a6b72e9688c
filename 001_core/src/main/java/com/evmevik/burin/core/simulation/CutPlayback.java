package com.evmevik.burin.core.simulation;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.Move;
import com.evmevik.burin.core.MoveKind;
import com.evmevik.burin.core.StockSimulator;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolpathResult;
import com.evmevik.burin.core.Vec3;
import com.evmevik.burin.core.compute.ComputeBudget;
import com.evmevik.burin.core.compute.GenerationContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

// Replays a cut timeline into a StockSimulator. Checkpoints of the stock heights (and laser burn)
// are kept at a fixed time interval sized by a memory budget, so seeking backward restores the
// nearest earlier checkpoint and cuts forward from there.
public final class CutPlayback {

    /** Inclusive rectangle of grid cells that need re-meshing or re-tinting. */
    public record CellRect(int i0, int j0, int i1, int j1) {
        public CellRect union(CellRect o) {
            return new CellRect(Math.min(i0, o.i0), Math.min(j0, o.j0), Math.max(i1, o.i1), Math.max(j1, o.j1));
        }
    }

    public final CutTimeline timeline;
    public final StockSimulator sim;
    public byte[] burn;          // per-cell sticky laser burn 0…255
    public final boolean hasLaser;
    public final double checkpointInterval;

    private record Checkpoint(double time, float[] heights, byte[] burn) { }

    private double time = 0;
    private final Map<Integer, Checkpoint> checkpoints = new HashMap<>();
    private int cursorSegment = 0;
    private double cursorFraction = 0;
    private CellRect dirty;

    /** `maxCells` = sim grid resolution; `memoryBudget` bytes bound the checkpoint count. */
    public CutPlayback(CutTimeline timeline, JobSetup job, int maxCells, int memoryBudget) {
        this.timeline = timeline;
        this.sim = new StockSimulator(job, maxCells);
        boolean laser = false;
        // Laser burn storage is sized only when some program uses a laser.
        for (CutProgram p : timeline.programs)
            if (p.tool().isLaser()) laser = true;
        this.hasLaser = laser;
        this.burn = new byte[hasLaser ? sim.nx * sim.ny : 0];
        // Each checkpoint holds 4 bytes per float height plus 1 burn byte per cell when a laser is
        // present.
        int perState = sim.nx * sim.ny * (4 + (hasLaser ? 1 : 0));
        // Between 8 and 200 checkpoints. For example, a 96 MiB budget and a 500×500 grid give
        // 100663296 / 1000000 = 100 checkpoints.
        int count = Math.max(8, Math.min(200, memoryBudget / Math.max(1, perState)));
        // Intervals are at least 0.5 time units, so short timelines don't checkpoint too densely.
        this.checkpointInterval = Math.max(0.5, timeline.duration / count);
    }

    public CutPlayback(CutTimeline timeline, JobSetup job, int maxCells) {
        this(timeline, job, maxCells, 96 << 20);
    }

    public double time() { return time; }

    public CellRect allCells() { return new CellRect(0, 0, sim.nx - 1, sim.ny - 1); }

    /** Cut the stock to `t`, or restore the nearest earlier checkpoint and cut forward if `t` moved
     *  backward. Returns the rect that needs re-meshing, or null if nothing changed. */
    public CellRect seek(double to) {
        double t = Math.min(Math.max(0, to), timeline.duration);
        dirty = null;
        if (t < time) {
            // Keys start at 1, because time 0 is the reset state and is never stored.
            int k = (int) Math.floor(t / checkpointInterval);
            boolean restored = false;
            // Restore the nearest earlier checkpoint, or start over from zero if there is none.
            for (int key = k; key >= 1; key--) {
                Checkpoint c = checkpoints.get(key);
                if (c != null) {
                    sim.restore(c.heights());
                    // Cloned so later burning doesn't alter the stored checkpoint.
                    if (hasLaser) burn = c.burn().clone();
                    moveCursor(c.time());
                    restored = true;
                    break;
                }
            }
            if (!restored) { sim.reset(); if (hasLaser) burn = new byte[burn.length]; moveCursor(0); }
            // The whole grid is dirty because the restored state may differ anywhere from what was
            // shown.
            dirty = allCells();   // re-mesh over the reverted footprint too
        }
        while (time < t) {
            // The next checkpoint boundary after time; the 1e-9 keeps a time sitting exactly on a
            // boundary from selecting that same boundary again.
            double next = ((int) Math.floor(time / checkpointInterval + 1e-9) + 1) * checkpointInterval;
            // nextUp ensures progress even when time already equals a boundary, so the loop can't
            // stall.
            double stop = Math.max(Math.min(t, next), Math.min(t, Math.nextUp(time)));
            cut(stop);
            // Stores a checkpoint only when the stop lands on a boundary, and only the first time
            // it is reached.
            int key = (int) CFormat.rounded(stop / checkpointInterval);
            if (Math.abs(stop - key * checkpointInterval) < 1e-9 && key > 0 && !checkpoints.containsKey(key))
                checkpoints.put(key, new Checkpoint(stop, sim.heights.clone(), burn.clone()));
        }
        return dirty;
    }

    private void moveCursor(double t) {
        time = t;
        Integer i = timeline.segmentIndex(t);
        if (i == null) { cursorSegment = 0; cursorFraction = 0; return; }
        cursorSegment = i;
        cursorFraction = timeline.fraction(i, t);
    }

    /** Accumulates one tool's consecutive feed moves; flushed in one apply. */
    private final class Batch {
        final List<Move> moves = new ArrayList<>();
        Tool tool;
        Vec3 start = new Vec3(0, 0, 0);

        void flush() {
            if (tool != null && !moves.isEmpty()) {
                List<Move> all = new ArrayList<>(moves.size() + 1);
                // The batch is prefixed with a rapid to its start so the simulator begins at the
                // right position without cutting a path to it.
                all.add(new Move(MoveKind.rapid, start));
                all.addAll(moves);
                ToolpathResult result = new ToolpathResult(UUID.randomUUID(), tool, all, new ArrayList<>());
                ComputeBudget budget = GenerationContext.current().budget;
                // Batches under 4000 moves are applied without the GPU.
                if (moves.size() < 4000) budget = budget.withUseGPU(false);
                GenerationContext.run(new GenerationContext(budget), () -> sim.apply(result));
                List<Vec3> pts = new ArrayList<>(moves.size() + 1);
                for (Move m : moves) pts.add(m.to());
                // The start is included so the dirty rect covers the first move's origin.
                pts.add(start);
                markDirty(pts, tool.radius());
            }
            moves.clear();
            tool = null;
        }
    }

    /** Forward advance from the cursor to `t`: milling moves are applied in per-tool batches
     *  (rapids and tool changes break batches), laser cuts and dwells burn into the burn grid. */
    private void cut(double t) {
        // The target segment is looked up directly rather than walked to from the cursor.
        Integer lastIdx = timeline.segmentIndex(t);
        // A time outside every segment cuts nothing; only the clock moves.
        if (lastIdx == null) { time = t; return; }
        int last = lastIdx;
        double lastFraction = timeline.fraction(last, t);
        Batch batch = new Batch();
        int i = cursorSegment;
        double f0 = cursorFraction;
        while (i <= last) {
            CutTimeline.Segment seg = timeline.segments.get(i);
            double f1 = i == last ? lastFraction : 1;
            MotionSegment m = seg.motion();
            if (f1 > f0 && m.kind == MotionSegment.Kind.cut) {
                Tool tool = timeline.programs.get(seg.program()).tool();
                List<Vec3> pieces = points(m, f0, f1);
                if (tool.isLaser()) {
                    // Laser cuts only burn; any pending milling batch is applied first.
                    batch.flush();
                    if (m.power > 0) {
                        // Start the trace at the piece's start so the whole piece is burned.
                        List<Vec3> pts = new ArrayList<>(pieces.size() + 1);
                        pts.add(m.point(f0));
                        pts.addAll(pieces);
                        burnAlong(pts, tool, m.power);
                    }
                } else {
                    Vec3 from = m.point(f0);
                    // A gap of more than 1e-6 from the last queued point starts a new batch, so no
                    // cut is simulated across the jump.
                    boolean broken = !batch.moves.isEmpty()
                            && batch.moves.get(batch.moves.size() - 1).to().distance(from) > 1e-6;
                    if (!tool.equals(batch.tool) || broken) {
                        batch.flush();
                        batch.tool = tool;
                        batch.start = from;
                    }
                    for (Vec3 p : pieces) batch.moves.add(new Move(MoveKind.feed, p));
                }
            } else if (m.kind == MotionSegment.Kind.dwell && f1 > f0 && m.power > 0
                    && timeline.programs.get(seg.program()).tool().isLaser()) {
                batch.flush();
                // A dwell burns one disc at its start point.
                burnAlong(List.of(m.start, m.start), timeline.programs.get(seg.program()).tool(),
                        m.power);
            } else if (m.kind == MotionSegment.Kind.rapid && f1 > f0 && batch.tool != null) {
                // A rapid ends the batch so the next batch doesn't cut along it.
                batch.flush();
            }
            if (i == last) break;
            i++;
            f0 = 0;
        }
        batch.flush();
        cursorSegment = last;
        cursorFraction = lastFraction;
        time = t;
    }

    /** The waypoints a segment piece visits (arcs sampled along their polyline). */
    private List<Vec3> points(MotionSegment m, double f0, double f1) {
        List<Vec3> out = new ArrayList<>();
        // Straight segments need only their end point; the batch's previous point supplies the
        // start.
        if (m.center == null) { out.add(m.point(f1)); return out; }
        // Arcs are sampled at a quarter cell, but no finer than 0.01 mm.
        List<Vec3> all = m.polyline(Math.max(0.01, sim.cellSize * 0.25));
        int n = all.size();
        int k0 = (int) Math.floor(f0 * n);
        int k1 = (int) Math.ceil(f1 * n);
        // Keeps only the sampled vertices strictly inside the f0–f1 piece; the exact end point is
        // added after.
        if (k1 > k0 + 1) for (int k = k0 + 1; k < k1; k++) if (k - 1 < n) out.add(all.get(k - 1));
        out.add(m.point(f1));
        return out;
    }

    /** Stamps a disc of the tool radius at half-cell steps along the points, keeping the strongest
     *  burn per cell, and marks the covered cells dirty. */
    private void burnAlong(List<Vec3> pts, Tool tool, double power) {
        double h = sim.cellSize;
        int r = Math.max(0, (int) Math.floor(tool.radius() / h));
        // Power is mapped to 1–255, so any positive power leaves a visible mark.
        int v = (int) Math.min(255, Math.max(1, CFormat.rounded(power * 255)));
        int nx = sim.nx;
        int ny = sim.ny;
        // With fewer than two points nothing is stamped, but the area is still marked dirty.
        for (int k = 1; k < Math.max(2, pts.size()); k++) {
            if (k < pts.size()) {
                Vec3 a = pts.get(k - 1);
                Vec3 b = pts.get(k);
                // Steps of half a cell, so consecutive discs overlap with no gaps.
                int n = Math.max(1, (int) (a.distance(b) / (h * 0.5)));
                for (int s = 0; s <= n; s++) {
                    double t = (double) s / n;
                    int ci = (int) CFormat.rounded((a.x() + (b.x() - a.x()) * t) / h);
                    int cj = (int) CFormat.rounded((a.y() + (b.y() - a.y()) * t) / h);
                    for (int dj = -r; dj <= r; dj++) {
                        int j = cj + dj;
                        if (j < 0 || j >= ny) continue;
                        for (int di = -r; di <= r; di++) {
                            if (di * di + dj * dj > r * r) continue;
                            int ii = ci + di;
                            if (ii < 0 || ii >= nx) continue;
                            int idx = j * nx + ii;
                            // The byte is read as unsigned; burn only rises, so overlapping stamps
                            // never lighten a cell.
                            if ((burn[idx] & 0xff) < v) burn[idx] = (byte) v;
                        }
                    }
                }
            }
        }
        markDirty(pts, tool.radius());
    }

    private void markDirty(List<Vec3> pts, double radius) {
        if (pts.isEmpty()) return;
        double h = sim.cellSize;
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (Vec3 p : pts) {
            minX = Math.min(minX, p.x());
            minY = Math.min(minY, p.y());
            maxX = Math.max(maxX, p.x());
            maxY = Math.max(maxY, p.y());
        }
        // Padded one cell beyond the radius to cover rounding at the edges.
        double pad = radius + h;
        CellRect r = new CellRect(
                Math.max(0, (int) Math.floor((minX - pad) / h)),
                Math.max(0, (int) Math.floor((minY - pad) / h)),
                Math.min(sim.nx - 1, (int) Math.ceil((maxX + pad) / h)),
                Math.min(sim.ny - 1, (int) Math.ceil((maxY + pad) / h)));
        // Points entirely off the grid produce an inverted rect, which is skipped.
        if (r.i0() > r.i1() || r.j0() > r.j1()) return;
        dirty = dirty == null ? r : dirty.union(r);
    }
}
