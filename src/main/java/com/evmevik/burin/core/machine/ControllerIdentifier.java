package com.evmevik.burin.core.machine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Turns what the controller says into an identity: its welcome banner, its info lines
 * ("[VER:...]", "[FIRMWARE:...]", "[BOARD:...]", "[PRODUCER:...]") and its status reports,
 * together with the configured flavor and the chosen model.
 *
 * It also keeps the first few lines the controller said (at most {@link #heardLimit}, each cut to
 * {@link #heardLength} characters) for reports.
 */
public final class ControllerIdentifier {

    /** How many heard lines are kept. */
    public static final int heardLimit = 3;
    /** How long one kept line may be before it is cut. */
    public static final int heardLength = 80;

    /** What the info lines of one exchange said. */
    private static final class Info {
        boolean seen = false;
        ControllerFirmware firmware;
        String version;
        String board;
        String producer;
    }

    public final GrblFlavor flavor;
    public final ControllerModel chosen;        // null with the nextWave flavor and for picks outside the GRBL family

    /** The identity settled so far. */
    private ControllerIdentity identity;

    /** The first few lines the controller said, for the report. */
    private final List<String> heard = new ArrayList<>();

    /** Whether a status line has been heard (only the first one is noted). */
    private boolean heardStatus = false;

    /** What the current info exchange has said so far. */
    private Info info = new Info();

    public ControllerIdentifier(GrblFlavor flavor, ControllerModel chosen) {
        this.flavor = flavor;
        // The pick counts only for GRBL-family models, and not with the nextWave flavor
        this.chosen = flavor != GrblFlavor.nextWave
                && chosen != null && chosen.family() == ControllerFamily.grbl
                ? chosen
                : null;
    }

    /** Plain GRBL 1.1, no model picked. */
    public ControllerIdentifier() {
        this(GrblFlavor.grbl11, null);
    }

    /** The identity settled so far, or null. */
    public ControllerIdentity identity() {
        return identity;
    }

    /**
     * The settled firmware, or what the current info exchange suggests while nothing is settled.
     */
    public ControllerFirmware likelyFirmware() {
        return identity != null ? identity.firmware() : info.firmware;
    }

    /** What the controller has said, in the order it said it. */
    public List<String> heard() { return Collections.unmodifiableList(heard); }

    /**
     * Feeds one incoming line. Returns the new identity when this line settles one,
     * null otherwise (the settled answer keeps standing).
     */
    public ControllerIdentity hear(String raw) {
        // Surrounding whitespace and the CR of a CRLF ending are dropped before anything is
        // compared, so " ok\r" counts as "ok" and a blank line is ignored.
        String line = raw.strip();
        if (line.isEmpty()) return null;
        // "ok" is never kept, so the few heard slots go to lines that say something about the
        // controller.
        if (!line.equals("ok")) note(line);
        if (line.startsWith("[")) {
            readInfo(line);
            return null; // info lines feed the exchange; each verdict comes when that exchange closes
        }
        // Only a welcome banner settles directly; any other plain line (errors, alarms, settings)
        // falls through to null.
        if (GrblResponse.parse(line) instanceof GrblResponse.Welcome w) {
            ControllerIdentity i = identify(w.banner());
            return i == null ? null : settle(i);
        }
        return null;
    }

    /**
     * Settles what the info exchange established, once it is over. Clears the exchange state
     * either way.
     */
    public ControllerIdentity infoAnswered() {
        // The exchange is swapped for a fresh one before anything can return, so a failed or empty
        // exchange never leaks into the next one.
        Info i = info;
        info = new Info();
        // Without a VER line or an unlabelled version line there is nothing to settle; FIRMWARE,
        // BOARD or PRODUCER alone are dropped.
        if (!i.seen) return null;
        ControllerIdentity found = identity(i);
        if (found == null) return null;
        ControllerIdentity had = identity;
        // Example: a grblHAL banner settled earlier, then a VER line with no FIRMWARE line reads
        // as plain GRBL; the result stays grblHAL, takes the new version and keeps the old board
        // when the answer named none.
        if (had != null && had.firmware() != ControllerFirmware.grbl && found.firmware() == ControllerFirmware.grbl)
            // a firmware already settled as other than plain GRBL outranks a plain GRBL info answer
            found = new ControllerIdentity(had.firmware(), found.version(),
                    found.board() != null ? found.board() : had.board(), found.model(), found.source());
        return settle(found);
    }

    /**
     * Feeds one status line: notes the first one heard, then, while nothing is settled, settles
     * from its layout (nextWave flavor) or from the chosen model.
     */
    public ControllerIdentity hearStatus(String raw) {
        String line = raw.strip();
        // The first status line is noted even after an identity is settled, so the report always
        // shows one status sample.
        if (!heardStatus) { heardStatus = true; note(line); }
        // Once anything is settled, status lines never change it.
        if (identity != null) return null;
        StatusLayout layout = statusLayout(line);
        // A 0.9 layout under the nextWave flavor is the Next Wave controller
        if (flavor == GrblFlavor.nextWave && layout == StatusLayout.grbl09)
            return settle(new ControllerIdentity(ControllerFirmware.nextWave, "0.9", ControllerIdentity.Source.status));
        // A chosen model settles only on a line that reads as a status report with a position; any
        // other line leaves the identity open.
        if (chosen == null || layout == null) return null;
        return settle(new ControllerIdentity(chosen.firmware(), null, null, chosen, ControllerIdentity.Source.choice));
    }

    /**
     * What the controller said, as one quoted, comma-separated line, or null when it said
     * nothing at all.
     */
    public String heardSummary() {
        if (heard.isEmpty()) return null;
        List<String> quoted = new ArrayList<>();
        for (String h : heard) quoted.add("\u201c" + h + "\u201d");
        return String.join(", ", quoted);
    }

    /* MARK: Status layout */

    /** Which GRBL status-report dialect a line is in. */
    public enum StatusLayout {
        grbl11,
        grbl09
    }

    /**
     * Whether a line is a GRBL status report carrying a machine or work position, and in which
     * layout: 1.1 separates its fields with "|", 0.9 doesn't.
     */
    public static StatusLayout statusLayout(String line) {
        // A line counts only when it is wrapped in angle brackets and carries MPos or WPos;
        // "<Idle>" alone returns null.
        if (line.startsWith("<") && line.endsWith(">")
                && (line.contains("MPos:") || line.contains("WPos:")))
            return line.contains("|") ? StatusLayout.grbl11 : StatusLayout.grbl09;
        return null;
    }

    /* MARK: Identify */

    /**
     * Identifies a welcome banner. Only banners starting with "grbl" count; FluidNC, grblHAL and
     * plain Grbl are told apart.
     */
    public static ControllerIdentity identify(String raw) {
        String banner = raw.strip();
        String lower = banner.toLowerCase(Locale.ROOT);
        // Lowercased with Locale.ROOT so the check does not depend on the default locale.
        if (!lower.startsWith("grbl")) return null; // not a GRBL-family banner
        String[] fluid = fluidNC(banner);
        if (fluid != null)
            return new ControllerIdentity(ControllerFirmware.fluidNC, fluid[0], fluid[1], null, ControllerIdentity.Source.banner);
        // The FluidNC check runs first because a FluidNC banner also starts with "Grbl" and would
        // otherwise read as plain GRBL.
        List<String> words = Grbl.split(banner, ' ');
        String version = words.size() > 1 ? words.get(1) : null;
        // Tested before the exact-word check below, since "GrblHAL" is not the word "grbl".
        if (lower.startsWith("grblhal")) return new ControllerIdentity(ControllerFirmware.grblHAL, version, ControllerIdentity.Source.banner);
        if (!words.isEmpty() && words.get(0).toLowerCase(Locale.ROOT).equals("grbl")) {
            Grbl.Version v = Grbl.bannerVersion(banner);
            if (v == null) return null; // no readable version: nothing to settle by
            // Example: "Grbl 3.7 [FluidNC ...]" without the tag still reads as FluidNC, but with
            // no version, as the GRBL number is not FluidNC's own.
            if (v.major() >= 3) return new ControllerIdentity(ControllerFirmware.fluidNC, null, ControllerIdentity.Source.banner); // a Grbl banner version of 3 or more is FluidNC
            return new ControllerIdentity(ControllerFirmware.grbl, version, ControllerIdentity.Source.banner);
        }
        return null; // first word isn't exactly "Grbl": not a banner
    }

    /**
     * Finds "FluidNC" in a line and reads the version word after it (one starting with "v") and
     * the board between parentheses; null when there's no FluidNC tag.
     */
    static String[] fluidNC(String text) {
        int at = text.toLowerCase(Locale.ROOT).indexOf("fluidnc");
        if (at < 0) return null;
        // The length of the literal is used as the offset; it matches the lowercase search word,
        // so any casing of the tag is skipped exactly.
        String rest = Grbl.stripSpaces(text.substring(at + "FluidNC".length()));
        List<String> words = Grbl.split(rest, ' ');
        String version = !words.isEmpty() && words.get(0).toLowerCase(Locale.ROOT).startsWith("v") ? words.get(0) : null;
        String board = null;
        int open = rest.indexOf('(');
        if (open >= 0) {
            // The close is searched from the open, so a ")" before the "(" is never taken; an
            // unclosed "(" leaves the board null.
            int close = rest.indexOf(')', open);
            if (close >= 0) {
                String b = Grbl.stripSpaces(rest.substring(open + 1, close));
                board = b.isEmpty() ? null : b;
            }
        }
        return new String[] { version, board };
    }

    /**
     * Reads one info line ("[VER:...]", "[FIRMWARE:...]", "[BOARD:...]", "[PRODUCER:...]" or a
     * version line without a label) into the current exchange.
     */
    private void readInfo(String line) {
        // The length check keeps "]" alone from reaching substring with an end before the start.
        if (!line.endsWith("]") || line.length() < 2) return;
        String body = line.substring(1, line.length() - 1);
        if (body.startsWith("VER:")) {
            info.seen = true;
            String text = body.substring(4);
            String[] fluid = fluidNC(text); // FluidNC names itself in the version line
            if (fluid != null) {
                info.firmware = ControllerFirmware.fluidNC;
                info.version = fluid[0];
                info.board = fluid[1];
            } else {
                info.version = infoVersion(text);
                // A FIRMWARE line earlier in the same exchange wins over the default; one arriving
                // later overwrites it.
                if (info.firmware == null) info.firmware = ControllerFirmware.grbl; // plain GRBL unless a FIRMWARE line said otherwise
            }
        } else if (body.startsWith("FIRMWARE:")) {
            String name = Grbl.stripSpaces(body.substring(9)).toLowerCase(Locale.ROOT);
            // Only an exact "grblhal" counts, while FluidNC may appear anywhere in the name; any
            // other name leaves the firmware as it was.
            if (name.equals("grblhal")) info.firmware = ControllerFirmware.grblHAL;
            else if (name.contains("fluidnc")) info.firmware = ControllerFirmware.fluidNC;
        } else if (body.startsWith("BOARD:")) {
            String b = Grbl.stripSpaces(body.substring(6));
            if (!b.isEmpty()) info.board = b;
        } else if (body.startsWith("PRODUCER:")) {
            String p = Grbl.stripSpaces(body.substring(9));
            if (!p.isEmpty()) info.producer = p;
        } else {
            String v = legacyInfoVersion(body);
            if (v != null) { // a version line without the "VER:" label
                info.seen = true;
                info.version = v;
                if (info.firmware == null) info.firmware = ControllerFirmware.grbl;
            }
        }
    }

    /**
     * Normalizes a version to major.minor, e.g. "1.1h.20190825" to "1.1h"; null when it can't
     * be read.
     */
    static String infoVersion(String text) {
        // Empty parts are kept so "1..2" gives an empty second part and reads as null instead of
        // skipping to "2".
        List<String> parts = Grbl.splitKeepingEmpty(text, '.');
        if (parts.size() < 2) return null;
        Integer major = Grbl.parseInt(parts.get(0));
        if (major == null || major < 0) return null;
        String second = parts.get(1);
        int n = 0;
        while (n < second.length() && Character.isLetterOrDigit(second.charAt(n))) n++;
        String minor = second.substring(0, n);
        // A minor starting with a letter, like "1.h", is refused.
        return !minor.isEmpty() && Character.isDigit(minor.charAt(0)) ? major + "." + minor : null;
    }

    /**
     * A version line without the "VER:" label: it starts with a digit and holds a colon. Other
     * bracketed lines (messages) never parse as a version and stay ignored.
     */
    static String legacyInfoVersion(String body) {
        // The leading digit and the colon keep ordinary bracketed messages, such as "[MSG:...]",
        // from reading as versions.
        if (body.isEmpty() || !Character.isDigit(body.charAt(0)) || !body.contains(":")) return null;
        return infoVersion(body);
    }

    private static ControllerIdentity identity(Info i) {
        if (i.firmware == null) return null;
        // With no board named, the producer stands in for it.
        return new ControllerIdentity(i.firmware, i.version, i.board != null ? i.board : i.producer, null, ControllerIdentity.Source.info);
    }

    /**
     * Applies the flavor and the chosen model to a found identity, keeps what the current identity
     * already knew for the same firmware, and stores the result; null when nothing changed.
     */
    private ControllerIdentity settle(ControllerIdentity found) {
        ControllerIdentity f = found;
        // A GRBL version older than 1.1 under the nextWave flavor becomes Next Wave 0.9, dropping
        // the version, board and model it came with.
        if (flavor == GrblFlavor.nextWave && f.firmware() == ControllerFirmware.grbl && f.isLegacy())
            f = new ControllerIdentity(ControllerFirmware.nextWave, "0.9", f.source());
        if (chosen != null && f.firmware() != ControllerFirmware.nextWave) {
            // A plain GRBL find takes the chosen model's firmware and model; a find of another
            // firmware keeps its own and gets the model only when they agree.
            if (f.firmware() == ControllerFirmware.grbl) f = f.withFirmware(chosen.firmware()).withModel(chosen);
            else if (f.firmware() == chosen.firmware()) f = f.withModel(chosen); // the pick names this firmware's model
        }
        // Same firmware as before: keep what was already known
        ControllerIdentity had = identity;
        // Filling gaps only for the same firmware stops a board or version from one firmware
        // carrying over to another.
        if (had != null && had.firmware() == f.firmware()) {
            if (f.version() == null) f = f.withVersion(had.version());
            if (f.board() == null) f = f.withBoard(had.board());
            if (f.source() == ControllerIdentity.Source.banner && had.source() == ControllerIdentity.Source.info)
                f = f.withSource(ControllerIdentity.Source.info); // an info answer outranks a later banner
        }
        // Identities are compared as records, field by field, so a repeated banner returns null
        // instead of firing again.
        if (f.equals(identity)) return null; // nothing new, emit nothing
        identity = f;
        return f;
    }

    /** Keeps the first few distinct lines, cut to length. */
    private void note(String line) {
        // Once the limit is reached, later lines are dropped even if new, so the report shows only
        // the earliest.
        if (heard.size() >= heardLimit) return;
        // Example: a 100-character line is kept as its first 80 characters plus an ellipsis, 81 in
        // all; lines are compared after cutting, so two long lines sharing the first 80 count
        // once.
        String shortLine = line.length() > heardLength ? line.substring(0, heardLength) + "\u2026" : line;
        if (!heard.contains(shortLine)) heard.add(shortLine);
    }
}
