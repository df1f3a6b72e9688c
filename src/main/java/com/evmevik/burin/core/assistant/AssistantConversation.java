/*
 * Builds chat requests for the assistant from a running history, and gathers the provider's
 * streamed reply into one AssistantReply. request shrinks prior history in two passes before
 * adding the new user message: older attachments past the byte budget become placeholder text,
 * then whole turns past the token budget are dropped from the oldest end. request never writes to
 * history; only record and recordContinuation append the prompt, the reply and its tool results,
 * which later requests then read. collect turns provider events into a reply, with a fallback for
 * tool calls written inline in the text.
 */
package com.evmevik.burin.core.assistant;

import com.evmevik.burin.core.extensions.ChatAttachment;
import com.evmevik.burin.core.extensions.ChatEvent;
import com.evmevik.burin.core.extensions.ChatMessage;
import com.evmevik.burin.core.extensions.ChatRequest;
import com.evmevik.burin.core.extensions.ChatRole;
import com.evmevik.burin.core.extensions.ToolCall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

/** History, attachment budgeting, provider stream collection, and recorded tool results. */
public final class AssistantConversation {

    /**
     * Pairs a tool call with the result text that goes back to the provider as a tool-result
     * message.
     */
    public record ToolResult(ToolCall call, String result) { }

    /**
     * Messages stay in turn order: user prompt, assistant reply, then that reply's tool results.
     */
    private List<ChatMessage> history = new ArrayList<>();
    /** Approximate-token cap for prior conversation. */
    public int historyTokenBudget = 24000;
    /** Byte cap for inline document attachments. */
    public int attachmentByteBudget = 14680064;

    public AssistantConversation copy() {
        AssistantConversation c = new AssistantConversation();
        // A new list, so appends on the copy leave this history unchanged; the messages themselves
        // are shared.
        c.history = new ArrayList<>(history);
        c.historyTokenBudget = historyTokenBudget;
        c.attachmentByteBudget = attachmentByteBudget;
        return c;
    }

    public List<ChatMessage> history() { return Collections.unmodifiableList(history); }

    public void clear() { history = new ArrayList<>(); }

    // --- request building ----------------------------------------------------------------------

    public ChatRequest request(String prompt, List<ChatAttachment> attachments,
            AssistantContext context, String scene, byte[] snapshot, boolean editing, int maxOutputTokens) {
        // This request's own snapshot and attachments are charged first, so history attachments
        // get only the rest, clamped at zero. Example: 14680064 budget, a 4000000-byte snapshot
        // and a 680064-byte attachment leave 10000000 bytes for history.
        long used = snapshot != null ? snapshot.length : 0;
        for (ChatAttachment a : attachments) used += a.byteCount();
        List<ChatMessage> messages = trim(
                collapseAttachments(history, (int) Math.max(0, attachmentByteBudget - used)),
                historyTokenBudget);
        // When the scene is nonempty it goes first, and the prompt follows under a heading.
        String text = scene.isEmpty() ? prompt : scene + "\n\nUSER REQUEST:\n" + prompt;
        // The snapshot, when given, travels as this message's only image.
        messages.add(ChatMessage.user(text, snapshot != null ? List.of(snapshot) : List.of(), attachments));
        return new ChatRequest(AssistantPrompt.system(context), messages,
                AssistantTools.schemas(context.creativeLicense(), editing), null, maxOutputTokens);
    }

    public ChatRequest request(String prompt, AssistantContext context, String scene,
            byte[] snapshot, boolean editing, int maxOutputTokens) {
        return request(prompt, List.of(), context, scene, snapshot, editing, maxOutputTokens);
    }

    /** No snapshot, editing enabled, up to 4096 output tokens. */
    public ChatRequest request(String prompt, AssistantContext context, String scene) {
        return request(prompt, context, scene, null, true, 4096);
    }

    // --- conversation history ------------------------------------------------------------------

    public void record(String prompt, AssistantReply reply, List<ToolResult> toolResults) {
        record(prompt, List.of(), reply, toolResults);
    }

    public void record(String prompt, List<ChatAttachment> attachments, AssistantReply reply,
            List<ToolResult> toolResults) {
        history.add(ChatMessage.user(prompt, List.of(), attachments));
        history.add(ChatMessage.assistant(reply.text, reply.toolCalls));
        for (ToolResult r : toolResults) history.add(ChatMessage.toolResult(r.result(), r.call()));
    }

    /** Records a later round of the same turn: the reply and its tool results, with no new user prompt. */
    public void recordContinuation(AssistantReply reply, List<ToolResult> toolResults) {
        history.add(ChatMessage.assistant(reply.text, reply.toolCalls));
        for (ToolResult r : toolResults) history.add(ChatMessage.toolResult(r.result(), r.call()));
    }

    /** Keeps the newest attachments that fit the byte budget; older ones become placeholder text. */
    public static List<ChatMessage> collapseAttachments(List<ChatMessage> history, int budget) {
        List<ChatMessage> out = new ArrayList<>(history);
        long left = budget; boolean full = false;
        // Walks from newest to oldest. Once one message does not fit, full stays set, so every
        // older message with attachments is also collapsed, even one that would fit. Example:
        // budget 100 with sizes 60, 50, 10 from newest: 60 fits (40 left), 50 does not, and 10
        // collapses too.
        for (int i = out.size() - 1; i >= 0; i--) {
            ChatMessage m = out.get(i);
            if (m.attachments().isEmpty()) continue;
            long size = 0; for (ChatAttachment a : m.attachments()) size += a.byteCount();
            // The text keeps its content, with the attachment placeholders added, and the
            // attachments are dropped.
            if (full || size > left) { full = true; out.set(i, m.with(summarized(m.text(), m.attachments()), List.of())); }
            else left -= size;
        }
        return out;
    }

    static String summarized(String text, List<ChatAttachment> attachments) {
        // Placeholders are joined by spaces, on a new line after the text, or stand alone when the
        // text is empty.
        List<String> names = new ArrayList<>(); for (ChatAttachment a : attachments) names.add(a.placeholder());
        String joined = String.join(" ", names); return text.isEmpty() ? joined : text + "\n" + joined;
    }

    /** Keeps the newest turns that fit the token budget, always at least one. */
    public static List<ChatMessage> trim(List<ChatMessage> history, int budget) {
        // Each user message opens a turn; messages before the first user message form a turn of
        // their own.
        List<List<ChatMessage>> turns = new ArrayList<>();
        for (ChatMessage m : history) {
            if (m.role() == ChatRole.user || turns.isEmpty()) turns.add(new ArrayList<>(List.of(m)));
            else turns.get(turns.size() - 1).add(m);
        }
        List<List<ChatMessage>> kept = new ArrayList<>(); int tokens = 0;
        for (int i = turns.size() - 1; i >= 0; i--) {
            // Rough cost: a quarter of the code points in each text and in each call's arguments
            // (integer division), 1000 per image, plus each attachment's own estimate.
            List<ChatMessage> t = turns.get(i); int cost = 0;
            for (ChatMessage m : t) {
                cost += characters(m.text()) / 4;
                for (ToolCall c : m.toolCalls()) cost += characters(c.argumentsJSON()) / 4;
                cost += m.images().size() * 1000;
                for (ChatAttachment a : m.attachments()) cost += a.tokenEstimate();
            }
            // The newest turn is always kept, even when it alone exceeds the budget. The loop
            // stops at the first turn that does not fit, so no older turn is kept past a gap.
            if (tokens + cost > budget && !kept.isEmpty()) break;
            kept.add(0, t); tokens += cost;
        }
        List<ChatMessage> out = new ArrayList<>(); for (List<ChatMessage> t : kept) out.addAll(t);
        return out;
    }
    /**
     * A null text counts as zero.
     */
    private static int characters(String s) { return s == null ? 0 : s.codePointCount(0, s.length()); }

    // --- event collection ----------------------------------------------------------------------

    public static AssistantReply collect(Consumer<Consumer<ChatEvent>> stream,
            Consumer<String> onText) {
        AssistantReply reply = new AssistantReply();
        stream.accept(event -> {
            // The interrupt check throws from inside the event callback, so handling stops at the
            // next event.
            if (Thread.currentThread().isInterrupted()) throw new CancellationException("Assistant reply cancelled");
            // onText receives the whole text so far, not just the new piece.
            if (event instanceof ChatEvent.Text t) { reply.text += t.text(); if (onText != null) onText.accept(reply.text); }
            else if (event instanceof ChatEvent.Call c) reply.toolCalls.add(c.call());
            else if (event instanceof ChatEvent.Usage u) reply.usage = new AssistantReply.Usage(u.input(), u.output());
            else if (event instanceof ChatEvent.Done d) reply.stopReason = d.stopReason();
        });
        // Checked again after the stream returns, so an interrupt that lands after the last event
        // still cancels.
        if (Thread.currentThread().isInterrupted()) throw new CancellationException("Assistant reply cancelled");
        // Fallback for calls written into the text, only when the provider emitted no structured call.
        if (reply.toolCalls.isEmpty() && ToolCallFallback.hasSimulatedCalls(reply.text)) {
            List<ToolCall> calls = ToolCallFallback.parse(reply.text);
            // The text is replaced only when parsing found calls, and sanitized is set only if the
            // cleaned text differs.
            if (!calls.isEmpty()) {
                reply.toolCalls = new ArrayList<>(calls);
                String clean = ToolCallFallback.sanitize(reply.text);
                if (!clean.equals(reply.text)) { reply.text = clean; reply.sanitized = true; }
            }
        }
        return reply;
    }

    @Override
    public boolean equals(Object o) {
        // Equal when the histories and both budgets match.
        if (!(o instanceof AssistantConversation b)) return false;
        return history.equals(b.history) && historyTokenBudget == b.historyTokenBudget
                && attachmentByteBudget == b.attachmentByteBudget;
    }
    @Override
    public int hashCode() { return Objects.hash(history, historyTokenBudget, attachmentByteBudget); }
}
