/*
 * Runs named benchmark cases against the synthetic fixtures and reports, for each, wall time,
 * memory footprint, a move or point count, a fingerprint hash and a note. run repeats every case
 * inside a fresh GenerationContext, keeps the fastest sample, and relies on runOne to build the
 * fixture and do the work. Toolpath cases go through Timing, which generates the chosen specs and
 * hashes their moves. The stock-simulation and distance-field cases fill the same Timing fields
 * directly. All hashes are 64-bit FNV-1a over coordinates quantized to 0.0001, so identical
 * geometry gives identical strings across runs, and table renders results as aligned text.
 */
package com.evmevik.burin.core.benchmark;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.DistanceField;
import com.evmevik.burin.core.Move;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.StockSimulator;
import com.evmevik.burin.core.ToolpathGenerator;
import com.evmevik.burin.core.ToolpathResult;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.compute.ComputeBudget;
import com.evmevik.burin.core.compute.GenerationContext;
import com.evmevik.burin.core.extensions.ToolpathRegistry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Benchmark workloads. Each case reports its run time, a best-effort memory
 * footprint, a move or point count, a summary hash and a note.
 */
public final class BenchmarkSuite {
    /**
     * These are the standard 64-bit FNV offset basis, written as a signed long, and the FNV prime.
     */
    private static final long fnvOffset = -3750763034362895579L;
    private static final long fnvPrime = 1099511628211L;

    private BenchmarkSuite() {}

    /**
     * Each constant's name doubles as its raw string value for lookup and reporting.
     */
    public enum Case {
        distanceField,
        medialAxis,
        contours,
        signVCarve,
        signProfile,
        pocketWithIslands,
        relief3DRough,
        relief3DFinish,
        laserPhoto,
        stockSimulation;

        public String rawValue() {
            return name();
        }

        /**
         * Matching is exact and case-sensitive; an unknown name returns null rather than throwing.
         */
        public static Case fromRawValue(String raw) {
            for (Case c : values()) if (c.name().equals(raw)) return c;
            return null;
        }

        public static List<Case> allCases() {
            return Arrays.asList(values());
        }
    }

    /** One measurement. JSON-coded with a stable sorted key order. */
    @JsonPropertyOrder({
        "footprintBytes", "hash", "moves", "name", "note", "seconds"
    })
    public static final class Result {
        @JsonProperty("name") public String name;
        @JsonProperty("seconds") public double seconds;
        @JsonProperty("footprintBytes") public long footprintBytes;
        @JsonProperty("moves") public int moves;
        @JsonProperty("hash") public String hash;
        @JsonProperty("note") public String note;

        @JsonCreator
        public Result(
            @JsonProperty("name") String name,
            @JsonProperty("seconds") double seconds,
            @JsonProperty("footprintBytes") long footprintBytes,
            @JsonProperty("moves") int moves,
            @JsonProperty("hash") String hash,
            @JsonProperty("note") String note) {
            this.name = name;
            this.seconds = seconds;
            this.footprintBytes = footprintBytes;
            this.moves = moves;
            this.hash = hash;
            this.note = note;
        }

        // The copy is field by field; the strings are shared, which is harmless because strings
        // are immutable.
        public Result copy() {
            return new Result(name, seconds, footprintBytes, moves, hash, note);
        }
    }

    /**
     * Run the cases, each wrapped in a fresh compute context for
     * {@code repetitions} runs; the fastest sample wins.
     */
    public static List<Result> run(
        List<Case> cases, double scale, int repetitions, ComputeBudget budget, ToolpathRegistry registry) {
        List<Result> out = new ArrayList<>();
        for (Case c : cases) {
            Result best = null;
            // A repetition count of zero or less still runs each case once.
            for (int k = 0; k < Math.max(1, repetitions); k++) {
                // Each repetition gets its own context built from the same budget, so budget state
                // does not carry over between samples.
                GenerationContext ctx = new GenerationContext(budget);
                Result r = GenerationContext.run(ctx, () -> runOne(c, scale, registry));
                // Only the fastest sample is kept; when times tie, the earlier sample wins.
                if (best == null || r.seconds < best.seconds) best = r;
            }
            if (best != null) out.add(best);
        }
        return out;
    }

    public static List<Result> run(List<Case> cases, double scale, int repetitions) {
        return run(cases, scale, repetitions, ComputeBudget.defaultBudget(), ToolpathRegistry.shared);
    }

    public static List<Result> run() {
        return run(Case.allCases(), 1.0, 1);
    }

    static Result runOne(Case c, double scale, ToolpathRegistry registry) {
        // The clock starts before the fixture is built, so seconds includes building the geometry,
        // height map and PNG. Some notes report narrower timings.
        long t0 = System.nanoTime();
        Timing t = new Timing(registry);
        switch (c) {
            case pocketWithIslands: {
                BenchmarkFixtures.Fixture f = BenchmarkFixtures.pocketWithIslands(scale);
                // A null pick generates every spec in the fixture.
                t.time(f.specs, f.project, null);
                break;
            }
            case signVCarve: {
                BenchmarkFixtures.Fixture f = BenchmarkFixtures.signVCarve(scale);
                // Indices follow the fixture's spec order: 0 is the V-carve and 1 is the outside
                // profile.
                t.time(f.specs, f.project, 0);
                break;
            }
            case signProfile: {
                BenchmarkFixtures.Fixture f = BenchmarkFixtures.signVCarve(scale);
                t.time(f.specs, f.project, 1);
                break;
            }
            case laserPhoto: {
                BenchmarkFixtures.Fixture f = BenchmarkFixtures.laserPhoto(scale);
                t.time(f.specs, f.project, null);
                break;
            }
            case relief3DRough: {
                BenchmarkFixtures.Fixture f = BenchmarkFixtures.relief3DFinish(scale);
                // The relief fixture lists rough at 0 and finish at 1.
                t.time(f.specs, f.project, 0);
                break;
            }
            case relief3DFinish: {
                BenchmarkFixtures.Fixture f = BenchmarkFixtures.relief3DFinish(scale);
                t.time(f.specs, f.project, 1);
                break;
            }
            case stockSimulation: {
                BenchmarkFixtures.Fixture f = BenchmarkFixtures.signVCarve(scale);
                List<ToolpathResult> results = new ArrayList<>();
                // Generation here is untimed apart from the overall seconds. Failing specs are
                // dropped so the rest can still be simulated.
                for (ToolpathSpec s : f.specs) {
                    try {
                        results.add(ToolpathGenerator.generate(s, f.project, registry));
                    } catch (RuntimeException ignored) {
                        // specs that fail to generate are left out of the simulation
                    }
                }
                long t1 = System.nanoTime();
                StockSimulator sim =
                    new StockSimulator(f.project.job, GenerationContext.current().budget.maxSimulationCells());
                for (ToolpathResult r : results) sim.apply(r);
                int n = 0;
                for (ToolpathResult r : results) n += r.moves.size();
                t.moves = n;
                // The hash covers the final height grid, so it reflects the combined effect of
                // every applied toolpath.
                t.hash = floatHash(sim.heights);
                double simSeconds = (System.nanoTime() - t1) / 1e9;
                t.note = "simulation only: " + CFormat.fixed(simSeconds, 3) + " s, "
                    + sim.nx + "×" + sim.ny + " cells";
                break;
            }
            case distanceField: {
                DistanceField f = new DistanceField(BenchmarkFixtures.signLoops(scale), 1.0, 0.05);
                // The hash is just the field's maximum value to three decimals, not a digest of
                // the grid.
                t.hash = CFormat.fixed(f.maxValue, 3);
                t.note = f.nx + "×" + f.ny + " cells, h " + CFormat.fixed(f.cellSize, 3);
                break;
            }
            case medialAxis: {
                DistanceField f = new DistanceField(BenchmarkFixtures.signLoops(scale), 1.0, 0.05);
                // The field is built before t1, so the note times only the axis extraction.
                long t1 = System.nanoTime();
                List<List<Vec2>> axis = f.medialAxis();
                int n = 0;
                for (List<Vec2> a : axis) n += a.size();
                t.moves = n;
                t.hash = pointHash(axis);
                double axisSeconds = (System.nanoTime() - t1) / 1e9;
                t.note = "axis only: " + CFormat.fixed(axisSeconds, 3) + " s (field excluded from hash)";
                break;
            }
            case contours: {
                DistanceField f = new DistanceField(BenchmarkFixtures.signLoops(scale), 1.0, 0.05);
                long t1 = System.nanoTime();
                List<List<Vec2>> loops = new ArrayList<>();
                // The levels are 0.2, 0.7, 1.2 and so on, each below maxValue; a field whose
                // maximum is 0.2 or less yields no contours and a count of 0.
                for (double d = 0.2; d < f.maxValue; d += 0.5) loops.addAll(f.contours(d));
                int n = 0;
                for (List<Vec2> l : loops) n += l.size();
                t.moves = n;
                t.hash = pointHash(loops);
                t.note = "contours only: " + CFormat.fixed((System.nanoTime() - t1) / 1e9, 3) + " s";
                break;
            }
        }
        double seconds = (System.nanoTime() - t0) / 1e9;
        return new Result(c.rawValue(), seconds, footprint(), t.moves, t.hash, t.note);
    }

    /**
     * Collects one case's count, hash and note. Cases that never set them report 0 and empty
     * strings.
     */
    private static final class Timing {
        final ToolpathRegistry registry;
        int moves = 0;
        String hash = "";
        String note = "";

        Timing(ToolpathRegistry registry) {
            this.registry = registry;
        }

        /**
         * The note keeps only the last warning list or error seen, since each spec overwrites it.
         * Failed specs add no moves, and the hash covers the successful moves joined in spec
         * order.
         */
        void time(List<ToolpathSpec> specs, Project project, Integer pick) {
            List<ToolpathSpec> chosen =
                pick != null ? List.of(specs.get(pick)) : specs;
            List<Move> all = new ArrayList<>();
            for (ToolpathSpec s : chosen) {
                try {
                    ToolpathResult r = ToolpathGenerator.generate(s, project, registry);
                    all.addAll(r.moves);
                    if (!r.warnings.isEmpty()) note = String.join(" | ", r.warnings);
                } catch (RuntimeException e) {
                    note = "error: " + e.getMessage();
                }
            }
            moves = all.size();
            hash = moveHash(all);
        }
    }

    /** Quantizes a coordinate to a 0.0001 grid before hashing. */
    private static long quantize(double v) {
        // For example, 1.23456 · 10000 = 12345.6, which CFormat.rounded brings to an integer near
        // 12346.
        return (long) CFormat.rounded(v * 10000.0);
    }

    /**
     * Mixes in each move's kind ordinal and quantized x, y, z, so the result depends on move order
     * and on the enum's declaration order. An empty list returns the offset basis,
     * cbf29ce484222325. The output is unsigned hex without zero padding.
     */
    public static String moveHash(List<Move> moves) {
        long h = fnvOffset;
        for (Move m : moves) {
            h ^= (long) m.kind().ordinal();
            h *= fnvPrime;
            h ^= quantize(m.to().x());
            h *= fnvPrime;
            h ^= quantize(m.to().y());
            h *= fnvPrime;
            h ^= quantize(m.to().z());
            h *= fnvPrime;
        }
        return Long.toUnsignedString(h, 16);
    }

    static String pointHash(List<List<Vec2>> loops) {
        long h = fnvOffset;
        for (List<Vec2> l : loops) {
            // Mixing in each loop's size means the same points split into loops differently give a
            // different hash.
            h ^= (long) l.size();
            h *= fnvPrime;
            for (Vec2 p : l) {
                h ^= quantize(p.x());
                h *= fnvPrime;
                h ^= quantize(p.y());
                h *= fnvPrime;
            }
        }
        return Long.toUnsignedString(h, 16);
    }

    static String floatHash(float[] values) {
        long h = fnvOffset;
        for (float v : values) {
            // Each float is widened to double before quantizing, just like the move coordinates.
            h ^= quantize(v);
            h *= fnvPrime;
        }
        return Long.toUnsignedString(h, 16);
    }

    /**
     * Best-effort process memory in bytes: Linux resident set size when
     * {@code /proc/self/status} is readable, otherwise the JVM's used heap
     * ({@code totalMemory - freeMemory}).
     */
    public static long footprint() {
        try {
            Path status = Paths.get("/proc/self/status");
            if (Files.isReadable(status)) {
                for (String line : Files.readAllLines(status, StandardCharsets.UTF_8)) {
                    // A line such as "VmRSS:  12345 kB" gives 12345 · 1024 bytes. A read or parse
                    // failure falls through to the heap figure below.
                    if (line.startsWith("VmRSS:")) {
                        String[] parts = line.substring(6).trim().split("\\s+");
                        return Long.parseLong(parts[0]) * 1024;
                    }
                }
            }
        } catch (IOException | NumberFormatException ignored) {
        }
        // The fallback counts only heap memory in use, so it is not comparable with the
        // resident-set figure.
        Runtime rt = Runtime.getRuntime();
        return rt.totalMemory() - rt.freeMemory();
    }

    public static String table(List<Result> results) {
        List<String> lines = new ArrayList<>();
        // The columns are 20 characters for the name and 9 for each number, with numbers
        // right-aligned. MB divides by 10⁶, not 2²⁰.
        lines.add(pad("case", 20, false) + pad("seconds", 9, true) + pad("MB", 9, true)
            + pad("moves", 9, true) + "  hash / note");
        for (Result r : results) {
            lines.add(pad(r.name, 20, false) + pad(CFormat.fixed(r.seconds, 3), 9, true)
                + pad(CFormat.fixed(r.footprintBytes / 1e6, 1), 9, true)
                + pad(Integer.toString(r.moves), 9, true) + "  " + r.hash
                + (r.note.isEmpty() ? "" : "  (" + r.note + ")"));
        }
        return String.join("\n", lines);
    }

    private static String pad(String s, int n, boolean right) {
        // Padding counts code points, so a string such as "×" counts as one. Strings longer than n
        // are never truncated and will push later columns out of line.
        String fill = " ".repeat(Math.max(0, n - s.codePointCount(0, s.length())));
        return right ? fill + s : s + fill;
    }
}
