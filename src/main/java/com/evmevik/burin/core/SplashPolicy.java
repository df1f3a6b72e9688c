package com.evmevik.burin.core;

import java.util.Locale;
import java.util.Map;

/// The launch-splash policy as a value a test can reason about.
///
/// The policy:
///   - `BURIN_SPLASH=hold` — render the splash forever;
///   - `BURIN_SPLASH=0` (or `false`, `no`, `off`) — never show it;
///   - `BURIN_SPLASH=1` (or `true`, `yes`, `show`) — show it;
///   - otherwise show it only when no `BURIN_*` variable is in the environment.
public final class SplashPolicy {

    /// The environment key that overrides the default.
    public static final String key = "BURIN_SPLASH";
    public static final double minimumSeconds = 1.2;
    public static final double fadeSeconds = 0.35;

    private SplashPolicy() {}

    /// How the launch splash behaves.
    public enum Mode {
        /// Headless launches and the explicit off spelling: no overlay at all.
        skip,
        /// The interactive default: reveal, hold briefly, then fade.
        show,
        /// Never dismiss.
        hold
    }

    /// The pure policy over a given environment (so tests can exercise every spelling
    /// without touching the process's real environment).
    ///
    /// A recognised `BURIN_SPLASH` value is the whole decision. Otherwise the presence
    /// of *any* `BURIN_`-prefixed key means `skip`.
    public static Mode mode(Map<String, String> env) {
        String v = env.get(key);
        if (v != null) {
            // Matching ignores case under the root locale, so `OFF` and `Hold` are recognised
            // regardless of the system language.
            switch (v.toLowerCase(java.util.Locale.ROOT)) {
                case "hold":
                    return Mode.hold;
                case "1", "true", "yes", "show":
                    return Mode.show;
                case "0", "false", "no", "off":
                    return Mode.skip;
                default:
                    // An unrecognised spelling falls through to the prefix check, where the
                    // `BURIN_SPLASH` key itself already means skip.
                    break;
            }
        }
        for (String k : env.keySet()) {
            // Any `BURIN_` variable, including an unrecognised `BURIN_SPLASH`, signals a scripted
            // launch, so the splash is skipped.
            if (k.startsWith("BURIN_")) return Mode.skip;
        }
        return Mode.show;
    }

    /// The policy for the live process environment.
    public static Mode current() {
        return mode(System.getenv());
    }

}
