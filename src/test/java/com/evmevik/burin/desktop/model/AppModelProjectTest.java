package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.licensing.LeaseVerifier;
import com.evmevik.burin.desktop.CompiledPlugins;
import com.evmevik.burin.desktop.platform.AppPaths;
import com.evmevik.burin.kit.KeyStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.Executor;

import static org.junit.jupiter.api.Assertions.*;

/** Opening, saving, undo and drops on the model the program builds. */
class AppModelProjectTest {

    /**
     * The model as the program creates it, with the compiled plugins and a licence manager whose
     * server (HookSwitchTest's stand-in) holds no licence. The licence check has not begun, which
     * is the state the program edits in until the check's verdict arrives.
     */
    static AppModel model(Path dir) {
        return model(dir, Runnable::run);
    }

    /** The same, with {@code ui} as the UI thread's executor. */
    static AppModel model(Path dir, Executor ui) {
        HookSwitch license = new HookSwitch(URI.create("https://license.test/"), KeyStore.inMemory(),
                HookSwitchTest.REFUSING, ui, Runnable::run, Instant::now, LeaseVerifier.KEYS);
        return new AppModel(CompiledPlugins.all(), new AppPaths(dir.resolve("data")), ui, license);
    }

    static final String squareSVG = """
            <svg xmlns="http://www.w3.org/2000/svg" width="40mm" height="40mm" viewBox="0 0 40 40">
              <rect x="5" y="5" width="30" height="30"/>
            </svg>
            """;

    /** Dialogs that answer a save panel with one file, as a user choosing it would. */
    static Dialogs savingTo(Path file) {
        return new Dialogs() {
            @Override public List<Path> open(List<FileType> types, boolean allowsMultiple, String message) { return List.of(); }
            @Override public Path save(String suggestedName, FileType type) { return file; }
            @Override public void confirm(String title, String message, List<Button> buttons) {
                for (Button b : buttons) if (b.role() != Button.Role.cancel) { b.action().run(); return; }
            }
        };
    }

    @Test
    void dropSaveOpenAndUndo(@TempDir Path dir) throws Exception {
        AppModel m = model(dir);
        Path svg = dir.resolve("square.svg");
        Files.writeString(svg, squareSVG);

        assertTrue(m.dropFiles(List.of(svg)));
        assertEquals(1, m.project().paths.size());

        m.undo();
        assertTrue(m.project().paths.isEmpty());
        m.redo();
        assertEquals(1, m.project().paths.size());

        Path file = dir.resolve("job");
        m.dialogs = savingTo(file);
        assertTrue(m.saveProject());
        Path saved = dir.resolve("job.burin");
        assertTrue(Files.isRegularFile(saved));
        assertFalse(m.dirty);

        AppModel again = model(dir.resolve("second"));
        again.openFile(saved);
        assertNull(again.alert);
        assertEquals(m.project().paths.get(0).id, again.project().paths.get(0).id);
        assertEquals(Project.decode(Files.readAllBytes(saved)).paths.size(), again.project().paths.size());
    }
}
