package com.evmevik.burin.desktop.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** An in-process fake of the board's two endpoints (the SD card HTTP API and the
 *  GRBL TCP server), both listening on loopback. No socket timeouts are set.
 *  Every request is recorded in {@code log}; the card's contents sit in
 *  {@code files}; the failure switches are plain fields that can be flipped at
 *  any time. */
public final class FakeCardBoard {
    // The card's behaviour.
    public volatile boolean present = true;             // /command [ESP200] → "SD card detected"
    /**
     * Denominator of the listing's occupation percentage; zero or less reports 0 instead of
     * dividing.
     */
    public volatile long cardBytes = 64L << 20;         // card size — drives free-space math
    /**
     * Added to the stored files' sizes in the listing's used total.
     */
    public volatile long usedBytes = 12L << 20;         // pre-existing content besides stored files
    public volatile boolean failUploads = false;        // upload answers 500
    public volatile long uploadMillis = 0;              // sluggish card: each upload takes this long
    public volatile boolean corrupt = false;            // truncate stored uploads by one byte
    public volatile double percent = 44;                // canned percent for a board-triggered run
    /**
     * With runSeconds 10 and 5 s elapsed, runPercent gives 50 and running() still reports the
     * file.
     */
    public volatile double runSeconds = 0;              // >0: percent ticks 0→100 by wall clock, then idles

    // Recorded state.
    public final Map<String, byte[]> files = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Entries look like "GET /upload" with the target URL-decoded, or "^X" after abort.
     */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /**
     * Replaced as a whole by each parsed upload, with an unmodifiable copy.
     */
    public volatile List<String> lastUploadFields = List.of();

    /**
     * Always stored with a leading slash; null when no run is in progress.
     */
    private volatile String running;                    // stored file path of the run in progress
    /**
     * A System.nanoTime reading, so only differences from it are meaningful.
     */
    private volatile long runStarted;
    private volatile ServerSocket http;
    private final DemoMachine.TcpServer grbl;

    public FakeCardBoard(boolean router) {
        grbl = new DemoMachine.TcpServer(router, this);
    }

    public void start() throws IOException {
        // Port 0 lets the system pick a free port, with a backlog of 16, bound to loopback only.
        ServerSocket s = new ServerSocket(0, 16, InetAddress.getLoopbackAddress());
        http = s;
        Thread t = new Thread(() -> {
            // stop closes the socket, which makes accept throw, and the break ends this loop.
            while (!s.isClosed()) {
                try {
                    Socket c = s.accept();
                    // One thread per connection, so a sleeping upload does not hold up other
                    // requests.
                    Thread h = new Thread(() -> serve(c), "fake-card-http-client");
                    h.setDaemon(true);
                    h.start();
                } catch (IOException e) { break; }
            }
        }, "fake-card-http");
        t.setDaemon(true);
        t.start();
        grbl.start(0);
    }

    /**
     * Throws NullPointerException if start has not run yet.
     */
    public int httpPort() { return http.getLocalPort(); }
    public int grblPort() { return grbl.port(); }
    /**
     * A failed close is ignored, so grbl.stop still runs.
     */
    public void stop() { try { if (http != null) http.close(); } catch (IOException ignored) {} grbl.stop(); }

    /** The file a board-triggered run is walking, or null — self-clears once the
     *  run's time is up, like the real machine flipping back to Idle. */
    public String running() {
        String r = running;
        // Elapsed seconds come from nanoTime; with runSeconds at 0 a run never ends by itself and
        // needs finishRun or abort.
        if (r != null && runSeconds > 0 && (System.nanoTime() - runStarted) / 1e9 >= runSeconds) {
            running = null;
            return null;
        }
        return r;
    }

    double runPercent() {
        if (runSeconds <= 0) return percent;
        // Capped at 100 once the time is up, e.g. 25 s into a 20 s run still gives 100.
        return Math.min(100, (System.nanoTime() - runStarted) / 1e9 / runSeconds * 100);
    }

    /** Ends a board-triggered run by hand. */
    public void finishRun() { running = null; }

    void abort() { log.add("^X"); running = null; }
    /** Records a realtime command. */
    void realtime(String what) { log.add(what); }
    public void startRun(String file) {
        // Written before running, so a thread that sees the new file through the volatile read
        // also sees its start time.
        runStarted = System.nanoTime();
        // "job.nc" becomes "/job.nc"; a path already starting with a slash is kept as is.
        running = file.startsWith("/") ? file : "/" + file;
    }

    // ==== the HTTP side: one request per connection, Connection: close ====

    private void serve(Socket c) {
        // Closing the socket after a single reply matches the Connection: close header send
        // writes.
        try (c) {
            InputStream in = c.getInputStream();
            String requestLine = line(in);
            if (requestLine == null) return;
            Map<String, String> headers = new LinkedHashMap<>();
            String h;
            // Headers end at a blank line or at end of stream; names are lowercased so lookups
            // ignore case.
            while ((h = line(in)) != null && !h.isEmpty()) {
                int colon = h.indexOf(':');
                if (colon > 0) headers.put(h.substring(0, colon).strip().toLowerCase(Locale.ROOT),
                                           h.substring(colon + 1).strip());
            }
            String[] parts = requestLine.split(" ");
            String method = parts[0];
            String target = parts.length > 1 ? parts[1] : "/";
            // A missing Content-Length means no body; a non-numeric one throws and the connection
            // is dropped without a reply.
            int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
            byte[] body = in.readNBytes(length);
            // URLDecoder also turns '+' into a space, so the log can differ from the raw target.
            log.add(method + " " + URLDecoder.decode(target, StandardCharsets.UTF_8));
            // The delay comes before the reply and only applies to POST /upload.
            if ("POST".equals(method) && target.startsWith("/upload") && uploadMillis > 0) Thread.sleep(uploadMillis);
            reply(c.getOutputStream(), method, target, headers, body);
        } catch (IOException | RuntimeException e) {
            // Dropped or malformed requests are ignored.
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the thread then ends without replying.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Reads up to LF and drops every CR; ISO-8859-1 maps each byte to exactly one char.
     */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) >= 0) {
            if (ch == '\n') break;
            if (ch != '\r') b.write(ch);
        }
        // Null only at end of stream with nothing read, so a blank line still comes back as "".
        if (ch < 0 && b.size() == 0) return null;
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    private void reply(OutputStream out, String method, String target,
                       Map<String, String> headers, byte[] body) throws IOException {
        int q = target.indexOf('?');
        String path = q >= 0 ? target.substring(0, q) : target;
        Map<String, String> query = query(q >= 0 ? target.substring(q + 1) : "");
        if (method.equals("GET") && path.equals("/command")) {
            // commandText wins over plain; with neither present the command is "" and gets an
            // empty 200.
            String cmd = query.getOrDefault("commandText", query.getOrDefault("plain", ""));
            // A missing card is reported before a busy run.
            if (cmd.equals("[ESP200]")) send(out, 200, !present ? "No SD card"
                    : running() != null ? "Busy" : "SD card detected");
            else if (cmd.startsWith("[ESP220]")) {
                // Drops the 8-character "[ESP220]" prefix, e.g. "[ESP220] /job.nc" gives
                // "/job.nc".
                String file = cmd.substring(8).strip();
                // A run starts only when none is going and the basename is stored; the reply is
                // 200 either way.
                if (running() == null && files.containsKey(bare(file))) startRun(file);
                send(out, 200, "");
            } else send(out, 200, "");
        } else if (method.equals("GET") && path.equals("/upload")) {
            // A delete without a filename looks up the key "", which removes nothing unless that
            // key exists.
            if ("delete".equals(query.get("action"))) files.remove(bare(query.getOrDefault("filename", "")));
            send(out, 200, listing());
        } else if (method.equals("POST") && path.equals("/upload")) {
            // Checked before parsing, so a failing upload stores nothing and leaves
            // lastUploadFields untouched.
            if (failUploads) { send(out, 500, "Upload error"); return; }
            String type = headers.getOrDefault("content-type", "");
            int b = type.indexOf("boundary=");
            if (b < 0) { send(out, 400, "No boundary"); return; }
            // Skips the 9 characters of "boundary=" and keeps the rest of the header as the
            // boundary.
            upload(body, type.substring(b + 9));
            send(out, 200, listing());
        } else if (method.equals("GET") && path.startsWith("/SD/")) {
            // substring(3) keeps the slash: "/SD/a.nc" gives "/a.nc", and bare then gives "a.nc".
            byte[] f = files.get(bare(path.substring(3)));
            if (f == null) send(out, 404, "Not found"); else send(out, 200, f);
        } else send(out, 404, "Not found");
    }

    /**
     * "/dir/a.nc" gives "a.nc"; a name without a slash is returned unchanged.
     */
    private static String bare(String name) {
        int slash = name.lastIndexOf('/');
        return slash >= 0 ? name.substring(slash + 1) : name;
    }

    private static Map<String, String> query(String q) {
        Map<String, String> out = new LinkedHashMap<>();
        // Empty pairs from "&&" are skipped, a key with no '=' maps to "", and a later duplicate
        // overwrites an earlier one.
        for (String pair : q.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, StandardCharsets.UTF_8);
            out.put(k, eq >= 0 ? URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    /** Minimal multipart parsing: fields recorded as name=value, the attached file
     *  stored under its basename. */
    private void upload(byte[] body, String boundary) {
        byte[] marker = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<String> fields = new ArrayList<>();
        for (int at = indexOf(body, marker, 0); at >= 0;) {
            int start = at + marker.length;
            // Two dashes right after the marker make it the closing delimiter.
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closer
            // Assumes a CRLF follows each delimiter line.
            start += 2; // CRLF
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
            // If no next marker exists, the part is incomplete and parsing stops.
            int next = indexOf(body, marker, headEnd + 4);
            if (next < 0) break;
            // next - 2 removes the CRLF that comes before the next delimiter.
            byte[] value = Arrays.copyOfRange(body, headEnd + 4, next - 2); // strip trailing CRLF
            String name = attribute(head, "name");
            String filename = attribute(head, "filename");
            if (filename != null) {
                fields.add(name + "=" + filename);
                // Drops the last byte; an empty file is stored unchanged.
                byte[] stored = corrupt && value.length > 0 ? Arrays.copyOf(value, value.length - 1) : value;
                // Reusing a basename overwrites the earlier file, which keeps its original place
                // in the listing order.
                files.put(bare(filename), stored);
            } else {
                fields.add(name + "=" + new String(value, StandardCharsets.UTF_8));
            }
            at = next;
        }
        // Also set when parsing stops early, holding only the fields read so far.
        lastUploadFields = List.copyOf(fields);
    }

    private static String attribute(String head, String key) {
        String k = key + "=\"";
        // Requiring "; " before the key keeps "name" from matching inside "; filename=\"".
        int i = head.indexOf("; " + k);
        if (i < 0) return null;
        // Skips the "; " and the key with its opening quote; a missing closing quote gives null.
        int from = i + 2 + k.length(), to = head.indexOf('"', from);
        return to < 0 ? null : head.substring(from, to);
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        scan:
        for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue scan;
            return i;
        }
        return -1;
    }

    // ==== /upload GET: JSON file listing ====

    public String listing() {
        StringBuilder s = new StringBuilder("{\"files\":[");
        long used = usedBytes;
        boolean first = true;
        // Iterating a synchronizedMap requires holding its lock, or concurrent uploads could break
        // the loop.
        synchronized (files) {
            for (var e : files.entrySet()) {
                if (!first) s.append(',');
                first = false;
                s.append("{\"name\":\"").append(e.getKey()).append("\",\"shortname\":\"").append(e.getKey())
                 .append("\",\"size\":\"").append(formatBytes(e.getValue().length)).append("\",\"datetime\":\"\"}");
                used += e.getValue().length;
            }
        }
        s.append("],\"path\":\"/\",\"total\":\"").append(formatBytes(cardBytes))
         .append("\",\"used\":\"").append(formatBytes(used))
         .append("\",\"occupation\":\"").append(cardBytes > 0 ? (used * 100 / cardBytes) : 0)
         .append("\",\"mode\":\"direct\",\"status\":\"Ok\"}");
        return s.toString();
    }

    /** Binary units (1024), two decimals; plain bytes below 1 KB. */
    static String formatBytes(long bytes) {
        // 1023 gives "1023 B" and 1536 gives "1.50 KB"; Locale.ROOT keeps the decimal point a dot.
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.2f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024) return String.format(Locale.ROOT, "%.2f MB", bytes / 1024.0 / 1024);
        return String.format(Locale.ROOT, "%.2f GB", bytes / 1024.0 / 1024 / 1024);
    }

    private static void send(OutputStream out, int code, String text) throws IOException {
        send(out, code, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(OutputStream out, int code, byte[] body) throws IOException {
        // Any code other than 200 is labelled "Error", and the content type is always text/plain,
        // including for the JSON listing.
        String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Error")
            + "\r\nContent-Type: text/plain\r\nContent-Length: " + body.length
            + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
