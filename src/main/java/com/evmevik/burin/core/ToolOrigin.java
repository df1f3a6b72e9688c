package com.evmevik.burin.core;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.UUID;

/// Where a tool was copied from: the source bit's id and its library group, when known.
///
/// Wire form: `{"id":…,"group":…}`.
public final class ToolOrigin {
    /// The id of the bit this one was copied from.
    @JsonProperty("id")
    public final UUID id;
    /// The source bit's library folder; null when unknown.
    @JsonProperty("group")
    public final String group;

    /**
     * Jackson builds instances through this constructor, and a missing "group" key leaves group
     * null.
     */
    @JsonCreator
    public ToolOrigin(@JsonProperty("id") UUID id, @JsonProperty("group") String group) {
        this.id = id;
        this.group = group;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Both fields must match, so the same source id with a different or unknown group is a
        // different origin. The null checks go through Objects.equals.
        return o instanceof ToolOrigin t && Objects.equals(id, t.id) && Objects.equals(group, t.group);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, group);
    }
}
