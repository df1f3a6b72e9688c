/*
 * Feeds the CRV plugin's project importer and tool-database importer inputs that hold no vectors,
 * random bytes, or the wrong container, and checks that each one ends in an ImportException or
 * BurinException with a set domain and code or message. The inputs are built in memory or in a
 * JUnit temp folder with the CRVTestFiles and CRVImportTest helpers. The importers come from the
 * shared host that CRVImportTest loads once.
 */
package com.evmevik.burin.plugin.crv;

import com.evmevik.burin.core.BurinException;
import com.evmevik.burin.core.ImportException;
import com.evmevik.burin.core.extensions.ImportedVectors;
import com.evmevik.burin.core.extensions.ToolImporter;
import com.evmevik.burin.core.extensions.VectorImporter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

/** Damaged or foreign files given to the CRV plugin's importers end in an import error, not a crash. */
class CRVImportErrorsTest {

    /**
     * Looked up by the "crv" key from the plugin host that CRVImportTest fills in its static
     * initializer, so that class is initialised first.
     */
    private static final VectorImporter crv = CRVImportTest.host.importers.importer("crv");

    /**
     * The tool importer is chosen from the file, so each case looks it up again for its own path.
     */
    private static ToolImporter vtdb(Path file) { return CRVImportTest.host.toolImporters.importer(file); }

    @Test
    void projectsWithoutVectorDataOrWithDamagedDataAreReported() {
        // A well-formed compound file holding only a MaterialSize stream and no vector stream; the
        // test expects a throw here, not an empty result.
        byte[] noVectors = CRVTestFiles.compoundFile(CRVTestFiles.ordered("MaterialSize", CRVImportTest.materialSize(10, 10, 1)));
        ImportException e = assertThrows(ImportException.class, () -> crv.importVectors(noVectors, "a.crv"));
        assertEquals("Burin.CRV", e.domain);
        assertEquals(2, e.code);

        // Vector data that is only noise imports nothing, with a note saying so.
        byte[] noise = new byte[3000];
        // A fixed seed gives the same noise on every run, so the outcome cannot change from run to
        // run.
        new Random(7).nextBytes(noise);
        ImportedVectors v = crv.importVectors(CRVImportTest.project(noise), "noise.crv");
        assertTrue(v.paths.isEmpty());
        assertTrue(v.notes.stream().anyMatch(n -> n.text().contains("No vectors were found in noise.crv")), v.notes.toString());

        // Bytes that are no compound document at all.
        BurinException notOLE = assertThrows(BurinException.class,
                () -> crv.importVectors("not a project".repeat(100).getBytes(StandardCharsets.US_ASCII), "b.crv"));
        assertTrue(notOLE.getMessage().startsWith("This is not a CRV project file"));
    }

    @Test
    void toolDatabasesThatAreNotSQLiteMissTheToolTablesOrAreTruncatedAreReported(@TempDir Path dir) throws IOException {
        // Plain CSV text under a .vtdb name; the expected error belongs to the SQLite reader's
        // domain, not the CRV one.
        Path text = Files.writeString(dir.resolve("text.vtdb"), "id,name\n1,End Mill\n".repeat(20));
        ImportException notDB = assertThrows(ImportException.class, () -> vtdb(text).importTools(text));
        assertEquals(SQLiteReader.DOMAIN, notDB.domain);
        assertEquals(1, notDB.code);

        // A valid SQLite file whose only table is unrelated, so here the expected error is in the
        // CRV domain.
        Path other = Files.write(dir.resolve("other.vtdb"), CRVTestFiles.sqlite(List.of(
                new CRVTestFiles.Table("notes", "CREATE TABLE notes (id INTEGER, body TEXT)", List.of()))));
        ImportException noTools = assertThrows(ImportException.class, () -> vtdb(other).importTools(other));
        assertEquals("Burin.CRV", noTools.domain);
        assertEquals(1, noTools.code);

        byte[] whole = CRVTestFiles.sqlite(CRVImportTest.toolTables());
        // Dropping the last 4096 bytes removes exactly the final page of the 4096-byte-page file
        // that CRVTestFiles.sqlite writes, so the header still claims more pages than the file
        // holds.
        Path cut = Files.write(dir.resolve("cut.vtdb"), Arrays.copyOf(whole, whole.length - 4096));
        ImportException truncated = assertThrows(ImportException.class, () -> vtdb(cut).importTools(cut));
        assertEquals(SQLiteReader.DOMAIN, truncated.domain);
        assertEquals(3, truncated.code);
    }
}
