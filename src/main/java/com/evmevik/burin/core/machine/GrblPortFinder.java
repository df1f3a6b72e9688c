/*
 * Finds the TCP port on which a networked controller answers. find first tries the configured port
 * through the caller's PortTry. If that throws, find reads the device's settings page through
 * HttpFetch and parses it with parseSettings. It then either reports Telnet as switched off or
 * tries the learned port and the common ports, up to maxTries attempts in total. Found and
 * NoAnswer carry the ports attempted, in order; fetch matches HttpFetch, and the last three
 * methods build the messages for each outcome.
 */
package com.evmevik.burin.core.machine;

import com.fasterxml.jackson.databind.JsonNode;
import com.evmevik.burin.core.BurinJson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class GrblPortFinder {
    private GrblPortFinder() {
    }

    /**
     * Fallback ports, tried in this order after any port learned from the device's settings.
     */
    public static final List<Integer> commonPorts = List.of(23, 8080);

    /**
     * Cap on the total number of ports attempted, the configured one included. For example, with
     * configured 23 and learned 2323, the attempts are 23, 2323 and 8080; the 23 from commonPorts
     * is skipped as a duplicate and does not use up a try.
     */
    public static final int maxTries = 3;

    /**
     * Used as both the connect timeout and the read timeout in fetch, in milliseconds.
     */
    public static final int httpTimeoutMs = 4000;

    /**
     * Sealed with no permits clause, so the records declared in this file are its only
     * implementations.
     */
    public sealed interface Result {
    }

    /**
     * tried lists every port attempted, in order, and ends with port.
     */
    public record Found(int port, List<Integer> tried) implements Result {
    }

    /**
     * The settings explicitly disabled Telnet, so no further ports were tried.
     */
    public record TelnetOff() implements Result {
    }

    /**
     * detail describes only the configured port's failure; failures on later ports are not
     * recorded.
     */
    public record NoAnswer(String detail, List<Integer> tried) implements Result {
    }

    /**
     * Any exception it throws is treated the same as having no settings.
     */
    public interface HttpFetch {
        String get(String url) throws Exception;
    }

    /**
     * Success means returning normally; any thrown exception counts as a failed port.
     */
    public interface PortTry {
        void connect(int port) throws Exception;
    }

    /**
     * Either field is null when the settings page gave no usable value for it.
     */
    public record TelnetSettings(Boolean enabled, Integer port) {
    }

    public static String settingsURL(String host) {
        return "http://" + host + "/command?commandText=%5BESP400%5D";
    }

    public static Result find(String host, int configured, HttpFetch http, PortTry tcp) {
        var tried = new ArrayList<Integer>();
        tried.add(configured);

        try {
            tcp.connect(configured);
            return new Found(configured, List.copyOf(tried));
        } catch (Exception e) {
            // Only the configured port's failure is described, and it becomes the NoAnswer detail.
            var detail = TcpLink.describe(e);

            // The configured port failed — ask the machine's web interface for its Telnet
            // settings. A failed read just leaves us to try the common ports below.
            TelnetSettings telnet = null;
            try {
                telnet = parseSettings(http.get(settingsURL(host)));
            } catch (Exception ignored) {
            }

            // Only an explicit disable stops the search; an absent or unreadable enable flag still
            // lets ports be tried.
            if (telnet != null && Boolean.FALSE.equals(telnet.enabled())) {
                return new TelnetOff();
            }

            // Learned port first, then the common defaults. The number of tries is capped.
            var candidates = new ArrayList<Integer>();
            if (telnet != null && telnet.port() != null) {
                candidates.add(telnet.port());
            }
            candidates.addAll(commonPorts);

            for (var port : candidates) {
                // tried already holds the configured port, so at most maxTries - 1 further ports
                // are attempted.
                if (tried.size() >= maxTries) {
                    break;
                }
                // A candidate equal to the configured port, or repeated in the list, is skipped
                // without using up a try.
                if (tried.contains(port)) {
                    continue;
                }
                tried.add(port);
                try {
                    tcp.connect(port);
                    return new Found(port, List.copyOf(tried));
                } catch (Exception ignored) {
                }
            }

            return new NoAnswer(detail, List.copyOf(tried));
        }
    }

    /**
     * Expects a JSON object whose "EEPROM" array holds entries with a "P" name and a "V" value.
     * Returns null for null input, for unparseable JSON, when the array is missing, or when
     * neither Telnet setting is found.
     */
    public static TelnetSettings parseSettings(String body) {
        if (body == null) {
            return null;
        }

        JsonNode root;
        try {
            // Any parse error gives null rather than propagating.
            root = BurinJson.mapper().readTree(body.strip());
        } catch (IOException | RuntimeException e) {
            return null;
        }

        if (root == null || !root.isObject()) {
            return null;
        }
        var list = root.get("EEPROM");
        if (list == null || !list.isArray()) {
            return null;
        }

        Boolean enabled = null;
        Integer port = null;
        for (var item : list) {
            // path() plus asText("") yields empty text for a missing key, so entries lacking P or
            // V match nothing.
            var p = item.path("P").asText("");
            var v = item.path("V").asText("").strip();
            if (p.equalsIgnoreCase("Telnet/Enable")) {
                // Values other than "1" or "0" leave enabled unchanged; if several entries match,
                // the last valid one wins.
                if (v.equals("1")) {
                    enabled = true;
                } else if (v.equals("0")) {
                    enabled = false;
                }
            } else if (p.equalsIgnoreCase("Telnet/Port")) {
                var n = Grbl.parseInt(v);
                // Values that don't parse, and ports outside 1 to 65535, are ignored.
                if (n != null && n > 0 && n <= 65535) {
                    port = n;
                }
            }
        }

        return (enabled == null && port == null) ? null : new TelnetSettings(enabled, port);
    }

    /**
     * Any status other than 200 becomes an IOException carrying the code, and the connection is
     * disconnected in every case.
     */
    public static String fetch(String url) throws IOException {
        var connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(httpTimeoutMs);
        connection.setReadTimeout(httpTimeoutMs);
        connection.setUseCaches(false);

        try {
            var code = connection.getResponseCode();
            if (code != 200) {
                throw new IOException("HTTP " + code);
            }
            // Cap the amount read from the device.
            try (var in = connection.getInputStream()) {
                var body = new ByteArrayOutputStream();
                var buf = new byte[8192];
                int read;
                // The read happens before the size check, so reading stops on the first read after
                // the body reaches 256 KiB and that chunk is dropped. The body may therefore run
                // up to one 8192-byte buffer past the limit.
                while ((read = in.read(buf)) >= 0 && body.size() < 256 * 1024) {
                    body.write(buf, 0, read);
                }
                return new String(body.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    public static String telnetOff(String noun, String host) {
        return "The " + noun + "'s network connection (Telnet) is turned off. "
                + "Open http://" + host + " in a browser, turn Telnet on in its settings, then try again.";
    }

    /**
     * The Wi-Fi name clause is left out when ssid is null or empty.
     */
    public static String noAnswer(String noun, String host, String device, String ssid) {
        return "No answer from " + host + ". Is the " + noun + " switched on, and is this "
                + device + " on its Wi-Fi network"
                + (ssid == null || ssid.isEmpty() ? "?" : " (“" + ssid + "”)?");
    }

    public static String found(String noun, int port) {
        return "Found the " + noun + "'s GRBL port: " + port + ".";
    }
}
