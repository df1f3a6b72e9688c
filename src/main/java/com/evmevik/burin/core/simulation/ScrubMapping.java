package com.evmevik.burin.core.simulation;

import com.evmevik.burin.core.DetMath;

/**
 * Scrubbing is travel through the machine. The pointer maps travel distance to time: a pixel covers
 * more travel the faster the drag, or the fine amount in micro mode.
 */
public final class ScrubMapping {
    /** A pixel at the truthful slow end. */
    public static final double FINE_MM_PER_PIXEL = 0.01;
    public static final double SLOW_SPEED = 20;
    public static final double FAST_SPEED = 2000;
    /** One arrow key, in millimetres. */
    public static final double ARROW_STEP_MM = 0.5;

    private ScrubMapping() {
    }

    /** Zero at the truthful slow speed, one at the fast speed, equal weighting per decade between. */
    public static double blend(double speed) {
        if (!(speed > SLOW_SPEED)) return 0;
        if (!(speed < FAST_SPEED)) return 1;
        // The fast speed is 100 times the slow, so log base 100 spans 0..1; e.g. 200 gives 0.5.
        return DetMath.log(speed / SLOW_SPEED) / DetMath.log(100);
    }

    /** The new time after a drag of {@code pixels} at the given drag speed and track width. */
    public static double time(double t, double pixels, double speed, double trackWidth, CutTimeline timeline) {
        return time(t, pixels, speed, trackWidth, timeline, false);
    }

    /** As above; in micro mode every pixel is the fine travel regardless of speed. */
    public static double time(double t, double pixels, double speed, double trackWidth, CutTimeline timeline, boolean micro) {
        if (!(timeline.duration > 0)) return 0;
        double g = millimetresPerPixel(speed, trackWidth, timeline.pathLength, micro);
        return timeline.timeAfter(t, g * pixels);
    }

    public static double millimetresPerPixel(double speed, double trackWidth, double pathLength, boolean micro) {
        // Coarse spreads the whole path across the track, e.g. 1000 mm over 500 px is 2 mm per
        // pixel.
        double coarse = Math.max(0.01, pathLength / Math.max(1, trackWidth));
        double w = micro ? 0 : blend(speed);
        // Geometric blend: at weight 0.5 between 0.01 and 2 mm it gives about 0.14 mm per pixel.
        return FINE_MM_PER_PIXEL * DetMath.pow(coarse / FINE_MM_PER_PIXEL, w);
    }
}
