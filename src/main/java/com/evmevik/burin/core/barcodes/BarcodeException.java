/*
 * Checked exception whose message explains rejected barcode content.
 */
package com.evmevik.burin.core.barcodes;

public final class BarcodeException extends Exception {
    public BarcodeException(String message) { super(message); }
}
