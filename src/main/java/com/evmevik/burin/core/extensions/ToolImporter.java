package com.evmevik.burin.core.extensions;

import java.nio.file.Path;
import java.util.List;

/** Reads tools from a file. */
public interface ToolImporter {
    String id();
    String name();
    /** File extensions this importer reads. */
    List<String> fileExtensions();
    /**
     * What a failed read returns is up to the implementation.
     */
    ImportedTools importTools(Path url);
}
