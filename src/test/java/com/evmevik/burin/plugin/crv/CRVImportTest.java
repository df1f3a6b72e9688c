/*
 * Builds CRV projects and VTDB tool databases in memory and runs them through the importers that a
 * PluginHost loads from the compiled plugins, then checks the vectors, layers, material and tools
 * that come back. VectorData writes the byte layout of the vector stream. materialSize and project
 * wrap that stream, together with a MaterialSize stream, in a compound file from CRVTestFiles.
 * toolTables supplies the SQLite tables that CRVTestFiles.sqlite packs into pages. The host and
 * these builders are package-visible, so CRVImportErrorsTest and CatalogMainTest reuse them.
 */
package com.evmevik.burin.plugin.crv;

import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.extensions.ImportedTools;
import com.evmevik.burin.core.extensions.ImportedVectors;
import com.evmevik.burin.core.extensions.ToolImporter;
import com.evmevik.burin.core.extensions.VectorImporter;
import com.evmevik.burin.desktop.CompiledPlugins;
import com.evmevik.burin.kit.PluginHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** CRV projects and VTDB tool databases imported through the CRV plugin, on files the test writes. */
class CRVImportTest {

    /**
     * One host serves every test in the package; the static block loads the plugins once, when the
     * class is first used.
     */
    static final PluginHost host = new PluginHost();
    static { host.load(CompiledPlugins.all()); }

    /** The vector stream of a project: named layers, then contour records, the first after the
     *  class name and the others after the class tag, each with its contour spans. */
    static final class VectorData {
        /**
         * Bytes are appended in call order, so the stream follows the order of the layer and
         * contour calls.
         */
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        /**
         * Stays true until the first contour is written; it switches the record prefix from the
         * full class header to the short tag.
         */
        boolean first = true;

        /**
         * A fresh little-endian buffer of n bytes; every number in the vector stream is written
         * little-endian.
         */
        ByteBuffer le(int n) { return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN); }

        /**
         * Uses ByteBuffer's default big-endian order, most significant half first, so the 16 key
         * bytes follow the UUID's own order, unlike the rest of the stream.
         */
        static byte[] key(UUID id) { return ByteBuffer.allocate(16).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits()).array(); }

        VectorData layer(UUID key, String name) {
            out.writeBytes(le(4).putInt(4).array());
            out.writeBytes(key(key));
            // Three fixed marker bytes come first, then the name's length in UTF-16 units as a
            // single byte, so this builder only fits names of up to 255 characters.
            out.writeBytes(new byte[] { (byte) 0xFF, (byte) 0xFE, (byte) 0xFF, (byte) name.length() });
            out.writeBytes(name.getBytes(StandardCharsets.UTF_16LE));
            return this;
        }

        /** One contour: spans are {x0,y0,x1,y1} lines or {x0,y0,x1,y1,bulge} arcs. */
        VectorData contour(UUID id, UUID layer, double[]... spans) {
            if (first) {
                // Written once: the bytes before the twelve-character class name, whose length 12
                // (0x0C) is the fifth byte.
                out.writeBytes(new byte[] { (byte) 0xFF, (byte) 0xFF, 1, 0, 0x0C, 0 });
                out.writeBytes("vcCadContour".getBytes(StandardCharsets.US_ASCII));
                first = false;
            } else {
                out.writeBytes(new byte[] { 0x03, (byte) 0x80 });
            }
            out.writeBytes(le(4).putInt(10).array());
            // The contour's own key comes first, then its layer's key; the test's layer assertions
            // rely on that key matching one passed to layer().
            out.writeBytes(key(id));
            out.writeBytes(key(layer));
            out.writeBytes(new byte[8]);
            // Twenty-six bytes: two ints, a double and ten zero bytes, the same for every contour.
            out.writeBytes(le(26).putInt(7).putInt(-1).putDouble(0.001).put(new byte[10]).array());
            out.writeBytes(le(4).putInt(spans.length).array());
            for (double[] s : spans) {
                boolean arc = s.length == 5;
                // 9 bytes hold the flag byte and two ints, 48 hold the start and end points as x,
                // y, z doubles, and 4 hold a trailing int, plus 8 for an arc's bulge; a line span
                // is 61 bytes and an arc span 69.
                ByteBuffer b = le(9 + 48 + 4 + (arc ? 8 : 0));
                // The first byte is 1 for an arc and 0 for a line, and the third field runs the
                // other way: 0 for an arc, 1 for a line.
                b.put((byte) (arc ? 1 : 0)).putInt(2).putInt(arc ? 0 : 1);
                // z is always 0; only the x and y of each end come from the span.
                b.putDouble(s[0]).putDouble(s[1]).putDouble(0).putDouble(s[2]).putDouble(s[3]).putDouble(0).putInt(0);
                if (arc) b.putDouble(s[4]);
                out.writeBytes(b.array());
            }
            return this;
        }

        byte[] bytes() { return out.toByteArray(); }
    }

    /** MaterialSize: millimetres, then the stock's min and max corners. */
    static byte[] materialSize(double w, double h, double t) {
        // Absolute puts leave the position at 0, so array() returns all 54 bytes; byte 4 is the
        // millimetre flag, the min corner at offsets 6 to 22 stays at the origin, and w, h and t
        // land at 30, 38 and 46.
        return ByteBuffer.allocate(54).order(ByteOrder.LITTLE_ENDIAN).put(4, (byte) 1)
                .putDouble(6, 0).putDouble(14, 0).putDouble(22, 0)
                .putDouble(30, w).putDouble(38, h).putDouble(46, t).array();
    }

    /**
     * Every project built here has 200 × 100 × 12 stock, with its streams in the order
     * MaterialSize, then 2dDataV2.
     */
    static byte[] project(byte[] vectors) {
        return CRVTestFiles.compoundFile(CRVTestFiles.ordered(
                "MaterialSize", materialSize(200, 100, 12), "2dDataV2", vectors));
    }

    @Test
    void importsContoursLayersAndTheMaterialOfAProject() {
        // Repeating byte patterns make each key distinct and easy to spot in a dump of the written
        // bytes.
        UUID cuts = new UUID(0x0101010101010101L, 0x0202020202020202L);
        UUID shapes = new UUID(0x0303030303030303L, 0x0404040404040404L);
        UUID previews = new UUID(0x0505050505050505L, 0x0606060606060606L);
        UUID rect = new UUID(0x1111111111111111L, 0x1212121212121212L);
        UUID halfDisc = new UUID(0x1313131313131313L, 0x1414141414141414L);
        // Three layers and three contours: a 50 × 30 rectangle of four lines, a half disc of one
        // line and one arc, and a triangle on the preview layer.
        byte[] vectors = new VectorData()
                .layer(cuts, "Cuts").layer(shapes, "Shapes").layer(previews, "Toolpath Previews")
                .contour(rect, cuts, new double[] { 10, 10, 60, 10 }, new double[] { 60, 10, 60, 40 },
                        new double[] { 60, 40, 10, 40 }, new double[] { 10, 40, 10, 10 })
                .contour(halfDisc, shapes, new double[] { 100, 20, 140, 20 }, new double[] { 140, 20, 100, 20, 1 })
                .contour(new UUID(0x1515151515151515L, 0x1616161616161616L), previews,
                        new double[] { 0, 0, 5, 0 }, new double[] { 5, 0, 5, 5 }, new double[] { 5, 5, 0, 0 })
                .bytes();

        VectorImporter importer = host.importers.importer("crv");
        // Inches are passed here, yet the job expected below is in millimetres, taken from the
        // MaterialSize stream.
        ImportedVectors v = importer.importVectors(project(vectors), "sign.crv", Units.inches);

        assertEquals(new ImportedVectors.SuggestedJob(Units.millimeters, 200, 100, 12), v.suggestedJob);
        // Three contours were written but only two are expected: the triangle on "Toolpath
        // Previews" and that layer itself are left out, as the layer-name check confirms.
        assertEquals(2, v.paths.size());
        VectorPath r = v.paths.get(0), d = v.paths.get(1);
        assertEquals(rect, r.id);
        assertTrue(r.closed());
        assertEquals(new Rect2(new Vec2(10, 10), new Vec2(60, 40)), r.bounds());
        assertEquals(halfDisc, d.id);
        assertTrue(d.closed());
        Rect2 db = d.bounds();
        assertEquals(100, db.minX(), 1e-6);
        assertEquals(140, db.maxX(), 1e-6);
        assertEquals(20, db.minY(), 1e-6);
        // A bulge of 1 is a half turn: the chord from (140,20) to (100,20) is 40 long, so the arc
        // has radius 20 about (120,20) and peaks at y 40; this computed extreme gets a looser
        // tolerance.
        assertEquals(40, db.maxY(), 1e-3);
        assertEquals(List.of("Cuts", "Shapes"), v.layers.stream().map(l -> l.name).toList());
        assertEquals(v.layers.get(0).id, r.layerID);
        assertEquals(v.layers.get(1).id, d.layerID);
    }

    /**
     * Columns are declared in this order, and each geometry row in toolTables gives its values in
     * the same order.
     */
    static final String geometrySQL = "CREATE TABLE tool_geometry (id TEXT, name_format TEXT, tool_type INTEGER, "
            + "units INTEGER, diameter REAL, included_angle REAL, flat_diameter REAL, num_flutes INTEGER, "
            + "tip_radius REAL, outline BLOB, flute_length REAL)";

    /**
     * Four tables in one list; CRVTestFiles.sqlite gives each its own page, in list order,
     * starting with tool_tree_entry.
     */
    static List<CRVTestFiles.Table> toolTables() {
        List<Object[]> geometry = new ArrayList<>();
        // Name templates: the test expects g1, 0.25 in inch units, to render as End Mill (1/4"),
        // and g2, 12 in millimetre units, as V-Bit 12mm.
        geometry.add(new Object[] { "g1", "{Tool Type} ({Diameter|F}{Units Short})", 1L, 1L, 0.25, null, null, 2L, null, null, 0.75 });
        geometry.add(new Object[] { "g2", "{Tool Type} {Diameter}{Units Short}", 3L, 0L, 12.0, 60.0, null, 2L, null, null, null });
        // A geometry of a type the importer skips; it is expected to produce the unsupported-type
        // warning.
        geometry.add(new Object[] { "g3", "Laser", 12L, 0L, 0.2, null, null, null, null, null, null });
        List<Object[]> tree = new ArrayList<>();
        // A group row with no geometry, the parent of the two tool entries below it.
        tree.add(new Object[] { "f1", null, null, "Router Bits" });
        tree.add(new Object[] { "e1", "f1", "g1", "" });
        tree.add(new Object[] { "e2", "f1", "g2", "" });
        List<Object[]> entity = new ArrayList<>();
        // Only g1 has an entity that points at cutting data id 7, so g2 falls back to placeholder
        // feeds.
        entity.add(new Object[] { "t1", "g1", 7L });
        List<Object[]> cutting = new ArrayList<>();
        // Per the assertions, rates are in inches per minute and lengths in inches: feed 100,
        // plunge 30, spindle 16000, stepdown 0.125, stepover 0.1.
        cutting.add(new Object[] { 7L, 4L, 1L, 100.0, 30.0, 16000L, 0.125, 0.1 });
        return List.of(
                new CRVTestFiles.Table("tool_tree_entry",
                        "CREATE TABLE tool_tree_entry (id TEXT, parent_group_id TEXT, tool_geometry_id TEXT, name TEXT)", tree),
                new CRVTestFiles.Table("tool_entity",
                        "CREATE TABLE tool_entity (id TEXT, tool_geometry_id TEXT, tool_cutting_data_id INTEGER)", entity),
                new CRVTestFiles.Table("tool_cutting_data",
                        "CREATE TABLE tool_cutting_data (id INTEGER, rate_units INTEGER, length_units INTEGER, feed_rate REAL, "
                        + "plunge_rate REAL, spindle_speed INTEGER, stepdown REAL, stepover REAL)", cutting),
                new CRVTestFiles.Table("tool_geometry", geometrySQL, geometry));
    }

    @Test
    void importsAToolDatabaseWithItsFeedsAndUnits(@TempDir Path dir) throws IOException {
        Path file = Files.write(dir.resolve("Shop Tools.vtdb"), CRVTestFiles.sqlite(toolTables()));
        // The importer is found from the file path itself.
        ToolImporter importer = host.toolImporters.importer(file);

        ImportedTools r = importer.importTools(file);

        assertEquals(2, r.tools.size());
        Tool end = r.tools.get(0), v = r.tools.get(1);
        assertEquals(ToolType.endMill, end.type);
        assertEquals("End Mill (1/4\")", end.name);
        // 0.25 in × 25.4 = 6.35 mm.
        assertEquals(6.35, end.diameter, 1e-9);
        assertEquals(2540, end.feedRate, 1e-9);      // 100 in/min
        // 30 in/min × 25.4 = 762 mm/min, just as the feed rate of 100 becomes 2540.
        assertEquals(762, end.plungeRate, 1e-9);
        assertEquals(3.175, end.stepdown, 1e-9);     // length units are inches
        assertEquals(0.4, end.stepover, 1e-9);       // 0.1" over a 0.25" bit
        assertEquals(16000, end.spindleRPM);
        // A 0.75 in flute length × 25.4 = 19.05 mm.
        assertEquals(19.05, end.fluteLength, 1e-9);
        assertEquals(ToolType.vBit, v.type);
        assertEquals("V-Bit 12mm", v.name);
        assertEquals(60, v.angle, 1e-9);
        assertEquals(1000, v.feedRate, 1e-9);        // no cutting data: placeholder, with a warning
        // The warning texts are matched exactly or by prefix, so rewording them in the importer
        // breaks this test.
        assertTrue(r.warnings.contains("1 tool of types Makivo doesn't support (laser, etc.) was skipped."), r.warnings.toString());
        assertTrue(r.warnings.stream().anyMatch(w -> w.startsWith("1 tools had no feeds")), r.warnings.toString());
    }
}
