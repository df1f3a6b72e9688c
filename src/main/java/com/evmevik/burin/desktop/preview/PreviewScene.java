package com.evmevik.burin.desktop.preview;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.Rect2;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point3D;
import javafx.scene.AmbientLight;
import javafx.scene.DirectionalLight;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.shape.VertexFormat;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.transform.Affine;
import javafx.scene.transform.Scale;

/** Builds the JavaFX preview scene: stock meshes, lights and the dimension overlay, all placed in machine coordinates under one machine-to-scene transform. */
public final class PreviewScene {
    private PreviewScene() {}

    /** Wood color, used for the top surface when there is no color image. */
    public static final Float3 woodSide = new Float3(0.78f, 0.62f, 0.42f);

    /** Spoilboard panel color. */
    public static final Float3 spoilboardColor = new Float3(0.60f, 0.56f, 0.48f);

    /** Triangle data laid out for a JavaFX {@code TriangleMesh} with points, normals and texcoords. */
    public record FxMesh(String name, float[] points, float[] normals, float[] texCoords, int[] faces) {
        /**
         * Each face corner holds three ints (point, normal, texcoord), so three corners make nine
         * ints per triangle.
         */
        public int triangleCount() { return faces.length / 9; }
    }

    /** Converts indexed mesh data to JavaFX faces: point and normal share the vertex index, and so does the texcoord when UVs exist; otherwise all corners use one shared texcoord. */
    public static FxMesh fxMesh(PreviewMesh.MeshData d) {
        boolean textured = d.uvs() != null;
        float[] tex;
        if (textured) {
            tex = new float[d.uvs().length];
            for (int i = 0; i < tex.length; i += 2) {
                tex[i] = d.uvs()[i];
                // JavaFX texcoords put V = 0 at the top of the image, so V is mirrored: a UV of
                // (0.25, 0.1) becomes (0.25, 0.9).
                tex[i + 1] = 1f - d.uvs()[i + 1]; // flip V
            }
        } else {
            // Untextured meshes still need at least one texcoord entry, because the vertex format
            // POINT_NORMAL_TEXCOORD requires a texcoord index on every corner.
            tex = new float[] {0f, 0f};
        }
        int[] idx = d.indices();
        // Each index expands to one corner of three ints, so 6 indices (two triangles) give 18
        // face ints.
        int[] faces = new int[idx.length * 3];
        for (int i = 0; i < idx.length; i++) {
            int v = idx[i];
            faces[i * 3] = v;     // point
            faces[i * 3 + 1] = v; // normal
            faces[i * 3 + 2] = textured ? v : 0; // texcoord, or the one shared texcoord
        }
        return new FxMesh(d.name(), d.positions(), d.normals(), tex, faces);
    }

    public record Built(PreviewMesh mesh, FxMesh surface, FxMesh bottom, FxMesh skirt, FxMesh spoilboard) {}

    /** Builds the surface, bottom, skirt and spoilboard meshes for the stock. */
    public static Built prepare(PreviewMesh mesh) {
        var job = mesh.job;
        var sb = PreviewMesh.spoilboardBounds(job);
        return new Built(
                mesh,
                fxMesh(mesh.surfaceDescriptor()),
                fxMesh(mesh.bottomDescriptor()),
                fxMesh(PreviewMesh.skirtDescriptor((float) job.width, (float) job.height, (float) job.thickness)),
                fxMesh(PreviewMesh.spoilboardDescriptor(sb.minX(), sb.minY(), sb.maxX(), sb.maxY(), sb.z())));
    }

    /** The machine-mm → scene transform, centered on the stock: machine X stays scene X, machine Y becomes scene Z and machine Z becomes scene -Y (up in JavaFX). */
    public static Affine machineToScene(JobSetup job) {
        // Row-major 3×4 matrix: scene x = x - width/2, scene y = -z, scene z = y - height/2. A
        // 200×100 stock puts machine (100, 50, 0) at the scene origin.
        return new Affine(1, 0, 0, -job.width / 2, 0, 0, -1, 0, 0, 1, 0, -job.height / 2);
    }

    /** Maps a machine point to scene coordinates. */
    public static Point3D toScene(JobSetup job, double x, double y, double z) {
        return machineToScene(job).transform(x, y, z);
    }

    /** The stock group: surface, bottom, skirt and spoilboard mesh views under the machine-to-scene transform. The top shows the color image unlit when there is one. */
    public static Group makeStock(Built b) {
        var mesh = b.mesh();
        var root = new Group();
        root.setId("stock");
        // The mesh data stays in machine millimetres, and this one transform places all four views
        // in the scene.
        root.getTransforms().setAll(machineToScene(mesh.job));
        var image = mesh.colorImage();
        PhongMaterial surface;
        if (image != null) {
            // Unlit texture: black diffuse and specular, the image shown through self-illumination.
            surface = new PhongMaterial(Color.BLACK);
            surface.setSelfIlluminationMap(image);
            surface.setSpecularColor(Color.BLACK);
        } else {
            surface = unlit(color(woodSide));
        }
        var side = new PhongMaterial(color(mesh.sideColor));
        side.setSpecularColor(Color.gray(0.15));
        side.setSpecularPower(8);
        var spoil = new PhongMaterial(color(spoilboardColor));
        spoil.setSpecularColor(Color.gray(0.05));
        root.getChildren().addAll(
                view(b.surface(), surface),
                view(b.bottom(), side),
                view(b.skirt(), side),
                view(b.spoilboard(), spoil));
        return root;
    }

    /** The spoilboard node, found by id (null when absent). */
    public static Node spoilboard(Group stock) {
        for (var n : stock.getChildren()) {
            if ("spoilboard".equals(n.getId())) return n;
        }
        return null;
    }

    private static MeshView view(FxMesh m, PhongMaterial material) {
        var tm = new TriangleMesh(VertexFormat.POINT_NORMAL_TEXCOORD);
        tm.getPoints().setAll(m.points());
        tm.getNormals().setAll(m.normals());
        tm.getTexCoords().setAll(m.texCoords());
        tm.getFaces().setAll(m.faces());
        var v = new MeshView(tm);
        v.setId(m.name());
        v.setMaterial(material);
        // Culling is off, so faces show whatever their winding and from either side.
        v.setCullFace(CullFace.NONE);
        return v;
    }

    /** Key and fill directional lights plus an ambient light. */
    public static List<Node> lights() {
        var key = new DirectionalLight(Color.gray(0.78));
        // Directions point the way the light travels. With scene -Y up, positive Y here lights the
        // stock from above.
        key.setDirection(new Point3D(1, 0.9, 0.7));
        var fill = new DirectionalLight(Color.gray(0.28));
        fill.setDirection(new Point3D(-1, 0.5, -0.4));
        var sky = new AmbientLight(Color.gray(0.42));
        return List.of(key, fill, sky);
    }

    // ── Dimension overlay ──

    /** Smallest of 1/2/5/10 × 10^n that is >= the raw step; 1 for a non-positive step. */
    public static double niceStep(double raw) {
        // The negated test also sends NaN to 1.
        if (!(raw > 0)) return 1;
        // p is the power of ten at or below raw. For raw = 37, p = 10, and the loop gives 50.
        double p = DetMath.pow(10, Math.floor(DetMath.log10(raw)));
        for (double m : new double[] {1, 2, 5, 10}) {
            if (m * p >= raw) return m * p;
        }
        // Only reached if rounding leaves 10·p below raw.
        return 10 * p;
    }

    /** Tick positions: both ends plus multiples of step from the origin coordinate, sorted; ticks closer than 0.35 steps merge, the origin or the far end taking the place. */
    public static List<Double> ticks(double length, double zero, double step) {
        var raw = new ArrayList<Double>(List.of(0d, length));
        // Starts at the first multiple of step at or after 0, measured from zero. The 1e-6 slack
        // keeps a multiple that lands on length despite rounding.
        for (double k = Math.ceil(-zero / step); zero + k * step <= length + 1e-6; k++) {
            raw.add(zero + k * step);
        }
        raw.sort(Double::compare);
        var out = new ArrayList<Double>();
        for (double v : raw) {
            // With step 10, length 203 and zero 0, the tick at 200 is 3 from 203 (under 3.5), so
            // it merges and 203 takes its place.
            if (out.isEmpty() || v - out.get(out.size() - 1) >= step * 0.35) {
                out.add(v);
            } else if (Math.abs(v - zero) < 1e-6 || v == length) {
                out.set(out.size() - 1, v); // origin or far end replaces the close tick
            }
        }
        return out;
    }

    /** Axis-label number: fixed three decimals, trailing zeros and a bare point trimmed, "-0" reads "0". */
    public static String format(JobSetup job, double mm) {
        String s = CFormat.fixed(job.units.fromMM(mm), 3);
        while (s.endsWith("0") && s.contains(".")) s = s.substring(0, s.length() - 1);
        if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        // A small negative value such as -0.0001 rounds to "-0.000", which trims to "-0".
        return s.equals("-0") ? "0" : s;
    }

    /** Axis bars with ticks and labels in job units just off the stock edges, origin ticks in red, plus an optional blue overlay with the selection's width and height. */
    public static Group makeDimensions(JobSetup job, Rect2 selection) {
        var root = new Group();
        root.setId("dimensions");
        // Built in machine coordinates under the scene transform.
        root.getTransforms().setAll(machineToScene(job));
        var ink = unlit(Color.gray(0.15));
        var originInk = unlit(Color.rgb(0xFF, 0x3B, 0x30));
        var inkColor = Color.gray(0.15);
        var originColor = Color.rgb(0xFF, 0x3B, 0x30);
        double w = job.width, h = job.height;
        double span = Math.max(w, h);
        // Slightly above the spoilboard top.
        var sb = PreviewMesh.spoilboardBounds(job);
        // The 0.05 lift keeps the overlay from z-fighting with the spoilboard surface.
        double z = sb.z() + 0.05;
        // Text height is 3% of the larger stock side, held between 2.5 and 50 mm. A 600 mm span
        // gives 18 mm text.
        double text = Math.max(2.5, Math.min(span * 0.03, 50));
        double line = Math.max(0.4, span * 0.0015);
        double gap = text * 0.6;
        double tick = text * 0.7;
        var origin = job.originOffset();
        // The step is picked in display units for about eight ticks, then converted back to mm. A
        // 300 mm span in mm gives 37.5, so ticks land every 50 mm.
        double step = job.units.toMM(niceStep(job.units.fromMM(span) / 8));
        var font = Font.font("Monospaced", FontWeight.MEDIUM, text);
        // X axis: bar at y=-gap, ticks and labels below it, axis name past the far end.
        double xLineY = -gap;
        root.getChildren().add(bar(w / 2, xLineY, z, w, line, ink));
        for (double x : ticks(w, origin.x(), step)) {
            // Labels read relative to the job origin, so a value of "0" marks the origin and gets
            // the red ink.
            boolean isZero = Math.abs(x - origin.x()) < 1e-6;
            root.getChildren().add(bar(x, xLineY - tick / 2, z, line, tick, isZero ? originInk : ink));
            root.getChildren().add(label(format(job, x - origin.x()), x, xLineY - tick - text * 0.25, z,
                    0.5, 1, font, isZero ? originColor : inkColor));
        }
        root.getChildren().add(label("X (" + job.units.abbreviation() + ")", w + text * 0.6, xLineY, z,
                0, 0.5, font, inkColor));
        // Y axis: bar at x=-gap, ticks and labels to its left, axis name past the far end.
        double yLineX = -gap;
        root.getChildren().add(bar(yLineX, h / 2, z, line, h, ink));
        for (double y : ticks(h, origin.y(), step)) {
            boolean isZero = Math.abs(y - origin.y()) < 1e-6;
            root.getChildren().add(bar(yLineX - tick / 2, y, z, tick, line, isZero ? originInk : ink));
            root.getChildren().add(label(format(job, y - origin.y()), yLineX - tick - text * 0.3, y, z,
                    1, 0.5, font, isZero ? originColor : inkColor));
        }
        root.getChildren().add(label("Y (" + job.units.abbreviation() + ")", yLineX, h + text * 0.6, z,
                0.5, 0, font, inkColor));
        if (selection != null) {
            // Selection overlay: blue dimension lines with end ticks and size labels.
            var blueColor = Color.rgb(0x00, 0x7A, 0xFF);
            var blue = unlit(blueColor);
            // The selection sits at a fixed z = 0.3, not at the spoilboard-based z used by the
            // axes.
            double zTop = 0.3;
            var bold = Font.font(Font.getDefault().getFamily(), FontWeight.BOLD, text * 1.2);
            double x0 = selection.minX(), x1 = selection.maxX();
            double y0 = selection.minY(), y1 = selection.maxY();
            double l2 = line * 2;
            double off = text * 0.9, ext = text * 0.3;
            // Width: line above the selection, label centered above it.
            double wy = y1 + off;
            root.getChildren().addAll(
                    bar((x0 + x1) / 2, wy, zTop, x1 - x0, l2, blue),
                    bar(x0, wy - (off - ext) / 2, zTop, l2, off + ext, blue),
                    bar(x1, wy - (off - ext) / 2, zTop, l2, off + ext, blue),
                    label(job.units.format(selection.width()) + " " + job.units.abbreviation(),
                            (x0 + x1) / 2, wy + text * 0.25, zTop, 0.5, 0, bold, blueColor));
            // Height: line right of the selection, label to its right.
            double hx = x1 + off;
            root.getChildren().addAll(
                    bar(hx, (y0 + y1) / 2, zTop, l2, y1 - y0, blue),
                    bar(hx - (off - ext) / 2, y0, zTop, off + ext, l2, blue),
                    bar(hx - (off - ext) / 2, y1, zTop, off + ext, l2, blue),
                    label(job.units.format(selection.height()) + " " + job.units.abbreviation(),
                            hx + text * 0.5, (y0 + y1) / 2, zTop, 0, 0.5, bold, blueColor));
        }
        return root;
    }

    /** Axis-aligned overlay bar: a thin Box centered at (cx, cy, z) in machine coordinates. */
    private static Box bar(double cx, double cy, double z, double sx, double sy, PhongMaterial m) {
        var b = new Box(sx, sy, 0.05);
        b.setTranslateX(cx);
        b.setTranslateY(cy);
        b.setTranslateZ(z);
        b.setMaterial(m);
        return b;
    }

    /** A label in machine coordinates, flipped in Y so it reads upright under the scene transform. ax/ay are anchor fractions of its bounds placed at (x, y). */
    private static Text label(String s, double x, double y, double z, double ax, double ay,
                              Font font, Color color) {
        var t = new Text(s);
        t.setFont(font);
        t.setFill(color);
        var b = t.getLayoutBounds();
        // The scene transform mirrors machine Y, so the text is mirrored back here to read
        // upright.
        t.getTransforms().add(new Scale(1, -1));
        t.setTranslateX(x - b.getMinX() - b.getWidth() * ax);
        // Bounds are measured before the flip. After the flip, maxY becomes the top, so ay = 0
        // puts the top edge at y and ay = 1 the bottom edge.
        t.setTranslateY(y + b.getMaxY() - b.getHeight() * ay);
        t.setTranslateZ(z);
        return t;
    }

    /** Opaque unlit material: the color comes from a self-illuminated 1×1 image. */
    private static PhongMaterial unlit(Color c) { return unlit(c, 1); }

    /** Unlit material with the given diffuse opacity. */
    static PhongMaterial unlit(Color c, double opacity) {
        // The diffuse color is black, and its alpha carries the opacity while the 1×1 image
        // supplies the visible color.
        var m = new PhongMaterial(Color.color(0, 0, 0, opacity));
        var px = new WritableImage(1, 1);
        px.getPixelWriter().setColor(0, 0, c);
        m.setSelfIlluminationMap(px);
        m.setSpecularColor(Color.BLACK);
        return m;
    }

    private static Color color(Float3 c) {
        // Channels outside 0..1 would make Color.color throw, so they are clamped first.
        return Color.color(clamp(c.x()), clamp(c.y()), clamp(c.z()));
    }

    private static double clamp(float v) {
        return Math.max(0, Math.min(1, v));
    }
}
