package com.evmevik.burin.desktop.platform;

import com.evmevik.burin.core.machine.SerialPort;
import com.evmevik.burin.core.machine.SerialPortError;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Implements the core module's {@link SerialPort} over jSerialComm.
 */
final class JSerialCommPort implements SerialPort {

    /** Win32 codes for "something else has the port open", which there arrive as a generic failure rather than EBUSY. */
    private static final int winAccessDenied = 5;
    private static final int winSharingViolation = 32;

    private final String path;
    private volatile com.fazecast.jSerialComm.SerialPort port;
    private Thread reader;
    private volatile boolean closing;

    private final AtomicBoolean closeReported = new AtomicBoolean();

    JSerialCommPort(String path) {
        this.path = path;
    }

    public String path() {
        return path;
    }

    public boolean isOpen() {
        var p = port;
        return p != null && p.isOpen();
    }

    /**
     * The errno a failed open reports. On Windows, "access denied" (5) and
     * "sharing violation" (32) are folded into EBUSY, since both usually mean
     * another program holds the port; other codes pass through unchanged.
     */
    static int errno(String osName, int lastErrorCode) {
        boolean win = osName.toLowerCase(Locale.ROOT).contains("win");

        if (win && (lastErrorCode == winAccessDenied || lastErrorCode == winSharingViolation)) {
            // 16 is EBUSY, the code open() maps to "Resource busy".
            return 16; // EBUSY
        }

        return lastErrorCode;
    }

    public void open(int baudRate, Executor queue, Consumer<byte[]> onData, Consumer<String> onClose) {
        Thread old = reader;

        if (closing && old != null && old != Thread.currentThread()) {
            try {
                old.join();
            } catch (InterruptedException cancelled) {
                Thread.currentThread().interrupt();
                throw SerialPortError.open(path, 4, "Interrupted system call");
            }
        }

        if (isOpen()) {
            return;
        }

        com.fazecast.jSerialComm.SerialPort p;

        try {
            p = com.fazecast.jSerialComm.SerialPort.getCommPort(path);
        } catch (RuntimeException unknown) {
            // An empty path is a legitimate input (a half-chosen field), and
            // jSerialComm rejects it by throwing rather than by returning a
            // failed port. ENOENT is the answer every caller already handles.
            throw SerialPortError.open(path, 2, "No such device");
        }

        // Set before opening so the port comes up with these settings; the return value is not
        // trusted until the port is open.
        p.setComPortParameters(baudRate, 8, 1, com.fazecast.jSerialComm.SerialPort.NO_PARITY);
        p.setFlowControl(com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_DISABLED);
        // A 100 ms read timeout lets the reader thread check closing at least that often.
        p.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);

        if (!p.openPort(0)) {
            int e = errno(System.getProperty("os.name", ""), p.getLastErrorCode());
            String reason = e == 16 ? "Resource busy" : null; // anything else classifies from the code
            throw SerialPortError.open(path, e, reason);
        }

        // The settings are applied again once the port is open, and checked this time.
        if (!p.setComPortParameters(baudRate, 8, 1, com.fazecast.jSerialComm.SerialPort.NO_PARITY)) {
            int e = p.getLastErrorCode();
            p.closePort();
            throw SerialPortError.configure(path, e, "the driver refused " + baudRate + " baud, 8N1");
        }

        // Drop anything buffered before the port was opened.
        p.flushIOBuffers();

        // Published only after configuration succeeds, so isOpen() never reports a half-configured
        // port.
        port = p;
        closing = false;
        // Reset for this session; a close reported by an earlier session must not block this one's
        // report.
        closeReported.set(false);

        reader = Thread.ofPlatform().daemon().name("serial " + path).start(() -> readLoop(p, queue, onData, onClose));
    }

    private void readLoop(com.fazecast.jSerialComm.SerialPort p, Executor queue, Consumer<byte[]> onData, Consumer<String> onClose) {
        byte[] buffer = new byte[4096];
        String reason = null;

        while (!closing) {
            int n = p.readBytes(buffer, buffer.length);

            if (n > 0) {
                // Copied because buffer is reused by the next read while the chunk waits on queue.
                byte[] chunk = Arrays.copyOf(buffer, n);
                queue.execute(() -> onData.accept(chunk));
                continue;
            }

            // Semi-blocking reads return empty every 100 ms by design, so an empty read is not the end.
            // A failed read (negative count) or a port that has closed is.
            if (n >= 0 && p.isOpen()) {
                continue;
            }

            if (!closing) {
                reason = "The machine was disconnected.";
            }

            break;
        }

        p.closePort();

        // Cleared only if no newer open has replaced this port meanwhile.
        if (port == p) {
            port = null;
        }

        // A close asked for through close() reports null, not "disconnected".
        final String why = closing ? null : reason;

        // The close is reported only once.
        if (closeReported.compareAndSet(false, true)) {
            queue.execute(() -> onClose.accept(why));
        }
    }

    public void write(byte[] data) {
        var p = port;

        // Checked up front so a write after close() fails at once instead of waiting on a dying
        // port.
        if (closing || p == null || !p.isOpen()) {
            throw SerialPortError.closed();
        }

        // A write may take only part of the buffer; the rest is sent from where it stopped.
        int offset = 0;
        int waited = 0;

        while (offset < data.length) {
            // Arguments are length then offset: with 10 bytes and 4 written, the next call sends 6
            // from offset 4.
            int n = p.writeBytes(data, data.length - offset, offset);

            if (n > 0) {
                offset += n;
                continue;
            }

            // 0 and not -1: nothing failed, the buffer has no room yet. Wait for it
            // a millisecond at a time, up to about 2 seconds.
            if (n == 0 && waited < 2000) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException cancelled) {
                    Thread.currentThread().interrupt();
                    throw SerialPortError.write(4, "Interrupted system call");
                }

                waited += 1;
                continue;
            }

            throw SerialPortError.write(p.getLastErrorCode(), null);
        }
    }

    public void close() {
        // The port is not closed here; the reader thread owns closing it, which avoids closing
        // under a read in progress.
        closing = true;

        // The reader notices within one read timeout, closes the port itself, and
        // reports the close without a reason; open() waits for it before opening again.
    }
}
