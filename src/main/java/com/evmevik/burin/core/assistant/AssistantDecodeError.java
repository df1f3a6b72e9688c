/*
 * Reports a failed tool-call decode as a kind plus up to two strings, and builds the user-facing
 * message from them once, at construction. The factories decide what text holds: the tool name for
 * unknownTool, badArguments and missing, or the full message for invalid. field is set only by
 * missing.
 */
package com.evmevik.burin.core.assistant;

import com.evmevik.burin.core.BurinException;

import java.util.Objects;

/** Typed malformed or unsupported tool-call argument failures. */
public final class AssistantDecodeError extends BurinException {
    public enum Kind { unknownTool, badArguments, missing, invalid }
    public final Kind kind; public final String text; public final String field;
    private AssistantDecodeError(Kind kind, String text, String field) {
        super(describe(kind, text, field)); this.kind = kind; this.text = text; this.field = field;
    }
    public static AssistantDecodeError unknownTool(String name) { return new AssistantDecodeError(Kind.unknownTool, name, null); }
    public static AssistantDecodeError badArguments(String tool) { return new AssistantDecodeError(Kind.badArguments, tool, null); }
    /**
     * Arguments come field first and tool second, and are stored the other way round. Example:
     * missing("width", "create_rectangle") reads "create_rectangle is missing “width”."
     */
    public static AssistantDecodeError missing(String field, String tool) { return new AssistantDecodeError(Kind.missing, tool, field); }
    public static AssistantDecodeError invalid(String message) { return new AssistantDecodeError(Kind.invalid, message, null); }

    static String describe(Kind kind, String text, String field) {
        return switch (kind) {
            case unknownTool -> "The assistant called an unknown tool \u201c" + text + "\u201d.";
            case badArguments -> "The arguments for " + text + " were not valid JSON.";
            case missing -> text + " is missing \u201c" + field + "\u201d.";
            case invalid -> text;
        };
    }
    /**
     * Compares kind, text and field, not the built message.
     */
    @Override public boolean equals(Object o) {
        if (!(o instanceof AssistantDecodeError b)) return false;
        return kind == b.kind && Objects.equals(text, b.text) && Objects.equals(field, b.field);
    }
    @Override public int hashCode() { return Objects.hash(kind, text, field); }
}
