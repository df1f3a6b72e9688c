/*
 * Holds what is needed to resume a streamed G-code job on a machine: the program's line count and
 * SHA-256 fingerprint, counters, progress marks, position and timestamps. A record is built from a
 * StreamProgram and then changed through its public fields. toJson writes it as JSON, and fromJson
 * reads it back, returning null instead of throwing on malformed input. matches compares a
 * reloaded program against the stored line count and fingerprint, so a record is only paired with
 * the lines it was made for. Timestamps are truncated to whole seconds, so a record written and
 * read back keeps equal started and updated values.
 */
package com.evmevik.burin.core.machine;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evmevik.burin.core.BurinJson;
import com.evmevik.burin.core.Vec3;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public final class JobResumeRecord {
    public String job;
    public String machine;
    public UUID machineID;
    public GrblFlavor flavor;
    public List<String> steps;
    public int lineCount;
    public String fingerprint;
    public int acknowledged;
    public int startedAt;
    public Vec3 position;
    public Double fraction;
    public List<ResumeMark> toolpaths;
    public Integer laserStart;
    public Instant started;
    public Instant updated;
    public String ended;
    public boolean dismissed;

    /**
     * Used only by copy and fromJson, which assign each field themselves.
     */
    private JobResumeRecord() {
    }

    public JobResumeRecord(String job, String machine, UUID machineID, GrblFlavor flavor,
                           List<String> steps, StreamProgram program) {
        // Starts a fresh record with acknowledged and startedAt at 0, and both timestamps set to
        // the current second.
        this(job, machine, machineID, flavor, steps, program, 0, 0, Instant.now());
    }

    public JobResumeRecord(String job, String machine, UUID machineID, GrblFlavor flavor,
                           List<String> steps, StreamProgram program,
                           int acknowledged, int startedAt, Instant started) {
        this.job = job;
        this.machine = machine;
        this.machineID = machineID;
        this.flavor = flavor;
        // List.copyOf gives an unmodifiable copy, so later edits to the caller's list do not reach
        // the record; it throws on a null element.
        this.steps = List.copyOf(steps);
        // lineCount and fingerprint are what matches checks later to recognise the same program.
        this.lineCount = program.lines().size();
        this.fingerprint = program.fingerprint();
        this.acknowledged = acknowledged;
        this.startedAt = startedAt;
        this.toolpaths = program.toolpaths();
        this.laserStart = program.laserStart();
        // started and updated begin equal, both cut to whole seconds.
        this.started = seconds(started);
        this.updated = seconds(started);
    }

    /**
     * Shallow copy: the steps and toolpaths lists and the position object are shared with the
     * original, not duplicated.
     */
    public JobResumeRecord copy() {
        JobResumeRecord r = new JobResumeRecord();
        r.job = job;
        r.machine = machine;
        r.machineID = machineID;
        r.flavor = flavor;
        r.steps = steps;
        r.lineCount = lineCount;
        r.fingerprint = fingerprint;
        r.acknowledged = acknowledged;
        r.startedAt = startedAt;
        r.position = position;
        r.fraction = fraction;
        r.toolpaths = toolpaths;
        r.laserStart = laserStart;
        r.started = started;
        r.updated = updated;
        r.ended = ended;
        r.dismissed = dismissed;
        return r;
    }

    /**
     * Drops sub-second precision and passes null through, so 12:00:05.734Z becomes 12:00:05Z.
     */
    static Instant seconds(Instant t) {
        return t == null ? null : t.truncatedTo(ChronoUnit.SECONDS);
    }

    /**
     * Each line is hashed as UTF-8 followed by a newline, so the digest is that of exactly the
     * text JobResumeStore.begin writes to the .nc file. The result is 64 lowercase hex characters.
     */
    public static String fingerprint(List<String> lines) {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            byte[] nl = new byte[] {'\n'};

            for (String l : lines) {
                d.update(l.getBytes(StandardCharsets.UTF_8));
                d.update(nl);
            }

            StringBuilder out = new StringBuilder(64);

            for (byte b : d.digest()) {
                // Two hex digits per byte, high nibble first; masking with 15 removes sign
                // extension, so byte -1 gives "ff" and not a negative digit.
                out.append(Character.forDigit(b >> 4 & 15, 16));
                out.append(Character.forDigit(b & 15, 16));
            }

            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required algorithm on every Java platform, so this is not an expected
            // path.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Rebuilds a program from lines read back from disk plus the saved toolpath marks and laser
     * start; call matches afterwards to confirm the lines are the recorded ones.
     */
    public StreamProgram program(List<String> lines) {
        return new StreamProgram(lines, toolpaths, laserStart);
    }

    public boolean matches(StreamProgram program) {
        // The size check comes first, and because && short-circuits, the fingerprint is not asked
        // for when the counts already differ.
        return program.lines().size() == lineCount && program.fingerprint().equals(fingerprint);
    }

    /**
     * Keys are written in alphabetical order, and nullable fields are left out when null.
     * machineID is upper-cased, and updated falls back to started. flavor and started must be
     * non-null here, or a NullPointerException results.
     */
    public ObjectNode toJson() {
        ObjectNode o = BurinJson.mapper().createObjectNode();
        o.put("acknowledged", acknowledged);
        o.put("dismissed", dismissed);
        if (ended != null) o.put("ended", ended);
        o.put("fingerprint", fingerprint);
        o.put("flavor", flavor.rawValue);
        if (fraction != null) o.put("fraction", fraction);
        o.put("job", job);
        if (laserStart != null) o.put("laserStart", laserStart);
        o.put("lineCount", lineCount);
        o.put("machine", machine);
        if (machineID != null) o.put("machineID", machineID.toString().toUpperCase(Locale.ROOT));
        if (position != null) {
            ObjectNode p = o.putObject("position");
            p.put("x", position.x());
            p.put("y", position.y());
            p.put("z", position.z());
        }
        o.put("started", seconds(started).toString());
        o.put("startedAt", startedAt);
        ArrayNode s = o.putArray("steps");
        for (String id : steps) s.add(id);
        ArrayNode t = o.putArray("toolpaths");
        for (ResumeMark m : toolpaths) {
            ObjectNode n = t.addObject();
            if (m.depth() != null) n.put("depth", m.depth());
            n.put("kind", m.kind().name());
            n.put("line", m.line());
            if (m.pass() != null) n.put("pass", m.pass());
            n.put("toolpath", m.toolpath());
        }
        o.put("updated", seconds(updated != null ? updated : started).toString());
        return o;
    }

    public static JobResumeRecord fromJson(JsonNode o) {
        // Requires job, machine, fingerprint and started as text, and lineCount and acknowledged
        // as ints; if any is absent or of another type, the result is null.
        if (o == null || !o.isObject()) return null;

        for (String k : new String[] {"job", "machine", "fingerprint", "started"}) {
            if (!o.path(k).isTextual()) return null;
        }

        if (!o.path("lineCount").isInt() || !o.path("acknowledged").isInt()) return null;

        try {
            JobResumeRecord r = new JobResumeRecord();
            r.job = o.get("job").asText();
            r.machine = o.get("machine").asText();
            // A malformed UUID throws IllegalArgumentException, which the catch below turns into
            // null; the upper-case form written by toJson parses back.
            r.machineID = o.hasNonNull("machineID") ? UUID.fromString(o.get("machineID").asText()) : null;
            GrblFlavor f = o.hasNonNull("flavor") ? GrblFlavor.fromRawValue(o.get("flavor").asText()) : null;
            // A missing flavor, or one fromRawValue returns null for, falls back to grbl11 instead
            // of rejecting the record.
            r.flavor = f != null ? f : GrblFlavor.grbl11;
            List<String> steps = new ArrayList<>();

            // path yields a missing node when the key is absent, and iterating it gives nothing,
            // so absent steps become an empty list.
            for (JsonNode n : o.path("steps")) {
                steps.add(n.asText());
            }

            r.steps = List.copyOf(steps);
            r.lineCount = o.get("lineCount").asInt();
            r.fingerprint = o.get("fingerprint").asText();
            r.acknowledged = o.get("acknowledged").asInt();
            // Older JSON without startedAt reads as 0.
            r.startedAt = o.path("startedAt").asInt(0);
            JsonNode p = o.path("position");
            // Inside a present position object, a missing coordinate reads as 0.0.
            r.position = p.isObject() ? new Vec3(p.path("x").asDouble(), p.path("y").asDouble(), p.path("z").asDouble()) : null;
            r.fraction = o.hasNonNull("fraction") ? o.get("fraction").asDouble() : null;
            List<ResumeMark> marks = new ArrayList<>();

            for (JsonNode n : o.path("toolpaths")) {
                ResumeMark.Kind kind = ResumeMark.Kind.fromRawValue(n.path("kind").asText());
                // Unlike flavor, a single unrecognised mark kind rejects the whole record.
                if (kind == null) return null;
                marks.add(new ResumeMark(kind, n.path("line").asInt(), n.path("toolpath").asText(""),
                    n.hasNonNull("pass") ? n.get("pass").asInt() : null,
                    n.hasNonNull("depth") ? n.get("depth").asDouble() : null));
            }

            r.toolpaths = List.copyOf(marks);
            r.laserStart = o.hasNonNull("laserStart") ? o.get("laserStart").asInt() : null;
            r.started = Instant.parse(o.get("started").asText());
            // Without updated, the record takes started, matching what toJson writes in that case.
            r.updated = o.hasNonNull("updated") ? Instant.parse(o.get("updated").asText()) : r.started;
            r.ended = o.hasNonNull("ended") ? o.get("ended").asText() : null;
            r.dismissed = o.path("dismissed").asBoolean(false);
            return r;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Compares every field. hashCode uses five of them, which stays consistent because records
     * that are equal agree on all five.
     */
    public boolean equals(Object x) {
        if (!(x instanceof JobResumeRecord r)) return false;
        else {
            return Objects.equals(job, r.job) && Objects.equals(machine, r.machine) && Objects.equals(machineID, r.machineID)
                && flavor == r.flavor && Objects.equals(steps, r.steps) && lineCount == r.lineCount
                && Objects.equals(fingerprint, r.fingerprint) && acknowledged == r.acknowledged && startedAt == r.startedAt
                && Objects.equals(position, r.position) && Objects.equals(fraction, r.fraction)
                && Objects.equals(toolpaths, r.toolpaths) && Objects.equals(laserStart, r.laserStart)
                && Objects.equals(started, r.started) && Objects.equals(updated, r.updated)
                && Objects.equals(ended, r.ended) && dismissed == r.dismissed;
        }
    }

    public int hashCode() {
        return Objects.hash(job, machine, fingerprint, lineCount, acknowledged);
    }
}
