package com.evmevik.burin.plugin.crv;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.ImportException;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.bits.ToolHierarchy;
import com.evmevik.burin.core.extensions.ImportedTools;
import com.evmevik.burin.core.extensions.ToolImporter;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Function;

/** Imports {@code .vtdb} tool databases, read as SQLite files. */
public final class VTDBToolDatabaseImporter implements ToolImporter {

    @Override public String id() { return "com.burin.vtdb"; }

    @Override public String name() { return "tool database (.vtdb)"; }

    @Override public List<String> fileExtensions() { return List.of("vtdb"); }

    /** Per-geometry cutting data. {@code lengthUnits == 1} when stepdown and
     *  stepover are in inches; {@code rateUnits} is the code passed to
     *  {@link #mmPerMinute}, {@code 4} where the column is blank. */
    private record Cutting(int rateUnits, int lengthUnits,
                           Double feed, Double plunge, Integer rpm,
                           Double stepdown, Double stepover) {}

    /** Tip types that get a finer default stepover; everything else is
     *  treated as roughing. */
    private static final Set<ToolType> fine = EnumSet.of(
            ToolType.ballNose, ToolType.vBit, ToolType.engraving,
            ToolType.chamfer, ToolType.taperedBallNose);

    @Override
    public ImportedTools importTools(Path url) {
        ImportedTools raw = importRaw(url);
        // Raw results are normalized into the tool hierarchy only here; importRaw returns them
        // unnormalized.
        return new ImportedTools(ToolHierarchy.normalizeImported(raw.tools), raw.warnings);
    }

    ImportedTools importRaw(Path url) {
        // try-with-resources closes the reader even when the import throws.
        try (SQLiteReader db = new SQLiteReader(url.toString())) {
            return importTools(db, url);
        }
    }

    private ImportedTools importTools(SQLiteReader db, Path url) {
        if (!db.tableExists("tool_geometry")) {
            throw new ImportException("Burin.CRV", 1,
                    "This file does not look like a tool database (.vtdb): it "
                    + "has no tool_geometry table.");
        }

        // tool_tree_entry holds the folder structure and the saved tool names;
        // a name found here is preferred over the geometry's name template.
        Map<String, String> treeName = new HashMap<>();       // geometry id → name
        Map<String, String> treeParent = new HashMap<>();     // entry id → parent
        Map<String, String> entryName = new HashMap<>();      // entry id → name
        Map<String, String> entryForGeometry = new HashMap<>(); // geometry id → entry

        db.requireColumns("tool_tree_entry", "id", "parent_group_id",
                "tool_geometry_id", "name");
        db.scan("tool_tree_entry", r -> {
            String id = r.string("id");
            if (id == null) return;
            String nm = r.string("name");
            entryName.put(id, nm != null ? nm : "");
            String p = r.string("parent_group_id");
            if (p != null) treeParent.put(id, p);
            String g = r.string("tool_geometry_id");
            if (g != null) {
                // If several tree entries point at one geometry, the last one scanned sets its
                // folder path.
                entryForGeometry.put(g, id);
                // A blank saved name is not recorded, so the geometry's name template is used
                // instead.
                if (nm != null && !nm.isEmpty()) treeName.put(g, nm);
            }
        });

        // Full folder path for a geometry row, walking parent_group_id up and
        // skipping folders with blank names.
        Function<String, List<String>> groupPath = g -> {
            List<String> path = new ArrayList<>();
            String e = entryForGeometry.get(g);
            String cur = e == null ? null : treeParent.get(e);
            int guard = 0;
            // A parent_group_id cycle would loop forever; the guard stops after 10000 steps and
            // keeps the path built so far.
            while (cur != null && guard++ < 10000) {      // guard against cycles
                String n = entryName.get(cur);
                if (n != null && !n.isEmpty()) path.add(0, n);
                cur = treeParent.get(cur);
            }
            return path;
        };

        // Cutting data is joined through tool_entity.tool_cutting_data_id to
        // tool_cutting_data.id; both sides are compared by value via joinKey,
        // since the stored value types can differ.
        db.requireColumns("tool_entity", "tool_geometry_id",
                "tool_cutting_data_id");
        db.requireColumns("tool_cutting_data", "id", "rate_units",
                "length_units", "feed_rate", "plunge_rate", "spindle_speed",
                "stepdown", "stepover");

        Map<String, List<SQLiteReader.Row>> cuttingById = new HashMap<>();
        db.scan("tool_cutting_data", c -> {
            // Cutting rows that share an id are all kept, so one entity can match several of them.
            String key = joinKey(c.value("id"));
            if (key != null) {
                cuttingById.computeIfAbsent(key, k -> new ArrayList<>()).add(c);
            }
        });
        Map<String, Cutting> cutting = new HashMap<>();
        db.scan("tool_entity", t -> {
            String key = joinKey(t.value("tool_cutting_data_id"));
            List<SQLiteReader.Row> rows = key == null ? null : cuttingById.get(key);
            if (rows == null) {
                return;
            }
            for (SQLiteReader.Row r : rows) {
                // A tool_entity row without a geometry id contributes no cutting data.
                String gid = t.string("tool_geometry_id");
                if (gid == null) {
                    continue;
                }
                Integer ru = r.intValue("rate_units");
                Integer lu = r.intValue("length_units");
                // A blank rate_units becomes 4 and a blank length_units becomes 0, so blank
                // lengths are not treated as inches.
                Cutting c = new Cutting(ru != null ? ru : 4,
                        lu != null ? lu : 0, r.doubleValue("feed_rate"),
                        r.doubleValue("plunge_rate"),
                        r.intValue("spindle_speed"), r.doubleValue("stepdown"),
                        r.doubleValue("stepover"));
                // A geometry can match several cutting rows; keep the first,
                // unless a later one carries a feed rate the kept one lacks.
                Cutting old = cutting.get(gid);
                // Order matters: with rows (feed null) then (feed 500), the second replaces the
                // first, but a third row with a feed never replaces the second.
                if (old == null || (old.feed() == null && c.feed() != null)) {
                    cutting.put(gid, c);
                }
            }
        });

        // Tools whose size no router bit has; skipped and counted.
        List<String> impossible = new ArrayList<>();
        // Millimeter bits flagged as inches; counted so one warning covers
        // all of them.
        int[] unitsFixed = { 0 };

        List<Tool> tools = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        int[] skippedForm = { 0 };
        int[] skippedOther = { 0 };
        int[] noFeeds = { 0 };
        int[] exactDuplicates = { 0 };
        // Tools outside any named folder are grouped under the file name.
        String fallbackGroup = deletingPathExtension(
                url.getFileName() == null ? "" : url.getFileName().toString());

        // Names can repeat within one folder. Exact repeats with identical
        // settings are imported once and counted; distinct tools sharing a
        // name get a numbered suffix.
        Map<String, Integer> seenNames = new HashMap<>();
        Map<String, Integer> firstWithName = new HashMap<>();

        // Older files may lack the flute_length column.
        boolean hasFlute = db.columns("tool_geometry").contains("flute_length");
        db.requireColumns("tool_geometry", "id", "name_format", "tool_type",
                "units", "diameter", "included_angle", "flat_diameter",
                "num_flutes", "tip_radius", "outline");
        db.scan("tool_geometry", r -> {
            String gid = r.string("id");
            Integer vTypeBox = r.intValue("tool_type");
            if (gid == null || vTypeBox == null) {
                return;
            }
            int vType = vTypeBox;

            Double diameterRaw = r.doubleValue("diameter");
            // Written as !(x > 0) so that NaN is rejected along with zero and negative values.
            if (diameterRaw == null || !(diameterRaw > 0)) {
                return;
            }

            // units == 1 flags inches, but a flagged diameter above 4 can only
            // be millimeters, so such tools are read as millimeters and counted.
            Integer unitsV = r.intValue("units");
            boolean flaggedInches = (unitsV != null ? unitsV : 0) == 1;
            // Example: a diameter of 6 flagged as inches is read as 6 mm, while 0.25 flagged as
            // inches becomes 6.35 mm.
            boolean inches = flaggedInches && diameterRaw <= 4.0;
            if (flaggedInches && !inches) {
                unitsFixed[0]++;
            }
            DoubleUnaryOperator toMM = v -> inches ? v * 25.4 : v;

            Double angle = r.doubleValue("included_angle");
            Double tipRadius = r.doubleValue("tip_radius");
            ToolType type;
            double tipR = 0;
            double flat = 0;
            String note = null;
            List<Vec2> profile = List.of();
            switch (vType) {
            case 0 -> type = ToolType.ballNose;
            case 1 -> type = ToolType.endMill;
            case 2 -> {                         // radiused end mill
                type = ToolType.radiusedEndMill;
                tipR = toMM.applyAsDouble(tipRadius != null ? tipRadius : 0);
            }
            case 3 -> type = ToolType.vBit;
            case 5 -> {                         // tapered ball nose
                type = ToolType.taperedBallNose;
                tipR = toMM.applyAsDouble(tipRadius != null ? tipRadius : 0);
            }
            case 9 -> {                         // diamond drag: import best approx
                type = ToolType.vBit;
                note = "diamond drag bit imported as a V-bit";
            }
            case 4 -> {                         // flat engraving bit
                type = ToolType.engraving;
                Double fd = r.doubleValue("flat_diameter");
                flat = toMM.applyAsDouble(fd != null ? fd : 0);
            }
            case 6 -> type = ToolType.drill;
            case 8 -> {                         // form tool from its stored outline
                byte[] blob = r.blob("outline");
                List<Vec2> pts = (blob == null) ? null
                        : CRVOutline.decode(blob, inches ? 25.4 : 1);
                if (pts == null) {
                    // A missing outline blob is counted here too, the same as one that cannot be
                    // decoded.
                    skippedForm[0]++;           // unreadable profile
                    return;
                }
                type = ToolType.form;
                profile = pts;
            }
            // Unknown type codes are counted with the unsupported tools and produce no Tool.
            default -> {                        // laser etc. — not milling cutters
                skippedOther[0]++;
                return;
            }
            }

            double diameter = toMM.applyAsDouble(diameterRaw);

            // No router bit is over 4" (101.6 mm, with a small tolerance);
            // such rows are skipped and counted.
            if (!(diameter <= 101.60000099999999)) {
                String nf = r.string("name_format");
                impossible.add(nf != null ? nf : "?");
                return;
            }

            NameFields fields = new NameFields(type, vType, diameterRaw,
                    inches, angle, tipRadius, r.intValue("num_flutes"),
                    r.doubleValue("flat_diameter"));
            String name = treeName.get(gid);
            if (name == null) {
                String nf = r.string("name_format");
                name = expandName(nf != null ? nf : "", fields);
            }
            name = name.strip();
            if (name.isEmpty()) {
                name = fields.defaultName();
            }
            // Only plain end mills are reclassified, and the test runs on the final name, which
            // may come from the tree or the template.
            if (type == ToolType.endMill && looksLikeKeyhole(name)) {
                type = ToolType.keyhole;
                note = "keyhole bit: set its neck diameter in the Tool Library "
                        + "so the preview shows the slot";
            }

            List<String> path = groupPath.apply(gid);
            // Folders are joined with "/" and the name follows a NUL, so the key is scoped to one
            // folder; the same name in two folders does not count as a repeat.
            String nameKey = String.join("/", path) + "\0" + name;
            String baseName = name;
            Cutting c = cutting.get(gid);
            // Stepdown and stepover use the cutting row's length_units, not the geometry's units
            // flag, so the two can disagree.
            DoubleUnaryOperator lenMM = v -> (c != null && c.lengthUnits() == 1) ? v * 25.4 : v;
            DoubleUnaryOperator feedMM = v -> mmPerMinute(v, c != null ? c.rateUnits() : 4);

            double stepdown = (c != null && c.stepdown() != null)
                    ? lenMM.applyAsDouble(c.stepdown()) : diameter * 0.5;
            // The stepover is stored as a length and becomes a fraction of the diameter. For
            // example, 0.125" over a 0.25" tool gives 3.175 / 6.35 = 0.5. The fraction is clamped
            // to 0.01–0.95, and the 0.01 floor on the divisor avoids dividing by zero.
            double stepoverFrac = (c != null && c.stepover() != null)
                    ? Math.min(0.95, Math.max(0.01, lenMM.applyAsDouble(c.stepover())
                            / Math.max(diameter, 0.01)))
                    : (fine.contains(type) ? 0.1 : 0.4);
            if (c == null || c.feed() == null) {
                // No cutting-data row (or a blank feed) — placeholder values,
                // surfaced rather than silent so the user knows to check them.
                noFeeds[0]++;
            }

            // Fallbacks are a 118° angle for drills and 90° otherwise, 1000 mm/min feed, 300
            // mm/min plunge and 18000 rpm. Stepdown is floored at 0.05 mm so it is never zero.
            Tool tool = new Tool(UUID.randomUUID(), name, type, diameter,
                    angle != null ? angle : (type == ToolType.drill ? 118 : 90),
                    Math.max(0.05, stepdown), stepoverFrac,
                    c != null && c.feed() != null
                            ? feedMM.applyAsDouble(c.feed()) : 1000,
                    c != null && c.plunge() != null
                            ? feedMM.applyAsDouble(c.plunge()) : 300,
                    c != null && c.rpm() != null ? c.rpm() : 18000,
                    path.isEmpty() ? fallbackGroup : String.join(" / ", path),
                    tipR, flat, 0, profile, 0);
                // flute_length is in the tool's own units; blank or
                // non-positive means none.
                Double flute = hasFlute
                        ? r.doubleValue("flute_length") : null;
                // The flute length follows the geometry's units via toMM, unlike stepdown, which
                // follows the cutting row.
                tool.fluteLength = (flute == null) ? 0
                        : flute > 0 ? toMM.applyAsDouble(flute) : 0;

                // Repeats are compared only with the first tool of that name. The second distinct
                // one becomes "Name (2)", the third "Name (3)", and so on.
                Integer firstIndex = firstWithName.get(nameKey);
                if (firstIndex != null) {
                    if (sameSettings(tools.get(firstIndex), tool)) {
                        exactDuplicates[0]++;       // identical copy: skip
                        return;
                    }
                    int n = seenNames.getOrDefault(nameKey, 1) + 1;
                    seenNames.put(nameKey, n);
                    tool.name = baseName + " (" + n + ")";
                } else {
                    // This stores the index this tool will occupy once added below, so
                    // tools.get(firstIndex) finds it later.
                    firstWithName.put(nameKey, tools.size());
                    seenNames.put(nameKey, 1);
                }
                tools.add(tool);
                if (note != null) {
                    warnings.add(name + ": " + note + ".");
                }
        });

        if (exactDuplicates[0] > 0) {
            int dup = exactDuplicates[0];
            warnings.add(dup + " tool" + (dup == 1 ? " was" : "s were")
                    + " listed twice in the same folder with identical "
                    + "settings; the extra cop" + (dup == 1 ? "y was" : "ies were")
                    + " skipped.");
        }
        if (skippedForm[0] > 0) {
            int sf = skippedForm[0];
            warnings.add(sf + " form tool" + (sf == 1 ? "" : "s") + " had a "
                    + "profile Makivo couldn't read and " + (sf == 1 ? "was" : "were")
                    + " skipped.");
        }
        if (skippedOther[0] > 0) {
            int so = skippedOther[0];
            warnings.add(so + " tool" + (so == 1 ? "" : "s") + " of types Makivo "
                    + "doesn't support (laser, etc.) " + (so == 1 ? "was" : "were")
                    + " skipped.");
        }
        if (unitsFixed[0] > 0) {
            int n = unitsFixed[0];
            warnings.add(n + " tool" + (n == 1 ? " was" : "s were") + " sized in "
                    + "millimeters but flagged as inches in the database; "
                    + "imported as millimeters.");
        }
        if (!impossible.isEmpty()) {
            int n = impossible.size();
            warnings.add(n + " tool" + (n == 1 ? "" : "s") + " had a size no "
                    + "router bit has (over 4 inches) and " + (n == 1 ? "was" : "were")
                    + " skipped.");
        }
        if (noFeeds[0] > 0) {
            warnings.add(noFeeds[0] + " tools had no feeds and speeds in the "
                    + "database; placeholder values were used — check them before cutting.");
        }
        if (tools.isEmpty()) {
            warnings.add("No usable tools were found.");
        }

        return new ImportedTools(tools, warnings);
    }

    /** Canonical comparison key for a join value: the value's type is
     *  whatever the file stored, so numbers are folded to one form and byte
     *  values to base64 before the two sides meet in the map. */
    static String joinKey(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof String s) {
            // The one-letter prefixes keep value types apart, so the text "3" ("t3") never matches
            // the number 3 ("n3").
            return "t" + s;
        }
        if (v instanceof Long l) {
            return "n" + l;
        }
        if (v instanceof Double d) {
            // Whole-valued floats equal their integer form; anything else
            // compares by exact bits.
            return (d == Math.rint(d) && Math.abs(d) < 9.223372036854776E18)
                    ? "n" + (long) (double) d : "r" + Double.doubleToLongBits(d);
        }
        // Any value that is not a String, Long or Double must be a byte array here, or the cast
        // throws.
        return "b" + Base64.getEncoder().encodeToString((byte[]) v);
    }

    private static String deletingPathExtension(String name) {
        // dot > 0 keeps a name that starts with its only dot, such as ".vtdb", whole instead of
        // reducing it to an empty group name.
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** Whether a tool's name says it is a keyhole or T-slot bit; matched
     *  loosely on purpose. */
    static boolean looksLikeKeyhole(String name) {
        String n = name.toLowerCase(java.util.Locale.ROOT);
        return n.contains("keyhole")
                || n.contains("key hole")
                || n.contains("t-slot")
                || n.contains("t slot");
    }

    /** Equality for the import dedup, ignoring the two fields a copy is
     *  allowed to differ in (identity and display name). */
    static boolean sameSettings(Tool a, Tool b) {
        // Comparison is done on a copy so that neither tool passed in is changed.
        Tool x = a.copy();
        x.id = b.id;
        x.name = b.name;
        return x.equals(b);
    }

    /** Convert a {@code tool_cutting_data} rate value to mm/min according to
     *  its rate-units code. {@code public} so other importers can share this
     *  table. */
    public static double mmPerMinute(double v, int rateUnits) {
        // Code 4, the value substituted for a blank column, falls to the default case along with
        // unknown codes, so both are read as inches per minute.
        return switch (rateUnits) {
            case 1 -> v;                      // mm/min
            case 2 -> v * 1000;               // m/min
            case 3 -> v * 25.4 * 60;          // inches per second
            case 5 -> v * 304.8;              // feet per minute
            case 0 -> v * 60;                 // mm per second
            default -> v * 25.4;              // inches per minute
        };
    }

    // ── {TOKEN|FORMAT} name templates ───────────────────────────────────────
    // The geometry row may store a name template rather than the finished
    // name; it is expanded here at import time.

    /** Geometry fields used to expand a name template at import time. */
    record NameFields(ToolType type, int vtdbType, double diameter,
                      boolean inches, Double angle, Double tipRadius,
                      Integer flutes, Double flatDiameter) {
        String typeLabel() {
            return switch (vtdbType) {
                case 0 -> "Ball Nose";
                case 1 -> "End Mill";
                case 2 -> "Radiused End Mill";
                case 3 -> "V-Bit";
                case 4 -> "Engraving";
                case 5 -> "Tapered Ball Nose";
                case 6 -> "Drill";
                case 9 -> "Diamond Drag";
                case 12 -> "Laser";
                default -> "Form Tool";
            };
        }
        String unitsShort() { return inches ? "\"" : "mm"; }
        String defaultName() {
            return typeLabel() + " (" + format(diameter, inches) + unitsShort() + ")";
        }
    }

    /** Expand a {@code {TOKEN|FORMAT}} name template using the geometry's
     *  values. A format containing {@code F} renders diameter, tip radius and
     *  flat diameter of inch tools as fractions; otherwise values are
     *  decimals. Unknown tokens are dropped. */
    static String expandName(String template, NameFields f) {
        if (!template.contains("{")) {
            return template;
        }
        StringBuilder out = new StringBuilder();
        String rest = template;
        int open;
        while ((open = rest.indexOf('{')) >= 0) {
            out.append(rest, 0, open);
            int close = rest.indexOf('}', open);
            if (close < 0) {
                // Text from an unmatched "{" onward is copied unchanged rather than dropped.
                out.append(rest.substring(open));   // unmatched brace — keep
                return out.toString();
            }
            String token = rest.substring(open + 1, close);
            List<String> parts = splitOnce(token, '|');
            String key = parts.isEmpty() ? "" : parts.get(0).strip().toLowerCase(java.util.Locale.ROOT);
            // An F in the format part asks for fractions (inch tools only).
            boolean fraction = parts.size() > 1
                    && parts.get(1).toUpperCase(java.util.Locale.ROOT).contains("F");
            switch (key) {
            case "tool type": out.append(f.typeLabel()); break;
            case "units short": out.append(f.unitsShort()); break;
            case "diameter": out.append(format(f.diameter(), fraction && f.inches())); break;
            case "included angle", "angle":
                if (f.angle() != null) out.append(format(f.angle(), false)).append("°");
                break;
            case "flutes", "num flutes":
                if (f.flutes() != null) out.append(f.flutes()); break;
            case "tip radius":
                if (f.tipRadius() != null) out.append(format(f.tipRadius(), fraction && f.inches()));
                break;
            case "flat diameter":
                if (f.flatDiameter() != null) out.append(format(f.flatDiameter(), fraction && f.inches()));
                break;
            case "units": out.append(f.inches() ? "inches" : "mm"); break;
            default:  // unknown token: drop the braces, keep nothing
                break;
            }
            rest = rest.substring(close + 1);
        }
        out.append(rest);
        // A dropped or empty token leaves two spaces side by side; one replace pass collapses each
        // such pair.
        return out.toString().replace("  ", " ");
    }

    /** Split on the FIRST separator only (the rest of the token is the format). */
    private static List<String> splitOnce(String s, char sep) {
        List<String> result = new ArrayList<>();
        int start = 0;
        // A separator before any text is skipped, so "|F" yields just ["F"]. The format part is
        // then read as the key, and the token matches nothing.
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == sep) {
                if (i > start) {
                    result.add(s.substring(start, i));
                    start = i + 1;
                    break;
                }
                start = i + 1;
            }
        }
        if (start < s.length()) {
            result.add(s.substring(start));
        }
        return result;
    }

    /** Format a value for a token. With {@code fraction} set, values that are
     *  whole 64ths reduce to lowest terms (0.25 → "1/4", 0.3125 → "5/16",
     *  0.125 → "1/8"); otherwise a trimmed decimal. */
    static String format(double v, boolean fraction) {
        if (fraction) {
            double n = CFormat.rounded(v * 64);
            // Examples: 0.3125 × 64 = 20 reduces to "5/16", and 1.5 × 64 = 96 reduces to 3/2,
            // giving "1-1/2". Zero and values that are not whole 64ths fall through to the decimal
            // form.
            if (Math.abs(v * 64 - n) < 1e-6 && n > 0) {
                long num = (long) n, den = 64;
                // Halving stops at den == 1, so whole numbers such as 2.0 (128/64) reduce to 2/1
                // and print as "2".
                while (num % 2 == 0 && den > 1) { num /= 2; den /= 2; }
                long whole = num / den, rem = num % den;
                if (den == 1) {
                    return Long.toString(whole);
                }
                return whole > 0 ? (whole + "-" + rem + "/" + den) : (rem + "/" + den);
            }
        }
        // Four decimals with trailing zeros (and a bare point) trimmed.
        String s = CFormat.fixed(v, 4);
        // Trimming turns "2.5000" into "2.5" and "3.0000" into "3".
        while (s.endsWith("0")) {
            s = s.substring(0, s.length() - 1);
        }
        if (s.endsWith(".")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }
}
