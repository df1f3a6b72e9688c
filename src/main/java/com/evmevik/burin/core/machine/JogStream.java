/*
 * Turns arrow presses into paced jog moves and tracks what the controller still has to do. press,
 * release and stop begin or end a hold. tick feeds fixed-length increments while the estimated
 * queue stays under the plan's lead. acknowledged, failed, rejectedAsLegacy and status feed
 * controller replies back in. Every entry point returns Actions for the caller to carry out, and
 * wakeAt says when tick is next due. The methods share the send timestamps still waiting for a
 * reply, the estimated time the queue drains, a settling window after a cancel during which new
 * lines wait, and a reported or predicted position used to shorten or refuse moves at the travel
 * envelope.
 */
package com.evmevik.burin.core.machine;

import com.evmevik.burin.core.Vec3;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Jog streaming state: tick pacing, queue-time tracking, settling after a cancel, and travel
 * checking. No clock, no socket: a caller owns it, passes {@code now} in, and acts on what it
 * returns.
 */
public final class JogStream {

  /**
   * In gcode mode end never sends a cancel, and inFlightAllows budgets two lines per increment
   * instead of one.
   */
  public enum Mode {
    jogCommand, gcode;

    String label() {
      return this == jogCommand ? "GRBL 1.1" : "GRBL 0.9 G-code";
    }
  }

  /**
   * end clears waiting lines for focusLost, background, closed, disabled and jobStart, and sends
   * no cancel for a held jog stopped by disconnected, reset, alarm, error or limit.
   */
  public enum StopReason {
    release("release"),
    switched("another arrow pressed"),
    focusLost("focus lost"),
    background("app in background"),
    closed("panel closed"),
    disabled("jogging disabled"),
    disconnected("disconnect"),
    reset("controller reset"),
    alarm("alarm"),
    jobStart("job start"),
    error("error"),
    limit("travel limit");
    public final String text;

    StopReason(String text) {
      this.text = text;
    }
  }

  /** Per-axis signs; zero on two axes is a single-axis jog. */
  public record Direction(int x, int y, int z) {
    /**
     * Any magnitude is reduced to its sign, so equality compares direction only: Direction(5, 0,
     * -3) equals Direction(1, 0, -1).
     */
    public Direction {
      x = Integer.signum(x);
      y = Integer.signum(y);
      z = Integer.signum(z);
    }

    /**
     * A NaN component fails both comparisons and becomes 0.
     */
    public static Direction of(double dx, double dy, double dz) {
      return new Direction(
          dx > 0 ? 1 : dx < 0 ? -1 : 0,
          dy > 0 ? 1 : dy < 0 ? -1 : 0,
          dz > 0 ? 1 : dz < 0 ? -1 : 0);
    }

    public boolean isZero() {
      return x == 0 && y == 0 && z == 0;
    }

    /**
     * With unit components this is the square root of the number of moving axes: 1, about 1.414 or
     * about 1.732.
     */
    double length() {
      return Math.sqrt(x * x + y * y + z * z);
    }

    @Override
    public String toString() {
      StringBuilder s = new StringBuilder();
      // Gives labels such as X+Z-, or none for the zero direction.
      if (x != 0) s.append('X').append(x > 0 ? '+' : '-');
      if (y != 0) s.append('Y').append(y > 0 ? '+' : '-');
      if (z != 0) s.append('Z').append(z > 0 ? '+' : '-');
      return s.length() == 0 ? "none" : s.toString();
    }
  }

  /** How fast the hold ticks go, from the controller's $110-$122. Null means unknown. */
  public record Limits(
      Double xyFeed,
      Double zFeed,
      Double xyAcceleration,
      Double zAcceleration,
      /** The machine envelope ($130-$132, soft limits on) the hold stops at; null skips the check. */
      Vec3 travel) {
    public static final Limits NONE = new Limits(null, null, null, null, null);

    /**
     * The XY feed and XY acceleration take the lower positive value of the two axis settings, and
     * a missing or non-positive value becomes null. Travel is set only when soft limits are
     * requested, settings 20 and 22 both read exactly 1.0, and X and Y travel are positive. A
     * missing Z travel becomes 0, which room then treats as no usable envelope on Z.
     */
    public static Limits of(GrblSettings settings, boolean softLimits) {
      Double x = positive(settings, 110);
      Double y = positive(settings, 111);
      Limits l =
          new Limits(
              lower(x, y),
              positive(settings, 112),
              lower(positive(settings, 120), positive(settings, 121)),
              positive(settings, 122),
              null);
      Double tx = positive(settings, 130);
      Double ty = positive(settings, 131);
      Double tz = positive(settings, 132);
      if (softLimits
          && Double.valueOf(1.0).equals(settings.number(20))
          && Double.valueOf(1.0).equals(settings.number(22))
          && tx != null
          && ty != null)
        l = new Limits(l.xyFeed, l.zFeed, l.xyAcceleration, l.zAcceleration, new Vec3(tx, ty, tz != null ? tz : 0));
      return l;
    }

    private static Double positive(GrblSettings s, int n) {
      Double v = s.number(n);
      return v != null && v > 0 ? v : null;
    }

    /**
     * Missing or non-positive values are ignored. lower(null, 500) is 500, lower(3000, 2000) is
     * 2000, and lower(0, -1) is null.
     */
    private static Double lower(Double a, Double b) {
      if (a == null || a <= 0)
        return b != null && b > 0 ? b : null;
      if (b == null || b <= 0) return a;
      return Math.min(a, b);
    }

    /**
     * Each rate takes the stricter positive value of the two; travel keeps this envelope unless it
     * is null.
     */
    public Limits merged(Limits other) {
      return new Limits(
          lower(xyFeed, other.xyFeed),
          lower(zFeed, other.zFeed),
          lower(xyAcceleration, other.xyAcceleration),
          lower(zAcceleration, other.zAcceleration),
          travel != null ? travel : other.travel);
    }

    /** The feed a jog actually runs, capped at the axis ceiling. */
    public double feed(double requested, Direction d) {
      // The feed is floored at 1, and a diagonal that includes Z is capped by both ceilings. For
      // example, a request of 5000 with xyFeed 3000 and zFeed 500, moving X+Z+, runs at 500.
      double f = Math.max(1, requested);
      if ((d.x != 0 || d.y != 0) && xyFeed != null && xyFeed > 0) f = Math.min(f, xyFeed);
      if (d.z != 0 && zFeed != null && zFeed > 0) f = Math.min(f, zFeed);
      return f;
    }

    /**
     * Takes the lower known acceleration of the moving axes. Null lets plan and startup fall back
     * to defaultAcceleration.
     */
    public Double acceleration(Direction d) {
      Double a = (d.x != 0 || d.y != 0) ? xyAcceleration : null;
      Double z = d.z != 0 ? zAcceleration : null;
      return lower(a, z);
    }
  }

  /** The chosen tick pacing. */
  public record Plan(double feed, double distance, double slice, double lead, int maxInFlight) {}

  public sealed interface Action
      permits Action.Send, Action.Cancel, Action.AskStatus, Action.Log {
    record Send(List<String> lines, boolean quiet) implements Action {}

    record Cancel() implements Action {}

    record AskStatus() implements Action {}

    record Log(String text) implements Action {}
  }

  /**
   * Times are in seconds and distances in millimetres, since feeds in mm/min are divided by 60. A
   * press lasting holdDelay counts as a hold rather than a tap.
   */
  public static final double holdDelay = 0.25;
  public static final double grbl11Slice = 0.060;
  public static final int grbl11InFlight = 3;
  public static final double grbl11MinLead = 0.25;
  public static final double grbl11MaxLead = 1.0;
  public static final double gcodeSlice = 0.100;
  public static final double gcodeLead = 0.200;
  public static final double defaultAcceleration = 100.0;
  /**
   * A cancel's settling window ends at the first non-Jog status no sooner than settleMinDelay
   * after it, or after settleTimeout. Status is polled every settlePoll meanwhile.
   */
  public static final double settleTimeout = 1.0;
  static final double settleMinDelay = 0.030;
  static final double settlePoll = 0.050;
  /**
   * lateAck is how long the oldest line may go unanswered before one log line; limitMargin is kept
   * back from each envelope edge.
   */
  public static final double lateAck = 2.0;
  static final double limitMargin = 0.005;

  private Mode mode;
  /**
   * When false, sends record no timestamps, so the in-flight budget and the late-reply log never
   * hold anything back.
   */
  public boolean acknowledges;

  /** The pacing for a hold at {@code feed}: increment length, its duration, and how much may be queued. */
  public static Plan plan(Mode mode, double feed, Double acceleration) {
    // At F1200 with acceleration 100, v is 20 mm/s. In jogCommand mode the increment is 1.2 mm,
    // the slice 0.06 s, and the lead is 1.2*20/200 = 0.12, raised to the 0.25 floor, with 3 in
    // flight. In gcode mode the increment is 2 mm over 0.1 s with a 0.2 s lead and 1 in flight.
    // Plan.feed keeps the unfloored feed.
    double v = Math.max(1, feed) / 60.0;
    double a = Math.max(1, acceleration != null ? acceleration : defaultAcceleration);
    if (mode == Mode.jogCommand) {
      double d = rounded(v * grbl11Slice);
      double lead = Math.min(grbl11MaxLead, Math.max(grbl11MinLead, 1.2 * v / (2.0 * a)));
      return new Plan(feed, d, d / v, lead, grbl11InFlight);
    }
    double d = rounded(v * gcodeSlice);
    return new Plan(feed, d, d / v, gcodeLead, 1);
  }

  private static double rounded(double mm) {
    // Rounds to the nearest 0.001 mm, never below 0.001, so slice is computed from the rounded
    // distance.
    return Math.max(0.001, Math.rint(mm * 1000.0) / 1000.0);
  }

  public static List<String> lines(Direction d, double distance, double feed, Mode mode) {
    if (d.isZero() || distance <= 0) return new ArrayList<>();
    // Scales the unit signs so the path length equals distance: X+Y+ over 1 mm moves each axis
    // about 0.707 mm.
    double k = distance / d.length();
    return Grbl.jogLines(d.x * k, d.y * k, d.z * k, feed, mode == Mode.jogCommand);
  }

  /**
   * step is the length of the move sent on press. plan is replaced if rejectedAsLegacy switches
   * mode. heldAt is set by tick once holdDelay has passed. increments and errors only feed the
   * stop summary.
   */
  private static final class Hold {
    final Direction direction;
    final double step;
    final Limits limits;
    Plan plan;
    final double pressedAt;
    Double heldAt;
    int increments = 0;
    int errors = 0;

    Hold(Direction direction, double step, Limits limits, Plan plan, double pressedAt) {
      this.direction = direction;
      this.step = step;
      this.limits = limits;
      this.plan = plan;
      this.pressedAt = pressedAt;
    }
  }

  private Hold hold;

  /**
   * Lines built while settling, sent unchanged by the first tick after settling ends. seconds and
   * startup let queueEnd account for them.
   */
  private record Waiting(List<String> lines, double seconds, double startup) {}

  /**
   * Send time of each unanswered line, oldest first. Replies remove from the head; forget removes
   * from the tail.
   */
  private final ArrayList<Double> unacked = new ArrayList<>();
  private boolean lateLogged = false;
  /**
   * Estimated time at which the controller finishes everything sent; any value at or before now
   * means an empty queue.
   */
  private double queueEnd = 0.0;
  /**
   * Both are NaN when not settling. cancel sets them, and status, tick timeout or stop clear them.
   */
  private double settleSince = Double.NaN;
  private double settleUntil = Double.NaN;
  private double lastAsk = Double.NEGATIVE_INFINITY;

  private final ArrayList<Waiting> waiting = new ArrayList<>();

  /**
   * Last reported machine position and when it arrived. target is the predicted end of the last
   * sent move, or null when unknown.
   */
  private Vec3 position;
  private double positionAt = Double.NEGATIVE_INFINITY;

  private Vec3 target;

  public JogStream() {
    this(Mode.jogCommand, true);
  }

  public JogStream(Mode mode, boolean acknowledges) {
    this.mode = mode;
    this.acknowledges = acknowledges;
  }

  public Mode mode() {
    return mode;
  }

  public boolean isHolding() {
    return hold != null;
  }

  public Direction direction() {
    return hold != null ? hold.direction : null;
  }

  private boolean settling() {
    return !Double.isNaN(settleUntil);
  }

  public boolean holdsBackLines() {
    return settling();
  }

  public boolean mayBeMoving(double now) {
    // True while estimated motion remains, any line is unanswered, or a cancel has not yet
    // settled.
    return queueEnd > now || !unacked.isEmpty() || settling();
  }

  /**
   * Pressing the direction already held returns nothing. A different direction first ends the old
   * hold as switched. The step is sent at once; increments start only after holdDelay, from tick.
   * The hold is created before the envelope check and removed again if the press is refused.
   */
  public List<Action> press(
      Direction direction, double step, double feed, Limits limits, Mode mode, double now) {
    List<Action> out = new ArrayList<>();
    if (direction.isZero()) return out;
    if (hold != null && hold.direction.equals(direction)) return out;
    if (limits == null) limits = Limits.NONE;
    if (hold != null) out.addAll(end(StopReason.switched, now));

    this.mode = mode;
    double f = limits.feed(feed, direction);
    Plan plan = plan(mode, f, limits.acceleration(direction));
    hold = new Hold(direction, Math.max(0, step), limits, plan, now);
    double distance = Math.max(0, step);
    boolean shortened = false;

    // A press at the envelope edge is refused; one close to it gets a shorter step.
    Double room = room(direction, limits, now);
    // A null room means no check is possible: no envelope, settling, unknown position, or a
    // position outside the envelope.
    if (room != null)
      if (room < 0.001) {
        hold = null;
        out.add(new Action.Log(
            "jog " + direction + " refused: at the machine's travel limit"));
        return out;
      } else if (room < distance) {
        distance = room;
        shortened = true;
      }
    List<String> lines = lines(direction, distance, f, mode);
    double startup = startup(f, limits.acceleration(direction));
    // During settling the step is queued without an end position; it goes out later with target
    // cleared.
    if (settling()) {
      // Duration is distance over mm/s: 1 mm at F600 takes 0.1 s.
      waiting.add(new Waiting(lines, distance / (f / 60.0), startup));
    } else {
      Vec3 end = advance(base(now), direction, distance);
      out.addAll(send(lines, distance / (f / 60.0), startup, end, false, now));
    }
    if (shortened)
      out.add(new Action.Log(
          "jog " + direction + " step (shortened to stay inside the travel)"));
    return out;
  }

  /** Stop the hold of {@code direction}; no-op if the held direction differs. */
  public List<Action> release(Direction direction, StopReason reason, double now) {
    // A null direction releases whatever is held.
    if (hold != null && (direction == null || direction.equals(hold.direction)))
      return end(reason, now);
    return new ArrayList<>();
  }

  /**
   * End the hold for a stop caused outside it. Reset, disconnect and alarm also clear the jog's
   * bookkeeping; a job start cancels a jog that may still be moving.
   */
  public List<Action> stop(StopReason reason, double now) {
    // Ending the hold comes first, so its cancel and summary are built before the bookkeeping is
    // reset. After disconnected, reset or alarm, mayBeMoving reads false and no settle window or
    // waiting lines survive.
    List<Action> out = end(reason, now);
    switch (reason) {
      case disconnected, reset, alarm -> {
        unacked.clear();
        lateLogged = false;
        queueEnd = 0;
        settleUntil = Double.NaN;
        settleSince = Double.NaN;
        waiting.clear();
        target = null;
      }
      case jobStart -> {
        // end may already have cancelled. The settling check keeps a second cancel from restarting
        // the window.
        if (mode == Mode.jogCommand && !settling() && mayBeMoving(now)) out.addAll(cancel(now));
      }
      default -> {}
    }
    return out;
  }

  /**
   * Order matters: a settle window blocks everything else, waiting lines go out before new
   * increments, and a hold is promoted before feed so its first increments leave in the same tick.
   */
  public List<Action> tick(double now) {
    List<Action> out = new ArrayList<>();

    if (settling()) {
      // The timeout ends settling with nothing confirmed, and the tick continues into the normal
      // work below.
      if (now >= settleUntil) {
        settleUntil = Double.NaN;
        settleSince = Double.NaN;
        // Nothing confirmed the cancel; going on beats a queue held forever.
        out.add(new Action.Log(
            "jog: no status after the jog cancel within " + fmt(settleTimeout) + " s; going on"));
      } else {
        // The 1e-9 allowance absorbs floating-point error in caller-supplied times, so a poll due
        // exactly 50 ms later is not skipped.
        if (now - lastAsk >= settlePoll - 1e-9) {
          lastAsk = now;
          out.add(new Action.AskStatus());
        }
        out.addAll(lateCheck(now));
        return out;
      }
    }

    // Waiting lines carry no end position, so send sets target to null and base falls back to the
    // reported position.
    for (Waiting w : waiting) out.addAll(send(w.lines, w.seconds, w.startup, null, false, now));
    waiting.clear();

    if (hold != null && hold.heldAt == null && now >= hold.pressedAt + JogStream.holdDelay - 1e-9) {
      hold.heldAt = now;
      Plan p = hold.plan;
      out.add(new Action.Log(
          "jog "
              + hold.direction
              + " hold ("
              + mode.label()
              + "): step "
              + fmt(hold.step)
              + " mm, then "
              + fmt(p.distance)
              + " mm increments at F"
              + Math.round(p.feed)
              + ", ≤"
              + p.maxInFlight
              + " in flight, ≤"
              + fmt(p.lead)
              + " s queued"));
    }

    out.addAll(feed(now));
    out.addAll(lateCheck(now));
    return out;
  }

  /**
   * Each reply removes the oldest timestamp and re-arms the late-reply log. Success runs tick so
   * the freed in-flight slot can be refilled at once.
   */
  public List<Action> acknowledged(Integer error, double now) {
    return acknowledged(error, null, now);
  }

  public List<Action> acknowledged(Integer error, String reply, double now) {
    if (!unacked.isEmpty()) unacked.remove(0);
    lateLogged = false;
    if (error == null) return tick(now);
    return failed(error, reply, now);
  }

  public List<Action> failed(int code, double now) {
    return failed(code, null, now);
  }

  /**
   * Ending with error sends no cancel. Clearing target makes base use the reported position.
   */
  public List<Action> failed(int code, String reply, double now) {
    List<Action> out = new ArrayList<>();
    // Show the reply as the controller wrote it, when there is one.
    var said = (reply != null && !reply.isBlank()) ? reply.trim() : ("error:" + code);
    var reason = (reply != null && !reply.isBlank()) ? Grbl.errorText(reply) : Grbl.errorText(code);
    out.add(new Action.Log("jog " + (hold != null ? hold.direction.toString() : "-") + ": " + said + " " + reason));
    if (hold != null) {
      hold.errors++;
      out.addAll(end(StopReason.error, now));
    }
    target = null;
    return out;
  }

  /**
   * Consumes the rejected line's timestamp, switches this stream to gcode for good, and replans a
   * live hold with the same feed. It resends the given lines quietly without changing queueEnd or
   * target.
   */
  public List<Action> rejectedAsLegacy(List<String> lines, double now) {
    if (!unacked.isEmpty()) unacked.remove(0);
    if (mode != Mode.gcode) {
      mode = Mode.gcode;
      if (hold != null)
        hold.plan = plan(Mode.gcode, hold.plan.feed, hold.limits.acceleration(hold.direction));
    }
    if (acknowledges)
      for (int i = 0; i < lines.size(); i++) unacked.add(now);
    List<Action> out = new ArrayList<>();
    out.add(new Action.Send(List.copyOf(lines), true));
    return out;
  }

  /**
   * A report only ends settling at least settleMinDelay after the cancel and once the state is not
   * Jog. An Idle report 20 ms after the cancel is ignored, and so is a Jog report. A null state
   * counts as not Jog.
   */
  public List<Action> status(String state, Vec3 machinePosition, double now) {
    if (machinePosition != null) {
      position = machinePosition;
      positionAt = now;
    }
    if (!settling() || now - settleSince < JogStream.settleMinDelay) return new ArrayList<>();
    if ("Jog".equals(state)) return new ArrayList<>();
    // The controller has left the Jog state: the cancel has landed.
    settleUntil = Double.NaN;
    settleSince = Double.NaN;
    target = null;
    return tick(now);
  }

  public void forget(int count) {
    // Removes up to count of the newest timestamps.
    for (int i = 0; i < count && !unacked.isEmpty(); i++) unacked.remove(unacked.size() - 1);
  }

  /** When the jog next has work, for the caller to schedule a wake-up. null means nothing pending. */
  public Double wakeAt() {
    // While settling, this is the next poll or the timeout. Before promotion it is the hold time.
    // For a running hold with a free slot, it is when the queue drains to lead minus slice:
    // queueEnd 10.0, lead 0.25, slice 0.06 gives 9.81. With no free slot, the wake waits on a
    // reply. Any unanswered line adds its late-reply deadline.
    double t = Double.POSITIVE_INFINITY;
    if (settling()) t = Math.min(settleUntil, lastAsk + JogStream.settlePoll);
    else if (hold != null) {
      if (hold.heldAt == null) t = hold.pressedAt + JogStream.holdDelay;
      else if (inFlightAllows(hold)) t = queueEnd - (hold.plan.lead - hold.plan.slice);
    }
    if (!unacked.isEmpty() && !lateLogged) t = Math.min(t, unacked.get(0) + JogStream.lateAck);
    return Double.isInfinite(t) ? null : t;
  }

  // ---- internals -------------------------------------------------------------

  private double queued(double now) {
    return Math.max(0, queueEnd - now);
  }

  private boolean inFlightAllows(Hold h) {
    // In jogCommand mode with 3 in flight, sending goes on while at most 2 lines are unanswered.
    // In gcode mode, 1 in flight times 2 lines only allows a send when nothing is unanswered.
    int per = mode == Mode.gcode ? 2 : 1;
    return unacked.size() + per <= h.plan.maxInFlight * per;
  }

  private List<Action> feed(double now) {
    List<Action> out = new ArrayList<>();
    // Sends increments until one more slice would push the estimated queue past the lead.
    while (hold != null
        && hold.heldAt != null
        && !settling()
        && inFlightAllows(hold)
        && queued(now) + hold.plan.slice <= hold.plan.lead + 1e-9) {
      Hold h = hold;
      double distance = h.plan.distance;
      Double room = room(h.direction, h.limits, now);
      if (room != null) {
        // Reaching the envelope ends the hold as limit, which sends no cancel, so queued motion
        // simply runs out.
        if (room < 0.001) {
          out.addAll(end(StopReason.limit, now));
          return out;
        }
        distance = Math.min(distance, room);
      }
      List<String> lines = lines(h.direction, distance, h.plan.feed, mode);
      // An empty line list changes neither queueEnd nor the timestamps, so the loop condition
      // would stay true forever without this break.
      if (lines.isEmpty()) break;
      h.increments++;
      out.addAll(send(lines, distance / (h.plan.feed / 60.0),
          startup(h.plan.feed, h.limits.acceleration(h.direction)),
          advance(base(now), h.direction, distance), true, now));
    }
    return out;
  }

  private static double startup(double feed, Double acceleration) {
    // Time taken to ramp to speed, v/(2a): F1200 with acceleration 100 gives 20/200 = 0.1 s.
    return (Math.max(1, feed) / 60.0) / (2.0 * Math.max(1.0, acceleration != null ? acceleration : JogStream.defaultAcceleration));
  }

  private List<Action> send(
      List<String> lines,
      double seconds,
      double startup,
      Vec3 end,
      boolean quiet,
      double now) {
    List<Action> out = new ArrayList<>();
    if (lines.isEmpty()) return out;
    if (acknowledges) for (int i = 0; i < lines.size(); i++) unacked.add(now);
    // Only a move into an empty queue pays the acceleration ramp; queued moves run back to back.
    queueEnd = queueEnd <= now ? now + seconds + startup : queueEnd + seconds;
    target = end;
    out.add(new Action.Send(List.copyOf(lines), quiet));
    return out;
  }

  /**
   * queueEnd drops to now because the cancel is taken to flush the queue. Waiting lines are
   * dropped, and settling then blocks feed, flushing and travel checks.
   */
  private List<Action> cancel(double now) {
    settleSince = now;
    settleUntil = now + JogStream.settleTimeout;
    lastAsk = now;
    queueEnd = now;
    waiting.clear();
    target = null;
    return new ArrayList<>(List.of(
        new Action.Cancel(), new Action.AskStatus(), new Action.Log("jog cancel (0x85) sent")));
  }

  private List<Action> end(StopReason reason, double now) {
    List<Action> out = new ArrayList<>();
    Hold h = hold;
    if (h == null) return out;
    hold = null;

    // A press counts as held once promoted, or when it lasted holdDelay even if no tick ran in
    // between.
    boolean held = h.heldAt != null || (now - h.pressedAt) >= JogStream.holdDelay;
    boolean mustStop =
        switch (reason) {
          case focusLost, background, closed, disabled, jobStart -> true;
          default -> false;
        };

    // A tap's single step is normally left to finish. Only a must-stop reason drops waiting lines
    // and cancels motion that may still be running.
    if (!held) {
      if (mustStop) {
        waiting.clear();
        if (mode == Mode.jogCommand && !settling() && mayBeMoving(now)) out.addAll(cancel(now));
      }
      String why =
          (reason == StopReason.release || reason == StopReason.switched) ? "" : (" (" + reason.text + ")");
      out.add(new Action.Log(
          "jog " + h.direction + " tap (" + mode.label() + "): one " + fmt(h.step) + " mm step at F" + Math.round(h.plan.feed) + why));
      return out;
    }

    // A held jog is cancelled with 0x85, except after disconnect, reset, alarm, error and
    // travel limit.
    switch (reason) {
      case disconnected, reset, alarm, error, limit -> {}
      default -> {
        if (mustStop) waiting.clear();
        if (mode == Mode.jogCommand && !settling()) out.addAll(cancel(now));
      }
    }

    // Hold duration counts from promotion, or from the press if it never happened.
    double seconds = now - (h.heldAt != null ? h.heldAt : h.pressedAt);
    String summary =
        "jog " + h.direction + " stopped (" + reason.text + "): " + h.increments + " increments, "
            + h.errors + " errors, " + fmt(seconds) + " s";
    // In gcode mode nothing was cancelled, so the summary reports the estimated travel still
    // queued.
    if (mode == Mode.gcode
        && reason != StopReason.disconnected
        && reason != StopReason.alarm
        && reason != StopReason.reset) summary += ", ≈" + fmt(queued(now)) + " s of travel still queued (no jog cancel on this controller)";
    out.add(new Action.Log(summary));
    return out;
  }

  // ---- travel ----------------------------------------------------------------

  private Double room(Direction d, Limits limits, double now) {
    // Per the code, each axis spans from minus its travel up to 0. Moving X+ from x = -10 leaves
    // 10 - 0.005 = 9.995 mm. On a diagonal the path allowance is the axis allowance times length,
    // because each axis moves distance/length. X+Y+ with 5 mm left on X gives 4.995*1.414, about
    // 7.06 mm. The tightest axis wins.
    Vec3 base = base(now);
    if (limits.travel() == null || settling() || base == null) return null;
    Vec3 t = limits.travel();
    double room = Double.POSITIVE_INFINITY;
    int[] dirs = {d.x, d.y, d.z};
    double[] p = {base.x(), base.y(), base.z()};
    double[] tr = {t.x(), t.y(), t.z()};
    for (int i = 0; i < 3; i++) {
      if (dirs[i] == 0) continue;
      // No usable envelope on this axis, or already outside it: skip the check.
      if (!(tr[i] > 0) || !(p[i] < -0.0005) || p[i] < -tr[i] - 0.001) return null;
      double left = dirs[i] > 0 ? -p[i] : (p[i] + tr[i]);
      room = Math.min(room, Math.max(0, left - JogStream.limitMargin) * d.length() / Math.abs(dirs[i]));
    }
    return Double.isInfinite(room) ? null : room;
  }

  private Vec3 base(double now) {
    // The report is trusted only when it arrived no earlier than the estimated queue end, nothing
    // is unanswered and no cancel is settling. Otherwise the predicted target is used, falling
    // back to the report, which may be null.
    return (positionAt >= queueEnd && unacked.isEmpty() && !settling())
        ? position
        : (target != null ? target : position);
  }

  private static Vec3 advance(Vec3 from, Direction d, double distance) {
    // An unknown start gives an unknown end, so target stays null.
    if (from == null) return null;
    double k = distance / d.length();
    return new Vec3(from.x() + d.x * k, from.y() + d.y * k, from.z() + d.z * k);
  }

  // ---- watchdog --------------------------------------------------------------

  private List<Action> lateCheck(double now) {
    List<Action> out = new ArrayList<>();
    // Logs once per wait. lateLogged is cleared only by a reply, so a stalled line does not repeat
    // the log every tick.
    if (unacked.isEmpty() || (lateLogged) || now - unacked.get(0) < JogStream.lateAck - 1e-9) return out;
    lateLogged = true;
    out.add(new Action.Log("jog: no ok " + fmt(now - unacked.get(0)) + " s after a jog line ("
        + unacked.size() + " unanswered)"));
    return out;
  }

  static String fmt(double v) {
    // Locale.ROOT keeps a dot separator. Trailing zeros and a bare dot are trimmed: 0.250 becomes
    // 0.25 and 1.000 becomes 1.
    String s = String.format(Locale.ROOT, "%.3f", v);
    if (s.contains(".")) {
      while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
      if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
    }
    return s;
  }
}
