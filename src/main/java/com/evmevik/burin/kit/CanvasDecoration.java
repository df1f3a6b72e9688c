package com.evmevik.burin.kit;

import javafx.scene.canvas.GraphicsContext;

/**
 * Extra visuals drawn on the 2D canvas.
 */
public interface CanvasDecoration {
    /**
     * Used as the registry key; a second decoration with the same id replaces the first.
     */
    String id();
    /** Draw with the canvas's view transform. */
    void draw(GraphicsContext ctx, CanvasContext canvas);
}
