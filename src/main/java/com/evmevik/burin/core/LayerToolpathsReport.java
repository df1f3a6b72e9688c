package com.evmevik.burin.core;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * What one "Toolpaths from layers" run created and updated. The `notes` are sentences ready for a user to read.
 */
public final class LayerToolpathsReport {
	public final List<UUID> created = new ArrayList<>();
	public final List<UUID> updated = new ArrayList<>();
	public final List<String> notes = new ArrayList<>();
}
