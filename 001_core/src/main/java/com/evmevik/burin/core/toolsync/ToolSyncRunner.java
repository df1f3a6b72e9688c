package com.evmevik.burin.core.toolsync;

import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.catalog.CloudError;
import com.evmevik.burin.core.catalog.CloudSession;
import com.evmevik.burin.core.catalog.CloudUser;

import java.io.IOException;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Drives the sync engine and persists its state, talking to the local library only through a
 * {@link ToolSyncLibrary}. The merged result is saved locally before any push, and state is saved
 * after each pushed chunk.
 */
public final class ToolSyncRunner {

    public final ToolSyncFiles files;
    /**
     * Every read hands out a copy and every save stores a copy, so outside changes never reach the
     * cache.
     */
    private ToolSyncState state; // cached; callers only ever get copies
    public ToolSyncPolicy policy = new ToolSyncPolicy();
    public int chunkSize = 1000; // changes per push request

    public ToolSyncRunner(ToolSyncFiles files) {
        this.files = files;
        this.state = files.loadState();
    }

    public synchronized ToolSyncState state() {
        return state.copy();
    }

    /**
     * Local enable/disable without reaching the cloud. When enabling, {@code startOver} or a signed-in
     * account that differs from the remembered one resets the sync state and binds the given account.
     */
    public synchronized void setEnabled(boolean on, String accountID, boolean startOver) throws IOException {
        ToolSyncState s = state.copy();
        // The account is swapped only when both ids are known and they differ; a null on either
        // side keeps the current binding.
        if (on && (startOver || (s.accountID != null && accountID != null && !s.accountID.equals(accountID)))) {
            s.startOver();
            s.accountID = accountID;
        }
        s.enabled = on;
        save(s);
    }

    public void setEnabled(boolean on, String accountID) throws IOException {
        setEnabled(on, accountID, false);
    }

    /** See {@link #sync(ToolSyncLibrary, CloudSession, String, Set)}. */
    public ToolSyncReport sync(ToolSyncLibrary library, CloudSession session, String device) throws IOException {
        return sync(library, session, device, Set.of());
    }

    /**
     * One synchronization pass against the active account. {@code confirmedDeletes} apply only to this
     * run and are not persisted. Throws {@link ToolSyncError} {@code otherAccount} when the signed-in
     * account differs from the remembered one.
     */
    public ToolSyncReport sync(ToolSyncLibrary library, CloudSession session, String device, Set<UUID> confirmedDeletes)
            throws IOException {
        CloudUser user = session.user();
        if (user == null) {
            throw CloudError.notSignedIn;
        }
        // This is a copy taken once; the push loop re-reads state() so each chunk sees the last
        // saved state.
        ToolSyncState current = state();
        if (current.accountID != null && !current.accountID.equals(user.id())) {
            throw new ToolSyncError(ToolSyncError.Kind.otherAccount);
        }

        ToolSyncReport report = new ToolSyncReport();
        report.first = current.isFirstSync();
        // A first sync pulls from revision 0 to get the whole library.
        ToolSyncPull pull = session.toolSyncPull(current.isFirstSync() ? 0L : current.cursor, current.libraryID);
        ToolSyncPolicy policy = this.policy.copy();
        // Confirmations replace the configured set for this pass only, on a copy, so the shared
        // policy keeps no trace of them.
        policy.confirmedDeletes = new HashSet<>(confirmedDeletes);
        List<Tool> local = library.syncTools();
        ToolSyncPlan plan = ToolSyncEngine.merge(local, current, pull, policy);
        if (plan.backup) {
            // The backup holds the library as it was before this pass replaced any tools.
            report.backup = files.backupCurrent(local);
        }
        if (plan.toolsChanged) {
            library.replaceSyncedTools(plan.tools);
        }
        ToolSyncState next = plan.state.copy();
        // The state is bound to the signed-in account; the check above rules out a different one.
        next.accountID = user.id();
        // Local state is saved before the first push.
        save(next);
        report.summary = plan.summary;
        report.heldDeletes = plan.heldDeletes;

        List<ToolSyncChange> pending = plan.push;
        int at = 0;
        while (at < pending.size()) {
            // subList is a view over the plan's immutable list; `at` moves forward before the
            // push, so a failure stops the loop by throwing.
            List<ToolSyncChange> chunk = pending.subList(at, Math.min(pending.size(), at + chunkSize));
            at += chunk.size();
            ToolSyncPushResult result;
            try {
                result = session.toolSyncPush(state().libraryID, device, chunk);
            } catch (CloudError e) {
                // The library is gone on the server, so the saved state is reset, yet the error is
                // still thrown to the caller.
                if ("library_changed".equals(e.code)) {
                    ToolSyncState s = state();
                    s.startOver();
                    save(s); // the next run starts over
                }
                throw e;
            }
            // Results are applied against the freshly read library and state, which the earlier
            // chunks may have changed.
            ToolSyncEngine.Applied applied = ToolSyncEngine.apply(result, chunk, library.syncTools(), state());
            // The library is written only when applying the results actually changed the tools.
            if (!applied.tools().equals(library.syncTools())) {
                library.replaceSyncedTools(applied.tools());
            }
            // state is saved before the next chunk
            save(applied.state());
            report.summary.sent += applied.summary().sent;
            report.summary.deleted += applied.summary().deleted;
            report.summary.restored += applied.summary().restored;
        }
        // lastSynced is saved only when every chunk has been pushed; a failure part way leaves the
        // earlier time.
        ToolSyncState done = state();
        done.setLastSynced(Instant.now());
        save(done);
        report.tools = library.syncTools().size();
        return report;
    }

    // Writes the state before updating the cached copy, so a failed write leaves the cache unchanged.
    private synchronized void save(ToolSyncState s) throws IOException {
        // When saveState throws, the cached state keeps its old value.
        files.saveState(s);
        this.state = s.copy();
    }
}
