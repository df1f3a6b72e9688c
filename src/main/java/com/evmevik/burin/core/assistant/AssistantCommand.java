package com.evmevik.burin.core.assistant;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Vec2;

import java.util.List;

/** One decoded tool call as a typed command ready to apply. */
public sealed interface AssistantCommand
permits AssistantCommand.Rectangle, AssistantCommand.Ellipse, AssistantCommand.Polygon,
        AssistantCommand.Line, AssistantCommand.SVGPath, AssistantCommand.Text,
        AssistantCommand.Pattern, AssistantCommand.Artwork, AssistantCommand.Relief, AssistantCommand.ModifySelection,
        AssistantCommand.TransformGroup, AssistantCommand.DeleteGroup, AssistantCommand.SuggestToolpath {

    /** box is in mm. cornerRadius defaults to 0 for sharp corners. */
    record Rectangle(Rect2 box, double cornerRadius, AssistantIntent intent) implements AssistantCommand {
        public Rectangle(Rect2 box, AssistantIntent intent) { this(box, 0, intent); }
    }

    /** A circle is an ellipse with rx == ry. mm. */
    record Ellipse(Vec2 center, double rx, double ry, AssistantIntent intent) implements AssistantCommand {}

    /** mm. A regular polygon, or a star when starInnerRatio is present; rotationDeg defaults to 0. */
    record Polygon(Vec2 center, double radius, int sides, double rotationDeg, Double starInnerRatio,
            AssistantIntent intent) implements AssistantCommand {
        public Polygon(Vec2 center, double radius, int sides, AssistantIntent intent) {
            this(center, radius, sides, 0, null, intent);
        }
    }

    /** mm. A connected polyline; closed makes it a shape rather than an open line. */
    record Line(List<Vec2> points, boolean closed, AssistantIntent intent) implements AssistantCommand {
        /**
         * Copies the list so later changes by the caller cannot alter the command; a null list or
         * null point throws.
         */
        public Line { points = List.copyOf(points); }
    }

    /** mm. Path data fit into box; flipY defaults to true. */
    record SVGPath(String d, Rect2 box, boolean flipY,
            AssistantIntent intent) implements AssistantCommand {
        public SVGPath(String d, Rect2 box, AssistantIntent intent) { this(d, box, true, intent); }
    }

    /** mm anchor and capHeight; font defaults to none and align to "left". */
    record Text(String text, Vec2 anchor, double capHeight, String font, boolean bold, boolean italic,
            String align, AssistantIntent intent) implements AssistantCommand {
        public Text(String text, Vec2 anchor, double capHeight, AssistantIntent intent) {
            this(text, anchor, capHeight, null, false, false, "left", intent);
        }
    }

    enum PatternType {
        grid, hexagon, diamond, wave;
        public String rawValue() { return name(); }
    }

    /** grid/hexagon/diamond/wave pattern inside box (mm); spacing is in mm. */
    record Pattern(PatternType type, Rect2 box, double spacing, AssistantIntent intent) implements AssistantCommand {}

    /** Artwork generation request from a prompt, placed in box. */
    record Artwork(String prompt, Rect2 box,
            AssistantIntent intent) implements AssistantCommand {}

    /** A 3D relief depth map generated from a prompt; width and height (mm) are optional size hints,
     *  reference names one attached picture to work from. */
    record Relief(String prompt, Double width, Double height, String reference) implements AssistantCommand {}

    enum SelectionAction {
        fill, clear, pattern, outline;
        public String rawValue() { return name(); }
    }

    /** Applies action to the current selection, with an optional prompt. */
    record ModifySelection(SelectionAction action, String prompt) implements AssistantCommand {
        public ModifySelection(SelectionAction action) { this(action, null); }
    }

    /** Moves, scales and rotates the group named by ref; the short form changes nothing. */
    record TransformGroup(String ref, double dx, double dy, double scale,
            double rotationDeg) implements AssistantCommand {
        /**
         * Identity transform: no offset, scale 1 and no rotation.
         */
        public TransformGroup(String ref) { this(ref, 0, 0, 1, 0); }
    }
    record DeleteGroup(String ref) implements AssistantCommand {}

    /** Suggests a toolpath for the referenced groups. */
    record SuggestToolpath(List<String> refs, AssistantIntent intent, Double depth,
            String toolType, String pattern, Double tileSize) implements AssistantCommand {
        /**
         * Same defensive copy as Line; a null refs list or null entry throws.
         */
        public SuggestToolpath { refs = List.copyOf(refs); }
        public SuggestToolpath(List<String> refs, AssistantIntent intent) {
            this(refs, intent, null, null, null, null);
        }
    }

    /** The tool this command answers. */
    default String toolName() {
        if (this instanceof Rectangle r) return "create_rectangle";
        if (this instanceof Ellipse e) return "create_ellipse";
        if (this instanceof Polygon p) return "create_polygon";
        if (this instanceof Line l) return "create_line";
        if (this instanceof SVGPath s) return "create_svg_path";
        if (this instanceof Text t) return "create_text";
        if (this instanceof Pattern p) return "create_pattern";
        if (this instanceof Artwork a) return "generate_artwork";
        if (this instanceof Relief r) return "generate_relief";
        if (this instanceof ModifySelection m) return "modify_selection";
        if (this instanceof TransformGroup t) return "transform_group";
        if (this instanceof DeleteGroup d) return "delete_group";
        // Reached only by SuggestToolpath, because the interface is sealed and every other
        // permitted record is matched above; a new permitted type must be added here or it would
        // be named suggest_toolpath.
        return "suggest_toolpath";
    }

    /** The intent a geometry or suggest command carries; null for modify/transform/delete. */
    default AssistantIntent intent() {
        if (this instanceof Rectangle r) return r.intent();
        if (this instanceof Ellipse e) return e.intent();
        if (this instanceof Polygon p) return p.intent();
        if (this instanceof Line l) return l.intent();
        if (this instanceof SVGPath s) return s.intent();
        if (this instanceof Text t) return t.intent();
        if (this instanceof Pattern p) return p.intent();
        if (this instanceof Artwork a) return a.intent();
        if (this instanceof SuggestToolpath s) return s.intent();
        // ModifySelection, TransformGroup, DeleteGroup and Relief carry no intent field, so callers must
        // handle null.
        return null;
    }

    /** True when this command creates vector shapes (including text). */
    default boolean createsVectors() {
        // Negative test, so any newly permitted record counts as creating vectors unless it is
        // listed here.
        return !(this instanceof ModifySelection)
                && !(this instanceof TransformGroup)
                && !(this instanceof DeleteGroup)
                && !(this instanceof SuggestToolpath)
                && !(this instanceof Relief);
    }

    /** Short human summary shown as a preview row. */
    default String summary() {
        if (this instanceof Rectangle r) return "rectangle " + mm(r.box().width()) + " × " + mm(r.box().height());
        if (this instanceof Ellipse e) {
            // Treats radii within 1e-6 mm as equal so a circle with rounding noise still reads
            // "circle"; the diameter is 2 × rx, e.g. rx 12.5 gives "circle ⌀25".
            return Math.abs(e.rx() - e.ry()) < 1e-6 ? "circle ⌀" + mm(e.rx() * 2)
                    : "ellipse " + mm(e.rx() * 2) + " × " + mm(e.ry() * 2);
        }
        if (this instanceof Polygon p)
            return p.starInnerRatio() == null ? p.sides() + "-sided polygon" : p.sides() + "-point star";
        if (this instanceof Line l) return (l.closed() ? "shape with " : "line with ") + l.points().size() + " points";
        if (this instanceof SVGPath s) return "path " + mm(s.box().width()) + " × " + mm(s.box().height());
        if (this instanceof Text t) return "text “" + prefix(t.text(), 30) + "”";
        if (this instanceof Pattern p) return p.type().rawValue() + " pattern";
        if (this instanceof Artwork a) return "artwork: " + prefix(a.prompt(), 40);
        if (this instanceof Relief r) return "relief: " + prefix(r.prompt(), 40);
        if (this instanceof ModifySelection m) return m.action().rawValue() + " selection";
        if (this instanceof TransformGroup t) return "adjust " + t.ref();
        if (this instanceof DeleteGroup d) return "delete " + d.ref();
        // The cast holds because all twelve other permitted types return above; a null intent here
        // would throw a NullPointerException.
        return "toolpath suggestion (" + ((SuggestToolpath) this).intent().label() + ")";
    }

    /**
     * Rounds to one decimal place: 12.345 mm becomes 123.45, rounded to 123, then 12.3.
     */
    static String mm(double mm) { return CFormat.g(CFormat.rounded(mm * 10) / 10.0); }
    static String prefix(String s, int n) {
        // Counts code points, not chars, so a surrogate pair is never split and emoji count as one
        // character each.
        int len = s.codePointCount(0, s.length());
        // offsetByCodePoints gives the char index just past the nth code point; s must not be
        // null.
        return len <= n ? s : s.substring(0, s.offsetByCodePoints(0, n));
    }
}
