package com.evmevik.burin.core.machine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * The console listener registry: a thread-safe id to callback map that snapshots before
 * calling, so a callback may add or remove listeners without invalidating the emit loop.
 */
final class ConsoleListeners {
    private final Map<UUID, Consumer<ConsoleEntry>> listeners = new LinkedHashMap<>();

    /** Register a callback; the token removes exactly this one. */
    synchronized ConsoleListenerToken add(Consumer<ConsoleEntry> f) {
        UUID id = UUID.randomUUID();
        listeners.put(id, f);
        return new ConsoleListenerToken(id);
    }

    /** Remove the identified callback. An unknown token is a harmless no-op. */
    synchronized void remove(ConsoleListenerToken token) {
        listeners.remove(token.id());
    }

    /** Deliver to a snapshot of the current callbacks (never while holding the lock). */
    void emit(ConsoleEntry e) {
        List<Consumer<ConsoleEntry>> fs;
        synchronized (this) {
            // The copy is taken under the lock and callbacks run after it is released, so a
            // callback that calls add or remove cannot deadlock or disturb the loop.
            fs = new ArrayList<>(listeners.values());
        }
        // Callbacks run on the thread that called emit, in registration order, because the map is
        // a LinkedHashMap.
        for (Consumer<ConsoleEntry> f : fs) f.accept(e);
    }
}
