package com.evmevik.burin.core.machine;

/** The endpoint as the operator types it. */
public record BuildboticsEndpoint(String host, int port, boolean tls) {
	public BuildboticsEndpoint(String host, int port) {
		this(host, port, false);
	}

	public BuildboticsEndpoint(String host) {
		this(host, 80, false);
	}

	/**
	 * Accepts a hostname, "host:port" and a bracketed IPv6 literal, each optionally behind an
	 * "http"/"https" scheme and followed by a path, which is dropped; null for the rest. Without a port,
	 * 80 or 443 by scheme.
	 */
	public static BuildboticsEndpoint parse(String address) {
		if (address == null) return null;
		var s = address.strip();
		// An "https" scheme turns on TLS and makes 443 the default port.
		var lower = s.toLowerCase(java.util.Locale.ROOT);
		var tls = false;
		if (lower.startsWith("https://")) {
			tls = true;
			// The scheme match ignores case; the rest keeps its original case.
			s = s.substring(8);
		} else if (lower.startsWith("http://")) {
			s = s.substring(7);
		}
		// Drop any path.
		var slash = s.indexOf('/');
		// The path, and any query after the first slash, are dropped.
		if (slash >= 0) s = s.substring(0, slash);
		var host = s;
		var port = tls ? 443 : 80;
		// A single colon, or a colon right after a bracketed literal, marks a port; otherwise more
		// colons mean an IPv6 address.
		int colons = 0;
		for (var i = 0; i < s.length(); i++) if (s.charAt(i) == ':') colons++;
		var close = s.startsWith("[") ? s.indexOf("]:") : -1;
		// With two or more colons and no "]:" after a leading bracket, the input is taken as a bare
		// IPv6 address; "[::1]:8080" reads ":8080" as the port.
		if (colons == 1 || close >= 0) {
			int colon = close >= 0 ? close + 1 : s.lastIndexOf(':');
			var p = port(s.substring(colon + 1));
			// Port 0, or a port part that is empty or not a number, rejects the whole address.
			if (p == null || p <= 0) return null;
			port = p;
			host = s.substring(0, colon);
		}
		// Strip brackets from both ends.
		int s0 = 0;
		int e0 = host.length();
		// Every bracket is stripped from both ends, however many there are; unbalanced ones are
		// accepted.
		while (
			s0 < e0 &&
			(host.charAt(s0) == '[' || host.charAt(s0) == ']')
		) s0++;
		while (
			e0 > s0 &&
			(host.charAt(e0 - 1) == '[' || host.charAt(e0 - 1) == ']')
		) e0--;
		host = host.substring(s0, e0);
		// Interior spaces are rejected. Outer whitespace was already stripped.
		if (host.isEmpty() || host.contains(" ")) return null;
		return new BuildboticsEndpoint(host, port, tls);
	}

	/** One to five digits after an optional '+', at most 65535; null otherwise. */
	private static Integer port(String s) {
		var d = s.startsWith("+") ? s.substring(1) : s;
		if (d.isEmpty() || d.length() > 5) return null;
		for (var i = 0; i < d.length(); i++) {
			if (d.charAt(i) < '0' || d.charAt(i) > '9') return null;
		}
		var v = Integer.parseInt(d);
		// Five digits cap the value at 99999, so parseInt cannot overflow here.
		return v <= 65535 ? v : null;
	}

	/** The host, with the port unless it is the scheme's default. */
	public String display() {
		return (
			host +
			((port == 80 && !tls) || (port == 443 && tls) ? "" : ":" + port)
		);
	}

	/** The WebSocket URL; "wss" with TLS, and IPv6 hosts in brackets. */
	public String webSocketURL() {
		var scheme = tls ? "wss" : "ws";
		return (
			scheme +
			"://" +
			(host.contains(":") ? "[" + host + "]" : host) +
			":" +
			port +
			Buildbotics.webSocketPath
		);
	}
}
