package com.evmevik.burin.core.machine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.function.Consumer;

/** Joins the machine's module network and lists the networks in range. A
 *  joiner answers through a completion handler ({@code Outcome}) and throws
 *  nothing; a failure rides home inside the outcome.
 */
public interface WifiNetworkJoiner {

    /** Why a join did not land: the network is not in range, the password was
     *  refused, or anything else. */
    public enum Failure { notFound, passwordRefused, other }

    /** What the joiner answers: the value, or the operator's sentence
     *  ({@code problem}) together with the platform's own words
     *  ({@code reason}) and the {@link Failure} judged from them. */
    public record Outcome<T>(T value, String problem, String reason, Failure failure) {
        public Outcome(T value, String problem) {
            // With no reason given, a problem is always judged other; no problem leaves the
            // failure null.
            this(value, problem, null, problem == null ? null : Failure.other);
        }
        /** Carries the platform's {@code reason} words and classifies them when
         *  there is a problem. */
        public Outcome(T value, String problem, String reason) {
            // The classification ignores any SSID, since none is known here, so a network name
            // inside reason can sway the verdict.
            this(value, problem, reason, problem == null ? null : classify(reason, null));
        }
        /**
         * Success is decided by problem alone; a null value with no problem still counts as ok.
         */
        public boolean ok() { return problem == null; }
        public static <T> Outcome<T> of(T value) { return new Outcome<>(value, null, null, null); }
        public static <T> Outcome<T> failed(String problem) { return new Outcome<>(null, problem, null, Failure.other); }
        /**
         * Unlike failed(problem), this judges the failure from reason, which may yield notFound or
         * passwordRefused.
         */
        public static <T> Outcome<T> failed(String problem, String reason) { return new Outcome<>(null, problem, reason, classify(reason, null)); }
        /** For a caller that already knows the failure; null reads as
         *  {@code other}. */
        public static <T> Outcome<T> failed(String problem, String reason, Failure failure) {
            return new Outcome<>(null, problem, reason, failure == null ? Failure.other : failure);
        }
    }

    /** Whether {@link #scan} can list networks here. */
    public boolean canScan();

    /** The networks in range, asynchronously. Where scanning isn't possible
     *  the outcome says so. */
    void scan(Consumer<Outcome<List<String>>> completion);

    /** Join {@code ssid}, asynchronously. Where joining isn't possible the
     *  outcome tells the operator to join by hand. */
    void join(String ssid, String password, Consumer<Outcome<String>> completion);

    /** What this machine hears, for diagnostics only; unknown by default. */
    default WifiHelp.Surroundings look() { return WifiHelp.Surroundings.unknown(); }

    // ── The identifiers and matching ────

    /** The module networks' SSID prefixes, lower case: "mecpow" and "mks". */
    static final List<String> laserPrefixes = List.of("mecpow", "mks");
    /**
     * isMecpow and isMks test against these two constants, not against laserPrefixes, so a new
     * prefix must be added in both places.
     */
    static final String mecpowWord = "mecpow";
    static final String mksPrefix = "mks";

    /** Laser-shaped by name, case-insensitive. */
    public static boolean isLaserNetwork(String name) { return isMecpow(name) || isMks(name); }
    private static boolean isMecpow(String name) {
        // Containment, so "my-mecpow-x" counts; contrast isMks, which needs the prefix at the
        // start.
        return name != null && name.strip().toLowerCase(Locale.ROOT).contains(mecpowWord);
    }
    /** Only a leading "mks" counts. */
    private static boolean isMks(String name) {
        return name != null && name.strip().toLowerCase(Locale.ROOT).startsWith(mksPrefix);
    }

    /** Case-insensitive SSID equality after stripping. */
    public static boolean sameName(String a, String b) {
        // Two nulls are not the same name, so a missing SSID never matches anything, itself
        // included.
        return a != null && b != null && a.strip().equalsIgnoreCase(b.strip());
    }

    /** The saved name as spelled in the nearby list, preferring an exact
     *  match. null when the network isn't in the list or nothing is saved. */
    public static String resolve(String saved, List<String> nearby) {
        if (saved == null || saved.isBlank() || nearby == null) return null;
        // Only the saved name is stripped before the exact pass; nearby names are stripped on
        // comparison, so " Mks_1 " matches "Mks_1".
        var hand = saved.strip();
        for (var n : nearby) if (n != null && n.strip().equals(hand)) return n.strip();
        // The case-insensitive pass runs only after every exact candidate has failed, so "MKS_1"
        // wins over "mks_1" when the saved text is "MKS_1".
        for (var n : nearby) if (sameName(n, hand)) return n.strip();
        return null;
    }

    /** True when the typed text is empty or only a laser prefix
     *  ({@link #prefixOf}). */
    static boolean isPrefixOnly(String ssid) { return prefixOf(ssid) != null; }

    /** The laser prefix the typed text stands for: {@code ""} for no text, the
     *  prefix when the text, less trailing marks, is exactly one, and null when
     *  it is a name. */
    private static String prefixOf(String ssid) {
        // Null is treated like empty text, so it yields "" and matches every laser network.
        var n = ssid == null ? "" : ssid.strip().toLowerCase(Locale.ROOT);
        // Drop trailing separators, spaces, dots and ellipses.
        while (!n.isEmpty() && "_- \u2026.".indexOf(n.charAt(n.length() - 1)) >= 0)
            n = n.substring(0, n.length() - 1);
        // Stripping trailing marks can empty the text: "..." and "_-" both count as no text.
        if (n.isEmpty()) return "";                                      // no text
        // "mks_" reduces to "mks" and is a prefix, while "mks_1" stays a name and yields null.
        return laserPrefixes.contains(n) ? n : null;                     // exactly a prefix, else a name
    }

    /** A network list split into laser-shaped names first, then the rest. */
    public record Ordered(List<String> laser, List<String> other) {
        /**
         * The copies reject null elements and keep later edits to the caller's lists out of this
         * record.
         */
        public Ordered { laser = List.copyOf(laser); other = List.copyOf(other); }
        public List<String> all() {
            // all() returns a fresh mutable list each call, laser names first.
            var out = new ArrayList<>(laser); out.addAll(other); return out;
        }
        public boolean isEmpty() { return laser.isEmpty() && other.isEmpty(); }
    }

    /** Case-insensitive A–Z, the raw order breaking ties. */
    public static final Comparator<String> aToZ =
        String.CASE_INSENSITIVE_ORDER.thenComparing(Comparator.naturalOrder());

    /** The nearby names, stripped, de-duplicated and sorted: the saved network
     *  first, then MECPOW networks, then MKS networks, then everything else. */
    public static Ordered ordered(String saved, List<String> nearby) {
        // With aToZ as the comparator, "MKS" and "mks" stay distinct, since the raw order breaks
        // ties; only exact duplicates after stripping collapse.
        var names = new TreeSet<>(aToZ);
        if (nearby != null) for (var n : nearby)
            if (n != null && !n.isBlank()) names.add(n.strip());
        // Resolving against the stripped, de-duplicated set means the returned own name is spelled
        // exactly as one element of names.
        var own = resolve(saved, new ArrayList<>(names));
        var laser = new ArrayList<String>();
        var mecpow = new ArrayList<String>();
        var mks = new ArrayList<String>();
        var other = new ArrayList<String>();
        // The saved network heads the laser list even when its name isn't laser-shaped.
        if (own != null) laser.add(own);
        for (var n : names) {
            if (n.equals(own)) continue;
            // A name holding "mecpow" that also starts with "mks" is filed as MECPOW, because
            // isMecpow is tested first.
            if (isMecpow(n)) mecpow.add(n); else if (isMks(n)) mks.add(n); else other.add(n);
        }
        // MECPOW before MKS.
        laser.addAll(mecpow);
        laser.addAll(mks);
        return new Ordered(laser, other);
    }
    public static List<String> laserFirst(List<String> names) {
        // With no saved network this yields laser names, then the rest, each group sorted A–Z.
        return ordered(null, names).all();
    }

    /**
     * The nearby laser networks the typed text could mean: all of them for no
     * text, those of the typed prefix's kind, and none when the text is a name.
     */
    static List<String> matching(String ssid, List<String> nearby) {
        var prefix = prefixOf(ssid);
        var out = new ArrayList<String>();
        if (prefix == null) return out;
        for (var n : ordered(null, nearby).laser()) {
            // An empty prefix lets every laser network through; otherwise only the typed prefix's
            // kind passes.
            if (!prefix.isEmpty() && (prefix.equals(mecpowWord) ? !isMecpow(n) : !isMks(n))) continue;
            out.add(n);
        }
        return out;
    }

    public static List<String> laserNetworks(List<String> nearby) {
        return ordered(null, nearby).laser();
    }

    // ── The failure's reason, judged from the platform's words.

    /** Phrases that mark a network as not found. */
    static final List<String> notFoundWords =
        List.of("could not find network", "no network with ssid",
                "could not be found", "not found",
                "is not available to connect", "not available",
                "network not found");
    /** Phrases that mark a refused password. */
    static final List<String> passwordWords =
        List.of("password", "passphrase", "secrets were required",
                "802-11-wireless-security", "authentication",
                "-3905", "network key", "wrong key",
                "4-way handshake", "psk");

    /** Classifies a failure from the platform's words. The network's own name
     *  is removed first, so a name can't match a phrase; anything unmatched is
     *  {@code other}. */
    public static Failure classify(String text, String ssid) {
        if (text == null || text.isBlank()) return Failure.other;      // none heard
        var lower = text;
        // Removal is case-sensitive and uses the stripped SSID, so a differently cased name in the
        // text is left in place.
        if (ssid != null && !ssid.isBlank()) lower = lower.replace(ssid.strip(), " "); // a name can't forge a reason
        var folded = lower.toLowerCase(Locale.ROOT);
        // Not-found phrases are checked first, so a text holding both kinds reads as notFound.
        for (var w : notFoundWords)
            if (folded.contains(w)) return Failure.notFound;
        for (var w : passwordWords)
            if (folded.contains(w)) return Failure.passwordRefused;
        return Failure.other;
    }

    /** The sentence telling the operator to join the network by hand on
     *  {@code device}. */
    public static String joinByHand(String ssid, String device) {
        // ssid and device are inserted as given; a null prints as "null".
        return "Join \u201C" + ssid + "\u201D in " + device + "'s Wi-Fi settings, then press Connect.";
    }

    /** The joiner for a platform with no way to reach a network itself. */
    public final class None implements WifiNetworkJoiner {
        /** @param device the computer whose Wi-Fi settings hold this network. */
        public None(String device) { this.device = device; }
        /** No device named: "this computer". */
        public None() { this("this computer"); }
        public final String device;
        public boolean canScan() { return false; }
        public void scan(Consumer<Outcome<List<String>>> completion) {
            // The completion is called synchronously, on the caller's thread, before scan returns.
            completion.accept(Outcome.failed("Makivo can't list networks here."));
        }
        public void join(String ssid, String password, Consumer<Outcome<String>> completion) {
            completion.accept(Outcome.failed(joinByHand(ssid, device)));
        }
    }
}
