package com.evmevik.burin.core.machine;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.Vec3;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Marlin's line protocol: cleaning lines, numbering them with checksums, jog and G92 lines,
 * checking a job before it is sent, and classifying the replies.
 */
public final class Marlin
{
	private Marlin() {}

	/** The bauds a Marlin board is tried at, most likely first. */
	public static final List<Integer> standardBauds = List.of(250000, 115200);

	/**
	 * The bauds to try, most likely first: {@code preferred} leads when it is positive and not
	 * already one of the standard ones.
	 */
	public static List<Integer> bauds(final Integer preferred)
	{
		if (preferred == null || preferred <= 0 || standardBauds.contains(preferred))
			return standardBauds;
		final List<Integer> out = new java.util.ArrayList<>();
		out.add(preferred);
		out.addAll(standardBauds);
		// A preferred baud that is not standard is tried first, e.g. 57600 gives [57600, 250000,
		// 115200].
		return List.copyOf(out);
	}

	/** The longest line, in bytes, that a job may hold for Marlin. */
	public static final int lineLimit = 95;

	/** G20, with any leading zeros, not followed by more digits or a point. */
	private static final Pattern G20 = Pattern.compile("G0*20(?![0-9.])");

	/**
	 * The problem that stops a Marlin job before it starts, or null: a {@code G20}, which Marlin
	 * ignores, or a line longer than {@link #lineLimit} bytes.
	 */
	public static String jobProblem(final List<String> lines)
	{
		for (var i = 0; i < lines.size(); i++)
		{
			final var l = lines.get(i);

			/// G20 as a word of its own, or run together with others once spaces are removed.
			final var upper = l.toUpperCase(Locale.ROOT);
			var g20 = java.util.Arrays.stream(upper.split(" ")).anyMatch(w -> w.equals("G20"));
			// With the spaces removed, "G 20" and "G020" are caught, and "G201" and "G20.5" are
			// not.
			g20 = g20 || G20.matcher(upper.replace(" ", "")).find();

			if (g20)
				return "Line " + (i + 1) + " asks for inches (G20), which Marlin ignores:"
					+ " the file would run with its inch numbers as millimeters."
					+ " Write the file with the Marlin post (millimeters).";
			/// The whole line counts, in UTF-8 bytes.
			final var bytes = l.getBytes(StandardCharsets.UTF_8).length;
			// The limit counts UTF-8 bytes, so a line of 95 characters with one non-ASCII
			// character can still go over it.
			if (bytes > lineLimit)
				return "Line " + (i + 1) + " is " + bytes + " characters long, and Marlin reads"
					+ " only the first " + lineLimit + ". Write the file with the Marlin post.";
		}
		return null;
	}

	/**
	 * What goes on the wire: cut at {@code ;}, {@code (...)} stripped anywhere, CR and LF gone,
	 * spaces trimmed. Null when nothing, or only {@code %}, is left.
	 */
	public static String clean(final String raw)
	{
		final var out = new StringBuilder(raw.length());
		var inParen = false;
		for (var i = 0; i < raw.length(); i++)
		{
			final var ch = raw.charAt(i);
			if (inParen)
			{
				// A "(" inside a comment does not nest: the first ")" ends the comment. A ";"
				// inside parentheses does not cut the line.
				if (ch == ')') inParen = false;
			}
			else if (ch == '(')
				inParen = true;
			else if (ch == ';')
				break;
			else if (ch != '\r' && ch != '\n')
				out.append(ch);
		}
		final var t = trimSpaces(out.toString());
		return t.isEmpty() || t.equals("%") ? null : t;
	}

	/** Trims tabs and Unicode space characters, such as a nonbreaking space, from both ends. */
	static String trimSpaces(final String s)
	{
		var a = 0;
		var b = s.length();
		while (a < b && isSpace(s.charAt(a))) a++;
		while (b > a && isSpace(s.charAt(b - 1))) b--;
		return s.substring(a, b);
	}

	private static boolean isSpace(final char c)
	{
		return c == '\t' || Character.isSpaceChar(c);
	}

	/** The checksum Marlin verifies: each UTF-8 byte as an unsigned value, XOR'd. */
	public static int checksum(final String text)
	{
		var cs = 0;
		for (final var b : text.getBytes(StandardCharsets.UTF_8))
			cs ^= (b & 0xFF);
		return cs;
	}

	/** {@code line} as sent: numbered, then starred with its checksum. */
	public static String numbered(final int n, final String line)
	{
		final var body = "N" + n + " " + line;
		// The checksum covers the "N" number and the space, e.g. "N1 G0" gives "N1 G0*" followed
		// by the XOR of its bytes.
		return body + "*" + checksum(body);
	}

	/**
	 * One relative jog: {@code G91}, a {@code G1} move, then back to {@code G90}. Null when no
	 * axis moves.
	 */
	public static List<String> jogLines(final double dx, final double dy, final double dz,
		final double feed)
	{
		final var move = new StringBuilder("G1");
		if (dx != 0) move.append(" X").append(CFormat.fixed(dx, 3));
		if (dy != 0) move.append(" Y").append(CFormat.fixed(dy, 3));
		if (dz != 0) move.append(" Z").append(CFormat.fixed(dz, 3));
		// Only "G1" is left, meaning every delta was zero. The feed is then set to at least 1 so
		// that F0 is never sent.
		if (move.length() == 2) return null;
		move.append(" F").append(CFormat.fixed(Math.max(1, feed), 0));
		return List.of("G91", move.toString(), "G90");
	}

	/**
	 * The G92 that sets the work position for the given axes. Null when no axis is given, so
	 * that an empty {@code G92} is never sent.
	 */
	public static String workPositionLine(final Double x, final Double y, final Double z)
	{
		final List<String> parts = new java.util.ArrayList<>();
		if (x != null) parts.add("X" + Grbl.zeroText(x));
		if (y != null) parts.add("Y" + Grbl.zeroText(y));
		if (z != null) parts.add("Z" + Grbl.zeroText(z));
		return parts.isEmpty() ? null : "G92 " + String.join(" ", parts);
	}

	public static boolean isGrblCommand(final String line)
	{
		/// "$100=80"
		return line.startsWith("$");
	}

	/** One line from a Marlin controller, classified. */
	public sealed interface Reply
	{
		record Ok() implements Reply { }

		/// The line number Marlin asks to have sent again.
		record Resend(int line) implements Reply { }

		/// An "Error:" or "!!" line; the text is what follows the first colon.
		record Error(String text) implements Reply { }

		/// "busy:", "echo:busy:" or "wait".
		record Busy(String line) implements Reply { }

		record UnknownCommand(String what) implements Reply { }

		/// The position from an M114 answer.
		record Position(Vec3 position) implements Reply { }

		/// The FIRMWARE_NAME line of an M115 answer.
		record Firmware(String line) implements Reply { }

		/// A "Cap:" line of an M115 answer.
		record Capability(String name, boolean on) implements Reply { }

		/// A bare "start" line.
		record Start() implements Reply { }

		record Other() implements Reply { }

		Reply ok = new Ok();
		Reply start = new Start();
		Reply other = new Other();
	}

	public static Reply parse(final String raw)
	{
		final var line = trimSpaces(raw);
		final var lower = line.toLowerCase(Locale.ROOT);

		if (lower.equals("ok") || lower.startsWith("ok "))
			return Reply.ok;

		if (lower.startsWith("resend:") || lower.startsWith("rs ") || lower.startsWith("rs:"))
		{
			/// The first run of digits in the line is the line number.
			var i = 0;
			while (i < line.length() && !Character.isDigit(line.charAt(i))) i++;
			var j = i;
			while (j < line.length() && Character.isDigit(line.charAt(j))) j++;
			// The digit run is chosen so that a parse can only fail by overflowing int; such a run
			// is treated as an unclassified line.
			if (j > i)
			{
				try { return new Reply.Resend(Integer.parseInt(line.substring(i, j))); }
				catch (final NumberFormatException e) { return Reply.other; }
			}
			return Reply.other;
		}

		if (lower.startsWith("error:") || lower.startsWith("!!"))
		{
			final var colon = line.indexOf(':');
			// An "!!" line with no colon gives an empty text.
			return new Reply.Error(colon < 0 ? "" : line.substring(colon + 1));
		}

		if (lower.startsWith("echo:busy:") || lower.startsWith("busy:") || lower.equals("wait"))
			return new Reply.Busy(line);

		if (lower.startsWith("echo:unknown command:"))
		{
			// The prefix length is the same in either case, so the original-case text is cut at
			// the offset found through the lowercase check.
			var rest = trimSpaces(line.substring("echo:Unknown command:".length()));
			/// The quotes are dropped wherever the string begins with one and wherever it ends with one, independently.
			var a = 0;
			var b = rest.length();
			while (a < b && rest.charAt(a) == '"') a++;
			while (b > a && rest.charAt(b - 1) == '"') b--;
			return new Reply.UnknownCommand(rest.substring(a, b));
		}

		// The FIRMWARE_NAME and Cap: prefixes are matched with their case as given, unlike the
		// checks before them.
		if (line.startsWith("FIRMWARE_NAME:"))
			return new Reply.Firmware(line);

		if (line.startsWith("Cap:"))
		{
			final var parts = Grbl.split(line.substring(4), ':');
			return parts.size() == 2
				? new Reply.Capability(parts.get(0), parts.get(1).equals("1")) : Reply.other;
		}

		if (lower.equals("start"))
			return Reply.start;

		final var p = position(line);
		if (p != null)
			return new Reply.Position(p);

		/// Temperature reports, echo: lines and everything else.
		return Reply.other;
	}

	/**
	 * The position in an M114 answer, or null for a line which is not one: X and Y are needed,
	 * a missing Z reads as 0. Only the part before {@code Count} is read, and tokens that are
	 * not a single letter, a colon and a number are skipped.
	 */
	public static Vec3 position(final String line)
	{
		if (!line.startsWith("X:")) return null;

		/// The Count part is left out.
		final var count = line.indexOf("Count");
		final var head = count < 0 ? line : line.substring(0, count);
		Map<Character, Double> v = new java.util.HashMap<Character, Double>();
		for (final var token : Grbl.split(head, ' '))
		{
			final var colon = token.indexOf(':');
			// Only one-letter keys with a value are read, e.g. "X:10.00" is read and "E:0" gives
			// an unused 'E' entry.
			if (colon != 1 || colon + 1 >= token.length()) continue;
			final var n = Grbl.parseDouble(token.substring(colon + 1));
			if (n != null) v.put(token.charAt(0), n);
		}

		final var x = v.get('X');
		final var y = v.get('Y');
		if (x == null || y == null) return null;
		final var z = v.get('Z');
		return new Vec3(x, y, z != null ? z : 0);
	}

	public static final class Info
	{
		/// The FIRMWARE_NAME value, whole.
		public final String firmwareName;
		public final String machineType;

		/// Capabilities by name, true when on.
		public final Map<String, Boolean> capabilities = new java.util.HashMap<String, Boolean>();

		private Info(final String firmwareName, final String machineType)
		{
			this.firmwareName = firmwareName;
			this.machineType = machineType;
		}

		/// Values may contain spaces, so the keys are found first and each value runs to the next key.
		private static final Pattern KEY = Pattern.compile("(?:^|\\s)([A-Z_]+):");

		public static Info of(final String line)
		{
			final Map<String, String> fields = new java.util.HashMap<String, String>();
			final var m = KEY.matcher(line);
			List<int[]> matches = new java.util.ArrayList<int[]>();
			List<String> keys = new java.util.ArrayList<String>();
			while (m.find())
			{
				matches.add(new int[] {m.start(), m.end()});
				keys.add(m.group(1));
			}
			for (var i = 0; i < matches.size(); i++)
			{
				final var start = matches.get(i)[1];
				final var end = i + 1 < matches.size() ? matches.get(i + 1)[0] : line.length();
				// The Math.max guards the case where the next key's leading space begins before
				// this match ends.
				fields.put(keys.get(i), trimSpaces(line.substring(start, Math.max(start, end))));
			}

			final var name = fields.get("FIRMWARE_NAME");
			// Without a FIRMWARE_NAME value there is no Info at all. An empty MACHINE_TYPE is
			// stored as null.
			if (name == null || name.isEmpty()) return null;
			final var type = fields.get("MACHINE_TYPE");
			return new Info(name, type == null || type.isEmpty() ? null : type);
		}

		public boolean isMarlin()
		{
			return firmwareName.toLowerCase(Locale.ROOT).startsWith("marlin");
		}

		/// The second word of a Marlin firmware name, or null.
		public String version()
		{
			final var words = Grbl.split(firmwareName, ' ');
			return isMarlin() && words.size() > 1 ? words.get(1) : null;
		}

		/// What this firmware says it is, for the controller catalog.
		public ControllerIdentity identity()
		{
			return new ControllerIdentity(ControllerFirmware.marlin, version(), machineType, null,
				ControllerIdentity.Source.info);
		}

		@Override public boolean equals(final Object o)
		{
			return (o instanceof Info i)
				&& firmwareName.equals(i.firmwareName)
				&& java.util.Objects.equals(machineType, i.machineType)
				&& capabilities.equals(i.capabilities);
		}

		@Override public int hashCode()
		{
			return java.util.Objects.hash(firmwareName, machineType, capabilities);
		}
	}
}
