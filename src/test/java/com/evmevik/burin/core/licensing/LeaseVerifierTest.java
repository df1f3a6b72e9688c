package com.evmevik.burin.core.licensing;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evmevik.burin.core.catalog.CatalogJson;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class LeaseVerifierTest {

    static final Instant NOW = Instant.parse("2025-06-01T12:00:00Z");

    static KeyPair keyPair() throws Exception {
        return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
    }

    static String part(ObjectNode node) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(node.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A lease as the license server issues it, signed with {@code key}. */
    static String lease(PrivateKey key, String installation) throws Exception {
        ObjectNode header = CatalogJson.object().put("alg", "EdDSA").put("kid", "k1");
        ObjectNode claims = CatalogJson.object()
                .put("installationId", installation).put("platform", "desktop")
                .put("kind", "perpetual").put("licenseId", "l_1").put("accountId", "u_1")
                .put("expires", CatalogJson.iso8601(NOW.plus(Duration.ofDays(7))))
                .put("issued", CatalogJson.iso8601(NOW.minus(Duration.ofHours(1))));
        String signed = part(header) + "." + part(claims);
        Signature s = Signature.getInstance("Ed25519");
        s.initSign(key);
        s.update(signed.getBytes(StandardCharsets.US_ASCII));
        return signed + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(s.sign());
    }

    static LeaseVerifier.Failure.Reason refusal(String token, Instant now, Instant seen,
                                                Map<String, LeaseVerifier.Key> keys) {
        return assertThrows(LeaseVerifier.Failure.class,
                () -> LeaseVerifier.verify(token, "inst-1", "desktop", now, seen, keys)).reason;
    }

    @Test
    void refusesALeaseNotSignedByTheServersKey() throws Exception {
        KeyPair server = keyPair();
        Map<String, LeaseVerifier.Key> keys = Map.of("k1", new LeaseVerifier.Key(server.getPublic()));

        // Signed by another key under the server's key id.
        String forged = lease(keyPair().getPrivate(), "inst-1");
        assertEquals(LeaseVerifier.Failure.Reason.BAD_SIGNATURE, refusal(forged, NOW, null, keys));

        // The server's own lease for another installation, its claims swapped for this one's.
        String theirs = lease(server.getPrivate(), "inst-2");
        String mine = lease(keyPair().getPrivate(), "inst-1");
        String[] t = theirs.split("\\.");
        String swapped = t[0] + "." + mine.split("\\.")[1] + "." + t[2];
        assertEquals(LeaseVerifier.Failure.Reason.BAD_SIGNATURE, refusal(swapped, NOW, null, keys));

        // The app's own key set knows no test key.
        String real = lease(server.getPrivate(), "inst-1");
        assertEquals(LeaseVerifier.Failure.Reason.UNKNOWN_KEY, refusal(real, NOW, null, LeaseVerifier.KEYS));
    }

    @Test
    void refusesALeaseWhenTheClockWasMovedBack() throws Exception {
        KeyPair server = keyPair();
        Map<String, LeaseVerifier.Key> keys = Map.of("k1", new LeaseVerifier.Key(server.getPublic()));
        String token = lease(server.getPrivate(), "inst-1");

        // The installation last saw NOW; the clock now reads a day earlier.
        assertEquals(LeaseVerifier.Failure.Reason.CLOCK_BACKWARDS,
                refusal(token, NOW.minus(Duration.ofDays(1)), NOW, keys));
    }
}
