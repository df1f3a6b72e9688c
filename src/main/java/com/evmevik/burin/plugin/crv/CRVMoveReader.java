package com.evmevik.burin.plugin.crv;

import com.evmevik.burin.core.Move;
import com.evmevik.burin.core.MoveKind;
import com.evmevik.burin.core.Vec3;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * Reads move streams from a project's path objects: a length-prefixed block of
 * move records, each a kind tag followed by start and end points as f32 triples and
 * the record size at offset 28. A block opens with a kind-9 record and closes with
 * a kind-10 record.
 */
final class CRVMoveReader {
  private CRVMoveReader() {}

  /** One move record: a kind tag at offset 0 and the move's start and end points at 4 and 16. */
  record Record(int type, Vec3 start, Vec3 end) {}

  /** A path object's byte range within the payload. */
  record Range(int lowerBound, int upperBound) {}

  /** Scene-to-document placement: a uniform `scale`, an `(originX, originY)` translation, and the top Z (zero Z = top). */
  record Placement(double scale, double originX, double originY, double topZ) {
    Placement() {
      this(1, 0, 0, 0);
    }

    Placement(double scale) {
      this(scale, 0, 0, 0);
    }
  }

  /**
   * Each path object's first valid block decoded in order, in document coordinates.
   * Objects without a readable block (other than the first of several) are counted,
   * and a warning is added when some moves were still read.
   */
  static List<Move> moves(byte[] bytes, List<Range> objects, Placement placement, List<String> warnings) {
    List<Record> records = new ArrayList<>();
    // The first object of several may lack a block without counting as missing; a lone object
    // counts.
    int missing = 0;
    for (int i = 0; i < objects.size(); i++) {
      List<Record> block = firstBlock(bytes, objects.get(i));
      if (block != null) {
        records.addAll(block);
      } else if (i > 0 || objects.size() == 1) {
        missing++;
      }
    }
    // When nothing was read, no warning is added here.
    if (missing > 0 && !records.isEmpty()) {
      warnings.add(
          missing + " of its parts had no moves Makivo could read; they were left out.");
    }
    return moves(records, placement);
  }

  /**
   * Records as document moves. A record's start is emitted only when it lies away from the
   * previous end, and its end only when it moves; the first record's start is skipped.
   * Kinds other than 2, 3, 7, 8 and 18 are ignored.
   */
  static List<Move> moves(List<Record> records, Placement placement) {
    double s = placement.scale();
    // Origin is subtracted before scaling: with scale 25.4 and originX 1, x = 2 maps to 25.4; Z is
    // measured from topZ.
    UnaryOperator<Vec3> map = p -> new Vec3(
        (p.x() - placement.originX()) * s, (p.y() - placement.originY()) * s, (p.z() - placement.topZ()) * s);
    List<Move> out = new ArrayList<>(records.size());
    Vec3 pos = null;
    for (Record r : records) {
      MoveKind kind =
          switch (r.type()) {
            case 0x03, 0x12 -> MoveKind.feed;
            case 0x08 -> MoveKind.rapid;
            case 0x02 -> MoveKind.rapid;
            case 0x07 -> MoveKind.plunge;
            default -> null;
          };
      if (kind == null) continue;
      Vec3 a = map.apply(r.start());
      Vec3 b = map.apply(r.end());
      // A gap over 1e-4 from the previous end becomes a move of this record's kind to its start.
      if (pos != null && pos.distance(a) > 1e-4) out.add(new Move(kind, a));
      // Zero-length ends are dropped, yet pos still advances to b.
      if (pos == null || pos.distance(b) > 1e-7) out.add(new Move(kind, b));
      pos = b;
    }
    return out;
  }

  /**
   * The first valid block within an object range: scans for a kind-9 record of size 32
   * and decodes the length-prefixed block it opens, or null.
   */
  static List<Record> firstBlock(byte[] bytes, Range range) {
    // At least 4 so the length prefix at q - 4 lies inside the buffer.
    int lo = Math.max(4, range.lowerBound());
    // Leaves room for a full 32-byte record header at q.
    int hi = Math.min(bytes.length, range.upperBound()) - 32;
    for (int q = lo; q < hi; q++) {
      if (bytes[q] != 9 || bytes[q + 1] != 0 || bytes[q + 2] != 0 || bytes[q + 3] != 0) continue;
      if (u32(bytes, q + 28) != 32) continue;
      // A rejected block does not stop the scan; the next marker is tried.
      List<Record> block = block(bytes, q - 4);
      if (block != null) return block;
    }
    return null;
  }

  /**
   * The block whose length-prefixed payload starts at p, or null. Each record's kind and
   * first six floats are decoded; a non-finite or huge coordinate, a bad record size, or a
   * block not opening on kind 9 and closing on kind 10 rejects the block.
   */
  static List<Record> block(byte[] bytes, int p) {
    if (p < 0 || p + 4L > bytes.length) return null;
    long length = u32(bytes, p);
    long end = p + 4L + length;
    // Under 64 bytes there is no room for both an opening and a closing 32-byte record.
    if (length < 64 || end > bytes.length) return null;
    List<Record> out = new ArrayList<>();
    int q = p + 4;
    while (q < end) {
      if (q + 32 > end) return null;
      int type = (int) u32(bytes, q);
      long size = u32(bytes, q + 28);
      // A size of at least 32 also keeps the loop moving forward.
      if (size < 32 || q + size > end) return null;
      double[] f = new double[6];
      for (int k = 0; k < 6; k++) {
        f[k] = f32(bytes, q + 4 + 4 * k);
        if (!Double.isFinite(f[k]) || Math.abs(f[k]) >= 1e6) return null;
      }
      out.add(new Record(type, new Vec3(f[0], f[1], f[2]), new Vec3(f[3], f[4], f[5])));
      q += (int) size;
    }
    // out is non-empty here, since a length of at least 64 makes the loop read at least one
    // record.
    if (out.get(0).type() != 9 || out.get(out.size() - 1).type() != 10) return null;
    return out;
  }

  /**
   * Directional statistics of feed moves: the total XY length, the length running along
   * the scan angle (or its perpendicular when cross-hatched), and the part of that length
   * running against the direction.
   */
  static final class ScanStats {
    double total;
    double along;
    double reversed;

    boolean isFill() {
      // Fill when at least 60% of feed length runs along: 70 of 100 qualifies.
      return total > 0 && along / total >= 0.60;
    }

    boolean bothWays() {
      return along > 0 && reversed / along >= 0.25;
    }
  }

  static ScanStats scanStats(byte[] bytes, List<Range> objects, double angle, boolean crossHatch) {
    return scanStats(bytes, objects, angle, crossHatch, 200_000);
  }

  static ScanStats scanStats(
      byte[] bytes, List<Range> objects, double angle, boolean crossHatch, int limit) {
    List<double[]> units = new ArrayList<>();
    units.add(new double[] {Math.cos(angle * Math.PI / 180), Math.sin(angle * Math.PI / 180)});
    if (crossHatch) units.add(new double[] {
      Math.cos((angle + 90) * Math.PI / 180), Math.sin((angle + 90) * Math.PI / 180)
    });
    ScanStats stats = new ScanStats();
    boolean found = false;
    for (Range r : objects) {
      int lo = Math.max(4, r.lowerBound());
      int hi = Math.min(bytes.length, r.upperBound()) - 32;
      int q = lo;
      while (q < hi
          && !(bytes[q] == 9
              && bytes[q + 1] == 0
              && bytes[q + 2] == 0
              && bytes[q + 3] == 0
              && u32(bytes, q + 28) == 32)) q++;
      if (q >= hi) continue;
      // The length prefix at q - 4 counts from q, so the block ends at q + length.
      long end = Math.min(bytes.length, q + u32(bytes, q - 4));
      // Set once a marker is found, even if no kind-3 record follows; the stats are then all zero.
      found = true;
      // limit caps the records read per object.
      for (int n = 0; q + 32 <= end && n < limit; q += (int) u32(bytes, q + 28), n++) {
        long size = u32(bytes, q + 28);
        if (size < 32 || q + size > end) break;
        if (u32(bytes, q) != 3) continue;
        double dx = f32(bytes, q + 16) - f32(bytes, q + 4);
        double dy = f32(bytes, q + 20) - f32(bytes, q + 8);
        double len = Math.sqrt(dx * dx + dy * dy);
        if (!Double.isFinite(len) || len <= 1e-6) continue;
        stats.total += len;
        // counted as along when within about 3 degrees of a scan direction
        for (double[] u : units) if (Math.abs(dx * u[0] + dy * u[1]) / len > 0.9986) {
          stats.along += len;
          if (dx * u[0] + dy * u[1] < 0) stats.reversed += len;
          break;
        }
      }
    }
    // null only when no object holds a kind-9 marker.
    return found ? stats : null;
  }

  static long u32(byte[] b, int p) {
    return (b[p] & 0xFFL)
        | ((b[p + 1] & 0xFFL) << 8)
        | ((b[p + 2] & 0xFFL) << 16)
        | ((b[p + 3] & 0xFFL) << 24);
  }

  static float f32(byte[] b, int p) {
    return Float.intBitsToFloat((int) u32(b, p));
  }
}
