/*
 * Runs the program's entry point two ways. It calls main in-process with --version and compares
 * the captured stdout with the build's display string. It also starts --self-test in a child JVM
 * and checks the exit code and output. classPath builds the child's class path from
 * java.class.path plus any URLs from Main's URLClassLoader.
 */
package com.evmevik.burin.desktop;

import com.evmevik.burin.core.BuildInfo;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** The command-line checks, through the program's entry point. */
class SelfTestTest {

    @Test
    void versionPrintsTheVersionAndSelfTestExitsZero() throws Exception {
        PrintStream was = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on and the encoding is UTF-8, so the captured bytes decode the same way
        // below.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            Main.main(new String[] {"--version"});
        } finally {
            // Restored in finally, so stdout is back even if main throws.
            System.setOut(was);
        }
        assertEquals("Makivo " + BuildInfo.current().display(), printed.toString(StandardCharsets.UTF_8).strip());

        // --self-test ends the JVM with its status, so it runs as the program does: its own JVM.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath(), Main.class.getName(), "--self-test")
                .redirectErrorStream(true).start();
        // Reads the output to its end before waitFor, so a full pipe can't stall the child; stderr
        // is merged into the same stream.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Fails with the child's output if it doesn't finish within 60 seconds.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), out);
        assertEquals(0, p.exitValue(), out);
        assertTrue(out.contains("self-test passed"), out);
    }

    /** The class path this test runs on, including a launcher's own class loader. */
    private static String classPath() throws Exception {
        List<String> parts = new ArrayList<>(List.of(System.getProperty("java.class.path").split(File.pathSeparator)));
        // Main's class loader may be a URLClassLoader holding jars that are missing from
        // java.class.path, so their file URLs are added too.
        if (Main.class.getClassLoader() instanceof URLClassLoader loader)
            for (URL u : loader.getURLs()) parts.add(Path.of(u.toURI()).toString());
        return String.join(File.pathSeparator, parts);
    }
}
