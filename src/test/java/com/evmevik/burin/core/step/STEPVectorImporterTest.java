/*
 * Builds small STEP part-21 files in memory from flat faces with straight-edged loops and checks
 * what the importer makes of them. The checks cover the suggested job size and units, one layer
 * per face depth, and the pocket, through-hole and outside-profile toolpaths with their sides,
 * depths and path bounds. Further tests check that an island inside a pocket gets no inside
 * profile, and that an inch file is read back in millimetres with its depths named in inches. A
 * last test checks that non-STEP text is refused with STEPError.
 */
package com.evmevik.burin.core.step;

import com.evmevik.burin.core.ProfileSide;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.extensions.ImportedVectors;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.*;

/** A 40 × 30 × 10 mm plate with a 10 mm square pocket 4 mm deep and a 4 mm square hole through. */
class STEPVectorImporterTest {

    /** Writes planar faces bounded by straight edges as a STEP part-21 file. */
    static final class Writer {
        /**
         * Entity lines accumulate here in numbering order until bytes() wraps them.
         */
        final StringBuilder data = new StringBuilder();
        /**
         * Multiplies every coordinate and length written through num; directions skip it.
         */
        final double scale;
        /**
         * The number of the last entity added; each add takes the next one.
         */
        int n;

        Writer(boolean inches) {
            // In inches, each millimetre coordinate is written divided by 25.4, so 40 becomes
            // 1.574803149606.
            scale = inches ? 1 / 25.4 : 1;
            // Entities refer forward by number, so each reference is computed from the order of
            // the add calls that follow: the context is #1 and names #2 as its unit.
            int ctx = n + 1;
            add("( GEOMETRIC_REPRESENTATION_CONTEXT(3) GLOBAL_UNIT_ASSIGNED_CONTEXT((#" + (ctx + 1)
                    + ")) REPRESENTATION_CONTEXT('',''))");
            // In inches, #2 is the inch unit, defined through the measure at #3, which is 25.4 of
            // the millimetre unit at #4.
            if (inches) {
                add("( CONVERSION_BASED_UNIT('INCH',#" + (ctx + 2) + ") LENGTH_UNIT() NAMED_UNIT(*) )");
                add("LENGTH_MEASURE_WITH_UNIT(LENGTH_MEASURE(25.4),#" + (ctx + 3) + ")");
                add("( LENGTH_UNIT() NAMED_UNIT(*) SI_UNIT(.MILLI.,.METRE.) )");
            } else {
                add("( LENGTH_UNIT() NAMED_UNIT(*) SI_UNIT(.MILLI.,.METRE.) )");
            }
        }

        /**
         * Increments before writing, so numbering starts at #1, and returns the number for later
         * references.
         */
        int add(String entity) {
            n++;
            data.append('#').append(n).append('=').append(entity).append(";\n");
            return n;
        }

        /**
         * Locale.ROOT keeps the decimal point a dot whatever the default locale.
         */
        String num(double v) { return String.format(Locale.ROOT, "%.12f", v * scale); }

        int point(double x, double y, double z) {
            return add("CARTESIAN_POINT('',(" + num(x) + "," + num(y) + "," + num(z) + "))");
        }

        /**
         * Directions are unitless, so they bypass scale; the axis-aligned edges here give exact
         * values of 1.0, -1.0 and 0.0.
         */
        int dir(double x, double y, double z) {
            return add(String.format(Locale.ROOT, "DIRECTION('',(%.1f,%.1f,%.1f))", x, y, z));
        }

        /** An edge loop through the corners at height z. */
        int loop(double[][] xy, double z) {
            // One vertex per corner, shared by the two edges that meet there.
            List<Integer> vertices = new ArrayList<>();
            for (double[] p : xy) vertices.add(add("VERTEX_POINT('',#" + point(p[0], p[1], z) + ")"));
            StringBuilder edges = new StringBuilder();
            for (int i = 0; i < xy.length; i++) {
                // The modulo closes the loop from the last corner back to the first.
                double[] a = xy[i], b = xy[(i + 1) % xy.length];
                double len = Math.hypot(b[0] - a[0], b[1] - a[1]);
                int d = dir((b[0] - a[0]) / len, (b[1] - a[1]) / len, 0);
                // The vector's magnitude is the edge length in file units.
                int v = add("VECTOR('',#" + d + "," + num(len) + ")");
                int line = add("LINE('',#" + point(a[0], a[1], z) + ",#" + v + ")");
                // Each edge runs from vertex i to the next, following the line's sense (.T.).
                int e = add("EDGE_CURVE('',#" + vertices.get(i) + ",#" + vertices.get((i + 1) % xy.length)
                        + ",#" + line + ",.T.)");
                if (i > 0) edges.append(',');
                edges.append('#').append(add("ORIENTED_EDGE('',*,*,#" + e + ",.T.)"));
            }
            return add("EDGE_LOOP('',(" + edges + "))");
        }

        /** A flat face at height z facing up (or down), its first loop the outer bound. */
        void face(double z, boolean up, double[][]... loops) {
            StringBuilder bounds = new StringBuilder();
            for (int i = 0; i < loops.length; i++) {
                int l = loop(loops[i], z);
                if (i > 0) bounds.append(',');
                // The first loop becomes the outer bound and the rest become inner bounds, that
                // is, openings.
                bounds.append('#').append(add((i == 0 ? "FACE_OUTER_BOUND" : "FACE_BOUND") + "('',#" + l + ",.T.)"));
            }
            // The plane's normal is +Z or -Z, with X as its reference direction.
            int axes = add("AXIS2_PLACEMENT_3D('',#" + point(0, 0, z) + ",#" + dir(0, 0, up ? 1 : -1)
                    + ",#" + dir(1, 0, 0) + ")");
            int plane = add("PLANE('',#" + axes + ")");
            add("ADVANCED_FACE('',(" + bounds + "),#" + plane + ",.T.)");
        }

        /**
         * Wraps the entities in the part-21 header and data sections as US-ASCII.
         */
        byte[] bytes() {
            return ("ISO-10303-21;\nHEADER;\nFILE_DESCRIPTION((''),'2;1');\n"
                    + "FILE_NAME('plate.step','',(''),(''),'','','');\nFILE_SCHEMA(('AUTOMOTIVE_DESIGN'));\n"
                    + "ENDSEC;\nDATA;\n" + data + "ENDSEC;\nEND-ISO-10303-21;\n").getBytes(StandardCharsets.US_ASCII);
        }
    }

    /**
     * The corners run counter-clockwise when y points up.
     */
    static double[][] rect(double x0, double y0, double x1, double y1) {
        return new double[][] {{x0, y0}, {x1, y0}, {x1, y1}, {x0, y1}};
    }

    /**
     * Only horizontal faces are written: the top at 10 with the pocket and hole as openings, the
     * pocket floor at 6, and the downward bottom at 0 with the hole's opening.
     */
    static byte[] plate(boolean inches) {
        Writer w = new Writer(inches);
        double[][] outer = rect(0, 0, 40, 30), pocket = rect(5, 5, 15, 15), hole = rect(30, 20, 34, 24);
        w.face(10, true, outer, pocket, hole);
        w.face(6, true, pocket);
        w.face(0, false, outer, hole);
        return w.bytes();
    }

    /**
     * On failure, lists the names that were there.
     */
    static ToolpathSpec named(List<ToolpathSpec> specs, String name) {
        return specs.stream().filter(s -> s.name.equals(name)).findFirst()
                .orElseThrow(() -> new AssertionError(name + " not in " + specs.stream().map(s -> s.name).toList()));
    }

    static VectorPath path(ImportedVectors v, java.util.UUID id) {
        return v.paths.stream().filter(p -> p.id.equals(id)).findFirst().orElseThrow();
    }

    @Test
    void aPlateImportsAsItsFacesWithAPocketAHoleAndAnOutsideProfile() {
        ImportedVectors v = new STEPVectorImporter().importVectors(plate(false), "plate.step");

        assertEquals(Units.millimeters, v.suggestedJob.units());
        // The suggested job matches the part's extents: 40 × 30 × 10.
        assertEquals(40, v.suggestedJob.width(), 1e-6);
        assertEquals(30, v.suggestedJob.height(), 1e-6);
        assertEquals(10, v.suggestedJob.thickness(), 1e-6);
        // Two levels, two layers: the top and the pocket floor.
        assertEquals(List.of("Top", "Depth 4.0 mm"), v.layers.stream().map(l -> l.name).toList());

        // The pocket floor at 6 lies 4 below the top at 10, and that depth names the toolpath.
        ToolpathSpec pocket = named(v.toolpaths, "Pocket 4.0 mm");
        assertEquals(ToolpathKind.pocket, pocket.kind);
        assertEquals(4, pocket.cutDepth, 1e-6);
        assertEquals(1, pocket.pathIDs.size());
        assertBounds(new Rect2(5, 5, 15, 15), path(v, pocket.pathIDs.get(0)).bounds());

        ToolpathSpec hole = named(v.toolpaths, "Hole through");
        assertEquals(ProfileSide.inside, hole.side);
        // The hole runs through the full 10 mm thickness.
        assertEquals(10, hole.cutDepth, 1e-6);
        assertBounds(new Rect2(30, 20, 34, 24), path(v, hole.pathIDs.get(0)).bounds());
        // A 4 mm hole takes the narrow bit, which is still narrower than the hole.
        assertTrue(hole.tool.diameter < 4);

        ToolpathSpec outside = named(v.toolpaths, "Outside profile");
        assertEquals(ProfileSide.outside, outside.side);
        assertTrue(outside.tabs.enabled);
        assertEquals(10, outside.cutDepth, 1e-6);
        assertBounds(new Rect2(0, 0, 40, 30), path(v, outside.pathIDs.get(0)).bounds());
        // Only these three; the top and bottom faces add no toolpaths of their own.
        assertEquals(3, v.toolpaths.size());
    }

    @Test
    void anIslandStandingInAPocketIsNotCutOutAsAHole() {
        Writer w = new Writer(false);
        double[][] outer = rect(0, 0, 40, 30), pocket = rect(5, 5, 25, 25), island = rect(12, 12, 18, 18);
        w.face(10, true, outer, pocket);
        // The island's top at 8 is an opening in the floor at 6, so the island rises 2 mm within
        // the 4 mm pocket.
        w.face(6, true, pocket, island);
        w.face(8, true, island);
        w.face(0, false, outer);
        ImportedVectors v = new STEPVectorImporter().importVectors(w.bytes(), "island.step");

        named(v.toolpaths, "Pocket 4.0 mm");
        named(v.toolpaths, "Outside profile");
        // The island opening must not become an inside profile the way the plate's hole does.
        assertTrue(v.toolpaths.stream().noneMatch(s -> s.side == ProfileSide.inside),
                v.toolpaths.stream().map(s -> s.name).toList().toString());
    }

    @Test
    void anInchFileReadsInMillimetresAndNamesDepthsInInches() {
        STEPOutlines.Result r = STEPOutlines.extract(STEPFile.parse(plate(true)), STEPOutlines.View.top);
        assertEquals(Units.inches, r.units);
        // The scale comes from the 25.4 conversion measure.
        assertEquals(25.4, r.unitScale, 1e-9);
        assertEquals(10, r.sizeMM.z(), 1e-6);
        // Shallowest first: the top with its two openings, then the pocket floor.
        assertEquals(2, r.faces.size());
        assertEquals(0, r.faces.get(0).depth(), 1e-6);
        assertEquals(2, r.faces.get(0).holes().size());
        // The top's area is the plate's 1200 less the 100 of the pocket opening and the 16 of the
        // hole: 1084.
        assertEquals(40 * 30 - 100 - 16, r.faces.get(0).area(), 1e-3);
        assertEquals(4, r.faces.get(1).depth(), 1e-6);

        ImportedVectors v = STEPVectorImporter.vectors(r, true);
        // 4 mm is about 0.15748 in, shown to three decimals as 0.157.
        assertEquals(List.of("Top", "Depth 0.157 in"), v.layers.stream().map(l -> l.name).toList());
        named(v.toolpaths, "Pocket 0.157 in");
    }

    @Test
    void notAStepFileIsRefused() {
        // The text lacks the ISO-10303-21 header.
        assertThrows(STEPError.class, () -> STEPFile.parse("solid x\nendsolid x\n".getBytes(StandardCharsets.US_ASCII)));
    }

    /**
     * A tolerance of 1e-6 works because the written coordinates are exact.
     */
    static void assertBounds(Rect2 want, Rect2 got) {
        assertEquals(want.minX(), got.minX(), 1e-6, got.toString());
        assertEquals(want.minY(), got.minY(), 1e-6, got.toString());
        assertEquals(want.maxX(), got.maxX(), 1e-6, got.toString());
        assertEquals(want.maxY(), got.maxY(), 1e-6, got.toString());
    }
}
