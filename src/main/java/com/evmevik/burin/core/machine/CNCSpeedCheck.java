package com.evmevik.burin.core.machine;

import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Units;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Catches the cut speeds set faster than the machine's reported top speeds.
 * <p>
 * A limit the machine did not report never warns. The amounts shown to the user
 * honor the chosen units; the limits arrive in mm/min and are converted only at the edge.
 */
public final class CNCSpeedCheck {

    private CNCSpeedCheck() {}

    public static final String topCuttingSpeed = "Top cutting speed";
    public static final String topPlungeSpeed = "Top plunge speed";

    /** Short line under the two settings. */
    public static final String speedsHelp =
            "The fastest the machine can move while cutting. Bits set faster than this get a warning.";

    /** Button that fixes every warning at once. */
    public static final String setAllToHalf = "Set all to half the machine's limit";

    /** Heading over the box for applying one speed to every bit. */
    public static final String applyToAll = "Apply to all";

    /** Button that fills that box. */
    public static final String apply = "Apply";

    /** Which of a machine's two limits a bit's speeds exceed; null where not exceeded. */
    public record Check(Double feedLimit, Double plungeLimit) {}

    /**
     * Null for laser jobs and when neither speed exceeds a reported limit.
     *
     * @param machine the machine whose top speeds apply
     */
    public static Check check(ToolpathSpec spec, RouterMachine machine) {
        if (spec.tool.isLaser()) {
            return null;
        }
        Double feed = null;
        Double plunge = null;
        // A limit that is null or not above zero counts as unreported and never warns; the 1e-6
        // slack keeps a speed equal to the limit, or a hair over from a unit round trip, from
        // warning.
        if (machine.maxFeed != null && machine.maxFeed > 0 && spec.tool.feedRate > machine.maxFeed + 1e-6) {
            feed = machine.maxFeed;
        }
        // Same rule as the feed, judged on its own, so either limit alone can make a Check.
        if (machine.maxPlunge != null && machine.maxPlunge > 0 && spec.tool.plungeRate > machine.maxPlunge + 1e-6) {
            plunge = machine.maxPlunge;
        }
        // A non-null Check always names at least one limit, which the callers rely on to return
        // true.
        return feed == null && plunge == null ? null : new Check(feed, plunge);
    }

    /** Clamp the cut feed to a firmware limit, in mm/min. */
    public static void capFeed(ToolpathSpec spec, double top) {
        if (spec.tool.feedRate > top) {
            spec.tool.feedRate = top;
        }
    }

    /** Clamp the plunge feed to a firmware limit, in mm/min. */
    public static void capPlunge(ToolpathSpec spec, double top) {
        if (spec.tool.plungeRate > top) {
            spec.tool.plungeRate = top;
        }
    }

    /** Clamp both speed fields that exceed their limit. True when anything changed. */
    public static boolean cap(ToolpathSpec spec, RouterMachine machine) {
        // Only limits the check found exceeded are clamped, so an unreported limit never lowers a
        // speed.
        Check c = check(spec, machine);
        if (c == null) {
            return false;
        }
        if (c.feedLimit() != null) {
            capFeed(spec, c.feedLimit());
        }
        if (c.plungeLimit() != null) {
            capPlunge(spec, c.plungeLimit());
        }
        return true;
    }

    /**
     * Half of a controller limit, rounded to a tidy figure in the operator's units,
     * never above the limit. Returns mm/min.
     *
     * @param units the controller reports mm/min; convert only at the edge
     */
    public static double recommended(double limit, Units units) {
        double half = limit / 2;
        double tidy;
        if (units == Units.inches) {
            // Rounded in inches and converted back, so the figure shows as a whole number to the
            // operator, not in mm/min.
            tidy = units.toMM(Math.round(units.fromMM(half))); // the nearest whole inch per minute, back to mm/min
        } else {
            // For example a 1000 mm/min limit gives half 500, already a multiple of 10; a limit of
            // 1234 gives 617, then 620.
            tidy = Math.round(half / 10) * 10.0; // the nearest 10 mm/min
        }
        // Rounding can go to zero for tiny limits, so the raw half is used then; min keeps a
        // round-up from passing the limit.
        return Math.min(limit, tidy > 0 ? tidy : half);
    }

    /** Half of the binding limit, taking the feed limit over the plunge limit, mm/min. */
    public static double recommended(List<Item> items, Units units) {
        // Any feed limit wins over every plunge limit, because the feed is searched across all
        // items first.
        for (Item i : items) {
            if (i.check().feedLimit() != null) {
                return recommended(i.check().feedLimit(), units);
            }
        }
        for (Item i : items) {
            if (i.check().plungeLimit() != null) {
                return recommended(i.check().plungeLimit(), units);
            }
        }
        // Zero only when no item names a limit, which over never produces since each Item has a
        // non-null Check.
        return 0;
    }

    /**
     * A typed speed made safe: finite, at least 1 in the typed units, and not over the
     * limit. Returns mm/min.
     */
    public static double clamp(double typed, Units units, double limit) {
        // NaN and infinity become 1 before the floor, so the result is always a finite number.
        double safe = Double.isFinite(typed) ? typed : 1;
        // The floor of 1 applies in the typed units before conversion; the limit applies
        // afterwards in mm/min.
        return Math.min(limit, units.toMM(Math.max(1, safe)));
    }

    /** Set a bit's cut feed from a constrained typed value. */
    public static void applyFeed(ToolpathSpec spec, double typed, Units units, double limit) {
        spec.tool.feedRate = clamp(typed, units, limit);
    }

    /** Set a bit's plunge feed from a constrained typed value. */
    public static void applyPlunge(ToolpathSpec spec, double typed, Units units, double limit) {
        spec.tool.plungeRate = clamp(typed, units, limit);
    }

    /** Set each speed over its limit to the recommended half of that limit. */
    public static boolean halve(ToolpathSpec spec, RouterMachine machine, Units units) {
        // Each field is set only when its own limit was exceeded; a speed under its limit keeps
        // its value.
        Check c = check(spec, machine);
        if (c == null) {
            return false;
        }
        if (c.feedLimit() != null) {
            spec.tool.feedRate = recommended(c.feedLimit(), units);
        }
        if (c.plungeLimit() != null) {
            spec.tool.plungeRate = recommended(c.plungeLimit(), units);
        }
        return true;
    }

    /** Apply a typed speed to every binding limit on one bit. */
    public static boolean apply(ToolpathSpec spec, double typed, Units units, RouterMachine machine) {
        // The typed value is applied only to the exceeded fields, each clamped to its own limit.
        Check c = check(spec, machine);
        if (c == null) {
            return false;
        }
        if (c.feedLimit() != null) {
            applyFeed(spec, typed, units, c.feedLimit());
        }
        if (c.plungeLimit() != null) {
            applyPlunge(spec, typed, units, c.plungeLimit());
        }
        return true;
    }

    /** The heading. */
    public static String headline(String cnc) {
        String t = cnc == null ? "" : cnc.strip();
        return "Faster than your " + (t.isEmpty() ? "CNC" : t) + " can go";
    }

    /**
     * The warning itself. Names the machine and its limits, what the bit is set to,
     * and why it matters.
     */
    public static String message(Check c, ToolpathSpec spec, String cnc, Units units) {
        // Callers pass a non-null Check from check, so at least one of the three branches below
        // returns.
        String who = name(cnc);
        Double f = c.feedLimit();
        Double p = c.plungeLimit();
        if (f != null && p != null) {
            return who + " tops out at " + speed(f, units) + " and plunges at up to " + speed(p, units)
                    + ". The bit is set to " + speed(spec.tool.feedRate, units) + " and "
                    + speed(spec.tool.plungeRate, units) + " for the plunge; the controller would run them at its own "
                    + "limits, so the time estimate and the chip load would be off. A good starting point is half of "
                    + "each.";
        }
        if (f != null) {
            return who + " tops out at " + speed(f, units) + ". The bit is set to " + speed(spec.tool.feedRate, units)
                    + "; the controller would run it at its own limit, so the time estimate and the chip load would be "
                    + "off. A good starting point is half the top speed.";
        }
        if (p != null) {
            return who + " plunges at up to " + speed(p, units) + ". The bit's plunge is set to "
                    + speed(spec.tool.plungeRate, units) + "; the controller would run it at its own limit, so the "
                    + "time estimate and the chip load would be off. A good starting point is half the top plunge "
                    + "speed.";
        }
        return "";
    }

    /** Button label for a cut feed. */
    public static String useFeed(double mmPerMin, Units units) {
        return "Use " + speed(mmPerMin, units);
    }

    public static String usePlunge(double mmPerMin, Units units) {
        return "Use " + speed(mmPerMin, units) + " for the plunge";
    }

    /** One bit over a machine's limit. */
    public record Item(UUID id, String name, double feed, double plunge, Check check) {}

    /** Every cut set faster than the machine's limits. */
    public static List<Item> over(List<ToolpathSpec> specs, RouterMachine machine) {
        List<Item> out = new ArrayList<>();
        for (ToolpathSpec s : specs) {
            Check c = check(s, machine);
            if (c != null) {
                // The speeds are copied at this moment, so the summary shows the values that
                // caused the warning.
                out.add(new Item(s.id, s.name, s.tool.feedRate, s.tool.plungeRate, c));
            }
        }
        return out;
    }

    /**
     * One summary text: names the machine, its limits, each bit set faster than them,
     * and what happens instead.
     */
    public static String summary(List<Item> items, String cnc, Units units) {
        if (items.isEmpty()) {
            return "";
        }
        Double feedTop = null;
        Double plungeTop = null;
        for (Item i : items) {
            // The first item naming each limit supplies it; all items are checked against the same
            // machine, so any one would do.
            if (feedTop == null && i.check().feedLimit() != null) {
                feedTop = i.check().feedLimit();
            }
            if (plungeTop == null && i.check().plungeLimit() != null) {
                plungeTop = i.check().plungeLimit();
            }
        }
        StringBuilder first = new StringBuilder(name(cnc));
        if (feedTop != null && plungeTop != null) {
            first.append(" tops out at ").append(speed(feedTop, units)).append(" and plunges at up to ")
                    .append(speed(plungeTop, units));
        } else if (feedTop != null) {
            first.append(" tops out at ").append(speed(feedTop, units));
        } else if (plungeTop != null) {
            first.append(" plunges at up to ").append(speed(plungeTop, units));
        }
        List<String> list = new ArrayList<>();
        for (Item i : items) {
            list.add(itemText(i, units));
        }
        String them = items.size() == 1
                ? "it at its own limit, so the time estimate and the chip load would be off."
                : "them at its own limit, so the time estimates and the chip loads would be off.";
        // The machine sentence has no limit text only when no item names a limit, which over never
        // produces.
        return first + ". Set faster: " + String.join(", ", list) + ". The controller would run " + them
                + " A good starting point is half the machine's limit.";
    }

    /** One bit in the summary, naming only the limits it crossed. */
    public static String itemText(Item item, Units units) {
        List<String> parts = new ArrayList<>();
        if (item.check().feedLimit() != null) {
            parts.add(speed(item.feed(), units));
        }
        if (item.check().plungeLimit() != null) {
            parts.add(speed(item.plunge(), units) + " plunge");
        }
        return item.name() + " " + String.join(", ", parts);
    }

    /** mm/min to the operator's units with the units' feed label. */
    public static String speed(double mmPerMin, Units units) {
        double v = units.fromMM(mmPerMin);
        String text;
        // Metric and values of 10 or more show whole numbers; only small non-metric values keep
        // one decimal, e.g. 3.25 shows as 3.3.
        if (Math.abs(v) >= 10 || units == Units.millimeters) {
            text = Long.toString(Math.round(v));
        } else {
            long tenths = Math.round(v * 10); // small values in non-metric units keep one decimal
            // Math.abs keeps a minus sign off the decimal digit of a negative value; a trailing .0
            // is dropped.
            text = tenths % 10 == 0 ? Long.toString(tenths / 10) : (tenths / 10) + "." + Math.abs(tenths % 10);
        }
        return text + " " + units.feedAbbreviation();
    }

    static String name(String cnc) {
        String t = cnc == null ? "" : cnc.strip();
        return t.isEmpty() ? "Your CNC" : t;
    }
}
