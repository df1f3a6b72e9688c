/*
 * Models the live event protocol and the client rules around it. parse turns one JSON text into a
 * LiveMessage and wraps change notifications as Event records carrying top-level origin, device
 * and at metadata. LiveClosePolicy maps a close code and reason to a LiveCloseAction, and its
 * Backoff floors come from LiveBackoff's constants. LiveBackoff widens its random wait per attempt
 * until a long enough connection resets it. LiveFallback reads LiveConnectionState values and
 * timestamps to move between OFF, STARTING, LIVE and POLLING. The socket, opener, clock, wake and
 * hooks types are where transport, time and callbacks are supplied.
 */
package com.evmevik.burin.core.catalog;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class LiveEvents {
    private LiveEvents() {}

    public record LiveEventMeta(String origin, String device, Instant at) {
        /**
         * All three fields null, for an event with no origin, device or timestamp.
         */
        public static final LiveEventMeta NONE = new LiveEventMeta(null, null, null);
    }

    public record LiveFileChange(
            String fileID,
            String path,
            String name,
            String kind,
            long rev,
            String change,
            String sha256,
            boolean deleted) {
        /**
         * Fills path, name and kind with empty strings, sha256 with null and deleted with false.
         */
        public LiveFileChange(String fileID, long rev, String change) {
            this(fileID, "", "", "", rev, change, null, false);
        }

        /**
         * Only a "content" change that is not a deletion counts, so change "content" with deleted
         * true gives false.
         */
        public boolean isNewContent() {
            return "content".equals(change) && !deleted;
        }
    }

    /**
     * Each variant returns a fixed type() string equal to the wire "type" that parse maps to it.
     */
    public sealed interface LiveEvent permits FilesChanged, ToolsChanged, PrefsChanged, ConversionFinished, LicenseChanged {
        LiveEventMeta meta();

        String type();
    }

    public record FilesChanged(long rev, List<LiveFileChange> files, boolean truncated, LiveEventMeta meta)
            implements LiveEvent {
        /**
         * List.copyOf makes the list immutable and throws on a null list or a null element.
         */
        public FilesChanged {
            files = List.copyOf(files);
        }

        public String type() {
            return "files.changed";
        }
    }

    public record ToolsChanged(long rev, String libraryID, boolean reset, LiveEventMeta meta) implements LiveEvent {
        public String type() {
            return "tools.changed";
        }
    }

    public record PrefsChanged(long rev, List<String> keys, LiveEventMeta meta) implements LiveEvent {
        public PrefsChanged {
            keys = List.copyOf(keys);
        }

        public String type() {
            return "prefs.changed";
        }
    }

    public record ConversionFinished(String id, String kind, String status, LiveEventMeta meta) implements LiveEvent {
        public String type() {
            return "conversion.finished";
        }
    }

    public record LicenseChanged(LiveEventMeta meta) implements LiveEvent {
        public String type() {
            return "license.changed";
        }
    }

    public sealed interface LiveMessage permits Hello, Ping, Closing, Event, Unknown {
        static LiveMessage parse(String text) {
            return LiveEvents.parse(text);
        }
    }

    public record Hello(Instant expiresAt, int heartbeatSeconds) implements LiveMessage {}

    public record Ping() implements LiveMessage {}

    public record Closing(int code, String reason, String message) implements LiveMessage {}

    public record Event(LiveEvent event) implements LiveMessage {}

    public record Unknown(String type) implements LiveMessage {}

    /**
     * Returns null for malformed JSON, a non-object, or a type that is missing, empty or not a
     * string. It returns Unknown for an unrecognised type, or for conversion.finished without an
     * id. Metadata is read for every message but only events carry it.
     */
    static LiveMessage parse(String text) {
        JsonNode o;
        try {
            o = CatalogJson.MAPPER.readTree(text);
        } catch (Exception e) {
            return null;
        }
        if (o == null || !o.isObject()) {
            return null;
        }
        String type = string(o, "type");
        if (type == null) {
            return null;
        }
        LiveEventMeta meta = new LiveEventMeta(string(o, "origin"), string(o, "device"), date(o, "at"));
        switch (type) {
            case "hello": {
                Long hb = number(o, "heartbeatSeconds");
                // Without a usable heartbeatSeconds the default is 25, and a long is narrowed by
                // intValue.
                return new Hello(date(o, "expiresAt"), hb == null ? 25 : hb.intValue());
            }
            case "ping":
                return new Ping();
            case "closing": {
                Long code = number(o, "code");
                String reason = string(o, "reason");
                // A missing code becomes 0 and a missing reason becomes "", while message may stay
                // null.
                return new Closing(code == null ? 0 : code.intValue(), reason == null ? "" : reason, string(o, "message"));
            }
            case "files.changed": {
                List<LiveFileChange> files = new ArrayList<>();
                JsonNode list = o.get("files");
                if (list != null && list.isArray()) {
                    for (JsonNode f : list) {
                        // Entries that are not objects or lack a non-empty string fileId are
                        // skipped, and the rest of the list is still read.
                        if (f == null || !f.isObject()) {
                            continue;
                        }
                        String id = string(f, "fileId");
                        if (id == null) {
                            continue;
                        }
                        Long rev = number(f, "rev");
                        String path = string(f, "path");
                        String name = string(f, "name");
                        String kind = string(f, "kind");
                        String change = string(f, "change");
                        // Absent text fields become "", rev becomes 0, and sha256 stays null when
                        // missing.
                        files.add(new LiveFileChange(
                                id,
                                path == null ? "" : path,
                                name == null ? "" : name,
                                kind == null ? "" : kind,
                                rev == null ? 0 : rev,
                                change == null ? "" : change,
                                string(f, "sha256"),
                                bool(f, "deleted")));
                    }
                }
                // The list's own rev defaults to 0, and truncated is true only for a JSON true.
                Long rev = number(o, "rev");
                return new Event(new FilesChanged(rev == null ? 0 : rev, files, bool(o, "truncated"), meta));
            }
            case "tools.changed": {
                Long rev = number(o, "rev");
                return new Event(new ToolsChanged(rev == null ? 0 : rev, string(o, "libraryId"), bool(o, "reset"), meta));
            }
            case "prefs.changed": {
                Long rev = number(o, "rev");
                List<String> keys = new ArrayList<>();
                JsonNode k = o.get("keys");
                if (k != null && k.isArray()) {
                    for (JsonNode s : k) {
                        // Non-string entries are dropped, so ["a", 1, "b"] gives [a, b]; unlike
                        // string(), an empty string is kept.
                        if (s.isTextual()) {
                            keys.add(s.asText());
                        }
                    }
                }
                return new Event(new PrefsChanged(rev == null ? 0 : rev, keys, meta));
            }
            case "conversion.finished": {
                String id = string(o, "id");
                // An id-less conversion is reported as Unknown("conversion.finished") rather than
                // dropped.
                if (id == null) {
                    return new Unknown(type);
                }
                return new Event(new ConversionFinished(id, string(o, "kind"), string(o, "status"), meta));
            }
            case "license.changed":
                return new Event(new LicenseChanged(meta));
            default:
                return new Unknown(type);
        }
    }

    /**
     * Only non-empty JSON strings count, so {"x": 5} and {"x": ""} both give null for "x".
     */
    private static String string(JsonNode o, String key) {
        JsonNode v = o.get(key);
        if (v != null && v.isTextual() && !v.asText().isEmpty()) {
            return v.asText();
        }
        return null;
    }

    /**
     * Accepts JSON numbers and decimal strings: "42" gives 42, while "4.2" or "abc" give null.
     */
    private static Long number(JsonNode o, String key) {
        JsonNode v = o.get(key);
        if (v == null) {
            return null;
        }
        if (v.isNumber()) {
            // asLong truncates fractions, so 2.9 becomes 2.
            return v.asLong();
        }
        if (v.isTextual()) {
            try {
                return Long.parseLong(v.asText());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Only a JSON true counts; the string "true" or the number 1 give false.
     */
    private static boolean bool(JsonNode o, String key) {
        JsonNode v = o.get(key);
        return v != null && v.isBoolean() && v.asBoolean();
    }

    /**
     * Needs a non-empty string in the form Instant.parse accepts, and anything else gives null.
     */
    static Instant date(JsonNode o, String key) {
        String s = string(o, key);
        if (s == null) {
            return null;
        }
        try {
            return Instant.parse(s);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * Shared instances for the stateless reasons; Forbidden carries a reason and is built per use.
     */
    public sealed interface LiveStop permits SignedOut, Forbidden, Replaced, Paused {
        public static LiveStop SIGNED_OUT = new SignedOut();
        public static LiveStop REPLACED = new Replaced();
        public static LiveStop PAUSED = new Paused();

    }

    public record SignedOut() implements LiveStop {}

    public record Forbidden(String reason) implements LiveStop {}

    public record Replaced() implements LiveStop {}

    public record Paused() implements LiveStop {}

    public sealed interface LiveCloseAction permits RefreshAndReconnect, RefreshOnce, Stop, Backoff {
        public static LiveCloseAction REFRESH_AND_RECONNECT = new RefreshAndReconnect();
        public static LiveCloseAction REFRESH_ONCE = new RefreshOnce();
    }

    public record RefreshAndReconnect() implements LiveCloseAction {}

    public record RefreshOnce() implements LiveCloseAction {}

    public record Stop(LiveStop why) implements LiveCloseAction {}

    public record Backoff(double minimum) implements LiveCloseAction {}

    public static final class LiveClosePolicy {
        private LiveClosePolicy() {}

        /**
         * 4401 means refresh, and it reconnects only for reason "token_expired"; any other or null
         * reason refreshes once. 4403 stops as Forbidden, 4409 stops as Replaced, 4429 backs off
         * at least 60 s and 1013 at least 300 s. Every other code backs off with no floor.
         */
        public static LiveCloseAction action(int code, String reason) {
            switch (code) {
                case 4401:
                    return "token_expired".equals(reason)
                            ? LiveCloseAction.REFRESH_AND_RECONNECT
                            : LiveCloseAction.REFRESH_ONCE;
                case 4403:
                    // An empty or null reason falls back to "forbidden".
                    return new Stop(new Forbidden(reason != null && !reason.isEmpty() ? reason : "forbidden"));
                case 4409:
                    return new Stop(LiveStop.REPLACED);
                case 4429:
                    return new Backoff(LiveBackoff.BUSY_MINIMUM);
                case 1013:
                    return new Backoff(LiveBackoff.DISABLED_MINIMUM);
                default:
                    return new Backoff(0);
            }
        }
    }

    /**
     * Holds one mutable attempt count, so each reconnect sequence needs its own instance.
     */
    public static final class LiveBackoff {
        public static final double BASE = 1.0;
        public static final double CAP = 60.0;
        public static final double RESET_AFTER = 60.0;
        public static final double BUSY_MINIMUM = 60.0;
        public static final double DISABLED_MINIMUM = 300.0;

        private int attempt = 0;

        public int attempt() {
            return attempt;
        }

        /**
         * The exponent is clamped to 0..16 and the result capped at 60. Attempt 0 gives 1, 3 gives
         * 8, and 6 gives 64, which is cut to 60; a negative attempt acts like 0.
         */
        public static double ceiling(int attempt) {
            return Math.min(CAP, BASE * Math.pow(2.0, Math.min(Math.max(attempt, 0), 16)));
        }

        /**
         * random receives the current ceiling and its result is added to the floor. With minimum
         * 60, attempt 2 has a ceiling of 4, so a random 3.1 gives 63.1 and attempt then becomes 3.
         */
        public double next(double minimum, Function<Double, Double> random) {
            // The floor is part of the wait, not a clamp.
            double wait = minimum + random.apply(ceiling(attempt)).doubleValue();
            attempt++;
            return wait;
        }

        /**
         * A connection that lasted at least 60 s restarts the sequence, while 59.9 s keeps the
         * count.
         */
        public void connectionEnded(double seconds) {
            if (seconds >= RESET_AFTER) attempt = 0;
        }

        public void reset() {
            attempt = 0;
        }
    }

    /**
     * Silent means nothing arrived within the wait; it is not a close.
     */
    public sealed interface LiveSocketInput permits Text, Closed, Silent {

        LiveSocketInput SILENT = new Silent();
    }

    public record Text(String text) implements LiveSocketInput {}

    public record Closed(int code, String reason) implements LiveSocketInput {}

    public record Silent() implements LiveSocketInput {}

    public interface LiveSocket {
        LiveSocketInput receive(double seconds);

        void close(int code);
    }

    @FunctionalInterface
    public interface LiveSocketOpener {
        LiveSocket open(LiveRequest request) throws Exception;
    }

    /**
     * The headers are copied into an insertion-ordered unmodifiable map, so later changes to the
     * caller's map do not show.
     */
    public record LiveRequest(URI url, Map<String, String> headers) {
        public LiveRequest {
            headers = Collections.unmodifiableMap(new LinkedHashMap<>(headers));
        }

        /**
         * Case-insensitive linear scan that returns the first match in insertion order, or null.
         */
        public String header(String name) {
            for (var e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue();
                }
            }
            return null;
        }
    }

    /**
     * One-shot signal: once woken it stays woken, and any later await returns immediately.
     */
    public static final class LiveWake {
        private final CountDownLatch latch = new CountDownLatch(1);

        public void wake() {
            latch.countDown();
        }

        public boolean woken() {
            return latch.getCount() == 0;
        }

        /**
         * Seconds become nanoseconds, so 1.5 waits 1 500 000 000 ns; a negative wait counts as
         * zero. It returns early on wake and otherwise when the time runs out.
         */
        public void await(double seconds) throws InterruptedException {
            latch.await((long) (Math.max(0, seconds) * 1_000_000_000L), TimeUnit.NANOSECONDS);
        }
    }

    public interface LiveClock {
        Instant now();

        void sleep(double seconds, LiveWake wake) throws InterruptedException;
    }

    public static final class SystemLiveClock implements LiveClock {
        @Override
        public Instant now() {
            return Instant.now();
        }

        @Override
        public void sleep(double seconds, LiveWake wake) throws InterruptedException {
            // The wait ends early when wake() is called.
            wake.await(seconds);
        }
    }

    public enum LiveSyncMode {
        OFF,
        STARTING,
        LIVE,
        POLLING;

        /**
         * OFF and STARTING both return null, so no label is shown for them.
         */
        public String statusText() {
            return switch (this) {
                case OFF -> null;
                // No label while connecting.
                case STARTING -> null;
                case LIVE -> "Live";
                case POLLING -> "Checking every minute (live connection unavailable)";
            };
        }

    }

    /**
     * apply and tick each return true only when the mode changed, and since marks when STARTING
     * began.
     */
    public static final class LiveFallback {
        public static final double GRACE = 10.0;
        public static final double POLL_INTERVAL = 60.0;

        private LiveSyncMode mode = LiveSyncMode.OFF;
        private Instant since;
        /**
         * Set while a Connecting state is outstanding, so the next non-live state counts as a
         * failed attempt.
         */
        private boolean attempting;

        public LiveSyncMode mode() {
            return mode;
        }

        /**
         * A Connecting state after LIVE or OFF goes to STARTING. If a Waiting state follows, that
         * attempt has failed, so the mode becomes POLLING. A Waiting state with no attempt first
         * moves LIVE or OFF to STARTING instead. Signing out, or a Paused stop, goes to OFF.
         */
        public boolean apply(LiveConnectionState state, boolean signedIn, Instant now) {
            LiveSyncMode was = mode;
            if (!signedIn) {
                mode = LiveSyncMode.OFF;
                attempting = false;
            } else if (state instanceof Connected) {
                mode = LiveSyncMode.LIVE;
                attempting = false;
            } else if (state instanceof Connecting) {
                // Grade only a connection we have actually tried to make, not one that has not started.
                attempting = true;
                // STARTING and POLLING keep their mode and start time while reconnecting.
                if (mode == LiveSyncMode.LIVE || mode == LiveSyncMode.OFF) start(now);
            } else if (state instanceof Stopped st && st.why() instanceof Paused) {
                mode = LiveSyncMode.OFF;
                attempting = false;
            } else {
                if (attempting) {
                    mode = LiveSyncMode.POLLING;
                } else if (mode == LiveSyncMode.LIVE || mode == LiveSyncMode.OFF) {
                    start(now);
                }
                attempting = false;
            }
            return mode != was;
        }

        /**
         * Only STARTING can time out: 10 s or more after since it becomes POLLING, while 9.999 s
         * leaves it unchanged.
         */
        public boolean tick(Instant now) {
            if (mode == LiveSyncMode.STARTING
                    && since != null
                    && Duration.between(since, now).toMillis() >= GRACE * 1000) {
                mode = LiveSyncMode.POLLING;
                return true;
            }
            return false;
        }

        private void start(Instant now) {
            mode = LiveSyncMode.STARTING;
            since = now;
        }
    }

    /**
     * Only Connected reports isConnected, and IDLE is the shared Idle instance.
     */
    public sealed interface LiveConnectionState permits Idle, Connecting, Connected, Waiting, Stopped {
        default boolean isConnected() {
            return this instanceof Connected;
        }

        static public LiveConnectionState IDLE = new Idle();
    }

    public record Idle() implements LiveConnectionState {}

    public record Connecting(int attempt) implements LiveConnectionState {}

    public record Connected(Instant since) implements LiveConnectionState {}

    public record Waiting(double seconds, int attempt) implements LiveConnectionState {}

    public record Stopped(LiveStop why) implements LiveConnectionState {}

    public enum LiveTokenRenewal { RENEWED, SIGNED_OUT, FAILED }

    /**
     * Callbacks for token supply and renewal, connection, each event and each state change.
     */
    public record LiveEventsHooks(
            Supplier<String> accessToken,
            Function<String, LiveTokenRenewal> renew,
            Runnable connected,
            Consumer<LiveEvent> event,
            Consumer<LiveConnectionState> state) {
        /**
         * Leaves connected, event and state as no-ops that do nothing.
         */
        public LiveEventsHooks(
                Supplier<String> accessToken,
                Function<String, LiveTokenRenewal> renew) {
            this(accessToken, renew, () -> {}, e -> {}, s -> {});
        }
    }

}
