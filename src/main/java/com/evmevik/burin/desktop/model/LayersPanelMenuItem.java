/*
 * Describes one context-menu entry as an immutable record; factories build plain actions and
 * dividers, and the other methods return altered copies instead of changing the entry.
 */
package com.evmevik.burin.desktop.model;

import java.util.List;

/** An entry of the layers panel's context menu as data, with a runnable
 *  action. */
public record LayersPanelMenuItem(
        String id, String title, String help, boolean enabled,
        Boolean checked,
        List<LayersPanelMenuItem> children,
        boolean isDivider,
        Runnable action) {

    public static LayersPanelMenuItem action(String id, String title, String help, Runnable action) {
        // A null checked value means the entry has no check state at all, unlike false.
        return new LayersPanelMenuItem(id, title, help, true, null, List.of(), false, action);
    }
    public static LayersPanelMenuItem divider(String id) {
        // A divider gets an empty title and a no-op action, so running its action does nothing.
        return new LayersPanelMenuItem(id, "", "", true, null, List.of(), true, () -> {});
    }
    public LayersPanelMenuItem enabled(boolean on) {
        return new LayersPanelMenuItem(id, title, help, on, checked, children, isDivider, action);
    }
    public LayersPanelMenuItem checked(boolean on) {
        return new LayersPanelMenuItem(id, title, help, enabled, on, children, isDivider, action);
    }
    public LayersPanelMenuItem withChildren(List<LayersPanelMenuItem> items) {
        // List.copyOf snapshots the children and throws on a null list or a null element.
        return new LayersPanelMenuItem(id, title, help, enabled, checked, List.copyOf(items), isDivider, action);
    }
}
