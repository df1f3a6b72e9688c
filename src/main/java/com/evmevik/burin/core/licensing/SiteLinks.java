/*
 * Holds the public site URIs, their link labels and the pieces of the agreement line shown with
 * the Buy button. agreementText joins the agreement prefix, the license-terms label and a closing
 * period.
 */
package com.evmevik.burin.core.licensing;

import java.net.URI;

/**
 * The site links and labels the purchase flow shows, and the agreement line
 * under the Buy button.
 */
public final class SiteLinks {

    public static final URI siteUri = URI.create("https://www.vendor.example");
    public static final URI eulaUri =
            URI.create("https://www.vendor.example/eula");
    public static final URI privacyUri =
            URI.create("https://www.vendor.example/privacy");
    public static final URI supportUri =
            URI.create("https://www.vendor.example/support");

    public static final String licenseTermsLabel = "License terms";
    public static final String privacyLabel = "Privacy policy";
    public static final String supportLabel = "Support";
    public static final String agreePrefix = "By buying you agree to the Makivo ";
    public static final String agreeSuffix = ".";

    /**
     * The result matches agreePrefix + licenseTermsLabel + agreeSuffix, so it ends in "License
     * terms.".
     */
    public static String agreementText() {
        return "By buying you agree to the Makivo "
                + licenseTermsLabel
                + ".";
    }

    private SiteLinks() {
    }
}
