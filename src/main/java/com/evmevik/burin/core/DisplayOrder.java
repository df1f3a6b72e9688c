package com.evmevik.burin.core;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The display-order convention for user-facing choice lists.
 *
 * <p>{@link #sorted} applies one rule to every list:
 *
 * <ol>
 *   <li><b>Pinned words</b>: labels starting with words like {@code none}, {@code auto} or
 *       {@code default} come first, and labels like {@code custom} or {@code Add…} come last,
 *       each in a fixed order.
 *   <li><b>The rest are sorted by name</b>, with numbers counting as numbers, case folded,
 *       accents ignored. If every item shares a fixed scale (low, medium, high), those sort by
 *       scale position instead ({@code fine / medium / coarse}, not alphabetical).
 *   <li><b>A leading measurement sorts by its value</b>, converted to millimeters when a unit
 *       follows it, so {@code 100 mm} and {@code 3.5 in} compare correctly.
 * </ol>
 *
 * <p>Ties keep the list's original order.
 */
public final class DisplayOrder
{
	private DisplayOrder(){}

	/**
	 * Leading words that pin a label first (matched as whole words against the folded label).
	 */
	static final List<String> FIRST_WORDS =
		List.of("none", "nothing", "off", "auto", "automatic", "default", "any", "all",
			"my tools", "choose");

	/**
	 * Leading words that pin a label last, when the label is just the word or ends in an
	 * ellipsis.
	 */
	static final List<String> LAST_WORDS = List.of("custom", "other", "add", "new", "manage",
		"edit", "more");

	/**
	 * Fixed low-to-high vocabularies; the first one covering every label is used.
	 */
	static final List<List<String>> SCALES = List.of(
		List.of("lowest", "low", "medium", "quartile", "high", "highest"),
		List.of("slowest", "slow", "normal", "fast", "fastest"),
		List.of("tiny", "small", "medium", "large", "huge"),
		List.of("light", "medium", "strong"),
		List.of("fine", "medium", "coarse"),
		List.of("draft", "normal", "good", "better", "best"),
		List.of("minimum", "less", "normal", "more", "maximum"));


		/**
	 * The items in display order, sorted by labels the caller supplies, leaving the items themselves
	 * untouched so call sites sort the machine names they already hold.
	 *
	 * <pre>
	 *   List.of("custom", "FS 80lpi", "none");    // → [none, FS 80lpi, custom]
	 *   List.of("FS 300lpi", "FS 100lpi");         // → [FS 100lpi, FS 300lpi]
	 * </pre>
	 *
	 * <p>Shared scale words (<i>fine / medium / coarse</i>) sort by scale position instead of
	 * alphabetically when every middle item has one.</p>
	 */
	public static <T> List<T> sorted(Collection<? extends T> items,
		Function<? super T, String> label)
	{
		// Each item carries its original position so ties fall back to input order; List.sort is
		// stable as well, but the explicit index keeps the comparator total on its own.
		record Tagged<T>(int index, T item, Key key){}
		List<Tagged<T>> tagged = new ArrayList<>();
		int n = 0;
		for(T item : items) tagged.add(new Tagged<>(n++, item,
			new Key(label.apply(item))));
		// The shared scale, if there is one, is decided only among middle items -- a
		// "none" next to two qualities must not hide their ordering.
		List<String> middle = tagged.stream().filter(t -> t.key.group == 1)
			.map(t -> t.key.folded).toList();
		// Null when fewer than two middle labels exist or no single scale covers them all, and
		// then middle items fall through to measure and name order.
		List<String> scale = commonScale(middle);
		Comparator<Tagged<T>> order = (a, b) ->
		{
			// Groups run 0, 1, 2, so pinned-first labels lead and pinned-last labels trail
			// whatever their names are.
			if(a.key.group != b.key.group) return Integer.compare(a.key.group, b.key.group);
			// Within a pinned group the word's list position decides, so "none" precedes "auto"
			// because FIRST_WORDS lists it earlier; middle keys all have order 0.
			if(a.key.order != b.key.order) return Integer.compare(a.key.order, b.key.order);
			// The scale rank only applies inside the middle group, and labels with equal ranks
			// fall through to value and name order.
			if(a.key.group == 1 && scale != null)
			{
				Integer ra = rank(a.key.folded, scale);
				Integer rb = rank(b.key.folded, scale);
				if(ra != null && rb != null && !ra.equals(rb)) return Integer.compare(ra, rb);
			}
			// Values sort by value before naming, whatever units they are in.
			if(a.key.group != 0)
			{
				int c = compare(a.key, b.key);
				if(c != 0) return c;
			}
			return Integer.compare(a.index, b.index);
		};
		tagged.sort(order);
		List<T> out = new ArrayList<>(tagged.size());
		for(Tagged<T> t : tagged) out.add(t.item);
		return out;
	}

	/**
	 * Convenience for plain label lists.
	 */
	public static List<String> sortedLabels(Collection<String> labels)
	{
		return sorted(labels, s -> s);
	}

	/**
	 * Whether a list is already in {@link #sorted} order.
	 */
	public static boolean isSorted(List<String> labels)
	{
		return sortedLabels(labels).equals(labels);
	}

	static final class Key
	{
		final String raw;
		final String folded;
		final int group; // 0 first words, 1 middle, 2 last words
		final int order; // index within a first/last group
		final Double measure; // leading numeric value, in mm when a unit follows it

		Key(String label)
		{
			// Labels are stripped before folding, so surrounding spaces affect neither pinning nor
			// sorting, and the raw form kept here is the last tiebreak.
			raw = label.strip();
			folded = fold(raw);
			int[] pin = pin(folded);
			group = pin[0];
			order = pin[1];
			measure = leadingMeasure(folded);
		}
	}

	/**
	 * Group and order within the group for a folded label.
	 */
	static int[] pin(String folded)
	{
		for(int i = 0; i < FIRST_WORDS.size(); i++)
		{
			String w = FIRST_WORDS.get(i);
			if(startsWithWord(folded, w))
			{
				// "choose" pins only as the bare word or when the label ends in an ellipsis.
				if(w.equals("choose") && !folded.equals("choose") && !folded.endsWith("…")
					&& !folded.endsWith("...")) continue;
				return new int[]{0, i};
			}
		}
		// Last words pin only as the bare word or when the label ends in an ellipsis.
		boolean ellipsis = folded.endsWith("…") || folded.endsWith("...");
		for(int i = 0; i < LAST_WORDS.size(); i++)
		{
			String w = LAST_WORDS.get(i);
			// "Add…" and "add" pin last, but "Add layer" stays in the middle group.
			if(startsWithWord(folded, w) && (ellipsis || folded.equals(w)))
			{
				return new int[]{2, i};
			}
		}
		return new int[]{1, 0};
	}

	/**
	 * Whether a word leads the string as a whole word ("all" matches "all drops", never "allow").
	 */
	static boolean startsWithWord(String s, String word)
	{
		if(!s.startsWith(word)) return false;
		if(s.length() == word.length()) return true;
		int next = s.codePointAt(word.length());
		// The next code point decides the match, so "all" matches "all-drops" and "all 3", but not
		// "allow" or "all2".
		return !Character.isLetterOrDigit(next);
	}

	/**
	 * Case-insensitive, accents dropped.
	 */
	static String fold(String s)
	{
		// NFD splits accented letters into base plus combining marks and removing every \p{M}
		// leaves the base, so "é" folds to "e".
		String d = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		return d.toLowerCase(Locale.ROOT);
	}

	/**
	 * The first known scale covering every folded label, or null if there is none.
	 */
	static List<String> commonScale(List<String> folded)
	{
		// A single middle label cannot form an ordering, so it gets no scale.
		if(folded.size() < 2) return null;
		for(List<String> scale : SCALES)
		{
			boolean all = true;
			for(String f : folded)
			{
				if(rank(f, scale) == null)
				{
					all = false;
					break;
				}
			}
			if(all) return scale;
		}
		return null;
	}

	static Integer rank(String folded, List<String> scale)
	{
		for(int i = 0; i < scale.size(); i++)
		{
			// Scale words also match as leading whole words, so "high quality" ranks as "high".
			// "medium" appears in several scales, so the first covering scale in SCALES wins.
			if(startsWithWord(folded, scale.get(i))) return i;
		}
		return null;
	}

	/**
	 * The leading number of a label, converted to mm when a unit (mm, cm, inches) follows it,
	 * or null when the label does not start with a number. Only ASCII digits count.
	 */
	static Double leadingMeasure(String folded)
	{
		int[] s = folded.codePoints().toArray();
		// A one-element array lets the digits lambda move the cursor, since a captured local would
		// have to be effectively final.
		int[] i = {0};
		Supplier<String> digits = () ->
		{
			StringBuilder out = new StringBuilder();
			while(i[0] < s.length && s[i[0]] >= '0' && s[i[0]] <= '9')
				out.appendCodePoint(s[i[0]++]);
			return out.length() == 0 ? null : out.toString();
		};
		boolean negative = false;
		if(i[0] < s.length && (s[i[0]] == '-' || s[i[0]] == '+'))
		{
			negative = s[i[0]] == '-';
			i[0]++;
		}
		int start = i[0];
		String whole = digits.get();
		double value;
		if(whole != null)
		{
			value = Double.parseDouble(whole);
			int afterWhole = i[0];
			boolean fraction = false;
			// "1/2" is one half, not one slash two.
			if(i[0] < s.length && s[i[0]] == '/')
			{
				i[0]++;
				String den = digits.get();
				// A zero or missing denominator leaves "3/0" at value 3, read again below as a
				// plain whole number.
				if(den != null && Double.parseDouble(den) > 0)
				{
					value /= Double.parseDouble(den);
					fraction = true;
				}
			}
			// Mixed fractions pair with a dash or a space (`1-1/2`, `1 1/2`).
			if(!fraction)
			{
				// Rewinds past a failed "/" so the mixed-fraction and decimal checks start just
				// after the whole digits.
				i[0] = afterWhole;
				// "1-1/2" gives 1.5 and "1 1/2" gives 1.5; a dash or space not followed by num/den
				// restores the cursor.
				if(i[0] + 1 < s.length && (s[i[0]] == '-' || s[i[0]] == ' '))
				{
					int save = i[0];
					i[0]++;
					String num = digits.get();
					if(num != null && i[0] < s.length && s[i[0]] == '/')
					{
						i[0]++;
						String den = digits.get();
						if(den != null && Double.parseDouble(den) > 0)
						{
							value += Double.parseDouble(num) / Double.parseDouble(den);
						}
						else i[0] = save;
					}
					else i[0] = save;
				}
				// A decimal point only counts when no mixed fraction was consumed; "2." with no
				// digits after it steps back and stays 2.
				if(i[0] == afterWhole && i[0] < s.length && s[i[0]] == '.')
				{
					i[0]++;
					String frac = digits.get();
					if(frac != null)
					{
						value = Double.parseDouble(whole + "." + frac);
					}
					else i[0]--;
				}
			}
		}
		else
		{
			// With no leading digits only ".5" style values count, so "-" or "+" alone, or plain
			// text, yields null.
			if(i[0] >= s.length || s[i[0]] != '.') return null;
			i[0]++;
			String frac = digits.get();
			if(frac == null) return null;
			value = Double.parseDouble("0." + frac);
		}
		// Guards against a sign with nothing after it being read as a value.
		if(i[0] <= start) return null;
		if(negative) value = -value;
		// A unit right after the number scales it to millimeters.
		while(i[0] < s.length && s[i[0]] == ' ') i[0]++;
		String rest = new String(s, i[0], s.length - i[0]);
		if(rest.startsWith("mm")) return value;
		if(rest.startsWith("cm")) return value * 10.0;
		// Inches cover straight and curly quotes, the double-prime sign and the words, so "3.5 in"
		// becomes 88.9 mm.
		if(rest.startsWith("\"") || rest.startsWith("”") || rest.startsWith("″")
			|| startsWithWord(rest, "in") || startsWithWord(rest, "inch")
			|| startsWithWord(rest, "inches")) return value * 25.4;
		// A bare number stays unscaled, so "100" and "100 mm" compare as equal values.
		return value;
	}

	/**
	 * Value comparison when both keys lead with a measurement, name order otherwise.
	 */
	static int compare(Key a, Key b)
	{
		// Values closer than 1e-9 count as equal and fall through to name order, so "10 mm" and "1
		// cm" are ordered by name.
		if(a.measure != null && b.measure != null && Math.abs(a.measure - b.measure) > 1e-9)
		{
			return a.measure < b.measure ? -1 : 1;
		}
		if((a.measure == null) != (b.measure == null))
		{
			return a.measure != null ? -1 : 1; // measurements before plain names
		}
		int c = natural(a.folded, b.folded);
		if(c != 0) return c;
		// Labels that fold to the same string, such as "Fine" and "fine", still get a fixed order
		// by raw code points.
		return Integer.signum(compareCodePoints(a.raw, b.raw));
	}

	/**
	 * Digit runs compare as numbers, so SWG 9 {@code <} SWG 10 (and SWG 9 {@code <}
	 * SWG 10.5). Only ASCII digits count as digits.
	 */
	static int natural(String a, String b)
	{
		int[] x = a.codePoints().toArray();
		int[] y = b.codePoints().toArray();
		int i = 0, j = 0;
		while(i < x.length && j < y.length)
		{
			if(isDigit(x[i]) && isDigit(y[j]))
			{
				int ei = i, ej = j;
				while(ei < x.length && isDigit(x[ei])) ei++;
				while(ej < y.length && isDigit(y[ej])) ej++;
				String na = stripZeros(new String(x, i, ei - i));
				String nb = stripZeros(new String(y, j, ej - j));
				// With leading zeros removed a longer digit run is larger, so "9" < "10" without
				// parsing, and any length works without overflow; "007" ties "7".
				if(na.length() != nb.length()) return na.length() < nb.length() ? -1 : 1;
				int c = na.compareTo(nb);
				if(c != 0) return c < 0 ? -1 : 1;
				i = ei;
				j = ej;
				continue;
			}
			if(x[i] != y[j]) return x[i] < y[j] ? -1 : 1;
			i++;
			j++;
		}
		int ra = x.length - i, rb = y.length - j;
		// Where one label is a prefix of the other, the shorter sorts first.
		return ra == rb ? 0 : (ra < rb ? -1 : 1);
	}

	private static boolean isDigit(int c)
	{
		return c >= '0' && c <= '9';
	}

	private static String stripZeros(String s)
	{
		int k = 0;
		while(k < s.length() && s.charAt(k) == '0') k++;
		return s.substring(k);
	}

	private static int compareCodePoints(String a, String b)
	{
		int[] x = a.codePoints().toArray();
		int[] y = b.codePoints().toArray();
		for(int k = 0; k < Math.min(x.length, y.length); k++)
		{
			if(x[k] != y[k]) return Integer.compare(x[k], y[k]);
		}
		return Integer.compare(x.length, y.length);
	}
}
