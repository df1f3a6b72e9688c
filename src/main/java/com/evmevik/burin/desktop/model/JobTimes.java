package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.Move;
import com.evmevik.burin.core.PostProcessor;
import com.evmevik.burin.core.RunSheetStep;
import com.evmevik.burin.core.ToolChange;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Vec3;
import com.evmevik.burin.core.laser.LaserMachine;
import com.evmevik.burin.core.machine.JobTimeEstimate;
import com.evmevik.burin.core.machine.JobTimeLearning;
import com.evmevik.burin.core.machine.RouterMachine;
import com.evmevik.burin.core.machine.WholeJobProgress;
import com.evmevik.burin.desktop.platform.Preferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Estimated send times for toolpaths and jobs, derived by rendering the program and simulating it.
 * Renders are cached by content; large jobs are timed with copied inputs so the render can run in the background.
 */
public final class JobTimes {

    private JobTimes() {}

    /**
     * The controller's measured send-vs-estimate factor for a machine (1.0 with no measurement).
     *
     * @param defaults  the preferences store
     * @param machineID the machine, or null
     * @return the factor to multiply the estimate by (1.0 if unmeasured)
     */
    public static double timeFactor(Preferences defaults, java.util.UUID machineID) {
        if (machineID == null) return 1;
        String key = JobTimeLearning.key(machineID);
        // A stored value is passed through only when the key exists, so an absent entry reaches
        // the factor as null rather than the default of 1.
        return JobTimeLearning.factor(defaults.contains(key) ? defaults.doubleValue(key, 1) : null);
    }

    /**
     * The controller's measured send-vs-estimate factor for a machine (1.0 with no measurement).
     *
     * @param m         the app state
     * @param machineID the machine, or null
     * @return the factor to multiply the estimate by (1.0 if unmeasured)
     */
    public static double timeFactor(AppModel m, java.util.UUID machineID) {
        return timeFactor(m.defaults, machineID);
    }

    /**
     * Identity of one render: sampled moves and move counts, the post, job, tool-change and floor
     * settings, the specs, the rate it simulates against, and the tool-section layout.
     */
    private record Key(List<Move> results, List<Integer> counts, com.evmevik.burin.core.PostProcessor post,
            com.evmevik.burin.core.JobSetup job, com.evmevik.burin.core.ToolChange toolChange, Double clearedFloor,
            List<com.evmevik.burin.core.ToolpathSpec> specs, double rapidRate, List<Integer> parts,
            List<com.evmevik.burin.core.ToolChange> partChanges) {
    }

    /**
     * The router's rapid rate.
     *
     * @param m    app state
     * @param post the dialect to fall back on
     * @return the rapid feed in work units per minute
     */
    public static double routerRapidRate(AppModel m, com.evmevik.burin.core.PostProcessor post) {
        com.evmevik.burin.core.machine.RouterMachine r = JobMachinesModel.jobRouter(m);
        // A job router, when set, wins over the dialect; otherwise the NextWave dialect picks the
        // Shark preset and every other dialect the generic machine.
        return (r != null ? r : post.dialect == com.evmevik.burin.core.PostProcessor.Dialect.nextWave
                ? com.evmevik.burin.core.machine.RouterMachine.nextWaveShark()
                : com.evmevik.burin.core.machine.RouterMachine.generic()).rapidRate;
    }

    /**
     * Seconds to send the in-memory program, timed as a plain stream without tool sections.
     *
     * @param m         app state
     * @param job       document job context
     * @param items     ordered entries to export
     * @param post      dialect
     * @param toolChange optional tool-change block
     * @param clearedFloor optional post-clearing Z
     * @param rapidRate  rapid rate in work units per minute
     * @return estimated programme send time in seconds, or zero for an empty group
     */
    public static double gcodeSeconds(AppModel m, com.evmevik.burin.core.JobSetup job,
            List<com.evmevik.burin.core.PostProcessor.Entry> items, com.evmevik.burin.core.PostProcessor post,
            com.evmevik.burin.core.ToolChange toolChange, Double clearedFloor, double rapidRate) {
        return gcodeSeconds(m, job, items, post, toolChange, clearedFloor, rapidRate, null);
    }

    /**
     * Seconds to send the in-memory program. Bit-parted groups are timed as one multi-bit program when
     * their sections are known; the per-path sum is the fallback when no timed value is available.
     *
     * @param m           app state
     * @param job         document job context
     * @param items       ordered entries
     * @param post        dialect
     * @param toolChange   optional before-block
     * @param clearedFloor  optional after-block
     * @param rapidRate    rapid rate
     * @param sections    same-output tool sections, or null when the stream is plain
     * @return estimated send time in seconds
     */
    public static double gcodeSeconds(AppModel m, com.evmevik.burin.core.JobSetup job,
            List<com.evmevik.burin.core.PostProcessor.Entry> items, com.evmevik.burin.core.PostProcessor post,
            com.evmevik.burin.core.ToolChange toolChange, Double clearedFloor, double rapidRate,
            List<com.evmevik.burin.core.PostProcessor.BitSection> sections) {
        // An empty group costs nothing and never reaches the cache.
        if (items.isEmpty()) return 0;
        List<Move> samples = new ArrayList<>();
        List<Integer> counts = new ArrayList<>();
        List<com.evmevik.burin.core.ToolpathSpec> specs = new ArrayList<>();
        int moves = 0;
        for (PostProcessor.Entry i : items) {
            List<Move> mv = i.result().moves;
            // Empty paths add nulls rather than being skipped, which keeps three samples per entry
            // and so keeps each entry's samples aligned with its count.
            samples.add(mv.isEmpty() ? null : mv.get(0));
            samples.add(mv.isEmpty() ? null : mv.get(mv.size() / 2));
            samples.add(mv.isEmpty() ? null : mv.get(mv.size() - 1));
            counts.add(mv.size());
            specs.add(i.spec());
            moves += mv.size();
        }

        List<Integer> parts = new ArrayList<>();
        List<com.evmevik.burin.core.ToolChange> partChanges = new ArrayList<>();
        if (sections != null) for (PostProcessor.BitSection b : sections) {
            // Both the section size and its tool number go into the key, so moving a path between
            // sections or renumbering a bit gives a new render even with the same moves.
            parts.add(b.toolpaths().size());
            parts.add(b.toolNumber());
            partChanges.add(b.toolChange());
        }
        // The key samples only the first, middle and last move of each path plus its move count,
        // so two renders differ in key whenever a path's ends, midpoint or length change, without
        // hashing every move.
        Key key = new Key(samples, counts, post, job, toolChange, clearedFloor, specs, rapidRate, parts, partChanges);
        // Jobs of 5,000 moves or more are rendered in the background, so their inputs are copied
        // first; smaller jobs reuse the live objects.
        boolean background = moves >= JobTimeCache.inlineMoves;
        // Freeze the inputs: a background render may run while the underlying layers rebuild.
        var j = background ? job.copy() : job;
        var p = background ? post.copy() : post;
        var list = background ? items.stream()
                .map(i -> new PostProcessor.Entry(i.spec().copy(), i.result())).toList() : items;
        List<PostProcessor.BitSection> bits = null;
        if (sections != null) {
            bits = new ArrayList<>();
            int at = 0;
            for (PostProcessor.BitSection b : sections) {
                int n = b.toolpaths().size();
                // Each section is rebuilt over consecutive slices of the copied list, so the
                // sections' sizes must add up to the number of items in order; with 3 and 2 paths,
                // the slices are 0 to 3 and 3 to 5.
                bits.add(new PostProcessor.BitSection(b.toolNumber(), list.subList(at, at + n),
                        b.clearedFloor(), b.toolChange()));
                at += n;
            }
        }
        // The lambda needs an effectively final reference, and the bits list is assigned
        // conditionally above.
        List<PostProcessor.BitSection> renderBits = bits;
        Double timed = m.jobTimes.seconds(key, moves, () -> {
            String text = renderBits != null ? p.renderOneFile(j, renderBits)
                    : p.render(j, list, toolChange, clearedFloor);
            // The simulation starts from the origin at the job's safe Z, in the post's units and
            // dwell convention.
            return JobTimeEstimate.ofProgram(text, rapidRate, new com.evmevik.burin.core.Vec3(0, 0, j.safeZ),
                    p.dwellsInMilliseconds(), p.units).total();
        });
        // A null timed value means no rendered time is available for this key yet; the per-path
        // sum stands in for it.
        if (timed != null) return timed;

        // No timed value available: fall back to the per-path sum.
        double s = 0;
        // The fallback sums each path on its own, so moves linking paths and tool-change blocks
        // are not counted.
        for (PostProcessor.Entry i : items) s += i.result().estimatedSeconds(job.safeZ, rapidRate);
        return s;
    }

    /**
     * An export file's send time. A bit-parted cutting file is timed as one multi-bit program, and
     * the laser part, if any, is timed at the same rapid rate and added.
     * @param m   app state
     * @param f   an export file
     * @param post its dialect
     * @param rapidRate the rapid rate to simulate against
     * @return estimated send time in seconds
     */
    public static double gcodeSeconds(AppModel m, ExportFile f,
            com.evmevik.burin.core.PostProcessor post, double rapidRate) {
        double cut = gcodeSeconds(m, f.job, f.items, post, f.toolChange, f.clearedFloor, rapidRate,
                f.bitParts.isEmpty() ? null : f.sections());
        return cut + (f.laserPart != null
                ? gcodeSeconds(m, f.laserPart.job(), f.laserPart.items(), f.laserPart.post(), null, null, rapidRate)
                : 0);
    }

    /**
     * The run-sheet steps whose export files carry any toolpath of the streamed laser file's first group.
     */
    public static List<String> laserStepIDs(AppModel m, com.evmevik.burin.core.laser.LaserMachine machine) {
        var post = com.evmevik.burin.core.PostProcessor.streamedLaser(machine).with(ExportPlanner.writesArcs(m));
        var stream = ExportPlanner.exportGroups(m, post);
        // With no export groups there is no first group to match, so no step carries laser paths.
        if (stream.isEmpty()) return List.of();
        var mine = new java.util.HashSet<UUID>();
        // Paths are matched by spec id, so a step is listed once if any of its items belongs to
        // the first group.
        for (var e : stream.get(0).items()) mine.add(e.spec().id);
        List<String> out = new ArrayList<>();
        for (var f : ExportPlanner.exportPlan(m, post)) {
            for (var e : f.items) {
                if (mine.contains(e.spec().id)) {
                    out.add(f.stepID);
                    break;
                }
            }
        }
        return out;
    }

    /**
     * The job-wide progress line, or null when there is at most one step. While a controller runs,
     * its first run-sheet step is the running one and its remaining time is passed along.
     */
    public static String wholeJobLine(AppModel m) {
        var steps = RunSheetModel.steps(m);
        // A single-step sheet needs no job-wide line.
        if (steps.size() <= 1) return null;
        Set<String> done = new HashSet<>(m.project().runSheet.done);
        String runningID = null;
        Double remaining = null;
        var ids = new HashSet<String>();
        for (var step : steps) ids.add(step.id());
        for (var c : List.of(m.cncController, m.laserController)) {
            if (!c.running()) continue;
            // Controller step ids not on the current sheet are dropped, so a stale id cannot
            // become the running step.
            var mine = c.stepIDs().stream().filter(ids::contains).toList();
            if (mine.isEmpty()) continue;
            runningID = mine.get(0);
            remaining = c.progress() != null ? c.progress().remaining() : null;
            // The controller's other steps count as done; the running one does not.
            done.addAll(mine.subList(1, mine.size()));
            done.remove(runningID);
            // Only the first running controller, CNC before laser, supplies the running step and
            // remaining time.
            break;
        }
        return WholeJobProgress.line(steps, done, runningID, remaining);
    }
}
