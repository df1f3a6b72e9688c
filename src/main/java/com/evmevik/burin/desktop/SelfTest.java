/*
 * Runs the app's command-line checks. handles scans the arguments and either prints the version or
 * exits the JVM with the status of run or train; it returns false when no flag matched, so a
 * normal launch can go on. run builds an AppModel over a throwaway temp directory, generates
 * toolpaths for a benchmark fixture, renders them to G-code, loads the app's jar classes and
 * checks the starter catalog; the first failure makes it return 1. train only starts the UI drive
 * once run has passed, and both delete their temp trees in finally.
 */
package com.evmevik.burin.desktop;

import com.evmevik.burin.core.BuildInfo;
import com.evmevik.burin.core.PostProcessor;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.ToolpathGenerator;
import com.evmevik.burin.core.ToolpathResult;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.benchmark.BenchmarkFixtures;
import com.evmevik.burin.desktop.library.LibrarySettings;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.platform.AppPaths;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/** Command-line checks: `--version`, `--self-test` (a headless toolpath and
 *  G-code run on a built-in fixture plus class linkage of the app's jars),
 *  and `--train` (the self-test followed by the UI training drive). */
public final class SelfTest {
    private SelfTest() {}

    public static String version() { return BuildInfo.current().display(); }

    /**
     * Flags are checked in argument order, so the first recognised one wins; --version returns
     * true, while the other two never return because System.exit ends the JVM.
     */
    public static boolean handles(String[] args) {
        for (String a : args) {
            if (a.equals("--version")) {
                System.out.println("Makivo " + version());
                return true;
            }
            // Exit straight out of the JVM with the test's status.
            if (a.equals("--self-test")) System.exit(run(System.out));
            if (a.equals("--train")) System.exit(train(System.out));
        }
        return false;
    }

    /**
     * Returns 0 on success and 1 on any IOException or RuntimeException, printing the exception
     * and its stack trace to out; the checks run in a fixed order and stop at the first failure.
     */
    static int run(PrintStream out) {
        Path data = null;
        try {
            long t0 = System.nanoTime();
            data = Files.createTempDirectory("burin-self-test");
            BurinApp.installPlatformHooks();
            // The model keeps its files under a data subfolder of the temp directory, and
            // Runnable::run executes posted work at once on the calling thread, so the headless
            // run needs no FX event thread.
            AppModel model = new AppModel(null, new AppPaths(data.resolve("data")),
                    Runnable::run);
            BurinApp.installPluginSettings(model.defaults);
            out.println("plugins: " + model.plugins.loaded().size());

            BenchmarkFixtures.Fixture f = BenchmarkFixtures.signVCarve(0.1);
            Project project = Project.decode(f.project.encoded());
            List<PostProcessor.Entry> entries = new ArrayList<>();
            for (ToolpathSpec spec : f.specs) {
                ToolpathResult r = ToolpathGenerator.generate(spec, project,
                        model.plugins.toolpaths);
                // Every spec of the fixture must yield at least one move; an empty toolpath fails
                // the test rather than being skipped.
                if (r.moves.isEmpty()) throw new IllegalStateException(
                        "toolpath '" + spec.name + "' has no moves");
                entries.add(new PostProcessor.Entry(spec, r));
            }
            String gcode = PostProcessor.grblMM.render(project.job, entries);
            if (gcode.isEmpty()) throw new IllegalStateException("empty G-code");
            out.println("toolpaths: " + entries.size()
                    + ", G-code lines: " + gcode.lines().count());
            // Class linkage: load every app class so a missing dependency
            // fails here.
            out.println("classes linked: " + linkAppClasses());
            // The starter catalog must be present when a catalog directory is set.
            URI catalog = LibrarySettings.builtInIndexURL();
            // A missing catalog is a failure only when the burin.catalogDir property is set;
            // otherwise the next line prints none.
            if (catalog == null && System.getProperty("burin.catalogDir") != null)
                throw new IllegalStateException("no starter catalog in "
                        + System.getProperty("burin.catalogDir"));
            out.println("starter catalog: "
                    + (catalog != null ? catalog : "none"));
            out.printf("self-test passed in %.2f s (Makivo %s, Java %s)%n",
                    (System.nanoTime() - t0) / 1e9, version(),
                    Runtime.version());
            return 0;
        } catch (IOException | RuntimeException e) {
            out.println("self-test failed: " + e);
            e.printStackTrace(out);
            return 1;
        } finally {
            // data stays null if the temp directory could not be created, and cleanup is then
            // skipped.
            if (data != null) deleteTree(data);
        }
    }

    /** The self-test, then the UI training drive; a training result of 2
     *  counts as success. */
    static int train(PrintStream out) {
        int headless = run(out);
        if (headless != 0) return headless;
        Path data = null;
        try {
            data = Files.createTempDirectory("burin-train");
            int window = UiTraining.run(data, out);
            // A training result of 2 becomes 0; any other value is returned as it is.
            return window == 2 ? 0 : window;
        } catch (IOException e) {
            out.println("train failed: " + e);
            return 1;
        } finally {
            if (data != null) deleteTree(data);
        }
    }

    /** Loads every class from the app's own burin-*.jar files on the class
     *  path and returns how many were loaded. */
    static int linkAppClasses() throws IOException {
        int n = 0;
        ClassLoader loader = SelfTest.class.getClassLoader();
        for (String entry : System.getProperty("java.class.path", "")
                .split(File.pathSeparator)) {
            Path jar = Path.of(entry);
            String name = jar.getFileName() == null ? "" : jar.getFileName().toString();
            // Only regular files named burin-*.jar are scanned; directories and other jars on the
            // class path are passed over.
            if (!name.startsWith("burin-") || !name.endsWith(".jar")
                    || !Files.isRegularFile(jar)) continue;
            try (JarFile jf = new JarFile(jar.toFile())) {
                for (JarEntry e : Collections.list(jf.entries())) {
                    String file = e.getName();
                    // Entries with a hyphen, such as module-info.class or package-info.class, are
                    // skipped because they are not ordinary class names.
                    if (!file.endsWith(".class") || file.contains("-")) continue;
                    String cls = file.substring(0, file.length() - ".class".length())
                            .replace('/', '.');
                    try {
                        // Passing false loads each class without running its static initialisers;
                        // the first class that fails to load aborts the whole count.
                        Class.forName(cls, false, loader);
                        n++;
                    } catch (ClassNotFoundException | LinkageError ex) {
                        throw new IllegalStateException("can't load " + cls
                                + " from " + name + ": " + ex, ex);
                    }
                }
            }
        }
        return n;
    }

    private static void deleteTree(Path root) {
        try (Stream<Path> s = Files.walk(root)) {
            // Sorting in reverse puts each child before its parent, so every directory is already
            // empty when it is deleted; any error ends the walk silently.
            s.sorted(Comparator.reverseOrder()).forEach(p -> {
                try { Files.deleteIfExists(p); } catch (IOException e) { throw new UncheckedIOException(e); }
            });
        } catch (IOException | UncheckedIOException ignored) {}
    }
}
