/*
 * Parses command-line flags, then either writes the sign_v_carve fixture project to a file and
 * exits, or times toolpath generation and prints one result row per toolpath or case. With --file,
 * each toolpath of the decoded project is generated once and timed with System.nanoTime. Otherwise
 * the chosen fixture cases, scale and repetition count go to BenchmarkSuite.run. --save is checked
 * first, so it wins over --file and the timing when both are given.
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
import java.util.stream.Collectors;

/**
 * `burin-bench` timing CLI. {@code --file} times a project's toolpaths instead of the fixtures;
 * {@code --save} writes the sign_v_carve fixture as a .burin.
 */
public final class BenchMain {
    private BenchMain() {}

    public static void main(String[] args) throws Exception {
        boolean json = false, gpu = false;
        int reps = 1;
        double scale = 1;
        List<BenchmarkSuite.Case> filter = null;
        String file = null, save = null;

        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--json" -> json = true;
                case "--gpu" -> gpu = true;
                // ++i consumes the next argument. If it is missing or not a number, the value
                // falls back to 1, and the loop then ends because i has reached the end.
                case "--reps" -> reps = parseInt(args, ++i, 1);
                case "--scale" -> scale = parseDouble(args, ++i, 1);
                // Unknown case names are dropped without a message. If the flag is the last
                // argument, filter stays an empty list rather than null, so no cases are passed on
                // instead of all of them.
                case "--filter" -> {
                    filter = new ArrayList<>();
                    if (i + 1 < args.length) {
                        for (String s : args[++i].split(",")) {
                            BenchmarkSuite.Case c = BenchmarkSuite.Case.fromRawValue(s);
                            if (c != null) filter.add(c);
                        }
                    }
                }
                // A trailing --file with no path leaves file null, the same as not passing the
                // flag.
                case "--file" -> file = ++i < args.length ? args[i] : null;
                case "--save" -> save = ++i < args.length ? args[i] : null;
                // Any unrecognized argument, including a stray value, prints usage with the valid
                // case names and exits with status 2.
                default -> {
                    String names = BenchmarkSuite.Case.allCases().stream()
                            .map(BenchmarkSuite.Case::rawValue)
                            .collect(Collectors.joining(","));
                    System.err.println("usage: burin-bench [--json] [--reps N] [--scale S] [--filter "
                            + names + "] [--file job.burin] [--gpu]");
                    System.exit(2);
                }
            }
        }
        // --gpu changes nothing but this notice.
        if (gpu) System.err.println("No GPU backend in the Java engine; running on the CPU");

        if (save != null) {
            BenchmarkFixtures.Fixture f = BenchmarkFixtures.signVCarve();
            Files.write(Paths.get(save), f.project.encoded());
            System.out.println("saved " + save);
            // Exiting here keeps the save path from also running or printing a benchmark.
            System.exit(0);
        }

        List<BenchmarkSuite.Result> results;
        if (file != null) {
            Project project = Project.decode(Files.readAllBytes(Paths.get(file)));
            results = new ArrayList<>();
            for (ToolpathSpec spec : project.toolpaths) {
                long t0 = System.nanoTime();
                ToolpathResult r = null;
                // A failing toolpath is caught so the remaining ones still run. Its row records 0
                // moves, the hash "error" and no warnings, and its time still counts the failed
                // attempt.
                try {
                    r = ToolpathGenerator.generate(spec, project);
                } catch (RuntimeException e) {
                    r = null;
                }
                // This converts nanoseconds to seconds, for example 250,000,000 ns gives 0.25.
                double s = (System.nanoTime() - t0) / 1e9;
                results.add(new BenchmarkSuite.Result(spec.name, s, BenchmarkSuite.footprint(),
                        r != null ? r.moves.size() : 0,
                        r != null ? BenchmarkSuite.moveHash(r.moves) : "error",
                        r != null ? String.join(" | ", r.warnings) : ""));
            }
        } else {
            // --scale and --reps only take effect on this path and are ignored with --file.
            results = BenchmarkSuite.run(filter != null ? filter : BenchmarkSuite.Case.allCases(), scale, reps);
        }

        if (json) {
            System.out.println(BurinJson.prettyWriter().writeValueAsString(results));
        } else {
            System.out.println(BenchmarkSuite.table(results));
        }
    }

    private static int parseInt(String[] args, int i, int fallback) {
        // Catching RuntimeException covers both a non-numeric string and an index past the end of
        // args. Negative values are returned as parsed.
        try { return Integer.parseInt(args[i]); } catch (RuntimeException e) { return fallback; }
    }

    private static double parseDouble(String[] args, int i, double fallback) {
        try { return Double.parseDouble(args[i]); } catch (RuntimeException e) { return fallback; }
    }
}
