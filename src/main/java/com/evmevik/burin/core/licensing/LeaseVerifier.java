package com.evmevik.burin.core.licensing;

import com.fasterxml.jackson.databind.JsonNode;
import com.evmevik.burin.core.catalog.CatalogJson;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * Checks a seat lease from the license server before the app trusts it.
 *
 * <p>A lease is a compact signed token, {@code header.claims.signature}, each
 * part base64url without padding. The header names the signing key
 * ({@code kid}) and the algorithm ({@code EdDSA}); the signature is the
 * server's Ed25519 signature over the ASCII text {@code header.claims}. The
 * claims bind the lease to one installation and platform and carry the
 * license: {@code kind}, {@code licenseId}, {@code accountId},
 * {@code expires}, optional {@code paidUntil}, {@code major},
 * {@code plugins} and {@code issued}, dates in ISO 8601.
 */
public final class LeaseVerifier {

    /** A public key leases are verified with. */
    public record Key(PublicKey publicKey) {}

    /**
     * The license server's lease keys, by key id. This tree holds no lease key
     * of the vendor's, and none may be made here, so no lease verifies with
     * this set: every lease is refused as signed by an unknown key.
     */
    public static final Map<String, Key> KEYS = Map.of();

    /** Why a lease was refused. */
    public static final class Failure extends RuntimeException {

        /**
         * Callers branch on the reason; the message is text for the user.
         */
        public enum Reason {
            /** The token is not a well-formed lease. */
            MALFORMED,
            /** The lease names a key that is not among the keys given. */
            UNKNOWN_KEY,
            /** The signature does not verify with the named key. */
            BAD_SIGNATURE,
            /** The lease was issued to another installation. */
            WRONG_INSTALLATION,
            /** The lease was issued for another platform. */
            WRONG_PLATFORM,
            /** The device clock reads earlier than a time already seen. */
            CLOCK_BACKWARDS,
            /** The lease has passed its cutoff. */
            EXPIRED
        }

        public final Reason reason;

        Failure(Reason reason, String message) {
            super(message);
            this.reason = reason;
        }
    }

    /**
     * Static checks only; never instantiated.
     */
    private LeaseVerifier() {
    }

    /**
     * Verifies {@code token} for this installation and platform at
     * {@code now}, and returns the license it carries. {@code seen} is the
     * latest time this installation has seen, or null; a {@code now} earlier
     * than it is a clock set backwards. Throws {@link Failure} when the lease
     * is refused.
     */
    public static Entitlement verify(String token, String installationId, String platform,
                                     Instant now, Instant seen, Map<String, Key> keys) {
        // The -1 limit keeps empty parts, so "a.b." splits into three with an empty signature
        // instead of two. A null token is malformed.
        String[] parts = token == null ? new String[0] : token.split("\\.", -1);
        if (parts.length != 3) {
            throw new Failure(Failure.Reason.MALFORMED, "The lease is not a signed token.");
        }
        // Both JSON parts are decoded before the key lookup, so a part that isn't a base64url JSON
        // object is MALFORMED even under an unknown key.
        JsonNode header = json(parts[0]);
        JsonNode claims = json(parts[1]);
        byte[] signature = base64(parts[2]);

        // A missing or non-text kid is MALFORMED, not UNKNOWN_KEY.
        String kid = text(header, "kid");
        if (!"EdDSA".equals(text(header, "alg"))) {
            throw new Failure(Failure.Reason.MALFORMED, "The lease is not signed with EdDSA.");
        }
        // A null key map refuses every lease as signed by an unknown key.
        Key key = keys == null ? null : keys.get(kid);
        if (key == null) {
            throw new Failure(Failure.Reason.UNKNOWN_KEY, "The lease is signed with an unknown key.");
        }
        boolean signed;
        try {
            Signature check = Signature.getInstance("Ed25519");
            check.initVerify(key.publicKey());
            // The signed bytes are the base64url text as received, not the decoded JSON, so
            // re-encoding the header or claims would break the check.
            check.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            signed = check.verify(signature);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // A key of another type, or a signature of the wrong size, reads as a bad signature
            // rather than a malformed lease.
            signed = false;
        }
        if (!signed) {
            throw new Failure(Failure.Reason.BAD_SIGNATURE, "The lease's signature does not verify.");
        }

        // The binding is checked only after the signature verifies, so nothing in unsigned claims
        // is acted on. A null installationId or platform never matches.
        if (!text(claims, "installationId").equals(installationId)) {
            throw new Failure(Failure.Reason.WRONG_INSTALLATION, "The lease is for another installation.");
        }
        if (!text(claims, "platform").equals(platform)) {
            throw new Failure(Failure.Reason.WRONG_PLATFORM, "The lease is for another platform.");
        }
        // A now equal to seen passes; only a strictly earlier clock is refused. This comes before
        // the claims are read, so a clock set back is reported ahead of a malformed claim.
        if (seen != null && now.isBefore(seen)) {
            throw new Failure(Failure.Reason.CLOCK_BACKWARDS,
                    "The device clock reads earlier than a time already seen.");
        }

        Entitlement license;
        try {
            // A missing plugins claim becomes an empty list, since Entitlement throws on null.
            List<String> plugins = CatalogJson.optStrings(claims, "plugins");
            license = new Entitlement(
                    CatalogJson.string(claims, "kind"),
                    CatalogJson.string(claims, "licenseId"),
                    CatalogJson.string(claims, "accountId"),
                    CatalogJson.iso8601Date(claims, "expires"),
                    claims.hasNonNull("paidUntil") ? CatalogJson.iso8601Date(claims, "paidUntil") : null,
                    CatalogJson.optInteger(claims, "major"),
                    plugins == null ? List.of() : plugins,
                    claims.hasNonNull("issued") ? CatalogJson.iso8601Date(claims, "issued") : null);
        } catch (RuntimeException e) {
            // Any read error in the claims, whatever its type, ends as MALFORMED and carries its
            // message.
            throw new Failure(Failure.Reason.MALFORMED, "The lease's claims can't be read: " + e.getMessage());
        }
        // Expiry is checked last; at the exact expires instant the lease already counts as
        // expired.
        if (!license.expiresAfter(now)) {
            throw new Failure(Failure.Reason.EXPIRED, "The lease has expired.");
        }
        return license;
    }

    private static byte[] base64(String part) {
        try {
            // Padding is accepted, though leases carry none. '+' or '/' throws, because the URL
            // alphabet uses '-' and '_'.
            return Base64.getUrlDecoder().decode(part);
        } catch (IllegalArgumentException e) {
            throw new Failure(Failure.Reason.MALFORMED, "The lease is not base64url.");
        }
    }

    private static JsonNode json(String part) {
        try {
            JsonNode node = CatalogJson.parse(base64(part));
            // A JSON array, number or string is refused here, so the field reads below always see
            // an object.
            if (node == null || !node.isObject()) {
                throw new Failure(Failure.Reason.MALFORMED, "The lease part is not a JSON object.");
            }
            return node;
        } catch (CatalogJson.DecodingError e) {
            throw new Failure(Failure.Reason.MALFORMED, "The lease part is not JSON.");
        }
    }

    private static String text(JsonNode node, String key) {
        JsonNode value = node.get(key);
        // A number, boolean or null value counts as missing; nothing is coerced to text.
        if (value == null || !value.isTextual()) {
            throw new Failure(Failure.Reason.MALFORMED, "The lease has no \"" + key + "\".");
        }
        return value.textValue();
    }
}
