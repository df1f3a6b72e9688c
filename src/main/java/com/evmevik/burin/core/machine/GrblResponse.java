/*
 * Decodes one received line into a response record by testing, in a fixed order, for ok, error:,
 * ALARM:, a status report, a banner, a $n= setting and a bracketed message, falling back to Other;
 * the first match wins.
 */
package com.evmevik.burin.core.machine;

import java.util.Locale;

/** One line of controller output, decoded out of what the GrblConnection receives. */
public sealed interface GrblResponse
        permits GrblResponse.Ok, GrblResponse.Error, GrblResponse.Alarm, GrblResponse.Status, GrblResponse.Welcome, GrblResponse.Setting, GrblResponse.Message, GrblResponse.Other {
    record Ok() implements GrblResponse {}

    record Error(int code) implements GrblResponse {}

    record Alarm(int code) implements GrblResponse {}

    record Status(GrblStatus status) implements GrblResponse {}

    record Welcome(String banner) implements GrblResponse {}

    record Setting(int number, String value) implements GrblResponse {}

    record Message(String text) implements GrblResponse {}

    record Other(String text) implements GrblResponse {}

    static GrblResponse parse(String raw) {
        String line = raw.strip();
        if (line.equals("ok")) return new Ok();
        if (line.startsWith("error:")) {
            Integer n = Grbl.parseInt(line.substring(6));
            // An error whose code can't be read as a whole number is reported as code 0.
            return new Error(n == null ? 0 : n);
        }
        if (line.startsWith("ALARM:")) {
            Integer n = Grbl.parseInt(line.substring(6));
            return new Alarm(n == null ? 0 : n);
        }
        // Status is tried before the banner test, so a line GrblStatus.parse accepts stays a
        // Status whatever its first letters.
        GrblStatus s = GrblStatus.parse(line);
        if (s != null) return new Status(s);
        // The case is ignored here, so lines starting "Grbl" and "GRBL" both count as a banner.
        if (line.toLowerCase(Locale.ROOT).startsWith("grbl")) return new Welcome(line);
        int eq = line.indexOf('=');
        // "$22=1" becomes Setting(22, "1"); when the text between $ and = isn't a number, the line
        // falls through to the later tests.
        if (line.startsWith("$") && eq >= 0) {
            Integer n = Grbl.parseInt(line.substring(1, eq));
            if (n != null) return new Setting(n, line.substring(eq + 1));
        }
        if (line.startsWith("[")) return new Message(line);
        return new Other(line);
    }
}
