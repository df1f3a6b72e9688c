package com.evmevik.burin.core.laser;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolMaterial;
import com.evmevik.burin.core.WoodSpecies;
import com.evmevik.burin.core.toolpaths.LaserParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The logic behind the laser Settings panel, without any GUI: which folder of the laser tools
 * is the one for the chosen material, what the controls mean as numbers, and how long the
 * toolpath takes.
 */
public final class LaserSettingsPanel {

    private LaserSettingsPanel() {}

    /** A folder of the laser's tools. */
    public record Group(String folder, List<Tool> tools) {}

    /**
     * The laser folders filed for the chosen material first; the rest follow, still in library
     * order. The choice only sorts the list, it does not filter it. Laser tools without a folder
     * are filed under "Laser".
     */
    public static List<Group> groups(List<Tool> tools, WoodSpecies material) {
        // LinkedHashMap keeps folders in the order their first tool appears, which is the library
        // order that groups() promises.
        Map<String, List<Tool>> byFolder = new LinkedHashMap<>();
        for (var t : tools) {
            // Tools that are not lasers are left out completely, whatever their folder.
            if (!t.isLaser()) continue;
            byFolder.computeIfAbsent(t.group != null ? t.group : "Laser",
                    k -> new ArrayList<>()).add(t);
        }
        var matching = new ArrayList<Group>();
        var rest = new ArrayList<Group>();
        for (var e : byFolder.entrySet()) {
            // The lists are wrapped, not copied; the map is local, so nothing else holds them.
            var g = new Group(e.getKey(), Collections.unmodifiableList(e.getValue()));
            (folderMatches(g.folder(), material) ? matching : rest).add(g);
        }
        // Matching folders come first, and both halves keep their own order.
        matching.addAll(rest);
        return matching;
    }

    /** Whether a laser folder names the chosen material: by a tool material the folder's name
     *  names, else by any word the folder shares with the material's own words. */
    public static boolean folderMatches(String folder, WoodSpecies material) {
        // A match on a tool material wins before any word is compared.
        EnumSet<ToolMaterial> named = ToolMaterial.named(folder);
        for (var m : material.toolMaterials())
            if (named.contains(m)) return true;
        // Both sides are lowercased with Locale.ROOT, so the comparison does not change with the
        // system language.
        var words = new HashSet<>(words(folder.toLowerCase(Locale.ROOT)));
        for (var w : materialWords(material))
            if (words.contains(w)) return true;
        return false;
    }

    /**
     * Words that name a colour or grain instead of the material; without them, "red" in "Red oak"
     * would match any folder that happens to contain "red".
     */
    private static final Set<String> skipWords =
            Set.of("unspecified", "wood", "red", "hard", "black", "white",
                    "western", "aromatic", "baltic", "sign");

    public static final String custom = "Custom";
    public static final String savePreset = "Save as preset…";
    public static final String editPresets = "Edit presets…";
    public static final String editPresetsHelp =
            "Change, add or delete the laser's material settings (power, speed and beam width by material)";
    /** Shown instead of a time that is not calculated yet. */
    public static final String staleTime = "Calculate to see the time";
    public static final String beamHelp = "Width of the burned line (kerf). Inside and outside "
            + "laser cuts are offset by half of it.";
    public static final String resetHelp = "Put this toolpath's settings back to the preset's "
            + "power, speed and beam width";

    /** The library's laser tool with the same id, when its feed, power and beam width still match
     *  the given tool's; else null. */
    public static Tool matching(Tool tool, List<Tool> library) {
        // Only the first tool with the id counts, and only if it is a laser tool; a non-laser tool
        // with the same id is skipped.
        Tool t = null;
        for (var c : library)
            if (c.id.equals(tool.id) && c.isLaser()) { t = c; break; }
        if (t == null) return null;
        return same(t.feedRate, tool.feedRate) && same(t.laserPower, tool.laserPower)
                && same(t.diameter, tool.diameter) ? t : null;
    }

    private static boolean same(double a, double b) {
        // The tolerance is relative and never smaller than 1e-9 absolute: for b = 2500 it is
        // 2.5e-6, for b = 0.1 it is 1e-9.
        return Math.abs(a - b) <= 1e-9 * Math.max(1, Math.abs(b));
    }

    /** The words that name the material: three letters at least, leaving out the colour, grain
     *  and other generic words in {@code skipWords}. */
    static List<String> materialWords(WoodSpecies material) {
        var out = new ArrayList<String>();
        for (var w : words(material.label().toLowerCase(Locale.ROOT)))
            if (w.length() >= 3 && !skipWords.contains(w)) out.add(w);
        return out;
    }

    /** The runs of letters in a string, in the {@code Character.isLetter} sense. */
    private static List<String> words(String s) {
        var out = new ArrayList<String>();
        var w = new StringBuilder();
        s.codePoints().forEach(cp -> {
            // Any character that is not a letter ends a word, so "Board-3mm" gives "board" and
            // "mm".
            if (Character.isLetter(cp)) w.appendCodePoint(cp);
            else if (w.length() > 0) { out.add(w.toString()); w.setLength(0); }
        });
        // Flushes the last word when the string ends on a letter.
        if (w.length() > 0) out.add(w.toString());
        return out;
    }

    /**
     * The power as an S value of the laser's maximum, with the approximate watts when the laser's
     * rating is known.
     */
    public static String powerCaption(double power, LaserMachine machine) {
        var s = "S" + machine.sValue(power) + " of S" + machine.maxPower;
        if (machine.ratedWatts != null && machine.ratedWatts > 0) {
            // Power is clamped to 0–1 for the watts only; the S value above is given the unclamped
            // power. For example, 7 W at 0.5 reads ≈ 3.5 W.
            var watts = machine.ratedWatts * Math.min(1, Math.max(0, power));
            s += " · ≈ " + CFormat.fixed(watts, 1) + " W";
        }
        return s;
    }

    /** The feed in mm/s, to a tenth. */
    public static String speedCaption(double mmPerMin) {
        // The tenth is taken before number() formats it: 2500 mm/min / 60 = 41.67, which becomes
        // 41.7 mm/s.
        return "= " + LaserSettingDifference.number(CFormat.rounded(mmPerMin / 60 * 10) / 10.0) + " mm/s";
    }

    /** The label naming the power mode; {@code laser} follows the laser's own constant/dynamic
     *  setting. */
    public static String powerModeLabel(LaserParameters.PowerMode mode, LaserMachine machine) {
        return switch (mode) {
            case laser -> "Laser's setting (" + (machine.dynamicPower ? "Dynamic M4" : "Constant M3") + ")";
            case constant -> "Constant (M3)";
            case dynamic -> "Dynamic (M4)";
        };
    }

    /**
     * How long the toolpath takes, in seconds, minutes or hours and minutes.
     */
    public static String time(double seconds) {
        // NaN, infinite and sub-half-second times all share this wording instead of showing "0 s".
        if (!Double.isFinite(seconds) || seconds < 0.5) return "Under 1 s for this toolpath";
        int s = CFormat.roundedInt(seconds);
        String body;
        if (s < 60) body = s + " s";
        else if (s < 3600) { int m = s / 60, r = s % 60;
            body = m + " min" + (r == 0 ? "" : " " + r + " s"); }
        else { int m = CFormat.roundedInt(seconds / 60); body = m / 60 + " h "
                + String.format(Locale.ROOT, "%02d", m % 60) + " min"; }
        return "About " + body + " for this toolpath";
    }

    /** Where Save as preset put the settings; with no material the folder is "My Materials". */
    public static String saved(String material) {
        // A name that is only whitespace counts as no material.
        var m = material == null ? "" : material.strip();
        return "Saved in Laser / " + (m.isEmpty() ? "My Materials" : m);
    }
}
