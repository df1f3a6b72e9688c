package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.ProfileSide;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.Units;

import java.util.ArrayList;
import java.util.List;

/**
 * What the cut's side view shows ({@link CutSectionView}): the board, the cut's depth, the bit,
 * and the marks the toolpath's settings add — passes, wall allowance and cleanup, the bottom
 * band, tabs, the last stepover, pecks and a V-carve's flat floor. Depths are in millimetres
 * from the top of the board; {@code units} only shapes the text.
 *
 * <p>Built with {@link #of} and the {@code with…} copies; the {@code active…} readings are null
 * when the value doesn't apply to the kind or adds nothing to draw.
 */
public record CutSectionModel(Kind kind, double thickness, double startDepth, double cutDepth, Tool tool,
                              Units units, ProfileSide side, double allowance, Double cleanup, Bottom bottom,
                              double bottomThickness, boolean tabs, double tabThickness, double stepover,
                              Double lastStepover, Double peck, Double flatDepth, List<Double> passes) {

    /** The cut shapes the view can draw. */
    public enum Kind {
        profile, pocket, drill, vcarve, helix;

        /** The shape a toolpath kind draws as, or null when it has none. */
        public static Kind of(ToolpathKind kind) {
            if (kind == null) return null;
            // Kinds are matched by raw value; any value not listed gives null, a kind with nothing
            // to draw.
            return switch (kind.rawValue()) {
                case "profile" -> profile;
                case "pocket" -> pocket;
                case "drill" -> drill;
                case "vcarve" -> vcarve;
                case "com.burin.sample.helical-bore" -> helix;
                default -> null;
            };
        }
    }

    /** How a profile ends at the bottom. */
    public enum Bottom { cutThrough, thinLastPass, leaveSkin }

    public CutSectionModel {
        // A null list becomes empty, and the copy can't be changed. List.copyOf throws on a null
        // element, so a null pass depth fails here.
        passes = passes == null ? List.of() : List.copyOf(passes);
    }

    /** A plain cut: no allowance, bottom band, tabs, pecks or passes yet. */
    public static CutSectionModel of(Kind kind, double thickness, double startDepth, double cutDepth, Tool tool,
                                     Units units) {
        // The stepover starts as the tool's own, and the side starts on the line.
        return new CutSectionModel(kind, thickness, startDepth, cutDepth, tool, units, ProfileSide.on, 0, null,
                Bottom.cutThrough, 0, false, 0, tool.stepover, null, null, null, List.of());
    }

    public CutSectionModel withSide(ProfileSide side) {
        return new CutSectionModel(kind, thickness, startDepth, cutDepth, tool, units, side, allowance, cleanup,
                bottom, bottomThickness, tabs, tabThickness, stepover, lastStepover, peck, flatDepth, passes);
    }

    /** The wall: {@code allowance} left on it (negative cuts past the line), and the cleanup pass's width or null. */
    public CutSectionModel withWall(double allowance, Double cleanup) {
        return new CutSectionModel(kind, thickness, startDepth, cutDepth, tool, units, side, allowance, cleanup,
                bottom, bottomThickness, tabs, tabThickness, stepover, lastStepover, peck, flatDepth, passes);
    }

    public CutSectionModel withBottom(Bottom bottom, double thickness) {
        // The parameter named thickness shadows the board's thickness, so this.thickness keeps the
        // board's and the parameter becomes bottomThickness.
        return new CutSectionModel(kind, this.thickness, startDepth, cutDepth, tool, units, side, allowance, cleanup,
                bottom, thickness, tabs, tabThickness, stepover, lastStepover, peck, flatDepth, passes);
    }

    public CutSectionModel withTabs(boolean enabled, double thickness) {
        // As in withBottom, this.thickness keeps the board's thickness, while the thickness
        // parameter becomes tabThickness.
        return new CutSectionModel(kind, this.thickness, startDepth, cutDepth, tool, units, side, allowance, cleanup,
                bottom, bottomThickness, enabled, thickness, stepover, lastStepover, peck, flatDepth, passes);
    }

    /** A pocket's stepover, as a fraction of the bit's diameter, and its last pass's, or null. */
    public CutSectionModel withStepovers(double stepover, Double last) {
        return new CutSectionModel(kind, thickness, startDepth, cutDepth, tool, units, side, allowance, cleanup,
                bottom, bottomThickness, tabs, tabThickness, stepover, last, peck, flatDepth, passes);
    }

    public CutSectionModel withPeck(Double peck) {
        return new CutSectionModel(kind, thickness, startDepth, cutDepth, tool, units, side, allowance, cleanup,
                bottom, bottomThickness, tabs, tabThickness, stepover, lastStepover, peck, flatDepth, passes);
    }

    /** A V-carve's flat floor depth, or null for a sharp V. */
    public CutSectionModel withFlatDepth(Double flatDepth) {
        return new CutSectionModel(kind, thickness, startDepth, cutDepth, tool, units, side, allowance, cleanup,
                bottom, bottomThickness, tabs, tabThickness, stepover, lastStepover, peck, flatDepth, passes);
    }

    /** The depths of the passes, last one included; null for none drawn. */
    public CutSectionModel withPasses(List<Double> passes) {
        return new CutSectionModel(kind, thickness, startDepth, cutDepth, tool, units, side, allowance, cleanup,
                bottom, bottomThickness, tabs, tabThickness, stepover, lastStepover, peck, flatDepth, passes);
    }

    // ---- readings ----

    public boolean isProfile() { return kind == Kind.profile; }

    /** Whether the cut runs beside the line, so one side is the part and the other waste. */
    public boolean wallSide() { return isProfile() && side != ProfileSide.on; }

    public Double activeFlatDepth() {
        return kind == Kind.vcarve && flatDepth != null && flatDepth > 0 ? flatDepth : null;
    }

    /** The bottom of the cut as drawn: a V-carve's flat floor when it has one, else the cut depth. */
    public double drawnDepth() {
        Double flat = activeFlatDepth();
        // The flat floor is never drawn below the cut. A flat depth of 8 on a 5 deep cut draws at
        // 5.
        return flat != null ? Math.min(flat, cutDepth) : cutDepth;
    }

    /**
     * Other kinds always read as cutThrough, so bottomThickness has no effect on them.
     */
    public Bottom activeBottom() { return isProfile() ? bottom : Bottom.cutThrough; }

    /** Where the bit's tip stops: above the bottom band of a profile, else the drawn depth. */
    public double tipDepth() {
        // A band is left above the drawn depth, but the tip never rises above the start. For a
        // drawn depth of 12 and a band of 1.5, the tip is at 10.5; for a start of 2, a drawn depth
        // of 3 and a band of 2, it stays at 2.
        return activeBottom() == Bottom.cutThrough ? drawnDepth() : Math.max(startDepth, drawnDepth() - bottomThickness);
    }

    /**
     * Zero allowance draws nothing; a negative allowance is kept, since it cuts past the line.
     */
    public Double activeLeaveOnWall() { return wallSide() && allowance != 0 ? allowance : null; }

    public Double activeCleanup() { return wallSide() && cleanup != null && cleanup > 0 ? cleanup : null; }

    public Double activeTab() { return isProfile() && tabs && tabThickness > 0 ? tabThickness : null; }

    public Double activeLastPass() {
        return kind == Kind.pocket && lastStepover != null && lastStepover > 0 ? lastStepover : null;
    }

    /** A drill's peck, when it makes more than one plunge. */
    public Double activePeck() {
        // A peck as long as the whole span or longer is one plunge and gives null. From 0 to 10, a
        // peck of 10 gives null and a peck of 3 gives 3.
        return kind == Kind.drill && peck != null && peck > 0 && peck < drawnDepth() - startDepth ? peck : null;
    }

    /** The pass depths as dashed levels: those below the start and above the tip. */
    public List<Double> passLevels() {
        List<Double> out = new ArrayList<>();
        // The bounds are strict, with a 1e-9 margin, so a pass at the start or the tip depth is
        // left out. The tip depth is read again for each pass.
        for (double d : passes) if (d > startDepth + 1e-9 && d < tipDepth() - 1e-9) out.add(d);
        return out;
    }

    /** "3 passes", or null for a single pass or none drawn. */
    public String passesLabel() {
        // All passes are counted, including those passLevels leaves out.
        return passes.size() > 1 ? passes.size() + " passes" : null;
    }

    /** A length in the view's units: "6.35 mm". */
    public String length(double mm) {
        return units.format(mm) + " " + units.abbreviation();
    }

    /** The depth label: the cut's depth from the top. */
    public String depthText() {
        return length(drawnDepth());
    }

    /** A fraction as a whole percentage: 0.25 reads "25%". */
    public static String percent(double fraction) {
        // The value rounds half up, so 0.125 reads "13%".
        return Math.round(fraction * 100) + "%";
    }

    /** The whole drawing in one sentence, for screen readers. */
    public String spokenDescription() {
        List<String> parts = new ArrayList<>();
        String what = switch (kind) {
            case profile -> side == ProfileSide.on ? "Profile cut on the line"
                    : "Profile cut " + side.rawValue + " the line";
            case pocket -> "Pocket";
            case drill -> "Drilled hole";
            case vcarve -> activeFlatDepth() != null ? "Flat-bottomed V-carve" : "V-carve";
            case helix -> "Helical bore";
        };
        parts.add(what + ", " + length(drawnDepth()) + " deep in " + length(thickness) + " material, with "
                + (tool.name == null || tool.name.isEmpty() ? "the bit" : tool.name));
        String many = passesLabel();
        if (many != null) parts.add("in " + many);
        Double a = activeLeaveOnWall();
        // A positive allowance reads as left on the wall, a negative one by its size past the
        // line, so -0.5 mm reads "cutting past the line by 0.5 mm".
        if (a != null) parts.add((a > 0 ? "leaving " : "cutting past the line by ") + length(Math.abs(a))
                + (a > 0 ? " on the wall" : ""));
        Double c = activeCleanup();
        if (c != null) parts.add("a " + length(c) + " cleanup pass");
        switch (activeBottom()) {
            case thinLastPass -> parts.add("a thin last pass of " + length(bottomThickness));
            case leaveSkin -> parts.add("leaving a " + length(bottomThickness) + " skin");
            default -> {}
        }
        Double tab = activeTab();
        if (tab != null) parts.add("tabs " + length(tab) + " thick");
        Double last = activeLastPass();
        if (last != null) parts.add("last pass stepover " + percent(last));
        Double p = activePeck();
        if (p != null) parts.add("pecking " + length(p) + " at a time");
        // The parts are joined with commas into one sentence ending in a period.
        return String.join(", ", parts) + ".";
    }
}
