/*
 * Runs CloudFiles sync between two devices logged in to one account on a shared FakeCloud. One
 * test follows a design through upload, listing on the other device, a newer revision saved there,
 * pull, trash and restore. The other checks that a sync while the cloud is offline keeps the
 * upload queued until a later sync succeeds. device builds each CloudFiles with default limits and
 * the wall clock, and row finds a listing entry by id.
 */
package com.evmevik.burin.core.cloudfiles;

import com.evmevik.burin.core.catalog.CloudSession;
import com.evmevik.burin.core.catalog.FakeCloud;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import static org.junit.jupiter.api.Assertions.*;

class CloudFilesTest {

    /**
     * Each device gets its own root under the temp folder, so the two local stores never share
     * files.
     */
    static CloudFiles device(FakeCloud cloud, Path root, String name, CloudSession session) {
        return new CloudFiles(root, session.user().id(), name, session,
            CloudFileDownloaders.transport(cloud), new CloudFilesLimits(), Instant::now);
    }

    static CloudFile row(CloudFiles files, String id) {
        // orElseThrow fails the test when the id is not in the listing.
        return files.listing().stream().filter(f -> f.id.equals(id)).findFirst().orElseThrow();
    }

    @Test
    void uploadsListsPullsANewerRevisionTrashesAndRestores(@TempDir Path tmp) throws IOException {
        FakeCloud cloud = new FakeCloud();
        CloudSession mac = new CloudSession(FakeCloud.BASE, null, "1.0", "test", cloud, t -> {});
        mac.register("ann@example.com", "pw", null);
        CloudSession pc = new CloudSession(FakeCloud.BASE, null, "1.0", "test", cloud, t -> {});
        pc.login("ann@example.com", "pw");
        CloudFiles here = device(cloud, tmp.resolve("mac"), "Mac", mac);
        CloudFiles there = device(cloud, tmp.resolve("pc"), "PC", pc);

        Path design = tmp.resolve("Sign.burin");
        Files.writeString(design, "first cut");
        // Enqueueing only queues the design; sync uploads it and empties the queue.
        here.enqueueDesign(design);
        here.sync();
        assertEquals(CloudFilesStatus.synced, here.status());
        assertTrue(here.queue().isEmpty());
        CloudFile up = here.listing().getFirst();
        // The design is filed under Designs/ with its own file name.
        assertEquals("Designs/Sign.burin", up.path);
        // The local file is linked to the uploaded file's id.
        assertEquals(up.id, here.link(design).fileID());

        // The other computer lists it, opens it and saves a newer revision.
        there.sync();
        assertEquals(up.id, there.listing().getFirst().id);
        Path copy = there.localCopy(up.id);
        assertEquals("first cut", Files.readString(copy));
        Files.writeString(copy, "second cut");
        there.enqueueDesign(copy);
        there.sync();
        // Saving the opened copy adds a revision to the same file, so the listing still holds one
        // entry.
        assertEquals(1, there.listing().size());

        here.pull();
        // pull refreshes this device's listing, where the file now has a higher revision number.
        assertTrue(row(here, up.id).rev > up.rev);
        CloudFiles.DownloadedRevision newer = here.downloadCurrentRevision(up.id);
        assertEquals("second cut", Files.readString(newer.url()));

        here.trash(up.id);
        // Trashing keeps the row and marks it deleted; row() would throw if the entry were gone.
        assertTrue(row(here, up.id).deleted);
        there.pull();
        assertTrue(row(there, up.id).deleted);
        here.restore(up.id);
        assertFalse(row(here, up.id).deleted);
    }

    @Test
    void offlineSyncKeepsTheUploadQueued(@TempDir Path tmp) throws IOException {
        FakeCloud cloud = new FakeCloud();
        CloudSession mac = new CloudSession(FakeCloud.BASE, null, "1.0", "test", cloud, t -> {});
        mac.register("ann@example.com", "pw", null);
        CloudFiles here = device(cloud, tmp.resolve("mac"), "Mac", mac);
        Path design = tmp.resolve("Sign.burin");
        Files.writeString(design, "first cut");
        here.enqueueDesign(design);

        // With the fake cloud offline, sync reports offline and the design stays queued; the next
        // sync uploads it.
        cloud.offline = true;
        here.sync();
        assertEquals(CloudFilesStatus.offline, here.status());
        assertEquals(1, here.queue().size());
        cloud.offline = false;
        here.sync();
        assertEquals(CloudFilesStatus.synced, here.status());
        assertTrue(here.queue().isEmpty());
    }
}
