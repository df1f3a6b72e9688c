package com.evmevik.burin.plugin.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.evmevik.burin.core.extensions.ChatAttachment;
import com.evmevik.burin.core.extensions.ChatError;
import com.evmevik.burin.core.extensions.ChatEvent;
import com.evmevik.burin.core.extensions.ChatMessage;
import com.evmevik.burin.core.extensions.ChatRequest;
import com.evmevik.burin.core.extensions.ToolCall;
import com.evmevik.burin.core.extensions.ToolSchema;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

/**
 * Shared OpenAI-compatible chat-completions wire. OpenAI and local servers speak this shape, so
 * their providers are thin shells over it.
 *
 * <p>{@link #stream} demultiplexes the stream's interleaved text and tool-call deltas: {@code content}
 * strings flow out as text fragments, while {@code tool_calls} fragments accumulate by streaming
 * {@code index} and are flushed as whole {@link ToolCall}s on {@code finish_reason}. Usage arrives on
 * a trailing chunk (requested via {@code stream_options}).
 */
final class OpenAIChatCore {
  private OpenAIChatCore() {}

  /**
   * Tool-call fragments stream interleaved: the first frame carries the id and name, later frames
   * append to the arguments string, and a {@code tool_calls} array can carry several calls at once,
   * distinguished by {@code index} or, when no index is sent, by their {@code id}.
   */
  static final class ToolCallAccumulator {

    // One tool call under construction: an id, a name, and an argument-JSON buffer.
    private static final class Call {
      String id = "", name = "", arguments = "";
      // The provider's raw `extra_content` JSON, kept as compact text and echoed on follow-up turns.
      String extra;
    }

    /**
     * Keyed by stream index; TreeMap keeps toolCalls() in index order and makes lastKey() the
     * newest call.
     */
    private final TreeMap<Integer, Call> calls = new TreeMap<>();

    /** Fold one streamed tool-call fragment into the list of pending calls. */
    synchronized void append(JsonNode tc) {
      var id = Json.string(tc, "id");
      var fn = Json.object(tc, "function");
      var name = Json.string(fn, "name");
      var args = Json.string(fn, "arguments");
      var i = Json.integer(tc, "index");
      Integer existing = null;
      // Looking up by id is only needed when the fragment has no index; an index always wins.
      if (i == null && id != null) {
        for (var entry : calls.entrySet())
          if (entry.getValue().id.equals(id)) { existing = entry.getKey(); break; }
      }
      int idx;
      if (i != null) idx = i;
      else if (existing != null) idx = existing;
      else if (name == null && id == null) idx = calls.isEmpty() ? 0 : calls.lastKey(); // anonymous continuation fragment
      else idx = calls.isEmpty() ? 0 : calls.lastKey() + 1; // a new call sent without an index
      var c = calls.computeIfAbsent(idx, k -> new Call());
      // Empty ids never overwrite, so a later fragment with an empty id keeps the first one.
      if (id != null && !id.isEmpty()) c.id = id;
      var extra = tc.get("extra_content");
      if (extra != null && (extra.isObject() || extra.isArray())) c.extra = Json.text(extra);
      if (name != null && !name.isEmpty()) c.name = name; // the name arrives whole in the first fragment
      // Arguments concatenate in arrival order, e.g. "{\"a\"" then ":1}" gives {"a":1}.
      if (args != null) c.arguments += args; // arguments stream as string fragments
    }

    /** The assembled tool calls, in index order, dropping any that never received a name. */
    synchronized List<ToolCall> toolCalls() {
      var out = new ArrayList<ToolCall>();
      for (var entry : calls.entrySet()) {
        int i = entry.getKey();
        var c = entry.getValue();
        // A slot that only ever got arguments or an id cannot be called, so it is dropped.
        if (c.name.isEmpty()) continue;
        // A missing id gets a one-based fallback, e.g. the call at key 0 becomes "call_1"; empty
        // arguments become "{}".
        out.add(new ToolCall(c.id.isEmpty() ? "call_" + (i + 1) : c.id, c.name,
            c.arguments.isEmpty() ? "{}" : c.arguments, c.extra));
      }
      return out;
    }
  }

  /**
   * Build the OpenAI-shaped request body: the chat {@code messages} (system, user with optional
   * text/image/attachment content, assistant with optional {@code tool_calls}, tool)
   * plus the function {@code tools} list when offered.
   *
   * @param tokenField      the field that carries the output-token limit ({@code max_tokens} or
   *                        {@code max_completion_tokens}); the caller picks it.
   * @param sendTemperature whether the request's temperature is sent.
   */
  static Map<String, Object> body(ChatRequest r, String model, String tokenField, boolean sendTemperature) {
    return body(r, model, tokenField, sendTemperature, false);
  }

  /**
   * {@link #body(ChatRequest, String, String, boolean)} plus {@code nativePdf}: send PDF
   * attachments as OpenAI-style {@code file} parts instead of their extracted text.
   */
  static Map<String, Object> body(ChatRequest r, String model, String tokenField, boolean sendTemperature,
      boolean nativePdf) {
    List<Object> messages = new ArrayList<>();
    // The request-level system prompt always goes first, ahead of any system messages in the
    // history.
    if (!r.system.isEmpty()) messages.add(map("role", "system", "content", r.system));

    for (var m : r.messages) {
      switch (m.role()) {
        case system -> messages.add(map("role", "system", "content", m.text()));
        case user -> {
          // Images and attachments ride as content parts; PDFs go as file parts when nativePdf is set,
          // otherwise as their extracted text.
          if (m.images().isEmpty() && m.attachments().isEmpty()) {
            messages.add(map("role", "user", "content", m.text()));
          } else {
            List<Object> parts = new ArrayList<>();
            parts.add(map("type", "text", "text", m.text()));
            for (var img : m.images())
              parts.add(map("type", "image_url", "image_url",
                  map("url", "data:image/png;base64," + Base64.getEncoder().encodeToString(img))));
            for (var a : m.attachments()) parts.add(part(a, nativePdf));
            messages.add(map("role", "user", "content", parts));
          }
        }
        case assistant -> {
          var msg = map("role", "assistant", "content", m.text());
          if (!m.toolCalls().isEmpty()) {
            var calls = new ArrayList<Object>();
            for (var c : m.toolCalls()) {
              // Echo the provider's extra_content verbatim.
              var call = map("id", c.id(), "type", "function",
                  "function", map("name", c.name(), "arguments", c.argumentsJSON()));
              if (c.providerDataJSON() != null) {
                var obj = Json.parseValue(c.providerDataJSON());
                // Provider data that fails to parse is left out instead of being sent as a string.
                if (obj != null) call.put("extra_content", obj);
              }
              calls.add(call);
            }
            msg.put("tool_calls", calls);
            // With tool calls and no text, content becomes null in place of an empty string.
            if (m.text().isEmpty()) msg.put("content", null);
          }
          messages.add(msg);
        }
        case tool -> messages.add(map("role", "tool", "tool_call_id",
            m.toolCallID() == null ? "" : m.toolCallID(), "content", m.text()));
      }
    }

    var body = map("model", model, "messages", messages, "stream", true,
        "stream_options", map("include_usage", true));
    // The limit is written under whichever field name the caller chose.
    body.put(tokenField, r.maxOutputTokens);
    // Temperature is only sent when the caller allows it.
    if (sendTemperature && r.temperature != null) body.put("temperature", r.temperature);
    if (!r.tools.isEmpty()) {
      List<Object> tools = new ArrayList<>();
      for (var t : r.tools)
        tools.add(map("type", "function", "function",
            map("name", t.name(), "description", t.description(), "parameters", t.parameters())));
      body.put("tools", tools);
      body.put("tool_choice", "auto");
    }
    return body;
  }

  /**
   * One chat-compose attachment as a content part. Images become {@code image_url} data URLs; a PDF
   * is a native {@code file} part when {@code nativePdf} and its wrapped text otherwise; every other
   * attachment is just its wrapped text.
   */
  static Map<String, Object> part(ChatAttachment a, boolean nativePdf) {
    return switch (a.kind()) {
      case image -> map("type", "image_url", "image_url", map("url", a.dataURL()));
      case pdf -> nativePdf
          ? map("type", "file", "file", map("filename", a.name(), "file_data", a.dataURL()))
          : map("type", "text", "text", a.wrappedText());
      default -> map("type", "text", "text", a.wrappedText());
    };
  }

  /**
   * Stream a request, emitting text fragments as they arrive and tool calls once the stream finishes.
   * The {@code [DONE]} sentinel is skipped; an inline {@code error} object maps to
   * {@link ChatError#badResponse}.
   */
  static void stream(HTTP.Request request, HTTP.StreamSend send, Consumer<ChatEvent> onEvent) {
    var calls = new ToolCallAccumulator();
    // Array holder so the event lambda can set the flag that is read after streaming returns.
    boolean[] finished = { false };
    ChatHTTP.events(request, send, e -> {
      var payload = Json.trimWhitespaces(e.data());
      if (payload.equals("[DONE]")) return;
      var obj = Json.parse(payload);
      if (obj == null || !obj.isObject()) return;

      var err = Json.object(obj, "error");
      if (err != null) {
        var m = Json.string(err, "message");
        // Throwing inside the callback ends the stream with the server's message, or "error" when
        // none is given.
        throw ChatError.badResponse(m != null ? m : "error");
      }
      // Usage may arrive on a chunk with no choices.
      var usage = Json.object(obj, "usage");
      var in = Json.integer(usage, "prompt_tokens");
      var out = Json.integer(usage, "completion_tokens");
      // Usage is only reported when both counts are present.
      if (in != null && out != null) onEvent.accept(ChatEvent.usage(in, out));

      var choice = Json.firstObject(obj, "choices");
      if (choice == null) return;
      var delta = Json.object(choice, "delta");
      if (delta != null) {
        var text = Json.string(delta, "content");
        if (text != null && !text.isEmpty()) onEvent.accept(ChatEvent.text(text));
        var tcs = Json.array(delta, "tool_calls");
        // The whole batch is skipped if any element is not an object.
        if (tcs != null && allObjects(tcs) ) for (var tc : tcs) calls.append(tc);
      }
      // finish_reason closes the (possibly parallel) tool calls, then ends the turn.
      var reason = Json.string(choice, "finish_reason");
      if (reason != null && !finished[0]) {
        finished[0] = true; // one done event per turn even if a server emits several finish chunks
        for (var call : calls.toolCalls()) onEvent.accept(ChatEvent.toolCall(call));
        onEvent.accept(ChatEvent.done(reason));
      }
    });
    // A server may close without a finish_reason; still deliver any whole tool calls + end the stream.
    if (!finished[0]) {
      for (var call : calls.toolCalls()) onEvent.accept(ChatEvent.toolCall(call));
      onEvent.accept(ChatEvent.done("stop"));
    }
  }

  /**
   * True for an empty array.
   */
  static boolean allObjects(JsonNode array) {
    for (var e : array) if (!e.isObject()) return false;
    return true;
  }

  /** Build an ordered string-keyed map from {@code key, value} pairs. */
  static Map<String, Object> map(Object... kv) {
    Map<String, Object> m = new LinkedHashMap<>();
    // Expects an even count with String keys; an odd count throws ArrayIndexOutOfBoundsException.
    for (var i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }
}
