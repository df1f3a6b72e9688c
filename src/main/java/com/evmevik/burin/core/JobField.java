package com.evmevik.burin.core;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class JobField {
    public enum Kind {
        text, list, number, choice, date;

        public String id() {
            return rawValue;
        }

        public String label() {
            switch (this) {
                case text:   return "Text";
                case list:   return "List";
                case number: return "Number";
                case choice: return "Choice";
                case date:   return "Date";
            }
            return "";
        }

        /** Whether values of this kind advance from a stored position. */
        public boolean hasPosition() {
            // Only list and number values depend on position; text, choice and date ignore it.
            return this == list || this == number;
        }

        public final String rawValue;
        Kind() { this.rawValue = this.name(); }

        public static Kind fromRawValue(String raw) {
            for (Kind k : values()) if (k.rawValue.equals(raw)) return k;
            return null;
        }
    }

    public JobField() {}

    public JobField(String name, Kind kind) {
        this.name = name;
        this.kind = kind;
    }

    /**
     * A new random ID on every construction, so deserialized fields get their ID from the JSON
     * only when "id" is present.
     */
    @com.fasterxml.jackson.annotation.JsonProperty("id")
    public UUID id = UUID.randomUUID();

    @com.fasterxml.jackson.annotation.JsonProperty("name")
    public String name = "";

    /** The field's kind. */
    @com.fasterxml.jackson.annotation.JsonIgnore
    public Kind kind = Kind.text;

    /** Ask for this field before running. */
    @com.fasterxml.jackson.annotation.JsonProperty("askBeforeRunning")
    public boolean askBeforeRunning;

    @com.fasterxml.jackson.annotation.JsonProperty("text")
    public String text = "";

    @com.fasterxml.jackson.annotation.JsonProperty("values")
    public String values = "";

    @com.fasterxml.jackson.annotation.JsonProperty("chosen")
    public String chosen = "";

    @com.fasterxml.jackson.annotation.JsonProperty("start")
    public int start = 1;

    @com.fasterxml.jackson.annotation.JsonProperty("step")
    public int step = 1;

    @com.fasterxml.jackson.annotation.JsonProperty("digits")
    public int digits = 0;

    @com.fasterxml.jackson.annotation.JsonProperty("datePattern")
    public String datePattern = "yyyy-MM-dd";

    @com.fasterxml.jackson.annotation.JsonProperty("shiftDays")
    public int shiftDays = 0;

    /**
     * Where the next value comes from.
     */
    @com.fasterxml.jackson.annotation.JsonIgnore
    public int position = 0;

    /** The kind as serialized under "type". */
    @JsonGetter("type")
    String typeJson() {
        return kind.rawValue;
    }

    /** Reads the kind; unknown values fall back to text. */
    @JsonSetter("type")
    void setTypeJson(String raw) {
        Kind k = Kind.fromRawValue(raw);
        // An unknown or missing type string becomes text instead of failing the whole load.
        kind = k != null ? k : Kind.text;
    }

    @JsonGetter("position")
    int positionJson() {
        return position;
    }

    /** Reads the position, clamping negative values to zero. */
    @JsonSetter("position")
    void setPositionJson(int p) {
        // Deserialized positions are never negative; the position(int) builder does not clamp.
        position = Math.max(0, p);
    }

    /**
     * Whether to ask for this field before running.
     */
    public JobField ask(boolean on) {
        this.askBeforeRunning = on;
        return this;
    }

    /**
     * Set the literal value of a text field.
     */
    public JobField text(String value) {
        this.text = value;
        return this;
    }

    /**
     * Set the values of a list or choice field.
     */
    public JobField values(String value) {
        this.values = value;
        return this;
    }

    /**
     * Set the chosen option of a choice field.
     */
    public JobField chosen(String value) {
        this.chosen = value;
        return this;
    }

    /**
     * Set the start, step and zero padding of a number field.
     */
    public JobField number(int start, int step, int digits) {
        this.start = start;
        this.step = step;
        this.digits = digits;
        return this;
    }

    /**
     * Set the pattern and day shift of a date field.
     */
    public JobField date(String pattern, int shiftDays) {
        this.datePattern = pattern;
        this.shiftDays = shiftDays;
        return this;
    }

    /**
     * Set the stored position.
     */
    public JobField position(int position) {
        this.position = position;
        return this;
    }

    /**
     * Get a copy of this field.
     */
    public JobField copy() {
        JobField f = new JobField(name, kind);
        // Keeps the same id, so the copy equals the original and is not a new field.
        f.id = id;
        f.askBeforeRunning = askBeforeRunning;
        f.text = text;
        f.values = values;
        f.chosen = chosen;
        f.start = start;
        f.step = step;
        f.digits = digits;
        f.datePattern = datePattern;
        f.shiftDays = shiftDays;
        f.position = position;
        return f;
    }

    /**
     * Get this field's name in braces.
     */
    public String token() {
        return "{" + name + "}";
    }

    /**
     * Get the values of a list field.
     */
    public List<String> entries() {
        return JobFields.splitList(values);
    }

    /**
     * Get the chosen option, falling back to the first.
     */
    public String chosenOption() {
        List<String> e = entries();
        if (e.contains(chosen)) return chosen;
        return e.isEmpty() ? "" : e.get(0);
    }

    /**
     * Get the value at an offset from the stored position, without moving it.
     */
    public String value(int offset, TextFieldValues v) {
        switch (kind) {
            case text:   return text;
            case list: {
                List<String> e = entries();
                if (e.isEmpty()) return "";
                // Wraps the offset position to the list length, so three entries at position 4
                // return entry 1.
                return e.get(JobFields.wrap(position + offset, e.size()));
            }
            case number:
                // Widened to long so a large step times position cannot overflow int. Padding is
                // capped at 0..12 digits.
                return TextFields.pad(start + (long) step * (position + offset),
                    Math.max(0, Math.min(digits, 12)));
            case choice: return chosenOption();
            case date:
                // An empty pattern falls back to the default ISO-style date pattern.
                return TextFields.format(v.shifted(shiftDays),
                    datePattern.isEmpty() ? "yyyy-MM-dd" : datePattern);
        }
        return "";
    }

    /**
     * Get the value at the stored position.
     */
    public String value(TextFieldValues v) {
        return value(0, v);
    }

    /**
     * Get the first count values without moving the position.
     */
    public List<String> preview(int count, TextFieldValues v) {
        List<String> out = new ArrayList<>();
        if (!kind.hasPosition()) {
            out.add(value(v));
            return out;
        }
        // A list preview stops at the number of entries instead of repeating them; a number
        // preview shows exactly count values.
        int n = (kind == Kind.list) ? Math.min(count, entries().size()) : count;
        for (int i = 0; i < n; i++) out.add(value(i, v));
        return out;
    }

    /**
     * Get a label for the value this field will fill next.
     */
    public String nextValueLabel(TextFieldValues v) {
        String shown = value(v);
        if (kind != Kind.list) return shown;
        int n = entries().size();
        if (n == 0) return "No values yet";
        // Shown one-based: position 5 in a list of 3 reads "(3 of 3)".
        return shown + " (" + (JobFields.wrap(position, n) + 1) + " of " + n + ")";
    }

    /**
     * Get how many values a list field has left before wrapping, or null
     * when it is not a list or has no values.
     */
    public Integer valuesLeft() {
        if (kind != Kind.list) return null;
        int n = entries().size();
        if (n == 0) return null;
        // Counts the current entry, so it runs from n at the first entry down to 1 at the last.
        return n - JobFields.wrap(position, n);
    }

    /**
     * Get the position that makes a number field's next value equal the
     * entered one, or null when it is not on the counter.
     */
    public Integer positionForNumber(int next) {
        // With a zero step every value equals start, so only start is reachable, at position 0.
        if (step == 0) return next == start ? 0 : null;
        int d = next - start;
        // The value must fall on the counter and not before start: start 1 and step 2 give 7 at
        // position 3, while 6 and -1 give null.
        return (d % step == 0 && d / step >= 0) ? d / step : null;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof JobField)) return false;
        JobField f = (JobField) o;
        return Objects.equals(id, f.id) && Objects.equals(name, f.name)
            && kind == f.kind && askBeforeRunning == f.askBeforeRunning
            && Objects.equals(text, f.text) && Objects.equals(values, f.values)
            && Objects.equals(chosen, f.chosen) && start == f.start && step == f.step
            && digits == f.digits && Objects.equals(datePattern, f.datePattern)
            && shiftDays == f.shiftDays && position == f.position;
    }
    @Override public int hashCode() {
        return Objects.hash(id, name, kind, askBeforeRunning, text, values,
            chosen, start, step, digits, datePattern, shiftDays, position);
    }
    @Override public String toString() {
        return "JobField(" + name + ", " + kind + ", position " + position + ")";
    }
}
