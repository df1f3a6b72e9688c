/*
 * Runs CatalogMain's build command on a temp folder holding a CRV project, an SVG and a text file.
 * It then decodes the index.json that the command writes and checks the catalog name, the entry
 * ids, the category and size, and that each entry's file and thumbnail exist.
 */
package com.evmevik.burin.plugin.crv;

import com.evmevik.burin.core.catalog.CatalogEntry;
import com.evmevik.burin.core.catalog.CatalogIndex;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class CatalogMainTest {

    @Test
    void buildWritesAnIndexOfTheDesignsFolder(@TempDir Path dir) throws IOException {
        Path designs = Files.createDirectories(dir.resolve("designs"));
        Files.createDirectories(designs.resolve("Signs"));
        Files.createDirectories(designs.resolve("Shapes"));
        UUID layer = new UUID(1, 2);
        // An 80 × 30 rectangle on one layer, built with CRVImportTest's builders.
        Files.write(designs.resolve("Signs/door_sign.crv"), CRVImportTest.project(new CRVImportTest.VectorData()
                .layer(layer, "Cuts")
                .contour(new UUID(3, 4), layer, new double[] { 0, 0, 80, 0 }, new double[] { 80, 0, 80, 30 },
                        new double[] { 80, 30, 0, 30 }, new double[] { 0, 30, 0, 0 })
                .bytes()));
        Files.writeString(designs.resolve("Shapes/square.svg"),
                "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"50mm\" height=\"50mm\" viewBox=\"0 0 50 50\">"
                + "<rect x=\"5\" y=\"5\" width=\"40\" height=\"40\"/></svg>");
        // Not a design; the test expects no entry for it.
        Files.writeString(designs.resolve("Shapes/readme.txt"), "not a design");
        Path out = dir.resolve("catalog");

        // Status 0 is expected on success.
        int status = CatalogMain.run(new String[] { "build", designs.toString(), out.toString(), "--name", "Shop Designs" });

        assertEquals(0, status);
        CatalogIndex index = CatalogIndex.decode(Files.readAllBytes(out.resolve("index.json")));
        assertEquals("Shop Designs", index.name);
        // Ids are expected as the lower-case folder and file name without extension, with
        // underscores turned into hyphens, listed with shapes before signs.
        assertEquals(List.of("shapes/square", "signs/door-sign"), index.entries.stream().map(e -> e.id).toList());
        CatalogEntry sign = index.entries.get(1);
        assertEquals("signs", sign.category);
        // The width and height come from the rectangle's 80 × 30 extent.
        assertEquals(80, sign.width, 1e-9);
        assertEquals(30, sign.height, 1e-9);
        assertTrue(Files.isRegularFile(out.resolve(sign.file)));
        assertTrue(Files.isRegularFile(out.resolve(sign.thumbnail)));
    }
}
