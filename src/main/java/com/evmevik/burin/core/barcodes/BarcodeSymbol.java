package com.evmevik.burin.core.barcodes;

import java.util.Arrays;

/**
 * A monochrome module matrix ready to cut: true = dark. QR is square; Code 128 / 39 are a
 * single row with one module per bar unit (the narrow bar is 1 module).
 */
public record BarcodeSymbol(int columns, int rows, boolean[] modules) {
    /**
     * Row-major lookup; no bounds check, so callers must keep x below columns and y below rows.
     */
    public boolean module(int x, int y) {
        return modules[y * columns + x];
    }

    public static BarcodeSymbol encode(BarcodeKind kind, String content, QRCode.ECC ecc)
            throws BarcodeException {
        switch (kind) {
            case qr -> {
                QRCode q = QRCode.encode(content, ecc);
                return new BarcodeSymbol(q.size, q.size, q.modules);
            }
            case code128 -> {
                boolean[] m = Code128.modules(content);
                return new BarcodeSymbol(m.length, 1, m);
            }
            // Every kind other than QR and Code 128 goes to Code 39.
            default -> {
                boolean[] m = Code39.modules(content);
                return new BarcodeSymbol(m.length, 1, m);
            }
        }
    }

    @Override public boolean equals(Object other) {
        if (!(other instanceof BarcodeSymbol s)) return false;
        // Compares the module array contents, since the record default would compare array
        // identity.
        return columns == s.columns && rows == s.rows && Arrays.equals(modules, s.modules);
    }

    @Override public int hashCode() {
        int result = columns;
        result = 31 * result + rows;
        result = 31 * result + Arrays.hashCode(modules);
        return result;
    }
}
