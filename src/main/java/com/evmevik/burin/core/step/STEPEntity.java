package com.evmevik.burin.core.step;

import java.util.List;

/**
 * One entity instance: a simple record {@code #42=CARTESIAN_POINT('',(1.,2.,0.));} carries one part,
 * a complex instance {@code #42=(CARTESIAN_POINT((1.,2.)) B_SPLINE_CURVE(1,(1,2),...));} carries
 * several. Inheritance queries ask for a part by name.
 */
public record STEPEntity(int id, List<Part> parts) {
  /** One superclass part, with its attribute list. */
  public record Part(String name, List<STEPValue> args) {
    public Part {
      // Copies make a part's attribute list immutable.
      args = List.copyOf(args);
    }
  }

  public STEPEntity {
    parts = List.copyOf(parts);
  }

  /** The first part's name — the whole entity's type for a simple record. */
  public String name() {
    // An entity with no parts has the empty name.
    return parts.isEmpty() ? "" : parts.get(0).name;
  }

  /** The first part's attributes. */
  public List<STEPValue> args() {
    return parts.isEmpty() ? List.of() : parts.get(0).args;
  }

  /** True for an {@code #id=(...)} instance carrying several superclass parts. */
  public boolean isComplex() {
    return parts.size() > 1;
  }

  /** The part with the given type name, or null. */
  public Part part(String name) {
    for (Part p : parts) if (p.name.equals(name)) return p;
    return null;
  }

  public boolean has(String name) {
    return part(name) != null;
  }

  /** Attribute {@code i} of the first part; omitted if out of range. */
  public STEPValue get(int i) {
    List<STEPValue> a = args();
    // Reading past the end gives the omitted value rather than throwing; a negative index still
    // throws.
    return i < a.size() ? a.get(i) : STEPValue.omitted;
  }
}
