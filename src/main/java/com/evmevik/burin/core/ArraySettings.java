package com.evmevik.burin.core;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.Objects;

/**
 * One array's settings, covering every layout kind. The enum fields ({@link #layout},
 * {@link #startCorner}) are stored in JSON by their raw values, falling back to a default
 * for an unknown value.
 */
public final class ArraySettings {

    /**
     * Stored in JSON by raw value through layoutJson/setLayoutJson.
     */
    @JsonIgnore public ArrayLayoutKind layout = ArrayLayoutKind.grid;
    @JsonProperty("rows") public int rows = 2;
    @JsonProperty("columns") public int columns = 3;
    @JsonProperty("gapX") public double gapX = 5.0;
    @JsonProperty("gapY") public double gapY = 5.0;
    /** true: gaps are already the centre-to-centre pitch; false: edge-to-edge. */
    @JsonProperty("centreSpacing") public boolean centreSpacing;
    @JsonIgnore public ArrayCorner startCorner = ArrayCorner.topLeft;
    @JsonProperty("count") public int count = 6;
    /** Distance from the ring's centre to the source centre. */
    @JsonProperty("radius") public double radius = 50.0;
    @JsonProperty("startAngle") public double startAngle;
    /** Copies rotate about the ring's centre; off = they only translate around it. */
    @JsonProperty("faceCentre") public boolean faceCentre;
    @JsonProperty("fillGap") public double fillGap = 5.0;
    /** Inset from the material's edge before packing. */
    @JsonProperty("margin") public double margin = 5.0;
    @JsonProperty("allowTurns") public boolean allowTurns = true;
    /** 0 = unlimited. */
    @JsonIgnore public int maxCopies;

    public ArraySettings() {}

    public ArraySettings(ArrayLayoutKind layout) {
        this.layout = layout;
    }

    @JsonGetter("layout")
    String layoutJson() {
        return layout.rawValue;
    }

    @JsonSetter("layout")
    void setLayoutJson(String s) {
        ArrayLayoutKind k = ArrayLayoutKind.fromRawValue(s);
        // An unknown or missing raw value falls back to grid.
        layout = k != null ? k : ArrayLayoutKind.grid;
    }

    @JsonGetter("startCorner")
    String startCornerJson() {
        return startCorner.rawValue;
    }

    @JsonSetter("startCorner")
    void setStartCornerJson(String s) {
        ArrayCorner c = ArrayCorner.fromRawValue(s);
        // An unknown or missing raw value falls back to topLeft.
        startCorner = c != null ? c : ArrayCorner.topLeft;
    }

    @JsonGetter("maxCopies")
    int maxCopiesJson() {
        return maxCopies;
    }

    @JsonSetter("maxCopies")
    void setMaxCopiesJson(int n) {
        maxCopies = Math.max(0, n);
    }

    // Grid with a gap, anchored to a corner:
    public ArraySettings grid(int rows, int columns, double gapX, double gapY, ArrayCorner corner) {
        this.layout = ArrayLayoutKind.grid;
        this.rows = rows;
        this.columns = columns;
        this.gapX = gapX;
        this.gapY = gapY;
        this.startCorner = corner;
        return this;
    }
    // Copies around a ring:
    public ArraySettings circle(int count, double radius, double startAngle, boolean faceCentre) {
        this.layout = ArrayLayoutKind.circle;
        this.count = count;
        this.radius = radius;
        this.startAngle = startAngle;
        this.faceCentre = faceCentre;
        return this;
    }
    // Pack copies into the material:
    public ArraySettings fill(double gap, double margin, boolean allowTurns, int maxCopies) {
        this.layout = ArrayLayoutKind.fill;
        this.fillGap = gap;
        this.margin = margin;
        this.allowTurns = allowTurns;
        this.maxCopies = maxCopies;
        return this;
    }

    /** A field-for-field copy. */
    public ArraySettings copy() {
        ArraySettings s = new ArraySettings();
        s.layout = this.layout;
        s.rows = this.rows;
        s.columns = this.columns;
        s.gapX = this.gapX;
        s.gapY = this.gapY;
        s.centreSpacing = this.centreSpacing;
        s.startCorner = this.startCorner;
        s.count = this.count;
        s.radius = this.radius;
        s.startAngle = this.startAngle;
        s.faceCentre = this.faceCentre;
        s.fillGap = this.fillGap;
        s.margin = this.margin;
        s.allowTurns = this.allowTurns;
        s.maxCopies = this.maxCopies;
        return s;
    }

    /**
     * The ring's centre: the point from which the source centre lies {@link #radius} away
     * at {@link #startAngle}.
     */
    public Vec2 circleCentre(Vec2 source) {
        // E.g. source (100, 0), radius 50, startAngle 0 puts the centre at (50, 0).
        return new Vec2(source.x() - radius * ArrayLayout.cosDeg(startAngle),
                        source.y() - radius * ArrayLayout.sinDeg(startAngle));
    }

    /**
     * Sets {@link #radius} and {@link #startAngle} so that {@link #circleCentre(Vec2)} of
     * {@code source} is {@code centre}. Leaves both unchanged when the two points coincide.
     */
    public void setCircleCentre(Vec2 centre, Vec2 source) {
        Vec2 d = source.minus(centre);
        double r = d.length();
        if (!(r > 1e-9)) {
            return;
        }
        this.radius = r;
        // Rounds the angle to six decimal places of degrees so stored values stay stable.
        this.startAngle = ArrayLayout.roundHalfAway(Math.atan2(d.y(), d.x()) * 180.0 / Math.PI * 1e6) / 1e6;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ArraySettings s)) {
            return false;
        }
        // Doubles compare with ==, so 0.0 equals -0.0 but NaN never equals itself.
        return this.layout == s.layout
                && this.rows == s.rows
                && this.columns == s.columns
                && this.gapX == s.gapX
                && this.gapY == s.gapY
                && this.centreSpacing == s.centreSpacing
                && this.startCorner == s.startCorner
                && this.count == s.count
                && this.radius == s.radius
                && this.startAngle == s.startAngle
                && this.faceCentre == s.faceCentre
                && this.fillGap == s.fillGap
                && this.margin == s.margin
                && this.allowTurns == s.allowTurns
                && this.maxCopies == s.maxCopies;
    }

    @Override
    public int hashCode() {
        // Adding 0.0 turns -0.0 into 0.0, so values equal under == also hash equally.
        return Objects.hash(layout, rows, columns, gapX + 0.0, gapY + 0.0, centreSpacing, startCorner,
                            count, radius + 0.0, startAngle + 0.0, faceCentre, fillGap + 0.0,
                            margin + 0.0, allowTurns, maxCopies);
    }

    @Override
    public String toString() {
        return "ArraySettings(" + layout + ")";
    }
}
