/*
 * Generates profile toolpaths that follow shapes on the line, outside them or inside them, and
 * also follow open paths on the line, stepping down in passes with optional tabs, ramps, corner
 * relief, a cleanup pass, a thin last pass or a bottom skin. For offset sides, generate offsets
 * the closed shapes by tool radius plus allowance. With a cleanup pass it also offsets them
 * further out by the cleanup amount to get the rough loops. FinishPlan then groups each cleanup
 * loop with nearby rough loops, using a LoopProximity grid and union-find, so a group's cleanup
 * loops run right after its last rough loop and share its tab points. LoopPass cuts every loop at
 * the depths from passDepths, which like passSummary works from the skinned spec, so the summary
 * and the moves agree.
 */
package com.evmevik.burin.core.toolpaths;

import com.evmevik.burin.core.ClosedRange;
import com.evmevik.burin.core.CutDirection;
import com.evmevik.burin.core.CutOrder;
import com.evmevik.burin.core.DistanceField;
import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.MoveBuilder;
import com.evmevik.burin.core.MoveKind;
import com.evmevik.burin.core.ProfileSide;
import com.evmevik.burin.core.RampSettings;
import com.evmevik.burin.core.TabSettings;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.ToolpathError;
import com.evmevik.burin.core.ToolpathGenerator;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.Vec3;
import com.evmevik.burin.core.extensions.ParameterDescriptor;
import com.evmevik.burin.core.extensions.SpecFeatures;
import com.evmevik.burin.core.extensions.ToolpathInput;
import com.evmevik.burin.core.extensions.ToolpathStrategy;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.IntConsumer;

public final class ProfileStrategy implements ToolpathStrategy {
  /**
   * Added to the tool radius to give the offset distance in generate, so a positive value moves
   * the path away from the line and a negative one moves it toward or past it; range -25 to 25.
   */
  public static final ParameterDescriptor allowance = ParameterDescriptor.length("allowance", "Leave on wall", 0, new ClosedRange(-25, 25),
          "Stays on after this toolpath. Negative cuts past the line.", "Wall")
          .withDetail(
                  "Material left on the wall, for a finishing pass later. A negative value cuts past the line instead, for example to open a hole up for a snug fit.");
  /**
   * Section name shared by the cleanup-pass parameters.
   */
  public static final String finishingSection = "Wall";
  /**
   * Read through finalCutSkin, which ignores it for side "on"; hiddenParameters hides it there
   * too.
   */
  public static final ParameterDescriptor finalCut = ParameterDescriptor.bool("finalCut", "Cleanup pass", false,
          "One last full-depth pass along the wall, for a clean finish.", finishingSection)
          .withDetail(
                  "Every pass stays the cleanup amount away from the wall. Then one pass at the full depth takes that last bit off, so the wall comes out clean. Each shape gets its cleanup pass straight after its own passes.");
  /**
   * Used in generate as the extra offset for the rough loops beyond the cleanup loops, and as the
   * input to finishReach; range 0.05 to 3.
   */
  public static final ParameterDescriptor finalCutAmount = ParameterDescriptor.length("finalCutAmount", "Cleanup amount", 0.25, new ClosedRange(0.05, 3),
          "How much the earlier passes leave on the wall for the cleanup pass.", finishingSection);
  /**
   * Stored as its own boolean; bottom() and sanitize give leaveSkin precedence when both are set.
   */
  public static final ParameterDescriptor lastLayer = ParameterDescriptor.bool("lastLayer", "Thin last pass", false,
          "Cuts the bottom slice on its own so parts don't shift or splinter as they break free.", "Bottom");
  /**
   * Read by lastLayerSlice as the depth of the separate final slice.
   */
  public static final ParameterDescriptor lastLayerThickness = ParameterDescriptor.length("lastLayerThickness", "Thickness", 0.5, new ClosedRange(0.05, 10),
          "How thick the last pass is.", "Bottom");
  /**
   * Read by bottomSkin; it shortens every pass by skinThickness through effectiveCutDepth.
   */
  public static final ParameterDescriptor leaveSkin = ParameterDescriptor.bool("leaveSkin", "Leave a skin", false,
          "Stops every pass short of the cut depth, so a thin skin holds the parts in place.", "Bottom")
          .withDetail(
                  "Every pass stops this far above the cut depth, so a thin skin of material holds the parts in place. Trim or sand it off afterward.");
  /**
   * Subtracted from cutDepth by effectiveCutDepth; range 0.05 to 5.
   */
  public static final ParameterDescriptor skinThickness = ParameterDescriptor.length("skinThickness", "Thickness", 0.5, new ClosedRange(0.05, 5),
          "How thick the skin left under the cut is.", "Bottom");

  /**
   * The three bottom choices. They are not stored as one value but as the two booleans lastLayer
   * and leaveSkin, which bottom() reads and setBottom() writes.
   */
  public enum Bottom {through("Cut through"), thinLastPass("Thin last pass"), skin("Leave a skin");

    private final String label;

    Bottom(String label) {
      this.label = label;
    }

    public String label() {
      return label;
    }

    /**
     * The descriptor holding this choice's thickness; through has none and returns null.
     */
    public ParameterDescriptor thickness() {
      return switch (this) {
        case through -> null;
        case thinLastPass -> lastLayerThickness;
        case skin -> skinThickness;
      };
    }
  }

  public static final String bottomLabel = "Bottom of the cut";

  /**
   * When both booleans are set, skin wins, which is the same precedence sanitize enforces.
   */
  public static Bottom bottom(ToolpathSpec spec) {
    if (spec.parameters.bool(leaveSkin)) return Bottom.skin;
    if (spec.parameters.bool(lastLayer)) return Bottom.thinLastPass;
    return Bottom.through;
  }

  /**
   * Writes both booleans so that at most one is true; through clears both.
   */
  public static void setBottom(ToolpathSpec spec, Bottom bottom) {
    spec.parameters.set(lastLayer.key(), bottom == Bottom.thinLastPass);
    spec.parameters.set(leaveSkin.key(), bottom == Bottom.skin);
  }

  public static final String throughCaption = "Every pass steps down to the cut depth.";
  public static final String tabsSkinNote = "The skin holds the parts; tabs are optional.";

  @Override
  public void sanitize(ToolpathSpec spec) {
    // Clears lastLayer when both are on, so the stored state matches what bottom() reports.
    if (spec.parameters.bool(leaveSkin) && spec.parameters.bool(lastLayer)) spec.parameters.set(lastLayer.key(), false);
  }

  @Override
  public ToolpathKind kind() {
    return ToolpathKind.profile;
  }

  @Override
  public String label() {
    return "Profile";
  }

  @Override
  public String symbol() {
    return "square.dashed";
  }

  @Override
  public String summary() {
    return "Cut around the outside or inside of shapes, or along open lines.";
  }

  @Override
  public ToolType preferredToolType() {
    return ToolType.endMill;
  }

  @Override
  public boolean usesBitStepover() {
    return false;
  }

  @Override
  public SpecFeatures features() {
    return SpecFeatures.of(SpecFeatures.depthRange, SpecFeatures.side, SpecFeatures.direction, SpecFeatures.tabs);
  }

  @Override
  public List<ParameterDescriptor> parameters() {
    // This strategy's own seven descriptors come first, followed by the shared corner-relief, ramp
    // and cut-order descriptors.
    List<ParameterDescriptor> out = new ArrayList<>(List.of(allowance, finalCut, finalCutAmount, lastLayer, lastLayerThickness, leaveSkin, skinThickness));
    out.addAll(CornerRelief.parameters());
    out.addAll(ToolpathGenerator.rampParameters());
    out.add(CutOrder.insideFirstProfile);
    out.add(CutOrder.optimiseTravel);
    return out;
  }

  @Override
  public Set<String> hiddenParameters(ToolpathSpec spec) {
    // Corner-relief parameters are hidden as CornerRelief decides, given whether the side offsets
    // the path; the cleanup toggle is hidden for side "on"; each amount or thickness is hidden
    // unless its own toggle is on.
    Set<String> hidden = new HashSet<>(CornerRelief.hiddenParameters(spec, spec.side != ProfileSide.on));
    if (spec.side == ProfileSide.on) hidden.add(finalCut.key());
    if (spec.side == ProfileSide.on || !spec.parameters.bool(finalCut)) hidden.add(finalCutAmount.key());
    if (!spec.parameters.bool(lastLayer)) hidden.add(lastLayerThickness.key());
    if (!spec.parameters.bool(leaveSkin)) hidden.add(skinThickness.key());
    return hidden;
  }

  /**
   * Returns null, meaning no cleanup pass, for side "on", for the toggle off, or for an amount of
   * 1e-9 or less. Callers test for null, not zero.
   */
  public static Double finalCutSkin(ToolpathSpec spec) {
    if (spec.side == ProfileSide.on || !spec.parameters.bool(finalCut)) return null;
    double skin = spec.parameters.doubleValue(finalCutAmount);
    return skin > 1e-9 ? skin : null;
  }

  /**
   * Corner relief applies only to offset sides, so side "on" gives null.
   */
  public static CornerRelief.Settings cornerRelief(ToolpathSpec spec) {
    return spec.side == ProfileSide.on ? null : CornerRelief.settings(spec);
  }

  /**
   * Null unless the thin last pass is on with a thickness above 1e-9.
   */
  public static Double lastLayerSlice(ToolpathSpec spec) {
    if (!spec.parameters.bool(lastLayer)) return null;
    double t = spec.parameters.doubleValue(lastLayerThickness);
    return t > 1e-9 ? t : null;
  }

  /**
   * Also requires the spec kind to be profile, so a spec of another kind yields null even with
   * leaveSkin set.
   */
  public static Double bottomSkin(ToolpathSpec spec) {
    if (!ToolpathKind.profile.equals(spec.kind) || !spec.parameters.bool(leaveSkin)) return null;
    double t = spec.parameters.doubleValue(skinThickness);
    return t > 1e-9 ? t : null;
  }

  /**
   * Depth the passes actually reach; for example a cut depth of 18 with a 0.5 skin gives 17.5.
   */
  public static double effectiveCutDepth(ToolpathSpec spec) {
    Double skin = bottomSkin(spec);
    return skin == null ? spec.cutDepth : spec.cutDepth - skin;
  }

  /**
   * True when a skin is set and the shortened depth is not more than 1e-9 below startDepth. For
   * example, start 0, cut 0.4 and skin 0.5 give -0.1, so there is nothing to cut.
   */
  public static boolean skinLeavesNothing(ToolpathSpec spec) {
    return bottomSkin(spec) != null && !(effectiveCutDepth(spec) > spec.startDepth + 1e-9);
  }

  /**
   * Returns a copy with the skin already taken off cutDepth and leaveSkin cleared, so calling
   * skinned, passDepths or bottomSkin again on the result does not subtract the skin a second
   * time. Without a skin, the same object is returned.
   */
  static ToolpathSpec skinned(ToolpathSpec spec) {
    if (bottomSkin(spec) == null) return spec;
    ToolpathSpec s = spec.copy();
    s.cutDepth = effectiveCutDepth(spec);
    s.parameters.set(leaveSkin.key(), false);
    return s;
  }

  /**
   * Formats 0 when there is no skin; generate calls it only after skinLeavesNothing is true.
   */
  public static String skinTooThickWarning(ToolpathSpec spec, Units u) {
    Double skin = bottomSkin(spec);
    return "The " + u.format(skin == null ? 0 : skin) + " " + u.abbreviation()
        + " skin is as thick as the whole cut, so nothing is cut. Make the skin thinner or the cut deeper.";
  }

  /**
   * Ordinary step-downs come from ToolpathGenerator on the skinned spec. With a thin last pass
   * they stop at cutDepth minus the slice and one pass at cutDepth is added; for example, cut 10
   * with a 0.5 slice ends the ordinary passes at 9.5, then adds 10. If the slice reaches up to
   * startDepth, the ordinary list is returned unchanged.
   */
  public static List<Double> passDepths(ToolpathSpec original) {
    ToolpathSpec spec = skinned(original);
    List<Double> normal = ToolpathGenerator.passDepths(spec.startDepth, spec.cutDepth, spec.tool.stepdown);
    Double slice = lastLayerSlice(spec);
    if (slice == null) return normal;
    double top = spec.cutDepth - slice;
    if (!(top > spec.startDepth + 1e-9)) return normal;
    List<Double> out = new ArrayList<>(ToolpathGenerator.passDepths(spec.startDepth, top, spec.tool.stepdown));
    out.add(spec.cutDepth);
    return out;
  }

  /**
   * Mirrors generate: no passes when the skin fills the cut; the thin-last-pass note only under
   * the same condition passDepths uses to add it; the cleanup note only when some depth exists;
   * the skin note quotes the original, unshortened cut depth.
   */
  public static String passSummary(ToolpathSpec original, Units u) {
    Double skin = bottomSkin(original);
    if (skin != null && skinLeavesNothing(original))
      return "No passes: the " + u.format(skin) + " " + u.abbreviation() + " skin is as thick as the whole cut";
    ToolpathSpec spec = skinned(original);
    List<Double> depths = passDepths(spec);
    String text = PassSummary.line(spec.startDepth, depths, u);
    Double slice = lastLayerSlice(spec);
    if (slice != null && spec.cutDepth - slice > spec.startDepth + 1e-9)
      text += ", the last one " + u.format(slice) + " " + u.abbreviation() + " on its own";
    if (finalCutSkin(spec) != null && !depths.isEmpty()) text += ", then a full-depth cleanup pass";
    if (skin != null)
      text += ". Stops " + u.format(skin) + " " + u.abbreviation() + " short of the " + u.format(original.cutDepth) + " "
          + u.abbreviation() + " cut depth, to leave a skin";
    return text;
  }

  /**
   * Thrown by generate before any moves are built.
   */
  public static final String keyholeMessage = "A keyhole bit can't be used on a Profile toolpath: it would be pulled up through the slot. A Keyhole toolpath is coming.";

  /**
   * Defaults to the full stock thickness, so the default profile cuts through.
   */
  @Override
  public double defaultCutDepth(JobSetup job) {
    return job.thickness;
  }

  /**
   * New profiles start with tabs enabled, because a through cut would otherwise free the parts.
   */
  @Override
  public ToolpathSpec defaultSpec(String name, Tool tool, List<UUID> pathIDs, JobSetup job) {
    ToolpathSpec spec = new ToolpathSpec(name, kind(), tool, pathIDs, defaultCutDepth(job));
    TabSettings tabs = new TabSettings();
    tabs.enabled = true;
    spec.tabs = tabs;
    // Cut inner shapes before the outlines around them by default.
    spec.parameters.set(CutOrder.insideFirstProfile.key(), true);
    return spec;
  }

  @Override
  public void generate(ToolpathInput input, MoveBuilder builder, List<String> warnings) {
    // Short alias; all moves go through this builder, and its position steers loop starts and
    // ordering.
    MoveBuilder b = builder;
    ToolpathSpec spec = input.spec();
    if (spec.tool.type == ToolType.keyhole) throw ToolpathError.invalid(keyholeMessage);
    // A skin as thick as the cut gives a warning and no moves at all, not an error.
    if (skinLeavesNothing(spec)) {
      warnings.add(skinTooThickWarning(spec, input.job().units));
      return;
    }
    List<List<Vec2>> closed = input.closed();
    List<List<Vec2>> open = input.open();
    double r = spec.tool.radius();
    RampSettings ramp = ToolpathGenerator.ramp(spec);
    Double skin = finalCutSkin(spec);
    CornerRelief.Settings relief = cornerRelief(spec);
    List<List<Vec2>> loops = new ArrayList<>();
    List<List<Vec2>> finals = new ArrayList<>();
    // On the line, closed loops are first given non-negative signed area by reversing the negative
    // ones, then all are reversed for conventional, so direction alone fixes their orientation.
    if (spec.side == ProfileSide.on) {
      for (List<Vec2> l : closed) loops.add(Geometry.signedArea(l) < 0 ? Geometry.reversed(l) : l);
      if (spec.direction == CutDirection.conventional) loops.replaceAll(Geometry::reversed);
    } else {
      // Offset sides need closed shapes; any open paths are skipped with a warning.
      if (closed.isEmpty()) throw ToolpathError.needsClosedVectors();
      if (!open.isEmpty()) warnings.add("Open vectors can only be cut with an \"On\" profile; they were ignored.");
      // For example, radius 3 and allowance 0.2 give 3.2, passed as +3.2 for outside and -3.2 for
      // inside.
      double offset = r + spec.parameters.doubleValue(ProfileStrategy.allowance);
      loops = new ArrayList<>(input.offsetLoops(spec.side == ProfileSide.outside ? offset : -offset));
      if (loops.isEmpty()) warnings.add("The tool is too large to fit inside the selected shapes.");
      // The loops at the plain offset become the cleanup loops, and the rough loops are offset
      // further by the cleanup amount; for example, 3.2 plus 0.25 gives 3.45. With no cleanup
      // loops, the rough set is left empty.
      if (skin != null) {
        finals = loops;
        loops = finals.isEmpty() ? new ArrayList<>()
            : new ArrayList<>(input.offsetLoops(spec.side == ProfileSide.outside ? offset + skin : -(offset + skin)));
      }
      // Corners are found on the source curves. The tolerance comes from the distance-field cell
      // size at the largest offset in use. The missed counter is shared by both relieve calls, so
      // at most one warning is added.
      if (relief != null && (!loops.isEmpty() || !finals.isEmpty())) {
        List<CornerRelief.Corner> corners = CornerRelief.corners(input.closedCurves(), closed, spec.side == ProfileSide.inside,
            relief.maxAngle());
        double tol = reliefTolerance(input, offset + (skin != null ? skin : 0));
        int[] missed = new int[1];
        if (skin != null) {
          finals = new ArrayList<>(CornerRelief.relieve(finals, corners, relief, offset, r, tol, missed));
          loops = new ArrayList<>(CornerRelief.relieve(loops, corners, relief, offset + skin, r, tol, missed));
        } else {
          loops = new ArrayList<>(CornerRelief.relieve(loops, corners, relief, offset, r, tol, missed));
        }
        if (missed[0] > 0) warnings.add(CornerRelief.missedWarning(relief));
      }
      // Reverses when outside meets climb or inside meets conventional. Rough and cleanup loops
      // are flipped together so both run the same way.
      boolean reverse = spec.side == ProfileSide.outside == (spec.direction == CutDirection.climb);
      if (reverse) {
        loops.replaceAll(Geometry::reversed);
        finals.replaceAll(Geometry::reversed);
      }
    }
    // The default plan has no groups, and groupOf is all null, so every loop takes the plain path
    // below.
    FinishPlan plan = new FinishPlan(loops.size());
    if (skin != null && !finals.isEmpty()) {
      // With a 0.25 cleanup amount the reach is 1.0. Orphan cleanup loops are appended to loops as
      // ordinary loops; groupOf holds one null per orphan in the same order, so their new indices
      // map to no group.
      plan = new FinishPlan(finals, loops, finishReach(skin));
      for (int j : plan.orphans) loops.add(finals.get(j));
      if (!plan.orphans.isEmpty())
        warnings.add("Some shapes are too small to leave material for the cleanup pass; they are cut without one.");
      boolean tight = false;
      // A cleanup loop not fully within reach of a rough loop is marked uncovered and later cut at
      // every depth, not only at the bottom.
      for (FinishPlan.Group g : plan.groups) if (g.covered.contains(false)) tight = true;
      if (tight)
        warnings.add(
            "Some corners are too tight to leave material for the cleanup pass; there the cleanup pass steps down in passes.");
    }
    boolean insideFirst = spec.parameters.bool(CutOrder.insideFirstProfile);
    boolean optimize = spec.parameters.bool(CutOrder.optimiseTravel);
    // Each rough loop's index before reordering, so it can be matched back to
    // its cleanup group afterward.
    Map<List<Vec2>, ArrayDeque<Integer>> unordered = new HashMap<>();
    // List equality compares contents, so identical loops share one queue of indices and are
    // handed out in order.
    if (!plan.groups.isEmpty()) {
      for (int i = 0; i < loops.size(); i++) unordered.computeIfAbsent(loops.get(i), k -> new ArrayDeque<>()).add(i);
    }
    // Optimised travel sorts loops by absolute area, smallest first. Otherwise offset loops follow
    // the order of the source shapes. CutOrder.orderLoops then does the final ordering.
    if (optimize) {
      loops.sort((x, y) -> Double.compare(Math.abs(Geometry.signedArea(x)), Math.abs(Geometry.signedArea(y))));
    } else if (spec.side != ProfileSide.on) {
      loops = CutOrder.inSourceOrder(loops, closed);
    }
    List<Double> depths = passDepths(spec);
    double bottom = effectiveCutDepth(spec);
    // Z of the tab tops; for example, bottom 18 with 3-thick tabs gives -15, and only passes below
    // z -15 lift over tabs.
    double tabTop = -(bottom - spec.tabs.thickness);
    Double slice = lastLayerSlice(spec);
    // Warns only when the slice is actually applied, which is the same condition passDepths uses,
    // and other passes exist.
    if (slice != null && depths.size() > 1 && slice > spec.tool.stepdown + 1e-9 && bottom - slice > spec.startDepth + 1e-9) {
      Units u = input.job().units;
      warnings.add("The thin last pass (" + u.format(slice) + " " + u.abbreviation() + ") is thicker than the bit's pass depth ("
          + u.format(spec.tool.stepdown) + " " + u.abbreviation() + ").");
    }
    // Covered cleanup loops get a single pass at the bottom, since the rough passes already
    // cleared the material above them.
    List<Double> finalDepths = depths.isEmpty() ? List.of() : List.of(bottom);
    LoopPass pass = new LoopPass(spec.startDepth, ramp, tabTop);
    // Half the length a tab takes along the path, counting the bit; for example, width 6 and
    // diameter 6 give 6, so 12 of path.
    double half = (spec.tabs.width + spec.tool.diameter) / 2;
    int askedTabs = Math.max(1, spec.tabs.countPerShape);
    // countTabs sets [0] when a loop gets fewer tabs than asked and [1] when it gets none, and
    // does nothing while tabs are disabled.
    boolean[] tabFit = new boolean[2]; // [fewer than asked, none]
    java.util.function.IntConsumer countTabs = n -> {
      if (!spec.tabs.enabled) return;
      if (n == 0) tabFit[1] = true;
      else if (n < askedTabs) tabFit[0] = true;
    };
    for (List<Vec2> loop : CutOrder.orderLoops(loops, b.pos.xy(), insideFirst, optimize)) {
      Integer item = null; // the index of this loop in `loops` before reordering
      if (!plan.groups.isEmpty()) {
        ArrayDeque<Integer> left = unordered.get(loop);
        if (left != null && !left.isEmpty()) item = left.removeFirst();
      }
      // No group means a plain loop: any loop when there is no plan, or an orphan cleanup loop.
      Integer g = item == null ? null : plan.groupOf.get(item);
      if (g == null) {
        // A plain loop starts near the tool, moves off a relief tip when relieved, gets evenly
        // spaced tabs, and is cut at every depth.
        List<Vec2> ordered = Geometry.rotatedToStart(loop, b.pos.xy());
        if (relief != null) ordered = CornerRelief.startOffTip(ordered);
        List<ClosedRange> tabs = spec.tabs.enabled
            ? tabIntervals(ordered, spec.tabs, spec.tool.diameter, relief != null) : List.of();
        countTabs.accept(tabs.size());
        pass.cut(b, ordered, tabs, depths);
        continue;
      }
      FinishPlan.Group group = plan.groups.get(g);
      // The group's first rough loop to come up starts its cleanup loops near the tool and gives
      // them tabs. For grouped shapes, tabs are counted on the cleanup loops, not the rough ones.
      if (!group.begun) {
        plan.begin(g, b.pos.xy(), spec.tabs, spec.tool.diameter, relief != null);
        for (StartedLoop f : group.started) countTabs.accept(f.tabs.size());
      }
      List<Vec2> first = Geometry.rotatedToStart(loop, b.pos.xy());
      if (relief != null) first = CornerRelief.startOffTip(first);
      List<Vec2> centers = plan.centers(item, g);
      if (centers.isEmpty() && spec.tabs.enabled) {
        // No cleanup tab was assigned to this loop: it places its own, and the
        // group's cleanup loops get tabs at the same points.
        List<ClosedRange> own = tabIntervals(first, spec.tabs, spec.tool.diameter);
        // Tab midpoints are turned into points by arc length. addTabs puts them on the nearest
        // cleanup loops and restarts those loops clear of the new tabs.
        double[] cum = ToolpathGenerator.cumulativeArcs(first, true);
        List<Vec2> mine = new ArrayList<>();
        for (ClosedRange t : own) mine.add(ToolpathGenerator.point(first, cum, (t.lowerBound() + t.upperBound()) / 2));
        centers = mine;
        plan.addTabs(centers, g, half, relief != null);
      }
      // Rotates the rough loop so it does not begin inside a tab.
      StartedLoop start = startClearOfTabs(first, centers, half, relief != null);
      pass.cut(b, start.loop, start.tabs, depths);
      group.remaining--;
      // After the group's last rough loop, its cleanup loops run in nearest-start order: covered
      // ones only at the bottom, uncovered ones at every depth.
      if (group.remaining == 0)
        for (int k : plan.finalOrder(g, b.pos.xy())) {
          StartedLoop f = group.started.get(k); // cleanup pass
          pass.cut(b, f.loop, f.tabs, group.covered.get(k) ? finalDepths : depths);
        }
    }
    // Tab warnings only matter when the cut goes through the stock.
    if (bottom >= input.job().thickness - 1e-6) warnings.addAll(tabFitWarnings(tabFit[0], tabFit[1], askedTabs));
    // Each open path starts from whichever end is nearer the tool, and each depth reverses the
    // points, so the next pass starts where this one ended.
    if (spec.side == ProfileSide.on) {
      for (List<Vec2> path : optimize ? ToolpathGenerator.orderNearest(open, b.pos.xy(), false) : open) {
        List<Vec2> pts = new ArrayList<>(path);
        if (pts.get(pts.size() - 1).distance(b.pos.xy()) < pts.get(0).distance(b.pos.xy())) Collections.reverse(pts);
        double zPrev = -spec.startDepth;
        for (double d : depths) {
          double z = -d;
          // The two branches depend on whether the arc returned by ToolpathGenerator.enter passes
          // the middle of the path; both end with a full run along the points at z.
          if (ramp != null) {
            double total = Geometry.length(pts, false);
            double arc = ToolpathGenerator.enter(b, pts, false, z, zPrev, ramp);
            if (arc > total / 2) {
              for (Vec3 p : ToolpathGenerator.pathMoves(pts, false, arc, total - arc, t -> z)) b.feed(p);
              Collections.reverse(pts);
              for (int k = 1; k < pts.size(); k++) b.feed(new Vec3(pts.get(k), z));
            } else {
              for (Vec3 p : ToolpathGenerator.pathMoves(Geometry.reversed(pts), false, total - arc, arc, t -> z)) b.feed(p);
              for (int k = 1; k < pts.size(); k++) b.feed(new Vec3(pts.get(k), z));
            }
          } else {
            // Without a ramp, plunge at the first point and feed to the end.
            b.plunge(pts.get(0), z);
            for (int k = 1; k < pts.size(); k++) b.feed(new Vec3(pts.get(k), z));
          }
          Collections.reverse(pts);
          zPrev = z;
        }
      }
    }
  }

  /**
   * Largest count up to the asked number, at least 1, for which the perimeter exceeds 1.5 times
   * the total tab length. Otherwise 1 if one tab fits at all, else 0. For example, tab length 12
   * with 4 asked: perimeter 60 fails at 4 (72) and passes at 3 (54), giving 3; perimeter 15 gives
   * 1; perimeter 10 gives 0.
   */
  public static int tabsThatFit(double total, TabSettings settings, double toolDiameter) {
    int n = Math.max(1, settings.countPerShape);
    double half = (settings.width + toolDiameter) / 2;
    for (int k = n; k >= 1; k--)
      if (total > k * half * 2 * 1.5) return k;
    return total > half * 2 ? 1 : 0;
  }

  public static List<String> tabFitWarnings(boolean fewer, boolean none, int asked) {
    List<String> out = new ArrayList<>();
    if (fewer) out.add("Some shapes are too small for " + asked + " tabs, so they get fewer.");
    if (none)
      out.add("Some shapes are too small for a tab, so they will come loose. Hold them down with tape or screws.");
    return out;
  }

  /**
   * Tabs are centred at total*(i+0.5)/n. For example, a perimeter of 60, 3 tabs and half 6 give
   * [4,16], [24,36] and [44,56].
   */
  public static List<ClosedRange> tabIntervals(List<Vec2> loop, TabSettings settings, double toolDiameter) {
    double total = Geometry.length(loop, true);
    int n = tabsThatFit(total, settings, toolDiameter);
    double half = (settings.width + toolDiameter) / 2;
    List<ClosedRange> out = new ArrayList<>();
    if (n == 0) return out;
    for (int i = 0; i < n; i++) {
      double c = total * (i + .5) / n;
      out.add(new ClosedRange(c - half, c + half));
    }
    return out;
  }

  /**
   * {@link #tabIntervals(List, TabSettings, double)}, with each tab moved clear
   * of the corner-relief moves on the loop when it is relieved.
   */
  static List<ClosedRange> tabIntervals(List<Vec2> loop, TabSettings settings, double toolDiameter, boolean relieved) {
    List<ClosedRange> plain = tabIntervals(loop, settings, toolDiameter);
    if (!relieved || plain.isEmpty()) return plain;
    List<ClosedRange> moves = CornerRelief.moveRanges(loop);
    if (moves.isEmpty()) return plain;
    double total = Geometry.length(loop, true);
    double half = (settings.width + toolDiameter) / 2;
    List<ClosedRange> out = new ArrayList<>(plain.size());
    for (ClosedRange iv : plain) {
      double c = (iv.lowerBound() + iv.upperBound()) / 2;
      // tabCenter moves the centre away from relief move ranges; an unchanged centre keeps its
      // original interval.
      double m = CornerRelief.tabCenter(c, half, moves, total, false);
      out.add(m == c ? iv : new ClosedRange(m - half, m + half));
    }
    return out;
  }

  /**
   * Moves over the whole closed loop at z, lifting to tabZ inside the intervals.
   */
  public static List<Vec3> applyTabs(List<Vec2> loop, List<ClosedRange> intervals, double z, double tabZ) {
    return ToolpathGenerator.pathMoves(loop, true, 0, Geometry.length(loop, true), t -> z, intervals, tabZ);
  }

  /**
   * For example, a 0.25 cleanup amount gives a reach of 1.0.
   */
  static double finishReach(double skin) {
    return skin * 2 + 0.5;
  }

  static double reliefTolerance(double cellSize) {
    // At least 0.02, otherwise twice the field cell size.
    return Math.max(0.02, cellSize * 2);
  }

  static double reliefTolerance(ToolpathInput input, double offset) {
    // The field covers the offset distance plus 1.
    return reliefTolerance(DistanceField.cellSize(input.closed(), Math.abs(offset) + 1, input.fieldResolution(), null));
  }

  /**
   * A loop rotated to its cutting start, with tab intervals in arc length measured from that
   * start.
   */
  record StartedLoop(List<Vec2> loop, List<ClosedRange> tabs) {
  }

  /** How far along `loop` the point nearest to `p` sits, in arc length. */
  static double arcPosition(Vec2 p, List<Vec2> loop) {
    // Each segment, including the closing one, is checked: p is projected with t clamped to [0,1],
    // and the nearest projection is kept, earliest segment on ties. For example, with square
    // (0,0),(10,0),(10,10),(0,10) and p=(12,5), the second segment at t=0.5 gives 15.
    double best = Double.POSITIVE_INFINITY;
    double at = 0;
    double run = 0;
    int n = loop.size();
    for (int i = 0; i < n; i++) {
      Vec2 a = loop.get(i);
      Vec2 c = loop.get((i + 1) % n);
      Vec2 ab = c.minus(a);
      double l2 = ab.lengthSquared();
      // A zero-length segment is measured from its start point.
      double t = l2 > 0 ? Math.max(0, Math.min(1, p.minus(a).dot(ab) / l2)) : 0;
      double d = p.minus(a.plus(ab.times(t))).lengthSquared();
      double len = Math.sqrt(l2);
      if (d < best) {
        best = d;
        at = run + t * len;
      }
      run += len;
    }
    return at;
  }

  /**
   * Tab intervals on `loop` around the given centers, split in two where a tab
   * wraps past the start of the loop.
   */
  static List<ClosedRange> tabIntervals(List<Vec2> loop, List<Vec2> centers, double half, boolean relieved) {
    List<ClosedRange> out = new ArrayList<>();
    if (centers.isEmpty()) return out;
    double total = Geometry.length(loop, true);
    List<ClosedRange> moves = relieved ? CornerRelief.moveRanges(loop) : List.of();
    for (Vec2 c : centers) {
      double s = arcPosition(c, loop);
      if (!moves.isEmpty()) s = CornerRelief.tabCenter(s, half, moves, total, true);
      double lo = s - half;
      double hi = s + half;
      // A tab at least as long as the loop covers all of it. A tab crossing the start is split;
      // for example, total 40, half 6 and s=2 give [36,40] and [0,8].
      if (hi - lo >= total) out.add(new ClosedRange(0, total));
      else if (lo < 0) {
        out.add(new ClosedRange(lo + total, total));
        out.add(new ClosedRange(0, hi));
      } else if (hi > total) {
        out.add(new ClosedRange(lo, total));
        out.add(new ClosedRange(0, hi - total));
      } else out.add(new ClosedRange(lo, hi));
    }
    return out;
  }

  static List<ClosedRange> tabIntervals(List<Vec2> loop, List<Vec2> centers, double half) {
    return tabIntervals(loop, centers, half, false);
  }

  /** Rotates the loop so it starts past any tab covering its start, with the
   * tab intervals shifted to match. */
  static StartedLoop startClearOfTabs(List<Vec2> loop, List<Vec2> centers, double half) {
    return startClearOfTabs(loop, centers, half, false);
  }

  /** As {@link #startClearOfTabs(List, List, double)}, with the tabs moved clear
   * of corner-relief moves when the loop is relieved. */
  static StartedLoop startClearOfTabs(List<Vec2> loop, List<Vec2> centers, double half, boolean relieved) {
    // The start moves to the end of any tab covering it and repeats, since that end can sit inside
    // another tab or split piece. For example, [36,40] and [0,8] move s from 0 to 8.
    List<ClosedRange> tabs = tabIntervals(loop, centers, half, relieved);
    double total = Geometry.length(loop, true);
    double s = 0;
    boolean moved = true;
    while (moved) {
      moved = false;
      for (ClosedRange iv : tabs)
        if (iv.lowerBound() <= s + 1e-9 && iv.upperBound() > s + 1e-9) {
          s = iv.upperBound();
          moved = true;
        }
    }
    // Nothing to move, or the start would reach the loop end: the loop is kept as it is.
    if (s <= 1e-9 || s >= total - 1e-9) return new StartedLoop(loop, tabs);
    List<Vec2> start = rotated(loop, s);
    double newTotal = Geometry.length(start, true);
    List<ClosedRange> shifted = new ArrayList<>(tabs.size());
    for (ClosedRange iv : tabs) {
      double lo = iv.lowerBound() - s;
      double hi = iv.upperBound() - s;
      // Pieces ending at or before the new start wrap to the end. For example, s=8 turns [0,8]
      // into [newTotal-8, newTotal] and [36,40] into [28,32].
      if (hi <= 1e-9) shifted.add(new ClosedRange(Math.min(newTotal, lo + newTotal), Math.min(newTotal, hi + newTotal)));
      else shifted.add(new ClosedRange(Math.max(0, lo), Math.max(0, hi)));
    }
    return new StartedLoop(start, shifted);
  }

  /**
   * Finds the segment holding arc length s, then starts at the vertex there, or else at the
   * interpolated point followed by the next vertex. The point is skipped when it coincides with
   * that vertex.
   */
  static List<Vec2> rotated(List<Vec2> loop, double s) {
    double[] cum = ToolpathGenerator.cumulativeArcs(loop, true);
    int n = loop.size();
    int i = 0;
    while (i + 1 < n && cum[i + 1] <= s) i++;
    Vec2 p = ToolpathGenerator.point(loop, cum, s);
    List<Vec2> out = new ArrayList<>(n + 1);
    if (p.distance(loop.get(i)) < 1e-9) {
      out.addAll(loop.subList(i, n));
      out.addAll(loop.subList(0, i));
    } else {
      int next = (i + 1) % n;
      if (p.distance(loop.get(next)) >= 1e-9) out.add(p);
      out.addAll(loop.subList(next, n));
      out.addAll(loop.subList(0, next));
    }
    return out;
  }

  /**
   * Links each cleanup loop to the rough loops near it, so a shape's cleanup
   * pass runs straight after its own rough passes and shares their tabs.
   */
  static final class FinishPlan {
    /**
     * Rough and cleanup loops joined by proximity. remaining counts the rough loops not yet cut,
     * and the cleanup loops run when it reaches zero.
     */
    static final class Group {
      final List<Integer> finals = new ArrayList<>();
      final List<Integer> roughs = new ArrayList<>();
      /** Per cleanup loop: whether all of it lies within reach of a rough loop. */
      final List<Boolean> covered = new ArrayList<>();
      int remaining;
      /** Whether the cleanup loops have been started and given tabs. */
      boolean begun;
      /** The started cleanup loops with their tabs, and the tab centers on each. */
      final List<StartedLoop> started = new ArrayList<>();
      final List<List<Vec2>> startedCenters = new ArrayList<>();
      /** Tab centers assigned to each rough loop, by rough index. */
      final Map<Integer, List<Vec2>> centers = new HashMap<>();
    }

    /**
     * Copies of the inputs, used by begin and for tab assignment; empty in the count-only
     * constructor.
     */
    List<List<Vec2>> finals = List.of();
    List<List<Vec2>> rough = List.of();

    /**
     * One entry per rough index, then one null per orphan in orphan order, so indices match the
     * loop list in generate.
     */
    final List<Integer> groupOf;
    final List<Group> groups = new ArrayList<>();

    /** Final loops no rough loop comes within reach of: left entirely to the ordinary path. */
    final List<Integer> orphans = new ArrayList<>();

    /**
     * No groups, and every entry null, so every loop is cut as a plain loop.
     */
    FinishPlan(int roughCount) {
      groupOf = new ArrayList<>(Collections.nCopies(roughCount, null));
    }

    /**
     * Union-find over rough loops 0..nr-1 and cleanup loops at nr+j.
     */
    FinishPlan(List<List<Vec2>> finals, List<List<Vec2>> rough, double reach) {
      this.finals = new ArrayList<>(finals);
      this.rough = new ArrayList<>(rough);
      int nr = rough.size();
      int nf = finals.size();
      int[] parent = new int[nr + nf];
      for (int i = 0; i < parent.length; i++) parent[i] = i;
      // The cell is never smaller than reach, which keeps reach within the 5x5 lookup block.
      LoopProximity grid = new LoopProximity(rough, Math.max(reach, 0.5));
      boolean[] linked = new boolean[nf];
      boolean[] covered = new boolean[nf];
      Arrays.fill(covered, true);
      boolean[] roughLinked = new boolean[nr];
      // For example, reach 1.0 samples each cleanup edge every 0.5: an edge of length 3 gets 6
      // samples, start included, end left to the next edge.
      double step = reach / 2;
      for (int j = 0; j < nf; j++) {
        List<Vec2> l = finals.get(j);
        int m = l.size();
        for (int i = 0; i < m; i++) {
          Vec2 a = l.get(i);
          Vec2 c = l.get((i + 1) % m);
          int n = Math.max(1, (int) Math.ceil(a.distance(c) / step));
          for (int t = 0; t < n; t++) {
            // Link this final to the nearest rough loop within reach, if any.
            int k = grid.nearest(a.lerp(c, t / (double) n), reach);
            if (k >= 0) {
              union(parent, k, nr + j);
              linked[j] = true;
              roughLinked[k] = true;
            } else covered[j] = false;
          }
        }
      }
      // A rough loop no final came near joins the group of the nearest final.
      for (int k = 0; k < nr; k++) {
        // Here the distance is a brute-force vertex-to-vertex check, since these loops can be far
        // apart.
        if (roughLinked[k] || nf == 0) continue;
        double best = Double.POSITIVE_INFINITY;
        int bestJ = 0;
        for (int j = 0; j < nf; j++) {
          double d = Double.POSITIVE_INFINITY;
          for (Vec2 p : rough.get(k)) for (Vec2 q : finals.get(j)) d = Math.min(d, p.minus(q).lengthSquared());
          if (d < best) {
            best = d;
            bestJ = j;
          }
        }
        union(parent, k, nr + bestJ);
        linked[bestJ] = true;
      }
      // Groups are numbered by first rough loop, so each group has at least one rough loop. A
      // linked cleanup loop shares a root with some rough loop, so its lookup succeeds.
      Map<Integer, Integer> groupOfRoot = new HashMap<>();
      List<Integer> groupOf = new ArrayList<>();
      for (int k = 0; k < nr; k++) {
        int root = find(parent, k);
        Integer g = groupOfRoot.get(root);
        if (g == null) {
          g = groups.size();
          groupOfRoot.put(root, g);
          groups.add(new Group());
        }
        groups.get(g).roughs.add(k);
        groups.get(g).remaining++;
        groupOf.add(g);
      }
      for (int j = 0; j < nf; j++) {
        Integer g = linked[j] ? groupOfRoot.get(find(parent, nr + j)) : null;
        if (g != null) {
          groups.get(g).finals.add(j);
          groups.get(g).covered.add(covered[j]);
        } else {
          orphans.add(j);
          groupOf.add(null);
        }
      }
      this.groupOf = groupOf;
    }

    /**
     * No path compression; union hangs the larger root under the smaller, so each root is the
     * lowest index of its set.
     */
    private static int find(int[] parent, int i) {
      while (parent[i] != i) i = parent[i];
      return i;
    }

    private static void union(int[] parent, int a, int b) {
      int ra = find(parent, a);
      int rb = find(parent, b);
      if (ra != rb) parent[Math.max(ra, rb)] = Math.min(ra, rb);
    }

    /** Starts group g's cleanup loops near `p` and places their tabs. */
    void begin(int g, Vec2 p, TabSettings tabs, double toolDiameter) {
      begin(g, p, tabs, toolDiameter, false);
    }

    /**
     * {@link #begin(int, Vec2, TabSettings, double)}, keeping tabs clear of
     * corner-relief moves when the loops are relieved. Each tab center is also
     * assigned to the nearest rough loop of the group.
     */
    void begin(int g, Vec2 p, TabSettings tabs, double toolDiameter, boolean relieved) {
      // Each cleanup loop starts near p and gets evenly spaced tabs. Each tab centre is recorded,
      // then handed to the group's nearest rough loop by segment distance, first rough loop on
      // ties.
      Group group = groups.get(g);
      group.begun = true;
      for (int j : group.finals) {
        List<Vec2> loop = Geometry.rotatedToStart(finals.get(j), p);
        if (relieved) loop = CornerRelief.startOffTip(loop);
        List<ClosedRange> iv = tabs.enabled ? tabIntervals(loop, tabs, toolDiameter, relieved) : List.of();
        group.started.add(new StartedLoop(loop, iv));
        group.startedCenters.add(new ArrayList<>());
        if (iv.isEmpty()) continue;
        double[] cum = ToolpathGenerator.cumulativeArcs(loop, true);
        for (ClosedRange t : iv) {
          Vec2 c = ToolpathGenerator.point(loop, cum, (t.lowerBound() + t.upperBound()) / 2);
          group.startedCenters.get(group.startedCenters.size() - 1).add(c);
          // Give the tab to the nearest rough loop of the group.
          double best = Double.POSITIVE_INFINITY;
          int bestK = group.roughs.get(0);
          for (int k : group.roughs) {
            double d = distanceSquared(c, rough.get(k));
            if (d < best) {
              best = d;
              bestK = k;
            }
          }
          group.centers.computeIfAbsent(bestK, x -> new ArrayList<>()).add(c);
        }
      }
    }

    /** The tab centers assigned to rough loop k of group g; empty if none. */
    List<Vec2> centers(int k, int g) {
      // Keyed by rough index; absent keys give an empty list.
      List<Vec2> c = groups.get(g).centers.get(k);
      return c == null ? List.of() : c;
    }

    /**
     * Adds tabs at the given points to the nearest started cleanup loops of
     * group g, restarting those loops clear of their tabs.
     */
    void addTabs(List<Vec2> points, int g, double half, boolean relieved) {
      // Each point goes to the nearest started cleanup loop, lowest index on ties. Each affected
      // loop is then restarted from its old centres plus the new ones, in ascending loop order.
      Group group = groups.get(g);
      if (points.isEmpty() || group.started.isEmpty()) return;
      TreeMap<Integer, List<Vec2>> extra = new TreeMap<>();
      for (Vec2 c : points) {
        int k = 0;
        double best = distanceSquared(c, group.started.get(0).loop);
        for (int i = 1; i < group.started.size(); i++) {
          double d = distanceSquared(c, group.started.get(i).loop);
          if (d < best) {
            best = d;
            k = i;
          }
        }
        extra.computeIfAbsent(k, x -> new ArrayList<>()).add(c);
      }
      for (var e : extra.entrySet()) {
        int k = e.getKey();
        List<Vec2> all = new ArrayList<>(group.startedCenters.get(k));
        all.addAll(e.getValue());
        StartedLoop f = group.started.get(k);
        group.started.set(k, startClearOfTabs(f.loop, all, half, relieved));
        group.startedCenters.set(k, all);
      }
    }

    /** The order group g's cleanup loops are cut in: each next one is the one
     *  whose start is nearest to the previous start, beginning from `p`. */
    List<Integer> finalOrder(int g, Vec2 p) {
      // Greedy nearest start, beginning from p; on ties the earliest remaining loop is taken.
      List<StartedLoop> started = groups.get(g).started;
      List<Integer> left = new ArrayList<>();
      for (int i = 0; i < started.size(); i++) left.add(i);
      List<Integer> out = new ArrayList<>();
      Vec2 here = p;
      while (!left.isEmpty()) {
        int pick = 0;
        double best = Double.POSITIVE_INFINITY;
        for (int i = 0; i < left.size(); i++) {
          double d = started.get(left.get(i)).loop.get(0).minus(here).lengthSquared();
          if (d < best) {
            best = d;
            pick = i;
          }
        }
        int k = left.remove(pick);
        out.add(k);
        here = started.get(k).loop.get(0);
      }
      return out;
    }

    static double distanceSquared(Vec2 p, List<Vec2> loop) {
      double best = Double.POSITIVE_INFINITY;
      int n = loop.size();
      // Includes the closing segment.
      for (int i = 0; i < n; i++) best = Math.min(best, Geometry.distanceSquared(p, loop.get(i), loop.get((i + 1) % n)));
      return best;
    }
  }

  /**
   * A grid of sampled loop segments, for finding the nearest loop to a point
   * without measuring every segment. Lookups search a 5x5 block of cells.
   */
  static final class LoopProximity {
    private final List<List<Vec2>> loops;
    private final double cell;
    /**
     * Each entry holds a loop index and the start vertex of one segment.
     */
    private final Map<Long, List<int[]>> buckets = new HashMap<>(); // [loop, startVertex]

    LoopProximity(List<List<Vec2>> loops, double cell) {
      this.loops = loops;
      this.cell = cell;
      for (int li = 0; li < loops.size(); li++) {
        List<Vec2> l = loops.get(li);
        int m = l.size();
        for (int k = 0; k < m; k++) {
          Vec2 a = l.get(k);
          Vec2 c = l.get((k + 1) % m);
          // Samples every half cell along each segment. Only consecutive repeats in one cell are
          // skipped, so a segment can appear twice in a bucket.
          int steps = Math.max(1, (int) Math.ceil(a.distance(c) / (cell / 2)));
          Long last = null; // skip repeated samples in the same cell
          for (int s = 0; s <= steps; s++) {
            long key = key(a.lerp(c, s / (double) steps));
            if (last == null || key != last) {
              buckets.computeIfAbsent(key, x -> new ArrayList<>()).add(new int[] {li, k});
              last = key;
            }
          }
        }
      }
    }

    private long index(double v) {
      return (long) Math.floor(v / cell);
    }

    private long key(Vec2 p) {
      return key(index(p.x()), index(p.y()));
    }

    private static long key(long ix, long iy) {
      // Packs ix into the high bits and the low 32 bits of iy into the low bits.
      return (ix << 32) ^ (iy & 0xFFFF_FFFFL);
    }

    /** The nearest loop to `p` within `reach` (inclusive), else -1. Ties keep the lowest index. */
    int nearest(Vec2 p, double reach) {
      // Searches two cells each way. Samples lie at most half a cell apart and FinishPlan's cell
      // is at least reach, so a segment within reach has a sample at most 1.5 cells away, inside
      // the block. Starting from reach² makes reach inclusive.
      long ix = index(p.x());
      long iy = index(p.y());
      double best = reach * reach;
      int found = -1;
      for (int dx = -2; dx <= 2; dx++) {
        for (int dy = -2; dy <= 2; dy++) {
          List<int[]> list = buckets.get(key(ix + dx, iy + dy));
          if (list == null) continue;
          for (int[] e : list) {
            List<Vec2> l = loops.get(e[0]);
            double d = Geometry.distanceSquared(p, l.get(e[1]), l.get((e[1] + 1) % l.size()));
            if (d < best || (d == best && (found < 0 || e[0] < found))) {
              best = d;
              found = e[0];
            }
          }
        }
      }
      return found;
    }
  }

  /**
   * Cuts one loop at each depth: ramping in when ramping is set, otherwise
   * plunging at the start, and lifting over the tabs on passes below the tab top.
   */
  record LoopPass(double startDepth, RampSettings ramp, double tabTop) {
    void cut(MoveBuilder b, List<Vec2> ordered, List<ClosedRange> tabs, List<Double> depths) {
      // Ramping carries arc from depth to depth through enter, while plunging resets it to 0. Tabs
      // apply only on passes below tabTop; for example, with tabTop -15 a pass at -12 has none and
      // one at -18 has them. A move straight down at the tool's xy is emitted as a plunge, not a
      // feed.
      double total = Geometry.length(ordered, true);
      double arc = 0;
      double zPrev = -startDepth;
      for (double d : depths) {
        double z = -d;
        boolean useTabs = !tabs.isEmpty() && z < tabTop - 1e-9;
        List<ClosedRange> activeTabs = useTabs ? tabs : List.of();
        if (ramp != null) arc = ToolpathGenerator.enter(b, ordered, true, arc, z, zPrev, ramp, activeTabs, tabTop);
        else {
          b.plunge(ordered.get(0), z);
          arc = 0;
        }
        double from = arc;
        for (Vec3 p : ToolpathGenerator.pathMoves(ordered, true, from, total, t -> z, activeTabs, tabTop))
          if (p.xy().distance(b.pos.xy()) < 1e-9 && p.z() < b.pos.z() - 1e-9) b.emit(MoveKind.plunge, p);
          else b.feed(p);
        zPrev = z;
      }
    }
  }
}
