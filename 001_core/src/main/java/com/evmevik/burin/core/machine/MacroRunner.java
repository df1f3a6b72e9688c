package com.evmevik.burin.core.machine;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.ToDoubleFunction;

/**
 * Types a macro's lines, one at a time: a line is held until the controller
 * answers {@code ok} to it (watched through the session's console, status
 * polls filtered out), and an error or alarm stops the macro at the
 * offending line with the controller's reason. Empty lines are skipped and
 * real-time commands are fired without waiting.
 */
public final class MacroRunner {
    /** How a run ended. */
    public sealed interface Outcome permits Outcome.Finished, Outcome.Failed {
        record Finished() implements Outcome { }
        record Failed(String reason) implements Outcome { }
    }

    private final LaserSession session;
    private final List<String> lines;
    private final ToDoubleFunction<String> timeout;
    private final Consumer<Outcome> completion;
    // One queue serialises everything: console events, the time limits and
    // the sends arrive from different threads, and their order decides the run.
    private final ScheduledExecutorService queue = Executors.newSingleThreadScheduledExecutor(r -> {
        // This is a daemon thread, so a run that never finishes does not keep the JVM alive.
        Thread t = new Thread(r, "com.burin.macro");
        t.setDaemon(true);
        return t;
    });
    private ConsoleListenerToken token;
    private int index = 0;

    private String waiting; // the line sent and not yet answered
    private boolean seenSent = false;
    private int generation = 0; // bumps per line: a timeout for a finished line no-ops
    private boolean done = false;

    public MacroRunner(
            LaserSession session,
            Macro macro,
            ToDoubleFunction<String> timeout,
            Consumer<Outcome> completion) {
        this.session = session;
        this.lines = macro.lines();
        this.timeout = timeout;
        this.completion = completion;
    }

    public MacroRunner(LaserSession session, Macro macro, Consumer<Outcome> completion) {
        this(session, macro, Macro::timeout, completion);
    }

    public void start() {
        token = session.addConsoleListener(e -> async(() -> heard(e)));
        async(this::next);
    }

    /** Stops the run with a "Cancelled." failure, sending nothing more. */
    public void cancel() {
        async(() -> finish(new Outcome.Failed("Cancelled.")));
    }

    private void async(Runnable r) {
        // After finish shuts down the queue, late events and cancels are silently dropped.
        try { queue.execute(r); } catch (RejectedExecutionException ignored) { }
    }

    // Queue-thread only.

    private void next() {
        if (done) {
            return;
        }
        while (index < lines.size()) {
            // index moves past the line before it is handled, so the next call resumes after it.
            String raw = lines.get(index++);
            ConsoleCommand c = ConsoleCommand.parse(raw);
            if (c instanceof ConsoleCommand.Empty) {
                continue;
            }
            if (c instanceof ConsoleCommand.Realtime r) {
                session.realtime(r.realtime());
                continue;
            }
            String l = ((ConsoleCommand.Line) c).line();
            waiting = l;
            seenSent = false;
            int g = ++generation;
            double limit = timeout.applyAsDouble(l);

            // The time limit counts from the send; no answer by then fails the macro.
            session.send(l);
            queue.schedule(() -> {
                // The generation check stops an earlier line's timer from failing a later line.
                if (generation == g && waiting != null) {
                    finish(new MacroRunner.Outcome.Failed(
                            "No answer to “" + l + "” after " + (int) limit
                                    + " s; the macro stopped."));
                }
            }, (long) (limit * 1000), TimeUnit.MILLISECONDS);

            return;
        }
        finish(new Outcome.Finished());
    }

    private void heard(ConsoleEntry e) {
        String w = waiting;
        if (done || w == null || e.isStatusPoll()) {
            return;
        }
        switch (e.kind()) {
            case sent -> {
                // An ok only counts after the echo of this exact line, so an answer to some
                // earlier command is not taken as ours.
                if (e.text().equals(w)) {
                    seenSent = true;
                }
            }
            case received -> {
                if (seenSent && e.text().equals("ok")) {
                    waiting = null;
                    next();
                }
            }
            case error -> {
                // Alarms fail the run even before the echo is seen, because they stop the machine
                // whatever caused them.
                if (e.text().startsWith("ALARM")) {
                    finish(new Outcome.Failed("The controller raised " + e.text()
                            + " during “" + w + "”; the macro stopped."));
                } else if (seenSent) {
                    int code = 0;
                    try {
                        // This reads the number after the 6-character prefix "error:"; a text that
                        // does not parse leaves code 0.
                        code = Integer.parseInt(e.text().substring(Math.min(6, e.text().length())));
                    } catch (NumberFormatException ignored) { }
                    finish(new Outcome.Failed("The controller rejected “" + w + "”: "
                            + Grbl.errorText(code) + " The macro stopped."));
                }
            }
            default -> { }
        }
    }

    private void finish(Outcome o) {
        if (done) {
            return;
        }
        done = true;
        waiting = null; // a stale timeout firing later no-ops
        if (token != null) {
            session.removeConsoleListener(token);
        }
        try {
            completion.accept(o);
        } finally {
            // The queue is shut down even if completion throws, so no later task runs.
            queue.shutdownNow();
        }
    }
}
