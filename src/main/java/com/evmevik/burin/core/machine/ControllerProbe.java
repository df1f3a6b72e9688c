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
 * Asks a port what it says: opens it at each speed in turn, listens for what arrives unprompted,
 * then sends GRBL's status request and listens for the answer.
 * Diagnosis only: report() writes up what was heard.
 */
public final class ControllerProbe {

    private ControllerProbe() {}

    /** What one open exchanged at one speed: what arrived unprompted, and what "?" answered. */
    public record Attempt(int baud, byte[] unprompted, byte[] reply, String error) {
    /**
     * Whether anything heard reads like GRBL: the word itself, or a status report.
     */
    public boolean heardGRBL() {
        // NUL bytes are dropped before matching so line noise padding does not break up words like
        // "Grbl".
        String text = withoutNUL(unprompted) + withoutNUL(reply);
        // Either spelling of the word, or any angle-bracket text holding "|", MPos or WPos,
        // counts; this check is looser than the identifier's own status check.
        return text.contains("Grbl") || text.contains("grbl")
                || (text.contains("<") && text.contains(">")
                && (text.contains("|") || text.contains("MPos") || text.contains("WPos")));
    }

    /**
     * Whether the answer to "?" looks like a GRBL 0.9 status report: a machine position
     * without "|" separators.
     */
    public boolean heardGRBL09() {
        String text = withoutNUL(reply);
        // Only the reply to "?" is looked at, never what arrived on opening.
        return text.contains("<") && !text.contains("|") && text.contains("MPos");
    }

    /**
     * The identity the heard lines settle, through the same identification a connection uses;
     * null when none does.
     */
    public ControllerIdentity identity() {
        String text = withoutNUL(unprompted) + withoutNUL(reply);
        // A fresh default identifier (GRBL 1.1, no model) is used, so the probe's verdict never
        // depends on the user's configured flavor or pick.
        ControllerIdentifier id = new ControllerIdentifier();
        ControllerIdentity found = null;
        // Splitting on CR or LF alone leaves empty pieces between CRLF pairs; those are skipped.
        for (String line : text.split("[\\r\\n]")) {
            if (line.isEmpty()) continue;
            ControllerIdentity f = id.hear(line);
            // The last line that settles something wins.
            if (f != null) found = f;
        }
        return found;
    }

    /** Decodes the bytes as UTF-8 with NUL bytes dropped. */
    private static String withoutNUL(byte[] d) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(d.length);
        for (byte b : d) {
            if (b != 0) out.write(b);
        }
        // Malformed UTF-8 sequences are replaced by the standard decoder rather than failing.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}

    /** The baud rates tried, in order. */
    public static final List<Integer> speeds =
            List.of(115200, 250000, 57600, 38400, 19200, 9600);

    /**
     * Tries each speed on a daemon thread, stopping at the first that hears GRBL or fails, and
     * hands the attempts to completion on that thread.
     */
    public static void run(String path, List<Integer> speeds, double listen,
                           Consumer<List<Attempt>> completion) {
        Thread t = new Thread(() -> {
            List<Attempt> attempts = new ArrayList<>();
            for (int baud : speeds) {
                Attempt a = attempt(path, baud, listen);
                attempts.add(a);
                // A failure stops the run too, since a port that cannot open at one speed will not
                // at the next.
                if (a.heardGRBL() || a.error() != null) break;
            }
            // The completion runs on the probe thread, not the caller's; being a daemon, it never
            // keeps the process alive.
            completion.accept(attempts);
        }, "com.burin.probe");
        t.setDaemon(true);
        t.start();
    }

    public static void run(String path, Consumer<List<Attempt>> completion) {
        run(path, speeds, 1.5, completion);
    }

    static Attempt attempt(String path, int baud, double listen) {
        ExecutorService queue = SerialQueue.make("com.burin.probe");
        try {
            // Guards the received bytes between the port's callback and this thread
            Object lock = new Object();
            // The buffer sits in a one-slot array so the callback and this thread share one holder
            // while it is swapped for a new buffer.
            ByteArrayOutputStream[] received = { new ByteArrayOutputStream() };
            SerialPort port;
            try {
                port = SerialPort.of(path);
                SerialQueue.sync(queue, () -> {
                    port.open(baud, queue, d -> {
                        synchronized (lock) { received[0].write(d, 0, d.length); }
                    }, r -> { });
                    return null;
                });
            } catch (RuntimeException e) {
                // Opening failures give empty byte arrays rather than null, so the report and
                // checks can read their lengths.
                return new Attempt(baud, new byte[0], new byte[0], SerialQueue.describe(e));
            }
            // First listen for what arrives unprompted on opening
            sleep(listen);
            byte[] unprompted;
            // Taking and swapping under the lock splits bytes exactly between the unprompted and
            // reply parts.
            synchronized (lock) { unprompted = received[0].toByteArray(); received[0] = new ByteArrayOutputStream(); }
            // Then send the status request and listen for its answer
            String wrote = SerialQueue.sync(queue, () -> {
                // A write failure is returned as text and becomes the attempt's error, stopping
                // the run like an open failure.
                try { port.write(new byte[] { Grbl.Realtime.status.toByte() }); return null; }
                catch (RuntimeException e) { return SerialQueue.describe(e); }
            });
            sleep(listen);
            byte[] reply;
            synchronized (lock) { reply = received[0].toByteArray(); }
            SerialQueue.sync(queue, () -> { port.close(); return null; });
            return new Attempt(baud, unprompted, reply,
                    wrote);
        } finally {
            // The queue is shut down on every path, including the early return when opening fails.
            queue.shutdown();
        }
    }

    /** The report: a verdict line, then what arrived and what answered at each speed. */
    public static String report(List<Attempt> attempts) {
        List<String> lines = new ArrayList<>();
        // A port error outranks anything heard in the verdict.
        Attempt failed = attempts.stream().filter(a -> a.error() != null).findFirst().orElse(null);
        Attempt grbl = attempts.stream().filter(Attempt::heardGRBL).findFirst().orElse(null);
        if (failed != null) {
            lines.add("Couldn't use the port: " + failed.error());
        } else if (grbl != null) {
            ControllerIdentity id = grbl.identity();
            // An identified controller, unless all it says is legacy GRBL
            if (id != null && (id.firmware() != ControllerFirmware.grbl || !id.isLegacy())) {
                String pick = id.firmware() == ControllerFirmware.grbl ? ""
                        : " (in Edit… › Controller, leave it on Automatic or pick "
                          + id.firmware().label() + ")";
                lines.add("It says it runs " + id.name() + " at " + grbl.baud()
                        + " baud, so CNC Control and Laser Control can drive it" + pick + ".");
            } else if (grbl.heardGRBL09()) {
                lines.add("Answers like GRBL 0.9 at " + grbl.baud() + " baud (Next Wave's Piranha does). "
                        + "In CNC Control, add it as a Next Wave Shark, or pick that controller in Edit…");
            } else {
                lines.add("Answers like GRBL at " + grbl.baud() + " baud, so CNC Control "
                        + "should be able to drive it.");
            }
        } else if (attempts.stream()
                .anyMatch(a -> a.unprompted().length > 0 || a.reply().length > 0)) {
            lines.add("It talks, but not like GRBL: probably the maker's own protocol. A GRBL "
                    + "sender can't drive it as is.");
        } else {
            lines.add("Silent at "
                    + attempts.stream().map(a -> String.valueOf(a.baud()))
                            .collect(Collectors.joining(", "))
                    + " baud: it doesn't answer GRBL's status request, so it most likely needs "
                    + "the maker's own protocol.");
        }
        for (Attempt a : attempts) {
            // Silent speeds are left out of the detail lines; the verdict already names them.
            if (a.unprompted().length == 0 && a.reply().length == 0) continue;
            lines.add(a.baud() + " baud — on opening: "
                    + (a.unprompted().length == 0 ? "nothing" : show(a.unprompted()))
                    + "; after \"?\": "
                    + (a.reply().length == 0 ? "nothing" : show(a.reply())));
        }
        return String.join("\n", lines);
    }

    private static String show(byte[] d) {
        StringBuilder text = new StringBuilder();
        // At most 160 bytes are shown; longer data notes its full byte count after the shown part.
        for (int i = 0; i < Math.min(160, d.length); i++) {
            int b = d[i] & 0xff;
            if (b == '\n') text.append("\\n");
            else if (b == '\r') text.append("\\r");
            else if (b >= 32 && b < 127) text.append((char) b);
            else text.append(String.format(Locale.ROOT, "\\x%02x", b));
        }
        return "\"" + text + "\"" + (d.length > 160 ? " …(" + d.length + " bytes)" : "");
    }

    private static void sleep(double seconds) {
        // Example: 1.5 seconds becomes 1500 milliseconds. An interrupt ends the wait early and the
        // interrupt flag is set again.
        try { Thread.sleep((long) (seconds * 1000)); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
}
