/*
 * Reads a parsed STEP file's exact B-rep geometry and, for one of six axis views, turns every
 * planar face whose normal points at the viewer into a closed 2-D curve in millimetres, tagged
 * with its depth below the highest point seen. Extractor.run drives the work in order. It picks a
 * length unit from the unit contexts, finds the faces under each representation, and places those
 * faces in the world through representation relationships and mapped items. It then builds face
 * outlines from their bound loops, and finally draws projected edges and silhouettes to get the
 * outline and the rest of the depth range. Edge geometry becomes path segments in segments(),
 * which handles lines, circles, ellipses, B-splines, polylines and curve wrappers. The extractor's
 * scale, warning list and quiet flag are shared across all these steps, so scale must be set
 * before any projection.
 */
package com.evmevik.burin.core.step;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.DXFImporter;
import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.Vec3;
import com.evmevik.burin.core.curves.Arc;
import com.evmevik.burin.core.curves.CurveFitter;
import com.evmevik.burin.core.curves.PathCurve;
import com.evmevik.burin.core.curves.PathSegment;
import com.evmevik.burin.core.relief.HeightMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** The flat faces a STEP solid shows from one view direction, read from its
 *  exact geometry.
 *
 *  Each result face is a closed curve in view-plane millimetres plus its
 *  depth below the top of the model as seen from that view. */
public final class STEPOutlines {

    /**
     * Only the static extract entry point and the nested types are used; the private constructor
     * stops instances.
     */
    private STEPOutlines() {}

    /** A view's right and up directions in 3-D, and the direction toward the
     *  viewer. */
    record Axes(V3 right, V3 up, V3 toward) {}

    /** One of the six axis directions a STEP solid can be looked at from. */
    public enum View {
        /**
         * Constant names double as raw values, so they must stay lower case to match the labels
         * that fromRawValue and orientation() look up.
         */
        top, bottom, front, back, left, right;

        /**
         * Each constant's raw value is exactly its Java name.
         */
        public final String rawValue = name();

        /**
         * Linear, case-sensitive scan over the six constants; an unknown or null string gives
         * null.
         */
        public static View fromRawValue(String raw) {
            for (View v : values()) {
                if (v.rawValue.equals(raw)) {
                    return v;
                }
            }
            return null;
        }

        /** The `HeightMap.Orientation` with the same label, `top` if there is none. */
        public HeightMap.Orientation orientation() {
            // Falls back to the top orientation when the lookup returns null, so callers always
            // get a usable value.
            HeightMap.Orientation o = HeightMap.Orientation.fromRawValue(rawValue);
            return o != null ? o : HeightMap.Orientation.top;
        }

        /** The matching orientation's label. */
        public String label() {
            return orientation().label();
        }

        /** The right, up and toward-the-viewer axes for this view. */
        Axes axes() {
            // Each triple is right-handed, with right × up = toward; for example, front gives
            // (1,0,0) × (0,0,1) = (0,-1,0). This keeps a face that points toward the viewer
            // counter-clockwise, with positive signed area in the view plane.
            return switch (this) {
                case top -> new Axes(new V3(1, 0, 0), new V3(0, 1, 0), new V3(0, 0, 1));
                case bottom -> new Axes(new V3(-1, 0, 0), new V3(0, 1, 0), new V3(0, 0, -1));
                case front -> new Axes(new V3(1, 0, 0), new V3(0, 0, 1), new V3(0, -1, 0));
                case back -> new Axes(new V3(-1, 0, 0), new V3(0, 0, 1), new V3(0, 1, 0));
                case left -> new Axes(new V3(0, -1, 0), new V3(0, 0, 1), new V3(-1, 0, 0));
                case right -> new Axes(new V3(0, 1, 0), new V3(0, 0, 1), new V3(1, 0, 0));
            };
        }
    }

    /** One flat face looking toward the viewer: the outer boundary with positive
     *  signed area, the holes with negative, its depth and its net area. */
    public record Face(PathCurve outer, List<PathCurve> holes, double depth, double area) {
        public Face {
            // The holes list is copied, so later changes to the caller's list don't reach the
            // face, and List.copyOf rejects a null list or null elements.
            holes = List.copyOf(holes);
        }
    }

    /**
     * An immutable summary of one extraction; every list is copied on construction.
     */
    public static final class Result {
        /** The view-plane faces, shallowest first; empty when no flat face looks
         *  toward the viewer. */
        public final List<Face> faces;
        /** The model's size: the view box's width and height and the depth range. */
        public final Vec3 sizeMM;
        /** The view-plane box around everything that was read. */
        public final Rect2 bounds;
        /** Millimetres per file length unit. */
        public final double unitScale;
        /** `inches` for inch files, `millimeters` otherwise. */
        public final Units units;
        /** Plain sentences about partial or estimated readings. */
        public final List<String> warnings;
        /**
         * Solid entities found under the placed representations, counted once per placement, so a
         * part placed three times adds three times its solids.
         */
        public final int solids;
        /** The outer boundaries of every projected edge and silhouette. */
        public final List<PathCurve> outline;

        public Result(List<Face> faces, Vec3 sizeMM, Rect2 bounds, double unitScale, Units units,
                       List<String> warnings, int solids) {
            // Callers without an outline get an empty one rather than null.
            this(faces, sizeMM, bounds, unitScale, units, warnings, solids, List.of());
        }

        public Result(List<Face> faces, Vec3 sizeMM, Rect2 bounds, double unitScale, Units units,
                       List<String> warnings, int solids, List<PathCurve> outline) {
            this.faces = List.copyOf(faces);
            this.sizeMM = sizeMM;
            this.bounds = bounds;
            this.unitScale = unitScale;
            this.units = units;
            this.warnings = List.copyOf(warnings);
            this.solids = solids;
            this.outline = List.copyOf(outline);
        }
    }

    /** The flat faces the file's solids show from `view`, as outlines in
     *  view-plane coordinates. */
    public static Result extract(STEPFile file, View view) {
        // A fresh Extractor per call keeps scale, warnings and the quiet flag from leaking between
        // extractions.
        return new Extractor(file, view).run();
    }

    /** One extraction's state. */
    static final class Extractor {
        final STEPFile file;
        final View view;
        final Axes axes;

        /** Millimetres per model unit. */
        double scale = 1.0;
        /**
         * The warning sentences in the order first raised.
         */
        final List<String> warnings = new ArrayList<>();
        /**
         * The sentences already raised, so a repeated warning is kept only once.
         */
        final Set<String> warned = new HashSet<>();
        /**
         * While true, warn() drops everything; run() sets it only around the contour pass.
         */
        boolean quiet = false;

        /** Join tolerance in model units. */
        final double joinTolerance = 0.001;

        Extractor(STEPFile file, View view) {
            this.file = file;
            this.view = view;
            this.axes = view.axes();
        }

        /**
         * The first call with a given sentence records it; later identical calls and all calls
         * while quiet do nothing.
         */
        void warn(String s) {
            if (quiet) {
                return;
            }
            if (warned.add(s)) {
                warnings.add(s);
            }
        }

        // ---- geometry lookups ----

        V3 point(STEPValue v) {
            // Returns null unless the reference resolves to a CARTESIAN_POINT whose argument 1
            // (after the name) is a list of at least two numbers. A 2-D point gets z = 0.
            STEPEntity e = file.get(v);
            if (e == null || !e.name().equals("CARTESIAN_POINT")) {
                return null;
            }
            List<STEPValue> l = e.get(1).list();
            if (l == null) {
                return null;
            }
            List<Double> c = STEPValue.doubles(l);
            if (c.size() < 2) {
                return null;
            }
            return new V3(c.get(0), c.get(1), c.size() > 2 ? c.get(2) : 0);
        }

        /**
         * Reads the same way as a point but returns a unit vector. A zero-length direction gives
         * null, so each caller's default axis takes over.
         */
        V3 direction(STEPValue v) {
            STEPEntity e = file.get(v);
            if (e == null || !e.name().equals("DIRECTION")) {
                return null;
            }
            List<STEPValue> l = e.get(1).list();
            if (l == null) {
                return null;
            }
            List<Double> c = STEPValue.doubles(l);
            if (c.size() < 2) {
                return null;
            }
            V3 d = new V3(c.get(0), c.get(1), c.size() > 2 ? c.get(2) : 0);
            return d.length() > 0 ? d.normalized() : null;
        }

        /**
         * Accepts either a VERTEX_POINT, whose geometry is argument 1, or a bare point reference,
         * so loops that name points directly still resolve.
         */
        V3 vertex(STEPValue v) {
            STEPEntity e = file.get(v);
            if (e == null) {
                return null;
            }
            return e.name().equals("VERTEX_POINT") ? point(e.get(1)) : point(v);
        }

        // ---- placements ----

        Placement placement(STEPValue v) {
            // Builds a frame from either an AXIS2_PLACEMENT_3D or a cartesian transformation
            // operator, whether plain or a part of a complex entity; anything else gives null.
            STEPEntity e = file.get(v);
            if (e == null) {
                return null;
            }
            // Argument order is name, location, axis, reference direction. A missing location
            // fails the whole placement, a missing axis means +Z, and a missing reference
            // direction is chosen by frame().
            if (e.name().equals("AXIS2_PLACEMENT_3D")) {
                V3 o = point(e.get(1));
                if (o == null) {
                    return null;
                }
                V3 z = direction(e.get(2));
                if (z == null) {
                    z = new V3(0, 0, 1);
                }
                return frame(o, z, direction(e.get(3)));
            }
            // The 2-D operator name is tried first, then the 3-D one, and at least five arguments
            // are needed to reach the origin.
            STEPEntity.Part part = e.part("CARTESIAN_TRANSFORMATION_OPERATOR");
            if (part == null) {
                part = e.part("CARTESIAN_TRANSFORMATION_OPERATOR_3D");
            }
            if (part == null || part.args().size() < 5) {
                return null;
            }
            List<STEPValue> a = part.args();
            // Argument 4 gives the origin, argument 2 the x axis and argument 6, when present and
            // readable, the z axis. The y axis is not read from the file: frame() rebuilds it from
            // z and x.
            V3 o = point(a.get(4));
            if (o == null) {
                return null;
            }
            V3 x = direction(a.get(2));
            if (x == null) {
                x = new V3(1, 0, 0);
            }
            V3 z = new V3(0, 0, 1);
            if (a.size() > 6) {
                V3 d = direction(a.get(6));
                if (d != null) {
                    z = d;
                }
            }
            return frame(o, z, x);
        }

        /**
         * Builds an orthonormal right-handed frame from an origin, a z axis and an optional x hint
         * by removing from the hint its part along z. Example: z = (0,0,1) with hint (1,0,1) gives
         * x = (1,0,0) and y = z × x = (0,1,0).
         */
        static Placement frame(V3 o, V3 zIn, V3 ref) {
            V3 z = zIn.normalized();
            // Without a hint, the world x axis is used unless z is within about 26° of it (|z.x| ≥
            // 0.9), in which case the world y axis is used.
            V3 x = ref != null ? ref : Math.abs(z.x()) < 0.9 ? new V3(1, 0, 0) : new V3(0, 1, 0);
            x = x.minus(z.times(x.dot(z)));
            // A hint parallel to z, such as (0,0,2) for z = (0,0,1), leaves a zero vector here.
            // The same world-axis choice then supplies a perpendicular x.
            if (x.length() < 1e-9) {
                x = Math.abs(z.x()) < 0.9
                    ? new V3(1, 0, 0).minus(z.times(z.x()))
                    : new V3(0, 1, 0).minus(z.times(z.y()));
            }
            x = x.normalized();
            // Because x is a unit vector perpendicular to unit z, z × x is already a unit vector
            // and no further normalising is needed.
            return new Placement(o, x, z.cross(x), z);
        }

        // ---- units ----

        /** A length unit as millimetres per unit, and whether it is the inch. */
        record Unit(double mm, boolean inch) {}

        /**
         * Millimetres per prefixed metre; for example, CENTI gives 10 and KILO gives 1e6. A metre
         * with no listed prefix is taken as 1000 mm.
         */
        static final Map<String, Double> siFactor = Map.of(
            "MILLI", 1.0,
            "CENTI", 10.0,
            "DECI", 100.0,
            "MICRO", 1e-3,
            "NANO", 1e-6,
            "KILO", 1e6,
            "DECA", 10000.0,
            "HECTO", 100000.0);

        /**
         * Resolves a unit reference to millimetres per unit. It follows conversion-based units to
         * their inner unit at most four levels deep, which also stops reference cycles. It returns
         * null for anything that is not a length.
         */
        Unit lengthUnit(STEPValue v, int depth) {
            if (depth >= 4) {
                return null;
            }
            STEPEntity e = file.get(v);
            // Only entities carrying a LENGTH_UNIT part, or named SI_UNIT or
            // CONVERSION_BASED_UNIT, are considered.
            if (e == null || !(e.has("LENGTH_UNIT") || e.name().equals("SI_UNIT")
                || e.name().equals("CONVERSION_BASED_UNIT"))) {
                return null;
            }
            STEPEntity.Part si = e.part("SI_UNIT");
            if (si != null) {
                List<STEPValue> a = si.args();
                // The prefix and the unit name are the last two arguments.
                String prefix = a.size() >= 2 ? a.get(a.size() - 2).enumValue() : null;
                // The last argument must be the METRE enum; SI units of other quantities, such as
                // RADIAN, return null here.
                if (a.isEmpty() || !"METRE".equals(a.get(a.size() - 1).enumValue())) {
                    return null; // not a length unit
                }
                // An unrecognised prefix falls back to plain metres, the same as having no prefix.
                Double f = prefix != null ? siFactor.get(prefix) : null;
                return new Unit(f != null ? f : 1000.0, false);
            }
            // A conversion-based unit holds its name at argument 0 and a measure-with-unit at
            // argument 1.
            STEPEntity.Part c = e.part("CONVERSION_BASED_UNIT");
            if (c == null || c.args().size() < 2) {
                return null;
            }
            STEPEntity m = file.get(c.args().get(1));
            if (m == null) {
                return null;
            }
            STEPEntity.Part mwu = m.part("MEASURE_WITH_UNIT");
            // The measure can be a MEASURE_WITH_UNIT part of a complex entity or a plain entity
            // whose first two arguments are the value and the unit.
            List<STEPValue> args = mwu != null ? mwu.args() : m.args();
            if (args.size() < 2) {
                return null;
            }
            Double value = args.get(0).doubleValue();
            if (value == null) {
                return null;
            }
            // Recursion reads the inner unit; a non-length inner unit, such as a plane angle,
            // makes the whole conversion null.
            Unit inner = lengthUnit(args.get(1), depth + 1);
            if (inner == null) {
                return null; // not a length conversion
            }
            String s = c.args().get(0).string();
            String name = s != null ? s.toUpperCase(Locale.ROOT) : "";
            double mm = value * inner.mm;
            // Example: an INCH conversion of 25.4 MILLI METRE gives 25.4 × 1 = 25.4 mm, flagged as
            // inch. A factor within 1e-6 of 25.4 is flagged even when the name lacks INCH.
            return new Unit(mm, name.contains("INCH") || Math.abs(mm - 25.4) < 1e-6);
        }

        /**
         * Maps each unit-context entity id to the first length unit in its unit list; contexts
         * whose list holds no readable length unit are left out.
         */
        Map<Integer, Unit> contextUnits() {
            Map<Integer, Unit> out = new HashMap<>();
            for (STEPEntity e : sortedEntities()) {
                STEPEntity.Part g = e.part("GLOBAL_UNIT_ASSIGNED_CONTEXT");
                if (g == null || g.args().isEmpty() || g.args().get(0).list() == null) {
                    continue;
                }
                for (STEPValue u : g.args().get(0).list()) {
                    Unit l = lengthUnit(u, 0);
                    if (l != null) {
                        out.put(e.id(), l);
                        break;
                    }
                }
            }
            return out;
        }

        // ---- representations ----

        List<STEPEntity> sortedEntities() {
            // STEP id order, so results don't depend on map iteration order.
            return new ArrayList<>(new TreeMap<>(file.entities).values());
        }

        /**
         * A representation's item list and the id of its context; the context is null when
         * argument 2 is not a reference.
         */
        record Rep(List<STEPValue> items, Integer context) {}

        /**
         * Every entity with a part named REPRESENTATION or ending in _REPRESENTATION, whose items
         * (argument 1) form a list, maps to that list and context (argument 2). The first such
         * part per entity wins.
         */
        Map<Integer, Rep> representations() {
            Map<Integer, Rep> out = new HashMap<>();
            for (STEPEntity e : sortedEntities()) {
                for (STEPEntity.Part p : e.parts()) {
                    if (!(p.name().equals("REPRESENTATION")
                        || p.name().endsWith("_REPRESENTATION"))
                        || p.args().size() < 3) {
                        continue;
                    }
                    List<STEPValue> items = p.args().get(1).list();
                    if (items != null) {
                        out.put(e.id(), new Rep(items, p.args().get(2).refID()));
                        break;
                    }
                }
            }
            return out;
        }

        // ---- the face set ----

        static final Set<String> topology = Set.of(
            "MANIFOLD_SOLID_BREP", "BREP_WITH_VOIDS", "FACETED_BREP", "CLOSED_SHELL",
            "OPEN_SHELL", "ORIENTED_CLOSED_SHELL", "SHELL_BASED_SURFACE_MODEL",
            "ADVANCED_FACE", "FACE_SURFACE");
        /**
         * Entities that count as one solid each time the walk meets them.
         */
        static final Set<String> solidNames = Set.of(
            "MANIFOLD_SOLID_BREP", "BREP_WITH_VOIDS", "FACETED_BREP");

        /**
         * The face ids in walk order and the number of solid entities met.
         */
        record FaceSet(List<Integer> faces, int solids) {}

        /** The face ids under `items`, walked depth-first with an explicit stack
         *  through the topology entities, visiting each entity once. */
        FaceSet faces(List<STEPValue> items) {
            // Faces are leaves; any other topology entity pushes the references in its arguments,
            // and a popped id that is not topology, such as surface geometry, is dropped.
            List<Integer> faces = new ArrayList<>();
            int solids = 0;
            Set<Integer> seen = new HashSet<>();
            List<Integer> stack = new ArrayList<>(STEPValue.refIDs(items));
            // Reversing the initial list makes the first item pop first.
            Collections.reverse(stack);
            while (!stack.isEmpty()) {
                int id = stack.remove(stack.size() - 1);
                // The seen set stops a shell or face shared by two items from being collected or
                // counted twice in one walk.
                if (!seen.add(id)) {
                    continue;
                }
                STEPEntity e = file.get(id);
                if (e == null || !topology.contains(e.name())) {
                    continue;
                }
                if (solidNames.contains(e.name())) {
                    solids++;
                }
                if (e.name().equals("ADVANCED_FACE") || e.name().equals("FACE_SURFACE")) {
                    faces.add(id);
                    continue;
                }
                List<Integer> refs = new ArrayList<>();
                List<STEPValue> args = e.args();
                // Both direct references and lists of references are followed.
                for (int k = 1; k < args.size(); k++) { // args[0] is the name
                    STEPValue a = args.get(k);
                    if (a.refID() != null) {
                        refs.add(a.refID());
                    } else if (a.list() != null) {
                        refs.addAll(STEPValue.refIDs(a.list()));
                    }
                }
                Collections.reverse(refs); // keep depth-first order
                stack.addAll(refs);
            }
            return new FaceSet(faces, solids);
        }

        // ---- representation trees ----

        record Parent(int rep, Placement t) {}

        /** Every world placement of each representation that carries faces, found
         *  through representation relationships and mapped items. Relationships
         *  without a transformation link their two representations as coincident. */
        Map<Integer, List<Placement>> instancePlacements(Map<Integer, Rep> reps,
                Set<Integer> faceReps) {
            // Parents maps a child representation to the parents it sits in, each with a
            // child-to-parent transform. Neighbours holds links without a transform in both
            // directions. Owner maps an item id to the representation holding it; if an item
            // appears in several, the highest representation id wins.
            Map<Integer, List<Parent>> parents = new HashMap<>();
            Map<Integer, List<Integer>> neighbours = new HashMap<>();
            Map<Integer, Integer> owner = new HashMap<>();
            for (Map.Entry<Integer, Rep> r : new TreeMap<>(reps).entrySet()) {
                for (STEPValue item : r.getValue().items) {
                    Integer ref = item.refID();
                    if (ref != null) {
                        owner.put(ref, r.getKey());
                    }
                }
            }
            // Each entity is either a representation relationship, using the first matching part
            // with representations at arguments 2 and 3, or a mapped item; anything else is
            // skipped.
            for (STEPEntity e : sortedEntities()) {
                STEPEntity.Part rel = null;
                for (STEPEntity.Part p : e.parts()) {
                    if ((p.name().equals("REPRESENTATION_RELATIONSHIP")
                        || p.name().equals("SHAPE_REPRESENTATION_RELATIONSHIP"))
                        && p.args().size() >= 4) {
                        rel = p;
                        break;
                    }
                }
                Integer r1 = rel != null ? rel.args().get(2).refID() : null;
                Integer r2 = rel != null ? rel.args().get(3).refID() : null;
                if (rel == null || r1 == null || r2 == null) {
                    // MAPPED_ITEM arguments are name, source map and target placement; the map's
                    // argument 0 is its origin placement and argument 1 the mapped representation.
                    if (e.name().equals("MAPPED_ITEM") && e.args().size() >= 3) {
                        STEPEntity map = file.get(e.get(1));
                        if (map == null || !map.name().equals("REPRESENTATION_MAP")) {
                            continue;
                        }
                        Integer mapped = map.get(1).refID();
                        Integer parent = owner.get(e.id());
                        Placement origin = placement(map.get(0));
                        Placement target = placement(e.get(2));
                        if (mapped == null || parent == null || origin == null || target == null) {
                            continue;
                        }
                        // The transform target ∘ origin⁻¹ carries the map's origin frame onto the
                        // target frame inside the representation that owns the mapped item.
                        parents.computeIfAbsent(mapped, k -> new ArrayList<>())
                            .add(new Parent(parent, target.compose(origin.inverse())));
                        continue;
                    }
                    continue;
                }
                STEPEntity.Part withT = e.part("REPRESENTATION_RELATIONSHIP_WITH_TRANSFORMATION");
                STEPValue tr = withT != null && !withT.args().isEmpty() ? withT.args().get(0) : null;
                STEPEntity idt = tr != null ? file.get(tr) : null;
                // With no readable transformation, the two representations are linked as
                // coincident in both directions.
                if (idt == null) {
                    neighbours.computeIfAbsent(r1, k -> new ArrayList<>()).add(r2);
                    neighbours.computeIfAbsent(r2, k -> new ArrayList<>()).add(r1);
                    continue;
                }
                // Arguments 2 and 3 of the transformation are its two items, first taken as child
                // then parent.
                STEPValue childItem = idt.get(2);
                STEPValue parentItem = idt.get(3);
                Integer c = childItem.refID();
                Integer p = parentItem.refID();
                Rep rep1 = reps.get(r1);
                // If representation r1 holds the second item but not the first, the two are
                // swapped, so the child item is always the one in r1, the representation treated
                // as child below.
                if (c != null && p != null && rep1 != null
                    && rep1.items.contains(STEPValue.ref(p)) && !rep1.items.contains(STEPValue.ref(c))) {
                    STEPValue swap = childItem;
                    childItem = parentItem;
                    parentItem = swap;
                }
                Placement t = null;
                if (idt.name().equals("ITEM_DEFINED_TRANSFORMATION")) {
                    Placement a = placement(childItem);
                    Placement b = placement(parentItem);
                    if (a != null && b != null) { // child -> parent
                        // Maps the child item's frame onto the parent item's frame, so a point
                        // expressed in the child representation lands in parent coordinates.
                        t = b.compose(a.inverse());
                    }
                }
                // Otherwise the transformation entity itself is read as a placement, for example a
                // transformation operator; an unreadable one drops the relationship.
                if (t == null) {
                    t = placement(tr);
                }
                if (t == null) {
                    continue;
                }
                parents.computeIfAbsent(r1, k -> new ArrayList<>()).add(new Parent(r2, t));
            }
            Map<Integer, List<Placement>> result = new HashMap<>();
            // Each representation that holds faces gets every distinct world placement reached by
            // walking up to the roots.
            for (int r : faceReps) {
                result.put(r, dedupe(worlds(r, Set.of(), parents, neighbours, faceReps)));
            }
            return result;
        }

        /**
         * Enumerates every path from a representation up to a root, composing each parent's worlds
         * with the child-to-parent transform. Example: A mapped into B with t1 and B into a root C
         * with t2 gives one world, identity ∘ t2 ∘ t1.
         */
        static List<Placement> worlds(int rep, Set<Integer> visiting,
                Map<Integer, List<Parent>> parents, Map<Integer, List<Integer>> neighbours,
                Set<Integer> faceReps) {
            List<Placement> out = new ArrayList<>();
            // The path set is copied per call, so a cycle is cut while a representation reached by
            // two branches still yields both placements.
            Set<Integer> path = new HashSet<>(visiting);
            path.add(rep);
            for (Parent pt : parents.getOrDefault(rep, List.of())) {
                if (path.contains(pt.rep)) {
                    continue;
                }
                for (Placement w : worlds(pt.rep, path, parents, neighbours, faceReps)) {
                    out.add(w.compose(pt.t));
                }
                // Stops taking more parents once over 10,000 placements have accumulated, bounding
                // the growth in deeply shared assemblies; the check comes after each parent, so
                // the count can pass the limit.
                if (out.size() > 10_000) {
                    break;
                }
            }
            for (int n : neighbours.getOrDefault(rep, List.of())) {
                // Coincident neighbours contribute their own worlds unchanged, except neighbours
                // that themselves hold faces, which are placed on their own.
                if (!path.contains(n) && !faceReps.contains(n)) {
                    out.addAll(worlds(n, path, parents, neighbours, faceReps));
                }
            }
            // A representation with no parent and no usable neighbour is a root at the identity
            // placement.
            return out.isEmpty() ? List.of(Placement.identity) : out;
        }

        /**
         * Keeps the first of any placements whose origin and all three axes agree within 1e-9. It
         * compares every pair, so the cost is quadratic in the count.
         */
        static List<Placement> dedupe(List<Placement> ps) {
            List<Placement> out = new ArrayList<>();
            for (Placement p : ps) {
                boolean dup = false;
                for (Placement q : out) {
                    if (p.o.minus(q.o).length() < 1e-9 && p.x.minus(q.x).length() < 1e-9
                        && p.y.minus(q.y).length() < 1e-9 && p.z.minus(q.z).length() < 1e-9) {
                        dup = true;
                        break;
                    }
                }
                if (!dup) {
                    out.add(p);
                }
            }
            return out;
        }

        // ---- faces ----

        record RawFace(double height, PathCurve outer, List<PathCurve> holes, double area) {}

        /**
         * One set of face ids drawn under one world placement.
         */
        record Instance(List<Integer> faces, Placement placement) {}

        /**
         * First pass: units, representations, placements, then each face's vertices and, for
         * planes facing the viewer, its outline. Second pass: projected edges and silhouettes.
         * Last: depths, duplicate removal and ordering.
         */
        Result run() {
            Map<Integer, Unit> units = contextUnits();
            Map<Integer, Rep> reps = representations();
            Map<Integer, FaceSet> faceReps = new HashMap<>();
            // Only representations whose walk found at least one face are kept, in ascending id
            // order.
            for (Map.Entry<Integer, Rep> r : new TreeMap<>(reps).entrySet()) {
                FaceSet f = faces(r.getValue().items);
                if (!f.faces.isEmpty()) {
                    faceReps.put(r.getKey(), f);
                }
            }
            List<Integer> orphan = new ArrayList<>();
            // Orphan faces are taken only when no representation holds faces, and they are placed
            // at the identity placement.
            if (faceReps.isEmpty()) {
                // No representation holds faces: take every face in the file.
                for (STEPEntity e : sortedEntities()) {
                    if (e.name().equals("ADVANCED_FACE") || e.name().equals("FACE_SURFACE")) {
                        orphan.add(e.id());
                    }
                }
            }

            // Unit: the first context the faces live in when there is one, the
            // file's first otherwise. Mixed units are read as the first and warned about.
            TreeSet<Integer> contexts = new TreeSet<>();
            // The contexts of face-holding representations in ascending id order, so the unit
            // choice doesn't depend on hash order.
            for (int id : faceReps.keySet()) {
                Rep r = reps.get(id);
                if (r != null && r.context != null) {
                    contexts.add(r.context);
                }
            }
            List<Unit> found = new ArrayList<>();
            for (int c : contexts) {
                if (units.containsKey(c)) {
                    found.add(units.get(c));
                }
            }
            boolean inch = false;
            // The lowest face context that has a length unit wins; otherwise the lowest-id context
            // in the file; otherwise there is no unit.
            Unit u = !found.isEmpty() ? found.get(0)
                : units.isEmpty() ? null : new TreeMap<>(units).firstEntry().getValue();
            if (u != null) {
                scale = u.mm;
                inch = u.inch;
                Set<Double> mms = new HashSet<>();
                for (Unit f : found) {
                    // Adding 0.0 turns -0.0 into 0.0, so the set doesn't count them as two
                    // different units.
                    mms.add(f.mm + 0.0);
                }
                // The warning compares only the face contexts' units; a unit taken from the
                // file-wide fallback never triggers it.
                if (mms.size() > 1) {
                    warn("The file's parts use different units; all were read as "
                        + unitName(u.mm) + ".");
                }
            } else {
                // With no unit, model units are read as millimetres one to one.
                scale = 1.0;
                warn("The file doesn't say what units it uses; millimetres were assumed.");
            }

            Map<Integer, List<Placement>> placements = instancePlacements(reps, faceReps.keySet());
            List<Instance> instances = new ArrayList<>();
            int solids = 0;
            for (int id : new TreeSet<>(faceReps.keySet())) {
                List<Placement> ps = placements.get(id);
                // Each world placement makes one instance and adds that representation's solid
                // count again; a representation with no entry gets the identity placement.
                for (Placement p : (ps != null ? ps : List.of(Placement.identity))) {
                    instances.add(new Instance(faceReps.get(id).faces, p));
                    solids += faceReps.get(id).solids;
                }
            }
            if (!orphan.isEmpty()) {
                instances.add(new Instance(orphan, Placement.identity));
            }

            List<RawFace> raw = new ArrayList<>();
            List<Double> heights = new ArrayList<>();
            Rect2 shapeBox = Rect2.empty;
            // Every face, planar or not, adds its vertices' heights along the view direction and
            // their view-plane positions, so curved parts still shape the depth range and box.
            for (Instance inst : instances) {
                for (int faceID : inst.faces) {
                    STEPEntity face = file.get(faceID);
                    if (face == null) {
                        continue;
                    }
                    for (V3 v : vertices(face)) {
                        V3 w = inst.placement.apply(v).times(scale);
                        heights.add(w.dot(axes.toward()));
                        shapeBox = shapeBox.including(new Vec2(w.dot(axes.right()), w.dot(axes.up())));
                    }
                    // A face's surface is argument 2 and its same-sense flag argument 3; only
                    // PLANE surfaces with a readable placement go further.
                    STEPEntity surface = file.get(face.get(2));
                    if (surface == null) {
                        continue;
                    }
                    Placement plane = surface.name().equals("PLANE") ? placement(surface.get(1)) : null;
                    if (plane == null) {
                        continue;
                    }
                    Boolean senseValue = face.get(3).bool();
                    // A missing flag counts as true; false flips the plane normal.
                    boolean sense = senseValue == null || senseValue;
                    // Only the rotation is applied to the normal; translation would distort a
                    // direction.
                    V3 normal = inst.placement.rotate(plane.z.times(sense ? 1.0 : -1.0));
                    // Any point of a plane square to the view has the same height, so the plane's
                    // origin gives the face's height in millimetres.
                    double h = inst.placement.apply(plane.o).dot(axes.toward()) * scale;
                    // The threshold 0.999999 accepts normals within about 0.08° of the view axis,
                    // since acos(0.999999) ≈ 0.0014 rad. Faces pointing away are also counted
                    // here.
                    if (Math.abs(normal.dot(axes.toward())) > 0.999999) {
                        // Planes square to the view count toward the depth range.
                        heights.add(h);
                    }
                    // Written as a negated comparison so a NaN normal is also skipped.
                    if (!(normal.dot(axes.toward()) > 0.999999)) {
                        continue; // only faces looking toward the viewer become outlines
                    }
                    // Only planes facing the viewer become raw faces; their outline bounds grow
                    // the box.
                    Flat f = flatFace(face, inst.placement);
                    if (f != null) {
                        raw.add(new RawFace(h, f.outer, f.holes, f.area));
                        shapeBox = shapeBox.union(f.outer.bounds());
                    }
                }
            }

            // Projected edges and silhouettes give the outline and the rest of the
            // depth range; warnings are muted while they are drawn.
            quiet = true;
            // The contour helper reads geometry through this extractor, so it sees the same scale
            // and the muted warnings.
            STEPContours contours = new STEPContours(this);
            List<PathCurve> drawn = new ArrayList<>();
            for (Instance inst : instances) {
                // Edges are deduplicated per instance, so an edge shared by two faces is drawn
                // once for that placement but again for each other placement.
                Set<Integer> seenEdges = new HashSet<>();
                for (int faceID : inst.faces) {
                    STEPEntity face = file.get(faceID);
                    if (face == null) {
                        continue;
                    }
                    List<STEPValue> bounds = face.get(1).list();
                    for (STEPValue b : (bounds != null ? bounds : Collections.<STEPValue> emptyList())) {
                        STEPEntity bound = file.get(b);
                        STEPEntity loopEntity = bound != null ? file.get(bound.get(1)) : null;
                        if (loopEntity == null) {
                            continue;
                        }
                        // A polygon loop has no edges, so it is drawn whole as a closed curve.
                        if (loopEntity.name().equals("POLY_LOOP")) {
                            PathCurve c = loop(loopEntity, inst.placement);
                            if (c != null) {
                                drawn.add(c);
                            }
                            continue;
                        }
                        List<STEPValue> edges = loopEntity.get(1).list();
                        for (STEPValue oe : (edges != null ? edges : Collections.<STEPValue> emptyList())) {
                            STEPEntity o = file.get(oe);
                            // An oriented edge's edge element is argument 3.
                            Integer id = o != null ? o.get(3).refID() : null;
                            if (id == null || !seenEdges.add(id)) {
                                continue;
                            }
                            STEPEntity edge = file.get(id);
                            if (edge == null) {
                                continue;
                            }
                            PathCurve c = projectedEdge(edge, inst.placement);
                            if (c == null) {
                                continue;
                            }
                            drawn.add(c);
                            // Samples along each drawn edge add heights, so curved edges reaching
                            // above or below any vertex widen the depth range.
                            for (V3 q : contours.edgeSamples(edge)) {
                                heights.add(inst.placement.apply(q).dot(axes.toward()) * scale);
                            }
                        }
                    }
                    // The face's silhouette curves, and its extreme points for the depth range.
                    STEPContours.Silhouette sil = contours.silhouette(face, inst.placement);
                    drawn.addAll(sil.curves());
                    for (V3 q : sil.extremes()) {
                        heights.add(q.dot(axes.toward()) * scale);
                    }
                }
            }
            quiet = false;
            // The outline keeps only the outer boundaries of everything drawn, and each boundary
            // also grows the box.
            List<PathCurve> outline = STEPSilhouette.outerBoundaries(drawn);
            for (PathCurve c : outline) {
                shapeBox = shapeBox.union(c.bounds());
            }

            // With no heights at all, top and bottom stay 0 and every depth is measured from 0.
            double top = 0, bottom = 0;
            if (!heights.isEmpty()) {
                top = Collections.max(heights);
                bottom = Collections.min(heights);
            }
            List<Face> faces = new ArrayList<>();
            Set<String> keys = new HashSet<>();
            for (RawFace r : raw) {
                // Depth is measured down from the highest point. It cannot be negative, because
                // each raw face's height was already added to the heights list. Example: top 20
                // and a face at 12.5 gives depth 7.5.
                double depth = top - r.height;
                if (Math.abs(depth) < 1e-9) {
                    depth = 0;
                }
                // Values within 1e-9 of zero are snapped to exactly 0 so near-top faces print and
                // compare as 0.
                Rect2 b = r.outer.bounds();
                // Faces matching in depth, bounds, hole count and area are duplicates.
                String key = CFormat.fixed(depth, 4) + " " + CFormat.fixed(b.minX(), 4)
                    + " " + CFormat.fixed(b.minY(), 4) + " " + CFormat.fixed(b.maxX(), 4)
                    + " " + CFormat.fixed(b.maxY(), 4) + " " + r.holes.size()
                    + " " + CFormat.fixed(r.area, 3);
                // Rounding to four decimals, and three for area, makes coincident copies, such as
                // two placements landing in the same spot, keep only the first one met.
                if (!keys.add(key)) {
                    continue;
                }
                faces.add(new Face(r.outer, r.holes, depth, r.area));
            }
            // Ordering is by depth, then outline minX, then minY, each rounded to a micrometre.
            // Faces equal on all three keep their first-pass order because List.sort is stable.
            faces.sort((first, second) -> {
                int c1 = Double.compare(q(first.depth()), q(second.depth()));
                if (c1 != 0) {
                    return c1;
                }
                c1 = Double.compare(
                    q(first.outer().bounds().minX()) , q(second.outer().bounds().minX()));
                if (c1 != 0) {
                    return c1;
                }
                return Double.compare(
                    q(first.outer().bounds().minY()), q(second.outer().bounds().minY()));
            });

            if (faces.isEmpty()) {
                warn("No flat faces look " + lookWord(view)
                    + "; there are no outlines to import from this side.");
            }
            // An empty box becomes a zero rectangle at the origin, so the size is (0, 0, depth
            // range).
            if (shapeBox.isEmpty()) {
                shapeBox = new Rect2(0, 0, 0, 0);
            }
            // The depth part of the size is clamped at 0.
            return new Result(faces, new Vec3(shapeBox.width(), shapeBox.height(),
                Math.max(0, top - bottom)), shapeBox, scale,
                inch ? Units.inches : Units.millimeters, warnings, solids, outline);
        }

        /** Round the ordering keys so floating-point noise cannot change the order. */
        static double q(double v) {
            // Scales to millionths, rounds, and adds 0.0 so that -0.0 becomes 0.0; otherwise
            // Double.compare would put -0.0 before 0.0.
            return CFormat.rounded(v * 1e6) + 0.0;
        }

        /**
         * View words for the no-faces warning.
         */
        static String lookWord(View v) {
            return switch (v) {
                case top -> "up";
                case bottom -> "down";
                case front -> "to the front";
                case back -> "to the back";
                case left -> "to the left";
                case right -> "to the right";
            };
        }

        static String unitName(double mm) {
            // Names only the 25.4, 1000 and 10 factors; every other factor, for example 1 or
            // 0.001, is called millimetres.
            return Math.abs(mm - 25.4) < 1e-9 ? "inches" : Math.abs(mm - 1000) < 1e-9 ? "metres"
                : Math.abs(mm - 10) < 1e-9 ? "centimetres" : "millimetres";
        }

        /**
         * Collects the raw model-unit points of a face's bounds, for the depth range and box only:
         * every point of a polygon loop, and each oriented edge's edge-start vertex (argument 1)
         * whatever its orientation.
         */
        List<V3> vertices(STEPEntity face) {
            List<V3> out = new ArrayList<>();
            List<STEPValue> bounds = face.get(1).list();
            if (bounds == null) {
                return out;
            }
            for (STEPValue b : bounds) {
                STEPEntity bound = file.get(b);
                STEPEntity loop = bound != null ? file.get(bound.get(1)) : null;
                if (loop == null) {
                    continue;
                }
                if (loop.name().equals("POLY_LOOP")) {
                    List<STEPValue> pts = loop.get(1).list();
                    if (pts != null) {
                        for (STEPValue p : pts) {
                            V3 v = point(p);
                            if (v != null) {
                                out.add(v);
                            }
                        }
                    }
                    continue;
                }
                List<STEPValue> edges = loop.get(1).list();
                if (edges == null) {
                    continue;
                }
                for (STEPValue oe : edges) {
                    STEPEntity o = file.get(oe);
                    STEPEntity edge = o != null ? file.get(o.get(3)) : null;
                    if (edge == null) {
                        continue;
                    }
                    V3 v = vertex(edge.get(1));
                    if (v != null) {
                        out.add(v);
                    }
                }
            }
            return out;
        }

        record Flat(PathCurve outer, List<PathCurve> holes, double area) {}

        record Loop(PathCurve curve, double area, boolean outer) {}

        /**
         * Turns a planar face's bounds into one outer curve and holes in view millimetres.
         */
        Flat flatFace(STEPEntity face, Placement placement) {
            List<Loop> loops = new ArrayList<>();
            List<STEPValue> bounds = face.get(1).list();
            if (bounds != null) {
                for (STEPValue b : bounds) {
                    STEPEntity bound = file.get(b);
                    STEPEntity loopEntity = bound != null ? file.get(bound.get(1)) : null;
                    if (loopEntity == null) {
                        continue;
                    }
                    PathCurve c = loop(loopEntity, placement);
                    if (c == null) {
                        continue;
                    }
                    // A bound's argument 2 is its orientation; only an explicit false reverses the
                    // loop, and a missing value keeps it.
                    if (Boolean.FALSE.equals(bound.get(2).bool())) {
                        c = c.reversed();
                    }
                    // The signed area is in view-plane square millimetres because the loop was
                    // already scaled and projected.
                    double a = Geometry.signedArea(c.flattened(true));
                    // Loops with no area, or a NaN area, add nothing, such as a polygon seen
                    // edge-on.
                    if (!(Math.abs(a) > 1e-9)) {
                        continue;
                    }
                    loops.add(new Loop(c, a, bound.name().equals("FACE_OUTER_BOUND")));
                }
            }
            if (loops.isEmpty()) {
                return null;
            }
            int outerIndex = -1;
            // The first FACE_OUTER_BOUND is the outer loop; without one, the loop with the largest
            // absolute area is.
            for (int k = 0; k < loops.size(); k++) {
                if (loops.get(k).outer) {
                    outerIndex = k;
                    break;
                }
            }
            if (outerIndex < 0) {
                outerIndex = 0;
                for (int k = 1; k < loops.size(); k++) {
                    if (Math.abs(loops.get(outerIndex).area) < Math.abs(loops.get(k).area)) {
                        outerIndex = k;
                    }
                }
            }
            PathCurve outer = loops.get(outerIndex).curve;
            // The outer loop is turned to positive area and every hole to negative, whatever their
            // orientation in the file.
            if (loops.get(outerIndex).area < 0) {
                outer = outer.reversed();
            }
            List<PathCurve> holes = new ArrayList<>();
            double area = Math.abs(loops.get(outerIndex).area);
            for (int k = 0; k < loops.size(); k++) {
                if (k == outerIndex) {
                    continue;
                }
                Loop l = loops.get(k);
                holes.add(l.area > 0 ? l.curve.reversed() : l.curve);
                // Net area subtracts the absolute hole areas. Example: an outer loop of 100 mm²
                // with holes of 10 and 5 mm² gives 85.
                area -= Math.abs(l.area);
            }
            return new Flat(outer, holes, area);
        }

        // ---- edges ----

        Vec2 to2D(V3 p, Placement t) {
            // Applies the placement, converts to millimetres, then keeps only the right and up
            // components, dropping the depth.
            V3 w = t.apply(p).times(scale);
            return new Vec2(w.dot(axes.right()), w.dot(axes.up()));
        }

        Vec2 dir2D(V3 v, Placement t) {
            // Rotates without translating, so tangent vectors project correctly.
            V3 w = t.rotate(v).times(scale);
            return new Vec2(w.dot(axes.right()), w.dot(axes.up()));
        }

        /**
         * EDGE_CURVE arguments are name, start vertex, end vertex, curve and same-sense. The
         * result is an open curve from the start vertex, walked with the curve when same-sense is
         * true or missing.
         */
        PathCurve projectedEdge(STEPEntity edge, Placement t) {
            if (!edge.name().equals("EDGE_CURVE")) {
                return null;
            }
            V3 v1 = vertex(edge.get(1));
            V3 v2 = vertex(edge.get(2));
            if (v1 == null || v2 == null) {
                return null;
            }
            Vec2 a = to2D(v1, t);
            Vec2 b = to2D(v2, t);
            Boolean f = edge.get(4).bool();
            List<PathSegment> segs = segments(edge.get(3), v1, v2, a, b,
                f == null || f.booleanValue(), t, 0);
            return new PathCurve(a, new ArrayList<>(segs));
        }

        /** One EDGE_LOOP or POLY_LOOP as a closed curve in view coordinates. Each
         *  oriented edge's flag says which of its vertices comes first. */
        PathCurve loop(STEPEntity e, Placement t) {
            // A polygon needs at least three readable points to form a closed curve.
            if (e.name().equals("POLY_LOOP")) {
                List<Vec2> pts = new ArrayList<>();
                List<STEPValue> l = e.get(1).list();
                if (l != null) {
                    for (STEPValue p : l) {
                        V3 v = point(p);
                        if (v != null) {
                            pts.add(to2D(v, t));
                        }
                    }
                }
                return pts.size() >= 3 ? new PathCurve(pts, true) : null;
            }
            if (!e.name().equals("EDGE_LOOP")) {
                return null;
            }
            PathCurve curve = null;
            List<STEPValue> edges = e.get(1).list();
            if (edges != null) {
                for (STEPValue oe : edges) {
                    STEPEntity o = file.get(oe);
                    STEPEntity edge = o != null ? file.get(o.get(3)) : null;
                    if (edge == null || !edge.name().equals("EDGE_CURVE")) {
                        continue;
                    }
                    Boolean alongValue = o.get(4).bool();
                    // The oriented edge's flag (argument 4) swaps which vertex comes first. A
                    // missing flag means along the edge.
                    boolean along = alongValue == null || alongValue;
                    V3 v1 = vertex(edge.get(1));
                    V3 v2 = vertex(edge.get(2));
                    if (v1 == null || v2 == null) {
                        continue;
                    }
                    V3 a3 = along ? v1 : v2;
                    V3 b3 = along ? v2 : v1;
                    Boolean sameSense = edge.get(4).bool();
                    // The curve is walked forward only when the loop's direction and the edge's
                    // same-sense agree. Example: against the edge with same-sense true gives
                    // backward; against it with same-sense false gives forward.
                    boolean forward = along == (sameSense == null || sameSense.booleanValue());
                    Vec2 a = to2D(a3, t);
                    Vec2 b = to2D(b3, t);
                    if (curve == null) {
                        // The curve starts at the first usable edge's starting point.
                        curve = new PathCurve(a, List.of());
                    }
                    // The gap is in view millimetres, since the points are already scaled;
                    // anything over 0.001 gets a bridging line.
                    if (curve.end().distance(a) > 0.001) {
                        // Bridge a gap between edges with a line.
                        curve.segments.add(PathSegment.line(a));
                    }
                    curve.segments.addAll(segments(edge.get(3), a3, b3, a, b, forward, t, 0));
                }
            }
            if (curve == null || curve.segments.isEmpty()) {
                return null;
            }
            {
                PathCurve c = curve;
                // An open result is closed with a line back to the start.
                if (c.end().distance(c.start) > 0.001) {
                    c.segments.add(PathSegment.line(c.start));
                }
                // Make the last segment end exactly on the start point.
                int last = c.segments.size() - 1;
                // Any point of the last segment equal to its end is replaced by the start, so the
                // closed curve meets itself exactly.
                Vec2 end = c.segments.get(last).end();
                Vec2 start = c.start;
                c.segments.set(last, c.segments.get(last).mapped(pt ->
                    pt.equals(end) ? start : pt));
                return c.cleaned(1e-7);
            }
        }

        /** The segments for one edge's curve from `a2` to `b2` in view coordinates,
         *  ending exactly at `b2` so adjacent edges share their joint. Circles seen
         *  face-on become arcs, other circles and ellipses quarter cubics; splines and
         *  polylines are trimmed to the edge; anything unread becomes a line. */
        List<PathSegment> segments(STEPValue curveRef, V3 a3, V3 b3, Vec2 a2, Vec2 b2,
                boolean forward, Placement t, int depth) {
            // Missing geometry, or nesting four wrapper levels deep, gives a straight line to the
            // end point.
            STEPEntity c = file.get(curveRef);
            if (c == null || depth >= 4) {
                return List.of(PathSegment.line(b2));
            }
            // Coinciding start and end vertices mean the edge runs a full turn of its circle or
            // ellipse.
            boolean closedEdge = a3.minus(b3).length() < 1e-9;
            switch (c.name()) {
                case "LINE":
                    return List.of(PathSegment.line(b2));
                case "CIRCLE", "ELLIPSE": {
                    // CIRCLE arguments are name, position and radius; ELLIPSE adds a second
                    // semi-axis at argument 3. A circle uses its radius for both.
                    Placement p = placement(c.get(1));
                    if (p == null) {
                        break;
                    }
                    Double raValue = c.get(2).doubleValue();
                    double ra = raValue != null ? raValue : 0;
                    Double rbValue = c.get(3).doubleValue();
                    double rb = c.name().equals("CIRCLE") ? ra
                        : rbValue != null ? rbValue : 0;
                    // Written as a negated comparison so missing, zero, negative or NaN radii all
                    // fall through to the line and warning.
                    if (!(ra > 0 && rb > 0)) {
                        break;
                    }
                    double t0 = param(a3, p, ra, rb);
                    double t1 = param(b3, p, ra, rb);
                    double dt;
                    // Forward sweeps are positive and backward ones negative, each at most a full
                    // turn. Example: t0 = -π/2 and t1 = 0 give +π/2 forward, but -3π/2 backward.
                    if (forward) {
                        dt = closedEdge ? 2 * Math.PI : positiveAngle(t1 - t0);
                    } else {
                        dt = closedEdge ? -2 * Math.PI : -positiveAngle(t0 - t1);
                    }
                    if (Math.abs(dt) < 1e-12) {
                        dt = forward ? 2 * Math.PI : -2 * Math.PI;
                    }
                    // The dot product of the circle's world normal with the view direction is ±1
                    // when the circle is seen face-on.
                    double facing = t.rotate(p.z).dot(axes.toward());
                    if (c.name().equals("CIRCLE") && Math.abs(Math.abs(facing) - 1.0) < 1e-6) {
                        // Face-on: the circle is an arc in view.
                        double sweep2D = dt * (facing > 0 ? 1 : -1);
                        // A circle whose normal points away from the viewer is seen mirrored, so
                        // its sweep sign flips. Each arc spans at most half a turn; a full circle
                        // makes two arcs of π.
                        int n = Math.max(1, (int) Math.ceil(Math.abs(sweep2D) / Math.PI - 1e-9));
                        List<PathSegment> out = new ArrayList<>();
                        for (int i = 1; i <= n; i++) {
                            Vec2 end = i == n ? b2
                                : to2D(at(p, ra, rb, t0 + dt * (double) i / n), t);
                            out.add(PathSegment.arc(end, Arc.bulge(sweep2D / n)));
                        }
                        return out;
                    }
                    // Other circles and ellipses are split into pieces of at most a quarter turn,
                    // each a cubic. For a quarter-turn step, k = 4/3 · tan(π/8) ≈ 0.5523 times the
                    // projected tangent gives the handle lengths.
                    int n = Math.max(1, (int) Math.ceil(Math.abs(dt) / (Math.PI / 2) - 1e-9));
                    double step = dt / n;
                    double k = 4.0 / 3.0 * DetMath.tan(step / 4);
                    List<PathSegment> out = new ArrayList<>();
                    Vec2 prev = a2;
                    for (int i = 1; i <= n; i++) {
                        double ua = t0 + step * (i - 1);
                        double ub = t0 + step * i;
                        // Intermediate joints are evaluated on the curve; the last one is the
                        // exact edge end, so neighbouring edges share their joint.
                        Vec2 end = i == n ? b2 : to2D(at(p, ra, rb, ub), t);
                        out.add(PathSegment.cubic(prev.plus(d(p, ra, rb, ua, t).times(k)),
                            end.minus(d(p, ra, rb, ub, t).times(k)), end));
                        prev = end;
                    }
                    return out;
                }
                // Although written before the POLYLINE and wrapper labels, default runs only when
                // no case matches; a break from it leads to the straight-line warning below.
                default: {
                    // Anything else is tried as a B-spline curve.
                    Spline s = spline(c);
                    if (s == null) {
                        break;
                    }
                    List<Vec2> ctrl = new ArrayList<>();
                    for (V3 v : s.control) {
                        ctrl.add(to2D(v, t));
                    }
                    Rect2 cb = Geometry.bounds(ctrl);
                    // The matching tolerance is at least 0.001 mm and grows by 1e-6 of the control
                    // box's width plus height. Example: a 2000 by 1000 box gives 0.003, so ends
                    // must match within 0.03.
                    double tol = Math.max(0.001, 1e-6 * Math.max(1, cb.width() + cb.height()));
                    if (s.weights == null) {
                        PathCurve full = PathCurve.spline(s.degree, s.knots, ctrl);
                        if (full != null) {
                            // A whole polynomial spline is used as is when its ends match the
                            // edge's ends in order, or reversed when they match swapped. A closed
                            // edge walked backward can only take the reversed form.
                            if (full.start.distance(a2) > tol * 10
                                || full.end().distance(b2) > tol * 10
                                || (closedEdge && !forward)) {
                                if (full.start.distance(b2) <= tol * 10
                                    && full.end().distance(a2) <= tol * 10) {
                                    return snapped(full.reversed(), a2, b2).segments;
                                }
                            } else {
                                return snapped(full, a2, b2).segments;
                            }
                        }
                    }
                    if (s.weights != null) {
                        // Rational curves are sampled rather than kept as polynomial splines.
                        warn("Some rational curves were sampled and fitted to within 0.01 mm.");
                    }
                    // Anything that fails those checks, and every rational spline, is sampled and
                    // then trimmed; the samples are fitted to curves only outside the quiet
                    // contour pass.
                    List<Vec2> pts = DXFImporter.evaluateBSpline(s.degree, s.knots, ctrl, s.weights);
                    return trimmedPolyline(pts, a2, b2, forward, !quiet); // no fit while quiet
                }
                // POLYLINE points (argument 1) are projected and trimmed to the edge but never
                // fitted.
                case "POLYLINE": {
                    List<Vec2> pts = new ArrayList<>();
                    List<STEPValue> l = c.get(1).list();
                    if (l != null) {
                        for (STEPValue q : l) {
                            V3 v = point(q);
                            if (v != null) {
                                pts.add(to2D(v, t));
                            }
                        }
                    }
                    if (pts.size() >= 2) {
                        return trimmedPolyline(pts, a2, b2, forward, false);
                    }
                    break;
                }
                // For these wrappers, argument 1 holds the underlying curve, which is read with
                // the same endpoints and one more level of depth.
                case "SURFACE_CURVE", "SEAM_CURVE", "INTERSECTION_CURVE", "BOUNDED_SURFACE_CURVE", "TRIMMED_CURVE":
                    return segments(c.get(1), a3, b3, a2, b2, forward, t, depth + 1);
            }
            // Complex entities are named by all their parts.
            String name;
            // The warning names a complex entity by all its parts joined with '+', and each
            // distinct name is warned about once.
            if (c.isComplex()) {
                List<String> names = new ArrayList<>();
                for (STEPEntity.Part part : c.parts()) {
                    names.add(part.name());
                }
                name = String.join("+", names);
            } else {
                name = c.name();
            }
            warn("Edges drawn with curves Makivo can't read yet (" + name + ") were imported as straight lines.");
            return List.of(PathSegment.line(b2));
        }

        /**
         * Dividing by the radii turns an ellipse point into its parameter u, with at(u) giving the
         * point back, in (-π, π].
         */
        static double param(V3 q, Placement p, double ra, double rb) {
            V3 d = q.minus(p.o);
            return DetMath.atan2(d.dot(p.y) / rb, d.dot(p.x) / ra);
        }

        /**
         * Evaluates the ellipse at parameter u in its placement's plane.
         */
        static V3 at(Placement p, double ra, double rb, double u) {
            return p.o.plus(p.x.times(ra * DetMath.cos(u)))
                .plus(p.y.times(rb * DetMath.sin(u)));
        }

        Vec2 d(Placement p, double ra, double rb, double u, Placement t) {
            // The derivative of at() with respect to u, projected to view millimetres, is used as
            // the cubic handle direction.
            return dir2D(p.x.times(-ra * DetMath.sin(u)).plus(p.y.times(rb * DetMath.cos(u))), t);
        }

        static double positiveAngle(double a) {
            // Java's % keeps the sign of its left operand, so the result can be negative.
            // Examples: -π/2 becomes 3π/2, and 0 or 2π becomes 2π, giving a value in (1e-12, 2π].
            double x = a % (2 * Math.PI);
            if (x <= 1e-12) {
                x += 2 * Math.PI;
            }
            return x;
        }

        /** A copy of the curve with its ends moved onto the edge's endpoints. */
        static PathCurve snapped(PathCurve c, Vec2 a2, Vec2 b2) {
            // Each cubic handle moves with its end point, so the curve's shape near the ends is
            // kept while its ends land exactly on the edge's endpoints.
            PathCurve out = c.copy();
            if (!out.segments.isEmpty()
                    && out.segments.get(0) instanceof PathSegment.Cubic first) {
                // Move the first handle along with the start point.
                out.segments.set(0, PathSegment.cubic(
                    first.c1().plus(a2.minus(out.start)), first.c2(), first.to()));
            }
            out.start = a2;
            if (!out.segments.isEmpty()) {
                int last = out.segments.size() - 1;
                PathSegment s = out.segments.get(last);
                Vec2 end = s.end();
                if (s instanceof PathSegment.Cubic cu) {
                    // Shift the last handle by the same offset as the end point.
                    out.segments.set(last, PathSegment.cubic(cu.c1(), cu.c2().plus(b2.minus(end)), b2));
                } else {
                    // A last segment that is not a cubic has every point equal to its old end
                    // replaced by the new end.
                    out.segments.set(last, s.mapped(p -> p.equals(end) ? b2 : p));
                }
            }
            return out;
        }

        /** The run of sampled points between the edge's endpoints, as lines or
         *  refitted to within 0.01. */
        List<PathSegment> trimmedPolyline(List<Vec2> pts, Vec2 a2, Vec2 b2,
                boolean forward, boolean fit) {
            // The samples nearest each endpoint bound the run; the first of equally near samples
            // is taken.
            int i = nearest(pts, a2);
            int j = nearest(pts, b2);
            List<Vec2> run;
            // When both ends map to one sample, or the endpoints coincide, the edge is treated as
            // closed. The whole sample list is used then, reversed for a backward walk.
            if (i == j || a2.distance(b2) < 1e-9) {
                run = new ArrayList<>(pts);
                if (!forward) {
                    Collections.reverse(run);
                }
            } else if (i < j) {
                run = new ArrayList<>(pts.subList(i, j + 1));
            } else {
                // When the end's sample comes before the start's, the slice is reversed. Example:
                // start nearest sample 7 and end nearest 2 gives samples 7 down to 2, six points.
                run = new ArrayList<>(pts.subList(j, i + 1));
                Collections.reverse(run);
            }
            if (run.size() < 2) {
                return List.of(PathSegment.line(b2));
            }
            // The run's ends are replaced by the exact endpoints, so the edge meets its
            // neighbours.
            run.set(0, a2);
            run.set(run.size() - 1, b2);
            if (!fit) {
                List<PathSegment> out = new ArrayList<>();
                for (int k = 1; k < run.size(); k++) {
                    out.add(PathSegment.line(run.get(k)));
                }
                return out;
            }
            // The run is refitted as an open curve to within 0.01 and its ends are snapped again.
            PathCurve c = CurveFitter.fit(run, false, 0.01);
            return snapped(c, a2, b2).segments;
        }

        static int nearest(List<Vec2> pts, Vec2 q) {
            // Returns the first index at the minimum distance.
            int best = 0;
            for (int k = 1; k < pts.size(); k++) {
                if (pts.get(k).distance(q) < pts.get(best).distance(q)) {
                    best = k;
                }
            }
            return best;
        }

        record Spline(int degree, List<V3> control, double[] knots, double[] weights) {}

        /**
         * Reads a B-spline from either a simple B_SPLINE_CURVE_WITH_KNOTS, with degree at argument
         * 1, control points at 2, multiplicities at 6 and knots at 7, or a complex entity built
         * from B_SPLINE_CURVE and B_SPLINE_CURVE_WITH_KNOTS parts, with optional
         * RATIONAL_B_SPLINE_CURVE weights.
         */
        Spline spline(STEPEntity c) {
            Long degree;
            List<STEPValue> ctrlRefs;
            List<Long> mults;
            List<Double> knotValues;
            List<Double> weights = null;
            if (c.name().equals("B_SPLINE_CURVE_WITH_KNOTS")) {
                degree = c.get(1).intValue();
                ctrlRefs = c.get(2).list();
                mults = ints(c.get(6).list());
                knotValues = c.get(7).list() == null ? null : STEPValue.doubles(c.get(7).list());
            } else {
                if (c.part("B_SPLINE_CURVE") == null || c.part("B_SPLINE_CURVE_WITH_KNOTS") == null) {
                    return null;
                }
                STEPEntity.Part b = c.part("B_SPLINE_CURVE");
                STEPEntity.Part k = c.part("B_SPLINE_CURVE_WITH_KNOTS");
                degree = b.args().isEmpty() ? null : b.args().get(0).intValue();
                ctrlRefs = b.args().size() > 1 ? b.args().get(1).list() : null;
                mults = k.args().isEmpty() ? null : ints(k.args().get(0).list());
                knotValues = k.args().size() > 1 && k.args().get(1).list() != null
                    ? STEPValue.doubles(k.args().get(1).list()) : null;
                STEPEntity.Part r = c.part("RATIONAL_B_SPLINE_CURVE");
                if (r != null && !r.args().isEmpty() && r.args().get(0).list() != null) {
                    weights = STEPValue.doubles(r.args().get(0).list());
                }
            }
            // Multiplicities and distinct knots must pair up one to one, and a degree of at least
            // 1 is required.
            if (degree == null || degree < 1 || ctrlRefs == null || mults == null || knotValues == null || mults.size() != knotValues.size()) {
                return null;
            }
            int p = (int) degree.longValue();
            List<V3> ctrl = new ArrayList<>();
            for (STEPValue r : ctrlRefs) {
                V3 v = point(r);
                if (v != null) {
                    ctrl.add(v);
                }
            }
            // Every control point must resolve, and there must be more of them than the degree.
            if (ctrl.size() != ctrlRefs.size() || ctrl.size() <= p) {
                return null;
            }
            // A valid vector has control count + degree + 1 knots. Example: degree 3 with 4
            // control points needs 8, as in multiplicities [4,4] on knots [0,1].
            int expected = ctrl.size() + p + 1;
            List<Double> knotVector = new ArrayList<>();
            for (int k = 0; k < knotValues.size(); k++) {
                // A negative multiplicity counts as zero.
                long n = Math.max(0, mults.get(k));
                // Rejects the spline before expanding a multiplicity that would overrun the
                // expected length, so a huge value never fills memory.
                if (n > expected - knotVector.size()) {
                    return null;
                }
                for (long m = 0; m < n; m++) {
                    knotVector.add(knotValues.get(k));
                }
            }
            if (knotVector.size() != expected) {
                return null;
            }
            if (weights != null) {
                boolean allOne = true;
                for (Double d : weights) {
                    double w = d;
                    if (!(Math.abs(w - 1.0) < 1e-12)) {
                        allOne = false;
                        break;
                    }
                }
                // Weights whose count doesn't match the control points, or that all lie within
                // 1e-12 of 1, are dropped. The spline is then treated as polynomial and can be
                // kept exact instead of sampled.
                if (weights.size() != ctrl.size() || allOne) {
                    weights = null;
                }
            }
            double[] knots = new double[knotVector.size()];
            for (int k = 0; k < knots.length; k++) {
                knots[k] = knotVector.get(k);
            }
            double[] w = null;
            if (weights != null) {
                w = new double[weights.size()];
                for (int k = 0; k < w.length; k++) {
                    w[k] = weights.get(k);
                }
            }
            return new Spline(p, ctrl, knots, w);
        }

        /**
         * Values that are not integers are dropped, so the list can come out shorter than its
         * source; spline() then rejects the mismatch with the knot values.
         */
        static List<Long> ints(List<STEPValue> l) {
            if (l == null) {
                return null;
            }
            List<Long> out = new ArrayList<>();
            for (STEPValue v : l) {
                Long n = v.intValue();
                if (n != null) {
                    out.add(n);
                }
            }
            return out;
        }
    }
}
