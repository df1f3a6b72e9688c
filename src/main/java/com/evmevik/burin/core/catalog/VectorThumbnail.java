package com.evmevik.burin.core.catalog;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Figure thumbnails for the catalog: paths rasterized to PNG bytes, plus snapshots
 * of a workspace frame. */
public final class VectorThumbnail {

  /**
   * Optional replacement for the built-in rasterizer; when none is installed, the
   * software raster is used.
   */
  public interface Renderer {

    byte[] png(List<VectorPath> paths, int size, int scale, double padding);

    byte[] snapshot(List<VectorPath> paths, Rect2 frame, Set<java.util.UUID> highlight,
        int maxSide);
  }

  private static volatile Renderer renderer;

  private VectorThumbnail() { }

  public static void install(Renderer r) {
    renderer = r;
  }

  /**
   * Rasterizes the paths into a square thumbnail: contents fit-filled with margin,
   * closed paths filled even-odd, all paths stroked on top. {@code scale} is the
   * HiDPI factor — pixels = size × scale. Null when the pixel size is not positive.
   */
  public static byte[] png(List<VectorPath> paths, int size, int scale, double padding) {
    // Read once into a local so a concurrent install cannot swap renderers between the null check
    // and the call.
    Renderer r = renderer;
    if (r != null) {
      return r.png(paths, size, scale, padding);
    }
    Rect2 b = Rect2.empty;
    for (VectorPath p : paths) {
      b = b.union(p.bounds());
    }
    int px = size * scale;
    // Bounds are gathered before this check, but a non-positive size still returns null without
    // touching the raster.
    if (px <= 0) {
      return null;
    }
    ThumbnailRaster ctx = new ThumbnailRaster(px, px);
    if (!b.isEmpty()) {
      double pad = px * padding;
      double usable = px - 2.0 * pad;
      // The floor of 1e-9 keeps a zero-size extent, such as a single point, from dividing by zero.
      double extent = Math.max(Math.max(b.width(), b.height()), 1e-9);
      double s = usable / extent;
      // Centres the content on the shorter axis: e.g. px 320, pad 25.6, usable 268.8, bounds
      // 100x50 give s 2.688 and a vertical inset of 67.2 px on each side.
      double ox = pad + (usable - b.width() * s) / 2.0 - b.minX() * s;
      double oy = pad + (usable - b.height() * s) / 2.0 - b.minY() * s;
      List<ThumbnailRaster.Subpath> fill = new ArrayList<>();
      List<ThumbnailRaster.Subpath> stroke = new ArrayList<>();
      for (VectorPath p : paths) {
        if (p.points().size() < 2) {
          continue;
        }
        ThumbnailRaster.Subpath sub =
            new ThumbnailRaster.Subpath(device(p.points(), s, ox, oy), p.closed());
        if (p.closed()) {
          fill.add(sub);
        }
        stroke.add(sub);
      }
      // Fills go first so strokes sit on top of the translucent fill.
      ctx.fillEvenOdd(fill, 0.30, 0.36, 0.45, 0.28);
      // Stroke width tracks the HiDPI scale, never thinner than 1 device pixel.
      ctx.stroke(stroke, Math.max(1.0, scale * 1.1), 0.12, 0.15, 0.20, 1.0);
    }
    return ctx.png(true);
  }

  /** Thumbnail at scale 2 with 8% padding. */
  public static byte[] png(List<VectorPath> paths, int size) {
    return png(paths, size, 2, 0.08);
  }

  public static byte[] png(List<VectorPath> paths) {
    return png(paths, 160, 2, 0.08);
  }

  /**
   * Snapshot of a workspace frame: white canvas with a grey frame edge, geometry in
   * black, highlighted paths drawn on top in blue. Null for a degenerate frame.
   */
  public static byte[] snapshot(
      List<VectorPath> paths, Rect2 frame, Set<java.util.UUID> highlight, int maxSide) {
    // Written as a negated conjunction so NaN sizes fail too and return null.
    if (!(frame.width() > 1e-9 && frame.height() > 1e-9)) {
      return null;
    }
    Renderer r = renderer;
    if (r != null) {
      return r.snapshot(paths, frame, highlight, maxSide);
    }
    double s = maxSide / Math.max(frame.width(), frame.height());
    // A floor of 8 px keeps very thin frames from collapsing to an empty image.
    int w = Math.max(8, (int) CFormat.rounded(frame.width() * s));
    int h = Math.max(8, (int) CFormat.rounded(frame.height() * s));
    ThumbnailRaster ctx = new ThumbnailRaster(w, h);
    ctx.fillAll(1.0, 1.0, 1.0, 1.0);
    // Inset 1 px so the 2 px border stroke stays inside the image and is not clipped at the edge.
    double[] border = { 1, 1, w - 1, 1, w - 1, h - 1, 1, h - 1 };
    ctx.stroke(List.of(new ThumbnailRaster.Subpath(border, true)), 2.0, 0.60, 0.60, 0.60, 1.0);
    // Unhighlighted paths draw in the first pass and highlighted ones in the second, so highlights
    // always land on top.
    for (boolean selected : new boolean[] { false, true }) {
      List<ThumbnailRaster.Subpath> fill = new ArrayList<>();
      List<ThumbnailRaster.Subpath> stroke = new ArrayList<>();
      for (VectorPath p : paths) {
        if (p.points().size() < 2 || highlight.contains(p.id) != selected) {
          continue;
        }
        ThumbnailRaster.Subpath sub = new ThumbnailRaster.Subpath(
            device(p.points(), s, -frame.minX() * s, -frame.minY() * s), p.closed());
        if (p.closed()) {
          fill.add(sub);
        }
        stroke.add(sub);
      }
      if (selected) {
        ctx.fillEvenOdd(fill, 0.10, 0.40, 0.90, 0.35);
      } else {
        ctx.fillEvenOdd(fill, 0.0, 0.0, 0.0, 0.85);
      }
      // Line width grows with the output size: 1024 px gives about 2.05, and small outputs use at
      // least 1.5.
      double lw = Math.max(1.5, maxSide / 500.0);
      if (selected) {
        ctx.stroke(stroke, lw, 0.10, 0.40, 0.90, 1.0);
      } else {
        ctx.stroke(stroke, lw, 0.0, 0.0, 0.0, 1.0);
      }
    }
    // Opaque white background, so the alpha channel is left out.
    return ctx.png(false);
  }

  /** The points scaled by {@code s} and shifted by the given offsets, flattened to
   * the raster's xy pairs. */
  private static double[] device(List<Vec2> points, double s, double ox, double oy) {
    double[] xy = new double[points.size() * 2];
    for (int i = 0; i < points.size(); i++) {
      xy[2 * i] = points.get(i).x() * s + ox;
      xy[2 * i + 1] = points.get(i).y() * s + oy;
    }
    return xy;
  }

  /** Default snapshot: 1024 px on the long edge. */
  public static byte[] snapshot(List<VectorPath> paths, Rect2 frame) {
    return snapshot(paths, frame, java.util.Set.of(), 1024);
  }
}
