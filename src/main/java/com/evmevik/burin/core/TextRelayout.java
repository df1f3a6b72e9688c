package com.evmevik.burin.core;

import com.evmevik.burin.core.curves.PathCurve;
import com.evmevik.burin.core.curves.PathSegment;
import com.evmevik.burin.core.relief.PlacedModel;
import com.evmevik.burin.core.relief.SurfaceDetail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps a text group's compiled outlines in place when the text is recompiled.
 *
 * The previous layout is matched against the group's current outlines path by path
 * (by index); the resulting affine transform is applied to the new layout, which then
 * replaces the group's outlines in the project.
 */
public final class TextRelayout {

    private TextRelayout() {}

    /** Whole-group fallback when no per-path correspondence can be found. */
    public enum Fallback { bounds, none }

    /** One tested group correspondence between old and new compiled outlines. */
    public record Fit(Transform2D transform, double residual, boolean complete) {}

    /** The transform replaceGroupOutlines will apply, and whether it is an exact,
     *  complete fit (`matched`) rather than a best guess or a fallback. */
    public record Placement(Transform2D transform, boolean matched) {}

    /** a path's control points: the start point, then for each segment its cubic
     *  handles and end point, or just its end point. */
    public static List<Vec2> controlPoints(VectorPath vectorPath) {
        PathCurve c = vectorPath.curve();
        // without a typed curve, fall back to the path's plain points.
        if (c == null) return vectorPath.points();
        // The capacity is an upper bound. Non-cubic segments add one point instead of three.
        List<Vec2> out = new ArrayList<>(1 + c.segments.size() * 3);
        out.add(c.start);
        for (PathSegment s : c.segments) {
            if (s instanceof PathSegment.Cubic q) { out.add(q.c1()); out.add(q.c2()); out.add(q.to()); }
            else out.add(s.end());
        }
        return out;
    }

    private static Rect2 bounds(List<VectorPath> paths){
        Rect2 b = Rect2.empty;
        for (VectorPath p : paths) b = b.union(p.bounds());
        return b; }

    /** the tolerance a fit's residual is tested against, from the LAYOUT's size. */
    public static double tolerance(List<VectorPath> paths){
        Rect2 b = bounds(paths);
        double diagonal = b.isEmpty() ? 0 : Math.sqrt(b.width()*b.width() + b.height()*b.height());
        // The tolerance is proportional to the layout diagonal, with a floor of 1e-3. A 3000 by
        // 4000 layout (diagonal 5000) gives 0.05. A 30 by 40 layout gives 0.0005, so the floor of
        // 0.001 applies.
        return Math.max(1e-3, diagonal * 1e-5);
    }

    /** exact retransform fit: per-path correspondence by index, residual tested at the
     *  control points. Returns null when there is no fit, the fit is not complete, or
     *  its residual exceeds the tolerance. */
    public static Transform2D fit(List<VectorPath> old, List<VectorPath> later){
        Fit f = bestFit(old, later);
        if (f == null || !f.complete() || f.residual() > tolerance(later)) return null;
        return f.transform(); }

    /** the placement for a new layout: the best fit if one exists, else identity
     *  (Fallback.none) or a bounds-based transform (Fallback.bounds). */
    public static Placement placement(List<VectorPath> old, List<VectorPath> later, Fallback fallback){
        Fit f = bestFit(old, later);
        // matched is true only for a complete fit within tolerance. An incomplete or loose best
        // fit is still used as the transform.
        if (f != null) return new Placement(f.transform(), f.complete() && f.residual() <= tolerance(later));
        if (fallback == Fallback.none) return new Placement(Transform2D.identity, false);
        Transform2D t = boundsTransform(bounds(old), bounds(later));
        return new Placement(t != null ? t : Transform2D.identity, false); }

    /** best-fit affine between two layouts, pairing paths by index. Paths whose point
     *  counts differ are skipped (the fit is then not complete). Both point orders of
     *  the new paths are tried; a fit within tolerance is returned at once, otherwise
     *  the lowest-residual one. Null when the path counts differ or nothing pairs. */
    public static Fit bestFit(List<VectorPath> old, List<VectorPath> later){
        if (old.isEmpty() || old.size() != later.size()) return null;
        List<List<Vec2>> src = new ArrayList<>(), dst = new ArrayList<>();
        for (int i = 0; i < old.size(); i++) {
            List<Vec2> s = controlPoints(old.get(i)), d = controlPoints(later.get(i));
            // Empty paths and paths whose control-point counts differ are left out of the fit. The
            // pairing must stay point by point.
            if (s.size() == d.size() && !s.isEmpty()) { src.add(s); dst.add(d); }
        }
        if (src.isEmpty()) return null;
        // Any skipped pair makes the fit incomplete, so it can never count as an exact match.
        boolean complete = src.size() == old.size();
        List<Vec2> a = new ArrayList<>();
        for (List<Vec2> s : src) a.addAll(s);
        double tol = tolerance(later);
        Fit best = null;
        // try the new paths' points in their own order, then with each path reversed.
        for (boolean reversed : new boolean[]{false, true}) {
            List<Vec2> b = new ArrayList<>(a.size());
            for (List<Vec2> d : dst) {
                if (reversed) { List<Vec2> r = new ArrayList<>(d); Collections.reverse(r); b.addAll(r); }
                else b.addAll(d); }
            Transform2D t = leastSquaresAffine(a, b);
            if (t == null) continue;
            double r = maxResidual(t, a, b);
            // A forward fit within tolerance is returned before the reversed order is tried.
            // Reversal only matters when the forward fit fails.
            if (r <= tol) return new Fit(t, r, complete);
            // Ties keep the earlier fit, so on equal residuals the forward order wins.
            if (best == null || r < best.residual()) best = new Fit(t, r, complete); }
        return best; }

    /** least-squares affine fit mapping `src` onto `dst` point by point. Null when the
     *  lists differ in size, have fewer than 3 points, the system is (nearly) singular,
     *  or the result is not finite. */
    public static Transform2D leastSquaresAffine(List<Vec2> src, List<Vec2> dst){
        // An affine map has 6 unknowns. Fewer than 3 point pairs cannot determine it.
        if (src.size() != dst.size() || src.size() < 3) return null;
        int n = src.size();
        double msx=0, msy=0, mdx=0, mdy=0;
        for (int i=0;i<n;i++){ msx+=src.get(i).x(); msy+=src.get(i).y();
            mdx+=dst.get(i).x(); mdy+=dst.get(i).y(); }
        msx/=n; msy/=n; mdx/=n; mdy/=n;
        double sxx=0, sxy=0, syy=0, dxx=0, dxy=0, dyx=0, dyy=0;
        for (int i=0;i<n;i++){
            double sx=src.get(i).x()-msx, sy=src.get(i).y()-msy;
            double ddx=dst.get(i).x()-mdx, ddy=dst.get(i).y()-mdy;
            sxx+=sx*sx; sxy+=sx*sy; syy+=sy*sy;
            dxx+=ddx*sx; dxy+=ddx*sy; dyx+=ddy*sx; dyy+=ddy*sy;
        }
        double det=sxx*syy-sxy*sxy;
        // The negated comparison also rejects NaN. The threshold is relative to sxx*syy, so
        // collinear or coincident source points (a singular 2x2 covariance) give null instead of a
        // huge transform.
        if (!(det > 1e-12 * Math.max(1, sxx*syy))) return null;
        // These are the entries of the inverse of the symmetric covariance matrix
        // [[sxx,sxy],[sxy,syy]]. Multiplying the cross-covariances by it solves the normal
        // equations for the linear part.
        double i00=syy/det, i01=-sxy/det, i11=sxx/det;
        // a and c map source x and y to destination x. b and d map them to destination y.
        // Transform2D takes them in the order a,b,c,d.
        double a=dxx*i00+dxy*i01, c=dxx*i01+dxy*i11;
        double b=dyx*i00+dyy*i01, d=dyx*i01+dyy*i11;
        // The translation is chosen so that the source centroid maps exactly onto the destination
        // centroid.
        double tx=mdx-(a*msx+c*msy), ty=mdy-(b*msx+d*msy);
        for (double v : new double[]{a,b,c,d,tx,ty}) {
            if (!Double.isFinite(v)) return null; }
        return new Transform2D(a,b,c,d,tx,ty); }

    /** worst per-point distance between the transformed source points and their targets. */
    static double maxResidual(Transform2D t, List<Vec2> src, List<Vec2> dst){
        double worst = 0;
        for (int i = 0; i < src.size(); i++) worst = Math.max(worst, t.apply(src.get(i)).distance(dst.get(i)));
        return worst; }

    /** uniform scale (by height ratio) and translation mapping the old bounds' origin
     *  onto the new bounds' origin. Null when either box is empty or flat. */
    public static Transform2D boundsTransform(Rect2 old, Rect2 later){
        // The negated height checks also reject NaN heights.
        if (old.isEmpty() || later.isEmpty() || !(old.height() > 1e-9) || !(later.height() > 1e-9)) return null;
        // The scale is taken from the height ratio alone, so width changes are not followed. For
        // old bounds minY 5, height 10 and new bounds minY 0, height 20: s = 2, and old (5,5) maps
        // to the new min corner.
        double s = later.height() / old.height();
        return Transform2D.translation(later.minX(), later.minY())
            .concatenating(Transform2D.scale(s, s))
            .concatenating(Transform2D.translation(-old.minX(), -old.minY())); }

    /** every outline the text group `gid` currently owns. */
    public static List<VectorPath> groupPaths(Project p, UUID gid){
        List<VectorPath> out = new ArrayList<>();
        for (VectorPath x : p.paths) if (gid.equals(x.groupID) ) out.add(x);
        return out; }

    /** whether the group's current outlines are an exact fit of the given layout. */
    public static boolean groupMatchesLayout(Project p, UUID gid, List<VectorPath> previousOutlines){
        return fit(previousOutlines, groupPaths(p, gid)) != null; }

    /** replaces the group's outlines with `later`, placed by the transform that maps
     *  `previousOutlines` onto the group's current outlines. Returns whether that
     *  placement was an exact match, or null when the group or the new layout is empty. */
    public static Boolean replaceGroupOutlines(Project p, UUID gid, List<VectorPath> previousOutlines, List<VectorPath> later, Fallback fallback){
        List<VectorPath> old = groupPaths(p, gid);
        if (old.isEmpty() || later.isEmpty()) return null;
        // The previous layout is fitted onto the group's current outlines. Any move the user made
        // since then is carried over to the new layout.
        Placement placement = placement(previousOutlines, old, fallback);
        Transform2D t = placement.transform();
        // a mirroring transform flips the winding, so the paths are reversed to keep it.
        boolean flips = t.determinant() < 0;
        List<VectorPath> fresh = new ArrayList<>(later.size());
        for (VectorPath x : later) {
            VectorPath q = x.transformed(t);
            if (flips) q = q.reversed();
            q.groupID = gid; fresh.add(q);
        }
        // When the counts are equal the old ids are copied over, so the id set is unchanged and
        // the reference remapping below is skipped.
        if (fresh.size() == old.size()) {
            // same count: keep the old ids and layers slot by slot.
            for (int i = 0; i < fresh.size(); i++) { fresh.get(i).id = old.get(i).id; fresh.get(i).layerID = old.get(i).layerID; }
        } else {
            // a real count change: put every new path on the old paths' most common layer.
            List<UUID> layers = new ArrayList<>(old.size());
            for (VectorPath x : old) layers.add(p.layerID(x));
            Map<UUID, Integer> counts = new HashMap<>(); for (UUID l : layers) counts.merge(l, 1, Integer::sum);
            UUID layer = p.firstLayerID(); int best = 0;
            // best starts at 0 and every count is at least 1, so some old layer always wins. On a
            // tie, the layer met first in the old paths' order is kept.
            for (UUID l : layers) if (counts.get(l) > best) { best = counts.get(l); layer = l; }
            for (VectorPath x : fresh) x.layerID = layer;
        }
        // splice the new paths in where the first old one sat, and retarget references.
        Set<UUID> oldSet = new HashSet<>(); for (VectorPath x : old) oldSet.add(x.id);
        List<UUID> newIDs = new ArrayList<>(); for (VectorPath x : fresh) newIDs.add(x.id);
        int first = -1;
        // first is the position of the earliest old path in project order.
        for (int i = 0; i < p.paths.size(); i++) if (oldSet.contains(p.paths.get(i).id)) { first = i; break; }
        if (first >= 0) {
            p.paths.removeIf(x -> oldSet.contains(x.id));
            // No old path sits before first, so removing old paths leaves that index in place. The
            // min keeps the insert within the list's size.
            p.paths.addAll(Math.min(first, p.paths.size()), fresh);
        }
        // References are rewritten only when the id set actually changed.
        if (!new HashSet<>(newIDs).equals(oldSet)) {
            for (ToolpathSpec s : p.toolpaths) s.pathIDs = remap(s.pathIDs, oldSet, newIDs);
            for (PlacedModel m : p.models) for (SurfaceDetail d : m.details) d.pathIDs = remap(d.pathIDs, oldSet, newIDs);
        }
        return placement.matched();
    }

    /** splice new outline ids into a reference list in place of the group's old ids,
     *  at the position of the first old id. Lists without any old id are returned
     *  unchanged (the same list). */
    private static List<UUID> remap(List<UUID> ids, Set<UUID> oldSet, List<UUID> newIDs){
        boolean hit = false; for (UUID x : ids) if (oldSet.contains(x) ) { hit = true; break; }
        // Returning the same list avoids allocating when nothing refers to the group.
        if (!hit) return ids;
        List<UUID> out = new ArrayList<>();
        boolean inserted = false;
        for (UUID x : ids) {
            // All old ids collapse into a single run of the new ids at the first old position. Any
            // later old ids are dropped, so duplicates do not repeat the new ids.
            if (oldSet.contains(x)) { if (!inserted) { out.addAll(newIDs); inserted = true; } }
            else out.add(x);
        }
        return out; }
}
