package com.evmevik.burin.core;

// Insets of the usable area for floating panels.
public record PanelMargins(double left, double top, double right, double bottom) {
    public static final PanelMargins zero = new PanelMargins(0, 0, 0, 0);
    public static final double besideGap = 12;

    /// Widens this margin on the panel's side when a panel in the same corner,
    /// placed at `other` and sized `otherSize`, overlaps this panel at
    /// `placement` with size `panelSize`. The widening covers the other
    /// panel's extent plus `gap`, less 16. Otherwise returns this unchanged.
    public PanelMargins clear(FloatingPanelPlacement other, Vec2 otherSize, FloatingPanelPlacement placement,
            Vec2 panelSize, double gap) {
        // Panels in different corners never overlap in layout, so only the same corner counts.
        if (other.corner != placement.corner) return this;
        // Strict comparisons mean panels that only touch at an edge do not overlap.
        final var overX = placement.dx < other.dx + otherSize.x() && other.dx < placement.dx + panelSize.x();
        final var overY = placement.dy < other.dy + otherSize.y() && other.dy < placement.dy + panelSize.y();
        if (!overX || !overY) return this;
        // The allowance is the other panel's far edge plus the gap, less 16, never negative: dx
        // 10, width 200, gap 12 widens by 206.
        final var allowance = Math.max(0, other.dx + otherSize.x() + gap - 16d);
        final var onRight = placement.corner == FloatingPanelPlacement.Corner.topRight
                || placement.corner == FloatingPanelPlacement.Corner.bottomRight;
        return onRight ? new PanelMargins(left, top, right + allowance, bottom)
                : new PanelMargins(left + allowance, top, right, bottom);
    }

    public PanelMargins clear(FloatingPanelPlacement other, Vec2 otherSize, FloatingPanelPlacement placement,
            Vec2 panelSize) { return clear(other, otherSize, placement, panelSize, besideGap); }
}
