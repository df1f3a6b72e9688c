/*
 * Builds the app's built-in toolpath strategies as one list, constructing a new instance of each
 * of the thirteen strategy classes on every call to all(), always in the same order.
 */
package com.evmevik.burin.core;

import com.evmevik.burin.core.extensions.ToolpathStrategy;
import com.evmevik.burin.core.relief.Relief3DDetailStrategy;
import com.evmevik.burin.core.relief.Relief3DFinishingStrategy;
import com.evmevik.burin.core.relief.Relief3DRoughingStrategy;
import com.evmevik.burin.core.toolpaths.AreaClearanceStrategy;
import com.evmevik.burin.core.toolpaths.DrillStrategy;
import com.evmevik.burin.core.toolpaths.ImportedMovesStrategy;
import com.evmevik.burin.core.toolpaths.LaserCutStrategy;
import com.evmevik.burin.core.toolpaths.LaserEngraveStrategy;
import com.evmevik.burin.core.toolpaths.LaserImageStrategy;
import com.evmevik.burin.core.toolpaths.PocketStrategy;
import com.evmevik.burin.core.toolpaths.ProfileStrategy;
import com.evmevik.burin.core.toolpaths.VCarveInlayStrategy;
import com.evmevik.burin.core.toolpaths.VCarveStrategy;

import java.util.List;

/**
 * The built-in toolpath strategies, in a fixed registration order.
 */
public final class BuiltinToolpaths {

    /**
     * Only a static factory lives here, so the private constructor keeps the class from being
     * instantiated.
     */
    private BuiltinToolpaths() {}

    /** The built-ins, in registration order. A fresh immutable list per call. */
    public static List<ToolpathStrategy> all() {
        // List.of gives an unmodifiable list that rejects nulls, and each call builds new strategy
        // objects, so two calls never share instances; inserting an entry here shifts the position
        // of every strategy after it.
        return List.of(
                new ProfileStrategy(),
                new PocketStrategy(),
                new DrillStrategy(),
                new VCarveStrategy(),
                new Relief3DRoughingStrategy(),
                new Relief3DFinishingStrategy(),
                new VCarveInlayStrategy(),
                new AreaClearanceStrategy(),
                new LaserCutStrategy(),
                new LaserEngraveStrategy(),
                new LaserImageStrategy(),
                new Relief3DDetailStrategy(),
                new ImportedMovesStrategy());
    }
}
