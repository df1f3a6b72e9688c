package com.evmevik.burin.kit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The plugin-registered {@link CanvasDecoration} collection. Registering a
 * decoration with an existing id replaces the earlier one.
 */
public final class CanvasDecorationRegistry {
    private final List<CanvasDecoration> all = new ArrayList<>();

    /**
     * A read-only view over the live list, so later registrations show up in it.
     */
    public List<CanvasDecoration> all() { return Collections.unmodifiableList(all); }

    public void register(CanvasDecoration decoration) {
        // Replacing in place keeps the decoration's original draw position.
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).id().equals(decoration.id())) { all.set(i, decoration); return; }
        }
        all.add(decoration);
    }

    /**
     * Removes every decoration with this id; an unknown id does nothing.
     */
    public void unregister(String id) { all.removeIf(d -> d.id().equals(id)); }
}
