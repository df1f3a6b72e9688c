package com.evmevik.burin.core.toolpaths;

import com.evmevik.burin.core.ClosedRange;
import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.DistanceField;
import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.MoveBuilder;
import com.evmevik.burin.core.MoveKind;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.ToolpathError;
import com.evmevik.burin.core.ToolpathGenerator;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.Vec3;
import com.evmevik.burin.core.compute.GenerationContext;
import com.evmevik.burin.core.extensions.ParameterDescriptor;
import com.evmevik.burin.core.extensions.SpecFeatures;
import com.evmevik.burin.core.extensions.ToolpathInput;
import com.evmevik.burin.core.extensions.ToolpathStrategy;
import com.evmevik.burin.core.laser.MachineKind;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/// ### Laser engrave (Laser machines). ###
///
/// Fills closed shapes with laser scanlines. crossHatch adds a second sweep at +90°; [mode] can
/// instead trace the outlines (closed and open), fill and then trace them at their own power/speed,
/// or fill with concentric offset rings.
public final class LaserEngraveStrategy implements ToolpathStrategy {
  public static final ToolpathKind kindID = new ToolpathKind("laser-fill");

  @Override public ToolpathKind kind() { return kindID; }
  @Override public String label() { return "Laser Engrave"; }
  @Override public String symbol() { return "line.3.horizontal"; }
  @Override public String summary() { return "Fill shapes with laser lines, for solid lettering and artwork."; }
  @Override public ToolType preferredToolType() { return ToolType.laser; }
  @Override public MachineKind machine() { return MachineKind.laser; }
  @Override public SpecFeatures features() { return SpecFeatures.of(); }

  public static final ParameterDescriptor interval = ParameterDescriptor.length("lineInterval", "Line interval", 0.1,
      new ClosedRange(0.02, 5.0), "Distance between lines. About the beam width gives a solid fill; larger is faster and lighter.", "Fill");
  public static final ParameterDescriptor angle = ParameterDescriptor.angle("scanAngle", "Scan angle", 0,
      new ClosedRange(0.0, 180.0), "0° scans left to right; 90° scans front to back.", "Fill");
  public static final ParameterDescriptor bidirectional = ParameterDescriptor.bool("bidirectional", "Scan both ways", true,
      "Engrave on the way back too. About twice as fast; turn off if edges look ragged.", "Fill");
  public static final ParameterDescriptor crossHatch = ParameterDescriptor.bool("crossHatch", "Cross-hatch", false,
      "Add a second fill at right angles for a more even, darker result.", "Fill");
  static final ParameterDescriptor airOff = ParameterDescriptor.bool("airAssist", "Air assist", false,
      "Switch the air pump on for this toolpath (needs air assist set up for the laser).", "Laser");

  /// ## How the region is engraved.
  public enum Mode {
    /// Fill the closed shapes with scanlines.
    fill("fill"),
    /// Follow shape and open-vector outlines only.
    line("line"),
    /// Fill the region, then follow its outline at the outline's own power/speed.
    fillLine("fillLine"),
    /// Trace concentric inset rings of the shapes.
    offsetFill("offsetFill");

    public final String rawValue;

    Mode(String rawValue) {
      this.rawValue = rawValue;
    }

    /// Resolves a saved ParameterValues string to a Mode; null for an unknown value.
    public static Mode fromRawValue(String raw) {
      // Matching is exact and case-sensitive; callers treat null as Mode.fill.
      for (Mode m : values()) if (m.rawValue.equals(raw)) return m;
      return null;
    }
  }

  public static final ParameterDescriptor mode = ParameterDescriptor.choice("mode", "Mode",
      List.of(new ParameterDescriptor.Choice(Mode.fill.rawValue, "Fill"),
          new ParameterDescriptor.Choice(Mode.line.rawValue, "Line"),
          new ParameterDescriptor.Choice(Mode.fillLine.rawValue, "Fill + line"),
          new ParameterDescriptor.Choice(Mode.offsetFill.rawValue, "Offset fill")),
      Mode.fill.rawValue,
      "Fill scans the shapes with lines. Line burns only their outlines. Fill + line does both, with the outline at its own power and speed. Offset fill follows the outline inward in rings.",
      "Engrave");

  public static final ParameterDescriptor linePower = ParameterDescriptor.percent("linePower", "Line power", 0,
      new ClosedRange(0.0, 1.0), "Power for the outline after the fill, so it can be darker. 0 = the same as the fill.", "Outline");
  public static final ParameterDescriptor lineSpeed = ParameterDescriptor.feed("lineSpeed", "Line speed", 0,
      new ClosedRange(0.0, 30000.0), "Speed for the outline after the fill. 0 = the same as the fill.", "Outline");

  @Override public List<ParameterDescriptor> parameters() {
    return List.of(mode, interval, angle, bidirectional, crossHatch,
        LaserParameters.overscan, LaserParameters.scanOffset, linePower, lineSpeed,
        LaserParameters.passes, LaserParameters.zStep, LaserParameters.followSurface,
        LaserParameters.focusOffset, airOff);
  }

  @Override public Set<String> hiddenParameters(ToolpathSpec spec) {
    Mode m = Mode.fromRawValue(spec.parameters.string(mode));
    if (m == null) m = Mode.fill;
    Set<String> hidden = new HashSet<>();
    // Focus offset is hidden when surface following is off.
    if (spec.parameters.string(LaserParameters.followSurface).equals("off")) hidden.add(LaserParameters.focusOffset.key());
    // Line and Offset fill do not scan, so the scan-only settings are hidden; Line also hides the
    // interval, which only fill and ring spacing use.
    if (m == Mode.line || m == Mode.offsetFill)
      for (ParameterDescriptor d : List.of(angle, bidirectional, crossHatch, LaserParameters.overscan, LaserParameters.scanOffset))
        hidden.add(d.key());
    if (m == Mode.line) hidden.add(interval.key());
    if (m != Mode.fillLine) { hidden.add(linePower.key()); hidden.add(lineSpeed.key()); }
    return hidden;
  }

  @Override public double defaultCutDepth(JobSetup job) { return 0; }

  @Override public void generate(ToolpathInput input, MoveBuilder b, List<String> warnings) {
    var p = input.spec().parameters;
    Mode m = Mode.fromRawValue(p.string(mode));
    if (m == null) m = Mode.fill;

    boolean tracesOpen = m == Mode.line || m == Mode.fillLine;
    // Line and Fill + line can run on open vectors alone; every other mode needs at least one
    // closed loop.
    if (input.closed().isEmpty() && !(tracesOpen && !input.open().isEmpty()))
      throw ToolpathError.needsClosedVectors();
    if (!input.open().isEmpty() && !tracesOpen)
      warnings.add("Open vectors can't be filled; they were ignored. Use Laser Cut or the Line mode to trace them.");

    LaserParameters.startFollowing(b, input, warnings);

    // The interval is floored at 0.02, matching the parameter's lower bound, so a stored 0 or
    // negative value cannot produce an unbounded scanline loop.
    double step = Math.max(0.02, p.doubleValue(interval));
    boolean both = p.bool(bidirectional);
    List<Double> angles = new ArrayList<>();
    angles.add(p.doubleValue(angle));
    // Cross-hatch repeats the fill at angle + 90; for every pass height both sweeps run before the
    // outline.
    if (p.bool(crossHatch)) angles.add(angles.get(0) + 90);

    var heights = LaserParameters.passHeights(Math.max(1, p.integer(LaserParameters.passes)), p.doubleValue(LaserParameters.zStep));
    double overscan = p.doubleValue(LaserParameters.overscan);
    double offset = p.doubleValue(LaserParameters.scanOffset);
    // Runs farther apart than this gap are treated as separate; it is at least 10, or four
    // overscans when that is larger, e.g. overscan 5 gives 20.
    double breakGap = Math.max(10, 4 * overscan);

    double lp = p.doubleValue(linePower), ls = p.doubleValue(lineSpeed);
    Float outlinePower = (m == Mode.fillLine && lp > 0) ? (float) lp : null;
    // Line speed becomes a multiplier of the tool feed, e.g. 1500 against a feed of 3000 gives
    // 0.5; with no positive feed there is no scale and the fill speed is kept.
    Float outlineScale = (m == Mode.fillLine && ls > 0 && input.spec().tool.feedRate > 0)
        ? (float) (ls / input.spec().tool.feedRate) : null;

    // Precompute the offset rings once (they depend on neither pass nor angle).
    List<List<Vec2>> rings = m == Mode.offsetFill
        ? offsetRings(input.closed(), step, Math.min(input.fieldResolution(), step / 2))
        : List.of();

    for (double z : heights) {
      if (m == Mode.fill || m == Mode.fillLine) {
        for (double a : angles) {
          var scanlines = scanlines(input.closed(), step, a);
          for (int i = 0; i < scanlines.size(); i++) {
            var line = scanlines.get(i);
            // Every second line is reversed when scanning both ways, so each row starts near where
            // the previous one ended.
            boolean reverse = both && i % 2 == 1;
            List<LaserParameters.Run> runs = new ArrayList<>(line.size());
            for (int k = 0; k < line.size(); k++) {
              // With reversal the runs are also taken in reverse order, so the head moves
              // monotonically along the line.
              Segment seg = line.get(reverse ? line.size() - 1 - k : k);
              // Endpoints swap with the scan direction.
              runs.add(new LaserParameters.Run(reverse ? seg.to() : seg.from(), reverse ? seg.from() : seg.to(), null));
            }
            LaserParameters.emitRow(b, runs, overscan, offset, breakGap, z);
          }
        }
      }
      if (m == Mode.line || m == Mode.fillLine) {
        outline(b, input.closed(), z, outlinePower, outlineScale);
        openLines(b, input.open(), z, outlinePower, outlineScale);
      }
      if (m == Mode.offsetFill) traceRings(b, rings, step, z);
    }
  }

  /// Traces the closed loops, inside first, each started at its point nearest the current position.
  static void outline(MoveBuilder b, List<List<Vec2>> loops, double z, Float power, Float feedScale) {
    // Inner loops are traced before the loops that enclose them.
    for (var loop : LaserCutStrategy.insideFirst(loops, b.pos.xy())) {
      var ordered = Geometry.rotatedToStart(loop, b.pos.xy());
      LaserParameters.trace(b, ordered, true, z, power, feedScale);
    }
  }

  /// Traces the open paths in nearest order, each from the end nearer the current position.
  static void openLines(MoveBuilder b, List<List<Vec2>> paths, double z, Float power, Float feedScale) {
    for (var path : ToolpathGenerator.orderNearest(paths, b.pos.xy(), false)) {
      var pts = new ArrayList<>(path);
      // An open path is reversed when its last point is nearer, so tracing starts at the closer
      // end.
      if (pts.get(pts.size() - 1).distance(b.pos.xy()) < pts.get(0).distance(b.pos.xy())) Collections.reverse(pts);
      LaserParameters.trace(b, pts, false, z, power, feedScale);
    }
  }

  /// ### Concentric offset rings. ###
  ///
  /// The loops come from one distance field: the first level lies at `interval/2` and every later
  /// level is one `interval` farther, until a level yields no contour (at most 5000 levels).
  /// The rings are returned with the last level first.
  public static List<List<Vec2>> offsetRings(List<List<Vec2>> loops, double interval, double cellSize) {
    var ctx = GenerationContext.current();
    var field = new DistanceField(loops, 1.0, cellSize);
    List<List<List<Vec2>>> levels = new ArrayList<>();
    // Rings sit at interval/2, 3·interval/2, …, e.g. interval 0.2 gives 0.1, 0.3, 0.5 until a
    // level has no contour.
    double level = interval / 2.0;
    while (levels.size() < 5000) {
      // Cancellation is checked every 16 levels to bound its cost against the contouring work.
      if ((levels.size() & 15) == 0) ctx.checkCancelled();
      var rings = field.contours(level);
      if (rings.isEmpty()) break;
      levels.add(rings);
      level += interval;
    }
    List<List<Vec2>> out = new ArrayList<>();
    // The last level is emitted first, so tracing runs from the innermost rings outward.
    for (int i = levels.size() - 1; i >= 0; i--) out.addAll(levels.get(i));
    return out;
  }

  /// ### Trace concentric rings as closed paths. ###
  ///
  /// Each ring begins at its point nearest the current position. When that start is within
  /// [pitch]·3/2 and the tool is already at the pass height, it is reached with a feed move;
  /// otherwise with a rapid.
  static void traceRings(MoveBuilder b, List<List<Vec2>> rings, double pitch, double z) {
    boolean joined = false;
    for (var ring : rings) {
      var r = startedNearest(ring, b.pos.xy());
      if (r.isEmpty()) continue;
      var first = r.get(0);
      // A ring is joined by a feed only after a previous ring, within 1.5 pitch, and when the head
      // is already at the followed pass height; otherwise a rapid repositions it so the beam does
      // not burn across gaps or while changing height.
      boolean cut = joined
          && b.pos.xy().distance(first) <= pitch * 1.5 + 1e-6
          && Math.abs(b.pos.z() - b.followedZ(new Vec3(b.pos.xy(), z))) < 1e-9;
      b.emit(cut ? MoveKind.feed : MoveKind.rapid, new Vec3(first, z));
      for (int i = 1; i < r.size(); i++) b.emit(MoveKind.feed, new Vec3(r.get(i), z));
      // Returning to the first point closes the ring.
      b.emit(MoveKind.feed, new Vec3(first, z));
      joined = true;
    }
  }

  /// ### Rotate `loop` to start at its perimeter point nearest `p`. ###
  ///
  /// The nearest point may lie inside an edge; it is then inserted as the new start.
  static List<Vec2> startedNearest(List<Vec2> loop, Vec2 p) {
    int n = loop.size();
    // A loop of fewer than two points is returned unchanged; an empty one is skipped by the
    // caller.
    if (n < 2) return loop;
    int bestI = 0;
    double bestD = Double.POSITIVE_INFINITY;
    Vec2 bestQ = loop.get(0);
    for (int i = 0; i < n; i++) {
      var a = loop.get(i);
      var c = loop.get((i + 1) % n);
      var ab = c.minus(a);
      double len2 = ab.dot(ab);
      // t is the projection of p onto the edge, clamped to the segment; degenerate edges use their
      // start point.
      double t = len2 > 1e-18 ? Math.min(1, Math.max(0, p.minus(a).dot(ab) / len2)) : 0;
      var q = a.plus(ab.times(t));
      double d = q.distance(p);
      if (d < bestD) { bestD = d; bestI = i; bestQ = q; }
    }
    var out = new ArrayList<Vec2>(n + 1);
    // A nearest point on a vertex, at either end of the edge, rotates the list without inserting a
    // duplicate.
    if (bestQ.distance(loop.get(bestI)) < 1e-9) {
      // The nearest point is a vertex: no splice.
      out.addAll(loop.subList(bestI, n));
      out.addAll(loop.subList(0, bestI));
    } else if (bestQ.distance(loop.get((bestI + 1) % n)) < 1e-9) {
      int j = (bestI + 1) % n;
      out.addAll(loop.subList(j, n));
      out.addAll(loop.subList(0, j));
    } else {
      // Otherwise the projected point is spliced in as the new start and the list becomes n + 1
      // long.
      out.add(bestQ);
      out.addAll(loop.subList(bestI + 1, n));
      out.addAll(loop.subList(0, bestI + 1));
    }
    return out;
  }

  /// One scanline run inside a closed region, in the caller's frame.
  public record Segment(Vec2 from, Vec2 to) {}

  /// ### The scanline runs of `loops` at [interval] spacing and [angleDegrees]. ###
  ///
  /// Each line's crossings are tested against the rotated loops: an edge crosses the line
  /// when its endpoints straddle it (half-open, so vertex crossings pair up), the crossing
  /// x is interpolated, sorted, and consecutive pairs form the inside runs. A line crossing
  /// a hole yields separate runs on either side of it.
  public static List<List<Segment>> scanlines(List<List<Vec2>> loops, double interval, double angleDegrees) {
    double t = angleDegrees * Math.PI / 180;
    double c = DetMath.cos(t), s = DetMath.sin(t);
    // Rotate by -angle (v·(c,-s)) so scanlines become parallel to X.
    List<List<Vec2>> rotated = new ArrayList<>(loops.size());
    Rect2 bounds = Rect2.empty;
    for (var loop : loops) {
      List<Vec2> r = new ArrayList<>(loop.size());
      // Rotation by -angle; with angle 90, c = 0 and s = 1, so (x, y) becomes (y, -x) and
      // front-to-back scans run along X.
      for (var p : loop) r.add(new Vec2(p.x() * c + p.y() * s, -p.x() * s + p.y() * c));
      rotated.add(r);
      bounds = bounds.union(Geometry.bounds(r));
    }
    List<List<Segment>> lines = new ArrayList<>();
    if (bounds.isEmpty() || interval <= 0) return lines;
    // The first line sits half an interval above the lowest rotated point, so lines are centred in
    // their bands; e.g. minY 0, interval 0.1 gives y = 0.05, 0.15, … below maxY.
    for (double y = bounds.minY() + interval / 2; y < bounds.maxY(); y += interval) {
      double[] xs = new double[16];
      int count = 0;
      for (var loop : rotated) {
        var a = loop.get(loop.size() - 1);
        for (var b2 : loop) {
          // Half-open test: a vertex exactly on the line counts for only one of its two edges, so
          // crossings stay paired; horizontal edges never count, which also keeps the divide below
          // nonzero.
          if ((a.y() > y) != (b2.y() > y)) {
            if (count == xs.length) xs = Arrays.copyOf(xs, count * 2);
            xs[count++] = a.x() + (y - a.y()) * (b2.x() - a.x()) / (b2.y() - a.y());
          }
          a = b2;
        }
      }
      Arrays.sort(xs, 0, count);
      List<Segment> line = new ArrayList<>();
      // Sorted crossings alternate outside/inside, so pairs (0,1), (2,3) … are the inside runs; an
      // odd leftover crossing is dropped.
      for (int i = 0; i + 1 < count; i += 2) {
        // Runs of 1e-4 or less are skipped so tangent touches do not emit zero-length burns.
        if (xs[i + 1] - xs[i] > 1e-4)
          line.add(new Segment(fromScan(new Vec2(xs[i], y), c, s), fromScan(new Vec2(xs[i + 1], y), c, s)));
      }
      // Lines with no runs are left out, so the index used for bidirectional reversal counts only
      // lines that burn.
      if (!line.isEmpty()) lines.add(line);
    }
    return lines;
  }

  private static Vec2 fromScan(Vec2 p, double c, double s) {
    // Inverse of v·(c,-s): rotate the point back to the caller's frame.
    return new Vec2(p.x() * c - p.y() * s, p.x() * s + p.y() * c);
  }
}
