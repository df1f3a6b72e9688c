package com.evmevik.burin.core;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Placement of a side-panel assistant panel: whether it is docked into the
 * sidebar, collapsed or shown, and — when floating — the corner it anchors to
 * together with its inset from that corner. Anchoring to a corner (rather than
 * a point) keeps the panel near the same edges on every window size.
 */
public final class FloatingPanelPlacement {
    public static final double defaultInset = 16;
    public static final double width = 260;

    /**
     * Which window corner the panel is anchored to, picking the sign of its
     * inset. A json-decoded corner should go through {@link #fromRawValue}.
     */
    public enum Corner {
        topLeft,
        topRight,
        bottomLeft,
        bottomRight;

        /** Whether the panel is inset from the right edge rather than the left. */
        boolean isRight() {
            return this == topRight || this == bottomRight;
        }

        /** Whether the panel is inset from the bottom edge rather than the top. */
        boolean isBottom() {
            return this == bottomLeft || this == bottomRight;
        }

        /** Resolves the stored corner name, or {@code null} if unknown. */
        public static Corner fromRawValue(String raw) {
            for (Corner c : values()) if (c.name().equals(raw)) return c;
            return null;
        }
    }

    @JsonProperty("docked") public boolean docked;
    @JsonProperty("collapsed") public boolean collapsed;
    @JsonProperty("shown") public boolean shown = true;
    @JsonProperty("corner") public Corner corner = Corner.bottomRight;
    @JsonProperty("dx") public double dx = defaultInset;
    @JsonProperty("dy") public double dy = defaultInset;

    public FloatingPanelPlacement() {}

    public FloatingPanelPlacement(boolean docked, boolean collapsed, boolean shown, Corner corner, double dx, double dy) {
        this.docked = docked;
        this.collapsed = collapsed;
        this.shown = shown;
        this.corner = corner;
        this.dx = dx;
        this.dy = dy;
    }

    @JsonCreator
    static FloatingPanelPlacement fromJson(
            @JsonProperty("docked") Boolean docked,
            @JsonProperty("collapsed") Boolean collapsed,
            @JsonProperty("shown") Boolean shown,
            @JsonProperty("corner") String corner,
            @JsonProperty("dx") Double dx,
            @JsonProperty("dy") Double dy) {
        // Unknown or missing corner names fall back to bottomRight instead of failing the decode.
        // Missing booleans default to false, except shown, which defaults to true. Missing insets
        // default to defaultInset.
        Corner c = (corner == null) ? null : Corner.fromRawValue(corner);
        return new FloatingPanelPlacement(
                docked != null && docked,
                collapsed != null && collapsed,
                shown == null || shown,
                c != null ? c : Corner.bottomRight,
                dx != null ? dx : defaultInset,
                dy != null ? dy : defaultInset);
    }

    public FloatingPanelPlacement copy() {
        return new FloatingPanelPlacement(docked, collapsed, shown, corner, dx, dy);
    }

    /**
     * The panel's top-left corner resolved against the canvas interior: the panel
     * is inset from its chosen corner, then clamped inside {@code margins}.
     */
    public Vec2 origin(Vec2 panel, Vec2 area, PanelMargins margins) {
        // A right or bottom corner measures the inset from the far edge, so the panel's own size
        // is subtracted. For example, area width 1000, right margin 0, dx 16 and panel width 260
        // give x = 724.
        double x = corner.isRight() ? area.x() - margins.right() - dx - panel.x() : margins.left() + dx;
        double y = corner.isBottom() ? area.y() - margins.bottom() - dy - panel.y() : margins.top() + dy;
        // This clamps x into the margins. The outer max keeps the upper bound at least
        // margins.left(), so a panel wider than the room pins to the left margin instead of
        // inverting the clamp.
        x = Math.min(Math.max(x, margins.left()), Math.max(margins.left(), area.x() - margins.right() - panel.x()));
        y = Math.min(Math.max(y, margins.top()), Math.max(margins.top(), area.y() - margins.bottom() - panel.y()));
        return new Vec2(x, y);
    }

    /** Resolves the panel origin with no reserved margins. */
    public Vec2 origin(Vec2 panel, Vec2 area) {
        return origin(panel, area, PanelMargins.zero);
    }

    /**
     * Re-anchors the placement to the corner nearest a dragged origin (clamped to
     * {@code margins}), recomputing the inset
     * from it.
     */
    public FloatingPanelPlacement moved(Vec2 origin, Vec2 panel, Vec2 area, PanelMargins margins) {
        double roomX = area.x() - margins.left() - margins.right();
        double roomY = area.y() - margins.top() - margins.bottom();
        double x = Math.min(Math.max(origin.x(), margins.left()), Math.max(margins.left(), area.x() - margins.right() - panel.x()));
        double y = Math.min(Math.max(origin.y(), margins.top()), Math.max(margins.top(), area.y() - margins.bottom() - panel.y()));
        // The panel's centre decides the side. It anchors right only when its midpoint lies past
        // half the room between the margins, and a tie goes left/top.
        boolean right = (x - margins.left()) + panel.x() / 2 > roomX / 2;
        boolean bottom = (y - margins.top()) + panel.y() / 2 > roomY / 2;

        // This works on a copy, so docked, collapsed and shown carry over and the receiver is
        // never mutated.
        FloatingPanelPlacement p = copy();
        p.corner = right ? (bottom ? Corner.bottomRight : Corner.topRight)
                : (bottom ? Corner.bottomLeft : Corner.topLeft);
        // The inset is measured from the chosen edge and floored at 0. Feeding the result back
        // through origin() therefore reproduces the clamped position.
        p.dx = Math.max(0, right ? area.x() - margins.right() - (x + panel.x()) : x - margins.left());
        p.dy = Math.max(0, bottom ? area.y() - margins.bottom() - (y + panel.y()) : y - margins.top());
        return p;
    }

    /** Re-anchors the placement with no reserved margins. */
    public FloatingPanelPlacement moved(Vec2 origin, Vec2 panel, Vec2 area) {
        return moved(origin, panel, area, PanelMargins.zero);
    }

    @Override
    public boolean equals(Object o) {
        // The comparison uses primitive ==, so NaN insets never compare equal, even on the same
        // instance.
        if (!(o instanceof FloatingPanelPlacement p)) return false;
        return docked == p.docked && collapsed == p.collapsed && shown == p.shown
                && corner == p.corner && dx == p.dx && dy == p.dy;
    }

    @Override
    public int hashCode() {
        // Adding 0d turns -0.0 into +0.0. Without it, the +0.0 and -0.0 insets that equals()
        // treats as equal would hash differently.
        return Objects.hash(docked, collapsed, shown, corner, dx + 0d, dy + 0d);
    }
}
