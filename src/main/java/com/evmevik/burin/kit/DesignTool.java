package com.evmevik.burin.kit;

import com.evmevik.burin.core.Vec2;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.canvas.GraphicsContext;

/**
 * A canvas interaction tool (select, rectangle, polygon, …). Each instance is a
 * single tool object. Do pixel math via the {@link CanvasContext} the canvas
 * hands you.
 */
public interface DesignTool {

    /**
     * Must be unique, since the registry replaces any tool that shares an id.
     */
    String id();                 // stable id, e.g. "rectangle"
    String label();              // displayed name
    String symbol();             // icon name
    String hint();               // help text

    /** Contextual option UI for the app to place in a palette. */
    default Node optionsView() { return null; }

    // --- Lifecycle ---
    default void activate(CanvasContext canvas) {}
    /**
     * Paired with activate; a tool should drop gesture state here so none survives a tool switch.
     */
    default void deactivate(CanvasContext canvas) {}

    // --- Input (canvas.toWorld/snap to map pixels) ---
    default void mouseDown(ToolEvent e, CanvasContext canvas) {}
    /**
     * The event carries view coordinates; map them with canvas.toWorld and then canvas.snap before
     * building geometry.
     */
    default void mouseDragged(ToolEvent e, CanvasContext canvas) {}
    default void mouseUp(ToolEvent e, CanvasContext canvas) {}
    default void mouseMoved(ToolEvent e, CanvasContext canvas) {}

    /**
     * Key events. Return true when the key was consumed.
     */
    default boolean keyDown(ToolKey key, CanvasContext canvas) { return false; }

    /**
     * Draw tool-specific overlay (rubber band, ghost path, handles) by appending
     * shapes to the overlay {@link GraphicsContext}.
     */
    default void drawOverlay(GraphicsContext overlay, CanvasContext canvas) {}

    /** Context-menu items for a world point. */
    default List<ToolMenuItem> contextMenuItems(Vec2 world, CanvasContext canvas) { return List.of(); }
}
