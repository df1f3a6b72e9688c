package com.evmevik.burin.core.bits;

import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolOrigin;
import com.evmevik.burin.core.ToolType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Pure functions over the flat tool library: a library is a {@code List<Tool>},
 * and My Tools is the ungrouped bits ({@link Tool#group} {@code null}), while the
 * Tool Database is the grouped bits. Nothing is ever moved between the two
 * automatically.
 *
 * <p><b>Bits are copied, never referenced, across the divide.</b> Borrowing a
 * database bit is an explicit copy (carrying {@link Tool#copiedFrom} to record
 * where it came from). Two bits equivalent in size collapse to one: when a
 * project's used bits are copied into My Tools, a bit already covered there is
 * not copied again.
 *
 * <p><b>All functions are pure</b> — every one takes the library and returns new
 * data.
 */
public final class MyTools {

    private MyTools() {}

    /** Size tolerance when matching a used bit to My Tools (inches). */
    public static final double sizeTolerance = 0.001;
    /** Angle tolerance when matching a used bit to My Tools (degrees). */
    public static final double angleTolerance = 0.01;

    // ─── Classification ───────────────────────────────────────

    /** The user's own bits (the ungrouped ones, lasers excluded). */
    public static List<Tool> tools(List<Tool> library) {
        // Grouped bits never appear here, whatever their size.
        List<Tool> out = new ArrayList<>();
        for (Tool t : library) {
            if (t.group == null && !t.isLaser()) {
                out.add(t);
            }
        }
        return out;
    }

    /** The grouped Tool Database bits of plausible size, lasers excluded. */
    public static List<Tool> databaseTools(List<Tool> library) {
        List<Tool> out = new ArrayList<>();
        for (Tool t : library) {
            // Only database bits are filtered by plausible size; My Tools keeps implausible ones.
            if (t.group != null && !t.isLaser() && t.hasPlausibleSize()) {
                out.add(t);
            }
        }
        return out;
    }

    // ─── Equivalence ──────────────────────────────────────────

    /**
     * Whether two bits are equivalent for copy/dedup purposes: the same type and
     * diameter within tolerance, and the same size fields that make sense for the
     * type (angle, tip radius, flat diameter, neck diameter, profile). Name, number
     * and group never matter.
     */
    public static boolean equivalent(Tool a, Tool b) {
        // The later checks read size fields by a's type, which is safe only because both types are
        // equal at this point.
        if (a.type != b.type) {
            return false;
        }
        // With sizeTolerance 0.001, diameters 0.250 and 0.2505 are equivalent, while 0.250 and
        // 0.252 are not.
        if (Math.abs(a.diameter - b.diameter) > sizeTolerance) {
            return false;
        }
        if (a.type.hasAngle() && Math.abs(a.angle - b.angle) > angleTolerance) {
            return false;
        }
        if (a.type.hasTipRadius()
                && Math.abs(a.tipRadius - b.tipRadius) > sizeTolerance) {
            return false;
        }
        if (a.type.hasFlatDiameter()
                && Math.abs(a.flatDiameter - b.flatDiameter) > sizeTolerance) {
            return false;
        }
        if (a.type == ToolType.keyhole
                && Math.abs(a.neckDiameter - b.neckDiameter) > sizeTolerance) {
            return false;
        }
        if (a.type == ToolType.form && !a.profile.equals(b.profile)) {
            return false;
        }
        return true; // same type + size fields
    }

    /**
     * A My Tools bit that covers {@code tool} — by id, by the id it was copied
     * from, or by equivalence — or {@code null} when the bit must be copied in.
     */
    public static Tool match(Tool tool, List<Tool> library) {
        // The matches are tried in order of strength: a bit with the same id wins over one copied
        // from it, and that wins over a bit that is merely equivalent.
        List<Tool> mine = tools(library);
        for (Tool t : mine) {
            if (t.id.equals(tool.id)) {
                return t;
            }
        }
        for (Tool t : mine) {
            // This keeps a bit copied earlier from being copied again after its source changes
            // size.
            if (t.copiedFrom != null && t.copiedFrom.id.equals(tool.id)) {
                return t;
            }
        }
        for (Tool t : mine) {
            if (equivalent(t, tool)) {
                return t;
            }
        }
        return null;
    }

    // ─── Copying used bits into My Tools ──────────────────────

    /** Result of copying a job's used bits into My Tools. */
    public record Copied(List<Tool> library, List<Tool> added) {}

    /**
     * Copy every used bit of a job not already covered in My Tools, appending the
     * copies as ungrouped bits. The caller shows {@link #addedNotice}.
     * {@code newID} supplies each copy its fresh id.
     */
    public static Copied copyingUsed(List<Tool> used, List<Tool> library, Supplier<UUID> newID) {
        // Matching runs against the growing list, so two equivalent used bits in one job produce
        // only one copy.
        List<Tool> out = new ArrayList<>(library);
        List<Tool> added = new ArrayList<>();
        for (Tool t : used) {
            // Lasers and bits of implausible size are never copied.
            if (t.isLaser() || !t.hasPlausibleSize()) {
                continue;
            }
            if (match(t, out) != null) {
                continue;
            }
            Tool copy = t.copy();
            copy.id = newID.get();
            copy.group = null;
            Tool source = null;
            // The source bit is looked up in the original library so its current group is used;
            // the group on t is used only when the bit is no longer in the library.
            for (Tool l : library) {
                if (l.id.equals(t.id)) {
                    source = l;
                    break;
                }
            }
            String group = source != null && source.group != null ? source.group
                    : (t.group != null ? t.group
                    : (t.copiedFrom != null ? t.copiedFrom.group : null));
            // copiedFrom records the used bit's own id, not the id of the bit it was copied from.
            copy.copiedFrom = new ToolOrigin(t.id, ToolHierarchy.normalizedFolder(group));
            out.add(copy);
            added.add(copy);
        }
        return new Copied(out, added);
    }

    public static Copied copyingUsed(List<Tool> used, List<Tool> library) {
        return copyingUsed(used, library, UUID::randomUUID);
    }

    /** The one-line notice saying what was added. {@code null} for none. */
    public static String addedNotice(List<Tool> added) {
        if (added.isEmpty()) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (Tool t : added) {
            names.add(t.shortName());
        }
        // For one bit the notice reads "Added 1 bit to My Tools: X."; for more, "bits".
        return "Added " + added.size() + " bit" + (added.size() == 1 ? "" : "s")
                + " to My Tools: " + String.join(", ", names) + ".";
    }
}
