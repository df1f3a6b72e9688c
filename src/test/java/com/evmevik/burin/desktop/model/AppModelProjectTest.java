package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.catalog.CloudTokens;
import com.evmevik.burin.core.catalog.CloudUser;
import com.evmevik.burin.core.licensing.LeaseVerifier;
import com.evmevik.burin.desktop.CompiledPlugins;
import com.evmevik.burin.desktop.platform.AppPaths;
import com.evmevik.burin.kit.KeyStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.Executor;

import static org.junit.jupiter.api.Assertions.*;

/** Opening and saving projects on the model the program launches. */
class AppModelProjectTest {

    /**
     * The model as BurinApp launches it: the licence check is started, the model is built on it
     * and wired with startLicensing. The licence server is HookSwitchTest's stand-in, which holds
     * no licence for the signed-in account, so the verdict leaves the model read-only.
     */
    static AppModel model(Path dir) {
        // With Runnable::run as the UI executor, callbacks run on the calling thread. The
        // assertions right after rely on the verdict being in when launch returns.
        AppModel m = launch(dir, Runnable::run);
        assertInstanceOf(HookSwitch.LimitedLicense.class, m.license.state());
        assertTrue(m.readOnly);
        return m;
    }

    /** The same with {@code ui} as the UI thread: launched on it, then the verdict is awaited. */
    static AppModel model(Path dir, TestUi ui) throws Exception {
        // Here callbacks go through ui's thread and arrive later, so the verdict is awaited rather
        // than asserted at once.
        AppModel m = ui.get(() -> launch(dir, ui));
        ui.await(() -> m.license.state() instanceof HookSwitch.LimitedLicense && m.readOnly, "the licence verdict");
        return m;
    }

    private static AppModel launch(Path dir, Executor ui) {
        URI server = URI.create("https://license.test/");
        KeyStore store = KeyStore.inMemory();
        // The tokens are saved before the HookSwitch is built, so the licence check starts with a
        // signed-in account.
        LibraryAccounts.save(new CloudTokens("access-1", "refresh-1", new CloudUser("u_1", "ann", "Ann")),
                server, store);
        HookSwitch license = new HookSwitch(server, store, HookSwitchTest.REFUSING, ui, Runnable::run,
                Instant::now, LeaseVerifier.KEYS);
        license.start();
        // Every model keeps its data under its own dir, so two models in one test share no stored
        // state.
        AppModel m = new AppModel(CompiledPlugins.all(), new AppPaths(dir.resolve("data")), ui, license);
        m.startLicensing();
        return m;
    }

    /**
     * A 40 mm page with a 40-unit viewBox gives one unit per millimetre: a 30 mm square inset 5 mm
     * on each side.
     */
    static final String squareSVG = """
            <svg xmlns="http://www.w3.org/2000/svg" width="40mm" height="40mm" viewBox="0 0 40 40">
              <rect x="5" y="5" width="30" height="30"/>
            </svg>
            """;

    /** A new job holding what the SVG importer reads from {@code svg}, as an import adds it. */
    static Project drawing(AppModel m, String svg) {
        Project p = Project.newJob();
        // The importer is given the job's units, so the paths come out in the units the project
        // uses.
        p.paths.addAll(m.plugins.importers.importer("svg")
                .importVectors(svg.getBytes(StandardCharsets.UTF_8), "drawing.svg", p.job.units).paths);
        return p;
    }

    /** Writes {@code p} to {@code file} and opens it in {@code m}, as File › Open does. */
    static void open(AppModel m, Project p, Path file) {
        // Write failures become unchecked, so callers inside lambdas that can't throw checked
        // exceptions can use this.
        try {
            Files.write(file, p.encoded());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        m.openFile(file);
        // A null alert means the file opened without complaint.
        assertNull(m.alert);
    }

    /** Dialogs that answer a save panel with one file, as a user choosing it would. */
    static Dialogs savingTo(Path file) {
        return new Dialogs() {
            @Override public List<Path> open(List<FileType> types, boolean allowsMultiple, String message) { return List.of(); }
            @Override public Path save(String suggestedName, FileType type) { return file; }
            @Override public void confirm(String title, String message, List<Button> buttons) {
                // Runs the first button whose role isn't cancel, as a user confirming would. If
                // every button cancels, nothing runs.
                for (Button b : buttons) if (b.role() != Button.Role.cancel) { b.action().run(); return; }
            }
        };
    }

    @Test
    void openSaveAsAndReopen(@TempDir Path dir) throws Exception {
        AppModel m = model(dir);
        Path file = dir.resolve("square.burin");
        open(m, drawing(m, squareSVG), file);
        assertEquals(1, m.project().paths.size());
        assertFalse(m.dirty);

        // The name is given without an extension; the saved file gets .burin, as the next
        // assertions expect.
        m.dialogs = savingTo(dir.resolve("copy"));
        assertTrue(m.saveProject(true));
        Path copy = dir.resolve("copy.burin");
        assertEquals(copy, m.fileURL);
        assertFalse(m.dirty);

        AppModel again = model(dir.resolve("second"));
        again.openFile(copy);
        assertNull(again.alert);
        // Path ids survive the save and reopen, but the project ID does not.
        assertEquals(m.project().paths.get(0).id, again.project().paths.get(0).id);
        // A copy saved under another name is another document.
        assertNotEquals(Project.decode(Files.readAllBytes(file)).projectID, again.project().projectID);
    }

    @Test
    void aRestoredDesignSavedAndReopenedIsNotTakenForANewerMakivosFile(@TempDir Path dir) throws Exception {
        AppModel m = model(dir);
        Project restored = drawing(m, squareSVG);
        // As History › Restore (AppModel.restoreVersion) or a loaded update stamps it, then Save
        // writes it; restoring itself is refused without a licence.
        restored.formatVersion = 16;
        Path file = dir.resolve("restored.burin");
        open(m, restored, file);
        // The stamped file must not be reported as newer when it is opened. It must raise no alert
        // when it is opened again after saving.
        assertFalse(m.openedNewerFile());
        // Saves back over the opened file, which is then opened again.
        assertTrue(m.saveProject());
        m.openFile(file);
        assertNull(m.alert);
    }
}
