package com.evmevik.burin.core.catalog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/** The thumbnail work surface: an RGBA float buffer, anti-aliased with four
 * sub-scanlines per row for fills and distance-based coverage for strokes, written
 * out as a CRC-valid 8-bit PNG. */
final class ThumbnailRaster {

  final int width;
  final int height;
  private final float[] red;
  private final float[] green;
  private final float[] blue;
  private final float[] alpha;

  /** One device-space subpath: flat xy pairs and whether it closes. */
  record Subpath(double[] xy, boolean closed) { }

  ThumbnailRaster(int width, int height) {
    this.width = width;
    this.height = height;
    int count = width * height;
    red = new float[count];
    green = new float[count];
    blue = new float[count];
    alpha = new float[count];
  }

  /** Sets every pixel to the given color and alpha. */
  void fillAll(double cr, double cg, double cb, double ca) {
    java.util.Arrays.fill(red, (float) cr);
    java.util.Arrays.fill(green, (float) cg);
    java.util.Arrays.fill(blue, (float) cb);
    java.util.Arrays.fill(alpha, (float) ca);
  }

  /** Fills closed subpaths by the even-odd rule (overlaps punch out), four
   * sub-scanlines per pixel row, composited source-over. */
  void fillEvenOdd(List<Subpath> subpaths, double cr, double cg, double cb, double ca) {
    // Flatten to non-horizontal edges for the per-row crossing scan.
    List<double[]> edges = new ArrayList<>();
    for (Subpath s : subpaths) {
      double[] p = s.xy();
      int n = p.length / 2;
      if (n < 2) {
        continue;
      }
      for (int i = 0; i < n; i++) {
        // The closing edge is always added, so fills treat every subpath as closed whatever its
        // flag says.
        int j = (i + 1) % n;
        // Horizontal edges are dropped: they never cross a sample y and would divide by zero in
        // the interpolation below.
        if (p[2 * i + 1] != p[2 * j + 1]) {
          edges.add(new double[] { p[2 * i], p[2 * i + 1], p[2 * j], p[2 * j + 1] });
        }
      }
    }
    if (edges.isEmpty()) {
      return;
    }
    final int sub = 4;
    float[] coverage = new float[width];
    double[] xs = new double[edges.size()];
    // Each row gathers coverage from four sub-scanlines at y = row + 0.125, 0.375, 0.625, 0.875,
    // each worth 1/4, so a fully covered row sums to 1.
    for (int row = 0; row < height; row++) {
      java.util.Arrays.fill(coverage, 0.0f);
      boolean any = false;
      for (int k = 0; k < sub; k++) {
        double y = row + (k + 0.5) / sub;
        int count = 0;
        for (double[] e : edges) {
          // Half-open test (low end inclusive, high end exclusive) so a vertex shared by two edges
          // is crossed once, not twice, keeping crossing pairs even.
          if ((e[1] <= y && y < e[3]) || (e[3] <= y && y < e[1])) {
            xs[count++] = e[0] + (y - e[1]) / (e[3] - e[1]) * (e[2] - e[0]);
          }
        }
        if (count < 2) {
          continue;
        }
        java.util.Arrays.sort(xs, 0, count);
        // even-odd: pair up the sorted crossings
        for (int c = 0; c + 1 < count; c += 2) {
          addSpan(coverage, xs[c], xs[c + 1], 1.0f / sub);
          any = true;
        }
      }
      if (!any) {
        continue;
      }
      for (int x = 0; x < width; x++) {
        // Clamped because overlapping spans within one sub-scanline can push the summed coverage
        // past 1.
        float cov = Math.min(1f, coverage[x]);
        if (cov > 0f) {
          blend(row * width + x, cr, cg, cb, ca * cov);
        }
      }
    }
  }

  private void addSpan(float[] coverage, double x0, double x1, float weight) {
    double from = Math.max(0, x0);
    double to = Math.min(width, x1);
    if (to <= from) {
      return;
    }
    int i0 = (int) Math.floor(from);
    int i1 = (int) Math.floor(to);
    // Span inside one pixel: e.g. 2.25 to 2.75 at weight 0.25 adds 0.125 to pixel 2.
    if (i0 == i1) {
      coverage[i0] += (float) ((to - from) * weight);
      return;
    }
    coverage[i0] += (float) ((i0 + 1 - from) * weight);
    for (int i = i0 + 1; i < i1 && i < width; i++) {
      coverage[i] += weight;
    }
    // When the span ends exactly at width, i1 equals width and has no pixel to receive the
    // partial.
    if (i1 < width) {
      coverage[i1] += (float) ((to - i1) * weight);
    }
  }

  /** Strokes every subpath with round caps and joins of the given device-space
   * width — coverage is the distance from each pixel centre to the nearest
   * segment, so dashes and dots (zero-length segments) render as round marks. */
  void stroke(List<Subpath> subpaths, double lineWidth, double cr, double cg, double cb,
      double ca) {
    // One full-frame coverage buffer, so pixels shared by several segments blend once at their
    // highest coverage and joints do not darken.
    float[] coverage = new float[width * height];
    double half = lineWidth / 2.0;
    boolean any = false;
    for (Subpath s : subpaths) {
      double[] p = s.xy();
      int n = p.length / 2;
      if (n < 2) {
        continue;
      }
      int segments = s.closed() ? n : n - 1;
      for (int i = 0; i < segments; i++) {
        int j = (i + 1) % n;  // closed wraps to the first point for the closing segment
        segment(coverage, p[2 * i], p[2 * i + 1], p[2 * j], p[2 * j + 1], half);
        any = true;
      }
    }
    if (!any) {
      return;
    }
    for (int i = 0; i < coverage.length; i++) {
      if (coverage[i] > 0f) {
        blend(i, cr, cg, cb, ca * coverage[i]);
      }
    }
  }

  /** Merges one round-capped segment's per-pixel centre coverage (max, not sum —
   * joined segments share joint pixels). */
  private void segment(float[] coverage, double ax, double ay, double bx, double by, double half) {
    double reach = half + 1.0; // one-pixel slack for edge smoothing
    int x0 = Math.max(0, (int) Math.floor(Math.min(ax, bx) - reach));
    int x1 = Math.min(width - 1, (int) Math.ceil(Math.max(ax, bx) + reach));
    int y0 = Math.max(0, (int) Math.floor(Math.min(ay, by) - reach));
    int y1 = Math.min(height - 1, (int) Math.ceil(Math.max(ay, by) + reach));
    double dx = bx - ax;
    double dy = by - ay;
    double len2 = dx * dx + dy * dy;
    for (int y = y0; y <= y1; y++) {
      double py = y + 0.5;
      for (int x = x0; x <= x1; x++) {
        double px = x + 0.5;
        // A zero-length segment pins t to 0, so the distance is to the point itself and a round
        // dot results.
        double t = len2 > 0 ? ((px - ax) * dx + (py - ay) * dy) / len2 : 0.0;
        t = Math.max(0.0, Math.min(1.0, t));
        double ex = ax + t * dx - px;
        double ey = ay + t * dy - py;
        double d = Math.sqrt(ex * ex + ey * ey);
        // Coverage ramps linearly across one pixel at the edge: full when d is at most half - 0.5,
        // zero when d is at least half + 0.5.
        float c = (float) Math.max(0.0, Math.min(1.0, half + 0.5 - d));
        int k = y * width + x;
        if (c > coverage[k]) {
          coverage[k] = c;
        }
      }
    }
  }

  /** Source-over blend of one straight-alpha source over the buffer pixel. */
  private void blend(int i, double cr, double cg, double cb, double ca) {
    double da = alpha[i];
    // Straight-alpha source-over; color is divided back out by the result alpha so the buffer
    // stays unpremultiplied.
    double oa = ca + da * (1.0 - ca);
    // Both alphas zero leaves the pixel as is and avoids dividing by zero.
    if (oa <= 0) {
      return;
    }
    red[i] = (float) ((cr * ca + red[i] * da * (1.0 - ca)) / oa);
    green[i] = (float) ((cg * ca + green[i] * da * (1.0 - ca)) / oa);
    blue[i] = (float) ((cb * ca + blue[i] * da * (1.0 - ca)) / oa);
    alpha[i] = (float) oa;
  }

  /** Encodes the buffer as PNG (8-bit RGBA when {@code withAlpha}, RGB otherwise). */
  byte[] png(boolean withAlpha) {
    int channels = withAlpha ? 4 : 3;
    // Every scanline starts with PNG filter type 0, so each row takes 1 + width * channels bytes.
    byte[] raw = new byte[height * (1 + width * channels)]; // filter byte 0 per scanline
    int o = 0;
    // Rows are written last-first, so buffer row 0 ends up as the image's bottom line.
    for (int row = height - 1; row >= 0; row--) { // bottom-up scanlines
      raw[o++] = 0;
      for (int x = 0; x < width; x++) {
        int i = row * width + x;
        raw[o++] = to8(red[i]);
        raw[o++] = to8(green[i]);
        raw[o++] = to8(blue[i]);
        if (withAlpha) {
          raw[o++] = to8(alpha[i]);
        }
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' }, 0, 8);
    byte[] ihdr = new byte[13];
    put32(ihdr, 0, width);
    put32(ihdr, 4, height);
    ihdr[8] = 8; // bit depth
    ihdr[9] = (byte) (withAlpha ? 6 : 2); // color type RGBA : RGB
    chunk(out, "IHDR", ihdr);
    Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
    d.setInput(raw);
    d.finish();
    ByteArrayOutputStream z = new ByteArrayOutputStream();
    byte[] buf = new byte[65536];
    // Drains the deflater until finished; one call may not fit all the output into the 64 KiB
    // buffer.
    while (!d.finished()) {
      int n = d.deflate(buf);
      z.write(buf, 0, n);
    }
    // Frees the deflater's native memory right away instead of waiting for finalization.
    d.end();
    chunk(out, "IDAT", z.toByteArray());
    chunk(out, "IEND", new byte[0]);
    return out.toByteArray();
  }

  private static byte to8(float v) {
    // Clamped to [0, 1] before scaling so out-of-range floats cannot wrap when narrowed to a byte.
    return (byte) Math.round(Math.max(0f, Math.min(1f, v)) * 255f);
  }

  private static void put32(byte[] d, int o, int v) {
    d[o] = (byte) (v >>> 24);
    d[o + 1] = (byte) (v >>> 16);
    d[o + 2] = (byte) (v >>> 8);
    d[o + 3] = (byte) v;
  }

  /** One length-prefixed, CRC-guarded PNG chunk. */
  private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
    byte[] len = new byte[4];
    put32(len, 0, data.length);
    out.write(len, 0, len.length);
    byte[] t = type.getBytes(StandardCharsets.US_ASCII);
    out.write(t, 0, t.length);
    out.write(data, 0, data.length);
    CRC32 crc = new CRC32();
    crc.update(t);
    crc.update(data);
    byte[] c = new byte[4];
    // The CRC covers the type and data but not the length field, as PNG requires.
    put32(c, 0, (int) crc.getValue());
    out.write(c, 0, c.length);
  }
}
