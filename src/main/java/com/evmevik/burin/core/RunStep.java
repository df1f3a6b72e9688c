package com.evmevik.burin.core;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/// A user-added run-sheet step pinned to immediately after an op. The title is the first
/// line; the optional text is printed beneath it. Fields serialize in alphabetical order.
@JsonPropertyOrder(alphabetic = true)
public final class RunStep {
    @JsonProperty("id") public UUID id;
    /// The id of the op this step follows; `null` places it at the start.
    @JsonProperty("afterStepID") public String afterStepID;
    @JsonProperty("title") public String title;
    @JsonProperty("text") public String text;

    @JsonCreator
    public RunStep(@JsonProperty("id") UUID id, @JsonProperty("afterStepID") String afterStepID,
            @JsonProperty("title") String title, @JsonProperty("text") String text) {
        // A missing id gets a fresh random UUID, so JSON without ids loads with ids that change on
        // every load.
        this.id = id != null ? id : UUID.randomUUID();
        this.afterStepID = afterStepID;
        // Null title and text are stored as empty strings, so lines() and equals never see null
        // for them.
        this.title = title != null ? title : "";
        this.text = text != null ? text : "";
    }

    public RunStep(String afterStepID, String title, String text) {
        this(UUID.randomUUID(), afterStepID, title, text);
    }

    /// An independent copy with the same id.
    public RunStep copy() { return new RunStep(id, afterStepID, title, text); }

    /// The comment lines this step contributes: its title, then each of its free-text
    /// lines as printed.
    public List<String> lines() {
        // The title may itself span several lines; each non-blank stripped line becomes its own
        // item before the text lines.
        List<String> out = new ArrayList<>(RunSheet.lines(title));
        out.addAll(RunSheet.lines(text));
        return out;
    }

    @Override
    public boolean equals(Object o) { return o instanceof RunStep s && (Objects.equals(id, s.id) && Objects.equals(afterStepID, s.afterStepID) && Objects.equals(title, s.title) && Objects.equals(text, s.text)); }
    @Override
    public int hashCode() { return Objects.hash(id, afterStepID, title, text); }
    @Override
    public String toString() { return "RunStep(id: " + id + ", afterStepID: " + afterStepID + ", title: " + title + ", text: " + text + ")"; }
}
