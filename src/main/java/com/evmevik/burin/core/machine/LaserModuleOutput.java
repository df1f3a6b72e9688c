package com.evmevik.burin.core.machine;

import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.PostProcessor;
import com.evmevik.burin.core.ToolChange;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec3;
import com.evmevik.burin.core.ZOrigin;
import com.evmevik.burin.core.toolpaths.LaserParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * How a job's laser toolpaths leave the app, following the machine's
 * laser module and its router post. With a GRBL router post and GRBL
 * laser codes the laser toolpaths join the router's file: the router
 * cuts, the spindle stops, the machine parks and pauses (M0) so the
 * module can be fitted, and Resume burns the laser toolpaths. Otherwise
 * the laser goes out as a file of its own.
 */
public final class LaserModuleOutput {

    public static final String pauseComment = "Fit the laser module, then press Resume";
    public static final String parkComment  = "Park to fit the laser module";

    /**
     * The run sheet's module note when the job is the laser alone.
     */
    public static final String laserOnlyNote = "Fit the laser module before running";

    /**
     * The module note for a Next Wave machine with Z zero on the
     * material top.
     */
    public static final String nextWaveNote = "Fit the laser module. Don't move X/Y zero. Set Z zero with the laser focused on the material top.";

    /**
     * The module note when Job Setup's Z origin is the machine bed:
     * the file lifts Z by the material thickness, so Z zero is set
     * with the laser focused on the bed.
     */
    public static final String nextWaveNoteBed = "Fit the laser module. Don't move X/Y zero. Set Z zero with the laser focused on the machine bed: the file lifts it by the material thickness.";

    /** The next tool named at the park for the laser module. */
    public static final String nextTool = "laser module";

    /**
     * The run sheet's note when the router and the laser share one file.
     */
    public static final String combinedNote =
        "This file pauses after the router toolpaths: fit the laser module, then press Resume. Don't move X, Y or Z zero.";

    /** The prompt card for the combined flow.*/
    public static final String pauseCardHeadline = "Fit the laser module, then Resume";
    public static final String pauseCardMessage  =
        "The machine has parked with the spindle off. Fit the laser module without moving X, Y or Z zero, then press Resume to burn the laser toolpaths.";

    /** The prompt card for any other M0 in the file. */
    public static final String otherPauseHeadline = "The file has paused (M0)";
    public static final String otherPauseMessage  = "The machine is waiting. Press Resume to carry on, or Stop.";

    public static final String fittedCaption = "Jobs can burn with it: choose it as the laser in Job Setup.";
    public static final String focusCaption  = "How far above the material top the head sits with the laser in focus. Z zero stays where the bit set it. To measure it: with Z zero on the material top, jog down until the beam is a small, sharp dot and read Z.";
    public static final String dynamicCaption = "Power follows the speed, so corners don't burn darker. GRBL's laser mode ($32=1) must be on while the laser is fitted.";

    public static final String grblCaption =
        "The laser toolpaths go at the end of the CNC's file: the head parks, the spindle stops and the file pauses (M0) so you can fit the module. Press Resume to burn.";
    public static final String nextWaveCaption =
        "Next Wave laser files are .tap in inches with the laser at Z0: set Z zero with the laser focused on the material top (on the machine bed when Job Setup's Z zero is the bed). The Shark's pendant doesn't pause a file, so the laser toolpaths are saved in a file of their own, run after the router's.";

    private LaserModuleOutput() {}

    /**
     * The Next Wave module note for the job's Z origin.
     */
    public static String nextWaveNote(JobSetup job) {
        // Any Z origin other than the machine bed, including one added later, gets the
        // material-top note.
        return job.zOrigin == ZOrigin.machineBed
            ? nextWaveNoteBed
            : nextWaveNote;
    }

    /**
     * Whether the laser toolpaths join the router's file: a GRBL router
     * post with a module that takes GRBL laser codes.
     */
    public static boolean combines(PostProcessor routerPost, LaserModule module) {
        // Both conditions must hold: a GRBL post with Next Wave codes, or a non-GRBL post with
        // GRBL codes, writes the laser as a file of its own.
        return routerPost.dialect == PostProcessor.Dialect.grbl
            && module.codes == LaserModule.Codes.grblLaser;
    }

    /**
     * Whether the router file parks for the module: every dialect but
     * custom templates.
     */
    public static boolean parks(PostProcessor routerPost) {
        // A custom template's parking can't be known, so only custom skips the park; every other
        // dialect parks.
        return routerPost.dialect != PostProcessor.Dialect.custom;
    }

    /**
     * The tool change that parks the machine for the laser module.
     */
    public static ToolChange park(Vec3 position) {
        // The park names "laser module" as the next tool, so the pause that follows reads as a
        // tool change to the fitted module.
        return new ToolChange(position, nextTool, null, true);
    }

    /**
     * The tool-sheet note on the laser's focus height.
     */
    public static String focusNote(LaserModule module, Units units) {
        return "The laser works " + units.trimmed(module.focusHeight) + " "
            + units.abbreviation() + " above the material top: keep the bit's Z zero.";
    }

    /** "x mm across, y mm up and z mm above the material top", the park position in words. */
    private static String where(Vec3 park, Units u) {
        return u.format(park.x()) + " " + u.abbreviation() + " across, "
            + u.format(park.y()) + " " + u.abbreviation() + " up and "
            + u.format(park.z()) + " " + u.abbreviation() + " above the material top";
    }

    /**
     * The run sheet's module lines for the combined file: where the
     * machine parks and what the operator must do before Resume.
     */
    public static List<String> combinedRunSheetLines(LaserModule module, Vec3 park, Units u) {
        return List.of(
            "Laser module: the file stops parked " + where(park, u) + ", with the spindle off.",
            "Fit the laser module, then press Resume (cycle start). Don't move X, Y or Z zero: the laser works "
                + u.trimmed(module.focusHeight) + " " + u.abbreviation() + " above the material top."
        );
    }

    /**
     * The run sheet's module lines when the job is the laser alone.
     */
    public static List<String> laserOnlyRunSheetLines(LaserModule module, Units units) {
        return List.of(
            "Fit the laser module. Set X/Y zero, and Z zero on the material top as for a bit.",
            "The laser works " + units.trimmed(module.focusHeight) + " "
                + units.abbreviation() + " above the material top."
        );
    }

    /** The run sheet's line for a router file that ends parked for the module. */
    public static String parkRunSheetLine(Vec3 park, Units u) {
        return "Laser module next: the file ends parked " + where(park, u) + ".";
    }

    // ---- The combined file -------------------------------------------

    /**
     * The combined file: the router block without its program end, a
     * spindle stop where the post has no spindle codes, the pause for
     * the module, then the laser post's block.
     *
     * @param routerPost  copied, with its program end removed
     * @param laserPost   renders the laser items that follow the M0
     */
    public static Rendered render(PostProcessor routerPost,
                                  JobSetup job,
                                  List<PostProcessor.Entry> routerItems,
                                  ToolChange park,
                                  Double clearedFloor,
                                  int toolNumber,
                                  PostProcessor laserPost,
                                  JobSetup laserJob,
                                  List<PostProcessor.Entry> laserItems)
    {
        // Works on a copy, so clearing the program end never changes the caller's post.
        var rp = routerPost.copy();
        // Without this the router block would end the program, and the M0 and the laser block
        // after it would never run.
        rp.programEnd = null;   // park and pause, not end
        var r = rp.renderMarked(job, routerItems, park, clearedFloor, toolNumber);

        var lines = lines(r.text());
        // stop the spindle where the post doesn't
        if (routerPost.spindleCodes == false) {
            // A post that writes no spindle codes never switches the spindle off, so M5 is added
            // to make sure it is stopped before the operator fits the module.
            lines.add("M5");
        }
        if (routerPost.includeComments) {
            // The pause comment follows the router post's comment setting, so a post that writes
            // no comments gets a bare M0.
            lines.add("(" + pauseComment + ")");
        }
        // Always written, whatever the post settings: the M0 is what holds the machine while the
        // module is fitted.
        lines.add("M0");

        // The laser block starts after the pause
        int laserStart = lines.size();
        var l = laserPost.renderMarked(laserJob, laserItems);
        lines.addAll(lines(l.text()));

        // toolpath lines carried over shift by the spliced-in block
        var marks = new ArrayList<>(r.toolpathLines());
        // Router marks keep their line numbers; laser marks shift by laserStart because the laser
        // block sits after the router lines and the pause.
        for (int k : l.toolpathLines()) marks.add(k + laserStart);

        // Joined with CRLF and ended with one, the same line endings that lines() splits on.
        return new Rendered(String.join("\r\n", lines) + "\r\n", marks, laserStart);
    }

    public record Rendered(String text, List<Integer> toolpathLines, int laserStart) {}

    private static List<String> lines(String text) {
        // The -1 limit keeps empty lines in the middle; only the single empty piece a trailing
        // CRLF leaves is dropped below.
        var lines = new ArrayList<>(Arrays.asList(text.split("\r\n", -1)));
        // Without this, a text ending in CRLF would leave an empty line at the splice and throw
        // the laserStart offset off by one.
        if (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) {
            lines.remove(lines.size() - 1);
        }
        return lines;
    }

    // ---- Runner routing ----------------------------------------------

    /** "Next: fit the laser module, then Run n." */
    public static String nextRunHint(int run) {
        return "Next: fit the laser module, then Run " + run + ".";
    }

    // ---- The live card -----------------------------------------------

    public record Card(String headline, String message) {}

    /**
     * A card for a dynamic-power toolpath on a Next Wave module, whose
     * codes have no dynamic power; null otherwise.
     */
    public static Card unsupported(ToolpathSpec spec, LaserModule module) {
        // Only Next Wave codes lack dynamic power, so every other module gets null and shows no
        // card.
        if (module.codes != LaserModule.Codes.nextWave) return null;
        // Any power mode other than the exact string "dynamic", including null, gets no card.
        if (!"dynamic".equals(spec.parameters.string(LaserParameters.powerMode))) return null;
        return new Card(
            "Constant power on this module",
            "The Next Wave laser codes have no dynamic power (M4), so this toolpath burns at constant power (M3). Corners can come out a little darker; a slightly faster speed evens them out."
        );
    }
}
