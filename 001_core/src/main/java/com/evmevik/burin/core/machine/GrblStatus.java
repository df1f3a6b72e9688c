/*
 * Decodes one GRBL real-time status line into a mutable object with public fields, and derives
 * adjusted copies from it. `parse` strips the angle brackets and splits the body into fields,
 * either by '|' or by regrouping comma tokens. The first field becomes the state, and the others
 * are matched by their key before the colon. `scaled` and `resolved` each start from `copy`, so
 * the original frame is left unchanged.
 */
package com.evmevik.burin.core.machine;

import com.evmevik.burin.core.Vec3;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A decoded GRBL real-time status frame, {@code <Idle|MPos:0,0,0|...>}.
 */
public final class GrblStatus {
    /**
     * Holds the raw first field, including any ':' suffix; `baseState` strips that suffix.
     */
    public String state;
    public Vec3 machinePosition;
    public Vec3 workPosition;
    public Vec3 workOffset;
    public Double feed;
    public Double spindle;
    /**
     * No constructor sets this; only `parse` or `copy` fills it.
     */
    public Overrides overrides;

    /** F / R / S overrides as the controller reports them (percent). */
    public record Overrides(int feed, int rapid, int spindle) {}

    public GrblStatus(String state) {
        this(state, null, null, null, null, null);
    }

    public GrblStatus(String state, Vec3 machinePosition, Vec3 workPosition, Vec3 workOffset,
                      Double feed, Double spindle) {
        this.state = state;
        this.machinePosition = machinePosition;
        this.workPosition = workPosition;
        this.workOffset = workOffset;
        this.feed = feed;
        this.spindle = spindle;
    }

    /**
     * The constructor does not take overrides, so they are assigned separately. The `Vec3`
     * references are shared with the new object, not rebuilt.
     */
    public GrblStatus copy() {
        GrblStatus s = new GrblStatus(state, machinePosition, workPosition, workOffset, feed,
                spindle);
        s.overrides = overrides;
        return s;
    }

    /** The machine state with any substate / alarm-number suffix dropped, e.g. {@code "Jog:1"} to {@code "Jog"}. */
    public String baseState() {
        List<String> parts = Grbl.split(state, ':');
        // When the split yields nothing, the unsplit state is returned as it is.
        return parts.isEmpty() ? state : parts.get(0);
    }

    /** Parses one status frame; null unless the whole line is {@code <...>}. */
    public static GrblStatus parse(String line) {
        // Any line not wrapped in '<' and '>' yields null, including an empty line.
        if (!(line.startsWith("<") && line.endsWith(">")) || line.length() < 2) {
            return null;
        }
        // Fields are separated by '|', or else by commas; in the comma form the
        // values contain commas themselves (MPos:x,y,z), so a token with no ':'
        // continues the previous field's value.
        String body = line.substring(1, line.length() - 1);
        List<String> fields;
        if (body.contains("|")) {
            fields = Grbl.split(body, '|');
        } else {
            fields = new ArrayList<>();
            // For example, "Idle,MPos:1,2,3,WPos:0,0,0" regroups into "Idle", "MPos:1,2,3" and
            // "WPos:0,0,0".
            for (String token : Grbl.splitKeepingEmpty(body, ',')) {
                if (fields.isEmpty() || token.contains(":")) {
                    fields.add(token);
                } else {
                    fields.set(fields.size() - 1,
                            fields.get(fields.size() - 1) + "," + token);
                }
            }
        }
        // A frame whose state field is empty is rejected as a whole.
        if (fields.isEmpty() || fields.get(0).isEmpty()) {
            return null;
        }
        GrblStatus s = new GrblStatus(fields.get(0));
        for (String f : fields.subList(1, fields.size())) {
            int colon = f.indexOf(':');
            // Fields with no colon carry no key and are skipped.
            if (colon < 0) {
                continue;
            }
            String key = f.substring(0, colon);
            String value = f.substring(colon + 1);
            switch (key) {
                case "MPos" -> s.machinePosition = vec(value);
                case "WPos" -> s.workPosition = vec(value);
                case "WCO" -> s.workOffset = vec(value);
                case "F" -> s.feed = Grbl.parseDouble(value);
                // If a frame has both F and FS, the later one wins for feed. FS also sets the
                // spindle when it has a second number.
                case "FS" -> {
                    List<Double> n = doubles(value);
                    s.feed = n.isEmpty() ? null : n.get(0);
                    s.spindle = n.size() > 1 ? n.get(1) : null;
                }
                case "Ov" -> {
                    List<Integer> n = new ArrayList<>();
                    for (String p : Grbl.split(value, ',')) {
                        Integer i = Grbl.parseInt(p);
                        if (i != null) {
                            n.add(i);
                        }
                    }
                    // Overrides are kept only when exactly three integers parse; otherwise the
                    // field stays null.
                    if (n.size() == 3) {
                        s.overrides = new Overrides(n.get(0), n.get(1), n.get(2));
                    }
                }
                default -> { }
            }
        }
        return s;
    }

    /**
     * Parts that fail to parse are dropped, not kept as gaps, so "1,x,3" gives [1, 3].
     */
    private static List<Double> doubles(String v) {
        List<Double> n = new ArrayList<>();
        for (String p : Grbl.split(v, ',')) {
            Double d = Grbl.parseDouble(p);
            if (d != null) {
                n.add(d);
            }
        }
        return n;
    }

    private static Vec3 vec(String v) {
        List<Double> n = doubles(v);
        // At least two numbers are required. Two numbers give z = 0.0, so "5,7" becomes (5, 7, 0),
        // and any numbers after the third are ignored.
        if (n.size() < 2) {
            return null;
        }
        return new Vec3(n.get(0), n.get(1), n.size() > 2 ? n.get(2) : 0.0);
    }

    /** This frame with every reported position and the feed × {@code k} (an inch frame → the document's mm). */
    public GrblStatus scaled(double k) {
        // Only positions and feed are multiplied; spindle and overrides carry over unchanged. With
        // k = 25.4, MPos (1, 2, 0) becomes (25.4, 50.8, 0) and feed 10 becomes 254.
        GrblStatus s = copy();
        s.machinePosition = m(machinePosition, k);
        s.workPosition = m(workPosition, k);
        s.workOffset = m(workOffset, k);
        s.feed = feed == null ? null : feed * k;
        return s;
    }

    private static Vec3 m(Vec3 v, double k) {
        return v == null ? null : new Vec3(v.x() * k, v.y() * k, v.z() * k);
    }

    /** A copy with the missing position derived (a frame carries work OR machine; WCO decides), falling back to {@code offset}. */
    public GrblStatus resolved(Vec3 offset) {
        GrblStatus s = copy();
        // The frame's own WCO takes priority over the argument. When neither exists, a plain copy
        // is returned.
        Vec3 o = workOffset != null ? workOffset : offset;
        if (o == null) {
            return s;
        }
        s.workOffset = o;
        // For example, MPos (10, 5, 0) with offset (2, 1, 0) gives WPos (8, 4, 0). A frame that
        // already carries both positions keeps them as reported.
        if (machinePosition != null && workPosition == null) {
            s.workPosition = new Vec3(
                    machinePosition.x() - o.x(), machinePosition.y() - o.y(), machinePosition.z() - o.z());
        }
        if (workPosition != null && machinePosition == null) {
            s.machinePosition = new Vec3(
                    workPosition.x() + o.x(), workPosition.y() + o.y(), workPosition.z() + o.z());
        }
        return s;
    }

    @Override
    public boolean equals(Object o) {
        // All seven fields take part, including overrides, matching `hashCode`.
        if (!(o instanceof GrblStatus b)) {
            return false;
        }
        return Objects.equals(state, b.state)
                && Objects.equals(machinePosition, b.machinePosition)
                && Objects.equals(workPosition, b.workPosition)
                && Objects.equals(workOffset, b.workOffset)
                && Objects.equals(feed, b.feed)
                && Objects.equals(spindle, b.spindle)
                && Objects.equals(overrides, b.overrides);
    }

    @Override
    public int hashCode() {
        return Objects.hash(state, machinePosition, workPosition, workOffset, feed, spindle,
                overrides);
    }

    @Override
    public String toString() {
        return "GrblStatus[" + state + ", MPos " + machinePosition
                + ", WPos " + workPosition + ", WCO " + workOffset
                + ", F " + feed + ", S " + spindle + ", Ov " + overrides + "]";
    }
}
