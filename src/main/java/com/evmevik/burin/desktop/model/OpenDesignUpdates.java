/*
 * Tracks whether the design open in AppModel has a newer cloud revision, and drives the update
 * card from offer through load. check asks the CloudFiles engine for the open file's state and
 * derives a RemoteRevision, then either offers it as pending, which shows the card, or clears it;
 * later and showCard only hide or re-show the card. loadChanges downloads on the background
 * executor and hands the result back through ui to finishLoad, which decodes the file, applies it
 * with loadRemoteRevision and deletes the temporary download. Background work returns to ui before
 * it touches fields, and each state change ends in changed(), which notifies local listeners and
 * then AppModel.
 */
package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.ChangeEntry;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.cloudfiles.CloudFile;
import com.evmevik.burin.core.cloudfiles.CloudFileLink;
import com.evmevik.burin.core.cloudfiles.CloudFiles;
import com.evmevik.burin.core.cloudfiles.OpenDesignCloudState;
import com.evmevik.burin.core.cloudfiles.OpenDesignUpdateRule;
import com.evmevik.burin.core.cloudfiles.OpenDesignUpdateText;
import com.evmevik.burin.core.cloudfiles.RemoteRevision;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

public final class OpenDesignUpdates {
    private final AppModel app;
    private final Executor ui;
    /** Null, or supplying null, means there is no cloud engine to load from. */
    public volatile Supplier<CloudFiles> engine;
    /** CloudFilesModel injects its syncNow here. */
    public volatile Runnable sync;
    /** Runs downloads and syncs off the UI thread. */
    public volatile Executor background = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "burin-design-updates");
        t.setDaemon(true);
        return t;
    });

    /**
     * The revision on offer; it stays set after later() hides the card, so showCard can bring it
     * back, and it is cleared once the revision is loaded or a check finds nothing newer.
     */
    private RemoteRevision pending;
    private boolean cardShown = false;
    private boolean loading = false;
    private int loads = 0;
    /**
     * Per file ID, a two-element array holding the event's revision (a Long) and its device name;
     * check and finishLoad fall back to it when the revision itself carries no device.
     */
    private final Map<String, Object[]> eventDevices = new HashMap<>();
    /**
     * Per file ID, the highest revision applied on screen but not written to disk; check treats
     * revisions up to it as already loaded.
     */
    private final Map<String, Long> applied = new HashMap<>();
    /**
     * Set by showDemo; from then on check returns at once, so the staged card is not cleared by
     * real checks.
     */
    private boolean demo = false;
    private Path watchedFile;
    private final List<Runnable> listeners = new ArrayList<>();

    /**
     * Takes the engine and sync from the cloud model and checks again whenever that model changes.
     */
    public OpenDesignUpdates(AppModel app, CloudFilesModel cloud, Executor ui) {
        this(app, cloud::engineForUpdates, cloud::syncNow, ui);
        cloud.addListener(this::check);
    }

    public OpenDesignUpdates(AppModel app, Supplier<CloudFiles> engine, Runnable sync, Executor ui) {
        this.app = app;
        this.engine = engine;
        this.sync = sync;
        this.ui = ui;
        // Checks again only when the open file's path changes, so unrelated model updates don't
        // query the engine each time.
        app.addListener(() -> {
            if (Objects.equals(app.fileURL, watchedFile)) {
                return;
            }
            watchedFile = app.fileURL;
            check();
        });
    }

    public RemoteRevision pending() {
        return pending;
    }

    public boolean cardShown() {
        return cardShown;
    }

    public boolean loading() {
        return loading;
    }

    public int loads() {
        return loads;
    }

    public void addListener(Runnable r) {
        listeners.add(r);
    }

    private void changed() {
        // Iterates a copy so a listener that adds a listener while being notified doesn't disturb
        // the loop.
        for (Runnable r : List.copyOf(listeners)) {
            r.run();
        }
        app.changed();
    }

    public void check() {
        if (demo) {
            return;
        }
        Path url = app.fileURL;
        CloudFiles e = engine == null ? null : engine.get();
        if (url == null || e == null) {
            clear();
            return;
        }
        OpenDesignCloudState s = e.openDesignState(url);
        RemoteRevision r = OpenDesignUpdateRule.remoteRevision(s);
        // Example: if revision 5 of a file was applied but not written, applied holds 5, so a
        // remote rev 5 clears the card while rev 6 is offered.
        if (r == null || applied.getOrDefault(r.fileID(), 0L) >= r.rev()) {
            clear();
            return;
        }
        Object[] hint = eventDevices.get(r.fileID());
        // The cached device name is used only when its event was for this revision or a later one;
        // a hint for rev 3 is not attached to rev 4.
        if (r.device() == null && hint != null && (Long) hint[0] >= r.rev()) {
            r = r.withDevice((String) hint[1]);
        }
        offer(r);
    }

    private void offer(RemoteRevision r) {
        // An equal or older revision of the pending file is ignored, so repeated checks don't
        // bring back a card hidden with later().
        if (pending != null && pending.fileID().equals(r.fileID())
                && pending.rev() >= r.rev()) {
            return;
        }
        pending = r;
        cardShown = true;
        changed();
    }

    private void clear() {
        // Nothing is notified when nothing is pending or shown.
        if (pending == null && !cardShown) {
            return;
        }
        pending = null;
        cardShown = false;
        changed();
    }

    /**
     * Caches the device name for the revision; when the revision is newer than
     * the open file's link, syncs in the background and checks the file again.
     */
    public void remoteRevisionAvailable(String fileId, long rev, String deviceName, Instant at) {
        // The cache write and the state reads all happen on the ui executor.
        ui.execute(() -> {
            if (deviceName != null && !deviceName.isEmpty()) {
                eventDevices.put(fileId, new Object[]{rev, deviceName});
            }
            Path url = app.fileURL;
            CloudFiles e = engine == null ? null : engine.get();
            if (url == null || e == null) {
                return;
            }
            CloudFileLink link = e.openDesignState(url).link();
            // Only a newer revision of the file that is open goes on to sync; with a link at rev
            // 4, an event for rev 4 stops here and rev 5 continues.
            if (link == null || !fileId.equals(link.fileID()) || rev <= link.rev()) {
                return;
            }
            background.execute(() -> {
                // Reads the volatile hook once, so the null test and the call see the same value.
                Runnable s = sync;
                if (s != null) {
                    s.run();
                }
                // check runs only after sync has returned, back on ui.
                ui.execute(this::check);
            });
        });
    }

    public void later() {
        if (!cardShown) {
            return;
        }
        cardShown = false;
        changed();
    }

    public void showCard() {
        if (pending == null || cardShown) {
            return;
        }
        cardShown = true;
        changed();
    }

    public void loadChanges() {
        RemoteRevision p = pending;
        Path url = app.fileURL;
        // Does nothing while a load is running, so repeated clicks start at most one download.
        if (p == null || url == null || loading) {
            return;
        }
        CloudFiles e = engine == null ? null : engine.get();
        if (e == null) {
            app.alert = new AlertMessage("Couldn't load the changes",
                    "Sign in to Makivo to load changes from your other devices.");
            app.changed();
            return;
        }
        // loading is set before the download starts and is reset first thing in finishLoad,
        // however the load ends.
        loading = true;
        changed();
        background.execute(() -> {
            Object result;
            try {
                // The result is either the downloaded revision or the exception, passed as one
                // Object to finishLoad.
                result = e.downloadCurrentRevision(p.fileID());
            } catch (IOException | RuntimeException x) {
                result = x;
            }
            Object done = result;
            // e, p and url are captured when the load starts, so finishLoad can tell whether
            // another file was opened in the meantime.
            ui.execute(() -> finishLoad(e, p, url, done));
        });
    }

    private void finishLoad(CloudFiles e, RemoteRevision p, Path url, Object result) {
        loading = false;
        if (result instanceof Throwable x) {
            app.alert = new AlertMessage("Couldn't load the changes",
                    CloudFilesModel.describe(x));
            changed();
            return;
        }
        CloudFiles.DownloadedRevision downloaded = (CloudFiles.DownloadedRevision) result;
        try {
        // When a different file is open now, the download is dropped; the finally block still
        // deletes the temporary copy.
        if (!url.equals(app.fileURL)) {
            changed();
            return;
        }
        byte[] data;
        Project remote;
        try {
            data = Files.readAllBytes(downloaded.url());
            remote = Project.decode(data);
        } catch (IOException | RuntimeException x) {
            app.alert = new AlertMessage("Couldn't load the changes", AppModel.message(x));
            changed();
            return;
        }
        if (remote.isFromNewerVersion()) {
            app.alert = new AlertMessage("Saved by a newer Makivo",
                    "These changes were saved by a newer version of Makivo. Update Makivo"
                    + " to load them safely.");
            changed();
            return;
        }
        CloudFile file = downloaded.file();
        // Device name order: the downloaded file's own, then the pending revision's, then the
        // cached event hint.
        String device = file.device != null ? file.device : p.device();
        Object[] hint = eventDevices.get(p.fileID());
        if (device == null && hint != null) {
            device = (String) hint[1];
        }
        switch (loadRemoteRevision(app, remote, data, device, file.modified, url)) {
            case NOT_APPLIED -> {
                changed();
                return;
            }
            // The changes are on screen but the file on disk is old, so the revision goes into
            // applied to keep check from offering it again.
            case APPLIED_NOT_WRITTEN -> {
                applied.put(p.fileID(), file.rev);
                pending = null;
                cardShown = false;
            }
            case WRITTEN -> {
                e.adopt(file, url);
                pending = null;
                cardShown = false;
            }
        }
        // Both applied branches reach here; the load is counted, then check runs again in case a
        // still newer revision arrived during the download.
        loads++;
        check();
        changed();
        } finally {
            try {
                // Runs on every path after the result is known to be a download, including the
                // early returns above.
                Files.deleteIfExists(downloaded.url());
            } catch (IOException ignored) {
                // Temp cleanup must not affect the completed or failed load.
            }
        }
    }

    public void showDemo(String state) {
        demo = true;
        pending = new RemoteRevision("demo", 2L, "Bill's iPad",
                Instant.now().minusSeconds(120L), "Demo.burin");
        // Any state other than "chip" shows the full card; "chip" leaves the revision pending with
        // the card hidden.
        cardShown = !"chip".equals(state);
        changed();
    }

    /**
     * Enters demo mode when the BURIN_DESIGN_UPDATE variable is set, using its value as the card
     * state, and returns whether it did.
     */
    static boolean runLaunchHook(AppModel m, Map<String, String> env) {
        String state = env.get("BURIN_DESIGN_UPDATE");
        if (state == null) {
            return false;
        }
        m.designUpdates.showDemo(state);
        return true;
    }

    public enum RemoteLoadOutcome { NOT_APPLIED, APPLIED_NOT_WRITTEN, WRITTEN }

    /**
     * Applies a downloaded revision to the open project, records versions before
     * and after it, and writes the project, as it then stands, over the open file.
     */
    public static RemoteLoadOutcome loadRemoteRevision(AppModel app, Project remote,
            byte[] data, String device, Instant savedAt, Path into) {
        // A read-only app applies nothing and asks for a license instead.
        if (app.readOnly) {
            app.licenseNeeded();
            app.changed();
            return RemoteLoadOutcome.NOT_APPLIED;
        }
        Instant now = Instant.now();
        // Records the project as it was before the update; a failure here does not stop the load.
        try {
            app.versions.record(app.project(), app.project().encoded(), now,
                    OpenDesignUpdateText.beforeLabel(device));
        } catch (RuntimeException ignored) {
            // History is best-effort.
        }
        app.activeLayerID = null;
        Project theirs = remote.copy();
        app.mutate(OpenDesignUpdateText.undoLabel(device), p -> {
            // Keeps the local project ID and merges both change logs; each of the other listed
            // fields is taken from the remote project.
            UUID id = p.projectID;
            List<ChangeEntry> log = OpenDesignUpdateRule.mergedChangeLog(p.changeLog, theirs.changeLog);
            p.formatVersion   = 16;
            p.projectID       = id;
            p.job             = theirs.job;
            p.paths           = theirs.paths;
            p.toolpaths       = theirs.toolpaths;
            p.changeLog       = new ArrayList<>(log);
            p.textBlocks      = theirs.textBlocks;
            p.annotations     = theirs.annotations;
            p.images          = theirs.images;
            p.models          = theirs.models;
            p.pluginData      = theirs.pluginData;
            p.importedMoves   = theirs.importedMoves;
            p.layers          = theirs.layers;
            p.cutOrderOptions = theirs.cutOrderOptions;
            p.runSheet        = theirs.runSheet;
            p.jobFields       = theirs.jobFields;
            p.arrays          = theirs.arrays;
        });
        app.setSelection(new LinkedHashSet<>());
        app.computeAllStale();
        try {
            // Stamped 1 ms after the before-entry, so the two history entries get distinct,
            // ordered times.
            app.versions.record(app.project(), app.project().encoded(), now.plusMillis(1L),
                    OpenDesignUpdateText.fromLabel(device,
                            OpenDesignUpdateText.time(savedAt, now)));
        } catch (RuntimeException ignored) {
            // History is best-effort.
        }
        try {
            // Writes a hidden temp file beside the target and moves it over atomically, so a
            // failed write leaves the old file whole; for example /d/Job.burin is written through
            // /d/.Job.burin.tmp.
            Path dir = into.toAbsolutePath().getParent();
            Path tmp = dir.resolve("." + into.getFileName() + ".tmp");
            Files.write(tmp, app.project().encoded());
            Files.move(tmp, into, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | RuntimeException x) {
            app.alert = new AlertMessage("Couldn't save the loaded changes",
                    "They're on screen; save to keep them. " + AppModel.message(x));
            app.changed();
            return RemoteLoadOutcome.APPLIED_NOT_WRITTEN;
        }
        // dirty is cleared only once the file on disk holds what is on screen.
        app.dirty = false;
        app.changed();
        return RemoteLoadOutcome.WRITTEN;
    }
}
