/*
 * Drives CloudSession against the in-memory FakeCloud through sign-up, sign-in, token refresh,
 * sign-out, publishing, search, likes and keeping a design in the local library. It also checks
 * whether the session ends or stays signed in when the network fails or the server refuses. The
 * stored list gathers every token set passed to the store callback, so its last element shows what
 * the session last saved.
 */
package com.evmevik.burin.core.catalog;

import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.extensions.ImporterRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class CloudSessionTest {

    /**
     * Each token set the session saves, including null when it signs out or ends, is appended to
     * stored.
     */
    static CloudSession session(FakeCloud cloud, List<CloudTokens> stored) {
        return new CloudSession(FakeCloud.BASE, null, "1.0", "test", cloud, stored::add);
    }

    /** A session signed in to a new account. */
    static CloudSession signedIn(FakeCloud cloud, String email) {
        // FakeCloud asks for no verification by default, so register gets tokens back and the
        // session is signed in.
        CloudSession s = session(cloud, new ArrayList<>());
        s.register(email, "secret-1", null);
        return s;
    }

    @Test
    void registersSignsInRefreshesOnA401AndSignsOut() {
        FakeCloud cloud = new FakeCloud();
        List<CloudTokens> stored = new ArrayList<>();
        CloudSession s = session(cloud, stored);

        // With verification required the account is created but the server answers 403, which
        // register turns into CheckEmail naming the email to confirm, with no user signed in.
        cloud.requireVerification = true;
        CloudSignUp check = s.register("bo@example.com", "pw-bo", null);
        assertEquals("bo@example.com", assertInstanceOf(CloudSignUp.CheckEmail.class, check).needed().email());
        assertNull(s.user());

        cloud.requireVerification = false;
        CloudSignUp up = s.register("ann@example.com", "pw-ann", "Ann");
        assertEquals("Ann", assertInstanceOf(CloudSignUp.SignedIn.class, up).user().displayName());
        s.signOut();
        assertNull(s.user());
        // Signing out saves null as the latest tokens.
        assertNull(stored.getLast());

        CloudUser ann = s.login("ann@example.com", "pw-ann");
        assertEquals(ann, stored.getLast().user());
        String first = s.tokens().accessToken();
        // Expiring access tokens leaves the refresh token valid, so the next call gets a 401,
        // refreshes once and is retried.
        cloud.expireAccessTokens();
        // The 401 is met by one refresh and the call goes through on the new token.
        assertEquals(ann.id(), s.refreshUser().id());
        assertNotEquals(first, s.tokens().accessToken());
        assertEquals(1, cloud.log.stream().filter("POST v1/auth/refresh"::equals).count());

        s.signOut();
        // Signing out revokes the refresh token at the server; a chosen sign-out leaves ended
        // null, unlike a refused refresh.
        assertTrue(cloud.log.contains("POST v1/auth/revoke"));
        assertNull(s.tokens());
        assertNull(s.ended());
    }

    @Test
    void publishesThenFindsLikesAndKeepsADesign(@TempDir Path tmp) {
        FakeCloud cloud = new FakeCloud();
        CloudSession s = signedIn(cloud, "ann@example.com");
        byte[] svg = ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"40mm\" height=\"20mm\" viewBox=\"0 0 40 20\">"
            + "<rect x=\"0\" y=\"0\" width=\"40\" height=\"20\"/></svg>").getBytes(StandardCharsets.UTF_8);
        byte[] png = VectorThumbnail.png(List.of(new VectorPath(List.of(new Vec2(0, 0), new Vec2(40, 20)), false)), 16);

        CloudDesign d = s.publish(new CloudSubmission("Oak Leaf Coaster", "Round coaster", "coasters", "CC-BY-4.0",
            List.of("leaf", "coaster"), "leaf.svg", svg, png, 40, 20));
        assertEquals("published", d.status);

        // FakeCloud splits the query on runs of whitespace, so the double space still gives two
        // words, leaf and coaster, and each must occur in the title or tags.
        CloudPage found = s.search("leaf  coaster");
        assertEquals(List.of(d.id()), found.items().stream().map(CloudDesign::id).toList());
        assertTrue(s.search("maple").items().isEmpty());
        assertEquals(d.id(), s.feed("new").items().getFirst().id());
        // LikeState holds whether this account likes the design and the like count.
        assertEquals(new CloudSession.LikeState(true, 1), s.setLiked(true, d.id()));
        assertEquals(new CloudSession.LikeState(false, 0), s.setLiked(false, d.id()));

        // Keep the found design in the library on this computer, remembering where it came from.
        CloudDesign hit = found.items().getFirst();
        // The entry's file reference resolves against the session's base URL, and the blob holds
        // exactly the uploaded bytes.
        byte[] data = s.fetchBytes(CatalogIndex.url(hit.entry.file, s.baseURL));
        assertArrayEquals(svg, data);
        DesignLibrary library = new DesignLibrary(tmp);
        LibraryDesign kept = library.add(data, hit.entry.format, hit.entry.title, hit.entry.tags, "",
            new LibraryDesign.Origin(s.baseURL.toString(), hit.id(), hit.entry.version), new ImporterRegistry());
        // The library finds the kept design again by its origin: the cloud base URL and the design
        // id.
        assertEquals(kept.id, library.item(s.baseURL.toString(), hit.id()).id);
        assertEquals(40, kept.width, 0.5);
    }

    @Test
    void browsingGoesOnWhileAPublishedFileUploads() {
        FakeCloud cloud = new FakeCloud();
        // One-element arrays let the transport lambda reach the session and report its result.
        CloudSession[] s = new CloudSession[1];
        boolean[] answered = new boolean[1];
        // While the design's bytes travel, another thread searches the library.
        s[0] = new CloudSession(FakeCloud.BASE, null, "1.0", "test", r -> {
            // On the first PUT a search runs on another thread before the request reaches
            // cloud.send, so FakeCloud's own lock is free; answered turns true only if that search
            // finishes within two seconds.
            if (r.method().equals("PUT") && !answered[0]) {
                Thread browse = new Thread(() -> s[0].search("leaf"));
                browse.start();
                try {
                    browse.join(2000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                answered[0] = !browse.isAlive();
            }
            return cloud.send(r);
        }, t -> {});
        s[0].register("ann@example.com", "secret-1", null);
        s[0].publish(new CloudSubmission("Leaf", "", "coasters", "CC-BY-4.0", List.of(), "leaf.svg",
            "<svg/>".getBytes(StandardCharsets.UTF_8), new byte[16], 40, 20));
        assertTrue(answered[0]);
    }

    @Test
    void offlineLeavesTheSessionSignedIn() {
        FakeCloud cloud = new FakeCloud();
        CloudSession s = signedIn(cloud, "ann@example.com");
        // With the network down, send throws UncheckedIOException; the session passes it on but
        // keeps its tokens and does not end.
        cloud.offline = true;
        assertThrows(UncheckedIOException.class, s::myDesigns);
        assertNotNull(s.tokens());
        assertNull(s.ended());
    }

    @Test
    void aRefusedRefreshAfterA401EndsTheSession() {
        FakeCloud cloud = new FakeCloud();
        List<CloudTokens> stored = new ArrayList<>();
        CloudSession s = session(cloud, stored);
        s.register("ann@example.com", "pw", null);
        // With both tokens dead, the refresh after the 401 is refused too, so the call fails with
        // status 401, the tokens are cleared, null is saved and the session ends as REFUSED.
        cloud.expireAccessTokens();
        cloud.revokeRefreshTokens();

        assertEquals(401, assertThrows(CloudError.class, s::myDesigns).status);
        assertNull(s.tokens());
        assertNull(stored.getLast());
        assertEquals(CloudSessionEnd.REFUSED, s.ended());
        // Signed out, a signed-in call fails before anything is sent.
        int sent = cloud.log.size();
        assertSame(CloudError.notSignedIn, assertThrows(CloudError.class, s::myDesigns));
        assertEquals(sent, cloud.log.size());
    }

    @Test
    void anUnverifiedEmailEndsTheSessionAndSaysWhatToConfirm() {
        FakeCloud cloud = new FakeCloud();
        CloudSession s = signedIn(cloud, "ann@example.com");
        // With the email unverified and access expired, the refresh is answered 403
        // email_unverified, which ends the session as EMAIL_UNVERIFIED and records which email to
        // confirm; a new sign-in is refused the same way.
        cloud.setVerified("ann@example.com", false);
        cloud.expireAccessTokens();

        assertTrue(assertThrows(CloudError.class, s::refreshUser).isEmailUnverified());
        assertEquals(CloudSessionEnd.EMAIL_UNVERIFIED, s.ended());
        assertEquals("ann@example.com", s.pendingVerification().email());
        assertTrue(assertThrows(CloudError.class, () -> s.login("ann@example.com", "secret-1")).isEmailUnverified());
    }
}
