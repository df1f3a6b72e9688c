package com.evmevik.burin.core.assistant;

import com.evmevik.burin.core.extensions.ToolCall;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/// One assistant turn: the message (if any) and the tool calls it produced.
public final class AssistantReply {
    public String text;
    public boolean sanitized;
    public List<ToolCall> toolCalls;
    public Usage usage;
    /// Raw provider stop reason; see `endsWithToolUse`.
    public String stopReason;

    public record Usage(int input, int output) {}

    public AssistantReply(String text, boolean sanitized, List<ToolCall> toolCalls, Usage usage, String stopReason) {
        this.text = text;
        this.sanitized = sanitized;
        // The toolCalls list is copied, so the caller's list and this reply do not share
        // structure.
        this.toolCalls = new ArrayList<>(toolCalls);
        this.usage = usage;
        this.stopReason = stopReason;
    }
    /**
     * The no-argument reply uses empty strings for text and stopReason.
     */
    public AssistantReply() { this("", false, List.of(), null, ""); }

    public AssistantReply copy() {
        // copy() builds a new toolCalls list, but the ToolCall elements and usage are shared.
        return new AssistantReply(text, sanitized, toolCalls, usage, stopReason);
    }

    /// Stop-reason values that indicate provider-side tool dispatch: "tool_use"
    /// (Anthropic) or "tool_calls" (OpenAI).
    public static final Set<String> toolUseStopReasons = Set.of("tool_use", "tool_calls");

    /// True when the provider's stop reason says the response ended with tool calls.
    public boolean endsWithToolUse() { return stopReason != null && toolUseStopReasons.contains(stopReason); }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AssistantReply b)) return false;
        // equals includes usage and the sanitized flag, so identical text with different token
        // counts is not equal.
        return Objects.equals(text, b.text) && sanitized == b.sanitized
            && toolCalls.equals(b.toolCalls) && Objects.equals(stopReason, b.stopReason)
            && Objects.equals(usage, b.usage);
    }

    @Override
    public int hashCode() { return Objects.hash(text, sanitized, toolCalls, usage, stopReason); }
}
