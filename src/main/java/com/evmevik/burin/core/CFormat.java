package com.evmevik.burin.core;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Locale;

/** Number formatting in the style of the C printf conversions "%.Nf" and "%g",
 *  with ties rounded half-even on the exact binary value of the double. Only
 *  these two forms are covered. */
public final class CFormat {
    private CFormat() {}

    /** C "%.{precision}f": fixed notation, exactly {@code precision} digits
     *  after the decimal point, ties rounded to even (round-half-even).
     *  nan/inf print in C's form, not Java's "NaN"/"Infinity". */
    public static String fixed(double value, int precision) {
        if (Double.isNaN(value)) return "nan";
        if (Double.isInfinite(value)) return value > 0 ? "inf" : "-inf";

        // new BigDecimal(value) takes the exact binary value, so 0.125 with precision 2 gives
        // "0.12" (tie to even), while 0.145 is stored just below and gives "0.14". A negative
        // precision passes straight to setScale.
        String text = new BigDecimal(value).setScale(precision, RoundingMode.HALF_EVEN).toPlainString();

        // BigDecimal drops the sign of negative zero and of values that round
        // to zero; C's %.3f prints -0.000 for them.
        boolean negative = value < 0 || (value == 0.0 && 1.0 / value < 0);
        // Negative zero reaches here with text "0.000" and becomes "-0.000"; -0.0001 at precision
        // 3 also becomes "-0.000".
        if (negative && !text.startsWith("-")) text = "-" + text;
        return text;
    }

    /** C "%g": six significant digits, trailing zeros removed, fixed or
     *  exponential notation chosen by the exponent (fixed while
     *  -4 <= exponent < 6). Exponential notation uses an at least two-digit
     *  exponent, e.g. "1.5e+08". nan/inf print in C's form. */
    public static String g(double value) {
        if (Double.isNaN(value)) return "nan";
        if (Double.isInfinite(value)) return value > 0 ? "inf" : "-inf";
        // 1.0 / -0.0 is negative infinity, which is the only way to tell the two zeros apart; 0.0
        // == -0.0 is true.
        if (value == 0.0) return 1.0 / value < 0 ? "-0" : "0";

        // %g rounds to six *significant* digits first; round there before
        // choosing fixed vs exponential so 0.99999999 reads "1".
        BigDecimal rounded = new BigDecimal(value).round(new MathContext(6, RoundingMode.HALF_EVEN));
        // The decimal exponent of the leading digit: 1234.5 rounds to 1234.50 (precision 6, scale
        // 2), giving 6 - 2 - 1 = 3.
        int exponent = rounded.precision() - rounded.scale() - 1;

        // Fixed when the exponent is from -4 to 5: 0.0001 prints "0.0001", while 1000000 prints
        // "1e+06".
        if (exponent >= -4 && exponent < 6) {
            return rounded.stripTrailingZeros().toPlainString();
        } else {
            // Shifting by the exponent leaves one digit before the point: 1.5E+8 with exponent 8
            // becomes "1.5".
            String mantissa = rounded.movePointLeft(exponent).stripTrailingZeros().toPlainString();
            String sign = exponent < 0 ? "-" : "+";
            // Locale.ROOT keeps ASCII digits whatever the default locale is. The exponent is
            // padded to two digits, so 8 gives "e+08" and 123 gives "e+123".
            return mantissa + "e" + sign + String.format(Locale.ROOT, "%02d", Math.abs(exponent));
        }
    }

    /** Rounds to the nearest whole number, exact halves away from zero
     *  (2.5 → 3, -2.5 → -3). NaN and infinities are returned unchanged. */
    public static double rounded(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return value;
        double down = Math.floor(value);
        // This is exact for doubles in [0,1), so a value that is exactly half compares equal to
        // 0.5.
        double fraction = value - down;
        if (fraction > 0.5) return down + 1;
        if (fraction < 0.5) return down;
        // For a negative half, floor already lies away from zero: -2.5 floors to -3.
        return value < 0 ? down : down + 1;  // exact halves move away from zero
    }

    /** The same rounding, as an int. */
    public static int roundedInt(double value) {
        // The cast saturates, so NaN becomes 0 and anything beyond int range becomes
        // Integer.MAX_VALUE or MIN_VALUE.
        return (int) rounded(value);
    }
}
