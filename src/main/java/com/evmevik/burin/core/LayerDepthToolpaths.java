package com.evmevik.burin.core;

import com.evmevik.burin.core.extensions.ToolpathRegistry;
import com.evmevik.burin.core.extensions.ToolpathStrategy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Toolpaths made from layers by their depth, for routers and lasers, and the
 * shallow-to-deep cut order.
 */
public final class LayerDepthToolpaths {
  private LayerDepthToolpaths() {}

  /** What one layer does, for a panel of rows. */
  public record Row(Layer layer, Double depth, int shapeCount, boolean tooDeep) {
    public UUID id() { return layer.id; }

    /** Why this layer produces no toolpath, or `null` when it does. */
    public String unavailableReason() {
      if (depth == null) {
        // A depth stored as exactly zero is shown as cleared, not as missing from the name.
        return layer.cutDepth != null && layer.cutDepth.doubleValue() == 0
          ? "depth cleared"
          : "no depth in the name";
      }
      if (!layer.output) return "output is off";
      if (layer.locked) return "locked";
      if (shapeCount == 0) return "no vectors";
      return null;
    }

    public boolean available() { return unavailableReason() == null; }
  }

  public record LayerAtDepth(Layer layer, double depth) {}

  static List<Row> rows(Project p) {
    List<Row> out = new ArrayList<>();
    for (Layer l : p.layers) {
      Double d = l.effectiveDepth(p.job.units);
      out.add(new Row(l, d, p.pathIDsOnLayer(l.id).size(),
        d != null && d > p.job.thickness + 1e-9));
    }
    return out;
  }

  static boolean hasDepths(Project p) {
    for (Layer l : p.layers) if (l.output && l.effectiveDepth(p.job.units) != null) return true;
    return false;
  }

  static List<LayerAtDepth> layersByDepth(Project p, List<Layer> candidates) {
    List<LayerAtDepth> out = new ArrayList<>();
    for (Layer l : candidates) {
      Double d = l.effectiveDepth(p.job.units);
      if (d != null) out.add(new LayerAtDepth(l, d));
    }
    // The sort is stable, so layers at the same depth keep their file order.
    out.sort(Comparator.comparingDouble(LayerAtDepth::depth));
    return out;
  }

  /** Where the layer already produces this kind of toolpath, or -1. */
  static int routerLayerToolpathIndex(Project p, Layer l, ToolpathKind kind) {
    for (int i = 0; i < p.toolpaths.size(); i++) {
      ToolpathSpec t = p.toolpaths.get(i);
      // Only toolpaths made from the layer, of this kind and not on a laser tool, count as the
      // layer's own. A hand-made toolpath on the same layer is ignored.
      if (l.id.equals(t.layerID) && t.fromLayer && t.kind.equals(kind) && !t.tool.isLaser()) return i;
    }
    return -1;
  }

  static LayerToolpathsReport router(Project p, ToolpathKind kind, Tool tool,
                                     Set<UUID> layerIDs, Set<UUID> allowTooDeep,
                                     ToolpathRegistry registry) {
    LayerToolpathsReport report = new LayerToolpathsReport();
    ToolpathStrategy strategy = registry.strategy(kind);
    if (strategy == null) {
      report.notes.add("No " + kind.rawValue() + " toolpath is installed.");
      return report;
    }
    Units u = p.job.units;
    List<UUID> made = new ArrayList<>();
    List<Layer> chosen = new ArrayList<>();
    for (Layer l : p.layers) if (layerIDs.contains(l.id)) chosen.add(l);
    // Layers are visited shallow to deep, so `made` is already in the order `orderShallowToDeep`
    // expects.
    for (LayerAtDepth ld : layersByDepth(p, chosen)) {
      Layer l = ld.layer();
      double depth = ld.depth();
      if (!l.output) { report.notes.add("“" + l.name + "” has its output off."); continue; }
      List<UUID> ids = p.pathIDsOnLayer(l.id);
      if (ids.isEmpty()) { report.notes.add("“" + l.name + "” has no vectors."); continue; }
      if (depth > p.job.thickness + 1e-9 && !allowTooDeep.contains(l.id)) {
        report.notes.add("“" + l.name + "” goes deeper than the material ("
          + u.trimmed(depth) + " " + u.abbreviation() + " in "
          + u.trimmed(p.job.thickness) + " " + u.abbreviation() + "), so it wasn't made.");
        continue;
      }
      int i = routerLayerToolpathIndex(p, l, kind);
      if (i >= 0) {
        // An existing toolpath keeps its own settings and only follows the
        // layer's shapes, depth, name and tool. A locked layer's toolpath is
        // left alone.
        if (l.locked) {
          report.notes.add("“" + l.name + "” is locked: its toolpath wasn't updated.");
          continue;
        }
        ToolpathSpec old = p.toolpaths.get(i);
        ToolpathSpec spec = old.copy();
        // The toolpath takes the layer's name unless another toolpath already has it.
        if (!spec.name.equals(l.name)) {
          boolean taken = false;
          for (ToolpathSpec t : p.toolpaths) {
            // Names are compared ignoring case, the same way another toolpath's name is checked.
            if (!t.id.equals(spec.id) && t.name.equalsIgnoreCase(l.name)) { taken = true; break; }
          }
          if (!taken) spec.name = l.name;
        }
        spec.pathIDs = new ArrayList<>(ids);
        spec.cutDepth = depth;
        // A start depth at or below the new cut depth would leave nothing to cut, so it goes back
        // to the surface.
        if (spec.startDepth >= depth) spec.startDepth = 0;
        if (!Objects.equals(spec.tool.id, tool.id)) spec.tool = tool.copy();
        // `report.updated` only gets the toolpath when a field really changed. The toolpath still
        // joins `made`, so it is included in the reordering.
        if (!spec.equals(old)) {
          p.toolpaths.set(i, spec);
          report.updated.add(spec.id);
        }
        made.add(spec.id);
        continue;
      }
      if (l.locked) {
        report.notes.add("“" + l.name + "” is locked: no toolpath was made.");
        continue;
      }
      ToolpathSpec spec = strategy.defaultSpec(p.uniqueToolpathName(l.name), tool, ids, p.job);
      spec.startDepth = 0;
      spec.cutDepth = depth;
      // A profile cuts on the line; its tabs only stay when it cuts through.
      if (kind.equals(ToolpathKind.profile)) {
        spec.side = ProfileSide.on;
        // Tabs are turned off only when the cut stops more than 1e-6 short of the thickness, so a
        // cut to exactly the thickness keeps them.
        if (depth < p.job.thickness - 1e-6) spec.tabs.enabled = false;
        else report.notes.add("“" + l.name + "” cuts through: tabs left on.");
      }
      spec.layerID = l.id;
      spec.fromLayer = true;
      // A toolpath of another kind from this layer is kept; say so.
      for (ToolpathSpec old : p.toolpaths) {
        // Only the first toolpath of another kind gets a note, even if there are several.
        if (l.id.equals(old.layerID) && old.fromLayer && !old.tool.isLaser() && !old.kind.equals(kind)) {
          report.notes.add("Made a new " + strategy.label() + " for “" + l.name + "”. “"
            + old.name + "” stays as it was; delete it if you no longer need it.");
          break;
        }
      }
      p.toolpaths.add(spec);
      report.created.add(spec.id);
      made.add(spec.id);
    }
    if (!orderShallowToDeep(p, made).isEmpty())
      report.notes.add(cutOrderNote);
    return report;
  }

  /** The note added when toolpaths are reordered shallow to deep. */
  public static final String cutOrderNote = "The cut order now goes shallow to deep. Cut Order… shows it.";

  /**
   * Gives the toolpaths, listed shallow to deep, priorities that make them cut
   * in that order. Returns the ones whose priority changed.
   */
  static List<UUID> orderShallowToDeep(Project p, List<UUID> ids) {
    List<UUID> changed = new ArrayList<>();
    CutKey prev = null;
    for (UUID id : ids) {
      int i = -1;
      for (int k = 0; k < p.toolpaths.size(); k++) if (p.toolpaths.get(k).id.equals(id)) { i = k; break; }
      if (i < 0) continue;
      ToolpathSpec t = p.toolpaths.get(i);
      int li = p.layerIndexOfToolpath(t);
      Layer l = p.layerForToolpath(t);
      // Start from the layer's own priority.
      int own = l != null ? l.priority : 0;
      int pr = own;
      // When the previous toolpath would not cut first, take its priority, or
      // one more when this layer comes earlier in the file.
      if (prev != null && prev.compareTo(new CutKey(pr, li)) >= 0)
        pr = li > prev.layer() ? prev.priority() : prev.priority() + 1;
      // A priority equal to the layer's own is stored as null, so the toolpath follows the layer
      // if its priority changes later.
      Integer want = pr == own ? null : pr;
      if (!Objects.equals(t.priority, want)) {
        t.priority = want;
        changed.add(id);
      }
      prev = new CutKey(pr, li);
    }
    return changed;
  }

  /** The router toolpath kinds a layer's depth applies to. */
  public static final List<ToolpathKind> routerLayerKinds =
    List.of(ToolpathKind.pocket, ToolpathKind.profile, ToolpathKind.vcarve);

  /**
   * Re-points every router toolpath this layer made at the layer's current
   * depth. Returns the toolpaths re-pointed.
   */
  static List<UUID> applyLayerDepth(Project p, UUID layerID) {
    Layer l = p.layer(layerID);
    if (l == null || l.locked) return List.of();
    // With no depth, or one deeper than the material, nothing changes.
    Double d = l.effectiveDepth(p.job.units);
    if (d == null || d > p.job.thickness + 1e-9) return List.of();
    List<UUID> changed = new ArrayList<>();
    for (ToolpathSpec t : p.toolpaths) {
      if (!layerID.equals(t.layerID) || !t.fromLayer || t.tool.isLaser()) continue;
      if (!routerLayerKinds.contains(t.kind)) continue;
      // Written as a negation, so a NaN cut depth also skips the toolpath.
      if (!(Math.abs(t.cutDepth - d) > 1e-9)) continue;
      t.cutDepth = d;
      if (t.startDepth >= d) t.startDepth = 0;
      changed.add(t.id);
    }
    return changed;
  }
  static List<UUID> applyLayerDepthsToLaser(Project p, Tool tool, LaserDepthOptions options) {
    // Collect the cuttable layers, shallowest first, and bail if none have depths.
    List<Layer> candidates = new ArrayList<>();
    for (Layer l : p.layers) if (l.output && !l.locked) candidates.add(l);
    List<LayerAtDepth> eligible = layersByDepth(p, candidates);
    if (eligible.isEmpty()) return List.of();
    double deepest = eligible.get(eligible.size() - 1).depth();
    // Depths are at least 1e-9 from `parse`, but the check keeps the divisions by `deepest` in
    // `LaserDepthOptions` away from zero.
    if (!(deepest > 0)) return List.of();

    // The tool's power and speed anchor the darker/deeper values.
    double power = tool.laserPower > 0 ? tool.laserPower : new LayerLaserSettings().power;
    double speed = tool.feedRate > 0 ? tool.feedRate : new LayerLaserSettings().speed;

    List<UUID> set = new ArrayList<>();
    for (LayerAtDepth ld : eligible) {
      Layer l = p.layer(ld.layer().id);
      if (l == null) continue;
      LayerLaserSettings s = l.laser != null ? l.laser.copy() : new LayerLaserSettings();
      // A layer without laser settings gets a fill engrave.
      if (l.laser == null) s.mode = LayerLaserSettings.Mode.fill;
      s.speed = speed;
      if (options.mode == LaserDepthOptions.Mode.darker) {
        // Darker: power scales with depth, in one pass.
        s.power = LaserDepthOptions.power(ld.depth(), deepest, power);
        s.passes = 1;
      } else {
        s.power = power;
        s.passes = LaserDepthOptions.passes(ld.depth(), deepest, options.passes);
      }
      l.laser = s;
      set.add(l.id);
    }
    return set;
  }

  /**
   * Laser toolpaths from layers. With depth options, each layer's laser
   * settings follow its depth first, and the toolpaths are ordered shallow to deep.
   */
  static LayerToolpathsReport laser(Project p, Tool tool, LaserDepthOptions depths,
                                    ToolpathRegistry registry) {
    if (depths == null) return p.toolpathsFromLayers(tool, registry);
    // Laser settings are written before the toolpaths are made, so the new toolpaths take the
    // depth-based power and passes.
    List<UUID> ordered = applyLayerDepthsToLaser(p, tool, depths);
    LayerToolpathsReport report = p.toolpathsFromLayers(tool, registry);
    List<UUID> ids = new ArrayList<>();
    for (UUID id : ordered) {
      Layer l = p.layer(id);
      if (l == null || l.laser == null) continue;
      ToolpathStrategy strategy = registry.strategy(l.laser.mode.kind());
      if (strategy == null) continue;
      int i = p.layerPresetIndex(l, strategy.kind());
      if (i >= 0) ids.add(p.toolpaths.get(i).id);
    }
    List<UUID> changed = orderShallowToDeep(p, ids);
    for (UUID id : changed) {
      // A toolpath that only had its priority changed is still reported as updated, once.
      if (!report.created.contains(id) && !report.updated.contains(id)) report.updated.add(id);
    }
    if (!changed.isEmpty())
      report.notes.add(cutOrderNote);
    return report;
  }

}
