package com.evmevik.burin.desktop.preview;

import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.JobSetup;

import javafx.geometry.Point3D;
import javafx.scene.PerspectiveCamera;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

/**
 * The viewport camera: an orbit about a target point, in millimetres, never
 * scaled.
 */
public final class OrbitCamera {

    /** Vertical field of view, fixed: dolly is distance, never FOV. */
    public static final double fieldOfView = 50.0;

    public Point3D target = Point3D.ZERO;
    public double yaw = 0;
    public double pitch = 0;
    public double distance = 1;

    public double span = 1;

    /** Fit the whole board on first view. */
    public void home(JobSetup job, double aspect) {
        // Span is the larger board side, so every other camera distance and clip plane scales with
        // it.
        span = Math.max(job.width, job.height);
        double vertical = Math.toRadians(fieldOfView) / 2;
        // Horizontal half-angle from the aspect ratio; the 0.2 floor keeps a very narrow viewport
        // from driving the distance toward infinity.
        double horizontal = DetMath.atan(DetMath.tan(vertical) * Math.max(0.2, aspect));
        // Frame 0.8 span within the tighter half-angle, and never come closer than 1.22 span.
        distance = Math.max(span * 1.22, span * 0.8 / DetMath.tan(Math.min(vertical, horizontal)));
        target = Point3D.ZERO;
        yaw = 0;
        // atan2(0.7, 1) is about 35 degrees of pitch.
        pitch = Math.toDegrees(DetMath.atan2(0.7, 1)); // Elevated view looks down.
    }

    /**
     * Near clip grows with the board but never drops below 2 mm, which keeps depth precision on
     * small boards.
     */
    public double near() { return Math.max(2, span * 0.01); }
    public double far() { return span * 60; }

    /** World position of the eye. */
    public Point3D position() {
        double pitchRadians = Math.toRadians(pitch);
        double yawRadians = Math.toRadians(yaw);
        double horizontal = distance * DetMath.cos(pitchRadians);
        // The eye sits `distance` back along the view direction; positive pitch puts it at lower
        // Y, which is up in machine terms.
        return new Point3D(
            target.getX() - horizontal * DetMath.sin(yawRadians),
            target.getY() - distance * DetMath.sin(pitchRadians),
            target.getZ() - horizontal * DetMath.cos(yawRadians));
    }

    /** Screen-right in world space (pans translate with the cursor). */
    public Point3D right() {
        double yawRadians = Math.toRadians(yaw);
        return new Point3D(DetMath.cos(yawRadians), 0, -DetMath.sin(yawRadians));
    }

    /** Screen-up in world space. */
    public Point3D up() {
        double pitchRadians = Math.toRadians(pitch);
        double yawRadians = Math.toRadians(yaw);
        return new Point3D(
            DetMath.sin(yawRadians) * DetMath.sin(pitchRadians),
            -DetMath.cos(pitchRadians),
            DetMath.sin(pitchRadians) * DetMath.cos(yawRadians));
    }

    public void orbit(double deltaX, double deltaY) {
        // 0.4 degrees per pixel; yaw is left unwrapped and may grow without bound.
        yaw = yaw + deltaX * 0.4;
        // Pitch stops at ±89 degrees so the view never reaches straight up or down, where yaw
        // would lose meaning.
        pitch = Math.max(-89, Math.min(89, pitch + deltaY * 0.4));
    }

    /** A turn of `degrees` about world up, pitch untouched. */
    public void turn(double degrees) { yaw = yaw + degrees; }

    public void pan(double deltaX, double deltaY, double viewportHeight) {
        // World units per screen pixel at the target's depth, so a pan moves the target exactly
        // with the cursor; the floor of 1 guards a zero-height viewport.
        double unitsPerPixel = 2 * distance * DetMath.tan(Math.toRadians(fieldOfView) / 2)
            / Math.max(1, viewportHeight);
        target = target
            .subtract(right().multiply(deltaX * unitsPerPixel))
            .add(up().multiply(deltaY * unitsPerPixel));
    }

    public void zoom(double factor) {
        // Rejects zero, negative, NaN and infinite factors; `!(factor > 0)` also catches NaN.
        if (!(factor > 0) || Double.isInfinite(factor)) return;
        // Distance stays between 0.05 and 30 spans, inside the far clip of 60 spans.
        distance = Math.max(span * 0.05, Math.min(span * 30, distance * factor));
    }

    /** Scroll wheel: exponential so equal clicks zoom equally at any distance. */
    public void scrollZoom(double scrollY) {
        // scrollY of +100 gives a factor of exp(-0.5), about 0.61, which moves the camera closer.
        zoom(DetMath.exp(-scrollY * 0.005));
    }

    public void apply(PerspectiveCamera camera) {
        camera.setVerticalFieldOfView(true);
        camera.setFieldOfView(fieldOfView);
        camera.setNearClip(near());
        camera.setFarClip(far());
        // Order matters: move to the target, yaw, then pitch, then back off by `distance`; this
        // has to agree with position().
        camera.getTransforms().setAll(
            new Translate(target.getX(), target.getY(), target.getZ()),
            new Rotate(yaw, Rotate.Y_AXIS),
            new Rotate(-pitch, Rotate.X_AXIS),
            new Translate(0, 0, -distance));
    }

    /** True when the viewpoint is above the given machine Z (machine Z > 0 is up). */
    public boolean isAbove(double machineZ) {
        // position() is in scene coordinates, where scene Y = -machine Z and Y grows downward,
        // so machine Z is negated and a smaller Y is higher.
        return position().getY() < -machineZ;
    }
}
