package com.evmevik.burin.kit;

import com.evmevik.burin.core.BurinException;

/**
 * The error a {@link KeyStore} throws when its secrets cannot be read or saved; unchecked, since
 * {@link KeyStore} declares no throws.
 */
public final class KeyStoreException extends BurinException {
    /**
     * For failures with no underlying exception.
     */
    public KeyStoreException(String message) { super(message); }

    /**
     * Keeps the underlying cause for the stack trace.
     */
    public KeyStoreException(String message, Throwable cause) { super(message, cause); }
}
