/*
 * Collects the text for the purchase flow: the buy button, the waiting and thank-you states, and
 * the messages for checkout, payment, unlock and store-purchase outcomes. It also holds the key
 * the license is stored under, the purchasable license kind and the displayed price. Only
 * buyButtonTitle computes anything: it joins a fixed prefix, an em dash and the price it is
 * passed.
 */
package com.evmevik.burin.core.licensing;

/**
 * The shared purchase-flow copy.
 */
public final class PurchaseText {

    /**
     * A lookup under a changed key would not find a license stored under this one.
     */
    public static final String licenseStorageKey = "com.burin.app.license.v1";

    /** The purchasable license kind. */
    public static final String perpetualKind = "perpetual";

    /** The displayed price. */
    public static final String price = "$299";

    /**
     * The price comes from the caller rather than the price constant; a price of $10 gives a title
     * ending in an em dash, a space and $10.
     */
    public static String buyButtonTitle(String price) {
        return "Buy Makivo \u2014 " + price;
    }

    public static final String waitingTitle = "Waiting for your payment\u2026";
    public static final String waitingText =
            "Complete the purchase in your browser; Makivo unlocks automatically.";

    public static final String thankYouTitle = "Thank you!";
    public static final String unlockedMessage =
            "Makivo is unlocked on this device. Your license works on up to 3 "
                    + "devices: Mac, iPad, Windows and Linux.";

    public static final String purchaseUnavailable =
            "Purchasing isn't open yet. Please try again soon.";

    public static final String signInNeeded =
            "Buying Makivo needs a Makivo account: create one or sign in first, "
                    + "then choose Buy Makivo.";

    public static final String stillWaitingTitle = "Still Waiting for Your Payment";
    public static final String stillWaitingText =
            "Makivo hasn't heard about a payment yet. If you finished paying, "
                    + "choose Check Again; it can take a minute.";

    public static final String browserFailed =
            "Makivo couldn't open your web browser for the checkout. Please try again.";

    public static final String processingTitle = "Payment Processing";
    public static final String processingText =
            "Your payment is still being processed by your bank. Makivo unlocks "
                    + "by itself once it clears; there's nothing more to do.";
    /**
     * Each message in this group covers one checkout or unlock outcome and names the next step the
     * user takes, such as starting again or trying again.
     */
    public static final String checkoutExpired =
            "The checkout page expired before a payment was made. Choose Buy "
                    + "Makivo to start again.";

    public static final String unlockFailed =
            "Your purchase went through, but Makivo couldn't unlock yet. Check "
                    + "the connection, then choose Try Again in a moment.";
    public static final String approvalTitle = "Waiting for Approval";
    public static final String approvalText =
            "Your purchase is waiting for approval. Makivo unlocks as soon as "
                    + "it's approved.";

    /**
     * The last three messages cover store purchases: one already tied to another account, one the
     * store could not verify, and none found to restore.
     */
    public static final String linkedElsewhere =
            "This App Store purchase is already linked to another Makivo account. "
                    + "Sign in with that account to use it.";
    public static final String verifyFailed =
            "The App Store couldn't verify this purchase, so Makivo can't use "
                    + "it. Please try again, or choose Restore Purchases.";
    public static final String nothingToRestore =
            "There's no Makivo purchase to restore for this Apple Account.";

    /**
     * The private constructor keeps this constant holder from being instantiated.
     */
    private PurchaseText() {
    }
}
