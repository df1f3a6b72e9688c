package com.evmevik.burin.core.licensing;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * The build seal check: whether this copy of the app is the one that was sealed
 * at build time.
 *
 * <p>The seal is two hex strings. {@code digest} is the SHA-256 of the
 * build: every file of the code sources that hold the lease verifier and the
 * seal, by path in name order (the path, then the bytes, of each), leaving out
 * the seal's own class file. {@code signature} is the license server's Ed25519
 * signature of that digest, by one of {@link LeaseVerifier#KEYS}.
 */
public final class Integrity {

    /**
     * Static checks only; never instantiated.
     */
    private Integrity() {
    }

    /**
     * True when {@code signature} is a signature of {@code digest} by one of
     * the lease keys and {@code digest} is the digest of the build that holds
     * {@code verifier} and {@code seal}; a seal that is missing, malformed or
     * does not verify gives false.
     */
    public static boolean verify(String digest, String signature, Class<?> verifier, Class<?> seal) {
        byte[] sealedDigest;
        byte[] sealedSignature;
        try {
            // parseHex throws on null, an odd length or a non-hex character; all of these count as
            // a malformed seal.
            sealedDigest = HexFormat.of().parseHex(digest);
            sealedSignature = HexFormat.of().parseHex(signature);
        } catch (RuntimeException e) {
            return false;
        }
        // The signature is checked first, so a seal that can't verify never makes the build be
        // read and hashed.
        if (!signedByLeaseKey(sealedDigest, sealedSignature)) {
            return false;
        }
        byte[] built = buildDigest(verifier, seal);
        // isEqual compares without stopping at the first differing byte; a build that couldn't be
        // read gives false.
        return built != null && MessageDigest.isEqual(built, sealedDigest);
    }

    private static boolean signedByLeaseKey(byte[] digest, byte[] signature) {
        for (LeaseVerifier.Key key : LeaseVerifier.KEYS.values()) {
            try {
                // A new Signature for each key, so a failure with one key leaves nothing behind
                // for the next. With the empty KEYS shown, the loop never runs and this returns
                // false.
                Signature check = Signature.getInstance("Ed25519");
                check.initVerify(key.publicKey());
                check.update(digest);
                if (check.verify(signature)) {
                    return true;
                }
            } catch (GeneralSecurityException | IllegalArgumentException ignored) {
                // a key of another kind, or a signature of the wrong shape: not signed by this key
            }
        }
        return false;
    }

    /** The SHA-256 of the build, or null when a code source can't be read. */
    private static byte[] buildDigest(Class<?> verifier, Class<?> seal) {
        // Class name as an entry path: a.b.Seal becomes a/b/Seal.class, matched against names
        // relative to each source root.
        String sealEntry = seal.getName().replace('.', '/') + ".class";
        // A set, so when verifier and seal share one jar or directory it is hashed once; the
        // verifier's source comes first.
        Set<Path> sources = new LinkedHashSet<>();
        for (Class<?> c : List.of(verifier, seal)) {
            CodeSource src = c.getProtectionDomain().getCodeSource();
            // A class with no code source, such as one from the bootstrap loader, gives no digest
            // and so no match.
            if (src == null || src.getLocation() == null) {
                return null;
            }
            try {
                sources.add(Path.of(src.getLocation().toURI()));
            } catch (URISyntaxException | IllegalArgumentException e) {
                return null;
            }
        }
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            for (Path source : sources) {
                // An unpacked classes directory and a jar of the same files give the same digest,
                // since both hash '/'-separated names in sorted order.
                if (Files.isDirectory(source)) {
                    hashDirectory(sha, source, sealEntry);
                } else {
                    hashJar(sha, source, sealEntry);
                }
            }
            return sha.digest();
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    private static void hashDirectory(MessageDigest sha, Path root, String skip) throws IOException {
        // Sorted by name, so the file system's walk order can't change the digest.
        TreeMap<String, Path> files = new TreeMap<>();
        try (Stream<Path> walk = Files.walk(root)) {
            walk.filter(Files::isRegularFile).forEach(p -> {
                List<String> names = new ArrayList<>();
                for (Path part : root.relativize(p)) {
                    names.add(part.toString());
                }
                // Joined with '/' whatever the platform separator, to match jar entry names.
                files.put(String.join("/", names), p);
            });
        }
        for (var f : files.entrySet()) {
            if (f.getKey().equals(skip)) {
                continue;
            }
            // Name, then bytes, with no separator or length between files.
            sha.update(f.getKey().getBytes(StandardCharsets.UTF_8));
            sha.update(Files.readAllBytes(f.getValue()));
        }
    }

    private static void hashJar(MessageDigest sha, Path jar, String skip) throws IOException {
        try (JarFile file = new JarFile(jar.toFile())) {
            TreeMap<String, JarEntry> entries = new TreeMap<>();
            // Directory entries carry no bytes, and hashDirectory sees only regular files, so they
            // are left out here too.
            file.stream().filter(e -> !e.isDirectory()).forEach(e -> entries.put(e.getName(), e));
            for (var e : entries.entrySet()) {
                if (e.getKey().equals(skip)) {
                    continue;
                }
                sha.update(e.getKey().getBytes(StandardCharsets.UTF_8));
                try (InputStream in = file.getInputStream(e.getValue())) {
                    sha.update(in.readAllBytes());
                }
            }
        }
    }
}
