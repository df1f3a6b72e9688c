package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.cloudfiles.CloudFileKind;

import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

/// One request to choose a file: everything the chooser shows (its [#kinds] scope, its [#verb] on the button, its
/// [#local] answer) and the callback that receives the chosen path.
public record CloudPick(
        UUID id,
        String title,
        String verb,
        Set<CloudFileKind> kinds,
        // File extensions the pick accepts.
        Set<String> extensions,
        // The answer that leaves the cloud entirely: run it to choose a file from this computer.
        Runnable local,
        Consumer<Path> picked
) {

    /**
     * Label for the choice that runs local instead of picking from the cloud.
     */
    public static final String localTitle = "Choose from This Computer\u2026";

    public CloudPick(
            String title,
            String verb,
            Set<CloudFileKind> kinds,
            Set<String> extensions,
            Runnable local,
            Consumer<Path> picked
    ) {
        // Each pick made this way gets a random id, so two picks with the same fields are still
        // different requests.
        this(UUID.randomUUID(), title, verb, kinds, extensions, local, picked);
    }
}
