package com.evmevik.burin.kit;

import com.evmevik.burin.core.Vec2;

import javafx.geometry.Point2D;

/**
 * A pointer event plus where in the drawing it landed, in all the spaces a tool
 * might need.
 *
 * @param world     actual world position
 * @param snapped   grid-snapped world position
 * @param view      view-pixel position
 * @param modifiers modifier keys held during the event
 * @param clickCount 1 for a single press, 2 for a double-click
 */
public record ToolEvent(
        Vec2 world, Vec2 snapped, Point2D view,
        KeyModifiers modifiers, int clickCount) {}
