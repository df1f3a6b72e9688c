package com.evmevik.burin.core.bits;

import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolOrigin;
import com.evmevik.burin.core.ToolType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

/// The "My Tools" working set — the non-laser tools without a catalogue group —
/// and the rules for adding a sketch's used bits to it.
///
/// Library rules:
///  - Laser bits are never part of this set.
///  - A used bit that matches a tool already in the set is reused, not added.
///  - A used bit with no plausible size is never added.
public final class MyTools {

    private MyTools() {}

    /// Tolerance when deciding a used bit matches a library tool in size.
    public static final double sizeTolerance = 0.001;

    /// Tolerance when deciding a used bit matches a library tool's angle.
    public static final double angleTolerance = 0.01;

    // ------- The library I can edit ------------------------------------------

    /// The user's non-laser working set from a full tool list: tools without a
    /// catalogue group.
    public static List<Tool> tools(List<Tool> library) {
        List<Tool> out = new ArrayList<>();
        for (Tool t : library) {
            // A null group marks a user-owned tool; laser tools are excluded even when they have
            // no group.
            if (t.group == null && !t.isLaser()) out.add(t);
        }
        return out;
    }

    /// Database tools (those with a group), excluding laser bits and records
    /// without a plausible size.
    public static List<Tool> databaseTools(List<Tool> library) {
        List<Tool> out = new ArrayList<>();
        for (Tool t : library) {
            if (t.group != null && !t.isLaser() && t.hasPlausibleSize()) out.add(t);
        }
        return out;
    }

    /// The same cutting performance — type and key dimensions.
    public static boolean equivalent(Tool a, Tool b) {
        if (a.type != b.type) return false;
        // The comparison is negated so that a NaN diameter never counts as a match.
        if (!(Math.abs(a.diameter - b.diameter) <= sizeTolerance)) return false;
        // The angle, tip radius, flat and neck sizes are compared only for types that have them;
        // all other fields are ignored.
        if (a.type.hasAngle() && Math.abs(a.angle - b.angle) > angleTolerance) return false;
        if (a.type.hasTipRadius() && Math.abs(a.tipRadius - b.tipRadius) > sizeTolerance) return false;
        if (a.type.hasFlatDiameter() && Math.abs(a.flatDiameter - b.flatDiameter) > sizeTolerance) return false;
        if (a.type == ToolType.keyhole && Math.abs(a.neckDiameter - b.neckDiameter) > sizeTolerance) return false;
        // Only form tools compare profiles, and `a.profile` must be non-null for them.
        return a.type != ToolType.form || a.profile.equals(b.profile);
    }

    /// The working-set tool a used bit matches — by id, by having been copied
    /// from that bit, or by cutting performance. `null` when nothing matches.
    public static Tool match(Tool tool, List<Tool> library) {
        List<Tool> mine = tools(library);
        // Priority is exact id, then copy origin, then equivalent size; the first hit in list
        // order wins.
        for (Tool t : mine) if (t.id.equals(tool.id)) return t;
        for (Tool t : mine) if (t.copiedFrom != null && t.copiedFrom.id.equals(tool.id)) return t;
        for (Tool t : mine) if (equivalent(t, tool)) return t;
        return null;
    }

    // ------- Used bits -------------------------------------------------------

    /// The outcome of adding a sketch's used bits to the library.
    public record Copied(List<Tool> library, List<Tool> added) {}

    /// Add every used bit that is not yet in the working set to the library.
    ///
    ///  - Laser bits and bits with no plausible size are skipped.
    ///  - A bit that already has a match in the working set is reused.
    ///  - Any other bit is copied under a new id, without a group, and tagged
    ///    [copiedFrom] with the bit's id and its catalogue group when known.
    public static Copied copyingUsed(List<Tool> used, List<Tool> library,
                                     Supplier<UUID> newID) {
        // The caller's list is never modified; the new library is a copy with additions appended.
        List<Tool> out = new ArrayList<>(library);
        List<Tool> added = new ArrayList<>();
        for (Tool t : used) {
            if (t.isLaser()) continue;                    // laser bits are not part of My Tools
            if (!t.hasPlausibleSize()) continue;          // a record with no real size backing it
            // The match runs against `out`, not `library`, so two equivalent bits in `used` add
            // only one copy.
            if (match(t, out) != null) continue;          // already in the library — reuse it
            Tool copy = t.copy();
            // The id supplier is injectable so callers can make ids predictable.
            copy.id = newID.get();
            copy.group = null;                            // an ordinary My Tools entry
            Tool source = null;
            // The group is looked up in the original library, by the used bit's own id.
            for (Tool l : library) if (l.id.equals(t.id)) { source = l; break; }
            // Group precedence: the library record's group, then the used bit's own group, then
            // its origin's group, else null.
            String group = source != null && source.group != null ? source.group
                         : (t.group != null ? t.group
                            : (t.copiedFrom != null ? t.copiedFrom.group : null));
            copy.copiedFrom = new ToolOrigin(t.id, group);
            out.add(copy);
            added.add(copy);
        }
        return new Copied(out, added);
    }

    public static Copied copyingUsed(List<Tool> used, List<Tool> library) {
        return copyingUsed(used, library, UUID::randomUUID);
    }

    /// A user-facing notice for what was added, or `null` if nothing was added.
    public static String addedNotice(List<Tool> added) {
        if (added.isEmpty()) return null;
        List<String> names = new ArrayList<>();
        for (Tool t : added) names.add(t.shortName());
        // For example, two bits give "Added 2 bits to My Tools: A, B."
        return "Added " + added.size() + " bit" + (added.size() == 1 ? "" : "s")
             + " to My Tools: " + String.join(", ", names) + ".";
    }
}
