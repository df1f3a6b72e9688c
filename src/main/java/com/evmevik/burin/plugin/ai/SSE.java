package com.evmevik.burin.plugin.ai;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Server-Sent Events decoder: turns a byte stream into discrete (event name, payload) pairs, handling
 * {@code event}/{@code data} fields, comments, and blank-line dispatch; other fields are ignored.
 * Payloads are kept raw; callers interpret them.
 *
 * <p>This only frames the bytes; what each event means stays in the calling backend.
 */
final class SSE {
  private SSE() {}

  /** One dispatched event: its {@code event} field (nullable) and the joined {@code data} payload. */
  record Event(String event, String data) {}

  /**
   * Incremental parser. Feed it raw chunks as they arrive; it buffers partial lines across chunk
   * boundaries and returns the events completed by each chunk.
   */
  static final class Parser {

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private String event;
    private final List<String> data = new ArrayList<>();

    /** Feed one chunk; returns any events it completed. */
    List<Event> feed(byte[] chunk) {
      buffer.write(chunk, 0, chunk.length);
      var out = new ArrayList<Event>();
      // Copies all buffered bytes each call, so a long unterminated line is rescanned on every
      // chunk.
      var all = buffer.toByteArray();
      var start = 0;
      for (var i = 0; i < all.length; i++) {
        if (all[i] != '\n') continue;
        var end = i;
        // Only a CR directly before the LF is stripped; a lone CR is not treated as a line end.
        if (end > start && all[end - 1] == '\r') end--; // tolerate CRLF
        var line = Json.decode(Arrays.copyOfRange(all, start, end));
        start = i + 1;
        if (line.isEmpty()) {
          var e = flush();
          if (e != null) out.add(e);
        } else if (!line.startsWith(":")) {
          var colon = line.indexOf(':');
          if (colon < 0) {
            // A bare "data" line with no colon adds an empty data line.
            if (line.equals("data")) data.add("");
            continue;
          }
          var field = line.substring(0, colon);
          var value = line.substring(colon + 1);
          // Only one leading space is removed, per SSE; further spaces stay in the value.
          if (value.startsWith(" ")) value = value.substring(1);
          switch (field) {
            case "event" -> event = value;
            case "data" -> data.add(value);
            default -> {} /* id/retry/unknown: ignored */
          }
        }
      }
      // Keeps only the unterminated tail for the next chunk.
      buffer.reset();
      buffer.write(all, start, all.length - start);
      return out;
    }

    /** Flush any trailing event at end of stream. */
    List<Event> finish() {
      var out = new ArrayList<Event>();
      // A synthetic newline completes a trailing partial line before the final flush.
      if (buffer.size() > 0) out.addAll(feed(new byte[]{ '\n' }));
      var e = flush();
      if (e != null) out.add(e);
      return out;
    }

    private Event flush() {
      // An event with no data lines is dropped, even if it had an event name; several lines join
      // with "\n".
      var e = data.isEmpty() ? null : new Event(event, String.join("\n", data));
      event = null;
      data.clear();
      return e;
    }
  }
}
