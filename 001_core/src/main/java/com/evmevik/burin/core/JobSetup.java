/*
 * Holds the stock settings for a job (size, thickness, origins, safe Z, tiling, species, cut and
 * grain direction) and binds them to JSON through Jackson annotations. Every constructor funnels
 * into the twelve-argument one, which takes its own copy of the tiling settings, and `copy()` goes
 * through the same path. `originOffset()` and `zOffset()` turn the origin choices into offsets
 * within the material. Grain direction is kept in a plain field and reaches JSON only through a
 * private getter/setter pair that treats `x` as the default.
 */
package com.evmevik.burin.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Objects;

/** The stock document: dimensions, origins, and the wood it's cut from. */
public final class JobSetup {
	@JsonProperty("name")
	public String name;
	@JsonProperty("units")
	public Units units;
	@JsonProperty("width")
	public double width;
	@JsonProperty("height")
	public double height;
	@JsonProperty("thickness")
	public double thickness;
	@JsonProperty("xyOrigin")
	public XYOrigin xyOrigin;
	@JsonProperty("zOrigin")
	public ZOrigin zOrigin;
	/** Z the head rises to before travels. */
	@JsonProperty("safeZ")
	public double safeZ;
	/**
	 * With nulls skipped, a JSON `null` leaves the tiling already set by the no-argument
	 * constructor in place instead of nulling it.
	 */
	@JsonProperty("tiling")
	@JsonSetter(nulls = Nulls.SKIP)
	public TilingSettings tiling;

	/** The job-level wood species. */
	@JsonProperty("species")
	@JsonDeserialize(using = WoodSpecies.Lenient.class)
	public WoodSpecies species;

	/** Saw-cut style; only meaningful for species that support a cut. */
	@JsonProperty("cut")
	@JsonDeserialize(using = SawCut.Lenient.class)
	public SawCut cut;

	/**
	 * Kept out of direct binding; the private pair below reads and writes this field under the
	 * same JSON name.
	 */
	@JsonIgnore
	public GrainDirection grainDirection = GrainDirection.x;

	/**
	 * Reports null whenever the direction is the default `x`, so only a non-default direction
	 * carries a value.
	 */
	@JsonProperty("grainDirection")
	private GrainDirection grainDirectionJson() { return grainDirection == GrainDirection.x ? null : grainDirection; }
	/**
	 * Maps a null or lenient-unreadable value back to `x`, so the field never holds null after
	 * reading.
	 */
	@JsonProperty("grainDirection")
	@JsonDeserialize(using = GrainDirection.Lenient.class)
	private void grainDirectionJson(GrainDirection d) { this.grainDirection = d == null ? GrainDirection.x : d; }

	/** The cut style actually used: `flat` for species without cut support or when no cut is set, else `cut`. */
	public SawCut effectiveCut() { return species != null && species.supportsCut() && cut != null ? cut : SawCut.flat; }

	/**
	 * Delegates with no cut and grain `x`, through the ten-argument constructor.
	 */
	public JobSetup() {
		this("Untitled", Units.inches, 304.79999999999995, 304.79999999999995, 19.049999999999997,
				XYOrigin.bottomLeft, ZOrigin.materialTop, 5.08, new TilingSettings(), WoodSpecies.generic);
	}

	public JobSetup(String name, Units units, double width, double height, double thickness,
			XYOrigin xyOrigin, ZOrigin zOrigin, double safeZ, TilingSettings tiling, WoodSpecies species) {
		this(name, units, width, height, thickness, xyOrigin, zOrigin, safeZ, tiling, species, null, GrainDirection.x);
	}

	public JobSetup(String name, Units units, double width, double height, double thickness,
			XYOrigin xyOrigin, ZOrigin zOrigin, double safeZ, TilingSettings tiling,
			WoodSpecies species, SawCut cut, GrainDirection grainDirection) {
		this.name = name;
		this.units = units;
		this.width = width;
		this.height = height;
		this.thickness = thickness;
		this.xyOrigin = xyOrigin;
		this.zOrigin = zOrigin;
		this.safeZ = safeZ;
		// `tiling` must not be null here; copying keeps the caller's instance from being shared
		// with this setup.
		this.tiling = tiling.copy();
		this.species = species;
		this.cut = cut;
		// Null falls back to `x`, matching the JSON setter.
		this.grainDirection = grainDirection == null ? GrainDirection.x : grainDirection;
	}

	public JobSetup copy() {
		// Reuses the full constructor, so the result gets its own tiling copy while enums and the
		// name are shared.
		return new JobSetup(name, units, width, height, thickness, xyOrigin, zOrigin, safeZ, tiling, species, cut, grainDirection);
	}

	public Rect2 materialRect() { return new Rect2(0, 0, width, height); }

	/** Offset of the chosen XY origin within the material. */
	public Vec2 originOffset() {
		// A null `xyOrigin` throws here. The default branch serves any origin not listed, giving
		// the material center: width 300 and height 200 give (150, 100).
		switch (xyOrigin) {
		case bottomLeft:
			return new Vec2(0, 0);
		case bottomRight:
			return new Vec2(width, 0);
		case topLeft:
			return new Vec2(0, height);
		case topRight:
			return new Vec2(width, height);
		default:
			return new Vec2(width / 2, height / 2);
		}
	}

	/** Z offset per the Z origin choice: 0 at the material top, else the thickness. */
	public double zOffset() { return zOrigin == ZOrigin.materialTop ? 0 : thickness; }

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof JobSetup)) return false;
		JobSetup j = (JobSetup) o;
		// Doubles are compared with `==`, so 0.0 equals -0.0 and a NaN dimension never equals
		// itself.
		return java.util.Objects.equals(name, j.name) && units == j.units
				&& width == j.width && height == j.height && thickness == j.thickness
				&& xyOrigin == j.xyOrigin && zOrigin == j.zOrigin && safeZ == j.safeZ
				&& java.util.Objects.equals(tiling, j.tiling) && species == j.species
				&& cut == j.cut && grainDirection == j.grainDirection;
	}

	@Override
	public int hashCode() {
		// Adding 0.0 turns -0.0 into 0.0 (-0.0 + 0.0 = 0.0), so values that `equals` treats as
		// equal also hash alike.
		return java.util.Objects.hash(name, units, width + 0.0, height + 0.0, thickness + 0.0, xyOrigin, zOrigin, safeZ + 0.0, tiling, species, cut, grainDirection);
	}
}
