package com.evmevik.burin.core.step;

import com.evmevik.burin.core.BurinException;

import java.util.Objects;

/** A failure reading a STEP Part 21 file (not a STEP file / truncated / a line we can't read). */
public final class STEPError extends BurinException {
    private static final long serialVersionUID = 1L;

    public enum Kind { notPart21, truncated, syntax }

    public final Kind kind;
    public final int line;
    public final String detail;

    private STEPError(Kind kind, int line, String detail) {
        super(describe(kind, line, detail));
        this.kind = kind;
        this.line = line;
        this.detail = detail;
    }

    public static STEPError notPart21() { return new STEPError(Kind.notPart21, 0, null); }

    public static STEPError truncated() { return new STEPError(Kind.truncated, 0, null); }

    public static STEPError syntax(int line, String message) {
        return new STEPError(Kind.syntax, line, message);
    }

    static String describe(Kind kind, int line, String message) {
        return switch (kind) {
            case notPart21 -> "This is not a STEP file (it doesn't start with ISO-10303-21).";
            case truncated -> "The STEP file ends too early; it may be incomplete.";
            // Covers syntax, the only kind left, so the message is built from the parser's 1-based
            // line and the given detail.
            default -> "The STEP file can't be read at line " + line + ": " + message + ".";
        };
    }

    @Override
    public boolean equals(Object o) {
        // Compares exactly the fields the message is built from, so two separately created errors
        // with equal kind, line and detail are equal.
        if (!(o instanceof STEPError e)) return false;
        return e.kind == kind && e.line == line && Objects.equals(e.detail, detail);
    }

    @Override
    public int hashCode() { return Objects.hash(kind, line, detail); }
}
