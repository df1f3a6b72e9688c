// Holds a stand-in for an OpenAI chat-completions service (an outside host); it answers computed from each request, with no network.
package com.evmevik.burin.core.assistant;

import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.extensions.ChatMessage;
import com.evmevik.burin.core.extensions.ChatRequest;
import com.evmevik.burin.core.extensions.ChatRole;
import com.evmevik.burin.core.extensions.ImageGeneratorConfig;
import com.evmevik.burin.core.extensions.ToolCall;
import com.evmevik.burin.core.extensions.ToolSchema;
import com.evmevik.burin.plugin.ai.HTTP;
import com.evmevik.burin.plugin.ai.OpenAIChatProvider;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A design prompt through the assistant: request out, streamed tool call back, decoded, recorded. */
class AssistantConversationTest {

    /**
     * One mapper both parses the request bodies and builds the streamed answers.
     */
    static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Stand-in for an OpenAI chat-completions service (an outside host) playing a model that
     * draws what it is asked: it reads the material centre from the system prompt and
     * "W by H" from the user's request, and, when create_rectangle is among the offered tools,
     * streams that call centred on the material, in the service's SSE format.
     */
    static final class DesignerServer implements HTTP.StreamSend {
        /**
         * Every request body, parsed, in the order received.
         */
        final List<JsonNode> bodies = new ArrayList<>();

        @Override
        public HTTP.StreamResponse open(HTTP.Request r) throws java.io.IOException {
            JsonNode body = JSON.readTree(r.body);
            bodies.add(body);
            JsonNode messages = body.get("messages");
            // The centre is read from the first message, the system prompt, as two decimal
            // numbers.
            Matcher c = Pattern.compile("Center point: \\(([\\d.]+), ([\\d.]+)\\)")
                    .matcher(messages.get(0).get("content").asText());
            // The size is the first "N by M" pair of whole numbers in the last message, the user's
            // request.
            Matcher size = Pattern.compile("(\\d+) by (\\d+)")
                    .matcher(messages.get(messages.size() - 1).get("content").asText());
            boolean offered = false;
            // Set when any offered tool's function name is create_rectangle.
            for (JsonNode t : body.get("tools")) offered |= t.get("function").get("name").asText().equals("create_rectangle");
            StringBuilder sse = new StringBuilder();
            // All three must hold to draw; otherwise the answer is a plain question that ends with
            // stop.
            if (c.find() && size.find() && offered) {
                double w = Double.parseDouble(size.group(1)), h = Double.parseDouble(size.group(2));
                // x and y are the lower-left corner: the centre less half the size, so a centre of
                // 152.4 and 100 by 50 give x 102.4 and y 127.4.
                ObjectNode args = JSON.createObjectNode()
                        .put("x", Double.parseDouble(c.group(1)) - w / 2).put("y", Double.parseDouble(c.group(2)) - h / 2)
                        .put("width", w).put("height", h).put("intent", "cut_through");
                ObjectNode text = JSON.createObjectNode().put("content", "A rectangle, centred.");
                ObjectNode call = JSON.createObjectNode();
                // One call at index 0 with id call_rect; its arguments go as a JSON string, as
                // args.toString().
                ObjectNode tc = call.putArray("tool_calls").addObject().put("index", 0).put("id", "call_rect");
                tc.putObject("function").put("name", "create_rectangle").put("arguments", args.toString());
                // Three events: the text delta, the tool-call delta, then an empty delta carrying
                // finish_reason tool_calls.
                chunk(sse, text, null);
                chunk(sse, call, null);
                chunk(sse, JSON.createObjectNode(), "tool_calls");
            } else {
                chunk(sse, JSON.createObjectNode().put("content", "What size?"), "stop");
            }
            // The stream ends with the [DONE] event.
            byte[] bytes = sse.append("data: [DONE]\n\n").toString().getBytes(StandardCharsets.UTF_8);
            // A one-element array lets the reader lambda record that it has run; the whole body
            // comes back on the first read and null after that.
            boolean[] sent = {false};
            return new HTTP.StreamResponse(200, () -> {
                if (sent[0]) return null;
                sent[0] = true;
                return bytes;
            });
        }

        /**
         * Wraps the delta as the first entry of choices, adds finish_reason only when one is
         * given, and writes it as one data event ended by a blank line.
         */
        static void chunk(StringBuilder sse, ObjectNode delta, String finish) {
            ObjectNode o = JSON.createObjectNode();
            ObjectNode choice = o.putArray("choices").addObject();
            choice.set("delta", delta);
            if (finish != null) choice.put("finish_reason", finish);
            sse.append("data: ").append(o).append("\n\n");
        }
    }

    @Test
    void promptBecomesDesignCommands() {
        // A context for a default JobSetup.
        AssistantContext context = new AssistantContext(new JobSetup());
        AssistantConversation conversation = new AssistantConversation();
        String prompt = "a 100 by 50 rectangle";
        // Builds the first request from the prompt before anything is recorded.
        ChatRequest request = conversation.request(prompt, context, "");
        // The request's system prompt is the one AssistantPrompt builds for this context.
        assertEquals(AssistantPrompt.system(context), request.system);
        List<String> offered = new ArrayList<>();
        for (ToolSchema t : request.tools) offered.add(t.name());
        // Every tool in AssistantTools.names is offered, in that order.
        assertEquals(AssistantTools.names, offered);

        DesignerServer server = new DesignerServer();
        OpenAIChatProvider provider = new OpenAIChatProvider(server);
        ImageGeneratorConfig config = new ImageGeneratorConfig("sk-test", "", "");
        List<String> shown = new ArrayList<>();
        // collect drives the provider's stream with its own handler and passes each piece of text
        // to shown as it arrives.
        AssistantReply reply = AssistantConversation.collect(on -> provider.stream(request, config, on), shown::add);
        assertEquals("A rectangle, centred.", reply.text);
        assertEquals(List.of("A rectangle, centred."), shown);
        // The reply ends on a tool use, matching the final finish_reason.
        assertTrue(reply.endsWithToolUse());

        // Decodes the calls against the context's limits.
        AssistantDecoder.Result result = new AssistantDecoder(context.limits()).decode(reply.toolCalls);
        assertTrue(result.rejected().isEmpty());
        AssistantCommand command = result.commands().get(0).command();
        // The default job is a 12 in (304.8 mm) square, so its centre is 152.4.
        assertEquals(new AssistantCommand.Rectangle(new Rect2(102.4, 127.4, 202.4, 177.4), 0, AssistantIntent.cutThrough),
                command);

        ToolCall call = reply.toolCalls.get(0);
        // Records the turn: the prompt, the reply and one result per tool call.
        conversation.record(prompt, reply, List.of(new AssistantConversation.ToolResult(call, "created G1")));
        List<ChatMessage> history = conversation.history();
        // The history holds the user message, the assistant message with its call, then the tool
        // result.
        assertEquals(List.of(ChatRole.user, ChatRole.assistant, ChatRole.tool), history.stream().map(ChatMessage::role).toList());
        assertEquals(prompt, history.get(0).text());
        assertEquals(List.of(call), history.get(1).toolCalls());
        // The tool result points back to the call by its id.
        assertEquals("call_rect", history.get(2).toolCallID());

        // The next request carries the recorded turn ahead of the new prompt.
        ChatRequest next = conversation.request("make it 120 by 60", context, "CURRENT DESIGN: G1");
        // The three recorded messages plus the new user message.
        assertEquals(4, next.messages.size());
        // The new user message puts the design text first, then a blank line, then the request
        // under USER REQUEST:.
        assertEquals("CURRENT DESIGN: G1\n\nUSER REQUEST:\nmake it 120 by 60", next.messages.get(3).text());
    }

    @Test
    void aPolygonTallerThanTheMaterialShrinksToFitIt() {
        // 200 wide and 100 tall: a polygon 160 across fits the width but not the height.
        AssistantDecoder decoder = new AssistantDecoder(new AssistantLimits(new Rect2(0, 0, 200, 100)));
        // The polygon's centre is kept and its radius cut from 80 to 50, the distance from the
        // centre to the top and bottom edges.
        AssistantCommand.Polygon polygon = (AssistantCommand.Polygon) decoder.decode(new ToolCall("p1",
                "create_polygon", "{\"cx\":100,\"cy\":50,\"radius\":80,\"sides\":6}")).command();
        assertEquals(new Vec2(100, 50), polygon.center());
        assertEquals(50, polygon.radius(), 1e-9);
    }

    @Test
    void continuationRoundJoinsTheSameTurn() {
        AssistantConversation conversation = new AssistantConversation();
        ToolCall first = new ToolCall("c1", "create_text", "{}");
        ToolCall second = new ToolCall("c2", "suggest_toolpath", "{}");
        // The first round, with the user's message, one call and its result.
        conversation.record("a sign", new AssistantReply("", false, List.of(first), null, "tool_calls"),
                List.of(new AssistantConversation.ToolResult(first, "created G1")));
        // The follow-up round adds an assistant message and a tool result with no user message
        // between.
        conversation.recordContinuation(new AssistantReply("Done.", false, List.of(second), null, "tool_calls"),
                List.of(new AssistantConversation.ToolResult(second, "noted")));
        List<ChatMessage> history = conversation.history();
        assertEquals(List.of(ChatRole.user, ChatRole.assistant, ChatRole.tool, ChatRole.assistant, ChatRole.tool),
                history.stream().map(ChatMessage::role).toList());
        // The last entry is the result of the second call.
        assertEquals("c2", history.get(4).toolCallID());
        // With no new user message the continuation stays in the first turn, so trimming keeps it whole.
        assertEquals(history, AssistantConversation.trim(history, 0));
    }
}
