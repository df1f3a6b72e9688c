package com.evmevik.burin.core.machine;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

/**
 * The controller's WebSocket ({@code ws(s)://host:port/websocket}): status updates come in as
 * JSON documents, single G-code lines go out as text. Java's {@link WebSocket} speaks the
 * protocol; every callback is handed to the connection's queue.
 */
public final class BuildboticsSocket {

    /**
     * One HTTP client is shared by every socket, so opening a socket costs no new client.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /** Each whole message the controller sends, as bytes. */
    public volatile Consumer<byte[]> onMessage;
    /** The socket closed or failed, with the reason when there is one; heard at most once. */
    public volatile Consumer<String> onClose;
    /** The socket is open. */
    public volatile Runnable onOpen;

    private final BuildboticsEndpoint endpoint;
    private final List<String[]> auth;
    private final ScheduledExecutorService queue;

    /** The open socket once it is there; every send is chained behind the one before. */
    private CompletableFuture<WebSocket> tail;
    /**
     * Written by the listener when the socket opens and read by cancel() without the lock, so it
     * is volatile.
     */
    private volatile WebSocket socket;
    /**
     * Read without the lock on listener threads and inside queued callbacks.
     */
    private volatile boolean cancelled = false;
    /**
     * Guarded by this. A failed send, onError and onClose can each report a close, but only the
     * first reaches onClose.
     */
    private boolean closeReported = false;
    /**
     * Guarded by this. These are pings still waiting for a pong; one pong answers every ping
     * waiting, however many were sent.
     */
    private final List<Consumer<Throwable>> pings = new ArrayList<>();
    /**
     * Holds the fragments of one message until its last part. Only the listener touches it, and it
     * asks for one message at a time, so the calls never overlap.
     */
    private final ByteArrayOutputStream partial = new ByteArrayOutputStream();

    public BuildboticsSocket(BuildboticsEndpoint endpoint, List<String[]> auth, ScheduledExecutorService queue) {
        this.endpoint = endpoint;
        this.auth = List.copyOf(auth);
        this.queue = queue;
    }

    /** Opens the socket; {@link #onOpen} or {@link #onClose} hears how it went. */
    public synchronized void start() {
        // A second start() does nothing, so the socket is opened at most once.
        if (tail != null) return;
        WebSocket.Builder b = CLIENT.newWebSocketBuilder();
        for (String[] h : auth) b.header(h[0], h[1]);
        CompletableFuture<WebSocket> opening;
        // URI.create and buildAsync can throw instead of returning a failed future. Either way the
        // failure reaches onClose like any other.
        try {
            opening = b.buildAsync(URI.create(endpoint.webSocketURL()), new Listener());
        } catch (RuntimeException e) {
            opening = CompletableFuture.failedFuture(e);
        }
        // Set before the opening completes, so sends made while connecting are chained behind the
        // opening.
        tail = opening;
        opening.whenComplete((ws, error) -> {
            if (error != null) closed(SerialQueue.describe(unwrap(error)));
        });
    }

    /** Closes the socket; nothing is heard from it after this. */
    public void cancel() {
        // Set before the abort, so listener callbacks that race the abort deliver nothing.
        cancelled = true;
        WebSocket ws = socket;
        if (ws != null) ws.abort();
        synchronized (this) {
            // If the socket is still opening, it is aborted as soon as it opens. A failed opening
            // skips this.
            if (tail != null) tail.thenAccept(WebSocket::abort);
            pings.clear();
        }
    }

    /** Sends one line as a text message, after anything sent before it. */
    public synchronized void send(String text) {
        if (tail == null || cancelled) return;
        // Java's WebSocket allows one outstanding send, so each send waits for the one before. The
        // send's future completes with the socket itself, so tail stays a future of the socket.
        tail = tail.thenCompose(ws -> ws.sendText(text, true));
        // A failed send also fails every later link in the chain. Each of those reports it, and
        // closed() keeps only the first.
        tail.whenComplete((ws, error) -> {
            if (error != null) closed(SerialQueue.describe(unwrap(error)));
        });
    }

    /** Sends a ping; {@code done} hears null when the pong comes back, or the failure. */
    public synchronized void ping(Consumer<Throwable> done) {
        if (tail == null || cancelled) return;
        // Added before the ping goes out, so a quick pong still finds it.
        pings.add(done);
        tail = tail.thenCompose(ws -> ws.sendPing(ByteBuffer.allocate(0)));
        tail.whenComplete((ws, error) -> {
            if (error == null) return;
            // Removed so that a later pong does not answer this failed ping a second time.
            synchronized (this) { pings.remove(done); }
            deliver(() -> done.accept(unwrap(error)));
        });
    }

    private static Throwable unwrap(Throwable e) {
        // Failures seen through a dependent stage arrive wrapped in CompletionException. The cause
        // carries the useful message.
        return e instanceof CompletionException && e.getCause() != null ? e.getCause() : e;
    }

    private void closed(String reason) {
        // Only the flag is set under the lock; the callback is queued outside it.
        synchronized (this) {
            if (closeReported) return;
            closeReported = true;
        }
        Consumer<String> c = onClose;
        if (c != null) deliver(() -> c.accept(reason));
    }

    /** Runs a callback on the connection's queue, unless the socket was cancelled. */
    private void deliver(Runnable r) {
        if (cancelled) return;
        try {
            // Checked again when the task runs, so a cancel after queuing still silences the
            // callback.
            queue.execute(() -> { if (!cancelled) r.run(); });
        } catch (RejectedExecutionException ignored) {
            // The queue no longer takes work.
        }
    }

    private final class Listener implements WebSocket.Listener {
        @Override
        public void onOpen(WebSocket ws) {
            // Stored before cancelled is read, while cancel() sets cancelled before reading the
            // socket. With both fields volatile, at least one side sees the other and aborts.
            socket = ws;
            if (cancelled) { ws.abort(); return; }
            // Messages come only as requested, one at a time. Each handler below asks for the next
            // one.
            ws.request(1);
            Runnable r = onOpen;
            if (r != null) deliver(r);
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            // Text is turned into UTF-8 bytes, so text and binary messages both reach onMessage as
            // bytes.
            piece(data.toString().getBytes(StandardCharsets.UTF_8), last);
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
            byte[] b = new byte[data.remaining()];
            data.get(b);
            piece(b, last);
            ws.request(1);
            return null;
        }

        private void piece(byte[] b, boolean last) {
            partial.write(b, 0, b.length);
            if (!last) return;
            // Copied and then cleared, so the next message starts empty.
            byte[] whole = partial.toByteArray();
            partial.reset();
            Consumer<byte[]> m = onMessage;
            if (m != null) deliver(() -> m.accept(whole));
        }

        @Override
        public CompletionStage<?> onPong(WebSocket ws, ByteBuffer message) {
            List<Consumer<Throwable>> answered;
            synchronized (BuildboticsSocket.this) {
                // The list is copied and cleared under the lock; the callbacks run outside it.
                answered = new ArrayList<>(pings);
                pings.clear();
            }
            for (Consumer<Throwable> p : answered) deliver(() -> p.accept(null));
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            // A blank close reason is reported as null.
            closed(reason != null && !reason.isBlank() ? reason : null);
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            closed(SerialQueue.describe(error));
        }
    }
}
