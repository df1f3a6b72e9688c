package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.FloatingPanelPlacement;

/** Strings and settings keys for collapsing the floating chat and layers panels. */
public final class FloatingPanelCollapse {
    private FloatingPanelCollapse() {}

    // Settings keys for each panel's collapsed flag.
    public static final String chatKey        = "floating.chat.collapsed";
    public static final String layersKey      = "floating.layers.collapsed";

    public static final String chatTitle         = "Chat";
    public static final String layersTitle       = "Layers";
    public static final String chatIdle         = "AI chat";
    public static final String chatThinking     = "Thinking\u2026";

    public static final String collapse         = "Collapse";
    public static final String expand         = "Expand";
    /** The status shown while collapsed. */
    public static String layersStatus(int count) { return count == 1 ? "1 layer" : count + " layers"; }
    public static String chatStatus(boolean running) { return running ? chatThinking : chatIdle; }

    /** The chevron's help text: the action it performs, and the panel's title. */
    public static String chevronHelp(String title, boolean collapsed) {
        return (collapsed ? expand : collapse) + " " + title;
    }

    // At a bottom corner the chevron's direction flips.
    public static String chevronSymbol(boolean collapsed, boolean pinnedToBottom) {
        // Expanded at the top the chevron points down, and at the bottom corners the direction
        // flips. For example, collapsed and pinned to the bottom gives "chevron.up".
        return collapsed == pinnedToBottom ? "chevron.up" : "chevron.down";
    }

    /** Whether the panel sits in a bottom corner. */
    public static boolean pinnedToBottom(FloatingPanelPlacement.Corner c) {
        return c == FloatingPanelPlacement.Corner.bottomLeft
            || c == FloatingPanelPlacement.Corner.bottomRight;
    }
}
