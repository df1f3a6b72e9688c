package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.PostProcessor;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.laser.LaserMachine;
import com.evmevik.burin.core.laser.MachineKind;
import com.evmevik.burin.core.machine.RouterMachine;
import com.evmevik.burin.core.simulation.CutProgram;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/** Shared "rendered cut-program" state for simulation — the intermediate the animation
 *  consumes: the model-level carrier of "run the job with this post". Settings keys for the
 *  export post live here next to the logic that reads them.
 *
 *  Two flavours of "a program to simulate":
 *  <ul>
 *    <li>{@link #cutPrograms(AppModel, PostProcessor, int)} — the *chosen one* (the given post
 *        + the tiling picker), one program per file, honouring the same split logic the export
 *        planner uses (bit-zips, laser-module, the single-file fallback).</li>
 *    <li>{@link #wholeJobPrograms} — the *whole job*: a rendered program per file for both the router
 *        part and the laser part, each on its own machine/post.</li>
 *    <li>{@link #animationPrograms} — whole-job when the unified setting is on *and* there's both
 *        router and laser work, else the chosen one.</li>
 *  </ul>
 *  MVC: model only — no Swing. */
public final class CutPrograms {

    private CutPrograms() {}

    // Defaults-store keys.
    public static final String postKey = "export.post";
    public static final String spindleOnKey = "export.spindleOn";
    public static final String spindleDelayKey = "export.spindleDelay";
    /** Settings key for the unified-animation toggle: when true (and the job has both router and
     *  laser work) the whole job is animated — router run then laser run — instead of the chosen
     *  program. Default **true**; off isolates one machine's program. */
    public static final String wholeJobKey = "simulate.wholeJob";

    /** The user's saved post choice, or the Shark inch post when unset or unknown. */
    public static PostProcessor savedExportPost(AppModel m) {
        String id = m.defaults.string(postKey);
        // An unset id falls back to the Shark inch post. An id that matches no menu entry falls
        // through the loop below and leaves the same fallback in place.
        if (id == null) id = PostProcessor.sharkInch.id;
        PostProcessor base = PostProcessor.sharkInch;
        // Matching is by id against the built-in posts plus the saved-laser posts, and the first
        // match wins.
        for (PostProcessor p : posts(m)) if (p.id.equals(id)) { base = p; break; }
        // The project's arc setting is applied to the selected post.
        boolean arcs = ExportPlanner.writesArcs(m);
        // Non-router posts get only the arc setting, and the spindle defaults are never read for
        // them.
        if (base.machine() != MachineKind.router) return base.with(arcs);
        // The router spindle block comes from the defaults store, applied before the arc setting.
        boolean spindleOn = m.defaults.bool(spindleOnKey, true);
        double delay = m.defaults.doubleValue(spindleDelayKey, 5.0);
        // The spindle settings are applied first and the arc setting second, so the returned post
        // carries both. When unset, the spindle defaults to on with a delay of 5.0.
        return base.with(spindleOn, delay).with(arcs);
    }

    /** The post menu options: the built-in posts, then one laser post per saved laser. */
    public static List<PostProcessor> posts(AppModel m) {
        List<PostProcessor> out = new ArrayList<>(PostProcessor.all());
        for (LaserMachine l : m.lasers.machines()) out.add(PostProcessor.laser(l));
        return out;
    }

    /** The chosen post's programs, untiled. */
    public static List<CutProgram> cutPrograms(AppModel m, PostProcessor post) {
        return cutPrograms(m, post, 0);
    }

    /** The chosen post's programs for the given tile: every file's render, in order. */
    public static List<CutProgram> cutPrograms(AppModel m, PostProcessor post, int tile) {
        List<CutProgram> out = new ArrayList<>();
        for (CutProgramRender r : cutProgramRenders(m, post, tile)) out.addAll(r.render());
        return out;
    }

    /** One file rendered for simulation — the file, the post to render it with, and the context the
     *  renderers need. {@link #render()} routes through the *same* post render paths the export files
     *  use (renderMarked, renderOneFileMarked, LaserModuleModel.cutPrograms). */
    public record CutProgramRender(ExportFile file, PostProcessor post,
                                   double rapidRate, Double maxPower) {
        /** Render this file's cut program(s) via the same renderer its export file uses. */
        public List<CutProgram> render() {
            ExportFile f = file;
            // A non-null result means the file is split into laser modules, and those programs are
            // returned as they are. The bit-part and single-file paths are only tried when it
            // returns null.
            List<CutProgram> module = LaserModuleModel.cutPrograms(f, post, rapidRate);
            if (module != null) return module;                       // split laser modules
            if (!f.bitParts.isEmpty()) return bitPartPrograms();     // bit-zips: parts of one output
            PostProcessor.Marked r = post.renderMarked(f.job, f.items, f.toolChange,
                    f.clearedFloor, f.toolNumber);                   // a single export file
            List<String> names = new ArrayList<>();
            for (PostProcessor.Entry e : f.items) names.add(e.spec().name);
            // This takes the tool from the first item, so the single-file path expects a file with
            // at least one item.
            return List.of(new CutProgram(f.title, r.text(), f.items.get(0).result().tool, names,
                    r.toolpathLines(), CutProgram.offset(f.job, f.tileCorner), rapidRate, maxPower,
                    post.dwellsInMilliseconds(), post.units, post.laserMode(),
                    post.laserFiresWithoutOn()));
        }

        /** Bit-zips: render once with the same pass exporter used for the files, then slice by the
         *  pass's line marks. This preserves shared setup/preamble in the first part. */
        private List<CutProgram> bitPartPrograms() {
            ExportFile f = file;
            PostProcessor.OneFile r = post.renderOneFileMarked(f.job, f.sections());
            String eol = (post.custom != null && post.custom.crlf) ? "\r\n" : "\n";
            // The split uses the same line ending the post writes, and a limit of -1 keeps
            // trailing empty strings. Joining these slices back with the same ending then
            // reproduces the rendered text exactly.
            List<String> lines = Arrays.asList(r.text().split(Pattern.quote(eol), -1));

            List<CutProgram> out = new ArrayList<>();
            for (int k = 0; k < f.bitParts.size(); k++) {
                ExportFile.BitPart part = f.bitParts.get(k);
                // Part 0 starts at line 0, not at its bit mark, so the shared setup and preamble
                // before the first bit stay in the first part. Later parts start at their own bit
                // mark.
                int start = (k == 0) ? 0 : r.bitLines().get(k);
                // Each part ends where the next part's bit mark begins, and the last part runs to
                // the end of the split text. Because the split keeps a trailing empty string, that
                // last slice includes the final empty element.
                int end = (k + 1 < r.bitLines().size()) ? r.bitLines().get(k + 1) : lines.size();
                // The item range for a part runs from its own start index to the next part's
                // start, or to the end of the items for the last part. This assumes bit parts are
                // ordered by ascending start.
                int last = (k + 1 < f.bitParts.size()) ? f.bitParts.get(k + 1).start()
                                                      : f.items.size();
                List<PostProcessor.Entry> items = f.items.subList(part.start(), last);
                List<String> names = new ArrayList<>();
                for (PostProcessor.Entry e : items) names.add(e.spec().name);
                List<Integer> marks = new ArrayList<>();
                // Toolpath marks are absolute line numbers in the whole render, so each is rebased
                // to the part's first line. For example, a mark at 40 in a part starting at 32
                // becomes 8.
                for (int t = part.start(); t < last; t++)
                    marks.add(r.toolpathLines().get(t) - start);
                // Unlike the single-file path, this constructor call passes no laserFiresWithoutOn
                // argument.
                out.add(new CutProgram(f.title,
                        String.join(eol, lines.subList(start, end)) + eol,
                        items.get(0).result().tool, names, marks,
                        CutProgram.offset(f.job, f.tileCorner), rapidRate, maxPower,
                        post.dwellsInMilliseconds(), post.units, post.laserMode()));
            }
            return out;
        }
    }

    /** The render contracts for the chosen post: one {@link CutProgramRender} per exported file of
     *  the export plan, in order, filtered by the tiling picker. Each carries its file + the
     *  renderer inputs; {@link CutProgramRender#render()} produces the CutProgram(s). Empty when
     *  the export has no such files. */
    public static List<CutProgramRender> cutProgramRenders(AppModel m, PostProcessor post, int tile) {
        // Rates to draw segments at — the same rapid the machines run (kept per-family).
        LaserMachine laser = null;
        if (post.machine() == MachineKind.laser) {
            // The post's bound laser first, then the job's selected laser, then a generic one.
            laser = post.laser;
            // If the laser post has no bound machine, the job's laser is used, then a generic
            // laser, so a laser post always resolves to some machine here.
            if (laser == null) laser = JobMachinesModel.jobLaser(m);
            if (laser == null) laser = LaserMachine.generic();
        }
        RouterMachine jobRouter = JobMachinesModel.jobRouter(m);
        // The laser rate wins whenever a laser was resolved, which happens only for laser posts.
        // Otherwise the job router's rate is used, then a default router chosen by the post's
        // dialect.
        double rapid = laser != null ? laser.rapidRate
                : jobRouter != null ? jobRouter.rapidRate
                : (post.dialect == PostProcessor.Dialect.nextWave
                        ? RouterMachine.nextWaveShark()
                        : RouterMachine.generic()).rapidRate;
        // The laser's top power scale: the post's override wins, else the machine's max rating;
        // null for non-laser posts.
        Double maxPower = null;
        // maxPower stays null for router posts, so router programs carry no power scale.
        if (laser != null)
            maxPower = post.laserFullPower() != null ? post.laserFullPower().doubleValue() : laser.maxPower;
        // A positive tile keeps only that tile's files; otherwise tile 0 files are skipped.
        List<CutProgramRender> out = new ArrayList<>();
        for (ExportFile f : ExportPlanner.exportPlan(m, post)) {
            boolean wantTile = tile > 0;
            // With a positive tile, files with no tile or a different tile are dropped. With tile
            // 0 or less, files with no tile are kept and files tagged tile 0 are dropped.
            if (wantTile ? (f.tile == null || f.tile != tile) : (f.tile != null && f.tile == 0))
                continue;
            out.add(new CutProgramRender(f, post, rapid, maxPower));
        }
        return out;
    }

    /** True when the job has output toolpaths with results on *both* router and laser machines —
     *  the precondition for animating the whole job. */
    public static boolean hasRouterAndLaserWork(AppModel m) {
        Set<MachineKind> kinds = EnumSet.noneOf(MachineKind.class);
        for (ToolpathSpec s : m.project().toolpaths) {
            if (!m.project().isToolpathOutput(s)) continue;
            // Toolpaths with no computed result yet do not count toward either machine kind.
            if (m.results.get(s.id) == null) continue;
            kinds.add(m.machine(s));
        }
        return kinds.contains(MachineKind.router) && kinds.contains(MachineKind.laser);
    }

    /** The whole-job animation: the router run's programs followed by the laser run's programs,
     *  each on its own post, honouring the tiling picker. */
    public static List<CutProgram> wholeJobPrograms(AppModel m, PostProcessor chosen) {
        return wholeJobPrograms(m, chosen, 0);
    }

    public static List<CutProgram> wholeJobPrograms(AppModel m, PostProcessor chosen, int tile) {
        // The chosen post covers its own machine; the other side uses the job's machine (or a
        // default post when none is selected).
        PostProcessor rt;
        if (chosen.machine() == MachineKind.router) {
            rt = chosen;
        } else {
            Units u = m.project().job.units;
            RouterMachine r = JobMachinesModel.jobRouter(m);
            PostProcessor base = r != null ? r.post(u)
                : (u == Units.inches ? PostProcessor.sharkInch : PostProcessor.sharkMM);
            // Preserve the chosen post's arc setting.
            rt = base.with(chosen.arcTolerance > 0);
        }
        PostProcessor lp;
        if (chosen.machine() == MachineKind.laser) {
            lp = chosen;
        } else {
            LaserMachine l = JobMachinesModel.jobLaser(m);
            // If the job has no laser selected, a generic laser post is used, so the whole-job run
            // always includes a laser pass.
            lp = l != null ? JobMachinesModel.profileLaserPost(m, l)
                    : PostProcessor.laser(LaserMachine.generic());
        }
        // Router programs come first and laser programs after, which sets the order of the
        // animation.
        List<CutProgram> out = new ArrayList<>(cutPrograms(m, rt, tile));     // router run first
        out.addAll(cutPrograms(m, lp, tile));                                 // then the laser run
        return out;
    }

    /** What the 3D view animates: the whole-job run when the unified-animation setting is on (default)
     *  *and* the job has router+laser work, else the chosen post's program. */
    public static List<CutProgram> animationPrograms(AppModel m, PostProcessor post) {
        return animationPrograms(m, post, 0);
    }

    public static List<CutProgram> animationPrograms(AppModel m, PostProcessor post, int tile) {
        // The whole-job setting defaults to true when unset. The tile is forwarded to both paths,
        // so tiling filters the animation the same way either way.
        return m.defaults.bool(wholeJobKey, true) && hasRouterAndLaserWork(m)
                ? wholeJobPrograms(m, post, tile)
                : cutPrograms(m, post, tile);
    }

}
