package com.evmevik.burin.core.machine;

/** A job reach past a travel edge: how far, the first line that gets there and how far into the job
 * that is; sure is false when the firmware might count its travel differently. */
public record TravelOverrun(TravelAxis axis, boolean high, double distance, int line, double seconds,
                            boolean sure) {}
