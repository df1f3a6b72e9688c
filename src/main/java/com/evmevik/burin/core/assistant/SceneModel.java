package com.evmevik.burin.core.assistant;

import com.evmevik.burin.core.relief.PlacedModel;

/**
 * A placed 3D model as the assistant sees it: its reference label,
 * the model itself and its frame group.
 */
public record SceneModel(String label, PlacedModel model, SceneGroup group) {}
