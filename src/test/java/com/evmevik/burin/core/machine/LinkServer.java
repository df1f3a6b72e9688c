package com.evmevik.burin.core.machine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

/**
 * Stand-in for a controller's network port, for tests: puts a test controller (a {@link MachineLink}
 * written in the test) behind a TCP port on loopback, one client at a time.
 */
final class LinkServer implements AutoCloseable {
    private final ServerSocket listener;
    private final MachineLink controller;
    private final ExecutorService replies = SerialQueue.make("link-server");

    LinkServer(MachineLink controller) throws IOException {
        this.controller = controller;
        // Port 0 takes any free port, reachable only on loopback.
        listener = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "link-server-accept");
        t.setDaemon(true);
        t.start();
    }

    int port() { return listener.getLocalPort(); }

    private void serve() {
        while (!listener.isClosed()) {
            // The next accept waits until this client has gone, so only one is served at a time.
            try (Socket s = listener.accept()) {
                s.setTcpNoDelay(true);
                OutputStream out = s.getOutputStream();
                // Replies go through one serial queue, so they reach the socket in order; a failed
                // write is dropped.
                controller.open(115200, replies, data -> {
                    try { out.write(data); out.flush(); } catch (IOException ignored) { }
                }, reason -> { });
                InputStream in = s.getInputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) >= 0) controller.write(Arrays.copyOf(buf, n));
            } catch (IOException e) {
                // The client went, or the listener closed.
            } finally {
                // The controller is closed for each client and opened again for the next.
                controller.close();
            }
        }
    }

    @Override
    public void close() throws IOException {
        listener.close();
        // Replies still queued are dropped.
        replies.shutdownNow();
    }
}
