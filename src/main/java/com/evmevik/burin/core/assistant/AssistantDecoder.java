/*
 * Turns a batch of model tool calls into checked `AssistantCommand` values, or into rejections
 * with a message for the user. `decode(List)` caps the batch size and hands each call to
 * `decode(ToolCall)`. That method parses the JSON arguments into a map, then switches on the tool
 * name and reads parameters through the coercing helpers (`number`, `optionalNumber`, `bool`,
 * `string`, `intent`, `points`). Geometry is passed through `box`, `fit` or `clampPoints`, which
 * keep it inside `limits.material()` and append notes to a list created fresh for each call. The
 * `limits` field is read on every call, so assigning a new value changes the caps for all later
 * decodes.
 */
package com.evmevik.burin.core.assistant;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.catalog.ServicesText;
import com.evmevik.burin.core.extensions.ToolCall;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/// Validates and converts raw model tool calls into bounded `AssistantCommand` values.
///
/// Each command goes through these checks:
/// 1. **shape** — required coordinates and parameters must be present, finite, and well-typed
///    (a missing or `null` value makes the command malformed);
/// 2. **size** — counts and byte lengths are capped against `AssistantLimits`;
/// 3. **containment** — geometry is shrunk and moved inside the material bounds, and every
///    adjustment is recorded as a note on the decoded command.
///
/// Unknown tools and malformed arguments are rejected here, never executed;
/// per-call rejections are returned alongside the accepted commands.
public final class AssistantDecoder {

    /// A decoded command plus human-readable notes about anything it adjusted.
    public record Decoded(AssistantCommand command, ToolCall call, List<String> notes) {
        /**
         * `List.copyOf` gives an unmodifiable snapshot, so later additions to the builder list do
         * not reach the record; it also throws on a null list or null element, which the notes
         * built here never contain.
         */
        public Decoded { notes = List.copyOf(notes); }
    }

    /// A tool call that was rejected, with the reason shown to the user.
    public record Rejection(ToolCall call, String reason) {}

    /// The outcome of decoding one batch of tool calls.
    public record Result(List<Decoded> commands, List<Rejection> rejected) {
        /**
         * Both lists are snapshotted for the same reason as in `Decoded`, so a returned `Result`
         * cannot be changed by the caller.
         */
        public Result {
            commands = List.copyOf(commands);
            rejected = List.copyOf(rejected);
        }
    }

    /**
     * Public and mutable: each decode reads `maxCommands`, `material`, `minFeature` and the other
     * caps from whatever value it holds at that moment.
     */
    public AssistantLimits limits;

    public AssistantDecoder(AssistantLimits limits) {
        this.limits = limits;
    }

    /// Decodes a batch of tool calls. Calls beyond `AssistantLimits.maxCommands` are rejected
    /// whole; the rest decode independently.
    public Result decode(List<ToolCall> calls) {
        List<Decoded> out = new ArrayList<>();
        List<Rejection> rejected = new ArrayList<>();
        // Position decides the cut, not validity. With `maxCommands` 3 and five calls, indices 3
        // and 4 are rejected even if earlier calls failed to decode.
        for (int i = 0; i < calls.size(); i++) {
            ToolCall call = calls.get(i);
            if (i >= limits.maxCommands()) {
                rejected.add(new Rejection(call,
                    "more than " + limits.maxCommands() + " commands in one turn"));
                continue;
            }
            // `decode(ToolCall)` declares no checked exceptions, so every error it throws is
            // unchecked and lands here. One bad call becomes a `Rejection` carrying the exception
            // message, and the loop continues with the next call.
            try {
                out.add(decode(call));
            } catch (RuntimeException e) {
                rejected.add(new Rejection(call, e.getMessage()));
            }
        }
        return new Result(out, rejected);
    }

    /**
     * Arguments are parsed before the tool name is examined, so an unknown tool with unparseable
     * JSON is reported as bad arguments rather than as an unknown tool.
     */
    public Decoded decode(ToolCall call) {
        Map<String, Object> args = arguments(call);
        List<String> notes = new ArrayList<>();
        String tool = call.name();
        AssistantCommand command = switch (tool) {
            case "create_rectangle" -> {
                var box = box(args, tool, notes);
                // A missing or non-numeric `cornerRadius` gives 0, and negatives are raised to 0.
                // The cap below uses the already fitted box: in a 40×20 box a radius of 15 becomes
                // 10 and adds a note.
                double radius = Math.max(0, optionalNumber(args, "cornerRadius") != null
                    ? optionalNumber(args, "cornerRadius") : 0.0);
                double maxRadius = Math.min(box.width(), box.height()) / 2;
                if (radius > maxRadius) {
                    radius = maxRadius;
                    notes.add("corner radius reduced to fit");
                }
                yield new AssistantCommand.Rectangle(box, radius, intent(args));
            }
            case "create_ellipse" -> {
                double rx = number(args, "rx", tool);
                double ry = number(args, "ry", tool);
                // The absolute value is taken, then floored at half of `minFeature`, so the
                // diameter is never below `minFeature`. With `minFeature` 1, rx -0.2 becomes 0.5.
                rx = Math.max(limits.minFeature() / 2, Math.abs(rx));
                ry = Math.max(limits.minFeature() / 2, Math.abs(ry));
                double cx = number(args, "cx", tool);
                double cy = number(args, "cy", tool);
                // `fit` can shrink each axis on its own, so the returned semi-axes come from the
                // fitted box and may no longer keep the requested ratio.
                var box = fit(new Rect2(cx - rx, cy - ry, cx + rx, cy + ry), "ellipse", notes);
                yield new AssistantCommand.Ellipse(box.center(), box.width() / 2, box.height() / 2, intent(args));
            }
            case "create_polygon" -> {
                // A polygon uses one radius for both axes. The smaller side of the fitted box is
                // used afterwards, so if fit shrinks just one axis, the polygon still fits.
                double r = Math.max(limits.minFeature() / 2, Math.abs(number(args, "radius", tool)));
                double cx = number(args, "cx", tool);
                double cy = number(args, "cy", tool);
                var box = fit(new Rect2(cx - r, cy - r, cx + r, cy + r), "polygon", notes);
                // Sides default to 6 and are passed through `CFormat.rounded` before the int cast.
                // Out-of-range counts are clamped with a note, for example 100 becomes 64 and 2
                // becomes 3.
                int sides = (int) CFormat.rounded(optionalNumber(args, "sides") != null
                    ? optionalNumber(args, "sides") : 6);
                if (sides < 3 || sides > 64) {
                    sides = Math.min(64, Math.max(3, sides));
                    notes.add("sides limited to " + sides);
                }
                Double inner = optionalNumber(args, "starInnerRatio");
                // A star ratio outside the open interval (0, 1) is dropped without a note, and the
                // polygon is built with no inner ratio.
                if (inner != null && (inner <= 0 || inner >= 1)) inner = null;
                Double rot = optionalNumber(args, "rotationDeg");
                yield new AssistantCommand.Polygon(box.center(), Math.min(box.width(), box.height()) / 2, sides,
                    rot != null ? rot : 0, inner, intent(args));
            }
            case "create_line" -> {
                // `points` silently skips bad entries, so the two-point check counts only the
                // survivors. Three entries with one non-numeric coordinate still pass with two
                // points.
                List<Vec2> pts = points(args, "points", tool);
                if (pts.size() < 2)
                    throw AssistantDecodeError.invalid("create_line needs at least two points.");
                pts = clampPoints(pts, "line", notes);
                Boolean closed = bool(args, "closed");
                // Closing needs both a true flag and at least three points; a closed two-point
                // line would be degenerate.
                yield new AssistantCommand.Line(pts, closed != null && closed && pts.size() >= 3, intent(args));
            }
            case "create_svg_path" -> {
                Object dRaw = args.get("d");
                // `d` is checked before `box`, so a call missing both reports `d` as the missing
                // parameter.
                if (!(dRaw instanceof String d) || ServicesText.trimSpaces(d).isEmpty()) {
                    throw AssistantDecodeError.missing("d", tool);
                }
                // The limit counts UTF-8 bytes, not characters, so non-ASCII path text reaches the
                // cap sooner.
                if (d.getBytes(StandardCharsets.UTF_8).length > limits.maxSVGBytes()) {
                    throw AssistantDecodeError.invalid("The SVG path is too long (over "
                        + (limits.maxSVGBytes() / 1000) + " kB).");
                }
                var box = box(args, tool, notes);
                Boolean flip = bool(args, "flipY");
                // A missing `flipY` means flip. Only an explicit false, or a string that `bool`
                // does not read as true, turns flipping off.
                yield new AssistantCommand.SVGPath(d, box, flip == null || flip, intent(args));
            }
            case "create_text" -> {
                Object textRaw = args.get("text");
                if (!(textRaw instanceof String text0) || ServicesText.trimWhitespace(text0).isEmpty()) {
                    throw AssistantDecodeError.missing("text", tool);
                }
                String text = text0;
                // Code points are counted rather than UTF-16 units, so a character outside the
                // Basic Multilingual Plane counts once toward `maxTextLength`.
                if (text.codePointCount(0, text.length()) > limits.maxTextLength()) {
                    text = AssistantCommand.prefix(text, limits.maxTextLength());
                    notes.add("text shortened to " + limits.maxTextLength() + " characters");
                }
                double cap = number(args, "capHeight", tool);
                if (cap < limits.minCapHeight()) {
                    cap = limits.minCapHeight();
                    notes.add("text raised to the " + AssistantCommand.mm(cap) + " mm minimum height");
                }
                // Available height is the material height less a margin on each side. With height
                // 100 and margin 5 it is 90. When that falls below `minCapHeight`, the minimum
                // wins and no reduction is made.
                double maxCap = limits.material().height() - 2 * limits.margin();
                if (cap > maxCap && maxCap >= limits.minCapHeight()) {
                    cap = maxCap;
                    notes.add("text reduced to fit the material");
                }
                double x = number(args, "x", tool);
                double y = number(args, "y", tool);
                // A single point has zero-size bounds, so `fit` widens it to a `minFeature`
                // square. `clampPoints` then takes the scaling path with a factor of 1 and puts
                // the anchor at the fitted corner, which equals (x, y) unless the square had to be
                // moved inside the material.
                Vec2 anchor = clampPoints(List.of(new Vec2(x, y)), "text", notes).get(0);
                Object alignRaw = args.get("align");
                // Alignment is matched case-insensitively; any other value, or a non-string, falls
                // back to left without a note.
                String align = alignRaw instanceof String s ? s.toLowerCase(java.util.Locale.ROOT) : "left";
                if (!List.of("left", "center", "right").contains(align)) align = "left";
                Object font = args.get("font");
                Boolean bold = bool(args, "bold");
                Boolean italic = bool(args, "italic");
                // A non-string `font` becomes null. Missing `bold` and `italic` mean false.
                yield new AssistantCommand.Text(text, anchor, cap,
                    font instanceof String ? (String) font : null,
                    bold != null && bold, italic != null && italic, align, intent(args));
            }
            case "create_pattern" -> {
                // `type` takes precedence over `patternType`, and `grid` is used when neither is a
                // string. The lookup below compares the lower-cased value with each
                // `PatternType.rawValue()`.
                String raw = (string(args, "type") != null ? string(args, "type")
                    : string(args, "patternType") != null ? string(args, "patternType") : "grid")
                    .toLowerCase(java.util.Locale.ROOT);
                AssistantCommand.PatternType type = null;
                for (AssistantCommand.PatternType pt : AssistantCommand.PatternType.values()) {
                    if (pt.rawValue().equals(raw)) { type = pt; }
                }
                if (type == null) {
                    throw AssistantDecodeError.invalid("Unknown pattern type “" + raw + "”.");
                }
                var box = box(args, tool, notes);
                Double sp = optionalNumber(args, "spacing");
                double spacing = Math.abs(sp != null ? sp : 10);
                // The floor is twice `minFeature`, but never less than 2: `minFeature` 0.5 gives 2
                // and 3 gives 6. A missing spacing defaults to 10, and negative spacing is taken
                // as its absolute value first.
                double minSpacing = Math.max(limits.minFeature() * 2, 2);
                if (spacing < minSpacing) {
                    spacing = minSpacing;
                    notes.add("pattern spacing raised to " + AssistantCommand.mm(spacing) + " mm");
                }
                yield new AssistantCommand.Pattern(type, box, spacing, intent(args));
            }
            // Both tool names decode the same way. The prompt goes through
            // `AssistantCommand.prefix` with 1000, and the intent defaults to `vcarve`, though a
            // relief intent still becomes `none`.
            case "generate_artwork", "generate_sketch" -> {
                String prompt = string(args, "prompt");
                if (prompt == null || ServicesText.trimSpaces(prompt).isEmpty()) {
                    throw AssistantDecodeError.missing("prompt", tool);
                }
                var box = box(args, tool, notes);
                yield new AssistantCommand.Artwork(AssistantCommand.prefix(prompt, 1000), box,
                    intent(args, AssistantIntent.vcarve));
            }
            case "generate_relief" -> {
                String prompt = string(args, "prompt");
                if (prompt == null || ServicesText.trimSpaces(prompt).isEmpty()) {
                    throw AssistantDecodeError.missing("prompt", tool);
                }
                // Relief takes no box or intent. Width and height are only hints: absent or
                // non-positive values become null, and values over the material size are capped
                // with a note.
                Double width = hint(args, "width", limits.material().width(), notes);
                Double height = hint(args, "height", limits.material().height(), notes);
                String reference = string(args, "reference");
                // A reference of only spaces is treated as no reference.
                if (reference != null) {
                    reference = ServicesText.trimSpaces(reference);
                    if (reference.isEmpty()) reference = null;
                }
                yield new AssistantCommand.Relief(AssistantCommand.prefix(prompt, 1000),
                    width, height, reference);
            }
            case "modify_selection" -> {
                // A missing action is looked up as the empty string, so it goes through the same
                // match and the same error as an unknown action.
                String raw = (string(args, "action") != null ? string(args, "action") : "")
                    .toLowerCase(java.util.Locale.ROOT);
                AssistantCommand.SelectionAction action = null;
                for (AssistantCommand.SelectionAction a : AssistantCommand.SelectionAction.values()) {
                    if (a.rawValue().equals(raw)) { action = a; }
                }
                if (action == null) {
                    throw AssistantDecodeError.invalid("Unknown selection action “" + raw + "”.");
                }
                yield new AssistantCommand.ModifySelection(action, string(args, "prompt"));
            }
            case "transform_group" -> {
                // 'ref' is preferred; 'group' is accepted too.
                String ref = ServicesText.trimSpaces(string(args, "ref") != null ? string(args, "ref")
                    : string(args, "group") != null ? string(args, "group") : "last");
                double scale = optionalNumber(args, "scale") != null ? optionalNumber(args, "scale") : 1;
                // A non-positive scale is reset to 1 with a note. The clamp below is silent, so
                // 250 becomes 100 with no note.
                if (scale <= 0) {
                    scale = 1;
                    notes.add("scale must be positive; left unchanged");
                }
                scale = Math.min(100, Math.max(0.01, scale));
                // Offsets and rotation default to 0 and are not checked against the material here.
                yield new AssistantCommand.TransformGroup(ref,
                    optionalNumber(args, "dx") != null ? optionalNumber(args, "dx") : 0,
                    optionalNumber(args, "dy") != null ? optionalNumber(args, "dy") : 0,
                    scale,
                    optionalNumber(args, "rotationDeg") != null ? optionalNumber(args, "rotationDeg") : 0);
            }
            case "delete_group" -> {
                String ref = ServicesText.trimSpaces(string(args, "ref") != null ? string(args, "ref")
                    : string(args, "group") != null ? string(args, "group") : "last");
                yield new AssistantCommand.DeleteGroup(ref);
            }
            case "suggest_toolpath" -> {
                // Accept single string, string array, or absent.
                List<String> refs = new ArrayList<>();
                Object pr = args.get("pathRefs");
                // A list is used only when every element is a string; a mixed list is ignored as a
                // whole. An empty or ignored list ends in the `last` default below.
                if (pr instanceof List<?> list && list.stream().allMatch(o -> o instanceof String)) {
                    for (Object o : list) refs.add((String) o);
                } else if (pr instanceof String s) {
                    refs.add(s);
                }
                if (refs.isEmpty()) refs.add("last");

                // depth: positive only
                Double depth = optionalNumber(args, "depth");
                if (depth != null && depth <= 0) depth = null;

                // tileSize: positive only
                Double tileSize = optionalNumber(args, "tileSize");
                if (tileSize != null && tileSize <= 0) tileSize = null;

                // This is the only caller that passes `allowRelief` as true, so relief passes
                // survive here and become `none` everywhere else.
                yield new AssistantCommand.SuggestToolpath(
                    refs,
                    intent(args, AssistantIntent.vcarve, /* allowRelief= */ true),
                    depth,
                    string(args, "toolType"),
                    string(args, "pattern"),
                    tileSize
                );
            }
            // The error is unchecked, so the batch decoder records it as a rejection for this
            // call.
            default -> throw AssistantDecodeError.unknownTool(tool);
        };
        // The notes list collected by `box`, `fit` and the per-tool checks is snapshotted into the
        // record.
        return new Decoded(command, call, notes);
    }

    /**
     * Only real strings count; a numeric or boolean JSON value gives null rather than being
     * converted.
     */
    private static String string(Map<String, Object> args, String key) {
        Object o = args.get(key);
        return o instanceof String ? (String) o : null;
    }

    // MARK: Arguments

    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Blank argument text gives an empty map, so any tool with required parameters then fails with
     * a missing-parameter error instead of a parse error.
     */
    static Map<String, Object> arguments(ToolCall call) {
        String text = ServicesText.trimWhitespace(call.argumentsJSON());
        if (text.isEmpty()) return new LinkedHashMap<>();
        try {
            // Reading into `Object` makes Jackson build maps, lists, strings, numbers, booleans
            // and nulls. A top-level JSON object has string keys, which is what the unchecked cast
            // below relies on; arrays and scalars are rejected.
            Object o = JSON.readValue(text, new TypeReference<Object>() {});
            if (!(o instanceof Map<?, ?> m)) {
                throw AssistantDecodeError.badArguments(call.name());
            }
            @SuppressWarnings("unchecked")
            var result = (Map<String, Object>) m;
            return result;
        } catch (IOException e) {
            throw AssistantDecodeError.badArguments(call.name());
        }
    }

    /// Returns the value as a finite number, or null when it is absent, non-numeric or not finite
    /// (quiet number coercion for optional parameters: a `String` is parsed; a `Boolean` becomes 1/0).
    Double optionalNumber(Map<String, Object> args, String key) {
        // Numbers, booleans and numeric strings are all accepted, so `"12"` and `12` read the same
        // and `true` reads as 1.
        Object a = args.get(key);
        Double v;
        if (a instanceof Number n) {
            v = n.doubleValue();
        } else if (a instanceof Boolean b) {
            v = b ? 1.0 : 0.0;
        } else if (a instanceof String s) {
            v = parseDouble(s.strip());
        } else {
            return null;    // null, arrays, maps
        }
        // Values that parse to infinity, such as `"1e400"`, and NaN are dropped here, so callers
        // only ever see finite numbers or null.
        return (v != null && Double.isFinite(v)) ? v : null;
    }

    private static Double parseDouble(String s) {
        // The pattern allows plain decimal and exponent forms such as `12`, `12.`, `.5` and
        // `-3e2`. It rejects hex, separators and the `12f`/`12d` suffixes that `Double.valueOf`
        // would otherwise accept.
        if (s.isEmpty() || !s.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?|[+-]?(nan|inf|infinity)")) return null;
        try { return Double.valueOf(s); } catch (NumberFormatException e) { return null; }
    }

    /**
     * Absent, non-numeric and non-finite values all report as missing, with the parameter and tool
     * named.
     */
    double number(Map<String, Object> args, String key, String tool) {
        Double v = optionalNumber(args, key);
        if (v == null) throw AssistantDecodeError.missing(key, tool);
        return v;
    }

    /**
     * A true boolean or the strings `true`, `yes` or `1` in any case give true, and any other
     * string gives false. A JSON number such as 1 is not a boolean or string, so it gives null,
     * the same as absent.
     */
    Boolean bool(Map<String, Object> args, String key) {
        Object a = args.get(key);
        if (a instanceof Boolean b) return b;
        if (a instanceof String s) {
            return List.of("true", "yes", "1").contains(s.toLowerCase(java.util.Locale.ROOT));
        }
        return null;
    }

    /**
     * Non-positive values mean no hint, and values above `limit` are capped with a note naming the
     * key.
     */
    private Double hint(Map<String, Object> args, String key, double limit, List<String> notes) {
        Double v = optionalNumber(args, key);
        if (v == null || v <= 0) return null;
        if (v > limit) {
            notes.add(key + " reduced to the material");
            return limit;
        }
        return v;
    }

    /// Parses the optional `intent` parameter, accepting both canonical and hyphenated forms.
    /// Relief intents are turned into `none` unless `allowRelief` is set (only `suggest_toolpath`
    /// sets it).
    AssistantIntent intent(Map<String, Object> args, AssistantIntent fallback) {
        // Relief intents are rejected in this form, so every caller except `suggest_toolpath` goes
        // through it.
        return intent(args, fallback, false);
    }

    AssistantIntent intent(Map<String, Object> args, AssistantIntent fallback, boolean allowRelief) {
        Object a = args.get("intent");
        // A non-string intent, such as a number, falls back quietly.
        if (!(a instanceof String s0)) return fallback;
        String s = s0.toLowerCase(java.util.Locale.ROOT);
        // Accept both canonical snake_case ("cut_through") and hyphenated ("cut-through").
        AssistantIntent i = AssistantIntent.fromRawValue(s);
        // The second lookup turns `cut-through` into `cut_through`. Unmatched text then falls
        // back.
        if (i == null) i = AssistantIntent.fromRawValue(s.replace("-", "_"));
        if (i == null) i = fallback;
        // A disallowed relief intent becomes `none`, not the fallback: `relief_rough` on
        // `generate_artwork` gives `none` rather than `vcarve`.
        if (i.isRelief() && !allowRelief) return AssistantIntent.none;
        return i;
    }

    AssistantIntent intent(Map<String, Object> args) {
        return intent(args, AssistantIntent.none);
    }

    /// Coordinate array (`[[x,y]]` or `[{x,y}]`) → points, keeping every finite coordinate.
    /// Entries with non-finite or non-coordinate values are skipped; the array is capped first.
    List<Vec2> points(Map<String, Object> args, String key, String tool) {
        // The cap is applied before filtering, so skipped entries still use up slots. With
        // `maxPoints` 2, `[bad, p1, p2]` yields only p1. Pairs use their first two elements, and
        // coordinate strings are not parsed, unlike in `optionalNumber`.
        Object raw = args.get(key);
        if (!(raw instanceof List<?> items)) {
            throw AssistantDecodeError.missing(key, tool);
        }
        List<Vec2> out = new ArrayList<>();
        for (Object item : items.subList(0, Math.min(items.size(), limits.maxPoints()))) {
            if (item instanceof List<?> pair && pair.size() >= 2) {
                Double x = finite(pair.get(0));
                Double y = finite(pair.get(1));
                if (x != null && y != null) out.add(new Vec2(x, y));
            } else if (item instanceof Map<?, ?> d) {
                Double x = finite(d.get("x"));
                Double y = finite(d.get("y"));
                if (x != null && y != null) out.add(new Vec2(x, y));
            }
        }
        return out;
    }

    /**
     * Same coercion as `optionalNumber` for numbers and booleans, but strings and nulls give null.
     */
    private static Double finite(Object o) {
        if (o instanceof Number n) {
            double v = n.doubleValue();
            return Double.isFinite(v) ? v : null;
        }
        if (o instanceof Boolean b) return b ? 1.0 : 0.0;
        return null;
    }

    // MARK: Box and fit

    Rect2 box(Map<String, Object> args, String tool, List<String> notes) {
        // (x, y) is the low corner. Width and height are taken as absolute values, so a negative
        // size extends the box in the positive direction rather than mirroring it. The note label
        // comes from the tool name: `create_svg_path` gives `svg path`.
        double x = number(args, "x", tool);
        double y = number(args, "y", tool);
        double w = Math.abs(number(args, "width", tool));
        double h = Math.abs(number(args, "height", tool));
        return fit(new Rect2(x, y, x + w, y + h), tool.replace("create_", "").replace("_", " "), notes);
    }

    /// Clamps the width and height of `r` to the material, then moves it inside the bounds.
    Rect2 fit(Rect2 r, String what, List<String> notes) {
        Rect2 m = limits.material();
        double w = Math.max(limits.minFeature(), r.maxX() - r.minX());
        double h = Math.max(limits.minFeature(), r.maxY() - r.minY());
        boolean shrunk = false;
        double mw = m.maxX() - m.minX();
        double mh = m.maxY() - m.minY();
        if (w > mw) { w = mw; shrunk = true; }
        if (h > mh) { h = mh; shrunk = true; }
        double x = r.minX(), y = r.minY();
        boolean moved = false;
        if (x < m.minX()) { x = m.minX(); moved = true; }
        if (y < m.minY()) { y = m.minY(); moved = true; }
        if (x + w > m.maxX()) { x = m.maxX() - w; moved = true; }
        if (y + h > m.maxY()) { y = m.maxY() - h; moved = true; }
        if (shrunk) {
            notes.add(what + " shrunk to fit the material");
        } else if (moved) {
            notes.add(what + " moved inside the material");
        }
        return new Rect2(x, y, x + w, y + h);
    }

    /// Scales `pts` to fit and shifts them inside the material (preserving shape and aspect).
    List<Vec2> clampPoints(List<Vec2> pts, String what, List<String> notes) {
        // When `fit` changes nothing, the input list is returned as is. Otherwise every point is
        // scaled about the bounds' low corner by the smaller axis ratio and then placed at the
        // fitted corner.
        Rect2 b = Geometry.bounds(pts);
        Rect2 fitted = fit(b, what, notes);
        if (fitted.equals(b)) return pts;
        // A zero-size axis uses ratio 1 to avoid dividing by zero. Bounds 200×50 fitted to 100×50
        // give s = 0.5, leaving a 100×25 shape. Bounds 0.2×0.4 with `minFeature` 1 give s = 2.5,
        // so tiny shapes are enlarged.
        double sx = b.width() > 1e-9 ? fitted.width() / b.width() : 1;
        double sy = b.height() > 1e-9 ? fitted.height() / b.height() : 1;
        double s = Math.min(sx, sy);   // uniform scale keeps the shape
        List<Vec2> out = new ArrayList<>(pts.size());
        for (Vec2 p : pts) {
            out.add(new Vec2(
                fitted.minX() + (p.x() - b.minX()) * s,
                fitted.minY() + (p.y() - b.minY()) * s
            ));
        }
        return out;
    }
}
