/*
 * Builds the catalog of JSON Schema tool definitions that the assistant may call, with one
 * ToolSchema per command, and exposes the intent vocabularies those schemas embed. Shared
 * fragments (intent properties, the bounding-box fields) are built first as static fields, and
 * then schemas() assembles each tool's properties with the num, map and merging helpers. schema()
 * serializes each tool's properties through one key-sorting ObjectMapper. The two boolean flags
 * choose description wording (creative) and whether the group-editing tools are included
 * (editing). Static initializers run in textual order, so the final block that fills names must
 * stay after every field that schemas() reads.
 */
package com.evmevik.burin.core.assistant;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.evmevik.burin.core.extensions.ToolSchema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The creative assistant's tool belt: one schema per command the
 * assistant may issue. The schemas themselves carry the machining
 * practice (sizing percentages, typography rules, fill intents).
 * Plain catalog data — the strings ARE the content.
 */
public final class AssistantTools {

    /** The wire vocabulary, in declaration order. */
    public static final List<String> intentValues;

    static {
        // Each AssistantIntent contributes its rawValue in enum declaration order, so the wire
        // vocabulary follows the order of the enum's constants.
        var list = new ArrayList<String>();
        for (var i : AssistantIntent.values()) list.add(i.rawValue);
        // List.copyOf yields an unmodifiable list, so callers cannot change the vocabulary that
        // toolpathIntentProperty embeds; it also throws if any rawValue is null.
        intentValues = List.copyOf(list);
    }

    /**
     * There are no instances; everything here is static.
     */
    private AssistantTools() {}

    /**
     * The machining intents selectable when creating geometry: every
     * intent except the relief ones.
     */
    public static final List<String> drawingIntentValues;

    static {
        var list = new ArrayList<String>();
        // Relief intents are dropped because the create_* and generate_artwork tools only take
        // drawing intents; relief intents only appear in suggest_toolpath's enum.
        for (var i : AssistantIntent.values())
            if (!i.isRelief()) list.add(i.rawValue);
        drawingIntentValues = List.copyOf(list);
    }

    /**
     * The listed values match drawingIntentValues, with no relief entries, because this text goes
     * alongside that enum in intentProperty.
     */
    static final String intentDescription =
        "How this shape will be machined: cut_through (profile through "
            + "the material, for outlines and silhouettes), vcarve "
            + "(V-bit carving of text and filled art), pocket (clear "
            + "the inside flat), on_line (shallow groove along the "
            + "line), texture (carved decorative texture filling a "
            + "closed shape: a textured sign background or panel), none.";

    /**
     * This is the shared intent property for every geometry and artwork tool. Map.of iteration
     * order is unspecified, but the key-sorting serializer in schema() makes the emitted JSON
     * stable anyway.
     */
    static final Map<String, Object> intentProperty = Map.of(
        "type", "string",
        "enum", drawingIntentValues,
        "description", intentDescription
    );

    /**
     * This is the suggest_toolpath variant, which takes the full vocabulary including the relief
     * values, because that tool can target placed 3D models.
     */
    static final Map<String, Object> toolpathIntentProperty = Map.of(
        "type", "string",
        "enum", intentValues,
        "description",
        "The operation: cut_through (profile through the material), "
            + "vcarve (V-bit carving), pocket (clear the inside flat), "
            + "on_line (shallow groove along the line), texture "
            + "(carved decorative texture), relief_rough (3D Roughing "
            + "of a placed 3D model with an end mill), relief_finish "
            + "(3D Finishing of a placed 3D model with a ball nose), "
            + "relief_detail (Detail Finishing of a 3D model's fine "
            + "text or emboss with a small ball nose), none."
    );

    /**
     * Builds a minimal number-typed property, with no range limits, so any constraint lives only
     * in the description text.
     */
    static Map<String, Object> num(String description) {
        return Map.of("type", "number", "description", description);
    }

    /** Merge the entries of a over those of b: a wins. */
    static Map<String, Object> merging(
        Map<String, Object> a, Map<String, Object> b
    ) {
        // b is copied first and a is then written over it, so on a shared key a's value replaces
        // b's. In every call here the box fields and the extra fields have distinct keys, so the
        // result is their union.
        var out = new LinkedHashMap<>(b);
        out.putAll(a);
        return out;
    }

    /**
     * The arguments alternate key and value. An odd count fails on kv[i + 1], and a non-String key
     * fails the cast. Unlike Map.of, this has no pair limit and allows nesting any value, such as
     * integers and child maps.
     */
    static Map<String, Object> map(Object... kv) {
        var m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /**
     * The rawValue of each PatternType, in enum order, becomes the enum for create_pattern's type
     * argument.
     */
    private static List<String> patternTypes() {
        var out = new ArrayList<String>();
        for (var t : AssistantCommand.PatternType.values())
            out.add(t.rawValue());
        return out;
    }

    /**
     * The rawValue of each SelectionAction becomes the enum for modify_selection's action.
     */
    private static List<String> selectionActions() {
        var out = new ArrayList<String>();
        for (var a : AssistantCommand.SelectionAction.values())
            out.add(a.rawValue());
        return out;
    }

    /**
     * These are the four bounding-box fields shared by create_rectangle, create_svg_path,
     * create_pattern and generate_artwork; y is the bottom edge because the design's Y axis points
     * up.
     */
    static final Map<String, Object> boxProperties = Map.of(
        "x", num("Left edge of the bounding box in mm."),
        "y", num("Bottom edge of the bounding box in mm (Y is up)."),
        "width", num("Width of the bounding box in mm."),
        "height", num("Height of the bounding box in mm.")
    );

    /** The tool names of the full (non-creative) schema set. */
    public static final List<String> names;

    /**
     * ORDER_MAP_ENTRIES_BY_KEYS sorts map keys at every nesting level during serialization, so a
     * schema's string depends only on its content. Lists such as required and enum keep their
     * given order.
     */
    private static final ObjectMapper SORTED =
        new ObjectMapper().configure(
            SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);

    /**
     * Wraps the tool's properties in a top-level object schema. additionalProperties false limits
     * arguments to the listed keys, and keys absent from required are optional. For example,
     * create_rectangle serializes with its keys in the order additionalProperties, properties,
     * required, type.
     */
    static String schema(
        Map<String, Object> properties, List<String> required
    ) {
        var obj = new LinkedHashMap<String, Object>();
        obj.put("type", "object");
        obj.put("properties", properties);
        obj.put("required", required);
        obj.put("additionalProperties", false);
        try {
            return SORTED.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            // On a serialization failure, the tool gets the empty object schema "{}" instead of
            // raising an exception.
            return "{}";
        }
    }

    /**
     * Every assistant-facing tool schema.
     *
     * @param creative true to prompt for premium artwork and allow
     *     text whenever it complements the design; false for
     *     subject-only line art and text only when the user asked
     *     for it.
     * @param editing true to include transform_group and
     *     delete_group.
     */
    public static List<ToolSchema> schemas(
        boolean creative, boolean editing
    ) {
        // The list order is the order in which the tools are offered, and names copies that order.
        var tools = new ArrayList<ToolSchema>();

        // The four box fields plus cornerRadius and intent. cornerRadius is not in required, so
        // sharp corners are the case when it is omitted.
        tools.add(new ToolSchema(
            "create_rectangle",
            "Create a rectangle (optionally with rounded corners) from "
                + "its bottom-left corner. Professional usage: decorative "
                + "borders inset 5-8 % of the shorter side with ON_LINE "
                + "intent; cut-through outlines and frames with "
                + "CUT_THROUGH; recessed panels with POCKET. Double "
                + "borders: outer ON_LINE about 5 % in, inner CUT_THROUGH "
                + "or ON_LINE about 8 % in.",
            schema(
                merging(boxProperties, map(
                    "cornerRadius",
                    num("Corner radius in mm (0 for sharp corners)."),
                    "intent", intentProperty
                )),
                List.of("x", "y", "width", "height", "intent")
            )
        ));

        // Only center, radii and intent. A circle is expressed as rx equal to ry; there is no
        // separate radius field.
        tools.add(new ToolSchema(
            "create_ellipse",
            "Create an ellipse or circle from its center and radii. "
                + "Professional usage: medallions and award emblems are "
                + "circles (rx = ry); small decorative corner circles "
                + "5-10 mm radius. CUT_THROUGH for outlines, POCKET or "
                + "VCARVE for filled shapes.",
            schema(
                map(
                    "cx", num("Center X in mm."),
                    "cy", num("Center Y in mm."),
                    "rx", num("Horizontal radius in mm."),
                    "ry", num("Vertical radius in mm (same as rx "
                        + "for a circle)."),
                    "intent", intentProperty
                ),
                List.of("cx", "cy", "rx", "ry", "intent")
            )
        ));

        // sides is the only integer-typed field in these schemas, bounded from 3 to 64.
        // rotationDeg and starInnerRatio are optional, and per its description, an absent
        // starInnerRatio means a plain polygon.
        tools.add(new ToolSchema(
            "create_polygon",
            "Create a regular polygon or a star from its center. Stars "
                + "(starInnerRatio 0.4-0.6) make good award motifs and "
                + "accents.",
            schema(
                map(
                    "cx", num("Center X in mm."),
                    "cy", num("Center Y in mm."),
                    "radius", num("Outer radius in mm."),
                    "sides", map(
                        "type", "integer",
                        "minimum", 3, "maximum", 64,
                        "description",
                        "Number of sides, or points for a star."
                    ),
                    "rotationDeg", num(
                        "Rotation in degrees, counter-clockwise."
                    ),
                    "starInnerRatio", num(
                        "For a star: inner radius as a fraction of the "
                            + "outer radius (0.4–0.6 looks right). "
                            + "Omit for a polygon."
                    ),
                    "intent", intentProperty
                ),
                List.of("cx", "cy", "radius", "sides", "intent")
            )
        ));

        // points must hold at least two items, each exactly two numbers. For example, [[10, 50],
        // [90, 50]] is a single horizontal segment. closed is optional.
        tools.add(new ToolSchema(
            "create_line",
            "Create a straight line or a polyline through points, "
                + "optionally closed into a shape. Professional usage: "
                + "decorative dividers between sections are horizontal "
                + "lines 30-60 % of the material width, centered, "
                + "ON_LINE intent.",
            schema(
                map(
                    "points", map(
                        "type", "array",
                        "minItems", 2,
                        "items", map(
                            "type", "array",
                            "items", map("type", "number"),
                            "minItems", 2, "maxItems", 2
                        ),
                        "description", "Points as [x, y] pairs in mm."
                    ),
                    "closed", map(
                        "type", "boolean",
                        "description", "Join the last point back to "
                            + "the first."
                    ),
                    "intent", intentProperty
                ),
                List.of("points", "intent")
            )
        ));

        // The path's coordinates are unitless, and its size and place come from the required box
        // fields. flipY is optional, with true as the stated default.
        tools.add(new ToolSchema(
            "create_svg_path",
            "Draw any custom shape as SVG path data (M, L, H, V, C, S, "
                + "Q, T, A, Z). The path is scaled to fit the box, "
                + "keeping its aspect ratio. Use closed subpaths for "
                + "anything to be carved or cut.",
            schema(
                merging(boxProperties, map(
                    "d", map(
                        "type", "string",
                        "description",
                        "SVG path data in any units; it is fitted into "
                            + "the box."
                    ),
                    "flipY", map(
                        "type", "boolean",
                        "description", "SVG has Y down; true (default) "
                            + "flips it so the shape is upright."
                    ),
                    "intent", intentProperty
                )),
                List.of("d", "x", "y", "width", "height", "intent")
            )
        ));

        // Only the opening sentence depends on creative; the typography guide is appended in both
        // modes. align is required, while font, bold and italic are optional. For example, on 300
        // × 200 mm stock, the 11 % title rule gives a cap height of 22 mm.
        tools.add(new ToolSchema(
            "create_text",
            (creative
                ? "Add text as carvable outlines. Use when text "
                    + "complements or completes the design."
                : "Add text as carvable outlines. Use ONLY when the "
                    + "user explicitly requested specific text content."
            ) + " TYPOGRAPHY GUIDE: main titles about 11 % of the "
                + "shorter material side in cap height, subtitles about "
                + "6 %, details about 4 %, never below the minimum. "
                + "VCARVE for primary text. Center-align formal designs "
                + "(x = material center, align center). Leave gaps of "
                + "about 5 % of the shorter side between text blocks.",
            schema(
                map(
                    "text", map(
                        "type", "string",
                        "description",
                        "The words to set. Newlines start new lines."
                    ),
                    "x", num(
                        "Baseline anchor X in mm: the left end, center "
                            + "or right end of the text per align."
                    ),
                    "y", num(
                        "Baseline Y in mm of the first line "
                            + "(letters stand on it)."
                    ),
                    "capHeight", num(
                        "Height of capital letters in mm."
                    ),
                    "font", map(
                        "type", "string",
                        "description",
                        "Font family name, e.g. Helvetica, Georgia, "
                            + "Futura. Omit for the default."
                    ),
                    "bold", map("type", "boolean"),
                    "italic", map("type", "boolean"),
                    "align", map(
                        "type", "string",
                        "enum", List.of("left", "center", "right")
                    ),
                    "intent", intentProperty
                ),
                List.of("text", "x", "y", "capHeight", "align", "intent")
            )
        ));

        tools.add(new ToolSchema(
            "create_pattern",
            "Fill a box with a repeating pattern of lines or shapes. "
                + "Professional usage: grid for backgrounds, hexagon "
                + "for a modern look, diamond for classic elegance, "
                + "wave for organic texture. ON_LINE for subtle "
                + "backgrounds, CUT_THROUGH for bold fretwork.",
            schema(
                merging(boxProperties, map(
                    "type", map("type", "string", "enum", patternTypes()),
                    "spacing", num("Distance between repeats in mm."),
                    "intent", intentProperty
                )),
                List.of("type", "x", "y", "width", "height",
                    "spacing", "intent")
            )
        ));

        // Each branch adds a tool named generate_artwork with the same arguments and required
        // list; only the descriptions differ. So creative changes wording, not the set of tool
        // names.
        if (creative) {
            tools.add(new ToolSchema(
                "generate_artwork",
                "Generate premium AI artwork for logos, illustrations, "
                    + "ornamental designs, laurel wreaths, emblems, "
                    + "decorative motifs, portraits or complex imagery, "
                    + "turned into carvable vectors. Use it for any "
                    + "visual element beyond basic shapes. You may "
                    + "compose full premium layouts including borders, "
                    + "textures and decorative elements. width and "
                    + "height are the maximum bounding box in mm; "
                    + "aspect ratio is preserved automatically.",
                schema(
                    merging(boxProperties, map(
                        "prompt", map(
                            "type", "string",
                            "description",
                            "Detailed description: style (elegant, "
                                + "ornate, minimalist), subject, and "
                                + "composition. May include decorative "
                                + "borders, backgrounds or text when "
                                + "appropriate."
                        ),
                        "intent", intentProperty
                    )),
                    List.of("prompt", "x", "y", "width", "height", "intent")
                )
            ));
        } else {
            tools.add(new ToolSchema(
                "generate_artwork",
                "Generate a carving-ready line-art illustration and "
                    + "turn it into vectors. The prompt must describe "
                    + "ONLY the subject — no backgrounds, borders, "
                    + "frames, text, labels or decorative extras unless "
                    + "the user explicitly asked for them. width and "
                    + "height are the maximum bounding box in mm; "
                    + "aspect ratio is preserved automatically.",
                schema(
                    merging(boxProperties, map(
                        "prompt", map(
                            "type", "string",
                            "description",
                            "Subject-only description for the "
                                + "illustration. Example: 'a chihuahua "
                                + "dog standing, side view'. "
                                + "Do NOT include background, border, "
                                + "text, or scene elements unless the "
                                + "user requested them."
                        ),
                        "intent", intentProperty
                    )),
                    List.of("prompt", "x", "y", "width", "height", "intent")
                )
            ));
        }

        // Only prompt is required. width and height are suggestions the user confirms later, and
        // unlike the drawing tools, this one takes no intent.
        tools.add(new ToolSchema(
            "generate_relief",
            "Generate a 3D relief (a carved sculpture, bas-relief or "
                + "3D model of a subject) as a grayscale depth map: "
                + "white is high, black is low. Use it when the user "
                + "asks for a 3D relief, a 3D carving or a 3D model of "
                + "something; use generate_artwork for flat vector art. "
                + "The depth map is shown under your reply with a "
                + "“Use this relief…” button: the user then confirms "
                + "its size and depth in the Import 3D Model sheet, so "
                + "nothing is on the material until they do. Pictures "
                + "the user attached are given to the image model as "
                + "references when it can use them.",
            schema(
                map(
                    "prompt", map(
                        "type", "string",
                        "description",
                        "The subject to sculpt, e.g. 'a wild turkey, "
                            + "side view, tail fanned'. Describe only "
                            + "the subject: no text, border or "
                            + "background."
                    ),
                    "width", num(
                        "Suggested width on the material in mm "
                            + "(optional; the user confirms it)."
                    ),
                    "height", num(
                        "Suggested height on the material in mm "
                            + "(optional)."
                    ),
                    "reference", map(
                        "type", "string",
                        "description",
                        "The file name of one attached picture to work "
                            + "from (optional; every attached picture "
                            + "is used when omitted)."
                    )
                ),
                List.of("prompt")
            )
        ));

        // action is restricted to the SelectionAction raw values. prompt is optional because only
        // some actions need it.
        tools.add(new ToolSchema(
            "modify_selection",
            "Modify the vectors the user has selected: fill their "
                + "area with a pattern, clear them, add a pattern, or "
                + "outline them.",
            schema(
                map(
                    "action", map(
                        "type", "string",
                        "enum", selectionActions()
                    ),
                    "prompt", map(
                        "type", "string",
                        "description", "What to fill or draw, when "
                            + "the action needs it."
                    )
                ),
                List.of("action")
            )
        ));

        // This uses toolpathIntentProperty, so relief intents are accepted here. pattern has a
        // fixed enum, whereas toolType is a free string whose allowed bit names appear only in the
        // description.
        tools.add(new ToolSchema(
            "suggest_toolpath",
            "Record a machining operation (pocket, V-carve, profile, "
                + "on-line groove, texture, or 3D roughing / finishing "
                + "/ detail on a placed 3D model) for existing groups, "
                + "the selection or a 3D model. ALWAYS call this when "
                + "the user asks for a toolpath or operation; "
                + "describing it in words records nothing. It opens "
                + "as a draft the user reviews; nothing is cut or "
                + "exported automatically. For a textured background "
                + "(basket weave, wood grain, waves, hammered, rattan, "
                + "twill), use intent texture on a closed shape "
                + "covering the area and give pattern and tileSize. "
                + "For a placed 3D model (listed as Model M1… in the "
                + "design summary) call it twice: relief_rough then "
                + "relief_finish, and relief_detail only when the "
                + "model has fine text or emboss; never pocket or "
                + "vcarve a model's frame.",
            schema(
                map(
                    "pathRefs", map(
                        "type", "array",
                        "items", map("type", "string"),
                        "description",
                        "Group labels from the design summary (e.g. "
                            + "\"G2\"), \"selection\" (the vectors "
                            + "the user has selected; ungrouped ones "
                            + "are grouped for you), \"last\" / "
                            + "\"all\", or for 3D models their label "
                            + "(\"M1\"), their frame's group, or "
                            + "\"the model\" (every placed model)."
                    ),
                    "intent", toolpathIntentProperty,
                    "depth", num(
                        "Cut depth in mm; omit for the default "
                            + "(3D toolpaths follow the model's depth)."
                    ),
                    "toolType", map(
                        "type", "string",
                        "description",
                        "Preferred bit type: endMill, ballNose, "
                            + "taperedBallNose, vBit, drill."
                    ),
                    "pattern", map(
                        "type", "string",
                        "enum", List.of(
                            "basketWeave", "woodGrain", "waves",
                            "hammered", "rattan", "twill"
                        ),
                        "description",
                        "Texture pattern, for intent texture."
                    ),
                    "tileSize", num(
                        "Texture tile size in mm (basket weave "
                            + "block, grain or wave spacing, hammer "
                            + "mark), for intent texture. 15-40 mm "
                            + "suits most signs."
                    )
                ),
                List.of("pathRefs", "intent")
            )
        ));

        // When editing is false, these two tools are left out, so the resulting list has two fewer
        // entries.
        if (editing) {
            // Every transform field except ref is optional. Per the descriptions, an absent scale
            // corresponds to 1, which leaves the size unchanged.
            tools.add(new ToolSchema(
                "transform_group",
                "Move, scale or rotate an existing group from the design "
                    + "summary instead of drawing it again. Use for "
                    + "requests like \"make the title bigger\" or \"move "
                    + "the logo up\".",
                schema(
                    map(
                        "ref", map(
                            "type", "string",
                            "description", "Group label from the design "
                                + "summary (e.g. \"G2\"), \"selection\" (the vectors the "
                                + "user has selected), or "
                                + "\"last\" / \"all\"."
                        ),
                        "dx", num("Move right by this many mm "
                            + "(negative moves left)."),
                        "dy", num("Move up by this many mm "
                            + "(negative moves down)."),
                        "scale", num("Uniform scale about the group's "
                            + "center; 1 leaves the size, 1.5 is 50% bigger."),
                        "rotationDeg", num("Rotate about the center, "
                            + "degrees counter-clockwise.")
                    ),
                    List.of("ref")
                )
            ));

            // delete_group takes only the ref, using the same label vocabulary as transform_group.
            tools.add(new ToolSchema(
                "delete_group",
                "Remove an existing group from the design.",
                schema(
                    map(
                        "ref", map(
                            "type", "string",
                            "description", "Group label from the "
                                + "design summary, \"selection\", or \"last\" "
                                + "/ \"all\"."
                        )
                    ),
                    List.of("ref")
                )
            ));
        }

        // Each call builds a new mutable list, so callers can add or remove entries without
        // affecting later calls.
        return tools;
    }

    /**
     * The single-flag overload always includes the editing tools.
     */
    public static List<ToolSchema> schemas(boolean creative) {
        return schemas(creative, true);
    }

    static {
        // names uses the non-creative set with editing enabled. Because the creative and
        // non-creative sets differ only in descriptions, the names are the same for either
        // creative value. This block must stay after SORTED, boxProperties and both intent
        // properties: moved earlier, schemas() would read null fields and fail during class
        // initialization.
        var n = new ArrayList<String>();
        for (var t : schemas(false)) n.add(t.name());
        names = List.copyOf(n);
    }
}
