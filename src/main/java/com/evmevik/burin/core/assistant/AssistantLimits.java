/*
 * Holds the bounds the assistant's commands must respect. The shorter constructors fill in
 * defaults: margin 10, minFeature 1.5, minCapHeight 6, and caps of 200 commands, 200 text
 * characters, 50,000 SVG bytes and 5,000 points.
 */
package com.evmevik.burin.core.assistant;

import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.Rect2;

/** Limits applied to assistant commands. */
public record AssistantLimits(
    Rect2 material,
    double margin,
    double minFeature,
    double minCapHeight,
    int maxCommands,
    int maxTextLength,
    int maxSVGBytes,
    int maxPoints
) {
  public AssistantLimits(Rect2 material) {
    this(material, 10.0, 1.5, 6.0);
  }

  public AssistantLimits(
      Rect2 material, double margin, double minFeature, double minCapHeight
  ) {
    this(material, margin, minFeature, minCapHeight, 200, 200, 50_000, 5_000);
  }

  /**
   * The material rectangle comes from the job setup; the other defaults match the Rect2 form.
   */
  public AssistantLimits(JobSetup job, double minFeature) {
    this(job.materialRect(), 10.0, minFeature, 6.0);
  }

  public AssistantLimits(JobSetup job) {
    this(job, 1.5);
  }
}
