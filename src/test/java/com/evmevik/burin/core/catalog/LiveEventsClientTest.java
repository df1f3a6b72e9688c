/*
 * Checks that a live-events client started with an expired access token renews it, connects, and
 * then reports a file saved by a second session on the same account. Both sessions and the client
 * share one FakeCloud, whose log and token state the test inspects. The client's hooks read the
 * token from the first session, renew it through that session, and push events and connection
 * states onto blocking queues. The test polls those queues with 5-second timeouts, so it fails
 * instead of hanging.
 */
package com.evmevik.burin.core.catalog;

import com.evmevik.burin.core.cloudfiles.CloudFileDownloaders;
import com.evmevik.burin.core.cloudfiles.CloudFiles;
import com.evmevik.burin.core.cloudfiles.CloudFilesLimits;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class LiveEventsClientTest {

    @Test
    void deliversAnotherComputersFileChangeAfterRenewingAnExpiredToken(@TempDir Path tmp) throws Exception {
        FakeCloud cloud = new FakeCloud();
        CloudSession mac = new CloudSession(FakeCloud.BASE, null, "1.0", "test", cloud, t -> {});
        mac.register("ann@example.com", "pw", null);
        // This must run before the client is built, because mac.installationID() is read once as a
        // constructor argument on the next line.
        mac.setInstallationID("install-mac");
        CloudSession pc = new CloudSession(FakeCloud.BASE, null, "1.0", "test", cloud, t -> {});
        pc.login("ann@example.com", "pw");

        LinkedBlockingQueue<LiveEvents.LiveEvent> events = new LinkedBlockingQueue<>();
        LinkedBlockingQueue<LiveEvents.LiveConnectionState> states = new LinkedBlockingQueue<>();
        // The token hook returns null when the session holds no tokens, rather than calling
        // accessToken() on a null.
        LiveEventsClient live = new LiveEventsClient(LiveEventsClient.eventsURL(FakeCloud.BASE), mac.installationID(),
            mac.clientHeader(), cloud.liveOpener(), new LiveEvents.LiveEventsHooks(
                () -> mac.tokens() == null ? null : mac.tokens().accessToken(), mac::renewAccessToken,
                () -> {}, events::add, states::add));
        // The stored token has run out: the socket is refused, the token renewed, and the client reconnects.
        cloud.expireAccessTokens();
        live.start();
        try {
            LiveEvents.LiveConnectionState s;
            // Intermediate states are drained until one reports connected; a null from poll means
            // 5 seconds passed with no state, and fails the test.
            do {
                s = states.poll(5, TimeUnit.SECONDS);
                assertNotNull(s, "never connected");
            } while (!s.isConnected());
            // A refresh request in the fake cloud's log shows the renewal hook ran before the
            // connection succeeded.
            assertTrue(cloud.log.contains("POST v1/auth/refresh"));

            // The other computer saves a file; this one hears of it.
            CloudFiles there = new CloudFiles(tmp.resolve("pc"), pc.user().id(), "PC", pc,
                CloudFileDownloaders.transport(cloud), new CloudFilesLimits(), Instant::now);
            Path design = tmp.resolve("Sign.burin");
            Files.writeString(design, "first cut");
            there.enqueueDesign(design);
            there.sync();

            // assertInstanceOf also fails when poll times out and returns null.
            LiveEvents.FilesChanged changed = assertInstanceOf(LiveEvents.FilesChanged.class, events.poll(5, TimeUnit.SECONDS));
            assertEquals("Designs/Sign.burin", changed.files().getFirst().path());
            assertTrue(changed.files().getFirst().isNewContent());
        } finally {
            // Stopping in finally closes the client even when an assertion above throws.
            live.stop();
        }
    }
}
