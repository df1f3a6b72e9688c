/*
 * Holds a mutable, JSON-mapped id, label, intent and note for one group, with value equality over
 * all four fields and a shallow copy.
 */
package com.evmevik.burin.core;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.evmevik.burin.core.assistant.AssistantIntent;

import java.util.Objects;
import java.util.UUID;

/**
 * Persistent label, intent and note for one component group.
 */
public final class GroupAnnotation {
    @JsonProperty("id") public UUID id;
    @JsonProperty("label") public String label;
    @JsonProperty("intent") public AssistantIntent intent;
    /**
     * Defaults to empty, so an instance built through the no-argument constructor keeps a non-null
     * note when the JSON omits it.
     */
    @JsonProperty("note") public String note = "";

    /**
     * Used only for JSON mapping, which then fills the annotated fields.
     */
    private GroupAnnotation() {}

    public GroupAnnotation(UUID id, String label, AssistantIntent intent, String note) {
        this.id = id;
        this.label = label;
        this.intent = intent;
        this.note = note;
    }

    public GroupAnnotation(UUID id, String label, AssistantIntent intent) {
        this(id, label, intent, "");
    }

    /**
     * Shallow: the copy shares the same id, label and intent objects and so equals the original.
     */
    public GroupAnnotation copy() {
        return new GroupAnnotation(id, label, intent, note);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GroupAnnotation g)) return false;
        // Null-tolerant comparison of all four fields, kept in step with hashCode below.
        return Objects.equals(id, g.id) && Objects.equals(label, g.label)
                && Objects.equals(intent, g.intent) && Objects.equals(note, g.note);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, label, intent, note);
    }
}
