/*
 * Builds a catalog from a temporary folder holding a catalog.json, SVG designs in two category
 * folders, a sidecar JSON for one design and a stray text file. It then checks the entry ids,
 * metadata and categories and the skipped list, and that the written index, the copied design and
 * its thumbnail read back from the output folder.
 */
package com.evmevik.burin.core.catalog;

import com.evmevik.burin.core.extensions.ImporterRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class CatalogBuilderTest {

    /**
     * A single rectangle filling a page w by h millimetres in size whose viewBox matches, so the
     * design measures w × h mm.
     */
    static String svg(int w, int h) {
        return "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + w + "mm\" height=\"" + h + "mm\" viewBox=\"0 0 "
            + w + " " + h + "\"><rect x=\"0\" y=\"0\" width=\"" + w + "\" height=\"" + h + "\"/></svg>";
    }

    @Test
    void buildsACatalogFromAFolderOfDesigns(@TempDir Path tmp) throws IOException {
        Path designs = tmp.resolve("designs");
        Files.createDirectories(designs.resolve("coasters"));
        Files.createDirectories(designs.resolve("signs"));
        Files.writeString(designs.resolve("catalog.json"),
            "{\"name\":\"Shop Designs\",\"license\":\"CC-BY-4.0\",\"categories\":[{\"id\":\"signs\",\"name\":\"Signs & Plaques\"}]}");
        Files.writeString(designs.resolve("coasters/oak_leaf.svg"), svg(40, 20));
        Files.writeString(designs.resolve("coasters/oak_leaf.json"),
            "{\"title\":\"Oak Leaf Coaster\",\"tags\":[\"leaf\"],\"featured\":true}");
        Files.writeString(designs.resolve("signs/Door Sign.svg"), svg(90, 30));
        Files.writeString(designs.resolve("notes.txt"), "not a design");
        Path out = tmp.resolve("out");

        CatalogBuilder.Report report = CatalogBuilder.build(designs, out, new ImporterRegistry(), new CatalogBuilder.Options());

        CatalogIndex index = report.index;
        assertEquals("Shop Designs", index.name);
        // Ids are the folder plus the file name without its extension, lower-cased, with
        // underscores and spaces turned into hyphens: oak_leaf becomes oak-leaf and Door Sign
        // becomes door-sign.
        assertEquals(List.of("coasters/oak-leaf", "signs/door-sign"), index.entries.stream().map(e -> e.id).toList());
        CatalogEntry leaf = index.entry("coasters/oak-leaf");
        // The sidecar JSON beside oak_leaf.svg supplies title, tags and featured, while the
        // license comes from catalog.json.
        assertEquals("Oak Leaf Coaster", leaf.title);
        assertEquals(List.of("leaf"), leaf.tags);
        assertTrue(leaf.featured);
        assertEquals("CC-BY-4.0", leaf.license);
        assertEquals("coasters", leaf.category);
        assertEquals(40, leaf.width, 0.5);
        assertEquals(20, leaf.height, 0.5);
        // With no sidecar, the title is the file name without its extension.
        assertEquals("Door Sign", index.entry("signs/door-sign").title);
        // catalog.json's categories lead, in its names; the others follow, named from their folder.
        assertEquals(List.of(new CatalogCategory("signs", "Signs & Plaques"), new CatalogCategory("coasters", "Coasters")),
            index.categories);
        // The text file is reported rather than failing the build, and its message starts with its
        // path inside the folder.
        assertEquals(1, report.skipped.size());
        assertTrue(report.skipped.getFirst().startsWith("notes.txt"));

        // The written catalog reads back as built, with its files and thumbnails beside it.
        URI indexURL = CatalogClient.indexURL(out.toString());
        assertEquals(index, CatalogIndex.decode(Files.readAllBytes(Path.of(indexURL))));
        assertArrayEquals(Files.readAllBytes(designs.resolve("coasters/oak_leaf.svg")),
            Files.readAllBytes(Path.of(CatalogIndex.url(leaf.file, indexURL))));
        assertTrue(Files.size(Path.of(CatalogIndex.url(leaf.thumbnail, indexURL))) > 0);
    }
}
