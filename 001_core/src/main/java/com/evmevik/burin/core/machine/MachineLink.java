package com.evmevik.burin.core.machine;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * A byte pipe to a machine, such as a serial port or a network socket.
 */
public interface MachineLink {
    /**
     * Opens the transport. Bytes arrive on {@code executor}, failures on
     * {@code onError}.
     */
    void open(int baud, Executor executor, Consumer<byte[]> onBytes, Consumer<String> onError);

    /** Queues bytes for transmission. */
    void write(byte[] data);

    void close();
}
