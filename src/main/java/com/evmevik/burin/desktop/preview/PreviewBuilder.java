package com.evmevik.burin.desktop.preview;

import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.Move;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.StockSimulator;
import com.evmevik.burin.core.Tile;
import com.evmevik.burin.core.Tiling;
import com.evmevik.burin.core.ToolpathResult;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.Vec3;
import com.evmevik.burin.core.compute.ComputeBudget;
import com.evmevik.burin.core.compute.GenerationContext;
import com.evmevik.burin.core.laser.BurnMap;
import com.evmevik.burin.core.relief.ReliefDetail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

/**
 * Off-UI-thread preview-mesh generation without pile-up: requests are debounced,
 * stale results are dropped by key, and a still-running build is cancelled when
 * a new request arrives.
 */
public final class PreviewBuilder<T> {

    /** The default debounce delay. */
    public static final long debounceMillis = 300;

    /** What one build is handed. */
    public record Inputs(JobSetup job, List<ToolpathResult> results, PreviewQuality quality, Rect2 tileRect) {
        /** The board-wide case: no tile rectangle. */
        public Inputs(JobSetup job, List<ToolpathResult> results, PreviewQuality quality) {
            this(job, results, quality, null);
        }
    }

    /**
     * @param context observed, and cancelled when the request is superseded,
     *        so a long simulation can bail out early.
     */
    public interface Build<T> {
        T build(Inputs inputs, GenerationContext context);
    }

    private final Build<T> build;
    private final ScheduledExecutorService workers;
    private final Executor ui;
    private final long delayMillis;
    private final Supplier<ComputeBudget> budget;

    private BiConsumer<String, T> onBuilt = (k, v) -> {};
    private Runnable onBuildingChanged = () -> {};
    private String builtKey = "";
    private boolean building = false;

    /** One scheduled build; the latest one is the one {@link #request},
     *  {@link #invalidate} and {@link #shutdown} cancel. */
    private static final class Job {
        final String key;
        /** One instance per job, cancelled together with the scheduled future. */
        final GenerationContext context;
        volatile ScheduledFuture<?> future;

        Job(String key, GenerationContext context) {
            this.key = key;
            this.context = context;
        }

        void cancel() {
            context.cancel();
            ScheduledFuture<?> f = future;
            if (f != null) f.cancel(false);
        }
    }

    private Job current;

    public PreviewBuilder(Build<T> build, Executor ui) {
        this(build, ui, debounceMillis, ComputeBudget::defaultBudget);
    }

    public PreviewBuilder(Build<T> build, Executor ui, long debounceMillis, Supplier<ComputeBudget> budget) {
        this.build = build;
        this.ui = ui;
        this.delayMillis = debounceMillis;
        this.budget = budget;
        /* Two daemon workers; the superseded-key check discards whatever comes back stale. */
        this.workers = Executors.newScheduledThreadPool(2, r -> {
            Thread t = new Thread(r, "burin-preview");
            t.setDaemon(true);
            return t;
        });
    }

    public void onBuilt(BiConsumer<String, T> handler) { onBuilt = handler; }
    public void onBuildingChanged(Runnable handler) { onBuildingChanged = handler; }

    public boolean building() { return building; }
    public String builtKey() { return builtKey; }

    /**
     * Ask for a build of {@code key}. Does nothing if that key was already
     * requested; otherwise arms the debounce and supersedes any build in flight.
     *
     * <p>{@code inputs} is a {@link Supplier} so the early return above does not
     * have to read the project.
     */
    public void request(String key, Supplier<Inputs> inputs) {
        // The check and the update of builtKey run on the calling thread, the same one ui executes
        // on, so run() can compare against builtKey from its ui callbacks without a lock.
        if (key.equals(builtKey)) return;
        builtKey = key;

        // Cancelling the old context before scheduling makes a build that is already running see
        // isCancelled and return early instead of delivering a stale mesh.
        if (current != null) current.cancel();

        // Inputs are read once here, on the calling thread, so the worker never reads the live
        // project while it may be changing.
        Inputs in = inputs.get();
        setBuilding(true);

        Job job = new Job(key, new GenerationContext(budget.get()));
        current = job;
        // Each request waits delayMillis before it runs; a newer request within that time cancels
        // this future, so rapid edits lead to only the last one being built.
        job.future = workers.schedule(() -> run(job, in), delayMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Forgets the current key and cancels any build in flight, so the next
     * request builds even if its key matches the previous one.
     */
    public void invalidate() {
        // Resetting to "" means any real key differs, so the next request always schedules; run()
        // also drops any result still on its way, because its key no longer matches.
        builtKey = "";
        if (current != null) current.cancel();
        current = null;
    }

    public void shutdown() {
        if (current != null) current.cancel();
        workers.shutdownNow();
    }

    private void run(Job job, Inputs in) {
        // A job cancelled after it was scheduled but before it started does no work at all.
        if (job.context.isCancelled()) return;
        T result;
        try {
            result = GenerationContext.run(job.context, () -> build.build(in, job.context));
        } catch (CancellationException superseded) {
            // The superseding request has already set building to true, so clearing it here would
            // hide the spinner for the newer build.
            return; // the new request owns "building" now
        } catch (RuntimeException failure) {
            ui.execute(() -> {
                // A failure clears the spinner only if this job is still the latest; onBuilt is
                // not called, so the last good mesh stays on screen.
                if (job.key.equals(builtKey) && !job.context.isCancelled()) setBuilding(false);
            });
            return;
        }
        // A null result means simulate gave up after a cancel; neither it nor a result from a
        // cancelled job is sent to the ui.
        if (result == null || job.context.isCancelled()) return;
        ui.execute(() -> {
            // Checked again on the ui thread because a new request may have come in between the
            // worker finishing and this task running.
            if (job.key.equals(builtKey) && !job.context.isCancelled()) {
                setBuilding(false);
                onBuilt.accept(job.key, result);
            }
        });
    }

    private void setBuilding(boolean b) {
        // The listener fires only on a real change, so repeated requests while a build is pending
        // do not flood it.
        if (building == b) return;
        building = b;
        onBuildingChanged.run();
    }

    /** Draft quality while computing, otherwise the chosen quality. */
    public static PreviewQuality quality(boolean computing, PreviewQuality chosen) {
        return computing ? PreviewQuality.draft : chosen;
    }

    /** What the viewport renders and reads: only the visible toolpaths' results. */
    public static List<ToolpathResult> visibleResults(Project project, Map<UUID, ToolpathResult> results) {
        List<ToolpathResult> out = new ArrayList<>();
        for (ToolpathSpec spec : project.toolpaths) {
            if (!project.isToolpathShown(spec)) continue;
            ToolpathResult r = results.get(spec.id);
            if (r != null) out.add(r);
        }
        return out;
    }

    /**
     * A preview key built from what is being drawn: for each visible toolpath
     * with a result, its id, move count, final X, laser power and cutter
     * diameter; then the stock's dimensions, species, cut, grain and the quality.
     */
    public static String key(Project project, Map<UUID, ToolpathResult> results, PreviewQuality quality) {
        return key(project, results, quality, 0);
    }

    /**
     * Also keyed on the selected {@code tile} and the tiling. 0 = the whole board.
     */
    public static String key(Project project, Map<UUID, ToolpathResult> results, PreviewQuality quality, int tile) {
        StringBuilder s = new StringBuilder();
        boolean first = true;
        for (ToolpathSpec spec : project.toolpaths) {
            if (!project.isToolpathShown(spec)) continue;
            ToolpathResult r = results.get(spec.id);
            if (r == null) continue;
            if (!first) s.append(',');
            first = false;
            // An empty toolpath contributes a final X of 0, so it gets the same key as one whose
            // last move ends at X = 0.
            Move last = r.moves.isEmpty() ? null : r.moves.get(r.moves.size() - 1);
            // The key covers the move count and final X only, not every move, so two results that
            // differ only in intermediate moves give the same key and are not rebuilt.
            s.append(spec.id).append('-').append(r.moves.size()).append('-')
                    .append(last != null ? last.to().x() : 0).append('-')
                    .append(r.tool.laserPower).append('-').append(r.tool.diameter);
        }
        JobSetup j = project.job;
        /* Dimensions, thickness, species, cut and grain: the stock is the wood you see. */
        s.append('|').append(j.width).append('x').append(j.height).append('x').append(j.thickness)
                .append('|').append(j.species.rawValue).append('-').append(j.effectiveCut().rawValue).append('-').append(j.grainDirection.rawValue)
                .append('|').append(quality.rawValue);
        /* The tile part is left out for the whole board. */
        if (tile > 0) s.append("|tile").append(tile).append('-').append(j.tiling.hashCode());
        return s.toString();
    }

    /**
     * Clip the toolpaths to the tile's rectangle and shift them by the tile's
     * corner. Results that clip away entirely are dropped.
     */
    public static List<ToolpathResult> tileResults(List<ToolpathResult> results, Tile tile, double safeZ) {
        Vec2 corner = new Vec2(tile.rect().minX(), tile.rect().minY());
        List<ToolpathResult> out = new ArrayList<>();
        for (ToolpathResult r : results) {
            ToolpathResult clipped = Tiling.clip(r, tile.rect(), safeZ);
            // Shifting by the tile's min corner puts the tile's lower-left at the origin; for a
            // tile whose minX is 300, a move to X = 350 becomes X = -250 + ... i.e. it is shifted
            // by (300, y) as delta.
            if (clipped != null) out.add(translated(clipped, corner));
        }
        return out;
    }

    /** Shift every move's X/Y by {@code delta} (Z untouched). */
    public static ToolpathResult translated(ToolpathResult r, Vec2 delta) {
        List<Move> moves = new ArrayList<>(r.moves.size());
        for (Move m : r.moves) {
            moves.add(new Move(m.kind(),
                    new Vec3(m.to().x() + delta.x(), m.to().y() + delta.y(), m.to().z()),
                    m.power(), m.feedScale(), m.dwell()));
        }
        return new ToolpathResult(r.specID, r.tool, moves, r.warnings);
    }

    /** Says which tile is shown. Empty for the whole board or a single-tile job. */
    public static String tileCaption(int tile, int count) {
        if (tile <= 0 || count <= 1) return "";
        return "Tile " + tile + " of " + count + ": its cuts; the rest of the board is dimmed.";
    }

    /** The tile if it is in range of a multi-tile job, otherwise 0 (the whole board). */
    public static int clampTile(int tile, int count) {
        // A one-tile job always maps to 0, so it shares the whole-board key and caption; for
        // example clampTile(1, 1) gives 0 and clampTile(3, 2) gives 0.
        return tile >= 1 && tile <= count && count > 1 ? tile : 0;
    }

    /** True while any toolpath is still computing. */
    public static boolean holdsAnimation(Set<UUID> computing) {
        return !computing.isEmpty();
    }

    /**
     * The line under the viewport, for every state: nothing visible, one tool
     * calculating, several calculating, or results shown.
     */
    public static String caption(Project project, Map<UUID, ToolpathResult> results) {
        return caption(project, results, Set.of());
    }

    public static String caption(Project project, Map<UUID, ToolpathResult> results, Set<UUID> computing) {
        int n = 0;
        List<String> pending = new ArrayList<>();
        for (ToolpathSpec spec : project.toolpaths) {
            if (!project.isToolpathShown(spec)) continue;
            // A toolpath that already has a result counts as shown even if it is also in the
            // computing set, so it is never listed as pending too.
            if (results.containsKey(spec.id)) { n++; continue; }
            if (computing.contains(spec.id)) pending.add(spec.name);
        }
        String calculating = pending.isEmpty() ? ""
                : pending.size() == 1 ? "Calculating " + pending.get(0) + "\u2026"
                : "Calculating " + pending.size() + " more\u2026";
        // With no results, the pending text replaces the "nothing to show" message rather than
        // appearing beside it.
        if (n == 0) return pending.isEmpty() ? "No calculated toolpaths to show." : calculating;
        String shown = "Showing " + n + " toolpath" + (n == 1 ? "" : "s") + ".";
        return pending.isEmpty() ? shown + " Drag to orbit, scroll to zoom."
                : shown + " " + calculating;
    }

    /**
     * A suggestion for the preview: the first visible toolpath whose result
     * carries a reach warning. Null when nothing applies.
     */
    public record Advice(String headline, String message) {}

    public static Advice advice(Project project, Map<UUID, ToolpathResult> results) {
        for (ToolpathSpec spec : project.toolpaths) {
            if (!project.isToolpathShown(spec)) continue;
            ToolpathResult r = results.get(spec.id);
            if (r == null) continue;
            for (String w : r.warnings) if (ReliefDetail.isReachWarning(w)) {
                return new Advice(spec.name + " can't reach the model's detail", w);
            }
        }
        return null;
    }

    /** Build the preview mesh. `null` when cancelled mid-simulation. */
    public static PreviewMesh simulate(Inputs in, GenerationContext ctx) {
        JobSetup job = in.job();
        PreviewQuality q = in.quality();
        StockSimulator sim = new StockSimulator(job, q.simulationCells());
        for (ToolpathResult r : in.results()) {
            // Cancellation is checked between toolpaths, so one long apply still runs to its end
            // before the build stops.
            if (ctx.isCancelled()) return null;
            sim.apply(r);
        }
        if (ctx.isCancelled()) return null;
        List<ToolpathResult> lasers = new ArrayList<>();
        // Only laser toolpaths feed the burn map; cutting toolpaths affect the mesh only through
        // the simulator.
        for (ToolpathResult r : in.results()) if (r.tool.isLaser()) lasers.add(r);
        PreviewMesh mesh = PreviewMesh.build(sim, job, q.meshVertices(), WoodTextures.texture(job),
                BurnMap.of(lasers, q.burnTexture()), q.burnTexture());
        /* Dimmed rather than dropped: the rest of the board stays visible around the tile. */
        if (in.tileRect() != null && mesh != null) mesh.dim(in.tileRect(), 0.55f);
        return mesh;
    }
}
