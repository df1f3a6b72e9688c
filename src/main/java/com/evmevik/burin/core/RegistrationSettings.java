package com.evmevik.burin.core;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Objects;
import java.util.UUID;

/**
 * Registration-pin settings.
 */
@JsonPropertyOrder(alphabetic = true)
public final class RegistrationSettings {
    /** The pin's diameter, mm — also the hole's. */
    public @JsonProperty("pinDiameter") double pinDiameter = 6.35;
    /** How far the pins sit in from the tile's edges, mm. */
    public @JsonProperty("inset") double inset = 12.7;
    /** How deep to drill the spoilboard holes, mm. */
    public @JsonProperty("holeDepth") double holeDepth = 10;
    /** Pins per seam; always 2 after sanitizing. */
    public @JsonProperty("pinsPerSeam") int pinsPerSeam = 2;
    /** The bit that cuts the pin holes. Null: auto — largest end mill that still fits in
     * the pin. */
    public @JsonProperty("pinBitID") UUID pinBitID;

    public RegistrationSettings() {}

    public RegistrationSettings(double pinDiameter, double inset, double holeDepth, int pinsPerSeam, UUID pinBitID) {
        this.pinDiameter = pinDiameter;
        this.inset = inset;
        this.holeDepth = holeDepth;
        this.pinsPerSeam = pinsPerSeam;
        this.pinBitID = pinBitID;
    }

    public RegistrationSettings(double pinDiameter, double inset) {
        this(pinDiameter, inset, 10, 2, null);
    }

    /** Defaults with an explicit inset; the other fields keep their defaults. */
    public static RegistrationSettings withInset(double inset) { return new RegistrationSettings(6.35, inset); }

    /**
     * Returns an unclamped copy; sanitized builds on this before clamping.
     */
    public RegistrationSettings copy() { return new RegistrationSettings(pinDiameter, inset, holeDepth, pinsPerSeam, pinBitID); }

    public static final double pinDiameterMin = 3.0;
    public static final double pinDiameterMax = 25.0;

    public static final double insetMin = 5.0;
    public static final double insetMax = 100.0;

    public static final double holeDepthMin = 2.0;
    public static final double holeDepthMax = 50.0;

    /** Clamped to the supported ranges, with pinsPerSeam forced to 2. */
    public RegistrationSettings sanitized() {
        var s = copy();
        // Each value is clamped into its min/max range.
        s.pinDiameter = Math.min(Math.max(pinDiameterMin, pinDiameter), pinDiameterMax);
        s.inset = Math.min(Math.max(insetMin, inset), insetMax);
        s.holeDepth = Math.min(Math.max(holeDepthMin, holeDepth), holeDepthMax);
        // Any stored value is replaced, since layout only places two pins per seam.
        s.pinsPerSeam = 2;
        return s;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RegistrationSettings r)) return false;
        // Double.compare treats NaN as equal to itself and 0.0 as unequal to −0.0, unlike ==.
        return Double.compare(pinDiameter, r.pinDiameter) == 0
                && Double.compare(inset, r.inset) == 0
                && Double.compare(holeDepth, r.holeDepth) == 0
                && pinsPerSeam == r.pinsPerSeam
                && Objects.equals(pinBitID, r.pinBitID);
    }

    @Override
    public int hashCode() { return Objects.hash(pinDiameter, inset, holeDepth, pinsPerSeam, pinBitID); }

    @Override
    public String toString() {
        return "RegistrationSettings(pinDiameter: " + pinDiameter + ", inset: " + inset
                + ", holeDepth: " + holeDepth + ", pinsPerSeam: " + pinsPerSeam
                + ", pinBitID: " + pinBitID + ")";
    }
}
