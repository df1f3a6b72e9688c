package com.evmevik.burin.core.laser;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * One machine setting whose value in the app differs from the laser's, with both values.
 */
public record LaserSettingDifference(LaserSettingDifference.Field field, String label, double makivo, double laser, String unit) {
    /**
     * The names of the data being compared; maxPower is read as an S value, not as watts.
     */
    public enum Field { width, height, maxPower, rapidRate, acceleration }

    /** The change in words, for a confirmation prompt: a length reads "200 mm → 300 mm"; a power
     *  difference keeps the controller's own S-scale, "S255 → S1000". */
    public String change() {
        // Both sides are rounded to two decimals first, so two values that differ only past the
        // hundredth read the same.
        var before = number(makivo);
        var after = number(laser);
        if (field == Field.maxPower) return "S" + before + " → S" + after;
        if ("mm".equals(unit)) return before + " mm → " + after + " mm";
        // An empty unit leaves the numbers bare, with no space after them.
        return before + " → " + after + (unit.isEmpty() ? "" : " " + unit);
    }

    /** A value rounded half up to the hundredth, trailing zeros dropped. */
    public static String number(double value) {
        // BigDecimal.valueOf goes through the double's shortest decimal text, so 2.675 rounds up
        // to 2.68; stripTrailingZeros then gives "300" for 300.00 and toPlainString keeps it from
        // turning into "3E+2".
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }
}
