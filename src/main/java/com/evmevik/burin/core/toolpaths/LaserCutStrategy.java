/*
 * Turns the job's vectors into laser moves, cutting or scoring along them in one or more passes,
 * and tells the editor which laser parameters apply and which are hidden. `generate` reads the
 * spec's parameters into a pass plan and pass heights, then picks the closed loops at the cut
 * line, offsetting them by the tool radius unless cutting on the line. It orders them, then works
 * out tabs, burn intervals, leads and an optional through-cut path for each loop. Each loop is
 * emitted once per pass, and open vectors follow when cutting on the line. The pass power and feed
 * scale set on the shared `MoveBuilder` are put back once generation ends, even if it throws.
 */
package com.evmevik.burin.core.toolpaths;

import com.evmevik.burin.core.ClosedRange;
import com.evmevik.burin.core.CutOrder;
import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.MoveBuilder;
import com.evmevik.burin.core.MoveKind;
import com.evmevik.burin.core.ProfileSide;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.ToolpathError;
import com.evmevik.burin.core.ToolpathGenerator;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.Vec3;
import com.evmevik.burin.core.extensions.ParameterDescriptor;
import com.evmevik.burin.core.extensions.ParameterValues;
import com.evmevik.burin.core.extensions.SpecFeatures;
import com.evmevik.burin.core.extensions.ToolpathInput;
import com.evmevik.burin.core.extensions.ToolpathStrategy;
import com.evmevik.burin.core.laser.MachineKind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Laser Cut: cut or score along shapes with a laser. Loop ordering lives in [CutOrder]; the laser
 * vocabulary — multi-pass descent, following the surface, air assist, cut style — lives in
 * [LaserParameters].
 */
public final class LaserCutStrategy implements ToolpathStrategy {

  /**
   * Identifier returned by `kind()` and stamped on every spec built by `defaultSpec`.
   */
  public static final ToolpathKind kindID = new ToolpathKind("laser-cut");

  private static final List<ParameterDescriptor> parameters;

  static {
    // The order of this list is the order the parameters are offered in.
    List<ParameterDescriptor> p = new ArrayList<>(List.of(
        LaserParameters.passes,
        LaserParameters.passTable,
        LaserParameters.powerMode,
        LaserParameters.zStep,
        LaserParameters.followSurface,
        LaserParameters.focusOffset,
        LaserParameters.airAssist));
    // `cutStyle` is a group of descriptors, so it is appended in bulk after the single ones.
    p.addAll(LaserParameters.cutStyle);
    p.add(CutOrder.insideFirstLaser);
    p.add(CutOrder.optimiseTravel);
    // Wrapped read-only because `parameters()` hands out this one static list to every caller.
    parameters = java.util.Collections.unmodifiableList(p);
  }

  @Override
  public ToolpathKind kind() { return kindID; }

  @Override
  public String label() { return "Laser Cut"; }

  @Override
  public String symbol() { return "scissors"; }

  @Override
  public String summary() { return "Cut or score along shapes with a laser."; }

  @Override
  public ToolType preferredToolType() { return ToolType.laser; }

  @Override
  public MachineKind machine() { return MachineKind.laser; }

  @Override
  public SpecFeatures features() {
    return SpecFeatures.of(SpecFeatures.side, SpecFeatures.tabs);
  }

  @Override
  public List<ParameterDescriptor> parameters() { return parameters; }

  @Override
  public Set<String> hiddenParameters(ToolpathSpec spec) {
    ParameterValues p = spec.parameters;
    Set<String> hidden = new HashSet<>();
    // With a pass table turned on, the fixed pass count no longer applies.
    if (p.bool(LaserParameters.passTable)) hidden.add(LaserParameters.passes.key());
    if (p.string(LaserParameters.followSurface).equals("off")) hidden.add(LaserParameters.focusOffset.key());

    boolean dots = p.bool(LaserParameters.dotMode);
    if (!dots) {
      hidden.add(LaserParameters.dotSpacing.key());
      hidden.add(LaserParameters.dotDwell.key());
    }

    // Perforation settings are hidden in dot mode even if perforate is still set, matching
    // `sanitize` and the `perforate` flag in `generatePasses`, which ignore it there.
    if (dots || !p.bool(LaserParameters.perforate)) {
      hidden.add(LaserParameters.perforationCut.key());
      hidden.add(LaserParameters.perforationSkip.key());
    }
    // Lead angle matters only when at least one lead has a positive length.
    if (p.doubleValue(LaserParameters.leadIn) <= 0 && p.doubleValue(LaserParameters.leadOut) <= 0) {
      hidden.add(LaserParameters.leadAngle.key());
    }

    if (dots) hidden.add(LaserParameters.pierceTime.key());

    // Overcut and ramping are hidden in dot or perforate mode because `generatePasses` forces both
    // to zero there; otherwise only ramp start hides, and only when there is no ramp.
    if (!dots && !p.bool(LaserParameters.perforate)) {
      if (p.doubleValue(LaserParameters.rampLength) <= 0) {
        hidden.add(LaserParameters.rampStart.key());
      }
    } else {
      for (ParameterDescriptor d : List.of(
          LaserParameters.overcut,
          LaserParameters.rampLength,
          LaserParameters.rampStart)) {
        hidden.add(d.key());
      }
    }
    return hidden;
  }

  @Override
  public void sanitize(ToolpathSpec spec) {
    // Dot mode and perforation cannot both be on, so dot mode wins and perforate is switched off.
    if (spec.parameters.bool(LaserParameters.dotMode)
        && spec.parameters.bool(LaserParameters.perforate)) {
      spec.parameters.set(LaserParameters.perforate.key(), false);
    }
  }

  @Override
  public double defaultCutDepth(JobSetup job) { return 0; }

  @Override
  public ToolpathSpec defaultSpec(String name, Tool tool, List<UUID> pathIDs, JobSetup job) {
    ToolpathSpec spec = new ToolpathSpec(name, kind(), tool, pathIDs, 0);
    spec.side = ProfileSide.on; // cuts along the line by default
    return spec;
  }

  @Override
  public void generate(ToolpathInput input, MoveBuilder builder, List<String> warnings) {
    MoveBuilder b = builder;
    // Saved before any pass overwrites them; they are boxed and may be null, so they are restored
    // as they were.
    Float savedPower = b.passPower;
    Float savedScale = b.feedScale;
    try {
      generatePasses(input, b, warnings);
    } finally {
      // Whatever a pass set, leave the emitter clean apart from what was emitted.
      b.passPower = savedPower;
      b.feedScale = savedScale;
    }
  }

  private void generatePasses(ToolpathInput input, MoveBuilder b, List<String> warnings) {
    ToolpathSpec spec = input.spec();
    ParameterValues p = spec.parameters;
    // The number of pass heights comes from the plan size, and each pass later reads its power and
    // feed from `plan.get(k)` using the same index as `heights`.
    List<LaserParameters.PassPlan> plan = LaserParameters.passPlan(spec);
    final double[] heights = LaserParameters.passHeights(
        plan.size(), p.doubleValue(LaserParameters.zStep), input.job(), warnings);

    // Set up before any move is emitted, so surface following covers every pass.
    LaserParameters.startFollowing(b, input, warnings);

    // Pass-invariant cut settings, resolved once.
    final boolean dots = p.bool(LaserParameters.dotMode);
    final double dotSpacing = p.doubleValue(LaserParameters.dotSpacing);
    final double dotDwell = p.doubleValue(LaserParameters.dotDwell);
    // Perforation never runs in dot mode, whatever the stored parameter says.
    final boolean perforate = !dots && p.bool(LaserParameters.perforate);
    final double cutLength = p.doubleValue(LaserParameters.perforationCut);
    final double skipLength = p.doubleValue(LaserParameters.perforationSkip);
    final boolean useTabs = !dots && spec.tabs.enabled;
    // Dot mode stamps dots: no leads, no durations, no through-cut extras.
    final double leadIn = dots ? 0 : p.doubleValue(LaserParameters.leadIn);
    final double leadOut = dots ? 0 : p.doubleValue(LaserParameters.leadOut);
    final double leadAngle = p.doubleValue(LaserParameters.leadAngle);
    // Negative pierce times, overcuts and ramp lengths are clamped to zero.
    final double pierce = dots ? 0 : Math.max(0, p.doubleValue(LaserParameters.pierceTime));
    final double overcut = dots || perforate ? 0 : Math.max(0, p.doubleValue(LaserParameters.overcut));
    final double rampLength = dots || perforate ? 0 : Math.max(0, p.doubleValue(LaserParameters.rampLength));
    // Ramp start is clamped to 0..1, so 1.4 becomes 1 and -0.2 becomes 0.
    final double rampStart = Math.min(1, Math.max(0, p.doubleValue(LaserParameters.rampStart)));
    // Any one of pierce, overcut or ramp sends closed loops down the spliced through-cut path.
    final boolean through = pierce > 0 || overcut > 0 || rampLength > 0;

    // ---- Closed loops at the cut line -------------------------------------------------

    List<List<Vec2>> loops;
    if (spec.side == ProfileSide.on) {
      loops = input.closed();
    } else {
      // Offsetting works only on closed shapes, so without any the cut fails.
      if (input.closed().isEmpty()) throw ToolpathError.needsClosedVectors();
      if (!input.open().isEmpty()) {
        warnings.add("Open vectors can only be cut \"On the line\"; they were ignored.");
      }
      double offset = spec.tool.radius();
      // Grid cell is half the offset, but at least 0.01, and never coarser than the field
      // resolution. For example, a radius of 0.4 with a resolution of 0.1 gives min(0.1, 0.2) =
      // 0.1.
      double cell = Math.min(input.fieldResolution(), Math.max(0.01, offset / 2));
      // A positive offset grows loops outward; the negated radius shrinks them for an inside cut.
      loops = input.offsetLoops(spec.side == ProfileSide.outside ? offset : -offset, cell);
      if (loops.isEmpty()) warnings.add("The shapes are too small to cut inside.");
    }

    // ---- Cutting order --------------------------------------------------------------

    boolean optimize = p.bool(CutOrder.optimiseTravel);
    // Without travel optimisation, the offset loops are lined up with the order of
    // `input.closed()`.
    if (!optimize && spec.side != ProfileSide.on) loops = CutOrder.inSourceOrder(loops, input.closed());
    // Ordering starts from the emitter's current position.
    List<List<Vec2>> cutOrder = CutOrder.orderLoops(
        loops, b.pos.xy(), p.bool(CutOrder.insideFirstLaser), optimize);

    // One hole flag per loop, indexed like `cutOrder`.
    boolean[] holes = CutOrder.holes(cutOrder);
    boolean fewerTabs = false;
    boolean noTabs = false;

    for (int index = 0; index < cutOrder.size(); index++) {
      List<Vec2> loop = cutOrder.get(index);
      // Each loop starts at the point nearest the emitter's current position.
      List<Vec2> ordered = Geometry.rotatedToStart(loop, b.pos.xy());

      // The scrap lies outside unless exactly one of 'inside cut' and 'hole' holds. An outside cut
      // of an outer loop gives true != false, so the scrap is outside. An outside cut of a hole
      // gives true != true, so it is inside.
      boolean scrapOutside = (spec.side != ProfileSide.inside) != holes[index];
      List<ClosedRange> tabs = useTabs
          ? ProfileStrategy.tabIntervals(ordered, spec.tabs, spec.tool.diameter)
          : List.of();
      // Flags collect across all loops so tab-fit warnings are added once. A count of 0 still
      // expects one tab.
      if (useTabs) {
        if (tabs.isEmpty()) noTabs = true;
        else if (tabs.size() < Math.max(1, spec.tabs.countPerShape)) fewerTabs = true;
      }

      // The burn intervals cover the whole closed perimeter, with gaps for perforation skips and
      // tabs.
      List<ClosedRange> on = LaserCutStyle.burnIntervals(
          Geometry.length(ordered, true), perforate, cutLength, skipLength, tabs);
      LaserCutStyle.Leads leads = LaserCutStyle.leads(
          ordered, leadIn, leadOut, leadAngle, scrapOutside, warnings);

      // Through-cut loops splice pierce + leads + overcut into one path, cut once for all passes.
      LaserCutStyle.ThroughPath path = null;
      if (through) {
        double perimeter = Geometry.length(ordered, true);
        Vec2 out = leads.out();
        // When the overcut runs past the start but is shorter than the loop, the lead-out is
        // rebuilt from the overcut's end. With a perimeter of 100 and an overcut of 2, it leaves
        // from 2 along the loop.
        if (overcut > 1e-9 && Math.min(overcut, perimeter) < perimeter - 1e-9 && leadOut > 0) {
          out = LaserCutStyle.leads(
              LaserCutStyle.rotated(ordered, overcut), 0, leadOut, leadAngle, scrapOutside, warnings).out();
        }
        // Built once per loop, outside the pass loop, so every pass follows the same spliced path.
        path = LaserCutStyle.throughPath(ordered, leads.in(), out, overcut, on, tabs, perforate);
      }

      // Each pass repeats the same geometry at its own height, with that pass's power and feed
      // applied first.
      for (int k = 0; k < heights.length; k++) {
        double z = heights[k];
        startPass(b, plan.get(k));
        if (dots) {
          LaserCutStyle.traceDots(b, ordered, true, dotSpacing, dotDwell, null, z);
        } else if (path != null) {
          LaserCutStyle.traceThrough(b, path.points(), path.on(), path.stretches(),
              settings(pierce, rampLength, rampStart, plan.get(k)), z);
        } else {
          // Lead-in: rapid to the lead start, then feed onto the loop's first point.
          if (leads.in() != null) {
            b.emit(MoveKind.rapid, new Vec3(leads.in(), z));
            b.emit(MoveKind.feed, new Vec3(ordered.get(0), z));
          }
          // The on/off trace is needed only when there are gaps to leave unburnt.
          if (perforate || !tabs.isEmpty()) {
            LaserCutStyle.tracePowered(b, ordered, true, on, z);
          } else {
            LaserParameters.trace(b, ordered, true, z);
          }
          if (leads.out() != null) b.emit(MoveKind.feed, new Vec3(leads.out(), z));
        }
      }
    }
    // Tab warnings are issued after all loops, using the flags gathered above.
    warnings.addAll(ProfileStrategy.tabFitWarnings(fewerTabs, noTabs, Math.max(1, spec.tabs.countPerShape)));

    // ---- Open vectors "On the line": passes alternate direction -------------------------

    if (spec.side == ProfileSide.on) {
      List<List<Vec2>> paths = optimize
          ? ToolpathGenerator.orderNearest(input.open(), b.pos.xy(), false)
          : input.open();
      for (List<Vec2> path : paths) {
        // Copied so that reversing it leaves the input's open paths untouched.
        List<Vec2> pts = new ArrayList<>(path);
        // The path is flipped when its end is nearer the current position than its start.
        if (pts.get(pts.size() - 1).distance(b.pos.xy()) < pts.get(0).distance(b.pos.xy())) {
          Collections.reverse(pts);
        }
        for (int k = 0; k < heights.length; k++) {
          double z = heights[k];
          startPass(b, plan.get(k));
          if (dots) {
            LaserCutStyle.traceDots(b, pts, false, dotSpacing, dotDwell, null, z);
          } else if (pierce > 0 || rampLength > 0) {
            double total = Geometry.length(pts, false);
            List<ClosedRange> on = LaserCutStyle.burnIntervals(total, perforate, cutLength, skipLength, List.of());
            LaserCutStyle.traceThrough(b, pts, on, List.of(new ClosedRange(0, total)),
                settings(pierce, rampLength, rampStart, plan.get(k)), z);
          } else if (perforate) {
            List<ClosedRange> on = LaserCutStyle.burnIntervals(
                Geometry.length(pts, false), true, cutLength, skipLength, List.of());
            LaserCutStyle.tracePowered(b, pts, false, on, z);
          } else {
            LaserParameters.trace(b, pts, false, z);
          }
          // Reversing after every pass makes the next pass start where this one ended.
          Collections.reverse(pts);
        }
      }
    }
  }

  /** Overlay this pass's power + feed onto the emitter. */
  private static void startPass(MoveBuilder b, LaserParameters.PassPlan pass) {
    // These two fields stay set on the builder until the next pass or until `generate` restores
    // them.
    b.passPower = pass.power();
    b.feedScale = pass.feedScale();
  }

  private static LaserCutStyle.Through settings(
      double pierce, double rampLength, double rampStart, LaserParameters.PassPlan pass) {
    // Bundles the shared through-cut settings with this pass's level.
    return new LaserCutStyle.Through(pierce, rampLength, rampStart, pass.level());
  }

  /** Delegates to the shared [CutOrder]. */
  static List<List<Vec2>> insideFirst(List<List<Vec2>> loops, Vec2 start) {
    return CutOrder.insideFirst(loops, start);
  }

}
