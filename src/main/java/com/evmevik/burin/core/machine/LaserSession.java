package com.evmevik.burin.core.machine;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * The surface a UI drives a connected laser through, independent of where
 * the machine physically is. The console, macros, and the stream controls
 * are all written against this.
 */
public interface LaserSession {
    /** The handler for {@link GrblConnection.Event}s from the connection. */
    Consumer<GrblConnection.Event> onEvent();

    void onEvent(Consumer<GrblConnection.Event> handler);

    /** Closes the connection. */
    void disconnect();

    /** Queues a command line. */
    void send(String line);

    /** Fires a real-time command. */
    void realtime(Grbl.Realtime realtime);

    /** Jogs by {@code (dx, dy, dz)} at {@code feed}. */
    void jog(double dx, double dy, double dz, double feed);

    /** The 2D shorthand (no Z). */
    default void jog(double dx, double dy, double feed) {
        jog(dx, dy, 0, feed);
    }

    /** Loads and starts streaming a g-code program. */
    void start(List<String> lines, String name);

    void pause();

    void resume();

    /** Stops the job. */
    void stop();

    /** Registers a console listener; by default nothing is registered and only a token is handed out. */
    default ConsoleListenerToken addConsoleListener(Consumer<ConsoleEntry> listener) {
        // The default stores nothing, so a caller such as MacroRunner never hears console entries
        // through it.
        return new ConsoleListenerToken(UUID.randomUUID());
    }

    /**
     * This does nothing by default, which matches the default add that registered nothing.
     */
    default void removeConsoleListener(ConsoleListenerToken token) { }
}
