package com.evmevik.burin.core.extensions;

import com.evmevik.burin.core.Tool;

import java.util.ArrayList;
import java.util.List;

/**
 * Tools read from a library file, together with plain-language {@link #warnings} about what could not be read.
 */
public final class ImportedTools {
    public List<Tool> tools;
    public List<String> warnings;

    public ImportedTools(List<Tool> tools, List<String> warnings) {
        // Both lists are copied, so the caller's lists can't be changed through this object.
        this.tools = new ArrayList<>(tools);
        this.warnings = new ArrayList<>(warnings);
    }

    public ImportedTools(List<Tool> tools) {
        this(tools, List.of());
    }
}
