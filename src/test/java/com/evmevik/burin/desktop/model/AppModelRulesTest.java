package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.PostProcessor;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolpathKind;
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

import static org.junit.jupiter.api.Assertions.*;

/** The rules the jobs rest on: no edits without a licence, no G-code from a toolpath its bit can't cut. */
class AppModelRulesTest {

    @Test
    void aModelWithoutALicenceRefusesEditsButOpensProjects(@TempDir Path dir) throws Exception {
        // A project saved while editing was allowed, to open later.
        AppModel before = AppModelProjectTest.model(dir.resolve("a"));
        Path svg = Files.writeString(dir.resolve("square.svg"), AppModelProjectTest.squareSVG);
        before.dropFiles(List.of(svg));
        Path saved = dir.resolve("saved.burin");
        Files.write(saved, before.project().encoded());

        AppModel m = AppModelProjectTest.model(dir.resolve("b"));
        m.startLicensing();
        assertTrue(m.readOnly);
        m.showLicense = false;
        Project start = m.project();

        m.dropFiles(List.of(svg));
        m.mutate("Rename", p -> p.job.name = "Changed");
        m.addBarcode(new BarcodeSettings());
        assertSame(start, m.project());
        assertTrue(m.project().paths.isEmpty());
        assertNull(m.undoLabel());
        assertTrue(m.showLicense, "a refused edit asks for the licence");

        // Opening a project is reading, which stays allowed.
        m.openFile(saved);
        assertEquals(1, m.project().paths.size());
        assertFalse(m.dirty);
    }

    @Test
    void exportRefusesAToolpathItsBitCannotCut(@TempDir Path dir) throws Exception {
        try (TestUi ui = new TestUi()) {
            AppModel m = AppModelProjectTest.model(dir, ui);
            VectorPath square = ExportPlannerTest.square(20, 20, 40);
            ui.run(() -> {
                m.addPaths(List.of(square));
                m.setSelection(Set.of(square.id));
                m.newToolpath(ToolpathKind.profile);
                ToolpathDraft d = m.toolpathDraft;
                // A laser's settings where a router bit belongs.
                d.spec.tool = Tool.laserDefaults.get(0).copy();
                m.commitDraft(d);
            });
            ui.await(() -> !m.errors.isEmpty(), "the toolpath fails");
            assertTrue(ui.get(() -> m.errors.values().iterator().next()).contains("A laser can't run"));

            ToolpathReadiness r = ui.get(() -> ExportPlanner.toolpathReadiness(m, MachineKind.router));
            assertFalse(r.canRun());
            assertInstanceOf(ToolpathReadiness.Failed.class, r.notices().get(0));
            List<Path> written = ui.get(() -> ExportPlanner.saveGcodeForHook(m, PostProcessor.grblMM, dir.resolve("out")));
            assertTrue(written.isEmpty());
            assertFalse(Files.exists(dir.resolve("out")));
        }
    }
}
