package com.evmevik.burin.core.simulation;

import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.Vec3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A whole job's toolpaths: every program's moves chained on one shared clock and path-length axis.
 * Each program is parsed in its own frame and its moves are shifted by the program's offset onto
 * the shared board.
 */
public final class CutTimeline {

    /** One move on the shared timeline, remembering which program and toolpath it belongs to. */
    public record Segment(MotionSegment motion, double startTime, int program, int toolpath) {
        public double endTime() { return startTime + motion.seconds; }
    }

    /** A toolpath boundary — where one item's moves begin on the shared timeline. */
    public record Marker(String name, int program, double time) {}

    /** Everything needed to draw the board state at one moment. */
    public record State(Vec3 position, int segment, int program, int toolpath,
                        int line, MotionSegment.Kind kind, double feed, double power) {}

    public final List<CutProgram> programs;
    public final List<Segment> segments;
    public final List<Marker> markers;
    public final double duration;
    public final double pathLength;

    /** Cumulative path distance at each segment's start, aligned with {@link #segments} — O(log n) lookups. */
    private final double[] distances;

    /**
     * Builds the timeline, chaining the programs' moves end-to-end. Each program starts where the
     * previous one ended (the first at its own offset, at {@code safeZ}), and segment endpoints are
     * shifted by each program's offset so everything lands on the shared board.
     */
    public CutTimeline(List<CutProgram> programs, double safeZ) {
        // The list is copied so later changes to the caller's list cannot shift program indices
        // stored in segments and markers.
        this.programs = List.copyOf(programs);
        List<Segment> segs = new ArrayList<>();
        List<Marker> marks = new ArrayList<>();
        double t = 0, d = 0;
        List<Double> dists = new ArrayList<>();

        Vec3 board = new Vec3(this.programs.isEmpty() ? 0 : this.programs.get(0).offset().x(),
                this.programs.isEmpty() ? 0 : this.programs.get(0).offset().y(), safeZ);
        for (int pi = 0; pi < programs.size(); pi++) {
            CutProgram p = programs.get(pi);
            Vec3 o = p.offset();
            // Parse each program in its own frame, starting where the previous program left the tool.
            Vec3 start = new Vec3(board.x() - o.x(), board.y() - o.y(), board.z() - o.z());
            List<MotionSegment> moves = GcodeMotion.parse(
                    p.text(), start, p.rapidRate(), p.maxPower(), p.dwellMilliseconds(),
                    p.units(), p.laserMode(), p.beamArmed());
            int mark = 0;
            // Turn the program's line→toolpath marks into time markers at the first move at or past each mark line.
            List<Integer> lines = p.toolpathLines();
            List<String> names = p.toolpathNames();
            for (MotionSegment move : moves) {
                // Several marks can fall before the same move, so each gets a marker at this same
                // time; a mark past the last move never gets one.
                while (mark < lines.size() && lines.get(mark) <= move.line) {
                    marks.add(new Marker(mark < names.size() ? names.get(mark) : "Toolpath " + (mark + 1),
                            pi, t));
                    mark++;
                }
                // Segments are mutated in place, so the parsed list must not be reused elsewhere
                // expecting program-frame coordinates.
                move.start = new Vec3(move.start.x() + o.x(), move.start.y() + o.y(), move.start.z() + o.z());
                move.end = new Vec3(move.end.x() + o.x(), move.end.y() + o.y(), move.end.z() + o.z());
                if (move.center != null) {
                    move.center = new Vec3(move.center.x() + o.x(), move.center.y() + o.y(), move.center.z() + o.z());
                }
                // Toolpath is mark - 1, so moves before the first mark line get -1.
                segs.add(new Segment(move, t, pi, mark - 1));
                dists.add(d);
                t += move.seconds;
                d += move.length();
                // The next program starts from this board-space end point, not from its own
                // offset.
                board = move.end;
            }
        }
        this.segments = Collections.unmodifiableList(segs);
        this.markers = Collections.unmodifiableList(marks);
        this.duration = t;
        this.distances = new double[dists.size()];
        for (int i = 0; i < distances.length; i++) distances[i] = dists.get(i);
        this.pathLength = d;
    }

    /** Cumulative path distance (mm) at a move's start. */
    public double distanceAt(int index) {
        return distances[index];
    }

    /** Cumulative path distance (mm) at a moment, interpolated within the move by elapsed time (O(log n)). */
    public double distance(double t) {
        Integer idx = segmentIndex(t);
        if (idx == null) return 0;
        // Example: a 10 mm move starting at 25 mm, half elapsed, gives 30 mm.
        return distances[idx] + fraction(idx, t) * segments.get(idx).motion().length();
    }

    /**
     * The time at which the cumulative path distance {@code d} is reached, clamped to
     * 0…{@link #duration}.
     */
    public double timeAtDistance(double d) {
        if (segments.isEmpty()) return 0;
        if (d <= 0) return 0;
        if (d >= pathLength) return duration;
        int lo = 0, hi = segments.size() - 1;
        while (lo < hi) {                 // the last move starting at or before this distance
            // Rounds mid up so lo = mid always makes progress; rounding down would loop forever
            // when hi = lo + 1.
            int mid = (lo + hi + 1) / 2;
            if (distances[mid] <= d) lo = mid; else hi = mid - 1;
        }
        // Step back over zero-length moves that share this start distance.
        while (lo > 0 && segments.get(lo).motion().length() <= 0 && distances[lo] >= d) lo--;
        Segment s = segments.get(lo);
        double len = s.motion().length();
        // The negated test also catches NaN lengths.
        if (!(len > 0)) return s.startTime();
        // Example: 4 mm into a 10 mm, 6 s move starting at 12 s gives 12 + 2.4 = 14.4 s.
        return Math.min(duration, s.startTime() + (d - distances[lo]) / len * s.motion().seconds);
    }

    /** The moment {@code millimeters} of travel path after {@code fromTime}. */
    public double timeAfter(double fromTime, double millimeters) {
        return timeAtDistance(distance(fromTime) + millimeters);
    }

    /** Index of the move being executed at time {@code t}, or null when there are none. Binary search. */
    public Integer segmentIndex(double t) {
        if (segments.isEmpty()) return null;
        int lo = 0, hi = segments.size() - 1;
        while (lo < hi) {                 // the latest segment whose start has passed
            int mid = (lo + hi + 1) / 2;
            // Times before 0 fall to index 0 and times past duration to the last move; fraction
            // then clamps.
            if (segments.get(mid).startTime() <= t) lo = mid; else hi = mid - 1;
        }
        return lo;
    }

    /** Fraction 0…1 of the given move elapsed at time t. */
    public double fraction(int index, double t) {
        Segment s = segments.get(index);
        // Zero-time moves count as finished, so the state shows their end point.
        if (!(s.motion().seconds > 0)) return 1;
        return Math.min(1, Math.max(0, (t - s.startTime()) / s.motion().seconds));
    }

    /** The board state at time t, or null for an empty timeline. */
    public State state(double t) {
        Integer index = segmentIndex(t);
        if (index == null) return null;
        Segment s = segments.get(index);
        double f = fraction(index, t);
        MotionSegment m = s.motion();
        return new State(m.point(f), index, s.program(), s.toolpath(), m.line, m.kind, m.feed, m.power);
    }

    /** The tool of the program whose move runs at time t, or null for an empty timeline. */
    public Tool tool(double t) {
        Integer i = segmentIndex(t);
        return i == null ? null : programs.get(segments.get(i).program()).tool();
    }
}
