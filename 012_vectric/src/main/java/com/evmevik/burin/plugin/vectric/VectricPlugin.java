/*
 * Plugin entry point that, on activation, adds one project importer and one tool-database importer
 * to the host's separate registries.
 */
package com.evmevik.burin.plugin.vectric;

import com.evmevik.burin.kit.BurinPlugin;
import com.evmevik.burin.kit.PluginHost;

/** Vectric interop: registers importers for Vectric project + tool files. */
public final class VectricPlugin implements BurinPlugin {
    @Override public String id() { return "com.burin.vectric"; }
    @Override public String name() { return "Vectric Interop"; }
    @Override public String version() { return "1.0"; }

    @Override
    public void activate(PluginHost host) {
        // These registrations happen only inside activate, so this plugin adds no importers until
        // the host calls it.
        host.importers.register(new VectricProjectImporter());
        host.toolImporters.register(new VectricToolDatabaseImporter());
    }
}
