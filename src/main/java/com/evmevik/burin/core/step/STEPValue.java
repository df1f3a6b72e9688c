/*
 * Models the values in a STEP Part 21 record as a sealed set of record types: references,
 * integers, reals, strings, enumerations, lists, typed wrappers, and omitted and derived markers.
 * The factory methods build them, and the default accessors read a value back as a Java type. Each
 * accessor returns null when the variant does not match, so callers test for null instead of
 * casting. The numeric accessors look through a Typed wrapper to the value inside it.
 */
package com.evmevik.burin.core.step;

import com.evmevik.burin.core.CFormat;

import java.util.ArrayList;
import java.util.List;

/** STEP Part 21 value model. */
public sealed interface STEPValue {
	record Ref(int id) implements STEPValue {
	}
	record IntV(long value) implements STEPValue {
	}
	record RealV(double value) implements STEPValue {
		/**
		 * Equality uses ==, so 0.0 and -0.0 count as equal.
		 */
		@Override
		public boolean equals(Object o) {
			return o instanceof RealV r && r.value == value;
		}
		@Override
		public int hashCode() {
			// Adding 0.0 turns -0.0 into 0.0, so both zeros hash alike, as equals requires.
			return Double.hashCode(value + 0.0);
		}
	}
	record StringV(String value) implements STEPValue {
	}
	record EnumV(String value) implements STEPValue {
	}
	record ListV(List<STEPValue> values) implements STEPValue {
		public ListV {
			// The list is copied unmodifiable, and List.copyOf rejects null elements.
			values = List.copyOf(values);
		}
	}
	record Typed(String name, STEPValue value) implements STEPValue {
	}
	record Omitted() implements STEPValue {
	}
	record Derived() implements STEPValue {
	}

	static final STEPValue omitted = new Omitted();

	static final STEPValue derived = new Derived();

	static STEPValue ref(int id) {
		return new Ref(id);
	}

	static STEPValue integer(long v) {
		return new IntV(v);
	}

	static STEPValue real(double v) {
		return new RealV(v);
	}

	static STEPValue string(String s) {
		return new StringV(s);
	}

	static STEPValue enumeration(String e) {
		return new EnumV(e);
	}

	static STEPValue list(List<STEPValue> l) {
		return new ListV(l);
	}

	static STEPValue typed(String name, STEPValue v) {
		return new Typed(name, v);
	}

	default Integer refID() {
		return this instanceof Ref r ? r.id : null;
	}



	default Double doubleValue() {
		if (this instanceof IntV v) return (double) v.value;
		if (this instanceof RealV v) return v.value;
		if (this instanceof Typed t) return t.value.doubleValue();
		return null;
	}

	default Long intValue() {
		if (this instanceof IntV v) return v.value;
		// A real counts as an integer only when it equals its rounded value: 3.0 gives 3, while
		// 2.5 gives null.
		if (this instanceof RealV v) return v.value == CFormat.rounded(v.value) ? (long) v.value : null;
		if (this instanceof Typed t) return t.value.intValue();
		return null;
	}

	default List<STEPValue> list() {
		return this instanceof ListV l ? l.values : null;
	}

	default String string() {
		return this instanceof StringV s ? s.value : null;
	}

	default String enumValue() {
		return this instanceof EnumV e ? e.value : null;
	}

	/**
	 * Only the enumerations T and F map to a Boolean; every other value gives null.
	 */
	default Boolean bool() {
		String e = enumValue();
		if ("T".equals(e))
			return true;
		if ("F".equals(e))
			return false;
		return null;
	}

	/** Every numeric value in a list; other values are skipped. */
	static List<Double> doubles(List<STEPValue> values) {
		List<Double> out = new ArrayList<>();
		if (values == null)
			return out;
		for (STEPValue v : values) {
			Double d = v.doubleValue();
			if (d != null)
				out.add(d);
		}
		return out;
	}

	static List<Integer> refIDs(List<STEPValue> values) {
		List<Integer> out = new ArrayList<>();
		if (values == null)
			return out;
		for (STEPValue v : values) {
			Integer r = v.refID();
			if (r != null)
				out.add(r);
		}
		return out;
	}
}
