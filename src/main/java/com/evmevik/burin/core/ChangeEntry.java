/*
 * Holds one change-history row as a mutable value that Jackson maps field by field through the
 * annotated names. The public constructors pass the date through BurinJson.swiftDate before
 * storing it, while copy builds through the private constructor and carries all five fields over
 * directly. equals and hashCode use the same five fields, so they stay consistent.
 */
package com.evmevik.burin.core;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/**
 * One row of the change history: a label and the path and toolpath counts at that point.
 * The date is stored as a reference date through {@link BurinJson}.
 */
public final class ChangeEntry {
    @JsonProperty("id")
    public UUID id;
    @JsonProperty("date")
    @JsonSerialize(using = BurinJson.ReferenceDateSerializer.class)
    @JsonDeserialize(using = BurinJson.ReferenceDateDeserializer.class)
    public Instant date;
    @JsonProperty("label")
    public String label;
    @JsonProperty("pathCount")
    public int pathCount;
    @JsonProperty("toolpathCount")
    public int toolpathCount;

    /** Used by Jackson and {@link #copy()}. */
    private ChangeEntry() {
    }

    public ChangeEntry(UUID id, Instant date, String label, int pathCount, int toolpathCount) {
        this.id = id;
        // The stored date is whatever swiftDate returns, so later equality checks compare that
        // value rather than the caller's Instant.
        this.date = BurinJson.swiftDate(date);
        this.label = label;
        this.pathCount = pathCount;
        this.toolpathCount = toolpathCount;
    }

    public ChangeEntry(String label, int pathCount, int toolpathCount) {
        // Each call draws a fresh random id, so two entries with the same label and counts still
        // differ in id.
        this(UUID.randomUUID(), Instant.now(), label, pathCount, toolpathCount);
    }

    public ChangeEntry copy() {
        // Going through the private constructor keeps the already-stored date as is, without
        // passing it through swiftDate a second time.
        ChangeEntry c = new ChangeEntry();
        c.id = id;
        c.date = date;
        c.label = label;
        c.pathCount = pathCount;
        c.toolpathCount = toolpathCount;
        return c;
    }

    @Override
    public boolean equals(Object o) {
        // A null or foreign argument fails the instanceof pattern and yields false.
        if (!(o instanceof ChangeEntry c)) return false;
        return Objects.equals(id, c.id) && Objects.equals(date, c.date)
                && Objects.equals(label, c.label) && pathCount == c.pathCount
                && toolpathCount == c.toolpathCount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, date, label, pathCount, toolpathCount);
    }
}
