/*
 * Forwards a job's keep-awake requests to a backend only when its on/off state changes. Without a
 * given backend it uses the process-wide SystemKeepAwake, which counts holds across all jobs.
 */
package com.evmevik.burin.desktop.platform;

import java.util.logging.Logger;

/** Keeps the computer awake while a job runs. */
public final class JobKeepAwake {

    private static final Logger LOG =
            Logger.getLogger("com.burin.app.job");

    /** What actually keeps the computer awake. */
    public interface Backend {
        void hold(boolean on, String reason);
    }

    private final Backend backend;
    private boolean holding = false;

    public JobKeepAwake() {
        this(null);
    }

    public JobKeepAwake(Backend backend) {
        this.backend = backend != null ? backend : SystemKeepAwake.shared();
    }

    public boolean isHolding() {
        return holding;
    }

    public void set(boolean on, String reason) {
        // A repeated on or off returns early, so this instance adds at most one hold and never
        // releases one it did not take.
        if (on == holding) return;
        holding = on;
        LOG.info("Keep awake " + (on ? "on" : "off") + ": " + reason);
        backend.hold(on, reason);
    }
}
