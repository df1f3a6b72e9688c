package com.evmevik.burin.core.relief;

import java.util.List;
import java.util.UUID;

/// What a selection could become as a surface detail: the model it goes on, the selected
/// vectors, the detail they already share (null when none), and whether the model was inferred
/// from the only frame that contains them rather than named by the selection.
public record DetailCandidate(PlacedModel model, List<UUID> members, SurfaceDetail detail, boolean inferred) {}
