package com.evmevik.burin.core.extensions;

import com.evmevik.burin.core.PostProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Thread-safe registry of {@link PostProcessor}s, in registration order. {@link #shared} is pre-seeded
 * with {@link PostProcessor#builtins}. */
public final class PostProcessorRegistry {
    public static final PostProcessorRegistry shared = new PostProcessorRegistry();

    private final Object lock = new Object();
    private final List<String> order = new ArrayList<>();
    private final Map<String, PostProcessor> posts = new HashMap<>();

    public PostProcessorRegistry(boolean registerBuiltins) {
        if (registerBuiltins) {
            for (PostProcessor p : PostProcessor.builtins) register(p);
        }
    }

    public PostProcessorRegistry() { this(true); }

    /** Add or replace a post processor by id. Replacement keeps the original position. */
    public void register(PostProcessor post) {
        synchronized (lock) {
            // Only new ids are appended, so a replacement keeps its first position and order holds
            // no duplicates.
            if (!posts.containsKey(post.id)) order.add(post.id);
            posts.put(post.id, post);
        }
    }

    public void unregister(String id) {
        synchronized (lock) {
            posts.remove(id);
            order.removeIf(k -> k.equals(id));
        }
    }

    public PostProcessor post(String id) {
        synchronized (lock) {
            return posts.get(id);
        }
    }

    /** All registered post processors in registration order. */
    public List<PostProcessor> all() {
        synchronized (lock) {
            var out = new ArrayList<PostProcessor>(order.size());
            for (String k : order) {
                var p = posts.get(k);
                if (p != null) out.add(p);
            }
            return out;
        }
    }
}
