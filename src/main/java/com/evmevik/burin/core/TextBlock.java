package com.evmevik.burin.core;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** Editable text: the raw string plus the parameters used to turn it into shapes. The string may
 * contain {@link TextFields} placeholders ("Cut on {date}"); renderedText holds the result with
 * the field values substituted, and is what the block displays when present.
 *
 * Curve mode lays the glyphs along a path: curveID names the shape and curvePoints keeps a copy
 * of its points. */
public final class TextBlock {

    @JsonProperty("id")
    public UUID id;
    @JsonProperty("text")
    public String text;
    @JsonProperty("family")
    public String family;
    @JsonProperty("bold")
    public boolean bold;
    @JsonProperty("italic")
    public boolean italic;
    @JsonProperty("capHeight")
    public double capHeight;
    @JsonProperty("alignment")
    public String alignment;
    @JsonProperty("origin")
    public Vec2 origin;
    @JsonProperty("curveID")
    public UUID curveID;           // null = straight block
    @JsonProperty("curvePoints")
    public List<Vec2> curvePoints;
    @JsonProperty("curveClosed")
    public boolean curveClosed;
    @JsonProperty("curvePosition")
    public String curvePosition;
    @JsonProperty("reverse")
    public boolean reverse;
    @JsonProperty("letterSpacing")
    public double letterSpacing;
    @JsonProperty("renderedText")
    public String renderedText;    // text with field values substituted; null falls back to text

    /** What the block shows: the rendered text once fields were applied, otherwise the raw text. */
    public String displayText() { return renderedText != null ? renderedText : text; }

    /**
     * Used by JSON deserialization, which fills the fields directly.
     */
    private TextBlock() {}

    public TextBlock(UUID id, String text, String family, boolean bold, boolean italic,
            double capHeight, String alignment, Vec2 origin,
            UUID curveID, List<Vec2> curvePoints, boolean curveClosed, String curvePosition,
            boolean reverse, double letterSpacing) {
        this.id = id; this.text = text; this.family = family; this.bold = bold;
        this.italic = italic; this.capHeight = capHeight; this.alignment = alignment;
        this.origin = origin;
        this.curveID = curveID;
        // The list is copied so later edits to the caller's list do not change this block; the
        // Vec2 elements are shared.
        this.curvePoints = curvePoints == null ? null : new ArrayList<>(curvePoints);
        this.curveClosed = curveClosed;
        this.curvePosition = curvePosition;
        this.reverse = reverse;
        this.letterSpacing = letterSpacing;
    }

    /** Straight-block constructor. */
    public TextBlock(UUID id, String text, String family, boolean bold, boolean italic,
            double capHeight, String alignment, Vec2 origin) {
        this(id, text, family, bold, italic, capHeight, alignment, origin,
             null, null, false, null, false, 0);
    }

    public TextBlock copy() {
        TextBlock b = new TextBlock(id, text, family, bold, italic, capHeight, alignment, origin,
                                    curveID, curvePoints, curveClosed, curvePosition, reverse,
                                    letterSpacing);
        // renderedText is not a constructor parameter, so it is carried over here to keep the copy
        // equal to the original.
        b.renderedText = renderedText;
        return b;
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof TextBlock t)) return false;
        return Objects.equals(id, t.id) && Objects.equals(text, t.text)
            && Objects.equals(family, t.family) && bold == t.bold && italic == t.italic
            && capHeight == t.capHeight && Objects.equals(alignment, t.alignment)
            && Objects.equals(origin, t.origin) && Objects.equals(curveID, t.curveID)
            && Objects.equals(curvePoints, t.curvePoints) && curveClosed == t.curveClosed
            && Objects.equals(curvePosition, t.curvePosition) && reverse == t.reverse
            && letterSpacing == t.letterSpacing
            && Objects.equals(renderedText, t.renderedText);
    }

    @Override public int hashCode() {
        // Adding 0 turns -0.0 into 0.0, so the hash agrees with the == comparisons in equals.
        return Objects.hash(id, text, family, bold, italic, capHeight + 0, alignment, origin,
                            curveID, curvePoints, curveClosed, curvePosition, reverse,
                            letterSpacing + 0, renderedText);
    }
}
