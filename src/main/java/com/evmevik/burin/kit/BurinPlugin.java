package com.evmevik.burin.kit;

/**
 * The plugin contract. Everything the plugin registers goes into the
 * {@link PluginHost} it's handed at activation.
 */
public interface BurinPlugin {
    String id();
    String name();
    /**
     * Plugins that don't override this report "1.0".
     */
    default String version() { return "1.0"; }

    /**
     * Called once with the host whose registries receive everything the plugin contributes.
     */
    void activate(PluginHost host);
}
