/*
 * Builds the current job's run-sheet steps and header from the project, and records which steps
 * are done. steps(AppModel) picks a router post and a laser post, asks ExportPlanner for an export
 * plan for each, and turns every plan file into a RunSheetStep with a title, operator instructions
 * and an estimated time. Router steps always come before laser steps. header, stepIDs and
 * headerComments rebuild those steps on each call unless the steps are passed in. Every change to
 * the stored sheet goes through edit, which works on a copy and calls setRunSheet only when the
 * copy differs.
 */
package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.PostProcessor;
import com.evmevik.burin.core.RunSheet;
import com.evmevik.burin.core.RunSheetHeader;
import com.evmevik.burin.core.RunSheetStep;
import com.evmevik.burin.core.Tiling;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolChange;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.ZOrigin;
import com.evmevik.burin.core.laser.LaserFocus;
import com.evmevik.burin.core.laser.LaserMachine;
import com.evmevik.burin.core.laser.MachineKind;
import com.evmevik.burin.core.machine.RouterMachine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

/// The run sheet and the job header of the current job.
public final class RunSheetModel {

    private RunSheetModel() { }

    /// Gcode post-processor for the job's router, or the default `sharkInch` post if it has none.
    public static PostProcessor routerPost(AppModel m) {
        // Falls back to the sharkInch post only when the job's router has no post, so callers
        // never get null here.
        var p = JobMachinesModel.jobRouterPost(m);
        return p != null ? p : PostProcessor.sharkInch;
    }

    /// Gcode post-processor for the job's laser, or `null` if the job has none.
    public static PostProcessor laserPost(AppModel m) {
        // With the CNC laser-module choice, the post comes from the laser module model instead of
        // a laser profile.
        if (JobMachinesModel.laserChoice(m).cncModule()) { return LaserModuleModel.laserPost(m); }
        var laser = JobMachinesModel.jobLaser(m);
        return laser != null ? JobMachinesModel.profileLaserPost(m, laser) : null;
    }

    /// The run-sheet steps, derived live from the project.
    public static List<RunSheetStep> steps(AppModel m) {
        var router = JobMachinesModel.jobRouterPost(m);
        var steps = new ArrayList<RunSheetStep>();
        // Uses jobRouterPost directly rather than routerPost, so a job with no router post gets no
        // router steps at all instead of sharkInch ones.
        if (router != null) { steps.addAll(steps(m, ExportPlanner.exportPlan(m, router), MachineKind.router, router)); }
        var laser = JobMachinesModel.laserChoice(m).none() ? null : laserPost(m);
        // If a laser is chosen but no post resolves and the router plan has output, the generic
        // laser post is used so the laser steps still appear.
        if (laser == null && !JobMachinesModel.laserChoice(m).none()
                && ExportPlanner.hasOutput(m, MachineKind.router)) {
            laser = PostProcessor.laser(LaserMachine.generic());
        }
        if (laser != null) {
            steps.addAll(steps(m, ExportPlanner.exportPlan(m, laser), MachineKind.laser, laser));
        }
        return steps;
    }

    /**
     * Same order as steps(m): router step IDs, then laser step IDs.
     */
    public static List<String> stepIDs(AppModel m) {
        var ids = new ArrayList<String>();
        for (var s : steps(m)) { ids.add(s.id()); }
        return ids;
    }

    /// The run-sheet header for these steps.
    public static RunSheetHeader header(AppModel m, List<RunSheetStep> steps) {
        boolean anyRouter = false;
        boolean anyLaser = false;
        for (var s : steps) {
            if (s.machine() == MachineKind.router) { anyRouter = true; }
            if (s.machine() == MachineKind.laser) { anyLaser = true; }
        }
        // The router name is left out only when there are steps and none of them is a router step;
        // with no steps at all, the job's router is still named.
        var r = !steps.isEmpty() && !anyRouter ? null : JobMachinesModel.jobRouter(m);
        var laser = anyLaser ? laserPost(m) : null;
        // The laser name is shown only when the post carries a laser profile; a post without one
        // leaves the name null.
        return RunSheetHeader.make(m.project().job, r != null ? r.name : null,
                laser != null && laser.laser != null ? laser.laser.name : null,
                JobFieldsModel.runSheetFieldSummary(m));
    }

    public static RunSheetHeader header(AppModel m) {
        return header(m, steps(m));
    }

    /// The run-sheet steps for the files of `plan` on one machine.
    public static List<RunSheetStep> steps(AppModel m, List<ExportFile> plan, MachineKind machine, PostProcessor post) {
        var job = m.project().job;
        var u = job.units;
        // The tile count goes into each tiled title, such as "Tile 2 of 4".
        int tileCount = Tiling.tiles(job, job.tiling).size();
        // An unnamed job uses "job" as the stem for untiled titles, so "" plus suffix "-1" becomes
        // "job-1".
        String stem = job.name.isEmpty() ? "job" : job.name;
        var router = JobMachinesModel.jobRouter(m);
        var laser = JobMachinesModel.jobLaser(m);
        var out = new ArrayList<RunSheetStep>(plan.size());
        for (int i = 0; i < plan.size(); i++) {
            var f = plan.get(i);
            // Requires every plan file to have at least one item; an empty items list would throw
            // here.
            var tool = f.items.get(0).spec().tool;
            var names = new ArrayList<String>();
            var ids = new ArrayList<UUID>();
            for (var e : f.items) {
                names.add(e.spec().name);
                ids.add(e.spec().id);
            }
            if (f.laserPart != null) {
                for (var e : f.laserPart.items()) {
                    names.add(e.spec().name);
                    ids.add(e.spec().id);
                }
            }
            String title;
            if (f.tile != null) {
                // Tile 0 is the pin-hole file. For other tiles, registration holes are dropped
                // from the title unless they are the only item: names ["Registration holes",
                // "Logo"] on tile 2 of 4 give "Tile 2 of 4 · Logo".
                if (f.tile == 0) { title = "Spoilboard pin holes"; } else {
                    var design = new ArrayList<String>();
                    for (var n : names) { if (!n.equals("Registration holes")) { design.add(n); } }
                    title = "Tile " + f.tile + " of " + tileCount + " · "
                            + String.join(", ", design.isEmpty() ? names : design);
                }
            } else {
                // Untiled files take the stem plus the plan's suffix.
                title = stem + f.suffix;
            }
            var lines = new ArrayList<String>();
            // Only tiled files copy their notes. The seam-test, carve-first and router-first notes
            // are filtered out here because the machine branches below add them again in a fixed
            // place.
            if (f.tile != null) {
                for (var n : f.notes) {
                    if (!n.equals("Seam test: the line and the circle must meet at the seam with no step. If they don't, the slide between tiles is off by that much.")
                            && !LaserFocus.isCarveFirstNote(n)
                            && !n.equals("Router files first. Then switch from the spindle to the laser: stop the spindle, fit the laser and keep the same X and Y zero.")) {
                        lines.add(n);
                    }
                }
            }
            if (machine == MachineKind.router) {
                // Starts at k = 1 because each later bit part begins with a change. The parking
                // position comes from the part before it, whose toolChange holds where that part
                // ends.
                for (int k = 1; k < f.bitParts.size(); k++) {
                    var part = f.bitParts.get(k);
                    var bit = f.items.get(part.start()).spec().tool;
                    var line = "Bit change in this file: the controller stops for the "
                            + bit.shortName() + " (tool " + part.toolNumber() + ")";
                    var c = f.bitParts.get(k - 1).toolChange();
                    if (c != null) {
                        line += ", parked " + u.format(c.position().x()) + " " + u.abbreviation() + " across, "
                                + u.format(c.position().y()) + " " + u.abbreviation() + " up and "
                                + u.format(c.position().z()) + " " + u.abbreviation() + " above the material top";
                    }
                    lines.add(line + ". Fit it and set Z zero as your controller asks, then carry on.");
                    // A cleared floor matters only when Z zero is the material top; the operator
                    // then sets Z to minus the floor depth, for example -3 mm rather than 0.
                    if (part.clearedFloor() != null && f.job.zOrigin == ZOrigin.materialTop) {
                        var depth = u.trimmed(part.clearedFloor()) + " " + u.abbreviation();
                        lines.add("Z zero for the " + bit.shortName()
                                + ": touch it off on the cleared floor and set Z to -" + depth
                                + ", not 0. The floor is " + depth + " below the original top.");
                    }
                }
                var endTool = f.items.get(f.items.size() - 1).spec().tool;
                // The last file gets no end-of-file note, because there is no next file to compare
                // against.
                if (i + 1 < plan.size()) {
                    var next = plan.get(i + 1).items.get(0).spec().tool;
                    // Same id and equal tool means no bit change, so the parking note is added
                    // only when the file parks for the next tile.
                    if (next.id.equals(endTool.id) && next.equals(endTool)) {
                        if (f.toolChange != null && f.toolChange.nextTile() != null) {
                            var c = f.toolChange;
                            lines.add("The file ends parked " + u.format(c.position().x()) + " " + u.abbreviation()
                                    + " across, " + u.format(c.position().y()) + " " + u.abbreviation()
                                    + " up and " + u.format(c.position().z()) + " " + u.abbreviation()
                                    + " above the material top, clear of the board for tile " + c.nextTile() + ".");
                        }
                    } else if (f.toolChange != null && !f.toolChange.laserModule()) {
                        var c = f.toolChange;
                        lines.add("Bit change: the file ends parked " + u.format(c.position().x()) + " " + u.abbreviation()
                                + " across, " + u.format(c.position().y()) + " " + u.abbreviation()
                                + " up and " + u.format(c.position().z()) + " " + u.abbreviation()
                                + " above the material top. Fit the " + next.shortName() + " and re-zero Z.");
                    } else {
                        lines.add("Bit change: fit the " + next.shortName() + " and re-zero Z before the next file.");
                    }
                }
                // This is the file-level counterpart of the per-part cleared-floor line above, for
                // the file's first bit.
                if (f.clearedFloor != null && f.job.zOrigin == ZOrigin.materialTop) {
                    var depth = u.trimmed(f.clearedFloor) + " " + u.abbreviation();
                    lines.add("Z zero: touch this bit off on the cleared floor and set Z to -" + depth
                            + ", not 0. The floor is " + depth
                            + " below the original top (an earlier bit cut the top away); Z zero stays at the top.");
                }
                // The seam-test note removed in the note copy above is added back last, so it ends
                // up after the bit and Z instructions.
                if (f.notes.contains("Seam test: the line and the circle must meet at the seam with no step. If they don't, the slide between tiles is off by that much.")) {
                    lines.add("Seam test: the line and the circle must meet at the seam with no step. If they don't, the slide between tiles is off by that much.");
                }
                // The laser module's lines for a router step.
                var module = LaserModuleModel.runSheetLines(m, f, MachineKind.router);
                // A null result means the laser module has nothing to add for this router file.
                if (module != null) { lines.addAll(module); }
            } else if (LaserModuleModel.runSheetLines(m, f, MachineKind.laser) != null) {
                // The laser module's lines for a laser step.
                lines.addAll(LaserModuleModel.runSheetLines(m, f, MachineKind.laser));
                if (f.notes.stream().anyMatch(LaserFocus::isCarveFirstNote)) {
                    lines.add("Carve first, then burn: run the router files first, then this one with the same XY zero.");
                }
            } else {
                // The router-first reminder removed in the note copy comes back here, ahead of the
                // focus instructions.
                if (f.notes.contains("Router files first. Then switch from the spindle to the laser: stop the spindle, fit the laser and keep the same X and Y zero.")) {
                    lines.add("Router files first. Then switch from the spindle to the laser: stop the spindle, fit the laser and keep the same X and Y zero.");
                }
                lines.add("Focus the laser on the material top, then frame the job to check where it burns.");
                // With a bed Z zero, the file lifts the laser by the material thickness, so focus
                // has to be set on the bed.
                if (f.job.zOrigin == ZOrigin.machineBed) {
                    lines.add("Job Setup's Z zero is the machine bed: if the laser has a Z axis, set Z zero with it focused on the bed (the file lifts it by the material thickness).");
                }
                if (f.notes.stream().anyMatch(LaserFocus::isCarveFirstNote)) {
                    lines.add("Carve first, then burn: run the router files first, then this one with the same XY zero and "
                            + LaserFocus.zZero(f.job) + ".");
                }
            }
            // Estimated time for this file's moves at the machine's rapid rate,
            // scaled by that machine's time factor.
            double seconds = machine == MachineKind.laser
                    ? JobTimes.gcodeSeconds(m, f, post, laser != null ? laser.rapidRate : LaserMachine.generic().rapidRate)
                            * JobTimes.timeFactor(m, laser != null ? laser.id : null)
                    : JobTimes.gcodeSeconds(m, f, post, JobTimes.routerRapidRate(m, post))
                            * JobTimes.timeFactor(m, router != null ? router.id : null);
            // The tools list is passed only when the file has bit parts; otherwise it is null.
            out.add(new RunSheetStep(f.stepID, title, tool, names, ids, seconds, lines, machine,
                    f.bitParts.isEmpty() ? null : f.tools()));
        }
        return out;
    }

    public static List<String> headerComments(AppModel m, ExportFile file, boolean first) {
        return headerComments(m, file, first, null);
    }

    public static List<String> headerComments(AppModel m, ExportFile file, boolean first, List<String> stepIDs) {
        var sheet = m.project().runSheet;
        // An empty sheet writes no header comments, and in that case the step IDs are never built.
        if (sheet.isEmpty()) { return List.of(); }
        // Passing stepIDs saves rebuilding the whole plan through steps(m) for every file.
        return sheet.headerComments(file.stepID, first, stepIDs != null ? stepIDs : stepIDs(m));
    }

    /// Applies an edit to a copy of the run sheet and stores it only if it changed.
    public static void edit(AppModel m, Consumer<RunSheet> change) {
        var s = m.project().runSheet.copy();
        change.accept(s);
        // Comparing against the stored sheet avoids calling setRunSheet when the change left the
        // sheet as it was.
        if (s.equals(m.project().runSheet)) { return; }
        m.setRunSheet(s);
    }

    public static void tick(AppModel m, List<String> ids) {
        // An empty list returns early, so no copy of the sheet is made.
        if (ids.isEmpty()) { return; }
        edit(m, s -> { for (var id : ids) { s.setDone(id, true); } });
    }

    /// Remove completion records for steps whose toolpaths were edited.
    public static void clearDone(AppModel m, Set<UUID> toolpaths, List<RunSheetStep> steps) {
        // Nothing to clear when no toolpath changed or no step is marked done.
        if (toolpaths.isEmpty() || m.project().runSheet.done.isEmpty()) { return; }
        var ids = new HashSet<String>();
        for (var s : steps) {
            for (var id : s.toolpathIDs()) {
                if (toolpaths.contains(id)) {
                    ids.add(s.id());
                    // One edited toolpath is enough to mark the step, so the rest of its IDs are
                    // skipped.
                    break;
                }
            }
        }
        if (ids.isEmpty()) { return; }
        // Clears all matched steps in a single edit, so the sheet is stored once.
        edit(m, sheet -> sheet.clearDone(ids));
    }
}
