package com.evmevik.burin.core;

import com.evmevik.burin.core.laser.LaserMachine;
import com.evmevik.burin.core.machine.ControllerFamily;
import com.evmevik.burin.core.machine.GrblFlavor;

import java.util.List;
import java.util.Objects;

/**
 * A laser machine family: the controller profile copy, the post the exports use, and the file extension.
 */
public final class LaserProfile {

    /** Marlin's line-length limit for emitted lines. */
    public static final int marlinLineLimit = 95;

    /** The xTool M1's focus base: the focus at 17 mm less the material thickness. */
    public static final double xtoolM1FocusBase = 17.0;

    /** Stable identifier. */
    public final String id;
    /** Full name. */
    public final String name;
    /** Short name for compact labels, like "GRBL" or "SLB". */
    public final String shortName;
    /** The profile's note. */
    public final String note;
    /** A file-only controller: only file export applies. */
    public final boolean fileOnly;
    /** The streaming line's family. */
    public final GrblFlavor streamFamily;
    /** The post's layout; null: the family's plain laser post. */
    public final LaserLayout layout;

    private LaserProfile(String id, String name, String shortName, String note, boolean fileOnly,
                         GrblFlavor streamFamily, LaserLayout layout) {
        this.id = id;
        this.name = name;
        this.shortName = shortName;
        this.note = note;
        this.fileOnly = fileOnly;
        this.streamFamily = streamFamily;
        this.layout = layout;
    }

    /**
     * The controller profile's group: file-only controllers have their own group, the rest group by
     * stream family (NextWave gets its own group, the others group as GRBL).
     *
     * @return the group this profile's controller copy is drawn under
     */
    public ControllerProfile.Group group() {
        // File-only is checked first, so a file-only profile lands in the fileOnly group whatever
        // its streamFamily is; for those profiles streamFamily is null.
        if (fileOnly) {
            return ControllerProfile.Group.fileOnly;
        }
        // Any stream family other than nextWave, null included, groups as GRBL.
        return streamFamily == GrblFlavor.nextWave ? ControllerProfile.Group.nextWave : ControllerProfile.Group.grbl;
    }

    /**
     * The file extension: the layout's {@code ext}, or {@code tap} without a layout.
     *
     * @return the file extension for this profile, without the dot
     */
    public String fileExtension() {
        // Only nextWave has no layout, so its files come out as .tap.
        return layout != null ? layout.ext : "tap";
    }

    /**
     * The post the exports use, for a copy of the machine with this profile's controller.
     *
     * @param machine the laser machine to post for
     * @return the post, with this profile's layout applied
     */
    public PostProcessor post(LaserMachine machine) {
        // Work on a copy so that setting the controller does not change the caller's machine.
        LaserMachine m = machine.copy();
        // Only the Next Wave profile streams as nextWave. Every other profile, file-only ones
        // included, posts as GRBL 1.1.
        m.controller = id.equals(nextWave.id) ? GrblFlavor.nextWave : GrblFlavor.grbl11;
        var p = PostProcessor.laser(m);
        // The GRBL profile keeps the plain laser post unchanged, even though it has a layout.
        // nextWave has no layout, so it is skipped here too.
        if (layout != null && !id.equals(grbl.id)) {
            // The profile's own post: its id, name, extension and layout.
            p.id = p.id + ":" + id;
            p.name = machine.name + " (" + shortName + " laser) ." + layout.ext;
            p.fileExtension = layout.ext;
            // An empty programEnd means no end line is written, so it becomes null on the post.
            p.programEnd = layout.programEnd.isEmpty() ? null : layout.programEnd;
            p.maxLineLength = layout.maxLineLength;
            p.laserLayout = layout;
            // Metric-only layouts force millimeters whatever units the machine uses; Marlin is one
            // of these.
            if (layout.metricOnly) {
                p.units = Units.millimeters;
            }
        }
        return p;
    }

    // MARK: Catalog

    /** GRBL 1.1 laser. The default. */
    public static final LaserProfile grbl = new LaserProfile(
            "grbl-laser", "GRBL laser", "GRBL",
            "GRBL 1.1 lasers: M4 (or M3) with S power on each burn and S0 on travel. Laser Control runs it.",
            false, GrblFlavor.grbl11, LaserLayout.grbl);

    /** Next Wave Shark laser: .tap files at constant power M3. */
    public static final LaserProfile nextWave = new LaserProfile(
            "nextwave-laser", "Next Wave laser (CNC Shark)", "Next Wave",
            "The laser module of a Next Wave Shark (HD520): .tap files in inches at constant power M3. "
            + "Laser Control runs it.",
            false, GrblFlavor.nextWave, null);

    /** grblHAL laser: GRBL files, lines capped to 254 characters. */
    public static final LaserProfile grblHAL = new LaserProfile(
            "grblhal-laser", "grblHAL laser", "grblHAL",
            "GRBL laser files for grblHAL boards, every line within 254 characters. Laser Control runs them "
            + "as GRBL.",
            false, GrblFlavor.grbl11, LaserLayout.builder().maxLineLength(ControllerProfile.grblFamilyLineLimit).build());

    /** FluidNC laser: GRBL files, lines capped to 254 characters. */
    public static final LaserProfile fluidNC = new LaserProfile(
            "fluidnc-laser", "FluidNC laser", "FluidNC",
            "GRBL laser files for FluidNC boards, every line within FluidNC's 254-character limit. Laser "
            + "Control runs them as GRBL.",
            false, GrblFlavor.grbl11, LaserLayout.builder().maxLineLength(ControllerProfile.grblFamilyLineLimit).build());

    /** grblHAL SuperLongBoard laser: M104 Q1 selects the laser spindle, M104 Q0 goes back at the end. */
    public static final LaserProfile slb = new LaserProfile(
            "grblhal-slb-laser", "grblHAL laser on the Sienci SLB", "SLB",
            "Sienci SuperLongBoard: M104 Q1 selects the laser spindle first and M104 Q0 goes back at the end. "
            + "Set the laser's full power to the SLB's $730 (usually 255). Run the file from your sender for "
            + "now; Laser Control sends GRBL's own files.",
            true, null,
            LaserLayout.builder()
                    .start(List.of("M104 Q1"))
                    .end(List.of("M104 Q0"))
                    .maxLineLength(ControllerProfile.grblFamilyLineLimit)
                    .build());

    /** MASSO G3 (and the Onefinity Elite): T111 M06 selects the laser, M03 with S on every cut, never M04. */
    public static final LaserProfile masso = new LaserProfile(
            "masso-laser", "MASSO G3 laser", "MASSO",
            "MASSO G3 (and Onefinity Elite): T111 M06 selects the laser, M03 with S0\u2013S1000 on every move, "
            + "never M04 (it fires without moving), so dots and pierces are left out. Copy the file to MASSO's "
            + "USB drive.",
            true, null,
            LaserLayout.builder()
                    .twoDigitG(true)
                    .start(List.of("M05", "T111 M06"))
                    .laserOn("M03 S0")
                    .laserOff("M05")
                    .programEnd("M30")
                    .power(LaserLayout.PowerWords.everyCut)
                    .scale(LaserLayout.PowerScale.whole(1000))
                    .dots(LaserLayout.Dots.leftOut)
                    .powerText("constant power M03")
                    .build());

    /** Smoothieware: S 0.0–1.0 per move, no M3 (any G1 fires at the S in force), so dots are left out. */
    public static final LaserProfile smoothie = new LaserProfile(
            "smoothie-laser", "Smoothieware laser", "Smoothie",
            "Smoothieware's laser module: S from 0.0 to 1.0 on every move and no M3 (any G1 fires at the S in "
            + "force), so dots are left out. Run it from the SD card or a sender; live control comes later.",
            true, null,
            LaserLayout.builder()
                    .laserOn("")
                    .laserOff("")
                    .power(LaserLayout.PowerWords.everyCut)
                    .scale(LaserLayout.PowerScale.fraction)
                    .dots(LaserLayout.Dots.leftOut)
                    .powerText("S on every move, no M3")
                    .firesWithoutOn(true)
                    .maxLineLength(254)
                    .build());

    /**
     * Marlin (the MPCNC, the LowRider): M3 I / M5 I inline mode, S0-S255 on every move, ; comments,
     * millimeters, dots left out.
     */
    public static final LaserProfile marlin = new LaserProfile(
            "marlin-laser", "Marlin laser (MPCNC, LowRider)", "Marlin",
            "Marlin lasers (MPCNC, LowRider): M3 I inline mode, S0\u2013S255 on every move, M5 I at the end, "
            + "millimeters, ; comments, so dots are left out. Laser Control streams them to a Marlin laser over "
            + "USB.",
            true, null,
            LaserLayout.builder()
                    .ext("gcode")
                    .crlf(false)
                    .commentStyle(CustomPost.CommentStyle.semicolon)
                    .laserOn("M3 I S0")
                    .laserOff("M5 I")
                    .programEnd("")
                    .power(LaserLayout.PowerWords.everyCut)
                    .scale(LaserLayout.PowerScale.whole(255))
                    .travel(LaserLayout.Travel.plain)
                    .dots(LaserLayout.Dots.leftOut)
                    .travelFeed(true)
                    .powerText("inline power M3 I")
                    .maxLineLength(marlinLineLimit)
                    .metricOnly(true)
                    .build());

    /** xTool D1: GRBL laser with xTool's start code (M106 S0). */
    public static final LaserProfile xtoolD1 = new LaserProfile(
            "xtool-d1-laser", "xTool D1 / D1 Pro", "xTool D1",
            "xTool D1 and D1 Pro: GRBL laser files with xTool's start code (M106 S0) and S0\u2013S1000. "
            + "Try a small test burn first; live control comes later (they connect at 230400 baud).",
            true, null,
            LaserLayout.builder()
                    .start(List.of("M106 S0"))
                    .scale(LaserLayout.PowerScale.whole(1000))
                    .build());

    /** xTool M1: xTool's start and end codes, the focus at 17 mm less the material thickness, .gc. */
    public static final LaserProfile xtoolM1 = new LaserProfile(
            "xtool-m1-laser", "xTool M1 (export for xTool's app)", "xTool M1",
            "Export for xTool's app (unverified import): xTool's M1 start and end codes, the focus at 17 mm "
            + "less the material thickness, S0\u2013S1000, .gc. Import the file in xTool's app.",
            true, null,
            LaserLayout.builder()
                    .ext("gc")
                    .start(List.of("M104 X2", "M19 S1", "M17 P1", "M18 S0"))
                    .focusBase(xtoolM1FocusBase)
                    .end(List.of("M6"))
                    .scale(LaserLayout.PowerScale.whole(1000))
                    .build());

    /** xTool P2 / P2S: GRBL laser moves, no start code. */
    public static final LaserProfile xtoolP2 = new LaserProfile(
            "xtool-p2-laser", "xTool P2 / P2S (export for xTool's app)", "xTool P2",
            "Export for xTool's app (unverified import): GRBL laser moves at S0\u2013S1000, .gcode. Set the "
            + "focus in xTool's app. Import the file in xTool's app.",
            true, null,
            LaserLayout.builder()
                    .ext("gcode")
                    .scale(LaserLayout.PowerScale.whole(1000))
                    .notes(List.of("Focus: set it in xTool's app [xTool's guide: G0 Z n-3, n the nozzle "
                            + "height above the material in mm]"))
                    .build());

    /**
     * The live-control controller family for this laser profile: Marlin for the Marlin laser, else null.
     *
     * @return the live-control controller family for this laser profile, or null
     */
    public ControllerFamily liveFamily() {
        // Matching is by the id string, so renaming marlin's id without changing this line would
        // drop its live family.
        return id.equals("marlin-laser") ? ControllerFamily.marlin : null;
    }

    /** The laser profiles in display order. */
    public static final List<LaserProfile> all = List.of(grbl, nextWave, grblHAL, fluidNC, slb, masso,
            smoothie, marlin, xtoolD1, xtoolM1, xtoolP2);

    /**
     * Find a profile by id, or null.
     *
     * @param id the stable profile id
     * @return the matching profile, or null
     */
    public static LaserProfile profile(String id) {
        // This is a linear search over the catalog in display order; an unknown id or a null id
        // gives null.
        for (LaserProfile p : all) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LaserProfile p)) {
            return false;
        }
        return id.equals(p.id)
                && name.equals(p.name)
                && shortName.equals(p.shortName)
                && note.equals(p.note)
                && fileOnly == p.fileOnly
                && streamFamily == p.streamFamily
                && Objects.equals(layout, p.layout);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, shortName, note, fileOnly, streamFamily, layout);
    }

    @Override
    public String toString() {
        return id;
    }
}
