package com.evmevik.burin.plugin.ai;

import com.evmevik.burin.kit.BurinPlugin;
import com.evmevik.burin.kit.PluginHost;

/**
 * The AI-providers plugin — registers the Gemini image generator and the Gemini and OpenAI chat
 * providers with the host's registries.
 */
public final class AIPlugin implements BurinPlugin {
    @Override
    public String id() {
        return "com.burin.ai";
    }

    @Override
    public String name() {
        return "AI Providers";
    }

    @Override
    public void activate(PluginHost host) {
        // Only these three are registered; the other generators and providers need their own
        // registration to be offered.
        host.imageGenerators.register(new GeminiImageGenerator());
        host.chatProviders.register(new GeminiChatProvider());
        host.chatProviders.register(new OpenAIChatProvider());
    }
}
