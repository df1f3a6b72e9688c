/*
 * Turns a project's toolpaths into a machine-neutral list of cuts over a stock block, and writes
 * or reads that list as JSON. `build` walks `project.toolpaths` in order and drops each toolpath
 * into the skipped list for the first rule it breaks: export off, layer output off, unsupported
 * kind, no result, or no usable shape. The rest are mapped into `Profile`, `Pocket` or `Drill`
 * records, and their ids are recorded in `included`. `json` writes through small string helpers
 * that sort every object's keys. `parse` reads the JSON back with Jackson, using lenient defaults,
 * and throws `ParseError` only for unreadable input, a missing stock object or an unknown cut
 * kind. The skipped and included lists are never written, so a parsed list always has them empty.
 */
package com.evmevik.burin.core.export;

import com.fasterxml.jackson.databind.JsonNode;
import com.evmevik.burin.core.BurinException;
import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.ProfileSide;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.ToolpathResult;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.catalog.CatalogJson;
import com.evmevik.burin.core.curves.PathCurve;
import com.evmevik.burin.core.curves.PathSegment;
import com.evmevik.burin.core.extensions.ToolpathRegistry;
import com.evmevik.burin.core.extensions.ToolpathStrategy;
import com.evmevik.burin.core.laser.MachineKind;
import com.evmevik.burin.core.toolpaths.AreaClearanceStrategy;
import com.evmevik.burin.core.toolpaths.CornerRelief;
import com.evmevik.burin.core.toolpaths.ProfileStrategy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Exchange file listing the stock and every cut with its tool, depths and exact shapes.
 */
public final class CutList {
  /**
   * `origin` is written to the JSON as an [x,y] pair; `build` always uses the three-value
   * constructor, so built lists start at `Vec2.zero`.
   */
  public record Stock(double width, double height, double thickness, Vec2 origin) {
    public Stock(double width, double height, double thickness) {
      this(width, height, thickness, Vec2.zero);
    }
  }

  /**
   * `partsOnly` is picked by `defaultParts` when an outside profile cuts through the stock; its
   * raw value is what `json` writes and `parse` matches.
   */
  public enum Parts {
    all,
    partsOnly;

    /** The case's own name. */
    public final String rawValue;

    Parts() {
      rawValue = name();
    }

    /**
     * Case-sensitive exact match over the two cases; an unknown or null string gives null, and
     * both `build` and `parse` then fall back to `all`.
     */
    public static Parts fromRawValue(String raw) {
      for (Parts p : values()) {
        if (p.rawValue.equals(raw)) return p;
      }
      return null;
    }
  }

  /**
   * `build` creates tabs only when the toolpath's tabs are enabled and their count per shape is
   * above zero; otherwise the profile's tabs stay null and the JSON writes "tabs":null.
   */
  public record Tabs(int count, double width, double thickness) {}

  /** Corner relief settings of a cut. */
  public record Corners(String shape, double maxAngle, String along) {
    /**
     * A null settings value gives null corners, and `cutJSON` then omits the "corners" key.
     * `along` is filled only for the T-bone shape, as "longer" or "shorter", so other shapes write
     * no "along" key.
     */
    static Corners of(CornerRelief.Settings s) {
      if (s == null) return null;
      return new Corners(
        s.shape().rawValue(),
        s.maxAngle(),
        s.shape() == CornerRelief.Shape.tbone ? (s.alongLonger() ? "longer" : "shorter") : null
      );
    }
  }

  /**
   * `closed` is kept next to the curve because `build` takes it from the source path and it
   * decides which curves a pocket may use.
   */
  public record Curve(PathCurve curve, boolean closed) {}

  /**
   * `cutJSON` treats anything that is neither a `Profile` nor a `Pocket` as a `Drill`, which holds
   * because these three are the only permitted types.
   */
  public sealed interface Cut permits Profile, Pocket, Drill {
    String name();
    double cutDepth();
  }

  public record Profile(
    String name,
    ProfileSide side,
    double toolDiameter,
    double allowance,
    double startDepth,
    double cutDepth,
    Tabs tabs,
    List<Curve> paths,
    Double finalCut,
    Double lastLayer,
    Corners corners,
    // The bottom skin; null leaves it out of the JSON.
    Double skin
  ) implements Cut {
    /**
     * `List.copyOf` makes the paths unmodifiable, so later changes to the caller's list don't
     * reach the cut; a null list or null element throws `NullPointerException`.
     */
    public Profile {
      paths = List.copyOf(paths);
    }

    /** Without a skin. */
    public Profile(
      String name,
      ProfileSide side,
      double toolDiameter,
      double allowance,
      double startDepth,
      double cutDepth,
      Tabs tabs,
      List<Curve> paths,
      Double finalCut,
      Double lastLayer,
      Corners corners
    ) {
      this(name, side, toolDiameter, allowance, startDepth, cutDepth, tabs, paths, finalCut, lastLayer, corners, null);
    }

    /** Without corners or skin. */
    public Profile(
      String name,
      ProfileSide side,
      double toolDiameter,
      double allowance,
      double startDepth,
      double cutDepth,
      Tabs tabs,
      List<Curve> paths,
      Double finalCut,
      Double lastLayer
    ) {
      this(name, side, toolDiameter, allowance, startDepth, cutDepth, tabs, paths, finalCut, lastLayer, null);
    }

    /** Without final cut, last layer, corners or skin. */
    public Profile(
      String name,
      ProfileSide side,
      double toolDiameter,
      double allowance,
      double startDepth,
      double cutDepth,
      Tabs tabs,
      List<Curve> paths
    ) {
      // Each shorter constructor fills the dropped trailing values with null and delegates one
      // step down the chain to the full canonical constructor.
      this(name, side, toolDiameter, allowance, startDepth, cutDepth, tabs, paths, null, null, null);
    }
  }

  /**
   * `build` sets corners only for the pocket kind; area clearance pockets always carry null
   * corners.
   */
  public record Pocket(String name, double toolDiameter, double startDepth, double cutDepth, List<Curve> paths, Corners corners) implements Cut {
    public Pocket {
      paths = List.copyOf(paths);
    }

    /** Without corners. */
    public Pocket(String name, double toolDiameter, double startDepth, double cutDepth, List<Curve> paths) {
      this(name, toolDiameter, startDepth, cutDepth, paths, null);
    }
  }

  /**
   * Each center is the middle of a closed path's bounding box; `diameter` is either the tool's
   * diameter or a measured hole size, depending on the kind.
   */
  public record Drill(String name, double diameter, double startDepth, double cutDepth, List<Vec2> centers) implements Cut {
    public Drill {
      centers = List.copyOf(centers);
    }
  }

  /**
   * Kept only in memory for reporting; `json` never writes it.
   */
  public record Skipped(String name, ToolpathKind kind, String reason) {}

  /**
   * Never read back by `parse`, so a parsed list always has "mm" here.
   */
  public String units = "mm";
  public String name;
  public Stock stock;
  public Parts parts;
  public List<Cut> cuts;
  public List<Skipped> skipped;
  /**
   * Ids of toolpaths that added at least one cut, in project order.
   */
  public List<UUID> included;

  /**
   * The lists are copied into fresh mutable `ArrayList`s, so the public fields can be changed
   * without touching the caller's lists.
   */
  public CutList(String name, Stock stock, Parts parts, List<Cut> cuts, List<Skipped> skipped, List<UUID> included) {
    this.name = name;
    this.stock = stock;
    this.parts = parts;
    this.cuts = new ArrayList<>(cuts);
    this.skipped = new ArrayList<>(skipped);
    this.included = new ArrayList<>(included);
  }

  public CutList(String name, Stock stock) {
    this(name, stock, Parts.all, List.of(), List.of(), List.of());
  }

  /** Laser toolpath kinds; they never change the solid. */
  static final Set<String> laserKinds = Set.of("laser-cut", "laser-fill", "laser-image");

  /** Helical bore kind; listed as drills grouped by hole diameter. */
  static final ToolpathKind helicalBore = new ToolpathKind("com.burin.sample.helical-bore");

  /**
   * Why a toolpath can't be listed, or null when it can. A registered strategy whose {@code machine} is the
   * laser counts as a laser toolpath.
   */
  public static String unsupportedReason(ToolpathSpec spec) {
    // The laser test comes first, so a laser tool or laser strategy wins even for a kind that
    // would otherwise be supported; for example, a profile run with a laser tool is skipped as a
    // laser toolpath.
    String k = spec.kind.rawValue();
    // The registry lookup may be null for kinds without a registered strategy; the null check
    // below keeps that from failing.
    ToolpathStrategy strategy = ToolpathRegistry.shared.strategy(spec.kind);
    if (
      spec.tool.isLaser() ||
      laserKinds.contains(k) ||
      (strategy != null && strategy.machine() == MachineKind.laser)
    ) return "laser toolpaths don't change the solid";
    if (k.equals("imported-moves")) return "imported moves have no exact shape";
    // Exactly these five kinds can be listed; in `build`, helical bore is the only one that
    // reaches the grouped-by-diameter drill branch.
    if (List.of(ToolpathKind.profile, ToolpathKind.pocket, ToolpathKind.drill, AreaClearanceStrategy.kindID, helicalBore).contains(spec.kind))
      return null;
    return "no exact surface (export 3MF or OBJ for it)";
  }

  /** Enabled toolpaths only; parts falls back to the default. */
  public static CutList build(Project project, Map<UUID, ToolpathResult> results) {
    return build(project, results, true, null);
  }

  /** Enabled toolpaths only, with the given parts (null picks the default). */
  public static CutList build(Project project, Map<UUID, ToolpathResult> results, Parts parts) {
    return build(project, results, true, parts);
  }

  /**
   * Toolpaths that are off, unsupported, not calculated or without usable shapes go to the skipped list with
   * their reason. {@code enabledOnly} false ignores the export and layer output toggles.
   */
  public static CutList build(Project project, Map<UUID, ToolpathResult> results, boolean enabledOnly, Parts parts) {
    JobSetup job = project.job;
    // First path wins on duplicate ids.
    Map<UUID, VectorPath> byID = new HashMap<>();
    // Lookups by id then cost one map access per referenced path instead of a scan of all paths.
    for (VectorPath p : project.paths) byID.putIfAbsent(p.id, p);

    List<Cut> cuts = new ArrayList<>();
    List<Skipped> skipped = new ArrayList<>();
    List<UUID> included = new ArrayList<>();
    // Every toolpath ends with exactly one outcome: one skipped entry with a reason, or one id in
    // `included` alongside one or more cuts.
    for (ToolpathSpec spec : project.toolpaths) {
      if (enabledOnly && !spec.exportEnabled) {
        skipped.add(new Skipped(spec.name, spec.kind, "turned off"));
        continue;
      }
      // Toolpaths on a layer whose output is off stay out of the list.
      if (enabledOnly && !project.isToolpathOutput(spec)) {
        skipped.add(new Skipped(spec.name, spec.kind, "its layer's output is off"));
        continue;
      }
      String reason = unsupportedReason(spec);
      if (reason != null) {
        skipped.add(new Skipped(spec.name, spec.kind, reason));
        continue;
      }
      // The result is only checked for presence; none of its contents are used here.
      if (results.get(spec.id) == null) {
        skipped.add(new Skipped(spec.name, spec.kind, "not calculated yet"));
        continue;
      }
      List<VectorPath> paths = new ArrayList<>();
      // Ids that name no path in the project are dropped without a skipped entry.
      for (UUID id : spec.pathIDs) {
        VectorPath p = byID.get(id);
        if (p != null) paths.add(p);
      }
      List<Curve> curves = new ArrayList<>();
      for (VectorPath p : paths) {
        // A path without its own curve gets one built from its points, so polyline-only paths are
        // still written as exact shapes.
        curves.add(new Curve(p.curve() != null ? p.curve() : new PathCurve(p.points(), p.closed()), p.closed()));
      }
      // Only the closed curves feed pockets; profiles take every curve, open ones included.
      List<Curve> closed = new ArrayList<>();
      for (Curve c : curves) {
        if (c.closed()) closed.add(c);
      }
      // Comparing the size before and after lets one check cover every kind, including a helical
      // bore that adds several drill cuts.
      int before = cuts.size();
      if (spec.kind.equals(ToolpathKind.profile)) {
        Tabs tabs = spec.tabs.enabled && spec.tabs.countPerShape > 0 ? new Tabs(spec.tabs.countPerShape, spec.tabs.width, spec.tabs.thickness) : null;
        if (!curves.isEmpty()) {
          cuts.add(
            new Profile(
              spec.name,
              spec.side,
              spec.tool.diameter,
              spec.parameters.doubleValue(ProfileStrategy.allowance),
              spec.startDepth,
              ProfileStrategy.effectiveCutDepth(spec),
              tabs,
              curves,
              ProfileStrategy.finalCutSkin(spec),
              ProfileStrategy.lastLayerSlice(spec),
              Corners.of(ProfileStrategy.cornerRelief(spec)),
              ProfileStrategy.bottomSkin(spec)
            )
          );
        }
      } else if (!spec.kind.equals(ToolpathKind.pocket) && !spec.kind.equals(AreaClearanceStrategy.kindID)) {
        if (spec.kind.equals(ToolpathKind.drill)) {
          List<Vec2> centers = new ArrayList<>();
          for (VectorPath p : paths) {
            // Open paths are ignored; each closed path gives one center and every hole is cut at
            // the tool's diameter.
            if (p.closed()) centers.add(p.bounds().center());
          }
          if (!centers.isEmpty()) cuts.add(new Drill(spec.name, spec.tool.diameter, spec.startDepth, spec.cutDepth, centers));
        } else {
          // Other drill kinds: one drill cut per hole diameter; holes narrower than the tool are left out.
          List<Long> order = new ArrayList<>();
          Map<Long, Double> diameters = new HashMap<>();
          Map<Long, List<Vec2>> holes = new HashMap<>();
          for (VectorPath p : paths) {
            if (!p.closed()) continue;
            Rect2 b = p.bounds();
            // The smaller side of the bounds is taken as the hole size; for example, bounds of 6
            // by 6.2 give 6, which is kept for a 6 tool and dropped for a 6.35 tool.
            double d = Math.min(b.width(), b.height());
            // Written as a negated `>=` so that a NaN size is dropped too; the 1e-6 slack lets a
            // hole equal to the tool pass despite float error.
            if (!(d >= spec.tool.diameter - 1e-6)) continue;
            // Key by the diameter rounded to micrometers, so float noise doesn't split one size into two cuts.
            long key = (long) CFormat.rounded(d * 1e6);
            // The first hole seen for a key fixes the diameter recorded for that whole group.
            if (!holes.containsKey(key)) {
              order.add(key);
              diameters.put(key, d);
              holes.put(key, new ArrayList<>());
            }
            holes.get(key).add(b.center());
          }
          // `order` keeps groups in the order they were first found, since `HashMap` iteration
          // order is unspecified; every group is written under the same toolpath name.
          for (long k : order) {
            cuts.add(new Drill(spec.name, diameters.get(k), spec.startDepth, spec.cutDepth, holes.get(k)));
          }
        }
      } else if (!closed.isEmpty()) {
        cuts.add(
          new Pocket(
            spec.name,
            spec.tool.diameter,
            spec.startDepth,
            spec.cutDepth,
            closed,
            spec.kind.equals(ToolpathKind.pocket) ? Corners.of(CornerRelief.settings(spec)) : null
          )
        );
      }
      // Reached with no new cut when the paths are empty, all open where closed ones are needed,
      // or all narrower than the tool.
      if (cuts.size() == before) {
        skipped.add(new Skipped(spec.name, spec.kind, "no shapes it can cut"));
        continue;
      }
      included.add(spec.id);
    }
    // An empty job name becomes "Part". `Parts.all` is a placeholder, because `defaultParts` reads
    // this list's own cuts and stock.
    CutList list = new CutList(
      job.name.isEmpty() ? "Part" : job.name,
      new Stock(job.width, job.height, job.thickness),
      Parts.all,
      cuts,
      skipped,
      included
    );
    // The default parts are picked once the cuts are known.
    list.parts = parts != null ? parts : list.defaultParts();
    return list;
  }

  /** Whether a cut goes all the way through. */
  public boolean isThrough(Cut c) {
    // The 1e-9 slack absorbs float error; for example, with stock 18 thick, a depth of
    // 17.9999999999 still counts as through.
    return c.cutDepth() >= stock.thickness() - 1e-9;
  }

  /**
   * Default parts: parts only when an outside profile cuts all the way through, otherwise all.
   */
  public Parts defaultParts() {
    // The first outside profile that reaches the stock thickness decides; inside, on-line and
    // shallow profiles never switch to parts only.
    for (Cut c : cuts) {
      if (c instanceof Profile && ((Profile) c).side() == ProfileSide.outside && isThrough(c)) return Parts.partsOnly;
    }
    return Parts.all;
  }

  /**
   * Whether parts only is chosen while some profile has tabs.
   */
  public boolean partsOnlyDropsTabs() {
    // Lets a caller warn that tabs are listed while parts only is chosen; with `all` chosen this
    // is always false.
    if (parts != Parts.partsOnly) return false;
    for (Cut c : cuts) {
      if (c instanceof Profile && ((Profile) c).tabs() != null) return true;
    }
    return false;
  }

  /** The list as UTF-8 JSON with sorted keys. */
  public byte[] json() {
    // `object` sorts these keys, so the written order is cuts, name, parts, stock, units; skipped
    // and included are left out.
    List<String[]> o = new ArrayList<>();
    o.add(new String[] { "units", string(units) });
    o.add(new String[] { "name", string(name) });
    o.add(new String[] { "parts", string(parts.rawValue) });
    o.add(
      new String[] {
        "stock",
        object(
          List.of(
            new String[] { "width", number(stock.width()) },
            new String[] { "height", number(stock.height()) },
            new String[] { "thickness", number(stock.thickness()) },
            new String[] { "origin", point(stock.origin()) }
          )
        ),
      }
    );
    List<String> cs = new ArrayList<>();
    for (Cut c : cuts) cs.add(cutJSON(c));
    o.add(new String[] { "cuts", "[" + String.join(",", cs) + "]" });
    // Output is one compact line with no whitespace between tokens.
    return object(o).getBytes(StandardCharsets.UTF_8);
  }

  /**
   * The JSON pieces are returned as text, so they nest directly into the parent object's values.
   */
  static String cutJSON(Cut c) {
    if (c instanceof Profile p) {
      // Tabs are always written, as an explicit null when absent, while the optional values below
      // are omitted when null; `parse` reads both forms.
      String t = p.tabs() == null
        ? "null"
        : object(
          List.of(
            new String[] { "count", String.valueOf(p.tabs().count()) },
            new String[] { "width", number(p.tabs().width()) },
            new String[] { "thickness", number(p.tabs().thickness()) }
          )
        );
      List<String[]> o = new ArrayList<>(
        List.of(
          new String[] { "kind", string("profile") },
          new String[] { "name", string(p.name()) },
          new String[] { "side", string(p.side().rawValue) },
          new String[] { "toolDiameter", number(p.toolDiameter()) },
          new String[] { "allowance", number(p.allowance()) },
          new String[] { "startDepth", number(p.startDepth()) },
          new String[] { "cutDepth", number(p.cutDepth()) },
          new String[] { "tabs", t },
          new String[] { "paths", curves(p.paths()) }
        )
      );
      // `parse` reads these only when they are JSON numbers, so a null here and a missing key read
      // back the same.
      if (p.finalCut() != null) o.add(new String[] { "finalCut", number(p.finalCut()) });
      if (p.lastLayer() != null) o.add(new String[] { "lastLayer", number(p.lastLayer()) });
      // No corners, no key.
      if (p.corners() != null) o.add(new String[] { "corners", cornersJSON(p.corners()) });
      // Skin only when set.
      if (p.skin() != null) o.add(new String[] { "skin", number(p.skin()) });
      return object(o);
    }
    if (c instanceof Pocket pocket) {
      List<String[]> o = new ArrayList<>(
        List.of(
          new String[] { "kind", string("pocket") },
          new String[] { "name", string(pocket.name()) },
          new String[] { "toolDiameter", number(pocket.toolDiameter()) },
          new String[] { "startDepth", number(pocket.startDepth()) },
          new String[] { "cutDepth", number(pocket.cutDepth()) },
          new String[] { "paths", curves(pocket.paths()) }
        )
      );
      if (pocket.corners() != null) o.add(new String[] { "corners", cornersJSON(pocket.corners()) });
      return object(o);
    }
    // By the sealed `Cut` interface this is the only remaining type.
    Drill d = (Drill) c;
    List<String> pts = new ArrayList<>();
    for (Vec2 v : d.centers()) pts.add(point(v));
    return object(
      List.of(
        new String[] { "kind", string("drill") },
        new String[] { "name", string(d.name()) },
        new String[] { "diameter", number(d.diameter()) },
        new String[] { "startDepth", number(d.startDepth()) },
        new String[] { "cutDepth", number(d.cutDepth()) },
        new String[] { "centers", "[" + String.join(",", pts) + "]" }
      )
    );
  }

  /**
   * Shape and maximum angle are always written; `along` only for shapes that set it.
   */
  static String cornersJSON(Corners c) {
    List<String[]> o = new ArrayList<>(
      List.of(new String[] { "shape", string(c.shape()) }, new String[] { "maxAngle", number(c.maxAngle()) })
    );
    if (c.along() != null) o.add(new String[] { "along", string(c.along()) });
    return object(o);
  }

  private static String curves(List<Curve> paths) {
    List<String> out = new ArrayList<>();
    for (Curve c : paths) out.add(curveJSON(c));
    return "[" + String.join(",", out) + "]";
  }

  /**
   * Each segment becomes an array whose length tells its type: 2 for a line end point, 3 for an
   * arc end and bulge, 6 for cubic controls and end. `curve` decodes the same lengths, so the
   * start point is written separately.
   */
  static String curveJSON(Curve c) {
    List<String> segs = new ArrayList<>();
    for (PathSegment s : c.curve().segments) {
      if (s instanceof PathSegment.Line) {
        Vec2 p = ((PathSegment.Line) s).to();
        segs.add("[" + number(p.x()) + "," + number(p.y()) + "]");
      } else if (s instanceof PathSegment.Arc arc) {
        segs.add("[" + number(arc.to().x()) + "," + number(arc.to().y()) + "," + number(arc.bulge()) + "]");
      } else {
        // Any segment that is neither a line nor an arc is cast as a cubic.
        PathSegment.Cubic cubic = (PathSegment.Cubic) s;
        segs.add(
          "[" +
          number(cubic.c1().x()) +
          "," +
          number(cubic.c1().y()) +
          "," +
          number(cubic.c2().x()) +
          "," +
          number(cubic.c2().y()) +
          "," +
          number(cubic.to().x()) +
          "," +
          number(cubic.to().y()) +
          "]"
        );
      }
    }
    // `closed` comes from the `Curve`, not from the segments, so it round-trips as written.
    return object(
      List.of(
        new String[] { "start", point(c.curve().start) },
        new String[] { "segments", "[" + String.join(",", segs) + "]" },
        new String[] { "closed", c.closed() ? "true" : "false" }
      )
    );
  }

  /**
   * Values are already JSON text and go in unchanged; keys are sorted by `String.compareTo`, which
   * compares UTF-16 code units, so capital letters sort before lower case. Duplicate keys are all
   * kept.
   */
  static String object(List<String[]> pairs) {
    List<String[]> sorted = new ArrayList<>(pairs);
    sorted.sort((a, b) -> a[0].compareTo(b[0]));
    List<String> out = new ArrayList<>();
    for (String[] p : sorted) out.add(string(p[0]) + ":" + p[1]);
    return "{" + String.join(",", out) + "}";
  }

  static String point(Vec2 p) {
    return "[" + number(p.x()) + "," + number(p.y()) + "]";
  }

  /**
   * NaN and infinities become "0" so the output stays valid JSON.
   */
  public static String number(double v) {
    if (!Double.isFinite(v)) return "0";
    // With six fixed decimals, 1.5 gives "1.500000" and is trimmed to "1.5", 2 trims to "2." then
    // "2", and -0.0000001 gives "-0.000000", trimmed to "-0" and written as "0".
    String s = CFormat.fixed(v, 6);
    int end = s.length();
    while (end > 0 && s.charAt(end - 1) == '0') end--;
    s = s.substring(0, end);
    if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
    return s.equals("-0") ? "0" : s;
  }

  public static String string(String s) {
    StringBuilder out = new StringBuilder("\"");
    s.codePoints().forEach(u -> {
      switch (u) {
        case '"' -> out.append("\\\"");
        case '\\' -> out.append("\\\\");
        case '\n' -> out.append("\\n");
        case '\r' -> out.append("\\r");
        case '\t' -> out.append("\\t");
        default -> {
          if (u < 0x20) out.append(String.format(Locale.ROOT, "\\u%04x", u));
          else out.appendCodePoint(u);
        }
      }
    });
    return out.append('"').toString();
  }

  /** The reading errors. */
  public static final class ParseError extends BurinException {
    /**
     * Every reading failure uses this one message with no detail about its cause.
     */
    public ParseError() {
      super("The cut list couldn't be read.");
    }
  }

  /**
   * Reads a cut list back from JSON. The key "kind" chooses the cut; an unknown kind is an error.
   */
  public static CutList parse(byte[] data) {
    JsonNode o;
    try {
      // Jackson's I/O and syntax failures are turned into the single `ParseError`.
      o = CatalogJson.MAPPER.readTree(data);
    } catch (IOException e) {
      throw new ParseError();
    }
    // Only the stock object is required; a missing or non-array "cuts" reads as no cuts.
    if (o == null || !o.isObject() || o.get("stock") == null || !o.get("stock").isObject()) throw new ParseError();
    JsonNode st = o.get("stock");

    List<Cut> cuts = new ArrayList<>();
    JsonNode cs = o.get("cuts");
    if (cs != null && cs.isArray()) {
      for (JsonNode c : cs) {
        // Entries that aren't objects are skipped quietly, but an object with a missing or unknown
        // kind throws.
        if (!c.isObject()) continue;
        String name = text(c.get("name"), "");
        List<Curve> paths = new ArrayList<>();
        JsonNode ps = c.get("paths");
        if (ps != null && ps.isArray()) {
          // Paths are read for every kind; a drill ignores them and uses "centers" instead.
          for (JsonNode p : ps) paths.add(curve(p));
        }
        // A missing or non-text kind becomes null, which matches no branch and throws.
        String kind = c.get("kind") != null && c.get("kind").isTextual() ? c.get("kind").textValue() : null;
        if ("profile".equals(kind)) {
          JsonNode t = c.get("tabs");
          // The count is read as a double and cast, so 2.9 becomes 2; absent fields read as 0.
          Tabs tabs = t != null && t.isObject() ? new Tabs((int) d(t.get("count")), d(t.get("width")), d(t.get("thickness"))) : null;
          // A missing or unrecognized side falls back to "on".
          ProfileSide side = ProfileSide.fromRawValue(text(c.get("side"), "on"));
          cuts.add(
            new Profile(
              name,
              side != null ? side : ProfileSide.on,
              d(c.get("toolDiameter")),
              d(c.get("allowance")),
              d(c.get("startDepth")),
              d(c.get("cutDepth")),
              tabs,
              paths,
              c.get("finalCut") != null && c.get("finalCut").isNumber() ? c.get("finalCut").doubleValue() : null,
              c.get("lastLayer") != null && c.get("lastLayer").isNumber() ? c.get("lastLayer").doubleValue() : null,
              corners(c.get("corners")),
              c.get("skin") != null && c.get("skin").isNumber() ? c.get("skin").doubleValue() : null
            )
          );
        } else if ("pocket".equals(kind)) {
          cuts.add(new Pocket(name, d(c.get("toolDiameter")), d(c.get("startDepth")), d(c.get("cutDepth")), paths, corners(c.get("corners"))));
        } else if ("drill".equals(kind)) {
          List<Vec2> centers = new ArrayList<>();
          JsonNode ce = c.get("centers");
          if (ce != null && ce.isArray()) {
            for (JsonNode p : ce) centers.add(pt(p));
          }
          cuts.add(new Drill(name, d(c.get("diameter")), d(c.get("startDepth")), d(c.get("cutDepth")), centers));
        } else throw new ParseError();
      }
    }
    // A missing or unknown parts value falls back to all.
    Parts parts = Parts.fromRawValue(text(o.get("parts"), "all"));
    // Skipped and included are empty, so a list read back from its own JSON equals the built one
    // only when both were empty.
    return new CutList(
      text(o.get("name"), ""),
      new Stock(d(st.get("width")), d(st.get("height")), d(st.get("thickness")), pt(st.get("origin"))),
      parts != null ? parts : Parts.all,
      cuts,
      List.of(),
      List.of()
    );
  }

  private static Corners corners(JsonNode v) {
    // A corners object without a text shape is dropped entirely; a missing `maxAngle` reads as 0.
    if (v == null || !v.isObject() || v.get("shape") == null || !v.get("shape").isTextual()) return null;
    JsonNode along = v.get("along");
    return new Corners(v.get("shape").textValue(), d(v.get("maxAngle")), along != null && along.isTextual() ? along.textValue() : null);
  }

  /** Missing or non-numeric values read as 0; booleans as 1 or 0. */
  private static double d(JsonNode v) {
    if (v == null) return 0;
    if (v.isNumber()) return v.doubleValue();
    if (v.isBoolean()) return v.booleanValue() ? 1 : 0;
    return 0;
  }

  private static String text(JsonNode v, String fallback) {
    return v != null && v.isTextual() ? v.textValue() : fallback;
  }

  /**
   * Missing or non-numeric components read as 0; for example, [5] gives (5, 0), and a non-array
   * gives the origin.
   */
  private static Vec2 pt(JsonNode v) {
    if (v != null && v.isArray()) return new Vec2(v.size() > 0 ? d(v.get(0)) : 0, v.size() > 1 ? d(v.get(1)) : 0);
    return new Vec2(0, 0);
  }

  /**
   * Segments are [x,y] lines, [x,y,bulge] arcs or [c1x,c1y,c2x,c2y,x,y] cubics; one segment that isn't an
   * array drops them all.
   */
  private static Curve curve(JsonNode v) {
    List<PathSegment> segs = new ArrayList<>();
    JsonNode ss = v != null && v.isObject() ? v.get("segments") : null;
    boolean allArrays = ss != null && ss.isArray();
    if (allArrays) {
      // This first pass checks every segment before any is built, so one bad entry leaves the
      // curve with no segments instead of a partial one.
      for (JsonNode s : ss) if (!s.isArray()) {
        allArrays = false;
      }
    }
    if (allArrays) {
      for (JsonNode s : ss) {
        double[] n = new double[s.size()];
        for (int i = 0; i < n.length; i++) n[i] = d(s.get(i));
        // Lengths other than 3 or 6 count as lines from their first two numbers; for example,
        // [1,2,9,9] is a line to (1,2), and [] is a line to (0,0).
        switch (n.length) {
          case 3 -> segs.add(PathSegment.arc(new Vec2(n[0], n[1]), n[2]));
          case 6 -> segs.add(PathSegment.cubic(new Vec2(n[0], n[1]), new Vec2(n[2], n[3]), new Vec2(n[4], n[5])));
          default -> segs.add(PathSegment.line(new Vec2(n.length > 0 ? n[0] : 0, n.length > 1 ? n[1] : 0)));
        }
      }
    }
    // Only a real JSON true closes the curve; a missing value, a number or a string reads as open.
    JsonNode closed = v != null && v.isObject() ? v.get("closed") : null;
    return new Curve(
      new PathCurve(pt(v != null && v.isObject() ? v.get("start") : null), segs),
      closed != null && closed.isBoolean() && closed.booleanValue()
    );
  }

  @Override
  public boolean equals(Object o) {
    // Compares every field, skipped and included as well, with cuts matched through the records'
    // own component equality.
    return o instanceof CutList b &&
        units.equals(b.units) &&
        name.equals(b.name) &&
        stock.equals(b.stock) &&
        parts == b.parts &&
        cuts.equals(b.cuts) &&
        skipped.equals(b.skipped) &&
        included.equals(b.included);
  }

  @Override
  public int hashCode() {
    return Objects.hash(units, name, stock, parts, cuts, skipped, included);
  }

  @Override
  public String toString() {
    // Shows name, parts and cuts only, leaving out stock and the skipped and included lists.
    return "CutList(" + name + ", " + parts + ", " + cuts + ")";
  }
}
