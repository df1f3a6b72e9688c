/*
 * Turns the tool calls a model emits into typed AssistantCommand values, checking every argument
 * against the AssistantLimits held in the decoder. decode(List) walks the calls in order and sends
 * each to decode(ToolCall). That method parses the JSON arguments into a map and picks a branch by
 * tool name. The branch reads values through the lenient number, bool and string helpers and
 * pushes geometry through fit or clampPoints, so shapes end up inside the material. Any adjustment
 * made along the way is recorded as a human-readable note, and a bad call becomes a Rejection
 * rather than stopping the batch.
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

public final class AssistantDecoder {

    /**
     * One accepted call, keeping the original ToolCall next to the command built from it and the
     * notes that describe any values that were clamped or changed.
     */
    public record Decoded(
            AssistantCommand command,
            ToolCall call,
            List<String> notes
    ) {
        public Decoded {
            // List.copyOf gives an unmodifiable snapshot, so adding notes later to the builder
            // list in decode cannot change a Decoded that has already been returned; it also
            // throws on null elements.
            notes = List.copyOf(notes);
        }
    }

    /**
     * A call that could not be decoded, together with the message of the exception it threw or the
     * over-limit reason.
     */
    public record Rejection(ToolCall call, String reason) {
    }

    public record Result(
            List<Decoded> commands,
            List<Rejection> rejected
    ) {
        public Result {
            commands = List.copyOf(commands);
            rejected = List.copyOf(rejected);
        }
    }

    /**
     * Read at each call rather than copied, so replacing this field changes the limits applied to
     * every later decode.
     */
    public AssistantLimits limits;

    public AssistantDecoder(AssistantLimits limits) {
        this.limits = limits;
    }

    public Result decode(List<ToolCall> calls) {
        List<Decoded> out = new ArrayList<>();
        List<Rejection> rejected = new ArrayList<>();
        for (int i = 0; i < calls.size(); i++) {
            ToolCall call = calls.get(i);
            // Calls are counted by position, so with maxCommands 5 the sixth and later calls are
            // rejected even if earlier ones failed to decode.
            if (i >= limits.maxCommands()) {
                rejected.add(new Rejection(call, "more than " + limits.maxCommands()
                        + " commands in one turn"));
                continue;
            }
            try {
                out.add(decode(call));
            } catch (RuntimeException error) {
                // Any RuntimeException, not only AssistantDecodeError, turns into a rejection
                // whose reason is the exception message; the remaining calls are still decoded.
                rejected.add(new Rejection(call, error.getMessage()));
            }
        }
        return new Result(out, rejected);
    }

    public Decoded decode(ToolCall call) {
        Map<String, Object> args = arguments(call);
        List<String> notes = new ArrayList<>();
        String tool = call.name();
        AssistantCommand command = switch (tool) {
            case "create_rectangle" -> {
                Rect2 box = box(args, tool, notes);
                // A missing or non-numeric cornerRadius counts as 0, and a negative one is raised
                // to 0.
                double radius = Math.max(0, optionalNumber(args, "cornerRadius") != null
                        ? optionalNumber(args, "cornerRadius") : 0);
                // Uses the fitted box, so a box shrunk to fit the material also lowers the allowed
                // radius; for a 40 by 20 box the cap is 10, so a radius of 15 becomes 10 and adds
                // a note.
                double maxRadius = Math.min(box.width(), box.height()) / 2;
                if (radius > maxRadius) {
                    radius = maxRadius;
                    notes.add("corner radius reduced to fit");
                }
                yield new AssistantCommand.Rectangle(box, radius, intent(args));
            }
            case "create_ellipse" -> {
                // Negative radii are mirrored to positive, and each radius is at least half of
                // minFeature, so the ellipse is never narrower than minFeature.
                double rx = Math.max(limits.minFeature() / 2, Math.abs(number(args, "rx", tool)));
                double ry = Math.max(limits.minFeature() / 2, Math.abs(number(args, "ry", tool)));
                double cx = number(args, "cx", tool);
                double cy = number(args, "cy", tool);
                Rect2 box = fit(new Rect2(cx - rx, cy - ry, cx + rx, cy + ry),
                        "ellipse", notes);
                // Center and radii come back out of the fitted box, so when fit moves or shrinks
                // the box the ellipse follows it.
                yield new AssistantCommand.Ellipse(box.center(), box.width() / 2,
                        box.height() / 2, intent(args));
            }
            case "create_polygon" -> {
                double r = Math.max(limits.minFeature() / 2,
                        Math.abs(number(args, "radius", tool)));
                double cx = number(args, "cx", tool);
                double cy = number(args, "cy", tool);
                // The smaller side of the fitted box is used as the radius, so the polygon still
                // fits when the material is narrower in one direction.
                Rect2 box = fit(new Rect2(cx - r, cy - r, cx + r, cy + r), "polygon", notes);
                Double sd = optionalNumber(args, "sides");
                // Defaults to a hexagon when sides is absent, and the number is rounded before it
                // is truncated to an int.
                int sides = (int) CFormat.rounded(sd != null ? sd : 6);
                if (sides < 3 || sides > 64) {
                    // Clamps into 3..64, so 2 becomes 3 and 100 becomes 64, each with a note.
                    sides = Math.min(64, Math.max(3, sides));
                    notes.add("sides limited to " + sides);
                }
                Double inner = optionalNumber(args, "starInnerRatio");
                // A star ratio only makes sense strictly between 0 and 1; anything else is dropped
                // without a note, and the polygon stays plain.
                if (inner != null && (inner <= 0 || inner >= 1)) {
                    inner = null;
                }
                Double rot = optionalNumber(args, "rotationDeg");
                yield new AssistantCommand.Polygon(
                        box.center(), Math.min(box.width(), box.height()) / 2, sides,
                        rot != null ? rot : 0, inner, intent(args));
            }
            case "create_line" -> {
                List<Vec2> pts = points(args, "points", tool);
                // Counted after points has dropped malformed entries, so two points where one is
                // invalid still fail here.
                if (pts.size() < 2) {
                    throw AssistantDecodeError.invalid("create_line needs at least two points.");
                }
                pts = clampPoints(pts, "line", notes);
                Boolean closed = bool(args, "closed");
                yield new AssistantCommand.Line(pts,
                        closed != null && closed && pts.size() >= 3, intent(args));
            }
            case "create_svg_path" -> {
                Object d = args.get("d");
                if (!(d instanceof String) || ServicesText.trimSpaces(
                        (String) d).isEmpty()) {
                    throw AssistantDecodeError.missing("d", tool);
                }
                // The limit is on UTF-8 bytes, not on characters, so non-ASCII path data reaches
                // it sooner.
                if (((String) d).getBytes(StandardCharsets.UTF_8).length
                        > limits.maxSVGBytes()) {
                    throw AssistantDecodeError.invalid("The SVG path is too long (over "
                            + (limits.maxSVGBytes() / 1000) + " kB).");
                }
                Rect2 box = box(args, tool, notes);
                Boolean flip = bool(args, "flipY");
                yield new AssistantCommand.SVGPath((String) d, box,
                        flip == null || flip, intent(args));
            }
            case "create_text" -> {
                Object t = args.get("text");
                if (!(t instanceof String) || ServicesText.trimWhitespace(
                        (String) t).isEmpty()) {
                    throw AssistantDecodeError.missing("text", tool);
                }
                String text = (String) t;
                // Length is measured in code points, so a character outside the BMP counts once,
                // not as two chars.
                if (text.codePointCount(0, text.length()) > limits.maxTextLength()) {
                    text = AssistantCommand.prefix(text, limits.maxTextLength());
                    notes.add("text shortened to " + limits.maxTextLength()
                            + " characters");
                }
                double cap = number(args, "capHeight", tool);
                if (cap < limits.minCapHeight()) {
                    cap = limits.minCapHeight();
                    notes.add("text raised to the " + AssistantCommand.mm(cap)
                            + " mm minimum height");
                }
                double maxCap = limits.material().height() - 2 * limits.margin();
                // The upper clamp is skipped when the material minus both margins is smaller than
                // the minimum cap height, so the minimum wins over fitting.
                if (cap > maxCap && maxCap >= limits.minCapHeight()) {
                    cap = maxCap;
                    notes.add("text reduced to fit the material");
                }
                double x = number(args, "x", tool);
                double y = number(args, "y", tool);
                // A single point has zero-size bounds, so fit treats it as a minFeature square and
                // the anchor is moved to that square's corner when it lies outside the material.
                Vec2 anchor = clampPoints(List.of(new Vec2(x, y)), "text", notes).get(0);
                Object al = args.get("align");
                String align = al instanceof String ? ((String) al).toLowerCase(Locale.ROOT)
                        : "left";
                // Any alignment other than left, center or right, after lowercasing, falls back to
                // left without a note.
                if (!java.util.List.of("left", "center", "right").contains(align)) {
                    align = "left";
                }
                Object font = args.get("font");
                Boolean bold = bool(args, "bold");
                Boolean italic = bool(args, "italic");
                yield new AssistantCommand.Text(text, anchor, cap,
                        font instanceof String ? (String) font : null,
                        bold != null && bold, italic != null && italic,
                        align, intent(args));
            }
            case "create_pattern" -> {
                // type takes precedence over patternType, and grid is used when neither is a
                // string.
                String raw = (string(args, "type") != null ? string(args, "type")
                        : string(args, "patternType") != null ? string(args, "patternType")
                        : "grid").toLowerCase(Locale.ROOT);
                AssistantCommand.PatternType type = null;
                for (AssistantCommand.PatternType p
                        : AssistantCommand.PatternType.values()) {
                    if (p.rawValue().equals(raw)) {
                        type = p;
                    }
                }
                if (type == null) {
                    throw AssistantDecodeError.invalid(
                            "Unknown pattern type “" + raw + "”.");
                }
                Rect2 box = box(args, tool, notes);
                Double sp = optionalNumber(args, "spacing");
                // A negative spacing is mirrored, and a missing one defaults to 10.
                double spacing = Math.abs(sp != null ? sp : 10);
                // Spacing must be at least twice minFeature and never below 2; with minFeature 0.5
                // the floor is 2, and with minFeature 1.5 it is 3.
                double minSpacing = Math.max(limits.minFeature() * 2, 2);
                if (spacing < minSpacing) {
                    spacing = minSpacing;
                    notes.add("pattern spacing raised to "
                            + AssistantCommand.mm(spacing) + " mm");
                }
                yield new AssistantCommand.Pattern(type, box, spacing, intent(args));
            }
            case "generate_artwork", "generate_sketch" -> {
                String prompt = string(args, "prompt");
                if (prompt == null || ServicesText.trimSpaces(prompt).isEmpty()) {
                    throw AssistantDecodeError.missing("prompt", tool);
                }
                Rect2 box = box(args, tool, notes);
                // The prompt is cut to 1000 units by AssistantCommand.prefix, and these tools
                // default to the vcarve intent instead of none.
                yield new AssistantCommand.Artwork(
                        AssistantCommand.prefix(prompt, 1000), box,
                        intent(args, AssistantIntent.vcarve));
            }
            case "modify_selection" -> {
                // A missing action becomes the empty string, which matches no SelectionAction
                // unless one has an empty raw value, so the call is rejected.
                String raw = (string(args, "action") != null ? string(args, "action") : "")
                        .toLowerCase(Locale.ROOT);
                AssistantCommand.SelectionAction action = null;
                for (AssistantCommand.SelectionAction a
                        : AssistantCommand.SelectionAction.values()) {
                    if (a.rawValue().equals(raw)) {
                        action = a;
                    }
                }
                if (action == null) {
                    throw AssistantDecodeError.invalid(
                            "Unknown selection action “" + raw + "”.");
                }
                // The prompt is optional here and passed through as is, possibly null.
                yield new AssistantCommand.ModifySelection(action, string(args, "prompt"));
            }
            case "transform_group" -> {
                // ref takes precedence over group, and last is used when neither is a string; the
                // result is trimmed of spaces.
                String ref = ServicesText.trimSpaces(string(args, "ref") != null ? string(args, "ref")
                        : string(args, "group") != null ? string(args, "group") : "last");
                Double sc = optionalNumber(args, "scale");
                double scale = sc != null ? sc : 1;
                // A non-positive scale is reset to 1 with a note, while an out-of-range positive
                // scale is clamped silently, so 250 becomes 100 and 0.001 becomes 0.01.
                if (scale <= 0) {
                    scale = 1;
                    notes.add("scale must be positive; left unchanged");
                }
                scale = Math.min(100, Math.max(0.01, scale));
                Double dx = optionalNumber(args, "dx");
                Double dy = optionalNumber(args, "dy");
                Double rot = optionalNumber(args, "rotationDeg");
                yield new AssistantCommand.TransformGroup(ref,
                        dx != null ? dx : 0, dy != null ? dy : 0, scale,
                        rot != null ? rot : 0);
            }
            case "delete_group" -> {
                String ref = ServicesText.trimSpaces(string(args, "ref") != null ? string(args, "ref")
                        : string(args, "group") != null ? string(args, "group") : "last");
                yield new AssistantCommand.DeleteGroup(ref);
            }
            case "suggest_toolpath" -> {
                List<String> refs = new ArrayList<>();
                Object pr = args.get("pathRefs");
                // Only a list made entirely of strings is taken; a mixed list is ignored as a
                // whole, and decoding then falls through to the last default.
                if (pr instanceof List && ((List<?>) pr).stream()
                        .allMatch(element -> element instanceof String)) {
                    for (Object element : (List<?>) pr) {
                        refs.add((String) element);
                    }
                } else if (pr instanceof String) {
                    refs.add((String) pr);
                }
                if (refs.isEmpty()) {
                    refs.add("last");
                }
                Double depth = optionalNumber(args, "depth");
                // Non-positive depth and tile size are treated as not given, leaving the choice to
                // the consumer of SuggestToolpath.
                if (depth != null && depth <= 0) {
                    depth = null;
                }
                Double tile = optionalNumber(args, "tileSize");
                if (tile != null && tile <= 0) {
                    tile = null;
                }
                yield new AssistantCommand.SuggestToolpath(refs,
                        intent(args, AssistantIntent.vcarve), depth,
                        string(args, "toolType"), string(args, "pattern"), tile);
            }
            default -> throw AssistantDecodeError.unknownTool(tool);
        };
        return new Decoded(command, call, notes);
    }

    // Argument parsing

    private static String string(Map<String, Object> args, String key) {
        // No coercion: a number or boolean under this key reads as absent.
        Object o = args.get(key);
        return o instanceof String ? (String) o : null;
    }

    private static final ObjectMapper JSON = new ObjectMapper();

    static Map<String, Object> arguments(ToolCall call) {
        // Blank or whitespace-only arguments are treated as an empty object, so tools whose
        // arguments are all optional still decode.
        String text = ServicesText.trimWhitespace(call.argumentsJSON());
        if (text.isEmpty()) {
            return new LinkedHashMap<>();
        }
        try {
            Object parsed = JSON.readValue(text, new TypeReference<Object>() { });
            // Valid JSON that is not an object, such as an array or a bare number, is rejected the
            // same way as malformed JSON.
            if (!(parsed instanceof Map<?, ?> map)) {
                throw AssistantDecodeError.badArguments(call.name());
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> typed = (Map<String, Object>) map;
            return typed;
        } catch (IOException error) {
            throw AssistantDecodeError.badArguments(call.name());
        }
    }

    /**
     * Lenient reader: JSON numbers, booleans as 1 or 0, and numeric strings are accepted, and
     * anything unparsable or non-finite gives null. For example "1e3" gives 1000.0, " 2.5 " gives
     * 2.5 after strip, and "0x10" gives null.
     */
    Double optionalNumber(Map<String, Object> args, String key) {
        Object value = args.get(key);
        Double v;
        if (value instanceof Number) {
            v = ((Number) value).doubleValue();
        } else if (value instanceof Boolean) {
            v = ((Boolean) value) ? 1.0 : 0.0;
        } else if (value instanceof String) {
            // Only plain decimal/scientific forms are accepted:
            // no hex floats, no blank strings.
            v = parseDouble(((String) value).strip());
        } else {
            v = null;
        }
        return (v == null || !Double.isFinite(v)) ? null : v;
    }

    private static Double parseDouble(String s) {
        // The pattern is checked before Double.valueOf, because valueOf alone would also accept
        // hex floats and a trailing type suffix such as d or f.
        if (s.isEmpty() || !s.matches(
                "[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?|[+-]?(nan|inf|infinity)")) {
            return null;
        }
        try {
            return Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Same coercions as optionalNumber, but a missing or unusable value throws a missing-argument
     * error naming both key and tool.
     */
    double number(Map<String, Object> args, String key, String tool) {
        Double v = optionalNumber(args, key);
        if (v == null) {
            throw AssistantDecodeError.missing(key, tool);
        }
        return v;
    }

    /**
     * Returns null only when the value is neither a Boolean nor a String; any string other than
     * true, yes or 1, in any case, is false.
     */
    Boolean bool(Map<String, Object> args, String key) {
        Object value = args.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return java.util.List.of("true", "yes", "1")
                    .contains(((String) value).toLowerCase(Locale.ROOT));
        }
        return null;
    }

    /**
     * Tries the lowercased value first and then the same value with hyphens turned into
     * underscores; an unknown or non-string intent silently gives the fallback.
     */
    AssistantIntent intent(Map<String, Object> args, AssistantIntent fallback) {
        Object value = args.get("intent");
        if (!(value instanceof String)) {
            return fallback;
        }
        String s = ((String) value).toLowerCase(Locale.ROOT);
        AssistantIntent i = AssistantIntent.fromRawValue(s);
        if (i == null) {
            i = AssistantIntent.fromRawValue(s.replace("-", "_"));
        }
        return i == null ? fallback : i;
    }

    AssistantIntent intent(Map<String, Object> args) {
        return intent(args, AssistantIntent.none);
    }

    List<Vec2> points(Map<String, Object> args, String key, String tool) {
        Object raw = args.get(key);
        if (!(raw instanceof List<?> items)) {
            throw AssistantDecodeError.missing(key, tool);
        }
        List<Vec2> out = new ArrayList<>();
        // maxPoints caps the raw items before filtering, so malformed entries still use up slots.
        for (Object item : items.subList(0, Math.min(items.size(), limits.maxPoints()))) {
            // Accepts both [x, y] pairs, ignoring extra elements, and {x, y} objects; entries that
            // fail are dropped silently.
            if (item instanceof List<?> pair && pair.size() >= 2) {
                Double x = finite(pair.get(0));
                Double y = finite(pair.get(1));
                if (x != null && y != null) {
                    out.add(new Vec2(x, y));
                }
            } else if (item instanceof Map<?, ?> obj) {
                Double x = finite(obj.get("x"));
                Double y = finite(obj.get("y"));
                if (x != null && y != null) {
                    out.add(new Vec2(x, y));
                }
            }
        }
        return out;
    }

    /**
     * Unlike optionalNumber, strings are not accepted here, so a coordinate given as "3" drops its
     * point.
     */
    private static Double finite(Object value) {
        if (value instanceof Number) {
            double v = ((Number) value).doubleValue();
            return Double.isFinite(v) ? v : null;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1.0 : 0.0;
        }
        return null;
    }

    Rect2 box(Map<String, Object> args, String tool, List<String> notes) {
        double x = number(args, "x", tool);
        double y = number(args, "y", tool);
        double w = Math.abs(number(args, "width", tool));
        double h = Math.abs(number(args, "height", tool));
        // The label for notes comes from the tool name, so create_svg_path reports as svg path and
        // generate_artwork as generate artwork.
        return fit(new Rect2(x, y, x + w, y + h),
                tool.replace("create_", "").replace("_", " "), notes);
    }

    Rect2 fit(Rect2 r, String what, List<String> notes) {
        Rect2 m = limits.material();
        // Size is raised to minFeature first and then capped at the material size; growth keeps
        // the min corner fixed rather than the center.
        double w = Math.max(limits.minFeature(), r.maxX() - r.minX());
        double h = Math.max(limits.minFeature(), r.maxY() - r.minY());
        boolean shrunk = false;
        double mw = m.maxX() - m.minX();
        double mh = m.maxY() - m.minY();
        if (w > mw) {
            w = mw;
            shrunk = true;
        }
        if (h > mh) {
            h = mh;
            shrunk = true;
        }
        double x = r.minX();
        double y = r.minY();
        boolean moved = false;
        // Low edges are clamped before high edges, and w already fits, so the final box always
        // lies inside the material; with material 0 to 100, x 90 and width 30 gives x 70.
        if (x < m.minX()) {
            x = m.minX();
            moved = true;
        }
        if (y < m.minY()) {
            y = m.minY();
            moved = true;
        }
        if (x + w > m.maxX()) {
            x = m.maxX() - w;
            moved = true;
        }
        if (y + h > m.maxY()) {
            y = m.maxY() - h;
            moved = true;
        }
        // Only one note is written, and shrinking hides moving, since a shrunk box has usually
        // also been moved.
        if (shrunk) {
            notes.add(what + " shrunk to fit the material");
        } else if (moved) {
            notes.add(what + " moved inside the material");
        }
        return new Rect2(x, y, x + w, y + h);
    }

    List<Vec2> clampPoints(List<Vec2> pts, String what, List<String> notes) {
        Rect2 b = Geometry.bounds(pts);
        Rect2 fitted = fit(b, what, notes);
        // Relies on Rect2 equality; an untouched point set is returned as the same list.
        if (fitted.equals(b)) {
            return pts;
        }
        // A near-zero extent on an axis, such as a vertical line, uses ratio 1, so it never
        // divides by zero.
        double sx = b.width() > 1e-9 ? fitted.width() / b.width() : 1;
        double sy = b.height() > 1e-9 ? fitted.height() / b.height() : 1;
        // One uniform scale keeps the shape's proportions: bounds 200 by 50 on a 100 by 100
        // material fit to 100 by 50, giving sx 0.5 and sy 1, so s is 0.5 and the result is 100 by
        // 25.
        double s = Math.min(sx, sy);
        List<Vec2> out = new ArrayList<>(pts.size());
        for (Vec2 p : pts) {
            // Points are moved relative to the min corner of the bounds and anchored at the fitted
            // box's min corner, so a scaled shape is packed against that corner.
            out.add(new Vec2(
                    fitted.minX() + (p.x() - b.minX()) * s,
                    fitted.minY() + (p.y() - b.minY()) * s));
        }
        return out;
    }
}
