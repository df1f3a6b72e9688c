package com.evmevik.burin.core.machine;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evmevik.burin.core.catalog.CatalogJson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A workshop shortcut: a name for the button and the lines it types, in
 * order. The panel always has 4 buttons; blanks fill with {@link #defaults}
 * (Home, Unlock, Status, Settings).
 */
@JsonPropertyOrder({"name", "lines"})
public record Macro(@JsonProperty("name") String name, @JsonProperty("lines") List<String> lines) {
    /** The out-of-box buttons. */
    public static final List<Macro> defaults = List.of(
            new Macro("Home", List.of("$H")),
            new Macro("Unlock", List.of("$X")),
            new Macro("Status", List.of("?")),
            new Macro("Settings", List.of("$$")));

    public static final int buttonCount = 4;

    @JsonCreator
    public Macro { lines = List.copyOf(lines); }

    /** The panel contents: the saved macros, blanks filled by defaults. */
    public static List<Macro> buttons(List<Macro> saved) {
        List<Macro> out = new ArrayList<>();
        for (int i = 0; i < buttonCount; i++) {
            // A saved list longer than buttonCount is cut to four; a shorter one takes defaults by
            // position.
            out.add(i < saved.size() ? saved.get(i) : defaults.get(i));
        }
        return out;
    }

    /** A line's completion budget in seconds: a homing cycle is the slow one. */
    public static double timeout(String line) {
        // The check ignores case, so "$h" also gets the 120-second budget.
        return line.toUpperCase(Locale.ROOT).startsWith("$H") ? 120 : 10;
    }


    public ObjectNode toJson() {
        ObjectNode o = CatalogJson.object();
        o.put("name", name);
        o.set("lines", CatalogJson.strings(lines));
        return o;
    }

    public static Macro fromJson(JsonNode n) {
        // A missing "lines" is an error, while a missing name is left to CatalogJson.string.
        List<String> lines = CatalogJson.optStrings(n, "lines");
        if (lines == null) {
            throw new CatalogJson.DecodingError("A macro has no \"lines\".");
        }
        return new Macro(CatalogJson.string(n, "name"), lines);
    }

    public static ArrayNode toJson(List<Macro> macros) {
        ArrayNode a = CatalogJson.object().arrayNode();
        for (Macro m : macros) {
            a.add(m.toJson());
        }
        return a;
    }
}
