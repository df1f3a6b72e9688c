/*
 * Loads the compiled plugins into a plugin host and, for each texture pattern, generates a texture
 * toolpath over a closed 40 by 30 rectangle with a 3 mm ball-nose tool. It then checks four
 * things: the result has no warnings, every cutting move stays within the rectangle, the deepest
 * cut lies between 1 and 2 mm, and no two patterns give the same move list.
 */
package com.evmevik.burin.plugin.texture;

import com.evmevik.burin.core.Move;
import com.evmevik.burin.core.MoveKind;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.ToolpathGenerator;
import com.evmevik.burin.core.ToolpathResult;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.desktop.CompiledPlugins;
import com.evmevik.burin.kit.PluginHost;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class TextureStrategyTest {

    @Test
    void everyPatternCarvesTheRectangleDownToItsDepth() {
        PluginHost host = new PluginHost();
        host.load(CompiledPlugins.all());
        VectorPath rect = new VectorPath(List.of(new Vec2(0, 0), new Vec2(40, 0), new Vec2(40, 30), new Vec2(0, 30)), true);
        Project project = new Project();
        project.paths.add(rect);
        Tool ball = new Tool("3 mm ball nose", ToolType.ballNose, 3, 1, 1500, 500);
        // The bounds are grown by 1e-6 so that a move lying exactly on an edge of the rectangle
        // still counts as inside.
        Rect2 inside = rect.bounds().expanded(1e-6);

        // Move lists that compare equal collapse into one entry here, so the final size check
        // fails if any two patterns produce identical toolpaths.
        Set<List<Move>> distinct = new HashSet<>();
        for (TexturePattern pattern : TexturePattern.values()) {
            ToolpathSpec spec = new ToolpathSpec("Texture", TextureStrategy.kindID, ball, List.of(rect.id), 0);
            spec.parameters.set(TextureStrategy.pattern.key(), pattern.rawValue());

            ToolpathResult r = ToolpathGenerator.generate(spec, project, host.toolpaths);

            assertTrue(r.warnings.isEmpty(), pattern + ": " + r.warnings);
            // Starts at 0, so a pattern that never goes below zero keeps deepest at 0 and fails
            // the check that it is below -1.
            double deepest = 0;
            for (Move m : r.moves) {
                // Rapid moves are left out of both the depth check and the containment check.
                if (m.kind() == MoveKind.rapid) continue;
                deepest = Math.min(deepest, m.to().z());
                // Only end points more than 1e-3 below zero count as cutting, so moves at the
                // surface may lie outside the rectangle.
                if (m.to().z() < -1e-3) assertTrue(inside.contains(m.to().xy()), pattern + " cuts outside at " + m.to());
            }
            // The default depth is 2 mm: no pattern goes below it, and every one reaches well into it.
            assertTrue(deepest >= -2 - 1e-6 && deepest < -1, pattern + " deepest " + deepest);
            distinct.add(r.moves);
        }
        assertEquals(TexturePattern.values().length, distinct.size());
    }
}
