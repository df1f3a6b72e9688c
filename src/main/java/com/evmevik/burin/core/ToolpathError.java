package com.evmevik.burin.core;

import java.util.Objects;

/**
 * Why a toolpath cannot be built.
 */
public final class ToolpathError extends BurinException {

    private static final long serialVersionUID = 1L;

    public enum Kind {
        /** Nothing is selected as the cut target. */
        noVectors,
        /** The cut target contains an open path. */
        needsClosedVectors,
        /** No strategy is installed for the requested toolpath kind. */
        unknownKind,
        /** Any other generation failure; {@link #getMessage()} carries the description. */
        invalid
    }

    public final Kind kind;
    /** The kind symbol (for {@link Kind#unknownKind}) or the description ({@link Kind#invalid}). */
    public final String detail;

    private ToolpathError(Kind kind, String detail) {
        // The message is built before the fields are set, so describe takes its inputs as
        // arguments rather than reading the fields.
        super(describe(kind, detail));
        this.kind = kind;
        this.detail = detail;
    }

    /** Nothing is selected as the target. */
    public static ToolpathError noVectors() { return new ToolpathError(Kind.noVectors, null); }

    /** The target contains an open path. */
    public static ToolpathError needsClosedVectors() { return new ToolpathError(Kind.needsClosedVectors, null); }

    /** No strategy is installed for {@code kind}. */
    public static ToolpathError unknownKind(String kind) { return new ToolpathError(Kind.unknownKind, kind); }

    /** A generation failure carrying its own description. */
    public static ToolpathError invalid(String message) { return new ToolpathError(Kind.invalid, message); }

    /** The human description — same as {@link #getMessage}. */
    @Override
    public String errorDescription() {
        return getMessage();
    }

    private static String describe(Kind kind, String detail) {
        switch (kind) {
            case noVectors:         return "No vectors are selected for this toolpath.";
            case needsClosedVectors: return "This toolpath needs closed vectors.";
            case unknownKind:       return "No toolpath strategy is installed for “" + detail + "”. A plugin may be missing.";
            // For invalid the message is the caller's text as given and may be null.
            case invalid:           return detail;
        }
        // Satisfies the compiler after a switch over all kinds; with every kind covered it is not
        // reached.
        return detail;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses only kind and detail, so two errors from different places with the same
        // reason compare equal, ignoring cause and stack trace.
        return o instanceof ToolpathError && ((ToolpathError) o).kind == kind
                && Objects.equals(((ToolpathError) o).detail, detail);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, detail);
    }
}
