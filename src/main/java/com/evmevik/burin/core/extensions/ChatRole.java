package com.evmevik.burin.core.extensions;

/** Who speaks a {@link ChatMessage}. */
public enum ChatRole {
    /**
     * Lower-case constants, so name() yields exactly these strings.
     */
    system, user, assistant, tool
}
