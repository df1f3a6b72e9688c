package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.machine.JobResumeRecord;
import com.evmevik.burin.core.machine.JobTimeText;
import com.evmevik.burin.core.machine.ResumeMark;
import com.evmevik.burin.core.machine.ResumePoints;
import com.evmevik.burin.core.machine.ResumeStop;
import com.evmevik.burin.core.machine.StreamProgram;

import java.util.ArrayList;
import java.util.List;

/**
 * View model for the Resume From dialog.
 */
public final class ResumeFromModel {
    private ResumeFromModel() { }

    public enum Choice { stopped, passStart, boundary, line }

    /** A loaded Resume From program with its marks, stop line and pass start. */
    public record Loaded(
            String sourceID,
            StreamProgram program,
            Double safeZ,
            Double plungeRate,
            List<ResumeMark> marks,
            ResumeStop stop,
            ResumeMark passStart) { }

    public static Loaded load(String sourceID, ResumeSources.RouterRunProgram got,
                              JobResumeRecord record) {
        StreamProgram program = got.program();
        List<ResumeMark> marks = ResumePoints.boundaries(program);
        // The stop line is used only when the saved run record matches this program; otherwise
        // there is no stopped choice.
        ResumeStop stop = record != null && record.matches(program)
                ? ResumePoints.stopLine(program, record.acknowledged, record.position, record.startedAt)
                : null;
        ResumeMark pass = null;
        if (stop != null) {
            ResumeMark p = ResumePoints.passStart(stop.line(), marks);
            // A pass start is offered only when it comes strictly before the stop line; one on the
            // stop line would repeat the stopped choice.
            if (p != null && p.line() < stop.line()) {
                pass = p;
            }
        }
        return new Loaded(sourceID, program, got.safeZ(), got.plungeRate(), marks, stop, pass);
    }

    public static Choice firstChoice(Loaded l) {
        // Defaults to stopped, then to a boundary when there are marks, else to a typed line.
        return l.stop() != null ? Choice.stopped
                : l.marks().isEmpty() ? Choice.line : Choice.boundary;
    }

    public static String firstLineText(Loaded l) {
        // Shows one-based numbers; for example, stop line index 41 shows "42", and no stop shows
        // "1".
        return String.valueOf((l.stop() != null ? l.stop().line() : 0) + 1);
    }

    /** Resolves the chosen zero-based line. Null when nothing is loaded or the
     *  choice has no valid target. */
    public static Integer chosenLine(Loaded l, Choice choice, Integer markLine, String lineText) {
        if (l == null) {
            return null;
        }
        return switch (choice) {
            case stopped -> l.stop() != null ? l.stop().line() : null;
            case passStart -> l.passStart() != null ? l.passStart().line() : null;
            case boundary -> markLine;
            case line -> {
                try {
                    int n = Integer.parseInt(lineText == null ? "" : lineText.trim());
                    // Accepts one-based 1 to the line count and returns zero-based; an empty
                    // program still accepts 1, giving 0.
                    yield n >= 1 && n <= Math.max(1, l.program().lines().size()) ? n - 1 : null;
                } catch (NumberFormatException e) {
                    yield null;
                }
            }
        };
    }

    /** A toolpath with the passes that follow it. */
    public record Group(ResumeMark toolpath, List<ResumeMark> passes) { }

    /** Groups marks under the toolpath before them; marks before the first
     *  toolpath start a group without one. */
    public static List<Group> groups(List<ResumeMark> marks) {
        List<Group> out = new ArrayList<>();
        for (ResumeMark m : marks) {
            // A non-toolpath mark joins the last group; passes() must be mutable, as groups built
            // here always are.
            if (m.kind() != ResumeMark.Kind.toolpath && !out.isEmpty()) {
                out.get(out.size() - 1).passes().add(m);
            } else {
                List<ResumeMark> passes = new ArrayList<>();
                if (m.kind() == ResumeMark.Kind.pass) {
                    passes.add(m);
                }
                // A leading pass starts a group with a null toolpath; another kind of mark there
                // starts a group with no toolpath and no passes.
                out.add(new Group(m.kind() == ResumeMark.Kind.toolpath ? m : null, passes));
            }
        }
        return out;
    }

    /** Numbered lines from two before to two after the given line, within the program. */
    public static List<String> preview(List<String> lines, int line) {
        List<String> out = new ArrayList<>();
        // Clamped at both ends; for example, line 0 of a 3-line program shows lines 1 to 3, and an
        // empty list gives nothing.
        for (int i = Math.max(0, line - 2); i <= Math.min(lines.size() - 1, line + 2); i++) {
            out.add(JobTimeText.grouped(i + 1L) + "  " + lines.get(i));
        }
        return out;
    }
}
