package com.evmevik.burin.core.machine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

/**
 * A controller's SD card, over its web interface: list, upload, read back,
 * delete and run. I/O goes through {@link Http}, so the protocol can be tested
 * without a board.
 */
public final class CardUploader {

    /**
     * Default HTTP port; base() leaves it out of the URL, so port 80 and no port give the same
     * base.
     */
    public static final int httpPort = 80;

    /** Asks the board about its SD card. */
    public static final String presenceCommand = "[ESP200]";

    /**
     * Lower-case markers looked for in the presence reply. Absence is checked
     * first, then presence, then busy.
     */
    public static final List<String> absentWords = List.of(
            "no sd", "not present", "no card", "not detected", "absent",
            "not inserted");

    /**
     * "detected" also matches "not detected", which is why the absence list is checked before this
     * one.
     */
    public static final List<String> presentWords = List.of(
            "sd card detected", "detected", "present", "sd card ok");

    public static final List<String> busyWords = List.of("busy");

    /**
     * The command text is appended URL-encoded, so spaces and brackets in it survive the query
     * string.
     */
    public static final String commandPath = "/command?commandText=";
    public static final String listPath = "/upload?path=/";
    public static final String uploadPath = "/upload";
    public static final String uploadFolder = "/";
    /**
     * The form field name the board expects for the file part; the brackets are part of the name.
     */
    public static final String fileField = "myfile[]";
    /** Appended to the file name to name the part that carries the file's size. */
    public static final String sizeFieldSuffix = "S";

    /** Sent to the board before a file is run. */
    public static final String primeCommand = "?";

    /**
     * Maximum size, 256 KiB (256 << 10 = 262,144 bytes).
     */
    public static final int readBackLimit = 256 << 10;

    /**
     * maxReply is 320 << 10 = 327,680 bytes; a reply body is cut near that size rather than read
     * whole.
     */
    public static final int connectTimeoutMs = 4_000,
            readTimeoutMs = 10_000,
            maxReply = 320 << 10;

    /** How long an upload may make no progress before it is given up. */
    public static final int uploadStallMs = 20_000;

    /** Read timeout for the board's reply once the upload body is out. */
    public static final int uploadReplyTimeoutMs = 60_000;

    /**
     * Five seconds.
     */
    public static final int startTimeoutMs = 5_000;

    /** The command that starts a file on the card. */
    public static String runCommand(String name) {
        // The name is appended raw; command() URL-encodes the whole command text, so it is not
        // encoded twice.
        return "[ESP220]/" + name;
    }

    public static String deletePath(String name) {
        // The file name is URL-encoded here because it goes into the query string as is.
        return uploadPath + "?path=" + uploadFolder + "&action=delete&filename=" + encode(name);
    }

    /**
     * The name is not encoded here, unlike in deletePath.
     */
    public static String readBackPath(String name) {
        return "/SD/" + name;
    }

    /** One reply: status code and raw body bytes. */
    public record Response(int code, byte[] body) {
        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** Cancellation for an upload in progress. */
    public static final class Cancel {

        /**
         * Volatile because cancel() is called from another thread than the one writing the upload.
         */
        private volatile boolean cancelled;
        private volatile Runnable onCancel;

        public boolean cancelled() {
            return cancelled;
        }

        /** Sets the flag and runs the registered action, if any. */
        public void cancel() {
            cancelled = true;
            // Read once into a local so a concurrent onCancel(null) cannot null it between the
            // check and the run.
            var r = onCancel;

            if (r != null)
                r.run();
        }

        /** Registers the action run on cancel; runs it at once if already cancelled. */
        public void onCancel(Runnable r) {
            // Registering after cancel() has already run would miss the action, so a late
            // registration runs it at once.
            onCancel = r;

            if (cancelled && r != null)
                r.run();
        }
    }

    /** Network access, replaceable in tests. */
    public interface Http {

        Response get(String url, int timeoutMs) throws IOException;

        Response post(
                String url,
                String contentType,
                byte[] head,
                byte[] body,
                byte[] tail,
                LongConsumer progress,
                Cancel cancel
        ) throws IOException;
    }

    /**
     * Built on HttpURLConnection; tests pass their own Http instead.
     */
    public static final Http standard = new StandardHttp();

    private final String base;
    private final Http http;

    /** Receives one line per request and reply; may be null. */
    private final Consumer<String> log;

    /** The card dialect for this connection. */
    private final CardDialect dialect;

    public CardUploader(String base, Http http, Consumer<String> log) {
        this(base, http, log, CardDialect.mks);
    }

    public CardUploader(
            String base,
            Http http,
            Consumer<String> log,
            CardDialect dialect
    ) {
        this.base = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        this.http = http;
        this.log = log;
        this.dialect = dialect != null ? dialect : CardDialect.mks;
    }

    public CardDialect dialect() {
        return dialect;
    }

    public static String base(String host, int port) {
        // A host holding a colon is taken as a bare IPv6 address and bracketed, as URLs require;
        // an already bracketed one is left alone.
        String h = host.contains(":") && !host.startsWith("[")
                ? "[" + host + "]"
                : host;
        return "http://" + h + (port == httpPort ? "" : ":" + port);
    }

    /** Whether the board holds a card. */
    public enum Presence {
        present,
        busy,
        absent,
        unknown
    }

    /**
     * Asks the board whether it holds a card. A failed request gives
     * {@link Presence#unknown}, which must not be read as absence.
     */
    public Presence presence() {
        try {
            // An HTTP status other than 200 is also an IOException here, so it gives unknown too.
            return parsePresence(command(presenceCommand));
        } catch (IOException silent) {
            return Presence.unknown;
        }
    }

    /**
     * Reads a presence reply. Absence markers win over presence markers,
     * because one reply can contain both; busy is checked last.
     */
    public static Presence parsePresence(String reply) {

        // A null reply has no markers, so it counts as unknown rather than absent.
        if (reply == null)
            return Presence.unknown;

        // Locale.ROOT keeps lower-casing the same on every system locale, so the markers still
        // match.
        var r = reply.toLowerCase(Locale.ROOT);

        for (var w : absentWords)
            if (r.contains(w))
                return Presence.absent;

        for (var w : presentWords)
            if (r.contains(w))
                return Presence.present;

        for (var w : busyWords)
            if (r.contains(w))
                return Presence.busy;

        return Presence.unknown;
    }

    /** Sends one console command through the web interface and returns the reply. */
    public String command(String text) throws IOException {
        var r = get(commandPath + encode(text), "GET /command " + text);
        return r.text();
    }

    public CardListing list() throws IOException {
        return CardListing.parse(get(listPath, "GET " + listPath).text());
    }

    /** Uploads one file in one multipart POST and returns the listing the board answers with. */
    public CardListing upload(
            String name,
            byte[] data,
            LongConsumer progress,
            Cancel cancel
    ) throws IOException {

        // A random hex suffix makes it unlikely that the boundary occurs inside the file's bytes.
        var boundary = "----MakivoCard" + Long.toHexString(Double.doubleToLongBits(Math.random())).toUpperCase(Locale.ROOT);
        var body = multipart(boundary, name, data.length);

        note("HTTP POST " + uploadPath + " " + name + " (" + JobTimeText.grouped(data.length) + " bytes)");

        Response r;

        try {
            r = http.post(
                    base + uploadPath,
                    body.contentType(),
                    body.head(),
                    data,
                    body.tail(),
                    progress,
                    cancel
            );
        } catch (CancellationException stopped) {
            // Cancellation is unchecked and is rethrown as is, so callers can tell it from a
            // failure.
            note("HTTP upload canceled");
            throw stopped;
        } catch (IOException failed) {
            note("HTTP upload failed: " + describe(failed));
            throw failed;
        }

        note("HTTP " + r.code() + ": " + oneLine(r.text()));

        // Any code but 200, 204 included, is an error.
        if (r.code() != 200)
            throw new HttpStatusError(r.code());

        return CardListing.parse(r.text());
    }

    /** Downloads a file from the card, so the caller can compare it with what was sent. */
    public byte[] readBack(String name) throws IOException {
        // The read path comes from the dialect, not from readBackPath.
        var path = dialect.readPath(name);
        note("HTTP GET " + path);

        Response r;

        try {
            // Uses the plain read timeout.
            r = http.get(base + path, readTimeoutMs);
        } catch (IOException failed) {
            note("HTTP failed: " + describe(failed));
            throw failed;
        }

        note("HTTP " + r.code() + ": " + JobTimeText.grouped(r.body().length) + " bytes");

        if (r.code() != 200)
            throw new HttpStatusError(r.code());

        return r.body();
    }

    /**
     * Primes the board, then starts the file and returns what the controller
     * answered. On a dialect that replies only when the file ends, a timeout
     * gives an empty reply instead of an error.
     */
    public String run(String name) throws IOException {
        // The prime command's reply is ignored, but a failure here stops the run before the file
        // is started.
        command(primeCommand);

        try {
            return command(runCommand(name));
        } catch (SocketTimeoutException silent) {
            if (!dialect.runReplyComesAtEnd())
                throw silent;

            note("Card: no reply to the run command yet (FluidNC answers when the file ends); the status shows whether it started");
            return "";
        }
    }

    public void delete(String name) throws IOException {
        get(deletePath(name), "GET " + deletePath(name));
    }

    private Response get(String path, String what) throws IOException {
        note("HTTP " + what);

        Response r;

        try {
            r = http.get(base + path, readTimeoutMs);
        } catch (IOException failed) {
            note("HTTP failed: " + describe(failed));
            throw failed;
        }

        note("HTTP " + r.code() + ": " + oneLine(r.text()));

        if (r.code() != 200)
            throw new HttpStatusError(r.code());

        return r;
    }

    private void note(String line) {
        if (log != null)
            log.accept(line);
    }

    static String oneLine(String text) {
        // Line breaks become spaces and runs of spaces collapse to one, so a reply fits on one log
        // line.
        var t = text.replace("\r", " ").replace("\n", " ").strip();

        while (t.contains("  "))
            t = t.replace("  ", " ");

        if (t.isEmpty())
            return "(empty)";

        // Cut to 160 characters, with an ellipsis marking the cut.
        return t.length() > 160 ? t.substring(0, 160) + "…" : t;
    }

    public static String encode(String s) {
        try {
            // Spaces become "+", as form encoding does.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException impossible) {
            // UTF-8 is always supported by the JVM.
            throw new IllegalStateException(impossible);
        }
    }

    /** A reply whose status was not 200; keeps the code so callers can say what it answered. */
    public static final class HttpStatusError extends IOException {

        public final int code;

        public HttpStatusError(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }

    /** A short phrase for what went wrong, naming the device by {@code noun} and {@code host}. */
    public static String describe(Exception e, String noun, String host) {

        // Checked first: SocketTimeoutException is an IOException, like the ones below.
        if (e instanceof SocketTimeoutException)
            return "it timed out";

        if (e instanceof HttpStatusError h)
            return "the " + noun + " answered " + h.code;

        if (e instanceof ConnectException
                || e instanceof UnknownHostException
                || e instanceof NoRouteToHostException)
            return "no answer from " + host;

        if (e instanceof CancellationException)
            return "canceled";

        // Any other failure, including a plain IOException, is reported as a dropped connection.
        return "the Wi-Fi connection dropped";
    }

    /** {@link #describe(Exception, String, String)} for the board. */
    public static String describe(Exception e) {
        return describe(e, "board", "the board");
    }

    /** The multipart parts around the file's bytes; {@link #length} is the full body size. */
    public record Multipart(String contentType, byte[] head, byte[] tail) {
        public long length(long fileBytes) {
            // Example: a 40-byte head, 1,000 file bytes and a 30-byte tail give 1,070.
            return head.length + fileBytes + tail.length;
        }
    }

    /** Builds the multipart head and tail: the folder, the file's size, then the file part. */
    public static Multipart multipart(String boundary, String name, long size) {
        var crlf = "\r\n";

        // Each part starts with "--" + boundary and CRLF; a blank line separates a part's headers
        // from its content.
        var head = "--" + boundary + crlf
                + "Content-Disposition: form-data; name=\"path\"" + crlf
                + crlf
                + uploadFolder + crlf
                + "--" + boundary + crlf
                + "Content-Disposition: form-data; name=\"/" + name + sizeFieldSuffix + "\"" + crlf
                + crlf
                + size + crlf
                + "--" + boundary + crlf
                + "Content-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + uploadFolder + name + "\"" + crlf
                + "Content-Type: application/octet-stream" + crlf
                + crlf;

        // The leading CRLF ends the file's bytes; "--" after the boundary closes the body.
        var tail = crlf + "--" + boundary + "--" + crlf;

        return new Multipart(
                "multipart/form-data; boundary=" + boundary,
                head.getBytes(StandardCharsets.US_ASCII),
                tail.getBytes(StandardCharsets.US_ASCII)
        );
    }

    private static final class StandardHttp implements Http {

        @Override
        public Response get(String url, int timeoutMs) throws IOException {
            var c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(connectTimeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setUseCaches(false);

            try {
                var code = c.getResponseCode();
                // Error statuses carry their body on the error stream; getInputStream would throw
                // for them.
                return new Response(code, read(code >= 400 ? c.getErrorStream() : c.getInputStream()));
            } finally {
                c.disconnect();
            }
        }

        @Override
        public Response post(
                String url,
                String contentType,
                byte[] head,
                byte[] body,
                byte[] tail,
                LongConsumer progress,
                Cancel cancel
        ) throws IOException {

            var c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(connectTimeoutMs);
            // This timeout bounds only reads; a stalled write is caught by the watchdog below.
            c.setReadTimeout(uploadReplyTimeoutMs);
            c.setUseCaches(false);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", contentType);
            // The total length is known, so the body is not chunked.
            c.setFixedLengthStreamingMode((long) head.length + body.length + tail.length);

            // Time of the last write; starts now so the stall clock counts from the connection.
            var last = new AtomicLong(System.nanoTime());
            var stalled = new AtomicBoolean(false);

            // Disconnects when no bytes have gone out for uploadStallMs.
            var watchdog = new Thread(() -> {
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        Thread.sleep(500);

                        // Checked every 500 ms, so a stall is noticed up to half a second after 20
                        // s have passed.
                        if (System.nanoTime() - last.get() > (long) uploadStallMs * 1_000_000) {
                            stalled.set(true);
                            // Disconnecting from another thread makes the blocked write fail with
                            // an IOException, caught below.
                            c.disconnect();
                            return;
                        }
                    }
                } catch (InterruptedException ignoring) {
                }
            }, "card-upload-watchdog");

            // A daemon thread cannot keep the JVM alive if it is never interrupted.
            watchdog.setDaemon(true);

            if (cancel != null)
                cancel.onCancel(c::disconnect);

            try {
                watchdog.start();

                try (OutputStream out = c.getOutputStream()) {
                    out.write(head);

                    // A 4 KiB chunk sets how often progress and cancellation are seen.
                    int chunk = 4096;

                    for (var i = 0; i < body.length; i += chunk) {
                        if (cancel != null && cancel.cancelled())
                            throw new CancellationException();

                        var n = Math.min(chunk, body.length - i);

                        out.write(body, i, n);

                        last.set(System.nanoTime());

                        if (progress != null)
                            progress.accept(i + n);
                    }

                    if (body.length == 0 && progress != null)
                        progress.accept(0);

                    out.write(tail);
                    out.flush();
                }

                // The body is out; the reply is bounded by the read timeout alone.
                watchdog.interrupt();

                var code = c.getResponseCode();
                return new Response(code, read(code >= 400 ? c.getErrorStream() : c.getInputStream()));
            } catch (IOException failed) {

                // A cancel shows up as an IOException from the disconnected connection; it is
                // rethrown as a cancellation.
                if (cancel != null && cancel.cancelled())
                    throw new CancellationException();

                // A disconnect by the watchdog is reported as a timeout, so describe() says it
                // timed out.
                if (stalled.get())
                    throw new SocketTimeoutException("no progress for " + (uploadStallMs / 1000) + " s");

                throw failed;
            } finally {
                watchdog.interrupt();

                if (cancel != null)
                    cancel.onCancel(null);

                c.disconnect();
            }
        }

        private static byte[] read(InputStream in) throws IOException {

            // getErrorStream can give null when there is no body; that becomes an empty body.
            if (in == null)
                return new byte[0];

            try (var s = in) {
                var body = new ByteArrayOutputStream();
                var buf = new byte[8192];
                int n;

                // The limit is checked before each write, so the body can go up to one buffer
                // (8,192 bytes) past maxReply.
                while ((n = s.read(buf)) >= 0 && body.size() < maxReply)
                    body.write(buf, 0, n);

                return body.toByteArray();
            }
        }
    }
}
