/*
 * Checks how a reply's talk of machining is weighed against what it records: spotting toolpath
 * words, counting only SuggestToolpath references that the resolver accepts, recognising a bare
 * None answer, and that a decoded generate_relief call neither makes vectors nor counts as a
 * toolpath.
 */
package com.evmevik.burin.core.assistant;

import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.extensions.ToolCall;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Whether a reply recorded the machining it talks about, and the relief command it may carry instead. */
class AssistantToolpathCheckTest {

    @Test
    void describedOperationCountsOnlyWhenARecordedReferenceResolves() {
        assertTrue(AssistantToolpathCheck.mentionsToolpaths("I'd pocket G2 6 mm deep, then cut it out."));
        assertTrue(AssistantToolpathCheck.mentionsToolpaths("A V-carve toolpath suits the lettering."));
        assertFalse(AssistantToolpathCheck.mentionsToolpaths("Here's a sign with rounded corners."));

        List<AssistantCommand> commands = List.of(
                new AssistantCommand.Rectangle(new com.evmevik.burin.core.Rect2(0, 0, 10, 10), AssistantIntent.pocket),
                new AssistantCommand.SuggestToolpath(List.of("G9"), AssistantIntent.pocket));
        // The Rectangle carries pocket intent yet does not count; only the SuggestToolpath
        // reference G9 is offered to the resolver, so a resolver knowing only G2 gives false.
        assertFalse(AssistantToolpathCheck.recordsToolpath(commands, ref -> ref.equals("G2")));
        assertTrue(AssistantToolpathCheck.recordsToolpath(commands, ref -> ref.equals("G9")));

        // Surrounding whitespace and bold markers are allowed, but a sentence that merely begins
        // with None is not an answer of none.
        assertTrue(AssistantToolpathCheck.saysNone(" **None.**\n"));
        assertFalse(AssistantToolpathCheck.saysNone("None of these need a toolpath."));
    }

    @Test
    void reliefCallIsNeitherVectorsNorAToolpath() {
        AssistantDecoder decoder = new AssistantDecoder(new AssistantContext(new JobSetup()).limits());
        AssistantDecoder.Decoded d = decoder.decode(new ToolCall("r1", "generate_relief",
                "{\"prompt\":\"a wild turkey\",\"width\":-5,\"reference\":\"  \"}"));
        AssistantCommand.Relief relief = (AssistantCommand.Relief) d.command();
        assertEquals("a wild turkey", relief.prompt());
        assertNull(relief.width());
        assertNull(relief.reference());
        assertEquals("generate_relief", relief.toolName());
        assertEquals("relief: a wild turkey", relief.summary());
        assertNull(relief.intent());
        assertFalse(relief.createsVectors());
        // Even a resolver that accepts every reference finds nothing recorded in a relief command.
        assertFalse(AssistantToolpathCheck.recordsToolpath(List.of(relief), ref -> true));
    }
}
