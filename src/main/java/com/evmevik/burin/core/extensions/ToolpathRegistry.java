package com.evmevik.burin.core.extensions;

import com.evmevik.burin.core.BuiltinToolpaths;
import com.evmevik.burin.core.ToolpathKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Thread-safe registry of {@link ToolpathStrategy}s, in registration order. {@link #shared} is
 * pre-seeded with {@link BuiltinToolpaths#all}, so further strategies slot in with one
 * {@link #register(ToolpathStrategy)} call. */
public final class ToolpathRegistry {
    public static final ToolpathRegistry shared = new ToolpathRegistry();

    private final Object lock = new Object();
    private final List<ToolpathKind> order = new ArrayList<>();
    private final Map<ToolpathKind, ToolpathStrategy> strategies = new HashMap<>();

    public ToolpathRegistry(boolean registerBuiltins) {
        if (registerBuiltins) {
            for (ToolpathStrategy s : BuiltinToolpaths.all()) register(s);
        }
    }

    public ToolpathRegistry() { this(true); }

    /** Add or replace strategy by {@link ToolpathKind}. Replacement keeps the original position. */
    public void register(ToolpathStrategy strategy) {
        synchronized (lock) {
            // Replacing a strategy for a kind keeps the kind's first position.
            if (!strategies.containsKey(strategy.kind())) order.add(strategy.kind());
            strategies.put(strategy.kind(), strategy);
        }
    }

    public void unregister(ToolpathKind kind) {
        synchronized (lock) {
            strategies.remove(kind);
            // removeIf drops every entry for the kind, though register never adds duplicates.
            order.removeIf(k -> k.equals(kind));
        }
    }

    public ToolpathStrategy strategy(ToolpathKind kind) {
        synchronized (lock) {
            return strategies.get(kind);
        }
    }

    /**
     * Takes the lock through strategy(), so it is consistent with register and unregister.
     */
    public boolean contains(ToolpathKind kind) { return strategy(kind) != null; }

    /** All registered strategies in registration order. */
    public List<ToolpathStrategy> all() {
        synchronized (lock) {
            var out = new ArrayList<ToolpathStrategy>(order.size());
            for (ToolpathKind k : order) {
                var s = strategies.get(k);
                if (s != null) out.add(s);
            }
            return out;
        }
    }
}
