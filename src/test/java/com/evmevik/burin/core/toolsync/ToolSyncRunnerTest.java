/*
 * Checks tool-library syncing through one cloud account. Two runners, each with its own state file
 * and in-memory library, sync in turn, so each computer's tool reaches the other and an edit made
 * on one travels back. A second test calls ToolSyncEngine.merge directly with hand-built state and
 * a pull that deletes and then re-adds one tool, and checks the tool survives with the re-added
 * copy's feed rate.
 */
package com.evmevik.burin.core.toolsync;

import com.evmevik.burin.core.BurinJson;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.catalog.CloudSession;
import com.evmevik.burin.core.catalog.FakeCloud;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class ToolSyncRunnerTest {

    /** The tool library of one computer, in memory. */
    static final class Library implements ToolSyncLibrary {
        /**
         * The list the runner reads and replaces; tests also edit it directly, as a user would.
         */
        List<Tool> tools = new ArrayList<>();

        /**
         * Returns a copy, so the runner's list and later edits to this one don't affect each
         * other.
         */
        @Override public List<Tool> syncTools() { return new ArrayList<>(tools); }

        /**
         * Keeps a copy of the incoming list, never the caller's list itself.
         */
        @Override public void replaceSyncedTools(List<Tool> tools) { this.tools = new ArrayList<>(tools); }

        Set<UUID> ids() { return tools.stream().map(t -> t.id).collect(Collectors.toSet()); }
    }

    @Test
    void mergesEachComputersToolsIntoTheAccountsLibrary(@TempDir Path tmp) throws IOException {
        FakeCloud cloud = new FakeCloud();
        // Both sessions share one FakeCloud, so the second session can log into the account the
        // first one registers.
        CloudSession mac = new CloudSession(FakeCloud.BASE, null, "1.0", "test", cloud, t -> {});
        mac.register("ann@example.com", "pw", null);
        CloudSession pc = new CloudSession(FakeCloud.BASE, null, "1.0", "test", cloud, t -> {});
        pc.login("ann@example.com", "pw");

        Library here = new Library();
        Tool endMill = new Tool("1/4 in end mill", ToolType.endMill, 6.35, 2, 1500, 500);
        here.tools.add(endMill);
        Library there = new Library();
        Tool vBit = new Tool("60° V-bit", ToolType.vBit, 12.7, 60, 1, 0.4, 1200, 400);
        there.tools.add(vBit);
        // Each runner gets its own state file under the temp directory, as two computers would.
        ToolSyncRunner hereRunner = new ToolSyncRunner(new ToolSyncFiles(tmp.resolve("mac/tools.json")));
        ToolSyncRunner thereRunner = new ToolSyncRunner(new ToolSyncFiles(tmp.resolve("pc/tools.json")));

        // The Mac's first sync reports itself as first and sends its one end mill.
        ToolSyncReport first = hereRunner.syncIfSignedIn(here, mac, "Mac");
        assertTrue(first.first);
        assertEquals(1, first.summary.sent);

        // The PC pulls the end mill, counted as added, and sends its V-bit, so its library ends up
        // with both tools.
        ToolSyncReport second = thereRunner.syncIfSignedIn(there, pc, "PC");
        assertEquals(1, second.summary.added);
        assertEquals(1, second.summary.sent);
        assertEquals(Set.of(endMill.id, vBit.id), there.ids());

        // An edit on the second computer reaches the first with the other tool.
        there.tools.replaceAll(t -> {
            if (!t.id.equals(endMill.id)) return t;
            // Edits a copy rather than the tool already in the list, then swaps the copy in.
            Tool c = t.copy();
            c.feedRate = 1800;
            return c;
        });
        // The PC pushes the edit, and the Mac's next sync pulls it as one update while keeping
        // both tools.
        thereRunner.sync(there, pc, "PC");
        ToolSyncReport back = hereRunner.sync(here, mac, "Mac");
        assertEquals(Set.of(endMill.id, vBit.id), here.ids());
        assertEquals(1, back.summary.updated);
        assertEquals(1800, here.tools.stream().filter(t -> t.id.equals(endMill.id)).findFirst().orElseThrow().feedRate);
        // The runner's stored state records the account it synced with.
        assertEquals(mac.user().id(), hereRunner.state().accountID);
    }

    @Test
    void aToolDeletedAndAddedAgainInOnePullStaysInTheLibrary() throws IOException {
        Tool endMill = new Tool("1/4 in end mill", ToolType.endMill, 6.35, 2, 1500, 500);
        // Both pull records use this key for the same tool.
        String id = ToolSyncEngine.key(endMill.id);
        // The state after one earlier sync: library lib-1 at cursor 1, with the end mill as the
        // base at revision 1.
        ToolSyncState state = new ToolSyncState(true);
        state.libraryID = "lib-1";
        state.cursor = 1;
        state.records.put(id, new ToolSyncState.Base(1, endMill));
        Tool again = endMill.copy();
        again.feedRate = 1800;
        // A pull up to cursor 3 with two records for the same id: a deletion at revision 2, then
        // the edited copy at revision 3.
        ToolSyncPull pull = new ToolSyncPull("lib-1", 3, false, List.of(
                new ToolSyncRecord(id, 2, true, null),
                new ToolSyncRecord(id, 3, false, BurinJson.mapper().writeValueAsBytes(again))));

        // The local list equals the base, so only the pull decides the result.
        ToolSyncPlan plan = ToolSyncEngine.merge(List.of(endMill), state, pull);
        assertEquals(1, plan.tools.size());
        assertEquals(endMill.id, plan.tools.get(0).id);
        assertEquals(1800, plan.tools.get(0).feedRate);
    }
}
