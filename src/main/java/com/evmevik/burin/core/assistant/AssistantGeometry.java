/*
 * Turns one assistant command into VectorPaths that share a group ID. paths dispatches on the
 * command's kind and builds Loops (a curve plus a closed flag) from rectangles, ellipses,
 * polygons, parsed SVG, outlined text or fill patterns. Point lists are first wrapped as Polylines
 * and turned into curves by lines. Each loop is then cleaned, and loops left too short to draw are
 * dropped. transformed and matrix move, rotate and scale a set of paths about the centre of their
 * combined bounds.
 */
package com.evmevik.burin.core.assistant;

import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.SVGPathParser;
import com.evmevik.burin.core.Transform2D;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.curves.PathCurve;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Deterministic geometry builder for assistant commands. */
public final class AssistantGeometry {
  private AssistantGeometry() {
  }

  public record Loop(PathCurve curve, boolean closed) {
  }

  public record Polyline(List<Vec2> points, boolean closed) {
    public Polyline {
      // List.copyOf keeps later changes to the caller's list out of the record, and it rejects
      // null elements.
      points = List.copyOf(points);
    }
  }

  @FunctionalInterface
  public interface TextOutliner {
    List<List<Vec2>> outline(AssistantCommand.Text command);
  }

  public static List<VectorPath> paths(AssistantCommand command, UUID groupID) {
    return paths(command, groupID, null);
  }

  public static List<VectorPath> paths(
      AssistantCommand command, UUID groupID, TextOutliner outliner
  ) {
    List<Loop> loops = new ArrayList<>();
    if (command instanceof AssistantCommand.Rectangle r) {
      loops.add(new Loop(rectangle(r.box(), r.cornerRadius()), true));
    } else if (command instanceof AssistantCommand.Ellipse e) {
      loops.add(new Loop(ellipse(e.center(), e.rx(), e.ry()), true));
    } else if (command instanceof AssistantCommand.Polygon p) {
      loops.addAll(lines(List.of(new Polyline(polygon(p), true))));
    } else if (command instanceof AssistantCommand.Line l) {
      loops.addAll(lines(List.of(new Polyline(l.points(), l.closed()))));
    } else if (command instanceof AssistantCommand.SVGPath s) {
      loops.addAll(svgPath(s));
    } else if (command instanceof AssistantCommand.Text t) {
      List<Polyline> outlines = new ArrayList<>();
      // With no outliner, a Text command adds no outlines, so it yields an empty list rather than
      // an error.
      if (outliner != null) {
        for (List<Vec2> loop : outliner.outline(t)) {
          outlines.add(new Polyline(loop, true));
        }
      }
      loops.addAll(lines(outlines));
    } else if (command instanceof AssistantCommand.Pattern p) {
      loops.addAll(lines(pattern(p)));
    }

    // A command of any other type leaves loops empty, and the method returns an empty list.
    List<VectorPath> out = new ArrayList<>();
    for (Loop loop : loops) {
      PathCurve c = loop.curve();
      boolean closed = loop.closed();
      // Loops with real curves keep them; all-straight loops are reduced to their knot points
      // before cleaning.
      VectorPath p = (c.hasCurves()
          ? new VectorPath(c, closed, groupID)
          : new VectorPath(c.knots(closed), closed, groupID))
          .cleaned();
      // A closed path needs three points to enclose an area and an open one needs two for a
      // segment, so paths that cleaning shrank below that are dropped.
      if (p.points().size() >= (p.closed() ? 3 : 2)) {
        out.add(p);
      }
    }
    return out;
  }

  private static List<Loop> lines(List<Polyline> l) {
    List<Loop> out = new ArrayList<>();
    for (Polyline p : l) {
      out.add(new Loop(new PathCurve(p.points(), p.closed()), p.closed()));
    }
    return out;
  }

  public static PathCurve rectangle(Rect2 box, double cornerRadius) {
    return PathCurve.roundedRectangle(box, cornerRadius);
  }

  public static PathCurve ellipse(Vec2 center, double rx, double ry) {
    return PathCurve.ellipse(center, rx, ry);
  }

  public static List<Vec2> polygon(AssistantCommand.Polygon p) {
    // The extra quarter turn puts vertex 0 on the +y side of the centre at zero rotation. For
    // example, 4 sides at 0° gives vertices at 90°, 180°, 270° and 0°.
    double rot = p.rotationDeg() * Math.PI / 180.0 + Math.PI / 2.0;
    List<Vec2> out = new ArrayList<>();
    Double inner = p.starInnerRatio();
    // A star has 2·sides vertices spaced π/sides apart, alternating outer radius and radius·inner;
    // 5 sides gives 10 points 36° apart.
    if (inner != null) {
      for (int i = 0; i < p.sides() * 2; i++) {
        double a = rot + Math.PI * i / p.sides();
        double r = i % 2 == 0 ? p.radius() : p.radius() * inner;
        out.add(new Vec2(
            p.center().x() + r * DetMath.cos(a),
            p.center().y() + r * DetMath.sin(a)
        ));
      }
      return out;
    }
    for (int i = 0; i < p.sides(); i++) {
      double a = rot + 2 * Math.PI * i / p.sides();
      out.add(new Vec2(
          p.center().x() + p.radius() * DetMath.cos(a),
          p.center().y() + p.radius() * DetMath.sin(a)
      ));
    }
    return out;
  }

  public static List<Loop> svgPath(AssistantCommand.SVGPath s) {
    Transform2D flip = s.flipY()
        ? Transform2D.scale(1.0, -1.0)
        : Transform2D.identity;
    List<SVGPathParser.Subpath> subpaths =
        SVGPathParser.parse(s.d(), flip, 0.02);
    if (subpaths.isEmpty()) {
      return List.of();
    }
    // Union of all subpath bounds, so the whole drawing is fitted as one unit and the subpaths
    // keep their relative positions.
    Rect2 b = Rect2.empty;
    for (SVGPathParser.Subpath sp : subpaths) {
      b = b.union(sp.curve().bounds());
    }
    // The smaller ratio fits the drawing inside the box with its aspect ratio kept. The 1e-9 floor
    // avoids dividing by zero for a flat drawing such as a single horizontal line. Example: 100×50
    // bounds into a 200×200 box give scale min(2, 4) = 2, fitted size 200×100, and an offset 50
    // down from the box top, which centres it.
    double scale = Math.min(
        s.box().width() / Math.max(b.width(), 1.0e-9),
        s.box().height() / Math.max(b.height(), 1.0e-9)
    );
    Vec2 fitted = new Vec2(b.width() * scale, b.height() * scale);
    Vec2 offset = new Vec2(
        s.box().minX() + (s.box().width() - fitted.x()) / 2.0,
        s.box().minY() + (s.box().height() - fitted.y()) / 2.0
    );
    // The translation term offset − b.min·scale moves the scaled minimum corner of the bounds onto
    // offset.
    Transform2D t = Transform2D.translation(
        offset.x() - b.minX() * scale,
        offset.y() - b.minY() * scale
    ).concatenating(Transform2D.scale(scale, scale));

    List<Loop> out = new ArrayList<>();
    for (SVGPathParser.Subpath sp : subpaths) {
      out.add(new Loop(sp.curve().transformed(t), sp.closed()));
    }
    return out;
  }

  public static List<Polyline> pattern(AssistantCommand.Pattern p) {
    Rect2 box = p.box();
    double s = p.spacing();
    List<Polyline> out = new ArrayList<>();
    switch (p.type()) {
      case grid -> {
        // Only interior lines are drawn, starting one spacing in from the edge, and the 1e-9
        // margin stops a line that lands on the far edge. A box from x 0 to 30 with spacing 10
        // gives lines at x = 10 and 20 only.
        for (double x = box.minX() + s; x < box.maxX() - 1.0e-9; x += s) {
          out.add(new Polyline(List.of(
              new Vec2(x, box.minY()),
              new Vec2(x, box.maxY())
          ), false));
        }
        for (double y = box.minY() + s; y < box.maxY() - 1.0e-9; y += s) {
          out.add(new Polyline(List.of(
              new Vec2(box.minX(), y),
              new Vec2(box.maxX(), y)
          ), false));
        }
      }
      case diamond -> {
        // Lines run at ±45°, and a vertical shift of s·√2 between them gives a perpendicular
        // spacing of s. Each line spans ±span, well past the box, and clip trims it to the box.
        double step = s * Math.sqrt(2.0);
        double span = box.width() + box.height();
        for (double c = -span; c <= span; c += step) {
          for (double sign : new double[]{1.0, -1.0}) {
            Vec2 a = new Vec2(box.minX() - span, box.minY() + sign * -span + c);
            Vec2 b = new Vec2(box.minX() + span, box.minY() + sign * span + c);
            Vec2[] seg = clip(a, b, box);
            // A line that misses the box gives null, and one that only grazes a corner clips to
            // near a point; both are skipped.
            if (seg != null && seg[0].distance(seg[1]) > 1.0e-6) {
              out.add(new Polyline(List.of(seg[0], seg[1]), false));
            }
          }
        }
      }
      case hexagon -> {
        double w = s;
        // w is the flat-to-flat width, r = w/√3 is the corner radius and h = 2r is the
        // point-to-point height. Rows 0.75·h apart make pointy-top hexagons tile. Spacing 10 gives
        // r ≈ 5.77 and rows about 8.66 apart.
        double r = w / Math.sqrt(3.0);
        double h = 2.0 * r;
        int row = 0;
        // Only whole cells are emitted: a row or column stops once a cell would pass the max edge,
        // with a 1e-9 tolerance.
        for (double cy = box.minY() + r; cy + r <= box.maxY() + 1.0e-9; cy += 0.75 * h) {
          // Odd rows are shifted by half a cell width.
          double xOff = row % 2 == 1 ? w / 2.0 : 0.0;
          for (double cx = box.minX() + w / 2.0 + xOff;
              cx + w / 2.0 <= box.maxX() + 1.0e-9;
              cx += w) {
            List<Vec2> cell = new ArrayList<>(6);
            for (int i = 0; i < 6; i++) {
              // Starting at 30° and stepping 60° puts two vertices on the vertical axis, which
              // makes the cells pointy-top.
              double a = Math.PI / 6.0 + i * Math.PI / 3.0;
              cell.add(new Vec2(
                  cx + r * DetMath.cos(a),
                  cy + r * DetMath.sin(a)
              ));
            }
            out.add(new Polyline(cell, true));
          }
          row++;
        }
      }
      default -> {
        // For the wave pattern, rows are s apart and start s/2 in from the edge, with amplitude
        // s/4 and wavelength 2s.
        double amp = s / 4.0;
        double wavelength = 2.0 * s;
        for (double y = box.minY() + s / 2.0; y <= box.maxY() - s / 2.0 + 1.0e-9; y += s) {
          // About one sample per unit of width, but never fewer than 8; a width of 100 gives 100
          // segments and 101 points.
          int n = Math.max(8, (int) Math.ceil(box.width() / 1.0));
          List<Vec2> pts = new ArrayList<>(n + 1);
          for (int i = 0; i <= n; i++) {
            double x = box.minX() + box.width() * i / n;
            pts.add(new Vec2(
                x,
                y + amp * DetMath.sin(2.0 * Math.PI * (x - box.minX()) / wavelength)
            ));
          }
          out.add(new Polyline(pts, false));
        }
      }
    }
    return out;
  }

  /** Clips segment a-b to the rectangle (Liang-Barsky); null if nothing remains. */
  static Vec2[] clip(Vec2 a, Vec2 b, Rect2 r) {
    Vec2 d = b.minus(a);
    double t0 = 0.0;
    double t1 = 1.0;
    // Each pair (p, q) is one box edge: the point a + t·d lies inside that edge when p·t ≤ q.
    double[][] pq = {
        {-d.x(), a.x() - r.minX()}, {d.x(), r.maxX() - a.x()},
        {-d.y(), a.y() - r.minY()}, {d.y(), r.maxY() - a.y()}
    };
    for (double[] e : pq) {
      double p = e[0];
      double q = e[1];
      // A near-zero p means the segment runs parallel to that edge, so it lies wholly outside when
      // q < 0.
      if (Math.abs(p) < 1.0e-12) {
        if (q < 0.0) {
          return null;
        }
      } else {
        double t = q / p;
        // Where p is negative the segment enters across that edge, which raises t0; elsewhere it
        // leaves, which lowers t1, and an empty interval means no overlap. Example: a(−5, 0) to
        // b(5, 0) in a box spanning 0–10 by −1–1 gives t0 = 0.5, t1 = 1, so the result runs from
        // (0, 0) to (5, 0).
        if (p < 0.0) {
          if (t > t1) {
            return null;
          }
          t0 = Math.max(t0, t);
        } else {
          if (t < t0) {
            return null;
          }
          t1 = Math.min(t1, t);
        }
      }
    }
    return new Vec2[]{a.plus(d.times(t0)), a.plus(d.times(t1))};
  }

  public static List<VectorPath> transformed(
      List<VectorPath> paths, AssistantCommand.TransformGroup t
  ) {
    // Returning early skips building a centre from the bounds of no paths.
    if (paths.isEmpty()) {
      return List.of();
    }
    Transform2D m = matrix(paths, t);
    List<VectorPath> out = new ArrayList<>();
    for (VectorPath p : paths) {
      out.add(p.transformed(m));
    }
    return out;
  }

  public static Transform2D matrix(
      List<VectorPath> paths, AssistantCommand.TransformGroup t
  ) {
    Rect2 bounds = Rect2.empty;
    for (VectorPath p : paths) {
      bounds = bounds.union(p.bounds());
    }
    Vec2 c = bounds.center();
    // Read from right to left: move the centre to the origin, scale, rotate by the angle in
    // radians, move back, then shift by dx and dy. Rotation and scaling therefore pivot on the
    // combined bounds' centre.
    return Transform2D.translation(t.dx(), t.dy())
        .concatenating(Transform2D.translation(c.x(), c.y()))
        .concatenating(Transform2D.rotation(t.rotationDeg() * Math.PI / 180.0))
        .concatenating(Transform2D.scale(t.scale(), t.scale()))
        .concatenating(Transform2D.translation(-c.x(), -c.y()));
  }
}
