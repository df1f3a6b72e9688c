package com.evmevik.burin.core.machine;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.ControllerProfile;
import com.evmevik.burin.core.PostProcessor;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.catalog.CatalogJson;
import com.evmevik.burin.core.laser.LaserMachine;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A cutting machine: its work area, controller (flavour, and the board model
 * when known), spindle, probe settings and how the app connects to it.
 */
@JsonDeserialize(using = RouterMachine.Deser.class)
@JsonSerialize(using = RouterMachine.Ser.class)
public final class RouterMachine {

  /** How the spindle is switched during a job: by the controller (M3) or by hand. */
  public enum Spindle {
    controlled, manual;

    public String rawValue() { return name(); }

    public String label() {
      return this == controlled ? "Switched by the controller (M3)" : "Switched by hand (trim router)";
    }
  }

  public UUID id;
  public String name;
  /** The G-code flavour the controller speaks. Serializes as {@code controller}. */
  public GrblFlavor controller;
  /** The flavour and board model as one choice. */
  public ControllerChoice controllerChoice() { return ControllerChoice.of(controller, controllerModel); }

  public void controllerChoice(ControllerChoice c) {
    controller = c.flavor();
    controllerModel = c.model();
  }

  /** The controller family; GRBL when no board model is set. */
  public ControllerFamily family() { return controllerModel == null ? ControllerFamily.grbl : controllerModel.family(); }

  /** The controller board, when known; null otherwise. */
  public ControllerModel controllerModel;
  /** Where the controller answers on the network; null when there is none. */
  public NetworkController networkController;
  /** Work-area size. */
  public double width, height;
  /** Z travel. */
  public double travelZ;
  public Spindle spindle;
  /** Spindle full-on speed. */
  public int maxRPM;
  /** Delay after switching the spindle on, passed to the post. */
  public double spindleDelay;
  /** Serial baud rate. */
  public int baudRate;
  /** Rapid traverse rate in X/Y. */
  public double rapidRate;
  /** Cutting-feed ceiling; null when not set. */
  public Double maxFeed;
  /** Plunge-feed ceiling; null when not set. */
  public Double maxPlunge;

  /** Next Wave Shark cutting-feed ceiling. */
  public static final double nextWaveMaxFeed = 2500;
  /** Next Wave Shark plunge-feed ceiling. */
  public static final double nextWaveMaxPlunge = 1270;

  /** Touch-plate thickness used by the Z probe. */
  public double plateThickness;

  /** Probe protocol: how far to move down. */
  public double probeDistance;

  /** Probe protocol: probing feed. */
  public double probeFeed;
  /** Serial device path; null when not set. */
  public String port;
  /** Operator macros. */
  public List<Macro> macros = new ArrayList<>();
  /** How the app reaches the controller. */
  public MachineConnection connection = MachineConnection.usb();
  /** Run the loaded file from the controller's card. */
  public boolean runFromCard = true;
  /** A laser module mounted on the same frame; null when none. */
  public LaserModule laserModule;
  /** The length units the controller reports positions in; null when not set. */
  public Units positionUnits;

  public RouterMachine(UUID id, String name, GrblFlavor controller, double width, double height,
                       double travelZ, Spindle spindle, int maxRPM, double spindleDelay, int baudRate,
                       double rapidRate, double plateThickness, double probeDistance,
                       double probeFeed, String port) {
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
  }

  public RouterMachine(String name) {
    this(UUID.randomUUID(), name, GrblFlavor.grbl11, 300, 180, 45, Spindle.controlled,
        1000, 5, 115200, 2000, 20, 25, 100, null);
  }

  /** A field-for-field copy with its own macro list, connection, laser module and
   *  network controller. */
  public RouterMachine copy() {
    RouterMachine m = new RouterMachine(id, name, controller, width, height, travelZ, spindle,
        maxRPM, spindleDelay, baudRate, rapidRate, plateThickness, probeDistance, probeFeed, port);
    m.macros = new ArrayList<>(macros);
    m.connection = connection.copy();
    m.runFromCard = runFromCard;
    m.laserModule = laserModule == null ? null : laserModule.copy();
    m.maxFeed = maxFeed;
    m.maxPlunge = maxPlunge;
    m.positionUnits = positionUnits;
    m.controllerModel = controllerModel;
    m.networkController = networkController == null ? null : networkController.copy();
    return m;
  }

  /** The default GRBL machine. */
  public static RouterMachine generic() { return new RouterMachine("GRBL CNC"); }

  /** The Next Wave Shark preset. */
  public static RouterMachine nextWaveShark() {
    RouterMachine m = new RouterMachine("Next Wave Shark");
    m.controller = GrblFlavor.nextWave;
    m.width = 635;
    m.height = 508;
    m.travelZ = 127;
    m.spindle = Spindle.controlled;
    m.maxRPM = 1000;
    m.rapidRate = 2500;
    // The Shark preset always starts with feed and plunge ceilings; fromJson restores these same
    // values when a Next Wave machine has none saved.
    m.maxFeed = nextWaveMaxFeed;
    m.maxPlunge = nextWaveMaxPlunge;
    return m;
  }

  /** The Marlin preset: a hand-switched spindle at 250000 baud. */
  public static RouterMachine marlinMachine() {
    RouterMachine m = new RouterMachine("Marlin CNC");
    m.spindle = Spindle.manual;
    m.baudRate = 250000;
    // Set through controllerChoice so the flavour and board model change together. Family() then
    // follows the model, not the GRBL default.
    m.controllerChoice(ControllerChoice.marlin);
    return m;
  }

  /** The Onefinity preset on a Buildbotics controller. */
  public static RouterMachine onefinityMachine() {
    RouterMachine m = new RouterMachine("Onefinity");
    m.maxRPM = 24000;
    m.controllerChoice(ControllerChoice.buildbotics);
    return m;
  }

  /** The post processor for this machine's controller family and flavour. */
  public PostProcessor post(Units units) {
    switch (family()) {
      case marlin -> {
        // The Marlin post is copied, so a caller that changes the result leaves the shared profile
        // post as it was.
        return ControllerProfile.marlin.post(units).copy();
      }
      case buildbotics -> {
        // Spindle delay applies only when the controller switches the spindle.
        return ControllerProfile.onefinity
            .post(units)
            .with(spindle == Spindle.controlled, spindle == Spindle.controlled ? spindleDelay : 0);
      }
      default -> {}
    }
    // Only GRBL-family machines reach this point. Next Wave has a separate post for each unit, but
    // every other GRBL flavour uses the metric post whatever units are asked for.
    PostProcessor base = controller == GrblFlavor.nextWave
        ? (units == Units.inches ? PostProcessor.sharkInch : PostProcessor.sharkMM)
        : PostProcessor.grblMM;
    // The first argument says whether the post switches the spindle at all. A hand-switched
    // spindle gets a delay of 0, so no dwell is written for a spindle the controller doesn't
    // drive.
    return base.with(spindle == Spindle.controlled, spindle == Spindle.controlled ? spindleDelay : 0);
  }

  /** Whether a laser module is present and fitted. */
  public boolean hasLaserModule() { return laserModule != null && laserModule.fitted; }

  /** The fitted module, only on GRBL-family machines; null otherwise. */
  public LaserModule fittedLaserModule() {
    // Marlin and Buildbotics machines never yield a module laser, even with a fitted module saved.
    return family() == ControllerFamily.grbl && hasLaserModule() ? laserModule : null;
  }

  /** The name of the laser the module yields. */
  public String laserModuleName() { return name + "'s laser module"; }

  /** The laser machine the fitted module makes of this frame; null when there is none. */
  public LaserMachine moduleLaser() {
    LaserModule m = fittedLaserModule();
    if (m == null) return null;
    boolean grbl = m.codes == LaserModule.Codes.grblLaser;
    // The laser shares this machine's id, work area, baud and rapid rate. Dynamic power is kept
    // only for a GRBL-laser module.
    LaserMachine l = new LaserMachine(id, laserModuleName(), width, height, m.maxPower,
        grbl && m.dynamicPower, LaserMachine.AirAssist.none, baudRate, rapidRate, null);
    l.hasZAxis = true;
    // Each module laser gets its own connection copy, so changes made through the laser leave the
    // router's connection alone.
    l.connection = connection.copy();
    l.controller = grbl ? GrblFlavor.grbl11 : GrblFlavor.nextWave;
    // GRBL-laser modules use the focus height, never below zero; others have none.
    l.focusHeight = grbl ? Math.max(0, m.focusHeight) : 0;
    return l;
  }

  /**
   * The post processor for the module laser. A GRBL-dialect module takes the
   * router post's units and file extension. Null when there is no module.
   */
  public PostProcessor moduleLaserPost(PostProcessor routerPost) {
    LaserMachine l = moduleLaser();
    if (l == null) return null;
    PostProcessor p = PostProcessor.laser(l);
    // A Next Wave module laser keeps the laser post's own units and extension. For example,
    // routerPost with extension "nc" names the post "<name>'s laser module (GRBL laser) .nc".
    if (l.controller != GrblFlavor.nextWave && routerPost != null) {
      p.units = routerPost.units;
      p.fileExtension = routerPost.fileExtension;
      p.name = l.name + " (GRBL laser) ." + routerPost.fileExtension;
    }
    return p;
  }

  /**
   * Takes over the values the controller reports: spindle maximum, X/Y travel,
   * Z travel ($132), rapid rate ($110/$111), feed and plunge ceilings. Values
   * that are missing or not positive leave the current ones in place.
   */
  public void adopt(GrblSettings settings) {
    Double s = settings.maxSpindle();
    // The spindle maximum is rounded to a whole RPM before it is stored in the int field.
    if (s != null && s > 0) maxRPM = (int) CFormat.rounded(s);
    Double w = settings.maxTravelX();
    if (w != null && w > 0) width = w;
    Double h = settings.maxTravelY();
    if (h != null && h > 0) height = h;
    Double z = settings.number(132);
    if (z != null && z > 0) travelZ = z;
    // The slower of the X and Y rates bounds the rapid.
    Double x = settings.number(110);
    Double y = settings.number(111);
    // Both rates must be reported, or the rapid rate is left unchanged. For example, $110=3000 and
    // $111=2500 give a rapidRate of 2500.
    if (x != null && y != null && Math.min(x, y) > 0) rapidRate = Math.min(x, y);
    Double f = settings.routerMaxFeed();
    // Unlike the values above, the ceilings are taken with no positive check; only a missing value
    // leaves them unchanged.
    if (f != null) maxFeed = f;
    Double p = settings.routerMaxPlunge();
    if (p != null) maxPlunge = p;
  }

  /** A copy with only the feed and plunge ceilings adopted from the settings;
   *  null when nothing changes. */
  public RouterMachine adoptingSpeeds(GrblSettings settings) {
    // Works on a copy, so this machine keeps its values whatever the result.
    RouterMachine m = copy();
    Double f = settings.routerMaxFeed();
    if (f != null) m.maxFeed = f;
    Double p = settings.routerMaxPlunge();
    if (p != null) m.maxPlunge = p;
    // Relies on equals covering every field. When the ceilings already match, null tells the
    // caller there is nothing to save.
    return m.equals(this) ? null : m;
  }

  // MARK: - Probe protocol

  public List<String> probeZLines(double retract) {
    // No floor depth, so Z is set to the plate thickness at contact.
    return probeZLines(retract, null);
  }

  /** The commands a Z probe with the touch plate sends: probe down, set Z from the
   *  plate thickness (less {@code floorDepth} when given), then retract.
   *  Every number is written in fixed notation. */
  public List<String> probeZLines(double retract, Double floorDepth) {
    // The order matters: the probe and the pull-off run relative (G91), and the Z set runs
    // absolute. The last G90 leaves the controller in absolute mode for the moves that follow.
    return new ArrayList<>(List.of(
      "G21",  // metric
      "G91",   // relative
      "G38.2Z-" + formatFixed3(probeDistance) + "F" + formatFixed3(probeFeed),  // down to contact
      "G90",   // absolute
      "G10L20P1Z" + formatFixed3(plateThickness - (floorDepth != null ? floorDepth : 0)), // set Z at contact
      "G91",  // relative again for the pull-off
      "G0Z" + formatFixed3(retract),   // lift
      "G90"  // leave the controller absolute
    ));
  }

  /** The Z probe with a 5 retract and no floor depth. */
  public List<String> probeZLines() { return probeZLines(5, null); }

  /** The commands that set the current Z as zero, or as minus {@code floorDepth}
   *  when a positive one is given. */
  public static List<String> zeroZLines(Double floorDepth) {
    // A missing, zero or negative floor depth sets plain Z zero, with no unit change.
    if (floorDepth == null || floorDepth <= 0)
      return List.of("G10L20P1Z0");
    // G21 comes first so the negative offset is read in millimetres. For example, a floor depth of
    // 3 gives "G10L20P1Z-3.000".
    return List.of("G21", "G10L20P1Z" + formatFixed3(-floorDepth));
  }

  /** Fixed three decimals for every commanded number; never scientific form. */
  private static String formatFixed3(double v) { return CFormat.fixed(v, 3); }

  public static RouterMachine fromJson(JsonNode c) {
    // The generic machine supplies the default for every field the JSON leaves out.
    RouterMachine d = generic();
    UUID id = CatalogJson.uuid(c, "id");
    String name = CatalogJson.string(c, "name");
    String ctl = CatalogJson.optString(c, "controller");
    GrblFlavor controller = GrblFlavor.grbl11;
    // A missing controller falls back to grbl11, but a value that isn't recognised fails the whole
    // decode.
    if (ctl != null) {
      controller = GrblFlavor.fromRawValue(ctl);
      if (controller == null) throw new CatalogJson.DecodingError("Unknown controller \"" + ctl + "\".");
    }
    String sp = CatalogJson.optString(c, "spindle");
    Spindle spindle = d.spindle;
    if (sp != null) {
      try { spindle = Spindle.valueOf(sp); }
      catch (IllegalArgumentException e) { throw new CatalogJson.DecodingError("Unknown spindle \"" + sp + "\"."); }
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
    List<Macro> macros = CatalogJson.optArray(c, "macros", Macro::fromJson);
    if (macros != null) m.macros = new ArrayList<>(macros);
    JsonNode conn = c.get("connection");
    if (conn != null && conn.isObject()) m.connection = MachineConnection.fromJson(conn);
    JsonNode card = c.get("runFromCard");
    if (card != null && card.isBoolean()) m.runFromCard = card.asBoolean();
    JsonNode module = c.get("laserModule");
    if (module != null && module.isObject()) m.laserModule = LaserModule.fromJson(module);
    // Ceilings are read with no default; a Next Wave machine gets them filled in further down.
    m.maxFeed = CatalogJson.optNumber(c, "maxFeed");
    m.maxPlunge = CatalogJson.optNumber(c, "maxPlunge");
    String units = CatalogJson.optString(c, "positionUnits");
    if (units != null) {
      m.positionUnits = Units.fromRawValue(units);
      if (m.positionUnits == null) throw new CatalogJson.DecodingError("Unknown positionUnits \"" + units + "\".");
    }
    // Next Wave machines carry no board model; a malformed network controller
    // is dropped rather than failing the machine.
    if (controller != GrblFlavor.nextWave) m.controllerModel = ControllerModel.fromRawValue(
        CatalogJson.optString(c, "controllerModel"));
    JsonNode network = c.get("networkController");
    if (network != null && !network.isNull()) {
      try {
        m.networkController = NetworkController.fromJson(network);
      } catch (CatalogJson.DecodingError e) {
        m.networkController = null;
      }
    }
    // A Next Wave machine without ceilings gets the Shark defaults back.
    if (controller == GrblFlavor.nextWave) {
      if (m.maxFeed == null) m.maxFeed = nextWaveMaxFeed;
      if (m.maxPlunge == null) m.maxPlunge = nextWaveMaxPlunge;
    }
    return m;
  }

  private static double or(Double v, double d) { return v == null ? d : v; }

  private static int or(Integer v, int d) { return v == null ? d : v; }

  public ObjectNode toJson() {
    ObjectNode o = CatalogJson.object();
    o.put("id", CatalogJson.uuidString(id));
    o.put("name", name);
    // controller and spindle are dereferenced here, so both must be non-null to serialize.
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
    if (port != null) o.put("port", port);
    o.set("macros", Macro.toJson(macros));
    o.set("connection", connection.toJson());
    o.put("runFromCard", runFromCard);
    if (laserModule != null) o.set("laserModule", laserModule.toJson());
    if (maxFeed != null) o.set("maxFeed", CatalogJson.num(maxFeed));
    if (maxPlunge != null) o.set("maxPlunge", CatalogJson.num(maxPlunge));
    if (positionUnits != null) o.put("positionUnits", positionUnits.rawValue);
    if (controllerModel != null) o.put("controllerModel", controllerModel.rawValue);
    if (networkController != null) o.set("networkController", networkController.toJson());
    return o;
  }

  static final class Deser extends CatalogJson.NodeDeserializer<RouterMachine> {
    Deser() { super(RouterMachine.class, RouterMachine::fromJson); }
  }

  static final class Ser extends CatalogJson.NodeSerializer<RouterMachine> {
    Ser() { super(RouterMachine.class, RouterMachine::toJson); }
  }

  @Override
  public boolean equals(Object o) {
    // Doubles are compared with ==, so a NaN field never equals itself, and 0.0 equals -0.0.
    if (!(o instanceof RouterMachine b)) return false;
    return id.equals(b.id) && name.equals(b.name) && controller == b.controller
        && width == b.width && height == b.height && travelZ == b.travelZ && spindle == b.spindle
        && maxRPM == b.maxRPM && spindleDelay == b.spindleDelay && baudRate == b.baudRate
        && rapidRate == b.rapidRate && plateThickness == b.plateThickness
        && probeDistance == b.probeDistance && probeFeed == b.probeFeed
        && java.util.Objects.equals(port, b.port)
        && java.util.Objects.equals(macros, b.macros)
        && java.util.Objects.equals(connection, b.connection)
        && runFromCard == b.runFromCard
        && java.util.Objects.equals(laserModule, b.laserModule)
        && java.util.Objects.equals(maxFeed, b.maxFeed)
        && java.util.Objects.equals(maxPlunge, b.maxPlunge)
        && positionUnits == b.positionUnits
        && controllerModel == b.controllerModel
        && java.util.Objects.equals(networkController, b.networkController);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields equals compares, so equal machines hash alike.
    return java.util.Objects.hash(id, name, controller, width, height, travelZ, spindle, maxRPM,
        spindleDelay, baudRate, rapidRate, plateThickness, probeDistance, probeFeed, port, macros,
        connection, runFromCard, laserModule, maxFeed, maxPlunge, positionUnits, controllerModel,
        networkController);
  }

}
