package com.evmevik.burin.core.licensing;

/** The checkout endpoints: {@link #startCheckout} opens a hosted checkout and
 *  {@link #checkoutStatus} reports on it by session id. */
public interface CheckoutService {

    /** Starts a checkout for {@code productId} and returns the hosted page. */
    CheckoutSession startCheckout(String productId);

    /** The current status of a checkout session, by its {@code sessionId}. */
    CheckoutStatus checkoutStatus(String sessionId);
}
