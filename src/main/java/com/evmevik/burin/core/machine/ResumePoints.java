package com.evmevik.burin.core.machine;

import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.Vec3;

import java.util.ArrayList;
import java.util.List;

/**
 * Where a job can be restarted: the start of each toolpath and of each pass
 * within it.
 */
public final class ResumePoints {

    private ResumePoints() {}

    /** How many lines before the acknowledged one are searched for the reported position. */
    public static final int positionWindow = 64;
    /** How far, in mm, the reported position may be from a move and still match it. */
    public static final double positionTolerance = 0.10;
    /** Most passes a list shows. */
    public static final int maxPassesListed = 100;

    /**
     * A run is consecutive cuts after a travel; low is the deepest Z reached in it, or null while
     * Z is unknown.
     */
    private static final class Run {
        final int line;
        final Vec2 xy;
        Double low;

        Run(int line, Vec2 xy) {
            this.line = line;
            this.xy = xy;
        }
    }

    /** Every toolpath start and every pass start, in file order. */
    public static List<ResumeMark> boundaries(StreamProgram program) {
        List<String> lines = program.lines();
        List<ResumeMark> out = new ArrayList<>();
        List<ResumeMark> starts = new ArrayList<>(program.toolpaths());
        // Sorting by line lets one forward cursor emit toolpath starts in file order.
        starts.sort((a, b) -> Integer.compare(a.line(), b.line()));
        int[] nextStart = {0};
        String[] name = {""};

        ModalState state = new ModalState();
        boolean afterTravel = true;
        Run[] run = {null};
        int[] passes = {0};
        Double[] passLevel = {null};
        Vec2[] firstEntry = {null};

        // A run starts a new pass when it is the first, cuts at a different
        // level, or enters where the first pass entered.
        Runnable close = () -> {
            Run r = run[0];
            if (r == null) {
                return;
            }
            run[0] = null;
            // Levels within 0.01 count as the same pass. Two runs with unknown depth also match,
            // but a run with unknown depth never matches one with a known depth.
            boolean sameLevel = passLevel[0] != null
                ? r.low != null && Math.abs(r.low - passLevel[0]) <= 0.01
                : r.low == null;
            // Coming back to the first entry point means a new pass, even at the same level, as a
            // repeated contour does.
            boolean repeats = firstEntry[0] != null && firstEntry[0].distance(r.xy) <= 0.01;
            if (passes[0] == 0 || !sameLevel || repeats) {
                passes[0] += 1;
                passLevel[0] = r.low;
                if (firstEntry[0] == null) {
                    firstEntry[0] = r.xy;
                }
                out.add(ResumeMark.pass(r.line, name[0], passes[0], r.low));
            }
        };

        for (int i = 0; i < lines.size(); i += 1) {
            // The open run is closed before a toolpath starts, so its pass is charged to the
            // toolpath it belongs to.
            while (nextStart[0] < starts.size() && starts.get(nextStart[0]).line() <= i) {
                close.run();
                name[0] = starts.get(nextStart[0]).toolpath();
                out.add(starts.get(nextStart[0]));
                nextStart[0] += 1;
                passes[0] = 0;
                passLevel[0] = null;
                firstEntry[0] = null;
                afterTravel = true;
            }
            ModalState.Move m = state.apply(lines.get(i));
            if (m == null) {
                continue;
            }
            if (!m.isCut()) {
                close.run();
                afterTravel = true;
            } else {
                if (afterTravel) {
                    close.run();
                    run[0] = new Run(i, new Vec2(m.start.x(), m.start.y()));
                    afterTravel = false;
                }
                if (state.knownZ && run[0] != null) {
                    run[0].low = Math.min(run[0].low != null
                        ? run[0].low
                        : m.end.z(), m.end.z());
                }
            }
        }
        close.run();
        return out;
    }

    /** The latest boundary at {@code <=} {@code line}, or null. */
    public static ResumeMark passStart(int line, List<ResumeMark> marks) {
        ResumeMark found = null;
        for (ResumeMark m : marks) {
            // Only a list in file order, such as boundaries returns, gives the latest mark here.
            if (m.line() <= line) {
                found = m;
            }
        }
        return found;
    }

    /**
     * The line the stream stopped on. {@code acknowledged} is how many lines
     * the controller had acknowledged and {@code position} where it last
     * reported being, or null.
     */
    public static ResumeStop stopLine(StreamProgram program, int acknowledged, Vec3 position) {
        return stopLine(program, acknowledged, position, 0);
    }

    /**
     * As above; {@code floor} is the lowest line the answer may name.
     */
    public static ResumeStop stopLine(StreamProgram program, int acknowledged, Vec3 position, int floor) {
        List<String> lines = program.lines();
        if (lines.isEmpty()) {
            return new ResumeStop(0, false);
        }
        int last = lines.size() - 1;
        int fl = Math.min(Math.max(0, floor), last);
        // ack may equal the line count, meaning every line was acknowledged.
        int ack = Math.min(Math.max(0, acknowledged), lines.size());
        if (ack <= fl) {
            return new ResumeStop(fl, false);
        }
        // With no matching position, resume 15 lines before the acknowledged one, so moves the
        // controller had queued run again.
        ResumeStop fallback = new ResumeStop(Math.min(last, Math.max(fl, ack - 15)), false);
        if (position == null) {
            return fallback;
        }

        int low = Math.max(fl, ack - positionWindow);
        ModalState state = ModalState.scan(lines, low);
        for (int i = low; i < ack; i += 1) {
            ModalState.Move m = state.apply(lines.get(i));
            // Moves from an unknown start or with zero length are skipped, since no distance to
            // them means anything.
            if (m == null || !m.startKnown || m.start.distance(m.end) <= 1e-9) {
                continue;
            }
            if (distance(position, m) > positionTolerance) {
                continue;
            }
            // At the end of a move, that move is done: carry on from the next line.
            if (position.distance(m.end) <= positionTolerance) {
                return new ResumeStop(Math.min(last, i + 1), true);
            }
            return new ResumeStop(i, true);
        }
        return fallback;
    }

    /** Distance from {@code p} to the move, arcs measured along their tessellation. */
    static double distance(Vec3 p, ModalState.Move m) {
        Vec3 a = m.start;
        double best = Double.POSITIVE_INFINITY;
        for (Vec3 b : m.segment().polyline(0.025)) {
            best = Math.min(best, pointSegment(p, a, b));
            a = b;
        }
        return best;
    }

    static double pointSegment(Vec3 p, Vec3 a, Vec3 b) {
        double dx = b.x() - a.x();
        double dy = b.y() - a.y();
        double dz = b.z() - a.z();
        double len2 = dx * dx + dy * dy + dz * dz;
        // Written as a negated comparison so a NaN length also falls back to the distance from the
        // start point.
        if (!(len2 > 1e-18)) {
            return p.distance(a);
        }
        // t is clamped to 0..1 so the nearest point stays on the segment and never lies on its
        // extension.
        double t = Math.max(
            0,
            Math.min(1, ((p.x() - a.x()) * dx + (p.y() - a.y()) * dy + (p.z() - a.z()) * dz) / len2)
        );
        return p.distance(new Vec3(a.x() + dx * t, a.y() + dy * t, a.z() + dz * t));
    }
}
