package com.evmevik.burin.desktop.preview;

import com.evmevik.burin.core.DetMath;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pure-Java physically based shading — Cook-Torrance GGX for two fixed lights
 * plus a split-sum environment term from a procedural sky — baked to vertex
 * colours in {@link #shade}.
 *
 * <p>The sky is prefiltered per roughness into a table over height ({@link Sky})
 * and combined with an analytic fit of the integrated BRDF. Fractional powers
 * and transcendental functions go through {@code DetMath}.
 */
public record PbrMaterial(float[] base, double metallic, double roughness) {

    public static final PbrMaterial STEEL = new PbrMaterial(gray(0.78), 1.0, 0.32);
    /** Darker, rougher metal than steel. */
    public static final PbrMaterial NUT = new PbrMaterial(gray(0.55), 1.0, 0.4);
    public static final PbrMaterial HEAD = new PbrMaterial(gray(0.18), 0.3, 0.5);

    /** Key light direction. */
    static final double[] KEY = normalize(-1.0, -0.7, 0.9);
    /** Soft fill light direction. */
    static final double[] FILL = normalize(1.0, 0.4, 0.5);
    /** Key light intensity. */
    static final double KEY_E = Math.PI * srgbToLinear(0.78);
    /**
     * The fill light is scaled to 900/2800 of the key, about 0.32 of its intensity.
     */
    static final double FILL_E = KEY_E * 900.0 / 2800.0;
    /** Scale applied to the environment term. */
    static final double ENV_SCALE = 1.0;
    /** Lower bound on the GGX alpha used for the direct lights. */
    static final double MIN_DIRECT_ALPHA = 0.16;

    public PbrMaterial {
        if (base.length != 3) throw new IllegalArgumentException("base must be RGB");
    }

    static float[] gray(double white) {
        float v = (float) srgbToLinear(white);
        return new float[] {v, v, v};
    }

    /** Shade one vertex: a normal, the direction to the viewer, and the baked colour written to {@code out}. */
    public void shade(double nx, double ny, double nz, double vx, double vy, double vz, double[] out) {
        double nv = nx * vx + ny * vy + nz * vz;
        // Normals facing away from the viewer are flipped so back faces shade like front faces.
        if (nv < 0) { nx = -nx; ny = -ny; nz = -nz; nv = -nv; }   // flip to the viewer's hemisphere
        // Keeps N·V above zero so the visibility denominator and the split-sum lookup stay finite
        // at grazing angles.
        nv = Math.max(nv, 1e-4);

        double a = roughness * roughness;          // alphaG: the GGX roughness term is perceptual roughness squared
        // The alpha floor keeps the direct highlight from collapsing to a tiny, overly bright spot
        // on smooth materials; the environment term still uses the unclamped roughness.
        double directA = Math.max(a, MIN_DIRECT_ALPHA);

        double[] f0 = new double[3], diffuse = new double[3];
        for (int i = 0; i < 3; i++) {
            // Dielectrics reflect about 4% at normal incidence, while metals use their base colour
            // as reflectance.
            f0[i] = 0.04 * (1.0 - metallic) + base[i] * metallic;
            diffuse[i] = base[i] * (1.0 - metallic);   // metals are pure specular
        }

        double r = 0, g = 0, b = 0;
        for (int li = 0; li < 2; li++) {
            double[] l = li == 0 ? KEY : FILL;
            double e = li == 0 ? KEY_E : FILL_E;
            double nl = nx * l[0] + ny * l[1] + nz * l[2];
            if (nl <= 0) continue;                 // light is behind the surface
            double hx = l[0] + vx, hy = l[1] + vy, hz = l[2] + vz;
            double hl = Math.sqrt(hx * hx + hy * hy + hz * hz);
            hx /= hl; hy /= hl; hz /= hl;

            double nh = Math.max(0, nx * hx + ny * hy + nz * hz);
            double vh = Math.max(0, vx * hx + vy * hy + vz * hz);

            // GGX normal distribution with Smith-Schlick visibility, k = alpha / 2.
            double a2 = directA * directA;
            double dd = nh * nh * (a2 - 1.0) + 1.0;
            double d = a2 / (Math.PI * dd * dd);
            double k = directA / 2.0;
            double vis = 1.0 / ((nl * (1.0 - k) + k) * (nv * (1.0 - k) + k) * 4.0);

            double fw = DetMath.pow(1.0 - vh, 5.0);
            double[] c = new double[3];
            for (int i = 0; i < 3; i++) {
                double f = f0[i] + (1.0 - f0[i]) * fw;
                c[i] = (diffuse[i] / Math.PI * (1.0 - f) + d * vis * f) * e * nl;
            }
            r += c[0]; g += c[1]; b += c[2];
        }

        // The environment term: the prefiltered sky at the reflection's height for the specular part,
        // and the sky's irradiance at the normal's height for the diffuse part.
        double rz = 2.0 * nv * nz - vz;
        double spec = Sky.prefiltered(roughness, rz) * ENV_SCALE;
        double irr = Sky.irradiance(nz) * ENV_SCALE;
        double[] ab = envBrdf(roughness, nv);
        r += spec * (f0[0] * ab[0] + ab[1]) + irr * diffuse[0];
        g += spec * (f0[1] * ab[0] + ab[1]) + irr * diffuse[1];
        b += spec * (f0[2] * ab[0] + ab[1]) + irr * diffuse[2];

        out[0] = r; out[1] = g; out[2] = b;
    }

    /** Analytic split-sum fit: (A, B) with environment = prefiltered * (f0 * A + B). */
    static double[] envBrdf(double roughness, double nv) {
        double rx = roughness * -1.0 + 1.0, ry = roughness * -0.0275 + 0.0425,
                rz = roughness * -0.572 + 1.04, rw = roughness * 0.022 - 0.04;
        double a004 = Math.min(rx * rx, DetMath.pow(2.0, -9.28 * nv)) * rx + ry;
        return new double[] {-1.04 * a004 + rz, 1.04 * a004 + rw};
    }

    /** Encode linear light as the 8-bit sRGB a vertex colour carries, opaque. */
    static int toArgb(double r, double g, double b) {
        return 0xff000000 | channel(r) << 16 | channel(g) << 8 | channel(b);
    }

    // Soft roll-off above 0.8 instead of a hard clip at 1.0, so bright
    // reflections keep some gradation.
    private static int channel(double v) {
        // Example: a linear value of 1.0 becomes 0.8 + 0.2 × (1 − e⁻¹) ≈ 0.926, and large values
        // approach 1.0 without reaching it.
        if (v > 0.8) v = 0.8 + 0.2 * (1.0 - DetMath.exp(-(v - 0.8) / 0.2));
        return (int) Math.round(Math.max(0, Math.min(1, linearToSrgb(v))) * 255.0);
    }

    static double srgbToLinear(double c) {
        return c <= 0.04045 ? c / 12.92 : DetMath.pow((c + 0.055) / 1.055, 2.4);
    }

    static double linearToSrgb(double c) {
        return c <= 0.0031308 ? c * 12.92 : 1.055 * DetMath.pow(c, 0.4166666666666667) - 0.055;
    }

    static double[] normalize(double x, double y, double z) {
        double l = Math.sqrt(x * x + y * y + z * z);
        return new double[] {x / l, y / l, z / l};
    }

    /**
     * The prefiltered sky environment as tables over height z. Built on first
     * use per roughness and cached for the life of the process.
     */
    static final class Sky {

        /** Table entries over z in [-1, 1]. */
        static final int BINS = 129;

        /**
         * Cached by the exact roughness value, so each distinct roughness builds one table of 129
         * × 512 samples on first use.
         */
        private static final Map<Double, double[]> prefiltered = new ConcurrentHashMap<>();
        /**
         * Roughness −1 selects the cosine-weighted branch in table.
         */
        private static final double[] irradiance = table(-1);

        private Sky() {}

        /** Linear radiance of the sky at a direction's height z: brightest at the zenith, darker toward the floor. */
        static double radiance(double z) {
            double t = DetMath.acos(Math.max(-1, Math.min(1, z))) / Math.PI;   // 0 at the zenith, 1 at the floor
            return srgbToLinear(0.95 - 0.55 * t);
        }

        /** Prefiltered radiance toward a reflection at sky height {@code rz} for a perceptual {@code roughness}. */
        static double prefiltered(double roughness, double rz) {
            return lookup(prefiltered.computeIfAbsent(roughness, Sky::table), rz);
        }

        /** Cosine-weighted irradiance at normal height {@code nz} (the table built with roughness -1). */
        static double irradiance(double nz) {
            return lookup(irradiance, nz);
        }

        private static double lookup(double[] t, double z) {
            double x = (Math.max(-1, Math.min(1, z)) + 1) / 2 * (BINS - 1);
            // The index is clamped to BINS − 2 so z = 1 interpolates between the last two entries
            // instead of reading past the end.
            int i = Math.min(BINS - 2, (int) x);
            double f = x - i;
            return t[i] * (1 - f) + t[i + 1] * f;
        }

        /** Samples taken per table entry. */
        private static final int SAMPLES = 512;

        /**
         * One table: for each height, average the sky over {@link #SAMPLES}
         * GGX-importance-sampled directions about that height. A negative
         * roughness builds the cosine-weighted irradiance table instead.
         */
        static double[] table(double roughness) {
            double a = roughness * roughness;
            double[] t = new double[BINS];
            for (int bin = 0; bin < BINS; bin++) {
                double z = -1.0 + 2.0 * bin / (BINS - 1);
                double s = Math.sqrt(Math.max(0, 1 - z * z));
                // Frame about the direction A = (s, 0, z), with tangent T = (-z, 0, s).
                double ax = s, az = z, tx = -z, tz = s;
                double sum = 0, weight = 0;
                for (int i = 0; i < SAMPLES; i++) {
                    // u is stratified across the samples while phi follows the Van der Corput
                    // sequence, giving a low-discrepancy 2D pattern without any randomness.
                    double u = (i + 0.5) / SAMPLES;
                    double w = radicalInverse(i);
                    double phi = 2 * Math.PI * w;
                    // Uses cosine-weighted hemisphere sampling for irradiance and GGX half-vector
                    // sampling otherwise.
                    double cosT = roughness < 0
                            ? Math.sqrt(1 - u)
                            : Math.sqrt((1 - u) / (1 + (a * a - 1) * u));
                    double sinT = Math.sqrt(Math.max(0, 1 - cosT * cosT));
                    double lx = sinT * DetMath.cos(phi), ly = sinT * DetMath.sin(phi), lz = cosT;
                    double dz = lx * tz + lz * az;
                    if (roughness < 0) {
                        sum += radiance(dz);
                        weight += 1;
                    } else {
                        // The sample is a half vector; reflect A about it and weight by N.L.
                        double hz = dz;
                        double hx = lx * tx + lz * ax, hy = ly;
                        double nh = lz;
                        double lzz = 2 * nh * hz - az;
                        double lxz = 2 * nh * hx - ax;
                        double lyz = 2 * nh * hy;
                        double nl = lxz * ax + lzz * az;
                        // Reflected directions below the surface contribute nothing.
                        if (nl <= 0) continue;
                        sum += radiance(lzz) * nl;
                        weight += nl;
                    }
                }
                // If every sample was rejected, the table falls back to the sky's radiance at that
                // height.
                t[bin] = weight > 0 ? sum / weight : radiance(z);
            }
            return t;
        }

        private static double radicalInverse(int i) {
            return (Integer.reverse(i) >>> 1) / 2147483648.0;   // Van der Corput sequence in base 2
        }
    }
}
