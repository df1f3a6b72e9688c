/*
 * Simulates a GRBL controller behind the SerialPort interface. Written bytes go to a single worker
 * thread, which splits them into realtime characters and lines. Lines queue in a buffer and run
 * one every millisPerLine ms through kick and runNext, and each answer is built from the line and
 * the position state. Replies go out through say, which hands them to the executor and callback
 * given at open, and which drops them while frozen or closed. Package-visible fields set the
 * behaviour before or during a test (banner, version, buffer size, errors, alarms) and record what
 * was heard so tests can assert on it.
 */
package com.evmevik.burin.core.machine;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a GRBL 1.1 controller (outside hardware), for tests. Every answer is worked out from
 * what it is sent, as GRBL's serial protocol does: lines wait in a receive buffer of {@link #rxSize}
 * bytes until they have run, one every {@link #millisPerLine} ms; {@code ?} is answered at once with
 * the state and position the moves so far produced; {@code !}, {@code ~} and Ctrl-X hold, resume
 * and reset; the $ commands answer as GRBL's do.
 */
final class FakeGrbl implements SerialPort {

    // What it is.
    volatile String banner = "Grbl 1.1h ['$' for help]";
    /** What $I names; null when it names nothing. */
    volatile String version = "1.1h.20190825";
    /**
     * Capacity in bytes, also reported in $I's OPT line; a line that pushes past it only sets
     * overflowed and is still accepted.
     */
    volatile int rxSize = 128;
    /**
     * Delay between running one queued line and the next.
     */
    volatile long millisPerLine = 1;
    /**
     * A TreeMap keeps $$ in setting-number order; the map is synchronized because tests and the
     * worker both use it. $110-$112 are GRBL's max rates, $120-$122 its accelerations and
     * $130-$132 its max travels.
     */
    final Map<Integer, String> settings = Collections.synchronizedMap(new TreeMap<>(Map.ofEntries(
            Map.entry(13, "0"), Map.entry(20, "1"), Map.entry(22, "1"),
            Map.entry(110, "5000.000"), Map.entry(111, "4000.000"), Map.entry(112, "1000.000"),
            Map.entry(120, "200.000"), Map.entry(121, "200.000"), Map.entry(122, "100.000"),
            Map.entry(130, "800.000"), Map.entry(131, "600.000"), Map.entry(132, "100.000"))));
    /** A line holding a key is refused with error:code. */
    final Map<String, Integer> errorsOn = new ConcurrentHashMap<>();
    /** A line holding a key raises ALARM:code. */
    final Map<String, Integer> alarmsOn = new ConcurrentHashMap<>();
    /** Hung: answers nothing at all. */
    volatile boolean frozen;
    /** A file it runs from its card, reported in the status; null when none. */
    volatile String sdFile;
    /**
     * Percent done shown with sdFile in the status, formatted to two places.
     */
    volatile double sdPercent;

    // What it heard.
    final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    /**
     * Realtime bytes heard, as unsigned int values.
     */
    final List<Integer> realtime = Collections.synchronizedList(new ArrayList<>());
    /**
     * Highest byte count the buffer reached, for checking how full the host kept it.
     */
    volatile int maxBuffered;
    volatile boolean overflowed;

    /**
     * One thread runs every step in order, which is why the controller state below needs no
     * locking; it is a daemon so it never keeps the JVM alive.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "fake-grbl");
        t.setDaemon(true);
        return t;
    });
    private volatile boolean open;
    /**
     * Set by open and used by say; before open is called there is nothing to deliver to.
     */
    private Executor deliverOn;
    private Consumer<byte[]> onBytes;

    // The controller's state, touched only on the worker.
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
    private final ArrayDeque<String> buffer = new ArrayDeque<>();
    /**
     * Bytes counted for queued lines, each line's length plus one for its newline.
     */
    private int buffered;
    /**
     * scheduled keeps at most one runNext pending; relative is the G90/G91 mode for ordinary
     * moves.
     */
    private boolean scheduled, held, alarm, relative;
    /**
     * Lets the status tell a feed hold ("Hold:0") from a tool change ("Tool").
     */
    private String holdState = "Hold:0";
    /**
     * Work position is MPos minus WCO, so the fake starts at work (0, 0, 40): -400 - -400, -300 -
     * -300, -10 - -50.
     */
    private final double[] mpos = {-400, -300, -10};
    private final double[] wco = {-400, -300, -50};

    @Override public String path() { return "fake"; }

    @Override public boolean isOpen() { return open; }

    @Override
    public void open(int baud, Executor deliverOn, Consumer<byte[]> onBytes, Consumer<String> onDead) {
        this.deliverOn = deliverOn;
        this.onBytes = onBytes;
        open = true;
        // The banner is read once here; a null banner means the fake stays silent on open.
        String b = banner;
        if (b != null) worker.schedule(() -> say("\r\n" + b), 20, TimeUnit.MILLISECONDS);
    }

    @Override
    public void write(byte[] bytes) {
        // Copied because the caller may reuse its array before the worker reads it.
        byte[] copy = bytes.clone();
        worker.execute(() -> take(copy));
    }

    /**
     * Only stops answers going out through say; the worker keeps running queued lines.
     */
    @Override
    public void close() { open = false; }

    /** Runs on the worker after everything sent so far was taken in. */
    void onWorker(Runnable r) { worker.execute(r); }

    private void take(byte[] bytes) {
        for (byte raw : bytes) {
            // Masked to 0-255 so bytes of 0x80 and above compare as unsigned.
            int b = raw & 0xFF;
            switch (b) {
                // A status query is answered at once, even while lines wait or the fake is held.
                case '?' -> { realtime.add(b); say(status()); }
                // Also resets holdState, so a hold after a tool change reports Hold:0 rather than
                // Tool.
                case '!' -> { realtime.add(b); held = true; holdState = "Hold:0"; }
                case '~' -> { realtime.add(b); held = false; kick(); }
                // Ctrl-X clears the queue, any partial line, the hold and a card run, then sends
                // the banner after 5 ms; the alarm flag and positions are left as they were.
                case 0x18 -> {
                    realtime.add(b);
                    buffer.clear();
                    buffered = 0;
                    rx.reset();
                    held = false;
                    sdFile = null;
                    worker.schedule(() -> say("\r\n" + banner), 5, TimeUnit.MILLISECONDS);
                }
                // Carriage returns are ignored, so CRLF and LF both end a line.
                case '\r' -> { }
                case '\n' -> {
                    String line = rx.toString(StandardCharsets.US_ASCII).strip();
                    rx.reset();
                    // Blank lines are neither recorded nor counted against the buffer.
                    if (line.isEmpty()) continue;
                    lines.add(line);
                    // For example, "G21" counts 4 bytes.
                    buffered += line.length() + 1;
                    maxBuffered = Math.max(maxBuffered, buffered);
                    if (buffered > rxSize) overflowed = true;
                    buffer.add(line);
                    kick();
                }
                default -> {
                    // Bytes of 0x80 and above are GRBL 1.1's extended realtime commands, such as
                    // 0x85 jog cancel; any other byte goes into the line being built.
                    if (b >= 0x80) realtime.add(b);
                    else rx.write(b);
                }
            }
        }
    }

    private void kick() {
        // Schedules nothing while a run is already pending, while held, or with nothing queued.
        if (scheduled || held || buffer.isEmpty()) return;
        scheduled = true;
        worker.schedule(this::runNext, millisPerLine, TimeUnit.MILLISECONDS);
    }

    private void runNext() {
        // Cleared first so the kick at the end can schedule the next line.
        scheduled = false;
        if (held || buffer.isEmpty()) return;
        String line = buffer.poll();
        // The line's bytes are freed before the ok goes out, so a host counting characters can
        // send more as soon as it hears the answer.
        buffered -= line.length() + 1;
        say(answer(line));
        kick();
    }

    private void say(String text) {
        // While frozen or closed, answers are dropped, but queued lines still run and still change
        // the state.
        if (frozen || !open) return;
        byte[] data = (text + "\r\n").getBytes(StandardCharsets.US_ASCII);
        // Delivered on the host's executor, not on the worker.
        deliverOn.execute(() -> onBytes.accept(data));
    }

    private String status() {
        // Alarm wins over hold, and hold over Run; a line counts as running only while it is still
        // queued, so once the last one is taken the state reads Idle.
        String state = alarm ? "Alarm" : held ? holdState : !buffer.isEmpty() ? "Run" : "Idle";
        // For example, sdPercent 25 and "/job.nc" give "|SD:25.00,/job.nc".
        String sd = sdFile != null ? String.format(Locale.ROOT, "|SD:%.2f,%s", sdPercent, sdFile) : "";
        return "<" + state + "|MPos:" + xyz(mpos) + "|FS:0,0|WCO:" + xyz(wco) + sd + ">";
    }

    private static String xyz(double[] v) {
        return String.format(Locale.ROOT, "%.3f,%.3f,%.3f", v[0], v[1], v[2]);
    }

    /**
     * An axis letter and its signed number, such as "X-1.5".
     */
    private static final Pattern AXIS = Pattern.compile("([XYZ])(-?[0-9.]+)");

    private String answer(String raw) {
        // "G0 x5" becomes "G0X5", so the checks below see one spelling.
        String u = raw.toUpperCase(Locale.ROOT).replace(" ", "");
        switch (u) {
            case "$$": {
                List<String> out = new ArrayList<>();
                synchronized (settings) {
                    settings.forEach((k, v) -> out.add("$" + k + "=" + v));
                }
                out.add("ok");
                // The answer lines are joined with CRLF; say adds the final one.
                return String.join("\r\n", out);
            }
            case "$#": return "[G54:" + xyz(wco) + "]\r\n[G92:0.000,0.000,0.000]\r\nok";
            case "$I": {
                String v = version;
                return (v != null ? "[VER:" + v + ":]\r\n[OPT:V,15," + rxSize + "]\r\n" : "") + "ok";
            }
            case "$G": return "[GC:G0 G54 G17 G21 G90 G94 M5 M9 T0 F0 S0]\r\nok";
            // $X and $H are matched before the alarm check, so they still work while alarmed; $H
            // also puts the machine at zero.
            case "$X": alarm = false; return "[MSG:Caution: Unlocked]\r\nok";
            case "$H": alarm = false; mpos[0] = mpos[1] = mpos[2] = 0; return "ok";
            default: break;
        }
        // Matched before errorsOn, so an alarm wins when a line holds keys from both maps; the
        // alarm drops every line still queued.
        for (var e : alarmsOn.entrySet()) {
            if (u.contains(e.getKey())) {
                alarm = true;
                buffer.clear();
                buffered = 0;
                return "ALARM:" + e.getValue();
            }
        }
        // While alarmed, every line other than the $ commands above is refused.
        if (alarm) return "error:9";
        for (var e : errorsOn.entrySet()) if (u.contains(e.getKey())) return "error:" + e.getValue();
        if (u.startsWith("$J=")) {
            // A jog is relative only when it holds G91, and it leaves the modal relative flag as
            // it is.
            move(u.substring(3), u.contains("G91"));
            return "ok";
        }
        if (u.startsWith("$")) {
            int eq = u.indexOf('=');
            // "$n=value" stores setting n, for example "$110=3000" puts "3000" under 110; any
            // other $ line is refused with error:3.
            if (eq > 1 && Character.isDigit(u.charAt(1))) {
                settings.put(Integer.parseInt(u.substring(1, eq)), u.substring(eq + 1));
                return "ok";
            }
            return "error:3";
        }
        // A line that starts with neither a letter nor $ is refused with error:1.
        if (!Character.isLetter(u.charAt(0))) return "error:1";
        if (u.startsWith("G10") && u.contains("L20")) {
            // The named axes' work position becomes the value given: WCO = MPos - value.
            Matcher m = AXIS.matcher(u.substring(u.indexOf("P1") + 2));
            while (m.find()) {
                int i = "XYZ".indexOf(m.group(1));
                wco[i] = mpos[i] - Double.parseDouble(m.group(2));
            }
            return "ok";
        }
        // G90 is checked second, so a line with both ends up absolute.
        if (u.contains("G91")) relative = true;
        if (u.contains("G90")) relative = false;
        move(u, relative);
        // Only a line that is just M0, M00 and so on holds, as a program pause does.
        if (u.matches("M0+")) held = true;
        // M6 in any zero-padded form, with no digit after it, holds as a tool change; "T2M6"
        // matches, and "M60" does not.
        if (u.matches(".*M0*6(?![0-9]).*")) { held = true; holdState = "Tool"; }
        return "ok";
    }

    private void move(String u, boolean rel) {
        Matcher m = AXIS.matcher(u);
        while (m.find()) {
            int i = "XYZ".indexOf(m.group(1));
            double v = Double.parseDouble(m.group(2));
            // Absolute targets are work coordinates: X10 with WCO X -400 puts MPos X at -390,
            // while relative ones add to MPos.
            mpos[i] = rel ? mpos[i] + v : v + wco[i];
        }
    }
}
