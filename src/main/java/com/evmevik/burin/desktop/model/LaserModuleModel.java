package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.PostProcessor;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec3;
import com.evmevik.burin.core.laser.MachineKind;
import com.evmevik.burin.core.machine.Grbl;
import com.evmevik.burin.core.machine.LaserModule;
import com.evmevik.burin.core.machine.LaserModuleOutput;
import com.evmevik.burin.core.machine.RouterMachine;
import com.evmevik.burin.core.simulation.CutProgram;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * The laser module fitted to the job's router, seen from the job: which files combine router and
 * laser work, how they render, and what the run sheet says about the module.
 */
public final class LaserModuleModel {

    private LaserModuleModel() {}

    /** The laser part of a combined file: its post, job, toolpaths, module and park position. */
    public record Part(PostProcessor post, JobSetup job, List<PostProcessor.Entry> items, LaserModule module, Vec3 park) {}

    /** A laser module and the router that carries it. */
    public record JobModule(RouterMachine router, LaserModule module) {}

    /**
     * The module fitted to the job's router, or null when the laser choice is not a CNC module or
     * the router has no module fitted.
     */
    public static JobModule jobModule(AppModel m) {
        if (!JobMachinesModel.laserChoice(m).cncModule()) return null;
        RouterMachine r = JobMachinesModel.jobRouter(m);
        return r != null && r.fittedLaserModule() != null ? new JobModule(r, r.fittedLaserModule()) : null;
    }

    /** The laser post for the module on the routing machine, with the governing arc preference. */
    public static PostProcessor laserPost(AppModel m) {
        return laserPost(m, JobMachinesModel.jobRouterPost(m));
    }

    public static PostProcessor laserPost(AppModel m, PostProcessor routerPost) {
        JobModule jm = jobModule(m);
        if (jm == null) return null;
        PostProcessor p = jm.router().moduleLaserPost(routerPost);
        return p == null ? null : p.with(ExportPlanner.writesArcs(m));
    }

    /** True when the job's router post and the fitted module combine into one file. */
    public static boolean combines(AppModel m) {
        JobModule jm = jobModule(m);
        PostProcessor post = JobMachinesModel.jobRouterPost(m);
        return jm != null && post != null && LaserModuleOutput.combines(post, jm.module());
    }

    /**
     * Posts are compared field by field because equal settings can arrive as different instances.
     * The arc tolerance is compared with ==, so only exactly equal values match.
     */
    static boolean samePost(PostProcessor first, PostProcessor second) {
        if (first == second) return true;
        if (first == null || second == null) return false;
        return Objects.equals(first.id, second.id)
                && Objects.equals(first.name, second.name)
                && Objects.equals(first.fileExtension, second.fileExtension)
                && first.units == second.units
                && first.includeComments == second.includeComments
                && first.spindleCodes == second.spindleCodes
                && first.spindleDelay == second.spindleDelay
                && Objects.equals(first.programEnd, second.programEnd)
                && first.dialect == second.dialect
                && Objects.equals(first.laser, second.laser)
                && first.arcTolerance == second.arcTolerance
                && Objects.equals(first.custom, second.custom);
    }

    private static boolean writesJobCNC(AppModel m, PostProcessor post) {
        // Only router posts can write the module's router file.
        if (post.machine() != MachineKind.router) return false;
        // A post matches when it is either the job's router post or the post the job router runs
        // with.
        if (samePost(post, JobMachinesModel.jobRouterPost(m))) return true;
        RouterMachine route = JobMachinesModel.jobRouter(m);
        return route != null && samePost(post, JobMachinesModel.routerRunPost(m, route));
    }

    /**
     * Whether two files are for the same sheet: same tile and board. Files on tile zero never pair.
     */
    private static boolean sameSheet(ExportFile first, ExportFile second) {
        // A null tile pairs with another null tile on the same board. Tile zero never pairs with
        // anything, even itself.
        return Objects.equals(first.tile, second.tile)
                && Objects.equals(first.board, second.board)
                && (first.tile == null || first.tile != 0);
    }

    /**
     * Adjusts the planned files for the fitted module. Router files written for the module's router
     * park for the module fit and, when the files combine, carry the laser part of the same sheet;
     * laser files for that router get the module's notes and drop sheets already combined.
     */
    static List<ExportFile> applying(AppModel m, List<ExportFile> files, PostProcessor post, Double travelZ) {
        JobModule jm = jobModule(m);
        // Returns the same list unchanged when there is no module, no laser output or no files.
        if (jm == null || !JobMachinesModel.hasOutputFor(m, MachineKind.laser) || files.isEmpty()) return files;
        // A given travel Z overrides the router's own.
        double travel = travelZ != null ? travelZ : jm.router().travelZ;

        if (writesJobCNC(m, post)) {
            PostProcessor laser = laserPost(m, post);
            // Posts that cannot park leave the files untouched.
            if (!LaserModuleOutput.parks(post) || laser == null) return files;
            // Only the list is copied. The ExportFile objects are shared with the caller and are
            // changed in place below.
            List<ExportFile> out = new ArrayList<>(files);
            // Not combined: the last router file parks so the module can be fitted.
            if (!combines(m)) {
                ExportFile last = out.get(out.size() - 1);
                // An existing tool change on the last file is kept, not replaced by the park.
                if (last.toolChange == null) {
                    last.toolChange = LaserModuleOutput.park(m.toolChangeSettings.position(last.job, travel));
                }
                return out;
            }
            // Combined: each laser file joins the router file for the same sheet.
            List<ExportFile> laserFiles = ExportPlanner.basicExportPlan(m, laser, null);
            // Counts the laser files that found a router file. It decides below whether the
            // separate laser files still exist.
            int merged = 0;
            for (ExportFile lf : laserFiles) {
                // The latest router file for the same sheet.
                int i = -1;
                // Searching from the end makes the latest router file for the sheet win. A laser
                // file with no such file stays separate and is not counted.
                for (int k = out.size() - 1; k >= 0; k--)
                    if (sameSheet(out.get(k), lf)) {
                        i = k;
                        break;
                    }
                if (i < 0) continue;
                ExportFile f = out.get(i);
                Vec3 park = m.toolChangeSettings.position(f.job, travel);
                // The router file pauses at the park position; the laser part follows once the
                // module is fitted.
                f.toolChange = LaserModuleOutput.park(park);
                f.laserPart = new Part(laser, lf.job, lf.items, jm.module(), park);
                f.title = f.title + " \u00b7 then the laser module";
                // The notes list is copied before adding, so a list shared with other files is not
                // changed.
                f.notes = new ArrayList<>(f.notes);
                f.notes.add("This file pauses after the router toolpaths: fit the laser module, then press Resume. Don't move X, Y or Z zero.");
                merged++;
            }
            // The -router marker stays while any laser file is still separate, so the two kinds of
            // name stay apart. For example, "-router-2" becomes "-2".
            if (merged == laserFiles.size()) {
                // Every laser file combined: the names lose the -router marker.
                for (ExportFile f : out)
                    if (f.suffix.startsWith("-router")) f.suffix = f.suffix.substring("-router".length());
            }
            return out;
        }

        // The device profile is a laser on the router carrying the module.
        if (post.machine() != MachineKind.laser || post.laser == null || !post.laser.id.equals(jm.router().id)) return files;
        List<ExportFile> out = new ArrayList<>(files);
        PostProcessor routerPost = JobMachinesModel.jobRouterPost(m);
        if (combines(m) && routerPost != null && JobMachinesModel.hasOutputFor(m, MachineKind.router)) {
            List<ExportFile> routerFiles = ExportPlanner.basicExportPlan(m, routerPost, null);
            // Drops laser files whose sheet has a router file, because that router file already
            // carries their laser part.
            out.removeIf(lf -> routerFiles.stream().anyMatch(rf -> sameSheet(rf, lf)));
        }
        for (ExportFile f : out) {
            f.notes = new ArrayList<>(f.notes);
            // The generic spindle-to-laser note is removed; the module's own notes replace it.
            f.notes.removeIf(n -> n.equals("Router files first. Then switch from the spindle to the laser: stop the spindle, fit the laser and keep the same X and Y zero."));
            if (jm.module().codes == LaserModule.Codes.nextWave)
                f.notes.add(0, LaserModuleOutput.nextWaveNote(f.job));
            else {
                f.notes.add(0, LaserModuleOutput.focusNote(jm.module(), m.project().job.units));
                f.notes.add(0, "Fit the laser module before running");
            }
        }
        return out;
    }

    /** A rendered file: its text, the line of each toolpath, and the laser part's first line or null. */
    public record Rendered(String text, List<Integer> toolpathLines, Integer laserStart) {}

    /**
     * Renders a file: files with bit parts by section, combined files with their laser part after
     * the pause, other files plainly.
     */
    public static Rendered render(ExportFile f, PostProcessor post) {
        // Bit parts take precedence: a file with bit parts renders by section even if it also has
        // a laser part.
        if (!f.bitParts.isEmpty()) {
            PostProcessor.OneFile r = post.renderOneFileMarked(f.job, f.sections());
            return new Rendered(r.text(), r.toolpathLines(), null);
        }
        // A laser part renders only together with the tool change that pauses for it. Without one,
        // the file renders plainly.
        if (f.laserPart != null && f.toolChange != null) {
            Part p = f.laserPart;
            LaserModuleOutput.Rendered r = LaserModuleOutput.render(post, f.job, f.items,
                    f.toolChange, f.clearedFloor, f.toolNumber,
                    p.post(), p.job(), p.items());
            return new Rendered(r.text(), r.toolpathLines(), r.laserStart());
        }
        PostProcessor.Marked r = post.renderMarked(f.job, f.items, f.toolChange, f.clearedFloor, f.toolNumber);
        return new Rendered(r.text(), r.toolpathLines(), null);
    }

    /** The file's rendered text. */
    public static String text(ExportFile f, PostProcessor post) { return render(f, post).text(); }

    /**
     * One file, two programs when the file is combined: the router part, then the laser part.
     * Null unless the file carries a laser part that rendered one.
     */
    static List<CutProgram> cutPrograms(ExportFile f, PostProcessor post, double rapidRate) {
        if (f.laserPart == null) return null;
        Rendered r = render(f, post);
        if (r.laserStart() == null) return null;
        int start = r.laserStart();
        // Split the text at the laser part's first line.
        List<String> lines = Arrays.asList(r.text().split("\r\n", -1));
        // The router text ends with its own line break. For example, lines a, b, c with start 2
        // give "a\r\nb\r\n" and "c".
        String routerText = String.join("\r\n", lines.subList(0, start)) + "\r\n";
        String laserText = String.join("\r\n", lines.subList(start, lines.size()));
        // The first n toolpath lines belong to the router items. The rest belong to the laser
        // part.
        int n = f.items.size();
        List<String> rNames = new ArrayList<>(), lNames = new ArrayList<>();
        for (PostProcessor.Entry e : f.items) rNames.add(e.spec().name);
        for (PostProcessor.Entry e : f.laserPart.items()) lNames.add(e.spec().name);
        List<Integer> lMarks = new ArrayList<>();
        // Laser marks are made relative to the laser text. For example, line 12 with start 10
        // becomes 2.
        for (int k = n; k < r.toolpathLines().size(); k++) lMarks.add(r.toolpathLines().get(k) - start);
        // Both parts must have at least one item, because the first item's tool is read.
        CutProgram router = new CutProgram(f.title, routerText, f.items.get(0).result().tool, rNames,
                r.toolpathLines().subList(0, n), CutProgram.offset(f.job, f.tileCorner), rapidRate,
                null, post.dwellsInMilliseconds(), post.units, true);
        CutProgram laser = new CutProgram(f.title, laserText,
                f.laserPart.items().get(0).result().tool, lNames, lMarks,
                CutProgram.offset(f.job, f.tileCorner), rapidRate,
                (double) f.laserPart.module().maxPower, false, post.units, post.laserMode());
        return List.of(router, laser);
    }

    /**
     * The laser module runs on the given router, with their times; programs only when render is
     * set. Empty unless the module is on that router and the laser toolpaths can run.
     */
    static List<ExportPlanner.RouterRun> laserRuns(AppModel m, RouterMachine machine, boolean render) {
        JobModule jm = jobModule(m);
        PostProcessor combined = laserPost(m);
        // No runs unless the module sits on this machine, a laser post exists and the laser
        // toolpaths are ready.
        if (jm == null || !jm.router().id.equals(machine.id) || combined == null
                || !ExportPlanner.toolpathReadiness(m, MachineKind.laser).canRun()) return List.of();
        List<ExportPlanner.RouterRun> runs = new ArrayList<>();
        for (ExportFile f : ExportPlanner.exportPlan(m, combined)) {
            // Rendered time is scaled by this machine's time factor.
            double seconds = JobTimes.gcodeSeconds(m, f, combined, machine.rapidRate) * JobTimes.timeFactor(m, machine.id);
            List<String> names = new ArrayList<>();
            for (PostProcessor.Entry e : f.items) names.add(e.spec().name);
            runs.add(new ExportPlanner.RouterRun("Laser module \u00b7 " + String.join(", ", names),
                render ? Grbl.program(text(f, combined)) : List.of(),
                f.items.size(), seconds, f.items.get(0).spec().tool, null, f.stepID));
        }
        return runs;
    }

    /**
     * The module's run sheet lines for this file on the given machine. On the router: the combined
     * file's lines, or the park line for a module tool change. On the laser: the module's lines.
     * Null when no module is fitted or the router file has nothing for it.
     */
    static List<String> runSheetLines(AppModel m, ExportFile f, MachineKind machine) {
        JobModule jm = jobModule(m);
        if (jm == null) return null;
        Units u = m.project().job.units;
        if (machine == MachineKind.router) {
            // A combined file reports the module and park position carried in its laser part.
            if (f.laserPart != null) {
                return LaserModuleOutput.combinedRunSheetLines(f.laserPart.module(), f.laserPart.park(), u);
            }
            // Router files without a module tool change have no module lines.
            if (f.toolChange == null || !f.toolChange.laserModule()) return null;
            return List.of(LaserModuleOutput.parkRunSheetLine(f.toolChange.position(), u));
        }
        return jm.module().codes == LaserModule.Codes.nextWave
                ? List.of(LaserModuleOutput.nextWaveNote(f.job))
                : LaserModuleOutput.laserOnlyRunSheetLines(jm.module(), u);
    }

    /** The module's card for a toolpath, or null when no module is fitted. */
    public static LaserModuleOutput.Card card(AppModel m, ToolpathSpec spec) {
        JobModule jm = jobModule(m);
        return jm == null ? null : LaserModuleOutput.unsupported(spec, jm.module());
    }
}
