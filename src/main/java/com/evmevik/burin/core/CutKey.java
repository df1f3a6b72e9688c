package com.evmevik.burin.core;

/** A cut's place in the sequence: ordered by priority (lower first), then by layer. */
public record CutKey(int priority, int layer) implements Comparable<CutKey> {
    @Override
    public int compareTo(CutKey other) {
        // Integer.compare avoids the overflow that subtraction could cause.
        return priority != other.priority
            ? Integer.compare(priority, other.priority)
            : Integer.compare(layer, other.layer);
    }
}
