package com.evmevik.burin.core.machine;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.Vec3;
import com.evmevik.burin.core.catalog.CatalogJson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Helpers for Buildbotics and Onefinity controllers. */
public final class Buildbotics {
	/** The config endpoint, used to identify the controller. */
	public static final String configPath = "/api/config/load";
	public static final String loginPath = "/api/auth/login";
	public static final String webSocketPath = "/websocket";
	/** The folder uploads go into on the upstream API. */
	public static final String homeFolder = "Home";

	private Buildbotics() {}

	// Identity
	/**
	 * Reads the firmware version from the config document. A leading `v` is dropped; major version 2
	 * and up is Buildbotics, anything older Onefinity. Null without a version that starts with digits.
	 */
	public static ControllerIdentity identify(byte[] config) {
		var json = object(config);
		if (json == null) return null;
		// The version must be a JSON string. A numeric version gives null.
		if (!(json.get("version") instanceof JsonNode raw) || !raw.isTextual()) return null;
		var trimmed = Marlin.trimSpaces(raw.asText());
		// Only one leading "v" or "V" is dropped; "vv2" fails the digit check.
		var version = trimmed.toLowerCase(java.util.Locale.ROOT).startsWith("v")
			? trimmed.substring(1)
			: trimmed;
		var digits = 0;
		while (digits < version.length() && Character.isDigit(version.charAt(digits))) digits++;
		if (digits == 0) return null;
		int major;
		try {
			// A run of digits can still overflow an int, as in "99999999999"; that case gives
			// null.
			major = Integer.parseInt(version.substring(0, digits));
		} catch (NumberFormatException e) {
			return null;
		}
		// The identity keeps the version without its "v" prefix, including anything after the
		// digits.
		return new ControllerIdentity(
			major >= 2 ? ControllerFirmware.buildbotics : ControllerFirmware.onefinity,
			version,
			ControllerIdentity.Source.info
		);
	}

	static ObjectNode object(byte[] data) {
		try {
			// Malformed JSON, or a top level that is not an object, gives null instead of
			// throwing.
			return CatalogJson.MAPPER.readTree(data) instanceof ObjectNode o ? o : null;
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	// Flavor

	/** The new firmware speaks the upstream REST API; the legacy one its old shape. */
	public static BuildboticsAPI api(ControllerFirmware firmware) {
		return firmware == ControllerFirmware.buildbotics
			? BuildboticsAPI.upstream
			: BuildboticsAPI.onefinity;
	}

	// Upload
	public record Upload(String path, String contentType, byte[] body) {}

	/** The legacy API takes the raw file; the upstream one a multipart form into the home folder. */
	public static Upload upload(BuildboticsAPI api, String name, String text, String boundary) {
		var file = text.getBytes(StandardCharsets.UTF_8);
		if (api == BuildboticsAPI.onefinity) {
			return new Upload("/api/file/" + escape(name), "application/octet-stream", file);
		}
		var body = new ByteArrayOutputStream();
		var head =
			"--" +
				boundary +
				"\r\n" +
				"Content-Disposition: form-data; name=\"file\"; filename=\"" +
				name +
				"\"\r\n" +
				"Content-Type: text/plain\r\n\r\n";
		// The part headers sit between the boundary line and the file bytes. The filename is
		// inserted unescaped, while the URL path uses the escaped name.
		body.write(head.getBytes(StandardCharsets.UTF_8), 0, head.getBytes(StandardCharsets.UTF_8).length);
		body.write(file, 0, file.length);
		// The closing delimiter is the boundary followed by "--".
		var tail = "\r\n--" + boundary + "--\r\n";
		body.write(tail.getBytes(StandardCharsets.UTF_8), 0, tail.getBytes(StandardCharsets.UTF_8).length);
		return new Upload(
			"/api/fs/" + homeFolder + "/" + escape(name),
			"multipart/form-data; boundary=" + boundary,
			body.toByteArray()
		);
	}

	public static Upload upload(BuildboticsAPI api, String name, String text) {
		// A random boundary makes it unlikely that the G-code text contains the delimiter.
		return upload(api, name, text, "makivo-" + UUID.randomUUID().toString().toUpperCase(java.util.Locale.ROOT));
	}

	public static String startPath(BuildboticsAPI api, String name) {
		return api == BuildboticsAPI.upstream
			? "/api/start/" + homeFolder + "/" + escape(name)
			: "/api/start";
	}

	/** Every UTF-8 byte outside letters, digits and "-._~!$&'()*+,;=:@" becomes %XX. */
	private static String escape(String s) {
		var out = new StringBuilder();
		for (var raw : s.getBytes(StandardCharsets.UTF_8)) {
			// Masking turns the signed byte into 0 to 255, so multibyte characters escape as, for
			// example, "%C3%A9".
			var b = raw & 0xFF;
			var keep =
				(b >= 'a' && b <= 'z') ||
				(b >= 'A' && b <= 'Z') ||
				(b >= '0' && b <= '9') ||
				"-._~!$&'()*+,;=:@".indexOf(b) >= 0;
			if (keep) out.append((char) b);
			else out.append('%').append(String.format(java.util.Locale.ROOT, "%02X", b));
		}
		return out.toString();
	}

	// Status

	static String text(JsonNode s, String key) {
		var v = s == null ? null : s.get(key);
		return v != null && v.isTextual() ? v.asText() : "";
	}

	// Numbers as doubles; booleans read as 1 or 0.
	static Double number(JsonNode s, String key) {
		var v = s == null ? null : s.get(key);
		if (v == null) return null;
		if (v.isNumber()) return v.doubleValue();
		if (v.isBoolean()) return v.asBoolean() ? 1.0 : 0.0;
		return null;
	}

	/** Maps bbctrl's state to GRBL state names. */
	public static GrblStatus status(JsonNode s) {
		var xx = text(s, "xx").toUpperCase(java.util.Locale.ROOT);
		var cycle = text(s, "cycle").toLowerCase(java.util.Locale.ROOT);
		String state;
		// Order matters: estop and hold win over any cycle, so a jog that is holding reports Hold.
		if (xx.equals("ESTOPPED")) state = "Alarm";
		else if (xx.equals("HOLDING")) state = "Hold:0";
		else if (cycle.equals("homing")) state = "Home";
		else if (cycle.equals("jogging") || xx.equals("JOGGING")) state = "Jog";
		else if (
			cycle.equals("running") ||
			cycle.equals("mdi") ||
			xx.equals("RUNNING") ||
			xx.equals("STOPPING")
		) state = "Run";
		else state = "Idle";
		// Work position is the machine position minus the offset.
		var x = number(s, "xp");
		var y = number(s, "yp");
		var z = number(s, "zp");
		// The position needs both x and y. A missing z counts as 0, and with no position, work and
		// offset are null too.
		var machine = x != null && y != null ? new Vec3(x, y, z != null ? z : 0) : null;
		var offset = new Vec3(
			or0(number(s, "offset_x")),
			or0(number(s, "offset_y")),
			or0(number(s, "offset_z"))
		);
		var work = machine == null
			? null
			: new Vec3(machine.x() - offset.x(), machine.y() - offset.y(), machine.z() - offset.z());
		return new GrblStatus(
			state,
			machine,
			work,
			machine == null ? null : offset,
			number(s, "feed"),
			number(s, "speed")
		);
	}

	private static double or0(Double v) {
		return v != null ? v : 0;
	}

	// Alarms

	/** A message comes as a bare string, or as an object with `text` (or `msg`) and an optional `id`. */
	public record Message(Integer id, String text) {}

	public static List<Message> messages(JsonNode s) {
		var list = s == null ? null : s.get("messages");
		var out = new ArrayList<Message>();
		if (list == null || !list.isArray()) return out;
		for (var item : list) {
			if (item.isTextual()) {
				out.add(new Message(null, item.asText()));
				continue;
			}
			if (!item.isObject()) continue;
			var t = item.get("text");
			// "text" wins over "msg". Entries with neither are skipped, and so are any items that
			// are not strings or objects.
			var m = t != null && t.isTextual() ? t.asText() : text(item, "msg");
			if (m.isEmpty()) continue;
			var id = number(item, "id");
			// A fractional id is truncated toward zero.
			out.add(new Message(id == null ? null : (int) (double) id, m));
		}
		return out;
	}

	// Updates

	/** Shallow merge: each top-level key of the update replaces the stored one. */
	public static void merge(JsonNode update, ObjectNode state) {
		for (var e : update.properties()) {
			// Nested objects are replaced as a whole, not merged, so an update must carry every
			// nested field it keeps.
			state.set(e.getKey(), e.getValue());
		}
	}

	/** Marlin's relative jog move in millimetres, followed by a return to absolute mode; null when Marlin has none. */
	public static List<String> jogLines(double dx, double dy, double dz, double feed) {
		var lines = Marlin.jogLines(dx, dy, dz, feed);
		if (lines == null) return null;
		// This uses only the second line of Marlin's jog lines, and puts millimetre, relative mode
		// ahead of it on one line.
		return List.of("G21 G91 " + lines.get(1), "G90");
	}

	/** JSON body setting an axis position. */
	public static byte[] positionBody(double value) {
		// Four decimal places, for example 12.5 becomes 12.5000.
		return ("{\"position\": " + CFormat.fixed(value, 4) + "}").getBytes(StandardCharsets.UTF_8);
	}

	public static byte[] loginBody(String user, String password) {
		var o = CatalogJson.object();
		o.put("password", password);
		// The user goes under both "user" and "username".
		o.put("user", user);
		o.put("username", user);
		try {
			return CatalogJson.MAPPER.writeValueAsBytes(o);
		} catch (JsonProcessingException e) {
			// An empty body is sent when serialization fails.
			return new byte[] {};
		}
	}
}
