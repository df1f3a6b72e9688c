package com.evmevik.burin.core.machine;

/**
 * Calibrates a job's time remaining against what the machine has actually run. With a fixed-rate
 * estimate whose line count matches the program, the seconds done are read from the estimate at the
 * acknowledged line (less a lookahead for buffered lines), and the factor k is read as elapsed time
 * over estimated time run. k is only read once the job has run long enough and enough is done,
 * smoothed over about 30 s, and clamped to [0.5, 3]; remaining = (estimated total − done) × k.
 *
 * <p>Without a matching estimate, the fraction comes from the line counts and the time remaining is
 * projected from the elapsed time.
 *
 * @see JobTimeEstimate
 * @see JobTimeText
 */
public final class JobProgressTracker {

    /** The fixed-rate estimate; null when none was given or its total isn't positive. */
    public final JobTimeEstimate estimate;
    /** The starting calibration factor, clamped. */
    public final double prior;
    /** The first program line this job runs (a resume skips the lines before it). */
    public final int startLine;
    /** Streamed lines before the program's own lines; they aren't counted. */
    public final int preamble;
    private double k;
    private Double lastElapsed;

    public JobProgressTracker(JobTimeEstimate estimate, double prior, int startLine, int preamble)
    {
        // An estimate whose total isn't positive is dropped here, so every later division by
        // e.total() is by a positive number.
        this.estimate = estimate != null && estimate.total() > 0 ? estimate : null;
        this.prior = clamp(prior);
        // k starts at the clamped prior and only moves once update() has enough data to calibrate.
        this.k = this.prior;
        this.startLine = Math.max(0, startLine);
        this.preamble = Math.max(0, preamble);
    }

    public JobProgressTracker(JobTimeEstimate estimate, double prior)
    { this(estimate, prior, 0, 0); }

    public JobProgressTracker(JobTimeEstimate estimate) { this(estimate, 1.0); }

    /** The program line reached after [ack] streamed lines, counting from [startLine]. */
    public int programLines(int ack) { return startLine + Math.max(0, ack - preamble); }

    public static final int lookaheadLines = 15;
    public static final double calibrationMinSeconds = 60.0;
    public static final double calibrationMinFraction = 0.05;
    public static final double smoothingSeconds = 30.0;
    public static final double factorMin = 0.5, factorMax = 3.0;

    /** The calibration factor converged on so far ([prior] until enough has run to read it). */
    public double k() { return k; }

    /** The estimated time left from [startLine] at the starting factor, or null with no estimate. */
    public Double estimatedTotal()
    {
        // This is the resume-adjusted total at the starting factor, not at the calibrated k, so it
        // stays fixed for the whole run.
        return estimate != null ? (estimate.total() - estimate.secondsAfterLines(startLine)) * prior : null;
    }

    static double clamp(double x)
    {
        // A NaN or infinite factor, for example from a zero divisor, resets to 1 rather than
        // clamping to a bound.
        if (!Double.isFinite(x)) return 1.0;
        return Math.min(factorMax, Math.max(factorMin, x));
    }

    public JobProgress update(int completedLines, int totalLines, double elapsedSec)
    { return update(completedLines, totalLines, elapsedSec, false); }

    /**
     * Folds one moment's streamed line counts and elapsed time into the calibrated reading.
     * [completedLines]/[totalLines] are in stream lines and are converted with {@link #programLines}.
     */
    public JobProgress update(int completedLines, int totalLines, double elapsedSec, boolean paused)
    {
        // The first call has no previous reading, so dt is 0 and cannot calibrate. A clock that
        // goes backwards also gives 0, never a negative weight.
        double dt = lastElapsed != null ? Math.max(0, elapsedSec - lastElapsed) : 0;
        lastElapsed = elapsedSec;
        // The counts arrive in stream lines; from here on they are program lines, offset by
        // startLine and minus the preamble.
        completedLines = programLines(completedLines);
        totalLines = programLines(totalLines);

        JobTimeEstimate e = estimate;
        if (e != null && e.lineCount() == totalLines)
        {
            // Seconds done, discounting the lines the controller may still hold in its buffer.
            double base = e.secondsAfterLines(startLine);
            // The lookahead of 15 lines assumes the controller may still buffer up to that many
            // acknowledged lines. So done time is read 15 lines back and never drops below the
            // resume point's base; early on, done stays at base and ran is 0.
            double done = Math.max(base, e.secondsAfterLines(completedLines - lookaheadLines));
            double ran = done - base;
            // k is only recalibrated after 60 s and 5% of the resumed portion, with real progress
            // (ran > 0) and time passing since the last call (dt > 0). Without dt > 0 a repeated
            // elapsed value would still be folded in; without ran > 0 the division below would be
            // by zero.
            if (elapsedSec >= calibrationMinSeconds && ran >= calibrationMinFraction * (e.total() - base)
                    && ran > 0 && dt > 0)
            {
                double raw = clamp(elapsedSec / ran);
                // This is exponential smoothing by elapsed time, not by call count, so the update
                // rate doesn't change the convergence. Example: dt = 30 s gives alpha = 1 − e⁻¹ ≈
                // 0.63; dt = 1 s gives ≈ 0.033.
                double alpha = 1 - Math.exp(-dt / smoothingSeconds);
                k = clamp(k + (raw - k) * alpha);
            }
            // Remaining time is the estimate's seconds left times the calibrated k. Example: total
            // 1000 s, done 400 s, k 1.5 gives 900 s.
            return new JobProgress(Math.min(1.0, Math.max(0.0, done / e.total())), elapsedSec,
                    Math.max(0, e.total() - done) * k, estimatedTotal(),
                    paused, completedLines, totalLines);
        }

        // With no estimate, or one whose line count no longer matches the program, the fraction
        // comes from line counts. Zero total lines gives 0 rather than dividing by zero.
        double f = totalLines > 0 ? Math.min(1.0, Math.max(0.0, completedLines / (double) totalLines)) : 0;
        // On a resume the projection starts from the resume point, not the program's start.
        double f0 = totalLines > 0 ? Math.min(1.0, startLine / (double) totalLines) : 0;
        Double etaLeft = null;
        // Example: resumed at f0 = 0.2, now f = 0.5 after 300 s: 300 × 0.5 / 0.3 = 500 s left.
        // This stays null until 60 s and 5% past the resume point, so no early wild projection is
        // given.
        if (elapsedSec >= calibrationMinSeconds && f - f0 >= calibrationMinFraction)
            etaLeft = elapsedSec * (1 - f) / (f - f0);
        return new JobProgress(f, elapsedSec, etaLeft, null, paused, completedLines, totalLines);
    }

}
