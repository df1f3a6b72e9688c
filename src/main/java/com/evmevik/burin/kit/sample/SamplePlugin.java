package com.evmevik.burin.kit.sample;

import com.evmevik.burin.kit.BurinPlugin;
import com.evmevik.burin.kit.PluginHost;

/**
 * Sign-posts the three public extension points in one package: a
 * toolpath strategy ([HelicalBoreStrategy]), a design tool
 * ([StarTool]), and a vector command ([BorderCommand]), all registered
 * with the host on activation.
 */
public final class SamplePlugin implements BurinPlugin {

    /**
     * Registering these three with the host is the only setup; activate installs one of each.
     */
    public SamplePlugin() {}
    public String id() { return "com.burin.sample"; }
    public String name() { return "Burin Sample Plugin"; }
    public String version() { return "1.0"; }

    public void activate(PluginHost host) {
        // Each registry keys by ID, so activating twice replaces rather than duplicates the
        // entries.
        host.toolpaths.register(new HelicalBoreStrategy());
        host.designTools.register(new StarTool());
        host.vectorCommands.register(new BorderCommand());
    }
}
