package com.evmevik.burin.kit;

/**
 * A key-down for {@code DesignTool#keyDown}. {@code special} names the
 * non-printing keys tools care about; otherwise {@code characters} carries the
 * typed text.
 */
public record ToolKey(ToolKey.Special special, String characters, KeyModifiers modifiers) {

    /** The non-printing keys a tool can observe. */
    public enum Special { enter, escape, delete, forwardDelete, left, right, up, down }
}
