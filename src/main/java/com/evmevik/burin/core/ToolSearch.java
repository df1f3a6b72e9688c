package com.evmevik.burin.core;

import com.evmevik.burin.core.catalog.ServicesText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The toolbox's smart search: a ranked, type-as-you-go match over each tool's
 * name, size (mm and a sensible inch reading) and type.
 *
 * <p>Matching is token-based so a multi-word query <b>narrows</b> instead of
 * matching nothing.  Every query token must match (AND); results are ranked by
 * strength; and a tool is reachable no matter which unit or form the user
 * types — {@code 6.35mm}, {@code 0.25}, {@code 1/4} and {@code 1/4"} all find the
 * same quarter-inch bit.
 */
public final class ToolSearch {

    private ToolSearch() {}

    public record Match(Tool tool, int score) {}

    /**
     * Returns the tools that match {@code query}, ordered best match first,
     * capped at {@code limit}.  A blank query returns nothing.
     */
    public static List<Match> rank(List<Tool> tools, String query, int limit) {
        // The trimmed whole query is kept for the whole-query bonus in score; words are split on
        // spaces only, so tabs inside the query stay part of a token.
        String q = normalize(query);
        List<String> words = split(q, " ");
        if (words.isEmpty()) return List.of();

        List<Match> out = new ArrayList<>();
        for (Tool t : tools) {
            Integer s = score(t, q, words);
            if (s != null) out.add(new Match(t, s));
        }

        // strongest first; alphabetical, then group, underneath as a tie-break
        out.sort((a, b) -> {
            // Higher score sorts first; comparing rather than subtracting keeps the order right
            // for any int scores.
            if (a.score != b.score) return a.score > b.score ? -1 : 1;
            int c = ServicesText.localizedStandardCompare(a.tool.name, b.tool.name);
            if (c != 0) return c;
            String ga = a.tool.group == null ? "" : a.tool.group;
            String gb = b.tool.group == null ? "" : b.tool.group;
            return ga.compareTo(gb);
        });

        // A negative limit is clamped to zero, so it returns an empty list rather than throwing;
        // the copy detaches the result from the sorted working list.
        return new ArrayList<>(out.subList(0, Math.min(Math.max(limit, 0), out.size())));
    }

    public static List<Match> rank(List<Tool> tools, String query) {
        return rank(tools, query, 50);
    }

    /** Lowercase, trim, and unify the curly quotes an inch mark can arrive as. */
    static String normalize(String s) {
        String t = s.toLowerCase(Locale.ROOT)
                .replace("\u201d", "\"")   // ”
                .replace("\u2033", "\"");  // ″
        // Only spaces and tabs are trimmed, not other whitespace, and this runs after the quote
        // replacement so a trailing curly inch mark survives as a straight one.
        int a = 0, b = t.length();
        while (a < b && (t.charAt(a) == ' ' || t.charAt(a) == '\t')) a++;
        while (b > a && (t.charAt(b - 1) == ' ' || t.charAt(b - 1) == '\t')) b--;
        return t.substring(a, b);
    }

    /**
     * Every way a user might type this bit's size: decimal mm ("6mm", "6"), the
     * matching decimal inch with and without "in", and — for common fractions
     * of an inch — the fraction itself with an optional inch mark ("1/4"").
     */
    static List<String> sizeTerms(Tool t) {
        double mm = t.diameter;
        double inch = mm / 25.4;
        // Rounds to 0.01 mm and 0.001 in, so 6.35 mm gives "6.35mm", "6.35", "0.25" and "0.25in".
        double mm2 = CFormat.rounded(mm * 100.0) / 100.0;
        double in3 = CFormat.rounded(inch * 1000.0) / 1000.0;
        List<String> terms = new ArrayList<>(Arrays.asList(
                CFormat.g(mm2) + "mm", CFormat.g(mm2),   // "6mm" / "6"
                CFormat.g(in3), CFormat.g(in3) + "in"));

        double n64 = CFormat.rounded(inch * 64);
        // Only sizes within 0.05 of a 64th of an inch get fraction terms; 6.35 mm is 16.0/64 and
        // reduces to 1/4.
        if (n64 > 0 && Math.abs(inch * 64 - n64) < 0.05) {
            int num = (int) n64, den = 64;
            // Halving while the numerator is even reduces to lowest terms, because 64 has no other
            // prime factor.
            while (num % 2 == 0 && den > 1) { num /= 2; den /= 2; }
            int whole = num / den, rest = num % den;
            if (rest == 0) {
                terms.add(whole + "\"");                 // 1"
            } else if (whole == 0) {
                terms.add(rest + "/" + den);              // 1/4
                terms.add(rest + "/" + den + "\"");       // 1/4"
            } else {
                // Mixed fractions get no inch-mark form, and the spaced form can never equal a
                // single query token, since queries are split on spaces.
                terms.add(whole + "-" + rest + "/" + den);
                terms.add(whole + " " + rest + "/" + den);
            }
        }
        if (t.type.hasAngle()) {
            terms.add(CFormat.g(t.angle) + "°");   // "60°"
            terms.add(CFormat.g(t.angle) + "deg");
            terms.add(CFormat.g(t.angle));          // "60"
        }
        return terms;
    }

    static Integer score(Tool t, String q, List<String> words) {
        String name = normalize(t.name);
        String group = normalize(t.group == null ? "" : t.group);
        String type = normalize(t.type.label());
        List<String> sizes = sizeTerms(t);
        List<String> nameWords = split(name, " ()-_,");

        int s = 0;
        for (String w : words) {
            // Only the first rule a token meets counts, so each token adds at most 40; a size term
            // starting with the token is also a prefix match, e.g. "6" finds "6.35mm".
            if (nameWords.stream().anyMatch(x -> x.startsWith(w)))        s += 40;   // a word of the name starts with the token
            else if (name.contains(w))                                    s += 30;
            else if (sizes.stream().anyMatch(z -> z.equals(w) || z.startsWith(w))) s += 25;
            else if (type.contains(w))                                    s += 10;
            else if (group.contains(w))                                   s += 5;
            else return null;   // every token must land somewhere (AND)
        }
        if (name.startsWith(q))      s += 100;   // the name starts with the whole query
        else if (name.contains(q))   s += 30;
        // shorter names rank slightly higher
        s -= Math.min(20, name.codePointCount(0, name.length()) / 4);
        return s;
    }

    /** Split on any of {@code separators}, dropping empty runs. */
    private static List<String> split(String s, String separators) {
        List<String> out = new ArrayList<>();
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            // Letting i reach the length flushes the last run without a separator after it.
            if (i == s.length() || separators.indexOf(s.charAt(i)) >= 0) {
                if (i > start) out.add(s.substring(start, i));
                start = i + 1;
            }
        }
        return out;
    }
}
