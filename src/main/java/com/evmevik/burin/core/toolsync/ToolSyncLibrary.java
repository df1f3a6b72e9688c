package com.evmevik.burin.core.toolsync;

import com.evmevik.burin.core.Tool;

import java.io.IOException;
import java.util.List;

/** The local tool-library contract sync talks to. */
public interface ToolSyncLibrary {

    /** The tools currently in the library. */
    List<Tool> syncTools();

    /** Replaces this library's tools with the given list. */
    void replaceSyncedTools(List<Tool> tools) throws IOException;
}
