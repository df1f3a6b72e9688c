/*
 * Writes a small ISO 10303-21 (STEP) text file by hand and imports it through the "stp" importer
 * of a freshly loaded plugin host. Part21 numbers entities as they are added, so each referenced
 * entity gets a lower id than the one that points at it. block puts three planar faces into a
 * solid with a millimetre context. One test checks the suggested stock, one layer per face height
 * and the bounds of the outlines; the other checks that text in another format is refused with the
 * notPart21 kind.
 */
package com.evmevik.burin.plugin.step;

import com.evmevik.burin.core.Layer;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.extensions.ImportedVectors;
import com.evmevik.burin.core.extensions.VectorImporter;
import com.evmevik.burin.core.step.STEPError;
import com.evmevik.burin.desktop.CompiledPlugins;
import com.evmevik.burin.kit.PluginHost;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class STEPPluginTest {

    /** Writes a Part 21 file by hand: a 40 × 20 × 10 mm block with a 10 × 10 pocket 4 mm deep, as
     *  planar faces bounded by poly loops. */
    private static final class Part21 {
        final StringBuilder data = new StringBuilder();
        /**
         * The next entity id; ids start at 1.
         */
        int next = 1;

        /**
         * Appends one "#id=entity;" line and returns the id for later references.
         */
        int add(String entity) {
            int id = next++;
            data.append('#').append(id).append('=').append(entity).append(";\n");
            return id;
        }

        /**
         * Doubles print through Java's string conversion, for example 10.0, which Part 21 reads as
         * a real.
         */
        int point(double x, double y, double z) { return add("CARTESIAN_POINT('',(" + x + "," + y + "," + z + "))"); }

        /** A planar face at height z facing up or down, with an outer loop and optional holes. */
        int face(double z, boolean up, double[][]... loops) {
            // Each face gets its own origin, axis and reference direction; the axis is +z or -z to
            // show which way the face looks.
            int origin = point(0, 0, z);
            int axis = add("DIRECTION('',(0.,0.," + (up ? "1." : "-1.") + "))");
            int ref = add("DIRECTION('',(1.,0.,0.))");
            // The placement is added inside the string expression, so it is written before the
            // PLANE that refers to it.
            int plane = add("PLANE('',#" + add("AXIS2_PLACEMENT_3D('',#" + origin + ",#" + axis + ",#" + ref + ")") + ")");
            List<String> bounds = new ArrayList<>();
            for (int k = 0; k < loops.length; k++) {
                List<String> pts = new ArrayList<>();
                for (double[] p : loops[k]) pts.add("#" + point(p[0], p[1], z));
                int loop = add("POLY_LOOP('',(" + String.join(",", pts) + "))");
                // The first loop is the outer bound, and any later loops are holes.
                bounds.add("#" + add((k == 0 ? "FACE_OUTER_BOUND" : "FACE_BOUND") + "('',#" + loop + ",.T.)"));
            }
            return add("FACE_SURFACE('',(" + String.join(",", bounds) + "),#" + plane + ",.T.)");
        }

        static double[][] rect(double x0, double y0, double x1, double y1) {
            return new double[][] { { x0, y0 }, { x1, y0 }, { x1, y1 }, { x0, y1 } };
        }

        byte[] block() {
            // The top at z 10 has the pocket as a hole, the pocket floor at z 6 gives the 4 mm
            // depth, and the bottom at z 0 faces down; no side walls are written.
            int top = face(10, true, rect(0, 0, 40, 20), rect(10, 5, 20, 15));
            int floor = face(6, true, rect(10, 5, 20, 15));
            int bottom = face(0, false, rect(0, 0, 40, 20));
            int shell = add("CLOSED_SHELL('',(#" + top + ",#" + floor + ",#" + bottom + "))");
            int solid = add("MANIFOLD_SOLID_BREP('Block',#" + shell + ")");
            // A complex entity instance that declares millimetres as the length unit.
            int mm = add("(LENGTH_UNIT()NAMED_UNIT(*)SI_UNIT(.MILLI.,.METRE.))");
            int ctx = add("(GEOMETRIC_REPRESENTATION_CONTEXT(3)GLOBAL_UNIT_ASSIGNED_CONTEXT((#" + mm
                    + "))REPRESENTATION_CONTEXT('',''))");
            add("ADVANCED_BREP_SHAPE_REPRESENTATION('',(#" + solid + "),#" + ctx + ")");
            return ("ISO-10303-21;\nHEADER;\nFILE_DESCRIPTION((''),'2;1');\nFILE_NAME('block.step','',(''),(''),'','','');\n"
                    + "FILE_SCHEMA(('AUTOMOTIVE_DESIGN'));\nENDSEC;\nDATA;\n" + data + "ENDSEC;\nEND-ISO-10303-21;\n")
                    .getBytes(StandardCharsets.US_ASCII);
        }
    }

    /**
     * Each call loads a new host, so the tests share no importer state.
     */
    private static VectorImporter stepImporter() {
        PluginHost host = new PluginHost();
        host.load(CompiledPlugins.all());
        VectorImporter importer = host.importers.importer("stp");
        assertNotNull(importer);
        return importer;
    }

    @Test
    void importsTheTopFacesOfABlockAsLayeredOutlines() {
        ImportedVectors v = stepImporter().importVectors(new Part21().block(), "block.step");

        assertEquals(Units.millimeters, v.suggestedJob.units());
        assertEquals(40, v.suggestedJob.width(), 1e-9);
        assertEquals(20, v.suggestedJob.height(), 1e-9);
        assertEquals(10, v.suggestedJob.thickness(), 1e-9);
        // One layer for the top and one named for the pocket depth, 10 − 6 = 4.0 mm.
        assertEquals(List.of("Top", "Depth 4.0 mm"), v.layers.stream().map(l -> l.name).toList());

        Rect2 all = Rect2.empty;
        int onPocketLayer = 0;
        Layer pocket = v.layers.get(1);
        for (VectorPath p : v.paths) {
            assertTrue(p.closed());
            all = all.union(p.bounds());
            // Only the pocket floor's outline is expected on the depth layer.
            if (pocket.id.equals(p.layerID)) {
                onPocketLayer++;
                assertEquals(new Rect2(new Vec2(10, 5), new Vec2(20, 15)), p.bounds());
            }
        }
        assertEquals(1, onPocketLayer);
        // The union of all outlines must equal the 40 × 20 block footprint.
        assertEquals(new Rect2(new Vec2(0, 0), new Vec2(40, 20)), all);
        // The importer is also expected to suggest toolpaths for this block.
        assertFalse(v.toolpaths.isEmpty());
    }

    @Test
    void aFileThatIsNotStepIsRefused() {
        // Text shaped like ASCII STL, which lacks the Part 21 opening line.
        STEPError e = assertThrows(STEPError.class,
                () -> stepImporter().importVectors("solid cube\nendsolid\n".getBytes(StandardCharsets.US_ASCII), "x.step"));
        assertEquals(STEPError.Kind.notPart21, e.kind);
    }
}
