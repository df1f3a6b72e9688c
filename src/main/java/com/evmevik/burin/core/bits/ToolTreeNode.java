package com.evmevik.burin.core.bits;

import com.evmevik.burin.core.Tool;

import java.util.ArrayList;
import java.util.List;

/** One node of the category tree: its sub-folder nodes, the tools filed at this node, and a
 *  tool count. */
public record ToolTreeNode(String id, String name, List<ToolTreeNode> children, List<Tool> tools, int count) {

    /**
     * The lists are copied, so later changes to the caller's lists don't reach the node; count is
     * stored as passed and is not checked against the tools.
     */
    public ToolTreeNode { children = List.copyOf(children); tools = List.copyOf(tools); }

    /** Every tool under this node, recursively (what selecting the node picks up). */
    public List<Tool> allTools() {
        List<Tool> out = new ArrayList<>();
        // Tools in sub-folders come before this node's own tools.
        for (ToolTreeNode c : children) out.addAll(c.allTools());
        out.addAll(tools);
        return out;
    }
}
