/*
 * Records which laser a job uses: a profile named by its UUID, the CNC module, or none, as an
 * immutable value compared by kind and id. stringValue and fromString turn it into one string and
 * back: uppercase UUID text for a profile, or the fixed words "cncModule" and "none". Jackson
 * writes and reads that string through Ser and Lenient, so a job's JSON holds the laser as one
 * scalar. Text that can't be read becomes null instead of an error.
 */
package com.evmevik.burin.core;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

/** A job's laser: a profile by id, the CNC module, or none. Written to JSON as a single string. */
@JsonSerialize(using = JobLaser.Ser.class)
@JsonDeserialize(using = JobLaser.Lenient.class)
public final class JobLaser {

    public enum Kind { profile, cncModule, none }

    public final Kind kind;
    /** The profile's id, when {@code kind} is {@link Kind#profile}; null otherwise. */
    public final UUID id;

    private JobLaser(Kind kind, UUID id) {
        this.kind = kind;
        this.id = id;
    }

    /** A real profile. */
    public static JobLaser profile(UUID id) {
        // requireNonNull keeps the rule that a profile always has an id, which stringValue depends
        // on.
        return new JobLaser(Kind.profile, Objects.requireNonNull(id));
    }

    /**
     * The constructor is private, so these two are the only non-profile instances.
     */
    public static final JobLaser cncModule = new JobLaser(Kind.cncModule, null);
    public static final JobLaser none = new JobLaser(Kind.none, null);

    public boolean isProfile() { return kind == Kind.profile; }

    // MARK: The file's text

    public String stringValue() {
        return switch (kind) {
            // Uppercase text still reads back, because UUID.fromString accepts either case.
            case profile -> id.toString().toUpperCase(Locale.ROOT);
            case cncModule -> "cncModule";
            case none -> "none";
        };
    }

    /** Null for a string the reader doesn't understand. */
    public static JobLaser fromString(String s) {
        if (s == null) return null;
        if (s.equals("cncModule")) return cncModule;
        if (s.equals("none")) return none;
        // The fixed words are checked first. Any other string is parsed as a UUID, and malformed
        // text throws IllegalArgumentException, which turns into null.
        try { return profile(UUID.fromString(s)); }
        catch (IllegalArgumentException ignored) { return null; }
    }

    @Override public boolean equals(Object o) {
        return o instanceof JobLaser j && j.kind == kind && Objects.equals(j.id, id);
    }
    @Override public int hashCode() { return Objects.hash(kind, id); }
    @Override public String toString() { return stringValue(); }

    // MARK: Jackson

    public static final class Ser extends JsonSerializer<JobLaser> {
        @Override public void serialize(JobLaser value, JsonGenerator gen, SerializerProvider provider)
                throws IOException {
            gen.writeString(value.stringValue());
        }
    }

    /** Reads anything unreadable as null and skips it. */
    public static final class Lenient extends JsonDeserializer<JobLaser> {
        @Override public JobLaser deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // Only scalar tokens are read as text, so an object or array gives null. A number such
            // as 5 reads as "5", which is not a UUID, so it also gives null.
            JobLaser value = p.currentToken() != null && p.currentToken().isScalarValue()
                    ? fromString(p.getValueAsString()) : null;
            // skipChildren moves past a rejected object or array so reading resumes at the next
            // field. On a scalar it does nothing.
            if (value == null) p.skipChildren();
            return value;
        }
    }
}
