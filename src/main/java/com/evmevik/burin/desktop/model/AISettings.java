package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.extensions.AccountField;
import com.evmevik.burin.core.extensions.ChatProvider;
import com.evmevik.burin.core.extensions.ImageGenerator;
import com.evmevik.burin.core.extensions.ImageGeneratorConfig;
import com.evmevik.burin.desktop.platform.Preferences;
import com.evmevik.burin.kit.KeyStore;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Which image generator and chat provider are selected and how each is configured.
 *
 * <p>The selections live in {@link Preferences} under {@code ai.provider} and
 * {@code ai.chat.provider}, with each provider's model, endpoint and extra fields under
 * namespaced keys. API keys go in the OS credential store via {@link KeyStore}; verifiers can
 * swap in their own reader and writer (see {@link #keyReader}, {@link #keyWriter}) so the real
 * store is never touched.</p>
 */
public final class AISettings {

	private final Preferences defaults;

	/**
	 * Keys a verifier has stored this run — consulted before the credential store, so a blind
	 * write never touches the real credential store.
	 */
	public final Map<String, String> keyOverrides = new HashMap<>();

	/** The credential-store read, swappable by verifiers. */
	public Function<String, String> keyReader = AISettings::storedKey;

	public AISettings(Preferences defaults) {
		this.defaults = defaults;
	}

	public String providerID() {
		String s = defaults.string("ai.provider");
		return s != null ? s : "gemini-image";
	}

	public void setProviderID(String id) {
		defaults.set("ai.provider", id);
	}

	/** The selected chat (Assistant) provider's id — default is "gemini-chat". */
	public String chatProviderID() {
		String s = defaults.string("ai.chat.provider");
		return s != null ? s : "gemini-chat";
	}

	public void setChatProviderID(String id) {
		defaults.set("ai.chat.provider", id);
	}

	public String model(String id, String def) {
		String s = defaults.string("ai.model." + id);
		return s != null ? s : def;
	}

	public void setModel(String m, String id) {
		defaults.set("ai.model." + id, m);
	}

	public String endpoint(String id, String def) {
		String s = defaults.string("ai.endpoint." + id);
		return s != null ? s : def;
	}

	public void setEndpoint(String e, String id) {
		defaults.set("ai.endpoint." + id, e);
	}

	// ---- provider-specific extra fields ----

	/** A stored extra account field; "" if never set. */
	public String extra(String key, String id) {
		String s = defaults.string("ai.extra." + id + "." + key);
		return s != null ? s : "";
	}

	public void setExtra(String v, String key, String id) {
		defaults.set("ai.extra." + id + "." + key, v);
	}

	// ---- credentials ----

	/**
	 * Accounts whose keys were stored under older account names; reading the new account
	 * falls back to these when it has no key of its own.
	 */
	public static final Map<String, List<String>> legacyAccounts = Map.of(
		"google-gemini", List.of("gemini-chat", "gemini-image"));

	/**
	 * The provider's key — any explicit override first, then its stored entry, then (only
	 * when that is empty) its legacy entry, which is copied to its new home as a side effect.
	 * Never null: an absent key reads as "".
	 */
	public String apiKey(String id) {
		String k = keyOverrides.get(id);
		if (k != null) return k;
		// Reads go through keyReader and writes through keyWriter, so a replaced reader and writer
		// keep the credential store untouched during migration.
		return migratingRead(id, this::read, keyWriter);
	}

	/**
	 * Reads {@code id}; when it is empty and legacy accounts exist, returns the first non-empty
	 * legacy value and copies it forward. Failing legacy reads are skipped, and a failed forward
	 * write still returns the found value.
	 */
	public static String migratingRead(String id, Function<String, String> read,
			BiConsumer<String, String> write) {
		String current = read.apply(id);
		if (current == null) current = "";
		List<String> olds = legacyAccounts.get(id);
		// Legacy accounts are consulted only when the current entry is empty; a key of its own
		// always wins.
		if (!current.isEmpty() || olds == null) return current;
		for (String old : olds) {
			String v;
			// A failing legacy read is skipped so the remaining legacy accounts still get tried.
			try { v = read.apply(old); } catch (RuntimeException ignored) { continue; }
			if (v != null && !v.isEmpty()) {
				// The migration copy is best effort; the found key is returned even when the copy
				// fails.
				try { write.accept(v, id); } catch (RuntimeException ignored) { /* best effort */ }
				return v;
			}
		}
		return current;
	}

	/** The credential-store write, swappable by verifiers for the same reason as {@link #keyReader}. */
	public BiConsumer<String, String> keyWriter =
			(value, account) -> KeyStore.shared().write(account, value);

	/** Writes the key with surrounding whitespace stripped. */
	public void setAPIKey(String k, String id) {
		// Throws on a null key; stripping means a pasted key with a trailing newline is stored
		// clean.
		keyWriter.accept(k.strip(), id);
	}

	private String read(String id) {
		String v = keyReader.apply(id);
		return v != null ? v : "";
	}

	/**
	 * The real read: the OS credential store first, then, when that has no key, the
	 * {@code BURIN_AI_KEY_<ACCOUNT>} environment variable.
	 */
	public static String storedKey(String account) {
		String k = KeyStore.shared().read(account);
		// An empty stored entry counts as absent, so the environment variable applies then too.
		return k != null && !k.isEmpty() ? k : environmentKey(account);
	}

	/**
	 * {@code BURIN_AI_KEY_<ACCOUNT>}, uppercased with every non-alphanumeric character replaced
	 * by {@code _}; "" when the variable is unset.
	 */
	public static String environmentKey(String account) {
		// Account "google-gemini" reads BURIN_AI_KEY_GOOGLE_GEMINI.
		String name = "BURIN_AI_KEY_"
				+ account.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "_");
		String v = System.getenv(name);
		return v != null ? v.strip() : "";
	}

	// ---- configs the generators run against ----

	public String model(ImageGenerator g) {
		return model(g.id(), g.defaultModel());
	}

	public String endpoint(ImageGenerator g) {
		return endpoint(g.id(), g.defaultEndpoint());
	}

	public ImageGeneratorConfig config(ImageGenerator g) {
		// A provider that needs only an endpoint still gets the key slot read; otherwise no
		// credential lookup happens at all.
		String key = (g.needsAPIKey() || g.needsEndpoint()) ? apiKey(g.keychainAccount()) : "";
		return new ImageGeneratorConfig(key, endpoint(g), model(g));
	}

	/**
	 * The chat-provider equivalents — same credential slot, same per-id prefs, plus the
	 * provider's extra account fields.
	 */
	public String model(ChatProvider p) {
		return model(p.id(), p.defaultModel());
	}

	public String endpoint(ChatProvider p) {
		return endpoint(p.id(), p.defaultEndpoint());
	}

	public ImageGeneratorConfig config(ChatProvider p) {
		String key = (p.needsAPIKey() || p.needsEndpoint()) ? apiKey(p.keychainAccount()) : "";
		Map<String, String> extras = new HashMap<>();
		// Extra fields never set come through as "", so every declared field has an entry.
		for (AccountField f : p.accountFields())
			extras.put(f.key(), extra(f.key(), p.id()));
		return new ImageGeneratorConfig(key, endpoint(p), model(p), extras);
	}
}
