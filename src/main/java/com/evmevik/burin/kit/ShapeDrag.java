package com.evmevik.burin.kit;

import com.evmevik.burin.core.Vec2;

/** The in-progress drag a shape tool draws a live preview from. */
public final class ShapeDrag {
    /**
     * Fields are mutable so mouseDragged can update current in place.
     */
    public Vec2 start;
    public Vec2 current;

    public ShapeDrag(Vec2 start, Vec2 current) {
        this.start = start;
        this.current = current;
    }
}
