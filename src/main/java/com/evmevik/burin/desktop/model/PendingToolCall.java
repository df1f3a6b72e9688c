package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.assistant.SceneGroup;
import com.evmevik.burin.core.extensions.ToolCall;

import java.util.List;
import java.util.function.Function;

/** A tool call and the function that produces its result from the scene groups. */
record PendingToolCall(ToolCall call, Function<List<SceneGroup>, String> make) {}
