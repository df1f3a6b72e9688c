package com.evmevik.burin.desktop.platform;

import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps this computer awake while jobs run.
 *
 * <p>On macOS it runs {@code caffeinate}; on Linux it runs {@code systemd-inhibit}, which holds the
 * inhibitor lock for as long as its child runs. The child is {@code tail --pid=<us> -f /dev/null},
 * which ends when this process does, and destroying the helper releases the lock.
 *
 * <p>On Windows it calls {@code SetThreadExecutionState} with
 * {@code ES_CONTINUOUS|ES_SYSTEM_REQUIRED}, keeping the system up without requiring the display.
 *
 * <p>All of this is best-effort: if the mechanism fails, the job still runs.
 */
public final class SystemKeepAwake implements JobKeepAwake.Backend {

    private static final Logger LOG =
            Logger.getLogger("com.burin.app.job");

    private static SystemKeepAwake shared;

    /** @return the one keep-awake for this process, counted so overlapping jobs cannot drop each other's hold. */
    public static synchronized SystemKeepAwake shared() {
        if (shared == null) {
            // Setting the system property burin.keepAwake to "off" swaps in a mechanism that
            // reports success and does nothing, while holds are still counted.
            Mechanism mechanism = "off".equals(System.getProperty("burin.keepAwake"))
                    ? new Off()
                    : forThisComputer(System.getProperty("os.name", ""), ProcessHandle.current().pid());
            shared = new SystemKeepAwake(mechanism);
        }
        return shared;
    }

    private final Mechanism mechanism;
    private int holders = 0;
    private boolean on = false;

    public SystemKeepAwake(Mechanism mechanism) {
        this.mechanism = mechanism;
    }

    /** @return whether anything in this process is currently keeping the computer awake. */
    public synchronized boolean active() {
        return holders > 0;
    }

    /**
     * One unit of hold per call; the computer may sleep again only when the count reaches zero. Jobs may
     * overlap, so this is a reference count rather than a flag.
     */
    @Override
    public synchronized void hold(boolean hold, String reason) {
        // The count is clamped at zero so an extra release cannot push it negative and swallow a
        // later hold.
        holders = Math.max(0, holders + (hold ? 1 : -1));
        if (holders > 0 && !on) {
            String how;
            try {
                // on is set only after begin succeeds, so a failed begin is tried again by the
                // next hold while the count stays above zero.
                how = mechanism.begin(reason);
                on = true;
            } catch (Exception e) {
                // Best-effort: a failure here never fails a run.
                LOG.log(Level.WARNING, "Couldn't keep the computer awake; it may sleep during the job: " + e.getMessage());
                // Returning here skips the success log; the count keeps the new hold, so a later
                // release still balances it.
                return;
            }
            LOG.info("Keeping the computer awake while the job runs (" + how + ")");
        } else if (holders == 0 && on) {
            on = false;
            mechanism.end();
            LOG.info("The computer may sleep again");
        }
    }

    /** Choose this computer's mechanism. {@code osName} is taken as a parameter so every branch is testable. */
    public static Mechanism forThisComputer(String osName, long pid) {
        String os = osName.toLowerCase(Locale.ROOT);
        // Matching "win" comes before the helper lookup because command() gives no command for
        // Windows.
        if (os.contains("win")) return new WindowsExecutionState();
        List<String> command = command(osName, pid);
        // Without a command there is no way to keep the computer awake.
        return command != null ? new HelperProcess(command) : new None();
    }

    /**
     * The helper command to keep running, or null when there is none.
     *
     * <p>Windows is null: it calls {@code SetThreadExecutionState} in-process instead.
     */
    public static List<String> command(String osName, long pid) {
        String os = osName.toLowerCase(Locale.ROOT);
        // With -w, caffeinate exits with this pid, so the assertion cannot outlive the process
        // even when end is never called.
        if (os.contains("mac")) return List.of("caffeinate", "-i", "-w", Long.toString(pid));
        if (os.contains("win")) return null;
        // Every platform other than macOS or Windows gets the systemd-inhibit command. With
        // --mode=block, sleep and idle stay blocked until tail exits, which happens when this pid
        // ends or the helper is destroyed.
        return List.of(
                "systemd-inhibit",
                "--what=sleep:idle",
                "--who=Makivo",
                "--why=A job is running",
                "--mode=block",
                "tail", "--pid=" + pid, "-f", "/dev/null");
    }

    /** How a particular operating system keeps the computer awake. */
    public interface Mechanism {
        /** @return a description of what was started, for the log. @throws Exception if it could not. */
        String begin(String reason) throws Exception;
        void end();
    }

    /** A live helper process: `caffeinate`, or `systemd-inhibit` wrapping a `tail` that runs until this process exits. */
    static final class HelperProcess implements Mechanism {

        final List<String> command;
        private Process process;

        HelperProcess(List<String> command) {
            this.command = command;
        }

        @Override
        public String begin(String reason) throws IOException {
            // Output is discarded so the helper can never block on a full pipe that nobody reads.
            process = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            return String.join(" ", command);
        }

        @Override
        public void end() {
            Process p = process;
            // The field is cleared before destroy, so a second end does nothing.
            process = null;
            if (p != null) p.destroy();
        }

        /** @return whether the helper is still running. */
        boolean running() {
            return process != null && process.isAlive();
        }
    }

    /**
     * Windows: {@code SetThreadExecutionState} with {@code ES_CONTINUOUS|ES_SYSTEM_REQUIRED}.
     *
     * <p>The execution state belongs to the thread that set it, so every call runs on one dedicated
     * daemon thread.
     */
    static final class WindowsExecutionState implements Mechanism {

        private static final int ES_CONTINUOUS = 0x80000000;
        private static final int ES_SYSTEM_REQUIRED = 0x00000001;

        /**
         * The execution state belongs to the calling thread, so one daemon thread runs every call;
         * being a daemon, it never keeps the JVM alive.
         */
        private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "keep-awake");
            t.setDaemon(true);
            return t;
        });
        private MethodHandle setState;

        @SuppressWarnings("restricted")
        private void call(int flags) throws Exception {
            Exception[] failed = {null};
            thread.submit(() -> {
                try {
                    // The downcall handle is built lazily on the worker thread and reused, so only
                    // that thread touches it.
                    if (setState == null) {
                        Linker linker = Linker.nativeLinker();
                        SymbolLookup kernel32 =
                                SymbolLookup.libraryLookup("kernel32", Arena.global());
                        setState = linker.downcallHandle(
                                kernel32.find("SetThreadExecutionState").orElseThrow(),
                                FunctionDescriptor.of(
                                        ValueLayout.JAVA_INT,
                                        ValueLayout.JAVA_INT));
                    }
                    // The return value is the previous state; zero means the call failed.
                    Object previous = setState.invokeWithArguments(flags);
                    if (previous instanceof Integer i && i == 0) {
                        throw new IllegalStateException("SetThreadExecutionState refused");
                    }
                } catch (Throwable t) {
                    // Any Throwable, Errors included, is carried back as an Exception so begin and
                    // end can report it through the normal path.
                    failed[0] = t instanceof Exception e ? e : new IllegalStateException(t);
                }
            }).get(5, TimeUnit.SECONDS);
            if (failed[0] != null) throw failed[0];
        }

        @Override
        public String begin(String reason) throws Exception {
            call(ES_CONTINUOUS | ES_SYSTEM_REQUIRED);
            return "SetThreadExecutionState";
        }

        @Override
        public void end() {
            try {
                // ES_CONTINUOUS without ES_SYSTEM_REQUIRED clears the requirement that begin set.
                call(ES_CONTINUOUS);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Couldn't clear the execution state: " + e.getMessage());
            }
        }
    }

    static final class Off implements Mechanism {
        @Override public String begin(String reason) { return "off for this run"; }
        @Override public void end() {}
    }

    static final class None implements Mechanism {
        @Override
        public String begin(String reason) {
            // Throwing makes hold log a warning and leaves on false, so the job goes ahead without
            // keep-awake.
            throw new UnsupportedOperationException("no way to keep this computer awake");
        }
        @Override public void end() {}
    }
}
