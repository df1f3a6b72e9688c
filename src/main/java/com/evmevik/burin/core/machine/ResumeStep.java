package com.evmevik.burin.core.machine;

/** One step of {@link ResumePlan}'s preamble, kept as data. */
public sealed interface ResumeStep
    permits ResumeStep.Raise, ResumeStep.Spindle, ResumeStep.LaserOff, ResumeStep.Coolant, ResumeStep.MoveTo,
            ResumeStep.Lower, ResumeStep.Feed {

    record Raise(double z) implements ResumeStep {
    }

    /**
     * The speed is null when the program never set one.
     */
    record Spindle(Double speed, double waitSeconds) implements ResumeStep {
    }

    /** The laser is held off during the approach. */
    record LaserOff() implements ResumeStep {
    }

    record Coolant(boolean mist, boolean flood) implements ResumeStep {
    }

    record MoveTo(Double x, Double y) implements ResumeStep {
    }

    /**
     * The feed is null for a laser, which lowers with a rapid.
     */
    record Lower(double z, Double feed) implements ResumeStep {
    }

    record Feed(double feed) implements ResumeStep {
    }
}
