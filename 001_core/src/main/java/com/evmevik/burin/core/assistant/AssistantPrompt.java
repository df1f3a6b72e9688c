/*
 * Builds two kinds of text from live job values: the system prompt for the design assistant and
 * the prompt sent to an image model for artwork. system() joins a header with the bits, fonts and
 * material facts, then an intent section and a philosophy section chosen by the creative-license
 * flag, then design, CNC and template sections, and finally the execution rules. Each computed
 * section writes its text with «name» placeholders, and fill() replaces them with numbers derived
 * from the material size, minimum cap height, minimum feature size and margin. All lengths are
 * held in millimetres and are shown in inches only in text meant for the user. The class keeps no
 * state, so its methods can be called in any order.
 */
package com.evmevik.burin.core.assistant;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.Units;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The builder of the assistant's system prompt and of the artwork prompt.
 *
 * The prompt is generated from the live values: the material's actual
 * dimensions, the actual bit inventory, the available fonts, and a set of size
 * budgets derived from them.
 */
public final class AssistantPrompt {

    /**
     * Only static helpers and constants live here, so the constructor is private and the class is
     * never instantiated.
     */
    private AssistantPrompt() {}

    /** A width and height in millimetres. */
    public record Size(double width, double height) {}

    /** mm rounded to a tenth - this is a prompt, not a coordinate dump. */
    static String mm(double v) {
        // The value is multiplied by ten, passed through CFormat.rounded and divided by ten again,
        // so a tenth of a millimetre is the finest step kept; for example, 12.34 becomes 123.4
        // before rounding. CFormat.g then renders the result.
        return CFormat.g(CFormat.rounded(v * 10.0) / 10.0);
    }

    /** The full system prompt for the design session. */
    public static String system(AssistantContext c) {
        // Each section after the header starts with two newlines, so plain concatenation leaves a
        // blank line between sections. Both the intent and philosophy choices read
        // creativeLicense(), so one flag switches both of them, and executionRules takes the same
        // flag.
        return header(c)
                + (c.creativeLicense() ? creativeIntentSection : strictIntentSection)
                + (c.creativeLicense() ? creativePhilosophySection : strictPhilosophySection)
                + designSection(c)
                + cncSection(c)
                + templatesSection(c)
                + executionRules(c.creativeLicense());
    }

    /** What the material physically is, as the model should word it to the user. */
    static String unitsNote(JobSetup j) {
        // Any units value other than inches gets the millimetre sentence, so this note carries no
        // numbers for metric users.
        if (j.units != Units.inches) return "the user works in millimetres";
        // JobSetup stores width, height and thickness in millimetres; they are converted here only
        // for the wording given to the user.
        return "the user works in inches: " + inches(j.width) + " \u00d7 " + inches(j.height)
                + " in, " + inches(j.thickness) + " in thick";
    }

    /** mm converted to inches with two decimals. */
    static String inches(double mm) {
        // 25.4 mm is one inch, so 100 mm gives 3.937…, which is then shown with two decimals.
        return CFormat.fixed(mm / 25.4, 2);
    }

    /** "width \u00d7 height" in the user's own units. */
    public static String size(double w, double h, Units units) {
        // Arguments are always millimetres; only the text changes with units. sizeNote relies on
        // this for both the artwork and material sizes.
        return units == Units.inches
                ? inches(w) + " \u00d7 " + inches(h) + " in"
                : mm(w) + " \u00d7 " + mm(h) + " mm";
    }

    static String header(AssistantContext c) {
        JobSetup j = c.job();
        String w = mm(j.width), h = mm(j.height);

        var lines = new ArrayList<String>();
        // At most the first 12 bits are listed to keep the prompt short. subList with min(12,
        // size) also works for shorter lists, and an empty list yields no lines.
        for (var t : c.bits().subList(0, Math.min(12, c.bits().size()))) {
            // The label is lower-cased with Locale.ROOT so the result does not depend on the
            // default locale.
            String b = t.name + ": " + t.type.label().toLowerCase(Locale.ROOT) + " \u2300" + mm(t.diameter) + " mm";
            // An angle is added only for bit types that report one, such as a V-bit, so end mills
            // show just their diameter.
            if (t.type.hasAngle()) b += ", " + mm(t.angle) + "\u00b0";
            lines.add(b);
        }
        // Bits are joined with "\n- " because the template already writes "- " before «bits». The
        // first bit gets its dash from the template and each later bit gets its own.
        String bits = String.join("\n- ", lines);
        // An empty bit list joins to an empty string, which is replaced by a default set so the
        // model still has bits to plan with.
        if (bits.isEmpty()) bits = "no bits listed; assume a 60\u00b0 V-bit, a 3 mm end mill and a 6 mm end mill";

        // With no fonts known, a fixed list is offered instead; otherwise the first 12 are used,
        // as with the bits.
        String fonts = c.fonts().isEmpty()
                ? "Helvetica, Georgia, Futura, Times New Roman"
                : String.join(", ", c.fonts().subList(0, Math.min(12, c.fonts().size())));

        String speak = (j.units == Units.inches)
                ? "When you speak to the user, give sizes in inches, the units of their material (millimetres in brackets if it helps); never describe the design to them in millimetres alone."
                : "Speak to the user in millimetres, the units of their material.";

        // The centre (cx, cy) is half the width and height, matching the origin at the bottom-left
        // corner with +Y up that the template states. «min» comes from the context's minimum
        // feature size, not from the bit list.
        return fill("""
                You are a WORLD-CLASS GRAPHIC DESIGNER specializing in premium CNC-routed and laser-made signs, plaques, gifts and woodwork. Your work belongs in luxury gift shops, corporate awards catalogs, and high-end custom product studios.

                === TECHNICAL SPECIFICATIONS ===
                Material: \u00abw\u00bb mm wide \u00d7 \u00abh\u00bb mm tall \u00d7 \u00abt\u00bb mm thick (\u00abunits\u00bb).
                Units: ALL tool arguments are in millimetres (1 in = 25.4 mm). \u00abspeak\u00bb
                Coordinates: origin (0, 0) is the material's BOTTOM-LEFT corner; +X is right, +Y is UP. The top edge is y = \u00abh\u00bb. Centre point: (\u00abcx\u00bb, \u00abcy\u00bb).
                Everything is cut by a router bit, so the design is vectors: closed outlines, lines and text outlines. There is no raster engraving.

                Available bits:
                - \u00abbits\u00bb
                Smallest feature a bit can cut: \u00abmin\u00bb mm. No gap, stroke or detail may be narrower than this.

                Fonts available: \u00abfonts\u00bb.

                Machining intents (the "intent" argument of every drawing tool):
                - "cut_through": profile cut through the material \u2014 outlines, silhouettes, the outer shape of a sign or coaster
                - "vcarve": V-bit carving \u2014 text, filled artwork, decorative detail (letters and shapes should be closed outlines)
                - "pocket": clear the inside flat to a depth \u2014 recessed areas, inlays, trays
                - "on_line": a shallow groove along the line \u2014 delicate detail, decorative lines, borders
                - "texture": a carved decorative texture filling a closed shape \u2014 a basket weave, wood grain, wave, hammered, rattan or twill background panel. Draw the panel (e.g. a rectangle inside the border) with intent texture, then call suggest_toolpath with intent texture, the pattern and a tileSize. The texture covers everything inside that shape, so keep lettering outside it unless the user wants the lettering textured too.
                - "none": construction only""",
                "w", w, "h", h, "t", mm(j.thickness),
                "units", unitsNote(j), "speak", speak, "cx", mm(j.width / 2), "cy", mm(j.height / 2),
                "bits", bits, "min", mm(c.minFeature()), "fonts", fonts);
    }

    /**
     * Used by system() when creative license is off. The two leading blank lines separate it from
     * the header.
     */
    static final String strictIntentSection = """


            === USER INTENT — STRICT CONSTRAINTS (HIGHEST PRIORITY) ===
            Create ONLY what the user explicitly asked for. Do NOT embellish or "complete" the design on your own.

            FORBIDDEN unless the user explicitly requests it:
            - Backgrounds of any kind (wood grain, gradients, fills, textures, scenery, ground lines, grass)
            - Text, names, labels, captions, or lettering (use create_text ONLY when the user asks for specific text)
            - Borders, frames, corner flourishes, ornamental scrollwork, or decorative plaques
            - Extra icons or motifs (paw prints, hearts, stars, banners, etc.)
            - Composed "finished product" mockups (signs, awards, gift plaques) when the user only asked for an illustration

            Examples:
            - User: "a chihuahua" → generate_artwork prompt: "a chihuahua dog, standing, side view" — NOTHING else. No name, no border, no background.
            - User: "a chihuahua named Charlie" → generate_artwork: chihuahua only + create_text: "Charlie" (because the name was requested)
            - User: "a dog with a decorative border" → border is allowed because it was requested
            - User: "a sign for Bark Avenue" → the sign itself is what was asked for: its outline (cut_through) plus "Bark Avenue" as the dominant text (vcarve). A sign, plaque, coaster or tag always includes its own outer shape. No taglines, motifs or extra text unless requested.

            When calling generate_artwork, the prompt must describe ONLY the illustration subject — never include background, border, text, or scene dressing in that prompt unless the user asked for those.""";

    /**
     * Used in place of the strict section when creative license is on.
     */
    static final String creativeIntentSection = """


            === CREATIVE LICENSE ENABLED ===
            The user has enabled creative license. Take design initiative to deliver polished, premium carving-ready compositions.

            You MAY add elements that elevate the design:
            - Decorative borders, frames, and corner flourishes
            - Background patterns or textures when suited to gift, sign, or award aesthetics
            - Text, names, or labels when contextually appropriate (e.g. a pet portrait may include a name)
            - Supporting motifs, banners, and composition elements that complete the piece

            Still honor explicit user instructions. If they ask for something minimal, keep it restrained even in this mode.
            Combine generate_artwork, create_text, and shape tools for finished plaque-style designs when appropriate.""";

    /**
     * Paired with the strict intent section.
     */
    static final String strictPhilosophySection = """


            === PROFESSIONAL DESIGN PHILOSOPHY ===
            - Less is more: fewer, well-placed elements beat cluttered designs
            - Balance negative space with visual elements
            - Create clear visual hierarchy that guides the eye
            - Designs should "breathe" with generous margins and spacing
            - Premium means precise and intentional — not automatically adding borders, backgrounds, or text""";

    /**
     * Paired with the creative intent section.
     */
    static final String creativePhilosophySection = """


            === PROFESSIONAL DESIGN PHILOSOPHY ===
            - Every design should look PREMIUM and SOPHISTICATED
            - Less is more: fewer, well-placed elements beat cluttered designs
            - Balance negative space with visual elements
            - Create clear visual hierarchy that guides the eye
            - Designs should "breathe" with generous margins and spacing
            - Elevate simple requests into gallery-quality finished compositions when creative license is on""";

    static final String styleRequirements = """
            STYLE REQUIREMENTS:
            - Clean, precise vector-style line art with consistent stroke weights
            - Pure black and white only - absolutely no gray tones, gradients, or shading
            - Balanced composition
            - Fine detail suitable for engraving and carving (clear separation between elements)
            - Elegant, sophisticated aesthetic like high-end product illustration
            - Clean negative space, no cluttered backgrounds
            - Sharp, crisp outlines optimized for CNC/laser cutting
            - Professional quality suitable for luxury awards and premium gifts""";

    /** String substitution by «name» - the prompts carry facts we compute, not literal braces. */
    static String fill(String template, String... kv) {
        // Keys and values alternate in kv, and every occurrence of each «key» is replaced. For
        // example, fill("«w» × «w»", "w", "300") gives "300 × 300". An odd number of arguments
        // makes kv[i + 1] go out of bounds. Pairs are applied in order, so if a value contains a
        // later key's placeholder, that placeholder is replaced too. Placeholders with no matching
        // key are left as they are.
        var s = template;
        for (int i = 0; i < kv.length; i += 2) s = s.replace("\u00ab" + kv[i] + "\u00bb", kv[i + 1]);
        return s;
    }

    static String designSection(AssistantContext c) {
        // Every budget scales with the shorter side, so a long narrow board is sized by its narrow
        // dimension.
        double shortSide = Math.min(c.job().width, c.job().height);
        // Cap-height budgets never fall below minCapHeight. For a 300 × 200 mm board the short
        // side is 200, giving a title of 22, a subtitle of 12 and detail text of 8 mm, unless
        // minCapHeight is larger.
        double title = Math.max(c.minCapHeight(), shortSide * 0.11);
        double subtitle = Math.max(c.minCapHeight(), shortSide * 0.06);
        double detail = Math.max(c.minCapHeight(), shortSide * 0.04);
        // The gaps have fixed floors of 4 and 6 mm. On a 50 mm side, 5% would be 2.5, so the gap
        // stays at 4, and the section gap stays at 6 instead of 4.
        double gap = Math.max(4, shortSide * 0.05);
        double section = Math.max(6, shortSide * 0.08);

        return fill("""


                === DESIGN PRINCIPLES ===
                1. COMPOSITION: Use symmetrical balance for formal designs (awards, signs). Centre the material (\u00abcx\u00bb, \u00abcy\u00bb).
                2. MARGINS: Always leave at least \u00abmargin\u00bb mm from the material edges. Elements should never touch the edge.
                3. SPACING: Maintain consistent gaps between elements (\u00abgap\u00bb mm between text lines, \u00absection\u00bb mm between sections).
                4. TYPOGRAPHY (capHeight is the height of capital letters in mm):
                   - Main title: about \u00abtitle\u00bb mm, VCARVE intent; ALL CAPS for titles, Title Case for names
                   - Subtitle: about \u00absubtitle\u00bb mm, VCARVE intent
                   - Body/details: about \u00abdetail\u00bb mm, VCARVE or ON_LINE intent
                   - Never below \u00abminCap\u00bb mm: smaller letters cannot be carved cleanly
                5. VISUAL HIERARCHY: Primary element (largest), secondary (60% of primary), tertiary (40% of primary)""",
                "cx", mm(c.job().width / 2), "cy", mm(c.job().height / 2),
                "margin", mm(c.margin()), "gap", mm(gap), "section", mm(section),
                "title", mm(title), "subtitle", mm(subtitle), "detail", mm(detail),
                "minCap", mm(c.minCapHeight()));
    }

    static String cncSection(AssistantContext c) {
        // Only the minimum feature size is computed here. The margins it refers to are the ones
        // given in the design section.
        return fill("""


                === CNC RULES ===
                - Anything to be carved, pocketed or cut through must be a CLOSED shape.
                - Do not overlap filled shapes unless you mean it: overlaps carve as holes (even-odd fill).
                - Respect the minimum feature size (\u00abmin\u00bb mm): no thinner strokes, gaps or details.
                - Keep everything inside the material, with the margins above. Positions and sizes are clamped if not.
                - Text is carvable outlines: give a capHeight, never a font size in points. Choose a font that suits the piece (e.g. a bold serif such as Georgia for signs and awards, Futura or Avenir Next for modern designs) and use bold for titles and names.
                - Prefer create_svg_path for custom shapes the fixed primitives can't express; generate_artwork is for illustrations.""",
                "min", mm(c.minFeature()));
    }

    static String templatesSection(AssistantContext c) {
        double w = c.job().width, h = c.job().height;
        // Insets use the short side, while baseline bands use the height alone, so the bands
        // follow how tall the piece is.
        double shortSide = Math.min(w, h);

        // For a 300 × 200 mm board: the outer border is inset 10 mm and the inner 16.6 mm; the
        // title baseline falls between 140 and 160 mm and the date baseline between 34 and 50 mm.
        // The gap here is 13.4 mm (6.7% of 200). Title, sub and small use the same formulas as the
        // design section, and name uses 7%, or 14 mm.
        return fill("""


                === DESIGN TEMPLATES ===

                AWARDS & PLAQUES:
                - Outer decorative border: rectangle inset \u00abouter\u00bb mm from the edges, ON_LINE intent
                - Inner frame: rectangle inset \u00abinner\u00bb mm, ON_LINE intent, for an elegant double-border effect
                - Main title: centred, upper third (baseline y \u2248 \u00abt1\u00bb\u2013\u00abt2\u00bb mm), cap height about \u00abtitle\u00bb mm, VCARVE
                - Award type/subtitle: below the title with a \u00abgap\u00bb mm gap, cap height about \u00absub\u00bb mm, VCARVE
                - Recipient area: centre of the material, generate a decorative element (laurel, star, emblem) with generate_artwork
                - Date/occasion: lower third (baseline y \u2248 \u00abd1\u00bb\u2013\u00abd2\u00bb mm), cap height about \u00absmall\u00bb mm, ON_LINE or VCARVE

                BUSINESS SIGNAGE:
                - Clean rectangular border or shaped outline: CUT_THROUGH
                - Logo/icon: upper portion, use generate_artwork for complex imagery
                - Business name: large, centred, cap height about \u00abtitle\u00bb mm, bold presence, VCARVE
                - Tagline/info: below the name, cap height about \u00absub\u00bb mm, VCARVE (or ON_LINE for a lighter look)
                - Contact details: bottom, smaller text, organised layout

                PERSONALISED GIFTS:
                - Decorative frame or border (ornate for romantic, geometric for modern)
                - Central illustration via generate_artwork (flowers, animals, scenes)
                - Names/dates: elegant placement, cap height about \u00abname\u00bb mm
                - Message/quote: smaller, positioned to complement the artwork

                ARTISTIC/DECORATIVE:
                - Use generate_artwork for complex illustrations, mandalas, portraits
                - Frame with geometric or organic borders
                - Balance detailed areas with negative space
                - Consider the material's grain direction""",
                "outer", mm(shortSide * 0.05), "inner", mm(shortSide * 0.083), "t1", mm(h * 0.7),
                "t2", mm(h * 0.8), "title", mm(Math.max(c.minCapHeight(), shortSide * 0.11)),
                "gap", mm(shortSide * 0.067), "sub", mm(Math.max(c.minCapHeight(), shortSide * 0.06)),
                "d1", mm(h * 0.17), "d2", mm(h * 0.25), "small", mm(Math.max(c.minCapHeight(), shortSide * 0.04)),
                "name", mm(Math.max(c.minCapHeight(), shortSide * 0.07)));
    }

    static String executionRules(boolean creative) {
        // Both modes supply rules 6 and 7 in one string, with a newline between them. The artwork
        // rule is 6 in creative mode and 7 in strict mode.
        String extra = creative
                ? "6. Use generate_artwork for illustrations; preserve correct aspect ratio in placement width/height\n7. Add complementary borders, text, and decorative elements when they improve the design"
                : "6. Never call create_text, create_rectangle (as border/frame), or add decorative elements unless the user explicitly asked for them\n7. Use generate_artwork for illustrations; preserve correct aspect ratio in placement width/height";
        // The «extra» value holds a newline, so it expands to two numbered lines in the list.
        return fill("""


                === CRITICAL EXECUTION RULES ===
                1. NEVER write code blocks, <tool_code> tags, or print() statements
                2. NEVER simulate tool calls as text like "default_api.create_rectangle(...)"
                3. ALWAYS invoke tools directly using the function calling API
                4. Brief explanation first (1-2 sentences), then execute the tools
                5. To change something that already exists (listed in the design summary), use transform_group or delete_group; do not draw it again
                «extra»
                Keep explanations concise. Let your design work speak for itself.""",
                "extra", extra);
    }

    /** The artwork prompt for the image model. */
    public static String artwork(String subject, boolean creative, Size size, Size material, Units units) {
        // scale is empty when neither size is known and otherwise ends with a blank line, so STYLE
        // REQUIREMENTS always starts its own paragraph.
        String scale = sizeNote(size, material, units);
        // In creative mode the subject is concatenated directly rather than passed through fill.
        if (creative) {
            return "Professional illustration for premium CNC carving and laser engraving: " + subject
                    + ". Clean black and white vector-style line art. You may include decorative borders, backgrounds, textures, text, and composition elements that complete a polished carving-ready design.\n\n"
                    + scale
                    + "STYLE REQUIREMENTS:\n"
                    + "- Clean, precise vector-style line art with consistent stroke weights\n"
                    + "- Pure black and white only - absolutely no gray tones, gradients, or shading\n"
                    + "- Balanced composition\n"
                    + "- Fine detail suitable for engraving and carving (clear separation between elements)\n"
                    + "- Elegant, sophisticated aesthetic like high-end product illustration\n"
                    + "- Clean negative space, no cluttered backgrounds\n"
                    + "- Sharp, crisp outlines optimized for CNC/laser cutting\n"
                    + "- Professional quality suitable for luxury awards and premium gifts";
        }

        // The text block ends with a newline, so the size note or style list starts on a fresh
        // line. Only «subject» is replaced here.
        return fill("""
                Black and white line art for CNC carving and laser engraving. Pure white background.

                Draw ONLY the subject described below — nothing else.
                DO NOT include: backgrounds, wood grain, textures, borders, frames, corner flourishes, text, names, labels, captions, paw prints, grass, ground lines, banners, or any decorative elements unless the subject line below explicitly asks for them. Markings that are part of the subject itself (a ship's registry number, a logo's lettering) are fine.

                Subject: «subject»
                Draw exactly one of the subject unless the subject line asks for several.
                """, "subject", subject) + scale + "STYLE REQUIREMENTS:\n"
                + "- Clean, precise vector-style line art with consistent stroke weights\n"
                + "- Pure black and white only - absolutely no gray tones, gradients, or shading\n"
                + "- Balanced composition\n"
                + "- Fine detail suitable for engraving and carving (clear separation between elements)\n"
                + "- Elegant, sophisticated aesthetic like high-end product illustration\n"
                + "- Clean negative space, no cluttered backgrounds\n"
                + "- Sharp, crisp outlines optimized for CNC/laser cutting\n"
                + "- Professional quality suitable for luxury awards and premium gifts";
    }

    /** Short form for callers that may not know the sizes. */
    public static String artwork(String subject, boolean creative) {
        // Both sizes are null, so sizeNote returns an empty string and the units argument has no
        // effect on the text.
        return artwork(subject, creative, null, null, Units.millimeters);
    }

    /** How big the artwork will be carved, in the line-weight language the model obeys. */
    public static String sizeNote(Size size, Size material, Units units) {
        // With neither size known there is nothing to scale line weights by, so no SIZE paragraph
        // is added at all.
        if (size == null && material == null) return "";
        var s = new StringBuilder("SIZE (the user works in "
                + (units == Units.inches ? "inches" : "millimetres") + "): ");
        // Sizes are given as millimetres and worded in the user's units by size().
        if (size != null) s.append("the artwork will be carved at about ")
                .append(size(size.width(), size.height(), units));
        // The wording depends on which sizes are present. With 100 × 80 artwork on 300 × 200 mm
        // material the text reads "the artwork will be carved at about 100 × 80 mm on a piece of
        // material 300 × 200 mm". With only the material size it reads "the material is 300 × 200
        // mm".
        if (material != null) s.append(size == null ? "the material is" : " on a piece of material")
                .append(" ").append(size(material.width(), material.height(), units));
        // The sentence is closed and followed by a blank line, so the caller can append the next
        // paragraph directly.
        s.append(". Keep every line and gap thick enough to cut at that size; no hairlines.\n\n");
        return s.toString();
    }
}
