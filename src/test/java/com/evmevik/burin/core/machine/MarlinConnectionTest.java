/*
 * Runs MarlinConnection against a scripted board reached through LinkServer and TcpLink over
 * loopback, while Heard records the connection's events. The board collects bytes into lines and
 * checks the sequence and checksum of each numbered line. It keeps X and Y from axis words and
 * sends every reply through the executor it was opened with. The first test checks how a job is
 * numbered, reset and closed with M400, and how M114 becomes the work position. The second checks
 * that a stop sends M410 again on a new connection after the first one was dropped mid-stop.
 */
package com.evmevik.burin.core.machine;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

class MarlinConnectionTest {

    /**
     * Stand-in for a Marlin board (outside hardware), for tests: "start" on opening, M115 names the
     * firmware, M114 reports the position, and a numbered line is answered "ok" only when its number
     * follows the last one and its checksum is right, else Marlin asks for it again.
     */
    private static final class FakeMarlin implements MachineLink {
        /**
         * Bodies of numbered lines the board accepted, with the N prefix and checksum removed.
         * These lists are synchronized because the server's accept thread adds to them while the
         * test thread reads.
         */
        final List<String> jobLines = Collections.synchronizedList(new ArrayList<>());
        /**
         * Every line received, numbered or not, including M110, M400 and M410.
         */
        final List<String> lines = Collections.synchronizedList(new ArrayList<>());
        /**
         * A write may carry part of a line or several lines, so bytes gather here until a newline
         * arrives.
         */
        private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
        private Executor deliverOn;
        private Consumer<byte[]> onBytes;
        /**
         * Number of the last accepted line; N1 is expected after a reset to 0.
         */
        private int lastNumber = 0;
        /**
         * Last X and Y set by axis words; M114 reports them.
         */
        private double x, y;
        private static final Pattern NUMBERED = Pattern.compile("N(\\d+) (.*)\\*(\\d+)");
        private static final Pattern AXIS = Pattern.compile("([XY])(-?[0-9.]+)");

        @Override
        public void open(int baud, Executor deliverOn, Consumer<byte[]> onBytes, Consumer<String> onDead) {
            this.deliverOn = deliverOn;
            this.onBytes = onBytes;
            say("start");
        }

        @Override
        public synchronized void write(byte[] bytes) {
            for (byte b : bytes) {
                if (b != '\n') { rx.write(b); continue; }
                // strip also drops a trailing carriage return, so CRLF and LF endings give the
                // same line.
                String line = rx.toString(StandardCharsets.US_ASCII).strip();
                rx.reset();
                lines.add(line);
                say(answer(line));
            }
        }

        @Override
        public void close() { }

        private String answer(String line) {
            Matcher n = NUMBERED.matcher(line);
            if (n.matches()) {
                int number = Integer.parseInt(n.group(1));
                String body = "N" + number + " " + n.group(2);
                // The checksum covers "N<number> <body>". An out-of-order number or a bad checksum
                // gets a resend request for lastNumber + 1, and the line is kept out of jobLines;
                // for example, N5 arriving after N3 gets "Resend: 4".
                if (number != lastNumber + 1 || Marlin.checksum(body) != Integer.parseInt(n.group(3))) {
                    return "Error:checksum mismatch, Last Line: " + lastNumber + "\nResend: " + (lastNumber + 1) + "\nok";
                }
                lastNumber = number;
                // The body, not the numbered form, goes on to the command checks, so a numbered
                // M110 or M114 is handled as well.
                line = n.group(2);
                jobLines.add(line);
            }
            String u = line.toUpperCase(Locale.ROOT);
            // Any M110 resets the count, so after "M110 N0" the next line expected is N1.
            if (u.startsWith("M110")) { lastNumber = 0; return "ok"; }
            if (u.equals("M115")) return "FIRMWARE_NAME:Marlin 2.1.2.1 (Test) PROTOCOL_VERSION:1.0 MACHINE_TYPE:Test\nCap:EEPROM:1\nok";
            if (u.equals("M114")) return String.format(Locale.ROOT, "X:%.2f Y:%.2f Z:0.00 E:0.00 Count X:0 Y:0 Z:0\nok", x, y);
            // Each X or Y word in any other line is taken as an absolute position. After "G1 X20
            // F600" and "G1 Y15" the board holds (20, 15).
            Matcher m = AXIS.matcher(u);
            while (m.find()) {
                if (m.group(1).equals("X")) x = Double.parseDouble(m.group(2));
                else y = Double.parseDouble(m.group(2));
            }
            return "ok";
        }

        private void say(String text) {
            // Replies are queued on the executor rather than given inside write. A multi-line
            // reply goes out as one block with its inner newlines.
            byte[] data = (text + "\n").getBytes(StandardCharsets.US_ASCII);
            deliverOn.execute(() -> onBytes.accept(data));
        }
    }

    @Test
    void sendsItsProgramNumberedAndChecksummed() throws Exception {
        FakeMarlin board = new FakeMarlin();
        MarlinConnection connection = new MarlinConnection(0.05, 0.05, 0.02, 1, 2, 5, 0.05);
        Heard heard = Heard.on(connection);
        try (LinkServer server = new LinkServer(board)) {
            connection.connect(() -> new TcpLink("127.0.0.1", server.port()));
            List<String> job = List.of("G21", "G90", "G0 X10 Y5", "G1 X20 F600", "G1 Y15");
            // The job is started before identification is awaited; the checks below pass only if
            // all five lines still reach the board.
            connection.start(job, "square");
            assertEquals(ControllerFirmware.marlin, heard.await(GrblConnection.Event.Identified.class).identity().firmware());
            heard.await(GrblConnection.Event.JobFinished.class);
            // jobLines holds only accepted bodies, so equality means each line got through once,
            // in order.
            assertEquals(job, board.jobLines);
            // The numbering reset has to come before N1 reaches the board.
            assertTrue(board.lines.indexOf("M110 N0") < board.lines.indexOf(Marlin.numbered(1, "G21")));
            // The job counts as finished only once M400 says the moves are done.
            int last = board.lines.indexOf(Marlin.numbered(5, "G1 Y15"));
            assertTrue(board.lines.subList(last, board.lines.size()).contains("M400"));
            // Marlin's M114 answer is the work position.
            heard.await(GrblConnection.Event.Status.class, s -> s.status().workPosition != null
                    && s.status().workPosition.x() == 20 && s.status().workPosition.y() == 15);
        } finally {
            connection.disconnect();
        }
    }

    @Test
    void aStopCutShortByADisconnectLeavesTheNextSessionFreeToStop() throws Exception {
        FakeMarlin board = new FakeMarlin();
        // Built like the first test's connection except for the last argument, 5 instead of 0.05.
        MarlinConnection connection = new MarlinConnection(0.05, 0.05, 0.02, 1, 2, 5, 5);
        Heard heard = Heard.on(connection);
        try (LinkServer server = new LinkServer(board)) {
            connection.connect(() -> new TcpLink("127.0.0.1", server.port()));
            heard.await(GrblConnection.Event.Identified.class);
            connection.stop();
            Heard.until("the quick stop", () -> board.lines.contains("M410"));
            connection.disconnect();
            heard.await(GrblConnection.Event.Disconnected.class);
            // Cleared so the next Identified awaited belongs to the second session.
            heard.events.clear();

            connection.connect(() -> new TcpLink("127.0.0.1", server.port()));
            heard.await(GrblConnection.Event.Identified.class);
            connection.stop();
            // One board serves both connections, so its log keeps both sessions' lines. A count of
            // two means the second session sent its own M410.
            Heard.until("a second quick stop", () -> board.lines.stream().filter("M410"::equals).count() == 2);
        } finally {
            connection.disconnect();
        }
    }
}
