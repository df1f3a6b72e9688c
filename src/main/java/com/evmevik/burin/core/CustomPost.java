package com.evmevik.burin.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.evmevik.burin.core.machine.GrblFlavor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A custom post processor's settings.
 */
public final class CustomPost
{
    /** The format version written into the JSON as "v". */
    public static final int version = 1;

    /** The most bytes a post may take, measured in its own serialized form, per {@link #byteCount()}. */
    public static final int maxBytes = 4096;

    /** The most custom posts allowed. */
    public static final int maxPosts = 50;

    /** The fastest rapid feed accepted, in millimeters per minute. */
    public static final int maxRapidFeed = 100000;

    public String id;
    public String name;

    /** How arcs are written: not at all, with I J centers, or with R radii. */
    public enum ArcMode
    {
        off, ij, r;

        static ArcMode of(String s, ArcMode d)
        {
            for (ArcMode v : values()) if (v.name().equals(s)) return v;
            return d;
        }
    }

    /** Comment style. */
    public enum CommentStyle
    {
        parentheses("paren"), semicolon("semicolon");

        public final String rawValue;

        CommentStyle(String raw)
        {
            rawValue = raw;
        }

        static CommentStyle of(String s, CommentStyle d)
        {
            for (CommentStyle v : values()) if (v.rawValue.equals(s)) return v;
            return d;
        }
    }

    /** Dwell units: seconds, milliseconds, seconds with a decimal point (G4 P2.0), or seconds after S (G4 S2). */
    public enum DwellUnits
    {
        seconds("s"), milliseconds("ms"), secondsWithPoint("s.0"), secondsS("S");

        public final String rawValue;

        DwellUnits(String raw)
        {
            rawValue = raw;
        }

        static DwellUnits of(String s, DwellUnits d)
        {
            for (DwellUnits v : values()) if (v.rawValue.equals(s)) return v;
            return d;
        }

        /** The choice's name, for display. */
        public String label()
        {
            return switch (this)
            {
            case seconds, secondsS -> "seconds";
            case milliseconds -> "milliseconds";
            case secondsWithPoint -> "seconds with a decimal point";
            };
        }

        /** The dwell's letter: S for secondsS, else P. */
        public String word()
        {
            return this == secondsS ? "S" : "P";
        }

        /**
         * A pause's value, written ready to follow {@link #word()}.
         * Milliseconds are whole; with negative places, seconds are rounded to one decimal.
         * places: the decimals to keep; negative keeps only the ones the value needs.
         */
        public String number(double seconds, int places)
        {
            // Milliseconds ignore places: 1.2345 s gives 1235.
            if (this == milliseconds) return String.valueOf((long) CFormat.rounded(seconds * 1000.0));
            // With negative places, secondsWithPoint always shows one decimal, so 2 s gives "2.0"
            // and 2.04 s also gives "2.0".
            if (this == secondsWithPoint && places < 0) return CFormat.fixed(CFormat.rounded(seconds * 10.0) / 10.0, 1);
            // Negative places round to tenths and let CFormat.g drop needless digits; otherwise
            // the seconds are written at exactly the places given.
            return places < 0 ? CFormat.g(CFormat.rounded(seconds * 10.0) / 10.0) : CFormat.fixed(seconds, places);
        }
    }

    /**
     * The starting point a post was based on.
     */
    public enum Origin
    {
        grbl, shark, mach3, linuxcnc, blank, mach4, uccnc, acorn, carbide, masso, onefinity, smoothie, marlin;

        static Origin of(String s)
        {
            for (Origin v : values()) if (v.name().equals(s)) return v;
            return null;
        }
    }

    /** Coolant mode. */
    public enum Coolant
    {
        off, flood, mist;

        static Coolant of(String s, Coolant d)
        {
            for (Coolant v : values()) if (v.name().equals(s)) return v;
            return d;
        }
    }

    /**
     * How a bit change is written.
     */
    public enum ToolChangeMode
    {
        none, m6, pause;

        static ToolChangeMode of(String s, ToolChangeMode d)
        {
            for (ToolChangeMode v : values()) if (v.name().equals(s)) return v;
            return d;
        }
    }

    /**
     * A program's closing move.
     */
    public enum EndPosition
    {
        origin, safeZ;

        static EndPosition of(String s, EndPosition d)
        {
            for (EndPosition v : values()) if (v.name().equals(s)) return v;
            return d;
        }
    }

    /** Extension written on a program, without the dot. */
    public String ext = "nc";

    /** Whether this post's G-code is in millimeters or inches. */
    public Units units = Units.millimeters;

    /** Decimal places on coordinates. */
    public int decimals = 3;

    public int feedDecimals = 1;

    /** Whether lines carry N numbers. */
    public boolean lineNumbers = false;

    public int lineStart = 10;
    public int lineStep = 10;

    /** Whether operations are labeled in the file. */
    public boolean comments = true;

    /**
     * Label style: "(Profile, 1/8 end mill, Tool 1)" or "; Profile, 1/8 end mill, Tool 1".
     */
    public CommentStyle commentStyle = CommentStyle.parentheses;

    /** Whether the program is framed with "%" lines. */
    public boolean percent = false;

    /** Absolute coordinates (G90) instead of incremental (G91). */
    public boolean absolute = true;

    /** Whether G17 is stated. */
    public boolean plane = true;

    /**
     * Whether the program states its units at all.
     * UCCNC ignores G20/G21.
     */
    public boolean unitsCode = true;

    /**
     * Fixed codes restating the modal state at the start.
     */
    public String startCodes = "";

    /**
     * Whether each start code goes on its own line.
     */
    public boolean startCodesOnePerLine = false;

    /** Text written once, at the very top. */
    public String header = "";

    /** Text written once, near the end. */
    public String footer = "";

    /**
     * Whether G codes are written with two digits (G00, G01).
     */
    public boolean twoDigitG = false;

    /**
     * Whether the motion code is written on every motion line, not only when it changes.
     */
    public boolean repeatMotion = false;

    /**
     * Whether unchanged coordinates are written again.
     */
    public boolean repeatCoords = false;

    public ArcMode arcs = ArcMode.ij;

    /** Whether arcs may run as helices (a third axis alongside the plane). */
    public boolean helices = true;

    /**
     * Spindle-on line: {spindleRPM} is replaced by the job's rpm ("" omits it).
     */
    public String spindleOn = "M3 S{spindleRPM}";

    /** Spindle-off line ("" omits it). */
    public String spindleOff = "M5";

    /** Wait after the spindle starts, in milliseconds: null leaves the pause out. */
    public Integer spinUpMs = null;

    /** Units for dwells. */
    public DwellUnits dwellUnits = DwellUnits.seconds;

    /** Coolant mode. */
    public Coolant coolant = Coolant.off;

    /** How a bit change is written. */
    public ToolChangeMode toolChange = ToolChangeMode.none;

    /** Tool-change lines; {toolNumber} is replaced by the bit's number. */
    public String toolChangeText = "T{toolNumber} M6";

    /** Program end codes. */
    public String programEnd = "M30";

    /** Where the program ends. */
    public EndPosition endPosition = EndPosition.origin;

    /** Whether the program file is saved with CR LF line endings instead of LF. */
    public boolean crlf = false;

    /**
     * The starting point this post was made from; null when none.
     */
    public Origin basedOn = null;

    /**
     * Feed used for rapids, in mm/min; null when not set.
     */
    public Integer rapidFeed = null;

    public static final String postIDPrefix = "custom-";
    public static final String prefKeyPrefix = "post.";

    /** A fresh post carrying the given name and unit family, with that family's decimal places. */
    public CustomPost(String id, String name, Units units)
    {
        this.id = id;
        this.name = name;
        this.units = units;
        // Inches get 4 decimal places and millimeters 3; from() and the presets may change this
        // afterwards.
        decimals = units == Units.inches ? 4 : 3;
    }

    public CustomPost(String name)
    {
        this(newID(), name, Units.millimeters);
    }

    /** An independent copy of this configuration. */
    public CustomPost copy()
    {
        // The constructor sets decimals from units, so decimals is copied again below to keep a
        // value that differs from the unit default.
        CustomPost p = new CustomPost(id, name, units);
        p.ext = ext;
        p.decimals = decimals;
        p.feedDecimals = feedDecimals;
        p.lineNumbers = lineNumbers;
        p.lineStart = lineStart;
        p.lineStep = lineStep;
        p.comments = comments;
        p.commentStyle = commentStyle;
        p.percent = percent;
        p.absolute = absolute;
        p.plane = plane;
        p.unitsCode = unitsCode;
        p.startCodes = startCodes;
        p.startCodesOnePerLine = startCodesOnePerLine;
        p.header = header;
        p.footer = footer;
        p.twoDigitG = twoDigitG;
        p.repeatMotion = repeatMotion;
        p.repeatCoords = repeatCoords;
        p.arcs = arcs;
        p.helices = helices;
        p.spindleOn = spindleOn;
        p.spindleOff = spindleOff;
        p.spinUpMs = spinUpMs;
        p.dwellUnits = dwellUnits;
        p.coolant = coolant;
        p.toolChange = toolChange;
        p.toolChangeText = toolChangeText;
        p.programEnd = programEnd;
        p.endPosition = endPosition;
        p.crlf = crlf;
        p.basedOn = basedOn;
        p.rapidFeed = rapidFeed;
        return p;
    }

    /** The id of this post among post processors. */
    public String postID()
    {
        return postIDPrefix + id;
    }

    /** The preferences key this post is stored under. */
    public String prefKey()
    {
        return prefKeyPrefix + id;
    }

    /** The name with the extension. */
    public String displayName()
    {
        return name + " ." + ext;
    }

    private static final java.security.SecureRandom random = new java.security.SecureRandom();

    /**
     * A fresh id: short, lowercase, alphanumeric (safe in an embedded post id).
     */
    public static String newID()
    {
        // 36 symbols over 8 places gives 36^8, about 2.8 trillion ids; nothing here checks for
        // collisions with existing posts.
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder(8);
        for (int i = 0; i < 8; i++)
            sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    /** Reads and writes JSON, with map keys in order. */
    private static final ObjectMapper plain = new ObjectMapper().enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS);

    /** This post as JSON; startCodesOnePerLine, spinUpMs, basedOn and rapidFeed are written only when set. */
    public String jsonText()
    {
        TreeMap<String, Object> m = new TreeMap<>();
        m.put("v", CustomPost.version);
        m.put("id", id);
        m.put("name", name);
        m.put("ext", ext);
        m.put("units", units == Units.inches ? "in" : "mm");
        m.put("decimals", decimals);
        m.put("feedDecimals", feedDecimals);
        m.put("lineNumbers", lineNumbers);
        m.put("lineStart", lineStart);
        m.put("lineStep", lineStep);
        m.put("comments", comments);
        m.put("commentStyle", commentStyle.rawValue);
        m.put("percent", percent);
        m.put("absolute", absolute);
        m.put("plane", plane);
        m.put("unitsCode", unitsCode);
        m.put("startCodes", startCodes);
        if (startCodesOnePerLine) m.put("startCodesOnePerLine", true);
        m.put("header", header);
        m.put("footer", footer);
        m.put("twoDigitG", twoDigitG);
        m.put("repeatMotion", repeatMotion);
        m.put("repeatCoords", repeatCoords);
        m.put("arcs", arcs.name());
        m.put("helices", helices);
        m.put("spindleOn", spindleOn);
        m.put("spindleOff", spindleOff);
        if (spinUpMs != null) m.put("spinUpMs", spinUpMs);
        m.put("dwellUnits", dwellUnits.rawValue);
        m.put("coolant", coolant.name());
        m.put("toolChange", toolChange.name());
        m.put("toolChangeText", toolChangeText);
        m.put("programEnd", programEnd);
        m.put("endPosition", endPosition.name());
        m.put("crlf", crlf);
        if (basedOn != null) m.put("basedOn", basedOn.name());
        if (rapidFeed != null) m.put("rapidFeed", rapidFeed);
        try
        {
            // The TreeMap plus ORDER_MAP_ENTRIES_BY_KEYS gives keys in a fixed order, so equal
            // posts give identical text for equals, hashCode and byteCount.
            return plain.writeValueAsString(m);
        }
        catch (Exception e)
        {
            // A failed write yields the text "null", which from() rejects, so a post that cannot
            // serialize never round-trips silently.
            return "null";
        }
    }

    /**
     * Decodes a post: a missing or wrongly typed field keeps its default.
     * Returns null when the text is not an object with a non-empty id.
     */
    public static CustomPost from(String json)
    {
        JsonNode n;
        try
        {
            n = plain.readTree(json);
        }
        catch (Exception e)
        {
            return null;
        }
        // The id must be a non-empty string: it forms postID() and prefKey(), so a post without
        // one could not be stored or named.
        if (n == null || !n.isObject() || !n.path("id").isTextual() || n.path("id").textValue().isEmpty()) return null;
        // Anything but "in", including a missing field, reads as millimeters; units is read first
        // because the constructor picks decimals from it, and decimals is then overridden if
        // present.
        Units units = "in".equals(n.path("units").asText(null)) ? Units.inches : Units.millimeters;
        CustomPost p = new CustomPost(n.path("id").textValue(), str(n, "name", "Custom post"), units);
        p.ext = str(n, "ext", p.ext);
        p.decimals = integer(n, "decimals", p.decimals);
        p.feedDecimals = integer(n, "feedDecimals", p.feedDecimals);
        p.lineNumbers = bool(n, "lineNumbers", p.lineNumbers);
        p.lineStart = integer(n, "lineStart", p.lineStart);
        p.lineStep = integer(n, "lineStep", p.lineStep);
        p.comments = bool(n, "comments", p.comments);
        p.commentStyle = CommentStyle.of(n.path("commentStyle").asText(null), p.commentStyle);
        p.percent = bool(n, "percent", p.percent);
        p.absolute = bool(n, "absolute", p.absolute);
        p.plane = bool(n, "plane", p.plane);
        p.unitsCode = bool(n, "unitsCode", p.unitsCode);
        p.startCodes = str(n, "startCodes", p.startCodes);
        p.startCodesOnePerLine = bool(n, "startCodesOnePerLine", p.startCodesOnePerLine);
        p.header = str(n, "header", p.header);
        p.footer = str(n, "footer", p.footer);
        p.twoDigitG = bool(n, "twoDigitG", p.twoDigitG);
        p.repeatMotion = bool(n, "repeatMotion", p.repeatMotion);
        p.repeatCoords = bool(n, "repeatCoords", p.repeatCoords);
        p.arcs = ArcMode.of(n.path("arcs").asText(null), p.arcs);
        p.helices = bool(n, "helices", p.helices);
        p.spindleOn = str(n, "spindleOn", p.spindleOn);
        p.spindleOff = str(n, "spindleOff", p.spindleOff);
        // Absent or non-integral spinUpMs becomes null, meaning no pause, rather than keeping a
        // default; jsonText writes it only when set, so the round trip holds.
        p.spinUpMs = n.path("spinUpMs").isIntegralNumber() ? n.path("spinUpMs").intValue() : null;
        p.dwellUnits = DwellUnits.of(n.path("dwellUnits").asText(null), p.dwellUnits);
        p.coolant = Coolant.of(n.path("coolant").asText(null), p.coolant);
        p.toolChange = ToolChangeMode.of(n.path("toolChange").asText(null), p.toolChange);
        p.toolChangeText = str(n, "toolChangeText", p.toolChangeText);
        p.programEnd = str(n, "programEnd", p.programEnd);
        p.endPosition = EndPosition.of(n.path("endPosition").asText(null), p.endPosition);
        p.crlf = bool(n, "crlf", p.crlf);
        // An unknown or absent basedOn gives null rather than a default, so such a post loses
        // every origin-specific behavior: streaming family, locked dwell units, one-file default.
        p.basedOn = Origin.of(n.path("basedOn").asText(null));
        // Like spinUpMs, a missing rapidFeed reads back as null; the Marlin preset's 2100 survives
        // only because jsonText wrote it.
        p.rapidFeed = n.path("rapidFeed").isIntegralNumber() ? n.path("rapidFeed").intValue() : null;
        return p;
    }

    private static String str(JsonNode n, String k, String d)
    {
        return n.path(k).isTextual() ? n.path(k).textValue() : d;
    }

    private static int integer(JsonNode n, String k, int d)
    {
        return n.path(k).isIntegralNumber() ? n.path(k).intValue() : d;
    }

    private static boolean bool(JsonNode n, String k, boolean d)
    {
        return n.path(k).isBoolean() ? n.path(k).booleanValue() : d;
    }

    /**
     * Size of this post's JSON text in UTF-8 bytes.
     */
    public int byteCount()
    {
        // Bytes, not characters, are counted; cleaned text is printable ASCII, so after cleaned()
        // the two match, but an uncleaned name with non-ASCII letters counts more.
        return jsonText().getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
    }

    /**
     * Two posts are equal when their JSON text is; the hash follows the same text.
     */
    @Override
    public boolean equals(Object o)
    {
        // Equality and hashing compare the serialized JSON, so any field jsonText leaves out
        // cannot make two posts differ, and each call serializes both posts afresh.
        return o instanceof CustomPost c && jsonText().equals(c.jsonText());
    }

    @Override
    public int hashCode()
    {
        return jsonText().hashCode();
    }

    /**
     * Diagnostic description: the JSON text.
     */
    @Override
    public String toString()
    {
        return jsonText();
    }

    /** Every problem with this post, as messages for the user. */
    public List<String> problems()
    {
        List<String> out = new ArrayList<>();
        if (name == null || name.strip().isEmpty()) out.add("Give the post processor a name.");
        // The letter and digit test is plain ASCII; cleaned() lowercases the extension and strips
        // dots and spaces, but other characters still fail here.
        if (ext == null || ext.isEmpty() || ext.length() > 8 || !ext.chars().allMatch(c -> c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'))
        {
            out.add("The file extension needs 1 to 8 letters or digits, without the dot.");
        }
        if (decimals < 0 || decimals > 6) out.add("Coordinates need 0 to 6 decimal places.");
        if (feedDecimals < 0 || feedDecimals > 4) out.add("Feed rates need 0 to 4 decimal places.");
        // Line number ranges are checked only when lineNumbers is on, so stale values stay allowed
        // while numbering is off.
        if (lineNumbers && (lineStart < 0 || lineStart > 99999 || lineStep < 1 || lineStep > 1000))
        {
            out.add("Line numbers start from 0 to 99999 and go up by 1 to 1000.");
        }
        if (spinUpMs != null && (spinUpMs < 0 || spinUpMs > 600000))
            out.add("The spin-up wait is 0 to 600 seconds.");
        if (rapidFeed != null && (rapidFeed < 1 || rapidFeed > maxRapidFeed))
            out.add("The feed on rapids is 1 to " + maxRapidFeed + " mm/min.");
        // The size check runs on the post as it stands, so cleaning first can shrink it below
        // maxBytes.
        int bytes = byteCount();
        if (bytes > maxBytes)
        {
            out.add("This post is too long to sync (" + bytes + " of " + maxBytes + " bytes). Shorten the header, footer or other text.");
        }
        return out;
    }

    /** Text kept to printable ASCII, with every line break as \n. */
    public static String cleanText(String s)
    {
        if (s == null) return "";
        // Turn CR LF and lone CR into LF before splitting into lines
        String[] lines = s.replace("\r\n", "\n").replace("\r", "\n").split("\n", -1);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < lines.length; i++)
        {
            if (i > 0) sb.append('\n');
            // Tabs and all other control or non-ASCII code points are dropped, not replaced; for
            // example "G0\tX1" becomes "G0X1".
            lines[i].codePoints().filter(c -> c >= 32 && c < 127).forEach(sb::appendCodePoint);
        }
        return sb.toString();
    }

    private static String trim(String s, String chars)
    {
        int start = 0, end = s.length();
        while (start < end && chars.indexOf(s.charAt(start)) >= 0)
            start++;
        while (end > start && chars.indexOf(s.charAt(end - 1)) >= 0)
            end--;
        return s.substring(start, end);
    }

    /**
     * A copy with its text fields cleaned and trimmed.
     */
    public CustomPost cleaned()
    {
        CustomPost p = copy();
        // Single-line fields have line breaks turned into spaces before trimming, so "My\npost "
        // becomes "My post".
        p.name = trim(cleanText(name).replace("\n", " "), " ");
        // Only dots and spaces are trimmed, so ".NC" becomes "nc"; a null extension becomes "" and
        // then fails problems().
        p.ext = trim(ext == null ? "" : ext, ". ").toLowerCase(java.util.Locale.ROOT);
        p.startCodes = trim(cleanText(startCodes).replace("\n", " "), " ");
        p.header = cleanText(header);
        p.footer = cleanText(footer);
        p.spindleOn = cleanText(spindleOn);
        p.spindleOff = cleanText(spindleOff);
        p.toolChangeText = cleanText(toolChangeText);
        p.programEnd = trim(cleanText(programEnd).replace("\n", " "), " ");
        // A LinuxCNC-based post stores seconds, matching what pauseUnits() would use anyway, so
        // the saved value and the output agree.
        if (dwellUnitsLocked()) p.dwellUnits = DwellUnits.seconds;
        return p;
    }

    /** A {variable} usable in the free-text fields, and what it stands for. */
    public record Variable(String name, String meaning)
    {
    }

    /** The variables offered for the free-text fields. */
    public static final List<Variable> variables = List.of(
            new Variable("jobName", "The job's name"),
            new Variable("date", "Today's date, 2026-11-04"),
            new Variable("generator", "Makivo and its version"),
            new Variable("postName", "This post processor's name"),
            new Variable("units", "in or mm"),
            new Variable("unitsCode", "G20 or G21"),
            new Variable("materialX", "Material width"),
            new Variable("materialY", "Material height"),
            new Variable("materialZ", "Material thickness"),
            new Variable("safeZ", "Safe Z"),
            new Variable("toolName", "The bit's name"),
            new Variable("toolNumber", "The bit's number in this job: 1, 2, \u2026"),
            new Variable("toolDiameter", "The bit's diameter"),
            new Variable("spindleRPM", "Spindle speed"),
            new Variable("nextTool", "The next bit's name (empty when none)"));

    /** Today's date in ISO 8601 form, or BURIN_DATE_OVERRIDE when that is set. */
    public static String today()
    {
        // The environment variable wins over the system property; an empty value from either falls
        // through to today's date, but an empty env value does not let the property be tried.
        String o = System.getenv("BURIN_DATE_OVERRIDE");
        if (o == null) o = System.getProperty("BURIN_DATE_OVERRIDE");
        if (o != null && !o.isEmpty()) return o;
        return java.time.LocalDate.now().toString();
    }

    /** {name} tokens; unknown ones pass through untouched. */
    private static final Pattern variablePattern = Pattern.compile("\\{([A-Za-z]+)\\}");

    /**
     * Replaces {name} tokens in the template with their values.
     */
    public static String expand(String template, Map<String, String> values)
    {
        // Without a brace nothing can match, so the template comes back as the same object without
        // scanning.
        if (template.indexOf('{') < 0) return template;
        Matcher m = variablePattern.matcher(template);
        StringBuilder out = new StringBuilder();
        int at = 0;
        while (m.find())
        {
            out.append(template, at, m.start());
            String v = values.get(m.group(1));
            // Unknown names are written back as the whole token, braces included; "{foo}" stays
            // "{foo}" so a typo shows up in the output.
            out.append(v != null ? v : m.group());
            at = m.end();
        }
        // The tail after the last match is appended; with no matches at all at is 0 and the whole
        // template is copied.
        return out.append(template.substring(at)).toString();
    }

    /**
     * Whether the dwell units are fixed to seconds (LinuxCNC).
     */
    public boolean dwellUnitsLocked()
    {
        return basedOn == Origin.linuxcnc;
    }

    /** The dwell units actually used. */
    public DwellUnits pauseUnits()
    {
        return dwellUnitsLocked() ? DwellUnits.seconds : dwellUnits;
    }

    /**
     * The GRBL flavor this post can stream to, or null.
     */
    public GrblFlavor streamFamily()
    {
        // Carbide posts stream as GRBL 1.1, like grbl ones; every origin not listed, including
        // null, cannot stream.
        if (basedOn == Origin.grbl || basedOn == Origin.carbide) return GrblFlavor.grbl11;
        if (basedOn == Origin.shark) return GrblFlavor.nextWave;
        return null;
    }

    /**
     * Whether this post writes bit changes into the program.
     */
    public boolean writesBitChanges()
    {
        // grbl and shark origins never write bit changes, whatever toolChange says.
        if (basedOn == Origin.grbl || basedOn == Origin.shark) return false;
        // With pause mode any text qualifies; otherwise only non-blank toolChangeText counts, so
        // m6 with empty text writes nothing.
        return toolChange == ToolChangeMode.pause || toolChangeText != null && !toolChangeText.strip().isEmpty();
    }

    /**
     * Whether this post writes one file per job by default.
     */
    public boolean oneFileByDefault()
    {
        return basedOn == Origin.carbide || basedOn == Origin.mach3 || basedOn == Origin.mach4 || basedOn == Origin.uccnc
            || basedOn == Origin.acorn || basedOn == Origin.masso || basedOn == Origin.onefinity;
    }

    public boolean streamsTo(GrblFlavor flavor)
    {
        // A null flavor is refused first, since a post with no stream family would otherwise match
        // null.
        return flavor != null && streamFamily() == flavor;
    }

    /**
     * A copy adjusted for streaming: seconds dwells, absolute coordinates, units stated, no tool changes.
     */
    public CustomPost forStreaming()
    {
        CustomPost p = copy();
        p.dwellUnits = DwellUnits.seconds;
        p.absolute = true;
        p.unitsCode = true;
        p.toolChange = ToolChangeMode.none;
        // Both mode and text are cleared, because writesBitChanges() would still be true for
        // non-blank text alone.
        p.toolChangeText = "";
        return p;
    }

    /**
     * Rapid feed of the Marlin post, in mm/min.
     */
    public static final int marlinRapidFeed = 2100;

    private static String named(String base, Units units)
    {
        return base + (units == Units.inches ? " (inch)" : " (mm)");
    }

    public static CustomPost mach3(Units units)
    {
        // Presets carry an empty id; templates hand them out through fromTemplate, which gives a
        // fresh one.
        CustomPost p = new CustomPost("", named("Mach3", units), units);
        p.ext = "tap";
        p.startCodes = "G94 G40 G49 G80 G91.1";
        p.header = "G0 Z{safeZ}";
        p.toolChange = ToolChangeMode.m6;
        p.toolChangeText = "T{toolNumber}\nM6";
        p.programEnd = "M30";
        p.crlf = true;
        p.basedOn = Origin.mach3;
        return p;
    }

    public static CustomPost mach4(Units units)
    {
        // Mach4 starts from every Mach3 setting, so changes to mach3() carry over unless
        // overridden here.
        CustomPost p = mach3(units);
        p.name = named("Mach4", units);
        p.dwellUnits = DwellUnits.secondsWithPoint;
        p.basedOn = Origin.mach4;
        return p;
    }

    public static CustomPost linuxCNC(Units units)
    {
        CustomPost p = new CustomPost("", named("LinuxCNC", units), units);
        p.ext = "ngc";
        p.startCodes = "G94 G40 G49 G80 G91.1";
        p.header = "G64 P" + (units == Units.inches ? "0.0005" : "0.01");
        p.toolChange = ToolChangeMode.none;
        p.toolChangeText = "T{toolNumber} M6";
        p.programEnd = "M2";
        p.basedOn = Origin.linuxcnc;
        return p;
    }

    public static CustomPost uccnc(Units units)
    {
        String unit = units == Units.inches ? "inches" : "millimeters";
        CustomPost p = new CustomPost("", named("UCCNC", units), units);
        p.ext = "tap";
        p.unitsCode = false;
        p.startCodes = "G94 G40 G49 G80";
        p.header = "(This file is in " + unit + ": UCCNC ignores G20/G21, so set its profile to " + unit + " too)";
        p.dwellUnits = DwellUnits.milliseconds;
        p.toolChange = ToolChangeMode.none;
        p.toolChangeText = "T{toolNumber}\nM6";
        p.programEnd = "M30";
        p.crlf = true;
        p.basedOn = Origin.uccnc;
        return p;
    }

    public static CustomPost acorn(Units units)
    {
        CustomPost p = new CustomPost("", named("Centroid Acorn", units), units);
        p.ext = "nc";
        p.commentStyle = CommentStyle.semicolon;
        p.startCodes = "G94 G40 G49 G80";
        p.toolChange = ToolChangeMode.m6;
        p.toolChangeText = "T{toolNumber} M6";
        p.programEnd = "M30";
        p.crlf = true;
        p.basedOn = Origin.acorn;
        return p;
    }

    public static CustomPost carbide(Units units)
    {
        CustomPost p = new CustomPost("", named("Shapeoko / Nomad", units), units);
        p.ext = "nc";
        p.startCodesOnePerLine = true;
        p.header = "G0 Z{safeZ}";
        p.helices = false;
        p.toolChange = ToolChangeMode.m6;
        p.toolChangeText = "M6T{toolNumber}";
        p.programEnd = "M02";
        p.crlf = true;
        p.basedOn = Origin.carbide;
        return p;
    }

    public static CustomPost masso(Units units)
    {
        CustomPost p = new CustomPost("", named("MASSO G3", units), units);
        p.ext = "nc";
        p.lineNumbers = true;
        p.startCodes = "G94 G40 G80";
        p.twoDigitG = true;
        p.repeatMotion = true;
        p.spindleOn = "S{spindleRPM} M03";
        p.spindleOff = "M05";
        p.dwellUnits = DwellUnits.milliseconds;
        p.toolChange = ToolChangeMode.m6;
        p.toolChangeText = "M05\nT{toolNumber} M06";
        p.programEnd = "M30";
        p.crlf = true;
        p.basedOn = Origin.masso;
        return p;
    }

    public static CustomPost onefinity(Units units)
    {
        CustomPost p = new CustomPost("", named("Onefinity", units), units);
        p.ext = "nc";
        p.startCodes = "G94 G40 G49 G91.1";
        p.header = "G0 Z{safeZ}";
        p.spindleOn = "M03 S{spindleRPM}";
        p.spindleOff = "M05";
        p.toolChange = ToolChangeMode.m6;
        p.toolChangeText = "T{toolNumber} M6";
        p.programEnd = "M2";
        p.crlf = true;
        p.basedOn = Origin.onefinity;
        return p;
    }

    public static CustomPost smoothie(Units units)
    {
        CustomPost p = new CustomPost("", named("Smoothieware", units), units);
        p.ext = "nc";
        p.toolChange = ToolChangeMode.none;
        p.toolChangeText = "";
        p.programEnd = "M2";
        p.crlf = true;
        p.basedOn = Origin.smoothie;
        return p;
    }

    /** The Marlin post, in millimeters. */
    public static CustomPost marlin()
    {
        CustomPost p = new CustomPost("", "Marlin (mm)", Units.millimeters);
        p.ext = "gcode";
        p.commentStyle = CommentStyle.semicolon;
        p.plane = false;
        p.startCodesOnePerLine = true;
        // Marlin gets no spindle lines at all, since M3 here would drive a laser; the header tells
        // the user to run the router by hand.
        p.header = "M84 S0\n; Turn the router on by hand. No M3 here: on Marlin laser builds M3 fires the laser";
        p.repeatMotion = true;
        p.helices = false;
        p.spindleOn = "";
        p.spindleOff = "";
        // A zero wait is set, not null, so the pause line is still present.
        p.spinUpMs = 0;
        p.dwellUnits = DwellUnits.secondsS;
        p.toolChange = ToolChangeMode.none;
        p.toolChangeText = "";
        p.programEnd = "";
        p.crlf = false;
        p.basedOn = Origin.marlin;
        p.rapidFeed = marlinRapidFeed;
        return p;
    }

    private static CustomPost blank()
    {
        CustomPost p = new CustomPost("", "My post", Units.millimeters);
        p.plane = false;
        p.basedOn = Origin.blank;
        return p;
    }

    /** A new post (fresh id) built from a template, ready to edit. */
    public static CustomPost fromTemplate(Template t)
    {
        // The template's post is copied before the new id goes on, so the shared preset in
        // templates is never changed.
        CustomPost p = t.post().copy();
        p.id = newID();
        return p;
    }

    /** A new post seeded from an existing processor (copy its settings as the starting point). */
    public static CustomPost duplicate(PostProcessor builtin)
    {
        if (builtin.custom != null)
        {
            CustomPost p = builtin.custom.copy();
            p.id = newID();
            p.name = builtin.custom.name + " copy";
            return p;
        }
        // Built-in names carry " .ext" as displayName() shows; the part before it becomes the base
        // of the copy's name.
        int dot = builtin.name.indexOf(" .");
        String base = dot >= 0 ? builtin.name.substring(0, dot) : builtin.name;
        CustomPost p = new CustomPost(newID(), base + " copy", builtin.units);
        p.ext = builtin.fileExtension;
        p.plane = false;
        // A built-in with no program end gives an empty string, since the field is written and
        // compared as text.
        p.programEnd = builtin.programEnd == null ? "" : builtin.programEnd;
        p.crlf = true;
        // Only grbl and nextWave dialects map to an origin; any other leaves basedOn null.
        if (builtin.dialect == PostProcessor.Dialect.grbl) p.basedOn = Origin.grbl;
        if (builtin.dialect == PostProcessor.Dialect.nextWave) p.basedOn = Origin.shark;
        // Carry the nextWave dialect's distinctive settings across, so a copy behaves like the original.
        if (builtin.dialect == PostProcessor.Dialect.nextWave)
        {
            p.twoDigitG = true;
            p.repeatMotion = true;
            p.repeatCoords = true;
            p.spindleOn = "S{spindleRPM}\nM3";
            p.spindleOff = "";
        }
        return p;
    }

    /** A starting point: the content becomes a new post under a fresh id. */
    public record Template(String id, String title, String summary, CustomPost post)
    {
    }

    /**
     * The starting points on the list, in the order presented.
     */
    public static final List<Template> templates = List.of(
            new Template("mach3-inch", "Mach3 (inch)", "Mach3 in inches: .tap, T and M6 on their own lines, I J arcs (G91.1), M30.", mach3(Units.inches)),
            new Template("mach3-mm", "Mach3 (mm)", "Mach3 in millimeters: .tap, T and M6 on their own lines, I J arcs (G91.1), M30.", mach3(Units.millimeters)),
            new Template("mach4-inch", "Mach4 (inch)", "Mach4 in inches: as Mach3, with pauses written G4 P5.0 so Mach4 reads seconds.", mach4(Units.inches)),
            new Template("mach4-mm", "Mach4 (mm)", "Mach4 in millimeters: as Mach3, with pauses written G4 P5.0 so Mach4 reads seconds.", mach4(Units.millimeters)),
            new Template("linuxcnc-inch", "LinuxCNC (inch)", "LinuxCNC in inches: .ngc, G64 path blending after the units, M2.", linuxCNC(Units.inches)),
            new Template("linuxcnc-mm", "LinuxCNC (mm)", "LinuxCNC in millimeters: .ngc, G64 path blending after the units, M2.", linuxCNC(Units.millimeters)),
            new Template("blank", "Blank", "Plain G-code to build on: G90, G21, M3 and M30.", blank()));

}
