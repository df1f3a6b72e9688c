package com.evmevik.burin.kit;

import java.util.List;

/** The built-in design tools. */
public final class BuiltinDesignTools {
    private BuiltinDesignTools() {}

    public static List<DesignTool> make() {
        // Each call builds fresh tool instances, so two registries never share a tool's drag
        // state.
        return List.of(new SelectTool(), new RectangleTool(), new CircleTool(),
                new EllipseTool(), new PolygonTool(), new PolylineTool());
    }

    /** Registers the built-in tools with a registry. */
    public static void register(DesignToolRegistry registry) {
        // Registration goes by id, so a tool already registered under the same id is replaced
        // rather than duplicated.
        for (DesignTool t : make()) registry.register(t);
    }
}
