package com.evmevik.burin.core.extensions;

import java.util.List;

/**
 * One message of a conversation. A user message may carry inline images and attachments, an
 * assistant message the tool calls it made, and a tool message the result for the call named by
 * {@link #toolCallID}.
 */
public record ChatMessage(ChatRole role, String text, List<byte[]> images, List<ChatAttachment> attachments,
                          List<ToolCall> toolCalls, String toolCallID) {

    public ChatMessage {
        images = List.copyOf(images);
        attachments = List.copyOf(attachments);
        toolCalls = List.copyOf(toolCalls);
    }

    public static ChatMessage user(String text) {
        return user(text, List.of(), List.of());
    }

    public static ChatMessage user(String text, List<byte[]> images, List<ChatAttachment> attachments) {
        return new ChatMessage(ChatRole.user, text, images, attachments, List.of(), null);
    }

    public static ChatMessage assistant(String text, List<ToolCall> toolCalls) {
        return new ChatMessage(ChatRole.assistant, text, List.of(), List.of(), toolCalls, null);
    }

    /** The result of {@code call}, answering it by id. */
    public static ChatMessage toolResult(String result, ToolCall call) {
        return new ChatMessage(ChatRole.tool, result, List.of(), List.of(), List.of(), call.id());
    }

    /** This message with its text and attachments replaced. */
    public ChatMessage with(String text, List<ChatAttachment> attachments) {
        return new ChatMessage(role, text, images, attachments, toolCalls, toolCallID);
    }
}
