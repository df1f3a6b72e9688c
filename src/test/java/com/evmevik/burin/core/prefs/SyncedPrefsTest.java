/*
 * Two CloudSession objects logged in to one FakeCloud account act as two computers, each with its
 * own SyncedPrefs over a memory store. sync pushes local changes and pulls remote ones, and
 * returns the set of keys it changed locally.
 */
package com.evmevik.burin.core.prefs;

import com.evmevik.burin.core.catalog.CloudSession;
import com.evmevik.burin.core.catalog.FakeCloud;
import org.junit.jupiter.api.Test;

import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class SyncedPrefsTest {

    @Test
    void aValueSetOnOneComputerReachesTheOtherAndBack() {
        FakeCloud cloud = new FakeCloud();
        CloudSession mac = new CloudSession(FakeCloud.BASE, null, "1.0", "test", cloud, t -> {});
        mac.register("ann@example.com", "pw", null);
        CloudSession pc = new CloudSession(FakeCloud.BASE, null, "1.0", "test", cloud, t -> {});
        pc.login("ann@example.com", "pw");
        SyncedPrefsStore.Memory macStore = new SyncedPrefsStore.Memory();
        SyncedPrefs here = new SyncedPrefs(macStore);
        SyncedPrefs there = new SyncedPrefs(new SyncedPrefsStore.Memory());

        here.set("GRBL", SyncedPrefs.lastPostKey);
        // set marks the key as unsent until a sync pushes it.
        assertTrue(here.hasUnsentChanges());
        here.sync(mac, "Mac");
        assertFalse(here.hasUnsentChanges());

        // there has nothing of its own, so its first sync pulls the key and reports it as changed.
        assertEquals(Set.of(SyncedPrefs.lastPostKey), there.sync(pc, "PC"));
        assertEquals("GRBL", there.string(SyncedPrefs.lastPostKey));

        there.set("Marlin", SyncedPrefs.lastPostKey);
        // there pushes its change first, so here's next sync brings the new value down.
        there.sync(pc, "PC");
        assertEquals(Set.of(SyncedPrefs.lastPostKey), here.sync(mac, "Mac"));
        assertEquals("Marlin", here.string(SyncedPrefs.lastPostKey));
        // What was pulled is kept for the next launch.
        assertEquals("Marlin", new SyncedPrefs(macStore).string(SyncedPrefs.lastPostKey));
        // Nothing new: a second sync changes nothing.
        assertEquals(Set.of(), here.sync(mac, "Mac"));
    }
}
