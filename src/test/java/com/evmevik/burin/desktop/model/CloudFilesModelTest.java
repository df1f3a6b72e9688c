/*
 * Walks one saved design through the cloud files model: the licence switch and app model are built
 * on the UI thread in launch order, a sign-up makes the account live, and a project save uploads
 * one file. The design is then trashed, restored, refused a trash while the server is offline,
 * trashed again and deleted at once. The switch, the model and its cloud files share the one
 * TestUi thread, so setup and waits go through ui.get, ui.run and ui.await.
 */
package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.catalog.FakeCloud;
import com.evmevik.burin.core.licensing.LeaseVerifier;
import com.evmevik.burin.desktop.platform.AppPaths;
import com.evmevik.burin.kit.KeyStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The cloud files of the model the program launches, against the cloud tests' in-test server. */
class CloudFilesModelTest {

    @Test
    void aSavedDesignGoesToTheTrashComesBackAndIsDeletedAsTheChooserAsks(@TempDir Path dir) throws Exception {
        FakeCloud server = new FakeCloud();
        try (TestUi ui = new TestUi()) {
            // The in-test server is passed as the switch's transport, so sign-up and licence calls
            // reach it, and the same TestUi is handed in as one of its executors.
            HookSwitch license = new HookSwitch(FakeCloud.BASE, KeyStore.inMemory(), server, ui, Runnable::run,
                    Instant::now, LeaseVerifier.KEYS);
            // As BurinApp launches it: the licence check, then an account made in the licence window.
            AppModel m = ui.get(() -> {
                // Order as at launch: the switch starts first, then the model is built with it,
                // then licensing starts on the model.
                license.start();
                AppModel a = new AppModel(List.of(), new AppPaths(dir.resolve("data")), ui, license);
                a.startLicensing();
                return a;
            });
            // signUp reports success at once, but the account reaches the model later on the UI
            // thread, so the next line waits rather than asserting.
            assertTrue(license.signUp("ann@example.com", "pw", ""));
            // Both conditions must hold together: the model is still read-only and the account
            // state is the Live variant.
            ui.await(() -> m.readOnly && license.account() instanceof CloudAccountState.Live, "the account");
            CloudFilesModel cloud = m.cloudFiles;
            // Both knobs are set before start(): the scratch folder keeps temporary files inside
            // the test's folder, and a zero debounce lets the upload begin without a delay.
            cloud.temporaryFolder = dir.resolve("scratch");
            cloud.debounceSeconds = 0;
            cloud.start();
            ui.run(() -> {
                // savingTo answers the save dialog with the Sign path, so saveProject(true) can
                // finish without a person choosing a file.
                m.dialogs = AppModelProjectTest.savingTo(dir.resolve("Sign"));
                assertTrue(m.saveProject(true));
            });
            // One listed file and nothing waiting together mean the save has finished uploading.
            ui.await(() -> cloud.files().size() == 1 && cloud.waiting() == 0, "the upload");

            // trash and restore return null on success and a message on failure; the deleted flag
            // on the listed file follows each call.
            assertNull(cloud.trash(cloud.files().getFirst()));
            assertTrue(cloud.files().getFirst().deleted);
            assertNull(cloud.restore(cloud.files().getFirst()));
            assertFalse(cloud.files().getFirst().deleted);

            // With the server offline, trash returns the text shown to the user and the file keeps
            // deleted false.
            server.offline = true;
            assertEquals("Makivo can't reach the internet just now. Try again when you're back online.",
                    cloud.trash(cloud.files().getFirst()));
            assertFalse(cloud.files().getFirst().deleted);
            server.offline = false;

            // The final delete is done from the trash, and after deleteNow the listing is empty.
            assertNull(cloud.trash(cloud.files().getFirst()));
            assertNull(cloud.deleteNow(cloud.files().getFirst()));
            assertTrue(cloud.files().isEmpty());
            // Stopped inside the try so the licence timer does not outlive the TestUi being
            // closed.
            license.stopTimer();
        }
    }
}
