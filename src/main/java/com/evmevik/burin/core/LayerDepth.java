package com.evmevik.burin.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a layer's cut depth from its name.
 */
public final class LayerDepth {
  private LayerDepth() {}

  /** The deepest a cut can go. */
  public static final double maxDepth = 100.0;

  /** Words that can sit next to a number that isn't a depth. */
  static final Set<String> rejectWords = Set.of(
    // tools
    "bit", "bits", "vbit", "endmill", "endmills", "mill", "cutter", "tool", "tools",
    "ballnose", "dia", "diameter", "deg", "degree", "degrees",
    // materials
    "thick", "thickness", "ply", "plywood", "mdf", "sheet", "stock", "material",
    // toolpath settings
    "kerf", "stepover", "radius", "offset", "width", "wide", "spacing",
    // text sizes
    "font", "pt", "px");

  /**
   * A fraction is tried before a decimal, so `1/4` is read as one number and not as `1` followed
   * by `/4`.
   */
  private static final String NUMBER = "(\\d+/\\d+|\\d+(?:\\.\\d+)?|\\.\\d+)";
  /**
   * Longer inch words come before `in`, so `inches` is matched whole and not as `in` plus `ches`.
   */
  private static final String UNIT = "(mm|cm|inches|inch|in|\"|″|”)";

  /**
   * This matches `t` plus digits standing alone, so `t6` is caught and `at6` or `t6.5` is not.
   */
  private static final Pattern TOOL_NUMBER = Pattern.compile("(?<![a-z0-9])t\\d+(?![a-z0-9.])");
  /**
   * A digit, then `x` or `×`, then a digit or dot marks a size such as `0.25x0.25`, and any size
   * rejects the whole name.
   */
  private static final Pattern SIZE = Pattern.compile("\\d\\s*[x×]\\s*[\\d.]");
  /**
   * An underscore or `p` counts as a decimal point only with a digit on each side, so `2_5`
   * becomes `2.5` and a plain `p` in a word stays.
   */
  private static final Pattern DECIMAL = Pattern.compile("(?<=\\d)[_p](?=\\d)");
  // `(?![a-z])` keeps `12mmx` from turning into `12mm` + `x`.
  private static final Pattern WITH_UNIT = Pattern.compile(
    "(?<![0-9./])(-?)\\s*" + NUMBER + "(\\s*)" + UNIT + "(?![a-z])");
  /**
   * The unit is optional here. A bare `z` number is read in the job's units, so `z6` in an inch
   * job gives 152.4 mm.
   */
  private static final Pattern Z = Pattern.compile(
    // The leading `(?<![a-z])` keeps a `z` inside a word from reading as a depth.
    "(?<![a-z])z\\s*[=:]?\\s*(-?)\\s*" + NUMBER + "\\s*" + UNIT + "?(?![a-z0-9.])");

  /**
   * The depth a layer's name asks for, in millimetres, or `null`. `jobUnits` is
   * read only when the name has no unit to say.
   */
  public static Double parse(String name, Units jobUnits) {
    if (name == null) return null;
    String s = name.toLowerCase(java.util.Locale.ROOT);
    if (s.isEmpty()) return null;
    // A diameter or degree sign means the numbers in the name describe a tool or an angle, so the
    // name gives no depth.
    if (s.contains("ø") || s.contains("⌀") || s.contains("°")) return null;
    // The name is split on every run of non-letters, so `1/4in_bit` still gives the word `bit` and
    // is rejected.
    for (String w : s.split("[^\\p{L}]+")) {
      if (rejectWords.contains(w)) return null;
    }
    // `t6` is the 6th tool; `0.25x0.25 twisted` is a stock size.
    if (TOOL_NUMBER.matcher(s).find()) return null;
    if (SIZE.matcher(s).find()) return null;
    // `2_5mm`, `12p7mm` are decimal points spelled where a dot can't go.
    s = DECIMAL.matcher(s).replaceAll(".");

    List<Double> found = new ArrayList<>();
    Matcher m = WITH_UNIT.matcher(s);
    while (m.find()) {
      String text = m.group(2);
      String gap = m.group(3);
      String u = m.group(4);
      // An inch word after a space counts only when it ends the name, is
      // followed by a depth word or starts a separator.
      // That stops `2 in a row` reading as two inches.
      if (!gap.isEmpty() && (u.equals("in") || u.equals("inch") || u.equals("inches"))) {
        // `rest` is stripped, so a separator checked by `charAt(0)` may sit after spaces, as in `2
        // in - pocket`.
        String rest = s.substring(m.end()).strip();
        String next = "";
        // Only the first word after the unit is looked at, so `2 in deep` is accepted and `2 in a
        // row` is not.
        for (String w : rest.split("[^\\p{L}]+")) if (!w.isEmpty()) { next = w; break; }
        boolean trailing = rest.isEmpty()
          || next.equals("deep") || next.equals("depth")
          || "_-)],;".indexOf(rest.charAt(0)) >= 0;
        if (!trailing) continue;
      }
      Double v = value(text);
      Double d = v == null ? null : mm(v, u);
      if (d == null) continue;
      found.add(d);
    }
    Matcher z = Z.matcher(s);
    while (z.find()) {
      Double v = value(z.group(2));
      if (v == null) continue;
      String u = z.group(3);
      // `u` is null only when the optional unit group did not match, and only then are `jobUnits`
      // read.
      Double d = u == null ? Double.valueOf(jobUnits.toMM(v)) : mm(v, u);
      if (d == null) continue;
      found.add(d);
    }
    if (found.isEmpty()) return null;
    // Two different depths in one name isn't something to guess between.
    double first = found.get(0);
    for (double d : found) if (Math.abs(d - first) >= 1e-6) return null;
    // Zero, a tiny value, or anything over `maxDepth` mm is rejected, so `0mm` gives null and not
    // a depth of zero.
    if (first <= 1e-9 || first > maxDepth) return null;
    return first;
  }

  /** Parses something typed into a depth field. Unit words included. */
  public static Double parseEntry(String text, Units units) {
    if (text == null) return null;
    // A comma is read as a decimal point, so `2,5` means 2.5.
    String t = text.strip().replace(",", ".");
    if (t.isEmpty()) return null;
    // A bare number is in the job's units. A leading minus is dropped, so
    // `-6` reads as a depth of 6.
    Double v = value(t.startsWith("-") ? t.substring(1) : t);
    // If the text is not a bare number, it goes to `parse`, so `6mm` or `1/4"` also work. A bare
    // number such as `6` gets the job's units.
    Double d = v != null ? Double.valueOf(units.toMM(v)) : parse(t, units);
    if (d == null || d <= 1e-9 || d > maxDepth) return null;
    return d;
  }

  /** The number a depth string spells, fraction included. */
  static Double value(String s) {
    int slash = s.indexOf('/');
    if (slash >= 0) {
      Double n = number(s.substring(0, slash));
      Double d = number(s.substring(slash + 1));
      // A zero or negative denominator gives null, not an infinite or negative value.
      return (n != null && d != null && d > 0) ? n / d : null;
    }
    // `.5` becomes `0.5` before the strict number check runs.
    return number(s.startsWith(".") ? "0" + s : s);
  }

  private static Double number(String s) {
    // Only plain decimal numbers; Double.parseDouble would also take forms
    // like `NaN`, `Infinity` or hex.
    if (s.isEmpty() || !s.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?")) return null;
    try {
      double v = Double.parseDouble(s);
      return Double.isFinite(v) ? v : null;
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * Returns millimetres, or null for a unit not listed, e.g. `1/4"` gives 6.35.
   */
  static Double mm(double v, String unit) {
    switch (unit) {
      case "mm": return v;
      case "cm": return v * 10;
      case "in", "inch", "inches", "\"", "″", "”": return v * 25.4;
    }
    return null;
  }
}
