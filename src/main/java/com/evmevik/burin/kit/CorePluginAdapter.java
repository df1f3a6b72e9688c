package com.evmevik.burin.kit;

import com.evmevik.burin.core.extensions.CorePlugin;

/** Adapts a headless {@link CorePlugin} to a {@link BurinPlugin}, registering into the {@link PluginHost}. */
public record CorePluginAdapter(CorePlugin plugin) implements BurinPlugin {
    @Override public String id() { return plugin.id(); }
    @Override public String name() { return plugin.name(); }
    @Override public String version() { return plugin.version(); }
    @Override public void activate(PluginHost host) {
        // Toolpaths and post-processors go through one call, so a plugin receives both registries
        // together.
        plugin.register(host.toolpaths, host.postProcessors);
        // Each host registry is handed over in turn; the plugin decides which ones it fills.
        plugin.register(host.importers);
        plugin.register(host.toolImporters);
        plugin.register(host.imageGenerators);
        plugin.register(host.chatProviders);
    }
}
