/*
 * Collects the plugins built into the app into one ordered list for callers that register them.
 * The plugins listed directly are newly constructed on every call.
 */
package com.evmevik.burin.desktop;

import com.evmevik.burin.kit.BurinPlugin;
import com.evmevik.burin.kit.sample.SamplePlugin;
import com.evmevik.burin.plugin.ai.AIPlugin;
import com.evmevik.burin.plugin.crv.CRVPlugin;
import com.evmevik.burin.plugin.step.STEPPlugin;
import com.evmevik.burin.plugin.texture.TexturePlugin;
import com.evmevik.burin.plugin.vectortools.VectorToolsPlugins;

import java.util.ArrayList;
import java.util.List;

/** The plugins compiled into the app. */
public final class CompiledPlugins {

    private CompiledPlugins() {}

    /** A fresh list of the built-in plugins, in registration order. */
    public static List<BurinPlugin> all() {
        // A new ArrayList per call, so a caller can change it without affecting later calls.
        // VectorToolsPlugins' entries keep their place between AIPlugin and TexturePlugin.
        List<BurinPlugin> plugins = new ArrayList<>();
        plugins.add(new SamplePlugin());
        plugins.add(new CRVPlugin());
        plugins.add(new STEPPlugin());
        plugins.add(new AIPlugin());
        plugins.addAll(VectorToolsPlugins.all());
        plugins.add(new TexturePlugin());
        return plugins;
    }
}
