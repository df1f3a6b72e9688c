package com.evmevik.burin.core.extensions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The set of registered {@link ChatProvider providers}, looked up by id and listed in registration order.
 *
 * <p>The singleton {@link #shared} starts empty. Access is guarded by a lock so it is safe from any thread.
 */
public final class ChatProviderRegistry {
    public static final ChatProviderRegistry shared = new ChatProviderRegistry();

    private final Object lock = new Object();
    private final List<String> order = new ArrayList<>();
    private final Map<String, ChatProvider> providers = new HashMap<>();

    /** Register a provider under its id, appended to the order; a repeated id replaces in place. */
    public void register(ChatProvider provider) {
        synchronized (lock) {
            // Only a new id is appended, so re-registering keeps the provider's first position and
            // order never holds an id twice.
            if (!providers.containsKey(provider.id())) order.add(provider.id());
            providers.put(provider.id(), provider);
        }
    }

    /** Remove a registered provider. */
    public void unregister(String id) {
        synchronized (lock) {
            providers.remove(id);
            // An unknown id changes nothing in either collection.
            order.removeIf(k -> k.equals(id));
        }
    }

    /** The provider registered for the given id, or {@code null} when none is. */
    public ChatProvider provider(String id) {
        synchronized (lock) {
            return providers.get(id);
        }
    }

    /** All registered providers in registration order. */
    public List<ChatProvider> all() {
        synchronized (lock) {
            // A fresh list each call, so callers may keep or edit it without holding the lock.
            List<ChatProvider> out = new ArrayList<>(order.size());
            for (String k : order) {
                ChatProvider p = providers.get(k);
                if (p != null) out.add(p);
            }
            return out;
        }
    }
}
