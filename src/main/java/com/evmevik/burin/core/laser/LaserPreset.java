package com.evmevik.burin.core.laser;

import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.machine.GrblFlavor;
import com.evmevik.burin.core.machine.MachineConnection;
import com.evmevik.burin.core.machine.RouterMachine;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * A known laser, with the material library it ships with: one burn setting per material, as a
 * folder of laser tools.
 */
public final class LaserPreset {

    /**
     * The id, title and machine are read by callers as given; note() compares the supplied
     * machine's name with a machine name, so every call to it builds a fresh machine.
     */
    public final String id;
    public final String title;
    public final Supplier<LaserMachine> machine;

    /** The laser library, one setting per material, filed in a folder named after the laser. */
    public final List<Tool> tools;

    /** What the machine needs to know, or null when there is nothing to say. */
    public final String note;

    /**
     * A preset with nothing for the machine to know; note() then returns null for it.
     */
    public LaserPreset(String id, String title, Supplier<LaserMachine> machine, List<Tool> tools) {
        this(id, title, machine, tools, null);
    }

    public LaserPreset(String id, String title, Supplier<LaserMachine> machine, List<Tool> tools, String note) {
        this.id = id;
        this.title = title;
        this.machine = machine;
        this.tools = tools;
        this.note = note;
    }

    /**
     * Shared by both Mecpow presets, so a change here shows for the X3 and the X3 Pro alike.
     */
    static final String mecpowNote = "Connects over USB, or over Wi-Fi to its MKS board "
            + "(its own network, 192.168.4.1 port 8080).";

    /** The preset's network details: no address, port 8080. */
    static MachineConnection mecpowWifi() {
        // The address is left empty and only the port is fixed; the second argument is passed as
        // it stands.
        return MachineConnection.laserNetwork("", "12345678", MachineConnection.mecpowPort);
    }

    /** The note of the first preset whose machine name starts the given name, null when there is none. */
    public static String note(String machineName) {
        // First match wins, in the order of all: "Mecpow X3 Pro" starts with "Mecpow X3", so it
        // gets the X3's note; both carry the same note today, but giving them different notes
        // would need the Pro ahead of the X3 in all.
        for (LaserPreset p : all)
            if (machineName != null && machineName.startsWith(p.machine.get().name))
                return p.note;
        // Also reached when machineName is null, since the null check sits inside the loop.
        return null;
    }

    /**
     * Both Mecpow lasers start from these numbers; the Pro overwrites width, height and rapid rate
     * afterwards, so the shared values must stay the X3's.
     */
    private static LaserMachine mecpow(String name) {
        var m = new LaserMachine(name, 400, 410, 1000, true, 10000);
        m.connection = mecpowWifi();
        return m;
    }

    /**
     * Power runs 0 to 1 and speed is the feed in mm/min; cut picks the beam width in mecpowTools.
     */
    record Row(String name, double power, double speed, boolean cut) {}
    private static Row r(String name, double power, double speed, boolean cut) {
        return new Row(name, power, speed, cut);
    }

    /** One laser tool per row, filed under "Laser / " and the laser's name. Every tool carries
     *  its power (0-1) and feed directly; cuts get a wider beam than engravings. */
    static List<Tool> mecpowTools(String laser, List<Row> rows) {
        // The rows keep their order, which is the library order that LaserSettingsPanel.groups
        // preserves within a folder.
        var out = new ArrayList<Tool>(rows.size());
        for (var row : rows) {
            // Beam width 0.15 for cuts and 0.1 for engravings; inside and outside cuts are offset
            // by half of it.
            var t = Tool.laser(row.name(), "", row.power(), row.speed(), row.cut() ? 0.15 : 0.1);
            // The folder is built from the title with wattage, not the machine name, so renaming a
            // title moves its tools to a new folder.
            t.group = "Laser / " + laser;
            out.add(t);
        }
        return out;
    }

    /**
     * The tool list is built once, when the class loads, while the machine is built on every
     * get().
     */
    public static final LaserPreset mecpowX3 = new LaserPreset("mecpow-x3", "Mecpow X3 (5 W)",
            () -> mecpow("Mecpow X3"), mecpowTools("Mecpow X3 (5 W)", List.of(
                    r("Wood board engrave", 1.00, 2500, false),
                    r("Bamboo engrave", 1.00, 2500, false),
                    r("Solid wood engrave", 1.00, 2500, false),
                    r("Leather engrave", 1.00, 2000, false),
                    r("Glass engrave (paint the surface first)", 1.00, 700, false),
                    r("Ceramic engrave (apply heat transfer paper first)", 1.00, 700, false),
                    r("Acrylic engrave (paint the surface first)", 1.00, 1500, false),
                    r("Stainless steel mark", 1.00, 300, false),
                    r("Anodized metal mark", 1.00, 800, false),
                    r("Fabric engrave", 0.40, 5000, false),
                    r("Board 2 mm cut", 1.00, 180, true),
                    r("Board 3 mm cut", 1.00, 120, true),
                    r("Board 4 mm cut", 1.00, 90, true),
                    r("Cardboard cut", 1.00, 1500, true),
                    r("Leather cut", 1.00, 100, true),
                    r("Fabric cut", 1.00, 1500, true))),
            mecpowNote);

    // The Pro has a square 410 mm bed and a lower rapid rate than the X3.
    public static final LaserPreset mecpowX3Pro = new LaserPreset("mecpow-x3-pro",
            "Mecpow X3 Pro (10 W)", () -> { var m = mecpow("Mecpow X3 Pro");
            // These assignments must follow mecpow(), which sets the X3's size and rapid rate
            // first.
            m.width = 410; m.height = 410; m.rapidRate = 6000; return m;
            }, mecpowTools("Mecpow X3 Pro (10 W)", List.of(
                    r("Wood board engrave", 1.00, 5000, false),
                    r("Bamboo engrave", 1.00, 5000, false),
                    r("Solid wood engrave", 1.00, 5000, false),
                    r("Leather engrave", 1.00, 4500, false),
                    r("Glass engrave (paint the surface first)", 1.00, 1200, false),
                    r("Ceramic engrave (apply heat transfer paper first)", 1.00, 1200, false),
                    r("Acrylic engrave (paint the surface first)", 1.00, 2500, false),
                    r("Stainless steel mark", 1.00, 600, false),
                    r("Anodized metal mark", 1.00, 1500, false),
                    r("Fabric engrave", 0.20, 5000, false),
                    r("Board 2 mm cut", 1.00, 300, true),
                    r("Board 3 mm cut", 1.00, 250, true),
                    r("Board 4 mm cut", 1.00, 200, true),
                    r("Board 7 mm cut", 1.00, 90, true),
                    r("Cardboard cut", 1.00, 2500, true),
                    r("Leather cut", 1.00, 2000, true),
                    r("Fabric cut", 1.00, 2500, true))),
            mecpowNote);

    // The Shark's laser kit: the router's rapid rate, at 90 in/min.
    public static final LaserPreset nextWaveHD520 = new LaserPreset("nextwave-hd520-laser",
            "Next Wave HD520 laser (7 W)", () -> { var s = RouterMachine.nextWaveShark();
            // The rapid rate is taken from the router preset on each get(), so it follows any
            // change there; 90 in/min × 25.4 = 2286 mm/min, the row's speed.
            var m = new LaserMachine("Next Wave HD520 laser", 635, 508, 1000, false, s.rapidRate);
            m.hasZAxis = true;
            m.controller = GrblFlavor.nextWave;
            m.ratedWatts = 7.0; return m;
            }, mecpowTools("Next Wave HD520 laser (7 W)",
                    List.of(r("Full power, 90 in/min", 1.00, 2286, false))),
            "Connects over USB to the Shark's controller, as CNC Control does. Files are .tap with "
                    + "the laser at Z0: zero Z with the laser focused on the material surface "
                    + "(on the machine bed when Job Setup's Z zero is the bed).");

    /** Every laser the app knows the settings of. */
    public static final List<LaserPreset> all = List.of(mecpowX3, mecpowX3Pro, nextWaveHD520);
}
