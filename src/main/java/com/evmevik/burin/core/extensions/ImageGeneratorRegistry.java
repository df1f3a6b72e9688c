package com.evmevik.burin.core.extensions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The set of registered {@link ImageGenerator backends}, looked up by id and listed in registration order.
 *
 * <p>The singleton {@link #shared} starts empty. Access is guarded by a lock so it is safe from any thread.
 */
public final class ImageGeneratorRegistry {
    public static final ImageGeneratorRegistry shared = new ImageGeneratorRegistry();

    private final Object lock = new Object();
    private final List<String> order = new ArrayList<>();
    private final Map<String, ImageGenerator> generators = new HashMap<>();

    /** Register a generator under its id, appended to the order; a repeated id replaces in place. */
    public void register(ImageGenerator generator) {
        synchronized (lock) {
            // Only a new id is appended, so re-registering keeps the original position while
            // swapping the generator.
            if (!generators.containsKey(generator.id())) order.add(generator.id());
            generators.put(generator.id(), generator);
        }
    }

    /** Remove a registered generator. */
    public void unregister(String id) {
        synchronized (lock) {
            generators.remove(id);
            // removeIf clears any matching entry; an unknown id is a no-op.
            order.removeIf(k -> k.equals(id));
        }
    }

    /** The generator registered for the given id, or {@code null} when none is. */
    public ImageGenerator generator(String id) {
        synchronized (lock) {
            return generators.get(id);
        }
    }

    /** All registered generators in registration order. */
    public List<ImageGenerator> all() {
        synchronized (lock) {
            // Returns a fresh list built under the lock, so callers can iterate it without holding
            // the lock.
            List<ImageGenerator> out = new ArrayList<>(order.size());
            for (String k : order) {
                ImageGenerator g = generators.get(k);
                if (g != null) out.add(g);
            }
            return out;
        }
    }
}
