/*
 * Adds STEP import to a plugin host: activation registers one STEPVectorImporter with the host's
 * importer registry, and the other methods return fixed strings.
 */
package com.evmevik.burin.plugin.step;

import com.evmevik.burin.core.step.STEPVectorImporter;
import com.evmevik.burin.kit.BurinPlugin;
import com.evmevik.burin.kit.PluginHost;

/**
 * Activates STEP (ISO 10303) import.
 */
public final class STEPPlugin implements BurinPlugin {
    @Override public String id() { return "com.burin.step"; }
    @Override public String name() { return "STEP Import"; }
    @Override public String version() { return "1.0"; }

    /**
     * Does nothing but register the importer, so STEP import depends on this method being called.
     */
    @Override public void activate(PluginHost host) {
        host.importers.register(new STEPVectorImporter());
    }
}
