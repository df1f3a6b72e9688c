/*
 * Builds one shared time and distance axis over several G-code programs played in order. The
 * constructor parses each program with GcodeMotion.parse, starting where the previous program
 * ended, and shifts every move by that program's offset into board coordinates. It also records
 * each move's start time and the cumulative travel before it. Queries binary-search either the
 * start times (segmentIndex) or the cumulative distances (timeAtDistance) and then interpolate
 * inside one segment. distance and timeAtDistance convert between the two axes, and timeAfter
 * chains them.
 */
package com.evmevik.burin.core.simulation;

import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.Vec3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The whole cut as one timeline. Several programs are played back to back; each program's moves are
 * shifted by its offset into board coordinates, and each one starts where the previous one ended.
 */
public final class CutTimeline {
    public final List<CutProgram> programs;
    public final List<Segment> segments;
    public final List<Marker> markers;
    public final double duration;
    /**
     * Parallel to segments: entry k is the travel before segment k. Lengths are never negative, so
     * the entries never decrease, which the binary search in timeAtDistance relies on.
     */
    private final double[] distances;
    public final double pathLength;

    /** A useful move, with its place on the combined timeline and its program. */
    public record Segment(MotionSegment motion, double startTime, int program, int toolpath) {
        public double endTime() {
            return startTime + motion.seconds;
        }
    }

    public record Marker(String name, int program, double time) {
    }

    /** State at a moment, in board coordinates. */
    public record State(Vec3 position,
                        int segment,
                        int program,
                        int toolpath,
                        int line,
                        MotionSegment.Kind kind,
                        double feed,
                        double power) {
    }

    /**
     * The first start is the first program's offset in X and Y at height safeZ, so with offset
     * (10,5,0) and safeZ 5 the first program starts at local (0,0,5).
     */
    public CutTimeline(List<CutProgram> programs, double safeZ) {
        this.programs = List.copyOf(programs);
        var segments = new ArrayList<Segment>();
        var markers = new ArrayList<Marker>();
        double time = 0;
        double distance = 0;
        var distances = new ArrayList<Double>();
        var board = new Vec3(programs.isEmpty() ? 0 : programs.get(0).offset().x(), programs.isEmpty() ? 0 : programs.get(0).offset().y(), safeZ);
        for (int programIndex = 0; programIndex < programs.size(); programIndex++) {
            var program = programs.get(programIndex);
            var offset = program.offset();
            // parse works in program coordinates, so the board position is moved into this
            // program's frame here and every move is shifted back by the same offset below.
            var start = new Vec3(board.x() - offset.x(), board.y() - offset.y(), board.z() - offset.z());
            var moves = GcodeMotion.parse(program.text(), start, program.rapidRate(), program.maxPower());
            int nextMarker = 0;
            var lines = program.toolpathLines();
            var names = program.toolpathNames();
            for (var move : moves) {
                // Emits a marker for each toolpath whose first line is at or before this move's
                // line, stamped with the time this move starts; the scan stops at the first later
                // line.
                while (nextMarker < lines.size() && lines.get(nextMarker) <= move.line) {
                    // A missing name falls back to a 1-based label.
                    markers.add(new Marker(nextMarker < names.size() ? names.get(nextMarker) : "Toolpath " + (nextMarker + 1), programIndex, time));
                    nextMarker++;
                }
                move.start = new Vec3(move.start.x() + offset.x(), move.start.y() + offset.y(), move.start.z() + offset.z());
                move.end = new Vec3(move.end.x() + offset.x(), move.end.y() + offset.y(), move.end.z() + offset.z());
                if (move.center != null) {
                    move.center = new Vec2(move.center.x() + offset.x(), move.center.y() + offset.y());
                }
                // The toolpath index is -1 for moves before the program's first toolpath line.
                segments.add(new Segment(move, time, programIndex, nextMarker - 1));
                distances.add(distance);
                time += move.seconds;
                distance += move.length();
                // Carries the end of the last move across programs so the next one continues from
                // it.
                board = move.end;
            }
        }
        this.segments = Collections.unmodifiableList(segments);
        this.markers = Collections.unmodifiableList(markers);
        this.duration = time;
        this.distances = new double[distances.size()];
        for (int i = 0; i < this.distances.length; i++) this.distances[i] = distances.get(i);
        this.pathLength = distance;
    }

    public double distanceAt(int segment) {
        return distances[segment];
    }

    /**
     * Before the first segment the fraction clamps to 0, and past the end it clamps to 1 on the
     * last segment, so the result stays within 0..pathLength; an empty timeline gives 0.
     */
    public double distance(double time) {
        Integer active = segmentIndex(time);
        if (active == null) return 0;
        return distances[active] + fraction(active, time) * segments.get(active).motion().length();
    }

    /**
     * Inverse of distance, clamped to 0..duration.
     */
    public double timeAtDistance(double cutDistance) {
        if (segments.isEmpty()) return 0;
        if (cutDistance <= 0) return 0;
        if (cutDistance >= pathLength) return duration;
        int lo = 0;
        int hi = segments.size() - 1;
        while (lo < hi) {
            // Rounding mid up keeps lo = mid from stalling when hi = lo + 1; the search ends on
            // the last segment starting at or before cutDistance.
            int mid = (lo + hi + 1) / 2;
            if (distances[mid] <= cutDistance) lo = mid; else hi = mid - 1;
        }
        while (lo > 0 && segments.get(lo).motion().length() <= 0 && distances[lo] >= cutDistance) lo--;
        var segment = segments.get(lo);
        double length = segment.motion().length();
        if (!(length > 0)) return segment.startTime();
        // Interpolates linearly inside the segment: starting at distance 4, length 2, 3 s long and
        // starting at time 10, cutDistance 5 gives 10 + 0.5 × 3 = 11.5.
        return Math.min(duration, segment.startTime() + (cutDistance - distances[lo]) / length * segment.motion().seconds);
    }

    /** Time after a travel distance, not after an arbitrary 3D geometric length. */
    public double timeAfter(double time, double travelMillimetres) {
        // Negative travel moves backward; both ends clamp through timeAtDistance.
        return timeAtDistance(distance(time) + travelMillimetres);
    }

    /**
     * Returns the last segment whose start is at or before time, 0 for times before the start, and
     * null only when there are no segments.
     */
    public Integer segmentIndex(double time) {
        if (segments.isEmpty()) return null;
        int lo = 0;
        int hi = segments.size() - 1;
        while (lo < hi) {
            int mid = (lo + hi + 1) / 2;
            if (segments.get(mid).startTime() <= time) lo = mid; else hi = mid - 1;
        }
        return lo;
    }

    /**
     * A segment with no duration counts as finished (1); otherwise elapsed time over duration,
     * clamped to 0..1.
     */
    public double fraction(int index, double time) {
        var segment = segments.get(index);
        if (!(segment.motion().seconds > 0)) return 1;
        return Math.min(1, Math.max(0, (time - segment.startTime()) / segment.motion().seconds));
    }

    /**
     * Null on an empty timeline; the position is interpolated along the segment's line or arc.
     */
    public State state(double time) {
        Integer index = segmentIndex(time);
        if (index == null) return null;
        var segment = segments.get(index);
        double fraction = fraction(index, time);
        var motion = segment.motion();
        return new State(motion.point(fraction), index, segment.program(), segment.toolpath(), motion.line, motion.kind, motion.feed, motion.power);
    }

    public Tool tool(double time) {
        Integer index = segmentIndex(time);
        // The tool of the program that owns the active segment.
        return index == null ? null : programs.get(segments.get(index).program()).tool();
    }
}
