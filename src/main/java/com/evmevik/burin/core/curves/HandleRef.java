package com.evmevik.burin.core.curves;

/** A handle of a path segment, by segment index and whether it is the first one. */
public record HandleRef(int segment, boolean first) {}
