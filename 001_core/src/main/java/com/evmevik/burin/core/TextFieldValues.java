/*
 * Gathers the values that text fields resolve against: the date and time of an instant in a given
 * zone, a file name, the project's text counter, its material label and its job name. The
 * two-argument factory uses the current instant and the system zone, and withHour copies a
 * snapshot with only the hour changed.
 */
package com.evmevik.burin.core;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

/** The snapshot a text's {@code {...}} fields resolve against. */
public record TextFieldValues(
        int year, int month, int day,           // month 1-12, day of month
        int hour, int minute, int second,
        int weekday,                            // 1=Sunday … 7=Saturday
        String file,                            // "{file}"
        long counter,                           // "{counter}"
        String material,                        // "{material}"
        String job) {                           // "{job}"

    public static TextFieldValues of(Project project, String fileName,
                                     Instant date, ZoneId zone) {
        // Converting to the zone first makes every date and time field the local wall-clock
        // reading there.
        ZonedDateTime t = date.atZone(zone);
        // A null or empty name becomes "Untitled".
        String file = (fileName == null || fileName.isEmpty()) ? "Untitled" : fileName;
        // Java numbers Monday 1 to Sunday 7; modulo 7 plus one shifts this to Sunday 1, so Sunday
        // 7 gives 1, Monday 1 gives 2 and Saturday 6 gives 7.
        return new TextFieldValues(
            t.getYear(), t.getMonthValue(), t.getDayOfMonth(),
            t.getHour(), t.getMinute(), t.getSecond(),
            t.getDayOfWeek().getValue() % 7 + 1,
            file,
            project.textCounter(),
            project.job.species.label(),
            project.job.name);
    }

    public static TextFieldValues of(Project project, String fileName) {
        // The result depends on the moment of the call.
        return of(project, fileName, Instant.now(), ZoneId.systemDefault());
    }

    /** A copy with the hour replaced. */
    public TextFieldValues withHour(int h) {
        return new TextFieldValues(year, month, day, h, minute, second, weekday,
                                   file, counter, material, job);
    }
}
