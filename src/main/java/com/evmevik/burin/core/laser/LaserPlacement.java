package com.evmevik.burin.core.laser;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Vec2;

import java.util.Objects;

/** Where a laser job starts from and which point of its bounds is placed there. */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({"startFrom","anchor"})
public final class LaserPlacement {
    @JsonProperty("startFrom")
    public StartFrom startFrom;
    @JsonProperty("anchor")
    public Anchor anchor;

    // Defaults to the Job Setup origin with the bottom-left anchor.
    public LaserPlacement() { startFrom = StartFrom.jobOrigin; anchor = Anchor.bottomLeft; }

    public LaserPlacement(StartFrom startFrom, Anchor anchor) { this.startFrom = startFrom; this.anchor = anchor; }

    public enum StartFrom {
        jobOrigin, userOrigin, currentPosition;
        /**
         * The stored text is the constant's name; renaming a constant breaks saved placements.
         */
        public final String rawValue = name();

        public static StartFrom fromRawValue(String raw) {
            for (StartFrom s : values()) if (s.rawValue.equals(raw)) return s;
            return null;
        }

        public String label() {
            return switch (this) {
                case jobOrigin -> "Job Setup origin";
                case userOrigin -> "User origin";
                case currentPosition -> "Current position";
            };
        }
    }

    /** The nine anchor points of a bounding box, in rows from top to bottom. */
    public enum Anchor {
        /**
         * Declaration order matters: point() takes the column from ordinal % 3 and the row from
         * ordinal / 3.
         */
        topLeft, top, topRight, left, center, right, bottomLeft, bottom, bottomRight;
        public final String rawValue = name();

        public static Anchor fromRawValue(String raw) {
            for (Anchor a : values()) if (a.rawValue.equals(raw)) return a;
            return null;
        }

        /** The anchor's point on the bounds; the top row sits at maxY. */
        public Vec2 point(Rect2 r) {
            // Top is maxY, so Y counts upward. For example, right is ordinal 5, which is column 2
            // and row 1, so the point is (maxX, midY).
            double[] xs = {r.minX(), (r.minX() + r.maxX()) / 2, r.maxX()};
            double[] ys = {r.maxY(), (r.minY() + r.maxY()) / 2, r.minY()};
            return new Vec2(xs[ordinal() % 3], ys[ordinal() / 3]);
        }
    }

    public LaserPlacement copy() { return new LaserPlacement(startFrom, anchor); }

    /** How far to move the job, or null when starting from the current position and the head position is unknown. */
    public Vec2 shift(Rect2 bounds, Vec2 head) {
        return switch (startFrom) {
            // Jobs placed from the job origin are not moved.
            case jobOrigin -> Vec2.zero;
            case userOrigin -> {
                Vec2 p = anchor.point(bounds);
                // Moves the anchor point onto the origin.
                yield new Vec2(-p.x(), -p.y());
            }
            case currentPosition -> {
                if (head == null) yield null;
                Vec2 p = anchor.point(bounds);
                // Moves the anchor point onto the head.
                yield new Vec2(head.x() - p.x(), head.y() - p.y());
            }
        };
    }

    @Override public boolean equals(Object o) { return o instanceof LaserPlacement && ((LaserPlacement) o).startFrom == startFrom && ((LaserPlacement) o).anchor == anchor; }
    @Override public int hashCode() { return Objects.hash(startFrom, anchor); }
}
