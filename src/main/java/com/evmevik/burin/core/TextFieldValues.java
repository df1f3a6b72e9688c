package com.evmevik.burin.core;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

/** Values fields substitute from. */
public record TextFieldValues(int year, int month, int day, int hour, int minute, int second,
                       int weekday, String file, long counter, String material,
                       String job, List<JobField> jobFields, int positionOffset) {
    public TextFieldValues(int year, int month, int day, int hour, int minute, int second,
                           int weekday, String file, long counter, String material, String job) {
        // No job fields, and position offset 0.
        this(year, month, day, hour, minute, second, weekday, file, counter, material, job, List.of(), 0);
    }
    /** Snapshots the clock and counter; an empty or missing file name becomes "Untitled". */
    public static TextFieldValues of(Project project, String file, Instant now, ZoneId zone) {
        ZonedDateTime t = now.atZone(zone);
        // The name is only replaced when empty or null; whitespace stays as given.
        if (file == null || file.isEmpty()) file = "Untitled";
        return new TextFieldValues(t.getYear(), t.getMonthValue(), t.getDayOfMonth(),
                t.getHour(), t.getMinute(), t.getSecond(),
                t.getDayOfWeek().getValue() % 7 + 1, // java DayOfWeek is Mon=1..Sun=7; here Sun=1..Sat=7
                file, project.textCounter(), project.job.species.label(), project.job.name,
                project.copyJobFields(), 0);
    }
    public static TextFieldValues of(Project project, String file) {
        return of(project, file, Instant.now(), ZoneId.systemDefault());
    }

    /** Copy with a different hour. */
    public TextFieldValues withHour(int h) {
        return new TextFieldValues(year, month, day, h, minute, second, weekday, file, counter, material, job, jobFields, positionOffset);
    }
    /** Copy with other job fields. */
    public TextFieldValues withJobFields(List<JobField> fields) {
        return new TextFieldValues(year, month, day, hour, minute, second, weekday, file, counter, material, job, fields, positionOffset);
    }
    /** Values for copy {@code i}: counter and position offset both shift by {@code i}. */
    public TextFieldValues forCopy(int i) {
        // Copy i gets counter + i, so copy 0 matches the original.
        return new TextFieldValues(year, month, day, hour, minute, second, weekday, file, counter + i, material, job, jobFields, positionOffset + i);
    }

    /** Date moved by {@code days}, using the civil-date math of {@link JobFields}. */
    public TextFieldValues shifted(int days) {
        // Zero days returns this same instance.
        if (days == 0) return this;
        // The weekday is recomputed from the shifted day number rather than carried over.
        int z = JobFields.daysFromCivil(year, month, day) + days;
        int[] ymd = JobFields.civilFromDays(z);
        return new TextFieldValues(ymd[0], ymd[1], ymd[2], hour, minute, second,
            JobFields.weekday(z), file, counter, material, job, jobFields, positionOffset);
    }
}
