package com.evmevik.burin.desktop.preview;

import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.simulation.BitShape;

import java.util.List;

import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Cylinder;
import javafx.scene.shape.Sphere;
import javafx.scene.transform.Rotate;

/** The tool model in the spindle: a lathed bit with a nut on the shank, or for a laser a head,
 * a stack and a beam with a dot at its tip. */
public final class BitModel {

    private BitModel() {}

    /**
     * Every part of the laser model is placed along the Z axis above the beam tip at Z 0.
     */
    public static Group make(Tool tool) {
        Group root = new Group();
        if (tool.isLaser()) {
            // the laser head
            root.getChildren().add(ShadedMesh.box(40, 40, 45, 0, 0, 44.5, PbrMaterial.HEAD));
            // the stack between the head and the beam
            root.getChildren().add(ShadedMesh.cylinder(5, 12, 32, 48, 4, PbrMaterial.HEAD));
            // the beam: an unlit vertical cylinder, at least 0.25 mm in radius
            Cylinder beam = upright(new Cylinder(Math.max(0.25, tool.radius()), 12));
            // The beam and its dot share the id "beam" so showBeam toggles both.
            beam.setId("beam");
            beam.setMaterial(PreviewScene.unlit(Color.color(0.45, 0.55, 1.0), 0.85));
            beam.setTranslateZ(6);
            // the dot where the beam meets the work
            Sphere dot = new Sphere(Math.max(0.6, tool.radius() * 2));
            dot.setId("beam");
            dot.setMaterial(PreviewScene.unlit(Color.WHITE, 1));
            dot.setTranslateZ(0.2);
            root.getChildren().addAll(beam, dot);
            return root;
        }
        // The same outline call as in occluder, so the shadow matches the drawn bit.
        List<Vec2> outline = BitShape.outline(tool, 50, 24);
        // the bit itself: the outline turned on a lathe, in steel
        root.getChildren().add(ShadedMesh.lathe(outline, 96, PbrMaterial.STEEL));
        double shankTop = shankTop(outline);
        double nutR = nutRadius(tool);
        // The nut runs from 6 below to 12 above the shank top.
        root.getChildren().add(ShadedMesh.cylinder(nutR, shankTop - 6, shankTop + 12, 96, 6,
                PbrMaterial.NUT));
        return root;
    }

    /** The tool's shape as contact-shadow casters: cylinders and boxes. */
    public static BitShadow.Occluder occluder(Tool tool) {
        if (tool.isLaser()) {
            // Shadow shapes for the laser: the stack cylinder as drawn, and a box that stands in
            // for the head.
            return new BitShadow.Occluder(
                    List.of(new BitShadow.Cylinder(5, 12, 32)),
                    List.of(new BitShadow.Box(20, 20, 22, 67)));
        }
        List<Vec2> outline = BitShape.outline(tool, 50, 24);
        double shankTop = shankTop(outline);
        var cylinders = new java.util.ArrayList<BitShadow.Cylinder>(BitShadow.lathe(outline));
        cylinders.add(new BitShadow.Cylinder(nutRadius(tool), shankTop - 6, shankTop + 12));
        return new BitShadow.Occluder(cylinders, List.of());
    }

    /** Re-shades the model's {@link ShadedMesh} parts for a viewpoint. */
    public static void shade(Node model, Point3D eye) {
        // Only direct children of a group are re-shaded; nested nodes are skipped.
        if (!(model instanceof Group group) || eye == null) return;
        for (Node child : group.getChildren()) {
            if (child instanceof ShadedMesh mesh) mesh.update(eye);
        }
    }

    private static double shankTop(List<Vec2> outline) {
        // With no outline the shank top falls back to 50.
        return outline.isEmpty() ? 50 : outline.get(outline.size() - 1).y();
    }

    private static double nutRadius(Tool tool) {
        // 1.6 times the shank diameter, at least 11
        return Math.max(BitShape.shankDiameter(tool) * 1.6, 11);
    }

    /** Show/hide the laser beam. No-op for models without one. */
    public static void showBeam(Node model, boolean on) {
        if (!(model instanceof Group group)) return;
        for (Node child : group.getChildren()) {
            if ("beam".equals(child.getId())) child.setVisible(on);
        }
    }

    private static Cylinder upright(Cylinder beam) {
        // A JavaFX cylinder stands along Y; turning it 90 degrees about X makes it vertical in the
        // Z-up scene.
        beam.getTransforms().add(new Rotate(90, Rotate.X_AXIS));
        return beam;
    }
}
