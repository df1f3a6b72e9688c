package com.evmevik.burin.desktop.model;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.fail;

/** One serial thread standing in for the UI thread, as Platform::runLater is in the program. */
final class TestUi implements Executor, AutoCloseable {

    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "test-ui");
        // Daemon, so a task still stuck after close() does not keep the JVM alive.
        t.setDaemon(true);
        return t;
    });

    @Override public void execute(Runnable r) { thread.execute(r); }

    /** Runs {@code work} on the UI thread and waits for it. */
    void run(Runnable work) throws Exception {
        // The 10-second bound turns a hung UI task into a TimeoutException and a failed test.
        thread.submit(work).get(10, TimeUnit.SECONDS);
    }

    /** Reads on the UI thread. */
    <T> T get(Callable<T> read) throws Exception {
        return thread.submit(read).get(10, TimeUnit.SECONDS);
    }

    /** Waits until {@code condition}, read on the UI thread, holds. */
    void await(Callable<Boolean> condition, String what) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        // Read on the UI thread to see state changed only there; polled every 20 ms for up to 20
        // seconds.
        while (!get(condition)) {
            if (System.nanoTime() > end) fail("timed out waiting until " + what);
            Thread.sleep(20);
        }
    }

    @Override public void close() throws Exception {
        thread.shutdown();
        thread.awaitTermination(5, TimeUnit.SECONDS);
    }
}
