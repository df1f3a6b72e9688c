package com.evmevik.burin.core.machine;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Locale;

/**
 * One moment's progress of a running job: the fraction completed and how long is left. It carries
 * everything needed to say it ({@link #text}) and to work out the finish time ({@link #finish}).
 *
 * @param fraction        completed, in [0,1]
 * @param elapsed         seconds the job has run
 * @param remaining       seconds to go; null while too early or too little done to tell
 * @param estimatedTotal  the estimated run time at the starting factor; null with no fixed-rate estimate
 * @param paused          the job is paused
 * @param linesDone       program lines acknowledged so far
 * @param lineTotal       the program's line count
 */
public record JobProgress(double fraction, double elapsed, Double remaining, Double estimatedTotal,
                          boolean paused, int linesDone, int lineTotal)
{
    /** The wall-clock instant {@link #remaining} is away from [now]; null when there's no remaining. */
    public Instant finish(Instant now)
    {
        // Seconds are converted to nanoseconds and rounded. Example: 90.5 s gives 90 500 000 000
        // ns.
        return remaining == null ? null : now.plusNanos(Math.round(remaining * 1e9));
    }

    /**
     * The progress phrase: while paused no finish time is given. [now]/[locale]/[zone] are
     * parameters so the clock reading is testable.
     */
    public String text(Instant now, Locale locale, ZoneId zone)
    {
        // While paused the finish time would keep drifting, so the paused phrase gets no clock
        // reading.
        if (paused)
            return JobTimeText.paused(fraction, remaining);
        Instant f = finish(now);
        return JobTimeText.running(fraction, elapsed, remaining,
                f != null ? JobTimeText.clock(f, locale, zone) : null);
    }

    /** The progress phrase for now, in the default locale and time zone. */
    public String text()
    {
        return text(Instant.now(), java.util.Locale.getDefault(), ZoneId.systemDefault());
    }
}
