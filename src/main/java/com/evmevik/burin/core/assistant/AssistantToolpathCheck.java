package com.evmevik.burin.core.assistant;

import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Spots a reply that talks about machining without recording it: the "Make Toolpaths for These"
 * button only appears when suggest_toolpath was called, so a reply that only describes an
 * operation is asked once more to record it.
 */
public final class AssistantToolpathCheck {
    private AssistantToolpathCheck() {}

    /** Operation words: toolpaths, pockets, profiles, cutting out or through, 3D roughing and finishing. */
    private static final Pattern operations = Pattern.compile(
            "\\btool\\s?paths?\\b|\\bpocket(s|ing|ed)?\\b|\\bprofile (cut|toolpath|pass)|"
                    + "\\bcut(ting)?[ -](it |them )?(out|through)\\b|\\broughing\\b|\\bfinishing pass",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /** Whether the reply text talks about a machining operation. */
    public static boolean mentionsToolpaths(String text) {
        // Null reads as no mention. "toolpaths", "Pocketing" and "cut them out" match; "cut" alone
        // does not.
        return text != null && operations.matcher(text).find();
    }

    /** Whether the commands record an operation: a suggest_toolpath call with a reference that resolves. */
    public static boolean recordsToolpath(List<AssistantCommand> commands, Predicate<String> resolves) {
        for (AssistantCommand c : commands) {
            // A suggest_toolpath whose references all fail to resolve does not count as recorded.
            if (c instanceof AssistantCommand.SuggestToolpath s && s.refs().stream().anyMatch(resolves)) return true;
        }
        return false;
    }

    /** Whether the reply is the single word "none" (the answer when no operation was proposed). */
    public static boolean saysNone(String text) {
        if (text == null) return false;
        // Strips quotes, backticks and emphasis marks at both ends, plus a trailing period or
        // exclamation mark. "**None.**" counts; "none of these" does not.
        String t = text.strip().toLowerCase(Locale.ROOT).replaceAll("^[\\s*_\"'“”`]+|[\\s*_\"'“”`.!]+$", "");
        return t.equals("none");
    }
}
