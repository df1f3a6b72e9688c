/*
 * Checks two model rules on AppModels launched by AppModelProjectTest, whose licence check refuses
 * and leaves the model read-only. The first test makes a series of edits on the read-only model.
 * It checks that none of them replaced the project, reached the undo stack or set the dirty flag,
 * and that a refused edit reopens the licence sheet. The second test runs on a TestUi thread and
 * opens a project whose profile toolpath carries a laser tool. It waits for the toolpath error,
 * then checks that router readiness fails and that saving G-code writes nothing.
 */
package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.JobField;
import com.evmevik.burin.core.PostProcessor;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.TextBlock;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.barcodes.BarcodeSettings;
import com.evmevik.burin.core.export.ToolpathReadiness;
import com.evmevik.burin.core.laser.MachineKind;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** The rules the jobs rest on: no edits without a licence, no G-code from a toolpath its bit can't cut. */
class AppModelRulesTest {

    @Test
    void aModelWithoutALicenceRefusesEditsButOpensProjects(@TempDir Path dir) throws Exception {
        AppModel m = AppModelProjectTest.model(dir);
        // Opening a project is reading, which stays allowed.
        AppModelProjectTest.open(m, AppModelProjectTest.drawing(m, AppModelProjectTest.squareSVG),
                dir.resolve("saved.burin"));
        assertEquals(1, m.project().paths.size());
        m.showLicense = false; // the licence sheet is closed: Continue Read-Only
        // Kept for the identity check below: a refused edit must leave this very Project in place.
        Project start = m.project();
        UUID square = start.paths.get(0).id;

        // Each call from here to undo is a different kind of edit, and every one must be refused.
        m.dropFiles(List.of(Files.writeString(dir.resolve("square.svg"), AppModelProjectTest.squareSVG)));
        m.mutate("Job setup", p -> p.job.width = 1000);
        m.addBarcode(new BarcodeSettings());
        m.addText(new TextBlock(UUID.randomUUID(), "Oak", "DejaVu Sans", false, false, 10,
                TextAlignment.left.rawValue(), new Vec2(20, 20)), List.of(ExportPlannerTest.square(0, 0, 5)), "Add text");
        JobFieldsModel.applyJobFieldEdits(m, List.of(new JobField("Name", JobField.Kind.text).text("Ada")));
        m.setSelection(Set.of(square));
        m.newToolpath(ToolpathKind.profile);
        m.commitDraft(m.toolpathDraft);
        ArraysModel.beginArray(m);
        ArraysModel.commitArray(m, m.arrayDraft);
        m.undo();

        // assertSame rather than assertEquals: the project object must not have been replaced.
        assertSame(start, m.project());
        assertEquals(1, m.project().paths.size());
        assertTrue(m.project().toolpaths.isEmpty() && m.project().arrays.isEmpty());
        // No undo label means no refused edit reached the undo stack.
        assertNull(m.undoLabel());
        assertFalse(m.dirty);
        // showLicense was set false above, so true here shows that a refusal set it again.
        assertTrue(m.showLicense, "a refused edit asks for the licence");
    }

    @Test
    void exportRefusesAToolpathItsBitCannotCut(@TempDir Path dir) throws Exception {
        try (TestUi ui = new TestUi()) {
            AppModel m = AppModelProjectTest.model(dir, ui);
            VectorPath square = ExportPlannerTest.square(20, 20, 40);
            Project p = Project.newJob();
            p.paths.add(square);
            Path file = dir.resolve("laser.burin");
            // Model calls go to ui's thread, the thread the model was launched on.
            ui.run(() -> {
                AppModelProjectTest.open(m, p, file);
                ToolpathDraft d = ExportPlannerTest.draft(m, square, ToolpathKind.profile);
                // A laser's settings where a router bit belongs.
                d.spec.tool = Tool.laserDefaults.get(0).copy();
                // A copy of the spec goes into p, and p is written and opened again so the laser
                // tool comes in from the file.
                p.toolpaths.add(d.spec.copy());
                AppModelProjectTest.open(m, p, file);
            });
            // The toolpath's error is recorded later, so it is awaited.
            ui.await(() -> !m.errors.isEmpty(), "the toolpath fails");
            assertTrue(ui.get(() -> m.errors.values().iterator().next()).contains("A laser can't run"));

            ToolpathReadiness r = ui.get(() -> ExportPlanner.toolpathReadiness(m, MachineKind.router));
            assertFalse(r.canRun());
            assertInstanceOf(ToolpathReadiness.Failed.class, r.notices().get(0));
            // Saving to dir/out must return an empty list and create no file.
            List<Path> written = ui.get(() -> ExportPlanner.saveGcodeForHook(m, PostProcessor.grblMM, dir.resolve("out")));
            assertTrue(written.isEmpty());
            assertFalse(Files.exists(dir.resolve("out")));
        }
    }
}
