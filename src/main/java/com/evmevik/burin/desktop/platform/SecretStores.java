package com.evmevik.burin.desktop.platform;

import com.evmevik.burin.kit.KeyStore;
import com.evmevik.burin.kit.KeyStoreException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Chooses the secret store for this platform: the OS keychain where it has a command for one
 *  (macOS {@code security}, Linux {@code secret-tool}), else {@link SecretStoreFile} in the app folder. */
public final class SecretStores {
    private SecretStores() {}

    public static KeyStore platformDefault(Path root) {
        String os = System.getProperty("os.name", "").toLowerCase();
        // A keychain is used only when its command is on PATH; otherwise the file store is used.
        if (os.contains("mac") && onPath("security")) return new Keychain(SecretStoreCommand.system(), true);
        if (os.contains("linux") && onPath("secret-tool")) return new Keychain(SecretStoreCommand.system(), false);
        return new SecretStoreFile(root);
    }

    private static boolean onPath(String command) {
        String path = System.getenv("PATH");
        if (path == null) return false;
        // Empty PATH entries are skipped, because Path.of("", command) would look in the working
        // directory.
        for (String dir : path.split(java.io.File.pathSeparator))
            if (!dir.isEmpty() && Files.isExecutable(Path.of(dir, command))) return true;
        return false;
    }

    /** The OS keychain, one command a read or write. */
    record Keychain(SecretStoreCommand command, boolean mac) implements KeyStore {
        @Override
        public String read(String account, String service) {
            // The secret comes back on standard output, and strip drops the trailing newline a
            // command may print after it.
            SecretStoreCommand.Result r = command.run(mac
                    ? List.of("security", "find-generic-password", "-a", account, "-s", service, "-w")
                    : List.of("secret-tool", "lookup", "service", service, "account", account), null);
            // A missing item exits non-zero; it reads as empty, as the file store's absent account does.
            return r.status() == 0 ? r.out().strip() : "";
        }

        @Override
        public void write(String account, String value, String service) {
            // A null or empty value deletes the entry instead of storing it.
            boolean delete = value == null || value.isEmpty();
            SecretStoreCommand.Result r;
            if (mac) {
                // With -U, an existing item is replaced instead of the add failing.
                r = command.run(delete
                        ? List.of("security", "delete-generic-password", "-a", account, "-s", service)
                        : List.of("security", "add-generic-password", "-U", "-a", account, "-s", service, "-w", value), null);
            } else {
                // secret-tool store reads the secret from standard input, so the value is passed
                // as the command's input rather than as an argument.
                r = command.run(delete
                        ? List.of("secret-tool", "clear", "service", service, "account", account)
                        : List.of("secret-tool", "store", "--label=" + service, "service", service, "account", account),
                        delete ? null : value);
            }
            // Delete failures are ignored, so clearing an account that was never saved is not an
            // error.
            if (r.status() != 0 && !delete) throw new KeyStoreException("The keychain refused to save: " + r.err().strip());
        }
    }
}
