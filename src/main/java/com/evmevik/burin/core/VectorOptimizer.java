/*
 * Runs a set of vector paths through a fixed pipeline: clean each path, join open ends that lie
 * within joinGap, drop shapes smaller than minShapeSize, reshape closed groups through distance
 * fields when a bit diameter is set, then fit curves. Every stage works on copies and updates a
 * shared replacements map, which sends each input id to the ids that now stand for it. apply uses
 * that map to splice the output into the project and to rewrite each toolpath's list of path ids.
 */
package com.evmevik.burin.core;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.evmevik.burin.core.curves.CurveFitter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Optimisation des chemins vectoriels : fusion des extrémités proches, suppression des
 * petites formes, réalésage pour la fraise, simplification des courbes. Les outils qui
 * référencent les chemins sont reconnectés après optimisation.
 */
public final class VectorOptimizer {

    private VectorOptimizer() {
    }

    /**
     * Tuning values for optimize. A value of zero or below turns its stage off, because each stage
     * is guarded by a strict "> 0" test.
     */
    public static final class Options {
        @JsonProperty("simplifyTolerance") public double simplifyTolerance = 0.05;
        @JsonProperty("joinGap") public double joinGap = 0.1;
        @JsonProperty("minShapeSize") public double minShapeSize = 0.5;
        /** Diamètre de l'outil de gravure. 0 = pas de réalésage. */
        @JsonProperty("bitDiameter") public double bitDiameter = 0.0;

        public Options() {
        }

        public Options(double simplifyTolerance, double joinGap, double minShapeSize, double bitDiameter) {
            this.simplifyTolerance = simplifyTolerance;
            this.joinGap = joinGap;
            this.minShapeSize = minShapeSize;
            this.bitDiameter = bitDiameter;
        }

        public Options copy() {
            return new Options(simplifyTolerance, joinGap, minShapeSize, bitDiameter);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Options p)) return false;
            return simplifyTolerance == p.simplifyTolerance && joinGap == p.joinGap && minShapeSize == p.minShapeSize
                    && bitDiameter == p.bitDiameter;
        }

        @Override
        public int hashCode() {
            // Adding 0.0 turns -0.0 into +0.0. Without it, values that equals treats as equal
            // (-0.0 == 0.0) would hash differently, since Double hashing tells the two zeros
            // apart.
            return Objects.hash(simplifyTolerance + 0.0, joinGap + 0.0, minShapeSize + 0.0, bitDiameter + 0.0);
        }
    }

    /**
     * Counters filled in by optimize and its stages. groupsReshaped goes up once for every closed
     * group that is processed, whether or not its outline changed.
     */
    public static final class Report {
        public int pathsBefore = 0;
        public int pathsAfter = 0;
        public int pointsBefore = 0;
        public int pointsAfter = 0;
        public int gapsJoined = 0;
        public int pathsClosed = 0;
        public int shapesRemoved = 0;
        public int groupsReshaped = 0;

        /**
         * Counts of zero are left out and singular or plural is chosen from the count. For
         * example, 3→2 paths, 40→25 knots and one join gives "3 → 2 vectors, 40 → 25 nodes, 1 gap
         * joined."
         */
        public String summary() {
            List<String> parts = new ArrayList<>();
            parts.add(pathsBefore + " → " + pathsAfter + " vectors, " + pointsBefore + " → " + pointsAfter + " nodes");
            if (gapsJoined > 0) parts.add(gapsJoined + " gap" + (gapsJoined == 1 ? "" : "s") + " joined");
            if (pathsClosed > 0) parts.add(pathsClosed + " path" + (pathsClosed == 1 ? "" : "s") + " closed");
            if (shapesRemoved > 0) parts.add(shapesRemoved + " small shape" + (shapesRemoved == 1 ? "" : "s") + " removed");
            if (groupsReshaped > 0) parts.add("narrow detail removed");
            return String.join(", ", parts) + ".";
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Report r)) return false;
            return pathsBefore == r.pathsBefore && pathsAfter == r.pathsAfter && pointsBefore == r.pointsBefore
                    && pointsAfter == r.pointsAfter && gapsJoined == r.gapsJoined && pathsClosed == r.pathsClosed
                    && shapesRemoved == r.shapesRemoved && groupsReshaped == r.groupsReshaped;
        }

        @Override
        public int hashCode() {
            return Objects.hash(pathsBefore, pathsAfter, pointsBefore, pointsAfter, gapsJoined, pathsClosed,
                    shapesRemoved, groupsReshaped);
        }
    }

    /** <code>replacements</code> = ancien ID → IDs remplaçants (fusion, suppression,
     *  réalésage). */
    public static final class Result {
        public List<VectorPath> paths;
        public Report report;
        public Map<UUID, List<UUID>> replacements;

        /**
         * Only the outer list and map are copied into new containers. The per-id lists inside the
         * map are shared with the caller's map.
         */
        public Result(List<VectorPath> paths, Report report, Map<UUID, List<UUID>> replacements) {
            this.paths = new ArrayList<>(paths);
            this.report = report;
            this.replacements = new LinkedHashMap<>(replacements);
        }
    }

    /** Optimise un ensemble de tracés (pur : ne modifie pas l'entrée). */
    public static Result optimize(List<VectorPath> input, Options options) {
        Report report = new Report();
        report.pathsBefore = input.size();
        // The node counts use knots(), so a path with a curve source is counted by its anchors
        // rather than by its flattened points.
        for (var p : input) report.pointsBefore += p.knots().size();
        Map<UUID, List<UUID>> replacements = new LinkedHashMap<>();
        // Each id starts out mapped to itself. The stages swap whole lists with replaceAll instead
        // of editing them in place.
        for (var p : input) replacements.put(p.id, new ArrayList<>(List.of(p.id)));

        List<VectorPath> paths = new ArrayList<>(input.size());
        // cleaned() drops coincident points and can close an open path that returns to its start.
        // Such a path then reaches the join stage as closed and is not joined.
        for (var p : input) paths.add(p.cleaned());

        // 1. Fusion des tracés ouverts dont les extrémités se rejoignent.
        if (options.joinGap > 0) paths = joinOpenPaths(paths, options.joinGap, report, replacements);

        // 2. Suppression des formes/traits microscopiques.
        if (options.minShapeSize > 0) {
            List<VectorPath> kept = new ArrayList<>(paths.size());
            for (var p : paths) {
                var b = p.bounds();
                // Closed shapes are measured by the larger side of their bounds, open strokes by
                // Geometry.length of their points. With minShapeSize 0.5, a stroke of length 0.3
                // is dropped.
                boolean keep = p.closed()
                        ? Math.max(b.width(), b.height()) >= options.minShapeSize
                        : Geometry.length(p.points(), false) >= options.minShapeSize;
                if (!keep) {
                    report.shapesRemoved++;
                    UUID id = p.id;
                    // The dropped id is removed from every list. An input whose list becomes empty
                    // then maps to nothing, so apply drops it from toolpaths.
                    replacements.replaceAll((k, v) -> {
                        if (!v.contains(id)) return v;
                        List<UUID> nv = new ArrayList<>(v);
                        nv.removeIf(id::equals);
                        return nv;
                    });
                    continue;
                }
                kept.add(p);
            }
            paths = kept;
        }

        // 3. Réalésage pour la fraise (rayon = diamètre ÷ 2) : retrait des détails trop
        //    fins par opération morphologique de champ de distance.
        if (options.bitDiameter > 0) paths = reshapeForBit(paths, options.bitDiameter / 2, report, replacements);

        // 4. Simplification : ajustement de courbes tracé par tracé.
        if (options.simplifyTolerance > 0) {
            List<VectorPath> fitted = new ArrayList<>(paths.size());
            // Each remaining path is fitted on its own with the simplify tolerance, after all the
            // stages that change topology have run.
            for (var p : paths) fitted.add(CurveFitter.fitted(p, options.simplifyTolerance));
            paths = fitted;
        }

        report.pathsAfter = paths.size();
        // The closing knot count is taken after fitting, so it reflects the simplified paths.
        for (var p : paths) report.pointsAfter += p.knots().size();
        return new Result(paths, report, replacements);
    }

    /** Fusionne les extrémités proches de tous les segments ouverts. */
    static List<VectorPath> joinOpenPaths(List<VectorPath> paths, double gap, Report report,
                                          Map<UUID, List<UUID>> replacements) {
        // Only open paths with at least two points can be joined. Closed and single-point paths
        // pass through unchanged and are merged back in by the final sort.
        List<VectorPath> closed = new ArrayList<>();
        List<VectorPath> open = new ArrayList<>();
        List<VectorPath> degenerate = new ArrayList<>();
        for (var p : paths) {
            if (p.closed())
                closed.add(p);
            else if (p.points().size() >= 2)
                open.add(p);
            else
                degenerate.add(p); // tracé d'un seul point : intouché
        }

        // Distances are compared squared, so no square root is needed. A gap of 0.1 gives a
        // threshold of 0.01.
        double g2 = gap * gap;
        boolean merged = true;
        // After each merge the scan restarts from the beginning, because removing b shifts the
        // indexes. The loop ends after a full pass that finds no pair within the gap.
        outer:
        while (merged) {
            merged = false;
            for (int a = 0; a < open.size(); a++) {
                for (int b = 0; b < open.size(); b++) {
                    if (b == a) continue;
                    var pa = open.get(a).points();
                    var pb = open.get(b).points();
                    Vec2 paFirst = pa.get(0), paLast = pa.get(pa.size() - 1);
                    Vec2 pbFirst = pb.get(0), pbLast = pb.get(pb.size() - 1);
                    // Quatre façons de concaténer b dans a.
                    double[] dists = {
                            paLast.minus(pbFirst).lengthSquared(),  // a, b
                            paLast.minus(pbLast).lengthSquared(),   // a, rev(b)
                            paFirst.minus(pbLast).lengthSquared(),  // b, a
                            paFirst.minus(pbFirst).lengthSquared(), // rev(b), a
                    };
                    // The closest of the four end pairings wins. On a tie the lower index is kept,
                    // in the order a+b, a+rev(b), b+a, rev(b)+a.
                    int best = 0;
                    for (int c = 1; c < 4; c++) if (dists[c] < dists[best]) best = c;
                    if (dists[best] <= g2) {
                        // Both meeting endpoints stay in the joined list. cleaned(1e-6) merges
                        // them only when they coincide.
                        List<Vec2> joined = new ArrayList<>(pa.size() + pb.size());
                        switch (best) {
                            case 0 -> {
                                joined.addAll(pa);
                                joined.addAll(pb);
                            }
                            case 1 -> {
                                joined.addAll(pa);
                                joined.addAll(Geometry.reversed(pb));
                            }
                            case 2 -> {
                                joined.addAll(pb);
                                joined.addAll(pa);
                            }
                            default -> {
                                joined.addAll(Geometry.reversed(pb));
                                joined.addAll(pa);
                            }
                        }
                        UUID absorbed = open.get(b).id;
                        UUID keeper = open.get(a).id;
                        // The merged path keeps a's id, group and layer. cleaned() may already
                        // close it here if its two ends meet.
                        var ja = open.get(a).copy();
                        ja.setPoints(joined);
                        open.set(a, ja.cleaned(1e-6));
                        open.remove(b);
                        // Every list that named the absorbed id now names the keeper instead, and
                        // only once.
                        replacements.replaceAll((k, v) -> {
                            if (!v.contains(absorbed)) return v;
                            List<UUID> nv = new ArrayList<>(v);
                            nv.removeIf(absorbed::equals);
                            if (!nv.contains(keeper)) nv.add(keeper);
                            return nv;
                        });
                        report.gapsJoined++;
                        merged = true;
                        continue outer;
                    }
                }
            }
        }

        // Chemin ouvert dont les deux bouts se rejoignent → fermé.
        for (int i = 0; i < open.size(); i++) {
            if (open.get(i).closed()) continue;
            var p = open.get(i).points();
            Vec2 first = p.get(0), last = p.get(p.size() - 1);
            // At least three points are needed. An exact duplicate end point is dropped, while a
            // near one stays and forms the closing edge. For example, (0,0),(1,0),(1,1),(0.05,0)
            // with a gap of 0.1 closes and keeps all four points.
            if (p.size() >= 3 && first.minus(last).lengthSquared() <= g2) {
                var c = open.get(i).copy();
                c.setPoints(p.subList(0, p.size() - (first.equals(last) ? 1 : 0)));
                c.setClosed(true);
                open.set(i, c);
                report.pathsClosed++;
            }
        }

        List<VectorPath> stillOpen = new ArrayList<>();
        for (var p : open) {
            if (p.closed())
                closed.add(p);
            else
                stillOpen.add(p);
        }
        // Préserve l'ordre d'origine des tracés.
        Map<UUID, Integer> order = new HashMap<>();
        // The sort restores input order, with a merged path taking its keeper's position.
        // List.sort is stable.
        for (int i = 0; i < paths.size(); i++) order.put(paths.get(i).id, i);
        List<VectorPath> out = new ArrayList<>(closed);
        out.addAll(stillOpen);
        out.addAll(degenerate);
        out.sort((x, y) -> Integer.compare(order.getOrDefault(x.id, 0), order.getOrDefault(y.id, 0)));
        return out;
    }

    /** Supprime les poches plus étroites que la fraise, groupe par groupe. Les tracés
     *  ouverts restent intacts. */
    static List<VectorPath> reshapeForBit(List<VectorPath> paths, double radius, Report report,
                                          Map<UUID, List<UUID>> replacements) {
        double r = radius;
        // The grid cell is r/5, clamped to the range [0.02, 0.25]. A 3 mm bit (r = 1.5) gives
        // 0.25, and a 0.5 mm bit (r = 0.25) gives 0.05.
        double cell = Math.max(0.02, Math.min(0.25, r / 5));
        // Closed paths are grouped by groupID. HashMap accepts a null key, so all ungrouped closed
        // paths form a single group.
        Map<UUID, List<VectorPath>> groups = new HashMap<>();
        List<UUID> groupOrder = new ArrayList<>();
        for (var p : paths) {
            if (!p.closed()) continue;
            if (!groups.containsKey(p.groupID)) groupOrder.add(p.groupID);
            groups.computeIfAbsent(p.groupID, k -> new ArrayList<>()).add(p);
        }

        List<VectorPath> out = new ArrayList<>();
        // Open paths go first in the output, followed by the reshaped groups in the order their
        // groups first appeared, so the original interleaving is not kept.
        for (var p : paths) if (!p.closed()) out.add(p);

        for (UUID g : groupOrder) {
            var members = groups.get(g);
            List<List<Vec2>> loops = new ArrayList<>(members.size());
            for (var m : members) loops.add(m.points());
            // The group's loops are contoured at +r, and those contours are contoured again at -r.
            // A shape that vanishes in the first pass produces no output at all.
            var inner = new DistanceField(loops, 1.0, cell).contours(r, 0.004);
            List<VectorPath> reshaped = new ArrayList<>();
            if (!inner.isEmpty()) {
                var opened = new DistanceField(inner, r + 1.0, cell).contours(-r, 0.004);
                // members is never empty at this point. The new paths take fresh random ids, the
                // group id g and the first member's layer.
                UUID layer = members.isEmpty() ? null : members.get(0).layerID;
                for (var o : opened) {
                    var v = new VectorPath(o, true, g);
                    v.layerID = layer;
                    reshaped.add(v);
                }
            }
            out.addAll(reshaped);
            report.groupsReshaped++;
            Set<UUID> ids = new HashSet<>();
            for (var m : members) ids.add(m.id);
            List<UUID> newIDs = new ArrayList<>();
            for (var p : reshaped) newIDs.add(p.id);
            // Any list that holds a member id loses all the member ids and gains every new id. An
            // empty result therefore maps the group's inputs to nothing.
            replacements.replaceAll((k, v) -> {
                boolean hit = false;
                for (UUID u : v) if (ids.contains(u)) {
                    hit = true;
                    break;
                }
                if (!hit) return v;
                List<UUID> nv = new ArrayList<>();
                for (UUID u : v) if (!ids.contains(u)) nv.add(u);
                nv.addAll(newIDs);
                return nv;
            });
        }
        return out;
    }

    /**
     * Optimise en place sur le projet. Si <code>ids</code> est vide, tous les tracés
     * vectoriels sont concernés. Les outils référencés sont reconnectés sur les tracés
     * remplaçants.
     */
    public static Result apply(Project to, Collection<UUID> ids, Options options) {
        // The project is changed in place: both its paths and the pathIDs of its toolpaths are
        // rewritten.
        var project = to;
        Set<UUID> targets = new HashSet<>();
        if (ids.isEmpty()) {
            for (var p : project.paths) targets.add(p.id);
        } else {
            targets.addAll(ids);
        }
        List<VectorPath> input = new ArrayList<>();
        // Ids that are not in the project match nothing and are ignored.
        for (var p : project.paths) if (targets.contains(p.id)) input.add(p);

        var r = optimize(input, options);

        // Les tracés optimisés prennent la position de la première cible dans la liste.
        int at = project.paths.size();
        for (int i = 0; i < project.paths.size(); i++) {
            if (targets.contains(project.paths.get(i).id)) {
                at = i;
                break;
            }
        }
        List<VectorPath> remaining = new ArrayList<>(project.paths);
        remaining.removeIf(p -> targets.contains(p.id));
        List<VectorPath> inserted = new ArrayList<>(r.paths.size());
        // The inserted paths are copies, so the project and the returned Result do not share path
        // objects.
        for (var p : r.paths) inserted.add(p.copy());
        remaining.addAll(Math.min(at, remaining.size()), inserted);
        project.paths = remaining;

        for (var spec : project.toolpaths) {
            Set<UUID> seen = new HashSet<>();
            List<UUID> next = new ArrayList<>();
            // Ids missing from the map belong to untouched paths and are kept as they are. seen
            // removes duplicates: if Q was absorbed into P, the list [P,Q] becomes [P].
            for (UUID id : spec.pathIDs) {
                var rep = r.replacements.get(id);
                for (UUID u : rep != null ? rep : List.of(id)) {
                    if (seen.add(u)) next.add(u);
                }
            }
            spec.pathIDs = next;
        }
        return r;
    }
}
