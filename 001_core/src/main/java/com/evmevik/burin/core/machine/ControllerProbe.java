package com.evmevik.burin.core.machine;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Diagnose a port that didn't answer GRBL: open it at each common speed, send GRBL's own
 * status poll ({@code ?}), and report what comes back.
 */
public final class ControllerProbe {
    private ControllerProbe() {
    }

    /** What one speed's trial observed — replies kept as raw bytes so terminators survive. */
    public record Attempt(int baud, byte[] unprompted, byte[] reply, String error) {
        /** Did this port answer with a GRBL banner or a GRBL-shaped status report? */
        public boolean heardGRBL() {
            // NUL bytes are removed before matching; the banner and the reply are searched
            // together, so a banner alone is enough.
            String text = withoutNUL(unprompted) + withoutNUL(reply);
            // The && binds tighter than ||: a "Grbl"/"grbl" banner alone counts, or else "<" and
            // ">" together with "|", "MPos" or "WPos".
            return text.contains("Grbl") || text.contains("grbl")
                    || text.contains("<") && text.contains(">")
                    && (text.contains("|") || text.contains("MPos") || text.contains("WPos"));
        }

        /** A GRBL 0.9 status: <state,MPos:…> — MPos without the {@code |} field separator. */
        public boolean heardGRBL09() {
            String text = withoutNUL(reply);
            // Only the reply after "?" is checked; a "<…MPos…>" report without "|" is taken as the
            // 0.9 status format.
            return text.contains("<") && !text.contains("|") && text.contains("MPos");
        }

        private static String withoutNUL(byte[] d) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(d.length);
            for (byte b : d) {
                if (b != 0) out.write(b);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** The speeds tried, in order. */
    public static final List<Integer> speeds = List.of(115200, 250000, 57600, 38400, 19200, 9600);

    /**
     * Probe the port at {@code path}: per speed, open, listen {@code listen} seconds for a
     * banner, then send {@code ?} and listen again. Stops at the first speed that answers
     * like GRBL or fails. Runs on its own daemon thread, which also delivers completion.
     */
    public static void run(String path, List<Integer> speeds, double listen,
                           Consumer<List<Attempt>> completion) {
        Thread t = new Thread(() -> {
            List<Attempt> attempts = new ArrayList<>();
            for (int baud : speeds) {
                Attempt a = attempt(path, baud, listen);
                attempts.add(a);
                // An error, such as the port failing to open, ends the probe, since later speeds
                // would fail the same way.
                if (a.heardGRBL() || a.error() != null) break;
            }
            completion.accept(attempts);
        }, "com.burin.probe");
        t.setDaemon(true);
        t.start();
    }

    public static void run(String path, Consumer<List<Attempt>> completion) {
        run(path, speeds, 1.5, completion);
    }

    /** One speed: returns the {@link Attempt}. */
    static Attempt attempt(String path, int baud, double listen) {
        // Each speed gets its own serial queue, and the finally block shuts it down even when
        // opening fails.
        ExecutorService queue = SerialQueue.make("com.burin.probe");
        try {
            Object lock = new Object();
            // The buffer is held in a one-element array so the receive callback can keep writing
            // while the listener swaps it out between the two phases.
            ByteArrayOutputStream[] received = {new ByteArrayOutputStream()};
            SerialPort port;
            try {
                port = SerialPort.of(path);
                SerialQueue.sync(queue, () -> {
                    port.open(baud, queue, d -> {
                        synchronized (lock) {
                            received[0].write(d, 0, d.length);
                        }
                    }, r -> {
                    });
                    return null;
                });
            } catch (RuntimeException e) {
                return new Attempt(baud, new byte[0], new byte[0], SerialQueue.describe(e));
            }

            sleep(listen);
            byte[] unprompted;
            synchronized (lock) {
                unprompted = received[0].toByteArray();
                // Bytes received after this swap count as the reply to "?", not as unprompted
                // output.
                received[0] = new ByteArrayOutputStream();
            }

            // GRBL's raw status request - the same byte it polls with, alone, unterminated.
            String wrote = SerialQueue.sync(queue, () -> {
                try {
                    port.write(new byte[]{Grbl.Realtime.status.toByte()});
                    return null;
                } catch (RuntimeException e) {
                    return SerialQueue.describe(e);
                }
            });

            sleep(listen);
            byte[] reply;
            synchronized (lock) {
                reply = received[0].toByteArray();
            }

            SerialQueue.sync(queue, () -> {
                port.close();
                return null;
            });
            // A write failure is reported as the attempt's error, and the bytes already received
            // are kept.
            return new Attempt(baud, unprompted, reply, wrote);
        } finally {
            queue.shutdown();
        }
    }

    /** The verdict, for the log. */
    public static String report(List<Attempt> attempts) {
        List<String> lines = new ArrayList<>();
        Attempt failed = attempts.stream().filter(a -> a.error() != null).findFirst().orElse(null);
        Attempt grbl = attempts.stream().filter(Attempt::heardGRBL).findFirst().orElse(null);
        // A port failure is reported before any GRBL verdict.
        if (failed != null) {
            lines.add("Couldn't use the port: " + failed.error());
        } else if (grbl != null) {
            if (grbl.heardGRBL09()) {
                lines.add("Answers like GRBL 0.9 at " + grbl.baud() +
                        " baud (Next Wave's Piranha does). In CNC Control, add it as a Next Wave Shark," +
                        " or pick that controller in Edit…");
            } else {
                lines.add("Answers like GRBL at " + grbl.baud() +
                        " baud, so CNC Control should be able to drive it.");
            }
        } else if (attempts.stream().anyMatch(a -> a.unprompted().length > 0 || a.reply().length > 0)) {
            lines.add("It talks, but not like GRBL: probably the maker's own protocol. A GRBL sender can't drive it as is.");
        } else {
            lines.add("Silent at " + attempts.stream().map(a -> String.valueOf(a.baud())).collect(Collectors.joining(", ")) +
                    " baud: it doesn't answer GRBL's status request, so it most likely needs the maker's own protocol.");
        }
        for (Attempt a : attempts) {
            // Silent speeds are left out of the detail lines; the verdict above already lists
            // them.
            if (a.unprompted().length == 0 && a.reply().length == 0) continue;
            lines.add(a.baud() + " baud — on opening: " +
                    (a.unprompted().length == 0 ? "nothing" : show(a.unprompted())) +
                    "; after \"?\": " +
                    (a.reply().length == 0 ? "nothing" : show(a.reply())));
        }
        return String.join("\n", lines);
    }

    /** Printable rendering of received bytes — terminators must be visible to read firmware. */
    private static String show(byte[] d) {
        StringBuilder text = new StringBuilder();
        // At most 160 bytes are rendered, and the full length is appended when more came.
        for (int i = 0; i < Math.min(160, d.length); i++) {
            int b = d[i] & 0xFF;
            if (b == '\n') text.append("\\n");
            else if (b == '\r') text.append("\\r");
            else if (b >= 32 && b < 127) text.append((char) b);
            else text.append(String.format(Locale.ROOT, "\\x%02x", b));
        }
        return "\"" + text + "\"" + (d.length > 160 ? " …(" + d.length + " bytes)" : "");
    }

    private static void sleep(double seconds) {
        try {
            // For example, 1.5 seconds sleeps 1500 ms. An interrupt ends the wait early and
            // restores the interrupt flag.
            Thread.sleep((long) (seconds * 1000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
