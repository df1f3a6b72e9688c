/*
 * Runs a password-reset request as a three-phase state machine: FORM, SENDING and SENT. request
 * moves to SENDING, calls send on the background executor and hands the outcome back through ui,
 * which either moves to SENT with the address and time or returns to the phase it came from with a
 * note from describe. The injected clock drives the cooldown before sendAgain may repeat the
 * request, and onChange runs after each visible change.
 */
package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.catalog.CloudError;
import com.evmevik.burin.core.catalog.CloudLog;

import java.io.UncheckedIOException;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class PasswordResetFlow {
    public static final long resendSeconds = 60;
    public static final String enterEmailFirst = "Enter your email first";
    public static final String rateLimited =
            "Too many tries just now. Wait a minute, then try again.";
    public static final String offline =
            "Makivo can't reach the internet just now. Check the connection and try again.";
    public static final String sentHeadline = "Check Your Email";
    public static final String resendSoon = "You can send again in a minute.";
    public enum Phase { FORM, SENDING, SENT }

    private final Consumer<String> send;
    private final Executor background;
    private final Executor ui;
    private final Supplier<Instant> clock;
    public volatile Runnable onChange = () -> {};
    private Phase phase = Phase.FORM;
    private Phase from = Phase.FORM;   // what to go back to on failure
    /**
     * Message shown on the current page; null when there is nothing to say.
     */
    private String note;
    private String sentTo;
    private Instant sentAt;

    public PasswordResetFlow(Consumer<String> send, Executor background,
                             Executor ui, Supplier<Instant> clock) {
        this.send = send;
        this.background = background;
        this.ui = ui;
        this.clock = clock;
    }

    public Phase phase() {
        return phase;
    }

    public boolean sending() {
        return phase == Phase.SENDING;
    }

    public boolean showingSent() {
        // During a resend from SENT, the sent page stays up instead of flipping back to the form.
        return phase == Phase.SENT || (phase == Phase.SENDING && from == Phase.SENT);
    }

    public String note() {
        return note;
    }

    public String sentTo() {
        return sentTo;
    }

    // MARK: Sending.

    /** Returns false only when the email is empty; true when a request is sent or already sending. */
    public boolean request(String email) {
        // Null and whitespace-only input both count as empty; the stripped address is what gets
        // sent.
        String e = email == null ? "" : email.strip();
        if (e.isEmpty()) {
            note = enterEmailFirst;
            onChange.run();
            return false;
        }
        // A request while one is in flight is not sent again, yet still reports true.
        if (phase == Phase.SENDING) {
            return true;
        }
        from = phase == Phase.SENT ? Phase.SENT : Phase.FORM;
        phase = Phase.SENDING;
        note = null;
        onChange.run();
        background.execute(() -> {
            RuntimeException failure = null;
            try {
                send.accept(e);
            } catch (RuntimeException x) {
                failure = x;
            }
            // Copied into a final local so the ui lambda can capture it.
            RuntimeException f = failure;
            ui.execute(() -> {
                if (f == null) {
                    phase = Phase.SENT;
                    sentTo = e;
                    // The cooldown counts from this time, read from the injected clock.
                    sentAt = clock.get();
                    note = null;
                } else {
                    phase = from;
                    note = describe(f);   // surfaces on the page it came from
                }
                onChange.run();
            });
        });
        return true;
    }

    // MARK: Resend cooldown.

    public boolean canSendAgain() {
        // Example: sent at 10:00:00, this turns true at exactly 10:01:00, since that instant is
        // not before sentAt plus 60 s.
        return phase == Phase.SENT && sentAt != null
                && !clock.get().isBefore(sentAt.plusSeconds(resendSeconds));
    }

    public long secondsUntilSendAgain() {
        if (sentAt == null) {
            return 0;
        }
        // The fraction is dropped, so 59.5 s left reads 59; past the deadline the negative gap
        // becomes 0.
        return Math.max(0, Duration.between(clock.get(), sentAt.plusSeconds(resendSeconds)).toSeconds());
    }

    public void sendAgain() {
        if (canSendAgain()) {
            request(sentTo);
        }
    }

    // MARK: Leaving.

    public void back() {
        // Also resets from, so a later failure returns to the form rather than the sent page.
        phase = Phase.FORM;
        from = Phase.FORM;
        note = null;
        onChange.run();
    }

    // MARK: Copy.

    public String sentMessage() {
        return sentMessage(sentTo);
    }

    public static String sentMessage(String email) {
        // The address is shown masked rather than in full.
        return "We sent a link to " + CloudLog.maskForDisplay(email)
                + " to choose a new password. It can take a few minutes; check spam too.";
    }

    /**
     * Turn a failure into the one sentence worth showing. A rate limit gets its
     * plain sentence; an unreachable server gets the connection hint.
     */
    public static String describe(Throwable t) {
        Throwable c = t;
        // Unwraps nested CompletionExceptions to reach the failure that caused them.
        while (c instanceof CompletionException && c.getCause() != null) {
            c = c.getCause();
        }
        if (c instanceof CloudError e) {
            // HTTP status 429 or a rate_limited code both get the rate-limit sentence.
            if (e.status == 429 || "rate_limited".equals(e.code)) {
                return rateLimited;
            }
            if (e.status == 0 && "offline".equals(e.code)) {
                return offline;
            }
            // Any other cloud error shows its own message.
            return e.message;
        }
        // An UncheckedIOException is treated as a connection failure.
        if (c instanceof UncheckedIOException) {
            return offline;
        }
        String m = c.getMessage();
        // Falls back to a generic sentence when the failure has no usable message.
        return m == null || m.isBlank()
                ? "Makivo couldn't send the link just now. Try again in a moment."
                : m;
    }
}
