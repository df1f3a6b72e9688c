package com.evmevik.burin.desktop.preview;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec3;
import com.evmevik.burin.core.simulation.CutProgram;
import com.evmevik.burin.core.simulation.CutTimeline;
import com.evmevik.burin.core.simulation.MotionSegment;
import com.evmevik.burin.core.simulation.ScrubMapping;
import com.evmevik.burin.desktop.model.CutPrograms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.geometry.Point3D;
import javafx.scene.Group;

/**
 * The whole cutting animation: it holds the timeline and the stock engine,
 * advances a playback clock, and offers play / pause / speed / scrub, and a
 * {@link Readout} of where the bit is and what it's doing.
 *
 * <p>The clock advances with elapsed time, so playback is frame-rate
 * independent. Scrubbing and stepping <em>move</em> the position without running
 * the clock. The engine runs on a background thread; its results are applied
 * on the JavaFX thread.
 */
public final class CutAnimationController {

    /** Preset playback speeds, slow to fast. */
    public static final double[] speeds = {0.25, 0.5, 1, 2, 5, 10, 25, 50, 100, 250, 1000};

    /** What the readout shows about the bit's current position. Empty until a program is loaded. */
    public record Readout(String program, String toolpath, String line, int lineNumber,
                          String position, String feed, String moving) {
        static final Readout empty = new Readout("", "", "", 0, "", "", "");
    }

    // One background thread drives the engine, so stock never stalls the JavaFX thread.
    private static final ExecutorService engineThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "burin-cut-animation");
        t.setDaemon(true);
        return t;
    });

    // ---- observable state (assigned on the JavaFX thread) --------------------

    private double time = 0;
    private boolean playing = false;
    private double speed = 10;
    private boolean microAdjust;

    private double duration = 0;
    private Readout readout = Readout.empty;
    private List<CutTimeline.Marker> markers = List.of();
    private List<String> programTitles = List.of();
    private Group stock;
    private String message;

    // ---- animation machinery ---------------------------------------------------

    /**
     * True while a job is being prepared off the JavaFX thread: the previous
     * duration, markers and readout stay on screen — paused where they were —
     * until the new animation is ready.
     */
    private boolean preparing = false;

    private CutTimeline timeline;
    private CutAnimationEngine engine;
    private AnimatedStock animated;
    private List<String[]> programLines = List.of();
    private final Map<Integer, Group> bits = new HashMap<>();
    private final Map<Integer, BitShadow.Occluder> occluders = new HashMap<>();
    private Point3D eye;                     // viewpoint the bit is shaded for (see setEye)
    private int currentProgram = -1;
    private boolean engineBusy = false;
    private Double engineTarget;             // latest requested time while a settle is in flight
    private double shownTime = Double.NaN;   // time the stock currently reflects (NaN = none yet)
    private Units units = Units.millimeters;
    private String builtKey = "";
    private int generation = 0;
    /** Where a just-loaded program should start, as a fraction of its length; null = the current position. */
    public Double startFraction;
    private Double pendingFraction;          // a fraction carried across program swaps
    /** Whether a just-loaded program should start playing once it's ready. Set when a load interrupts playback. */
    public boolean playWhenReady;

    private final List<Runnable> listeners = new ArrayList<>();
    private final List<Runnable> stockListeners = new ArrayList<>();

    /**
     * The playback loop: started only when playback begins and stopped
     * automatically, so paused or scrubbing players never tick. It is
     * frame-rate independent (advances by measured dt) and caps a single step to
     * guard against a stall.
     */
    private final AnimationTimer clock = new AnimationTimer() {
        private long last = -1;
        @Override public void start() { last = -1; super.start(); }
        @Override public void handle(long now) {
            if (!playing) { stop(); return; }
            // The first frame after start only records a timestamp, so time spent paused never
            // counts as elapsed playback time.
            if (last < 0) { last = now; return; }
            double dt = (now - last) / 1e9;
            last = now;
            // A frame gap is counted as at most 0.1 s before speed scaling, so after a long stall
            // playback moves at most 0.1 × speed seconds in one step instead of jumping far ahead.
            double next = time + Math.min(dt, 0.1) * speed;   // cap a step to guard against a stall
            // Reaching the end stops exactly at duration rather than overshooting it.
            if (next >= duration) {
                playing = false;
                stop();
                setTime(duration);
                return;
            }
            setTime(next);
        }
    };

    public void addListener(Runnable r) { listeners.add(r); }
    public void addStockListener(Runnable r) { stockListeners.add(r); }
    /**
     * Listeners are copied before running so a listener can add another without a
     * concurrent-modification failure.
     */
    private void changed() { for (Runnable r : List.copyOf(listeners)) r.run(); }

    // ---- observable values -----------------------------------------------------

    public double time() { return time; }
    public boolean playing() { return playing; }
    public double speed() { return speed; }
    public boolean microAdjust() { return microAdjust; }

    public void setMicroAdjust(boolean on) {
        if (on == microAdjust) return;
        microAdjust = on;
        changed();
    }

    public double duration() { return duration; }
    public Readout readout() { return readout; }
    public List<CutTimeline.Marker> markers() { return markers; }
    /** Titles of the loaded programs, in timeline order. */
    public List<String> programTitles() { return programTitles; }
    /** The stock root to mount in the scene, or null when there's nothing to simulate. */
    public Group stock() { return stock; }
    /** Why the stock is absent, or null when it isn't. */
    public String message() { return message; }
    public boolean preparing() { return preparing; }

    /** The key of the program set currently built (or empty). */
    public String builtKey() { return builtKey; }

    /** True once the visible state reflects the current time: not preparing, no stock in flight, and no newer scrub pending. */
    public boolean settled() {
        // With a message there is no stock to wait for, so the state counts as settled at once.
        if (message != null) return true;   // "nothing to animate" needs no stock to settle
        // Exact equality is intended: shownTime is set to the very time value that was requested.
        return !preparing && stock != null && !engineBusy && shownTime == time;
    }

    // ---- transport -------------------------------------------------------------

    public void setSpeed(double s) { speed = s; changed(); }

    public void setPlaying(boolean p) {
        if (playing == p) return;
        playing = p;
        if (p) clock.start(); else clock.stop();
        changed();
    }

    private void setTime(double t) {
        if (t == time) return;
        time = t;
        showState();
        changed();
    }

    // ---- loading ---------------------------------------------------------------

    /** Identical to {@link #load(List, JobSetup, String, int, int, int, String)} with no custom message. */
    public void load(List<CutProgram> programs, JobSetup job, String key,
                     int maxCells, int meshVertices, int memoryBudget) {
        load(programs, job, key, maxCells, meshVertices, memoryBudget, null);
    }

    /**
     * Replace the animated program set. No-op if the matching key is already
     * built.
     */
    public void load(List<CutProgram> programs, JobSetup job, String key,
                     int maxCells, int meshVertices, int memoryBudget, String emptyMessage) {
        List<CutProgram> progs = List.copyOf(programs);
        load(() -> progs, progs.size(), job, key, maxCells, meshVertices, memoryBudget, emptyMessage);
    }

    /**
     * Replace the animated program set from retained renders. The programs are
     * rendered off the JavaFX thread when the animation is prepared.
     */
    public void loadRenders(List<CutPrograms.CutProgramRender> renders, JobSetup job, String key,
                            int maxCells, int meshVertices, int memoryBudget, String emptyMessage) {
        List<CutPrograms.CutProgramRender> rs = List.copyOf(renders);
        load(() -> {
            List<CutProgram> out = new ArrayList<>();
            for (CutPrograms.CutProgramRender r : rs) out.addAll(r.render());
            return out;
        }, rs.size(), job, key, maxCells, meshVertices, memoryBudget, emptyMessage);
    }

    /**
     * Shared build path. {@code count} is checked for emptiness without running
     * {@code making}, which runs on the engine thread.
     */
    private void load(Supplier<List<CutProgram>> making, int count,
                      JobSetup job, String key,
                      int maxCells, int meshVertices, int memoryBudget, String emptyMessage) {
        // Reloading the same key keeps the running animation untouched; the key is recorded before
        // any work so a repeat call during preparation is also ignored.
        if (key.equals(builtKey)) return;
        builtKey = key;
        // Each load takes a new generation; background work and queued callbacks compare against
        // it and drop themselves once a newer load has started.
        final int gen = ++generation;

        // Playback is paused for the rebuild, and playWhenReady makes the new animation resume
        // once it is mounted.
        if (playing) playWhenReady = true;   // remember, then resume once loaded
        setPlaying(false);
        units = job.units;

        if (count == 0) {
            timeline = null; engine = null; animated = null;
            setStock(null);
            duration = 0;
            markers = List.of();
            programTitles = List.of();
            preparing = false;
            message = emptyMessage != null ? emptyMessage
                    : "Nothing to animate: calculate a toolpath for this machine (and leave it ticked for Save G-code).";
            changed();
            return;
        }
        message = null;

        // Remember where we were. An explicit startFraction wins, then a fraction still pending from an
        // unfinished load; otherwise keep the position across a rebuild.
        double keep = startFraction != null ? startFraction
                : (preparing && pendingFraction != null ? pendingFraction
                : (duration > 0 ? time / duration : 0));
        startFraction = null;
        // Kept so that a second load arriving before this one finishes starts from the same
        // fraction rather than from the stale paused time.
        pendingFraction = keep;

        // Hold the old scene — duration, markers, readout and stock, paused where
        // it stood — until this one is ready.
        preparing = true;
        changed();

        // The job is copied so later edits on the JavaFX thread can't change what the engine
        // thread builds.
        JobSetup j = job.copy();
        engineThread.execute(() -> {
            // Skips the expensive build when a newer load was queued behind this one on the single
            // engine thread.
            if (gen != generation) return;             // superseded by a newer load
            List<CutProgram> progs;
            CutTimeline t;
            CutAnimationEngine e;
            try {
                progs = making.get();
                t = new CutTimeline(progs, j.safeZ);
                e = new CutAnimationEngine(t, j, maxCells, meshVertices, memoryBudget);
            } catch (RuntimeException ex) {
                // A failure shows as the message instead of the stock; the old stock remains
                // mounted.
                Platform.runLater(() -> {
                    if (gen != generation) return;
                    preparing = false;
                    message = "The animation couldn't be prepared: " + (ex.getMessage() != null ? ex.getMessage() : ex.toString());
                    changed();
                });
                return;
            }
            Platform.runLater(() -> {
                if (gen != generation) return;
                // The scene nodes are built on the JavaFX thread.
                AnimatedStock s = new AnimatedStock(e, j);

                timeline = t;
                engine = e;
                animated = s;
                // Any settle still in flight belongs to the old engine and will discard itself, so
                // the busy flag and target are reset here for the new engine.
                engineBusy = false;
                engineTarget = null;
                shownTime = 0;

                // Split each program's G-code into lines once, so the readout
                // can name the current line without re-splitting every frame.
                List<String[]> lines = new ArrayList<>();
                // Splits on CRLF, LF or CR so any line-ending style gives the same line numbers;
                // the -1 limit keeps trailing empty lines so indices match the program's line
                // numbers.
                for (CutProgram p : progs) lines.add(p.text().split("\r\n|\n|\r", -1));
                programLines = lines;
                bits.clear();
                occluders.clear();
                currentProgram = -1;

                markers = t.markers;
                List<String> titles = new ArrayList<>();
                for (CutProgram p : progs) titles.add(p.title());
                programTitles = titles;
                duration = t.duration;
                preparing = false;

                setStock(s.root);                      // mount what's cut so far
                // Assigned directly, not through setTime, which would skip the update when the
                // value is unchanged; showState follows explicitly.
                time = keep * t.duration;              // resume where we left off
                showState();                           // bit model in place before the first control reads
                changed();
                if (playWhenReady) { playWhenReady = false; setPlaying(true); }
            });
        });
    }

    private void setStock(Group g) {
        if (stock == g) return;
        stock = g;
        for (Runnable r : List.copyOf(stockListeners)) r.run();
    }

    /** Where the driven bit sits, in scene space. Null when there's no animation loaded. */
    public Point3D toolInScene() {
        if (animated == null) return null;
        return animated.bitHolder.localToScene(Point3D.ZERO);
    }

    /**
     * Shade the bit model for a viewer at {@code e}, and remember {@code e} so
     * a newly shown bit is shaded the same way.
     */
    public void setEye(Point3D e) {
        eye = e;
        if (animated != null) animated.bitHolder.getChildren().forEach(n -> BitModel.shade(n, e));
    }

    /** Pause at the current position. */
    public void stop() {
        setPlaying(false);
    }

    /** Toggle play/pause. Restarts from the beginning if pressed at the end. */
    public void togglePlay() {
        // The 1e-6 tolerance treats a position within a microsecond of the end as the end, so play
        // restarts from zero instead of stopping immediately.
        if (!playing && time >= duration - 1e-6) setTime(0);
        setPlaying(!playing);
    }

    // ---- stepping --------------------------------------------------------------

    /**
     * Forward jumps to the end of the segment containing the playhead; back
     * jumps to its start, or to the previous segment's start when already
     * there.
     */
    public void step(int direction) {
        if (timeline == null) return;
        Integer idx = timeline.segmentIndex(time);
        if (idx == null) return;
        int i = idx;
        setPlaying(false);
        if (direction > 0) {
            setTime(Math.min(duration, timeline.segments.get(i).endTime()));
        } else {
            // Within 1e-6 of the segment start counts as "at the start", so repeated back-steps
            // walk to earlier segments instead of sticking.
            boolean atStart = Math.abs(timeline.segments.get(i).startTime() - time) < 1e-6;
            setTime(atStart && i > 0
                    ? timeline.segments.get(i - 1).startTime()
                    : timeline.segments.get(i).startTime());
        }
    }

    // ---- scrubbing (instant positional moves, no playback) ----------------------

    /** Move to clock time {@code t}, paused. Click-to-jump on the timeline. */
    public void jump(double t) {
        setTime(Math.min(Math.max(0, t), duration));
    }

    /**
     * Drag the position by {@code pixels} on a track this wide, paused. The
     * mapping lives in {@link ScrubMapping} and depends on micro-adjust.
     */
    public void scrub(double pixels, double speed, double trackWidth) {
        if (timeline == null) return;
        setPlaying(false);
        setTime(ScrubMapping.time(time, pixels, speed, trackWidth, timeline, microAdjust));
    }

    /**
     * Move spatially by {@code mm} along the path, paused. Does nothing when no
     * animation is loaded.
     */
    public void nudge(double mm) {
        if (timeline == null) return;
        setPlaying(false);
        setTime(timeline.timeAfter(time, mm));
    }

    private void showState() {
        if (timeline == null || animated == null) return;
        CutTimeline.State s = timeline.state(time);
        if (s == null) return;
        CutTimeline tl = timeline;

        // The bit model is only swapped when the program changes; models are built once per
        // program and cached in bits.
        if (s.program() != currentProgram) {
            currentProgram = s.program();
            animated.bitHolder.getChildren().clear();
            Group e = bits.computeIfAbsent(s.program(),
                    k -> BitModel.make(tl.programs.get(k).tool()));
            animated.bitHolder.getChildren().add(e);
        }
        // Position the live bit model.
        animated.bitHolder.setTranslateX(s.position().x());
        animated.bitHolder.setTranslateY(s.position().y());
        animated.bitHolder.setTranslateZ(s.position().z());
        animated.bitHolder.getChildren().forEach(n -> BitModel.showBeam(n, s.power() > 0));
        // Reapplied every frame so a freshly added bit model picks up the last eye set by setEye.
        animated.bitHolder.getChildren().forEach(n -> BitModel.shade(n, eye));
        animated.setShadow(occluders.computeIfAbsent(s.program(),
                k -> BitModel.occluder(tl.programs.get(k).tool())), s.position().x(), s.position().y(), s.position().z());

        CutProgram program = tl.programs.get(s.program());
        Units u = units;
        Vec3 o = program.offset();
        // Converts from scene position to work coordinates by removing the program's offset, so
        // the readout matches the G-code's coordinate frame.
        Vec3 work = new Vec3(s.position().x() - o.x(), s.position().y() - o.y(), s.position().z() - o.z());
        // Toolpath indices outside the program's name list, such as the lead-in before the first
        // toolpath, show as "Start".
        String toolpath = s.toolpath() >= 0 && s.toolpath() < program.toolpathNames().size()
                ? program.toolpathNames().get(s.toolpath()) : "Start";
        String[] lines = programLines.get(s.program());
        String line = s.line() < lines.length ? lines[s.line()].strip() : "";
        String position = "X " + u.format(work.x()) + "  Y " + u.format(work.y())
                + (program.tool().isLaser() ? "" : "  Z " + u.format(work.z()));
        String moving;
        if (s.kind() == MotionSegment.Kind.rapid) {
            // A rapid below Z zero is flagged separately; lasers are excluded because their Z is
            // not reported.
            moving = !program.tool().isLaser() && s.position().z() < -1e-6 ? "Rapid in the material" : "Rapid";
        } else if (s.kind() == MotionSegment.Kind.dwell) {
            moving = "Waiting";
        } else if (program.tool().isLaser()) {
            moving = s.power() > 0 ? "Burning " + CFormat.roundedInt(s.power() * 100) + "%" : "Moving";
        } else {
            moving = "Cutting";
        }
        String feed = s.kind() == MotionSegment.Kind.cut
                ? CFormat.fixed(u.fromMM(s.feed()), u == Units.inches ? 1 : 0) + " " + u.abbreviation() + "/min"
                : "";
        // Line numbers in the readout are 1-based; s.line() is a 0-based index.
        Readout r = new Readout(program.title(), toolpath, line, s.line() + 1, position, feed, moving);
        if (!Objects.equals(r, readout)) readout = r;
        requestMaterial();
    }

    // ---- engine (throttled, one background settle in flight at a time) ----------

    /**
     * Ask the engine to settle the stock at {@link #time}. There is only ever
     * one settle in flight: calling this while one is already running just
     * updates what the latest target is, and the in-flight completion rolls
     * straight on to that target — so a scrub back <em>and</em> forward while a
     * pass is running still ends at exactly where the handle is, without ever
     * scheduling a pass per pixel.
     */
    private void requestMaterial() {
        CutAnimationEngine e = engine;
        if (e == null) return;
        // The latest requested time is always recorded, even while busy, so the running settle can
        // roll on to it when it finishes.
        engineTarget = time;
        if (engineBusy) return;
        engineBusy = true;
        final double[] t = {time};
        engineTarget = null;
        engineThread.execute(() -> {
            CutAnimationEngine.SurfacePatch found;
            try {
                found = e.seek(t[0]);
            } catch (RuntimeException ex) {
                System.err.println("Cutting animation: " + ex);
                found = null;
            }
            final CutAnimationEngine.SurfacePatch patch = found;
            Platform.runLater(() -> {
                // A result from an engine that has since been replaced is dropped without touching
                // shownTime or the busy flag.
                if (engine != e) return;           // rebuilt while this settled
                if (patch != null && animated != null) animated.apply(patch);
                shownTime = t[0];
                engineBusy = false;
                Double next = engineTarget;
                // Another pass starts only if the target moved on while this one ran; otherwise
                // listeners hear that the stock has settled.
                if (next != null && next != t[0]) requestMaterial();   // moved on again meanwhile
                else changed();
            });
        });
    }
}
