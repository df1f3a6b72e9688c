package com.evmevik.burin.core.extensions;

import com.evmevik.burin.core.ImportException;
import com.evmevik.burin.core.ImportedText;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.Layer;
import com.evmevik.burin.core.PNGCodec;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ImporterRegistryTest {

    @TempDir
    Path dir;

    final ImporterRegistry registry = new ImporterRegistry();

    /** Writes the file, routes it through the registry by its extension and imports it. */
    ImportedVectors importFile(String name, byte[] content) throws IOException {
        Path file = dir.resolve(name);
        Files.write(file, content);
        VectorImporter importer = registry.importer(file);
        assertNotNull(importer, "no importer for " + name);
        return importer.importVectors(Files.readAllBytes(file), name, Units.millimeters);
    }

    static Rect2 bounds(VectorPath p) {
        return p.bounds();
    }

    static void near(double expected, double actual) {
        assertEquals(expected, actual, 1e-6);
    }

    @Test
    void svgShapesComeInAsMillimetresWithYUpAndLayers() throws IOException {
        String svg = """
                <?xml version="1.0"?>
                <!DOCTYPE svg PUBLIC "-//W3C//DTD SVG 1.1//EN" "http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd">
                <svg xmlns="http://www.w3.org/2000/svg" xmlns:inkscape="http://www.inkscape.org/namespaces/inkscape"
                     width="100mm" height="50mm" viewBox="0 0 200 100">
                  <g inkscape:groupmode="layer" inkscape:label="Cuts">
                    <rect x="20" y="10" width="40" height="20"/>
                    <g transform="translate(100,50)"><circle r="10"/></g>
                  </g>
                  <path d="M 0 100 L 200 100" />
                  <text x="0" y="0">hello</text>
                  <rect x="0" y="0" width="5" height="5" style="display:none"/>
                </svg>
                """;
        ImportedVectors r = importFile("sign.svg", svg.getBytes(StandardCharsets.UTF_8));
        assertEquals(3, r.paths.size());
        assertEquals(1, r.layers.size());
        Layer cuts = r.layers.get(0);
        assertEquals("Cuts", cuts.name);

        // 200 user units span 100 mm; y is flipped about the 50 mm page height.
        VectorPath rect = r.paths.get(0);
        assertTrue(rect.closed());
        assertEquals(cuts.id, rect.layerID);
        Rect2 b = rect.bounds();
        near(10, b.minX());
        near(30, b.maxX());
        near(35, b.minY());
        near(45, b.maxY());

        VectorPath circle = r.paths.get(1);
        Rect2 c = circle.bounds();
        near(45, c.minX());
        near(55, c.maxX());
        near(20, c.minY());
        near(30, c.maxY());

        VectorPath line = r.paths.get(2);
        assertFalse(line.closed());
        assertNull(line.layerID);
        near(0, line.bounds().minY());
        assertTrue(r.warnings.stream().anyMatch(w -> w.contains("text")));
    }

    @Test
    void dxfEntitiesJoinScaleAndKeepLayersBlocksAndText() throws IOException {
        String dxf = dxf(
                "0", "SECTION", "2", "HEADER", "9", "$INSUNITS", "70", "1", "0", "ENDSEC",
                "0", "SECTION", "2", "TABLES", "0", "TABLE", "2", "LAYER",
                "0", "LAYER", "2", "Outline", "62", "1", "70", "0",
                "0", "LAYER", "2", "Holes", "62", "5", "70", "0",
                "0", "ENDTAB", "0", "ENDSEC",
                "0", "SECTION", "2", "BLOCKS",
                "0", "BLOCK", "2", "PEG", "10", "0", "20", "0",
                "0", "CIRCLE", "8", "0", "10", "0", "20", "0", "40", "0.25",
                "0", "ENDBLK", "0", "ENDSEC",
                "0", "SECTION", "2", "ENTITIES",
                // A 4 × 2 inch outline drawn as four loose lines, one of them backwards.
                "0", "LINE", "8", "Outline", "10", "0", "20", "0", "11", "4", "21", "0",
                "0", "LINE", "8", "Outline", "10", "4", "20", "2", "11", "4", "21", "0",
                "0", "LINE", "8", "Outline", "10", "4", "20", "2", "11", "0", "21", "2",
                "0", "LINE", "8", "Outline", "10", "0", "20", "2", "11", "0", "21", "0",
                // A slot: two straight edges and two half-circle bulges.
                "0", "LWPOLYLINE", "8", "Holes", "90", "4", "70", "1",
                "10", "1", "20", "0.5", "10", "2", "20", "0.5", "42", "1",
                "10", "2", "20", "1.5", "10", "1", "20", "1.5", "42", "1",
                // The block inserted twice its size at (3, 1).
                "0", "INSERT", "8", "Holes", "2", "PEG", "10", "3", "20", "1", "41", "2", "42", "2",
                "0", "TEXT", "8", "Outline", "10", "0.5", "20", "0.25", "40", "0.2", "1", "Hi %%d",
                "0", "DIMENSION", "8", "Outline",
                "0", "ENDSEC", "0", "EOF");
        ImportedVectors r = importFile("part.dxf", dxf.getBytes(StandardCharsets.US_ASCII));

        assertEquals(3, r.paths.size());
        List<String> layerNames = r.layers.stream().map(l -> l.name).toList();
        assertEquals(List.of("Outline", "Holes"), layerNames);
        assertEquals("#FF0000", r.layers.get(0).color);
        assertEquals("#0000FF", r.layers.get(1).color);

        List<VectorPath> byArea = new ArrayList<>(r.paths);
        byArea.sort(Comparator.comparingDouble(p -> -p.bounds().width() * p.bounds().height()));
        VectorPath outline = byArea.get(0);
        assertTrue(outline.closed(), "the loose lines join into a closed outline");
        assertEquals(r.layers.get(0).id, outline.layerID);
        near(4 * 25.4, outline.bounds().width());
        near(2 * 25.4, outline.bounds().height());

        VectorPath slot = byArea.get(1);
        assertTrue(slot.closed());
        // The bulges add half a circle of radius 0.5 inch at each end.
        near(2 * 25.4, slot.bounds().width());
        near(1 * 25.4, slot.bounds().height());

        VectorPath peg = byArea.get(2);
        Rect2 pb = peg.bounds();
        near(3 * 25.4, (pb.minX() + pb.maxX()) / 2);
        near(1 * 25.4, (pb.minY() + pb.maxY()) / 2);
        near(25.4, pb.width());
        assertEquals(r.layers.get(1).id, peg.layerID, "block entities on layer 0 take the insert's layer");

        assertEquals(1, r.textBlocks.size());
        ImportedText t = r.textBlocks.get(0);
        assertEquals("Hi \u00b0", t.text);
        near(0.2, t.capHeight);
        Vec2 at = t.placement.apply(Vec2.zero);
        near(0.5 * 25.4, at.x());
        near(0.25 * 25.4, at.y());
        assertTrue(r.warnings.stream().anyMatch(w -> w.contains("dimension")));
    }

    @Test
    void aHatchBoundaryWithAClockwiseArcKeepsItsShape() throws IOException {
        // A quarter disc of radius 10 mm: up the Y axis, clockwise round to the X axis, back home.
        // A clockwise edge stores its angles mirrored: 90° to 0° is written as 270 to 360.
        String dxf = dxf(
                "0", "SECTION", "2", "HEADER", "9", "$INSUNITS", "70", "4", "0", "ENDSEC",
                "0", "SECTION", "2", "ENTITIES",
                "0", "HATCH", "8", "0", "2", "SOLID", "70", "1", "71", "0", "91", "1", "92", "1", "93", "3",
                "72", "1", "10", "0", "20", "0", "11", "0", "21", "10",
                "72", "2", "10", "0", "20", "0", "40", "10", "50", "270", "51", "360", "73", "0",
                "72", "1", "10", "10", "20", "0", "11", "0", "21", "0",
                "97", "0", "75", "0", "76", "1", "98", "0",
                "0", "ENDSEC", "0", "EOF");
        ImportedVectors r = importFile("quarter.dxf", dxf.getBytes(StandardCharsets.US_ASCII));

        assertEquals(1, r.paths.size());
        Rect2 b = r.paths.get(0).bounds();
        near(10, b.width());
        near(10, b.height());
    }

    @Test
    void epsPathsAndAnInlinePictureComeInWithAPreview() throws IOException {
        String eps = """
                %!PS-Adobe-3.0 EPSF-3.0
                %%BoundingBox: 72 72 216 144
                %%EndComments
                /bd {bind def} bind def
                /m {moveto} bd /l {lineto} bd /c {curveto} bd
                /box { 4 dict begin /h exch def /w exch def /y exch def /x exch def
                  x y m x w add y l x w add y h add l x y h add l closepath end } bd
                gsave
                72 72 translate
                0 0 72 72 box 0.5 setgray fill
                newpath 108 36 m 144 36 l 144 72 108 72 108 54 c stroke
                gsave 108 0 translate 36 36 scale
                2 2 8 [2 0 0 -2 0 2] {currentfile 2 string readhexstring pop} image
                00FF
                FF00
                grestore
                grestore
                showpage
                %%EOF
                """;
        ImportedVectors r = importFile("badge.eps", eps.getBytes(StandardCharsets.US_ASCII));

        assertEquals(3, r.paths.size());
        VectorPath square = r.paths.get(0);
        assertTrue(square.closed());
        // One inch square at the bounding box's corner.
        near(0, square.bounds().minX());
        near(25.4, square.bounds().maxX());
        near(25.4, square.bounds().maxY());

        VectorPath curve = r.paths.get(1);
        assertFalse(curve.closed());
        assertTrue(curve.curve().hasCurves());

        assertEquals(1, r.images.size());
        VectorPath frame = r.paths.get(2);
        assertEquals(frame.id, r.images.get(0).frameID);
        assertEquals("badge", r.images.get(0).name);
        Rect2 fb = frame.bounds();
        near(1.5 * 25.4, fb.minX());
        near(0.5 * 25.4, fb.width());
        PNGCodec.Image picture = PNGCodec.decode(r.images.get(0).png);
        assertEquals(2, picture.width());
        // Row 0 of the samples (00 FF) is the top row: black then white.
        assertEquals(0, picture.gray16()[0]);
        assertEquals(65535, picture.gray16()[1]);

        PNGCodec.Image preview = PNGCodec.decode(r.previewPNG);
        assertNotNull(preview);
        assertEquals(2, preview.width() / preview.height());
        // The filled square is mid grey in the preview's lower left.
        int px = preview.gray16()[(preview.height() * 3 / 4) * preview.width() + preview.width() / 8];
        assertEquals(0.5, px / 65535.0, 0.01);
    }

    @Test
    void aStrayClosingParenthesisInAnEPSLosesNothingAfterIt() throws IOException {
        String eps = """
                %!PS-Adobe-3.0 EPSF-3.0
                %%BoundingBox: 0 0 72 72
                )
                newpath 0 0 moveto 72 0 lineto 72 72 lineto closepath fill
                %%EOF
                """;
        ImportedVectors r = importFile("stray.eps", eps.getBytes(StandardCharsets.US_ASCII));
        assertEquals(1, r.paths.size());
        near(25.4, r.paths.get(0).bounds().maxX());
    }

    @Test
    void aSavedProjectOpensAgainThroughTheProjectImporter() throws IOException {
        JobSetup job = new JobSetup();
        job.units = Units.inches;
        job.width = 300;
        job.height = 200;
        job.thickness = 12;
        Layer layer = new Layer("Engrave", "#FF0000");
        VectorPath square = new VectorPath(List.of(new Vec2(10, 10), new Vec2(60, 10), new Vec2(60, 60), new Vec2(10, 60)), true);
        square.layerID = layer.id;
        Project p = new Project(job, new ArrayList<>(List.of(square)), new ArrayList<>());
        p.layers = new ArrayList<>(List.of(layer));

        ImportedVectors r = importFile("job.burin", p.encoded());
        assertEquals(List.of(square), r.paths);
        assertEquals(List.of("Engrave"), r.layers.stream().map(l -> l.name).toList());
        assertEquals(Units.inches, r.suggestedJob.units());
        near(300, r.suggestedJob.width());
        near(12, r.suggestedJob.thickness());
    }

    @Test
    void emptyOrUnreadableFilesGiveTheImportersOwnError() {
        List<String[]> cases = List.of(
                new String[]{"empty.svg", ""},
                new String[]{"broken.svg", "<svg><g></svg"},
                new String[]{"notes.svg", "<html><body/></html>"},
                new String[]{"empty.dxf", ""},
                new String[]{"letter.dxf", "Dear sir,\nthis is not a drawing.\n"},
                new String[]{"binary.dxf", "AutoCAD Binary DXF\r\n\u001a\u0000"},
                new String[]{"empty.eps", ""},
                new String[]{"photo.eps", "\u00ff\u00d8\u00ff\u00e0 not postscript"},
                new String[]{"empty.burin", ""},
                new String[]{"other.burin", "{\"formatVersion\": \"twelve\", \"paths\": 5}"});
        for (String[] c : cases) {
            ImportException e = assertThrows(ImportException.class,
                    () -> importFile(c[0], c[1].getBytes(StandardCharsets.ISO_8859_1)), c[0]);
            assertNotNull(e.getMessage(), c[0]);
            assertFalse(e.getMessage().isBlank(), c[0]);
        }
        // A file no importer claims has no importer at all.
        assertNull(registry.importer(dir.resolve("photo.heic")));
    }

    static String dxf(String... lines) {
        return String.join("\n", lines) + "\n";
    }
}
