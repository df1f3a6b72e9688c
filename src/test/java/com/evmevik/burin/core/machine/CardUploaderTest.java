/*
 * Runs a job from a controller's memory card from start to end, against a local HTTP board and a
 * fake GRBL controller reached over TCP. The board and the fake controller share state: starting a
 * stored file sets the controller's sdFile and sdPercent, which then show in its status reports.
 * The test identifies the controller, builds an uploader for that firmware, uploads a program, and
 * checks the listed size and the read-back bytes. It then starts the file and reads the job's
 * progress from the status.
 */
package com.evmevik.burin.core.machine;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.jupiter.api.Assertions.*;

class CardUploaderTest {

    /**
     * Stand-in for the card side of a controller's web interface (ESP3D, as the app's FakeCardBoard
     * simulates it), for tests: {@code /command} answers [ESP200] and starts a stored file on
     * [ESP220], {@code POST /upload} stores the multipart file, {@code GET /upload} lists the card,
     * {@code /SD/name} reads a file back. A started file shows in the GRBL side's status reports.
     */
    private static final class CardBoard implements AutoCloseable {
        /**
         * Stored files, keyed by their bare name with any path stripped; the listing keeps upload
         * order.
         */
        final Map<String, byte[]> files = new LinkedHashMap<>();
        final HttpServer server;

        CardBoard(FakeGrbl grbl) throws IOException {
            // Port 0 lets the system choose a free loopback port, which base() reads back; 4 is
            // the connection backlog.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 4);
            server.createContext("/command", x -> {
                String cmd = query(x).getOrDefault("commandText", "");
                // Answers Busy while the controller has a card file running, which is how
                // presence() tells busy from present.
                if (cmd.equals("[ESP200]")) send(x, 200, grbl.sdFile != null ? "Busy" : "SD card detected");
                else if (cmd.startsWith("[ESP220]")) {
                    // The text after the 8-character "[ESP220]" is the file as sent, leading slash
                    // included; the lookup uses its bare name, but sdFile keeps the text as given.
                    String file = cmd.substring(8).strip();
                    // A file starts only when nothing is running and it was uploaded before; a run
                    // begins at 25 percent, the figure the progress check below relies on.
                    if (grbl.sdFile == null && files.containsKey(bare(file))) {
                        grbl.sdPercent = 25;
                        grbl.sdFile = file;
                    }
                    send(x, 200, "");
                } else send(x, 200, "");
            });
            server.createContext("/upload", x -> {
                if (x.getRequestMethod().equals("POST")) {
                    String type = x.getRequestHeaders().getFirst("Content-Type");
                    // The boundary is whatever follows "boundary=" (9 characters) in the
                    // Content-Type header.
                    store(x.getRequestBody().readAllBytes(), type.substring(type.indexOf("boundary=") + 9));
                }
                // POST and GET both answer with the listing, so an upload returns the card's
                // contents with the new file in them.
                send(x, 200, listing());
            });
            server.createContext("/SD/", x -> {
                // Any path under /SD/ is looked up by its last segment only.
                byte[] f = files.get(bare(x.getRequestURI().getPath()));
                if (f == null) send(x, 404, "Not found");
                else send(x, 200, f);
            });
            server.start();
        }

        String base() { return CardUploader.base("127.0.0.1", server.getAddress().getPort()); }

        private void store(byte[] body, String boundary) {
            // The file part is the one with a filename; its bytes run to the CRLF before the next boundary.
            String text = new String(body, StandardCharsets.ISO_8859_1);
            // ISO-8859-1 maps each byte to exactly one char, so the indexes found in the text are
            // also byte offsets into the body.
            int name = text.indexOf("filename=\"");
            String file = text.substring(name + 10, text.indexOf('"', name + 10));
            // The part's content starts after the blank line that ends its headers.
            int start = text.indexOf("\r\n\r\n", name) + 4;
            int end = text.indexOf("\r\n--" + boundary, start);
            files.put(bare(file), Arrays.copyOfRange(body, start, end));
        }

        private String listing() {
            List<String> entries = new ArrayList<>();
            // Sizes are listed as "N B" strings, the form that CardListing.sizeMatches compares
            // with the byte count; the totals are fixed figures.
            files.forEach((k, v) -> entries.add("{\"name\":\"" + k + "\",\"size\":\"" + v.length + " B\"}"));
            return "{\"files\":[" + String.join(",", entries) + "],\"path\":\"/\",\"total\":\"64.00 MB\","
                    + "\"used\":\"12.00 MB\",\"occupation\":\"19\",\"status\":\"Ok\"}";
        }

        /**
         * For example, "/jobs/a.nc" gives "a.nc"; a name with no slash is kept whole, since
         * lastIndexOf returns -1 and the substring starts at 0.
         */
        private static String bare(String name) { return name.substring(name.lastIndexOf('/') + 1); }

        private static Map<String, String> query(HttpExchange x) {
            Map<String, String> out = new LinkedHashMap<>();
            String q = x.getRequestURI().getRawQuery();
            // With no query the map is empty, so /command falls back to "" and answers with an
            // empty body.
            if (q == null) return out;
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                // Pairs with no "=" or an empty key are skipped; values are URL-decoded, keys are
                // not.
                if (eq > 0) out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            return out;
        }

        private static void send(HttpExchange x, int code, String text) throws IOException {
            send(x, code, text.getBytes(StandardCharsets.UTF_8));
        }

        private static void send(HttpExchange x, int code, byte[] body) throws IOException {
            // A length of -1 tells HttpServer that no body follows, whereas 0 would select chunked
            // encoding.
            x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            x.getResponseBody().write(body);
            x.close();
        }

        @Override
        public void close() { server.stop(0); }
    }

    @Test
    void runsAJobFromTheControllersCard() throws Exception {
        FakeGrbl grbl = new FakeGrbl();
        GrblConnection connection = new GrblConnection(0.02, 0.2, 0.3, 2, 5);
        Heard heard = Heard.on(connection);
        // The board and the TCP link server share one FakeGrbl, so a card run started over HTTP
        // shows in the status reports read over TCP.
        try (CardBoard board = new CardBoard(grbl); LinkServer grblPort = new LinkServer(grbl)) {
            connection.connect(new TcpLink("127.0.0.1", grblPort.port()), 115200, GrblFlavor.grbl11);
            // The uploader's dialect comes from the firmware, so identification has to finish
            // first.
            ControllerIdentity identity = heard.await(GrblConnection.Event.Identified.class).identity();

            List<String> lines = List.of("G21", "G90", "G0X10Y10", "G1Z-1F300", "G1X50F1200", "G0Z5");
            List<String> log = new ArrayList<>();
            CardUploader card = new CardUploader(board.base(), CardUploader.standard, log::add,
                    CardDialect.of(identity.firmware()));
            // Present rather than busy, since no card file is running yet.
            assertEquals(CardUploader.Presence.present, card.presence());

            String name = CardJob.fileName(LocalDateTime.now());
            byte[] data = CardJob.program(lines);
            AtomicLong sent = new AtomicLong();
            CardListing listing = card.upload(name, data, sent::set, new CardUploader.Cancel());
            // The listed size, read from its "N B" text, must match the number of bytes uploaded.
            assertEquals(Boolean.TRUE, CardListing.sizeMatches(listing.find(name).size(), data.length));
            assertArrayEquals(data, card.readBack(name));
            card.run(name);
            // Busy now, because starting the file set the controller's sdFile.
            assertEquals(CardUploader.Presence.busy, card.presence());

            // The run shows in the controller's status reports, and from them the progress.
            GrblStatus status = heard.await(GrblConnection.Event.Status.class, s -> s.status().sd != null).status();
            assertEquals(name, status.sd.fileName());
            double estimate = JobTimeEstimate.ofLines(lines, 3000).total();
            JobProgress progress = CardJob.progress(status.sd.percent(), estimate, 1.0, false);
            // The board's 25 percent comes out as a fraction of 0.25.
            assertEquals(0.25, progress.fraction(), 1e-9);
            assertTrue(log.stream().anyMatch(l -> l.contains("[ESP220]/" + name)), log.toString());
        } finally {
            // Runs in finally so the connection is closed even when an assertion fails; the board
            // and link server are closed by the try-with-resources before this.
            connection.disconnect();
        }
    }
}
