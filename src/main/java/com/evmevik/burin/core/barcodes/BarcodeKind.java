/*
 * Lists the three supported symbologies. Each has a raw value equal to its constant name, a
 * display label, a linear flag and a quiet-zone width.
 */
package com.evmevik.burin.core.barcodes;

public enum BarcodeKind {
    qr, code128, code39;

    public final String rawValue = name();

    public String id() { return rawValue; }

    /**
     * Matching is exact and case-sensitive, and an unknown string gives null rather than an
     * exception.
     */
    public static BarcodeKind fromRawValue(String raw) {
        for (BarcodeKind k : values()) if (k.rawValue.equals(raw)) return k;
        return null;
    }

    public String label() {
        return switch (this) {
            case qr -> "QR Code";
            case code128 -> "Code 128";
            case code39 -> "Code 39";
        };
    }

    public boolean isLinear() { return this != qr; }

    /** Quiet-zone width in modules: 4 for QR, 10 for linear. */
    public int quietModules() { return this == BarcodeKind.qr ? 4 : 10; }
}
