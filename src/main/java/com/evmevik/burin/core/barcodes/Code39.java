/*
 * Converts text into one row of Code 39 modules. normalized uppercases the text and checks each
 * code point against the alphabet. modules then wraps the text in '*' start and stop characters
 * and expands each character's pattern into dark and light modules. A character's position in
 * alphabet selects its entry in patterns, so the two must stay in the same order.
 */
package com.evmevik.burin.core.barcodes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Code 39 encoder without check digit; '*' is the start/stop character and a narrow light gap
 * separates adjacent characters. Each pattern lists nine alternating bar and space elements,
 * three of them wide (1 = wide).
 */
public final class Code39 {
    private Code39() {}

    /**
     * '*' sits last and may only appear as the added start or stop character, never in the
     * content.
     */
    public static final String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%*";

    static final String[] patterns = {
            "000110100", "100100001", "001100001", "101100000", "000110001",
            "100110000", "001110000", "000100101", "100100100", "001100100", // 0-9
            "100001001", "001001001", "101001000", "000011001", "100011000",
            "001011000", "000001101", "100001100", "001001100", "000011100", // A-J
            "100000011", "001000011", "101000010", "000010011", "100010010",
            "001010010", "000000111", "100000110", "001000110", "000010110", // K-T
            "110000001", "011000001", "111000000", "010010001", "110010000",
            "011010000", "010000101", "110000100", "011000100", "010101000", // U-$
            "010100010", "010001010", "000101010", "010010100",              // / + % *
    };

    /**
     * Wide elements span 3 modules and narrow ones span 1. A pattern with three wide of nine
     * elements is therefore 6 + 9 = 15 modules.
     */
    public static final int wide = 3;

    /** Uppercases and validates. */
    public static String normalized(String content) throws BarcodeException {
        // Locale.ROOT keeps the uppercasing independent of the default locale, so "abc" becomes
        // "ABC" everywhere.
        String up = content.toUpperCase(Locale.ROOT);
        if (up.isEmpty()) {
            throw new BarcodeException("Code 39 needs at least one character.");
        }
        for (int i = 0; i < up.length(); ) {
            int c = up.codePointAt(i);
            i += Character.charCount(c);
            // A supplementary code point, a reserved '*', or any character outside the alphabet
            // fails with a message naming it.
            if (c == '*' || c > 0xFFFF || alphabet.indexOf(c) < 0) {
                throw new BarcodeException("Code 39 can't encode “"
                        + new String(Character.toChars(c))
                        + "”: use A–Z, 0–9, space and - . $ / + %.");
            }
        }
        return up;
    }

    /** Dark-first module run. */
    public static boolean[] modules(String content) throws BarcodeException {
        // For content "A" this becomes "*A*". That gives 3 × 15 + 2 gap modules = 47 modules when
        // each pattern has three wide elements.
        String chars = "*" + normalized(content) + "*";
        List<Boolean> m = new ArrayList<>();
        for (int n = 0; n < chars.length(); n++) {
            // A single light module goes only between characters, never before the first or after
            // the last.
            if (n > 0) m.add(false); // inter-character gap
            String p = patterns[alphabet.indexOf(chars.charAt(n))];
            for (int i = 0; i < p.length(); i++) {
                int count = p.charAt(i) == '1' ? wide : 1;
                // Even positions are bars and odd positions are spaces, so every character and the
                // whole row start and end dark.
                for (int k = 0; k < count; k++) m.add(i % 2 == 0);
            }
        }
        boolean[] out = new boolean[m.size()];
        for (int i = 0; i < out.length; i++) out[i] = m.get(i);
        return out;
    }
}
