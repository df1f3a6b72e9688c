package com.evmevik.burin.core;

/** Base unchecked error of the core library. */
public class BurinException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public BurinException(String message) {
        super(message);
    }

    public BurinException(String message, Throwable cause) {
        super(message, cause);
    }

    public BurinException(Throwable cause) {
        // A null cause gives a null message instead of the cause's toString, which the
        // one-argument super constructor would use.
        super(cause == null ? null : cause.getMessage(), cause);
    }

    /** A human-readable description of this error. */
    public String errorDescription() {
        return getMessage();
    }
}
