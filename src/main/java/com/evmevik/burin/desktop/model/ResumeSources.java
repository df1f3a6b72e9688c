package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.PostProcessor;
import com.evmevik.burin.core.export.ToolpathReadiness;
import com.evmevik.burin.core.laser.LaserMachine;
import com.evmevik.burin.core.laser.LaserPlacement;
import com.evmevik.burin.core.laser.MachineKind;
import com.evmevik.burin.core.machine.JobResumeRecord;
import com.evmevik.burin.core.machine.ResumeText;
import com.evmevik.burin.core.machine.RouterMachine;
import com.evmevik.burin.core.machine.StreamProgram;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/// Everything each machine's controller can be asked to resume, and the program
/// behind each.
public final class ResumeSources {

    private ResumeSources() { }

    /// A program to stream, with its safe Z and plunge rate where they are known.
    public record RouterRunProgram(
            StreamProgram program,
            Double safeZ,
            Double plungeRate
    ) { }

    /// One resume candidate: its id, the title for the list, the job name, the step
    /// IDs it covers and a loader for its program.
    public record Source(String id, String title, String name, List<String> steps, Supplier<RouterRunProgram> load) { }
    
    /// The candidates to offer and the id of the one selected first.
    public record Request(List<Source> sources, String initial) { }
    
    /// The program for one plan step on this router, or `null`. Falls back to the
    /// laser module's plan when the router plan can't run.
    public static RouterRunProgram routerRunProgram(AppModel m, RouterMachine machine, String stepID) {
        // The router plan is tried first; a step found there returns with its safe Z (offset by
        // the job's Z offset) and the first toolpath's plunge rate.
        var readiness = ExportPlanner.toolpathReadiness(m, MachineKind.router);
        if (readiness.canRun()) {
            var post = JobMachinesModel.routerRunPost(m, machine);
            for (var f : ExportPlanner.exportPlan(m, post, machine.travelZ)) {
                if (!f.stepID.equals(stepID)) { continue; }
                return new RouterRunProgram(
                        streamProgram(f, post),
                        f.job.safeZ + f.job.zOffset(),
                        f.items.isEmpty() ? null : f.items.get(0).spec().tool.plungeRate);
            }
        } else if (readiness.ticked() > 0) {
            // Router toolpaths are ticked but the plan can't run: don't fall back
            // to the laser module.
            return null;
        }
        var jobModule = LaserModuleModel.jobModule(m);
        var post = LaserModuleModel.laserPost(m);
        // The laser-module plan applies only when the job's module is mounted on this same router
        // and the laser plan can run.
        if (jobModule == null || !jobModule.router().id.equals(machine.id)
                || post == null || !ExportPlanner.toolpathReadiness(m, MachineKind.laser).canRun()) {
            return null;
        }
        for (var f : ExportPlanner.exportPlan(m, post)) {
            if (!f.stepID.equals(stepID)) { continue; }
            var program = streamProgram(f, post);
            // The rebuilt program keeps the lines and toolpaths but passes 0 in place of the
            // rendered laser start, and leaves safe Z and plunge rate unknown.
            return new RouterRunProgram(new StreamProgram(
                    program.lines(), program.toolpaths(), 0), null, null);
        }
        // No file in either plan carries this step ID.
        return null;
    }

    /// A job file as a stream program, with the names of its toolpaths.
    public static StreamProgram streamProgram(ExportFile f, PostProcessor post) {
        var r = LaserModuleModel.render(f, post);
        var names = new ArrayList<String>();
        // Names follow the order of the file's items, then the laser part's items, so they line up
        // with the rendered toolpath lines.
        for (var e : f.items) { names.add(e.spec().name); }
        if (f.laserPart != null) {
            for (var e : f.laserPart.items()) { names.add(e.spec().name); }
        }
        return StreamProgram.ofText(r.text(), r.toolpathLines(), names, r.laserStart());
    }

    /// The display name of one router run: the job name and the run's title.
    public static String runName(AppModel m, ExportPlanner.RouterRun run) {
        // An empty run title falls back to the tool name, so every run gets a readable label.
        return m.project().job.name + " · " + (run.title().isEmpty() ? run.tool().name : run.title());
    }

    /// The runs and the stopped job this router can resume, or `null` if there are none.
    public static Request cnc(AppModel m, RouterMachine machine, LaserController cnc) {
        var runs = ExportPlanner.routerRuns(m, machine, false);
        var r = cnc.resumeRecord();
        var recorded = cnc.resumeProgram();
        // A resume record is usable only with its recorded program; either alone is ignored.
        boolean hasRecord = r != null && recorded != null;
        // Only the first run among the record's steps is matched against the
        // recorded program.
        String preloadID = null;
        RouterRunProgram preload = null;
        if (hasRecord) {
            for (var run : runs) {
                // Runs are scanned in plan order and the loop stops at the first run in the
                // record's steps, matched or not; later runs in the record are never tried.
                if (!r.steps.contains(run.stepID())) { continue; }
                var current = routerRunProgram(m, machine, run.stepID());
                if (current != null && r.matches(current.program())) {
                    preloadID = run.stepID();
                    preload = current;
                }
                break;
            }
        }
        var sources = new ArrayList<Source>();
        for (int i = 0; i < runs.size(); i++) {
            var run = runs.get(i);
            var id = run.stepID();
            // Only the preloaded run reuses the program already built for matching; the others
            // build theirs lazily when loaded.
            var pre = id.equals(preloadID) ? preload : null;
            sources.add(new Source(
                    id,
                    (i + 1) + ". " + (run.title().isEmpty() ? run.tool().name : run.title()),
                    runName(m, run), List.of(id),
                    () -> pre != null ? pre : routerRunProgram(m, machine, id)));
        }
        Source recordSource = null;
        // The stopped job is offered on its own only when no current run reproduces the recorded
        // program; a match makes the run itself the resume target.
        if (hasRecord && preload == null) {
            recordSource = new Source("record", ResumeText.stoppedJob(r.job), r.job, r.steps,
                    () -> new RouterRunProgram(recorded, null, null));
            sources.add(recordSource);
        }
        if (sources.isEmpty()) { return null; }
        // Selection order: the unmatched stopped job, else the matched run, else the first run not
        // marked done, else the first source.
        String initial = recordSource != null ? recordSource.id() : preloadID;
        if (initial == null) {
            initial = runs.stream().filter(run -> !m.project().runSheet.done.contains(run.stepID()))
                    .map(ExportPlanner.RouterRun::stepID).findFirst().orElse(null);
        }
        return new Request(sources, initial != null ? initial : sources.get(0).id());
    }

    /// The stopped job and this project's job that the laser can resume, or `null`
    /// if there are none.
    public static Request laser(AppModel m, LaserMachine machine, LaserPlacement placement,
            LaserController laser) {
        var sources = new ArrayList<Source>();
        var p = LaserJobs.laserProgram(m, machine, placement, laser.head(), true);
        // A program that still needs the head position is not offered as the current job.
        var current = p != null && !p.needsHead()
                ? new StreamProgram(p.lines(), p.toolpathStarts(), null) : null;
        String name = m.project().job.name;
        List<String> steps = JobTimes.laserStepIDs(m, machine);
        String initial = null;
        var r = laser.resumeRecord();
        var recorded = laser.resumeProgram();
        // The stopped job is listed only when this project's current job doesn't reproduce it, and
        // it is then selected first.
        if (r != null && recorded != null && (current == null || !r.matches(current))) {
            sources.add(new Source("record", ResumeText.stoppedJob(r.job), r.job, r.steps,
                    () -> new RouterRunProgram(recorded, null, null)));
            initial = "record";
        }
        if (current != null) {
            var c = current;
            sources.add(new Source("current", "This project's job", name, steps,
                    () -> new RouterRunProgram(c, null, null)));
        }
        if (sources.isEmpty()) { return null; }
        return new Request(sources, initial != null ? initial : sources.get(0).id());
    }
}
