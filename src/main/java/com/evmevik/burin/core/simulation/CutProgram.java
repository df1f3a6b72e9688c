package com.evmevik.burin.core.simulation;

import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.Vec3;

import java.util.List;

/**
 * One export tab: a single G-code program with its tool, the names and start lines of the toolpaths in it,
 * its offset and the settings needed to replay it.
 */
public record CutProgram(
    String title,
    String text,
    Tool tool,
    List<String> toolpathNames,
    List<Integer> toolpathLines,
    Vec3 offset,
    double rapidRate,
    Double maxPower,
    boolean dwellMilliseconds,
    /** Units of the program's coordinates; millimetres when none is given. */
    Units units,
    /** Whether the program was exported in laser mode. */
    boolean laserMode,
    /** Whether the beam is already armed before the program's first laser span. */
    boolean beamArmed) {

    /** Constructor with the beam not armed. */
    public CutProgram(String title, String text, Tool tool, List<String> toolpathNames, List<Integer> toolpathLines,
            Vec3 offset, double rapidRate, Double maxPower, boolean dwellMilliseconds, Units units, boolean laserMode) {
        this(title, text, tool, toolpathNames, toolpathLines, offset, rapidRate, maxPower, dwellMilliseconds,
            units, laserMode, false);
    }

    /** Constructor for a millimetre program in laser mode. */
    public CutProgram(String title, String text, Tool tool, List<String> toolpathNames, List<Integer> toolpathLines,
            Vec3 offset, double rapidRate, Double maxPower, boolean dwellMilliseconds) {
        // These shorter forms leave beamArmed false; this one also assumes millimetres and laser
        // mode.
        this(title, text, tool, toolpathNames, toolpathLines, offset, rapidRate, maxPower, dwellMilliseconds,
            Units.millimeters, true);
    }

    public CutProgram(String title, String text, Tool tool, List<String> toolpathNames, List<Integer> toolpathLines,
            Vec3 offset, double rapidRate, Double maxPower) {
        // Dwells are assumed not to be in milliseconds.
        this(title, text, tool, toolpathNames, toolpathLines, offset, rapidRate, maxPower, false);
    }

    public CutProgram(String title, String text, Tool tool, List<String> toolpathNames, List<Integer> toolpathLines, Vec3 offset, double rapidRate) {
        // No maximum power is given.
        this(title, text, tool, toolpathNames, toolpathLines, offset, rapidRate, null);
    }

    public CutProgram {
        // Copied so the record cannot change through the caller's lists; List.copyOf rejects null
        // elements.
        toolpathNames = List.copyOf(toolpathNames);
        toolpathLines = List.copyOf(toolpathLines);
        if (units == null) units = Units.millimeters;   // default to millimetres
    }

    /** A copy carrying the given units and laser mode. */
    public CutProgram withPost(Units units, boolean laserMode) {
        return new CutProgram(title, text, tool, toolpathNames, toolpathLines, offset, rapidRate, maxPower,
            dwellMilliseconds, units, laserMode, beamArmed);
    }

    /** A copy with the given beam-armed state. */
    public CutProgram withBeamArmed(boolean armed) {
        return new CutProgram(title, text, tool, toolpathNames, toolpathLines, offset, rapidRate, maxPower,
            dwellMilliseconds, units, laserMode, armed);
    }

    /** A copy carrying how this program's dwells are encoded. */
    public CutProgram withDwellMilliseconds(boolean ms) {
        return new CutProgram(title, text, tool, toolpathNames, toolpathLines, offset, rapidRate, maxPower,
            ms, units, laserMode, beamArmed);
    }

    /** The global offset applying to every toolpath inside a program building tile {@code tileCorner}. */
    public static Vec3 offset(JobSetup job, Vec2 tileCorner) {
        var o = job.originOffset();
        // Z is the negated job z offset; X and Y add the tile corner to the job origin.
        return new Vec3(o.x() + tileCorner.x(), o.y() + tileCorner.y(), -job.zOffset());
    }

    public static Vec3 offset(JobSetup job) {
        return offset(job, Vec2.zero);
    }
}
