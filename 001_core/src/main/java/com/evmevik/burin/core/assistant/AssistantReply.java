package com.evmevik.burin.core.assistant;

import com.evmevik.burin.core.extensions.ToolCall;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * What one assistant turn comes back with.
 *
 * {@link #text} is the conversational answer. {@link #toolCalls} is the design
 * work, if the model chose to do any.
 */
public final class AssistantReply {
    public String text;
    public boolean sanitized;
    public List<ToolCall> toolCalls;
    public Usage usage;
    public String stopReason;

    public record Usage(int input, int output) {}

    public AssistantReply(String text, boolean sanitized, List<ToolCall> toolCalls, Usage usage, String stopReason) {
        this.text = text;
        this.sanitized = sanitized;
        // The list is copied so changes to the caller's list never reach this reply. A null
        // toolCalls throws NullPointerException.
        this.toolCalls = new ArrayList<>(toolCalls);
        this.usage = usage;
        this.stopReason = stopReason;
    }

    /** An empty reply: no text and no tool calls. */
    public AssistantReply() {
        // Text and stopReason are empty strings rather than null.
        this("", false, List.of(), null, "");
    }

    /** A copy with its own tool call list. */
    public AssistantReply copy() {
        // Only the tool call list gets its own copy; usage is an immutable record and is shared.
        return new AssistantReply(text, sanitized, toolCalls, usage, stopReason);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AssistantReply b)) return false;
        // Text, stopReason and usage are compared null-safely, so a reply with no text or no stop
        // reason compares without throwing.
        return Objects.equals(text, b.text) && sanitized == b.sanitized && toolCalls.equals(b.toolCalls)
            && Objects.equals(stopReason, b.stopReason) && Objects.equals(usage, b.usage);
    }

    @Override
    public int hashCode() { return Objects.hash(text, sanitized, toolCalls, usage, stopReason); }
}
