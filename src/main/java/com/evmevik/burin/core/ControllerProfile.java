/*
 * Defines the fixed set of supported controllers as immutable rows. Each row pairs the output
 * posts it offers with how CNC Control reaches it: a stream family, or file only, plus an optional
 * file-size limit and laser profile. Static fields initialize in textual order, so the profile
 * constants are built first (their posts come from grblFamily or custom), then `all` lists them,
 * and then the static block gathers posts from every row after the first two. Lookups run over
 * `all`: profile maps a post id back to its row, and post(units) picks a post by units, falling
 * back to the first.
 */
package com.evmevik.burin.core;

import com.evmevik.burin.core.laser.LaserMachine;
import com.evmevik.burin.core.machine.ControllerFamily;
import com.evmevik.burin.core.machine.GrblFlavor;

import java.util.ArrayList;
import java.util.List;

/** One supported controller, as an immutable value: the output posts it needs, plus how CNC Control
 *  reaches it. */
public final class ControllerProfile {
    /**
     * group() fills this in: file-only rows come first, then rows whose streamFamily is nextWave,
     * and every other row falls into grbl; title is the display text.
     */
    public enum Group {
        grbl("GRBL and GRBL-based"),
        nextWave("Next Wave"),
        fileOnly("File only");

        public final String title;
        Group(String title) { this.title = title; }
    }

    /**
     * liveFamily switches on this id, so renaming "marlin" or "onefinity" silently drops their
     * live family.
     */
    public final String id;
    public final String name;
    /** Short form for compact labels. */
    public final String shortName;
    /** One line: what it runs and how the files move. */
    public final String note;
    /**
     * When true, group() returns fileOnly whatever streamFamily holds; every file-only row below
     * also passes a null streamFamily.
     */
    public final boolean fileOnly;
    /** The family CNC Control streams with; null for file-only machines. */
    public final GrblFlavor streamFamily;
    /** Largest file the controller loads, in bytes; null for no limit. */
    public final Integer maxFileBytes;
    /** Laser posts for this controller; null if it has none. */
    public final LaserProfile laser;
    /**
     * Order matters: inch() and mm() return the first post of each unit, and post() falls back to
     * index 0, so the list must not be empty.
     */
    private final List<PostProcessor> posts;

    private ControllerProfile(String id, String name, String shortName, String note, boolean fileOnly,
                              GrblFlavor streamFamily, Integer maxFileBytes, LaserProfile laser, List<PostProcessor> posts) {
        this.id = id; this.name = name; this.shortName = shortName; this.note = note;
        this.fileOnly = fileOnly; this.streamFamily = streamFamily; this.maxFileBytes = maxFileBytes;
        // List.copyOf makes an unmodifiable copy and rejects null elements, so posts() can hand
        // the list out directly.
        this.laser = laser; this.posts = List.copyOf(posts);
    }

    public List<PostProcessor> posts() { return posts; }

    /**
     * Returns null when no inch post exists; the marlin row, for example, has only a millimeter
     * post.
     */
    public PostProcessor inch() {
        for (PostProcessor p : posts) if (p.units == Units.inches) return p;
        return null;
    }

    public PostProcessor mm() {
        for (PostProcessor p : posts) if (p.units == Units.millimeters) return p;
        return null;
    }

    /**
     * The result can be in the other units: marlin asked for inches gets null from inch() and so
     * returns posts.get(0), marlin-mm. Callers that care should check p.units.
     */
    public PostProcessor post(Units units) {
        PostProcessor p = units == Units.inches ? inch() : mm();
        return p != null ? p : posts.get(0);
    }

    public Group group() {
        if (fileOnly) return Group.fileOnly;
        return streamFamily == GrblFlavor.nextWave ? Group.nextWave : Group.grbl;
    }

    /** The family CNC Control runs this controller's files on; null for the rest. */
    public ControllerFamily liveFamily() {
        // Only these two ids have a live family here; grbl-style rows stream through streamFamily
        // instead and get null.
        switch (id) {
            case "marlin": return ControllerFamily.marlin;
            case "onefinity": return ControllerFamily.buildbotics;
            default: return null;
        }
    }

    /**
     * Any family other than marlin, null included, gets the Onefinity / Buildbotics line.
     */
    public static String liveLine(ControllerFamily family) {
        return family == ControllerFamily.marlin
                ? "Save the file, or run it from CNC Control or Laser Control on a Marlin machine."
                : "Save the file, or run it from CNC Control on an Onefinity / Buildbotics machine.";
    }

    public record Warning(String headline, String message) {}

    /** A warning when the file is over the controller's size limit; null otherwise. */
    public Warning sizeWarning(long bytes) {
        // The limit is exclusive: with acorn's 50_000, 50000 bytes gives no warning and 50001
        // does. kb rounds up, so 50001 gives (50001 + 999) / 1000 = 51, and the message never
        // understates the size. The stated limit, 50_000 / 1000, reads 50.
        if (maxFileBytes != null && bytes > maxFileBytes.intValue()) {
            long kb = (bytes + 999L) / 1000L;
            return new Warning("Bigger than the free CNC12 license loads",
                    "This file is " + kb + " KB. The free CNC12 license loads files up to "
                    + maxFileBytes.intValue() / 1000
                    + " KB; Pro and Ultimate have no limit. With the free license, save one file per bit, or split the job into smaller toolpaths.");
        }
        // No limit set, or the file fits.
        return null;
    }

    /** The laser post for this machine; null when the controller has no laser post or a GRBL 1.1 laser
     *  post doesn't fit the machine's controller. */
    public PostProcessor laserPost(LaserMachine machine) {
        if (laser == null) return null;
        // A laser profile that streams as GRBL 1.1 is offered only when the machine's controller
        // is GRBL 1.1 too; any other pairing falls through to laser.post.
        if (laser.streamFamily == GrblFlavor.grbl11 && machine.controller != GrblFlavor.grbl11) return null;
        return laser.post(machine);
    }

    /**
     * grbl and Next Wave reuse PostProcessor's shared instances, whereas grblHAL and FluidNC get
     * fresh posts from grblFamily with their own ids and the 254-character line limit.
     */
    public static final ControllerProfile grbl = new ControllerProfile("grbl", "GRBL", "GRBL",
            "GRBL 1.1 routers (3018s, Genmitsu and most hobby CNCs): one file per bit. CNC Control streams it.", false,
            GrblFlavor.grbl11, null, LaserProfile.grbl, List.of(PostProcessor.grblInch, PostProcessor.grblMM));
    public static final ControllerProfile nextWave = new ControllerProfile("nextwave", "Next Wave (CNC Shark)", "Next Wave",
            "CNC Shark controllers: .tap files for the pendant's USB stick, one per bit. CNC Control streams them too.",
            false, GrblFlavor.nextWave, null, null, List.of(PostProcessor.sharkInch, PostProcessor.sharkMM));
    public static final ControllerProfile grblHAL = new ControllerProfile("grblhal",
            "grblHAL (LongMill SLB and other grblHAL boards)", "grblHAL",
            "GRBL files for grblHAL boards such as the LongMill SuperLongBoard: one file per bit and never M6, which would stop the job on grblHAL.",
            false, GrblFlavor.grbl11, null, LaserProfile.grblHAL, List.of(
            grblFamily("grblhal-inch", "grblHAL (inch) .nc", Units.inches),
            grblFamily("grblhal-mm",   "grblHAL (mm) .nc",   Units.millimeters)));
    public static final ControllerProfile fluidNC = new ControllerProfile("fluidnc", "FluidNC", "FluidNC",
            "GRBL files for FluidNC (ESP32) boards: one file per bit, every line within FluidNC's 254-character limit.",
            false, GrblFlavor.grbl11, null, LaserProfile.fluidNC, List.of(
            grblFamily("fluidnc-inch", "FluidNC (inch) .nc", Units.inches),
            grblFamily("fluidnc-mm",   "FluidNC (mm) .nc",   Units.millimeters)));
    // Carbide Motion and its BitSetter handle the change, so the file writes M6T<n> at each bit.
    public static final ControllerProfile carbide = new ControllerProfile("carbide",
            "Shapeoko / Nomad (Carbide Motion)", "Carbide Motion",
            "For Carbide Motion: one code per line, M6T<n> at each bit (Carbide Motion and the BitSetter handle the change), flat I J arcs, M02.",
            false, GrblFlavor.grbl11, null, null, List.of(
            custom("carbide-inch", CustomPost.carbide(Units.inches)),
            custom("carbide-mm",   CustomPost.carbide(Units.millimeters))));
    /**
     * This row and the ones after it are file only, so they pass true and a null streamFamily.
     */
    public static final ControllerProfile mach3 = new ControllerProfile("mach3", "Mach3", "Mach3",
            "Mach3 .tap files: T and M6 on their own lines, I J arcs (G91.1), G4 P in seconds (leave \u201cG04 Dwell param in Milliseconds\u201d off).",
            true, null, null, null, List.of(
            custom("mach3-inch", CustomPost.mach3(Units.inches)),
            custom("mach3-mm",   CustomPost.mach3(Units.millimeters))));
    public static final ControllerProfile mach4 = new ControllerProfile("mach4", "Mach4", "Mach4",
            "Mach4 .tap files: as Mach3, with pauses written G4 P5.0 so Mach4 reads seconds, and one M code per line.",
            true, null, null, null, List.of(
            custom("mach4-inch", CustomPost.mach4(Units.inches)),
            custom("mach4-mm",   CustomPost.mach4(Units.millimeters))));
    public static final ControllerProfile linuxCNC = new ControllerProfile("linuxcnc", "LinuxCNC", "LinuxCNC",
            "LinuxCNC .ngc files: the units before G64 P, M2. Bit changes only in one file with bit changes, and then every T number must be in LinuxCNC's tool table or it rejects the file.",
            true, null, null, null, List.of(
            custom("linuxcnc-inch", CustomPost.linuxCNC(Units.inches)),
            custom("linuxcnc-mm",   CustomPost.linuxCNC(Units.millimeters))));
    public static final ControllerProfile uccnc = new ControllerProfile("uccnc", "UCCNC", "UCCNC",
            "UCCNC .tap files: pauses in milliseconds, no G91.1, M30. UCCNC ignores G20/G21, so set its profile to the same units as the file.",
            true, null, null, null, List.of(
            custom("uccnc-inch", CustomPost.uccnc(Units.inches)),
            custom("uccnc-mm",   CustomPost.uccnc(Units.millimeters))));
    /**
     * acornFreeLimit is declared at the end of the class but is a compile-time constant, so it
     * already holds 50_000 here. This is the only row with a size limit, which fits sizeWarning's
     * CNC12 wording.
     */
    public static final ControllerProfile acorn = new ControllerProfile("acorn", "Centroid Acorn (CNC12)", "CNC12",
            "Centroid CNC12 .nc files: ; comments, T<n> M6 (CNC12 lifts Z and asks for the bit), M30, one M code per line. The free CNC12 license loads files up to 50 KB.",
            true, null, ControllerProfile.acornFreeLimit, null, List.of(
            custom("acorn-inch", CustomPost.acorn(Units.inches)),
            custom("acorn-mm",   CustomPost.acorn(Units.millimeters))));
    public static final ControllerProfile masso = new ControllerProfile("masso", "MASSO G3 (and Onefinity Elite)", "MASSO",
            "MASSO .nc files: N line numbers, M05 then T<n> M06 at each bit, G04 P in milliseconds, only codes on MASSO's list (it skips any other line without a word). Copy the file to MASSO's USB drive.",
            true, null, null, LaserProfile.masso, List.of(
            custom("masso-inch", CustomPost.masso(Units.inches)),
            custom("masso-mm",   CustomPost.masso(Units.millimeters))));
    public static final ControllerProfile onefinity = new ControllerProfile("onefinity",
            "Onefinity (Original, Pro) / Buildbotics", "Onefinity",
            "Onefinity and Buildbotics .nc files: T<n> M6 at each bit runs the controller's tool change and probe, then the spindle starts again; G4 P in seconds. CNC Control uploads each file to an Onefinity / Buildbotics machine and starts it; or upload it in the controller's web page.",
            true, null, null, null, List.of(
            custom("onefinity-inch", CustomPost.onefinity(Units.inches)),
            custom("onefinity-mm",   CustomPost.onefinity(Units.millimeters))));
    public static final ControllerProfile smoothie = new ControllerProfile("smoothie", "Smoothieware", "Smoothieware",
            "Smoothieware CNC firmware (grbl mode): GRBL-like .nc files with I J arcs only, one file per bit (Smoothie ignores M0 and M6), M2. Run it from the SD card or a sender; live control comes later.",
            true, null, null, LaserProfile.smoothie, List.of(
            // Lines kept within 254 characters.
            custom("smoothie-inch", CustomPost.smoothie(Units.inches), 254),
            custom("smoothie-mm",   CustomPost.smoothie(Units.millimeters), 254)));
    // Lines kept within 95 characters.
    public static final ControllerProfile marlin = new ControllerProfile("marlin", "Marlin (MPCNC, LowRider)", "Marlin",
            "Marlin .gcode files in millimeters: ; comments, a feed on every G0, no M3 (turn the router on by hand), one file per bit, no M30. Set the zero before each file. CNC Control streams them to a Marlin machine over USB.",
            true, null, null, LaserProfile.marlin, List.of(
            custom("marlin-mm", CustomPost.marlin(), LaserProfile.marlinLineLimit)));

    /**
     * This must stay below every profile field: List.of rejects nulls, so listing a profile
     * declared later would throw during class initialization. The order also matters to the static
     * block, which skips the first two by position, and to profile(), which returns the earliest
     * row owning a post id.
     */
    public static final List<ControllerProfile> all = List.of(
        grbl, nextWave, grblHAL, fluidNC, carbide, mach3, mach4, linuxCNC, uccnc, acorn, masso, onefinity,
        smoothie, marlin);

    /** Every post of the controller rows after grbl and Next Wave. */
    private static final List<PostProcessor> controllerPosts;

    static {
        // subList(2, …) assumes grbl and nextWave sit at indices 0 and 1. With the current order
        // it takes the 12 rows from grblHAL on: 11 rows with two posts each and marlin with one,
        // 23 posts in all.
        List<PostProcessor> out = new ArrayList<>();
        // The grbl and Next Wave rows stay out.
        for (ControllerProfile p : all.subList(2, all.size())) out.addAll(p.posts());
        // Stored unmodifiable, so the package-private accessor can return it as is.
        controllerPosts = List.copyOf(out);
    }
    static List<PostProcessor> controllerPosts() { return controllerPosts; }

    /**
     * Linear scan over every row's posts. It returns null when no post has this id, so ids must be
     * distinct across rows for the answer to be unambiguous.
     */
    public static ControllerProfile profile(String postID) {
        for (ControllerProfile p : all)
            for (PostProcessor post : p.posts) if (post.id.equals(postID)) return p;
        return null;
    }

    public static final String fileOnlyLine = "File only: save the file and load it on the controller.";

    private static PostProcessor grblFamily(String id, String name, Units units) {
        // Each call builds a new PostProcessor, so the grblHAL and FluidNC posts are separate
        // objects from grbl's shared ones.
        PostProcessor p = new PostProcessor(id, name, "nc", units, true, true, 5, "M30", PostProcessor.Dialect.grbl, 0.02);
        // maxLineLength is set after construction because the constructor call takes no line
        // limit.
        p.maxLineLength = grblFamilyLineLimit;
        return p;
    }

    private static PostProcessor custom(String id, CustomPost definition) {
        return custom(id, definition, null);
    }

    private static PostProcessor custom(String id, CustomPost definition, Integer maxLineLength) {
        // PostProcessor.custom builds the post from the definition; the fields set next overwrite
        // what it chose.
        PostProcessor p = PostProcessor.custom(definition);
        // Row-specific ids such as "carbide-inch" are what profile() matches on.
        p.id = id;
        // Assigned even when null, so the two-argument overload always leaves maxLineLength null.
        p.maxLineLength = maxLineLength;
        return p;
    }

    /**
     * A compile-time constant, so grblFamily reads 254 during static initialization even though
     * this line comes after the profile fields.
     */
    public static final int grblFamilyLineLimit = 254;
    /**
     * In bytes; sizeWarning divides it by 1000 to print 50 KB.
     */
    public static final int acornFreeLimit = 50_000;
}
