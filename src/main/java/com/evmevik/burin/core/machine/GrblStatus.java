/*
 * Models one status report from the controller. parse turns an angle-bracketed line into a state
 * plus optional positions, feed, spindle, overrides and SD progress, accepting both a
 * pipe-delimited form and a comma-only form. scaled and resolved return adjusted copies and leave
 * the receiver unchanged, so a caller can rescale readings and fill in a missing position from a
 * known work offset. Fields are public and mutable, and copy shares the Vec3, Overrides and SD
 * objects rather than rebuilding them.
 */
package com.evmevik.burin.core.machine;

import com.evmevik.burin.core.Vec3;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class GrblStatus {
    public GrblStatus(String state) {
        this(state, null, null, null, null, null);
    }

    public GrblStatus(String state, Vec3 machinePosition, Vec3 workPosition, Vec3 workOffset, Double feed, Double spindle) {
        this.state = state;
        this.machinePosition = machinePosition;
        this.workPosition = workPosition;
        this.workOffset = workOffset;
        this.feed = feed;
        this.spindle = spindle;
    }

    public GrblStatus copy() {
        var s = new GrblStatus(state, machinePosition, workPosition, workOffset, feed, spindle);
        s.overrides = overrides;
        s.sd = sd;
        return s;
    }

    /**
     * The state may carry a sub-state after a colon, e.g. "Hold:0" gives "Hold"; the full string
     * is returned when split yields nothing.
     */
    public String baseState() {
        var parts = Grbl.split(state, ':');
        return parts.isEmpty() ? state : parts.get(0);
    }

    public static GrblStatus parse(String line) {
        // Anything not wrapped in < and > returns null, as does a report whose first field is
        // empty.
        if (!line.startsWith("<") || !line.endsWith(">") || line.length() < 2) {
            return null;
        }

        var body = line.substring(1, line.length() - 1);
        List<String> fields;

        if (body.contains("|")) {
            fields = Grbl.split(body, '|');
        } else {
            // Without '|', fields are separated by commas, which also sit inside the values. Re-join
            // tokens that continue the previous field (they carry no ':' of their own).
            fields = new ArrayList<>();
            // For example, "Idle,MPos:1.0,2.0,3.0,WPos:0,0,0" becomes "Idle", "MPos:1.0,2.0,3.0"
            // and "WPos:0,0,0". The first token always starts a field, even without a colon,
            // because it is the state.
            for (var token : Grbl.splitKeepingEmpty(body, ',')) {
                if (fields.isEmpty() || token.contains(":")) {
                    fields.add(token);
                } else {
                    fields.set(fields.size() - 1, fields.get(fields.size() - 1) + "," + token);
                }
            }
        }

        if (fields.isEmpty() || fields.get(0).isEmpty()) {
            return null;
        }

        var s = new GrblStatus(fields.get(0));
        for (var f : fields.subList(1, fields.size())) {
            var colon = f.indexOf(':');
            if (colon < 0) {
                continue; // Fields without a key are ignored.
            }

            var key = f.substring(0, colon);
            var value = f.substring(colon + 1);

            // Unknown keys are skipped, and a repeated key overwrites the earlier value.
            switch (key) {
                case "MPos" -> s.machinePosition = vec(value);
                case "WPos" -> s.workPosition = vec(value);
                case "WCO" -> s.workOffset = vec(value);
                case "FS" -> {
                    var numbers = doubles(value);
                    // FS supplies feed and then spindle, and a missing number leaves that value
                    // null; the plain F key below sets only feed.
                    s.feed = numbers.isEmpty() ? null : numbers.get(0);
                    s.spindle = numbers.size() > 1 ? numbers.get(1) : null;
                }
                case "F" -> s.feed = Grbl.parseDouble(value);
                case "Ov" -> {
                    var numbers = new ArrayList<Integer>();
                    for (var p : Grbl.split(value, ',')) {
                        var i = Grbl.parseInt(p);
                        if (i != null) {
                            numbers.add(i);
                        }
                    }
                    // Overrides are kept only when exactly three integers parse, in the order
                    // feed, rapid, spindle; otherwise they stay as they were.
                    if (numbers.size() == 3) {
                        s.overrides = new Overrides(numbers.get(0), numbers.get(1), numbers.get(2));
                    }
                }
                case "SD" -> s.sd = GrblSDProgress.parse(value);
            }
        }

        return s;
    }

    private static List<Double> doubles(String v) {
        var numbers = new ArrayList<Double>();
        // Parts that don't parse are dropped, so later numbers move up, e.g. "1,x,3" gives [1.0,
        // 3.0].
        for (var p : Grbl.split(v, ',')) {
            var d = Grbl.parseDouble(p);
            if (d != null) {
                numbers.add(d);
            }
        }
        return numbers;
    }

    private static Vec3 vec(String v) {
        var numbers = doubles(v);
        // Fewer than two numbers give null, and a missing Z defaults to 0, so "5,6" gives (5, 6,
        // 0).
        if (numbers.size() < 2) {
            return null;
        }
        return new Vec3(numbers.get(0), numbers.get(1), numbers.size() > 2 ? numbers.get(2) : 0);
    }

    /**
     * Multiplies positions, offset and feed by k, leaving spindle, overrides and SD unchanged; for
     * example, a feed of 10 with k = 25.4 becomes 254.
     */
    public GrblStatus scaled(double k) {
        var s = copy();
        s.machinePosition = scale(machinePosition, k);
        s.workPosition = scale(workPosition, k);
        s.workOffset = scale(workOffset, k);
        s.feed = feed == null ? null : feed * k;
        return s;
    }

    private static Vec3 scale(Vec3 v, double k) {
        return v == null ? null : new Vec3(v.x() * k, v.y() * k, v.z() * k);
    }

    /**
     * The report's own WCO takes priority over the supplied offset, and with neither the copy is
     * returned as is. For example, MPos (10, 5, 0) with offset (2, 1, 0) and no WPos gives WPos
     * (8, 4, 0). When both positions are present, neither is recomputed.
     */
    public GrblStatus resolved(Vec3 offset) {
        var s = copy();
        var o = workOffset != null ? workOffset : offset;
        if (o == null) {
            return s;
        }

        s.workOffset = o;
        // Derive whichever position is missing from the other one and the offset.
        if (machinePosition != null && workPosition == null) {
            var mp = machinePosition;
            s.workPosition = new Vec3(mp.x() - o.x(), mp.y() - o.y(), mp.z() - o.z());
        }
        if (workPosition != null && machinePosition == null) {
            var w = workPosition;
            s.machinePosition = new Vec3(w.x() + o.x(), w.y() + o.y(), w.z() + o.z());
        }
        return s;
    }

    /**
     * All eight fields take part, matching hashCode below.
     */
    public boolean equals(Object o) {
        if (!(o instanceof GrblStatus b)) {
            return false;
        }
        return Objects.equals(state, b.state)
                && Objects.equals(machinePosition, b.machinePosition)
                && Objects.equals(workPosition, b.workPosition)
                && Objects.equals(workOffset, b.workOffset)
                && Objects.equals(feed, b.feed)
                && Objects.equals(spindle, b.spindle)
                && Objects.equals(overrides, b.overrides)
                && Objects.equals(sd, b.sd);
    }

    public int hashCode() {
        return Objects.hash(state, machinePosition, workPosition, workOffset, feed, spindle, overrides, sd);
    }

    public String toString() {
        return "GrblStatus["
                + state + ", MPos " + machinePosition + ", WPos " + workPosition
                + ", WCO " + workOffset + ", F " + feed + ", S " + spindle
                + ", Ov " + overrides + (sd != null ? ", " + sd : "") + "]";
    }

    public String state;
    public Vec3 machinePosition;
    public Vec3 workPosition;
    public Vec3 workOffset;
    public Double feed;
    public Double spindle;
    public Overrides overrides;
    public GrblSDProgress sd;

    /**
     * Integer values from the Ov field, in field order.
     */
    public record Overrides(int feed, int rapid, int spindle) {
    }
}
