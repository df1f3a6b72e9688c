/*
 * Four margin distances, with a shared instance whose sides are all zero.
 */
package com.evmevik.burin.core;

public record PanelMargins(double left, double top, double right, double bottom) {

    public static final PanelMargins zero = new PanelMargins(0, 0, 0, 0);
}
