package com.evmevik.burin.desktop.model;

import com.fasterxml.jackson.databind.JavaType;
import com.evmevik.burin.core.BurinJson;
import com.evmevik.burin.core.laser.LaserMachine;
import com.evmevik.burin.core.machine.RouterMachine;
import com.evmevik.burin.desktop.platform.Preferences;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/** A user's machine library (lasers or routers): a JSON list at `fileURL`
 *  plus a selected machine remembered in preferences.
 *
 *  There is always at least one machine: a generic one is seeded when the
 *  file is missing, empty, or unreadable. Machines are addressed by UUID so
 *  selection survives renames and reordering. Notifies listeners after any
 *  mutation. */
public final class MachineLibrary<M> {

    /** One machine family's plumbing: how to persist it, remember its
     *  selection, and copy it. */
    public record Profile<M>(Class<M> type, String libraryFile, String selectionKey,
                             Supplier<M> generic,
                             Function<M, UUID> id,
                             Function<M, String> name,
                             BiConsumer<M, String> setName,
                             UnaryOperator<M> copy) {}

    public static final Profile<LaserMachine> LASER = new Profile<>(
            LaserMachine.class, "lasers.json", "laser.selected",
            LaserMachine::generic,
            m -> m.id, m -> m.name, (m, n) -> m.name = n,
            LaserMachine::copy);

    public static final Profile<RouterMachine> ROUTER = new Profile<>(
            RouterMachine.class, "routers.json", "router.selected",
            RouterMachine::generic,
            m -> m.id, m -> m.name, (m, n) -> m.name = n,
            RouterMachine::copy);

    public final Profile<M> profile;
    public final Path fileURL;
    private final Preferences defaults;
    private final List<M> machines = new ArrayList<>();
    private UUID selectedID;
    private final List<Runnable> listeners = new ArrayList<>();

    public static MachineLibrary<LaserMachine> lasers(Path file, Preferences defaults) {
        return new MachineLibrary<>(LASER, file, defaults);
    }

    public static MachineLibrary<RouterMachine> routers(Path file, Preferences defaults) {
        return new MachineLibrary<>(ROUTER, file, defaults);
    }

    public MachineLibrary(Profile<M> profile, Path fileURL, Preferences defaults) {
        this.profile = profile;
        this.fileURL = fileURL;
        this.defaults = defaults;
        try {
            Path dir = fileURL.toAbsolutePath().getParent();
            if (dir != null) Files.createDirectories(dir);
        } catch (IOException ignored) {}
        List<M> loaded = load(profile, fileURL);
        // A null or empty list both seed one generic machine, keeping the library non-empty.
        if (loaded != null && !loaded.isEmpty()) machines.addAll(loaded);
        else machines.add(profile.generic().get());
        UUID saved = parseUUID(defaults.string(profile.selectionKey()));
        // A saved selection that no longer exists falls back to the first machine.
        selectedID = contains(saved) ? saved : profile.id().apply(machines.get(0));
    }

    /** Reads a machine list; an absent/unreadable file returns null (caller
     *  seeds the generic). */
    static <M> List<M> load(Profile<M> profile, Path file) {
        try {
            if (!Files.exists(file)) return null;
            JavaType t = BurinJson.mapper().getTypeFactory()
                    .constructCollectionType(List.class, profile.type());
            return BurinJson.mapper().readValue(Files.readAllBytes(file), t);
        } catch (IOException | RuntimeException e) {
            // Keep a copy of the unreadable library so seeding the generic doesn't lose it.
            try {
                if (Files.exists(file))
                    Files.copy(file, file.resolveSibling(file.getFileName() + ".bak"),
                            StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException | RuntimeException ignored) {}
            return null;
        }
    }

    private static UUID parseUUID(String s) {
        if (s == null) return null;
        try { return UUID.fromString(s); }
        catch (IllegalArgumentException e) { return null; }
    }

    public void addListener(Runnable r) { listeners.add(r); }
    public void removeListener(Runnable r) { listeners.remove(r); }
    private void changed() {
        // Listeners are iterated over a snapshot so one can remove itself while being notified.
        for (Runnable r : List.copyOf(listeners)) r.run();
    }

    private boolean contains(UUID id) {
        if (id == null) return false;
        for (M m : machines) if (profile.id().apply(m).equals(id)) return true;
        return false;
    }

    private int index(UUID id) {
        for (int i = 0; i < machines.size(); i++)
            if (profile.id().apply(machines.get(i)).equals(id)) return i;
        return -1;
    }

    /** Copies on the way in and out so callers can't mutate behind our back. */
    public List<M> machines() {
        List<M> out = new ArrayList<>();
        // Every machine handed out is a copy, so edits must go through update or setMachines.
        for (M m : machines) out.add(profile.copy().apply(m));
        return Collections.unmodifiableList(out);
    }

    public void setMachines(List<M> list) {
        machines.clear();
        // An empty list is stored as-is here; the non-empty rule is only restored by remove or
        // reloading.
        for (M m : list) machines.add(profile.copy().apply(m));
        save();
        changed();
    }

    public UUID selectedID() { return selectedID; }

    public void setSelectedID(UUID id) {
        selectedID = id;
        // Stored upper-case; a null id clears the preference.
        defaults.set(profile.selectionKey(), id == null ? null : id.toString().toUpperCase(Locale.ROOT));
        changed();
    }

    public M selected() {
        for (M m : machines)
            if (profile.id().apply(m).equals(selectedID)) return profile.copy().apply(m);
        // A stale selection still yields the first machine rather than null.
        return machines.isEmpty() ? null : profile.copy().apply(machines.get(0));
    }

    /** Replaces the machine with the same id (no-op if absent). */
    public void update(M m) {
        int i = index(profile.id().apply(m));
        if (i < 0) return;
        machines.set(i, profile.copy().apply(m));
        save();
        changed();
    }

    public M add() { return add(profile.generic().get()); }

    /** Appends a copy of `machine`, renamed if its name is taken, and
     *  selects it. Returns a copy of the appended machine. */
    public M add(M machine) {
        M m = profile.copy().apply(machine);
        String name = profile.name().apply(m);
        boolean taken = false;
        for (M o : machines)
            if (profile.name().apply(o).equals(name)) { taken = true; break; }
        // Example: a taken "Laser" in a library of 2 becomes "Laser 3"; the suffix is not
        // rechecked for clashes.
        if (taken) profile.setName().accept(m, name + " " + (machines.size() + 1));
        machines.add(m);
        save();
        // setSelectedID also notifies listeners, so no separate changed call is needed here.
        setSelectedID(profile.id().apply(m));
        return profile.copy().apply(m);
    }

    /** Removes `id`. Last one out leaves a fresh generic; a removed
     *  selection falls back to the first machine. */
    public void remove(UUID id) {
        machines.removeIf(m -> profile.id().apply(m).equals(id));
        if (machines.isEmpty()) machines.add(profile.generic().get());
        save();
        // Only one notification is sent, either through setSelectedID or directly.
        if (!contains(selectedID)) setSelectedID(profile.id().apply(machines.get(0)));
        else changed();
    }

    private void save() {
        try {
            JavaType t = BurinJson.mapper().getTypeFactory()
                    .constructCollectionType(List.class, profile.type());
            byte[] data = BurinJson.prettyWriter().forType(t).writeValueAsBytes(machines);
            // Writing to a sibling temp file and moving it over the original means a failed write
            // never leaves a half-written library.
            Path tmp = fileURL.resolveSibling(fileURL.getFileName() + ".tmp");
            Files.write(tmp, data);
            Files.move(tmp, fileURL,
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | RuntimeException ignored) {
            // Write failures are ignored; the in-memory list stays current.
        }
    }
}
