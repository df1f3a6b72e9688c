/*
 * Holds one mutable chat entry whose id is fixed while kind, text, streaming state and the
 * attached lists can change later. Every constructor chains to the four-argument one, which sets
 * only id, kind, text and streaming.
 */
package com.evmevik.burin.desktop.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class AssistantChatItem {
    public final UUID id;
    public Kind kind;
    public String text;
    public boolean streaming;
    public List<AttachmentChip> attachments = new ArrayList<>();
    public List<UUID> intentGroupIDs = new ArrayList<>();
    public List<AssistantModel.Suggestion> suggestions = new ArrayList<>();
    public List<AssistantReliefResult> reliefs = new ArrayList<>();

    public enum Kind { user, assistant, note, progress }

    public AssistantChatItem(Kind kind, String text) {
        // Starts not streaming, with a fresh random id.
        this(UUID.randomUUID(), kind, text, false);
    }

    public AssistantChatItem(Kind kind, String text, boolean streaming) {
        this(UUID.randomUUID(), kind, text, streaming);
    }

    /**
     * Takes an explicit id so a caller can keep an entry's identity; the lists keep their empty
     * defaults.
     */
    public AssistantChatItem(UUID id, Kind kind, String text, boolean streaming) {
        this.id = id;
        this.kind = kind;
        this.text = text;
        this.streaming = streaming;
    }

    /**
     * For example, a user entry with text "hi" prints as "[user] hi".
     */
    @Override public String toString() {
        return "[" + kind + "] " + text;
    }
}
