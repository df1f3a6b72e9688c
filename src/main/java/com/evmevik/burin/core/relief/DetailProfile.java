package com.evmevik.burin.core.relief;

/// The height profile of a surface detail across its edge: how far a point at a given distance
/// from the detail's paths is raised (emboss) or sunk (engrave).
public final class DetailProfile {
    private DetailProfile() {}

    /// The detail's height offset at a point whose distance-field sample is `dist`.
    ///
    /// For closed paths `dist` is the signed distance, positive inside the outline; for open
    /// paths it is the distance from the line, and the mark is `lineWidth` wide around it.
    /// Inside the mark the offset is the full height, less near the edge when the wall is
    /// sloped: it ramps from zero at the edge to the full height `bevel()` inside. Emboss raises
    /// (positive), engrave sinks (negative), a detail that carves nothing gives zero.
    public static double offset(double dist, boolean open, SurfaceDetail detail) {
        // Samples at or below -1e8 carry no distance.
        if (!(dist > -1e8) || !detail.shapesSurface()) return 0;
        // For an open path the edge lies half the line width from the line, so halfLineWidth 1 and
        // dist -0.4 leave 0.6 inside.
        double inside = open ? detail.halfLineWidth() - Math.abs(dist) : dist;
        // Written as !(inside > 0) so a NaN also gives zero offset.
        if (!(inside > 0)) return 0;
        double bevel = detail.bevel();
        // A bevel of 0.5 with a point 0.25 inside the edge gives half the height. With no bevel
        // the wall is vertical.
        double share = bevel > 0 ? Math.min(1, inside / bevel) : 1;
        double h = detail.height * share;
        return detail.carve == SurfaceDetail.Carve.engrave ? -h : h;
    }
}
