package com.evmevik.burin.core;

/** An import that could not be done: the file is unreadable, damaged or not what its name says.
 *  {@code domain} names the reader that raised it and {@code code} the kind of fault within it. */
public class ImportException extends BurinException {
    /**
     * Fixed so serialized forms stay compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    public final String domain;
    public final int code;

    public ImportException(String domain, int code, String message) {
        super(message);
        this.domain = domain;
        this.code = code;
    }

    /**
     * Keeps the reader's own failure attached as the cause.
     */
    public ImportException(String domain, int code, String message, Throwable cause) {
        super(message, cause);
        this.domain = domain;
        this.code = code;
    }
}
