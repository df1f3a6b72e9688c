package com.evmevik.burin.plugin.vectric;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.ImportException;
import com.evmevik.burin.core.Layer;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.WoodSpecies;
import com.evmevik.burin.core.curves.PathCurve;
import com.evmevik.burin.core.curves.PathSegment;
import com.evmevik.burin.core.extensions.ImportedVectors;
import com.evmevik.burin.core.extensions.VectorImporter;
import com.evmevik.burin.core.relief.PlacedModel;
import com.evmevik.burin.core.toolpaths.ImportedMoves;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;

/**
 * Reads VCarve / Aspire project files (.crv, .crv3d): vectors and layers from the
 * {@code 2dDataV2} stream, the material from {@code MaterialSize}, 3D components and the
 * material name from {@code ObjectData}, and toolpaths from {@code ToolpathData}.
 */
public final class VectricProjectImporter implements VectorImporter {

  @Override public String id() { return "com.vectric.crv"; }
  @Override public String name() { return "VCarve / Aspire project"; }
  @Override public List<String> fileExtensions() { return List.of("crv", "crv3d"); }

  @Override
  public ImportedVectors importVectors(byte[] data, String filename) {
    return importVectorsIn(data, filename, null);
  }

  @Override
  public ImportedVectors importVectors(byte[] data, String filename, Units preferring) {
    return importVectorsIn(data, filename, preferring);
  }

  private ImportedVectors importVectorsIn(byte[] data, String filename, Units preferring) {
    CompoundFile file = new CompoundFile(data);
    byte[] geometry = file.stream("2dDataV2");
    if (geometry == null) {
      throw new ImportException("Burin.Vectric", 2,
          "No 2D vector data was found in this project. Makivo can read projects saved by VCarve 11 or later.");
    }
    List<String> warnings = new ArrayList<>();

    byte[] materialSizeData = file.stream("MaterialSize");
    MaterialSize material = materialSizeData != null ? MaterialSize.parse(materialSizeData) : null;
    if (material == null) {
      warnings.add("The material size could not be read; coordinates were assumed to be inches.");
    }
    // Without a readable material size the coordinates are taken as inches.
    boolean fileInches = material == null || material.inches;
    double toMM = fileInches ? 25.4 : 1.0;
    // Rebase so the material's lower-left corner becomes the origin.
    double dx = material != null ? material.minX : 0, dy = material != null ? material.minY : 0;

    // Objects on the "Toolpath Previews" layer are skipped.
    Map<String, String> layerNames = parseLayers(geometry);
    Set<String> previewLayers = new HashSet<>();
    for (Map.Entry<String, String> e : layerNames.entrySet()) {
      if (e.getValue().equals("Toolpath Previews")) previewLayers.add(e.getKey());
    }
    List<ContourObject> found = findContourObjects(geometry);
    // Fallback for files whose objects can't be found: bare contours, without layers or ids.
    boolean framed = true;
    if (found.isEmpty()) {
      framed = false;
      for (List<Span> spans : scanBareContours(geometry)) {
        found.add(new ContourObject("", spans, ""));
      }
    }
    List<VectorPath> paths = new ArrayList<>();
    Map<String, UUID> pathIDs = new HashMap<>();
    Map<UUID, String> layerOf = new HashMap<>();
    int skipped = 0;
    for (ContourObject obj : found) {
      // Skipped previews are counted, so the later warning fires only when nothing was excluded.
      if (framed && previewLayers.contains(obj.layer)) { skipped++; continue; }
      VectorPath path = polyline(obj.spans, toMM, dx, dy);
      if (path == null) continue;
      UUID id = uuid(obj.uuid);
      if (id != null) {
        path.id = id;
        pathIDs.put(obj.uuid, id);
      }
      // Paths keep their own generated id when the file's key isn't a UUID, and the layer is
      // mapped through that id.
      if (framed) layerOf.put(path.id, obj.layer);
      paths.add(path);
    }

    if (containsClass("txtBlock", geometry)) {
      warnings.add("Text objects were skipped. In VCarve, select the text and use Convert to Curves, then save and import again.");
    }
    if (!framed) {
      warnings.add("This file's layout is unfamiliar; vectors were recovered without layer information, so toolpath previews may be included.");
    }
    // Previews exist but no preview layer was found to skip them by.
    if (containsClass("vcCadToolpathPreview", geometry) && framed
        && skipped == 0 && previewLayers.isEmpty()) {
      warnings.add("Toolpath preview vectors may be included; delete any offset outlines you did not draw.");
    }
    List<PlacedModel> models = new ArrayList<>();
    byte[] modelData = file.stream("ObjectData");
    if (modelData != null) {
      try {
        List<VectricModelReader.Component> components =
            VectricModelReader.components(modelData, toMM);
        for (var c : components) {
          // Rebased onto the material, the same origin the vectors land on.
          double x0 = c.minX() - dx * toMM, y0 = c.minY() - dy * toMM;
          VectorPath frame = new VectorPath(List.of(
              new Vec2(x0, y0), new Vec2(x0 + c.width(), y0),
              new Vec2(x0 + c.width(), y0 + c.height()), new Vec2(x0, y0 + c.height())), true);
          byte[] png = c.map().pngData();
          // A component with no height map is skipped, and neither its frame nor its model is
          // added.
          if (png == null) continue;
          paths.add(frame);
          models.add(new PlacedModel(frame.id, png, c.depth(), c.name()));
        }
        if (components.size() > 1) {
          warnings.add("The project has " + components.size()
              + " 3D components. Each was placed as its own model; Makivo doesn't combine overlapping components the way Aspire does, so check where they overlap.");
        }
        if (!components.isEmpty()) {
          Units u = preferring != null ? preferring
              : (fileInches ? Units.inches : Units.millimeters);
          StringBuilder sb = new StringBuilder();
          for (var c : components) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(c.name()).append(" (").append(length(c.width(), u)).append(" \u00d7 ")
                .append(length(c.height(), u)).append(", ").append(length(c.depth(), u))
                .append(" deep)");
          }
          warnings.add("3D model imported: " + sb
              + ". Its top sits at the material surface; the toolpaths carve down into it from there.");
        }
      } catch (LZMADecoder.DecodeError error) {
        warnings.add("The 3D model couldn't be read: " + error.getMessage());
      }
    }
    if (paths.isEmpty()) {
      warnings.add("No vectors were found in " + filename + ".");
    }

    ImportedVectors.SuggestedJob suggested = null;
    // A job is suggested only when the material has a positive width and depth.
    if (material != null && material.maxX > material.minX && material.maxY > material.minY) {
      // The thickness is clamped to at least 0.1 mm, so flat or inverted Z extents still give a
      // usable job.
      double thickness = Math.max(0.1, (material.maxZ - material.minZ) * toMM);
      suggested = new ImportedVectors.SuggestedJob(
          fileInches ? Units.inches : Units.millimeters,
          (material.maxX - material.minX) * toMM,
          (material.maxY - material.minY) * toMM,
          thickness);
    }

    // The species is left unset when the material name is not one of ours.
    String woodName = modelData != null ? VectricMaterial.name(modelData) : null;
    if (woodName != null) {
      WoodSpecies wood = VectricMaterial.species(woodName);
      if (wood != null) {
        if (suggested != null) suggested = suggested.withSpecies(wood);
      } else {
        warnings.add("The project's material, \u201c" + woodName
            + "\u201d, isn't one of Makivo's woods; the 3D preview shows unspecified wood. Choose the wood in Job Setup.");
      }
    }

    List<ToolpathSpec> toolpathSpecs = new ArrayList<>();
    List<ImportedMoves> importedMoves = new ArrayList<>();
    byte[] toolpathData = file.stream("ToolpathData");
    if (toolpathData != null) {
      Map<String, List<String>> groupMembers = groupMembers(geometry, pathIDs.keySet());
      List<UUID> modelFrames = new ArrayList<>();
      for (PlacedModel m : models) modelFrames.add(m.frameID);
      VectricMoveReader.Placement placement = new VectricMoveReader.Placement(
          toMM, dx, dy, material != null ? material.maxZ : 0);
      VectricToolpathReader.Result read = VectricToolpathReader.read(
          toolpathData, pathIDs, groupMembers, toMM, fileInches, modelFrames, placement);
      toolpathSpecs = read.specs;
      importedMoves = read.importedMoves;
      warnings.addAll(read.warnings);
      // Fingerprint the vectors each imported move track was made for.
      Map<UUID, VectorPath> paths2 = new HashMap<>();
      // When two paths share an id, the first one is kept for fingerprinting.
      for (VectorPath p : paths) paths2.putIfAbsent(p.id, p);
      for (ImportedMoves moves : importedMoves) {
        for (ToolpathSpec s : toolpathSpecs) {
          // Each move track takes its fingerprint from the first spec with a matching id.
          if (!s.id.equals(moves.specID)) continue;
          List<VectorPath> ps = new ArrayList<>();
          for (UUID pid : s.pathIDs) ps.add(paths2.get(pid));
          moves.vectorsFingerprint = ImportedMoves.fingerprint(ps);
          break;
        }
      }
    }

    // Layers that own imported geometry, in the file's order.
    List<Layer> layers = new ArrayList<>();
    if (framed) {
      Set<String> used = new HashSet<>();
      for (VectorPath p : paths) {
        String key = layerOf.get(p.id);
        if (key != null) used.add(key);
      }
      Map<String, UUID> layerID = new HashMap<>();
      for (String[] named : parseLayerOrder(geometry)) {
        // Only layers that own at least one imported path get a Layer. A key repeated later in the
        // file is ignored.
        if (used.contains(named[0]) && !layerID.containsKey(named[0])) {
          // Layer colours cycle through the palette by the layer's index in file order.
          Layer layer = new Layer(named[1], Layer.palette.get(layers.size() % Layer.palette.size()));
          layers.add(layer);
          layerID.put(named[0], layer.id);
        }
      }
      for (VectorPath p : paths) {
        String key = layerOf.get(p.id);
        p.layerID = key == null ? null : layerID.get(key);
      }
    }
    return new ImportedVectors(paths, warnings, suggested, toolpathSpecs, models,
        file.stream("Preview3D_PNG"), importedMoves, layers);
  }

  /** A length in mm, written in the given units. */
  static String length(double mm, Units units) {
    // Inches are shown to 2 decimals and mm to 1; for example, 50.8 mm shows as "2.00 in".
    return units == Units.inches
        ? CFormat.fixed(mm / 25.4, 2) + " in"
        : CFormat.fixed(mm, 1) + " mm";
  }

  /** A length in mm, written in inches or mm. */
  static String mm(double mm, boolean inches) {
    // Inches are shown to 3 decimals here.
    return inches ? CFormat.fixed(mm / 25.4, 3) + " in" : CFormat.fixed(mm, 1) + " mm";
  }

  // MARK: - Groups

  private record Hit(int pos, String id) {}

  private record Expanded(List<String> members, int next) {}

  /** Maps each group's key to the contour keys it contains, nested groups flattened. */
  static Map<String, List<String>> groupMembers(byte[] d, Set<String> contours) {
    if (!VectricBytes.contains(d, VectricBytes.ascii("vcCadObjectGroup"))) return new HashMap<>();
    List<Hit> hits = new ArrayList<>();
    byte[] ten = VectricBytes.bytes(10, 0, 0, 0);
    int p = 0;
    int q;
    while ((q = VectricBytes.indexOf(d, ten, p, d.length)) >= 0) {
      p = q + 1;
      // Each candidate must have the full 44-byte payload in range before bytes 36 to 44 are
      // checked.
      if (q + 44 > d.length) break;
      boolean zeros = true;
      for (int k = 36; k < 44; k++) {
        if (d[q + k] != 0) { zeros = false; break; }
      }
      if (zeros) hits.add(new Hit(q, VectricBytes.key(d, q + 4, q + 20)));
    }
    Map<String, List<String>> out = new HashMap<>();
    for (int i = 0; i < hits.size(); i++) {
      Hit h = hits.get(i);
      // Contours are members, not groups. A group already filled by a nested expansion is not
      // expanded again at the top level.
      if (contours.contains(h.id()) || out.containsKey(h.id())) continue;
      Expanded e = expand(d, hits, contours, out, i, 0);
      if (e != null && !e.members().isEmpty()) out.put(h.id(), e.members());
    }
    return out;
  }

  /**
   * The members following hit {@code i}: a u32 1 and a u32 member count sit just ahead of the
   * first member. Nested groups recurse, up to 32 levels.
   */
  private static Expanded expand(byte[] d, List<Hit> hits, Set<String> contours,
      Map<String, List<String>> out, int i, int depth) {
    if (depth >= 32 || i + 1 >= hits.size()) return null;
    int first = hits.get(i + 1).pos();
    // The member count is the u32 six bytes before the first member's payload. The u32 ten bytes
    // before it must equal 1.
    int count = (int) VectricBytes.u32(d, first - 6);
    if (first < 10 || VectricBytes.u32(d, first - 10) != 1 || count < 1 || count > 100_000) return null;
    List<String> members = new ArrayList<>();
    int j = i + 1;
    for (int k = 0; k < count; k++) {
      // Running out of hits before count members is treated as a malformed group, and the result
      // is null.
      if (j >= hits.size()) return null;
      String id = hits.get(j).id();
      if (contours.contains(id)) {
        members.add(id);
        j++;
      } else {
        // A member that isn't a known contour is tried as a nested group. Its flattened members
        // are stored under its own key as well.
        Expanded sub = expand(d, hits, contours, out, j, depth + 1);
        if (sub != null) {
          out.put(id, sub.members());
          members.addAll(sub.members());
          j = sub.next();
        } else {
          // A member that is neither a contour nor an expandable group is skipped by one hit.
          j++;
        }
      }
    }
    return new Expanded(members, j);
  }

  static UUID uuid(String key) {
    // Only 32-character keys form a UUID. The key's 16 bytes are read as two big-endian longs, the
    // ByteBuffer default order.
    if (key.length() != 32) return null;
    ByteBuffer b = ByteBuffer.wrap(VectricBytes.unkey(key));
    return new UUID(b.getLong(), b.getLong());
  }

  // MARK: - Material size

  static final class MaterialSize {
    boolean inches, zZeroAtTop;
    double minX, minY, minZ, maxX, maxY, maxZ;

    /** Units at byte 4 (0 = inches), z-zero at byte 5, then six f64 mins and maxes. */
    static MaterialSize parse(byte[] d) {
      // The 6-byte prefix plus six f64 values needs 54 bytes.
      if (d.length < 54) return null;
      double[] v = new double[6];
      for (int i = 0; i < 6; i++) {
        v[i] = VectricBytes.f64(d, 6 + i * 8);
        // Any coordinate of magnitude 1e6 or more makes the whole material size unreadable.
        if (!Double.isFinite(v[i]) || !(Math.abs(v[i]) < 1e6)) return null;
      }
      MaterialSize m = new MaterialSize();
      m.inches = d[4] == 0;
      m.zZeroAtTop = d[5] != 0;
      m.minX = v[0];
      m.minY = v[1];
      m.minZ = v[2];
      m.maxX = v[3];
      m.maxY = v[4];
      m.maxZ = v[5];
      return m;
    }
  }

  // MARK: - Layers

  static Map<String, String> parseLayers(byte[] d) {
    Map<String, String> out = new HashMap<>();
    for (String[] kv : parseLayerOrder(d)) out.put(kv[0], kv[1]);
    return out;
  }

  /** {@code [key, name]} pairs: u32 4, a 16-byte key, then an MFC string starting FF FE FF. */
  static List<String[]> parseLayerOrder(byte[] d) {
    List<String[]> out = new ArrayList<>();
    byte[] marker = VectricBytes.bytes(4, 0, 0, 0);
    int p = 0;
    int r;
    while ((r = VectricBytes.indexOf(d, marker, p, d.length)) >= 0) {
      p = r + 1;
      int s = r + 4;
      // The four bytes after the key must exist before the FF FE FF string prefix is checked.
      if (s + 16 + 4 <= d.length && VectricBytes.u8(d, s + 16) == 0xFF
          && VectricBytes.u8(d, s + 17) == 0xFE && VectricBytes.u8(d, s + 18) == 0xFF) {
        VectricBytes.Str str = VectricBytes.mfcString(d, s + 16);
        // Layers with an empty name are left out.
        if (str != null && !str.value().isEmpty()) {
          out.add(new String[]{VectricBytes.key(d, s, s + 16), str.value()});
        }
      }
    }
    return out;
  }

  static boolean containsClass(String name, byte[] d) {
    return VectricBytes.contains(d, VectricBytes.ascii(name));
  }

  // MARK: - Contour objects

  static final class ContourObject {
    String layer, uuid;
    List<Span> spans;
    ContourObject(String layer, List<Span> spans, String uuid) {
      this.layer = layer;
      this.spans = spans;
      this.uuid = uuid;
    }
  }

  sealed interface Span permits Line, ArcSpan, Bezier {
    Vec2 start();
    Vec2 end();
  }
  record Line(Vec2 start, Vec2 end) implements Span {}
  record ArcSpan(Vec2 start, Vec2 end, double bulge) implements Span {}
  record Bezier(Vec2 start, Vec2 c1, Vec2 c2, Vec2 end) implements Span {}

  /** Whether a 44-byte object payload starts at p: u32 10, with zeros at bytes 36..44. */
  private static boolean looksLikePayload(byte[] d, int p) {
    if (p < 0 || p + 44 > d.length || VectricBytes.u32(d, p) != 10) return false;
    for (int k = 36; k < 44; k++) if (d[p + k] != 0) return false;
    return true;
  }

  /**
   * The first payload follows the {@code vcCadContour} class marker; the rest are the payloads
   * preceded by the most common high-bit 2-byte record tag (the smallest tag on a tie).
   * Payload: object UUID at [4..20), layer key at [20..36).
   */
  static List<ContourObject> findContourObjects(byte[] d) {
    List<Integer> starts = new ArrayList<>();
    byte[] lead = VectricBytes.bytes(12, 0), tagc = VectricBytes.ascii("vcCadContour");
    int intro = VectricBytes.indexOf(d, VectricBytes.concat(lead, tagc));
    if (intro < 0) return new ArrayList<>();
    starts.add(intro + lead.length + tagc.length);
    if (!looksLikePayload(d, starts.get(0))) return new ArrayList<>();

    Map<Integer, Integer> tally = new HashMap<>();
    int p = starts.get(0) + 44;
    byte[] id = VectricBytes.bytes(10, 0, 0, 0);
    int q;
    while ((q = VectricBytes.indexOf(d, id, p, d.length)) >= 0) {
      p = q + 1;
      if (q < 2 || !looksLikePayload(d, q)) continue;
      // The two bytes just ahead of a payload are read as a little-endian record tag. Only tags
      // with the high bit set, other than FFFF, are counted.
      int tag = (d[q - 2] & 0xFF) | ((d[q - 1] & 0xFF) << 8);
      if ((tag & 0x8000) != 0 && tag != 0xFFFF) tally.merge(tag, 1, Integer::sum);
    }
    // The most frequent tag wins, and a tie goes to the smaller tag, so the choice doesn't depend
    // on HashMap iteration order.
    Integer best = null;
    for (Map.Entry<Integer, Integer> e : tally.entrySet()) {
      if (best == null || e.getValue() > tally.get(best)
          || (e.getValue().equals(tally.get(best)) && e.getKey() < best)) best = e.getKey();
    }
    if (best != null) {
      byte[] needle = VectricBytes.concat(VectricBytes.bytes(best & 0xFF, best >> 8), id);
      int s = starts.get(0);
      while ((q = VectricBytes.indexOf(d, needle, s, d.length)) >= 0) {
        s = q + 1;
        if (looksLikePayload(d, q + 2)) starts.add(q + 2);
      }
    }
    // The first payload and the tagged ones are merged in file order. Each object's span search is
    // then bounded by the start of the next payload.
    Collections.sort(starts);

    List<ContourObject> out = new ArrayList<>();
    for (int i = 0; i < starts.size(); i++) {
      int start = starts.get(i);
      // The last object may search for its contour header up to the end of the stream.
      int limit = i + 1 < starts.size() ? starts.get(i + 1) : d.length;
      String layer = VectricBytes.key(d, start + 20, start + 36);
      String uuid = VectricBytes.key(d, start + 4, start + 20);
      ContourHeader hit = findContourHeader(d, start + 44, limit);
      // Objects without a contour header in their range, or with spans that fail to parse, are
      // silently dropped.
      if (hit == null) continue;
      List<Span> spans = parseSpans(d, hit.spansStart, hit.count);
      if (spans != null) out.add(new ContourObject(layer, spans, uuid));
    }
    return out;
  }

  // MARK: - Contours (offset fallback)

  /** Every span-parseable header in the stream, continuity-checked inside parseSpans. */
  static List<List<Span>> scanBareContours(byte[] d) {
    List<List<Span>> out = new ArrayList<>();
    int from = 0;
    ContourHeader hit;
    while ((hit = findContourHeader(d, from, d.length)) != null) {
      from = hit.headerStart + 1;
      List<Span> spans = parseSpans(d, hit.spansStart, hit.count);
      // After a successful parse the search resumes at the span data, so the same header isn't
      // matched again. After a failure it moves just one byte past the header.
      if (spans != null) { out.add(spans); from = hit.spansStart; }
    }
    return out;
  }

  record ContourHeader(int headerStart, int spansStart, int count) {}

  /**
   * The next contour header in [from, to): u32 7, u32 marker (0 or 0xFFFFFFFF), f64 tolerance,
   * ten zero bytes, u32 span count.
   */
  static ContourHeader findContourHeader(byte[] d, int from, int to) {
    byte[] anchor = VectricBytes.bytes(7, 0, 0, 0);
    for (int p = from; p < to; ) {
      int q = VectricBytes.indexOf(d, anchor, p, Math.min(to, d.length));
      if (q < 0) return null;
      p = q + 1;
      int at = q + 4;
      // The header after the u32 7 is 26 bytes: marker 4, tolerance 8, zeros 10, count 4.
      if (at + 26 > d.length) return null;
      long minor = VectricBytes.u32(d, at);
      if (minor != 0xFFFF_FFFFL && minor != 0) continue;
      double epsilon = VectricBytes.f64(d, at + 4);
      // The tolerance must lie strictly between 1e-9 and 0.1. The negated test also rejects NaN.
      if (!(epsilon > 1e-9 && epsilon < 0.1)) continue;
      boolean zero = true;
      for (int i = 12; i < 22; i++) {
        if (d[at + i] != 0) { zero = false; break; }
      }
      if (!zero) continue;
      long count = VectricBytes.u32(d, at + 22);
      if (count < 1 || count > 500_000) continue;
      return new ContourHeader(q, at + 26, (int) count);
    }
    return null;
  }

  // MARK: - Span parsing

  /** A point of two f64, or null when it is not finite or out of range. */
  private static Vec2 pt(byte[] d, int o) {
    double x = VectricBytes.f64(d, o), y = VectricBytes.f64(d, o + 8);
    if (Double.isFinite(x) && Double.isFinite(y) && Math.abs(x) < 100_000 && Math.abs(y) < 100_000) {
      return new Vec2(x, y);
    }
    return null;
  }

  /**
   * Each span: u8 type, u32 2, u32 subtype, start at +0 and end at +24 of a 52-byte block,
   * then a bulge (arc) or two control points (bezier). Null when any span doesn't parse.
   */
  static List<Span> parseSpans(byte[] d, int from, int count) {
    int p = from;
    List<Span> spans = new ArrayList<>(Math.min(count, 4096));
    for (int i = 0; i < count; i++) {
      // Each span needs its 9-byte prefix plus the point data: 9 + 48 + 4 bytes is checked before
      // any read.
      if (p + 9 + 48 + 4 > d.length) return null;
      int type = VectricBytes.u8(d, p);
      long c1 = VectricBytes.u32(d, p + 1);
      long subtype = VectricBytes.u32(d, p + 5);
      p += 9;
      if (c1 != 2) return null;
      Vec2 a = pt(d, p), b = pt(d, p + 24);
      if (a == null || b == null) return null;
      // The start and end points sit at +0 and +24 inside a 52-byte block. The arc bulge or the
      // bezier control points follow that block.
      p += 52;
      switch (type) {
        case 0 -> {    // line
          if (subtype != 1) return null;
          spans.add(new Line(a, b));
        }
        case 1 -> {    // arc
          if (subtype != 0 || p + 8 > d.length) return null;
          double bulge = VectricBytes.f64(d, p);
          if (!Double.isFinite(bulge) || Math.abs(bulge) >= 10_000) return null;
          p += 8;
          spans.add(new ArcSpan(a, b, bulge));
        }
        case 2 -> {    // cubic bezier
          if (subtype != 6 || p + 32 > d.length) return null;
          Vec2 cp1 = pt(d, p), cp2 = pt(d, p + 16);
          if (cp1 == null || cp2 == null) return null;
          p += 32;
          spans.add(new Bezier(a, cp1, cp2, b));
        }
        default -> { return null; }
      }
    }
    // Consecutive spans must chain.
    for (int i = 1; i < Math.max(1, spans.size()); i++) {
      if (spans.get(i).start().distance(spans.get(i - 1).end()) > 1e-6) return null;
    }
    return spans;
  }

  // MARK: - Polyline assembly

  /**
   * The spans as a path in mm, rebased onto the material origin; null when fewer than two
   * points remain.
   */
  static VectorPath polyline(List<Span> spans, double toMM, double dx, double dy) {
    if (spans.isEmpty()) return null;
    // Coordinates are rebased in file units and then scaled. For example, x = 3 in with minX = 1
    // in gives (3 − 1)·25.4 = 50.8 mm.
    UnaryOperator<Vec2> t = p -> new Vec2((p.x() - dx) * toMM, (p.y() - dy) * toMM);
    List<PathSegment> segs = new ArrayList<>(spans.size());
    for (Span span : spans) {
      if (span instanceof Line l) {
        segs.add(PathSegment.line(t.apply(l.end())));
      } else if (span instanceof Bezier be) {
        segs.add(PathSegment.cubic(t.apply(be.c1()), t.apply(be.c2()), t.apply(be.end())));
      } else {
        ArcSpan a = (ArcSpan) span;
        segs.add(PathSegment.arc(t.apply(a.end()), a.bulge()));
      }
    }
    PathCurve curve = new PathCurve(t.apply(spans.get(0).start()), segs);
    // Closed when the end meets the start and there are enough segments to enclose an area.
    boolean closed = curve.end().distance(curve.start) < 1e-4
        && (curve.segments.size() >= 3 || curve.hasCurves() && curve.segments.size() >= 2);
    if (closed) {
      int last = curve.segments.size() - 1;
      Vec2 end = curve.end(), start = curve.start;
      // Snap the last point onto the start so the ring closes exactly.
      curve.segments.set(last, curve.segments.get(last).mapped(q -> q.equals(end) ? start : q));
    }
    // Curves stay curves; pure polylines become knots.
    VectorPath path = curve.hasCurves()
        ? new VectorPath(curve, closed)
        : new VectorPath(curve.knots(closed), closed);
    path = path.cleaned();
    // A path that cleaning reduces below two points is dropped, and its spans yield nothing.
    return path.points().size() >= 2 ? path : null;
  }

  /**
   * The circular arc as a point sequence; the endpoint is b exactly so consecutive spans chain.
   * An arc spanning more than half a circle needs no special casing: the centre lands on the far side of the chord.
   */
  static List<Vec2> arcPolyline(Vec2 a, Vec2 b, double bulge) {
    double chord = a.distance(b);
    // The bulge is the tangent of a quarter of the included angle; the geometry falls out.
    double includedAngle = 4.0 * DetMath.atan(bulge);
    // A zero-length chord or a near-zero angle can't define a centre, because 1/bulge would blow
    // up. The span then becomes the single end point.
    if (!(chord > 1e-9 && Math.abs(includedAngle) > 1e-9)) {
      return new ArrayList<>(List.of(b));
    }
    Vec2 mid = a.lerp(b, 0.5);
    Vec2 direction = b.minus(a).div(chord);
    Vec2 leftNormal = new Vec2(-direction.y(), direction.x());
    // d = (chord/2)·((1 − b²)/2b) is the centre's signed offset from the chord's midpoint.
    double offset = (chord / 4.0) * ((1.0 / bulge) - bulge);
    Vec2 center = mid.plus(leftNormal.times(offset));
    double r = center.distance(a);
    double startAngle = DetMath.atan2(a.y() - center.y(), a.x() - center.x());
    List<Vec2> pts = Geometry.arcPoints(center, r, startAngle, includedAngle);
    // Overwriting the last sampled point with b removes rounding drift, so the next span starts
    // exactly where this one ends.
    if (!pts.isEmpty()) pts.set(pts.size() - 1, b);
    return pts;
  }
}
