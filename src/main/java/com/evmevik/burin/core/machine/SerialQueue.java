package com.evmevik.burin.core.machine;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The one serial queue a connection runs on: a single daemon thread, so the connection's state
 * needs no locks, plus the helpers that wait on it and word its failures.
 */
public final class SerialQueue {

    private SerialQueue() {}

    /** A single-thread executor on a daemon thread called {@code name}. */
    public static ExecutorService make(String name) {
        // Daemon threads don't keep the JVM running once every other thread has ended, so an open
        // connection never blocks exit.
        return Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Runs {@code work} on the queue and waits for it. What it throws is rethrown here, a checked
     * exception wrapped in a RuntimeException. Never call it from the queue's own thread.
     */
    public static <T> T sync(ExecutorService queue, Callable<T> work) {
        // Calling this on the queue's own thread would deadlock, because the single thread would
        // wait for work queued behind itself.
        Future<T> f = queue.submit(work);
        try {
            return f.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller, then cancels the queued work and
            // interrupts it if it has already started.
            Thread.currentThread().interrupt();
            f.cancel(true);
            throw new IllegalStateException("Interrupted while waiting for the serial queue.", e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        }
    }

    /** A failure in words for the user: its message, else its cause's, else its kind. */
    public static String describe(Throwable error) {
        // Walks the cause chain to the first non-blank message. The check below stops on a
        // throwable that names itself as its own cause.
        for (Throwable t = error; t != null; t = t.getCause()) {
            String m = t.getMessage();
            if (m != null && !m.isBlank()) return m.strip();
            if (t.getCause() == t) break;
        }
        return error == null ? "Unknown error." : error.getClass().getSimpleName();
    }
}
