/*
 * Adapts a JDK WebSocket to LiveEvents.LiveSocket by turning listener callbacks into a queue that
 * a reader drains with a timeout. open adds the request's headers and waits for the handshake. The
 * listener adds whole text messages to the inbox, and adds closes through end, which lets only the
 * first close in. receive polls that inbox and answers SILENT when the wait runs out. A refused
 * handshake still yields a socket, already ended and holding Closed(1006, "http_<status>"), so
 * callers meet it through receive like any other close. close records its own Closed before
 * sending the close frame, then aborts the connection.
 */
package com.evmevik.burin.core.catalog;

import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class JavaLiveSocket implements LiveEvents.LiveSocket {

    /**
     * Built on first use and shared by every socket, with a 30-second connect timeout.
     */
    private static final class Client {
        static final HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .build();
    }

    public static LiveEvents.LiveSocketOpener opener() {
        return JavaLiveSocket::open;
    }

    /**
     * Blocks up to 45 seconds for the handshake, and a TimeoutException or InterruptedException
     * from get reaches the caller. Other failures rethrow the underlying cause when it is an
     * Exception, and otherwise the ExecutionException itself.
     */
    static LiveEvents.LiveSocket open(LiveEvents.LiveRequest request) throws Exception {
        JavaLiveSocket s = new JavaLiveSocket();
        WebSocket.Builder b = Client.client.newWebSocketBuilder().connectTimeout(Duration.ofSeconds(30));
        for (var h : request.headers().entrySet()) {
            b.header(h.getKey(), h.getValue());
        }
        try {
            s.ws = b.buildAsync(request.url(), s.listener()).get(45, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // A refused handshake is delivered as a close rather than thrown.
            Throwable cause = e.getCause();
            if (cause instanceof WebSocketHandshakeException h) {
                // ws stays null on this path, so a later close only records the end and returns
                // early.
                s.ended = true;
                s.inbox.add(new LiveEvents.Closed(1006,
                        "http_" + h.getResponse().statusCode()));
                return s;
            }
            throw cause instanceof Exception x ? x : e;
        }
        return s;
    }

    /**
     * Listener callbacks on the client's threads fill this queue and receive drains it. It is
     * unbounded, so add never blocks.
     */
    private final LinkedBlockingQueue<LiveEvents.LiveSocketInput> inbox = new LinkedBlockingQueue<>();
    private volatile WebSocket ws;
    // Once one end has been delivered, nothing further is.
    private volatile boolean ended;

    private JavaLiveSocket() {}

    private WebSocket.Listener listener() {
        return new WebSocket.Listener() {
            // A message can arrive in pieces; only deliver it whole.
            private final StringBuilder partial = new StringBuilder();

            // Messages are requested one at a time: each callback asks for the next, and without
            // request(1) delivery would stop.
            @Override public void onOpen(WebSocket webSocket) { webSocket.request(1); }

            @Override public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                // Appending copies the characters, so returning null lets the client reuse data at
                // once. Fragments "ab" then "c" with last set reach the inbox as one Text "abc".
                partial.append(data);
                if (last) {
                    inbox.add(new LiveEvents.Text(partial.toString()));
                    partial.setLength(0);
                }
                webSocket.request(1);
                return null;
            }

            @Override public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
                // An empty or missing reason is stored as null.
                end(new LiveEvents.Closed(statusCode, reason == null || reason.isEmpty() ? null : reason));
                return null;
            }

            @Override public void onError(WebSocket webSocket, Throwable error) {
                // 1006: abnormal closure, no close frame was received.
                end(new LiveEvents.Closed(1006, null));
            }
        };
    }

    // The first end of the connection wins.
    private void end(LiveEvents.Closed closed) {
        // ended is set before the enqueue, so a later call on the same path returns without adding
        // a second Closed.
        if (ended) return;
        ended = true;
        inbox.add(closed);
    }

    /**
     * A negative wait counts as zero, and 0.25 waits 250 ms.
     */
    @Override public LiveEvents.LiveSocketInput receive(double seconds) {
        try {
            LiveEvents.LiveSocketInput in =
                    inbox.poll((long) (Math.max(0, seconds) * 1000), TimeUnit.MILLISECONDS);
            return in != null ? in : LiveEvents.LiveSocketInput.SILENT;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // This Closed is only returned: it is not queued and does not mark the socket as
            // ended.
            return new LiveEvents.Closed(1006, "interrupted");
        }
    }

    @Override public void close(int code) {
        // Record it here rather than trusting the socket to answer.
        end(new LiveEvents.Closed(code, null));
        // ws is null when the handshake was refused, so there is nothing to send a close on.
        WebSocket w = ws;
        if (w == null) return;
        try {
            // Release the connection once the close has been sent.
            w.sendClose(code, "").whenComplete((r, error) -> w.abort());
        } catch (RuntimeException ignored) {
            // If sendClose throws instead of returning a stage, the connection is aborted at once.
            w.abort();
        }
    }
}
