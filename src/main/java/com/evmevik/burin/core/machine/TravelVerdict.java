package com.evmevik.burin.core.machine;

import com.evmevik.burin.core.Vec2;

import java.util.List;

/** The overall travel verdict: nothing to report, a blocking overrun, or an advisory warning. */
public sealed interface TravelVerdict permits TravelVerdict.Ok, TravelVerdict.Blocked, TravelVerdict.Warning {
    record Ok() implements TravelVerdict {}

    record Blocked(List<TravelOverrun> overruns) implements TravelVerdict {}

    record Warning(
        List<TravelOverrun> overruns,
        Vec2 oversize,
        Vec2 workArea
    ) implements TravelVerdict {}

    /** The shared verdict for nothing to report. */
    TravelVerdict OK = new Ok();

    /**
     * Any verdict but Ok, including a warning, stops an unprompted start.
     */
    default boolean stopsStart() { return !(this instanceof Ok); }
}
