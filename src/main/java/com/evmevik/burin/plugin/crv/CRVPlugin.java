/*
 * Plugin entry point that, when activated, registers a CRV project importer and a VTDB tool
 * database importer with the host's two importer registries.
 */
package com.evmevik.burin.plugin.crv;

import com.evmevik.burin.kit.BurinPlugin;
import com.evmevik.burin.kit.PluginHost;

public final class CRVPlugin implements BurinPlugin {
    @Override public String id() { return "com.burin.crv"; }
    @Override public String name() { return "CRV Import"; }
    @Override public String version() { return "1.0"; }
    @Override public void activate(PluginHost host) {
        host.importers.register(new CRVProjectImporter());
        host.toolImporters.register(new VTDBToolDatabaseImporter());
    }
}
