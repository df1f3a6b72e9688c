package com.evmevik.burin.kit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The design-tool collection, injectable so an app can register its own tools.
 * Listeners are notified whenever the collection changes.
 */
public final class DesignToolRegistry {
    private final List<DesignTool> tools = new ArrayList<>();
    private final List<Runnable> listeners = new ArrayList<>();

    /**
     * A read-only view in registration order, which replaced tools keep.
     */
    public List<DesignTool> tools() {
        return Collections.unmodifiableList(tools);
    }

    /** Register (or replace by id) a tool. */
    public void register(DesignTool tool) {
        int i = indexOf(tool.id());
        // A replaced tool keeps its slot, so the displayed tool order stays stable.
        if (i >= 0) tools.set(i, tool); else tools.add(tool);
        changed();
    }

    public void unregister(String id) {
        // Listeners fire only when something was actually removed.
        if (tools.removeIf(t -> t.id().equals(id))) changed();
    }

    /** Find a tool by id. */
    public DesignTool tool(String id) {
        int i = indexOf(id);
        // Returns null for an unknown id.
        return i < 0 ? null : tools.get(i);
    }

    /** Observer hook. */
    public void addListener(Runnable r) { listeners.add(r); }

    private int indexOf(String id) {
        for (int i = 0; i < tools.size(); i++) if (tools.get(i).id().equals(id)) return i;
        return -1;
    }

    /**
     * Iterates a copy so a listener may add listeners without breaking the loop.
     */
    private void changed() { for (var r : List.copyOf(listeners)) r.run(); }
}
