/*
 * Checks a job against the machine's travel before it starts. It builds a MachineTravel model from
 * the GRBL settings and, when both are known, the machine position and work offset. It reads the
 * job's extents with JobExtents and compares each axis's low and high extremes with the travel
 * range and any alternate range. Overruns past 0.005 mm are collected with the earliest line
 * first, and the job's X/Y span is compared with the work area. These combine into a
 * TravelVerdict. Overruns decide the verdict only with soft limits on; otherwise they appear only
 * in the log line that logLine builds.
 */
package com.evmevik.burin.core.machine;

import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.Vec3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/** Pre-flight travel check: the job's extents against the machine's travel. */
public final class TravelCheck {
    /** A job at most this much (mm) bigger than the work area isn't flagged as oversize. */
    public static final double oversizeTolerance = 0.05;

    private TravelCheck() {}

    public static TravelReport check(List<String> lines, Vec3 machinePosition, Vec3 workOffset,
                                     GrblSettings settings, Boolean espFirmware, Vec2 workArea,
                                     double rapidRate) {
        // Job times are left unscaled.
        return check(lines, machinePosition, workOffset, settings, espFirmware, workArea, rapidRate, 1.0);
    }

    public static TravelReport check(List<String> lines, Vec3 machinePosition, Vec3 workOffset,
                                     GrblSettings settings, Boolean espFirmware, Vec2 workArea,
                                     double rapidRate, double timeFactor) {
        // Positioned needs both values, because the machine frame is only found from the head
        // position together with the offset.
        boolean positioned = machinePosition != null && workOffset != null;
        // The positions are only evidence for the travel model when both are known.
        List<Vec3> evidence = positioned ? List.of(machinePosition, workOffset) : List.of();
        // With no settings there is no travel model, so only the work-area size check can still
        // fire.
        MachineTravel travel = settings != null ? MachineTravel.from(settings, evidence, espFirmware) : null;
        boolean framed = travel != null && (travel.softLimits() || travel.homing());

        // Travel ranges for the reader, only when the head position and a frame (soft limits or
        // homing) are known.
        List<TravelRange> ranges = Arrays.asList(null, null, null);
        // Arrays.asList gives a fixed-size list whose slots can be set; slot order follows
        // TravelAxis.index(), and a slot stays null when the axis range is unknown.
        if (positioned && framed) {
            for (int i = 0; i < 3; i++) {
                ranges.set(i, travel.axes().get(i) != null ? travel.axes().get(i).range() : null);
            }
        }

        // A NaN, infinite, zero or negative factor falls back to 1; 0.5 would halve every reported
        // time.
        double k = Double.isFinite(timeFactor) && timeFactor > 0 ? timeFactor : 1;

        // Reads against a zero-homed frame when the position is unknown: only the span is judged.
        Vec3 zero = new Vec3(0, 0, 0);
        // When only the work offset is known it also stands in for the head position; extents are
        // read in millimetres.
        var e = JobExtents.read(lines, machinePosition != null ? machinePosition : workOffset != null ? workOffset : zero,
                workOffset != null ? workOffset : zero, rapidRate, ranges, Units.millimeters);

        List<TravelOverrun> overruns = new ArrayList<>();
        if (positioned && travel != null && (travel.softLimits() || travel.homing())) {
            for (TravelAxis a : TravelAxis.values()) {
                var ax = travel.axes().get(a.index());
                if (ax == null) continue;
                for (boolean high : new boolean[]{false, true}) {
                    var extreme = high ? e.high[a.index()] : e.low[a.index()];
                    if (extreme == null) continue;
                    // Positive distance means past the edge: a high end of 300 and an extreme of
                    // 412.7 give 112.7 mm.
                    double distance = high ? extreme.value() - ax.range().high() : ax.range().low() - extreme.value();
                    if (distance <= 0.005) continue;
                    // The overrun is reported at the first line that goes past the edge.
                    var f = high ? e.firstAbove[a.index()] : e.firstBelow[a.index()];
                    var first = f != null ? f : extreme;
                    // Sure when there is no alternate range, or when the extreme is also more than
                    // 0.005 mm past it; e.g. an extreme of 412.7 against an alternate range that
                    // reaches 450 is not sure.
                    boolean sure = ax.other() == null || ax.other().past(extreme.value()) > 0.005;
                    // Seconds are scaled by the time factor here, so TravelOverrun carries the
                    // adjusted time.
                    overruns.add(new TravelOverrun(a, high, distance, first.line(), first.seconds() * k, sure));
                }
                // Against the axis's other possible range, overruns not already listed are noted as unsure.
                var other = ax.other();
                if (other != null) {
                    for (boolean high : new boolean[]{false, true}) {
                        var extreme = high ? e.high[a.index()] : e.low[a.index()];
                        if (extreme == null) continue;
                        boolean listed = false;
                        // Skips a side already listed from the main range, so each axis and side
                        // appears at most once.
                        for (var o : overruns) if (o.axis() == a && o.high() == high) listed = true;
                        if (listed) continue;
                        double distance = high ? extreme.value() - other.high() : other.low() - extreme.value();
                        if (distance > 0.005) {
                            overruns.add(new TravelOverrun(a, high, distance, extreme.line(),
                                    extreme.seconds() * k, false));
                        }
                    }
                }
            }
        }
        // Earliest line first.
        overruns.sort(Comparator.comparingInt(TravelOverrun::line));

        // The declared work area, else width × height of the travel ranges.
        Vec2 area = workArea;
        // Derived from the range spans: X from -300 to 0 and Y from -200 to 0 give a 300 × 200
        // area.
        if (area == null && travel != null && travel.axes().get(0) != null && travel.axes().get(1) != null) {
            var x = travel.axes().get(0).range();
            var y = travel.axes().get(1).range();
            area = new Vec2(x.high() - x.low(), y.high() - y.low());
        }
        var span = new Vec2(e.span(TravelAxis.x), e.span(TravelAxis.y));
        // Needs a positive area on both axes; with a 300 mm wide area a 300.04 mm span passes and
        // a 300.06 mm span is flagged.
        Vec2 oversize = area != null && area.x() > 0 && area.y() > 0
                && (span.x() > area.x() + oversizeTolerance || span.y() > area.y() + oversizeTolerance)
                ? span : null;

        // Soft limits on means the firmware would alarm, so overruns decide the verdict only then.
        boolean softLimits = travel != null && travel.softLimits();
        // Overruns only count when soft limits are on; a sure overrun blocks, anything else warns.
        List<TravelOverrun> asked = softLimits ? overruns : java.util.List.of();
        List<TravelOverrun> sure = asked.stream().filter(TravelOverrun::sure).toList();
        TravelVerdict verdict;
        // A Blocked verdict carries only the sure overruns; unsure ones and any oversize are left
        // out of it.
        if (!sure.isEmpty()) verdict = new TravelVerdict.Blocked(sure);
        else if (asked.isEmpty() && oversize == null) verdict = TravelVerdict.OK;
        else verdict = new TravelVerdict.Warning(List.copyOf(asked), oversize, area);

        // With soft limits off, the overruns only go to the log line.
        return new TravelReport(e, travel, verdict,
                logLine(e, travel, positioned, verdict, softLimits ? List.of() : overruns));
    }

    /**
     * Builds one line in a fixed order: verdict part, job spans, travel ranges with soft-limit and
     * homing state, unchecked G28/G30, overruns not asked about, and "OK" for an Ok verdict.
     */
    static String logLine(JobExtents e, MachineTravel travel, boolean positioned,
                          TravelVerdict verdict, List<TravelOverrun> noted) {
        var s = new StringBuilder("preflight: ");
        if (verdict instanceof TravelVerdict.Blocked b) {
            s.append("blocked: ").append(String.join("; ",
                    b.overruns().stream().map(TravelCheck::overrunLog).toList())).append("; ");
        } else if (verdict instanceof TravelVerdict.Warning w) {
            // Copied into an ArrayList because toList() is unmodifiable and the oversize part is
            // appended.
            var parts = new java.util.ArrayList<String>(w.overruns().stream().map(TravelCheck::overrunLog).toList());
            if (w.oversize() != null) {
                Vec2 v = w.oversize();
                parts.add("job " + TravelCheckText.number(v.x()) + " × " + TravelCheckText.number(v.y())
                        + " mm is bigger than the work area"
                        + (w.workArea() != null
                                ? " " + TravelCheckText.number(w.workArea().x()) + " × "
                                        + TravelCheckText.number(w.workArea().y()) + " mm" : ""));
            }
            s.append("warning: ").append(String.join("; ", parts)).append("; ");
        }

        var spans = new java.util.ArrayList<String>();
        for (TravelAxis a : TravelAxis.values()) {
            var l = e.low[a.index()];
            var h = e.high[a.index()];
            // An axis the job never moves has no extremes and is left out; if none move the line
            // says "doesn't move".
            if (l == null || h == null) continue;
            spans.add(a.letter() + " " + TravelCheckText.number(l.value()) + "…"
                    + TravelCheckText.number(h.value()));
        }
        s.append("job ").append(spans.isEmpty() ? "doesn't move" : String.join(", ", spans))
                .append(positioned ? " in machine coords" : " in work coords (head position unknown)");

        if (travel != null) {
            var ranges = new java.util.ArrayList<String>();
            for (TravelAxis a : TravelAxis.values()) {
                var ax = travel.axes().get(a.index());
                if (ax == null) continue;
                ranges.add(a.letter() + " " + ax.range().text()
                        + (ax.other() != null ? " (or " + ax.other().text() + ")" : ""));
            }
            s.append("; travel ").append(String.join(", ", ranges))
                    .append(" (soft limits ").append(travel.softLimits() ? "on" : "off")
                    .append(", homing ").append(travel.homing() ? "on" : "off").append(")");
        } else {
            s.append("; travel unknown");
        }
        if (!e.storedPositionLines.isEmpty()) {
            s.append("; G28/G30 at line ").append(e.storedPositionLines.get(0) + 1).append(" not checked");
        }
        if (!noted.isEmpty()) {
            s.append("; not asked (soft limits off): ").append(
                    String.join("; ", noted.stream().map(TravelCheck::overrunLog).toList()));
        }
        if (verdict instanceof TravelVerdict.Ok) {
            s.append("; OK");
        }
        return s.toString();
    }

    static String overrunLog(TravelOverrun o) {
        return o.axis().letter() + " goes " + TravelCheckText.number(o.distance()) + " mm past travel"
                + (o.high() ? " (high end)" : " (low end)") + " at line " + (o.line() + 1)
                + " (~" + TravelCheckText.minutes(o.seconds()) + ")"
                + (o.sure() ? "" : ", if the firmware counts that way");
    }
}
