package com.evmevik.burin.core.machine;

import java.util.UUID;

/** Identifies one registered console listener. */
public record ConsoleListenerToken(UUID id) {
}
