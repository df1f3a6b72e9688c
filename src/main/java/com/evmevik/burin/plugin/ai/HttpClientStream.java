package com.evmevik.burin.plugin.ai;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Flow;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The {@link HTTP.StreamSend} that writes the HTTP, as chunks arrive: none of the
 * body is buffered, and nothing re-splits it into lines — what the parser above
 * gets is what the network delivered.
 */
final class HttpClientStream implements HTTP.StreamSend {

    // Marks the end of the reply in the queue, behind any chunks already delivered.
    private static final Object END = new Object();

    @Override
    public HTTP.StreamResponse open(HTTP.Request request)
            throws IOException, InterruptedException {
        QueueSubscriber subscriber = new QueueSubscriber();
        CompletableFuture<HttpResponse<Flow.Publisher<java.util.List<ByteBuffer>>>> future =
                HTTP.client().sendAsync(
                        HTTP.toHttpRequest(request), HttpResponse.BodyHandlers.ofPublisher());
        HttpResponse<Flow.Publisher<java.util.List<ByteBuffer>>> response;
        try {
            // This waits only until the status and headers arrive; the body comes through the
            // subscriber later.
            response = future.get();
        } catch (InterruptedException e) {
            // Give up on the request and on any body it would deliver.
            future.cancel(true);
            // The subscriber is canceled too, in case a subscription still reaches it after the
            // cancel.
            subscriber.cancel();
            throw e;
        } catch (java.util.concurrent.ExecutionException e) {
            Throwable c = e.getCause();
            // The cause is unwrapped so the caller sees the transport's own IOException, such as a
            // timeout, rather than an ExecutionException.
            if (c instanceof IOException io) throw io;
            if (c instanceof RuntimeException re) throw re;
            throw new IOException(c);
        }
        // The subscriber is attached only after the status is known; the client holds body bytes
        // until then.
        response.body().subscribe(subscriber);
        return new HTTP.StreamResponse(response.statusCode(), subscriber);
    }

    /**
     * Bridges the client's pushed chunks to the pull-shaped body: the chunks queue
     * behind a demand of one, so the bytes stay in the transport's hands until the
     * caller asks for them.
     */
    private static final class QueueSubscriber implements HTTP.StreamBody, Flow.Subscriber<java.util.List<ByteBuffer>> {

        private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();
        // A cancel that comes before the subscription is applied once it lands.
        private volatile Flow.Subscription subscription;
        private volatile boolean canceled;
        /**
         * This is only touched by the thread that pulls chunks, so it is not volatile.
         */
        private boolean ended;

        @Override
        public void onSubscribe(Flow.Subscription s) {
            subscription = s;
            // If a cancel came before the subscription, it is applied here instead of asking for
            // data.
            if (canceled) {
                s.cancel();
            } else {
                // Asking for one chunk at a time keeps at most one chunk queued ahead of the
                // reader.
                s.request(1);
            }
        }

        @Override
        public void onNext(java.util.List<ByteBuffer> buffers) {
            int n = 0;
            for (ByteBuffer b : buffers) n += b.remaining();
            // The chunk's buffers are copied into one array in order, consuming them.
            byte[] out = new byte[n];
            int at = 0;
            for (ByteBuffer b : buffers) {
                int r = b.remaining();
                b.get(out, at, r);
                at += r;
            }
            queue.add(out);
        }

        @Override
        public void onError(Throwable t) {
            queue.add(t);
        }

        @Override
        public void onComplete() {
            queue.add(END);
        }

        @Override
        public byte[] next() throws IOException, InterruptedException {
            // After the end or an error, every later call returns null without blocking.
            if (ended) return null;
            Object o;
            try {
                o = queue.take();
            } catch (InterruptedException e) {
                // Cancel the transfer so the abandoned reply is not left open.
                cancel();
                throw e;
            }
            if (o == END) {
                ended = true;
                return null;
            }
            if (o instanceof Throwable t) {
                ended = true;
                if (t instanceof IOException io) throw io;
                throw new IOException(t.getMessage(), t);
            }
            Flow.Subscription s = subscription;
            // The next chunk is requested only after this one is handed over, which keeps the
            // demand at one.
            if (s != null) s.request(1);
            return (byte[]) o;
        }

        void cancel() {
            canceled = true;
            Flow.Subscription s = subscription;
            if (s != null) s.cancel();
        }

        @Override
        public void close() {
            // Already past the end there is nothing to release.
            if (!ended) cancel();
        }
    }
}
