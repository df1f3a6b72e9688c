package com.evmevik.burin.core.licensing;

import com.evmevik.burin.core.catalog.CatalogJson;
import com.evmevik.burin.core.catalog.CloudSession;
import com.evmevik.burin.core.catalog.CloudTokens;
import com.evmevik.burin.core.catalog.CloudTransport;
import com.evmevik.burin.core.catalog.CloudUser;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class AccountDeletionErrorTest {

    /**
     * Test stand-in for the account server's delete endpoint (not part of the program): it holds
     * one account with its password, turns away tries after three wrong ones, refuses an account
     * whose email is unconfirmed, and can be unreachable.
     */
    static final class Accounts implements CloudTransport {
        /**
         * The flags are volatile because the test flips them between calls. send is synchronized
         * to guard the try counter.
         */
        volatile boolean down, unconfirmed;
        int wrongTries;

        @Override
        public synchronized Response send(Request r) {
            // Being unreachable is thrown rather than answered with a status; the session must
            // report it as OFFLINE.
            if (down) {
                throw new UncheckedIOException(new IOException("The network is unreachable."));
            }
            // The order of these checks decides which error wins. An unconfirmed account is
            // refused before any password is checked.
            if (!r.method().equals("POST") || !r.url().getPath().equals("/v1/me/delete")) {
                return answer(404, "not_found");
            }
            if (!"Bearer access-1".equals(r.headers().get("Authorization"))) {
                return answer(401, "not_signed_in");
            }
            if (unconfirmed) {
                return answer(403, "email_unverified");
            }
            // This check comes before the password check, so the right password after three wrong
            // ones still gets 429.
            if (wrongTries >= 3) {
                return answer(429, "too_many_attempts");
            }
            String password;
            try {
                password = CatalogJson.MAPPER.readTree(r.body()).path("password").asText();
            } catch (IOException e) {
                // A body that is not JSON is answered with 400.
                return answer(400, "bad_request");
            }
            if (!password.equals("open sesame")) {
                wrongTries++;
                return answer(403, "wrong_password");
            }
            // Success is a 204 with an empty body.
            return new Response(204, Map.of(), new byte[0]);
        }

        static Response answer(int status, String code) {
            // The code is placed into the JSON unescaped, so only plain codes can be passed.
            return new Response(status, Map.of("Content-Type", "application/json"),
                    ("{\"error\":{\"code\":\"" + code + "\",\"message\":\"" + code + "\"}}")
                            .getBytes(StandardCharsets.UTF_8));
        }
    }

    static AccountDeletionError.Kind kind(CloudSession s, String password) {
        return assertThrows(AccountDeletionError.class, () -> s.deleteAccount(password)).kind;
    }

    @Test
    void deleteAccountFailuresMapToTheirKinds() {
        Accounts server = new Accounts();
        URI base = URI.create("https://cloud.test/");
        CloudSession s = new CloudSession(base,
                new CloudTokens("access-1", "refresh-1", new CloudUser("u_1", "ann", "Ann")), server);

        assertEquals(AccountDeletionError.Kind.WRONG_PASSWORD, kind(s, "guess 1"));
        kind(s, "guess 2");
        kind(s, "guess 3");
        // This is the fourth try; it is refused even with the right password.
        assertEquals(AccountDeletionError.Kind.TOO_MANY_ATTEMPTS, kind(s, "open sesame"));

        server.wrongTries = 0;
        server.down = true;
        assertEquals(AccountDeletionError.Kind.OFFLINE, kind(s, "open sesame"));

        server.down = false;
        server.unconfirmed = true;
        assertEquals(AccountDeletionError.Kind.EMAIL_UNVERIFIED, kind(s, "open sesame"));

        // A session with no tokens must fail as NOT_SIGNED_IN.
        CloudSession signedOut = new CloudSession(base, null, server);
        assertEquals(AccountDeletionError.Kind.NOT_SIGNED_IN, kind(signedOut, "open sesame"));
    }
}
