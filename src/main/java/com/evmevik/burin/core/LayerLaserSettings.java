package com.evmevik.burin.core;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.evmevik.burin.core.extensions.ParameterDescriptor;
import com.evmevik.burin.core.extensions.ParameterValues;
import com.evmevik.burin.core.toolpaths.LaserCutStrategy;
import com.evmevik.burin.core.toolpaths.LaserEngraveStrategy;
import com.evmevik.burin.core.toolpaths.LaserImageStrategy;
import com.evmevik.burin.core.toolpaths.LaserParameters;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * How a layer burns on a laser: the kind of toolpath it makes and the power,
 * speed, passes and Z step that toolpath starts with.
 */
public final class LayerLaserSettings {
  public enum Mode {
    /** Follows the vectors. */
    cut,
    /** A flat fill, no outline. */
    fill,
    /** The outline of the shape, not the filled body. */
    line,
    /**
     * Both a fill and the outline, as its label says.
     */
    fillLine,
    /** Stepping inward instead of hatching. */
    offsetFill,
    /** A placed picture. */
    image;

    public String rawValue() { return name(); }
    public static Mode fromRawValue(String raw) {
      for (Mode m : values()) if (m.name().equals(raw)) return m;
      return null;
    }

    public String label() {
      switch (this) {
        case cut: return "Cut";
        case fill: return "Engrave: fill";
        case line: return "Engrave: line";
        case fillLine: return "Engrave: fill + line";
        case offsetFill: return "Engrave: offset fill";
        case image: return "Image";
      }
      return name();
    }

    public ToolpathKind kind() {
      switch (this) {
        case cut: return LaserCutStrategy.kindID;
        case image: return LaserImageStrategy.kindID;
        default: return LaserEngraveStrategy.kindID;
      }
    }

    public String symbol() {
      switch (this) {
        case cut: return "scissors";
        case image: return "photo";
        default: return "line.3.horizontal";
      }
    }
  }

  /** What Toolpaths from layers makes for this layer. */
  @JsonProperty("mode") public Mode mode = Mode.cut;
  /** The layer's starting power, as a share of the laser's own maximum. */
  @JsonProperty("power") public double power = 0.6;
  /** Head speed while burning. */
  @JsonProperty("speed") public double speed = 1500;
  /**
   * Times to go over each shape. >1 means multiple passes, and with a non-zero
   * `zStep` the head drops that much between each, so one layer goes deeper.
   */
  @JsonProperty("passes") public int passes = 1;
  /**
   * How far the head moves before each pass, zero or negative. Needs a laser
   * with a Z axis.
   */
  @JsonProperty("zStep") public double zStep = 0.0;

  public LayerLaserSettings() {}
  public LayerLaserSettings(Mode mode, double power, double speed, int passes, double zStep) {
    this.mode = mode;
    this.power = power;
    this.speed = speed;
    this.passes = passes;
    this.zStep = zStep;
  }

  public static final ParameterDescriptor modeParameter =
    ParameterDescriptor.choice("mode", "Makes",
      java.util.stream.Stream.of(Mode.values())
        .map(m -> new ParameterDescriptor.Choice(m.rawValue(), m.label()))
        .collect(java.util.stream.Collectors.toList()),
      Mode.cut.rawValue(),
      "What Toolpaths from layers makes for this layer. Toolpaths you add keep their own type.",
      "Laser defaults")
    .withDetail("A Laser Cut along the vectors, a Laser Engrave (fill, outline or both) "
      + "or a Laser Image of a placed picture. Toolpaths you add yourself keep the type you pick.");
  public static final ParameterDescriptor powerParameter =
    ParameterDescriptor.percent("power", "Power", 0.6, new ClosedRange(0.0, 1.0),
      "Laser power a laser toolpath on this layer starts with, as a share of the laser's maximum.",
      "Laser defaults");
  public static final ParameterDescriptor speedParameter =
    ParameterDescriptor.feed("speed", "Speed", 1500, new ClosedRange(1.0, 30000.0),
      "How fast the head moves while burning this layer.", "Laser defaults");
  public static final ParameterDescriptor passesParameter =
    ParameterDescriptor.integer("passes", "Passes", 1, new ClosedRange(1.0, 50.0),
      "How many times to go over each shape on this layer.", "Laser defaults");
  public static final ParameterDescriptor zStepParameter =
    ParameterDescriptor.length("zStep", "Lower each pass by", 0.0, new ClosedRange(-5.0, 0.0),
      "Moves the head down this much before each pass. Needs a laser with a Z axis.",
      "Laser defaults");

  /**
   * The order here is the order the parameters are sanitized in and listed.
   */
  public static final List<ParameterDescriptor> parameters = List.of(
    modeParameter, powerParameter, speedParameter, passesParameter, zStepParameter);

  /** An unknown mode reads as a cut. */
  @JsonSetter("mode")
  private void setModeJson(String raw) {
    Mode m = Mode.fromRawValue(raw);
    // An unknown mode is read as `cut` instead of failing, so a file with a newer mode still
    // opens.
    mode = m != null ? m : Mode.cut;
  }

  public LayerLaserSettings copy() { return new LayerLaserSettings(mode, power, speed, passes, zStep); }

  public ParameterValues parameterValues() {
    ParameterValues v = new ParameterValues();
    v.set(modeParameter.key(), mode.rawValue());
    v.set(powerParameter.key(), power);
    v.set(speedParameter.key(), speed);
    v.set(passesParameter.key(), passes);
    v.set(zStepParameter.key(), zStep);
    return v;
  }

  public static LayerLaserSettings fromParameterValues(ParameterValues values) {
    ParameterValues v = values.copy();
    v.sanitize(parameters);
    Mode m = Mode.fromRawValue(v.string(modeParameter));
    return new LayerLaserSettings(m != null ? m : Mode.cut, v.doubleValue(powerParameter),
      v.doubleValue(speedParameter), v.integer(passesParameter), v.doubleValue(zStepParameter));
  }

  /**
   * Puts these settings onto a laser toolpath: power and speed on its tool, and
   * passes, Z step and engrave mode where its strategy takes them.
   */
  public void apply(ToolpathSpec spec, List<ParameterDescriptor> declared) {
    if (!spec.tool.isLaser()) return;
    // Power is clamped to 0 to 1 and speed is at least 1, whatever the stored settings say.
    spec.tool.laserPower = Math.min(1, Math.max(0, power));
    spec.tool.feedRate = Math.max(1, speed);
    // Passes and Z step are only set where the strategy declares them.
    Set<String> keys = new HashSet<>();
    for (ParameterDescriptor d : declared) keys.add(d.key());
    if (keys.contains(LaserParameters.passes.key()))
      spec.parameters.set(LaserParameters.passes.key(), Math.max(1, passes));
    if (keys.contains(LaserParameters.zStep.key()))
      spec.parameters.set(LaserParameters.zStep.key(), Math.min(0, zStep));
    // The engrave mode is written only when both the toolpath and this mode are engraves, so a cut
    // or image toolpath keeps its own parameters.
    if (spec.kind.equals(LaserEngraveStrategy.kindID) && mode.kind().equals(LaserEngraveStrategy.kindID))
      spec.parameters.set(LaserEngraveStrategy.mode.key(), mode.rawValue());
  }

  @Override public boolean equals(Object o) {
    if (!(o instanceof LayerLaserSettings s)) return false;
    // Doubles are compared with `==`. `hashCode` adds 0.0 so that -0.0 hashes the same as 0.0,
    // which keeps it in line with `==`.
    return mode == s.mode && power == s.power && speed == s.speed && passes == s.passes && zStep == s.zStep;
  }
  @Override public int hashCode() { return Objects.hash(mode, power + 0.0, speed + 0.0, passes, zStep + 0.0); }
}
