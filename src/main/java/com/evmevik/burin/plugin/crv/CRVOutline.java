/*
 * Parses a binary list of line, arc and cubic Bezier segments into one chained polyline, then
 * normalizes and scales it. decode walks the segment records and passes arcs to arc and curves to
 * bezier. Both helpers return only the points after their start point, so the joins between
 * segments are not repeated. Any malformed or truncated input makes decode return null rather than
 * throw.
 */
package com.evmevik.burin.plugin.crv;

import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.Vec2;

import java.util.ArrayList;
import java.util.List;

/** Decodes a CRV boundary container into a scaled outline. */
final class CRVOutline {
    private CRVOutline() {}

    static List<Vec2> decode(byte[] data, double scale) {
        // The header needs the int 1 at offset 0 and is at least 24 bytes long; the segment count
        // sits at offset 12, and records start at 20.
        if (data.length < 24 || i32(data, 0)!=1) return null;
        Integer count=i32(data,12);
        if (count==null||count<=0||count>=100_000) return null;
        int p=20; List<Vec2> pts=new ArrayList<>();
        for(int s=0;s<count;s++){
            Integer type=i32(data,p); if(type==null)return null; p+=4;
            // Each record is an int type followed by n doubles: a line has start and end, an arc
            // adds a bulge, and a Bezier adds two control points. So an arc record takes 4 + 40 =
            // 44 bytes.
            int n=switch(type){case 1->4; case 2->5; case 3->8; default->-1;}; if(n<0)return null;
            double[] v=new double[n]; for(int i=0;i<n;i++){Double d=f64(data,p+8*i); if(d==null)return null; v[i]=d;}
            // Only the first segment adds its start point; each later start is taken to equal the
            // previous end.
            p+=8*n; Vec2 ps=new Vec2(v[0],v[1]),pe=new Vec2(v[2],v[3]); if(pts.isEmpty()) pts.add(ps);
            switch(type){case 1->pts.add(pe); case 2->pts.addAll(arc(ps,pe,v[4])); default->pts.addAll(bezier(ps,new Vec2(v[4],v[5]),new Vec2(v[6],v[7]),pe));}
        }
        if(p>data.length||pts.size()<2)return null;
        // If no point has x above 1e-9, the profile lies on the negative side and is mirrored to
        // positive x.
        boolean all=true; for(Vec2 q:pts)if(q.x()>1e-9){all=false;break;}
        if(all){List<Vec2> m=new ArrayList<>(pts.size());for(Vec2 q:pts)m.add(new Vec2(-q.x(),q.y()));pts=m;}
        double z0=Double.POSITIVE_INFINITY; for(Vec2 q:pts)z0=Math.min(z0,q.y());
        // The lowest y becomes 0 and any remaining negative x is clamped to 0 before scaling.
        List<Vec2> out=new ArrayList<>(pts.size()); for(Vec2 q:pts)out.add(new Vec2(Math.max(0,q.x())*scale,(q.y()-z0)*scale));
        return out;
    }
    private static Integer i32(byte[] b,int p){return p<0||p+4>b.length?null:CRVBytes.i32(b,p);}
    private static Double f64(byte[] b,int p){if(p<0||p+8>b.length)return null; double d=CRVBytes.f64(b,p); return Double.isFinite(d)?d:null;}

    static List<Vec2> arc(Vec2 a, Vec2 b, double bulge) {
        Vec2 ab = b.minus(a);
        double chord = ab.length();
        if (Math.abs(bulge) <= 1e-9 || chord <= 1e-12) return new ArrayList<>(List.of(b));
        // bulge 1 gives a sweep of pi, a half circle: radius is chord/2 and side is 0, so the
        // center is the chord midpoint.
        double sweep = 4.0 * DetMath.atan(bulge);
        double radius = chord / (2.0 * DetMath.sin(Math.abs(sweep) / 2.0));
        double side = radius * DetMath.cos(Math.abs(sweep) / 2.0);
        Vec2 normal = new Vec2(-ab.y(), ab.x()).div(chord).times(bulge > 0 ? 1.0 : -1.0);
        Vec2 center = a.plus(b).div(2.0).plus(normal.times(side));
        double start = DetMath.atan2(a.y() - center.y(), a.x() - center.x());
        // About five degrees per step.
        int steps = Math.max(4, (int) Math.ceil(Math.abs(sweep) / 0.08726646259971647));
        List<Vec2> out = new ArrayList<>(steps);
        for (int i = 1; i <= steps; i++) {
            double t = start + sweep * i / steps;
            // The last point is the exact chord endpoint so sine/cosine
            // rounding does not shift it.
            out.add(i == steps ? b : center.plus(
                new Vec2(DetMath.cos(t), DetMath.sin(t)).times(radius)));
        }
        return out;
    }

    static List<Vec2> bezier(Vec2 a, Vec2 c1, Vec2 c2, Vec2 b) {
        // A fixed 24 samples are used whatever the curve's size; the last sample is b itself.
        int steps = 24;
        List<Vec2> out = new ArrayList<>(steps);
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            double mt = 1.0 - t;
            if (i == steps) { out.add(b); continue; }
            out.add(a.times(mt * mt * mt)
                .plus(c1.times(3 * mt * mt * t))
                .plus(c2.times(3 * mt * t * t))
                .plus(b.times(t * t * t)));
        }
        return out;
    }
}
