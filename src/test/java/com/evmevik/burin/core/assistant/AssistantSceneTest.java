/*
 * Builds a small project and checks what AssistantScene derives from it: the ordered group list
 * with labels and counts, the text summary, and how reference words resolve back to groups. An
 * ungrouped path, such as the open line or the frame square, forms a group of its own whose id is
 * the path's id. An empty project gives no groups and an empty summary.
 */
package com.evmevik.burin.core.assistant;

import com.evmevik.burin.core.GroupAnnotation;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.relief.PlacedModel;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The design as the assistant sees it: group labels, the summary, and references back to groups. */
class AssistantSceneTest {

    /**
     * Four corners counter-clockwise from (x, y) with side s, closed; a null group leaves the
     * square ungrouped, so in the scene it becomes a group of its own.
     */
    static VectorPath square(double x, double y, double s, UUID group) {
        return new VectorPath(List.of(new Vec2(x, y), new Vec2(x + s, y), new Vec2(x + s, y + s), new Vec2(x, y + s)),
                true, group);
    }

    @Test
    void labelsSummaryAndReferences() {
        Project p = new Project(new JobSetup());
        UUID art = UUID.randomUUID(), loose = UUID.randomUUID();
        VectorPath line = new VectorPath(List.of(new Vec2(10, 10), new Vec2(50, 20)), false);
        VectorPath frame = square(100, 100, 80, null);
        // Path order sets group order: the line, the two art squares as one group, the frame, then
        // the loose square.
        p.paths.addAll(List.of(line, square(20, 40, 10, art), square(40, 40, 10, art), frame, square(200, 20, 30, loose)));
        // A label the assistant gave earlier is kept; the others take the lowest free numbers.
        p.annotations.add(new GroupAnnotation(art, "G2", AssistantIntent.vcarve, "artwork: owl"));
        // The model sits on the frame path's id, so the frame's group G3 carries model label M1
        // and the summary names G3 as its frame.
        p.models.add(new PlacedModel(frame.id, new byte[0], 12, "turkey"));

        List<SceneGroup> groups = AssistantScene.groups(p, Set.of(line.id));
        // G2 is held by the art group's saved annotation, so the line takes G1, the frame G3 and
        // the loose square G4.
        assertEquals(List.of("G1", "G2", "G3", "G4"), groups.stream().map(SceneGroup::label).toList());
        SceneGroup g1 = groups.get(0), g2 = groups.get(1), g3 = groups.get(2), g4 = groups.get(3);
        assertEquals(line.id, g1.id());
        assertEquals(2, g2.closedCount());
        assertEquals("M1", g3.modelLabel());

        String summary = AssistantScene.summary(p, Set.of(line.id), groups);
        assertTrue(summary.contains("- G1: 0 closed, 1 open, box x 10–50 y 10–20, selected\n"), summary);
        // The box spans both art squares: x from 20 to 40 + 10 = 50, y from 40 to 50; the
        // annotation adds the intent and its note.
        assertTrue(summary.contains("- G2: 2 closed, box x 20–50 y 40–50, intent vcarve (artwork: owl)\n"), summary);
        assertTrue(summary.contains("Model M1: “turkey”, 12 mm deep, frame G3\n"), summary);
        assertTrue(summary.endsWith("Selected: G1"), summary);

        // The last list names the loose group, so the word last resolves to G4.
        List<UUID> last = List.of(loose);
        // References are trimmed and matched without case, so " g2 " finds G2; M1 and "the model"
        // both reach the group that carries the model.
        assertEquals(List.of(g2), AssistantScene.resolve(" g2 ", groups, last));
        assertEquals(List.of(g3), AssistantScene.resolve("M1", groups, last));
        assertEquals(List.of(g3), AssistantScene.resolve("the model", groups, last));
        assertEquals(List.of(g1), AssistantScene.resolve("selection", groups, last));
        assertEquals(List.of(g4), AssistantScene.resolve("last", groups, last));
        assertEquals(groups, AssistantScene.resolve("all", groups, last));
        // An unknown label gives an empty list, not an error.
        assertTrue(AssistantScene.resolve("G9", groups, last).isEmpty());
        assertTrue(AssistantScene.isLastRef("That"));
    }

    @Test
    void emptyDesignHasNoSummary() {
        Project p = new Project(new JobSetup());
        assertEquals(List.of(), AssistantScene.groups(p, Set.of()));
        assertEquals("", AssistantScene.summary(p, Set.of(), List.of()));
    }
}
