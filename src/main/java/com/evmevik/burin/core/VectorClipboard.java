package com.evmevik.burin.core;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.evmevik.burin.core.curves.Arc;
import com.evmevik.burin.core.curves.PathCurve;
import com.evmevik.burin.core.curves.PathSegment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

/**
 * The in-app pasteboard payload for vector copy / paste, tagged with a format version.
 */
public final class VectorClipboard {
    public static final int currentFormatVersion = 1;
    public static final String pasteboardType = "com.burin.vectors";

    @JsonProperty("formatVersion") public int formatVersion;
    @JsonProperty("paths") public List<VectorPath> paths;

    private VectorClipboard() {}

    public VectorClipboard(List<VectorPath> paths) {
        this.formatVersion = currentFormatVersion;
        this.paths = new ArrayList<>(paths.size());
        for (VectorPath p : paths) this.paths.add(p.copy());
    }

    /**
     * formatVersion is always written as currentFormatVersion. Decoding keeps whatever version the
     * data carries.
     */
    public byte[] encoded() { return BurinJson.encode(this); }

    public static VectorClipboard decode(byte[] data) { return BurinJson.decode(data, VectorClipboard.class); }

    /**
     * Paths ready to paste at {@code offset}: fresh identities (so a paste of a copy
     * never collides with the original) with group IDs remapped per paste, so one
     * pasted group stays one unit — and two pastes of the same copy never merge.
     */
    public List<VectorPath> pastedPaths(Vec2 offset) {
        Map<UUID, UUID> groupMap = new HashMap<>();
        Transform2D t = Transform2D.translation(offset.x(), offset.y());
        List<VectorPath> out = new ArrayList<>(paths.size());
        for (VectorPath p : paths) {
            VectorPath c = p.transformed(t);
            c.id = UUID.randomUUID();
            // A path without a group stays ungrouped. Group IDs map to new IDs shared only within
            // this paste.
            if (p.groupID != null) c.groupID = groupMap.computeIfAbsent(p.groupID, g -> UUID.randomUUID());
            out.add(c);
        }
        return out;
    }

    // ---- SVG ----

    /** Fixed four-decimal formatting for SVG coordinates. */
    private static String n(double v) { return CFormat.fixed(v, 4); }

    /** Pure-geometry SVG, y flipped into SVG space, paths stroked black with no fill. */
    public static String svg(List<VectorPath> paths) {
        Rect2 b = Rect2.empty;
        for (VectorPath p : paths) b = b.union(p.bounds());
        // An empty selection yields an empty string, not an empty SVG document.
        if (b.isEmpty()) return "";
        StringBuilder out = new StringBuilder();
        out.append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"").append(n(b.width())).append("mm\" height=\"")
           .append(n(b.height())).append("mm\" viewBox=\"0 0 ").append(n(b.width())).append(' ').append(n(b.height())).append("\">\n");
        Rect2 bb = b;
        // Coordinates are shifted so the bounds start at 0. y is measured down from maxY, which
        // flips the y-up design space into SVG's y-down space.
        Function<Vec2, String> xy = v ->
                n(v.x() - bb.minX()) + " " + n(bb.maxY() - v.y());
        for (VectorPath p : paths) {
            // Paths with fewer than two points cannot form a segment and are left out.
            if (p.points().size() < 2) continue;
            PathCurve c = p.outline();
            StringBuilder d = new StringBuilder("M").append(xy.apply(c.start));
            Vec2 from = c.start;
            List<PathSegment> segs = new ArrayList<>(c.segments);
            // Drop the closing line — Z draws it.
            if (p.closed() && !segs.isEmpty() && segs.get(segs.size() - 1) instanceof PathSegment.Line) {
                segs.remove(segs.size() - 1);
            }
            for (PathSegment s : segs) {
                if (s instanceof PathSegment.Line) {
                    d.append(" L").append(xy.apply(s.end()));
                } else if (s instanceof PathSegment.Arc sa) {
                    // The arc is rebuilt from the previous endpoint. When no arc results (Arc.from
                    // returns null), a straight line to the endpoint is drawn instead.
                    Arc a = Arc.from(from, sa.to(), sa.bulge());
                    if (a != null) {
                        // Sweep flag is inverted because SVG's y axis points down.
                        d.append(" A").append(n(a.radius())).append(' ').append(n(a.radius())).append(" 0 ")
                         .append(Math.abs(a.sweep()) > Math.PI ? 1 : 0).append(' ')
                         .append(sa.bulge() > 0 ? 0 : 1).append(' ').append(xy.apply(sa.to()));
                    } else {
                        d.append(" L").append(xy.apply(sa.to()));
                    }
                } else {
                    // Any segment that is neither a line nor an arc is assumed to be a cubic. A
                    // new segment type would fail this cast.
                    PathSegment.Cubic q = (PathSegment.Cubic) s;
                    d.append(" C").append(xy.apply(q.c1())).append(' ').append(xy.apply(q.c2()))
                     .append(' ').append(xy.apply(q.to()));
                }
                // Tracks the current point for the next arc reconstruction.
                from = s.end();
            }
            out.append("  <path d=\"").append(d).append(p.closed() ? " Z" : "")
               .append("\" fill=\"none\" stroke=\"black\" stroke-width=\"0.1\"/>\n");
        }
        return out.append("</svg>\n").toString();
    }

    @Override public boolean equals(Object o) {
        return o instanceof VectorClipboard && ((VectorClipboard) o).formatVersion == formatVersion
                && Objects.equals(((VectorClipboard) o).paths, paths);
    }
    @Override public int hashCode() { return Objects.hash(formatVersion, paths); }
}
