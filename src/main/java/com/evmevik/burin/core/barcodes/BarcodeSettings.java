/*
 * Holds one barcode's mutable inputs, serialized by Jackson, with defaults that describe a QR
 * code. copy duplicates all eight fields, and equals and hashCode compare them by value.
 */
package com.evmevik.burin.core.barcodes;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * The user-facing inputs for one barcode, serialized with Jackson.
 */
public final class BarcodeSettings {
    @JsonProperty("kind")
    public BarcodeKind kind = BarcodeKind.qr;

    @JsonProperty("content")
    public String content = "";

    /**
     * Only the QR encoding path passes this on, so linear kinds ignore it.
     */
    @JsonProperty("ecc")
    public QRCode.ECC ecc = QRCode.ECC.medium;

    /** QR: the width of one module. Linear: the narrow-bar width. */
    @JsonProperty("moduleSize")
    public double moduleSize = 0.5;

    /** Linear only: bar height. */
    @JsonProperty("barHeight")
    public double barHeight = 15.0;

    /**
     * When false, sizing uses zero quiet modules. For example, a 21-column QR at 0.5 is 21 × 0.5 =
     * 10.5 wide instead of (21 + 8) × 0.5 = 14.5.
     */
    @JsonProperty("quietZone")
    public boolean quietZone = true;

    /** Show the human-readable text line. */
    @JsonProperty("humanReadable")
    public boolean humanReadable = true;

    /** Reverse the symbol: dark and light modules swap, the quiet zone included. */
    @JsonProperty("invert")
    public boolean invert = false;

    /**
     * Leaves every field at its default, so a field absent from the JSON keeps its default value.
     */
    public BarcodeSettings() {}

    public BarcodeSettings(BarcodeKind kind, String content, QRCode.ECC ecc, double moduleSize,
                           double barHeight, boolean quietZone, boolean humanReadable, boolean invert) {
        this.kind = kind;
        this.content = content;
        this.ecc = ecc;
        this.moduleSize = moduleSize;
        this.barHeight = barHeight;
        this.quietZone = quietZone;
        this.humanReadable = humanReadable;
        this.invert = invert;
    }

    public BarcodeSettings copy() {
        return new BarcodeSettings(kind, content, ecc, moduleSize, barHeight, quietZone, humanReadable, invert);
    }

    @Override public boolean equals(Object other) {
        if (!(other instanceof BarcodeSettings s)) return false;
        return kind == s.kind
                && Objects.equals(content, s.content)
                && ecc == s.ecc
                && moduleSize == s.moduleSize
                && barHeight == s.barHeight
                && quietZone == s.quietZone
                && humanReadable == s.humanReadable
                && invert == s.invert;
    }

    @Override public int hashCode() {
        // Adding 0.0 turns -0.0 into 0.0. That way values that compare equal under == in equals
        // also hash the same.
        return Objects.hash(kind, content, ecc, moduleSize + 0.0, barHeight + 0.0, quietZone, humanReadable, invert);
    }
}
