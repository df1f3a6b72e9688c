package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.JobLaser;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.LaserProfile;
import com.evmevik.burin.core.PostProcessor;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.laser.LaserMachine;
import com.evmevik.burin.core.laser.MachineKind;
import com.evmevik.burin.core.machine.JobMachines;
import com.evmevik.burin.core.machine.RouterMachine;
import com.evmevik.burin.core.simulation.CutProgram;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The current project's job machines: the CNC that cuts its router toolpaths,
 * the laser that cuts its laser toolpaths, and their posts. What it can save,
 * export and simulate.
 *
 * <p>The selection rules themselves are the shared {@link JobMachines}
 * core; this class binds the model, supplies a legacy post, and acts on it.
 */
public final class JobMachinesModel {
    /** Defaults keys for the CNC and laser last used on this device. */
    public static final String lastRouterKey = "job.lastRouter";
    public static final String lastLaserKey = "job.lastLaser";

    private JobMachinesModel() {}

    /** The job's CNC choice. */
    public static JobMachines.Router routerChoice(AppModel m) {
        return JobMachines.router(m.project().job, m.routers.machines(), m.routers.selected());
    }

    public static JobMachines.Laser laserChoice(AppModel m) {
        return JobMachines.laser(m.project().job, m.lasers.machines(), m.lasers.selected(), routerChoice(m).machine());
    }

    public static RouterMachine jobRouter(AppModel m) {
        return routerChoice(m).machine();
    }

    public static LaserMachine jobLaser(AppModel m) {
        return laserChoice(m).machine();
    }

    /**
     * The order of the notes is router choice, router post, laser choice, laser post; only notes
     * that are not null are added, so the list can be empty.
     */
    public static List<String> notes(AppModel m) {
        List<String> out = new ArrayList<>();
        // Each call to routerChoice or laserChoice re-resolves the choice from the model, so a
        // note is read twice rather than cached.
        if (routerChoice(m).note() != null) {
            out.add(routerChoice(m).note());
        }
        String post = routerPostNote(m);
        if (post != null) {
            out.add(post);
        }
        if (laserChoice(m).note() != null) {
            out.add(laserChoice(m).note());
        }
        String laserPost = laserPostNote(m);
        if (laserPost != null) {
            out.add(laserPost);
        }
        return out;
    }

    /** Note about a missing job laser post, or null. */
    public static String laserPostNote(AppModel m) {
        // A CNC laser module is checked first, because in that case jobLaser is not the machine
        // whose post gets used.
        if (laserChoice(m).cncModule()) {
            // the CNC's laser module owns its post choice; no library laser post is needed
            return null;
        }
        LaserMachine l = jobLaser(m);
        return JobMachines.missingLaserPostNote(m.project().job, l != null ? JobMachines.defaultLaserProfile(l).name : null);
    }

    /** Note about a missing job router post, or null. */
    public static String routerPostNote(AppModel m) {
        PostProcessor d = defaultRouterPost(m);
        return JobMachines.missingPostNote(m.project().job, d != null ? d.name : null);
    }

    /**
     * A router post for jobs with no CNC chosen: the saved export post when it is
     * a router one, else the selected CNC's post, else the built-in sharkInch preset.
     */
    public static PostProcessor legacyRouterPost(AppModel m) {
        return legacyRouterPost(m, m.project().job.units);
    }

    public static PostProcessor legacyRouterPost(AppModel m, Units units) {
        PostProcessor saved = CutPrograms.savedExportPost(m);
        // The saved export post wins only when it is a router post; a saved laser post falls
        // through to the selected CNC or the preset.
        if (saved.machine() == MachineKind.router) {
            // the user's saved router export post
            return saved;
        }
        RouterMachine r = m.routers.selected();
        boolean arcs = ExportPlanner.writesArcs(m);
        if (r != null) {
            return r.post(units).with(arcs);
        }
        boolean spindleOn = m.defaults.bool("export.spindleOn", true);
        double delay = m.defaults.doubleValue("export.spindleDelay", 5.0);
        // With no CNC selected, the preset's spindle-on flag defaults to true and its spindle
        // delay defaults to 5.0, taken from this device's defaults.
        return PostProcessor.sharkInch.with(spindleOn, delay).with(arcs);
    }

    /** The effective router post on the job's CNC (profile + job overrides), or null if the job has no router. */
    public static PostProcessor jobRouterPost(AppModel m) {
        PostProcessor base = defaultRouterPost(m);
        return base == null ? null : JobMachines.routerPost(base, JobMachines.storedRouterPost(m.project().job));
    }

    /** The job CNC's post, a legacy post when none is chosen, or null when the job has no router. */
    public static PostProcessor defaultRouterPost(AppModel m) {
        return defaultRouterPost(m, m.project().job);
    }

    /**
     * {@link #defaultRouterPost(AppModel)} for an explicit job.
     */
    public static PostProcessor defaultRouterPost(AppModel m, JobSetup job) {
        JobMachines.Router r = JobMachines.router(job, m.routers.machines(), m.routers.selected());
        if (r.none()) {
            return null;
        }
        // A CNC that is chosen but missing goes on to the next check, so the legacy post below
        // covers both "nothing chosen" and "chosen but not found".
        if (!r.chosen() && !r.missing()) {
            // nothing chosen: a legacy stand-in in the job's units
            return legacyRouterPost(m, job.units);
        }
        if (r.machine() == null) {
            // chosen CNC not found: the legacy stand-in
            return legacyRouterPost(m, job.units);
        }
        // Only a CNC that resolves gets its own profile post, in the job's units, with the arc
        // setting applied.
        return r.machine().post(job.units).with(ExportPlanner.writesArcs(m));
    }

    /**
     * The router post from a specific controller: its profile, plus the
     * saved job-post overrides when it is the job's controller.
     */
    public static PostProcessor routerRunPost(AppModel m, RouterMachine machine) {
        PostProcessor own = machine.post(m.project().job.units).with(ExportPlanner.writesArcs(m));
        RouterMachine jr = jobRouter(m);
        // Stored job overrides apply only when this machine is the job's CNC, matched by id; any
        // other controller gets its bare profile post.
        if (jr != null && jr.id.equals(machine.id)) {
            return JobMachines.runPost(own, JobMachines.storedRouterPost(m.project().job), machine);
        }
        return own;
    }

    public static String routerRunNote(AppModel m, RouterMachine machine) {
        RouterMachine jr = jobRouter(m);
        if (jr != null && jr.id.equals(machine.id)) {
            return JobMachines.runNote(JobMachines.storedRouterPost(m.project().job), machine);
        }
        return null;
    }

    /** Whether the default router post is a CNC-profile post (vs a legacy export fallback). */
    public static boolean jobRouterPostIsProfile(AppModel m) {
        JobMachines.Router r = routerChoice(m);
        // This mirrors the branches of defaultRouterPost: true exactly when that method returns
        // the machine's own post and not a legacy one.
        return !r.none() && (r.chosen() || r.missing()) && r.machine() != null;
    }

    public static PostProcessor jobLaserPost(AppModel m) {
        // a combined machine's laser toolpaths go out on its CNC's laser module
        if (laserChoice(m).cncModule()) {
            return LaserModuleModel.laserPost(m);
        }
        LaserMachine l = jobLaser(m);
        return l != null ? profileLaserPost(m, l).with(ExportPlanner.writesArcs(m)) : null;
    }

    public static PostProcessor profileLaserPost(AppModel m, LaserMachine machine) {
        return JobMachines.laserPost(machine, JobMachines.storedLaserProfile(m.project().job));
    }

    public static String laserRunNote(AppModel m, LaserMachine machine) {
        // the combined machine's laser post isn't a library profile; it warns itself
        LaserMachine jl = jobLaser(m);
        // No run note is given unless the machine is the job's laser profile; a combined CNC laser
        // module also gives null.
        if (machine == null || jl == null || !machine.id.equals(jl.id) || laserChoice(m).cncModule()) {
            return null;
        }
        return JobMachines.laserRunNote(JobMachines.storedLaserProfile(m.project().job), machine);
    }

    public static boolean hasOutputFor(AppModel m, MachineKind kind) {
        for (ToolpathSpec s : m.project().toolpaths) {
            if (m.project().isToolpathOutput(s) && m.machine(s) == kind) {
                return true;
            }
        }
        return false;
    }

    /** Router post only when the job has a router output; laser post (if any) for laser-tagged toolpaths. */
    public static List<PostProcessor> savePosts(AppModel m) {
        List<PostProcessor> out = new ArrayList<>();
        // jobRouterPost is only resolved when some output toolpath is tagged for the router, so a
        // laser-only job never gets a legacy router post.
        PostProcessor r = hasOutputFor(m, MachineKind.router) ? jobRouterPost(m) : null;
        if (r != null) {
            out.add(r);
        }
        PostProcessor l = hasOutputFor(m, MachineKind.laser) ? jobLaserPost(m) : null;
        if (l != null) {
            out.add(l);
        }
        return out;
    }

    /** The machine kind to save for — set only when exactly one machine applies. */
    public static MachineKind saveKind(AppModel m) {
        // With both a router and a laser post, or with neither, this returns null.
        List<PostProcessor> posts = savePosts(m);
        return posts.size() == 1 ? posts.get(0).machine() : null;
    }

    /** One (post, plan) pair per machine present in the job that has data. */
    public static List<SavePlan> savePlans(AppModel m) {
        List<SavePlan> out = new ArrayList<>();
        for (PostProcessor p : savePosts(m)) {
            List<ExportFile> plan = ExportPlanner.exportPlan(m, p);
            // A post whose plan has no files is dropped, so savePlans can be shorter than
            // savePosts.
            if (!plan.isEmpty()) {
                out.add(new SavePlan(p, plan));
            }
        }
        return out;
    }

    /** Messages about missing machines needed for export. */
    public static List<String> missingMachineMessages(AppModel m) {
        List<String> out = new ArrayList<>();
        if (hasOutputFor(m, MachineKind.router) && jobRouterPost(m) == null) {
            out.add("This job has router toolpaths but no CNC. Choose one in Job Setup.");
        }
        // A CNC laser module counts as a laser even though jobLaserPost would come from the
        // module.
        if (hasOutputFor(m, MachineKind.laser) && jobLaserPost(m) == null && !laserChoice(m).cncModule()) {
            out.add("This job has laser toolpaths but no laser. Choose one in Job Setup.");
        }
        return out;
    }

    // MARK: - Export

    public static void exportJob(AppModel m) {
        // Readiness is checked against saveKind, which is null for a two-machine job.
        if (!ExportPlanner.toolpathReadiness(m, saveKind(m)).canRun()) {
            return;
        }
        List<SavePlan> plans = savePlans(m);
        if (plans.isEmpty()) {
            return;
        }
        PostProcessor first = plans.get(0).post();
        String base = m.project().job.name.isEmpty() ? "job" : m.project().job.name;
        // The dialog offers the first plan's extension; every plan is written beside the chosen
        // file with the same stem.
        Path chosen = m.dialogs.save(base + "." + first.fileExtension, ExportPlanner.fileType(first));
        if (chosen == null) {
            return;
        }
        Path dir = chosen.toAbsolutePath().getParent();
        String file = chosen.getFileName().toString();
        String ext = "." + first.fileExtension;
        // The extension is stripped case-insensitively, so "Part.NC" with extension ".nc" gives
        // the stem "Part"; a name with any other ending is kept whole as the stem.
        String stem = file.toLowerCase(java.util.Locale.ROOT)
                .endsWith(ext.toLowerCase(java.util.Locale.ROOT)) ? file.substring(0, file.length() - ext.length()) : file;
        List<Path> written = new ArrayList<>();
        for (SavePlan p : plans) {
            written.addAll(ExportPlanner.writeGcode(m, p.plan(), p.post(), dir, stem));
        }
        // When nothing was written, the export sheet stays open and only a change notification is
        // sent.
        if (written.isEmpty()) {
            m.changed();
            return;
        }
        m.showExport = false;
        ExportPlanner.reportSaved(m, written, plans);
        m.advanceTextCounter();
    }

    /**
     * Write the job's G-code to {@code dir} without UI, named after the job.
     * Returns the written paths, or empty when there is nothing to save.
     */
    public static List<Path> saveJobGcodeForHook(AppModel m, Path dir) throws IOException {
        if (!ExportPlanner.toolpathReadiness(m, saveKind(m)).canRun()) {
            return List.of();
        }
        List<SavePlan> plans = savePlans(m);
        if (plans.isEmpty()) {
            return List.of();
        }
        // Directories are created only when there is at least one plan, so an empty job leaves the
        // filesystem untouched.
        java.nio.file.Files.createDirectories(dir);
        String stem = m.project().job.name.isEmpty() ? "job" : m.project().job.name;
        List<Path> out = new ArrayList<>();
        for (SavePlan p : plans) {
            out.addAll(ExportPlanner.writeGcode(m, p.plan(), p.post(), dir, stem));
        }
        return out;
    }

    // MARK: - Simulate job machines

    /** Machine kinds with a calculated output. */
    public static Set<MachineKind> calculatedOutputKinds(AppModel m) {
        Set<MachineKind> kinds = EnumSet.noneOf(MachineKind.class);
        for (ToolpathSpec s : m.project().toolpaths) {
            // Only outputs with a calculated result count, unlike hasOutputFor, which counts all
            // output toolpaths.
            if (m.project().isToolpathOutput(s) && m.results.get(s.id) != null) {
                kinds.add(m.machine(s));
            }
        }
        return kinds;
    }

    /**
     * Whether both machines can be simulated: the job has router and laser work
     * with a post for each, and its laser is not the CNC's own laser module.
     */
    public static boolean canSimulateBothMachines(AppModel m) {
        return CutPrograms.hasRouterAndLaserWork(m)
                && jobRouterPost(m) != null && jobLaserPost(m) != null && !LaserModuleModel.combines(m);
    }

    public static List<CutProgram> simulatePrograms(AppModel m, boolean wholeJob, MachineKind play, int tile) {
        List<CutProgram> out = new ArrayList<>();
        for (CutPrograms.CutProgramRender r : simulateProgramRenders(m, wholeJob, play, tile)) {
            out.addAll(r.render());
        }
        return out;
    }

    public static List<CutPrograms.CutProgramRender> simulateProgramRenders(AppModel m, boolean wholeJob, MachineKind play, int tile) {
        Set<MachineKind> kinds = calculatedOutputKinds(m);
        PostProcessor router = kinds.contains(MachineKind.router) ? jobRouterPost(m) : null;
        PostProcessor laser = kinds.contains(MachineKind.laser) ? jobLaserPost(m) : null;
        // A job that only has a router or only has a laser ignores play and always renders
        // whatever it has.
        if (!wholeJob && router != null && laser != null) {
            // the per-machine play of a two-machine job shows that machine on its own
            return CutPrograms.cutProgramRenders(m, play == MachineKind.laser ? laser : router, tile);
        }
        List<CutPrograms.CutProgramRender> out = new ArrayList<>();
        if (router != null) {
            out.addAll(CutPrograms.cutProgramRenders(m, router, tile));
        }
        if (laser != null) {
            out.addAll(CutPrograms.cutProgramRenders(m, laser, tile));
        }
        return out;
    }

    /**
     * Error to show instead of Simulate when a calculated output has no machine
     * (laser checked first), or null.
     */
    public static String simulateMissingMachineMessage(AppModel m) {
        Set<MachineKind> kinds = calculatedOutputKinds(m);
        // The laser is checked first, so a job missing both machines reports the laser.
        if (kinds.contains(MachineKind.laser) && jobLaserPost(m) == null && !laserChoice(m).cncModule()) {
            return "This job has laser toolpaths but no laser: choose one in Job Setup.";
        }
        if (kinds.contains(MachineKind.router) && jobRouterPost(m) == null) {
            return "This job has router toolpaths but no CNC: choose one in Job Setup.";
        }
        return null;
    }

    /**
     * The Simulate subtitle, naming the machine(s) actually previewed.
     */
    public static String simulateTitle(AppModel m, boolean wholeJob, MachineKind play) {
        Set<MachineKind> kinds = calculatedOutputKinds(m);
        RouterMachine jr = jobRouter(m);
        LaserMachine jl = jobLaser(m);
        // With no CNC chosen but a legacy post in use, the legacy post's name stands in for the
        // router's name.
        String rName = jobRouterPost(m) == null ? null : (jr != null ? jr.name : legacyRouterPost(m).name);
        String lName = jobLaserPost(m) == null ? null : (jl != null ? jl.name : null);
        String r = kinds.contains(MachineKind.router) ? rName : null;
        String l = kinds.contains(MachineKind.laser) ? lName : null;
        // With no calculated output of either kind, the title falls back to naming every machine
        // that has a post.
        if (r == null && l == null) {
            return JobMachines.simulateTitle(rName, lName);
        }
        if (!wholeJob && r != null && l != null) {
            return play == MachineKind.laser ? l : r;
        }
        return JobMachines.simulateTitle(r, l);
    }

    // MARK: - Synced job defaults (by machine)

    /** The router post ID last remembered in the synced prefs. */
    public static String lastRouterPostID(AppModel m) {
        return m.syncedPrefs.prefs.string("cnc.post");
    }

    public static void rememberRouterPost(AppModel m, String id) {
        m.syncedPrefs.set(id, "cnc.post");
    }

    // Laser post: this device's defaults.
    public static void rememberLaserPost(AppModel m, String id) {
        // A null id is stored as an empty string.
        m.defaults.set(lastLaserPostKey, id != null ? id : "");
    }

    public static final String lastLaserPostKey = "job.lastLaserPost";

    public static void rememberJobMachines(AppModel m, JobSetup job) {
        if (job.noRouter) {
            // "none" is written so that the next new job also starts with no router; a job with
            // neither a router nor noRouter set leaves the stored value unchanged.
            m.defaults.set(lastRouterKey, "none");
        } else if (job.routerID != null) {
            m.defaults.set(lastRouterKey, job.routerID.toString().toUpperCase(java.util.Locale.ROOT));
        }
        if (job.laser != null) {
            m.defaults.set(lastLaserKey, job.laser.stringValue());
        }
    }

    public static void applyNewJobMachines(AppModel m, JobSetup job) {
        // This device's most recently used CNC and laser.
        String lastRouter = m.defaults.string(lastRouterKey);
        RouterMachine last = null;
        if (lastRouter != null && !lastRouter.equals("none")) {
            try {
                UUID id = UUID.fromString(lastRouter);
                for (RouterMachine r : m.routers.machines()) {
                    if (r.id.equals(id)) {
                        last = r;
                    }
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        // A remembered "none" takes priority over the selected CNC.
        if ("none".equals(lastRouter)) {
            job.noRouter = true;
        } else if (last != null) {
            job.routerID = last.id;
            job.routerName = last.name;
        } else if (m.routers.selected() != null) {
            job.routerID = m.routers.selected().id;
            job.routerName = m.routers.selected().name;
        }
        // The last laser: a profile that still exists, or the CNC's laser module
        // when the job's CNC has one.
        JobLaser lastLaser = JobLaser.fromString(m.defaults.string(lastLaserKey));
        LaserMachine profile = null;
        if (lastLaser != null && lastLaser.isProfile()) {
            for (LaserMachine l : m.lasers.machines()) {
                if (l.id.equals(lastLaser.id)) {
                    profile = l;
                }
            }
        }
        // The job's CNC is looked up after the router step above, so the laser module test uses
        // the CNC this method just chose.
        RouterMachine jobCNC = null;
        if (job.routerID != null) {
            for (RouterMachine r : m.routers.machines()) {
                if (r.id.equals(job.routerID)) {
                    jobCNC = r;
                }
            }
        }
        if (lastLaser != null && lastLaser.kind == JobLaser.Kind.none) {
            // the device's last job had "No laser"
            job.laser = JobLaser.none;
        } else if (profile != null) {
            job.laser = JobLaser.profile(profile.id);
            job.laserName = profile.name;
        } else if (lastLaser != null && lastLaser.kind == JobLaser.Kind.cncModule
                && jobCNC != null && jobCNC.hasLaserModule()) {
            // keep the remembered choice only if its CNC actually has one
            job.laser = JobLaser.cncModule;
        } else if (m.lasers.selected() != null) {
            // nothing remembered: the selected laser
            job.laser = JobLaser.profile(m.lasers.selected().id);
            job.laserName = m.lasers.selected().name;
        }

        // The job's router post: the post this device last picked, if it still
        // exists. Left unset, jobRouterPost uses the CNC's own post.
        String lastPost = job.noRouter ? null : lastRouterPostID(m);
        if (lastPost != null) {
            for (PostProcessor p : JobMachines.routerPosts()) {
                if (p.id.equals(lastPost)) {
                    job.routerPostID = p.id;
                    job.routerPostName = p.name;
                }
            }
        }
        // The laser post, when a laser profile was picked above.
        if (job.laser != null && job.laser.isProfile()) {
            LaserMachine laser = null;
            for (LaserMachine l : m.lasers.machines()) {
                if (l.id.equals(job.laser.id)) {
                    laser = l;
                }
            }
            String pid = m.defaults.string(lastLaserPostKey);
            LaserProfile lp = pid != null ? LaserProfile.profile(pid) : null;
            // The remembered laser post is only applied when it suits the chosen laser profile.
            if (laser != null && lp != null && JobMachines.laserPostSuits(lp, laser)) {
                job.laserPostID = lp.id;
                job.laserPostName = lp.name;
            }
        }
    }

    /**
     * Make the job's machines the selected ones in the controllers. Connected
     * controllers are left alone.
     */
    public static void selectJobMachinesInControls(AppModel m) {
        JobMachines.Router r = routerChoice(m);
        // The selection is changed only while the controller is disconnected, and only for a CNC
        // that is chosen and resolves; a missing one is skipped.
        if (r.chosen() && r.machine() != null && !r.machine().id.equals(m.routers.selectedID()) && !m.cncController.connected()) {
            m.routers.setSelectedID(r.machine().id);
        }
        JobLaser l = m.project().job.laser;
        if (l != null && l.isProfile() && !l.id.equals(m.lasers.selectedID()) && !m.laserController.connected()) {
            for (LaserMachine x : m.lasers.machines()) {
                if (x.id.equals(l.id)) {
                    m.lasers.setSelectedID(x.id);
                }
            }
        }
    }

    /** Request the editor window for the given kind of machine. */
    public static void openMachineEditor(AppModel m, MachineKind kind) {
        if (kind == MachineKind.router) {
            m.cncEditorRequest = true;
            // The counter is incremented rather than set, so a repeated request still counts as a
            // new change.
            m.cncWindowRequest++;
        } else {
            m.laserEditorRequest = true;
            m.laserWindowRequest++;
        }
        m.changed();
    }

    /** One export: a machine's post and the file/files it writes. */
    public record SavePlan(PostProcessor post, List<ExportFile> plan) {}
}
