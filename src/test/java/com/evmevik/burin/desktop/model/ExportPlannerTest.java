/*
 * Sets up a 400 × 200 × 12 mm job with two squares, the left one profiled and the right one
 * pocketed with different end mills, and opens it in the read-only model. Drafts are made through
 * the editor but committed by copying their specs into the project and opening it again, then the
 * tests wait until every toolpath has a result. The export plan, the written G-code, tiling,
 * origin changes, the calculation scheduler and the run sheet are then checked, all on the UI
 * thread through TestUi.
 */
package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.PostProcessor;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.RunSheetStep;
import com.evmevik.burin.core.TilingSettings;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.XYOrigin;
import com.evmevik.burin.core.ZOrigin;
import com.evmevik.burin.core.laser.MachineKind;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/** Toolpaths made in the editor's draft, then planned and written as G-code by the read-only model. */
class ExportPlannerTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own UI thread, closed after
     * it.
     */
    private final TestUi ui = new TestUi();

    @AfterEach
    void close() throws Exception {
        ui.close();
    }

    /**
     * A closed square with its lower corner at (x, y) and sides of length side.
     */
    static VectorPath square(double x, double y, double side) {
        return new VectorPath(List.of(new Vec2(x, y), new Vec2(x + side, y), new Vec2(x + side, y + side),
                new Vec2(x, y + side)), true);
    }

    /** The draft the toolpath editor opens for {@code path}; a read-only model still opens it. */
    static ToolpathDraft draft(AppModel m, VectorPath path, ToolpathKind kind) {
        // Selecting the path first makes newToolpath build its draft for that path; the draft is
        // read back from the model.
        m.setSelection(Set.of(path.id));
        m.newToolpath(kind);
        return m.toolpathDraft;
    }

    /**
     * Two squares on a 400 × 200 × 12 mm sheet: one profiled with one bit, one pocketed with
     * another. The job is set up and the editor's drafts are added to the project below the
     * model, as Job Setup and commitDraft do, and the file is opened in the read-only model.
     */
    private AppModel job(Path dir) throws Exception {
        // Left square spans x 20 to 60, right square x 330 to 370; the tests' X bounds rely on
        // these spans.
        AppModel m = AppModelProjectTest.model(dir, ui);
        VectorPath left = square(20, 20, 40), right = square(330, 20, 40);
        Project p = Project.newJob();
        p.job.units = Units.millimeters;
        p.job.width = 400;
        p.job.height = 200;
        p.job.thickness = 12;
        p.job.xyOrigin = XYOrigin.bottomLeft;
        p.job.zOrigin = ZOrigin.materialTop;
        p.paths.addAll(List.of(left, right));
        Path file = dir.resolve("sign.burin");
        ui.run(() -> {
            AppModelProjectTest.open(m, p, file);
            // Only end mills are picked, and the first two are used, so the library must hold at
            // least two.
            List<Tool> endMills = m.toolLibrary.tools().stream().filter(t -> t.type == ToolType.endMill).toList();

            ToolpathDraft profile = draft(m, left, ToolpathKind.profile);
            // Each draft takes a copy of a library tool, and the specs are copied again into the
            // project below.
            profile.spec.tool = endMills.get(0).copy();
            profile.spec.cutDepth = 6;
            ToolpathDraft pocket = draft(m, right, ToolpathKind.pocket);
            pocket.spec.tool = endMills.get(1).copy();
            pocket.spec.cutDepth = 3;

            // The drafts are only read here; adding their copies to the project and reopening it
            // puts the toolpaths in without an edit the read-only model would refuse.
            p.toolpaths.add(profile.spec.copy());
            p.toolpaths.add(pocket.spec.copy());
            AppModelProjectTest.open(m, p, file);
        });
        // Waits off the UI thread, since the calculation results arrive on it.
        awaitResults(m);
        return m;
    }

    /** Opens the job again with {@code setup} applied to it, as a job saved from Job Setup. */
    private void reopen(AppModel m, Path dir, Consumer<JobSetup> setup) throws Exception {
        // The current project is copied, the setup applied to the copy's job, and it is opened at
        // the same file path.
        ui.run(() -> {
            Project p = m.project().copy();
            setup.accept(p.job);
            AppModelProjectTest.open(m, p, dir.resolve("sign.burin"));
        });
        awaitResults(m);
    }

    private void awaitResults(AppModel m) throws Exception {
        // Done once every toolpath has either a result or an error; the following assertion then
        // requires no errors at all.
        ui.await(() -> m.project().toolpaths.stream().allMatch(s -> m.results.get(s.id) != null || m.errors.containsKey(s.id)),
                "every toolpath is calculated");
        assertTrue(ui.get(m.errors::isEmpty), () -> m.errors.toString());
    }

    /** The {@code axis} values of the cutting moves (G1–G3). */
    private static List<Double> axis(String gcode, char axis) {
        List<Double> out = new ArrayList<>();
        // Multiline match of lines starting G1, G2 or G3, skipping lazily up to the axis letter
        // without crossing a parenthesis or a newline, then capturing a signed decimal; for "G1
        // X30 Y10 F800" and 'X' it captures 30.
        Matcher x = Pattern.compile("(?m)^G[1-3][^(\\n]*?" + axis + "(-?\\d+(?:\\.\\d+)?)").matcher(gcode);
        while (x.find()) out.add(Double.parseDouble(x.group(1)));
        return out;
    }

    @Test
    void draftsExportWithABitChangeAndAcrossTiles(@TempDir Path dir) throws Exception {
        AppModel m = job(dir);
        PostProcessor post = PostProcessor.grblMM;
        List<ToolpathSpec> specs = ui.get(() -> m.project().toolpaths);
        assertEquals(2, specs.size());

        List<ExportFile> plan = ui.get(() -> ExportPlanner.exportPlan(m, post));
        assertEquals(2, plan.size());
        // One file per tool, numbered 1 and 2; the first file's tool change names the second
        // toolpath's tool and the last has none.
        assertEquals(List.of(1, 2), plan.stream().map(f -> f.toolNumber).toList());
        assertNotNull(plan.get(0).toolChange);
        assertEquals(specs.get(1).tool.name, plan.get(0).toolChange.nextTool());
        assertNull(plan.get(1).toolChange);

        List<Path> written = ui.get(() -> ExportPlanner.writeGcode(m, plan, post, dir, "sign"));
        assertEquals(2, written.size());
        String first = Files.readString(written.get(0));
        assertFalse(axis(first, 'X').isEmpty());
        // The left square spans x 20 to 60, so every cutting X stays below 100.
        assertTrue(axis(first, 'X').stream().allMatch(x -> x < 100), "the profile's file cuts only the left square");

        // Tiled in two 200 mm tiles, each tile's file is zeroed on its own corner.
        reopen(m, dir, job -> {
            // 200 mm tiles with no overlap split the 400 mm sheet into two tiles.
            TilingSettings t = new TilingSettings();
            t.enabled = true;
            t.tileWidth = 200;
            t.tileHeight = 200;
            t.overlap = 0;
            job.tiling = t;
        });
        List<ExportFile> tiled = ui.get(() -> ExportPlanner.exportPlan(m, post));
        assertEquals(List.of(1, 2), tiled.stream().map(f -> f.tile).toList());
        String second = ui.get(() -> ExportPlanner.text(tiled.get(1), post));
        List<Double> xs = axis(second, 'X');
        assertFalse(xs.isEmpty());
        // The pocketed square at x 330 to 370 lies on tile 2, which starts at 200, so from its own
        // zero it spans about 130 to 170.
        assertTrue(xs.stream().allMatch(x -> x > 100 && x < 200), "tile 2 is cut from its own zero: " + xs);
    }

    @Test
    void theJobSetupMovesWhatIsCut(@TempDir Path dir) throws Exception {
        AppModel m = job(dir);
        PostProcessor post = PostProcessor.grblMM;
        String before = ui.get(() -> ExportPlanner.text(ExportPlanner.exportPlan(m, post).get(0), post));
        double minX = axis(before, 'X').stream().mapToDouble(d -> d).min().orElseThrow();
        double minZ = axis(before, 'Z').stream().mapToDouble(d -> d).min().orElseThrow();
        // With Z zero on the material top and a 6 mm cut depth, the lowest Z is -6.
        assertEquals(-6, minZ, 1e-6);

        reopen(m, dir, job -> {
            job.xyOrigin = XYOrigin.center;
            job.zOrigin = ZOrigin.machineBed;
        });
        String after = ui.get(() -> ExportPlanner.text(ExportPlanner.exportPlan(m, post).get(0), post));
        // A centre origin shifts X by half the 400 mm width, 200 mm.
        assertEquals(minX - 200, axis(after, 'X').stream().mapToDouble(d -> d).min().orElseThrow(), 1e-6);
        // Zero on the machine bed lifts Z by the 12 mm thickness: -6 + 12 = 6.
        assertEquals(12 - 6, axis(after, 'Z').stream().mapToDouble(d -> d).min().orElseThrow(), 1e-6);
    }

    @Test
    void aStoppedCalculationLetsTheWaitingOneStart(@TempDir Path dir) throws Exception {
        AppModel m = job(dir);
        // With a limit of one, reopening queues both toolpaths, one running and one pending;
        // cancelling the first lets the pending one start, so one still runs and none wait.
        int running = ui.get(() -> {
            // One calculation at a time: opening the job again sets the pocket waiting behind the profile.
            m.scheduler.limitOverride = 1;
            AppModelProjectTest.open(m, m.project().copy(), dir.resolve("sign.burin"));
            assertEquals(1, m.scheduler.pendingCount());
            m.scheduler.cancel(m.project().toolpaths.get(0).id);
            return m.scheduler.runningCount();
        });
        assertEquals(1, running);
        assertEquals(0, ui.get(m.scheduler::pendingCount));
    }

    @Test
    void theRunSheetListsEachFile(@TempDir Path dir) throws Exception {
        AppModel m = job(dir);
        // One step per export file, both for the router, listing the toolpaths in the project's
        // order.
        List<RunSheetStep> steps = ui.get(() -> RunSheetModel.steps(m));
        assertEquals(2, steps.size());
        assertTrue(steps.stream().allMatch(s -> s.machine() == MachineKind.router));
        List<UUID> toolpaths = ui.get(() -> m.project().toolpaths.stream().map(s -> s.id).toList());
        assertEquals(toolpaths, steps.stream().flatMap(s -> s.toolpathIDs().stream()).toList());
        // The first step's lines mention the short name of the next step's tool.
        assertTrue(steps.get(0).lines().stream().anyMatch(l -> l.contains(steps.get(1).tool().shortName())),
                () -> steps.get(0).lines().toString());

        // Ticking a step off, as a finished run does, edits the project: the read-only model refuses it.
        ui.run(() -> RunSheetModel.tick(m, List.of(steps.get(0).id())));
        // The tick is refused, so no step is recorded as done.
        assertTrue(ui.get(() -> m.project().runSheet.done.isEmpty()));
    }
}
