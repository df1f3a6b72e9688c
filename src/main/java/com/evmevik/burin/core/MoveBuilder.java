package com.evmevik.burin.core;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToDoubleFunction;

/**
 * Tracks the current position while composing a toolpath's move list.
 * Rapids travel at the safe Z or the clearance height, plunges descend
 * vertically to depth, and moves that repeat the current position are dropped.
 */
public final class MoveBuilder {
    public final double safeZ;
    public final double clearance;
    public static final double safeAir = 0.5;
    public Float passPower;
    public boolean feedsFirstDescent = false;

    /// Optional surface offset added to each move's Z (xy → Z offset). Null
    /// when no surface is being followed.
    public Float feedScale;
    public ToDoubleFunction<Vec2> follow;
    public double followStep = 1.0, followTravel = 0, followHop = 0;

    public List<Move> moves;
    public Vec3 pos;

    public MoveBuilder(double safeZ) {
        this(safeZ, 1);
    }

    public MoveBuilder(double safeZ, double clearance) {
        this.safeZ = safeZ;
        // Clearance is capped at the safe Z, so hops at the clearance height never rise above a
        // full retract; a clearance of 5 with safe Z 3 becomes 3.
        this.clearance = Math.min(clearance, safeZ);
        moves = new ArrayList<>(4096);
        // The builder starts at the origin at safe Z, so the first plunge's retract does nothing
        // and travel begins at safe Z.
        pos = new Vec3(0, 0, safeZ);
    }

    private MoveBuilder(MoveBuilder other) {
        safeZ = other.safeZ;
        clearance = other.clearance;
        // The move list is copied so the copy and this builder can diverge, while the Vec3
        // position and the follow function are shared.
        moves = new ArrayList<>(other.moves);
        pos = other.pos;
        feedsFirstDescent = other.feedsFirstDescent;
        feedScale = other.feedScale;
        passPower = other.passPower;
        follow = other.follow;
        followStep = other.followStep;
        followTravel = other.followTravel;
        followHop = other.followHop;
    }

    /// An independent continuation of this builder, with its moves, position
    /// and settings copied.
    public MoveBuilder copy() {
        return new MoveBuilder(this);
    }

    public void emit(MoveKind kind, Vec3 p, Float power, Float feedScale) {
        if (follow == null) { append(kind, p, power, feedScale); return; }
        // Split feeds into steps of at most followStep so each sample follows
        // the surface, keeping the requested XY path unchanged.
        if (kind == MoveKind.feed && followStep > 0) {
            final Vec2 a = pos.xy();
            double d = a.distance(p.xy());
            // The small epsilon stops a distance that is an exact multiple of the step from
            // gaining an extra segment: 3.0 at step 1.0 gives 3 segments, not 4.
            final var n = Math.max(1, (int)Math.ceil(d / followStep - 1e-9));
            if (n > 1) {
                for (int k = 1; k < n; k++) {
                    Vec2 q = a.plus(p.xy().minus(a).times((double)k / n));
                    append(MoveKind.feed, new Vec3(q, p.z() + follow.applyAsDouble(q)), power, feedScale);
                }
            }
        }
        else if (kind == MoveKind.rapid && pos.xy().distance(p.xy()) > Math.max(1e-9, followHop)) {
            final var z = p.z() + followTravel;
            if (pos.z() < z - 1e-9) append(MoveKind.rapid, new Vec3(pos.xy(), z), null, null);
            // Travel at the raised height to the target column and descend there.
            append(MoveKind.rapid, new Vec3(p.xy(), Math.max(pos.z(), z)), null, null);
        }
        // The final point always gets the surface offset, including rapids and plunges, so the
        // target Z is relative to the followed surface.
        append(kind, new Vec3(p.xy(), p.z() + follow.applyAsDouble(p.xy())), power, feedScale);
    }

    private void append(MoveKind kind, Vec3 p, Float power, Float feedScale) {
        // Points within 1e-7 of the current position are dropped, so repeated targets add no
        // moves.
        if (p.distance(pos) < 1e-7) return;
        // Only feeds carry power and feed scale; they fall back to passPower and this.feedScale
        // when not given, and other kinds get a null feed scale.
        moves.add(new Move(kind, p, kind == MoveKind.feed && power == null ? passPower : power, kind == MoveKind.feed ? (feedScale != null ? feedScale : this.feedScale) : null, null));
        pos = p;
    }

    public double followedZ(Vec3 p) { return p.z() + (follow != null ? follow.applyAsDouble(p.xy()) : 0); }

    public void emit(MoveKind kind, Vec3 p, Float power) {
        emit(kind, p, power, (Float) null);
    }

    public void emit(MoveKind kind, Vec3 p) {
        emit(kind, p, null, (Float) null);
    }

    /// Adds a dwell of `ms` milliseconds at the current position.
    public void dwell(double ms, Float power) {
        // A dwell is always recorded, even at the current position, and never moves the tool.
        moves.add(new Move(MoveKind.feed, pos, power != null ? power : passPower, feedScale, ms));
    }

    /// Like emit, but attaches `dwell` to the move; a null dwell emits normally.
    public void emit(MoveKind kind, Vec3 p, Float power, Double dwell) {
        if (dwell == null) { emit(kind, p, power); return; }
        // Dwell moves follow the surface like other emits but skip dedup; a target within 1e-7
        // keeps the current position so the dwell still happens.
        final var target = new Vec3(p.xy(), followedZ(p));
        final var at = target.distance(pos) < 1e-7 ? pos : target;
        moves.add(new Move(kind, at, power, null, dwell)); pos = at;
    }

    public void retract() {
        if (pos.z() >= safeZ - 1e-9) return;
        append(MoveKind.rapid, new Vec3(pos.xy(), safeZ), null, null);
    }

    /// Moves to `p` and plunges to depth `z`. `airAbove`, if present, lowers
    /// the approach height above the cut (never below `z`). `hopWithin`, if
    /// present, crosses short distances at the clearance height instead of
    /// retracting to the safe Z.
    public void plunge(Vec2 p, double z) { plunge(p, z, null, null); }

    public void plunge(Vec2 p, double z, Double airAbove, Double hopWithin) {
        // A plunge to a column already at or below depth adds nothing, but only after the first
        // move, so a fresh builder always descends.
        if (!moves.isEmpty() && pos.xy().distance(p) <= 1e-6 && pos.z() <= z + 1e-9) return; // already in the column at depth
        final var approach = safeMax(z, safeMin(clearance, airAbove != null ? airAbove : clearance));
        // The approach after a full retract stays at least safeAir above zero, capped at clearance
        // and never below z.
        final var retractApproach = safeMax(z, safeMin(clearance, safeMax(airAbove != null ? airAbove : clearance, safeAir)));
        final var firstPlunge = moves.isEmpty();
        // A short hop, within hopWithin, crosses at clearance or the current height up to safe Z
        // instead of retracting fully.
        if (!moves.isEmpty() && hopWithin != null && pos.xy().distance(p) <= hopWithin && pos.xy().distance(p) > 1e-6) {
            if (pos.z() < clearance) emit(MoveKind.rapid, new Vec3(pos.xy(), clearance));
            emit(MoveKind.rapid, new Vec3(p, safeMax(clearance, safeMin(pos.z(), safeZ))));
            emit(MoveKind.rapid, new Vec3(p, approach));             // settle at the approach height
        }
        else if (!moves.isEmpty() && !(pos.xy().distance(p) > 1e-6)) {
            // In the same column, the tool only drops to the approach when above it, stopping at
            // the higher retract approach if it is at clearance.
            if (pos.z() > approach) emit(MoveKind.rapid, new Vec3(p, pos.z() >= clearance - 1e-9 ? retractApproach : approach));
        } else {
            retract();                                              // back up to the safe Z first
            emit(MoveKind.rapid, new Vec3(p, safeZ));
            // When feedsFirstDescent is set, only the first descent from safe Z runs as a plunge
            // rather than a rapid.
            emit(firstPlunge && feedsFirstDescent ? MoveKind.plunge : MoveKind.rapid, new Vec3(p, retractApproach));
        }
        emit(MoveKind.plunge, new Vec3(p, z));
    }

    /**
     * The argument order decides which value is returned when a comparison with NaN fails: x,
     * which in plunge is the depth.
     */
    private static double safeMax(final double x, final double y) { return y >= x ? y : x; }
    private static double safeMin(final double x, final double y) { return y < x ? y : x; }

    public void feed(Vec3 p) {
        emit(MoveKind.feed, p);
    }

    public void finish() {
        retract();
    }
}
