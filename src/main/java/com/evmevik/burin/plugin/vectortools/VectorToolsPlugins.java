/*
 * Defines six plugins, each with a fixed id and display name. Each plugin's activate only
 * registers new instances of its tools, vector commands or canvas decorations with the host's
 * registries. all() returns one new instance of each in a fixed order, freehand and smoothing
 * first. Nothing is registered until a caller activates them.
 */
package com.evmevik.burin.plugin.vectortools;

import com.evmevik.burin.kit.BurinPlugin;
import com.evmevik.burin.kit.PluginHost;

import java.util.List;

/** Vector tool plugins, grouped by feature. */
public final class VectorToolsPlugins {
    private VectorToolsPlugins() {}

    public static final class NodeEditingPlugin implements BurinPlugin {
        public String id() { return "com.burin.vector.node-editing"; }
        public String name() { return "Node Editing"; }
        public void activate(PluginHost host) { host.designTools.register(new NodeEditTool()); host.designTools.register(new ModelTrimTool()); }
    }

    public static final class ShapeBooleansPlugin implements BurinPlugin {
        public String id() { return "com.burin.vector.booleans"; }
        public String name() { return "Weld, Subtract, Intersect"; }
        /**
         * One boolean command is registered per Kind constant, so adding a constant adds a
         * command.
         */
        public void activate(PluginHost host) { for (BooleanCommand.Kind k : BooleanCommand.Kind.values()) host.vectorCommands.register(new BooleanCommand(k)); }
    }

    public static final class OffsetPlugin implements BurinPlugin {
        public String id() { return "com.burin.vector.offset"; }
        public String name() { return "Offset Vectors"; }
        public void activate(PluginHost host) { host.vectorCommands.register(new OffsetCommand()); }
    }

    public static final class ArraysAndNestingPlugin implements BurinPlugin {
        public String id() { return "com.burin.vector.arrays-nesting"; }
        public String name() { return "Arrays and Nesting"; }
        public void activate(PluginHost host) { host.vectorCommands.register(new GridArrayCommand()); host.vectorCommands.register(new CircularArrayCommand()); host.vectorCommands.register(new NestCommand()); }
    }

    public static final class DimensionsPlugin implements BurinPlugin {
        public String id() { return "com.burin.vector.dimensions"; }
        public String name() { return "Dimensions and Measuring"; }
        public void activate(PluginHost host) { host.designTools.register(new MeasureTool()); host.canvasDecorations.register(new DimensionDecoration()); }
    }

    public static final class FreehandAndSmoothingPlugin implements BurinPlugin {
        public String id() { return "com.burin.vector.freehand"; }
        public String name() { return "Freehand, Curves and Smoothing"; }
        public void activate(PluginHost host) {
            host.designTools.register(new FreehandTool()); host.designTools.register(new CurveTool());
            // Smooth and Remove Smoothing are registered together, matching the smoothing settings
            // help text that points the user to both commands.
            host.vectorCommands.register(new SmoothCommand()); host.vectorCommands.register(new RemoveSmoothingCommand());
        }
    }

    public static List<BurinPlugin> all() {
        // List.of gives an unmodifiable list, and each call builds fresh plugin objects.
        return List.of(new FreehandAndSmoothingPlugin(), new NodeEditingPlugin(), new ShapeBooleansPlugin(), new OffsetPlugin(), new ArraysAndNestingPlugin(), new DimensionsPlugin());
    }
}
