package com.evmevik.burin.core.toolsync;

import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.catalog.CloudError;
import com.evmevik.burin.core.catalog.CloudSession;
import com.evmevik.burin.core.catalog.CloudUser;

import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * One sync iteration: pull the cloud delta, decide locally, push every outgoing op in chunks
 * (checkpointing state after each one), then record the sync time. A {@code library_changed}
 * push error drops the local cursor before the error is rethrown.
 */
public final class ToolSyncRunner {

    public final ToolSyncFiles files;
    public ToolSyncPolicy policy = new ToolSyncPolicy();
    public int chunkSize = 1000;

    public ToolSyncRunner(ToolSyncFiles files) {
        this.files = files;
        // A damaged state file is set aside here, at construction, before any sync runs.
        state = files.loadState();
    }

    /** Guarded by this runner's lock; replaced only through {@link #save}. */
    private ToolSyncState state;

    /** A copy of the sync state; changing it does not change the runner's state. */
    public synchronized ToolSyncState state() {
        return state.copy();
    }

    /**
     * Flip the opt-in. Enabling for a different account than the state holds — or with
     * {@code startOver} — starts the state over and attributes it to the given account.
     */
    public synchronized void setEnabled(boolean on, String accountID, boolean startOver) throws IOException {
        // The runner works on a copy and adopts it only through save, so a failed write leaves the
        // in-memory state unchanged.
        ToolSyncState s = state.copy();
        // A null account on either side never counts as a change of account, so it does not
        // trigger a start-over.
        if (on && (startOver || (s.accountID != null && accountID != null
                                 && !s.accountID.equals(accountID)))) {
            s.startOver();
            s.accountID = accountID;
        }
        s.enabled = on;
        save(s);
    }

    public void setEnabled(boolean on, String accountID) throws IOException {
        setEnabled(on, accountID, false);
    }

    /** Detach from the account without deleting any synced data. */
    public synchronized void forgetAccount() throws IOException {
        ToolSyncState s = state.copy();
        s.startOver();
        s.accountID = null;
        s.enabled = false;
        s.lastSynced = null;
        save(s);
    }

    public ToolSyncReport sync(ToolSyncLibrary library, CloudSession session, String device)
        throws IOException {
        return sync(library, session, device, Set.of());
    }

    /**
     * A signed-out session returns null without contacting anything; otherwise sync is enabled
     * for the signed-in account if it is not already, and a sync runs.
     */
    public ToolSyncReport syncIfSignedIn(ToolSyncLibrary library, CloudSession session, String device,
                                         Set<UUID> confirmedDeletes) throws IOException {
        CloudUser user = session.user();
        if (user == null) return null;
        ToolSyncState s = state();
        // Enabling for a new account starts the state over, so the account check in sync() then
        // passes.
        if (!s.enabled || !user.id().equals(s.accountID)) setEnabled(true, user.id());
        return sync(library, session, device, confirmedDeletes);
    }

    public ToolSyncReport syncIfSignedIn(ToolSyncLibrary library, CloudSession session, String device)
        throws IOException {
        return syncIfSignedIn(library, session, device, Set.of());
    }

    public ToolSyncReport sync(ToolSyncLibrary library, CloudSession session, String device,
                               Set<UUID> confirmedDeletes) throws IOException {
        CloudUser user = session.user();
        if (user == null) throw CloudError.notSignedIn;
        ToolSyncState current = state();
        // A state with no account yet is taken over by whoever is signed in.
        if (current.accountID != null && !current.accountID.equals(user.id())) {
            // Checked before anything is pulled or sent.
            throw new ToolSyncError(ToolSyncError.Kind.otherAccount);
        }
        ToolSyncReport report = new ToolSyncReport();
        report.first = current.isFirstSync();
        // A first sync pulls from cursor 0, ignoring any stored cursor.
        ToolSyncPull pull = session.toolSyncPull(current.isFirstSync() ? 0 : current.cursor,
                                                 current.libraryID);
        ToolSyncPolicy policy = this.policy.copy();
        // Confirmed deletes apply only to this run; the shared policy is never changed.
        policy.confirmedDeletes = new java.util.HashSet<>(confirmedDeletes);
        List<Tool> local = library.syncTools();
        ToolSyncPlan plan = ToolSyncEngine.merge(local, current, pull, policy);

        // The backup is taken from the tools before the merge result replaces them.
        if (plan.backup) report.backup = files.backupCurrent(local);
        if (plan.toolsChanged) library.replaceSyncedTools(plan.tools);
        // Persist the merge result before pushing.
        ToolSyncState next = plan.state.copy();
        next.accountID = user.id();
        // Saving before the push means a failed push still keeps the pulled cursor and merge
        // result.
        save(next);
        report.summary = plan.summary;
        report.heldDeletes = plan.heldDeletes;

        // Push all outgoing ops in chunks; each chunk's applied changes are checkpointed before
        // the next chunk goes out, and are applied to the current library contents.
        List<ToolSyncChange> pending = plan.push;
        int at = 0;
        while (at < pending.size()) {
            List<ToolSyncChange> chunk = pending.subList(at, Math.min(pending.size(), at + chunkSize));
            at += chunk.size();
            ToolSyncPushResult result;
            try {
                // The library ID is reread on every chunk because earlier saves may have changed
                // it.
                result = session.toolSyncPush(state().libraryID, device, chunk);
            } catch (CloudError e) {
                if ("library_changed".equals(e.code)) {
                    ToolSyncState s = state();
                    // Dropping the cursor forces the next sync to pull again from the start.
                    s.startOver();
                    save(s);
                }
                throw e;
            }
            ToolSyncEngine.Applied applied =
                ToolSyncEngine.apply(result, chunk, library.syncTools(), state());
            if (!applied.tools().equals(library.syncTools())) library.replaceSyncedTools(applied.tools());
            save(applied.state());
            report.summary.sent += applied.summary().sent;
            report.summary.deleted += applied.summary().deleted;
            report.summary.restored += applied.summary().restored;
        }

        // The sync time is recorded only after every chunk has succeeded.
        ToolSyncState done = state();
        done.setLastSynced(Instant.now());
        save(done);
        report.tools = library.syncTools().size();
        return report;
    }

    private synchronized void save(ToolSyncState s) throws IOException {
        files.saveState(s);
        state = s.copy();
    }

}
