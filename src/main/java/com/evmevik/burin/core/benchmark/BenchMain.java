/*
 * Parses the flags in one left-to-right pass, then chooses exactly one mode. In the first mode it
 * writes the sign V-carve fixture and exits. In the second it decodes a saved job and times each
 * of its toolpaths once. Otherwise it runs the selected benchmark suite cases. --save wins over
 * --file, and --file wins over --filter, --scale and --reps, which only the suite run reads.
 * Results are printed either as pretty JSON or as a text table.
 */
package com.evmevik.burin.core.benchmark;

import com.evmevik.burin.core.BurinJson;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.ToolpathGenerator;
import com.evmevik.burin.core.ToolpathResult;
import com.evmevik.burin.core.ToolpathSpec;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Benchmark command-line driver. Runs the benchmark cases (or every toolpath of
 * a saved job) on the CPU and prints a table or the results as JSON, or saves the
 * sign V-carve fixture to a file.
 *
 * <p>{@code --gpu} is accepted, but the engine has no GPU backend, so the run
 * stays on the CPU.
 */
public final class BenchMain {

    private BenchMain() {}

    public static void main(String[] args) throws Exception {
        boolean json = false;
        boolean gpu = false;
        int reps = 1;
        double scale = 1.0;
        List<BenchmarkSuite.Case> filter = null;
        String file = null;
        String save = null;
        int i = 0;
        while (i < args.length) {
            switch (args[i]) {
                case "--json" -> json = true;
                case "--gpu" -> gpu = true;
                // The pre-increment consumes the value argument. A missing or unparsable value
                // falls back, so "--reps x" gives 1 rep, and the loop's own increment then steps
                // past it.
                case "--reps" -> reps = parseInt(args, ++i, 1);
                case "--scale" -> scale = parseDouble(args, ++i, 1.0);
                case "--filter" -> {
                    // Each --filter starts a fresh list, so a later --filter replaces an earlier
                    // one rather than adding to it.
                    filter = new ArrayList<>();
                    i++;
                    if (i < args.length) {
                        for (String name : args[i].split(",")) {
                            name = name.trim();
                            if (name.isEmpty()) {
                                continue;
                            }
                            // Case-insensitive substring match on the case names.
                            List<BenchmarkSuite.Case> hits = new ArrayList<>();
                            for (BenchmarkSuite.Case c : BenchmarkSuite.Case.allCases()) {
                                if (c.rawValue().toLowerCase(Locale.ROOT)
                                        .contains(name.toLowerCase(Locale.ROOT))) {
                                    hits.add(c);
                                }
                            }
                            // A name that matches no case aborts the whole run with exit status 2
                            // rather than being ignored.
                            if (hits.isEmpty()) {
                                String all = BenchmarkSuite.Case.allCases().stream()
                                        .map(BenchmarkSuite.Case::rawValue)
                                        .collect(Collectors.joining(","));
                                System.err.println("burin-bench: --filter " + name
                                        + " matches no case; cases: " + all);
                                System.exit(2);
                            }
                            for (BenchmarkSuite.Case c : hits) {
                                // Cases are kept in first-match order without repeats, so
                                // "--filter sign,sign" or two overlapping substrings still run
                                // each case once.
                                if (!filter.contains(c)) {
                                    filter.add(c);
                                }
                            }
                        }
                    }
                }
                // A flag with no following value leaves the path null, which turns that mode off.
                case "--file" -> file = ++i < args.length ? args[i] : null;
                case "--save" -> save = ++i < args.length ? args[i] : null;
                // Any unrecognized argument, including a stray value, prints the usage line and
                // exits with status 2.
                default -> {
                    String names = BenchmarkSuite.Case.allCases().stream()
                            .map(BenchmarkSuite.Case::rawValue)
                            .collect(Collectors.joining(","));
                    System.err.println("usage: burin-bench [--json] [--reps N] [--scale S] "
                            + "[--filter " + names + "] [--file job.burin] [--gpu]");
                    System.exit(2);
                }
            }
            i++;
        }

        if (gpu) {
            // CLI tool: diagnostics go to stderr. There is no GPU backend, so
            // generation runs on the CPU.
            System.err.println("No GPU backend in the Java engine; running on the CPU");
        }

        // Saving happens before any generation and exits with status 0, so no benchmark runs
        // alongside it.
        if (save != null) {
            BenchmarkFixtures.Fixture f = BenchmarkFixtures.signVCarve();
            Files.write(Paths.get(save), f.project.encoded());
            System.out.println("saved " + save);
            System.exit(0);
        }

        List<BenchmarkSuite.Result> results;
        if (file != null) {
            Project project = Project.decode(Files.readAllBytes(Paths.get(file)));
            results = new ArrayList<>();
            for (ToolpathSpec spec : project.toolpaths) {
                // Only the generate call is timed. Decoding the job and building the result are
                // outside the measured span.
                long t0 = System.nanoTime();
                ToolpathResult r = null;
                try {
                    r = ToolpathGenerator.generate(spec, project);
                } catch (RuntimeException e) {
                    r = null;
                }
                // Converts nanoseconds to seconds, so 250,000,000 ns is reported as 0.25.
                double s = (System.nanoTime() - t0) / 1e9;
                results.add(new BenchmarkSuite.Result(
                        spec.name, s, BenchmarkSuite.footprint(),
                        r != null ? r.moves.size() : 0,
                        r != null ? BenchmarkSuite.moveHash(r.moves) : "error",
                        r != null ? String.join(" | ", r.warnings) : ""));
            }
        } else {
            // With no --filter, every case runs, using the parsed scale and repetition count.
            results = BenchmarkSuite.run(
                    filter != null ? filter : BenchmarkSuite.Case.allCases(), scale, reps);
        }

        if (json) {
            System.out.println(BurinJson.prettyWriter().writeValueAsString(results));
        } else {
            System.out.println(BenchmarkSuite.table(results));
        }
    }

    /**
     * Both a missing argument (index past the end) and a malformed number are RuntimeExceptions,
     * so either one yields the fallback.
     */
    private static int parseInt(String[] a, int i, int fallback) {
        try {
            return Integer.parseInt(a[i]);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static double parseDouble(String[] a, int i, double fallback) {
        try {
            return Double.parseDouble(a[i]);
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
