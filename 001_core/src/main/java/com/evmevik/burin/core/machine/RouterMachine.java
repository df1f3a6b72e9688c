/*
 * RouterMachine holds a machine profile: work area, spindle, rates, probe settings, serial port
 * and macros, with presets built on a generic default. It turns these into a post-processor for a
 * chosen unit system and into G-code lines for Z probing and zeroing, and it can take limits from
 * a controller's reported settings. JSON goes through CatalogJson, and Jackson reaches fromJson
 * and toJson through the nested Deser and Ser. Fields are public and mutable, and equals and
 * hashCode cover every field, macros included.
 */
package com.evmevik.burin.core.machine;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.PostProcessor;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.catalog.CatalogJson;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** The user's machine profile. */
@JsonDeserialize(using = RouterMachine.Deser.class)
@JsonSerialize(using = RouterMachine.Ser.class)
public final class RouterMachine {
  /**
   * Compared first in equals; the one-argument constructor fills it with a random UUID.
   */
  public UUID id;
  public String name;
  public GrblFlavor controller;
  /** Usable work area, mm. */
  public double width;
  public double height;
  /**
   * Z travel in mm; adopt fills it from GRBL setting 132 when that value is positive.
   */
  public double travelZ;
  public Spindle spindle;
  public int maxRPM;
  /** Seconds to let the spindle spin up. */
  public double spindleDelay;
  /** Serial baud rate. */
  public int baudRate;
  /**
   * adopt sets this to the smaller of GRBL settings 110 and 111, so the rate suits both the X and
   * Y axes.
   */
  public double rapidRate;
  /** Touch plate thickness, mm. */
  public double plateThickness;
  /** Downward probe range, mm. */
  public double probeDistance;
  public double probeFeed;
  /** Last-used serial port path. */
  public String port;

  /** Macro slots. */
  public List<Macro> macros;

  /** How the spindle is turned on. */
  public enum Spindle {
    controlled,
    manual;

    /**
     * The constant's name is what toJson writes and what Spindle.valueOf reads back in fromJson,
     * so renaming a constant changes stored data.
     */
    public String rawValue() {
      return name();
    }

    public String label() {
      return this == controlled ? "Switched by the controller (M3)" : "Switched by hand (trim router)";
    }
  }

  /**
   * Always starts with an empty macro list; copy and fromJson replace it afterwards.
   */
  public RouterMachine(
      UUID id, String name, GrblFlavor controller, double width, double height,
      double travelZ, Spindle spindle, int maxRPM, double spindleDelay, int baudRate,
      double rapidRate, double plateThickness, double probeDistance, double probeFeed, String port) {
    this.id = id;
    this.name = name;
    this.controller = controller;
    this.width = width;
    this.height = height;
    this.travelZ = travelZ;
    this.spindle = spindle;
    this.maxRPM = maxRPM;
    this.spindleDelay = spindleDelay;
    this.baudRate = baudRate;
    this.rapidRate = rapidRate;
    this.plateThickness = plateThickness;
    this.probeDistance = probeDistance;
    this.probeFeed = probeFeed;
    this.port = port;
    this.macros = new ArrayList<>();
  }

  /** A fresh generic GRBL profile. */
  public RouterMachine(String name) {
    // Defaults are a 300 by 180 mm area, 45 mm Z, 1000 RPM, a 5 s spin-up, 115200 baud, rapid
    // 2000, a 20 mm plate, a 25 mm probe range and probe feed 100.
    this(UUID.randomUUID(), name, GrblFlavor.grbl11, 300, 180, 45, Spindle.controlled,
        1000, 5, 115200, 2000, 20, 25, 100, null);
  }

  /** Independent copy (the macro list is copied, its entries shared). */
  public RouterMachine copy() {
    RouterMachine m = new RouterMachine(
        id, name, controller, width, height, travelZ, spindle, maxRPM, spindleDelay,
        baudRate, rapidRate, plateThickness, probeDistance, probeFeed, port);
    // The macros list is replaced so adding to or removing from the copy's list leaves this
    // profile's list unchanged.
    m.macros = new ArrayList<>(macros);
    return m;
  }

  /** A generic GRBL machine. */
  public static RouterMachine generic() {
    return new RouterMachine("GRBL CNC");
  }

  /** A preset for the Next Wave Shark. */
  public static RouterMachine nextWaveShark() {
    // Starts from the generic defaults, so spindleDelay, baudRate and the probe settings keep
    // their generic values.
    RouterMachine m = new RouterMachine("Next Wave Shark");
    m.controller = GrblFlavor.nextWave;
    m.width = 635;   // 25"
    m.height = 508;  // 20"
    m.travelZ = 127; // 5"
    m.spindle = Spindle.controlled;
    m.maxRPM = 1000;
    m.rapidRate = 2500;
    return m;
  }

  /** This machine's flavor family + units → a matching post-processor. */
  public PostProcessor post(Units units) {
    // Only the nextWave flavor looks at units; every other flavor gets grblMM even when inches are
    // asked for.
    PostProcessor base = controller == GrblFlavor.nextWave
        ? (units == Units.inches ? PostProcessor.sharkInch : PostProcessor.sharkMM)
        : PostProcessor.grblMM;
    // A manually switched spindle passes false and a zero delay, so the configured spindleDelay
    // only takes effect under controller switching.
    return base.with(spindle == Spindle.controlled, spindle == Spindle.controlled ? spindleDelay : 0);
  }

  /** Adopt limits + rates from a connected controller's settings (“Read from machine”). */
  public void adopt(GrblSettings settings) {
    // Each value is applied only when present and positive, so a missing or zero setting keeps the
    // profile's current value.
    Double s = settings.maxSpindle();
    if (s != null && s > 0) {
      maxRPM = (int) CFormat.rounded(s);
    }
    Double w = settings.maxTravelX();
    if (w != null && w > 0) width = w;
    Double h = settings.maxTravelY();
    if (h != null && h > 0) height = h;
    Double z = settings.number(132);
    if (z != null && z > 0) travelZ = z;
    Double x = settings.number(110), y = settings.number(111);
    // Both rates must be present and positive; for example, X 3000 and Y 2500 give a rapidRate of
    // 2500.
    if (x != null && y != null && Math.min(x, y) > 0) rapidRate = Math.min(x, y);
  }

  public List<String> probeZLines(double retractMillimetres) {
    // A null floor depth is treated as zero offset.
    return probeZLines(retractMillimetres, null);
  }

  /**
   * Probes Z down onto the plate, zeroes Z at the plate's top (less {@code floorDepth}), then
   * retracts; runs in G21 and ends in G90.
   */
  public List<String> probeZLines(double retractMillimetres, Double floorDepthMillimetres) {
    // G91 makes the probe move and the retract relative, and G90 restores absolute mode after
    // each. G10 L20 P1 sets the current Z in work offset 1 to the given value. For example, with a
    // 20 mm plate and a 2 mm floor depth, Z is set to 18.
    return new ArrayList<>(List.of("G21", "G91",
        "G38.2Z-" + n(probeDistance) + "F" + n(probeFeed),
        "G90", "G10L20P1Z" + n(plateThickness - (floorDepthMillimetres != null ? floorDepthMillimetres : 0)),
        "G91", "G0Z" + n(retractMillimetres), "G90"));
  }

  /**
   * Retracts 5 mm by default.
   */
  public List<String> probeZLines() {
    return probeZLines(5, null);
  }

  /** The G10 zero alone; a positive {@code floorDepth} (mm) sets Z = -floorDepth instead of 0. */
  public static List<String> zeroZLines(Double floorDepthMillimetres) {
    // A zero, negative or null depth sets plain Z0. A positive depth such as 3 emits G21 first, so
    // that the following Z-3 is read in millimetres.
    if (floorDepthMillimetres == null || floorDepthMillimetres <= 0) {
      return List.of("G10L20P1Z0");
    }
    return List.of("G21", "G10L20P1Z" + n(-floorDepthMillimetres));
  }

  private static String n(double v) {
    return CFormat.fixed(v, 3);
  }

  /** Decodes a machine; absent fields fall back to the {@link #generic()} profile. */
  public static RouterMachine fromJson(JsonNode c) {
    // Supplies only the fallback values; its random id is never used, since id is read from the
    // JSON.
    RouterMachine d = RouterMachine.generic();
    var id = CatalogJson.uuid(c, "id");
    var name = CatalogJson.string(c, "name");
    String ctl = CatalogJson.optString(c, "controller");
    GrblFlavor controller;
    if (ctl != null) {
      // An unrecognised controller string fails decoding instead of falling back; only an absent
      // field defaults to grbl11.
      controller = GrblFlavor.fromRawValue(ctl);
      if (controller == null) {
        throw new CatalogJson.DecodingError("Unknown controller \"" + ctl + "\".");
      }
    } else {
      controller = GrblFlavor.grbl11;
    }
    String sp = CatalogJson.optString(c, "spindle");
    Spindle spindle = d.spindle;
    if (sp != null) {
      try {
        // valueOf needs an exact, case-sensitive match with a constant name.
        spindle = Spindle.valueOf(sp);
      } catch (IllegalArgumentException e) {
        throw new CatalogJson.DecodingError("Unknown spindle \"" + sp + "\".");
      }
    }
    RouterMachine m = new RouterMachine(
        id, name, controller,
        or(CatalogJson.optNumber(c, "width"), d.width),
        or(CatalogJson.optNumber(c, "height"), d.height),
        or(CatalogJson.optNumber(c, "travelZ"), d.travelZ),
        spindle,
        or(CatalogJson.optInteger(c, "maxRPM"), d.maxRPM),
        or(CatalogJson.optNumber(c, "spindleDelay"), d.spindleDelay),
        or(CatalogJson.optInteger(c, "baudRate"), d.baudRate),
        or(CatalogJson.optNumber(c, "rapidRate"), d.rapidRate),
        or(CatalogJson.optNumber(c, "plateThickness"), d.plateThickness),
        or(CatalogJson.optNumber(c, "probeDistance"), d.probeDistance),
        or(CatalogJson.optNumber(c, "probeFeed"), d.probeFeed),
        CatalogJson.optString(c, "port"));
    // When the field is absent, the constructor's empty list remains.
    List<Macro> macros = CatalogJson.optArray(c, "macros", Macro::fromJson);
    if (macros != null) {
      m.macros = new ArrayList<>(macros);
    }
    return m;
  }

  /**
   * Unboxes an optional JSON value, using the default when the field is absent.
   */
  private static double or(Double v, double d) {
    return v == null ? d : v;
  }

  private static int or(Integer v, int d) {
    return v == null ? d : v;
  }

  /** Encodes the machine. {@code port} is omitted when null. */
  public ObjectNode toJson() {
    ObjectNode o = CatalogJson.object();
    o.put("id", CatalogJson.uuidString(id));
    o.put("name", name);
    // Writes the same raw value that GrblFlavor.fromRawValue accepts when decoding.
    o.put("controller", controller.rawValue);
    o.set("width", CatalogJson.num(width));
    o.set("height", CatalogJson.num(height));
    o.set("travelZ", CatalogJson.num(travelZ));
    o.put("spindle", spindle.rawValue());
    o.put("maxRPM", maxRPM);
    o.set("spindleDelay", CatalogJson.num(spindleDelay));
    o.put("baudRate", baudRate);
    o.set("rapidRate", CatalogJson.num(rapidRate));
    o.set("plateThickness", CatalogJson.num(plateThickness));
    o.set("probeDistance", CatalogJson.num(probeDistance));
    o.set("probeFeed", CatalogJson.num(probeFeed));
    // Absent port decodes back to null, so omitting it round-trips.
    if (port != null) {
      o.put("port", port);
    }
    // Always written, even when the list is empty.
    o.set("macros", Macro.toJson(macros));
    return o;
  }

  /**
   * Lets Jackson decode a RouterMachine through fromJson, so the defaults and errors there also
   * apply to Jackson decoding.
   */
  static final class Deser extends CatalogJson.NodeDeserializer<RouterMachine> {
    Deser() { super(RouterMachine.class, RouterMachine::fromJson); }
  }

  static final class Ser extends CatalogJson.NodeSerializer<RouterMachine> {
    Ser() { super(RouterMachine.class, RouterMachine::toJson); }
  }

  @Override public boolean equals(Object o) {
    if (!(o instanceof RouterMachine b)) return false;
    // The doubles are compared exactly with ==, so profiles whose values differ by any amount are
    // unequal.
    return id.equals(b.id) && name.equals(b.name) && controller == b.controller
        && width == b.width && height == b.height && travelZ == b.travelZ && spindle == b.spindle
        && maxRPM == b.maxRPM && spindleDelay == b.spindleDelay && baudRate == b.baudRate
        && rapidRate == b.rapidRate && plateThickness == b.plateThickness
        && probeDistance == b.probeDistance && probeFeed == b.probeFeed
        && Objects.equals(port, b.port) && Objects.equals(macros, b.macros);
  }

  /**
   * Hashes the same sixteen fields that equals compares, keeping the two consistent.
   */
  @Override public int hashCode() {
    return Objects.hash(id, name, controller, width, height, travelZ, spindle, maxRPM,
        spindleDelay, baudRate, rapidRate, plateThickness, probeDistance, probeFeed, port, macros);
  }
}
