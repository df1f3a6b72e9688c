package com.evmevik.burin.core.assistant;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.evmevik.burin.core.catalog.ServicesText;
import com.evmevik.burin.core.extensions.ToolCall;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rescue tool calls written as text: some models print what they
 * meant to call instead of returning a structured tool call — as an
 * assistant message akin to {@code print(default_api.name({...}))}
 * or wrapped in {@code <tool_code>…</tool_code>} fences containing
 * the same shape. Sanitization strips all of these shapes from
 * replies.
 */
public final class ToolCallFallback {

    /** Unicode character classes for every pattern here. */
    private static final int ICU = Pattern.UNICODE_CHARACTER_CLASS;

    /** Word tokens that are enum values, quoted by normalize(). */
    static final Set<String> enumTokens;

    static {
        // Collects every bare word normalize() should quote: the enum raw values plus fixed words
        // used in alignment, references and bit types. Duplicates collapse.
        var s = new LinkedHashSet<String>();
        for (var i : AssistantIntent.values()) s.add(i.rawValue);
        for (var p : AssistantCommand.PatternType.values()) s.add(p.rawValue());
        for (var a : AssistantCommand.SelectionAction.values()) s.add(a.rawValue());
        s.addAll(List.of(
            "left", "center", "right", "last", "all",
            "selection", "selected", "endMill", "ballNose",
            "taperedBallNose", "vBit", "drill", "cut", "engrave",
            "score"
        ));
        enumTokens = Set.copyOf(s);
    }

    /** {@code name({args})} and {@code print(name({args}))} shapes. */
    static final Pattern callPattern = Pattern.compile(
        "(?:print\\s*\\(\\s*)?default_api\\.(\\w+)\\s*\\(\\s*\\{([^}]*)\\}"
            + "\\s*\\)",
        ICU
    );

    /**
     * Matches any word followed by a colon, so a word with a colon inside a quoted string value is
     * quoted too.
     */
    static final Pattern keyPattern = Pattern.compile("(\\w+)\\s*:", ICU);

    static final Pattern bareValuePattern = Pattern.compile(
        ":\\s*([a-zA-Z_][a-zA-Z0-9_]*)", ICU
    );

    private static final ObjectMapper JSON = new ObjectMapper();

    private ToolCallFallback() {}

    /** True when the reply may contain text-written tool calls. */
    public static boolean hasSimulatedCalls(String text) {
        // A cheap pre-check only; parse() may still find nothing.
        return text.contains("default_api.");
    }

    /** The text-written calls, in order; ids mark them recovered. */
    public static List<ToolCall> parse(String text) {
        var calls = new ArrayList<ToolCall>();
        var m = callPattern.matcher(text);
        // The args group stops at the first '}', so calls whose arguments contain nested objects
        // do not match this shape.
        while (m.find()) {
            String name = m.group(1);
            String json = normalize(m.group(2));
            // Calls whose arguments fail to become a JSON object are skipped, and the next call
            // gets the following id number.
            if (json == null) continue;
            calls.add(
                new ToolCall("fallback-" + (calls.size() + 1), name, json)
            );
        }
        return calls;
    }

    /** Pythonic args {@code key: "value"} to a JSON object string,
     * or null when the result is not an object. */
    static String normalize(String args) {
        // Keys become quoted.
        String s = keyPattern.matcher(args).replaceAll("\"$1\":");
        // Collapse doubled quotes.
        s = s.replace("\"\"", "\"");
        // Enum words become quoted.
        var out = new StringBuilder();
        var m = bareValuePattern.matcher(s);
        int last = 0;
        while (m.find()) {
            String token = m.group(1);
            out.append(s, last, m.start());
            // Other bare words such as true, false and null stay unquoted so they remain JSON
            // literals.
            if (enumTokens.contains(token)) {
                out.append(": \"").append(token).append('"');
            } else {
                out.append(m.group());
            }
            last = m.end();
        }
        out.append(s.substring(last));
        String json = "{" + out + "}";
        try {
            Object o = JSON.readValue(json, Object.class);
            // A non-object result, such as an empty args string producing {} that is then treated
            // as a map, returns null for anything that is not a Map.
            return o instanceof Map<?, ?> ? json : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Order matters: complete tool_code blocks are removed before an unclosed trailing opener,
     * which eats the rest of the reply, and print(...) wrappers are removed before bare calls. The
     * last pattern drops // line comments together with their newline.
     */
    private static final List<Pattern> sanitizePatterns = List.of(
        Pattern.compile("<tool_code>[\\s\\S]*?</tool_code>", ICU),
        Pattern.compile("<tool_code>[\\s\\S]*", ICU),
        Pattern.compile(
            "print\\s*\\(\\s*default_api\\.\\w+\\s*\\([^)]*\\)\\s*\\)"
                + "\\s*;?",
            ICU
        ),
        Pattern.compile(
            "default_api\\.\\w+\\s*\\([^)]*\\)\\s*;?", ICU
        ),
        Pattern.compile("//[^\\n]*\\n", ICU)
    );

    private static final Pattern blankLines = Pattern.compile("\\n{3,}");

    /** Remove text-written call syntax from a reply. */
    public static String sanitize(String text) {
        String s = text;
        for (var p : sanitizePatterns) {
            s = p.matcher(s).replaceAll("");
        }
        // Removals can leave runs of blank lines; these are collapsed to a single empty line.
        s = blankLines.matcher(s).replaceAll("\n\n");
        return ServicesText.trimWhitespace(s);
    }
}
