package com.evmevik.burin.core.machine;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntUnaryOperator;
import java.util.regex.Pattern;

/**
 * A program pre-cleaned for streaming: every line is {@link Grbl#clean} output.
 * Carries the toolpath marks by stream line and, optionally, the line where the
 * laser part starts.
 */
public record StreamProgram(List<String> lines, List<ResumeMark> toolpaths, Integer laserStart) {
  /** Copies the lists; a null toolpath list becomes empty. */
  public StreamProgram {
    // Copies are taken, so later changes to the caller's lists don't show up in the program.
    lines = List.copyOf(lines);
    toolpaths = toolpaths == null ? List.of() : List.copyOf(toolpaths);
  }

  /** Plain cleaned program without marks. */
  public StreamProgram(List<String> lines) { this(lines, List.of(), null); }

  private static final Pattern TEXT_LINES = Pattern.compile("\r\n|\n|\r");

  static List<String> textLines(String text) {
    // split(-1) keeps trailing empty strings; only the one after a final line break is dropped.
    List<String> out = new ArrayList<>(List.of(TEXT_LINES.split(text, -1)));
    // Only one trailing empty entry is dropped. For example, "a\n\n" gives ["a", ""], keeping the
    // blank line before the final break.
    if (!out.isEmpty() && out.get(out.size() - 1).isEmpty()) out.remove(out.size() - 1);
    return out;
  }

  /** Cleans the text into stream lines and translates the toolpath marks (and the
   *  laser start) from raw lines to stream lines. A mark past the last stream
   *  line is dropped. */
  public static StreamProgram ofText(String text, List<Integer> toolpathLines,
      List<String> names, Integer laserStartLine) {
    List<String> lines = new ArrayList<>();
    List<Integer> before = new ArrayList<>();  // streamed index per raw line
    for (String raw : textLines(text)) {
      // Records the stream index at which each raw line would land. A raw line that cleans to
      // nothing maps to the next kept line.
      before.add(lines.size());
      String c = Grbl.clean(raw);
      if (c != null) lines.add(c);
    }
    int count = lines.size();
    // A raw index past the end of the text maps to count, which is one past the last stream line.
    IntUnaryOperator streamed = rawIndex -> rawIndex < before.size() ? before.get(rawIndex) : count;
    List<ResumeMark> marks = new ArrayList<>();
    for (int k = 0; k < toolpathLines.size(); k++) {
      int i = streamed.applyAsInt(toolpathLines.get(k));
      // Marks that land past the last stream line are dropped, including a trailing comment-only
      // mark.
      if (i < count) {
        ResumeMark mark =
            ResumeMark.toolpath(i, k < names.size() ? names.get(k) : "");
        // Two marks on the same stream line: the later one wins.
        if (!marks.isEmpty() && marks.get(marks.size() - 1).line() == i) {
          marks.set(marks.size() - 1, mark);
        } else {
          marks.add(mark);
        }
      }
    }
    return new StreamProgram(lines, marks,
        laserStartLine == null ? null : streamed.applyAsInt(laserStartLine));
  }

  /** Imported text: marks come from "Toolpath: name" comments, each naming the
   *  next stream line. */
  public static StreamProgram ofImportedText(String text) {
    List<String> lines = new ArrayList<>();
    List<ResumeMark> marks = new ArrayList<>();
    String pending = null;  // a comment preceding the next line carries its name
    for (String raw : textLines(text)) {
      String c = Grbl.clean(raw);
      if (c != null) {
        if (pending != null) {
          marks.add(ResumeMark.toolpath(lines.size(), pending));
          pending = null;
        }
        lines.add(c);
      } else {
        String name = toolpathName(raw);
        // When several toolpath comments come before one line, the nearest one names it. A name
        // pending at the end of the text is discarded.
        if (name != null) pending = name;
      }
    }
    return new StreamProgram(lines, marks, null);
  }

  /** "; Toolpath: 3D Contour_1" → the name, with surrounding quotes and brackets
   *  stripped; null when the line names no toolpath. */
  static String toolpathName(String raw) {
    // The match is case-insensitive and may start anywhere in the line, so "Toolpath" inside other
    // text counts too.
    int r = raw.toLowerCase(Locale.ROOT).indexOf("toolpath");
    if (r < 0) return null;
    int k = r + "toolpath".length();
    while (k < raw.length() && raw.charAt(k) == ' ') k++;
    // Only spaces may sit between "toolpath" and the colon; anything else means the line names no
    // toolpath.
    if (k >= raw.length() || raw.charAt(k) != ':') return null;
    while (k < raw.length() && ":- '\"".indexOf(raw.charAt(k)) >= 0) k++;
    String name = raw.substring(k).trim();
    while (!name.isEmpty() && ")}]'\" ".indexOf(name.charAt(name.length() - 1)) >= 0)
      name = name.substring(0, name.length() - 1);
    return name.isEmpty() ? null : name;
  }

  /** Name of the toolpath whose last mark is at or before stream line {@code line};
   *  null when there is none or it is unnamed. */
  public String toolpath(int line) {
    ResumeMark found = null;
    // Assumes the marks are in line order, so the last match is the nearest one at or before the
    // line.
    for (ResumeMark m : toolpaths) if (m.line() <= line) found = m;
    return found == null || found.toolpath().isEmpty() ? null : found.toolpath();
  }

  /** Identity key of the program's lines. */
  public String fingerprint() { return JobResumeRecord.fingerprint(lines); }
}
