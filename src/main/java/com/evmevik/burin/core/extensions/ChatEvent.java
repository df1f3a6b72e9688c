package com.evmevik.burin.core.extensions;

/** One piece of a streamed chat reply, in arrival order. */
public sealed interface ChatEvent permits ChatEvent.Text, ChatEvent.Call, ChatEvent.Usage, ChatEvent.Done {

    /** A fragment of the reply's text; fragments join in order. */
    record Text(String text) implements ChatEvent {}

    /** One whole tool call. */
    record Call(ToolCall call) implements ChatEvent {}

    /** Token counts for the turn. */
    record Usage(int input, int output) implements ChatEvent {}

    /** The end of the turn, with the provider's raw stop reason. */
    record Done(String stopReason) implements ChatEvent {}

    static ChatEvent text(String text) { return new Text(text); }

    static ChatEvent toolCall(ToolCall call) { return new Call(call); }

    static ChatEvent usage(int input, int output) { return new Usage(input, output); }

    static ChatEvent done(String stopReason) { return new Done(stopReason); }
}
