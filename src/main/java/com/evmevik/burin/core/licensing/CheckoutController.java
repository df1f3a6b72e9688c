package com.evmevik.burin.core.licensing;

import com.evmevik.burin.core.catalog.CloudError;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The purchase flow after Buy: starts a hosted checkout, opens it in the
 * browser, polls its status and moves through the phases the license screen
 * shows. Phase changes land on the UI executor; the server calls and the
 * polling run on the background executor.
 */
public final class CheckoutController {

    public enum Phase {
        /** No checkout under way. */
        IDLE,
        /** The checkout page is open and the payment is awaited. */
        WAITING,
        /** No payment came within the wait; {@link #checkAgain} waits again. */
        TIMED_OUT,
        /** Paid, but the payment is still being processed by the bank. */
        CLEARING,
        /** Paid; the purchase waits for approval before it unlocks. */
        PENDING,
        /** The purchase unlocked this device. */
        THANKS,
        /** Purchasing isn't open. */
        UNAVAILABLE
    }

    private final CheckoutService service;
    private final Predicate<URI> open;
    private final BooleanSupplier owned;
    private final Executor ui;
    private final Executor background;
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    /** The time between two status polls. */
    Duration pollInterval = Duration.ofSeconds(3);
    /** How long a checkout waits for the payment before it times out. */
    Duration waitLimit = Duration.ofMinutes(10);

    /**
     * Written only on the UI executor but read from any thread; volatile makes the latest phase
     * visible to start() and checkAgain().
     */
    private volatile Phase phase = Phase.IDLE;
    private volatile String message;
    /** Counts starts and resets, so a poll of an earlier checkout changes nothing. */
    private int run;
    /**
     * sessionId and deadline, like run, are read and written only under this object's lock.
     */
    private String sessionId;
    private long deadline;

    /**
     * {@code open} opens the checkout page and tells whether it could;
     * {@code owned} tells, off the UI thread, whether a purchased license is
     * now held.
     */
    public CheckoutController(CheckoutService service, Predicate<URI> open, BooleanSupplier owned,
                              Executor ui, Executor background) {
        this.service = service;
        this.open = open;
        this.owned = owned;
        this.ui = ui;
        this.background = background;
    }

    public Phase phase() {
        return phase;
    }

    /** What to tell the user with the phase, or null. */
    public String message() {
        return message;
    }

    /** Called on the UI executor after every phase change. */
    public void addListener(Runnable r) {
        listeners.add(r);
    }

    /** Starts a checkout of {@code product}, unless one is already awaiting its payment. */
    public void start(String product) {
        int mine;
        synchronized (this) {
            // While the page is still being fetched or opened the phase is IDLE, so a second start
            // proceeds and the earlier run is dropped.
            if (phase == Phase.WAITING || phase == Phase.CLEARING || phase == Phase.PENDING) {
                return;
            }
            // Bumping run makes every queued update or poll of an earlier checkout return without
            // effect.
            mine = ++run;
            // Cleared so checkAgain() can't resume the previous session while this one starts.
            sessionId = null;
        }
        background.execute(() -> {
            CheckoutSession session;
            try {
                session = service.startCheckout(product);
            } catch (CloudError e) {
                if (e.status == 503) {
                    update(mine, Phase.UNAVAILABLE, PurchaseText.purchaseUnavailable);
                } else if (e.status == 401 || CloudError.notSignedIn.code.equals(e.code)) {
                    update(mine, Phase.IDLE, PurchaseText.signInNeeded);
                } else {
                    update(mine, Phase.IDLE, e.message);
                }
                return;
            } catch (RuntimeException e) {
                update(mine, Phase.IDLE, "Makivo couldn't reach the server. Check the connection and try again.");
                return;
            }
            // A browser that can't open ends the run before any session id is stored, so
            // checkAgain() has nothing to resume.
            if (!open.test(session.checkoutUri())) {
                update(mine, Phase.IDLE, PurchaseText.browserFailed);
                return;
            }
            synchronized (this) {
                // A reset or newer start that landed while the browser opened wins, and this
                // session is discarded.
                if (run != mine) {
                    return;
                }
                sessionId = session.sessionId();
            }
            await(mine);
        });
    }

    /** After a time-out, waits for the payment again. */
    public void checkAgain() {
        int mine;
        synchronized (this) {
            if (phase != Phase.TIMED_OUT || sessionId == null) {
                return;
            }
            mine = run;
        }
        // Same run and session, so the wait restarts with a fresh deadline rather than a new
        // checkout.
        background.execute(() -> await(mine));
    }

    /** Shows {@code p} without a checkout behind it (the previews). */
    public void show(Phase p) {
        synchronized (this) {
            run++;
            sessionId = null;
        }
        ui.execute(() -> {
            phase = p;
            message = null;
            notifyListeners();
        });
    }

    /** Drops the checkout under way, if any, and goes back to {@link Phase#IDLE}. */
    public void reset() {
        show(Phase.IDLE);
    }

    /** Sets WAITING, then polls until the checkout ends, times out or is dropped. */
    private void await(int mine) {
        synchronized (this) {
            // Set before WAITING, so every wait, including one from checkAgain(), gets the full
            // waitLimit.
            deadline = System.nanoTime() + waitLimit.toNanos();
        }
        if (!update(mine, Phase.WAITING, null)) {
            return;
        }
        while (true) {
            try {
                Thread.sleep(pollInterval.toMillis());
            } catch (InterruptedException e) {
                // Polling ends with no phase change, so the screen stays at WAITING.
                Thread.currentThread().interrupt();
                return;
            }
            if (!poll(mine)) {
                return;
            }
        }
    }

    /** One status poll; false once polling should stop. */
    private boolean poll(int mine) {
        String id;
        long until;
        synchronized (this) {
            if (run != mine) {
                return false;
            }
            id = sessionId;
            until = deadline;
        }
        CheckoutStatus status;
        try {
            // id is non-null here: every path that clears sessionId also bumps run, which the
            // check above catches.
            status = service.checkoutStatus(id);
        } catch (RuntimeException e) {
            // a failed poll is tried again at the next one
            status = null;
        }
        // Fulfilment is checked first, so a fulfilled session ends the run whatever its status
        // text says.
        if (status != null && status.fulfilled()) {
            if (owned.getAsBoolean()) {
                update(mine, Phase.THANKS, null);
            } else {
                update(mine, Phase.IDLE, PurchaseText.unlockFailed);
            }
            return false;
        }
        if (status != null && "expired".equals(status.status())) {
            update(mine, Phase.IDLE, PurchaseText.checkoutExpired);
            return false;
        }
        if (status != null && "complete".equals(status.status())) {
            boolean paid = "paid".equals(status.paymentStatus())
                    || "no_payment_required".equals(status.paymentStatus());
            // PENDING and CLEARING return before the deadline check, so they poll on until
            // fulfilled, expired or dropped.
            return update(mine, paid ? Phase.PENDING : Phase.CLEARING, null);
        }
        // Subtracting, rather than comparing, keeps the test right across a nanoTime wrap.
        if (System.nanoTime() - until > 0) {
            update(mine, Phase.TIMED_OUT, null);
            return false;
        }
        return true;
    }

    /** Moves to {@code p} unless the checkout was dropped meanwhile; false when it was. */
    private boolean update(int mine, Phase p, String text) {
        synchronized (this) {
            // Checked here to stop polling at once, and again on the UI executor, since a reset
            // can land between queuing and running.
            if (run != mine) {
                return false;
            }
        }
        ui.execute(() -> {
            synchronized (this) {
                if (run != mine) {
                    return;
                }
            }
            phase = p;
            message = text;
            notifyListeners();
        });
        // True means queued, not applied; the UI-side check may still drop it.
        return true;
    }

    private void notifyListeners() {
        // The copy-on-write list lets a listener add listeners during this loop; a new one is
        // first called on the next change.
        for (Runnable r : listeners) {
            r.run();
        }
    }
}
