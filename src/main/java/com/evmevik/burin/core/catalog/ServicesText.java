package com.evmevik.burin.core.catalog;

import com.evmevik.burin.core.CFormat;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Text primitives the catalog code needs: value formatting ({@link CFormat}),
 * trimming, capitalization, natural-order comparison
 * ({@link #localizedStandardCompare}) and a decimal byte-count formatter.
 */
public final class ServicesText {

  private ServicesText() {
  }

  /** Rounds {@code v}; delegates to {@link CFormat}. */
  public static double rounded(double v) {
    return CFormat.rounded(v);
  }

  /** {@code %.{digits}f}-style formatting; delegates to {@link CFormat}. */
  public static String fixed(double v, int digits) {
    return CFormat.fixed(v, digits);
  }

  /** {@code %g}-style formatting; delegates to {@link CFormat}. */
  public static String g(double v) {
    return CFormat.g(v);
  }

  /** Trims spaces, tabs and other space separators from both ends. */
  public static String trimSpaces(String s) {
    int a = 0;
    int b = s.length();
    while (a < b && isHorizontalSpace(s.charAt(a))) a++;
    while (b > a && isHorizontalSpace(s.charAt(b - 1))) b--;
    return s.substring(a, b);
  }

  /** Trims horizontal spaces and line breaks (LF, CR, VT, FF, NEL, LS, PS) from
   *  both ends. */
  public static String trimWhitespace(String s) {
    int a = 0;
    int b = s.length();
    while (a < b && (isHorizontalSpace(s.charAt(a)) || isNewline(s.charAt(a)))) a++;
    while (b > a && (isHorizontalSpace(s.charAt(b - 1)) || isNewline(s.charAt(b - 1)))) b--;
    return s.substring(a, b);
  }

  private static boolean isHorizontalSpace(char c) {
    return c == ' ' || c == '\t' || Character.getType(c) == Character.SPACE_SEPARATOR;
  }

  private static boolean isNewline(char c) {
    return c == '\n' || c == '\r' || c == '\u000B' || c == '\u000C'
        || c == '\u0085' || c == '\u2028' || c == '\u2029';
  }

  /** Natural-order comparison: case-blind, digit runs compared NUMERICALLY
   *  ("blue.10" after "blue.9"). */
  public static int localizedStandardCompare(String a, String b) {
    int i = 0;
    int j = 0;
    while (i < a.length() && j < b.length()) {
      char ca = a.charAt(i);
      char cb = b.charAt(j);
      if (Character.isDigit(ca) && Character.isDigit(cb)) {
        int si = i;
        int sj = j;
        while (i < a.length() && Character.isDigit(a.charAt(i))) i++;
        while (j < b.length() && Character.isDigit(b.charAt(j))) j++;
        java.math.BigDecimal na = new java.math.BigDecimal(a.substring(si, i));
        java.math.BigDecimal nb = new java.math.BigDecimal(b.substring(sj, j));
        int c = na.compareTo(nb);
        if (c != 0) return c;
        continue;
      }
      int c = Character.compare(Character.toLowerCase(ca), Character.toLowerCase(cb));
      if (c != 0) return c;
      i++;
      j++;
    }
    return Integer.compare(a.length() - i, b.length() - j);
  }

  /** Uppercases the first letter or digit of each word and lowercases the rest. */
  public static String capitalized(String s) {
    StringBuilder out = new StringBuilder(s.length());
    boolean wordStart = true;
    for (int k = 0; k < s.length(); ) {
      int cp = s.codePointAt(k);
      if (Character.isLetterOrDigit(cp)) {
        out.appendCodePoint(wordStart ? Character.toUpperCase(cp) : Character.toLowerCase(cp));
        wordStart = false;
      } else {
        out.appendCodePoint(cp);
        wordStart = true;
      }
      k += Character.charCount(cp);
    }
    return out.toString();
  }

  /** Decimal byte count: plain bytes below 1000, otherwise KB/MB/GB/TB/PB with
   *  0, 1 or 2 decimals (trailing zeros dropped). */
  public static String byteCount(long bytes) {
    if (bytes == 0) return "Zero KB";
    if (Math.abs(bytes) < 1000) {
      return bytes + (Math.abs(bytes) == 1 ? " byte" : " bytes");
    }
    String[] units = {"KB", "MB", "GB", "TB", "PB"};
    int[] decimals = {0, 1, 2, 2, 2};
    double v = bytes;
    int u = -1;
    while (Math.abs(v) >= 1000 && u < units.length - 1) {
      v /= 1000;
      u++;
    }
    String n = new java.math.BigDecimal(v)
        .setScale(decimals[u], java.math.RoundingMode.HALF_EVEN)
        .stripTrailingZeros()
        .toPlainString();
    return n + " " + units[u];
  }
}
