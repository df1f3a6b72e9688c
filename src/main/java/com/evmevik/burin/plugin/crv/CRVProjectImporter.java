package com.evmevik.burin.plugin.crv;

import static com.evmevik.burin.plugin.crv.CRVBytes.ascii;
import static com.evmevik.burin.plugin.crv.CRVBytes.bytes;
import static com.evmevik.burin.plugin.crv.CRVBytes.concat;
import static com.evmevik.burin.plugin.crv.CRVBytes.contains;
import static com.evmevik.burin.plugin.crv.CRVBytes.f64;
import static com.evmevik.burin.plugin.crv.CRVBytes.indexOf;
import static com.evmevik.burin.plugin.crv.CRVBytes.key;
import static com.evmevik.burin.plugin.crv.CRVBytes.mfcString;
import static com.evmevik.burin.plugin.crv.CRVBytes.u32;
import static com.evmevik.burin.plugin.crv.CRVBytes.u8;
import static com.evmevik.burin.plugin.crv.CRVBytes.unkey;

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
import com.evmevik.burin.core.extensions.ImportNote;
import com.evmevik.burin.core.extensions.ImportedVectors;
import com.evmevik.burin.core.extensions.VectorImporter;
import com.evmevik.burin.core.relief.PlacedModel;
import com.evmevik.burin.core.toolpaths.ImportedMoves;
import com.evmevik.burin.plugin.crv.CRVBytes.Str;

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
 * Reads a CRV project: the {@code 2dDataV2} vector data inside the compound
 * file, its layers, the project's {@code MaterialSize} (turned into a
 * suggested Job Setup), the 3D models, and - when present - the project's
 * own toolpaths with their stored moves.
 * Read-only: this importer has no exporter.
 */
public final class CRVProjectImporter implements VectorImporter {

  @Override public String id() { return "com.burin.crv.project"; }
  @Override public String name() { return "CRV project"; }
  @Override public List<String> fileExtensions() {
    return List.of("crv", "crv3d");
  }

  @Override
  public ImportedVectors importVectors(byte[] data, String filename) {
    return importVectorsIn(data, filename);
  }

  @Override
  public ImportedVectors importVectors(byte[] data, String filename, Units units) {
    // Ignored on purpose: a .crv declares its own units in MaterialSize,
    // and that is what is used.
    return importVectorsIn(data, filename);
  }

  private ImportedVectors importVectorsIn(byte[] data, String filename) {
    CompoundFile file = new CompoundFile(data);
    byte[] vec = file.stream("2dDataV2");
    if (vec == null) {
      throw new ImportException("Burin.CRV", 2,
          "No 2D vector data was found in this project. Makivo can read CRV projects "
          + "saved in the version 11 format or later.");
    }
    List<ImportNote> notes = new ArrayList<>();

    // MaterialSize: the stock bounds, and whether the units are inches or
    // millimetres.
    byte[] ms = file.stream("MaterialSize");
    MaterialSize material = ms == null ? null : MaterialSize.parse(ms);
    if (material == null) {
      notes.add(ImportNote.check("The material size couldn't be "
          + "read, so inches were assumed. Check Job Setup."));
    }
    // With no MaterialSize, the project is read as inches.
    boolean inches = material == null || material.inches;
    // Project coordinates are scaled to millimetres: 2 inches becomes 50.8.
    double scale = inches ? 25.4 : 1;
    double originX = material != null ? material.minX : 0;
    double originY = material != null ? material.minY : 0;

    // Layers (key -> name), and the contour objects, falling back to a bare
    // contour scan for any layout we don't know.
    Map<String, String> layers = parseLayers(vec);
    Set<String> previewLayers = new HashSet<>();
    for (Map.Entry<String, String> e : layers.entrySet()) {
      if (e.getValue().equals("Toolpath Previews")) previewLayers.add(e.getKey());
    }
    List<ContourObject> objects = findContourObjects(vec);
    boolean attributed = true;               // records were found
    if (objects.isEmpty()) {
      attributed = false;
      for (List<Span> spans : scanBareContours(vec)) {
        objects.add(new ContourObject("", spans, ""));
      }
    }

    List<VectorPath> paths = new ArrayList<>();
    // Project object keys, which the toolpath stream refers to, mapped onto
    // the imported path ids.
    Map<String, UUID> pathIDs = new HashMap<>();
    // Path id -> project layer key. Named layers become real Makivo layers
    // below.
    Map<UUID, String> layerKeyOf = new HashMap<>();
    int skippedPreview = 0;
    for (ContourObject obj : objects) {
      // Preview layers are skipped only when records were found. Bare contours carry no layer, so
      // previews can't be told apart from other contours.
      if (attributed && previewLayers.contains(obj.layer)) {
        skippedPreview++;
        continue;                     // the job's own toolpath preview
      }
      VectorPath path = polyline(obj.spans, scale, originX, originY);
      if (path == null) continue;
      UUID id = uuid(obj.uuid);
      if (id != null) {
        path.id = id;
        pathIDs.put(obj.uuid, id);
      }
      // The map is keyed by the path's final id. When the object key isn't a valid UUID, this is
      // the fresh id the path already had.
      if (attributed) layerKeyOf.put(path.id, obj.layer);
      paths.add(path);
    }

    // Text blocks aren't imported; say so.
    if (containsClass("txtBlock", vec)) {
      notes.add(ImportNote.notImported("Text",
          "convert it to curves in the program that made the file, then save and import again"));
    }
    if (!attributed) {
      notes.add(ImportNote.check("The file's layout is unfamiliar, so "
          + "layers were lost and toolpath previews may be included."));
    } else if (containsClass("vcCadToolpathPreview", vec) && skippedPreview == 0
        && (previewLayers.isEmpty())) {
      notes.add(ImportNote.check("Toolpath previews may be included. Delete any offset outlines you didn't draw."));
    }
    List<PlacedModel> models = new ArrayList<>();
    byte[] objectData = file.stream("ObjectData");
    if (objectData != null) {
      try {
        List<CRVModelReader.Component> comps =
            CRVModelReader.components(objectData, scale);
        for (CRVModelReader.Component c : comps) {
          Vec2 size = new Vec2(c.width(), c.height());
          // Component bounds are already scaled, so only the origin is scaled here before it is
          // taken off.
          double x0 = c.minX() - originX * scale;
          double y0 = c.minY() - originY * scale;
          VectorPath frame = new VectorPath(List.of(
              new Vec2(x0, y0),
              new Vec2(x0 + size.x(), y0),
              new Vec2(x0 + size.x(), y0 + size.y()),
              new Vec2(x0, y0 + size.y())), true);
          byte[] png = c.map().pngData();
          // The frame is added only when there is a picture, so every model's frameID names a path
          // that exists.
          if (png == null) continue;     // flat component: nothing to show
          paths.add(frame);
          models.add(new PlacedModel(frame.id, png, c.depth(), c.name()));
        }
        if (comps.size() > 1) {
          notes.add(ImportNote.check(comps.size() + " 3D components came in as separate models. "
              + "Makivo doesn't combine them, so check where they overlap."));
        }
      } catch (LZMADecoder.DecodeError error) {
        notes.add(ImportNote.notImported("3D model",
            "couldn't be read (" + error.getMessage() + ")"));
      }
    }

    if (paths.isEmpty()) {
      notes.add(ImportNote.note("No vectors were found in " + filename + "."));
    }
    // A usable MaterialSize (positive width and height) becomes the
    // suggested Job Setup; the thickness is at least 0.1.
    ImportedVectors.SuggestedJob job = null;
    if (material != null && material.maxX > material.minX
        && material.maxY > material.minY) {
      // A stock thickness of zero or less is raised to 0.1.
      double thickness = Math.max(0.1, (material.maxZ - material.minZ)
          * scale);
      job = new ImportedVectors.SuggestedJob(
          inches ? Units.inches : Units.millimeters,
          (material.maxX - material.minX) * scale,
          (material.maxY - material.minY) * scale,
          thickness);
    }
    // The material name from ObjectData, mapped onto a wood species when it
    // is one of Makivo's - see CRVMaterial.
    String materialName = objectData != null
        ? CRVMaterial.name(objectData) : null;
    if (materialName != null) {
      WoodSpecies species = CRVMaterial.species(materialName);
      if (species != null) {
        if (job != null) job = job.withSpecies(species);
      } else {
        notes.add(ImportNote.check("The material \u201C"
            + materialName + "\u201D isn't one of Makivo's woods. Choose the "
            + "wood in Job Setup."));
      }
    }
    // The project's own toolpaths become ToolpathSpecs and imported moves;
    // a project without a ToolpathData stream imports vectors only.
    List<ToolpathSpec> toolpaths = new ArrayList<>();
    List<ImportedMoves> importedMoves = new ArrayList<>();
    byte[] tp = file.stream("ToolpathData");
    if (tp != null) {
      // Group membership by project key, and the model frame ids in read
      // order.
      Map<String, List<String>> groups = groupMembers(vec, pathIDs.keySet());
      List<UUID> frames = new ArrayList<>();
      for (PlacedModel m : models) frames.add(m.frameID);
      // How the project's coordinates were placed: scale, origin and the
      // material top.
      CRVMoveReader.Placement placement = new CRVMoveReader.Placement(scale,
          originX, originY, material != null ? material.maxZ : 0);
      CRVToolpathReader.Result r = CRVToolpathReader.read(tp, pathIDs,
          groups, scale, inches, frames, placement);
      toolpaths = r.specs;
      importedMoves = r.importedMoves;
      notes.addAll(r.notes);
      // Imprint the fingerprint of each toolpath's vectors on its move
      // record, so the moves stay tied to the vectors they were cut from.
      Map<UUID, VectorPath> byID = new HashMap<>();
      // putIfAbsent keeps the first path for an id when ids repeat.
      for (VectorPath p : paths) byID.putIfAbsent(p.id, p);
      for (ImportedMoves m : importedMoves) {
        for (ToolpathSpec spec : toolpaths) {
          if (!spec.id.equals(m.specID)) continue;
          List<VectorPath> vs = new ArrayList<>();
          // A spec path id with no imported path adds null to the list that is fingerprinted.
          for (UUID id : spec.pathIDs) vs.add(byID.get(id));
          m.vectorsFingerprint = ImportedMoves.fingerprint(vs);
          break;
        }
      }
    }

    // Layers: the project's named layers that hold at least one imported
    // path become real layers, in the project's order, with palette colours
    // assigned in that order.
    List<Layer> outLayers = new ArrayList<>();
    if (attributed) {
      Set<String> used = new HashSet<>();
      for (VectorPath p : paths) {
        String key = layerKeyOf.get(p.id);
        if (key != null) used.add(key);
      }
      // Walk the layers in document order and emit the named ones that
      // carry paths.
      Map<String, UUID> ids = new HashMap<>(); // CRV layer key -> new Makivo layer
      for (String[] kv : parseLayerOrder(vec)) {
        // A layer key that shows up twice yields only its first name. Layers that hold no imported
        // path get no Makivo layer.
        if (!used.contains(kv[0]) || ids.containsKey(kv[0])) continue;
        Layer l = new Layer(kv[1],
            Layer.palette.get(outLayers.size() % Layer.palette.size()));
        outLayers.add(l);
        ids.put(kv[0], l.id);
      }
      for (VectorPath p : paths) {
        String key = layerKeyOf.get(p.id);
        p.layerID = key == null ? null : ids.get(key);  // null if unnamed
      }
    }

    ImportedVectors out = new ImportedVectors(paths, List.of(), job,
        toolpaths, models, file.stream("Preview3D_PNG"),
        importedMoves, outLayers);
    out.notes.addAll(notes);
    return out;
  }

  // === Formatting ========================================================

  /** A length in the project's own units: inches to 3 places, or mm to 1. */
  static String mm(double v, boolean inches) {
    return inches ? CFormat.fixed(v / 25.4, 3) + " in" : CFormat.fixed(v, 1) + " mm";
  }

  // === Layers and groups =================================================

  /** A positioned object record and its id. */
  private record Hit(int pos, String id) {}
  /** An expanded group declaration and where its members end. */
  private record Expanded(List<String> members, int next) {}

  /**
   * Which project paths belong to each group ({@code vcCadObjectGroup}),
   * keyed by the group's own object id. Nested groups are expanded
   * recursively and recorded as well.
   */
  static Map<String, List<String>> groupMembers(byte[] d, Set<String> contours) {
    if (!contains(d, ascii("vcCadObjectGroup"))) return new HashMap<>();
    List<Hit> hits = new ArrayList<>();
    byte[] ten = bytes(0x0a, 0, 0, 0);
    int p = 0, r;
    while ((r = indexOf(d, ten, p, d.length)) >= 0) {
      p = r + 1;
      // Once a 44-byte record no longer fits, no later match can fit either, so the loop ends.
      if (r + 44 > d.length) break;
      boolean zeros = true;
      for (int k = 36; k < 44; k++) if (d[r + k] != 0) { zeros = false; break; }
      if (zeros) hits.add(new Hit(r, key(d, r + 4, r + 20)));
    }
    Map<String, List<String>> out = new HashMap<>();
    for (int i = 0; i < hits.size(); i++) {
      Hit h = hits.get(i);
      // Contours are never groups. A group already recorded as nested inside an earlier group is
      // not expanded again.
      if (contours.contains(h.id()) || out.containsKey(h.id())) continue;
      Expanded e = expand(d, hits, contours, out, i, 0);
      if (e != null && !e.members().isEmpty()) out.put(h.id(), e.members());
    }
    return out;
  }

  /** Members of the group whose record is {@code hits.get(i)}: a child
   * count (preceded by a {@code 1}) sits just before the next record, and
   * each child is either a contour or a nested group expanded in place.
   * Null when no child list is declared or the nesting is too deep. */
  private static Expanded expand(byte[] d, List<Hit> hits, Set<String> contours,
      Map<String, List<String>> out, int i, int depth) {
    // Depth is capped at 32 so that cyclic or corrupt nesting can't recurse without end.
    if (depth >= 32 || i + 1 >= hits.size()) return null;
    int first = hits.get(i + 1).pos();
    // The child count sits 6 bytes before the first child record, and the dword 10 bytes before it
    // must be 1. That dword is read only after the first < 10 check below.
    int count = (int) u32(d, first - 6);
    if (first < 10 || u32(d, first - 10) != 1
        || count < 1 || count > 100000) return null;
    List<String> members = new ArrayList<>();
    int j = i + 1;
    for (int k = 0; k < count; k++) {
      if (j >= hits.size()) return null;
      String id = hits.get(j).id();
      if (contours.contains(id)) { members.add(id); j++; }
      else {
        // A nested group takes its children's records too, so j moves on to sub.next() instead of
        // j + 1.
        Expanded sub = expand(d, hits, contours, out, j, depth + 1);
        if (sub != null) {
          out.put(id, sub.members()); // the nested group is recorded too
          members.addAll(sub.members());
          j = sub.next();
        } else j++;
      }
    }
    return new Expanded(members, j);
  }

  /** The path id for a 32-character project key, or null. */
  static UUID uuid(String key) {
    // Only 32-character keys (16 bytes, two longs) map to a UUID. Any other key, including the
    // empty one from bare contours, gives null.
    if (key.length() != 32) return null;
    ByteBuffer b = ByteBuffer.wrap(unkey(key));
    return new UUID(b.getLong(), b.getLong());
  }

  /** The {@code MaterialSize} stream: unit and Z-zero flags, then the
   * stock's min and max corners as six doubles. */
  static final class MaterialSize {
    boolean inches;
    boolean zZeroAtTop;
    double minX;
    double minY;
    double minZ;
    double maxX;
    double maxY;
    double maxZ;

    static MaterialSize parse(byte[] d) {
      // The data needs 6 header bytes plus six 8-byte doubles, which is 54 bytes.
      if (d.length < 54) return null;
      double[] v = new double[6];
      for (int i = 0; i < 6; i++) {
        v[i] = f64(d, 6 + i * 8);
        // Written with a negation so that NaN is rejected. Any coordinate of 1e6 or more in size
        // makes the whole record unusable.
        if (!Double.isFinite(v[i]) || !(Math.abs(v[i]) < 1e6)) return null;
      }
      MaterialSize m = new MaterialSize();
      // A zero unit byte means inches; any other value means millimetres.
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

  /** Layer key -> name. */
  static Map<String, String> parseLayers(byte[] d) {
    Map<String, String> out = new HashMap<>();
    for (String[] kv : parseLayerOrder(d)) out.put(kv[0], kv[1]);
    return out;
  }

  /** Named layers as {key, name} pairs in document order: a
   * {@code 04 00 00 00} marker, a 16-byte key, then an MFC string name.
   * Empty names are skipped. */
  static List<String[]> parseLayerOrder(byte[] d) {
    List<String[]> out = new ArrayList<>();
    byte[] marker = bytes(0x04, 0, 0, 0);
    int p = 0, r;
    while ((r = indexOf(d, marker, p, d.length)) >= 0) {
      p = r + 1;
      int s = r + 4;
      // The 16-byte key and at least the FF FE FF lead of the string must fit before they are
      // read. Matching continues one byte later either way.
      if (s + 16 + 4 > d.length) continue;
      if (u8(d, s + 16) != 0xff || u8(d, s + 17) != 0xfe
          || u8(d, s + 18) != 0xff) continue;
      Str str = mfcString(d, s + 16);
      if (str == null || str.value().isEmpty()) continue;
      out.add(new String[]{key(d, s, s + 16), str.value()});
    }
    return out;
  }

  static boolean containsClass(String name, byte[] d) {
    return contains(d, ascii(name));
  }

  // === Contour geometry ==================================================

  /** One contour: the layer its record declares, its raw contour spans,
   * and its object key (which the project's toolpath stream references). */
  static final class ContourObject {
    String layer;
    List<Span> spans;
    String uuid;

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

  /** A record payload: a {@code 0A 00 00 00} dword, in bounds, with the
   * eight bytes at +36 all zero. */
  private static boolean looksLikePayload(byte[] d, int p) {
    if (p < 0 || p + 44 > d.length || u32(d, p) != 10) return false;
    for (int k = 36; k < 44; k++) if (d[p + k] != 0) return false;
    return true;
  }

  /**
   * Every contour record. The first payload follows a
   * {@code [0C 00]vcCadContour} class name; the rest are found by the most
   * common two-byte tag (high bit set) that precedes a payload. Each
   * payload carries the object key at +4 and the layer key at +20.
   */
  static List<ContourObject> findContourObjects(byte[] d) {
    List<Integer> payloadStarts = new ArrayList<>();
    byte[] intro = concat(bytes(0x0c, 0), ascii("vcCadContour"));
    int r0 = indexOf(d, intro);
    if (r0 < 0) return new ArrayList<>();
    payloadStarts.add(r0 + intro.length);
    if (!looksLikePayload(d, payloadStarts.get(0))) return new ArrayList<>();
    // Tally the tags in front of the later payloads.
    Map<Integer, Integer> tally = new HashMap<>();
    // The tag tally only looks past the first payload's 44 bytes. That first payload is found by
    // its class name, not by a tag.
    int p = payloadStarts.get(0) + 44;
    byte[] ten = bytes(0x0a, 0, 0, 0);
    int r;
    while ((r = indexOf(d, ten, p, d.length)) >= 0) {
      p = r + 1;
      if (r < 2 || !looksLikePayload(d, r)) continue;
      int tag = u8(d, r - 2) | (u8(d, r - 1) << 8);
      // Only tags with the high bit set are counted, and 0xffff is left out. The most frequent tag
      // wins, and on a tie the smaller value wins, so the choice is deterministic even though
      // HashMap order is not.
      if ((tag & 0x8000) != 0 && tag != 0xffff) tally.merge(tag, 1, Integer::sum);
    }
    Integer best = null;
    for (Map.Entry<Integer, Integer> e : tally.entrySet()) {
      if (best == null || e.getValue() > tally.get(best)
          || (e.getValue().equals(tally.get(best)) && e.getKey() < best)) best = e.getKey();
    }
    if (best != null) {
      int tag = best;
      // The tag is stored little-endian. For example, tag 0x8003 becomes 03 80 followed by the 0A
      // 00 00 00 dword.
      byte[] tagBytes = concat(bytes(tag & 0xff, tag >> 8), ten);
      int s = payloadStarts.get(0);
      // The search starts at the first payload, so that payload can be matched a second time only
      // if a tag sits right before it. Matches behind a tag all land at r + 2, which lies past s.
      while ((r = indexOf(d, tagBytes, s, d.length)) >= 0) {
        s = r + 1;
        int q = r + 2;
        if (looksLikePayload(d, q)) payloadStarts.add(q);
      }
    }
    // Payloads in file order.
    Collections.sort(payloadStarts);

    List<ContourObject> out = new ArrayList<>();
    for (int i = 0; i < payloadStarts.size(); i++) {
      int start = payloadStarts.get(i);
      int limit = i + 1 < payloadStarts.size() ? payloadStarts.get(i + 1) : d.length;
      // Layer key at +20, object key at +4, then the contour header.
      String layer = key(d, start + 20, start + 36);
      String uuid = key(d, start + 4, start + 20);
      // The header is searched only between this payload's 44 bytes and the next payload, so one
      // record never takes another's contour.
      ContourHeader h = findContourHeader(d, start + 44, limit);
      if (h != null) {
        List<Span> spans = parseSpans(d, h.spansStart(), h.count());
        if (spans != null) out.add(new ContourObject(layer, spans, uuid));
      }
    }
    return out;
  }

  /** Contours without layer attribution, found by contour-header signature. */
  static List<List<Span>> scanBareContours(byte[] d) {
    List<List<Span>> out = new ArrayList<>();
    int p = 0;
    ContourHeader h;
    while ((h = findContourHeader(d, p, d.length)) != null) {
      // Moves one byte past the header so the search goes on even when the spans fail to parse. On
      // success it jumps to the first span, so the same header is never matched again.
      p = h.headerStart() + 1;
      List<Span> spans = parseSpans(d, h.spansStart(), h.count());
      if (spans != null) { out.add(spans); p = h.spansStart(); }
    }
    return out;
  }

  /** headerStart: offset of the {@code 07 00 00 00} marker; spansStart:
   * offset of the first span record. */
  record ContourHeader(int headerStart, int spansStart, int count) {}

  /**
   * A contour header: a {@code 07 00 00 00} marker, then a dword that is
   * all ones or below 100000, a sane tolerance, ten zero bytes and a
   * plausible span count.
   */
  static ContourHeader findContourHeader(byte[] d, int from, int to) {
    byte[] seven = bytes(0x07, 0, 0, 0);
    int p = from;
    while (p < to) {
      int j = indexOf(d, seven, p, Math.min(to, d.length));
      if (j < 0) break;
      p = j + 1;
      int q = j + 4;
      // Once the 26 header bytes after the marker run past the data, no later marker can fit
      // either, so the search stops here rather than continuing.
      if (q + 26 > d.length) return null;
      long marker = u32(d, q);
      // The dword after the marker must be all ones or below 100000. Anything else means this 07
      // 00 00 00 is not a header.
      if (marker != 0xFFFFFFFFL && marker >= 100000) continue;
      double tol = f64(d, q + 4);
      // Written so that NaN fails as well. The tolerance must lie strictly between 1e-9 and 0.1.
      if (!(tol > 1e-9 && tol < 0.1)) continue;
      boolean zeros = true;
      for (int k = 12; k < 22; k++) if (d[q + k] != 0) { zeros = false; break; }
      if (!zeros) continue;
      long n = u32(d, q + 22);
      if (n < 1 || n > 500000) continue;
      return new ContourHeader(j, q + 26, (int) n);
    }
    return null;
  }

  /** A finite 2D point: [f64 x][f64 y] with a gross plausibility bound. */
  private static Vec2 pt(byte[] d, int o) {
    double x = f64(d, o), y = f64(d, o + 8);
    if (!Double.isFinite(x) || !Double.isFinite(y)
        || Math.abs(x) >= 100000 || Math.abs(y) >= 100000) return null;
    return new Vec2(x, y);
  }

  /** The spans of one contour: each is [u8 type][u32 a][u32 b], start and
   * end points, then type-specific data. Null on any unexpected field, or
   * when the spans don't join end to end. */
  static List<Span> parseSpans(byte[] d, int start, int count) {
    int p = start;
    // The count comes from the file and can be as high as 500000, so the initial capacity is
    // capped to keep a bad count from allocating up front.
    List<Span> spans = new ArrayList<>(Math.min(count, 4096));
    for (int k = 0; k < count; k++) {
      // Each span needs at least the 9-byte header, the two 24-byte points and the shortest 4-byte
      // tail, so the bound is checked before any field is read.
      if (p + 9 + 48 + 4 > d.length) return null;
      int type = u8(d, p);
      long a = u32(d, p + 1), b = u32(d, p + 5);
      p += 9;
      if (a != 2 && a != 3) return null;
      // Start and end take 24 bytes each; only x and y are read.
      Vec2 p0 = pt(d, p), p1 = pt(d, p + 24);
      if (p0 == null || p1 == null) return null;
      // The point fields are 24 bytes each, but only x and y (16 bytes) are read. After them come
      // 12 trailing bytes when a is 3 and 4 when a is 2, and the type-specific data starts after
      // that.
      p += 48 + (a == 3 ? 12 : 4);   // then 12 or 4 more bytes, by `a`
      switch (type) {
        case 0 -> {  // line
          if (b != 1) return null;
          spans.add(new Line(p0, p1));
        }
        case 1 -> {  // arc: bulge f64
          if (b != 0 || p + 8 > d.length) return null;
          double bulge = f64(d, p);
          if (!Double.isFinite(bulge) || Math.abs(bulge) >= 1e4) return null;
          p += 8;
          spans.add(new ArcSpan(p0, p1, bulge));
        }
        case 2 -> {  // bezier
          if (b != 6 || p + 32 > d.length) return null;
          Vec2 c1 = pt(d, p), c2 = pt(d, p + 16);
          if (c1 == null || c2 == null) return null;
          p += 32;
          spans.add(new Bezier(p0, c1, c2, p1));
        }
        default -> { return null; }
      }
    }
    // Real chains are joined end to end - a pairing mistake anywhere scrambles it.
    for (int i = 1; i < Math.max(1, spans.size()); i++) {
      if (spans.get(i).start().distance(spans.get(i - 1).end()) > 1e-6) return null;
    }
    return spans;
  }

  // === Geometry ==========================================================

  static VectorPath polyline(List<Span> spans, double scale, double originX,
      double originY) {
    if (spans.isEmpty()) return null;
    UnaryOperator<Vec2> map = p -> new Vec2(
        (p.x() - originX) * scale, (p.y() - originY) * scale);
    List<PathSegment> segments = new ArrayList<>(spans.size());
    for (Span s : spans) {
      if (s instanceof Line l) {
        segments.add(PathSegment.line(map.apply(l.end())));
      } else if (s instanceof Bezier z) {
        segments.add(PathSegment.cubic(map.apply(z.c1()), map.apply(z.c2()), map.apply(z.end())));
      } else {
        ArcSpan a = (ArcSpan) s;
        segments.add(PathSegment.arc(map.apply(a.end()), a.bulge()));
      }
    }
    PathCurve curve = new PathCurve(map.apply(spans.get(0).start()), segments);
    // To count as closed, a path must end within 1e-4 of its start and have at least three
    // segments, or two if one of them is curved. Two straight segments that return to the start
    // stay open.
    boolean closed = curve.end().distance(curve.start) < 1e-4
        && (curve.segments.size() >= 3
            || (curve.hasCurves() && curve.segments.size() >= 2));
    if (closed) {
      int last = curve.segments.size() - 1;
      Vec2 end = curve.end(), start = curve.start;
      // Snapping the last segment's endpoint onto the exact start removes the small gap that the
      // tolerance allowed.
      curve.segments.set(last, curve.segments.get(last).mapped(q -> q.equals(end) ? start : q));
    }
    VectorPath path = (curve.hasCurves() ? new VectorPath(curve, closed)
        : new VectorPath(curve.knots(closed), closed)).cleaned();
    // Paths that shrink below two points after cleaning are dropped.
    return path.points().size() >= 2 ? path : null;
  }

  /** The circular arc for a bulge = tan(totalAngle/4), turning start to
   *  end (endpoint included). */
  static List<Vec2> arcPolyline(Vec2 a, Vec2 b, double bulge) {
    double chord = a.distance(b);
    double theta = 4 * DetMath.atan(bulge);
    // A zero-length chord or a near-zero sweep gives no circle to draw, so the arc falls back to a
    // straight step to the endpoint. A NaN chord or bulge also fails this test.
    if (!(chord > 1e-9 && Math.abs(theta) > 1e-9)) return new ArrayList<>(List.of(b));
    Vec2 mid = a.lerp(b, 0.5);
    Vec2 dir = b.minus(a).div(chord);
    Vec2 normal = new Vec2(-dir.y(), dir.x());
    // Offset of the centre from the chord midpoint along the left normal: chord/4 * (1/bulge -
    // bulge). For a half circle (bulge 1) it is 0, so the centre sits on the chord; for bulge 0.5
    // over a chord of 4 it is 1 * (2 - 0.5) = 1.5. Bulge is never 0 here because theta was checked
    // first.
    double d = chord / 4 * (1 / bulge - bulge);   // signed offset of the centre from the chord midpoint
    Vec2 center = mid.plus(normal.times(d));
    double r = center.distance(a);
    double startAngle = DetMath.atan2(a.y() - center.y(), a.x() - center.x());
    List<Vec2> pts = Geometry.arcPoints(center, r, startAngle, theta);
    // The last sampled point can differ from b by rounding in atan2 and the trig, and that would
    // break the end-to-end join with the next segment.
    if (!pts.isEmpty()) pts.set(pts.size() - 1, b);   // land on the exact endpoint
    return pts;
  }

}
