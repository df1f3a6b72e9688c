package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.catalog.CloudSession;
import com.evmevik.burin.core.catalog.LiveEvents;

import java.time.Instant;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

/** Routes live events to the effects that carry them out; {@link #app} wires them to the app's services. */
public final class LiveEventRoutes {
    /**
     * Every route starts as a no-op, so events can be routed before the app wires them.
     */
    public Runnable syncFiles = () -> {};               // reconcile the cloud files now
    public OpenDesignChanged openDesignChanged = (id, rev, dev, at) -> {}; // one open design changed remotely
    public Runnable syncTools = () -> {};               // reconcile tool definitions now
    public Runnable syncPrefs = () -> {};               // reconcile synced preferences now
    public Consumer<String> conversionFinished = id -> {}; // finish a conversion or wake conversion polls
    public LongConsumer renewLicense = age -> {};       // renew the license
    public Runnable poll = () -> {};                    // periodic poll
    public Consumer<LiveEvents.LiveSyncMode> modeChanged = m -> {};    // apply the current live-sync mode

    /** One open design changed on another machine. */
    @FunctionalInterface public interface OpenDesignChanged { void changed(String docId, long rev, String device, Instant at); }

    /** Wires every effect to the app's services. */
    public static LiveEventRoutes app(AppModel m) {
        LiveEventRoutes r = new LiveEventRoutes();
        r.syncFiles = m.cloudFiles::syncNow;
        r.openDesignChanged = m.designUpdates::remoteRevisionAvailable;
        r.syncTools = m.toolSync::syncNow;
        // Blocks the caller until the preference sync finishes.
        r.syncPrefs = () -> m.syncedPrefs.syncNowAsync().join();
        r.conversionFinished = id -> {
            CloudSession s = m.license.session();
            // A null id means no particular conversion, so all conversion polls are woken instead.
            if (id != null) s.conversionFinished(id); else s.wakeConversionPolls();
        };
        r.renewLicense = m.license::renew;
        r.poll = () -> {
            // One timestamp is shared by the polls that take a time, so they judge "due" against
            // the same moment.
            Instant now = Instant.now();
            m.cloudFiles.pollIfDue();
            m.toolSync.pollIfDue(now);
            m.syncedPrefs.pollIfDue(now);
        };
        r.modeChanged = mode -> {
            m.cloudFiles.setLiveMode(mode);
            // Only LIVE mode counts as connected; every other mode reports live events as
            // disconnected.
            m.license.session().setLiveEventsConnected(mode == LiveEvents.LiveSyncMode.LIVE);
        };
        return r;
    }
}
