package com.evmevik.burin.core;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.evmevik.burin.core.curves.PathCurve;
import com.evmevik.burin.core.curves.PathSegment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Chemin vectoriel éditable : points + indicateur fermé, avec une source paramétrique
 * optionnelle. ID stable (les outils s'y réfèrent).
 */
@JsonSerialize(using = VectorPath.Serializer.class)
@JsonDeserialize(using = VectorPath.Deserializer.class)
public final class VectorPath {
    public UUID id;
    /** Groupe de tracés liés. */
    public UUID groupID;
    /** Calque d'appartenance. */
    public UUID layerID;

    private List<Vec2> points;
    /** Source paramétrique optionnelle : quand elle est présente, les points en sont
     *  dérivés par aplatissement. */
    private PathCurve curve;
    private boolean closed;

    public VectorPath(UUID id, List<Vec2> points, boolean closed, UUID groupID) {
        this.id = id;
        // List.copyOf rejects null elements and yields an immutable list, which is why copies can
        // share points.
        this.points = List.copyOf(points);
        this.closed = closed;
        this.groupID = groupID;
    }

    public VectorPath(List<Vec2> points, boolean closed) {
        this(UUID.randomUUID(), points, closed, null);
    }

    public VectorPath(List<Vec2> points, boolean closed, UUID groupID) {
        this(UUID.randomUUID(), points, closed, groupID);
    }

    /** Construit depuis une source paramétrique — les points sont dérivés de la courbe aplatie. */
    public VectorPath(UUID id, PathCurve curve, boolean closed, UUID groupID) {
        var c = curve.copy();
        // Chemin fermé dont la courbe ne revient pas au départ : on ajoute un vrai
        // segment de fermeture.
        if (closed && c.end().distance(c.start) > 1e-9) c.segments.add(PathSegment.line(c.start));
        this.id = id;
        this.closed = closed;
        this.groupID = groupID;
        this.curve = c;
        this.points = List.copyOf(c.flattened(closed));
    }

    public VectorPath(PathCurve curve, boolean closed) {
        this(UUID.randomUUID(), curve, closed, null);
    }

    public VectorPath(PathCurve curve, boolean closed, UUID groupID) {
        this(UUID.randomUUID(), curve, closed, groupID);
    }

    private VectorPath(VectorPath o) {
        this.id = o.id;
        this.groupID = o.groupID;
        this.layerID = o.layerID;
        // The points list is immutable, so sharing it is sound; the curve is mutable and is
        // deep-copied.
        this.points = o.points;
        this.curve = o.curve == null ? null : o.curve.copy();
        this.closed = o.closed;
    }

    /** Copie (les points sont immuables, partagés ; la courbe est copiée). */
    public VectorPath copy() {
        return new VectorPath(this);
    }

    public List<Vec2> points() {
        return points;
    }

    /** Remplacer les points invalide la source paramétrique. */
    public void setPoints(List<Vec2> value) {
        this.points = List.copyOf(value);
        this.curve = null;
    }

    /** Source paramétrique, ou <code>null</code> si le tracé n'a qu'une polyligne. */
    public PathCurve curve() {
        return curve;
    }

    /** Installe une source paramétrique (copiée) et en dérive les points. */
    public void setCurve(PathCurve value) {
        this.curve = value == null ? null : value.copy();
        if (curve != null) points = List.copyOf(curve.flattened(closed));
    }

    public boolean closed() {
        return closed;
    }

    public void setClosed(boolean value) {
        // Changing the closed flag invalidates the curve, because its flattening and knots depend
        // on whether the path is closed.
        if (value != closed) curve = null;
        this.closed = value;
    }

    public Rect2 bounds() {
        return curve != null ? curve.bounds() : Geometry.bounds(points);
    }

    /** Ancres exactes (== <code>points()</code> sans source paramétrique). */
    public List<Vec2> knots() {
        return curve != null ? curve.knots(closed) : points;
    }

    /** Géométrie paramétrique : la vraie source si elle existe, sinon une courbe
     *  construite depuis la polyligne. */
    public PathCurve outline() {
        return curve != null ? curve.copy() : new PathCurve(points, closed);
    }

    /** Applique une transformation affine (points + source paramétrique). */
    public VectorPath transformed(Transform2D t) {
        var c = copy();
        if (curve != null) {
            c.curve = curve.transformed(t);
            // Isométrie : on transforme directement les points existants au lieu de
            // ré-aplatir la courbe.
            c.points = t.isIsometry() ? mapPoints(points, t) : List.copyOf(c.curve.flattened(closed));
        } else {
            c.points = mapPoints(points, t);
        }
        return c;
    }

    private static List<Vec2> mapPoints(List<Vec2> pts, Transform2D t) {
        List<Vec2> out = new ArrayList<>(pts.size());
        for (var p : pts) out.add(t.apply(p));
        return Collections.unmodifiableList(out);
    }

    /** Même géométrie, sens inversé. */
    public VectorPath reversed() {
        var c = copy();
        if (curve != null) {
            c.curve = curve.reversed();
            c.points = List.copyOf(c.curve.flattened(closed));
        } else {
            c.points = List.copyOf(Geometry.reversed(points));
        }
        return c;
    }

    /**
     * Nettoie géométrie ET source paramétrique : retire les points consécutifs à moins de
     * <code>tolerance</code> et détecte la fermeture implicite — un tracé ouvert qui
     * revient à son point de départ devient fermé.
     */
    public VectorPath cleaned(double tolerance) {
        if (curve != null) {
            var k = curve.cleaned(tolerance);
            boolean isClosed = closed;
            // Tracé ouvert dont la courbe revient au départ : il est fermé et le dernier
            // segment est recalé exactement sur le point de départ.
            if (!isClosed && k.segments.size() >= 2
                    && k.end().distance(k.start) <= Math.max(tolerance, 1e-4)) {
                isClosed = true;
                var end = k.end();
                var start = k.start;
                int last = k.segments.size() - 1;
                // Only control points equal to the old end are moved onto start, which snaps the
                // closing point exactly without altering the interior.
                k.segments.set(last, k.segments.get(last).mapped(p -> p.equals(end) ? start : p));
            }
            // Nombre minimal de segments pour conserver la source.
            int minSegments = isClosed ? (k.hasCurves() ? 1 : 3) : 1;
            if (k.segments.size() >= minSegments) {
                var c = copy();
                c.setClosed(isClosed);
                c.curve = k;
                c.points = List.copyOf(k.flattened(isClosed));
                return c;
            }
            // Trop dégénéré pour une source : on repasse par la polyligne.
        }
        List<Vec2> out = new ArrayList<>(points.size());
        for (var p : points) {
            if (out.isEmpty() || out.get(out.size() - 1).distance(p) > tolerance) out.add(p);
        }
        boolean isClosed = closed;
        // Closure is only detected with more than two points. The last point is dropped as a
        // duplicate of the first, and the path closes only if at least three points remain.
        if (out.size() > 2 && out.get(0).distance(out.get(out.size() - 1)) <= Math.max(tolerance, 1e-4)) {
            out.remove(out.size() - 1);
            isClosed = true;
        }
        var c = copy();
        c.setPoints(out);
        // setPoints clears the curve before setClosed runs, so this path never keeps a curve.
        c.setClosed(isClosed && out.size() >= 3);
        return c;
    }

    public VectorPath cleaned() { return cleaned(1e-6); }

    /** Nouveau contour : porté par une source paramétrique s'il contient des courbes,
     *  sinon par ses knots en polyligne. */
    public VectorPath withOutline(PathCurve c, boolean closed) {
        var p = copy();
        if (c.hasCurves()) {
            // The closed flag is set before the curve because setCurve flattens using closed, and
            // setting the flag afterwards would clear the curve again.
            p.setClosed(closed);
            p.setCurve(c);
        } else {
            p.setPoints(c.knots(closed));
            p.setClosed(closed);
        }
        return p;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VectorPath v)) return false;
        return closed == v.closed && Objects.equals(id, v.id) && Objects.equals(groupID, v.groupID)
                && Objects.equals(layerID, v.layerID) && points.equals(v.points) && Objects.equals(curve, v.curve);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, groupID, layerID, points, curve, closed);
    }

    @Override
    public String toString() {
        return "VectorPath(id: " + id + ", closed: " + closed + ", points: " + points.size()
                + (curve != null ? ", curve" : "") + ")";
    }

    private static final TypeReference<List<Vec2>> POINTS = new TypeReference<>() {};

    /** Champs optionnels (curve, groupID, layerID) omis s'ils sont nuls ; points écrits
     *  en objets {x, y}. */
    public static final class Serializer extends JsonSerializer<VectorPath> {
        @Override
        public void serialize(VectorPath v, JsonGenerator g, SerializerProvider sp) throws IOException {
            g.writeStartObject();
            g.writeBooleanField("closed", v.closed);
            if (v.curve != null) {
                g.writeFieldName("curve");
                sp.defaultSerializeValue(v.curve, g);
            }
            if (v.groupID != null) {
                g.writeFieldName("groupID");
                sp.defaultSerializeValue(v.groupID, g);
            }
            g.writeFieldName("id");
            sp.defaultSerializeValue(v.id, g);
            if (v.layerID != null) {
                g.writeFieldName("layerID");
                sp.defaultSerializeValue(v.layerID, g);
            }
            g.writeFieldName("points");
            g.writeStartArray();
            // Points are always written out, even when a curve is present, so the stored
            // flattening is what gets read back.
            for (var p : v.points) {
                g.writeStartObject();
                g.writeFieldName("x");
                BurinJson.writeNumber(g, p.x());
                g.writeFieldName("y");
                BurinJson.writeNumber(g, p.y());
                g.writeEndObject();
            }
            g.writeEndArray();
            g.writeEndObject();
        }
    }

    /** Reconstitue le tracé avec sa source paramétrique éventuelle ; sans points, ceux-ci
     *  sont dérivés de la courbe. */
    public static final class Deserializer extends JsonDeserializer<VectorPath> {
        @Override
        public VectorPath deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            final ObjectCodec codec = p.getCodec();
            final JsonNode n = codec.readTree(p);
            final JsonNode idNode = n.get("id");
            final JsonNode closedNode = n.get("closed");
            if (idNode == null || closedNode == null) throw JsonMappingException.from(p, "VectorPath needs id and closed");
            final UUID id = UUID.fromString(idNode.asText());
            final boolean closed = closedNode.asBoolean();
            final JsonNode g = n.get("groupID");
            final UUID groupID = (g == null || g.isNull()) ? null : UUID.fromString(g.asText());
            final JsonNode cn = n.get("curve");
            final PathCurve curve = (cn == null || cn.isNull()) ? null
                    : codec.treeToValue(cn, PathCurve.class);
            final JsonNode pn = n.get("points");
            // Without points, the curve is flattened here but the closing segment that the curve
            // constructor adds is not, so an open-ended curve stays as stored.
            final List<Vec2> pts = (pn == null || pn.isNull())
                    ? (curve != null ? curve.flattened(closed) : List.<Vec2>of())
                    : codec.readValue(codec.treeAsTokens(pn), POINTS);
            VectorPath v = new VectorPath(id, pts, closed, groupID);
            // The curve is assigned directly rather than through setCurve, so stored points are
            // kept instead of being recomputed.
            v.curve = curve;
            final JsonNode ln = n.get("layerID");
            v.layerID = (ln == null || ln.isNull()) ? null : UUID.fromString(ln.asText());
            return v;
        }
    }
}
