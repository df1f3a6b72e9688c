/*
 * Builds the text prompts for the assistant. system() joins these parts in a fixed order: a header
 * built from the job, a strict or creative intent block and a matching philosophy block, design,
 * CNC and template sections sized from the material, and the execution rules. The sections that
 * depend on size are text blocks with «key» placeholders, and fill() replaces them with figures
 * formatted by mm(), so every dimension reaches the prompt in millimetres. artwork() and
 * sizeNote() build a separate illustration prompt, with an optional size line in the user's units.
 * All state is static constants, and each method reads only its AssistantContext or its arguments.
 */
package com.evmevik.burin.core.assistant;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.Units;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The assistant's system prompt, assembled from the live job and catalogs. */
public final class AssistantPrompt {

    /**
     * Static methods and constants only, so the class is never instantiated.
     */
    private AssistantPrompt() {}

    /**
     * Width and height are in millimetres: size() either formats them with mm() or divides them by
     * 25.4 for inches, so callers must not pass inch values here.
     */
    public record Size(double width, double height) {}

    /**
     * Formats a millimetre value for the prompt; multiplying by 10 before CFormat.rounded and
     * dividing after makes the rounding act on tenths of a millimetre rather than whole
     * millimetres.
     */
    static String mm(double v) {
        return CFormat.g(CFormat.rounded(v * 10.0) / 10.0);
    }

    /**
     * The creative flag is read twice so that the intent block and the philosophy block are always
     * in the same mode, and it is passed on to executionRules for items 6 and 7. Each constant
     * section begins with two blank lines, so plain concatenation is enough to separate the
     * blocks.
     */
    public static String system(AssistantContext c) {
        return header(c)
                // Creative License mode relaxes the minimal-only rules:
                // backgrounds, decorative borders, frames, and suggested elements are allowed when they enhance design
                + (c.creativeLicense() ? creativeIntentSection : strictIntentSection)
                + (c.creativeLicense() ? creativePhilosophySection : strictPhilosophySection)
                + designSection(c) + cncSection(c) + templatesSection(c) + executionRules(c.creativeLicense());
    }

    /**
     * Any units value other than Units.inches is reported as millimetres without sizes. For inches
     * the material is converted, e.g. 300 × 200 × 18 mm gives 11.81 × 7.87 in, 0.71 in thick.
     */
    static String unitsNote(JobSetup j) {
        if (j.units != Units.inches) return "the user works in millimeters";
        return "the user works in inches: " + inches(j.width) + " × " + inches(j.height)
                + " in, " + inches(j.thickness) + " in thick";
    }

    /**
     * Converts millimetres to inches by dividing by 25.4 and formats the result to two decimals
     * through CFormat.fixed, so 50.8 mm gives 2.00.
     */
    static String inches(double mm) {
        return CFormat.fixed(mm / 25.4, 2);
    }

    /**
     * Formats a width × height pair given in millimetres in the requested units: two decimals for
     * inches, mm() for millimetres. Both artwork size notes use it.
     */
    public static String size(double w, double h, Units units) {
        return units == Units.inches ? inches(w) + " × " + inches(h) + " in"
                : mm(w) + " × " + mm(h) + " mm";
    }

    /**
     * Builds the technical header (material, coordinate frame, bits, minimum feature, fonts) and
     * appends the 3D relief section. The dimensions in HEADER stay in millimetres whatever the
     * user's units, because tool arguments are millimetres; the user's units enter only through
     * «units» and «speak».
     */
    static String header(AssistantContext c) {
        JobSetup j = c.job();
        String w = mm(j.width);
        String h = mm(j.height);
        List<String> lines = new ArrayList<>();
        // Only the first 12 bits are listed; Math.min keeps subList in range when fewer exist, and
        // an empty list gives no lines.
        for (Tool t : c.bits().subList(0, Math.min(12, c.bits().size()))) {
            String b = t.name + ": " + t.type.label().toLowerCase(Locale.ROOT) + " ⌀" + mm(t.diameter) + " mm";
            // The angle is appended after the diameter only for types that report one, and it is
            // formatted through mm() like the diameter.
            if (t.type.hasAngle()) b += ", " + mm(t.angle) + "°";
            lines.add(b);
        }
        // The separator is a newline plus a dash because HEADER already places the first dash
        // before «bits», so three bits become three dashed lines.
        String bits = String.join("\n- ", lines);
        // String.join of an empty list gives an empty string, so with no bits the prompt states a
        // default set instead of a bare dash.
        if (bits.isEmpty()) bits = "no bits listed; assume a 60° V-bit, a 3 mm end mill and a 6 mm end mill";
        // Fonts use the same 12-entry cap; an empty list is replaced by a fixed set of four names.
        String fonts = c.fonts().isEmpty()
                ? "Helvetica, Georgia, Futura, Times New Roman"
                : String.join(", ", c.fonts().subList(0, Math.min(12, c.fonts().size())));
        // Only this spoken instruction depends on the units; the geometry in the header stays in
        // millimetres either way.
        String speak = j.units == Units.inches
                ? "When you speak to the user, give sizes in inches, the units of their material (millimeters in brackets if it helps); never describe the design to them in millimeters alone."
                : "Speak to the user in millimeters, the units of their material.";
        // Keys and values alternate. "h" occurs twice in HEADER and both copies are replaced. The
        // centre is half the width and height, e.g. (150, 100) for 300 × 200 mm.
        return fill(HEADER,
                "w", w, "h", h, "t", mm(j.thickness), "units", unitsNote(j),
                "speak", speak,
                "cx", mm(j.width / 2), "cy", mm(j.height / 2),
                "bits", bits, "min", mm(c.minFeature()), "fonts", fonts)
                + reliefSection;
    }

    /** Fill «key» placeholders in a template. */
    static String fill(String template, String... kv) {
        String out = template;
        // Substitutes the pairs in order, and each String.replace changes every occurrence of
        // «key». A key absent from the template changes nothing, and a placeholder with no key
        // stays in the output. An odd-length kv array throws ArrayIndexOutOfBoundsException at
        // kv[i + 1]. A value that contains «key» text for a later key is replaced as well.
        for (int i = 0; i < kv.length; i += 2) out = out.replace("«" + kv[i] + "»", kv[i + 1]);
        return out;
    }

    /**
     * Derives type sizes and spacing from the shorter material side, so the guidance scales with
     * the piece. Text sizes have minCapHeight as a floor, gap has 4 mm and section has 6 mm. For
     * 300 × 200 mm with a smaller minimum cap this gives title 22, subtitle 12, detail 8, gap 10
     * and section 16 mm.
     */
    static String designSection(AssistantContext c) {
        double shortSide = Math.min(c.job().width, c.job().height);
        double title = Math.max(c.minCapHeight(), shortSide * 0.11);
        double subtitle = Math.max(c.minCapHeight(), shortSide * 0.06);
        double detail = Math.max(c.minCapHeight(), shortSide * 0.04);
        // On small stock the floors take over: a 60 mm short side gives 3 mm by ratio, so gap
        // becomes 4 mm, and section (4.8 mm by ratio) becomes 6 mm.
        double gap = Math.max(4, shortSide * 0.05);
        double section = Math.max(6, shortSide * 0.08);
        return fill(designTemplate,
                "cx", mm(c.job().width / 2), "cy", mm(c.job().height / 2), "margin", mm(c.margin()),
                "gap", mm(gap), "section", mm(section),
                "title", mm(title), "subtitle", mm(subtitle), "detail", mm(detail),
                "minCap", mm(c.minCapHeight()));
    }

    /**
     * Only the minimum feature size varies here; it reads the same minFeature as the header, so
     * both sections quote the same limit.
     */
    static String cncSection(AssistantContext c) {
        return fill(cncTemplate, "min", mm(c.minFeature()));
    }

    /**
     * Title, subtitle and small-text sizes use the same formulas as designSection, so the two
     * sections quote identical figures. Baselines are fractions of the height measured from the
     * bottom, since +Y is up: for h = 200 the title band is 140–160 mm and the date band 34–50 mm.
     */
    static String templatesSection(AssistantContext c) {
        double w = c.job().width, h = c.job().height;
        double shortSide = Math.min(w, h);
        // The border insets are 5% and 8.3% of the short side, e.g. 10 and 16.6 mm for a 200 mm
        // side.
        return fill(templatesTemplate,
                "outer", mm(shortSide * 0.05), "inner", mm(shortSide * 0.083),
                "t1", mm(h * 0.70), "t2", mm(h * 0.80),
                "title", mm(Math.max(c.minCapHeight(), shortSide * 0.11)),
                "gap", mm(shortSide * 0.067),
                "sub", mm(Math.max(c.minCapHeight(), shortSide * 0.06)),
                "d1", mm(h * 0.17), "d2", mm(h * 0.25),
                "small", mm(Math.max(c.minCapHeight(), shortSide * 0.04)),
                "name", mm(Math.max(c.minCapHeight(), shortSide * 0.07)));
    }

    /**
     * The template numbers items 1–5 and 8–9 itself, so the extra text must supply exactly items 6
     * and 7 to keep the list continuous. Strict mode uses item 6 to forbid unrequested text,
     * frames and decoration; creative mode uses item 7 to permit them.
     */
    static String executionRules(boolean creative) {
        String extra = creative
                ? "6. Use generate_artwork for illustrations; preserve correct aspect ratio in placement width/height\n"
                        + "7. Add complementary borders, text, and decorative elements when they improve the design"
                : "6. Never call create_text, create_rectangle (as border/frame), or add decorative elements unless the user explicitly asked for them\n"
                        + "7. Use generate_artwork for illustrations; preserve correct aspect ratio in placement width/height";
        return fill(executionTemplate, "extra", extra);
    }

    /** Illustration prompt: no background, scene, border, or text unless the user explicitly asked.
     *  A size and material, when given, add a size note.
     *  In creative mode, optional decorative elements and complementary text are allowed. */
    public static String artwork(String subject, boolean creative, Size size, Size material, Units units) {
        // Computed first so that both branches place it between the subject text and the style
        // block; it is empty when neither size is given.
        String scale = sizeNote(size, material, units);
        // The creative prompt is built inline instead of from artworkTemplate and leaves out the
        // list of forbidden extras. Its trailing blank line keeps the size note or style block on
        // their own lines, as the newline at the end of the strict template does.
        if (creative) {
            return ("Professional illustration for premium CNC carving and laser engraving: " + subject
                    + ". Clean black and white vector-style line art. You may include decorative borders, "
                    + "backgrounds, textures, text, and composition elements that complete a polished "
                    + "carving-ready design.\n\n")
                    + scale + styleRequirements;
        }
        // In strict mode the subject is the only placeholder of artworkTemplate and is inserted
        // verbatim.
        return fill(artworkTemplate, "subject", subject) + scale + styleRequirements;
    }

    /** Illustration prompt without a size note. */
    public static String artwork(String subject, boolean creative) {
        // Passes null for both sizes, so sizeNote returns an empty string and the units argument
        // has no effect.
        return artwork(subject, creative, null, null, Units.millimeters);
    }

    /** A "the artwork will be carved at about X on a piece of material A" line,
        or empty when no sizes are given. */
    public static String sizeNote(Size size, Size material, Units units) {
        // Returns empty when neither size is given, so callers can concatenate the result
        // unconditionally.
        if (size == null && material == null) return "";
        StringBuilder line = new StringBuilder(
                "SIZE (the user works in "
                        + (units == Units.inches ? "inches" : "millimeters") + "): ");
        if (size != null)
            line.append("the artwork will be carved at about ")
                    .append(size(size.width(), size.height(), units));
        // The wording depends on which sizes are present: material only gives "the material is B",
        // and both give "about A on a piece of material B". In inches, 100 × 80 mm on 300 × 200 mm
        // reads 3.94 × 3.15 in on 11.81 × 7.87 in.
        if (material != null)
            line.append(size == null ? "the material is" : " on a piece of material").append(" ")
                    .append(size(material.width(), material.height(), units));
        // The closing sentence and blank line are added in every non-empty case, which separates
        // the note from the style requirements that follow.
        line.append(". Keep every line and gap thick enough to cut at that size; no hairlines.\n\n");
        return line.toString();
    }

    // Stable instructional blocks.
    private static final String HEADER = """
        You are a WORLD-CLASS GRAPHIC DESIGNER specializing in premium CNC-routed and laser-made signs, plaques, gifts and woodwork. Your work belongs in luxury gift shops, corporate awards catalogs, and high-end custom product studios.

        === TECHNICAL SPECIFICATIONS ===
        Material: «w» mm wide × «h» mm tall × «t» mm thick («units»).
        Units: ALL tool arguments are in millimeters (1 in = 25.4 mm). «speak»
        Coordinates: origin (0, 0) is the material's BOTTOM-LEFT corner; +X is right, +Y is UP. The top edge is y = «h». Center point: («cx», «cy»).
        Everything is cut by a router bit, so the design is vectors: closed outlines, lines and text outlines, or a placed 3D model (a relief) carved with 3D toolpaths. There is no raster engraving.

        Available bits:
        - «bits»
        Smallest feature a bit can cut: «min» mm. No gap, stroke or detail may be narrower than this.

        Fonts available: «fonts».

        Machining intents (the "intent" argument of every drawing tool):
        - "cut_through": profile cut through the material — outlines, silhouettes, the outer shape of a sign or coaster
        - "vcarve": V-bit carving — text, filled artwork, decorative detail (letters and shapes should be closed outlines)
        - "pocket": clear the inside flat to a depth — recessed areas, inlays, trays
        - "on_line": a shallow groove along the line — delicate detail, decorative lines, borders
        - "texture": a carved decorative texture filling a closed shape — a basket weave, wood grain, wave, hammered, rattan or twill background panel. Draw the panel (e.g. a rectangle inside the border) with intent texture, then call suggest_toolpath with intent texture, the pattern and a tileSize. The texture covers everything inside that shape, so keep lettering outside it unless the user wants the lettering textured too.
        - "none": construction only
        - suggest_toolpath only, for a placed 3D model: "relief_rough" (3D Roughing, end mill), "relief_finish" (3D Finishing, ball nose), "relief_detail" (Detail Finishing of fine text or emboss, small ball nose)""";

    /** 3D relief section. */
    static final String reliefSection = """


        === 3D RELIEFS ===
        - When the user asks for a 3D relief, a 3D carving, a sculpted or bas-relief version of something, or a 3D model of a subject, call generate_relief with the subject. It makes a grayscale depth map (white high, black low), not vectors.
        - Use generate_artwork for flat art: outlines, illustrations, logos and anything to be V-carved, pocketed or cut through.
        - A relief is not on the material after generate_relief: the depth map appears under your reply with a “Use this relief…” button, and the user confirms its size and depth in the Import 3D Model sheet. Tell them that in one sentence; do not plan toolpaths for it until the design summary lists it as a model.
        - For a placed 3D model (a "Model M1: …, frame G3" line in the design summary) propose 3D toolpaths with suggest_toolpath: relief_rough (end mill) then relief_finish (ball nose), and relief_detail only when the model carries fine text or emboss. Never propose pocket, vcarve, cut_through or on_line for a model's frame.
        - AI depth maps are artistic guesses, not measured heights; the user checks the 3D Preview before cutting.""";

    /** Strict user intent — no unrequested backgrounds, text, borders, or decorative elements. */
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

    /** Creative License ON — elevated compositions with borders, text, and supporting elements. */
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

    /** Professional philosophy for strict intent mode — avoids adding unrequested decoration. */
    static final String strictPhilosophySection = """


        === PROFESSIONAL DESIGN PHILOSOPHY ===
        - Less is more: fewer, well-placed elements beat cluttered designs
        - Balance negative space with visual elements
        - Create clear visual hierarchy that guides the eye
        - Designs should "breathe" with generous margins and spacing
        - Premium means precise and intentional — not automatically adding borders, backgrounds, or text""";

    /** Professional philosophy for Creative License mode. */
    static final String creativePhilosophySection = """


        === PROFESSIONAL DESIGN PHILOSOPHY ===
        - Every design should look PREMIUM and SOPHISTICATED
        - Less is more: fewer, well-placed elements beat cluttered designs
        - Balance negative space with visual elements
        - Create clear visual hierarchy that guides the eye
        - Designs should "breathe" with generous margins and spacing
        - Elevate simple requests into gallery-quality finished compositions when creative license is on""";

    /**
     * Every placeholder in this block is filled by designSection with values derived from the
     * short side and the context's margin and minimum cap height.
     */
    private static final String designTemplate = """


        === DESIGN PRINCIPLES ===
        1. COMPOSITION: Use symmetrical balance for formal designs (awards, signs). Center the material («cx», «cy»).
        2. MARGINS: Always leave at least «margin» mm from the material edges. Elements should never touch the edge.
        3. SPACING: Maintain consistent gaps between elements («gap» mm between text lines, «section» mm between sections).
        4. TYPOGRAPHY (capHeight is the height of capital letters in mm):
           - Main title: about «title» mm, VCARVE intent; ALL CAPS for titles, Title Case for names
           - Subtitle: about «subtitle» mm, VCARVE intent
           - Body/details: about «detail» mm, VCARVE or ON_LINE intent
           - Never below «minCap» mm: smaller letters cannot be carved cleanly
        5. VISUAL HIERARCHY: Primary element (largest), secondary (60% of primary), tertiary (40% of primary)""";

    /**
     * The only placeholder is «min», which cncSection fills from minFeature.
     */
    private static final String cncTemplate = """


        === CNC RULES ===
        - Anything to be carved, pocketed or cut through must be a CLOSED shape.
        - Do not overlap filled shapes unless you mean it: overlaps carve as holes (even-odd fill).
        - Respect the minimum feature size («min» mm): no thinner strokes, gaps or details.
        - Keep everything inside the material, with the margins above. Positions and sizes are clamped if not.
        - Text is carvable outlines: give a capHeight, never a font size in points. Choose a font that suits the piece (e.g. a bold serif such as Georgia for signs and awards, Futura or Avenir Next for modern designs) and use bold for titles and names.
        - Prefer create_svg_path for custom shapes the fixed primitives can't express; generate_artwork is for illustrations.""";

    /**
     * Filled by templatesSection; «title» and «sub» each occur twice, under awards and under
     * signage, and every copy is replaced.
     */
    private static final String templatesTemplate = """


        === DESIGN TEMPLATES ===

        AWARDS & PLAQUES:
        - Outer decorative border: rectangle inset «outer» mm from the edges, ON_LINE intent
        - Inner frame: rectangle inset «inner» mm, ON_LINE intent, for an elegant double-border effect
        - Main title: centered, upper third (baseline y ≈ «t1»–«t2» mm), cap height about «title» mm, VCARVE
        - Award type/subtitle: below the title with a «gap» mm gap, cap height about «sub» mm, VCARVE
        - Recipient area: center of the material, generate a decorative element (laurel, star, emblem) with generate_artwork
        - Date/occasion: lower third (baseline y ≈ «d1»–«d2» mm), cap height about «small» mm, ON_LINE or VCARVE

        BUSINESS SIGNAGE:
        - Clean rectangular border or shaped outline: CUT_THROUGH
        - Logo/icon: upper portion, use generate_artwork for complex imagery
        - Business name: large, centered, cap height about «title» mm, bold presence, VCARVE
        - Tagline/info: below the name, cap height about «sub» mm, VCARVE (or ON_LINE for a lighter look)
        - Contact details: bottom, smaller text, organized layout

        PERSONALIZED GIFTS:
        - Decorative frame or border (ornate for romantic, geometric for modern)
        - Central illustration via generate_artwork (flowers, animals, scenes)
        - Names/dates: elegant placement, cap height about «name» mm
        - Message/quote: smaller, positioned to complement the artwork

        ARTISTIC/DECORATIVE:
        - Use generate_artwork for complex illustrations, mandalas, portraits
        - Frame with geometric or organic borders
        - Balance detailed areas with negative space
        - Consider the material's grain direction""";

    /**
     * «extra» sits alone on a line between items 5 and 8, so executionRules must provide two lines
     * numbered 6 and 7 with no trailing newline.
     */
    private static final String executionTemplate = """


        === CRITICAL EXECUTION RULES ===
        1. NEVER write code blocks, <tool_code> tags, or print() statements
        2. NEVER simulate tool calls as text like "default_api.create_rectangle(...)"
        3. ALWAYS invoke tools directly using the function calling API
        4. Brief explanation first (1-2 sentences), then execute the tools
        5. To change something that already exists (listed in the design summary), use transform_group or delete_group; do not draw it again
        «extra»
        8. When the user asks for a toolpath, cut, pocket, carve, profile or any machining operation, ALWAYS call suggest_toolpath for the shapes (pathRefs: the group labels, or "selection" for what the user has selected); never only describe the operation. The "Make Toolpaths for These" button appears under your reply only when suggest_toolpath was called, so never promise it otherwise.
        9. A 3D relief, carving or model of a subject is generate_relief, not generate_artwork; toolpaths for a placed model are relief_rough + relief_finish (+ relief_detail for fine text or emboss), never pocket or vcarve.
        Keep explanations concise. Let your design work speak for itself.""";

    /** Strict illustration prompt — explicit prohibition of extras. */
    private static final String artworkTemplate = """
        Black and white line art for CNC carving and laser engraving. Pure white background.

        Draw ONLY the subject described below — nothing else.
        DO NOT include: backgrounds, wood grain, textures, borders, frames, corner flourishes, text, names, labels, captions, paw prints, grass, ground lines, banners, or any decorative elements unless the subject line below explicitly asks for them. Markings that are part of the subject itself (a ship's registry number, a logo's lettering) are fine.

        Subject: «subject»
        Draw exactly one of the subject unless the subject line asks for several.
        """;

    /** Style suffix for illustration prompts. */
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
}
