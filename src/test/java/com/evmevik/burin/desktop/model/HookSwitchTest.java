/*
 * Starts the licence switch with sign-in tokens saved but no lease, against a transport that
 * refuses every lease, and checks that the app model built on it comes up read-only with the
 * licence window shown. Both executors are Runnable::run, so the switch's work runs inline and the
 * assertions need no waiting.
 */
package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.catalog.CloudTokens;
import com.evmevik.burin.core.catalog.CloudTransport;
import com.evmevik.burin.core.catalog.CloudUser;
import com.evmevik.burin.core.licensing.LeaseVerifier;
import com.evmevik.burin.desktop.platform.AppPaths;
import com.evmevik.burin.kit.KeyStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class HookSwitchTest {

    /**
     * Test stand-in for the license server (not part of the program): it knows the signed-in
     * account but holds no license for it, so it refuses every lease with 402; any other call
     * is answered as an unknown route.
     */
    static final CloudTransport REFUSING = r -> {
        // Only a POST to the lease path counts as a lease request, and only the Bearer token saved
        // below counts as signed in.
        boolean lease = r.method().equals("POST") && r.url().getPath().equals("/v1/licenses/lease");
        boolean signedIn = "Bearer access-1".equals(r.headers().get("Authorization"));
        // Unsigned calls get 401, a signed-in lease 402, and anything else 404, each with a
        // matching error code in the body.
        int status = !signedIn ? 401 : lease ? 402 : 404;
        String code = !signedIn ? "not_signed_in" : lease ? "no_license" : "not_found";
        String body = "{\"error\":{\"code\":\"" + code + "\",\"message\":\"This account holds no Makivo license.\"}}";
        return new CloudTransport.Response(status, Map.of("Content-Type", "application/json"),
                body.getBytes(StandardCharsets.UTF_8));
    };

    @Test
    void startingWithNoLeaseAndARefusingServerLeavesTheModelReadOnly(@TempDir Path dir) {
        URI server = URI.create("https://license.test/");
        KeyStore store = KeyStore.inMemory();
        // Signed in, but no lease stored.
        LibraryAccounts.save(new CloudTokens("access-1", "refresh-1", new CloudUser("u_1", "ann", "Ann")),
                server, store);
        // REFUSING is the transport; real time comes from Instant::now.
        HookSwitch license = new HookSwitch(server, store, REFUSING, Runnable::run, Runnable::run,
                Instant::now, LeaseVerifier.KEYS);
        // The timer is stopped in finally so it does not keep running if an assertion fails.
        try {
            license.start();
            AppModel model = new AppModel(List.of(), new AppPaths(dir), Runnable::run, license);
            model.startLicensing();

            // The refused lease leaves the switch unusable in its LimitedLicense state, and the
            // model follows it into read-only with the licence window open.
            assertFalse(license.isUsable());
            assertInstanceOf(HookSwitch.LimitedLicense.class, license.state());
            assertTrue(model.readOnly);
            assertTrue(model.showLicense);
        } finally {
            license.stopTimer();
        }
    }
}
