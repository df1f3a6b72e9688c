package com.evmevik.burin.core.prefs;

import com.fasterxml.jackson.databind.node.TextNode;
import com.evmevik.burin.core.BurinJson;
import com.evmevik.burin.core.catalog.CloudError;

import java.time.Instant;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

/**
 * The account's synced preferences as this computer knows them: remembered
 * between launches by a {@link SyncedPrefsStore} and reconciled with a
 * {@link PrefsServer} by {@link #sync}.
 */
public final class SyncedPrefs {

    private final SyncedPrefsStore store;
    private SyncedPrefsState state;

    public SyncedPrefs(SyncedPrefsStore store) {
        this.store = store;
        // A missing or unreadable saved ledger starts empty rather than failing.
        this.state = SyncedPrefsState.fromJson(store.load());
    }

    public volatile Supplier<Instant> now = Instant::now;         // injectable clock

    /**
     * Returns a deep copy made through a JSON round trip, so callers can't mutate the live state.
     */
    public synchronized SyncedPrefsState state() { return SyncedPrefsState.fromJson(state.toJson()); }

    /** The saved text under `key`, when it IS text. {@link #set} JSON-encodes,
     *  so this unwraps what it put. */
    public synchronized String string(String key) {
        var e = state.entries.get(key);
        if (e == null) return null;
        try {
            var n = BurinJson.mapper().readTree(e.json());
            // A stored number, boolean or object gives null here; only JSON strings unwrap.
            return (n != null && n.isTextual()) ? n.textValue() : null;
        } catch (Exception ignored) { return null; }
    }

    /** The saved JSON text under `key`, whatever it is. A stored "null" is
     *  the same as absent. */
    public synchronized String json(String key) {
        var e = state.entries.get(key);
        return (e == null || e.json().equals("null")) ? null : e.json();
    }

    /** Every saved entry whose key starts with `prefix`. A stored "null" is
     *  the same as absent, per {@link #json}. */
    public synchronized java.util.Map<String, String> entries(String prefix) {
        var out = new TreeMap<String, String>();
        for (var e : state.entries.entrySet())
            if (e.getKey().startsWith(prefix) && !e.getValue().json().equals("null"))
                out.put(e.getKey(), e.getValue().json());
        return out;
    }

    /** Save text — JSON-encoded here, so a value reading as a number or a
     *  boolean round-trips as TEXT, exactly as {@link #string} reads it. */
    public synchronized void set(String value, String key) { setJSON(jsonText(value), key); }

    /** Save JSON directly, marking the entry dirty. A no-op when the text
     *  already matches what is saved, so an echo never becomes a fresh dirty
     *  entry. */
    public synchronized void setJSON(String json, String key) {
        // A null value is stored as the JSON text "null", which json() and entries() then treat as
        // absent.
        var j = json == null ? "null" : json;
        var old = state.entries.get(key);
        if (old != null && old.json().equals(j)) return;
        var at = now.get();
        // Keep the revision last met for this key.
        state.entries.put(key, new SyncedPrefsState.Entry(j, at, old != null ? old.revision() : 0, true));
        save();
    }

    /** True while any saved value is still waiting to reach the cloud. */
    public synchronized boolean hasUnsentChanges() {
        for (var e : state.entries.values()) if (e.dirty()) return true;
        return false;
    }

    /**
     * Told, outside the lock, which keys a {@link #sync} changed.
     */
    public volatile java.util.function.Consumer<java.util.Set<String>> onChange;

    /**
     * Pull the signed-in account's values, then push anything this computer
     * wrote that is still unsent. A different account resets the revisions.
     * Returns the keys whose saved value changed. Server errors are rethrown;
     * on a 400 or 413 refusal of the push, the sent entries are first marked
     * clean.
     */
    public java.util.Set<String> sync(PrefsServer server, String device) {
        var accountID = server.prefsAccountID();
        // Without an account, neither the pull nor the push happens and onChange is not called.
        if (accountID == null) return java.util.Set.of();         // no account: nothing to do

        final Long since;
        synchronized (this) {
            if (!accountID.equals(state.accountID)) {             // first contact, or another account
                state.revision = 0;
                for (var e : state.entries.entrySet()) {          // keep the values, reset their revisions
                    var v = e.getValue();
                    // Dirty flags survive an account switch, so unsent local edits are pushed to
                    // the new account.
                    e.setValue(new SyncedPrefsState.Entry(v.json(), v.updatedAt(), 0, v.dirty()));
                }
                state.accountID = accountID;
                save();
            }
            // A revision of 0 asks for everything (null), which the server answers in full.
            since = state.revision > 0 ? state.revision : null;
        }

        // Network calls run outside the lock so other threads can keep reading and setting
        // meanwhile.
        var pull = server.prefsPull(since);
        var changed = new java.util.HashSet<String>();
        var pending = new TreeMap<String, String>();
        synchronized (this) {
            changed.addAll(mergeAndSave(pull));
            for (var e : state.entries.entrySet()) if (e.getValue().dirty()) pending.put(e.getKey(), e.getValue().json());
        }
        if (!pending.isEmpty()) {
            try {
                // pending is passed so the merge can tell whether a local value changed again
                // after it was sent.
                var reply = server.prefsPush(pending, null, device);
                synchronized (this) { changed.addAll(mergeAndSave(reply, pending)); }   // echo lands, dirty clears
            } catch (CloudError e) {
                // A refused payload would be refused again: mark the entries
                // that are still as sent clean so they stop being resent.
                if (e.status == 400 || e.status == 413)
                    synchronized (this) {
                        var settled = false;
                        for (var sent : pending.entrySet()) {
                            var v = state.entries.get(sent.getKey());
                            // An entry edited again after it was sent doesn't match and stays
                            // dirty for the next sync.
                            if (v != null && v.json().equals(sent.getValue())) {
                                state.entries.put(sent.getKey(), new SyncedPrefsState.Entry(v.json(), v.updatedAt(), v.revision(), false));
                                settled = true;
                            }
                        }
                        if (settled) save();
                    }
                // The error is rethrown after the cleanup; onChange isn't called, even for keys
                // the pull already changed.
                throw e;
            }
        }
        // Notify after the lock is released, and only when a key changed.
        var tell = onChange;
        // Receivers get an immutable copy; the returned set is the mutable one.
        if (!changed.isEmpty() && tell != null) tell.accept(java.util.Set.copyOf(changed));
        return changed;
    }

    /**
     * Merges a reply and saves when the state changed; called holding this
     * object's monitor.
     */
    private java.util.Set<String> mergeAndSave(RemotePrefs remote) { return mergeAndSave(remote, Map.of()); }

    private java.util.Set<String> mergeAndSave(RemotePrefs remote, Map<String, String> sent) {
        // Comparing whole-state JSON before and after avoids a disk write when the reply changed
        // nothing.
        var before = state.toJson();
        var changed = merge(remote, sent);
        if (!state.toJson().equals(before)) save();               // no change costs no write
        return changed;
    }

    /** Merge a cloud reply into local state. A full reply sets the revision
     *  outright; a delta only raises it. Returns the keys whose saved value
     *  actually changed. */
    private java.util.Set<String> merge(RemotePrefs remote, Map<String, String> sent) {
        var changed = new java.util.HashSet<String>();
        for (var e : remote.prefs().entrySet()) {
            var key = e.getKey(); var r = e.getValue();
            var local = state.entries.get(key);
            if (local != null && local.dirty() && !local.json().equals(r.json())) {
                // A differing dirty local value is kept when it changed since
                // this push sent it, or when it is newer than the remote one.
                var s = sent.get(key);
                if ((s != null && !local.json().equals(s))
                        || local.updatedAt().isAfter(r.updatedAt())) continue;    // keep it dirty; it is resent next time
            }
            if (local == null || !local.json().equals(r.json())) changed.add(key);
            state.entries.put(key, new SyncedPrefsState.Entry(r.json(), r.updatedAt(), r.revision(), false));
        }
        // A delta never lowers the revision, so an out-of-order reply can't move since backwards.
        state.revision = remote.full() ? remote.revision() : Math.max(state.revision, remote.revision());
        return changed;
    }

    private void save() { store.save(state.toJson()); }

    /** JSON text of a String leaf (how these values travel). */
    public static String jsonText(String value) {
        // TextNode quotes and escapes, so "true" is stored as "\"true\"" and reads back as text.
        return value == null ? "null" : TextNode.valueOf(value).toString();
    }

    /** The key holding the saved post processor. */
    public static final String lastPostKey = "cnc.post";

}
