package com.evmevik.burin.core.barcodes;

import java.util.ArrayList;
import java.util.List;

/**
 * Code 128 encoder for ASCII text. Code set C packs runs of digits two to a symbol, code set B
 * takes printable characters and code set A control characters; the mod-103 check symbol and the
 * stop pattern close the run. Each pattern lists six alternating bar and space widths (the stop,
 * seven), starting with a bar.
 */
public final class Code128 {
    private Code128() {}

    /**
     * Indexed by symbol value 0–106; only the last entry, the stop, has seven widths.
     */
    static final String[] patterns = {
            "212222", "222122", "222221", "121223", "121322", "131222", "122213", "122312", "132212", "221213",
            "221312", "231212", "112232", "122132", "122231", "113222", "123122", "123221", "223211", "221132",
            "221231", "213212", "223112", "312131", "311222", "321122", "321221", "312212", "322112", "322211",
            "212123", "212321", "232121", "111323", "131123", "131321", "112313", "132113", "132311", "211313",
            "231113", "231311", "112133", "112331", "132131", "113123", "113321", "133121", "313121", "211331",
            "231131", "213113", "213311", "213131", "311123", "311321", "331121", "312113", "312311", "332111",
            "314111", "221411", "431111", "111224", "111422", "121124", "121421", "141122", "141221", "112214",
            "112412", "122114", "122411", "142112", "142211", "241211", "221114", "413111", "241112", "134111",
            "111242", "121142", "121241", "114212", "124112", "124211", "411212", "421112", "421211", "212141",
            "214121", "412121", "111143", "111341", "131141", "114113", "114311", "411113", "411311", "113141",
            "114131", "311141", "411131", "211412", "211214", "211232", "2331112",
    };

    static final int codeC = 99, codeB = 100, codeA = 101;
    static final int startA = 103, startB = 104, startC = 105, stop = 106;

    private enum Set { a, b, c }

    /** Symbol values including start and check, without the stop. */
    static List<Integer> values(String content) throws BarcodeException {
        // Rejects empty content and characters above 127; everything from 0 to 127 is reachable
        // through sets A and B.
        if (content.isEmpty()) throw new BarcodeException("Code 128 needs at least one character.");
        for (int i = 0; i < content.length(); i++) {
            char ch = content.charAt(i);
            if (ch > 127) {
                throw new BarcodeException("Code 128 can't encode “" + ch + "”: use plain ASCII characters.");
            }
        }
        List<Integer> out = new ArrayList<>();
        Set set;
        // Code C from the start pays off for four digits, or a number of just two.
        int lead = digitRun(content, 0);
        // "1234AB" and "12" start in C; "123AB" starts in B.
        if (lead >= 4 || (lead == 2 && content.length() == 2)) {
            set = Set.c;
            out.add(startC);
        } else if (needsA(content, 0)) {
            set = Set.a;
            out.add(startA);
        } else {
            set = Set.b;
            out.add(startB);
        }
        int i = 0;
        while (i < content.length()) {
            int run = digitRun(content, i);
            if (set == Set.c) {
                if (run >= 2) {
                    // Two digits make one symbol whose value is the number they form: "07" gives
                    // 7.
                    out.add((content.charAt(i) - '0') * 10 + (content.charAt(i + 1) - '0'));
                    i += 2;
                    continue;
                }
                // A lone digit or a non-digit leaves C. The character itself is emitted on the
                // next pass, in the new set.
                set = needsA(content, i) ? Set.a : Set.b;
                out.add(set == Set.a ? codeA : codeB);
                continue;
            }
            // Switch to C for six digits inside the text, or four that end it; an odd run
            // leaves its first digit in the current set.
            if (run >= 6 || (run >= 4 && i + run == content.length())) {
                // In B, "x12345" emits "1" in B, then switches to C for "23" and "45".
                if (run % 2 == 1) {
                    out.add(value(set, content.charAt(i)));
                    i++;
                }
                set = Set.c;
                out.add(codeC);
                continue;
            }
            char ch = content.charAt(i);
            // Switches by latch, never by shift. A control character moves B to A; a character of
            // 96 or above moves A to B.
            if (set == Set.b && ch < 32) {
                set = Set.a;
                out.add(codeA);
            } else if (set == Set.a && ch >= 96) {
                set = Set.b;
                out.add(codeB);
            }
            out.add(value(set, ch));
            i++;
        }
        // Check value: the start value plus each later value times its position. For "AB": 104 +
        // 33×1 + 34×2 = 205, and 205 mod 103 = 102.
        int sum = out.get(0);
        for (int k = 1; k < out.size(); k++) sum += out.get(k) * k;
        out.add(sum % 103);
        return out;
    }

    /** Dark-first module run, quiet zone excluded. */
    public static boolean[] modules(String content) throws BarcodeException {
        // Every symbol spans 11 modules and the stop 13, so "AB" (start, two characters, check,
        // stop) gives 4 × 11 + 13 = 57 modules.
        List<Integer> values = values(content);
        values.add(stop);
        List<Boolean> m = new ArrayList<>();
        for (int v : values) {
            String p = patterns[v];
            for (int i = 0; i < p.length(); i++) {
                int width = p.charAt(i) - '0';
                // Even positions are bars, odd ones spaces.
                for (int k = 0; k < width; k++) m.add(i % 2 == 0);
            }
        }
        boolean[] out = new boolean[m.size()];
        for (int i = 0; i < out.length; i++) out[i] = m.get(i);
        return out;
    }

    private static int digitRun(String s, int from) {
        int i = from;
        while (i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9') i++;
        return i - from;
    }

    /** Whether a control character comes before any lower-case letter from here on. */
    private static boolean needsA(String s, int from) {
        for (int i = from; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch < 32) return true;
            if (ch >= 96) return false;
        }
        return false;
    }

    /**
     * Set A maps characters 0–31 to 64–95 and 32–95 to 0–63; set B maps 32–127 to 0–95. Callers
     * must pick a set that holds ch.
     */
    private static int value(Set set, char ch) {
        if (set == Set.a) return ch < 32 ? ch + 64 : ch - 32;
        return ch - 32;
    }
}
