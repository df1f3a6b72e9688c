package com.evmevik.burin.core.simulation;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.Move;
import com.evmevik.burin.core.MoveKind;
import com.evmevik.burin.core.StockSimulator;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolpathResult;
import com.evmevik.burin.core.Vec3;
import com.evmevik.burin.core.compute.GenerationContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Replays a cut timeline onto a {@link StockSimulator}. Seeking backwards restores the nearest earlier
 * checkpoint and replays forward from there rather than rebuilding from zero.
 */
public final class CutPlayback {
    /** Inclusive rectangular cell span touched by a cut. */
    public record CellRect(int i0, int j0, int i1, int j1) {
        public CellRect union(CellRect o) {
            return new CellRect(Math.min(i0, o.i0), Math.min(j0, o.j0), Math.max(i1, o.i1), Math.max(j1, o.j1));
        }
    }

    /**
     * Heights and burn are private copies taken when the checkpoint is stored.
     */
    private record Checkpoint(double time, float[] heights, byte[] burn) {}

    public final CutTimeline timeline;
    public final StockSimulator sim;
    /** Per-cell burn intensity 0…255 (laser programs only; same grid as {@code sim}). */
    public byte[] burn;

    private double time;
    private final Map<Integer, Checkpoint> checkpoints = new HashMap<>();
    private int cursorSegment;
    private double cursorFraction;
    private CellRect dirty;
    public final boolean hasLaser;
    public final double checkpointInterval;

    public CutPlayback(CutTimeline timeline, JobSetup job, int maxCells, int memoryBudget) {
        this.timeline = timeline;
        this.sim = new StockSimulator(job, maxCells);
        boolean laser = false;
        for (var p : timeline.programs) if (p.tool().isLaser()) { laser = true; break; }
        hasLaser = laser;
        this.burn = new byte[hasLaser ? sim.nx * sim.ny : 0];
        // Bound the checkpoint cache by actual state size rather than by count alone: heights (float) plus burn.
        int perState = sim.nx * sim.ny * (Float.BYTES + (hasLaser ? 1 : 0));
        // Between 8 and 200 checkpoints. For example a 1000 by 1000 router grid uses 4 MB per
        // state, so 96 MB allows 24 checkpoints.
        int count = Math.max(8, Math.min(200, memoryBudget / Math.max(1, perState)));
        // Checkpoints are at least half a time unit apart, so short timelines do not checkpoint
        // every tiny step.
        this.checkpointInterval = Math.max(0.5, timeline.duration / count);
    }

    public CutPlayback(CutTimeline timeline, JobSetup job, int maxCells) {
        this(timeline, job, maxCells, 96 << 20);
    }

    public double time() { return time; }

    /** Every cell — what a checkpoint restore invalidates. */
    public CellRect allCells() { return new CellRect(0, 0, sim.nx - 1, sim.ny - 1); }

    /**
     * Advance the replay to {@code t} (clamped to [0, duration]) and return the cells whose state changed
     * (null when nothing changed). Moving backwards restores the nearest earlier checkpoint, then replays forward.
     */
    public CellRect seek(double t) {
        double target = Math.min(Math.max(0, t), timeline.duration);
        dirty = null;
        if (target < time) {
            // Find the nearest checkpoint at or before target; checkpoint 0 is the empty stock.
            int k = (int) Math.floor(target / checkpointInterval);
            Checkpoint restore = null;
            while (k >= 1 && restore == null) restore = checkpoints.get(k--);
            if (restore != null) {
                sim.restore(restore.heights());
                // Cloned so that replaying forward does not alter the stored checkpoint.
                if (hasLaser) burn = restore.burn().clone();
                moveCursor(restore.time());
            } else {
                sim.reset();
                if (hasLaser) burn = new byte[burn.length];
                moveCursor(0);
            }
            // Restoring or resetting can change any cell, so the whole grid is reported.
            dirty = allCells();
        }
        // Replay forward in bounded spans, checkpointing at boundaries so later backward seeks are cheap.
        while (time < target) {
            // Next interval boundary after time; the epsilon keeps a time sitting on a boundary
            // from landing back on that same boundary.
            double boundary = ((int) Math.floor(time / checkpointInterval + 1e-9) + 1) * checkpointInterval;
            // nextUp guarantees time strictly advances, so the loop ends even when boundary rounds
            // to the current time.
            double stop = Math.max(Math.min(target, boundary), Math.min(target, Math.nextUp(time)));
            cut(stop);
            int key = (int) CFormat.rounded(stop / checkpointInterval);
            // A checkpoint is stored only when stop lands on a boundary, and an existing one is
            // never replaced.
            if (Math.abs(stop - key * checkpointInterval) < 1e-9 && key > 0 && !checkpoints.containsKey(key))
                checkpoints.put(key, new Checkpoint(stop, sim.heights.clone(), burn.clone()));
        }
        return dirty;
    }

    private void moveCursor(double t) {
        time = t;
        Integer seg = timeline.segmentIndex(t);
        if (seg == null) { cursorSegment = 0; cursorFraction = 0; return; }
        cursorSegment = seg;
        cursorFraction = timeline.fraction(seg, t);
    }

    /** One cutting run of consecutive same-tool in-material spans, emitted to the simulator as a single path. */
    private final class Batch {
        final List<Move> moves = new ArrayList<>();
        Tool tool;
        Vec3 start = new Vec3(0, 0, 0);

        void flush() {
            if (tool != null && !moves.isEmpty()) {
                var all = new ArrayList<Move>(moves.size() + 1);
                all.add(new Move(MoveKind.rapid, start));
                all.addAll(moves);
                var path = new ToolpathResult(UUID.randomUUID(), tool, all, new ArrayList<>());
                var budget = GenerationContext.current().budget;
                // Paths under 4000 moves bypass the GPU.
                if (moves.size() < 4000) budget = budget.withUseGPU(false);   // short paths run on the CPU
                GenerationContext.run(
                    new GenerationContext(budget), () -> sim.apply(path));
                var pts = new ArrayList<Vec3>(moves.size() + 1);
                for (var m : moves) pts.add(m.to());
                // The start point is included so the dirty box covers where the run begins.
                pts.add(start);
                markDirty(pts, tool.radius());
            }
            moves.clear();
            tool = null;
        }
    }

    /**
     * Replay segments from the cursor up to time {@code t}: router cuts and rapids below the stock top are swept
     * into the simulator, laser cuts and dwells are burned.
     */
    private void cut(double t) {
        Integer lastSegment = timeline.segmentIndex(t);
        if (lastSegment == null) { time = t; return; }   // no segment at this time
        int last = lastSegment;
        double lastFraction = timeline.fraction(last, t);
        var batch = new Batch();
        int i = cursorSegment;
        double f0 = cursorFraction;
        while (i <= last) {
            var seg = timeline.segments.get(i);
            // Only the last segment is cut partway; earlier ones run to their end.
            double f1 = i == last ? lastFraction : 1;
            var m = seg.motion();
            // A router rapid below the stock top still removes material.
            boolean rapidInMaterial = m.kind == MotionSegment.Kind.rapid
                && Math.min(m.start.z(), m.end.z()) < -1e-9
                && !timeline.programs.get(seg.program()).tool().isLaser();
            if (f1 > f0 && (m.kind == MotionSegment.Kind.cut || rapidInMaterial)) {
                var tool = timeline.programs.get(seg.program()).tool();
                var pts = points(m, f0, f1);
                if (tool.isLaser()) {
                    batch.flush();
                    // Burn from where this span actually starts.
                    if (m.power > 0) {
                        var burnPath = new ArrayList<Vec3>(pts.size() + 1);
                        burnPath.add(m.point(f0));
                        burnPath.addAll(pts);
                        burnAlong(burnPath, tool, m.power);
                    }
                } else {
                    // Start a new batch on a tool change or a gap in the path.
                    var from = m.point(f0);
                    boolean broken = !batch.moves.isEmpty()
                        && batch.moves.get(batch.moves.size() - 1).to().distance(from) > 1e-6;
                    if (!tool.equals(batch.tool) || broken) {
                        batch.flush();
                        batch.tool = tool;
                        batch.start = from;
                    }
                    for (var p : pts) batch.moves.add(new Move(MoveKind.feed, p));
                }
            } else if (m.kind == MotionSegment.Kind.dwell && f1 > f0 && m.power > 0
                    && timeline.programs.get(seg.program()).tool().isLaser()) {
                batch.flush();
                // A dwell is a stationary burn: paint it directly as its own zero-length dot at the spot it fires.
                burnAlong(List.of(m.start, m.start), timeline.programs.get(seg.program()).tool(), m.power);
            } else if (m.kind == MotionSegment.Kind.rapid && f1 > f0 && batch.tool != null) {
                // A travel move breaks the cutting run so its path is not bridged by a straight chord.
                batch.flush();
            }
            if (i == last) break;
            i++;
            f0 = 0;
        }
        batch.flush();
        // The cursor keeps the partial fraction, so the next call resumes mid-segment without
        // cutting anything twice.
        cursorSegment = last;
        cursorFraction = lastFraction;
        time = t;
    }

    /** Points approximating m over [f0, f1]: arcs are split into chords of their polyline. */
    private List<Vec3> points(MotionSegment m, double f0, double f1) {
        var out = new ArrayList<Vec3>();
        // Straight segments need only their end point; the caller supplies the start.
        if (m.center == null) { out.add(m.point(f1)); return out; }
        var poly = m.polyline(Math.max(0.01, sim.cellSize * 0.25));
        int n = poly.size();
        // Polyline vertices whose index lies strictly within the span; the f1 point is added
        // explicitly at the end.
        int k0 = (int) Math.floor(f0 * n), k1 = (int) Math.ceil(f1 * n);
        if (k1 > k0 + 1) for (int k = k0 + 1; k < k1; k++) if (k - 1 < n) out.add(poly.get(k - 1));
        out.add(m.point(f1));
        return out;
    }

    /** Max-deposit a burn disc along the chords of {@code pts} (laser power already 0…1). */
    private void burnAlong(List<Vec3> pts, Tool tool, double power) {
        double h = sim.cellSize;
        // The disc radius is in whole cells; a tool narrower than a cell burns one cell.
        int r = Math.max(0, (int) Math.floor(tool.radius() / h));
        // Nonzero power always burns at least level 1; level 255 is the maximum.
        int v = (int) Math.min(255, Math.max(1, CFormat.rounded(power * 255)));
        int nx = sim.nx, ny = sim.ny;
        for (int k = 1; k < Math.max(2, pts.size()); k++) {
            if (k >= pts.size()) break;
            var a = pts.get(k - 1); var b = pts.get(k);
            // Stamps every half cell along the chord so the disc leaves no gaps.
            int n = Math.max(1, (int) (a.distance(b) / (h * 0.5)));
            for (int s = 0; s <= n; s++) {
                double t = (double) s / n;
                int ci = (int) CFormat.rounded((a.x() + (b.x() - a.x()) * t) / h);
                int cj = (int) CFormat.rounded((a.y() + (b.y() - a.y()) * t) / h);
                for (int dj = -r; dj <= r; dj++) {
                    int j = cj + dj; if (j < 0 || j >= ny) continue;
                    for (int di = -r; di <= r; di++) {
                        if (di * di + dj * dj > r * r) continue;
                        int ii = ci + di; if (ii < 0 || ii >= nx) continue;
                        int idx = j * nx + ii;
                        if ((burn[idx] & 0xFF) < v) burn[idx] = (byte) v;   // max-deposit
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
        for (var p : pts) {
            minX = Math.min(minX, p.x()); minY = Math.min(minY, p.y());
            maxX = Math.max(maxX, p.x()); maxY = Math.max(maxY, p.y());
        }
        // Padded by tool radius plus one cell so rounding at the edges cannot miss a changed cell.
        double pad = radius + h;
        var r = new CellRect(Math.max(0, (int) Math.floor((minX - pad) / h)), Math.max(0, (int) Math.floor((minY - pad) / h)),
            Math.min(sim.nx - 1, (int) Math.ceil((maxX + pad) / h)), Math.min(sim.ny - 1, (int) Math.ceil((maxY + pad) / h)));
        // Paths lying wholly outside the grid produce an empty span and are ignored.
        if (r.i0() > r.i1() || r.j0() > r.j1()) return;
        dirty = dirty == null ? r : dirty.union(r);
    }
}
