package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.TextBlock;
import com.evmevik.burin.core.Vec2;

import java.util.UUID;

/**
 * Where new text goes: a point, optionally a curve to follow, and the text block being edited, if any.
 */
public record TextPlacement(Vec2 origin, UUID curveID, TextBlock editing) {
    public TextPlacement(Vec2 origin) {
        this(origin, null, null);
    }

    public TextPlacement(Vec2 origin, UUID curveID) {
        this(origin, curveID, null);
    }
}
