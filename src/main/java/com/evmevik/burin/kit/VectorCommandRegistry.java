package com.evmevik.burin.kit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers [VectorCommand]s by ID.
 */
public final class VectorCommandRegistry {

    private final List<VectorCommand> all = new ArrayList<>();

    /** The commands currently installed. */
    public List<VectorCommand> all() { return Collections.unmodifiableList(all); }

    /** Installs a command (or replaces one with the same ID). */
    public void register(VectorCommand command) {
        // Replacing in place keeps the original registration slot, so the order of all() stays
        // stable when a command is re-registered.
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).id().equals(command.id())) { all.set(i, command); return; }
        }
        all.add(command);
    }

    /** Removes every command with the given ID. */
    public void unregister(String id) { all.removeIf(c -> c.id().equals(id)); }

    /** Looks up a command by ID. */
    public VectorCommand command(String id) {
        // Returns the first match; register keeps IDs unique, so there is at most one. Null when
        // no command has the ID.
        for (VectorCommand c : all) if (c.id().equals(id)) return c;
        return null;
    }
}
