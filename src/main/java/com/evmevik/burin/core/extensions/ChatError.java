package com.evmevik.burin.core.extensions;

import com.evmevik.burin.core.BurinException;

import java.util.Objects;

/** A recognised failure from a {@link ChatProvider}. The exception message is user-facing prose describing what
 *  went wrong and what to try; {@link #kind} lets callers switch over the failure rather than parsing the message. */
public final class ChatError extends BurinException {
    private static final long serialVersionUID = 1L;

    public enum Kind {
        /** No API key is stored for the provider — carries the provider's name for the message. */
        missingAPIKey,
        /** The provider's server address is not set — carries the provider's name for the message. */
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

    private ChatError(Kind kind, String detail, int status) {
        super(describe(kind, detail, status));
        this.kind = kind;
        this.detail = detail;
        this.status = status;
    }

    public static ChatError missingAPIKey(String provider) {
        return new ChatError(Kind.missingAPIKey, provider, 0);
    }

    public static ChatError missingEndpoint(String provider) {
        return new ChatError(Kind.missingEndpoint, provider, 0);
    }

    public static ChatError badEndpoint(String address) {
        return new ChatError(Kind.badEndpoint, address, 0);
    }

    public static ChatError http(int status, String message) {
        return new ChatError(Kind.http, message, status);
    }

    public static ChatError badResponse(String body) {
        return new ChatError(Kind.badResponse, body, 0);
    }

    public static ChatError timedOut() {
        return new ChatError(Kind.timedOut, null, 0);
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
                String hint = switch (status) {
                    case 401, 403 -> " Check the API key in Settings → AI.";
                    case 404 -> " Check the model name in Settings → AI.";
                    case 429 -> " Too many requests; wait a moment and try again.";
                    case 402 -> " The account is out of credit.";
                    default -> "";
                };
                return "The AI service returned an error (" + status + "): " + detail + hint;
            }
            case badResponse:
                return "The AI service sent something unexpected: " + detail;
            case timedOut:
            default:
                return "The AI service took too long. Try again.";
        }
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof ChatError e) && e.kind == kind && e.status == status
                && Objects.equals(e.detail, detail);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, detail, status);
    }
}
