package com.evmevik.burin.core.extensions;

import com.evmevik.burin.core.PostProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The machine posts the app can write files for, kept in registration order. Seeded with every built-in and controller post; an
 * extension registers its own machine files here.
 */
public final class PostProcessorRegistry {
    /**
     * The process-wide instance, seeded with the built-ins and controller posts.
     */
    public static final PostProcessorRegistry shared = new PostProcessorRegistry();
    private final Object lock = new Object();
    private final List<String> order = new ArrayList<>();
    private final Map<String, PostProcessor> posts = new HashMap<>();

    public PostProcessorRegistry(boolean builtins) {
        if (builtins) {
            for (PostProcessor p : PostProcessor.builtins) register(p);
            for (PostProcessor p : PostProcessor.controllerPosts()) register(p);
        }
    }

    public PostProcessorRegistry() {
        this(true);
    }

    /** Add a post, or replace the one already registered under the same identifier. */
    public void register(PostProcessor post) {
        synchronized (lock) {
            // Only a new identifier is appended, so replacing a post keeps its original place in
            // the order.
            if (!posts.containsKey(post.id)) order.add(post.id);
            posts.put(post.id, post);
        }
    }

    /** Remove a post by identifier. */
    public void unregister(String id) {
        synchronized (lock) {
            posts.remove(id);
            // Removes every occurrence; an unknown identifier leaves both collections unchanged.
            order.removeIf(k -> k.equals(id));
        }
    }

    /** The post registered under an identifier, null when there is none. */
    public PostProcessor post(String id) {
        synchronized (lock) {
            return posts.get(id);
        }
    }

    /** Every registered post, first registered first. */
    public List<PostProcessor> all() {
        synchronized (lock) {
            // A fresh list built under the lock, so callers can iterate it while other threads
            // register or unregister.
            List<PostProcessor> out = new ArrayList<>(order.size());
            for (String k : order) {
                PostProcessor p = posts.get(k);
                // Skips any identifier left in the order without a post behind it.
                if (p != null) out.add(p);
            }
            return out;
        }
    }
}
