package com.evmevik.burin.core.bits;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.catalog.ServicesText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Human-readable names for bits: a brand from the source folder path, a part number pulled from
 * the name, and, when the name is unusable, a name built from the bit's geometry such as
 * {@code 1/4 in drill}.
 */
public final class ToolNaming {
  private ToolNaming() {}

  /**
   * Longest vendor name, in code points, shown as is; longer names get a name built from the
   * geometry.
   */
  public static final int maxPlainName = 40;

  // MARK: Brand / source

  static final Set<String> folderStopWords =
      Set.of(
          "vectric",
          "tool",
          "tools",
          "database",
          "databases",
          "library",
          "master",
          "files",
          "file",
          "performance",
          "cnc",
          "bits",
          "bit",
          "router",
          "the",
          "and",
          "of",
          "catalog",
          "catalogue",
          "imperial",
          "metric",
          "vtdb");

  /**
   * The manufacturer parsed from the top-level group folder of the source file, e.g.
   * {@code Amana Tools / ...} gives {@code Amana}. Falls back to the group of the bit it was copied
   * from; null for lasers and bits without a group.
   */
  public static String brand(Tool tool) {
    if (tool.isLaser()) {
      return null;
    }
    // A bit's own group wins; a copy with no group of its own takes the group of the bit it came
    // from.
    String group = tool.group != null ? tool.group : tool.copiedFrom != null ? tool.copiedFrom.group : null;
    if (group == null) {
      return null;
    }
    return brandFromFolder(group);
  }

  /**
   * Only the part before the first " / " is read, so "Amana Tools / Spiral" gives "Amana". Returns
   * null when every word is a stop word or date-like.
   */
  public static String brandFromFolder(String group) {
    int sep = group.indexOf(" / ");
    String top = sep >= 0 ? group.substring(0, sep) : group;
    List<String> words = new ArrayList<>();
    for (String w : splitOmittingEmpty(top, " _")) {
      String l = w.toLowerCase(Locale.ROOT);
      if (folderStopWords.contains(l)) {
        continue;
      }
      // Any Unicode digit counts, so a word made only of digits, dashes and dots is dropped.
      boolean dateLike = l.codePoints().allMatch(c -> isNumber(c) || c == '-' || c == '.');
      if (dateLike) {
        continue; // dates like 09-2024 / 2022-10
      }
      words.add(w);
    }
    String b = String.join(" ", words);
    return b.isEmpty() ? null : b;
  }

  /**
   * A showable part number parsed from the bit's name, or null. A {@code PN} marker wins, as in
   * {@code PN307H008 K-poly}, {@code PN:615293} or {@code PN VB321 1/4 ...}; otherwise a bare code
   * such as {@code S4B072} among the first three words.
   */
  public static String partNumber(Tool tool) {
    String name = tool.name;
    Matcher m = pnPattern.matcher(name);
    if (m.find()) {
      // Removes every "PN" and ":" in the match, including any inside the code itself; when
      // nothing is left, the bare-code search runs instead.
      String s = m.group().replace("PN", "").replace(":", "");
      String t = ServicesText.trimSpaces(s);
      if (!t.isEmpty()) {
        return t;
      }
    }
    // Otherwise a bare letter-and-digit code near the start: S4B072, VB321
    List<String> words = splitOmittingEmpty(name, " ");
    // Only the first three words are tried, so a code further into the name is ignored.
    for (int i = 0; i < Math.min(3, words.size()); i++) {
      String w = words.get(i);
      if (codePattern.matcher(w).find()) {
        return w;
      }
    }
    return null;
  }

  // MARK: Cut geometry

  /** Diameter text in fractions of an inch where exact (1/4, 3/8), else metric. */
  public static String size(double mm) {
    // The diameter in 64ths of an inch: 6.35 mm is 16/64, which reduces to 1/4 in.
    double n64 = mm / 25.4 * 64.0;
    double r = CFormat.rounded(n64);
    // A tolerance of 0.02/64 in (about 0.008 mm) lets rounded metric values still read as
    // fractions.
    if (r > 0 && Math.abs(n64 - r) < 0.02) {
      long num = (long) r, den = 64;
      // Halving until the numerator is odd gives the lowest terms; 80/64 becomes 5/4 and prints as
      // 1-1/4 in.
      while (num % 2 == 0 && den > 1) {
        num /= 2;
        den /= 2;
      }
      long whole = num / den, rem = num % den;
      if (den == 1) {
        return whole + " in";
      }
      return whole > 0 ? whole + "-" + rem + "/" + den + " in" : rem + "/" + den + " in";
    }
    return number(mm) + " mm";
  }

  public static String number(double v) {
    // Two decimals with trailing zeros and dot removed: 3.50 gives 3.5, 6.00 gives 6.
    String s = CFormat.fixed(v, 2);
    while (s.endsWith("0")) {
      s = s.substring(0, s.length() - 1);
    }
    if (s.endsWith(".")) {
      s = s.substring(0, s.length() - 1);
    }
    return s;
  }

  public static String degrees(double a) {
    // Within 0.1° of a whole number the angle prints as an integer; otherwise it keeps one
    // decimal.
    return Math.abs(a - CFormat.rounded(a)) < 0.1
        ? CFormat.roundedInt(a) + "\u00b0"
        : CFormat.fixed(a, 1) + "\u00b0";
  }

  private static final Pattern taperPattern =
      Pattern.compile("([0-9]+(\\.[0-9]+)?)\\s*(Deg|deg|DEG|\u00b0)", Pattern.UNICODE_CHARACTER_CLASS);

  /**
   * A taper's per-side angle parsed from its name, e.g. {@code 1/4" Ball Nose Taper 4 Deg}, or
   * null when the name gives none.
   */
  static Double taperFromName(String name) {
    Matcher m = taperPattern.matcher(name);
    if (!m.find()) {
      return null;
    }
    String match = m.group();
    int i = 0;
    // The leading digits and dots of the match are kept; the regex guarantees at least one digit.
    while (i < match.length() && (isNumber(match.charAt(i)) || match.charAt(i) == '.')) {
      i++;
    }
    return parseDouble(match.substring(0, i));
  }

  /** The cut direction named in the bit itself, when vendors do. */
  static String cutStyle(String name) {
    String n = name.toLowerCase(Locale.ROOT);
    // Compression is tested first because a compression bit's name may also say up cut or down
    // cut.
    if (n.contains("compression")) {
      return "compression";
    }
    if (n.contains("down cut") || n.contains("downcut") || n.contains("down-cut")) {
      return "downcut";
    }
    if (n.contains("up cut") || n.contains("upcut") || n.contains("up-cut")) {
      return "upcut";
    }
    return null;
  }

  static boolean isTapered(Tool tool) {
    return tool.type == ToolType.taperedBallNose
        || (tool.type == ToolType.ballNose && tool.name.toLowerCase(Locale.ROOT).contains("taper"));
  }

  /** Family-plus-size name built from the bit's geometry. */
  public static String geometry(Tool tool) {
    String d = size(tool.diameter);
    switch (tool.type) {
      case endMill: {
        String style = cutStyle(tool.name);
        return style == null ? d + " end mill" : d + " " + style + " end mill";
      }
      case ballNose, taperedBallNose: {
        if (isTapered(tool)) {
          // A tapered ball nose uses its own tip radius when set; otherwise, and for a plain ball
          // nose named "taper", half the diameter.
          double tip =
              tool.type == ToolType.taperedBallNose && tool.tipRadius > 0
                  ? tool.tipRadius
                  : tool.diameter / 2;
          Double perSide =
              tool.type == ToolType.taperedBallNose ? Double.valueOf(tool.angle / 2) : taperFromName(tool.name);
          String lead =
              perSide != null ? degrees(perSide) + " tapered ball nose" : "tapered ball nose";
          return lead + ", " + number(tip) + " mm radius tip";
        }
        return d + " ball nose";
      }
      case vBit:
        return d + " " + degrees(tool.angle) + " V-bit";
      case engraving:
        return d + " " + degrees(tool.angle) + " engraving bit";
      case chamfer:
        return d + " " + degrees(tool.angle) + " chamfer bit";
      case drill:
        return d + " drill";
      case radiusedEndMill:
        return d + " bowl bit";
      case roundover:
        // A roundover is named by its radius, not its diameter.
        return size(tool.tipRadius > 0 ? tool.tipRadius : tool.diameter / 2)
            + " radius roundover bit";
      case keyhole:
        return d + " keyhole bit";
      case form:
        return d + " form bit";
      default:
        return tool.name;
    }
  }

  // MARK: The name to show

  /**
   * What to show for a bit: the vendor's own name, with the size added when the name has no
   * number and the brand prefixed when known and it fits; when the vendor's name is empty, too
   * long or garbled, the brand plus a name built from the geometry.
   */
  public static String shortName(Tool tool) {
    String name = ServicesText.trimSpaces(tool.name);
    if (tool.isLaser()) {
      return name;
    }
    String brand = brand(tool);
    // The vendor's name is used only when it is non-empty, at most 40 code points long and not
    // garbled; otherwise the name is built from the geometry.
    boolean vendorName = !name.isEmpty() && count(name) <= maxPlainName && !looksGarbled(name);
    if (vendorName) {
      // A name with no digit at all gets its diameter added, e.g. "Spiral (1/4 in)".
      String sized = hasNumber(name) ? name : name + " (" + size(tool.diameter) + ")";
      if (brand != null && !name.toLowerCase(Locale.ROOT).contains(brand.toLowerCase(Locale.ROOT))) {
        String withBrand = brand + " " + sized;
        // The brand goes in front only when the result stays within 48 code points; otherwise the
        // brand is dropped.
        return count(withBrand) <= 48 ? withBrand : sized;
      }
      return sized;
    }
    String g = geometry(tool);
    return brand == null ? g : brand + " " + g;
  }

  /** Stray parentheses and misplaced or doubled degree signs that mark a mangled name. */
  static boolean looksGarbled(String name) {
    return name.contains("(\u00b0")
        || name.contains("\u00b0\u00b0")
        || name.contains(" \u00b0")
        || name.contains("()")
        || name.contains("(,");
  }

  // MARK: Flute length / cutting length

  public static Double knownFluteLength(Tool tool) {
    // A stored flute length of zero or less means unknown, so the name is parsed instead.
    return tool.fluteLength > 0 ? Double.valueOf(tool.fluteLength) : cuttingLength(tool.name);
  }

  private static final Pattern cuttingPattern =
      Pattern.compile(
          "([0-9]+-[0-9]+/[0-9]+|[0-9]+/[0-9]+|[0-9]+(\\.[0-9]+)?)\\s*"
              + "(\"|\u201d|''|in|inch|mm|MM)?\\s*(Cutting Length|Cut Length|Flute Length|Cutting Edge Length|CEL|CL)\\b",
          Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.UNICODE_CHARACTER_CLASS);

  private static final Pattern leadingNumber =
      Pattern.compile("^([0-9]+-[0-9]+/[0-9]+|[0-9]+/[0-9]+|[0-9]+(\\.[0-9]+)?)");

  /**
   * Cutting length parsed from the bit's name, normalized to mm, e.g. {@code 1-1/4" CL},
   * {@code SC0255 1/4 CEL}, {@code 6MM FLUTE LENGTH}.
   */
  public static Double cuttingLength(String name) {
    Matcher r = cuttingPattern.matcher(name);
    if (!r.find()) {
      return null;
    }
    String m = r.group();
    Matcher num = leadingNumber.matcher(m);
    if (!num.find()) {
      return null;
    }
    Double value = parseNumber(num.group());
    if (value == null) {
      return null;
    }
    String rest = m.substring(num.end()).toLowerCase(Locale.ROOT);
    // Only an explicit mm unit keeps the value as it is; inch marks or no unit count as inches.
    boolean mm = ServicesText.trimSpaces(rest).startsWith("mm");
    double length = mm ? value : value * 25.4;
    // Lengths of zero or less, or 200 mm or more, are taken as parse errors and give null.
    return length > 0 && length < 200 ? length : null;
  }

  static Double parseNumber(String s) {
    // The mixed fraction "1-1/4" is read as whole plus fraction, 1 + 0.25. The first dash splits
    // it, so a leading minus sign makes the whole part fail and gives null.
    int dash = s.indexOf('-');
    if (dash >= 0) {
      Double w = parseDouble(s.substring(0, dash));
      Double f = parseNumber(s.substring(dash + 1));
      return w != null && f != null ? w + f : null;
    }
    int slash = s.indexOf('/');
    if (slash >= 0) {
      Double n = parseDouble(s.substring(0, slash));
      Double d = parseDouble(s.substring(slash + 1));
      // A zero denominator gives null rather than infinity.
      return n != null && d != null && d > 0 ? n / d : null;
    }
    return parseDouble(s);
  }

  /** A plain decimal number, or null when the text holds any other character. */
  static Double parseDouble(String s) {
    if (s.isEmpty()) {
      return null;
    }
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // Only characters that can form a decimal literal are allowed, so Double.parseDouble never
      // sees hex, "NaN" or "Infinity".
      boolean digitish =
          (c >= '0' && c <= '9') || c == '.' || c == '-' || c == '+' || c == 'e' || c == 'E';
      if (!digitish) {
        return null; // includes hex-style 'x'
      }
    }
    try {
      return Double.parseDouble(s);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  static boolean isNumber(int c) {
    int t = Character.getType(c);
    return t == Character.DECIMAL_DIGIT_NUMBER
        || t == Character.LETTER_NUMBER
        || t == Character.OTHER_NUMBER;
  }

  static boolean hasNumber(String s) {
    return s.codePoints().anyMatch(ToolNaming::isNumber);
  }

  static int count(String s) {
    return s.codePointCount(0, s.length());
  }

  /** Splits on any of the separator characters, dropping empty pieces. */
  static List<String> splitOmittingEmpty(String s, String separators) {
    List<String> out = new ArrayList<>();
    int start = 0;
    // Running to i == length flushes the last piece. Adjacent separators produce no empty strings.
    for (int i = 0; i <= s.length(); i++) {
      if (i == s.length() || separators.indexOf(s.charAt(i)) >= 0) {
        if (i > start) {
          out.add(s.substring(start, i));
        }
        start = i + 1;
      }
    }
    return out;
  }

  private static final Pattern pnPattern =
      Pattern.compile("PN:?\\s*([A-Za-z0-9][A-Za-z0-9-]*)", Pattern.UNICODE_CHARACTER_CLASS);
  /**
   * Needs 1–3 capitals and then at least 3 digits, where a single capital may sit between digits,
   * so a word like "S4B072" is matched.
   */
  private static final Pattern codePattern =
      Pattern.compile("^[A-Z]{1,3}[0-9](?:[A-Z]?[0-9]){2,}[A-Z0-9-]*$");
}
