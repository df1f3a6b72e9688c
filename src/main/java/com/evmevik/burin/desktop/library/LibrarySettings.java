package com.evmevik.burin.desktop.library;

import com.evmevik.burin.core.catalog.CatalogClient;
import com.evmevik.burin.core.catalog.URLText;
import com.evmevik.burin.desktop.platform.Preferences;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Where Library reads its catalog from: the BURIN_CATALOG environment variable
 * when it is set, otherwise the address stored in preferences. An empty address
 * means the built-in catalog behind {@link #builtInIndexURL}.
 */
public final class LibrarySettings {

	private final Preferences defaults;
	private String catalogAddress;

	/** True when BURIN_CATALOG set this address; it is then never persisted. */
	public final boolean overridden;

	public static final String suggestedAddress = "https://catalog.example/designs/";

	public LibrarySettings(Preferences defaults) {
		this(defaults, System.getenv());
	}

	public LibrarySettings(Preferences defaults, Map<String, String> env) {
		this.defaults = defaults;
		String override = env.get("BURIN_CATALOG");
		// An override, even an empty one, wins over preferences; an empty override means the
		// built-in catalog.
		if (override != null) {
			catalogAddress = override;
			overridden = true;
		} else {
			String stored = defaults.string("library.catalogAddress");
			catalogAddress = stored != null ? stored : "";
			overridden = false;
		}
	}

	/** Where new catalog requests point. */
	public String catalogAddress() {
		return catalogAddress;
	}

	/** Persist a new address unless it is an env override. */
	public void setCatalogAddress(String address) {
		// Null is stored as empty, which means the built-in catalog.
		catalogAddress = address == null ? "" : address;
		if (!overridden) {
			defaults.set("library.catalogAddress", catalogAddress);
		}
	}

	/**
	 * The built-in catalog's index.json on disk: in the directory named by the
	 * burin.catalogDir system property, or build/catalog/index.json found by
	 * walking up to seven directories from the working directory and from the
	 * location the class was loaded from.
	 * @return its file URI, or null when none is found.
	 */
	public static URI builtInIndexURL() {
		String dir = System.getProperty("burin.catalogDir");
		if (dir != null && !dir.isEmpty()) {
			Path file = Path.of(dir).resolve("index.json");
			// A directory named by the property but lacking index.json falls through to the search
			// below.
			if (Files.isRegularFile(file)) {
				return file.toAbsolutePath().toUri();
			}
		}
		// Walk up from the working directory, and then from the path the class
		// was loaded from.
		List<Path> starts = new ArrayList<>();
		starts.add(Path.of("").toAbsolutePath());
		try {
			var src = LibrarySettings.class.getProtectionDomain().getCodeSource();
			if (src != null && src.getLocation() != null) {
				starts.add(Path.of(src.getLocation().toURI()).toAbsolutePath());
			}
		} catch (URISyntaxException | RuntimeException ignored) {
			// No code source is not a reason to fail; let the cwd walk decide.
		}
		for (Path start : starts) {
			Path dir2 = start;
			// Checks the start directory and up to six ancestors, stopping early at the filesystem
			// root.
			for (int i = 0; i < 7 && dir2 != null; i++, dir2 = dir2.getParent()) {
				Path candidate = dir2.resolve("build").resolve("catalog").resolve("index.json");
				if (Files.isRegularFile(candidate)) {
					return candidate.toUri();
				}
			}
		}
		return null;
	}

	/** True when the address is empty, so the built-in catalog is used. */
	public boolean usesBuiltIn() {
		// Whitespace-only counts as empty.
		return catalogAddress.strip().isEmpty();
	}

	/** The index to open, honoring the built-in catalog. */
	public URI indexURL() {
		return usesBuiltIn() ? builtInIndexURL() : CatalogClient.indexURL(catalogAddress);
	}

	/**
	 * The address as a server URI, without trailing slashes. Null when the
	 * built-in catalog is used, when the address is not an http(s) URL with a
	 * host, or when it already names a .json file.
	 */
	public URI serverCandidate() {
		String trimmed = catalogAddress.strip();
		// Trailing slashes are removed before parsing, so "host/designs/" and "host/designs" give
		// the same server URI.
		while (trimmed.endsWith("/")) {
			trimmed = trimmed.substring(0, trimmed.length() - 1);
		}
		if (usesBuiltIn()) {
			return null;
		}
		URI uri = URLText.url(trimmed);
		if (uri == null || uri.getScheme() == null || uri.getHost() == null) {
			return null;
		}
		String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
		if (!scheme.equals("http") && !scheme.equals("https")) {
			return null;
		}
		String path = uri.getPath() == null ? "" : uri.getPath();
		String last = path.substring(path.lastIndexOf('/') + 1);
		int dot = last.lastIndexOf('.');
		// A dot at index 0 (a name like ".json") is not taken as an extension, so that address is
		// still kept.
		if (dot > 0 && last.substring(dot + 1).toLowerCase(Locale.ROOT).equals("json")) {
			return null;
		}
		return uri;
	}

}
