/*
 * Defines built-in laser presets, each pairing a factory for its machine profile with a list of
 * material tools. Each preset's tools come from a table of rows that mecpowTools turns into laser
 * tools grouped under the preset's title. all lists the two presets in a fixed order.
 */
package com.evmevik.burin.core.laser;

import com.evmevik.burin.core.Tool;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** A laser machine together with a set of material tools for it. */
public final class LaserPreset {
    public final String id;
    public final String title;
    /** Builds a fresh machine on each call. */
    public final Supplier<LaserMachine> machine;
    /**
     * The tools are built once, when the class initializes, so every user of the preset sees the
     * same Tool objects.
     */
    public final List<Tool> tools;

    public LaserPreset(String id, String title, Supplier<LaserMachine> machine, List<Tool> tools) {
        this.id = id; this.title = title; this.machine = machine; this.tools = tools;
    }

    /**
     * A row holds a material name, a power, a speed, and a cut flag that only decides the last
     * argument passed to Tool.laser.
     */
    record Row(String name, double power, double speed, boolean cut) {}

    /**
     * This short factory keeps the long preset tables compact.
     */
    private static Row r(String name, double power, double speed, boolean cut) {
        return new Row(name, power, speed, cut);
    }

    /**
     * The machine has 400 by 410 travel, maxPower 1000, dynamic power and a 10000 rapid rate. The
     * title is passed again so that the tool group matches it.
     */
    public static final LaserPreset mecpowX3 = new LaserPreset("mecpow-x3", "Mecpow X3 (5 W)",
            () -> new LaserMachine("Mecpow X3", 400, 410, 1000, true, 10000),
            mecpowTools("Mecpow X3 (5 W)", List.of(
                    r("Wood board engrave", 1.0, 2500, false),
                    r("Bamboo engrave", 1.0, 2500, false),
                    r("Solid wood engrave", 1.0, 2500, false),
                    r("Leather engrave", 1.0, 2000, false),
                    r("Glass engrave (paint the surface first)", 1.0, 700, false),
                    r("Ceramic engrave (apply heat transfer paper first)", 1.0, 700, false),
                    r("Acrylic engrave (paint the surface first)", 1.0, 1500, false),
                    r("Stainless steel mark", 1.0, 300, false),
                    r("Anodised metal mark", 1.0, 800, false),
                    r("Fabric engrave", 0.4, 5000, false),
                    r("Board 2 mm cut", 1.0, 180, true),
                    r("Board 3 mm cut", 1.0, 120, true),
                    r("Board 4 mm cut", 1.0, 90, true),
                    r("Cardboard cut", 1.0, 1500, true),
                    r("Leather cut", 1.0, 100, true),
                    r("Fabric cut", 1.0, 1500, true)
            )));

    /**
     * This uses the same machine dimensions as the other preset, with faster speeds and an extra 7
     * mm board cut row, giving 17 rows.
     */
    public static final LaserPreset mecpowX3Pro = new LaserPreset("mecpow-x3-pro", "Mecpow X3 Pro (10 W)",
            () -> new LaserMachine("Mecpow X3 Pro", 400, 410, 1000, true, 10000),
            mecpowTools("Mecpow X3 Pro (10 W)", List.of(
                    r("Wood board engrave", 1.0, 5000, false),
                    r("Bamboo engrave", 1.0, 5000, false),
                    r("Solid wood engrave", 1.0, 5000, false),
                    r("Leather engrave", 1.0, 4500, false),
                    r("Glass engrave (paint the surface first)", 1.0, 1200, false),
                    r("Ceramic engrave (apply heat transfer paper first)", 1.0, 1200, false),
                    r("Acrylic engrave (paint the surface first)", 1.0, 2500, false),
                    r("Stainless steel mark", 1.0, 600, false),
                    r("Anodised metal mark", 1.0, 1500, false),
                    r("Fabric engrave", 0.2, 5000, false),
                    r("Board 2 mm cut", 1.0, 300, true),
                    r("Board 3 mm cut", 1.0, 250, true),
                    r("Board 4 mm cut", 1.0, 200, true),
                    r("Board 7 mm cut", 1.0, 90, true),
                    r("Cardboard cut", 1.0, 2500, true),
                    r("Leather cut", 1.0, 2000, true),
                    r("Fabric cut", 1.0, 2500, true)
            )));

    public static final List<LaserPreset> all = List.of(mecpowX3, mecpowX3Pro);

    /**
     * The description argument is always empty. For a row such as "Board 3 mm cut", the cut flag
     * selects 0.15 as the last argument, and other rows get 0.1.
     */
    static List<Tool> mecpowTools(String laser, List<Row> rows) {
        List<Tool> out = new ArrayList<>(rows.size());
        for (Row row : rows) {
            Tool t = Tool.laser(row.name(), "", row.power(), row.speed(), row.cut() ? 0.15 : 0.1);
            // With the title "X (5 W)", the group becomes "Laser / X (5 W)".
            t.group = "Laser / " + laser;
            out.add(t);
        }
        return out;
    }
}
