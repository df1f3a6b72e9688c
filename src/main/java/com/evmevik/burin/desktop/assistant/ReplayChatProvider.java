package com.evmevik.burin.desktop.assistant;

import com.fasterxml.jackson.databind.JsonNode;
import com.evmevik.burin.core.BurinJson;
import com.evmevik.burin.core.extensions.ChatEvent;
import com.evmevik.burin.core.extensions.ChatProvider;
import com.evmevik.burin.core.extensions.ChatRequest;
import com.evmevik.burin.core.extensions.ChatRole;
import com.evmevik.burin.core.extensions.ImageGeneratorConfig;
import com.evmevik.burin.core.extensions.ToolCall;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Plays back a scripted {@link ChatProvider} conversation — an offline
 * provider that needs no credentials, for checking the assistant.
 *
 * <p>{@link #of} scripts several turns; {@link #fromFile} reads one turn from
 * a JSON file.
 */
public final class ReplayChatProvider implements ChatProvider {

    /** The opening turn's events. */
    public final List<ChatEvent> events;

    /** Each conversation round's events, in order; the last repeats. */
    private final List<List<ChatEvent>> replies;

    /** When true, a call does not return after its events: it keeps
     * "thinking" until its thread is interrupted, so a check can observe the
     * in-flight state and cancel it. */
    private final boolean holdOpen;
    /**
     * Counts calls that start a turn, picking which scripted reply plays; continuation calls do
     * not advance it.
     */
    private final AtomicInteger turn = new AtomicInteger();

    private ReplayChatProvider(List<ChatEvent> scripted) {
        events = List.copyOf(scripted);
        replies = List.of();
        holdOpen = false;
    }

    private ReplayChatProvider(List<List<ChatEvent>> turns, boolean hold) {
        // The first turn is also exposed as events; an empty script plays nothing.
        events = turns.isEmpty() ? List.of() : List.copyOf(turns.get(0));
        List<List<ChatEvent>> copy = new ArrayList<>();
        for (List<ChatEvent> turn : turns) {
            copy.add(List.copyOf(turn));
        }
        replies = List.copyOf(copy);
        holdOpen = hold;
    }


    /** A provider that plays these turns in order, repeating the last; with
     * {@code holdOpen} each call keeps running after its events. */
    public static ReplayChatProvider of(List<List<ChatEvent>> turns, boolean holdOpen) {
        return new ReplayChatProvider(turns, holdOpen);
    }


    /**
     * A provider that plays back a scripted turn, or null if the file cannot be
     * read or is not an array of objects.
     *
     * <p>Script format: a JSON array of objects, each emitting in order: its
     * {@code text} (if a string), a tool call for {@code tool} (tool name;
     * {@code args} is its JSON, {@code {}} by default, and the tool-call id is
     * {@code replay-N}), and {@code done} (if a string, e.g. {@code end_turn}).
     */
    public static ReplayChatProvider fromFile(String path) {
        // Any read or parse failure gives null instead of an exception.
        JsonNode items;
        try {
            items = BurinJson.mapper().readTree(Files.readAllBytes(Path.of(path)));
        } catch (Exception e) {
            return null;
        }
        if (items == null || !items.isArray()) {
            return null;
        }
        List<ChatEvent> scripted = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            JsonNode item = items.get(i);
            // One non-object entry rejects the whole file, not just that entry.
            if (!item.isObject()) {
                return null;
            }
            JsonNode text = item.get("text");
            if (text != null && text.isTextual()) {
                scripted.add(ChatEvent.text(text.asText()));
            }
            JsonNode tool = item.get("tool");
            if (tool != null && tool.isTextual()) {
                JsonNode args = item.get("args");
                // A missing or JSON-null args becomes "{}"; any other value is passed on as its
                // JSON text.
                String json = args == null || args.isNull() ? "{}" : args.toString();
                // The id uses the entry's index, so ids stay unique within the script even when
                // some entries have no tool.
                scripted.add(ChatEvent.toolCall(new ToolCall("replay-" + i, tool.asText(), json)));
            }
            JsonNode done = item.get("done");
            if (done != null && done.isTextual()) {
                scripted.add(ChatEvent.done(done.asText()));
            }
        }
        // With no replies list, this single turn replays on every call.
        return new ReplayChatProvider(scripted);
    }

    @Override public String id() { return "replay"; }
    @Override public String name() { return "Replay (check)"; }
    @Override public String defaultModel() { return ""; }
    @Override public List<String> suggestedModels() { return List.of(); }
    @Override public boolean needsAPIKey() { return false; }

    @Override
    public void stream(ChatRequest request, ImageGeneratorConfig config,
                       Consumer<ChatEvent> onEvent) {
        // After a tool result just end the turn; replaying the scripted call
        // again would loop.
        boolean continuation = !request.messages.isEmpty()
                && request.messages.get(request.messages.size() - 1).role() == ChatRole.tool;
        if (continuation) {
            onEvent.accept(ChatEvent.done("end_turn"));
            return;
        }
        // Pause between events so the reply arrives gradually, like a live
        // provider's.
        int index = turn.getAndIncrement();
        // Once the index runs past the scripted turns, the last turn repeats.
        List<ChatEvent> reply = replies.isEmpty() ? events
                : replies.get(Math.min(index, replies.size() - 1));
        for (ChatEvent event : reply) {
            pause(150);
            onEvent.accept(event);
        }
        // Keep the stream open until interrupted.
        while (holdOpen) {
            pause(100);
        }
    }


    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException x) {
            // Keep the interrupt and abandon the replay.
            Thread.currentThread().interrupt();
            // Thrown as unchecked so that stream, which declares no checked exceptions, can still
            // be aborted.
            throw new CancellationException("replay canceled");
        }
    }
}
