/*
 * Toolpath move kinds, serialized by Jackson as their ordinal; reordering constants changes stored
 * numbers, and unknown numbers decode to null.
 */
package com.evmevik.burin.core;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum MoveKind {
    rapid, plunge, feed;

    @JsonValue
    public int rawValue() { return ordinal(); }

    @JsonCreator
    public static MoveKind fromRawValue(int raw) {
        MoveKind[] v = values();
        return raw >= 0 && raw < v.length ? v[raw] : null;
    }
}
