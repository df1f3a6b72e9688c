/*
 * Keeps a set of extension registries, activates plugins against them and holds immutable snapshot
 * lists of six of them: toolpaths, post-processors, importers, image generators, chat providers
 * and vector commands. Every constructor chains into the seven-argument one. That constructor
 * stores the registries it is given, creates its own vector-command and canvas-decoration
 * registries, and takes a first snapshot. Each load runs the plugin's activate with this host,
 * records the plugin's identity by id, then calls refresh. Refresh recopies the six registries and
 * runs every listener. Tool importers, design tools and canvas decorations have no snapshot and
 * are read directly from their fields.
 */
package com.evmevik.burin.kit;

import com.evmevik.burin.core.PostProcessor;
import com.evmevik.burin.core.extensions.ChatProvider;
import com.evmevik.burin.core.extensions.ChatProviderRegistry;
import com.evmevik.burin.core.extensions.ImageGenerator;
import com.evmevik.burin.core.extensions.ImageGeneratorRegistry;
import com.evmevik.burin.core.extensions.ImporterRegistry;
import com.evmevik.burin.core.extensions.PostProcessorRegistry;
import com.evmevik.burin.core.extensions.ToolImporterRegistry;
import com.evmevik.burin.core.extensions.ToolpathRegistry;
import com.evmevik.burin.core.extensions.ToolpathStrategy;
import com.evmevik.burin.core.extensions.VectorImporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The plugin host — owns the extension registries, activates plugins against
 * them, and keeps snapshot lists of their contents.
 *
 * [#load] activates a plugin against this host, records it in [loaded], and
 * refreshes the snapshot lists, notifying listeners.
 */
public final class PluginHost {

    /**
     * The registries are public so that code holding the host, such as a plugin passed to
     * activate, can reach them directly.
     */
    public final ToolpathRegistry toolpaths;
    public final PostProcessorRegistry postProcessors;
    public final ImporterRegistry importers;
    public final ToolImporterRegistry toolImporters;
    public final ImageGeneratorRegistry imageGenerators;
    public final ChatProviderRegistry chatProviders;
    public final DesignToolRegistry designTools;
    public final VectorCommandRegistry vectorCommands;
    public final CanvasDecorationRegistry canvasDecorations;

    /** A loaded plugin's identity.
     *  The contributions themselves live in the host's registries, not here. */
    public record LoadedPlugin(String id, String name, String version) {}

    /**
     * Kept in load order; loading an id again moves that entry to the end.
     */
    private final List<LoadedPlugin> loaded = new ArrayList<>();

    /**
     * These start as empty immutable lists. Refresh replaces them as a whole, so a list a caller
     * already holds never changes under it.
     */
    private List<ToolpathStrategy> toolpathStrategies = List.of();
    private List<PostProcessor> postProcessorList = List.of();
    private List<VectorImporter> importerList = List.of();
    private List<ImageGenerator> imageGeneratorList = List.of();
    private List<ChatProvider> chatProviderList = List.of();
    private List<VectorCommand> vectorCommandList = List.of();

    private final List<Runnable> listeners = new ArrayList<>();

    public PluginHost(ToolpathRegistry toolpaths,
                      PostProcessorRegistry postProcessors,
                      ImporterRegistry importers,
                      ToolImporterRegistry toolImporters,
                      ImageGeneratorRegistry imageGenerators,
                      ChatProviderRegistry chatProviders,
                      DesignToolRegistry designTools) {
        this.toolpaths = toolpaths;
        this.postProcessors = postProcessors;
        this.importers = importers;
        this.toolImporters = toolImporters;
        this.imageGenerators = imageGenerators;
        this.chatProviders = chatProviders;
        // A null design-tool registry is replaced by a new one. Vector commands and canvas
        // decorations always get a new registry for each host.
        this.designTools = designTools != null ? designTools : new DesignToolRegistry();
        this.vectorCommands = new VectorCommandRegistry();
        this.canvasDecorations = new CanvasDecorationRegistry();
        // Runs before any listener can be added, so it only fills the snapshots from whatever the
        // registries already hold.
        refresh();
    }

    public PluginHost(ToolpathRegistry toolpaths, PostProcessorRegistry postProcessors) {
        this(toolpaths, postProcessors,
                ImporterRegistry.shared, ToolImporterRegistry.shared,
                ImageGeneratorRegistry.shared, ChatProviderRegistry.shared,
                null);
    }

    public PluginHost() {
        this(ToolpathRegistry.shared, PostProcessorRegistry.shared);
    }

    /**
     * A read-only view, so it shows later loads without being copied again.
     */
    public List<LoadedPlugin> loaded() { return Collections.unmodifiableList(loaded); }

    public List<ToolpathStrategy> toolpathStrategies() { return toolpathStrategies; }
    public List<PostProcessor> postProcessorList() { return postProcessorList; }
    public List<VectorImporter> importerList() { return importerList; }
    public List<ImageGenerator> imageGeneratorList() { return imageGeneratorList; }
    public List<ChatProvider> chatProviderList() { return chatProviderList; }
    public List<VectorCommand> vectorCommandList() { return vectorCommandList; }

    /** Activate a plugin against this host and refresh the collections. */
    public void load(BurinPlugin plugin) {
        plugin.activate(this);
        // Matching by id means loading the same plugin twice leaves one entry, holding the newer
        // name and version.
        loaded.removeIf(p -> p.id().equals(plugin.id()));
        loaded.add(new LoadedPlugin(plugin.id(), plugin.name(), plugin.version()));
        refresh();
    }

    /** Activate a batch of plugins. */
    public void load(List<? extends BurinPlugin> plugins) {
        // Each load calls refresh, so three plugins notify each listener three times.
        for (BurinPlugin p : plugins) { load(p); }
    }

    /** Re-snapshot the registries and notify listeners.
     *  Called after every load. */
    public void refresh() {
        // List.copyOf makes immutable copies and throws if a registry returns a null element.
        toolpathStrategies = List.copyOf(toolpaths.all());
        postProcessorList = List.copyOf(postProcessors.all());
        importerList = List.copyOf(importers.all());
        imageGeneratorList = List.copyOf(imageGenerators.all());
        chatProviderList = List.copyOf(chatProviders.all());
        vectorCommandList = List.copyOf(vectorCommands.all());
        // The loop works on a copy, so a listener that adds another listener does not break the
        // iteration. A listener added this way first runs on the next refresh.
        for (Runnable l : List.copyOf(listeners)) { l.run(); }
    }

    /** Observe refreshes; the listener runs after each [refresh]. */
    public void addListener(Runnable listener) { listeners.add(listener); }

}
