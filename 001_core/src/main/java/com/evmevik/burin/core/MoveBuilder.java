/*
 * Accumulates a toolpath as a list of Move records while tracking the tool position in pos. Every
 * emit ends in append, which drops moves that would not change the position and otherwise records
 * the move and updates pos. When follow is set, emit adds its value to each target Z. It also
 * splits feed moves into steps of about followStep, and turns XY rapids into a rise, traverse and
 * settle hop raised by followTravel. plunge and retract build approach and exit sequences from
 * these using safeZ and clearance, and finish retracts to safeZ. copy gives an independent builder
 * with its own move list.
 */
package com.evmevik.burin.core;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToDoubleFunction;

public final class MoveBuilder {

    public final double safeZ;
    public final double clearance;
    public List<Move> moves;
    public Vec3 pos;

    /**
     * When true, the descent over the very first position in plunge, made while no move exists
     * yet, is emitted as a plunge move instead of a rapid.
     */
    public boolean feedsFirstDescent = false;

    /**
     * Z offset as a function of XY, added to each target Z that goes through emit; null leaves Z
     * as given and turns off subdivision and hops.
     */
    public ToDoubleFunction<Vec2> follow;

    /**
     * Largest XY length of one feed sub-step while follow is set; zero or negative turns
     * subdivision off.
     */
    public double followStep = 1.0;

    /**
     * Height added to the target Z for the traverse of a rapid hop; the target's follow offset is
     * not part of it.
     */
    public double followTravel = 0.0;

    public MoveBuilder(double safeZ, double clearance) {
        this.safeZ = safeZ;
        // Clearance never exceeds safeZ: a clearance of 5 with safeZ 3 becomes 3.
        this.clearance = Math.min(clearance, safeZ);
        this.moves = new ArrayList<>(4096);
        // The tool is taken to start over the origin at safe height, so the first move is measured
        // from there.
        this.pos = new Vec3(0, 0, safeZ);
    }

    public MoveBuilder(double safeZ) {
        this(safeZ, 1.0);
    }

    private MoveBuilder(MoveBuilder other) {
        this.safeZ = other.safeZ;
        this.clearance = other.clearance;
        // The move list is copied so either builder can append without changing the other; pos,
        // follow and the scalars are carried over as they are.
        this.moves = new ArrayList<>(other.moves);
        this.pos = other.pos;
        this.feedsFirstDescent = other.feedsFirstDescent;
        this.follow = other.follow;
        this.followStep = other.followStep;
        this.followTravel = other.followTravel;
    }

    public MoveBuilder copy() {
        return new MoveBuilder(this);
    }

    public void emit(MoveKind kind, Vec3 p, Float power, Float feedScale) {
        if (follow == null) {
            append(kind, p, power, feedScale);
            return;
        }
        // A cutting move is subdivided into followStep-sized steps so its Z
        // tracks the follow surface.
        if (kind == MoveKind.feed && followStep > 0.0) {
            Vec2 start = pos.xy();
            double d = start.distance(p.xy());
            // The 1e-9 slack keeps an exact multiple from adding a step: d 2.0 with step 1 gives 2
            // parts, and d 2.5 gives 3. Those 3 parts are placed at 1/3 and 2/3 here, with the end
            // point added by the final append. Intermediate points take p's Z plus the offset, not
            // a ramp from the start Z.
            int n = Math.max(1, (int) Math.ceil(d / followStep - 1e-9));
            if (n > 1) {
                for (int k = 1; k < n; k++) {
                    Vec2 q = start.plus(p.xy().minus(start).times((double) k / n));
                    append(MoveKind.feed, new Vec3(q, p.z() + follow.applyAsDouble(q)), power, feedScale);
                }
            }
        } else if (kind == MoveKind.rapid && pos.xy().distance(p.xy()) > 1e-9) {
            // Hop: rise to "p.z + travel", traverse at the raised altitude,
            // then settle onto p. travel == 0 reduces to a direct rapid to p.
            double travel = p.z() + followTravel;
            // Rise first, then traverse, so only one axis moves at a time.
            if (pos.z() < travel - 1e-9) {
                append(MoveKind.rapid, new Vec3(pos.xy(), travel), null, null);
            }
            // The traverse height never drops below the current Z, so a hop never descends before
            // reaching p's XY.
            append(MoveKind.rapid, new Vec3(p.xy(), Math.max(pos.z(), travel)), null, null);
        }
        // Plunge moves, and rapids with no XY change, reach this line directly without subdivision
        // or hop.
        append(kind, new Vec3(p.xy(), p.z() + follow.applyAsDouble(p.xy())), power, feedScale);
    }

    private void append(MoveKind kind, Vec3 p, Float power, Float feedScale) {
        // Moves shorter than 1e-7 are dropped and leave pos unchanged.
        if (p.distance(pos) < 1e-7) {
            return;
        }
        // feedScale is kept only on feed moves; the last argument, the dwell, is always null here.
        moves.add(new Move(kind, p, power, kind == MoveKind.feed ? feedScale : null, null));
        pos = p;
    }
    
    public double followedZ(Vec3 p) {
        return p.z() + (follow != null ? follow.applyAsDouble(p.xy()) : 0.0);
    }

    public void emit(MoveKind kind, Vec3 p, Float power) {
        emit(kind, p, power, (Float) null);
    }

    public void emit(MoveKind kind, Vec3 p) {
        emit(kind, p, null, (Float) null);
    }

    public void dwell(double ms, Float power) {
        // Bypasses append, so the dwell is recorded even without motion; pos stays as it is.
        moves.add(new Move(MoveKind.feed, pos, power, null, ms));
    }

    public void emit(MoveKind kind, Vec3 p, Float power, Double dwell) {
        if (dwell == null) {
            emit(kind, p, power);
            return;
        }
        Vec3 target = new Vec3(p.xy(), followedZ(p));
        // A target within 1e-7 of pos reuses pos. Unlike the other emits, this adds the move even
        // with no motion, and it neither subdivides nor hops.
        Vec3 at = target.distance(pos) < 1e-7 ? pos : target;
        moves.add(new Move(kind, at, power, null, dwell));
        pos = at;
    }

    public void retract() {
        if (pos.z() < safeZ - 1e-9) {
            // Goes through append rather than emit, so safeZ is absolute and gets no follow
            // offset; a tool already at or above safeZ stays where it is.
            append(MoveKind.rapid, new Vec3(pos.xy(), safeZ), null, null);
        }
    }

    public void plunge(Vec2 p, double z) {
        plunge(p, z, null, null);
    }

    public void plunge(Vec2 p, double z, Double airAbove, Double hopWithin) {
        // Nothing happens when moves exist and the tool already sits over p at or below z.
        if (moves.isEmpty() || pos.xy().distance(p) > 1e-6 || pos.z() > z + 1e-9) {
            // Example: clearance 1, airAbove 0.3 and z -0.5 give max(-0.5, 0.3) = 0.3; any z above
            // that height makes approach equal z.
            double approach = swiftMax(z, swiftMin(clearance, airAbove != null ? airAbove : clearance));
            boolean first = moves.isEmpty();
            // Short hop: within hopWithin, the tool rises to clearance if lower, then traverses at
            // the current Z clamped between clearance and safeZ. It then drops to approach without
            // going up to safeZ.
            if (!moves.isEmpty() && hopWithin != null && pos.xy().distance(p) <= hopWithin
                    && pos.xy().distance(p) > 1e-6) {
                if (pos.z() < clearance) {
                    emit(MoveKind.rapid, new Vec3(pos.xy(), clearance));
                }
                emit(MoveKind.rapid,
                        new Vec3(p, swiftMax(clearance, swiftMin(pos.z(), safeZ))));
                emit(MoveKind.rapid, new Vec3(p, approach));
            } else if (moves.isEmpty() || pos.xy().distance(p) > 1e-6) {
                // Far move or very first move: full retract, traverse at safeZ, then descend to
                // approach.
                retract();
                emit(MoveKind.rapid, new Vec3(p, safeZ));
                emit(first && feedsFirstDescent ? MoveKind.plunge : MoveKind.rapid,
                        new Vec3(p, approach));
            } else if (pos.z() > approach) {
                emit(MoveKind.rapid, new Vec3(p, approach));
            }
            emit(MoveKind.plunge, new Vec3(p, z));
        }
    }

    /**
     * Unlike Math.max, a NaN y yields x, and on equal values y is returned.
     */
    private static double swiftMax(double x, double y) {
        return y >= x ? y : x;
    }

    /**
     * A NaN y yields x here as well.
     */
    private static double swiftMin(double x, double y) {
        return y < x ? y : x;
    }

    public void feed(Vec3 p) {
        emit(MoveKind.feed, p);
    }

    public void finish() {
        retract();
    }
}
