package com.evmevik.burin.core.licensing;

import java.net.URI;

/** A started checkout: {@code checkoutUri} is the hosted checkout page to open
 *  in the browser; {@code sessionId} is sent back for
 *  {@link CheckoutService#checkoutStatus}. */
public record CheckoutSession(URI checkoutUri, String sessionId) {}
