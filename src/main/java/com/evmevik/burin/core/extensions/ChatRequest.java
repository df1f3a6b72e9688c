package com.evmevik.burin.core.extensions;

import java.util.List;

/**
 * One chat turn to send: the system prompt, the conversation so far, the tools the model may call,
 * an optional temperature and the output-token limit.
 */
public final class ChatRequest {
    public final String system;
    public final List<ChatMessage> messages;
    public final List<ToolSchema> tools;
    /** Null leaves the provider's default. */
    public final Double temperature;
    public final int maxOutputTokens;

    /**
     * messages and tools must be non-null with no null elements, since List.copyOf throws
     * NullPointerException otherwise; the copies are unmodifiable.
     */
    public ChatRequest(String system, List<ChatMessage> messages, List<ToolSchema> tools, Double temperature,
                       int maxOutputTokens) {
        this.system = system;
        // The lists are copied, so later edits to the caller's lists never reach a request.
        this.messages = List.copyOf(messages);
        this.tools = List.copyOf(tools);
        this.temperature = temperature;
        this.maxOutputTokens = maxOutputTokens;
    }
}
