package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.relief.ReliefDetail;

/** A relief tool's reach plus the best finishing tool found, or null when there is none. */
public record ReliefReachInfo(double reach, ReliefDetail.BestTool best) {
}
