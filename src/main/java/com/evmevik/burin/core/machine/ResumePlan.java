/*
 * Builds the G-code that brings the controller back to the modal state and position in force at a
 * chosen program line, then appends the program from that line on. The constructor clamps the line
 * and replays modal state up to it with ModalState.scan. It then emits a preamble in a fixed
 * order: mode words, a Z raise, spindle or laser, coolant, an XY move, a lower, the feed and G91.
 * Each step is also recorded as a ResumeStep, and up to 500 following lines are rewritten so the
 * first axis move carries the modal motion word and, for a laser, the first cutting move restores
 * power. Every field is set once in the constructor.
 */
package com.evmevik.burin.core.machine;

import com.evmevik.burin.core.ArcPlane;
import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.Vec3;
import com.evmevik.burin.core.simulation.GcodeMotion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleFunction;

/**
 * The moves that put the machine back where it was, then carry on.
 */
public final class ResumePlan {

    /** First line executed from the original program, 0-based. */
    public final int line;
    /** Modal state in force at {@link #line}. */
    public final ModalState state;
    /**
     * G-code set-up lines as built, before Grbl.clean. Empty when the resume line is 0.
     */
    public final List<String> preamble;
    /**
     * The same set-up as data, in the order its lines were added, with one step per emitted group
     * of words.
     */
    public final List<ResumeStep> steps;
    /**
     * Lines from {@link #line} on whose submitted text differs from the file,
     * keyed by 0-based file line.
     */
    public final Map<Integer, String> patched;
    /**
     * True when the machine kind is laser, or when the resume line is at or past the program's
     * laserStart.
     */
    public final boolean laser;
    /** Cleaned preamble, then the program from {@link #line} with patches applied. */
    public final List<String> lines;

    /** What the modal scan could not model. */
    public List<String> warnings() {
        // Wraps the state's list without copying, so callers see it read-only.
        return Collections.unmodifiableList(state.unmodeled);
    }

    /** Number of preamble lines. */
    public int preambleCount() {
        return preamble.size();
    }

    /** The first line after the preamble, or empty. */
    public String firstLine() {
        // Empty when lines has no entry past the preamble count, for example for an empty program.
        return preambleCount() < lines.size() ? lines.get(preambleCount()) : "";
    }

    /**
     * Passes no current position, so the raise height takes no account of where the head is now.
     */
    public ResumePlan(StreamProgram program, int line, ResumeMachine machine) {
        this(program, line, machine, null);
    }

    /**
     * @param current the current position, or null when not known
     */
    public ResumePlan(StreamProgram program, int requested, ResumeMachine machine, Vec3 current) {
        List<String> all = program.lines();
        // Clamps into 0..size-1. For example, -3 becomes 0, and 120 in a 100-line file becomes 99.
        // An empty program gives 0.
        int line = all.isEmpty() ? 0 : Math.min(Math.max(0, requested), all.size() - 1);
        this.line = line;
        ModalState state = ModalState.scan(all, line);
        this.state = state;
        boolean laser = machine.kind() == ResumeMachine.Kind.laser
            || program.laserStart() != null && line >= program.laserStart();
        this.laser = laser;
        // From the first line there is nothing to restore, so the plan is the unchanged program
        // with no preamble, steps or patches.
        if (line <= 0) {
            this.preamble = List.of();
            this.steps = List.of();
            this.patched = Map.of();
            this.lines = all;
            return;
        }

        boolean shark = machine.flavor() == GrblFlavor.nextWave;
        // Inch programs get four decimals and metric ones three, which keeps roughly the same
        // resolution.
        int decimals = state.inches
            ? 4
            : 3;
        // Converts millimetres to program units. If the fixed text is a negative zero such as
        // -0.000, the sign is dropped so the line reads 0.000.
        DoubleFunction<String> num = mm -> {
            String s = CFormat.fixed(state.inches
                ? mm / 25.4
                : mm, decimals);
            return s.startsWith("-") && Double.parseDouble(s) == 0
                ? s.substring(1)
                : s;
        };
        // Feeds get one decimal after conversion. For example, 1270 mm/min in inch mode becomes
        // F50.0.
        DoubleFunction<String> feedWord = mmPerMin -> "F" + CFormat.fixed(state.inches
            ? mmPerMin / 25.4
            : mmPerMin, 1);
        String g0 = shark
            ? "G00"
            : "G0";
        String g1 = "G1";

        List<String> pre = new ArrayList<>();
        List<ResumeStep> steps = new ArrayList<>();
        // Absolute mode and the program's units come first, so every coordinate written below is
        // read as an absolute value in program units.
        pre.add("G90");
        pre.add(state.inches
            ? "G20"
            : "G21");
        // Under the nextWave flavor, the plane and the work coordinate system are written only
        // when they differ from XY and 54.
        if (!shark || state.plane != ArcPlane.xy) {
            pre.add(state.plane.word());
        }
        if (!shark || state.workCoordinates != 54) {
            pre.add("G" + state.workCoordinates);
        }

        Double z = state.knownZ
            ? state.position.z()
            : null;
        // A laser raises only if the program uses Z. A router also raises whenever a safe Z is
        // configured.
        boolean raiseNeeded = laser
            ? state.usesZ
            : state.usesZ || machine.safeZ() != null;
        Double raise = null;
        if (raiseNeeded) {
            Double top = null;
            // Takes the higher of the configured safe Z and the highest rapid Z seen, skipping
            // nulls.
            for (Double v : new Double[]{ machine.safeZ(), state.highestRapidZ }) {
                if (v != null && (top == null || v > top)) {
                    top = v;
                }
            }
            // Without either value, the raise is 5 above the known Z, or 5 when Z is unknown. It
            // is never below the current or restored Z. For example, with safe Z 3 and current Z
            // 8, the raise is 8.
            double h = top != null
                ? top
                : (z != null
                    ? z
                    : 0.0) + 5;
            if (current != null) {
                h = Math.max(h, current.z());
            }
            if (z != null) {
                h = Math.max(h, z);
            }
            raise = h;
            pre.add(g0 + " Z" + num.apply(h));
            steps.add(new ResumeStep.Raise(h));
        }

        if (state.spindle != ModalState.Spindle.off) {
            String mode = state.spindle == ModalState.Spindle.counterClockwise
                ? "M4"
                : "M3";
            // The laser is switched on at S0, so it stays dark during the approach. The patch loop
            // below puts the power back on the first cut.
            if (laser) {
                if (shark) {
                    pre.add("S0");
                    pre.add("M3");
                } else {
                    pre.add(mode + " S0");
                }
                steps.add(new ResumeStep.LaserOff());
            } else {
                // A negative delay counts as none, and the dwell is rounded to tenths of a second.
                // For example, 2.34 gives P2.3.
                double wait = Math.max(0.0, machine.spindleDelay());
                String p = CFormat.g(CFormat.rounded(wait * 10.0) / 10.0);
                if (shark) {
                    // Under the nextWave flavor the S word gets its own line before M3 or M4.
                    // Otherwise it shares the line.
                    if (state.spindleSpeed != null) {
                        pre.add(sWord(state.spindleSpeed));
                    }
                    pre.add(mode);
                    if (wait > 0) {
                        pre.add("G04 P" + p);
                    }
                } else {
                    pre.add(mode + (state.spindleSpeed != null
                        ? " " + sWord(state.spindleSpeed)
                        : ""));
                    if (wait > 0) {
                        pre.add("G4 P" + p);
                    }
                }
                steps.add(new ResumeStep.Spindle(state.spindleSpeed, wait));
            }
        }

        if (state.mist || state.flood) {
            if (state.mist) {
                pre.add("M7");
            }
            if (state.flood) {
                pre.add("M8");
            }
            steps.add(new ResumeStep.Coolant(state.mist, state.flood));
        }

        if (state.knownX || state.knownY) {
            // Only known axes are written. Under the nextWave flavor the rapid also repeats the
            // raise height.
            List<String> words = new ArrayList<>(List.of(g0));
            if (state.knownX) {
                words.add("X" + num.apply(state.position.x()));
            }
            if (state.knownY) {
                words.add("Y" + num.apply(state.position.y()));
            }
            if (shark && raise != null) {
                words.add("Z" + num.apply(raise));
            }
            pre.add(String.join(" ", words));
            steps.add(new ResumeStep.MoveTo(state.knownX
                ? state.position.x()
                : null, state.knownY
                ? state.position.y()
                : null));
        }

        // Lowers only when Z is known and sits below the raise by more than 1e-6. Otherwise the
        // tool is already at its height.
        if (z != null && raise != null && z < raise - 1e-6) {
            if (laser) {
                pre.add(g0 + " Z" + num.apply(z));
                steps.add(new ResumeStep.Lower(z, null));
            } else {
                // Falls back from the machine plunge rate to the program's plunge feed, then to
                // half the program feed, then to 250. For example, with a feed of 1000 and no
                // plunge values, the plunge is 500.
                double plunge = machine.plungeRate() != null
                    ? machine.plungeRate()
                    : state.plungeFeed != null
                        ? state.plungeFeed
                        : state.feed != null
                            ? state.feed / 2
                            : 250.0;
                if (shark) {
                    // Under the nextWave flavor the feed is set on its own line, and the plunge
                    // repeats the XY target with Z.
                    pre.add(feedWord.apply(plunge));
                    List<String> words = new ArrayList<>(List.of(g1));
                    if (state.knownX) {
                        words.add("X" + num.apply(state.position.x()));
                    }
                    if (state.knownY) {
                        words.add("Y" + num.apply(state.position.y()));
                    }
                    words.add("Z" + num.apply(z));
                    pre.add(String.join(" ", words));
                } else {
                    pre.add(g1 + " Z" + num.apply(z) + " " + feedWord.apply(plunge));
                }
                steps.add(new ResumeStep.Lower(z, plunge));
            }
        }

        // Restore the program's feed after the plunge.
        if (state.feed != null) {
            pre.add(feedWord.apply(state.feed));
            steps.add(new ResumeStep.Feed(state.feed));
        }
        // Relative mode is restored last, because every coordinate in the preamble above is
        // absolute.
        if (!state.absolute) {
            pre.add("G91");
        }

        /*
         * Patch the first move with axis words so it carries the modal motion,
         * and for a laser the first cutting move so it restores the power,
         * looking at most 500 lines ahead.
         */
        Map<Integer, String> patched = new HashMap<>();
        // Works on a copy so that state still describes the resume line.
        ModalState ahead = state.copy();
        boolean needMotion = true;
        // Power needs restoring only for a laser whose spindle was on with a positive speed.
        boolean needPower = laser && state.spindle != ModalState.Spindle.off && state.spindleSpeed != null
            && state.spindleSpeed > 0;
        for (int k = line; (needMotion || needPower) && k < all.size() && k < line + 500; k++) {
            String text = patched.containsKey(k)
                ? patched.get(k)
                : all.get(k);
            List<GcodeMotion.Word> words = GcodeMotion.words(text);
            List<Integer> gs = new ArrayList<>();
            boolean hasAxes = false;
            boolean sets = false;
            for (GcodeMotion.Word w : words) {
                if (w.letter() == 'G') {
                    // G words are held in tenths: G1 is 10, G28 is 280 and G92.1 is 921.
                    gs.add((int) CFormat.rounded(w.value() * 10));
                }
                if (w.letter() == 'X' || w.letter() == 'Y' || w.letter() == 'Z') {
                    hasAxes = true;
                }
                if (w.letter() == 'S') {
                    sets = true;
                }
                if (w.letter() == 'M') {
                    int m = (int) CFormat.rounded(w.value());
                    // M3, M4 and M5 count as setting power just as an S word does.
                    if (m == 3 || m == 4 || m == 5) {
                        sets = true;
                    }
                }
            }
            // Lines with these G words use axis words for something other than motion.
            boolean nonMotion = false;
            boolean hasMotionWord = false;
            Integer lastMotion = null;
            for (int g : gs) {
                if (g == 40 || g == 100 || g == 280 || g == 281 || g == 300 || g == 301 || g == 530
                    || g >= 920 && g <= 923) {
                    nonMotion = true;
                }
                if (g == 0 || g == 10 || g == 20 || g == 30) {
                    hasMotionWord = true;
                    // G0 to G3 map to 0..3. If a line has several, the last one wins.
                    lastMotion = g / 10;
                }
            }
            // A line that sets spindle power already restores it.
            if (needPower && sets) {
                needPower = false;
            }
            // Empty lines and lines starting with $ are never patched.
            if (hasAxes && !nonMotion && !text.isEmpty() && text.charAt(0) != '$') {
                Integer modal = hasMotionWord
                    ? lastMotion
                    : ahead.motion;
                if (needMotion) {
                    // For example, with modal motion 1, "X5Y2" becomes "G1X5Y2", or "G01X5Y2"
                    // under the nextWave flavor.
                    if (!hasMotionWord && ahead.motion != null) {
                        text = (shark
                            ? "G0" + ahead.motion
                            : "G" + ahead.motion) + text;
                    }
                    needMotion = false;
                }
                // Power goes only onto a move whose motion is not a rapid. For example, "G1X5"
                // becomes "G1X5S800".
                if (needPower && modal != null && modal != 0 && state.spindleSpeed != null) {
                    text += sWord(state.spindleSpeed);
                    needPower = false;
                }
            }
            // Only lines that actually changed are kept, so unchanged lines stay out of the map.
            if (!text.equals(all.get(k))) {
                patched.put(k, text);
            }
            // The look-ahead state advances on the file text, not on the patched text.
            ahead.apply(all.get(k));
        }
        this.patched = Collections.unmodifiableMap(patched);

        this.preamble = List.copyOf(pre);
        this.steps = List.copyOf(steps);
        // Preamble lines go through Grbl.clean; lines it drops are left out.
        List<String> out = new ArrayList<>(pre.size() + all.size() - line);
        for (String l : pre) {
            // A null from Grbl.clean drops that line, so lines can hold fewer preamble entries
            // than preamble does.
            String c = Grbl.clean(l);
            if (c != null) {
                out.add(c);
            }
        }
        for (int i = line; i < all.size(); i++) {
            out.add(patched.containsKey(i)
                ? patched.get(i)
                : all.get(i));
        }
        this.lines = Collections.unmodifiableList(out);
    }

    /** Whole speeds are written without a decimal point. */
    static String sWord(double s) {
        // Whole values print as longs, so 1200.0 gives S1200 while 12.5 goes through CFormat.g.
        // The 9.2e18 bound keeps the long cast within range.
        return "S" + (s == Math.rint(s) && Math.abs(s) < 9.2e18
            ? String.valueOf((long) s)
            : CFormat.g(s));
    }
}
