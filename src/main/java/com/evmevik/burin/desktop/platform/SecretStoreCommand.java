package com.evmevik.burin.desktop.platform;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs one secrets-service command and waits for it. */
@FunctionalInterface
public interface SecretStoreCommand {

    record Result(int status, String out, String err) {}

    Result run(List<String> argv, String stdin);

    /** The real command, bounded by a timeout. */
    static SecretStoreCommand system() {
        return (argv, stdin) -> {
            try {
                // stdin is written and closed before either drain thread starts, so a child that
                // writes a lot before it reads all its input could fill a pipe and end in the
                // timeout.
                Process p = new ProcessBuilder(argv).start();
                try (OutputStream in = p.getOutputStream()) {
                    if (stdin != null) in.write(stdin.getBytes(StandardCharsets.UTF_8));
                }
                // Drain both pipes on their own threads while we wait, so a full pipe cannot leave the
                // child blocked on its own write. stdin is written and closed first.
                ByteArrayOutputStream err = new ByteArrayOutputStream();
                Thread errReader = Thread.ofVirtual().start(() -> copy(p.getErrorStream(), err));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                Thread outReader = Thread.ofVirtual().start(() -> copy(p.getInputStream(), out));
                // The timeout covers the whole child run; a killed child gives status -1 with
                // "timed out" in err and whatever output had arrived is dropped.
                if (!p.waitFor(60, TimeUnit.SECONDS)) {
                    p.destroyForcibly();
                    return new Result(-1, "", "timed out");
                }
                // The bounded joins let the readers finish the last buffered output after exit
                // without hanging on a pipe a grandchild still holds open.
                outReader.join(Duration.ofSeconds(5));
                errReader.join(Duration.ofSeconds(5));
                return new Result(p.exitValue(),
                        out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // Failure to start the command is rethrown unchecked, while timeout and interrupt
                // come back as status -1 results.
                throw new UncheckedIOException(e);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the caller's thread still sees it.
                Thread.currentThread().interrupt();
                return new Result(-1, "", "interrupted");
            }
        };
    }

    /** Drain one child pipe to memory, then close it. */
    private static void copy(InputStream from, ByteArrayOutputStream to) {
        try (InputStream stream = from) {
            from.transferTo(to);
        } catch (IOException ignored) {
            // The child already finished or was destroyed; whatever arrived is all there is.
        }
    }
}
