package com.evmevik.burin.desktop.model;

import com.fasterxml.jackson.core.type.TypeReference;
import com.evmevik.burin.core.BurinJson;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.bits.MyTools;
import com.evmevik.burin.core.bits.ToolHierarchyMigration;
import com.evmevik.burin.core.bits.ToolNaming;
import com.evmevik.burin.core.catalog.ServicesText;
import com.evmevik.burin.core.toolsync.ToolSyncFiles;
import com.evmevik.burin.core.toolsync.ToolSyncLibrary;
import com.evmevik.burin.desktop.platform.Preferences;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/** The persisted tool library. A missing, empty or unparseable file starts from Tool.defaults
 *  (an unparseable one is first copied to a timestamped sibling); tools with implausible sizes
 *  are dropped at load, and the laser presets are added once per fileURL (a key under "library."
 *  in the preferences). Every edit writes through and notifies the listeners. */
public final class ToolLibrary implements ToolSyncLibrary {

    /**
     * Carries the full List<Tool> element type to Jackson, which erasure would otherwise lose.
     * Reading and writing share it, so the file format is the same both ways.
     */
    private static final TypeReference<List<Tool>> toolList = new TypeReference<List<Tool>>() {};

    public final Path fileURL;
    private List<Tool> tools;
    private List<String> removedImpossible = List.of();
    private final List<Runnable> listeners = new ArrayList<>();

    /** Called after each edit through setTools (but not while applying a sync) with the ids of
     *  the tools that were removed. */
    public Consumer<Set<UUID>> onEdit;
    private boolean applyingSync = false;

    /** The file had content that couldn't be parsed as a tool list; a copy of it was set aside
     *  and the library started from the defaults. */
    private boolean loadFailed = false;

    /**
     * data is null when the file is missing or couldn't be read. tools is null when there were no
     * bytes or they didn't decode as a tool list.
     */
    private record Loaded(byte[] data, List<Tool> tools) {
        static Loaded of(Path file) {
            byte[] b = bytes(file);
            return new Loaded(b, b == null ? null : decode(b));
        }
    }

    /**
     * Keyed by the absolute, normalized path, so a prefetch and a later construction meet even
     * when they spell the same file differently.
     */
    private static final java.util.concurrent.ConcurrentHashMap<Path, CompletableFuture<Loaded>> prefetched
        = new java.util.concurrent.ConcurrentHashMap<>();

    /** Start reading and parsing a fileURL in the background, so a later construction can use the
     *  result. A failed prefetch is simply read again inline. */
    public static void prefetch(Path fileURL, java.util.concurrent.Executor executor) {
        prefetched.put(fileURL.toAbsolutePath().normalize(),
            CompletableFuture.supplyAsync(() -> Loaded.of(fileURL), executor));
    }

    /** The result of a prior prefetch — consumed whether used or not — or an inline read. */
    private static Loaded load(Path fileURL) {
        // Removed rather than looked up, so a prefetch serves one construction only. A later
        // library on the same file reads the disk again.
        var ahead = prefetched.remove(fileURL.toAbsolutePath().normalize());
        // join throws a RuntimeException when the background read failed. That case falls through
        // to a fresh inline read.
        if (ahead != null) try {
            return ahead.join();
        } catch (RuntimeException ignored) {}
        return Loaded.of(fileURL);
    }

    public ToolLibrary(Path fileURL, Preferences defaults) {
        this.fileURL = fileURL;
        var loaded = load(fileURL);
        boolean migrated = false;
        byte[] existing = loaded.data();
        List<Tool> t = loaded.tools();
        // An empty list also starts from the defaults, but it isn't set aside, because only a null
        // list counts as unparseable.
        if (t == null || t.isEmpty()) {
            tools = copies(Tool.defaults);
            // The file has content that couldn't be read as a tool list: keep a copy of the bytes
            // in a timestamped sibling before the defaults are saved over it.
            if (existing != null && existing.length > 0 && t == null) {
                loadFailed = true;
                var name = fileURL.getFileName().toString();
                int dot = name.lastIndexOf('.');
                var stem = dot > 0 ? name.substring(0, dot) : name;
                var aside = fileURL.toAbsolutePath()
                    .resolveSibling(stem + ".unreadable-" + ToolSyncFiles.stamp(Instant.now()) + ".json");
                try {
                    Files.write(aside, existing);
                } catch (IOException ignored) {}
            }
        } else {
            var removed = new ArrayList<String>();
            var kept = new ArrayList<Tool>();
            // Dropped tools leave the list, so the count differs from the file's and the save
            // below rewrites it without them.
            for (var x : t) if (x.hasPlausibleSize()) kept.add(x); else removed.add(x.name);
            removedImpossible = List.copyOf(removed);
            tools = kept;
            // The key holds the path as given, not normalized. The flag is set before the check,
            // so presets come at most once even when the library already had a laser tool or the
            // user later deletes them.
            String key = "library.laserToolsAdded:" + fileURL;
            if (!defaults.bool(key)) {
                defaults.set(key, true);
                if (t.stream().noneMatch(Tool::isLaser))
                    for (var l : Tool.laserDefaults) tools.add(l.copy());
            }
            // A null result means no migration ran, so tools stays as filtered above.
            var next = ToolHierarchyMigration.runOnce(tools, fileURL, existing, defaults::bool,
                k -> defaults.set(k, true), Instant.now());
            if (next != null) {
                tools = new ArrayList<>(next);
                migrated = true;
            }
        }
        // Write back after a migration, when nothing could be read, or when the tool count changed;
        // never over an existing file whose bytes couldn't be read.
        boolean unreadable = existing == null && Files.exists(fileURL);
        // The count test also catches the dropped and the added tools, since both change
        // tools.size() relative to the file.
        if (!unreadable && (migrated || t == null || t.size() != tools.size())) {
            save();
        }
    }

    public List<Tool> tools() {
        // A read-only view of the current list. setTools swaps in a new list, so a view taken
        // earlier keeps showing the old tools.
        return java.util.Collections.unmodifiableList(tools);
    }

    public void setTools(List<Tool> newValue) {
        var oldValue = tools;
        // Copied so later changes to the caller's list don't reach the library. It is saved before
        // onEdit and the listeners run.
        tools = new ArrayList<>(newValue);
        save();
        if (!applyingSync && onEdit != null) {
            var now = new HashSet<UUID>();
            for (var t : tools) now.add(t.id);
            var removed = new HashSet<UUID>();
            // Removal is judged by id only. A tool that was edited but kept its id is not
            // reported.
            for (var t : oldValue) if (!now.contains(t.id)) removed.add(t.id);
            onEdit.accept(removed);
        }
        // Iterates over a copy, so a listener may add or remove listeners while being notified.
        for (var r : List.copyOf(listeners)) r.run();
    }

    /** True if the library file existed but couldn't be read — see {@link #loadFailed}. */
    public boolean loadFailed() {
        return loadFailed;
    }

    @Override public List<Tool> syncTools() {
        return new ArrayList<>(tools);
    }
    @Override public void replaceSyncedTools(List<Tool> next) throws IOException {
        // Written first, so a failed write throws to the sync caller before anything changes in
        // memory. setTools then writes the same list again.
        write(next);
        // Suppresses onEdit, so tools removed by a sync aren't reported back as user deletions.
        applyingSync = true;
        try {
            setTools(next);
        } finally {
            applyingSync = false;
        }
    }

    /** Names of tools dropped at load because their size isn't plausible; empty when nothing was
     *  filtered. */
    public List<String> removedImpossible() {
        return removedImpossible;
    }

    public void addListener(Runnable r) {
        listeners.add(r);
    }
    public void removeListener(Runnable r) {
        listeners.remove(r);
    }

    /** A library tool with the same normalized name and a diameter within max(0.02, 1 % of the
     *  tool's diameter); null when the library already has a tool with this id or the name is
     *  blank. */
    public Tool geometryMatch(Tool tool) {
        for (var t : tools) if (t.id.equals(tool.id)) return null;
        String name = normalizedName(tool.name);
        if (name.isEmpty()) return null;
        // For example, a 6 mm tool matches within 0.06 and a 1 mm tool within the 0.02 floor.
        double tolerance = Math.max(0.02, tool.diameter * 0.01);
        for (var t : tools) {
            if (normalizedName(t.name).equals(name)
                    && Math.abs(t.diameter - tool.diameter) <= tolerance) return t;
        }
        return null;
    }

    /** Lower-cased and trimmed, with runs of whitespace collapsed to one space. */
    public static String normalizedName(String s) {
        // For example, "  End   Mill " becomes "end mill". A blank string gives "", and null
        // throws.
        return String.join(" ", s.toLowerCase(Locale.ROOT).trim().split("\\s+")).trim();
    }

    /** Add the used bits — unknown ones as ONE edit — return the genuinely new ones. */
    public List<Tool> markUsed(List<Tool> used) {
        MyTools.Copied c = MyTools.copyingUsed(used, tools);
        // Nothing is saved or announced when no tool was new.
        if (!c.added().isEmpty()) setTools(c.library());
        return c.added();
    }

    public List<Tool> merge(List<Tool> imported) {
        var seen = new HashSet<String>();
        // seen.add is false for a repeat, so imported tools matching the library or an earlier
        // import are skipped. The new ones are added as given, not copied.
        for (var t : tools) seen.add(key(t));
        var fresh = new ArrayList<Tool>();
        for (var t : imported) if (seen.add(key(t))) fresh.add(t);
        if (!fresh.isEmpty()) {
            var next = new ArrayList<>(tools);
            next.addAll(fresh);
            setTools(next);
        }
        return fresh;
    }

    /** Remove a whole group plus its sub-groups (the exact header and anything "<group> / …"); if
     *  nothing is left, start again from the defaults. Returns the change in the tool count. */
    public int removeGroup(String group) {
        int before = tools.size();
        List<Tool> next = new ArrayList<>();
        for (var t : tools) {
            String g = t.group;
            // The " / " suffix keeps "Wood" from also removing "Woodwork". Ungrouped tools are
            // always kept.
            if (g != null && (g.equals(group) || g.startsWith(group + " / "))) continue;
            next.add(t);
        }
        // The library is never left empty. The returned difference can therefore be negative when
        // the defaults outnumber the removed tools.
        if (next.isEmpty()) next = copies(Tool.defaults);
        setTools(next);
        return before - tools.size();
    }

    /** All groups, null (ungrouped tools) first, then the named ones sorted locale-aware. */
    public List<String> groups() {
        // Names the comparator ranks as equal collapse into one entry.
        var named = new TreeSet<String>(ServicesText::localizedStandardCompare);
        boolean mine = false;
        for (var t : tools) {
            if (t.group == null) mine = true; else named.add(t.group);
        }
        var out = new ArrayList<String>();
        if (mine) out.add(null);
        out.addAll(named);
        return out;
    }

    /** Space-separated AND search across name + group + type label; an empty query returns all. */
    public List<Tool> tools(String matching) {
        return matching(tools, matching);
    }

    public static List<Tool> matching(List<Tool> tools, String matching) {
        // Splits on spaces only, so a tab stays inside a word. A blank query yields the single
        // word "" and returns the whole list unmodifiable; otherwise a new list is returned.
        var words = matching.toLowerCase(Locale.ROOT).trim().split(" +");
        if (words.length == 0 || words.length == 1 && words[0].isEmpty())
            return java.util.Collections.unmodifiableList(tools);
        var out = new ArrayList<Tool>();
        for (var t : tools) {
            String hay = (t.name + " " + java.util.Objects.requireNonNullElse(t.group, "") + " " + t.type.label()).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words) if (!w.isEmpty() && !hay.contains(w)) all = false;
            if (all) out.add(t);
        }
        return out;
    }

    /** Replace the tool with the same id in place (same slot), saved like every library edit;
     *  does nothing when there is no such tool. */
    public void update(Tool tool) {
        var next = new ArrayList<>(tools);
        for (int i = 0; i < next.size(); i++) {
            if (next.get(i).id.equals(tool.id)) {
                // A copy is stored, so the caller's object stays detached from the library.
                next.set(i, tool.copy());
                setTools(next);
                return;
            }
        }
    }

    /** Save a copy of a laser tool under a fresh id in the group "Laser / <material>" ("My
     *  Materials" when blank), keeping the tool's own name when the given one is blank. */
    public Tool saveLaserPreset(Tool tool, String name, String material) {
        var t = tool.copy();
        // A fresh id makes this a new tool rather than a replacement of the source.
        t.id = UUID.randomUUID();
        t.name = name.strip().isEmpty() ? tool.name : name;
        String m = material.strip();
        t.group = "Laser / " + (m.isEmpty() ? "My Materials" : m);
        var next = new ArrayList<Tool>(tools);
        next.add(t);
        setTools(next);
        return t;
    }

    private static String key(Tool t) {
        // The NUL separators keep the boundaries distinct, so group "a" with name "bc" differs
        // from group "ab" with name "c". The shank counts only when set.
        return java.util.Objects.requireNonNullElse(t.group, "") + "\0" + t.name + (t.shank == null ? "" : "\0" + ToolNaming.number(t.shank));
    }

    private static List<Tool> copies(List<Tool> list) {
        var out = new ArrayList<Tool>(list.size());
        for (var t : list) out.add(t.copy());
        return out;
    }

    private static byte[] bytes(Path file) {
        try {
            // A missing file and a failed read both give null. The constructor tells them apart
            // with Files.exists.
            return Files.exists(file) ? Files.readAllBytes(file) : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static List<Tool> decode(byte[] data) {
        try {
            return BurinJson.mapper().readValue(data, toolList);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private void write(List<Tool> list) throws IOException {
        Files.createDirectories(fileURL.toAbsolutePath().getParent());
        // A hidden temp file in the same directory, then an atomic move, so a reader sees either
        // the old file or the whole new one.
        Path tmp = fileURL.resolveSibling("." + fileURL.getFileName() + ".tmp");
        Files.write(tmp, BurinJson.prettyWriter().forType(toolList).writeValueAsBytes(list));
        Files.move(tmp, fileURL, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private void save() {
        try {
            // A failed write is dropped: the in-memory edit stands and listeners still run.
            write(tools);
        } catch (IOException ignored) {}
    }
}
