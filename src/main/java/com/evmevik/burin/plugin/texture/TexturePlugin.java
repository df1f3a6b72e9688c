package com.evmevik.burin.plugin.texture;

import com.evmevik.burin.kit.BurinPlugin;
import com.evmevik.burin.kit.PluginHost;

/**
 * Surface textures: registers a toolpath strategy that fills the selected
 * closed shapes with a periodic relief pattern.
 */
public final class TexturePlugin implements BurinPlugin {

    /**
     * This id matches the strategy's kindID string.
     */
    public String id() { return "com.burin.texture"; }
    public String name() { return "Textures"; }

    @Override
    public void activate(PluginHost host) {
        host.toolpaths.register(new TextureStrategy());
        // The host is refreshed after registering so the new strategy can be offered.
        host.refresh();
    }
}
