package com.evmevik.burin.plugin.crv;

import com.evmevik.burin.core.relief.HeightMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Extracts the 3D components a project carries as LZMA-compressed height grids:
 * relief objects first, and placed mesh model instances when there are none.
 */
final class CRVModelReader {
  private CRVModelReader() {}

  /** A component: name, normalized height grid, footprint in document units, height range and top. */
  record Component(
      String name, HeightMap map, double minX, double minY, double width, double height, double depth, double top) {}

  private static final byte[] marker = CRVBytes.ascii("rlfModelRelief");
  /** Values at or above this mark a cell declared absent. */
  static final float noData = 9_000_000f;

  /**
   * Each rlfModelRelief marker yields at most one component. The search resumes past the marker
   * whether or not the relief decodes, so a bad grid is skipped and not retried. Mesh models are
   * read only when no relief component decoded at all.
   */
  static List<Component> components(byte[] d, double scale) {
    List<Component> found = new ArrayList<>();
    int search = 0;
    for (int r; (r = CRVBytes.indexOf(d, marker, search, d.length)) >= 0; search = r + marker.length) {
      // The name comes from the 200 bytes before the marker, while the relief data follows it.
      String name = componentName(r, d);
      Component c = relief(r + marker.length, d, scale, name);
      if (c != null) found.add(c);
    }
    if (!found.isEmpty()) return found;
    return meshModels(d, scale);
  }

  private static final byte[] nodeTag = CRVBytes.ascii("cmModelNode");
  private static final byte[] meshTag = CRVBytes.ascii("cmMeshModel");
  private static final byte[] instTag = CRVBytes.ascii("cmInstanceNode");
  private static final byte[] cstring = {(byte) 0xFF, (byte) 0xFE, (byte) 0xFF};

  /** A mesh model's grid and the 16-byte uuid of the model node that owns it. */
  private record Model(byte[] uuid, Component mesh) {}

  static List<Component> meshModels(byte[] d, double scale) {
    List<Model> models = new ArrayList<>();
    int search = 0;
    for (int r; (r = CRVBytes.indexOf(d, meshTag, search, d.length)) >= 0; search = r + meshTag.length) {
      // the model node is the last cmModelNode before the mesh tag
      int node = -1;
      // The scan stops at r, so a cmModelNode that comes after the mesh tag is never taken as its
      // owner.
      for (int n = CRVBytes.indexOf(d, nodeTag, 0, r); n >= 0; n = CRVBytes.indexOf(d, nodeTag, n + 1, r)) node = n;
      // the node's uuid must lie inside the buffer
      if (node < 0 || node + nodeTag.length + 20 > d.length) continue;
      Component mesh = relief(r + meshTag.length, d, scale, "3D model");
      // The 16-byte uuid starts 4 bytes after the node tag. That is why the check above asks for
      // the tag length plus 20 bytes.
      int u = node + nodeTag.length + 4;
      if (mesh != null) models.add(new Model(CRVBytes.sub(d, u, u + 16), mesh));
    }
    List<Component> found = new ArrayList<>();
    // With no model, instance records have nothing to point at, so they are not scanned.
    if (models.isEmpty()) return found;
    search = 0;
    for (int r; (r = CRVBytes.indexOf(d, instTag, search, d.length)) >= 0; search = r + instTag.length) {
      Component c = instance(r + instTag.length, d, models, scale);
      if (c != null) found.add(c);
    }
    return found;
  }

  /**
   * Places one instance of a mesh model: reads its 3x3 transform, finds the model by the
   * node uuid following the instance name, and maps the model's box corners through the
   * transform. Heights are scaled by the placed top against the model's top, or by the
   * transform's XY scale when that ratio is implausible.
   */
  private static Component instance(int tagEnd, byte[] d, List<Model> models, double scale) {
    // The nine f64 transform values start 25 bytes past the tag and take 72 bytes.
    int p = tagEnd + 25;
    if (p + 72 > d.length) return null;
    double[] transform = new double[9];
    for (int i = 0; i < 9; i++) {
      transform[i] = CRVBytes.f64(d, p + i * 8);
      if (!Double.isFinite(transform[i])) return null;
    }
    // only transforms whose last row is (0, 0, 1) are read
    if (transform[6] != 0 || transform[7] != 0 || transform[8] != 1) return null;
    // the instance name is a CString after the transform
    int at = CRVBytes.indexOf(d, cstring, p + 144, Math.min(d.length, p + 600));
    CRVBytes.Str name = at < 0 ? null : CRVBytes.mfcString(d, at);
    // The 80-byte margin covers the uuid search start and the f32 read at nameEnd + 25, which
    // needs four bytes.
    if (name == null || name.end() + 80 > d.length) return null;
    int nameEnd = name.end();
    Model model = null;
    for (Model m : models) {
      if (CRVBytes.indexOf(d, m.uuid(), nameEnd, Math.min(d.length, nameEnd + 200)) >= 0) {
        model = m;
        break;
      }
    }
    // without a matching uuid, a single model is taken as the one referenced
    if (model == null && models.size() == 1) model = models.get(0);
    if (model == null) return null;
    Component c = model.mesh();
    // the placed extent from the box's four corners under the transform
    double[][] corners = {
      {c.minX(), c.minY()},
      {c.minX() + c.width(), c.minY()},
      {c.minX(), c.minY() + c.height()},
      {c.minX() + c.width(), c.minY() + c.height()}
    };
    double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
    for (double[] k : corners) {
      // Corner coordinates are already in document units, so only the translation terms are
      // multiplied by scale. With an identity rotation, a translation of (1, 0) and a scale of
      // 25.4, every corner moves 25.4 in x.
      double x = transform[0] * k[0] + transform[1] * k[1] + transform[2] * scale;
      double y = transform[3] * k[0] + transform[4] * k[1] + transform[5] * scale;
      minX = Math.min(minX, x);
      maxX = Math.max(maxX, x);
      minY = Math.min(minY, y);
      maxY = Math.max(maxY, y);
    }
    HeightMap map = c.map();
    // a negative axis scale mirrors the grid along that axis
    if (transform[0] < 0) map = mirrored(map, true);
    if (transform[4] < 0) map = mirrored(map, false);
    // the placed top is an f32 25 bytes past the instance name
    double placedTop = Float.intBitsToFloat((int) CRVBytes.u32(d, nameEnd + 25));
    // The square root of the absolute determinant of the 2x2 part. A uniform scale of 2 gives a
    // determinant of 4 and an xyScale of 2.
    double xyScale = Math.sqrt(Math.abs(transform[0] * transform[4] - transform[1] * transform[3]));
    // placedTop is in project units, and c.top is already scaled. With placedTop 0.5, scale 25.4
    // and c.top 6.35, the ratio is 12.7 / 6.35 = 2. A top of zero or less gives NaN, which falls
    // back to xyScale.
    double ratio = c.top() > 0 ? placedTop * scale / c.top() : Double.NaN;
    double zScale = Double.isFinite(ratio) && ratio >= 0.01 && ratio <= 100 ? ratio : xyScale;
    String n = name.value().isEmpty() ? "3D model" : name.value();
    // The normalized grid is kept as it is; only depth and top carry the height scale.
    return new Component(n, map, minX, minY, maxX - minX, maxY - minY, c.depth() * zScale, c.top() * zScale);
  }

  /** The grid reflected about its own horizontal (rows) or vertical (columns) center line. */
  private static HeightMap mirrored(HeightMap m, boolean columns) {
    float[] v = new float[m.width * m.height];
    for (int r = 0; r < m.height; r++) for (int col = 0; col < m.width; col++) {
      // With a width of 4, column 0 reads source column 3 and column 3 reads column 0.
      int src = columns ? r * m.width + (m.width - 1 - col) : (m.height - 1 - r) * m.width + col;
      v[r * m.width + col] = m.values[src];
    }
    return new HeightMap(m.width, m.height, v);
  }

  /** The component's name: the last non-empty CString within 200 bytes before the marker. */
  static String componentName(int end, byte[] d) {
    int start = Math.max(0, end - 200);
    String best = "";
    // The three lead bytes and the length byte must lie before end. Later matches overwrite
    // earlier ones, so the string nearest the marker wins.
    for (int p = start; p + 4 < end; p++) {
      if ((d[p] & 0xFF) == 0xFF && (d[p + 1] & 0xFF) == 0xFE && (d[p + 2] & 0xFF) == 0xFF) {
        int len = d[p + 3] & 0xFF;
        // The length counts UTF-16 code units of two bytes each. A string that would run past the
        // marker is ignored.
        if (len > 0 && p + 4 + len * 2 <= end) {
          best = CRVBytes.utf16le(d, p + 4, p + 4 + len * 2);
        }
      }
    }
    return best.isEmpty() ? "3D component" : best;
  }

  private static Component relief(int start, byte[] d, double scale, String name) {
    // four bytes past the tag: uncompressed size, LZMA properties length, properties, compressed size
    int p = start + 4;
    if (p + 8 > d.length) return null;
    long usize = CRVBytes.u32(d, p);
    long plen = CRVBytes.u32(d, p + 4);
    p += 8;
    if (plen != 5 || p + plen + 4 > d.length) return null;
    byte[] props = CRVBytes.sub(d, p, p + 5);
    p += 5;
    long csize = CRVBytes.u32(d, p);
    p += 4;
    // The grid needs more than its 64-byte header. The p + csize check keeps the int casts below
    // in range.
    if (usize <= 64 || usize >= 400_000_000L || csize <= 0 || p + csize > d.length) return null;
    byte[] grid = LZMADecoder.decode(CRVBytes.sub(d, p, (int) (p + csize)), props, (int) usize);
    int cols = CRVBytes.i32(grid, 8);
    int rows = CRVBytes.i32(grid, 12);
    // Long arithmetic keeps a large cols * rows from overflowing int and slipping past the size
    // check.
    if (cols <= 1 || rows <= 1 || 64L + (long) cols * rows * 4 > grid.length) return null;
    // grid extents scaled to document units
    double width = f32(grid, 24) * scale;
    double height = f32(grid, 28) * scale;
    double minX = f32(grid, 40) * scale;
    double minY = f32(grid, 44) * scale;
    // cells marked noData stay zero and are left out of the height range
    float[] z = new float[cols * rows];
    float lo = Float.POSITIVE_INFINITY, hi = Float.NEGATIVE_INFINITY;
    for (int i = 0; i < cols * rows; i++) {
      float v = f32(grid, 64 + i * 4);
      if (Float.isFinite(v) && v < noData) {
        z[i] = v;
        lo = Math.min(lo, v);
        hi = Math.max(hi, v);
      }
    }
    // An all-noData grid leaves lo infinite, and a flat grid has hi equal to lo. Neither can be
    // normalized.
    if (!Float.isFinite(lo) || hi <= lo) return null;
    // rows are flipped into the HeightMap while normalizing to 0..1
    float span = hi - lo;
    float[] values = new float[cols * rows];
    for (int row = 0; row < rows; row++) {
      int src = (rows - 1 - row) * cols;
      int dst = row * cols;
      // With lo 2 and hi 6, a cell of 3 becomes 0.25.
      for (int c = 0; c < cols; c++) values[dst + c] = (z[src + c] - lo) / span;
    }
    // depth is the height range and top is the highest cell, both scaled to document units.
    return new Component(name, new HeightMap(cols, rows, values), minX, minY, width, height, span * scale, hi * scale);
  }

  private static float f32(byte[] d, int o) {
    return Float.intBitsToFloat((int) CRVBytes.u32(d, o));
  }
}
