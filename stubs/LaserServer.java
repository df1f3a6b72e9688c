/*
 * STAND-IN for the laser server (the program that runs on a Pi with a GRBL laser on its USB port,
 * which core.machine.RemoteLaserConnection talks to as line-delimited JSON over TCP). It is not
 * that server and drives no laser: it is written from the messages the program's own connection
 * sends and reads, and plays the GRBL 1.1 laser behind it itself — settings ($$), offsets ($#),
 * positions and status reports as the lines it is sent command them — running each job by
 * stepping through its lines at a fixed pace.
 *
 *   java stubs/LaserServer.java PORT [--lines-per-second N] [--no-laser]
 *
 * Point the program at it by entering 127.0.0.1:PORT as the laser window's laser-server address
 * (the program's default port is 23230; it also looks the server up by mDNS, which this stand-in
 * doesn't announce). --no-laser answers the hello as a server with no laser plugged in. Plain
 * JDK; listens on 127.0.0.1 only. Jobs keep running when the program disconnects, as on the Pi.
 * Uses the shared Json.java and StandIn.java beside it.
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class LaserServer {

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/LaserServer.java PORT [--lines-per-second N] [--no-laser]");
            System.exit(2);
        }
        LaserServer l = new LaserServer();
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--lines-per-second" -> l.linesPerSecond = Double.parseDouble(args[++i]);
                case "--no-laser" -> l.laser = false;
                default -> { System.err.println("unknown option " + args[i]); System.exit(2); }
            }
        }
        ServerSocket server = StandIn.listen(args[0]);
        System.out.println("Laser server stand-in listening on 127.0.0.1:" + server.getLocalPort());
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(l::tick, 100, 100, TimeUnit.MILLISECONDS);
        StandIn.acceptForever(server, l::serve);
    }

    static final String BANNER = "Grbl 1.1h ['$' for help]";

    double linesPerSecond = 50;
    boolean laser = true;
    final List<Client> clients = new CopyOnWriteArrayList<>();

    // ---- the laser and its job (guarded by this object's monitor) ---------------------------------

    final Grbl grbl = new Grbl();
    String jobName, jobState = "none";
    List<String> job;
    int acked;
    double owed;
    long jobStarted;
    String lastStatus, lastJob;

    static final class Client {
        final Socket socket;
        Client(Socket socket) { this.socket = socket; }

        synchronized void send(Map<String, Object> message) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write((Json.write(message) + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                try { socket.close(); } catch (IOException ignored) { }
            }
        }
    }

    static Map<String, Object> ev(Object... kv) { return Json.object(kv); }

    void broadcast(Map<String, Object> message) {
        for (Client c : clients) c.send(message);
    }

    Map<String, Object> jobJson() {
        return ev("state", jobState, "name", jobName, "ack", acked, "total", job == null ? 0 : job.size(),
            "elapsed", job == null ? 0 : (System.currentTimeMillis() - jobStarted) / 1000.0);
    }

    void serve(Socket s) {
        Client c = new Client(s);
        try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            s.setTcpNoDelay(true);
            synchronized (this) {
                if (!laser) {
                    c.send(ev("ev", "hello", "laser", false, "problem", "No laser on the Pi's USB ports."));
                    return;
                }
                Map<String, Object> hello = ev("ev", "hello", "laser", true, "banner", BANNER, "status", grbl.status(jobState));
                if (job != null) hello.put("job", jobJson());
                c.send(hello);
                clients.add(c);
            }
            System.out.println("connected: " + s.getRemoteSocketAddress());
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.isBlank()) continue;
                Object o;
                try {
                    o = Json.parse(line);
                } catch (RuntimeException e) {
                    c.send(ev("ev", "problem", "message", "The laser server couldn't read a message: " + e.getMessage()));
                    continue;
                }
                if (o instanceof Map<?, ?> m && m.get("cmd") instanceof String cmd) command(c, cmd, m);
            }
        } catch (IOException ignored) {
        } finally {
            clients.remove(c);
            System.out.println("disconnected: " + s.getRemoteSocketAddress());
        }
    }

    synchronized void command(Client c, String cmd, Map<?, ?> m) {
        System.out.println("cmd " + cmd + (m.get("line") != null ? " " + m.get("line") : "") + (m.get("lines") instanceof List<?> l ? " (" + l.size() + " lines)" : ""));
        switch (cmd) {
            case "send" -> { if (m.get("line") instanceof String line) send(line); }
            case "jog" -> {
                StringBuilder line = new StringBuilder("$J=G91G21");
                for (String axis : List.of("x", "y", "z")) {
                    double d = m.get("d" + axis) instanceof Number n ? n.doubleValue() : 0;
                    if (d != 0) line.append(axis.toUpperCase(Locale.ROOT)).append(fmt(d));
                }
                line.append("F").append(fmt(m.get("feed") instanceof Number n ? Math.max(1, n.doubleValue()) : 1000));
                send(line.toString());
            }
            case "realtime" -> realtime(m.get("byte") instanceof Number n ? n.intValue() : -1);
            case "job" -> {
                if (job != null) { c.send(ev("ev", "problem", "message", "The laser is already running \"" + jobName + "\".")); return; }
                List<String> lines = new ArrayList<>();
                if (m.get("lines") instanceof List<?> list) for (Object o : list) if (o instanceof String s) lines.add(s);
                if (lines.isEmpty()) { c.send(ev("ev", "problem", "message", "The job has no lines.")); return; }
                job = lines;
                jobName = m.get("name") instanceof String n ? n : "Job";
                acked = 0;
                owed = 0;
                jobStarted = System.currentTimeMillis();
                jobState = "running";
                grbl.holding = false;
                broadcast(jobMessage());
            }
            case "pause" -> {
                if (job != null && jobState.equals("running")) { jobState = "paused"; grbl.holding = true; broadcast(jobMessage()); }
            }
            case "resume" -> {
                if (job != null && (jobState.equals("paused") || jobState.equals("heldOnError"))) { jobState = "running"; grbl.holding = false; broadcast(jobMessage()); }
            }
            case "stop" -> {
                if (job != null) { jobState = "stopping"; broadcast(jobMessage()); }
            }
            default -> c.send(ev("ev", "problem", "message", "The laser server doesn't know \"" + cmd + "\"."));
        }
    }

    Map<String, Object> jobMessage() {
        Map<String, Object> m = ev("ev", "job");
        m.putAll(jobJson());
        return m;
    }

    /** A console line: echoed as sent, answered by the laser, acknowledged (or refused) by name. */
    void send(String raw) {
        String line = clean(raw);
        if (line == null) return;
        broadcast(ev("ev", "sent", "line", line));
        if (job != null) {
            broadcast(ev("ev", "lineError", "line", line, "code", 8, "reply", "error:8"));
            return;
        }
        List<String> replies = new ArrayList<>();
        int error = grbl.run(line, replies);
        for (String r : replies) broadcast(ev("ev", "rx", "line", r));
        if (error != 0) broadcast(ev("ev", "lineError", "line", line, "code", error, "reply", "error:" + error));
        else broadcast(ev("ev", "ack", "line", line));
        broadcast(ev("ev", "rx", "line", grbl.status(jobState)));
    }

    void realtime(int b) {
        switch (b) {
            case '?' -> broadcast(ev("ev", "rx", "line", grbl.status(jobState)));
            case '!' -> {
                grbl.holding = true;
                if (job != null && jobState.equals("running")) { jobState = "paused"; broadcast(jobMessage()); }
                broadcast(ev("ev", "rx", "line", grbl.status(jobState)));
            }
            case '~' -> {
                grbl.holding = false;
                if (job != null && jobState.equals("paused")) { jobState = "running"; broadcast(jobMessage()); }
                broadcast(ev("ev", "rx", "line", grbl.status(jobState)));
            }
            // A reset here keeps the units, distance mode and feed. Real GRBL restores its default
            // modes, and with $22=1 it starts in Alarm until $H or $X.
            case 0x18 -> {
                grbl.holding = false;
                grbl.power = 0;
                if (job != null) endJob("The laser was reset, so the job stopped.");
                broadcast(ev("ev", "rx", "line", BANNER));
            }
            default -> { } // jog cancel (0x85) and the overrides change nothing a jog or job here still has to do
        }
    }

    void endJob(String reason) {
        job = null;
        jobState = "none";
        grbl.power = 0;
        broadcast(ev("ev", "rx", "line", grbl.status(jobState)));
        broadcast(ev("ev", "jobEnded", "reason", reason));
        broadcast(ev("ev", "job", "state", "none", "ack", 0, "total", 0));
    }

    /** The Pi's clock: feeds job lines to the laser and reports progress and status. */
    synchronized void tick() {
        if (job == null) return;
        if (jobState.equals("stopping")) {
            System.out.println("job stopped at line " + acked + "/" + job.size());
            endJob("Stopped.");
            return;
        }
        if (jobState.equals("running")) {
            // Lines run at a fixed pace whatever their length or feed, and each move lands at
            // once. Real GRBL takes as long as each move needs.
            owed += linesPerSecond * 0.1;
            List<String> ignored = new ArrayList<>();
            while (owed >= 1 && acked < job.size()) {
                owed -= 1;
                String line = clean(job.get(acked));
                int error = line == null ? 0 : grbl.run(line, ignored);
                acked++;
                if (error != 0) {
                    jobState = "heldOnError";
                    broadcast(ev("ev", "lineError", "line", line, "code", error, "reply", "error:" + error));
                    break;
                }
                if (line != null && line.toUpperCase(Locale.ROOT).matches("M0*")) { jobState = "paused"; grbl.holding = true; break; }
            }
        }
        String status = grbl.status(jobState);
        if (!status.equals(lastStatus)) broadcast(ev("ev", "rx", "line", status));
        lastStatus = status;
        String progress = jobState + acked;
        if (!progress.equals(lastJob)) broadcast(jobMessage());
        lastJob = progress;
        if (acked >= job.size() && jobState.equals("running")) {
            System.out.println("job finished: " + job.size() + " lines");
            job = null;
            jobState = "none";
            grbl.power = 0;
            broadcast(ev("ev", "rx", "line", grbl.status(jobState)));
            broadcast(ev("ev", "jobFinished"));
            broadcast(ev("ev", "job", "state", "none", "ack", 0, "total", 0));
        }
    }

    /** The line as GRBL takes it: no spaces, no comments; null when nothing is left. */
    static String clean(String raw) {
        if (raw.stripLeading().toUpperCase(Locale.ROOT).startsWith("$DL")) return null;
        StringBuilder out = new StringBuilder();
        boolean paren = false;
        for (char ch : raw.toCharArray()) {
            if (paren) { if (ch == ')') paren = false; continue; }
            if (ch == ';') break;
            if (ch == '(') paren = true;
            else if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n') out.append(ch);
        }
        return out.length() == 0 || out.toString().equals("%") ? null : out.toString();
    }

    static String fmt(double v) { return String.format(Locale.ROOT, "%.3f", v); }

    // ---- the GRBL 1.1 laser behind the server -------------------------------------------------

    static final class Grbl {
        final Map<Integer, String> settings = new TreeMap<>(Map.ofEntries(
            Map.entry(0, "10"), Map.entry(1, "25"), Map.entry(2, "0"), Map.entry(3, "0"), Map.entry(10, "1"),
            Map.entry(13, "0"), Map.entry(20, "0"), Map.entry(21, "0"), Map.entry(22, "1"), Map.entry(23, "0"),
            Map.entry(30, "1000"), Map.entry(31, "0"), Map.entry(32, "1"),
            Map.entry(100, "80.000"), Map.entry(101, "80.000"), Map.entry(102, "80.000"),
            Map.entry(110, "6000.000"), Map.entry(111, "6000.000"), Map.entry(112, "1000.000"),
            Map.entry(120, "500.000"), Map.entry(121, "500.000"), Map.entry(122, "100.000"),
            Map.entry(130, "400.000"), Map.entry(131, "400.000"), Map.entry(132, "50.000")));
        // Machine position and the G54 and G92 offsets, in mm.
        double x, y, z, g54x, g54y, g54z, g92x, g92y, g92z, feed, power, spindle, unit = 1;
        boolean absolute = true, holding;

        String status(String jobState) {
            String state = holding ? "Hold:0" : jobState.equals("running") ? "Run" : "Idle";
            // Reports always carry MPos and WCO here. Real GRBL sends WCO in only some reports,
            // and also reports the Jog and Alarm states and Hold:1 while still stopping, which
            // never appear here.
            return "<" + state + "|MPos:" + fmt(x) + "," + fmt(y) + "," + fmt(z) + "|FS:" + (int) Math.round(feed) + "," + (int) Math.round(power)
                + "|WCO:" + fmt(g54x + g92x) + "," + fmt(g54y + g92y) + "," + fmt(g54z + g92z) + ">";
        }

        /** Runs a cleaned line; GRBL's error number, or 0 with its replies added. */
        int run(String line, List<String> replies) {
            String u = line.toUpperCase(Locale.ROOT);
            if (u.startsWith("$")) {
                switch (u) {
                    case "$$" -> { settings.forEach((k, v) -> replies.add("$" + k + "=" + v)); return 0; }
                    case "$#" -> {
                        replies.add("[G54:" + fmt(g54x) + "," + fmt(g54y) + "," + fmt(g54z) + "]");
                        // G55 to G59, G28 and G30 always read zero here. Real GRBL keeps each one
                        // as it was set.
                        for (int n = 55; n <= 59; n++) replies.add("[G" + n + ":0.000,0.000,0.000]");
                        replies.add("[G28:0.000,0.000,0.000]");
                        replies.add("[G30:0.000,0.000,0.000]");
                        replies.add("[G92:" + fmt(g92x) + "," + fmt(g92y) + "," + fmt(g92z) + "]");
                        replies.add("[TLO:0.000]");
                        replies.add("[PRB:0.000,0.000,0.000:0]");
                        return 0;
                    }
                    case "$H" -> { x = 0; y = 0; z = 0; return 0; }
                    case "$X" -> { replies.add("[MSG:Caution: Unlocked]"); return 0; }
                    case "$I" -> { replies.add("[VER:1.1h.20190825:]"); replies.add("[OPT:VL,15,128]"); return 0; }
                    // The motion, plane, spindle and coolant words in this reply are fixed, unlike
                    // real GRBL, which reports the modes in force.
                    case "$G" -> {
                        replies.add("[GC:G0 G54 G17 " + (unit == 1 ? "G21" : "G20") + (absolute ? " G90" : " G91") + " G94 M5 M9 T0 F"
                            + (int) feed + " S" + (int) power + "]");
                        return 0;
                    }
                    default -> { }
                }
                if (u.startsWith("$J=")) return jog(u.substring(3));
                int eq = u.indexOf('=');
                if (eq > 1 && u.substring(1, eq).matches("\\d+") && u.substring(eq + 1).matches("-?[0-9.]+")) {
                    int key = Integer.parseInt(u.substring(1, eq));
                    if (!settings.containsKey(key)) return 3;
                    settings.put(key, u.substring(eq + 1));
                    return 0;
                }
                return 3; // '$' command not recognised
            }
            return gcode(u, false);
        }

        /** A $J= jog: a move in its own modes, leaving the parser's modes alone. */
        int jog(String words) {
            double savedUnit = unit;
            boolean savedAbsolute = absolute;
            double savedFeed = feed;
            if (!words.contains("F")) return 22; // feed rate has not yet been set
            int error = gcode(words, true);
            unit = savedUnit;
            absolute = savedAbsolute;
            feed = savedFeed;
            return error;
        }

        int gcode(String u, boolean jog) {
            Map<Character, Double> w = new LinkedHashMap<>();
            List<Double> g = new ArrayList<>(), m = new ArrayList<>();
            int i = 0;
            while (i < u.length()) {
                char c = u.charAt(i++);
                int s = i;
                while (i < u.length() && "+-.0123456789".indexOf(u.charAt(i)) >= 0) i++;
                if (!Character.isLetter(c)) return 1;   // expected a command letter
                if (s == i) return 2;                    // bad number format
                double v;
                try { v = Double.parseDouble(u.substring(s, i)); } catch (NumberFormatException e) { return 2; }
                if (c == 'G') g.add(v); else if (c == 'M') m.add(v); else w.put(c, v);
            }
            boolean l20 = false, g92 = false, machine = false;
            for (double code : g) {
                switch ((int) Math.round(code * 10)) {
                    case 0, 10, 20, 30, 40, 170, 940, 540, 400, 490, 800 -> { }
                    case 200 -> unit = 25.4;
                    case 210 -> unit = 1;
                    case 900 -> absolute = true;
                    case 910 -> absolute = false;
                    case 530 -> machine = true;
                    case 100 -> l20 = true;
                    case 920 -> g92 = true;
                    case 921 -> { g92x = g92y = g92z = 0; return 0; }
                    default -> { return 20; } // unsupported command
                }
            }
            if (jog && (!m.isEmpty() || l20 || g92)) return 16; // invalid jog command
            for (double code : m) {
                switch ((int) code) {
                    // M0, M1, M2 and M30 change nothing in this parser, and only a job's M0 line
                    // pauses, in tick. Real GRBL resets its modes at M2 and M30.
                    case 0, 1, 2, 30, 7, 8, 9 -> { }
                    case 3, 4 -> spindle = 1;
                    case 5 -> { spindle = 0; power = 0; }
                    default -> { return 20; }
                }
            }
            if (w.containsKey('F')) feed = w.get('F') * unit;
            if (w.containsKey('S')) power = w.get('S');
            if (l20) {
                // G10 L20 P1: the current position reads as the given work value; L2 sets the offset itself.
                double l = w.getOrDefault('L', 0.0);
                // The P word is ignored, so G10 always sets G54 here. In GRBL, P picks the
                // coordinate system, and P0 picks the current one.
                if (l != 2 && l != 20) return 3;
                if (w.containsKey('X')) g54x = l == 2 ? w.get('X') * unit : x - g92x - w.get('X') * unit;
                if (w.containsKey('Y')) g54y = l == 2 ? w.get('Y') * unit : y - g92y - w.get('Y') * unit;
                if (w.containsKey('Z')) g54z = l == 2 ? w.get('Z') * unit : z - g92z - w.get('Z') * unit;
                return 0;
            }
            if (g92) {
                if (w.containsKey('X')) g92x = x - g54x - w.get('X') * unit;
                if (w.containsKey('Y')) g92y = y - g54y - w.get('Y') * unit;
                if (w.containsKey('Z')) g92z = z - g54z - w.get('Z') * unit;
                return 0;
            }
            double ox = machine ? 0 : g54x + g92x, oy = machine ? 0 : g54y + g92y, oz = machine ? 0 : g54z + g92z;
            if (w.containsKey('X')) x = absolute ? ox + w.get('X') * unit : x + w.get('X') * unit;
            if (w.containsKey('Y')) y = absolute ? oy + w.get('Y') * unit : y + w.get('Y') * unit;
            if (w.containsKey('Z')) z = absolute ? oz + w.get('Z') * unit : z + w.get('Z') * unit;
            return 0;
        }
    }
}
