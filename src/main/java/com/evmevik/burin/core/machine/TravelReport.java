package com.evmevik.burin.core.machine;

/** The pre-flight travel report. */
public record TravelReport(
    JobExtents extents,
    MachineTravel travel,
    TravelVerdict verdict,
    String logLine
) {}
