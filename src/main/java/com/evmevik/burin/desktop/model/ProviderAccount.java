package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.extensions.AccountField;
import com.evmevik.burin.core.extensions.ChatProvider;
import com.evmevik.burin.core.extensions.ImageGenerator;

import java.net.URI;
import java.util.List;

/**
 * The account side of an image generator or chat provider — what Settings needs to show and store
 * its key, server address, model and extra fields, whichever kind of provider it is.
 */
public record ProviderAccount(String id, String name, String defaultModel, List<String> suggestedModels,
		URI signUpURL, boolean needsAPIKey, boolean needsEndpoint, String defaultEndpoint,
		String keychainAccount, List<AccountField> fields) {

	/** An image generator's account; generators have no extra fields. */
	public static ProviderAccount of(ImageGenerator g) {
		return new ProviderAccount(g.id(), g.name(), g.defaultModel(), g.suggestedModels(), g.signUpURL(),
				g.needsAPIKey(), g.needsEndpoint(), g.defaultEndpoint(), g.keychainAccount(), List.of());
	}

	/**
	 * A chat provider's account carries the extra fields the provider declares, so Settings can
	 * show them next to key, endpoint and model.
	 */
	public static ProviderAccount of(ChatProvider p) {
		return new ProviderAccount(p.id(), p.name(), p.defaultModel(), p.suggestedModels(), p.signUpURL(),
				p.needsAPIKey(), p.needsEndpoint(), p.defaultEndpoint(), p.keychainAccount(), p.accountFields());
	}
}
