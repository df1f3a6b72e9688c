package com.evmevik.burin.core;

import com.evmevik.burin.core.extensions.PostProcessorRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Decoding user-defined posts from stored entries and registering them into the registry. */
public final class CustomPosts {
    private CustomPosts() {}

    /** The custom posts found among the entries (malformed entries skipped), ordered by name. */
    public static List<CustomPost> decode(Map<String, String> extras) {
        var out = new ArrayList<CustomPost>();
        for (var e : extras.entrySet()) {
            if (!e.getKey().startsWith("post.")) continue;
            var p = CustomPost.from(e.getValue());
            if (p != null && ("post." + p.id).equals(e.getKey())) out.add(p);
        }
        // Sorted case-insensitively by name, with the id as the tie-break so equal names still
        // give a stable order.
        out.sort(java.util.Comparator.comparing((CustomPost p) -> p.name.toLowerCase(java.util.Locale.ROOT))
                .thenComparing(p -> p.id));
        return out;
    }

    /** Replaces the registry's user posts with `posts`, leaving the built-ins alone. */
    public static void install(List<CustomPost> posts, PostProcessorRegistry registry) {
        // Every user post is removed before any is registered, so a post missing from the list
        // disappears while the built-ins stay.
        for (var p : registry.all()) if (p.isUserPost()) registry.unregister(p.id);
        for (var c : posts) registry.register(PostProcessor.custom(c));
    }

    /** Reconcile the shared registry. */
    public static void install(List<CustomPost> posts) { install(posts, PostProcessorRegistry.shared); }
}
