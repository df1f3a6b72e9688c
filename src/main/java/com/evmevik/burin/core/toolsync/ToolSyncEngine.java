package com.evmevik.burin.core.toolsync;

import com.evmevik.burin.core.Tool;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The pure sync engine: merges the local tool library, the stored sync state and a pull into an
 * updated library, an updated state and the changes to push ({@link ToolSyncPlan}).
 *
 * <p>How deletions work: a tool that was synced before and has disappeared locally counts as a
 * deletion and is sent with its {@code baseRev}. Tools that have never been synced (no
 * {@code records} entry) are sent with {@code baseRev 0}.
 */
public final class ToolSyncEngine {
    private ToolSyncEngine() {}

    /** Lowercase UUID key; push results are matched against sent changes by this string. */
    public static String key(UUID id) {
        return id.toString().toLowerCase(Locale.ROOT);
    }

    /** Content equality: all fields, but not {@code id}. */
    static boolean sameContent(Tool a, Tool b) {
        // Works on a copy so that a's and b's IDs stay untouched.
        Tool c = b.copy();
        c.id = a.id;
        return a.equals(c);
    }

    /** Sentinel ID for content-keying (not persisted, just for matching unsynced twins). */
    private static final UUID contentID = new UUID(0, 0);

    /**
     * A copy of the tool with a constant UUID, usable as a hash-map key that equals any tool with
     * the same content.
     */
    private static Tool contentKey(Tool t) {
        // Every content key shares one ID, so equals and hashCode depend only on content.
        Tool c = t.copy();
        c.id = contentID;
        return c;
    }

    /**
     * Decodes a received tool and gives it its wire ID. Returns {@code null} if the JSON, the tool
     * size, or the wire ID can't be trusted.
     */
    public static Tool decode(byte[] json, String id) {
        Tool t = ToolSyncJson.decodeTool(json);
        UUID uuid = ToolSyncJson.uuid(id);
        // Any of the three checks failing gives null, which callers treat as a held record.
        if (t == null || !t.hasPlausibleSize() || uuid == null) {
            return null;
        }
        t.id = uuid;
        return t;
    }

    private static String text(byte[] json) {
        // A null payload is held as an empty string.
        return json == null ? "" : new String(json, StandardCharsets.UTF_8);
    }

    /**
     * Compute the sync outcome with the default {@link ToolSyncPolicy}. Pure: uses only the inputs
     * (no I/O). Call {@link #merge(List, ToolSyncState, ToolSyncPull, ToolSyncPolicy)} to choose a
     * different policy.
     */
    public static ToolSyncPlan merge(List<Tool> local, ToolSyncState state, ToolSyncPull pull) {
        return merge(local, state, pull, new ToolSyncPolicy());
    }

    /**
     * Compute the sync outcome under {@code policy} (see {@link #merge(List, ToolSyncState,
     * ToolSyncPull)}): starting from {@code local}, merge in the {@code pull} and then turn the
     * remaining differences into pushes.
     */
    public static ToolSyncPlan merge(List<Tool> local, ToolSyncState state, ToolSyncPull pull, ToolSyncPolicy policy) {
        ToolSyncState s = state.copy();
        // A delta pull for a different library than the stored one can't be applied as a delta, so
        // it is merged in full and the cursor restarts at 0.
        boolean mismatched = !pull.full && s.libraryID != null && !s.libraryID.equals(pull.libraryID);
        // No stored library ID means this device never synced, so the whole pull is merged.
        boolean full = pull.full || s.libraryID == null || mismatched;
        List<Tool> tools = new ArrayList<>(local);
        ToolSyncSummary summary = new ToolSyncSummary();
        Set<String> removeIDs = new HashSet<>();

        if (full) {
            mergeAll(tools, s, pull, policy, summary);
        } else {
            mergeChanges(tools, s, pull, removeIDs, summary);
        }

        if (!removeIDs.isEmpty()) {
            // Deletions are collected during the delta merge and removed afterwards, so the
            // indexes built over the list stay valid while it runs.
            tools.removeIf(tool -> removeIDs.contains(key(tool.id)));
        }

        s.libraryID = pull.libraryID;
        // After a mismatch the cursor drops to 0 so the next pull fetches everything for the new
        // library.
        s.cursor = mismatched ? 0 : pull.rev;

        // Everything that still needs to be sent, each with the revision the local data is based on.
        List<ToolSyncChange> push = new ArrayList<>();

        // 1. A synced tool that has changed locally (with its base revision), or a tool never
        //    synced (baseRev 0). Held tools are not sent.
        Set<String> localIDs = new HashSet<>();
        for (Tool t : tools) {
            String k = key(t.id);
            localIDs.add(k);
            ToolSyncState.Base base = s.records.get(k);
            if (base != null) {
                if (!base.tool.equals(t) && !s.held.containsKey(k)) {
                    push.add(new ToolSyncChange(t.id, base.rev, t));
                }
            } else if (!s.held.containsKey(k)) {
                push.add(new ToolSyncChange(t.id, 0L, t));
            }
        }

        // 2. Deletion of a tool that has been synced before and has disappeared locally, baseRev set.
        //    A held tool didn't disappear locally, it just can't be read.
        List<ToolSyncChange> confirmed = new ArrayList<>();
        List<ToolSyncChange> unexplained = new ArrayList<>();
        List<Tool> unexplainedTools = new ArrayList<>();
        // Build confirmed deletions and unexplained deletions separately, so a threshold trip can
        // hold back unexplained ones while still sending confirmed ones.
        for (Map.Entry<String, ToolSyncState.Base> e : s.records.entrySet()) {
            String k = e.getKey();
            ToolSyncState.Base base = e.getValue();
            // A held tool may have no local copy, but that is not a deletion.
            if (localIDs.contains(k) || s.held.containsKey(k)) {
                continue;
            }
            ToolSyncChange change = new ToolSyncChange(base.tool.id, base.rev, null);
            // Only IDs listed in the policy count as confirmed; every other disappearance is
            // unexplained.
            if (policy.confirmedDeletes.contains(base.tool.id)) {
                confirmed.add(change);
            } else {
                unexplained.add(change);
                unexplainedTools.add(base.tool.copy());
            }
        }

        // 3. Tools whose deletion is held back for review.
        List<Tool> heldDeletes = new ArrayList<>();

        // Send confirmed deletions, but if the unexplained deletions alone would cross the limit,
        // hold only those back for review.
        push.addAll(confirmed);
        // Example: with a limit of 5, six unexplained deletions hold back all six, while three are
        // all sent.
        if (unexplained.size() > policy.silentDeleteLimit) {
            heldDeletes = unexplainedTools;
        } else {
            push.addAll(unexplained);
        }
        summary.held = s.held.size();

        // A full merge always asks for a backup; a delta merge does so only past the removal or
        // update thresholds.
        boolean backup = full
            || summary.removed > policy.backupRemovalThreshold
            || summary.updated > policy.backupUpdateThreshold;
        // The second flag tells the caller whether the library list must be written back.
        return new ToolSyncPlan(tools, !tools.equals(local), s, push, heldDeletes, backup, summary);
    }

    /** Full pull / first-time connection: just merge what's there. */
    private static void mergeAll(List<Tool> tools, ToolSyncState s, ToolSyncPull pull, ToolSyncPolicy policy, ToolSyncSummary summary) {
        Set<String> remoteIDs = new HashSet<>();
        for (ToolSyncRecord r : pull.changes) {
            // Only live remote IDs are kept; local tools whose ID is in this set match by ID, not
            // by content.
            if (!r.deleted) remoteIDs.add(r.id);
        }

        // Index of local tools. Twins (content equality, not in the remote) get linked
        // via a content index so the same tool on two devices doesn't get added twice.
        Map<String, Integer> index = new HashMap<>();
        for (int i = 0; i < tools.size(); i++) {
            index.put(key(tools.get(i).id), i);
        }
        // Content index = exact full-content key.
        // Starter index = (group, name) of local tools that match a starter tool.
        Map<Tool, List<Integer>> byContent = new HashMap<>();
        Map<String, List<Integer>> starterByName = new HashMap<>();
        Set<Tool> starters = new HashSet<>();
        for (Tool t : policy.starterTools) {
            starters.add(contentKey(t));
        }
        for (int i = 0; i < tools.size(); i++) {
            Tool t = tools.get(i);
            // Tools already on the server by ID are left out of the twin indexes, so they can't be
            // linked a second time.
            if (!remoteIDs.contains(key(t.id))) {
                Tool ck = contentKey(t);
                byContent.computeIfAbsent(ck, k -> new ArrayList<>()).add(i);
                if (starters.contains(ck)) {
                    starterByName.computeIfAbsent(nameKey(t), k -> new ArrayList<>()).add(i);
                }
            }
        }
        // One local entry can be linked only once (the first remote record wins; the rest get added).
        Set<Integer> linked = new HashSet<>();

        // Records and held entries are rebuilt from the pull; old records are only consulted.
        TreeMap<String, ToolSyncState.Base> old = s.records;
        TreeMap<String, ToolSyncState.Base> records = new TreeMap<>();
        TreeMap<String, ToolSyncState.Held> held = new TreeMap<>();

        for (ToolSyncRecord rec : pull.changes) {
            if (rec.deleted) continue;

            Tool remote = decode(rec.json, rec.id);
            if (remote == null) {
                // A tool we can't read: set it aside, keeping the local copy (if any) as its base.
                held.put(rec.id, new ToolSyncState.Held(rec.rev, text(rec.json)));
                Integer i = index.get(rec.id);
                // The local copy becomes the base, so step 1 of merge sees no change and doesn't
                // push it.
                if (i != null) records.put(rec.id, new ToolSyncState.Base(rec.rev, tools.get(i)));
                continue;
            }

            Integer i = index.get(rec.id);
            if (i != null) {
                Tool mine = tools.get(i);
                ToolSyncState.Base base = old.get(rec.id);
                if (!mine.equals(remote)) {
                    // With no old base, a differing local copy counts as a divergence and is kept.
                    if (base != null && base.tool.equals(mine)) {
                        // Only the server changed this since it was last seen — take it.
                        tools.set(i, remote);
                        summary.updated++;
                    } else {
                        // Both sides changed since last sync (divergence), the local copy wins.
                        summary.keptLocal++;
                    }
                }
                // The base is the remote version even when the local copy is kept, so the local
                // edit is pushed against rec.rev.
                records.put(rec.id, new ToolSyncState.Base(rec.rev, remote));
                continue;
            }

            // Not present by ID. A local tool may be the same tool under a different ID. First
            // try exact content; then a starter tool with the same group and name.
            Integer j = take(byContent.get(contentKey(remote)), linked);
            if (j == null) {
                j = take(starterByName.get(nameKey(remote)), linked);
            }
            if (j != null) {
                linked.add(j);
                // The local tool takes the remote ID; its old ID leaves the index so later records
                // can't match it.
                index.remove(key(tools.get(j).id));
                tools.set(j, remote);
                index.put(rec.id, j);
                records.put(rec.id, new ToolSyncState.Base(rec.rev, remote));
                summary.linked++;
                continue;
            }

            tools.add(remote);
            index.put(rec.id, tools.size() - 1);
            records.put(rec.id, new ToolSyncState.Base(rec.rev, remote));
            // An ID in the old records that is missing locally was synced before, so it counts as
            // restored.
            if (old.containsKey(rec.id)) summary.restored++; else summary.added++;
        }

        // Tools that aren't on the server are local work: they stay and then become pushes
        // in step 1 of merge (baseRev 0). Old records and held entries not in the pull are forgotten.
        s.records = records;
        s.held = held;
    }

    /** First free (not already linked) local index from the list, or {@code null}. */
    private static Integer take(List<Integer> list, Set<Integer> linked) {
        if (list == null) return null;
        // Returns the lowest free position, because the lists hold indexes in ascending order.
        for (Integer i : list) if (!linked.contains(i)) return i;
        return null;
    }

    /**
     * Delta pull: apply only the changes in {@code pull}. Conflict rule: accept the server version
     * only if the local copy is identical to the stored base (i.e. it has not changed since the
     * last sync) or the tool is not present locally; otherwise keep the local version.
     */
    private static void mergeChanges(List<Tool> tools, ToolSyncState s, ToolSyncPull pull, Set<String> removeIDs, ToolSyncSummary summary) {
        Map<String, Integer> index = new HashMap<>();
        for (int i = 0; i < tools.size(); i++) {
            index.put(key(tools.get(i).id), i);
        }

        for (ToolSyncRecord rec : pull.changes) {
            String id = rec.id;
            // An ID already marked for removal in this pull is treated as absent locally.
            Integer i = removeIDs.contains(id) ? null : index.get(id);
            ToolSyncState.Base base = s.records.get(id);

            if (rec.deleted) {
                s.held.remove(id);
                if (i != null) {
                    if (base != null && tools.get(i).equals(base.tool)) {
                        // Local unchanged; apply the deletion.
                        removeIDs.add(id);
                        s.records.remove(id);
                        summary.removed++;
                    } else if (base != null) {
                        // Deleted remotely, but we have a local edit — keep it (and send it again).
                        s.records.put(id, new ToolSyncState.Base(rec.rev, base.tool));
                        summary.keptLocal++;
                    } else {
                        // Never synced from here - keep the local tool.
                        s.records.remove(id);
                    }
                } else {
                    s.records.remove(id);
                }
                continue;
            }

            // Not newer than the recorded base revision — already known.
            if (base != null && rec.rev <= base.rev) continue;

            Tool remote = decode(rec.json, id);
            if (remote == null) {
                // Don't accept malformed content over a local tool, but don't let it stop syncing
                // either - set it aside. The held record keeps the next merge from re-uploading
                // the local copy; the base moves to the server's revision.
                s.held.put(id, new ToolSyncState.Held(rec.rev, text(rec.json)));
                if (i != null) {
                    // As in the full merge, the local copy becomes the base so it is not
                    // re-uploaded.
                    s.records.put(id, new ToolSyncState.Base(rec.rev, tools.get(i)));
                } else {
                    s.records.remove(id);
                }
                continue;
            }
            s.held.remove(id); // now it is readable — no more held.

            if (i != null) {
                Tool mine = tools.get(i);
                if (!mine.equals(remote)) {
                    if (base != null && mine.equals(base.tool)) {
                        tools.set(i, remote);
                        summary.updated++;
                    } else {
                        summary.keptLocal++;
                    }
                }
                s.records.put(id, new ToolSyncState.Base(rec.rev, remote));
            } else if (base != null) {
                // The tool was absent locally, but we have seen it before: bring it back.
                tools.add(remote);
                index.put(id, tools.size() - 1);
                s.records.put(id, new ToolSyncState.Base(rec.rev, remote));
                summary.restored++;
            } else if (removeIDs.remove(id)) {
                // Deleted earlier in this pull and live again: the new version replaces the old
                // copy, which is no longer removed.
                tools.set(index.get(id), remote);
                s.records.put(id, new ToolSyncState.Base(rec.rev, remote));
                summary.added++;
            } else {
                tools.add(remote);
                index.put(id, tools.size() - 1);
                s.records.put(id, new ToolSyncState.Base(rec.rev, remote));
                summary.added++;
            }
        }
    }

    private static String nameKey(Tool t) {
        // The NUL separator keeps group "a" with name "bc" apart from group "ab" with name "c"; a
        // null group counts as empty.
        return Objects.requireNonNullElse(t.group, "") + "\0" + t.name;
    }

    /** The outcome of applying a push result: tools, state, and the outcome summary. */
    public record Applied(List<Tool> tools, ToolSyncState state, ToolSyncSummary summary) {}

    /**
     * Apply a push result: update records for accepted changes, and for conflicts - restore or
     * set aside. Pure; {@code sent} is used to match results to the changes that were pushed.
     */
    public static Applied apply(ToolSyncPushResult result, List<ToolSyncChange> sent, List<Tool> local, ToolSyncState state) {
        ToolSyncState s = state.copy();
        List<Tool> tools = new ArrayList<>(local);
        ToolSyncSummary summary = new ToolSyncSummary();

        Map<String, ToolSyncChange> sentByID = new HashMap<>();
        for (ToolSyncChange c : sent) sentByID.put(key(c.id), c);
        Set<String> localIDs = new HashSet<>();
        for (Tool t : tools) localIDs.add(key(t.id));

        for (ToolSyncResult r : result.results) {
            // Results whose ID is not in sent are ignored; both sides use the lowercase key.
            ToolSyncChange change = sentByID.get(r.id);
            if (change == null) continue;

            if (r.isConflict()) {
                // The server holds a newer version — take it as the new base for this device.
                Tool tool = decode(r.json, r.id);
                if (tool != null) {
                    // Absent locally means the sent change was a deletion the server refused.
                    if (!localIDs.contains(r.id)) {
                        // Our deletion was refused: restore the tool.
                        tools.add(tool);
                        summary.restored++;
                    }
                    // A local copy that differs from the new base becomes a push against it on
                    // the next merge().
                    s.records.put(r.id, new ToolSyncState.Base(r.rev, tool));
                } else {
                    // Malformed server version: don't overwrite — set it aside with the new revision.
                    s.held.put(r.id, new ToolSyncState.Held(r.rev, text(r.json)));
                    // Without a base and with a held entry, the next merge neither pushes nor
                    // deletes this tool.
                    s.records.remove(r.id);
                }
            } else if (r.deleted) {
                s.records.remove(r.id);
                summary.deleted++;
            } else if (change.tool != null) {
                s.records.put(r.id, new ToolSyncState.Base(r.rev, change.tool));
                summary.sent++;
            }
        }

        // The cursor moves only when the push started from our cursor in the same library;
        // otherwise changes made by others in between would be skipped.
        if (result.fromRev == s.cursor && Objects.equals(s.libraryID, result.libraryID)) {
            s.cursor = result.rev;
        }
        s.libraryID = result.libraryID;
        return new Applied(tools, s, summary);
    }

    /**
     * Restore tools (e.g. from a backup) into the local library: every tool in {@code missing}
     * whose ID is not present locally is added as a copy.
     */
    public static List<Tool> restore(List<Tool> missing, List<Tool> local) {
        Set<UUID> have = new HashSet<>();
        for (Tool t : local) have.add(t.id);
        List<Tool> out = new ArrayList<>(local);
        // Matches on the exact UUID and adds copies, so later edits don't reach the backup list.
        for (Tool t : missing) if (!have.contains(t.id)) out.add(t.copy());
        return out;
    }
}
