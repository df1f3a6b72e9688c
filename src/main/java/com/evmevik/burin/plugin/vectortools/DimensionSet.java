package com.evmevik.burin.plugin.vectortools;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evmevik.burin.core.Project;

import java.util.ArrayList;
import java.util.List;

/// The dimensions of one file, stored in the project under `key`.
///
/// Loaded and saved through {@link Project#pluginValue} and {@link Project#setPluginValue}.
/// It is a Jackson bean with a named `items` property.
public final class DimensionSet {
	/// Where the set lives in the project's plugin values.
	public static final String key = "com.burin.dimensions";

	@JsonProperty("items")
	public List<Dimension> items;

	@JsonCreator
	public DimensionSet(@JsonProperty("items") List<Dimension> items) {
		// A missing or null list from JSON becomes an empty mutable list.
		this.items = new ArrayList<>(items == null ? List.of() : items);
	}

	public DimensionSet() {
		this(List.of());
	}

	/** The dimensions on `project`, or an empty set if it has none. */
	public static DimensionSet load(Project from) {
		var loaded = from.pluginValue(DimensionSet.class, key);
		// A file with no stored set loads as an empty set and is never null.
		return (loaded != null) ? loaded : new DimensionSet();
	}

	/// Writes the set back. An EMPTY set removes the key rather than storing an empty list.
	public void save(Project to) {
		to.setPluginValue(items.isEmpty() ? null : this, key);
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof DimensionSet d) && d.items.equals(items);
	}

	@Override
	public int hashCode() {
		return items.hashCode();
	}
}
