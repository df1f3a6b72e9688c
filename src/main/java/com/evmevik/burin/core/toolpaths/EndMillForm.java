package com.evmevik.burin.core.toolpaths;

import com.evmevik.burin.core.ToolpathKind;

/// Words for the clearance end mill on the forms of the kinds it can clear for
/// ([AreaClearanceStrategy#supportedKinds]).
public final class EndMillForm {
    private EndMillForm() {}

    /// A caption line and its longer explanation.
    public record Caption(String caption, String detail) {}

    /// What the toolpath does while no end mill clears for it. The detail tells what an end mill
    /// would take over, so it also reads under the end mill once one is on.
    public static Caption offCaption(ToolpathKind kind) {
        // Any kind other than pocket, including a null kind, falls through to the V-carve wording
        // below, so a new kind gets that wording unless it is matched here.
        if (ToolpathKind.pocket.equals(kind)) {
            return new Caption("This bit clears the whole pocket.",
                    "A bigger end mill can clear the middle of the pocket first; this bit then only "
                            + "cleans up the walls and corners.");
        }
        if (VCarveInlayStrategy.kindID.equals(kind)) {
            return new Caption("The V-bit carves the whole inlay, flat floors included.",
                    "A flat end mill can clear the wide floors first; the V-bit then carves only the "
                            + "sloped walls and fine detail.");
        }
        // This generic V-carve caption is the fallback for every kind not matched above.
        return new Caption("The V-bit carves everything, flat floors included.",
                "A flat end mill can clear the wide floors first; the V-bit then carves only the "
                        + "sloped walls and fine detail.");
    }
}
