package com.evmevik.burin.core.extensions;

/**
 * A headless plugin: it adds toolpath strategies, post-processors, importers, image generators or
 * chat providers to the registries it is handed, with no desktop dependency. Each {@code register}
 * call hands over one registry; a plugin overrides only the ones it fills.
 */
public interface CorePlugin {
    /**
     * Id and name have no defaults, so every plugin must supply them.
     */
    String id();

    String name();

    /** Plugins that don't override this report "1.0". */
    default String version() { return "1.0"; }

    /** Toolpath strategies and post-processors, handed over together. */
    default void register(ToolpathRegistry toolpaths, PostProcessorRegistry postProcessors) {}

    /**
     * These defaults do nothing, so calling every overload on every plugin is harmless.
     */
    default void register(ImporterRegistry importers) {}

    default void register(ToolImporterRegistry toolImporters) {}

    default void register(ImageGeneratorRegistry imageGenerators) {}

    default void register(ChatProviderRegistry chatProviders) {}
}
