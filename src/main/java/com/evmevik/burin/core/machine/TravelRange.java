/*
 * A low-to-high span on one axis; contains widens it by a slack, and past gives the distance
 * outside it, zero inside.
 */
package com.evmevik.burin.core.machine;

/** A travel span along one axis. */
public record TravelRange(double low, double high) {
    public String text() {
        return TravelCheckText.number(low) + "…" + TravelCheckText.number(high);
    }

    boolean contains(double v, double slack) {
        return v >= low - slack && v <= high + slack;
    }

    double past(double v) {
        return Math.max(0, Math.max(low - v, v - high));
    }
}
