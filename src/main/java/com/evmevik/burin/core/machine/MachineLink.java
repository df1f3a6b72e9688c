package com.evmevik.burin.core.machine;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * The raw byte pipe to a machine: it opens, delivers received bytes and
 * writes bytes. Line framing, flow control and commands live in
 * {@link GrblConnection}.
 */
public interface MachineLink
{
	/**
	 * Opens the link at the baud rate, delivering received bytes to
	 * {@code onBytes} through {@code deliverOn}; {@code onDead} hears
	 * the link go down.
	 */
	void open(int baud, Executor deliverOn, Consumer<byte[]> onBytes, Consumer<String> onDead);
	/**
	 * Bytes go out as they are; framing and flow control belong to the caller.
	 */
	void write(byte[] bytes);
	void close();

	/**
	 * How many unacknowledged bytes the firmware can hold, where the link
	 * knows it; null when it doesn't.
	 */
	default Integer receiveBufferLimit() { return null; }
}
