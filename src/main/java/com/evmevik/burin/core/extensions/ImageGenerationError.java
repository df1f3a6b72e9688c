package com.evmevik.burin.core.extensions;

import com.evmevik.burin.core.BurinException;

import java.util.Objects;

/** A recognised failure from an {@link ImageGenerator}. The exception message is user-facing prose describing what
 *  went wrong and what to try; {@link #kind} lets callers switch over the failure rather than parsing the message. */
public final class ImageGenerationError extends BurinException {
    private static final long serialVersionUID = 1L;

    public enum Kind {
        /** No API key is stored for the generator — carries the generator's name for the message. */
        missingAPIKey,
        /** The generator's server address is not set — carries the generator's name for the message. */
        missingEndpoint,
        /** A server address that is not valid. */
        badEndpoint,
        /** The server answered with an error status — carries the HTTP status and a message. */
        http,
        /** The server's answer was not something we could read. */
        badResponse,
        /** The request took too long. */
        timedOut
    }

    public final Kind kind;
    public final String detail;
    public final int status;

    private ImageGenerationError(Kind kind, String detail, int status) {
        // The message is built once from the factory's arguments, so changing describe alters the
        // text of every new error but never one already thrown.
        super(describe(kind, detail, status));
        this.kind = kind;
        this.detail = detail;
        this.status = status;
    }

    public static ImageGenerationError missingAPIKey(String provider) {
        return new ImageGenerationError(Kind.missingAPIKey, provider, 0);
    }

    public static ImageGenerationError missingEndpoint(String provider) {
        return new ImageGenerationError(Kind.missingEndpoint, provider, 0);
    }

    public static ImageGenerationError badEndpoint(String address) {
        return new ImageGenerationError(Kind.badEndpoint, address, 0);
    }

    /**
     * status is kept as given; a status with no hint, such as 500, yields just the service's
     * message after the code, e.g. "(500): overloaded".
     */
    public static ImageGenerationError http(int status, String message) {
        return new ImageGenerationError(Kind.http, message, status);
    }

    public static ImageGenerationError badResponse(String body) {
        return new ImageGenerationError(Kind.badResponse, body, 0);
    }

    public static ImageGenerationError timedOut() {
        // detail is null and status 0; equals and hashCode rely on Objects helpers to tolerate the
        // null.
        return new ImageGenerationError(Kind.timedOut, null, 0);
    }

    private static String describe(Kind kind, String detail, int status) {
        switch (kind) {
            case missingAPIKey:
                return "Add your " + detail + " API key in Settings → AI.";
            case missingEndpoint:
                return "Set the server address for " + detail + " in Settings → AI.";
            case badEndpoint:
                return "“" + detail + "” is not a valid server address.";
            case http: {
                // 401 and 403 share the key hint; any status not listed adds nothing rather than a
                // generic hint.
                String hint = switch (status) {
                    case 401, 403 -> " Check the API key in Settings → AI.";
                    case 404 -> " Check the model name in Settings → AI.";
                    case 429 -> " Too many requests; wait a moment and try again.";
                    case 402 -> " The account is out of credit.";
                    default -> "";
                };
                return "The image service returned an error (" + status + "): " + detail + hint;
            }
            case badResponse:
                return "The image service sent something unexpected: " + detail;
            case timedOut:
            // timedOut and any unlisted kind share this text, so a new Kind gets the timeout
            // message until it has its own case.
            default:
                return "The image service took too long. Try again.";
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality ignores the message and cause, so two errors built from the same factory
        // arguments compare equal.
        return (o instanceof ImageGenerationError e) && e.kind == kind && e.status == status
                && java.util.Objects.equals(e.detail, detail);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(kind, detail, status);
    }
}
