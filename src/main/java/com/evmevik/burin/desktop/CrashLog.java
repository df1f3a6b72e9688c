package com.evmevik.burin.desktop;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import javafx.collections.ListChangeListener;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Writes uncaught exceptions to stderr and appends them to a log file, with repeated stack
 *  frames folded. Also offers optional diagnostics on stack depth and nested pulses and window
 *  events of the FX thread. */
public final class CrashLog {

    /** The log file; null until {@link #install} is called. */
    private static volatile Path file;

    /** Reports so far per exception signature, for the whole process. */
    private static final Map<String, Integer> seen = Collections.synchronizedMap(new HashMap<>());

    /** Longest repeating cycle of frames that is folded. */
    static final int maxCycle = 400;
    /** Fewest repetitions in a row that get folded. */
    static final int minRepeats = 3;

    /**
     * Held in one field so install and handler() hand out the same instance.
     */
    private static final Thread.UncaughtExceptionHandler handler = CrashLog::uncaught;

    /** Sets the log file and makes this the JVM's default uncaught-exception handler. */
    public static void install(Path log) {
        file = log;
        // Only the default handler is set; threads with their own handler need handler() set on
        // them.
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /** The handler {@link #install} sets as the default, for threads that set their own. */
    public static Thread.UncaughtExceptionHandler handler() { return handler; }

    /** The path in BURIN_CRASH_LOG if set, else java-crash.log in the app folder. */
    public static Path defaultFile(Path appFolder) {
        String env = System.getenv("BURIN_CRASH_LOG");
        // A blank variable counts as unset; surrounding spaces are stripped from the path.
        return env != null && !env.isBlank() ? Path.of(env.strip()) : appFolder.resolve("java-crash.log");
    }

    public static Path file() { return file; }

    private static void uncaught(Thread t, Throwable e) {
        // Report from a fresh thread with a 64 MB stack, so a deep trace can still be formatted;
        // wait for it up to 15 seconds.
        String name = t.getName();
        try {
            // A StackOverflowError leaves little stack on the failing thread, so formatting runs
            // on a new thread with a 64 MB stack.
            Thread w = new Thread(null, () -> report(name, e), "crash-log", 64 * 1024 * 1024);
            // A daemon thread, so a slow report cannot keep the JVM alive at exit.
            w.setDaemon(true);
            w.start();
            // A report that takes longer than 15 seconds keeps running, but the crashing thread
            // moves on.
            w.join(15_000);
        } catch (Throwable again) {
            // If the report thread cannot even start, at least a one-line message reaches stderr.
            try { System.err.println("Exception in thread \"" + name + "\" " + e); } catch (Throwable ignored) {}
        }
    }

    /** The first time a signature is seen: a header and the full trace. Repeats up to the 20th
     *  get a one-line entry; later ones are dropped. */
    public static void report(String thread, Throwable e) {
        String key = key(e);
        // The count is per signature, so the same bug from another thread counts as a repeat.
        int seen = CrashLog.seen.merge(key, 1, Integer::sum);
        String text;
        if (seen == 1) text = header("Exception in thread \"" + thread + "\"") + format(e);
        else if (seen > 20) return;
        else text = header("Again in thread \"" + thread + "\" (" + seen + " times so far)") + e + "\n";
        write(text);
    }

    /** Writes a header and the given frames, for diagnostics. */
    public static void note(String title, StackTraceElement[] frames) {
        StringBuilder b = new StringBuilder(header(title));
        appendFrames(b, frames, "\t");
        write(b.toString());
    }

    /** Prints to stderr and appends to the log file when one is installed. */
    private static synchronized void write(String text) {
        System.err.print(text);
        System.err.flush();
        Path f = file;
        if (f == null) return;
        try {
            Path dir = f.getParent();
            if (dir != null) Files.createDirectories(dir);
            // CREATE with APPEND keeps earlier runs' reports; the parent folder is created first
            // in case it is missing.
            Files.writeString(f, text, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            System.err.println("(written to " + f + ")");
        } catch (IOException | RuntimeException x) {
            System.err.println("CrashLog: can't write " + f + ": " + x);
        }
    }

    /** Header line: time, title, Java, JavaFX and OS versions. */
    private static String header(String what) {
        return "=== " + LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + " · " + what
                + " · Java " + System.getProperty("java.version")
                + " · JavaFX " + System.getProperty("javafx.runtime.version", "?")
                + " · " + System.getProperty("os.name") + " " + System.getProperty("os.version") + "\n";
    }

    /** The trace with suppressed exceptions and causes, repeated frames folded. */
    public static String format(Throwable e) {
        StringBuilder b = new StringBuilder();
        format(b, e, "", "", Collections.newSetFromMap(new IdentityHashMap<>()));
        return b.toString();
    }

    /** {@code caption} leads this throwable's own first line only. */
    private static void format(StringBuilder b, Throwable e, String caption, String indent, Set<Throwable> done) {
        // The set compares by identity, so two distinct but equal throwables are both printed.
        if (!done.add(e)) {   // a cause loop must not recurse forever
            b.append(indent).append(caption).append("[circular reference: ").append(e).append("]\n");
            return;
        }
        b.append(indent).append(caption).append(e).append('\n');
        StackTraceElement[] frames = e.getStackTrace();
        appendFrames(b, frames, indent + "\t");
        // A trace of 1024 or more frames on a StackOverflowError is taken as cut off by the JVM,
        // and the note says how to keep more.
        if (frames.length >= 1024 && e instanceof StackOverflowError)
            b.append(indent).append("\t(the JVM kept ").append(frames.length)
                    .append(" frames; -XX:MaxJavaStackTraceDepth=<n> keeps more, down to where the recursion started)\n");
        for (Throwable s : e.getSuppressed()) format(b, s, "Suppressed: ", indent + "\t", done);
        // A cause keeps the parent's indent, while suppressed exceptions are indented one tab
        // further.
        if (e.getCause() != null) format(b, e.getCause(), "Caused by: ", indent, done);
    }

    private static void appendFrames(StringBuilder b, StackTraceElement[] frames, String indent) {
        b.append(indent).append("(").append(frames.length).append(" frames)\n");
        for (Run r : collapse(frames)) {
            if (r.times == 1) {
                for (int i = 0; i < r.length; i++) b.append(indent).append("at ").append(frames[r.start + i]).append('\n');
                continue;
            }
            b.append(indent).append("┌ these ").append(r.length).append(r.length == 1 ? " frame, " : " frames, ")
                    .append(r.times).append(" times in a row:\n");
            for (int i = 0; i < r.length; i++) b.append(indent).append("│ at ").append(frames[r.start + i]).append('\n');
            b.append(indent).append("└\n");
        }
    }

    /** Deepest stack seen by the watch, and the deepest pulse and window-event nesting. */
    private static volatile int deepest, pulseNesting = 1, nestedPulses, eventNesting = 1;

    /** Samples {@code thread}'s stack from a daemon thread while it is alive, records the deepest
     *  stack, and writes one note the first time the stack grows past {@code reportAbove} frames.
     *  Also watches pulse and window-event nesting, and prints a summary at shutdown. */
    public static void watchStack(Thread thread, int reportAbove) {
        Thread w = new Thread(() -> {
            boolean noted = false;
            while (thread.isAlive()) {
                StackTraceElement[] f = thread.getStackTrace();
                if (f.length > deepest) deepest = f.length;
                if (!noted && f.length > reportAbove) {
                    noted = true;
                    note("Deep stack on \"" + thread.getName() + "\": " + f.length
                            + " frames (BURIN_FX_STACK_WATCH=" + reportAbove + ")", f);
                }
                // Samples about every half millisecond; an interrupt ends the watch.
                try { Thread.sleep(0, 500_000); } catch (InterruptedException e) { return; }
            }
        }, "fx-stack-watch");
        w.setDaemon(true);
        w.start();
        watchPulses();
        Runtime.getRuntime().addShutdownHook(new Thread(() ->
                System.err.println("BURIN_FX_STACK_WATCH: deepest stack " + deepest + " frames, pulses nested "
                        + pulseNesting + " deep, " + nestedPulses + " nested pulses, window events nested "
                        + eventNesting + " deep")));
    }

    /** Adds a pre-layout pulse listener to every window's scene, and focus, size and position
     *  listeners to every window, current and added later; each window is hooked once. */
    private static void watchPulses() {
        Consumer<Window> watch = w -> {
            // The window properties mark each window as hooked, so a window that is added again
            // gets no second set of listeners.
            if (w.getProperties().containsKey("crash-log-watch")) return;
            w.getProperties().put("crash-log-watch", true);
            javafx.beans.value.ChangeListener<Scene> scene = (obs, was, now) -> {
                if (now != null) now.addPreLayoutPulseListener(CrashLog::checkPulseNesting);
            };
            w.sceneProperty().addListener(scene);
            // The listener only sees later scene changes, so it is called once by hand with the
            // current scene.
            scene.changed(null, null, w.getScene());   // the window may already have a scene
            w.focusedProperty().addListener((javafx.beans.value.ChangeListener<Boolean>)
                    (o, was, now) -> checkEventNesting("focus " + (now ? "gained" : "lost"), w));
            w.widthProperty().addListener((o, was, now) -> checkEventNesting("width", w));
            w.heightProperty().addListener((o, was, now) -> checkEventNesting("height", w));
            w.xProperty().addListener((o, was, now) -> checkEventNesting("x", w));
            w.yProperty().addListener((o, was, now) -> checkEventNesting("y", w));
        };
        Window.getWindows().forEach(watch);
        Window.getWindows().addListener((ListChangeListener.Change<? extends Window> c) -> {
            while (c.next()) c.getAddedSubList().forEach(watch);
        });
    }

    /** Counts QuantumToolkit.runWithoutRenderLock frames on the current stack and notes each
     *  new deepest nesting of window events. */
    private static void checkEventNesting(String what, Window w) {
        StackTraceElement[] f = new Throwable().getStackTrace();
        int events = 0;
        for (StackTraceElement e : f)
            if (e.getMethodName().equals("runWithoutRenderLock")
                    && e.getClassName().equals("com.sun.javafx.tk.quantum.QuantumToolkit")) events++;
        if (events > eventNesting) {
            eventNesting = events;
            String title = w instanceof Stage st ? st.getTitle() : w.getClass().getSimpleName();
            note("Window events nested " + events + " deep: " + what + " of \"" + title + "\" ("
                    + f.length + " frames)", f);
        }
    }

    /** Counts Toolkit.firePulse frames on the current stack, counts nested pulses and notes
     *  each new deepest pulse nesting. */
    private static void checkPulseNesting() {
        StackTraceElement[] f = new Throwable().getStackTrace();
        int pulses = 0;
        for (StackTraceElement e : f)
            if (e.getMethodName().equals("firePulse")
                    && e.getClassName().equals("com.sun.javafx.tk.Toolkit")) pulses++;
        // Counts every pulse that runs inside another, whether or not it sets a new record.
        if (pulses > 1) nestedPulses++;
        if (pulses > pulseNesting) {
            pulseNesting = pulses;
            note("Pulses nested " + pulses + " deep (" + f.length + " frames)", f);
        }
    }

    /** A run of frames: {@code length} frames from {@code start}, repeated {@code times} in a
     *  row; {@code times == 1} is a stretch of unfolded frames. */
    record Run(int start, int length, int times) {}

    /** Greedy folding: at each position the cycle covering the most frames (length × repetitions)
     *  wins; frames in no cycle form single runs. */
    static List<Run> collapse(Object[] f) {
        List<Run> out = new ArrayList<>();
        int n = f.length;
        int single = -1;   // start of the current unfolded stretch
        int i = 0;
        while (i < n) {
            int bestLen = 0, bestTimes = 1;
            // A cycle needs room for minRepeats copies, so a stack shorter than three frames is
            // never folded.
            for (int len = 1; len <= maxCycle && i + len * minRepeats <= n; len++) {
                // The cheap single-frame check skips lengths that cannot start a cycle before the
                // full comparison.
                if (!f[i].equals(f[i + len])) continue;
                int times = 1;
                while (i + (times + 1) * len <= n && same(f, i, i + times * len, len)) times++;
                // The product is taken in long so a long, often repeated cycle cannot overflow
                // int; ties keep the shorter length found first.
                if (times >= minRepeats && (long) times * len > (long) bestTimes * bestLen)
                    { bestLen = len; bestTimes = times; }
            }
            if (bestLen > 0) {
                // An unfolded stretch is closed before the cycle run, so the runs stay in frame
                // order.
                if (single >= 0) { out.add(new Run(single, i - single, 1)); single = -1; }
                out.add(new Run(i, bestLen, bestTimes));
                i += bestLen * bestTimes;
            } else {
                if (single < 0) single = i;
                i++;
            }
        }
        if (single >= 0) out.add(new Run(single, n - single, 1));
        return out;
    }

    private static boolean same(Object[] f, int a, int b, int len) {
        for (int k = 0; k < len; k++) if (!f[a + k].equals(f[b + k])) return false;
        return true;
    }

    /** Signature: the exception class name plus the sorted set of its top 64 frames. */
    private static String key(Throwable e) {
        TreeSet<String> frames = new TreeSet<>();
        StackTraceElement[] f = e.getStackTrace();
        // The frames are sorted into a set, so their order and duplicate frames do not change the
        // key; traces that differ only past frame 64 share a signature.
        for (int i = 0; i < Math.min(64, f.length); i++) frames.add(f[i].toString());
        return e.getClass().getName() + frames;
    }
}
