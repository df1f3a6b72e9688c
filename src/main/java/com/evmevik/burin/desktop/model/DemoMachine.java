package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.machine.GrblFlavor;
import com.evmevik.burin.core.machine.MachineLink;
import com.evmevik.burin.core.machine.Macro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * A simulated GRBL controller, so the app can be driven end to end with no
 * machine wired up.
 *
 * <p>{@link Link} answers a subset of GRBL commands — status reports,
 * the {@code $} handshake and settings, jogging and {@code G10 L20} zeroing.
 * The in-app demo ({@code BURIN_FAKE_MACHINE}) opens a link directly.
 *
 * <p>{@link TcpServer} puts the same {@code Link} behind a loopback port, so
 * GRBL-speaking software can talk to it. {@link FakeCardBoard} adds a
 * card-streaming controller with a web port.
 */
public final class DemoMachine {
    /**
     * Set by {@link #overrideSettings}; merged over the defaults in the
     * {@code $$} reply.
     */
    static volatile Map<Integer, String> settingsOverride = Map.of();

    /**
     * Seconds between the job start and freezing every open link (see
     * {@link #freezeAfterJobStart}); null while not armed.
     */
    static volatile Double freezeAfter;

    private DemoMachine() {}

    /**
     * Parse {@code BURIN_FAKE_SETTINGS}'s {@code 110=500,111=500,...} pairs and
     * from then on report these values in {@code $$}. Dollar signs are allowed
     * and bad pairs dropped — the rest still apply. No-op unless the demo is on
     * and the value is there.
     */
    public static void overrideSettings(String spec) {
        if (!enabled() || spec == null) {
            return;
        }
        settingsOverride = parseSettings(spec);
    }

    /**
     * The {@code BURIN_FAKE_SETTINGS} parse, sorted by setting number so
     * {@code $$} still reads in order.
     */
    static Map<Integer, String> parseSettings(String spec) {
        Map<Integer, String> out = new TreeMap<>();
        for (String pair : spec.split(",")) {
            // "$110=500" becomes "110" and "500". The split limit of 2 keeps any further '=' in
            // the value.
            String[] kv = pair.strip().replaceFirst("^\\$", "").split("=", 2);
            if (kv.length != 2 || kv[1].isBlank()) {
                continue;
            }
            try {
                // A repeated setting number keeps the last value.
                out.put(Integer.parseInt(kv[0].strip()), kv[1].strip());
            } catch (NumberFormatException ignore) {
                // One bad pair shouldn't throw away the rest of the spec.
            }
        }
        // Unmodifiable and published through the volatile field, so readers never see a map that
        // is half built.
        return Collections.unmodifiableMap(out);
    }

    /**
     * Live links the machine simulations created. {@code BURIN_FAKE_FREEZE}
     * walks this to freeze whichever machine is connected.
     */
    private static final Set<Link> openLinks = ConcurrentHashMap.newKeySet();

    public static final String portName = "Demo machine (simulated)";

    private static TcpServer tcpServer;
    private static FakeCardBoard cardBoard;

    /**
     * Parse a {@code BURIN_FAKE_FREEZE} value — the number of seconds between
     * "the job began" and "the machine stopped answering" — and arm the delay.
     * Separate from the per-link stall count ({@link Link#stallAfterLines}).
     */
    public static boolean freezeAfterJobStart(String raw) {
        if (raw == null || !enabled()) {
            return false;
        }
        Double s = parseFreeze(raw);
        if (s == null) {
            System.err.println(
                    "BURIN_FAKE_FREEZE: expected seconds after the job starts (0 or more), got \"" + raw + "\"");
            return false;
        }
        freezeAfter = s;
        return true;
    }

    /**
     * {@code 30}, {@code 2.5}; null if not a number, negative, or more than an
     * hour.
     */
    static Double parseFreeze(String raw) {
        try {
            double s = Double.parseDouble(raw.strip());
            // NaN and infinities are rejected. The range 0 to 3600 is inclusive, so 0 freezes as
            // soon as the job starts.
            return Double.isFinite(s) && s >= 0.0 && s <= 3600.0 ? s : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A job has started, so an armed freeze delay starts now. */
    static void jobStarted() {
        // One volatile read, so a concurrent change can't turn the value null between the check
        // and the use.
        Double after = freezeAfter;
        if (after != null) {
            freezeOpenLinks(after);
        }
    }

    /** Freeze whatever demo machine is connected after {@code seconds}. No-op if none is. */
    static void freezeOpenLinks(double seconds) {
        // A snapshot, so links closing during the loop don't disturb iteration.
        for (Link l : List.copyOf(openLinks)) {
            l.freezeIn(seconds);
        }
    }

    public static boolean enabled() {
        return HookSwitch.isEnabled();
    }

    /**
     * Connects the laser or router controller, as chosen by {@code kind}, to a
     * demo machine and asks for its window.
     *
     * @return true if the demo took over the connection attempt (no real port
     *     open happens)
     */
    public static boolean start(AppModel m, String kind) {
        if (!enabled()) {
            return false;
        }
        String k = kind.toLowerCase(Locale.ROOT);
        // "router", "r…", "cnc" and anything ending ":router" pick the router controller;
        // everything else, including plain "card", picks the laser.
        boolean router = k.startsWith("r") || k.equals("cnc") || k.endsWith(":router");
        LaserController controller = router ? m.cncController : m.laserController;
        // "card" — a simulated card board: GRBL and a web page, each on a
        // loopback port (see FakeCardBoard).
        if (k.equals("card") || k.startsWith("card:")) {
            FakeCardBoard board = new FakeCardBoard(router);
            // Long enough to watch and to cancel.
            board.runSeconds = 90.0;
            try {
                board.start();
                cardBoard = board;
                System.err.println("Demo card board: GRBL on 127.0.0.1:" + board.grblPort()
                        + ", web on 127.0.0.1:" + board.httpPort());
                // What discovery would have filled in by probing.
                controller.card.httpPort = board.httpPort();
                controller.connectDemo(board.grblPort(), GrblFlavor.grbl11);
            } catch (IOException e) {
                System.err.println("BURIN_FAKE_MACHINE=card: couldn't listen: " + e.getMessage());
                return false;
            }
            if (router) {
                m.cncWindowRequest++;
            } else {
                m.laserWindowRequest++;
            }
            return true;
        }
        // "tcp:<port>" — serve the simulated GRBL on a loopback port and connect
        // to it. "tcp:0" lets the OS choose.
        if (k.startsWith("tcp:")) {
            String[] parts = k.split(":");
            // "tcp:" with nothing after the colon means port 0.
            int wanted = parts.length > 1 && !parts[1].isEmpty() ? Integer.parseInt(parts[1]) : 0;
            TcpServer server = new TcpServer(router);
            try {
                int port = server.start(wanted);
                tcpServer = server;
                System.err.println("Demo GRBL listening on 127.0.0.1:" + port);
                controller.connectDemo(port, GrblFlavor.grbl11);
            } catch (IOException e) {
                System.err.println("BURIN_FAKE_MACHINE: couldn't listen on port " + wanted + ": " + e.getMessage());
                return false;
            }
        } else {
            controller.connectDemo(new Link(router), GrblFlavor.grbl11);
        }
        if (router) {
            m.cncWindowRequest++;
        } else {
            m.laserWindowRequest++;
        }
        List<Macro> saved = router ? m.routers.selected().macros : m.lasers.selected().macros;
        List<Macro> macros = Macro.buttons(saved != null ? saved : List.of());
        // Run the Unlock and Status macros, then send a few typed commands.
        Thread t = new Thread(() -> {
            try {
                // Controller calls run on the UI thread. Wait for settings
                // detection to finish first.
                for (int i = 0; i < 50 && !onUI(m, () -> controller.settings() != null); i++) {
                    Thread.sleep(100);
                }
                for (String name : List.of("Unlock", "Status")) {
                    for (Macro mac : macros) {
                        if (!mac.name().equals(name)) {
                            continue;
                        }
                        m.ui.execute(() -> controller.run(mac));
                        // Let the macro finish before firing the next one.
                        for (int i = 0; i < 50 && onUI(m, () -> controller.macroRunning() != null); i++) {
                            Thread.sleep(100);
                        }
                        Thread.sleep(200);
                        // Only the first macro with a given name runs.
                        break;
                    }
                }
                for (String typed : List.of("$I", "G0 X20 Y15", "$Q")) {
                    m.ui.execute(() -> controller.sendTyped(typed));
                    Thread.sleep(250);
                }
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        }, "burin-demo-machine");
        t.setDaemon(true);
        t.start();
        return true;
    }

    /**
     * Run {@code f} on the UI thread and hand back the answer, waiting at most
     * two seconds.
     */
    private static boolean onUI(AppModel m, BooleanSupplier f) throws InterruptedException {
        // An array lets the UI-thread lambda hand back its result. It stays false if the gate
        // times out before the supplier runs.
        boolean[] out = {false};
        CountDownLatch gate = new CountDownLatch(1);
        m.ui.execute(() -> {
            out[0] = f.getAsBoolean();
            gate.countDown();
        });
        // The await result is ignored: after two seconds the method returns whatever `out[0]`
        // holds, normally false.
        gate.await(2, TimeUnit.SECONDS);
        return out[0];
    }

    /**
     * GRBL answered over TCP.
     *
     * <p>Each client gets its own {@link Link}, so a second client gets its own
     * machine rather than interleaving two conversations into one.
     */
    public static final class TcpServer {
        private final boolean router;
        private final FakeCardBoard card;
        /**
         * One single-threaded queue for the whole server, so writes and replies
         * run in order.
         */
        private final ExecutorService queue = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "burin-demo-grbl-server");
            t.setDaemon(true);
            return t;
        });

        private volatile ServerSocket listener;
        private final List<Socket> clients = Collections.synchronizedList(new ArrayList<>());

        public TcpServer(boolean router) {
            this(router, null);
        }

        public TcpServer(boolean router, FakeCardBoard card) {
            this.router = router;
            this.card = card;
        }

        private int port;

        public int port() {
            return port;
        }

        /**
         * Binds loopback only. Port {@code 0} lets the OS choose.
         */
        public int start(int port) throws IOException {
            // Bound to the loopback address only, with a backlog of 8 pending connections.
            ServerSocket l = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
            listener = l;
            this.port = l.getLocalPort();
            Thread t = new Thread(() -> {
                while (!l.isClosed()) {
                    try {
                        accept(l.accept());
                    } catch (IOException e) {
                        // Closing the listener in `stop` makes `accept` throw, which ends this
                        // thread.
                        break;
                    }
                }
            }, "burin-demo-grbl-accept");
            t.setDaemon(true);
            t.start();
            return this.port;
        }

        public void stop() {
            ServerSocket l = listener;
            listener = null;
            if (l != null) {
                try {
                    l.close();
                } catch (IOException ignore) {
                }
            }
            for (Socket s : List.copyOf(clients)) {
                try {
                    s.close();
                } catch (IOException ignore) {
                }
            }
            clients.clear();
            // Tasks still queued are dropped. Client threads that try to queue more see
            // `RejectedExecutionException` and end as if unplugged.
            queue.shutdownNow();
        }

        private void accept(Socket s) {
            clients.add(s);
            Link link = new Link(router, card);
            Thread t = new Thread(() -> {
                try {
                    // Nagle is off so short replies such as "ok" and status reports go out at
                    // once.
                    s.setTcpNoDelay(true);
                    OutputStream out = s.getOutputStream();
                    link.open(115200, queue, data -> {
                        try {
                            out.write(data);
                            out.flush();
                        } catch (IOException e) {
                            // A failed write drops the client.
                            try {
                                s.close();
                            } catch (IOException ignore) {
                            }
                        }
                    }, reason -> {
                    });
                    InputStream in = s.getInputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) >= 0) {
                        // Copied because `buf` is refilled by the next read before the queued task
                        // runs.
                        final byte[] chunk = Arrays.copyOf(buf, n);
                        // All input goes through the one queue, so bytes reach `write` in arrival
                        // order, after any reply delivery already queued.
                        queue.execute(() -> link.write(chunk));
                    }
                } catch (IOException | RejectedExecutionException e) {
                    // unplugged
                } finally {
                    // Closing unregisters the link from the freeze set and reports the close
                    // through its queue.
                    link.close();
                    clients.remove(s);
                    try {
                        s.close();
                    } catch (IOException ignore) {
                    }
                }
            }, "burin-demo-grbl-client");
            t.setDaemon(true);
            t.start();
        }
    }

    /** The simulated controller. One instance simulates one machine. */
    public static final class Link implements MachineLink {
        final boolean router;
        /**
         * Optional card board; a file it is running shows up in status reports
         * and realtime commands are passed on to it.
         */
        private final FakeCardBoard card;

        private Executor queue;
        private Consumer<byte[]> onData;
        private Consumer<String> onClose;
        private volatile boolean open;
        /**
         * Stops answering but keeps the connection open.
         */
        private volatile boolean frozen;

        private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
        /**
         * Once set (by the {@code BURIN_FAKE_STALL} environment variable or by
         * a caller), the machine answers this many lines of G-code and then
         * goes quiet.
         */
        volatile Integer stallAfterLines = envStall();

        private int answeredGcode = 0;
        /**
         * Every line received, in order.
         */
        private final List<String> received = Collections.synchronizedList(new ArrayList<>());

        private boolean held;

        private final double[] machine = {0, 0, 0};
        /** The work coordinate system the `MPos - WCO` math reads off. */
        private final double[] workOffset = {0, 0, 0};

        private boolean relative;

        // One shared daemon scheduler serves every link.
        private static final ScheduledExecutorService timer =
                Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "burin-demo-link");
                    t.setDaemon(true);
                    return t;
                });

        public Link(boolean router) {
            this(router, null);
        }

        public Link(boolean router, FakeCardBoard card) {
            this.router = router;
            this.card = card;
        }

        @Override
        public void open(int baudRate, Executor queue, Consumer<byte[]> onData, Consumer<String> onClose) {
            this.queue = queue;
            this.onData = onData;
            this.onClose = onClose;
            this.open = true;
            // Reopening a link clears an earlier freeze.
            this.frozen = false;
            // Registered so that `BURIN_FAKE_FREEZE` can reach it.
            DemoMachine.openLinks.add(this);
            // Greet after a short delay, like a real controller.
            reply("\r\nGrbl 1.1h ['$' for help]", 150);
        }

        @Override
        public void write(byte[] data) {
            for (byte raw : data) {
                // Masking keeps bytes from 0x80 to 0xFF positive, so they fall through to
                // `default`, where they are dropped instead of being buffered.
                int b = raw & 0xFF;
                switch (b) {
                    case '?' -> reply(status(), 10);
                    // Resume and hold change only the reported state. They send no reply.
                    case '~' -> held = false;
                    case '!' -> {
                        held = true;
                        if (card != null) card.realtime("!");
                    }
                    case 0x18 -> {
                        // Soft reset: banner again.
                        held = false;
                        if (card != null) card.abort();
                        // A soft reset also throws away any half-received line, so it can't join
                        // the next command.
                        rx.reset();
                        reply("\r\nGrbl 1.1h ['$' for help]", 10);
                    }
                    case '\r' -> {
                    }
                    case '\n' -> {
                        // Splitting on the newline alone and then stripping handles both "\n" and
                        // "\r\n" endings. Blank lines get no reply at all.
                        String line = rx.toString(StandardCharsets.UTF_8).strip();
                        rx.reset();
                        if (!line.isEmpty()) {
                            received.add(line);
                            // Decide whether this line tips the machine into
                            // silence. The answer itself still arrives.
                            boolean stall = false;
                            if (!line.startsWith("$")) {
                                answeredGcode++;
                                Integer n = stallAfterLines;
                                // Only non-`$` lines are counted. With a limit of 24, the 24th
                                // G-code line still gets its "ok", and then the link goes silent.
                                stall = n != null && answeredGcode >= n;
                            }
                            reply(answer(line), 10, stall);
                        }
                    }
                    default -> {
                        if (b < 0x80) {
                            rx.write(b);
                        }
                    }
                }
            }
        }

        @Override
        public void close() {
            // Closing twice does nothing, so `onClose` runs at most once per open.
            if (!open) return;
            open = false;
            DemoMachine.openLinks.remove(this);
            Consumer<String> done = onClose;
            if (queue != null && done != null) {
                queue.execute(() -> done.accept(null));
            }
        }

        private void reply(String text, long delayMs) {
            reply(text, delayMs, false);
        }

        /** @param thenFreeze freeze the machine just after this reply lands. */
        private void reply(String text, long delayMs, boolean thenFreeze) {
            // Once frozen, nothing more is scheduled, and no input unfreezes the link. Only `open`
            // clears the flag.
            if (frozen) {
                return; // it stopped answering some time ago; a stray write wakes nothing
            }
            // After the delay the bytes return as a queue task, so an inbound
            // "?" handled mid-flight can't slip in front and scramble replies.
            byte[] data = (text + "\r\n").getBytes(StandardCharsets.US_ASCII);
            // The reply waits on the shared timer, then hands its bytes to the link's queue, so
            // every write to `onData` runs on that one executor in the order the tasks were
            // queued.
            timer.schedule(() -> queue.execute(() -> {
                // Checked again when the reply is delivered, not when it is scheduled. A link
                // closed or frozen during the delay drops the reply.
                if (open && !frozen) onData.accept(data);
                // The reply that triggers the stall is still delivered; only the replies after it
                // are withheld.
                if (thenFreeze && !frozen) {
                    frozen = true;
                    System.err.println("BURIN_FAKE_STALL: the demo machine stopped answering after "
                            + answeredGcode + " G-code lines");
                }
            }), delayMs, TimeUnit.MILLISECONDS);
        }

        /** Every line received, in order. */
        List<String> receivedLines() {
            synchronized (received) {
                // The copy is made under the list's own lock, so an append can't break the copy.
                return new ArrayList<>(received);
            }
        }

        /**
         * {@code BURIN_FAKE_STALL=24}: answer 24 lines, then go quiet for good.
         */
        static Integer envStall() {
            String raw = System.getenv("BURIN_FAKE_STALL");
            if (raw == null || !DemoMachine.enabled()) {
                return null;
            }
            try {
                int n = Integer.parseInt(raw.trim());
                // Zero or negative values leave the stall off.
                return n > 0 ? n : null;
            } catch (NumberFormatException e) {
                System.err.println("BURIN_FAKE_STALL: expected a number of lines, got \"" + raw + "\"");
                return null;
            }
        }

        /** Stop answering after {@code seconds}, if the link is still open. */
        void freezeIn(double seconds) {
            timer.schedule(() -> {
                // A link closed or already frozen before the timer fires is left alone.
                if (!open || frozen) return;
                frozen = true;
                System.err.println("BURIN_FAKE_FREEZE: the demo machine stopped answering");
            }, Math.round(seconds * 1000.0), TimeUnit.MILLISECONDS);
        }

        /** Whether the machine has stopped answering. */
        boolean frozen() {
            return frozen;
        }

        private static String formatCoordinate(double value) {
            return String.format(Locale.ROOT, "%.3f", value);
        }

        private String status() {
            // A machine that is running an SD file reports on it.
            String file = card != null ? card.running() : null;
            // The SD progress uses two decimals: 42.5 percent reads "SD:42.50,name".
            String sd = file != null
                    ? "|SD:" + String.format(Locale.ROOT, "%.2f", card.runPercent())
                    + "," + file : "";
            // A feed hold is reported even while a card file is running.
            return "<"
                    + (held ? "Hold:0" : (file != null ? "Run" : "Idle"))
                    + "|MPos:" + formatCoordinate(machine[0]) + ","
                    + formatCoordinate(machine[1]) + "," + formatCoordinate(machine[2])
                    + "|FS:0,0"
                    + "|WCO:" + formatCoordinate(workOffset[0]) + ","
                    + formatCoordinate(workOffset[1]) + "," + formatCoordinate(workOffset[2])
                    + sd
                    + ">";
        }

        private List<String> settings() {
            List<String> s = new ArrayList<>(List.of(
                    "$0=10", "$1=25", "$2=0", "$3=0", "$4=0", "$5=0", "$6=0",
                    "$10=1", "$11=0.010", "$12=0.002", "$13=0",
                    "$20=0", "$21=0", "$22=" + (router ? 1 : 0), "$23=0",
                    "$24=25.000", "$25=500.000", "$26=250", "$27=1.000",
                    "$30=" + (router ? 24000 : 1000), "$31=0",
                    "$32=" + (router ? 0 : 1),
                    "$100=80.000", "$101=80.000", "$102=" + (router ? "400.000" : "80.000"),
                    "$110=5000.000", "$111=5000.000", "$112=" + (router ? "1000.000" : "500.000"),
                    "$120=200.000", "$121=200.000", "$122=" + (router ? "100.000" : "50.000")));
            s.addAll(router
                    ? List.of("$130=800.000", "$131=600.000", "$132=100.000")
                    : List.of("$130=400.000", "$131=400.000", "$132=0.000"));
            // Merge the overrides over the defaults by number, keeping the
            // reply sorted.
            Map<Integer, String> override = settingsOverride;
            if (!override.isEmpty()) {
                Map<Integer, String> numbered = new TreeMap<>();
                for (String line : s) {
                    String[] kv = line.substring(1).split("=", 2);
                    // Every default has the form "$n=v", so the number always parses.
                    numbered.put(Integer.parseInt(kv[0]), kv[1]);
                }
                // Override values replace defaults with the same number. New numbers are added in
                // numeric order.
                numbered.putAll(override);
                s = new ArrayList<>();
                for (Map.Entry<Integer, String> e : numbered.entrySet()) {
                    s.add("$" + e.getKey() + "=" + e.getValue());
                }
            }
            return s;
        }

        String answer(String raw) {
            // Commands are matched case-insensitively and without spaces: "g0 x20" becomes
            // "G0X20", and "$ $" matches "$$".
            String line = raw.toUpperCase(Locale.ROOT).replace(" ", "");
            switch (line) {
                case "$$" -> {
                    List<String> s = settings();
                    s.add("ok");
                    return String.join("\r\n", s);
                }
                case "$#" -> {
                    return String.join("\r\n",
                            "[G54:" + formatCoordinate(workOffset[0]) + ","
                            + formatCoordinate(workOffset[1]) + ","
                            + formatCoordinate(workOffset[2]) + "]",
                            "[G55:0.000,0.000,0.000]",
                            "[G28:0.000,0.000,0.000]",
                            "[G30:0.000,0.000,0.000]",
                            "[G92:0.000,0.000,0.000]",
                            "[TLO:0.000]",
                            "[PRB:0.000,0.000,0.000:0]",
                            "ok");
                }
                case "$I" -> {
                    return "[VER:1.1h.20190825:Makivo demo]\r\n"
                            + "[OPT:V,15,128]\r\nok";
                }
                case "$G" -> {
                    return "[GC:G0 G54 G17 G21 G90 G94 M5 M9 T0 F0 S0]\r\nok";
                }
                case "$X" -> {
                    return "[MSG:Caution: Unlocked]\r\nok";
                }
                case "$H" -> {
                    // Homing zeroes the machine position but leaves the work offset, so WPos
                    // becomes minus the old WCO.
                    machine[2] = machine[1] = machine[0] = 0;
                    return "ok";
                }
                case "$N" -> {
                    return "$N0=\r\n$N1=\r\nok";
                }
                default -> {
                    // Jogs carry their own distance mode: relative only with
                    // G91 in the jog line itself.
                    if (line.startsWith("$J=")) {
                        // A jog never changes the modal `relative` flag.
                        move(line.substring(3), line.contains("G91"));
                        return "ok";
                    }
                    if (line.startsWith("$")) {
                        // Setting writes ($20=0, $130=500...) are accepted; anything else is error:3.
                        if (line.length() > 1 && Character.isDigit(line.charAt(1)) && line.contains("=")) {
                            return "ok";
                        }
                        return "error:3";
                    }
                    // `write` never passes an empty line, so `charAt(0)` has a character to read.
                    if (!Character.isLetter(line.charAt(0))) {
                        return "error:1";
                    }
                    // G10 L20 makes the current position the work origin on
                    // the named axes.
                    if (line.contains("G10") && line.contains("L20")) {
                        if (line.contains("X")) {
                            // The offset takes the current machine position whatever number
                            // follows the axis letter. At MPos X=12, `G10 L20 P1 X0` sets WCO X to
                            // 12.
                            workOffset[0] = machine[0];
                        }
                        if (line.contains("Y")) {
                            workOffset[1] = machine[1];
                        }
                        if (line.contains("Z")) {
                            workOffset[2] = machine[2];
                        }
                        return "ok";
                    }
                    // If a line has both G91 and G90, G90 is checked last and wins. The mode
                    // persists for later plain moves.
                    if (line.contains("G91")) {
                        relative = true;
                    }
                    if (line.contains("G90")) {
                        relative = false;
                    }
                    move(line, relative);
                    return "ok";
                }
            }
        }

        private void move(String line, boolean rel) {
            String axes = "XYZ";
            for (int i = 0; i < 3; i++) {
                int idx = line.indexOf(axes.charAt(i));
                if (idx < 0) {
                    continue;
                }
                int j = idx + 1;
                // Each axis value is the run of digits, '.' and '-' after the letter: "X-5.5Y3"
                // gives -5.5 for X and 3 for Y. A letter with no number fails to parse, and that
                // axis stays put.
                while (j < line.length()
                        && (Character.isDigit(line.charAt(j)) || line.charAt(j) == '.' || line.charAt(j) == '-')) {
                    j++;
                }
                try {
                    double v = Double.parseDouble(line.substring(idx + 1, j));
                    // In absolute mode MPos includes the work offset, which is
                    // what makes `MPos - WCO` land back on `WPos` after a zero.
                    machine[i] = rel ? machine[i] + v : v + workOffset[i];
                } catch (NumberFormatException ignore) {
                }
            }
        }
    }
}
