/*
 * Holds one array's identity, the IDs of its source groups and paths, its layout settings and its
 * copy count, and maps these to and from JSON through Jackson. The copy count is read and written
 * only through package-private accessors, and the setter clamps negative values to zero.
 * copyGroupIDs derives one group ID per copy from the id and the index 1 to copyCount, and it
 * reuses the resulting unmodifiable list until either input changes. copy() and the full
 * constructor duplicate the lists and the settings, and equals and hashCode leave out madeFrom and
 * the cached IDs.
 */
package com.evmevik.burin.core;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * An array of copies made from source groups and paths, laid out by its
 * settings.
 */
public final class PathArray {
    @JsonProperty("id")
    public UUID id;
    @JsonProperty("sourceGroupIDs")
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    public List<UUID> sourceGroupIDs;
    @JsonProperty("sourcePathIDs")
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    public List<UUID> sourcePathIDs;

    /**
     * With Nulls.SKIP, a JSON null leaves the default settings that the no-argument constructor
     * created, so settings is not set to null by reading.
     */
    @JsonProperty("settings")
    @JsonSetter(nulls = Nulls.SKIP)
    public ArraySettings settings;

    /// Number of copies; serialized through copyCountJson and clamped at zero
    /// when read.
    @JsonIgnore public int copyCount;

    /// The fingerprint and copy path count the copies were last made from.
    public static record MadeFrom(long fingerprint, int copyPaths) {}
    @JsonIgnore public MadeFrom madeFrom;

    public PathArray() {
        id = UUID.randomUUID();
        sourceGroupIDs = new ArrayList<>();
        sourcePathIDs = new ArrayList<>();
        settings = new ArraySettings();
    }

    public PathArray(UUID id, List<UUID> sourceGroupIDs, List<UUID> sourcePathIDs, ArraySettings settings, int copyCount) {
        this.id = id;
        this.sourceGroupIDs = new ArrayList<>(sourceGroupIDs);
        this.sourcePathIDs = new ArrayList<>(sourcePathIDs);
        this.settings = settings.copy();
        this.copyCount = copyCount;
    }

    @JsonGetter("copyCount") int copyCountJson() { return copyCount; }
    /**
     * A negative count from JSON is stored as zero, so -3 reads as 0 and copyGroupIDs then returns
     * an empty list.
     */
    @JsonSetter("copyCount") void setCopyCountJson(final int n) { copyCount = Math.max(0, n); }

    public PathArray copy() {
        final var c = new PathArray(id, sourceGroupIDs, sourcePathIDs, settings, copyCount);
        // madeFrom is set separately because the constructor does not take it, and the copy's
        // cache fields start empty, so it builds its own list.
        c.madeFrom = madeFrom;
        return c;
    }

    /// The group IDs of the copies, in copy order, from `ArrayIDs.copyGroup`.
    /// Cached until `id` or `copyCount` changes.
    private transient List<UUID> copyGroups;
    private transient UUID copyGroupsID;
    /**
     * The value -1, together with the null list, makes sure the first call builds the list.
     */
    private transient int copyGroupsCount = -1;
    public List<UUID> copyGroupIDs() {
        // The list is rebuilt when the count or the id has changed since the last build. For
        // example, if the count goes from 3 to 5, the next call makes a new five-entry list for
        // indices 1 to 5.
        if (copyGroups == null || copyGroupsCount != copyCount || !Objects.equals(copyGroupsID, id)) {
            final var out = new ArrayList<UUID>(copyCount);
            for (int i = 1; i <= copyCount; i++) out.add(ArrayIDs.copyGroup(id, i));
            copyGroups = Collections.unmodifiableList(out);
            copyGroupsID = id;
            copyGroupsCount = copyCount;
        }
        return copyGroups;
    }

    @Override public boolean equals(final Object o) {
        // madeFrom and the cache fields are not compared, so a copy with a different made-from
        // record is still equal.
        if (!(o instanceof final PathArray a)) return false;
        return Objects.equals(id, a.id)
            && Objects.equals(sourceGroupIDs, a.sourceGroupIDs)
            && Objects.equals(sourcePathIDs, a.sourcePathIDs)
            && Objects.equals(settings, a.settings)
            && copyCount == a.copyCount;
    }
    @Override public int hashCode() {
        return Objects.hash(id, sourceGroupIDs, sourcePathIDs, settings, copyCount);
    }
    @Override public String toString() {
        return "PathArray(" + id + ", " + settings.layout + ", " + copyCount + " copies)";
    }
}
