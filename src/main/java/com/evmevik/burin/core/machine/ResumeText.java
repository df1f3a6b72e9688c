/*
 * Supplies the strings and sentence builders used to offer, choose and confirm a resume. Constants
 * hold the fixed labels and checklists. The methods format numbers through JobTimeText and lengths
 * through Units. describe walks a ResumePlan's steps in order to narrate its preamble. row,
 * markDetail and describe add one to 0-based lines, while offerMessage and stoppedDetail print the
 * line they are given as it is.
 */
package com.evmevik.burin.core.machine;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.Units;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * User-facing text for resuming a stopped job.
 */
public final class ResumeText {

    /**
     * Holds only static members, so there are no instances.
     */
    private ResumeText() {}

    // The offer.

    public static final String offerTitle = "Resume where it stopped?";
    public static final String resume = "Resume…";
    public static final String startOver = "Start Over";
    public static final String dismiss = "Dismiss";

    /** Resume from an earlier point. */
    public static final String resumeFromButton = "Resume from…";

    public static final String sheetTitle = "Where should the job start?";
    public static final String fileLabel = "File";

    public static final String currentLaserJob = "This project's job";

    public static final String whereItStopped = "Where it stopped";

    // The choices.

    public static final String passItStoppedIn = "Start of the pass it stopped in";
    public static final String boundaryChoice = "Start of a toolpath or pass";
    public static final String lineChoice = "Line number";

    /** Without a {@code fraction}, how far through is estimated from line counts. */
    public static String offerMessage(int line, int total, String toolpath, Double fraction) {
        double f = fraction != null
            ? fraction
            : total > 0
                ? (double) line / total
                : 0.0;
        String through = JobTimeText.percent(f) + " through";
        // The toolpath name, when given, comes before the percentage.
        String detail = toolpath != null
            ? toolpath + ", " + through
            : through;
        return "Stopped at line "
            + JobTimeText.grouped(line)
            + " of "
            + JobTimeText.grouped(total)
            + " ("
            + detail
            + ").";
    }

    /** Nothing can move the machine without a connection to move it through. */
    public static String connectFirst(String noun) {
        return "Connect to the " + noun + " to resume.";
    }

    public static String stoppedJob(String name) {
        return "The job that stopped: " + name;
    }

    public static String stoppedDetail(int line, boolean matchedPosition, String noun) {
        // The two wordings match ResumeStop: a matched position names the move itself, and
        // otherwise the line is 15 back.
        return matchedPosition
            ? "Line " + JobTimeText.grouped(line) + ": the move the " + noun + " was making."
            : "Line " + JobTimeText.grouped(line) + ": 15 lines back, for the moves the " + noun + " had queued.";
    }

    public static final String lineCaption
        = "Counts the lines sent to the machine; comments and blank lines aren't counted.";

    /** Shown when there are more passes than can be listed. */
    public static final String tooManyPasses = "Too many passes to list; use a line number.";

    public static final String noBoundaries = "Makivo can't find toolpath or pass starts in this file; use a line number.";

    public static String lineRange(int count) {
        // A count below 1 is shown as 1, so an empty file reads "1 to 1".
        return "Pick a line from 1 to " + JobTimeText.grouped(Math.max(1, count)) + ".";
    }

    public static String row(ResumeMark mark, Units units) {
        // Adding 1L turns the 0-based line into a 1-based one in long arithmetic, so it cannot
        // overflow an int.
        String at = "line " + JobTimeText.grouped(mark.line() + 1L);
        if (mark.kind() == ResumeMark.Kind.toolpath) {
            // A toolpath with an empty name falls back to the word Toolpath.
            return (mark.toolpath().isEmpty()
                ? "Toolpath"
                : mark.toolpath()) + " · " + at;
        }
        String z = mark.depth() != null
            ? " · Z " + units.trimmed(mark.depth()) + " " + units.abbreviation()
            : "";
        // A mark without a pass number reads as pass 1.
        return "Pass " + (mark.pass() != null
            ? mark.pass()
            : 1) + z + " · " + at;
    }

    /** A sentence describing a mark. */
    public static String markDetail(ResumeMark mark) {
        String at = "Line " + JobTimeText.grouped(mark.line() + 1L);
        if (mark.kind() == ResumeMark.Kind.toolpath) {
            return mark.toolpath().isEmpty()
                ? at + "."
                : at + ": the start of " + mark.toolpath() + ".";
        }
        String pass = "pass " + (mark.pass() != null
            ? mark.pass()
            : 1);
        return mark.toolpath().isEmpty()
            ? at + ": " + pass + "."
            : at + ": " + mark.toolpath() + ", " + pass + ".";
    }

    // What the plan does, as one sentence.

    public static String describe(ResumePlan plan, Units units) {
        if (plan.line <= 0) {
            return fromTheStart;
        }
        List<String> parts = new ArrayList<>();
        Double feed = null;
        boolean laserOff = false;
        // Steps are narrated in plan order. Feed and LaserOff add no clause of their own: the feed
        // goes into the final clause and LaserOff adds a closing sentence.
        for (ResumeStep step : plan.steps) {
            if (step instanceof ResumeStep.Raise r) {
                parts.add("raise to " + len(r.z(), units));
            } else if (step instanceof ResumeStep.Spindle sp) {
                String s = "start the spindle"
                    + (sp.speed() != null
                        ? " at " + JobTimeText.grouped((long) CFormat.rounded(sp.speed())) + " rpm"
                        : "");
                if (sp.waitSeconds() > 0) {
                    s += " and wait " + CFormat.g(sp.waitSeconds()) + " s";
                }
                parts.add(s);
            } else if (step instanceof ResumeStep.LaserOff) {
                laserOff = true;
            } else if (step instanceof ResumeStep.Coolant) {
                // On a laser plan, coolant is described as air assist.
                parts.add(plan.laser
                    ? "turn the air assist on"
                    : "turn the coolant on");
            } else if (step instanceof ResumeStep.MoveTo mv) {
                String s = "move to";
                if (mv.x() != null) {
                    s += " X " + units.trimmed(mv.x());
                }
                if (mv.y() != null) {
                    s += " Y " + units.trimmed(mv.y());
                }
                if (plan.laser) {
                    s += " with the laser off";
                }
                parts.add(s);
            } else if (step instanceof ResumeStep.Lower lo) {
                // A null feed, as ResumePlan records for a laser, leaves out the rate.
                parts.add("lower to Z "
                    + len(lo.z(), units)
                    + (lo.feed() != null
                        ? " at " + feedText(lo.feed(), units)
                        : ""));
            } else if (step instanceof ResumeStep.Feed f) {
                feed = f.feed();
            }
        }
        // This clause is always present, so parts is never empty and the capitalisation below is
        // safe.
        parts.add("then carry on from line "
            + JobTimeText.grouped(plan.line + 1L)
            + (feed != null
                ? " at " + feedText(feed, units)
                : ""));
        String text = String.join(", ", parts);
        // Capitalises only the first character. For example, "raise to 5 mm" becomes "Raise to 5
        // mm".
        text = text.substring(0, 1).toUpperCase(Locale.ROOT)
            + text.substring(1)
            + ".";
        if (laserOff) {
            text += " The laser comes back on with the first cut.";
        }
        return text;
    }

    private static String len(double mm, Units units) {
        return units.trimmed(mm) + " " + units.abbreviation();
    }

    public static String feedText(double mmPerMin, Units units) {
        if (units == Units.inches) {
            // Inches get one decimal, with a trailing .0 dropped. For example, 1270 gives "50
            // in/min" and 1300 gives "51.2 in/min".
            String s = CFormat.fixed(mmPerMin / 25.4, 1);
            if (s.endsWith(".0")) {
                s = s.substring(0, s.length() - 2);
            }
            return s + " in/min";
        }
        // Millimetre feeds are rounded to whole numbers and grouped.
        return JobTimeText.grouped((long) CFormat.rounded(mmPerMin)) + " mm/min";
    }

    /** The warning for words the modal scan could not replay. */
    public static String checkMessage(List<String> words) {
        List<String> named = new ArrayList<>();
        for (String w : words) {
            // The words "#" and "O" are given readable names, and all other words pass through
            // unchanged.
            named.add(w.equals("#")
                ? "# parameters"
                : w.equals("O")
                    ? "O-word subprograms"
                    : w);
        }
        String list;
        // Joins in English. For example, ["G38", "#"] gives "G38 and # parameters", three or more
        // get a serial comma, and an empty list reads "commands".
        switch (named.size()) {
            case 0 -> list = "commands";
            case 1 -> list = named.get(0);
            case 2 -> list = named.get(0) + " and " + named.get(1);
            default -> list
                = String.join(", ", named.subList(0, named.size() - 1)) + ", and " + named.get(named.size() - 1);
            }
        return "This file uses "
            + list
            + " before this point, which Makivo can't replay. Check the G-code below before starting.";
    }

    public static final String fromTheStart = "Nothing to set up first: the job runs from its first line.";

    // The checklist.

    public static final String checkTitle = "Check the start-up moves";
    public static final String checklistHeading = "Before you start";
    public static final String preambleHeading = "Before carrying on, Makivo will";

    /**
     * Router checks cover Z zero and the bit as well as homing.
     */
    public static final List<String> routerChecks = List.of(
        "Z zero hasn't changed",
        "Bit is the same one",
        "Machine is homed or hasn't moved"
    );

    public static final List<String> laserChecks
        = List.of("Material and origin haven't moved", "Machine is homed or hasn't moved");

    public static final String cancel = "Cancel";
    public static final String start = "Start";
    public static final String gcodeDisclosure = "G-code";

    /** The reason given for keeping the device awake during a job. */
    public static String keepAwakeReason(String noun) {
        return "Makivo: a job is running on the " + noun;
    }
}
