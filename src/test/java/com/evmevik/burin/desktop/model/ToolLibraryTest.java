package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.bits.ToolHierarchy;
import com.evmevik.burin.core.extensions.ImportedTools;
import com.evmevik.burin.core.extensions.ToolImporter;
import com.evmevik.burin.core.laser.LaserMachine;
import com.evmevik.burin.desktop.CompiledPlugins;
import com.evmevik.burin.desktop.platform.AppPaths;
import com.evmevik.burin.desktop.platform.Preferences;
import com.evmevik.burin.kit.PluginHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/** The tool library the app keeps: add, edit, search, and a tool database imported into it. */
class ToolLibraryTest {

    /** The .vtdb the CRV plugin's tests write (CRVTestFiles.sqlite over CRVImportTest.toolTables). */
    static byte[] toolDatabase() throws Exception {
        // Looked up by name; if the plugin's test classes are not on the test classpath, forName
        // throws and the test fails.
        Class<?> files = Class.forName("com.evmevik.burin.plugin.crv.CRVTestFiles");
        Method tables = Class.forName("com.evmevik.burin.plugin.crv.CRVImportTest").getDeclaredMethod("toolTables");
        Method sqlite = files.getDeclaredMethod("sqlite", List.class);
        // Lets the calls through when the methods are not public.
        tables.setAccessible(true);
        sqlite.setAccessible(true);
        // Static methods, invoked with a null target; toolTables' result feeds sqlite.
        return (byte[]) sqlite.invoke(null, tables.invoke(null));
    }

    @Test
    void addEditSearchAndImport(@TempDir Path dir) throws Exception {
        // The library and the plugins' tool importers, built as AppModel builds them; neither
        // has a licence gate.
        AppPaths paths = new AppPaths(dir.resolve("data"));
        Preferences defaults = new Preferences(paths.settingsFile());
        ToolLibrary lib = new ToolLibrary(paths.toolsFile(), defaults);
        PluginHost plugins = new PluginHost();
        plugins.load(CompiledPlugins.all());
        // The seeded tools are the baseline; the counts below are relative to it.
        int start = lib.tools().size();

        // The query's surrounding spaces still match; get(0) needs at least one seeded end mill.
        Tool mine = lib.tools(" end mill ").get(0).copy();
        // A fresh id makes the copy a new tool instead of a replacement of the one copied.
        mine.id = UUID.randomUUID();
        mine.name = "Compression 1/8\"";
        mine.group = "My Bits";
        mine.diameter = 3.175;
        List<Tool> next = new ArrayList<>(lib.tools());
        next.add(mine);
        lib.setTools(next);
        // The two words match only this tool, by name and by group.
        assertEquals(List.of(mine.id), lib.tools("compression my").stream().map(t -> t.id).toList());

        Tool edited = mine.copy();
        edited.feedRate = 1234;
        lib.update(edited);
        assertEquals(1234, lib.tools("compression").get(0).feedRate);

        // Saved to its file: a new library over the same file reads the edit back.
        ToolLibrary reread = new ToolLibrary(lib.fileURL, defaults);
        assertEquals(1234, reread.tools("compression").get(0).feedRate);

        Path vtdb = Files.write(dir.resolve("Shop Tools.vtdb"), toolDatabase());
        ToolImporter importer = plugins.toolImporters.importer(vtdb);
        ImportedTools imported = importer.importTools(vtdb);
        List<Tool> fresh = lib.merge(ToolHierarchy.normalizeImported(imported.tools));
        assertEquals(2, fresh.size());
        // start + 3: the hand-added tool plus the two imported.
        assertEquals(start + 3, lib.tools().size());
        assertTrue(lib.tools("v-bit").stream().anyMatch(t -> t.type == ToolType.vBit && t.angle == 60));

        // The same database again adds nothing.
        assertTrue(lib.merge(ToolHierarchy.normalizeImported(importer.importTools(vtdb).tools)).isEmpty());
        assertEquals(start + 3, lib.tools().size());
    }

    @Test
    void aHandEditedMachineLibraryThatNoLongerReadsIsKept(@TempDir Path dir) throws Exception {
        // The machine library kept beside the tools, as AppModel builds it.
        AppPaths paths = new AppPaths(dir.resolve("data"));
        Path file = paths.lasersFile();
        Files.createDirectories(file.getParent());
        // Invalid JSON, so the file no longer reads.
        String edited = "[{\"name\": \"Shop laser\",}]"; // a trailing comma left by the edit
        Files.writeString(file, edited);

        MachineLibrary<LaserMachine> lasers = MachineLibrary.lasers(file, new Preferences(paths.settingsFile()));
        lasers.add(); // the next save writes the seeded library over the file
        // Any file in the folder holding exactly the edited text counts, whatever its name.
        try (Stream<Path> files = Files.list(file.getParent())) {
            assertTrue(files.anyMatch(f -> {
                try {
                    return Files.readString(f).equals(edited);
                } catch (java.io.IOException e) {
                    return false;
                }
            }), "the edited library is kept");
        }
    }
}
