package com.evmevik.burin.core.licensing;

import com.evmevik.burin.core.catalog.CatalogJson;
import com.evmevik.burin.core.catalog.CloudSession;
import com.evmevik.burin.core.catalog.CloudTokens;
import com.evmevik.burin.core.catalog.CloudTransport;
import com.evmevik.burin.core.catalog.CloudUser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class CheckoutControllerTest {

    static final URI BASE = URI.create("https://cloud.test/");

    /**
     * Test stand-in for the license server's billing endpoints (not part of the program): it
     * opens checkouts for the signed-in account and reports each one from its state; the page
     * it hands out is paid through {@link #pay}. Fulfilment lands after the first report of a
     * payment, as the payment provider's notice reaches the server a moment later.
     */
    static final class Billing implements CloudTransport {
        static final class Checkout {
            final String product;
            boolean paid, fulfilled;
            Checkout(String product) { this.product = product; }
        }

        final Map<String, Checkout> checkouts = new HashMap<>();
        volatile boolean purchasingOpen = true;

        @Override
        public synchronized Response send(Request r) {
            if (!"Bearer access-1".equals(r.headers().get("Authorization"))) {
                return answer(401, "{\"error\":{\"code\":\"not_signed_in\",\"message\":\"Sign in.\"}}");
            }
            String path = r.url().getPath();
            if (r.method().equals("POST") && path.equals("/v1/billing/checkout")) {
                if (!purchasingOpen) {
                    return answer(503, "{\"error\":{\"code\":\"unavailable\",\"message\":\"Closed.\"}}");
                }
                String product;
                try {
                    product = CatalogJson.MAPPER.readTree(r.body()).path("product").asText();
                } catch (IOException e) {
                    return answer(400, "{\"error\":{\"code\":\"bad_request\",\"message\":\"Bad body.\"}}");
                }
                String id = "cs_" + (checkouts.size() + 1);
                checkouts.put(id, new Checkout(product));
                return answer(200, "{\"url\":\"https://pay.test/" + id + "\",\"sessionId\":\"" + id + "\"}");
            }
            Checkout c = r.method().equals("GET") && path.startsWith("/v1/billing/checkout/")
                    ? checkouts.get(path.substring(path.lastIndexOf('/') + 1)) : null;
            if (c == null) {
                return answer(404, "{\"error\":{\"code\":\"not_found\",\"message\":\"Not found.\"}}");
            }
            String reply = "{\"status\":\"" + (c.paid ? "complete" : "open") + "\",\"paymentStatus\":\""
                    + (c.paid ? "paid" : "unpaid") + "\",\"fulfilled\":" + c.fulfilled + "}";
            if (c.paid) {
                c.fulfilled = true;
            }
            return answer(200, reply);
        }

        /** The buyer pays on the page at {@code page}. */
        synchronized void pay(URI page) {
            checkouts.get(page.getPath().substring(1)).paid = true;
        }

        /** Whether the account now holds a license for {@code product}. */
        synchronized boolean owns(String product) {
            return checkouts.values().stream().anyMatch(c -> c.fulfilled && c.product.equals(product));
        }

        static Response answer(int status, String body) {
            return new Response(status, Map.of("Content-Type", "application/json"),
                    body.getBytes(StandardCharsets.UTF_8));
        }
    }

    final ExecutorService background = Executors.newSingleThreadExecutor();
    final Billing billing = new Billing();
    final CloudSession session = new CloudSession(BASE,
            new CloudTokens("access-1", "refresh-1", new CloudUser("u_1", "ann", "Ann")), billing);
    final BlockingQueue<CheckoutController.Phase> seen = new LinkedBlockingQueue<>();

    @AfterEach
    void stop() {
        background.shutdownNow();
    }

    CheckoutController controller(boolean buyerPays) {
        CheckoutController c = new CheckoutController(session,
                page -> { if (buyerPays) billing.pay(page); return true; },
                () -> billing.owns(PurchaseText.perpetualKind),
                Runnable::run, background);
        c.pollInterval = Duration.ofMillis(1);
        c.addListener(() -> seen.add(c.phase()));
        return c;
    }

    CheckoutController.Phase next() throws InterruptedException {
        CheckoutController.Phase p = seen.poll(5, TimeUnit.SECONDS);
        assertNotNull(p, "no phase change within 5 s");
        return p;
    }

    @Test
    void aCheckoutWaitsTimesOutAndUnlocksOncePaid() throws Exception {
        CheckoutController c = controller(false);
        c.waitLimit = Duration.ZERO;
        c.start(PurchaseText.perpetualKind);
        assertEquals(CheckoutController.Phase.WAITING, next());
        assertEquals(CheckoutController.Phase.TIMED_OUT, next());

        // The buyer pays after all, then chooses Check Again.
        billing.pay(URI.create("https://pay.test/cs_1"));
        c.waitLimit = Duration.ofMinutes(1);
        c.checkAgain();
        assertEquals(CheckoutController.Phase.WAITING, next());
        assertEquals(CheckoutController.Phase.PENDING, next());
        assertEquals(CheckoutController.Phase.THANKS, next());
        assertNull(c.message());
    }

    @Test
    void aClosedShopIsUnavailable() throws Exception {
        billing.purchasingOpen = false;
        CheckoutController c = controller(true);
        c.start(PurchaseText.perpetualKind);
        assertEquals(CheckoutController.Phase.UNAVAILABLE, next());
        assertEquals(PurchaseText.purchaseUnavailable, c.message());
        assertTrue(billing.checkouts.isEmpty());
    }
}
