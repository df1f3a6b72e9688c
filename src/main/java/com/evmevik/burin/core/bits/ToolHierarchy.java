package com.evmevik.burin.core.bits;

import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolMaterial;
import com.evmevik.burin.core.ToolOrigin;
import com.evmevik.burin.core.catalog.ServicesText;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tool library hierarchy: the canonical {@code " / "}-separated taxonomy,
 * the normalization rules, breadcrumb helpers and the shank extractor.
 */
public final class ToolHierarchy {

    private ToolHierarchy() {}

    public static final String separator = " / ";
    public static final String allMaterials = "All materials";
    public static final String ownTools = "My Tools";
    public static final String breadcrumbSeparator = " › ";
    public static final String subtypeSeparator = " – ";

    /** The measurement standard a tier names. */
    public enum Standard {
        imperial("Imperial"),
        metric("Metric");

        public final String rawValue;

        Standard(String rawValue) {
            this.rawValue = rawValue;
        }

        public static Standard of(String raw) {
            for (Standard s : values()) {
                if (s.rawValue.equals(raw)) return s;
            }
            return null;
        }
    }

    // ── Tier parsing ──

    /** Split a group path into trimmed, non-empty tiers. */
    public static List<String> tiers(String group) {
        List<String> out = new ArrayList<>();
        if (group == null) return out;
        // The limit of -1 keeps trailing empty pieces so they are dropped by the emptiness check
        // like any other; a group of only separators or spaces yields no tiers.
        for (String t : group.split(" / ", -1)) {
            String s = ServicesText.trimSpaces(t);
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    public static String join(List<String> tiers) {
        return String.join(separator, tiers);
    }

    public static String breadcrumb(String group) {
        List<String> t = tiers(group);
        // An empty or null group reads as the user's own tools, so the breadcrumb never comes out
        // blank.
        return t.isEmpty() ? ownTools : String.join(" › ", t);
    }

    public static List<String> ancestors(String group) {
        List<String> t = tiers(group);
        List<String> out = new ArrayList<>();
        // Each entry is the path down to and including tier i, e.g. "A / B / C" gives "A", "A /
        // B", "A / B / C".
        for (int i = 0; i < t.size(); i++) out.add(join(t.subList(0, i + 1)));
        return out;
    }

    // ── Words tolerant of "&" and other separators ──

    /** Maximal runs of letters, by code point. */
    static List<String> letterWords(String s) {
        List<String> out = new ArrayList<>();
        StringBuilder w = new StringBuilder();
        // Anything that isn't a letter, such as "&", "-" or a digit, ends the current word, so
        // "Imperial&Metric" yields both words.
        s.codePoints().forEach(cp -> {
            if (Character.isLetter(cp)) w.appendCodePoint(cp);
            else if (w.length() > 0) {
                out.add(w.toString());
                w.setLength(0);
            }
        });
        if (w.length() > 0) out.add(w.toString());
        return out;
    }

    /** The measurement standard a tier names, or null when it names none. */
    public static Standard standardInTier(String tier) {
        String l = ServicesText.trimSpaces(tier.toLowerCase(Locale.ROOT));
        Set<String> words = new HashSet<>(letterWords(l));
        // Bare unit names only count when they are the whole tier; matching them as words would
        // let "in" inside a longer tier be read as imperial.
        if (words.contains("imperial") || List.of("inch", "inches", "in").contains(l)) {
            return Standard.imperial;
        }
        if (words.contains("metric") || List.of("mm", "millimeter", "millimeters", "millimetre", "millimetres").contains(l)) {
            return Standard.metric;
        }
        return null;
    }

    // ── Shank measurement ──

    private static final Pattern mmShank = Pattern.compile("^([0-9]+(\\.[0-9]+)?)\\s*(mm|millimeters?)\\s+shank$", Pattern.CASE_INSENSITIVE);
    private static final Pattern inchShank = Pattern.compile("^([0-9]+-[0-9]+/[0-9]+|[0-9]+/[0-9]+|[0-9]+(\\.[0-9]+)?)\\s*(\"|”|″|''|in\\.?|inch|inches)?\\s*shank$", Pattern.CASE_INSENSITIVE);
    private static final Pattern leadingNumber = Pattern.compile("^([0-9]+-[0-9]+/[0-9]+|[0-9]+/[0-9]+|[0-9]+(\\.[0-9]+)?)");

    /** The shank a shank-naming tier names, in mm. */
    public static Double shankInTier(String tier) {
        String s = ServicesText.trimSpaces(tier);

        Matcher mm = mmShank.matcher(s);
        if (mm.matches()) {
            // The mm pattern is tried first, so "6 mm shank" never falls through to the inch
            // pattern, where a unitless number is allowed.
            Double v = ToolNaming.parseDouble(mm.group(1));
            return (v != null && v > 0) ? roundedMM(v) : null;
        }

        Matcher m = inchShank.matcher(s);
        if (!m.matches()) return null;

        // The inch pattern already matched the whole tier; this only pulls out the leading number,
        // mixed fraction included, to convert it.
        Matcher num = leadingNumber.matcher(s);
        if (!num.find()) return null;
        Double value = ToolNaming.parseNumber(num.group());
        if (value == null || value <= 0) return null;

        String unit = ServicesText.trimSpaces(s.substring(num.end())).toLowerCase(Locale.ROOT);
        // When the text after the number begins with "shank", no unit was written.
        boolean hasUnit = !unit.startsWith("shank");

        // A bare whole number without a unit is not taken as an inch shank.
        if (!hasUnit && !num.group().contains("/")) return null;

        // For example "1/4\" shank" gives 0.25 × 25.4 = 6.35 mm.
        return roundedMM(value * 25.4);
    }

    static double roundedMM(double v) {
        // Rounds to six decimals so inch conversions compare equal across tools instead of
        // differing in the last bits of a double.
        return Math.round(v * 1_000_000d) / 1_000_000d;
    }

    // ── Material recognition ──

    /**
     * {@code "All materials"} is the universal any-tool bucket, accepted
     * wherever a material is expected.
     */
    public static boolean isMaterial(String tier) {
        // Typos are corrected first so misspelt folders such as "Hardwod" still count as
        // materials.
        return tier.equals(allMaterials) || !ToolMaterial.named(fixTypos(tier)).isEmpty();
    }

    // ── Provider recognition ──

    /** Suffixes peeled off a provider name. */
    static final List<String> providerSuffixes = List.of(
        "tools master", "tool master", "tools database", "tool database",
        "tools library", "tool library", "tools catalog", "tool catalog",
        "database", "library", "catalogue", "catalog", "master", "vtdb"
    );

    /** One provider root: strip a product-code tail and known library suffixes. */
    public static String cleanProvider(String tier) {
        List<String> words = new ArrayList<>();
        for (String w : tier.split(" ")) if (!w.isEmpty()) words.add(w);
        boolean changed = true;

        // Stops at one word, so a provider is never peeled down to nothing; peeling repeats
        // because removing one tail can expose another.
        while (changed && words.size() > 1) {
            changed = false;

            String last = words.get(words.size() - 1);
            // A leading "v" is tolerated so version tails like "v2.1" are stripped the same way as
            // "2.1".
            String core = last.toLowerCase(Locale.ROOT).startsWith("v") ? last.substring(1) : last;

            // A tail made only of digits and "-", "." or "_", with at least one digit, is treated
            // as a product code and dropped.
            if (!core.isEmpty()
                && core.chars().anyMatch(Character::isDigit)
                && core.chars().allMatch(c -> Character.isDigit(c) || c == '-' || c == '.' || c == '_')) {
                words.remove(words.size() - 1);
                changed = true;
                continue;
            }

            List<String> lower = new ArrayList<>();
            for (String w : words) lower.add(w.toLowerCase(Locale.ROOT));
            // Longer suffixes come first in the list, so "tools library" is removed whole before
            // "library" alone could match.
            for (String suffix : providerSuffixes) {
                List<String> s = List.of(suffix.split(" "));
                // The strict less-than keeps at least one word ahead of the suffix, so "Tool
                // Library" by itself is left unchanged.
                if (s.size() < words.size() && lower.subList(lower.size() - s.size(), lower.size()).equals(s)) {
                    for (int i = 0; i < s.size(); i++) words.remove(words.size() - 1);
                    changed = true;
                    break;
                }
            }
        }

        return String.join(" ", words);
    }

    /** Provider names recognized as a prefix of the cleaned top tier. */
    public static final List<String> knownProviders = List.of(
        "spetool", "idc", "amana", "whiteside", "freud", "yonico", "toolstoday", "bits & bits", "bitsbits",
        "onsrud", "kyocera", "carbide 3d", "carbide3d", "sienci", "magnate",
        "cmt", "lonsdale", "infinity", "vortex", "harvey", "garr", "precise bits", "drillman",
        "tool master"
    );

    /** Providers that file by material even without naming one. */
    public static final Set<String> materialSortedProviders = Set.of("spetool");

    public static boolean isKnownProvider(List<String> tiers) {
        if (tiers.isEmpty()) return false;
        String p = cleanProvider(tiers.get(0)).toLowerCase(Locale.ROOT);
        // This is a prefix match on the cleaned name, so "amana tool" matches "amana".
        for (String k : knownProviders) if (p.startsWith(k)) return true;
        // An unlisted provider still counts when its second tier names a standard and repeats the
        // provider's name, e.g. "Acme / Acme Metric".
        return tiers.size() > 1
            && standardInTier(tiers.get(1)) != null
            && !p.isEmpty()
            && tiers.get(1).toLowerCase(Locale.ROOT).contains(p);
    }

    // ── Spelling ──

    /** Corrected folder spellings. */
    static final Map<String, String> typos = new TreeMap<>(Map.of(
        "hardtwood", "Hardwood", "hardwod", "Hardwood",
        "sofwood", "Softwood", "softwod", "Softwood"
    ));

    public static String fixTypos(String tier) {
        String out = tier;
        for (Map.Entry<String, String> e : typos.entrySet()) {
            // Matching is case-insensitive and within words, and the replacement is capitalised,
            // so "hardwod" in any case becomes "Hardwood".
            out = Pattern.compile(Pattern.quote(e.getKey()), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                .matcher(out)
                .replaceAll(Matcher.quoteReplacement(e.getValue()));
        }
        return out;
    }

    /** Tokens always written in upper case. */
    static final Set<String> acronyms = Set.of(
        "MDF", "HDF", "HDPE", "PVC", "ABS", "HDU", "UHMW", "CNC",
        "HSS", "PCD", "TCT", "IDC", "OSB", "PCB", "ID", "OD", "SC", "LED", "ACM", "MDO", "CO2"
    );

    /** Lowercase small words in a multi-word tier – never the first. */
    static final Set<String> minorWords = Set.of(
        "and", "or", "of", "for", "the", "a", "an", "in", "on", "with", "to", "x"
    );

    /** Title Case, keeping acronyms upper, minor words lower and mixed-case tokens as written. */
    public static String titleCase(String tier) {
        String fixed = fixTypos(tier);
        StringBuilder out = new StringBuilder();
        StringBuilder token = new StringBuilder();
        int[] wordIndex = {0};
        boolean[] afterSpace = {true};

        int i = 0;
        while (i < fixed.length()) {
            int cp = fixed.codePointAt(i);
            // Quotes and periods stay inside a token, so 1/4" or "in." are kept whole, while
            // spaces, "/", "-" and "&" split tokens and are copied through as written.
            if (Character.isLetter(cp) || Character.isDigit(cp) || cp == '\'' || cp == '"' || cp == '.') {
                token.appendCodePoint(cp);
            } else {
                if (token.length() > 0) {
                    out.append(casedToken(token.toString(), wordIndex[0] == 0, afterSpace[0]));
                    wordIndex[0] += 1;
                    token.setLength(0);
                }
                out.appendCodePoint(cp);
                // This records whether the separator just written was a space, because minor words
                // are only lowered when they follow a space.
                afterSpace[0] = (cp == ' ');
            }
            i += Character.charCount(cp);
        }

        if (token.length() > 0) {
            out.append(casedToken(token.toString(), wordIndex[0] == 0, afterSpace[0]));
        }

        return out.toString();
    }

    private static String casedToken(String w, boolean first, boolean spaced) {
        // Tokens with a digit, such as "6mm" or "1/4", are left exactly as written.
        if (w.chars().anyMatch(Character::isDigit)) return w;
        String upper = w.toUpperCase(Locale.ROOT);
        if (acronyms.contains(upper)) return upper;

        String lower = w.toLowerCase(Locale.ROOT);
        if (!first && spaced && minorWords.contains(lower)) return lower;

        // Single letters are upper-cased, e.g. "v" in "V Bit".
        if (w.codePointCount(0, w.length()) == 1) return upper;

        boolean allUpper = true, allLower = true;
        int j = 0;
        while (j < w.length()) {
            int cp = w.codePointAt(j);
            if (Character.isLetter(cp)) {
                if (!Character.isUpperCase(cp)) allUpper = false;
                if (!Character.isLowerCase(cp)) allLower = false;
            }
            j += Character.charCount(cp);
        }
        // Mixed-case tokens such as "iPhone" are assumed to be deliberate and are left as they
        // are.
        if (!allUpper && !allLower) return w;

        int firstLen = Character.charCount(lower.codePointAt(0));
        return lower.substring(0, firstLen).toUpperCase(Locale.ROOT) + lower.substring(firstLen);
    }

    // ── Subtype merging ──

    /** Fold a subtype into the bit type, dropping words the bit type already has. */
    public static String mergeSubtype(String bitType, String subtype) {
        Set<String> have = new HashSet<>();
        for (String w : bitType.split(" ")) if (!w.isEmpty()) have.add(stem(w));

        List<String> left = new ArrayList<>();
        for (String w : subtype.split(" ")) {
            if (!w.isEmpty() && !have.contains(stem(w))) left.add(w);
        }

        if (left.isEmpty()) return titleCase(bitType);
        return titleCase(bitType) + " – " + titleCase(String.join(" ", left));
    }

    private static String stem(String w) {
        String l = w.toLowerCase(Locale.ROOT);
        // This is a plain singular fold, so "bits" and "bit" compare equal when merging.
        return l.endsWith("s") ? l.substring(0, l.length() - 1) : l;
    }

    // ── Normalization ──

    public record Normalized(String group, Double shank) {}

    /**
     * The standard implied by the first shank-naming tier: an mm shank means
     * Metric, any other shank Imperial.
     */
    static Standard standardFromShankIn(List<String> tiers) {
        for (String t : tiers) {
            if (shankInTier(t) != null) {
                // An mm shank implies Metric and any other shank implies Imperial.
                return metricShankTier.matcher(t).find() ? Standard.metric : Standard.imperial;
            }
        }
        return null;
    }

    private static final Pattern metricShankTier = Pattern.compile("[0-9.]\\s*(mm|millimeter)", Pattern.CASE_INSENSITIVE);

    /**
     * The system a diameter came from: a whole number of 64ths of an inch is
     * taken as imperial, anything else as metric.
     */
    public static Standard standardForDiameter(double mm) {
        // Example: 6.35 mm is 16.0 sixty-fourths, so it reads as imperial; 6 mm is about 15.12, so
        // it reads as metric. The r > 0 test keeps tiny diameters from counting as imperial.
        double n64 = (mm / 25.4) * 64.0;
        double r = Math.round(n64);
        return (r > 0 && Math.abs(n64 - r) < 0.02) ? Standard.imperial : Standard.metric;
    }

    /**
     * Tiers after the provider root that name neither a standard nor a shank.
     */
    static List<String> middleTiers(List<String> t) {
        List<String> out = new ArrayList<>();
        // The min keeps the sublist valid when the list is empty.
        for (String s : t.subList(Math.min(1, t.size()), t.size())) {
            if (standardInTier(s) == null && shankInTier(s) == null) out.add(s);
        }
        return out;
    }

    /**
     * Normalize one group path to {@code Provider / Standard / [Material] /
     * Bit type}, or {@code null} when it has fewer than two tiers or no
     * standard can be determined.
     */
    public static Normalized normalize(String group, boolean materialSorted) {
        return normalize(group, materialSorted, null);
    }

    /**
     * {@code inferredStandard} is used when the path itself names no standard
     * and no shank tier implies one.
     */
    public static Normalized normalize(String group, boolean materialSorted, Standard inferredStandard) {
        List<String> t = tiers(group);
        if (t.size() < 2) return null;

        // Only the second tier is checked for a named standard, and that standard takes precedence
        // over one implied by a shank tier.
        Standard named = standardInTier(t.get(1));
        Standard standard = named != null
            ? named
            : standardFromShankIn(t.subList(1, t.size()));
        if (standard == null) standard = inferredStandard;
        if (standard == null) return null;

        String provider = cleanProvider(t.get(0));
        Double shank = null;
        List<String> rest = new ArrayList<>();
        // A tier naming the standard is skipped. Only the first shank is kept; any later shank
        // tiers are still removed from the path.
        for (String tier : t.subList(named == null ? 1 : 2, t.size())) {
            Double s = shankInTier(tier);
            if (s != null) {
                if (shank == null) shank = s;
            } else {
                rest.add(tier);
            }
        }

        // An already-canonical path is returned exactly as written, without title-casing or typo
        // fixes, so normalizing it again changes nothing.
        boolean inShape = named != null
            && provider.equals(t.get(0))
            && standard.rawValue.equals(t.get(1))
            && shank == null
            && restInShape(rest, materialSorted);
        if (inShape) return new Normalized(join(t), null);

        String material = null;
        List<String> bitType = new ArrayList<>();

        switch (rest.size()) {
            case 0:
                break;
            case 1: {
                bitType.add(rest.get(0));
                material = materialSorted ? allMaterials : null;
                break;
            }
            case 2: {
                String a = rest.get(0), b = rest.get(1);
                // Two tiers: whichever one is the material becomes the material tier, regardless
                // of order. With neither a material, a material-sorted provider merges them into
                // one bit type under "All materials".
                if (a.equals(allMaterials) || (isMaterial(a) && !isMaterial(b))) {
                    material = a;
                    bitType.add(b);
                } else if (isMaterial(b)) {
                    material = b;
                    bitType.add(a);
                } else if (materialSorted) {
                    material = allMaterials;
                    bitType.add(mergeSubtype(a, b));
                } else {
                    bitType.add(a);
                    bitType.add(b);
                }
                break;
            }
            default: {
                int idx = -1;
                for (int i = 0; i < rest.size(); i++) {
                    if (isMaterial(rest.get(i))) { idx = i; break; }
                }
                material = idx >= 0 ? rest.get(idx) : (materialSorted ? allMaterials : null);

                List<String> others = new ArrayList<>();
                for (int i = 0; i < rest.size(); i++) if (i != idx) others.add(rest.get(i));

                if (materialSorted) {
                    // others is never empty here, because this branch has at least three tiers and
                    // removes at most one.
                    String merged = others.get(0);
                    for (String o : others.subList(1, others.size())) merged = mergeSubtype(merged, o);
                    bitType.add(merged);
                } else {
                    bitType.addAll(others);
                }
                break;
            }
        }

        List<String> out = new ArrayList<>(List.of(provider, standard.rawValue));
        // "All materials" is kept verbatim so it still equals the constant that sorting and
        // material checks test against.
        if (material != null) out.add(material.equals(allMaterials) ? material : titleCase(material));
        for (String b : bitType) out.add(titleCase(b));

        return new Normalized(join(out), shank);
    }

    /**
     * Whether the tiers below the standard already have the canonical shape
     * for this kind of provider.
     */
    private static boolean restInShape(List<String> rest, boolean materialSorted) {
        switch (rest.size()) {
            case 0: return true;
            case 1: return !materialSorted;
            case 2:
                // The material tier must already be correctly spelt, or the typo fix would never
                // be applied.
                return (rest.get(0).equals(allMaterials) || isMaterial(rest.get(0)))
                    && fixTypos(rest.get(0)).equals(rest.get(0))
                    && !isMaterial(rest.get(1));
            default: return false;
        }
    }

    /** How one provider's hierarchy is organised. */
    static final class ProviderShape {
        boolean database;
        boolean materialSorted;
    }

    static String providerKey(List<String> t) {
        return t.isEmpty() ? "" : cleanProvider(t.get(0)).toLowerCase(Locale.ROOT);
    }

    /**
     * Infer each provider's shape from the whole set of groups. A tier naming
     * a standard or a shank marks the provider as a database; two or more
     * middle tiers with a material among them, or a listed provider, mark it
     * material-sorted.
     */
    static Map<String, ProviderShape> shapes(Collection<String> groups) {
        Map<String, ProviderShape> out = new HashMap<>();
        // Duplicates are collapsed, keeping the order of first appearance.
        for (String g : new LinkedHashSet<>(groups)) {
            List<String> t = tiers(g);
            if (t.size() < 2) continue;
            String key = providerKey(t);
            ProviderShape shape = out.computeIfAbsent(key, k -> new ProviderShape());
            for (String s : t.subList(1, t.size())) {
                if (standardInTier(s) != null || shankInTier(s) != null) {
                    shape.database = true;
                }
            }
            List<String> middle = middleTiers(t);
            if (middle.size() >= 2 && middle.stream().anyMatch(ToolHierarchy::isMaterial)) {
                shape.materialSorted = true;
            }
            for (String p : materialSortedProviders) {
                // Listed providers are material-sorted even when none of their groups name a
                // material.
                if (key.startsWith(p)) shape.materialSorted = true;
            }
        }
        return out;
    }

    private static boolean sorted(Map<String, ProviderShape> shapes, List<String> t) {
        ProviderShape s = shapes.get(providerKey(t));
        return s != null && s.materialSorted;
    }

    /**
     * Normalize a distinct set of group paths at once, keyed by the original.
     * Order-independent: nothing is homed before every provider's shape is
     * known.
     */
    public static Map<String, Normalized> normalizeGroups(Collection<String> groups) {
        Map<String, ProviderShape> shapes = shapes(groups);
        Map<String, Normalized> out = new HashMap<>();
        for (String g : new LinkedHashSet<>(groups)) {
            Normalized n = normalize(g, sorted(shapes, tiers(g)));
            if (n != null) out.put(g, n);
        }
        return out;
    }

    /** A normalized value-copy of a cutter set, with how many were changed. */
    public record Result(List<Tool> tools, int changed) {}

    /**
     * Restructure every non-laser cutter to the canonical standard -&gt;
     * material -&gt; bit type, including the group it was copied from.
     * With {@code knownProvidersOnly}, only known providers whose shape is a
     * database are touched. Unchanged tools are returned as they were.
     */
    public static Result normalizeTools(List<Tool> tools, boolean knownProvidersOnly) {
        List<String> groups = new ArrayList<>();
        for (Tool t : tools) {
            if (t.isLaser()) continue;
            if (t.group != null) groups.add(t.group);
            if (t.copiedFrom != null && t.copiedFrom.group != null) groups.add(t.copiedFrom.group);
        }
        Map<String, ProviderShape> shapes = shapes(groups);

        int changed = 0;
        List<Tool> out = new ArrayList<>(tools.size());
        for (Tool t : tools) {
            if (t.isLaser()) { out.add(t); continue; }
            Tool n = t.copy();
            // The tool's own diameter supplies the fallback standard, used only when the path
            // gives none.
            Normalized m = normalizedFor(t.group, t.diameter, shapes, knownProvidersOnly);
            if (m != null) {
                n.group = m.group();
                // A shank the tool already has is never overwritten by one read from the path.
                if (n.shank == null && m.shank() != null) n.shank = m.shank();
            }
            if (t.copiedFrom != null) {
                Normalized c = normalizedFor(t.copiedFrom.group, t.diameter, shapes, knownProvidersOnly);
                if (c != null) n.copiedFrom = new ToolOrigin(t.copiedFrom.id, c.group());
            }
            // Only tools that actually changed are counted and returned as copies; the rest are
            // returned as the same objects.
            if (!n.equals(t)) {
                changed += 1;
                out.add(n);
            } else {
                out.add(t);
            }
        }
        return new Result(out, changed);
    }

    /** Repair one group path this cutter lives by, or null to leave it alone. */
    private static Normalized normalizedFor(String group, double diameter, Map<String, ProviderShape> shapes, boolean knownOnly) {
        if (group == null) return null;
        List<String> t = tiers(group);
        if (t.size() < 2) return null;
        if (knownOnly) {
            ProviderShape s = shapes.get(providerKey(t));
            // With the known-only setting, a provider must be recognised and must have shown a
            // standard or shank tier somewhere in the set.
            if (!isKnownProvider(t) || s == null || !s.database) return null;
        }
        return normalize(group, sorted(shapes, t), standardForDiameter(diameter));
    }

    /** Normalize imported cutters, whatever their provider. */
    public static List<Tool> normalizeImported(List<Tool> tools) {
        return normalizeTools(tools, false).tools();
    }

    /**
     * The normalized path for a single folder, or the folder itself when it
     * cannot be normalized.
     */
    public static String normalizedFolder(String group) {
        if (group == null) return null;
        // A lone folder is shaped from its own path only, since there are no other groups to infer
        // its provider's shape from.
        Normalized n = normalizeGroups(List.of(group)).get(group);
        return n != null ? n.group() : group;
    }

    /** Library migration: normalizes known database providers only. */
    public static Result migrate(List<Tool> tools) {
        return normalizeTools(tools, true);
    }

    // ── Tree building ──

    /**
     * Resolve a flat cutter library into the provider-led tree. Cutters
     * without a group go under {@code My Tools}; laser tools are skipped.
     */
    public static List<ToolTreeNode> tree(List<Tool> tools) {
        List<Tool> own = new ArrayList<>();
        List<Object[]> filed = new ArrayList<>(); // {tiers, tool}

        for (Tool t : tools) {
            if (t.isLaser()) continue;
            List<String> tt = tiers(t.group);
            if (tt.isEmpty()) own.add(t);
            else filed.add(new Object[]{tt, t});
        }

        List<ToolTreeNode> out = new ArrayList<>();
        if (!own.isEmpty()) {
            // The own-tools node is listed before every provider.
            out.add(new ToolTreeNode("", ownTools, List.of(), own, own.size()));
        }
        out.addAll(branches(filed, 0, List.of()));
        return out;
    }

    /** "All materials" first, then natural (finder) order – 6 before 12. */
    public static int compareSiblings(String a, String b) {
        boolean am = a.equals(allMaterials), bm = b.equals(allMaterials);
        // "All materials" sorts ahead of every sibling.
        if (am != bm) return am ? -1 : 1;
        int c = ServicesText.localizedStandardCompare(a, b);
        // Ties under natural order, such as case-only differences, are broken by plain comparison
        // so distinct names stay distinct TreeMap keys.
        return c != 0 ? c : a.compareTo(b);
    }

    private static List<ToolTreeNode> branches(List<Object[]> items, int depth, List<String> prefix) {
        // TreeMap with the comparator gives the natural-order sort.
        Map<String, List<Object[]>> byName = new java.util.TreeMap<>(ToolHierarchy::compareSiblings);
        for (Object[] it : items) {
            // Every item here has more than depth tiers, because deeper items are only passed down
            // when their size exceeds depth + 1.
            byName.computeIfAbsent(((List<String>) it[0]).get(depth), k -> new ArrayList<>()).add(it);
        }

        List<ToolTreeNode> out = new ArrayList<>();
        for (Map.Entry<String, List<Object[]>> e : byName.entrySet()) {
            List<String> path = new ArrayList<>(prefix);
            path.add(e.getKey());

            List<Object[]> deeper = new ArrayList<>();
            List<Tool> here = new ArrayList<>();
            for (Object[] it : e.getValue()) {
                if (((List<String>) it[0]).size() > depth + 1) deeper.add(it);
                else here.add((Tool) it[1]);
            }

            // The count covers every tool at this node and below it.
            out.add(new ToolTreeNode(join(path), e.getKey(), branches(deeper, depth + 1, path), here, e.getValue().size()));
        }
        return out;
    }
}
