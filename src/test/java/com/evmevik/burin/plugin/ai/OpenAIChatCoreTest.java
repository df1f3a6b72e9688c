// Holds a stand-in for an OpenAI-compatible chat-completions service (an outside host); it answers computed from each request, with no network.
package com.evmevik.burin.plugin.ai;

import com.evmevik.burin.core.extensions.ChatError;
import com.evmevik.burin.core.extensions.ChatEvent;
import com.evmevik.burin.core.extensions.ChatMessage;
import com.evmevik.burin.core.extensions.ChatProvider;
import com.evmevik.burin.core.extensions.ChatRequest;
import com.evmevik.burin.core.extensions.ImageGeneratorConfig;
import com.evmevik.burin.core.extensions.ToolCall;
import com.evmevik.burin.core.extensions.ToolSchema;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** OpenAI and Gemini chat over the shared chat-completions SSE wire, against a stand-in server. */
class OpenAIChatCoreTest {

    /**
     * One shared mapper for parsing request bodies and building the SSE chunks.
     */
    static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Stand-in for an OpenAI-compatible chat-completions service (an outside host). It checks the
     * bearer key and answers in the service's SSE stream format, computed from the request: the
     * reply repeats the last user text, calls the first offered tool with the message count as its
     * argument, and reports usage from the request's size. The bytes arrive in 7-byte chunks with
     * CRLF line ends, so events and lines straddle chunk boundaries.
     */
    static final class CompletionsServer implements HTTP.StreamSend {
        /**
         * The only key the server accepts, compared as "Bearer " + key against the Authorization
         * header.
         */
        final String key;
        final List<HTTP.Request> requests = new ArrayList<>();

        CompletionsServer(String key) { this.key = key; }

        @Override
        public HTTP.StreamResponse open(HTTP.Request r) throws java.io.IOException {
            requests.add(r);
            // An unauthorised request still gets a chunked stream, with status 401 and a JSON
            // error body that the provider must parse.
            if (!("Bearer " + key).equals(r.header("Authorization"))) {
                return response(401, "{\"error\":{\"message\":\"Incorrect API key provided\",\"type\":\"invalid_request_error\"}}");
            }
            JsonNode body = JSON.readTree(r.body);
            // The bad-response test reaches this branch by passing "overloaded" as the config's
            // third value, which ends up as the body's model.
            if (body.path("model").asText().equals("overloaded")) {
                // Some servers answer 200 with a plain JSON error instead of a stream.
                return response(200, "{\"error\":{\"message\":\"The model is overloaded\"}}");
            }
            JsonNode messages = body.get("messages");
            JsonNode last = messages.get(messages.size() - 1);
            JsonNode content = last.get("content");
            // The last message's content may be a plain string or an array of parts; for an array,
            // only the first part's text is used.
            String said = content.isTextual() ? content.asText() : content.get(0).get("text").asText();
            String reply = "You said: " + said;
            // Opens with an SSE comment line, which the client has to skip.
            StringBuilder sse = new StringBuilder(": keep-alive\r\n\r\n");
            // Splits the reply across two deltas; for "You said: draw a star" (21 characters) half
            // is 10, giving "You said: " and "draw a star".
            int half = reply.length() / 2;
            event(sse, choice(delta().put("content", reply.substring(0, half)), null));
            event(sse, choice(delta().put("content", reply.substring(half)), null));
            JsonNode tools = body.get("tools");
            if (tools != null) {
                // The arguments are cut after five characters, so {"mes arrives with the id and
                // name, and sages":2} arrives in a second delta that carries only index 0; the
                // client must join fragments by index.
                String args = "{\"messages\":" + messages.size() + "}";
                ObjectNode first = JSON.createObjectNode().put("index", 0).put("id", "call_" + messages.size())
                        .put("type", "function");
                first.putObject("function").put("name", tools.get(0).get("function").get("name").asText())
                        .put("arguments", args.substring(0, 5));
                ObjectNode rest = JSON.createObjectNode().put("index", 0);
                rest.putObject("function").put("arguments", args.substring(5));
                ObjectNode d1 = delta(); d1.putArray("tool_calls").add(first);
                ObjectNode d2 = delta(); d2.putArray("tool_calls").add(rest);
                event(sse, choice(d1, null));
                event(sse, choice(d2, null));
            }
            // The final choice has an empty delta and finish_reason tool_calls when tools were
            // offered, otherwise stop.
            event(sse, choice(delta(), tools != null ? "tool_calls" : "stop"));
            // Usage comes in its own event, with an empty choices array, after the finish event.
            ObjectNode usage = JSON.createObjectNode();
            usage.putArray("choices");
            // Integer division: prompt tokens are body bytes / 4 and completion tokens are reply
            // characters / 4, so 21 / 4 gives 5.
            usage.putObject("usage").put("prompt_tokens", r.body.length / 4).put("completion_tokens", reply.length() / 4);
            event(sse, usage.toString());
            // The [DONE] sentinel closes the stream after the usage event.
            sse.append("data: [DONE]\r\n\r\n");
            return response(200, sse.toString());
        }

        static ObjectNode delta() { return JSON.createObjectNode(); }

        /**
         * Builds one chunk holding a single choice at index 0; finish_reason is written as JSON
         * null when none is given.
         */
        static String choice(ObjectNode delta, String finish) {
            ObjectNode c = JSON.createObjectNode();
            c.put("index", 0).set("delta", delta);
            if (finish != null) c.put("finish_reason", finish); else c.putNull("finish_reason");
            ObjectNode o = JSON.createObjectNode().put("object", "chat.completion.chunk");
            o.putArray("choices").add(c);
            return o.toString();
        }

        /**
         * Each event is one data line followed by a blank line, both ending in CRLF.
         */
        static void event(StringBuilder sse, String json) { sse.append("data: ").append(json).append("\r\n\r\n"); }

        /**
         * The one-element array lets the lambda advance its read position; each call returns the
         * next chunk of up to 7 bytes and null once everything is sent, so 20 bytes arrive as 7, 7
         * and 6.
         */
        static HTTP.StreamResponse response(int status, String text) {
            byte[] all = text.getBytes(StandardCharsets.UTF_8);
            int[] at = {0};
            return new HTTP.StreamResponse(status, () -> {
                if (at[0] >= all.length) return null;
                byte[] chunk = Arrays.copyOfRange(all, at[0], Math.min(all.length, at[0] + 7));
                at[0] += chunk.length;
                return chunk;
            });
        }
    }

    /**
     * Temperature 0.5 and the 256-token limit are the values the provider tests look for in the
     * sent body.
     */
    static ChatRequest request() {
        return new ChatRequest("You are a designer.", List.of(ChatMessage.user("draw a star")),
                List.of(new ToolSchema("create_polygon", "Draw a polygon.", "{\"type\":\"object\"}")), 0.5, 256);
    }

    static List<ChatEvent> stream(ChatProvider p, ChatRequest r, String key) {
        List<ChatEvent> events = new ArrayList<>();
        // Collects every event passed to the callback while stream runs; the key goes in as the
        // config's first value.
        p.stream(r, new ImageGeneratorConfig(key, "", ""), events::add);
        return events;
    }

    static String text(List<ChatEvent> events) {
        StringBuilder s = new StringBuilder();
        // Joins only Text events, so the two split deltas read back as one reply.
        for (ChatEvent e : events) if (e instanceof ChatEvent.Text t) s.append(t.text());
        return s.toString();
    }

    static void assertStreamedTurn(List<ChatEvent> events, HTTP.Request sent) {
        assertEquals("You said: draw a star", text(events));
        List<ToolCall> calls = new ArrayList<>();
        for (ChatEvent e : events) if (e instanceof ChatEvent.Call c) calls.add(c.call());
        // System prompt + one user message.
        assertEquals(List.of(new ToolCall("call_2", "create_polygon", "{\"messages\":2}")), calls);
        // Usage must equal what the server computed from the exact bytes that were sent.
        assertTrue(events.contains(ChatEvent.usage(sent.body.length / 4, "You said: draw a star".length() / 4)));
        assertTrue(events.contains(ChatEvent.done("tool_calls")));
        // Exactly one Done event is expected, although the stream carries both a finish reason and
        // [DONE].
        assertEquals(1, events.stream().filter(e -> e instanceof ChatEvent.Done).count());
    }

    @Test
    void openAIStreamsTextToolCallsAndUsage() throws Exception {
        CompletionsServer server = new CompletionsServer("sk-good");
        // The key has a leading space and a trailing newline, yet the checks below need the server
        // to have accepted it as sk-good.
        List<ChatEvent> events = stream(new OpenAIChatProvider(server), request(), " sk-good\n");
        HTTP.Request sent = server.requests.get(0);
        assertEquals("https://api.openai.com/v1/chat/completions", sent.url);
        JsonNode body = JSON.readTree(sent.body);
        assertEquals("gpt-4o-mini", body.get("model").asText());
        assertEquals(256, body.get("max_completion_tokens").asInt());
        // This body uses max_completion_tokens and leaves out temperature, even though the request
        // sets 0.5.
        assertFalse(body.has("temperature"));
        assertStreamedTurn(events, sent);
    }

    @Test
    void geminiStreamsThroughTheSameWire() throws Exception {
        CompletionsServer server = new CompletionsServer("g-key");
        List<ChatEvent> events = stream(new GeminiChatProvider(server), request(), "g-key");
        HTTP.Request sent = server.requests.get(0);
        assertEquals("https://generativelanguage.googleapis.com/v1beta/openai/chat/completions", sent.url);
        JsonNode body = JSON.readTree(sent.body);
        assertEquals("gemini-3.8-flash", body.get("model").asText());
        // This variant sends max_tokens and keeps the temperature.
        assertEquals(256, body.get("max_tokens").asInt());
        assertEquals(0.5, body.get("temperature").asDouble());
        assertStreamedTurn(events, sent);
    }

    @Test
    void httpErrorBecomesChatErrorHttp() {
        CompletionsServer server = new CompletionsServer("sk-good");
        // error.message from the 401 body becomes the error's detail.
        ChatError e = assertThrows(ChatError.class, () -> stream(new OpenAIChatProvider(server), request(), "sk-wrong"));
        assertEquals(ChatError.Kind.http, e.kind);
        assertEquals(401, e.status);
        assertEquals("Incorrect API key provided", e.detail);
    }

    @Test
    void missingKeyFailsBeforeAnyRequest() {
        CompletionsServer server = new CompletionsServer("sk-good");
        for (ChatProvider p : List.of(new OpenAIChatProvider(server), new GeminiChatProvider(server))) {
            // A key made only of whitespace counts as missing, and the error detail is the
            // provider's name.
            ChatError e = assertThrows(ChatError.class, () -> stream(p, request(), " \n"));
            assertEquals(ChatError.Kind.missingAPIKey, e.kind);
            assertEquals(p.name(), e.detail);
        }
        // Neither provider reached the server.
        assertTrue(server.requests.isEmpty());
    }

    @Test
    void jsonErrorBodyOnSuccessStatusIsABadResponse() {
        CompletionsServer server = new CompletionsServer("sk-good");
        List<ChatEvent> events = new ArrayList<>();
        ChatError e = assertThrows(ChatError.class, () -> new OpenAIChatProvider(server).stream(request(),
                new ImageGeneratorConfig("sk-good", "", "overloaded"), events::add));
        assertEquals(ChatError.Kind.badResponse, e.kind);
        assertEquals("The model is overloaded", e.detail);
        // No event is delivered before the error is thrown.
        assertTrue(events.isEmpty());
    }
}
