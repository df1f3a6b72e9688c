/*
 * Keeps secrets grouped by service and then by account in one encrypted file. Both read and write
 * load and decrypt the whole file, and write saves the changed map back under a fresh nonce. Both
 * are synchronized on the instance, so only one load-change-save runs at a time in this object.
 * Only save creates the key file, when none exists; load never does.
 */
package com.evmevik.burin.desktop.platform;

import com.evmevik.burin.kit.KeyStore;
import com.evmevik.burin.kit.KeyStoreException;

import java.util.Map;

/**
 * The desktop's secret store: a file rather than the OS keychain.
 * 
 * Secrets are kept by service, then by account, as JSON encrypted with
 * AES-GCM in {@code secrets.bin}; the key is in {@code secrets.key} beside it.
 * Both files are made readable by their owner only where the file system
 * supports POSIX permissions.
 */
public final class SecretStoreFile implements KeyStore {

    /** "BSS1" — the file's signature, also authenticated with the contents. */
    private static final byte[] magic = "BSS1".getBytes(java.nio.charset.StandardCharsets.US_ASCII);

    public final java.nio.file.Path folder;

    private static final com.fasterxml.jackson.databind.ObjectMapper json = new com.fasterxml.jackson.databind.ObjectMapper();
    private static final java.security.SecureRandom random = new java.security.SecureRandom();

    public SecretStoreFile(java.nio.file.Path folder) {
        this.folder = folder;
    }

    /** The folder's data file: encrypted JSON. */
    public java.nio.file.Path dataFile() {
        return folder.resolve("secrets.bin");
    }

    /** Its key: raw bytes, generated the first time anything is written. */
    public java.nio.file.Path keyFile() {
        return folder.resolve("secrets.key");
    }

    @Override
    public synchronized String read(String account, String service) {
        // A missing file, service or account gives the empty string, never null.
        var items = load().get(service);
        var v = items == null ? null : items.get(account);
        return v == null ? "" : v;
    }

    /**
     * The value sits between account and service here, unlike in read.
     */
    @Override
    public synchronized void write(String account, String value, String service) {
        Map<String, Map<String, String>> all;

        try {
            all = load();
        } catch (KeyStoreException damaged) {
            // An unreadable file is set aside and a new one started.
            try {
                // Any earlier unreadable copy is replaced. If the rename fails, the original error
                // is thrown and the file is left as it was. A missing key also lands here, and
                // save then makes a new key.
                java.nio.file.Files.move(dataFile(), folder.resolve("secrets.bin.unreadable"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (java.io.IOException keepTheEvidence) {
                throw damaged;
            }

            all = new java.util.TreeMap<>();
        }

        var items = all.computeIfAbsent(service, s -> new java.util.TreeMap<>());

        // A null or empty value deletes the account, matching read's "" for absent entries. A
        // service left with no accounts is dropped.
        if (value == null || value.isEmpty()) {
            items.remove(account);
        } else {
            items.put(account, value);
        }

        if (items.isEmpty()) {
            all.remove(service);
        }

        save(all);
    }

    private Map<String, Map<String, String>> load() {
        var f = dataFile();

        if (!java.nio.file.Files.exists(f)) {
            return new java.util.TreeMap<>();
        }

        try {
            var data = java.nio.file.Files.readAllBytes(f);

            // The shortest valid file is 32 bytes: a 4-byte signature, a 12-byte nonce and the
            // 16-byte tag that GCM adds even to empty plaintext.
            if (data.length < magic.length + 12 + 16 || !java.util.Arrays.equals(java.util.Arrays.copyOf(data, magic.length), magic)) {
                throw new KeyStoreException("The secrets file " + f + " isn't one Corvane wrote.");
            }

            if (!java.nio.file.Files.exists(keyFile())) {
                throw new KeyStoreException("The key for the secrets file " + f + " is missing.");
            }

            var c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            // The nonce is read in place from bytes 4 to 15. The signature is fed in as associated
            // data, so altering it fails the tag check just like altering the contents.
            c.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key(false), "AES"), new javax.crypto.spec.GCMParameterSpec(128, data, magic.length, 12));
            c.updateAAD(magic);
            var plain = c.doFinal(data, magic.length + 12, data.length - magic.length - 12);

            // Each inner map is copied into a TreeMap so that write can change it and the saved
            // JSON lists accounts in sorted order.
            Map<String, Map<String, String>> m = json.readValue(plain, new com.fasterxml.jackson.core.type.TypeReference<java.util.TreeMap<String, Map<String, String>>>() {});
            Map<String, Map<String, String>> out = new java.util.TreeMap<>();

            for (var e : m.entrySet()) {
                out.put(e.getKey(), new java.util.TreeMap<>(e.getValue()));
            }

            return out;
        } catch (java.io.IOException | java.security.GeneralSecurityException unreadable) {
            throw new KeyStoreException("The secrets file " + f + " couldn't be read (" + unreadable.getMessage() + ").", unreadable);
        }
    }

    private void save(Map<String, Map<String, String>> all) {
        try {
            java.nio.file.Files.createDirectories(folder);
            var plain = json.writeValueAsBytes(all);

            // Every save draws a new random nonce, because GCM must not reuse one under the same
            // key. The nonce is stored unencrypted after the signature.
            var nonce = new byte[12];
            random.nextBytes(nonce);
            var c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            c.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key(true), "AES"), new javax.crypto.spec.GCMParameterSpec(128, nonce));
            c.updateAAD(magic);
            var sealed = c.doFinal(plain);

            var out = java.nio.ByteBuffer.allocate(magic.length + nonce.length + sealed.length);
            out.put(magic).put(nonce).put(sealed);

            // The temporary file is made owner-only and then moved over the data file, so a failed
            // write leaves the old file intact.
            var tmp = folder.resolve("secrets.bin.tmp");
            java.nio.file.Files.write(tmp, out.array());
            ownerOnly(tmp);

            try {
                java.nio.file.Files.move(tmp, dataFile(), java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            } catch (java.nio.file.AtomicMoveNotSupportedException elsewhere) {
                java.nio.file.Files.move(tmp, dataFile(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (java.io.IOException | java.security.GeneralSecurityException gone) {
            throw new KeyStoreException("The secrets file " + dataFile() + " couldn't be saved (" + gone.getMessage() + ").", gone);
        }
    }

    /**
     * Returns the 32-byte AES key. When create is false, a missing key file is an IOException, so
     * decryption never makes up a key.
     */
    private byte[] key(boolean create) throws java.io.IOException {
        var k = keyFile();

        if (java.nio.file.Files.exists(k)) {
            var b = java.nio.file.Files.readAllBytes(k);

            if (b.length != 32) {
                throw new java.io.IOException("the key file " + k + " is damaged");
            }

            return b;
        }

        if (!create) {
            throw new java.io.IOException("no key file " + k);
        }

        var b = new byte[32];
        random.nextBytes(b);
        java.nio.file.Files.createDirectories(folder);
        try {
            // Created owner-only before the key is written, so it is never readable by others.
            java.nio.file.Files.createFile(k, java.nio.file.attribute.PosixFilePermissions.asFileAttribute(java.nio.file.attribute.PosixFilePermissions.fromString("rw-------")));
        } catch (UnsupportedOperationException floor) {
            // Windows, where inheriting the data directory's ACL is right.
        }
        // Where POSIX attributes are unsupported, the createFile above is skipped and this write
        // creates the file.
        java.nio.file.Files.write(k, b);
        ownerOnly(k);
        return b;
    }

    private static void ownerOnly(java.nio.file.Path p) {
        try {
            java.nio.file.Files.setPosixFilePermissions(p, java.nio.file.attribute.PosixFilePermissions.fromString("rw-------"));
        } catch (UnsupportedOperationException | java.io.IOException floor) {
            // Windows, where inheriting the data directory's ACL is right.
        }
    }
}
