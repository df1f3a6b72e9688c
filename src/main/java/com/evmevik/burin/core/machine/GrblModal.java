package com.evmevik.burin.core.machine;

import java.util.List;

/**
 * The motion and distance modes in force, as far as the G words of the lines seen so far set them.
 */
public final class GrblModal {
    /** Last motion-mode G word: 0, 1, 2, 3 or 80. Starts at G0. */
    public int motion = 0;
    /**
     * Absolute (G90) is assumed until a G91 is seen.
     */
    public boolean absolute = true;

    /**
     * Callers fold a line into a copy so the original state stays as it was.
     */
    public GrblModal copy() {
        GrblModal m = new GrblModal();
        m.motion = motion;
        m.absolute = absolute;
        return m;
    }

    /** Fold one line's distance-mode and motion-mode words into this state. */
    public void apply(String line) {
        for (Grbl.Word w : Grbl.words(line)) {
            if (w.letter() != 'G') continue;
            double v = w.value();
            // Exact comparison means G2.5 or similar leaves the motion mode unchanged. Any other G
            // word is ignored.
            if (v == 0 || v == 1 || v == 2 || v == 3 || v == 80)
                motion = (int) v;
            else if (v == 90)
                absolute = true;
            else if (v == 91)
                absolute = false;
        }
    }

    /** Modal state entering job.get(index), from the job's start. */
    public static GrblModal before(List<String> job, int index) {
        GrblModal m = new GrblModal();
        // The index is clamped, so a negative index gives the starting state and one past the end
        // folds in the whole job.
        int n = Math.min(Math.max(0, index), job.size());
        for (int i = 0; i < n; i++)
            m.apply(job.get(i));
        return m;
    }
}
