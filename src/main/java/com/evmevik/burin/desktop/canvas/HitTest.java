package com.evmevik.burin.desktop.canvas;

import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Vec2;

import java.util.UUID;

public final class HitTest {
    private HitTest() {}
    /** Path under a world point within the given tolerance. */
    public static UUID hit(Project project, Vec2 p, double tol) {
        // Tolerance is in world units, so callers convert a pixel tolerance with the current scale
        // before calling.
        return project.hitTestPath(p, tol);
    }
}
