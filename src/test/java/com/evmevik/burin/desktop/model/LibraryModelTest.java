/*
 * Drives the Library tab of the read-only model against a catalog built from two SVG designs in a
 * temporary folder. Catalogs are built with the model's importers, searched by query, reloaded
 * from the last download once the folder is gone, and designs are kept and starred. Placing on the
 * canvas is refused by the read-only model, while placeDesign returns the paths it would add, so
 * their size and position can be checked without changing the project. Adding a folder to My
 * Library keeps each design only once.
 */
package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.catalog.CatalogBuilder;
import com.evmevik.burin.core.catalog.CatalogEntry;
import com.evmevik.burin.core.catalog.LibraryDesign;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The Library tab on the read-only model: a folder catalog searched, placed, kept and starred. */
class LibraryModelTest {

    /**
     * A 50 mm square drawing of a star; its file name gives the catalog title "Star".
     */
    static final String star = """
            <svg xmlns="http://www.w3.org/2000/svg" width="50mm" height="50mm" viewBox="0 0 50 50">
              <path d="M25 2 L31 19 L49 19 L35 30 L40 48 L25 37 L10 48 L15 30 L1 19 L19 19 Z"/>
            </svg>
            """;
    /**
     * A circle of radius 12 in a 30 mm drawing at one unit per mm, so the design is 24 mm wide.
     */
    static final String moon = """
            <svg xmlns="http://www.w3.org/2000/svg" width="30mm" height="30mm" viewBox="0 0 30 30">
              <circle cx="15" cy="15" r="12"/>
            </svg>
            """;

    /** A folder catalog built from two designs, as the burin-catalog tool builds one. */
    static Path catalog(AppModel m, Path dir) throws Exception {
        // The designs sit in a sky subfolder under the designs root that the builder is given.
        Path designs = dir.resolve("designs").resolve("sky");
        Files.createDirectories(designs);
        Files.writeString(designs.resolve("star.svg"), star);
        Files.writeString(designs.resolve("moon.svg"), moon);
        Path out = dir.resolve("catalog");
        // Built with the model's own importers, so the SVGs are read as the program reads them;
        // the output folder is what the model's catalog address points at.
        CatalogBuilder.build(dir.resolve("designs"), out, m.plugins.importers, new CatalogBuilder.Options());
        return out;
    }

    @Test
    void searchTheCatalogAndPlaceADesign(@TempDir Path dir) throws Exception {
        AppModel m = AppModelProjectTest.model(dir);
        // The catalog address is a plain folder path; loading is awaited with join, and a null
        // loadError means it loaded.
        m.library.settings.setCatalogAddress(catalog(m, dir).toString());
        m.library.loadIfNeeded().join();
        assertNull(m.library.loadError());
        assertEquals(2, m.library.entries().size());

        // Setting the query narrows entries() to the designs whose titles match.
        m.library.query = "star";
        List<CatalogEntry> found = m.library.entries();
        assertEquals(List.of("Star"), found.stream().map(e -> e.title).toList());

        // Placing it on the canvas edits the project: the read-only model refuses it.
        m.showLicense = false;
        // showLicense was cleared above so the refused placement can be seen turning it back on;
        // no alert and no busy state are left behind.
        m.place(found.get(0)).join();
        assertNull(m.alert);
        assertNull(m.library.busy);
        assertTrue(m.project().paths.isEmpty());
        assertTrue(m.showLicense);

        // Where LibraryPlacement puts the downloaded design: centred on the material at its size.
        List<VectorPath> placed = m.placeDesign(m.library.fileAsync(found.get(0)).join(), found.get(0).format,
                found.get(0).title);
        // The star's outline is one closed path.
        assertEquals(1, placed.size());
        Rect2 b = placed.get(0).bounds();
        Rect2 material = m.project().job.materialRect();
        assertEquals(material.center().x(), b.center().x(), 1e-6);
        assertEquals(material.center().y(), b.center().y(), 1e-6);
        // The design keeps its size: the placed width equals the catalog entry's width.
        assertEquals(found.get(0).width, b.width(), 1e-6);
        assertTrue(m.project().paths.isEmpty());
    }

    @Test
    void aSavedCopyAndAFavoriteStayWhenTheCatalogIsGone(@TempDir Path dir) throws Exception {
        AppModel m = AppModelProjectTest.model(dir);
        Path catalog = catalog(m, dir);
        m.library.settings.setCatalogAddress(catalog.toString());
        m.library.reload(true).join();
        CatalogEntry moonEntry = m.library.index().entries.stream()
                .filter(e -> e.title.equals("Moon")).findFirst().orElseThrow();

        // The saved copy is the item savedItem finds for that entry afterwards.
        LibraryDesign kept = m.library.saveToLibrary(moonEntry).join();
        assertEquals(kept.id, m.library.savedItem(moonEntry).id);
        m.library.toggleFavorite(moonEntry).join();
        assertTrue(m.library.isFavorite(moonEntry));

        // The catalog goes away: the last download stands in, and the kept copy places offline.
        try (var files = Files.walk(catalog)) {
            // Deleting in reverse order removes files before the folders that hold them, since
            // Files.delete refuses a folder that is not empty.
            for (Path p : files.sorted(java.util.Comparator.reverseOrder()).toList()) Files.delete(p);
        }
        m.library.reload(true).join();
        // With the catalog folder gone, the reload falls back to the last downloaded copy.
        assertTrue(m.library.loaded().fromCache());
        m.library.source = LibraryModel.Source.favorites;
        // Favourites still list the moon from the cached catalog.
        assertEquals(List.of("Moon"), m.library.favoriteEntries().stream().map(e -> e.title).toList());

        LibraryDesign copy = m.library.savedItem(moonEntry);
        List<VectorPath> placed = m.placeDesign(Files.readAllBytes(m.library.store.fileURL(copy)), copy.format,
                copy.title);
        assertEquals(1, placed.size());
        // The kept copy is read from the local store and still places at the moon's 24 mm width.
        assertEquals(24, placed.get(0).bounds().width(), 1e-6);
    }

    @Test
    void addingAFolderKeepsEachDesignOnce(@TempDir Path dir) throws Exception {
        AppModel m = AppModelProjectTest.model(dir);
        Path folder = dir.resolve("mine");
        Files.createDirectories(folder.resolve("sub"));
        Files.writeString(folder.resolve("star.svg"), star);
        Files.writeString(folder.resolve("sub").resolve("moon.svg"), moon);
        // The text file is not a design, so only the two SVGs, one from the subfolder, are added.
        Files.writeString(folder.resolve("notes.txt"), "not a design");

        m.addToLibrary(List.of(folder));
        assertEquals(2, m.library.items().size());
        assertEquals(LibraryModel.Source.mine, m.library.source);

        // The same files again add nothing new.
        m.addToLibrary(List.of(folder));
        // Adding the same folder again leaves two items and raises an alert saying the designs are
        // already there.
        assertEquals(2, m.library.items().size());
        assertTrue(m.alert.message().contains("already in My Library"), m.alert.message());
    }
}
