package com.evmevik.burin.plugin.crv;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.CutDirection;
import com.evmevik.burin.core.Move;
import com.evmevik.burin.core.MoveKind;
import com.evmevik.burin.core.ProfileSide;
import com.evmevik.burin.core.TabSettings;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.ToolpathGenerator;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.extensions.ImportNote;
import com.evmevik.burin.core.extensions.ParameterValues;
import com.evmevik.burin.core.relief.Relief3DFinishingStrategy;
import com.evmevik.burin.core.relief.Relief3DRoughingStrategy;
import com.evmevik.burin.core.toolpaths.AreaClearanceStrategy;
import com.evmevik.burin.core.toolpaths.ImportedMoves;
import com.evmevik.burin.core.toolpaths.ImportedMovesStrategy;
import com.evmevik.burin.core.toolpaths.LaserCutStrategy;
import com.evmevik.burin.core.toolpaths.LaserEngraveStrategy;
import com.evmevik.burin.core.toolpaths.LaserParameters;
import com.evmevik.burin.core.toolpaths.PocketStrategy;
import com.evmevik.burin.core.toolpaths.ProfileStrategy;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Maps Vectric toolpath nodes onto ToolpathSpecs: the tool, the cut type, and the
 *  settings Makivo also has. Guessed values come with a note to check them. */
final class CRVToolpathReader {

	static final String replayNote = "The file's own moves, replayed as saved. Change its bit or depths in the program that made the file.";

	private CRVToolpathReader() {}

	/** What the importer brought in. */
	static final class Result {
		List<ToolpathSpec> specs = new ArrayList<>();
		List<ImportNote> notes = new ArrayList<>();
		List<ImportedMoves> importedMoves = new ArrayList<>();
	}

	/** A decoded parameter value (type 0 double, 1 int, 2 bool, 3 string, 4 uuid). */
	sealed interface Value permits DoubleV, IntV, BoolV, StringV, UuidV {
		default Double doubleValue() {
			if (this instanceof DoubleV d) return d.v();
			if (this instanceof IntV i) return (double) i.v();
			return null;
		}
		default Integer intValue() {
			if (this instanceof IntV i) return i.v();
			if (this instanceof DoubleV d) return (int) d.v();
			if (this instanceof BoolV b) return b.v() ? 1 : 0;
			return null;
		}
		default Boolean boolValue() {
			if (this instanceof BoolV b) return b.v();
			if (this instanceof IntV i) return i.v() != 0;
			return null;
		}
		default String stringValue() { return this instanceof StringV s ? s.v() : null; }
	}

	record DoubleV(double v) implements Value {}
	record IntV(int v) implements Value {}
	record BoolV(boolean v) implements Value {}
	record StringV(String v) implements Value {}
	record UuidV(byte[] v) implements Value {
		public boolean equals(Object o) { return o instanceof UuidV u && Arrays.equals(u.v, this.v); }
		public int hashCode() { return Arrays.hashCode(v); }
	}

	/** One toolpath's tool definition, in the tool's own unit. */
	record RawTool(int type, double diameter, double passDepth, double stepover,
			double feed, double plunge, int rateUnits, int rpm, String name, boolean metric) {
		RawTool(int type, double diameter, double passDepth, double stepover,
				double feed, double plunge, int rateUnits, int rpm, String name) {
			this(type, diameter, passDepth, stepover, feed, plunge, rateUnits, rpm, name, false);
		}
		/** Factor to millimetres: the tool's dimensions are in inches unless it is marked metric. */
		double scale() { return metric ? 1.0 : 25.4; }
	}

	/** Everything gathered for one toolpath node, before it is turned into a spec. */
	static final class RawToolpath {
		int start;
		String name;
		RawTool tool;
		List<String> vectors = new ArrayList<>();
		Map<String, Value> params = new HashMap<>();
		/** True when the node starts a block of its own; nodes that follow without one
		 *  belong to it. */
		boolean ownsNode = false;
		RawToolpath(int start, String name, RawTool tool) {
			this.start = start; this.name = name; this.tool = tool;
		}
	}

	/** Parses the chunk and builds the toolpaths.
	 *  {@code pathIDs} maps vector UUIDs to imported path IDs.
	 *  @param scale the file's unit to millimetres (1 for a metric file).
	 *  @param inches whether the file's own unit is inch; needed to convert CutDepth exactly.  */
	static Result read(byte[] d, Map<String, UUID> pathIDs, Map<String, List<String>> groups, double scale, boolean inches, List<UUID> modelFrames) {
		return read(d, pathIDs, groups, scale, inches, modelFrames, null);
	}

	/** Parses the chunk against the frame the scene placed the vectors in.
	 *  With no placement, replayed moves use a plain placement at the file's scale. */
	static Result read(byte[] d, Map<String, UUID> pathIDs, Map<String, List<String>> groups, double scale, boolean inches, List<UUID> modelFrames, CRVMoveReader.Placement placement) {
		Result result = new Result();
		Set<String> known = new HashSet<>(pathIDs.keySet());
		known.addAll(groups.keySet());
		List<RawToolpath> raw = parse(d, known);
		/** Expand vector groups into their members. */
		for (RawToolpath tp : raw) {
			List<String> flat = new ArrayList<>();
			for (String v : tp.vectors) {
				List<String> g = groups.get(v);
				if (g != null) flat.addAll(g);
				else flat.add(v);
			}
			tp.vectors = flat;
		}
		List<ImportNote> skipped = new ArrayList<>(), flagged = new ArrayList<>();
		List<ImportNote> replayed = new ArrayList<>();
		/** Clearance passes of 2.5D parents are merged back in after the loop. */
		Set<UUID> clearances = new HashSet<>();
		for (int i = 0; i < raw.size(); i++) {
			RawToolpath tp = raw.get(i);
			// Nodes without a block of their own were already covered through objectRanges of the
			// owning node.
			if (!tp.ownsNode) continue;
			/** 3D carvings are replayed from the file's own moves. */
			if (replaysMoves(tp)) {
				// The move bytes span this node and the following non-owning nodes, up to the next
				// owning node or the end of the data.
				List<CRVMoveReader.Range> objects = objectRanges(raw, i, d.length);
				try {
					Imported m = makeImportedSpec(tp, d, objects, pathIDs, scale,
							placement != null ? placement : new CRVMoveReader.Placement(scale));
					result.specs.add(m.spec());
					result.importedMoves.add(m.moves());
					replayed.add(ImportNote.imported(m.spec().name,
							"The file's own moves, replayed as saved. Change its bit or depths in the program that made the file."));
					for (String n : m.notes()) flagged.add(ImportNote.check(m.spec().name, n));
				} catch (Skip s) { skipped.add(ImportNote.notImported(tp.name, s.getMessage())); }
				continue;
			}
			/** Laser toolpaths get their own spec. */
			if (isLaser(tp)) {
				CRVMoveReader.ScanStats scan = scanStats(tp, d, objectRanges(raw, i, d.length));
				try {
					Made m = makeLaserSpec(tp, pathIDs, scale, scan);
					result.specs.add(m.spec());
					for (String n : m.notes()) flagged.add(ImportNote.check(m.spec().name, n));
				} catch (Skip s) { skipped.add(ImportNote.notImported(tp.name, s.getMessage())); }
				continue;
			}
			try {
				Made m = makeSpec(tp, pathIDs, scale, inches, modelFrames);
				result.specs.add(m.spec());
				var t = tp.params.get("ToolpathType");
				// Clearance passes are only recorded here; pairClearances decides later whether a
				// parent takes them.
				if (t != null && "AreaClearToolpath".equals(t.stringValue())) clearances.add(m.spec().id);
				for (String n : m.notes()) flagged.add(ImportNote.check(m.spec().name, n));
			} catch (Skip s) { skipped.add(ImportNote.notImported(tp.name, s.getMessage())); }
		}
		/** Clearance passes written next to a 2.5D parent become that parent's
		 *  clearance bit. */
		List<ImportNote> paired = new ArrayList<>();
		// Runs after every spec exists, because a clearance pass may come before its parent in the
		// file.
		List<ToolpathSpec> specs = pairClearances(result.specs, s -> clearances.contains(s.id), paired);
		result.specs.clear(); result.specs.addAll(specs);
		// This order decides how notes are shown: checks first, then counts, pairings, replays and
		// skips.
		result.notes.addAll(flagged);
		result.notes.addAll(counts(result.specs));
		result.notes.addAll(paired);
		result.notes.addAll(replayed);
		result.notes.addAll(skipped);
		return result;
	}

	/** Notes with the number of router and laser toolpaths imported, and how many of
	 *  them Makivo recalculates. */
	static List<ImportNote> counts(List<ToolpathSpec> specs) {
		int cam = 0, laser = 0, recalculated = 0;
		for (ToolpathSpec s : specs) {
			if (s.tool != null && s.tool.isLaser()) laser++; else cam++;
			// Replayed toolpaths keep their stored moves; every other kind is counted as
			// recalculated.
			if (!s.kind.equals(ImportedMovesStrategy.kindID)) recalculated++;
		}
		List<ImportNote> out = new ArrayList<>();
		String line = ImportNote.toolpathCountLine(cam, laser);
		if (line != null) out.add(ImportNote.imported(line));
		/** Recalculation is said once for all recalculated toolpaths. */
		if (recalculated > 0) {
			String which = recalculated == specs.size()
					? (specs.size() == 1 ? "the toolpath" : "every toolpath") : recalculated + " of the toolpaths";
			out.add(ImportNote.check("Makivo recalculates " + which + ". Check depths, bits and feeds."));
		}
		return out;
	}

	static Result read(byte[] d, Map<String, UUID> pathIDs, double scale, boolean inches) {
		return read(d, pathIDs, Map.of(), scale, inches, List.of());
	}

	/** Turns each " [Clear N]" spec back into the clearance bit of the spec with the same
	 *  base name and paths, if that spec's kind takes a clearance bit. */
	static List<ToolpathSpec> pairClearances(List<ToolpathSpec> specs, Predicate<ToolpathSpec> isClearance, List<ImportNote> notes) {
		List<ToolpathSpec> out = new ArrayList<>(specs);
		// Only a trailing suffix matches: "Pocket [Clear 2]" has the base "Pocket".
		Pattern clearName = Pattern.compile(" \\[Clear \\d+\\]$");
		for (int i = 0; i < specs.size(); i++) {
			ToolpathSpec clear = specs.get(i);
			if (!isClearance.test(clear)) continue;
			Matcher m = clearName.matcher(clear.name);
			if (!m.find()) continue;
			String base = clear.name.substring(0, m.start());
			ToolpathSpec parent = null;
			for (ToolpathSpec p : specs) {
				if (p.id.equals(clear.id) || !p.name.equals(base) || isClearance.test(p)) continue;
				// Paths are compared as sets, so order and duplicates don't matter.
				if (!new HashSet<>(p.pathIDs).equals(new HashSet<>(clear.pathIDs))) continue;
				if (AreaClearanceStrategy.supportedKinds.contains(p.kind)) { parent = p; break; }
			}
			if (parent == null) continue;
			// The clearance spec is replaced in place by the parent with this bit, so list
			// positions stay aligned with specs.
			out.set(i, AreaClearanceStrategy.make(parent, clear.tool));
			if (parent.kind == ToolpathKind.vcarve) {
				/** A V-carve's clearance pairing is flagged for checking. */
				notes.add(ImportNote.check(clear.name,
					"came in as the clearance bit of " + parent.name +
					", from an unconfirmed part of the file. Check it."));
			} else
				notes.add(ImportNote.imported(clear.name, "the clearance bit of " + parent.name));
		}
		return out;
	}

	/** Whether the toolpath is a laser one: a laser dialog, tool type 14, or laser
	 *  (_lftd) parameters. */
	static boolean isLaser(RawToolpath tp) {
		Value dialog = tp.params.get("EditingDialog");
		String d = dialog != null && dialog.stringValue() != null ? dialog.stringValue() : "";
		if (d.contains("Laser") || tp.tool.type() == 14) return true;
		for (String k : tp.params.keySet()) if (k.startsWith("_lftd")) return true;
		return false;
	}

	/** Whether the toolpath was made in the 3D carving dialog and is replayed from its
	 *  stored moves. */
	static boolean replaysMoves(RawToolpath tp) {
		Value dialog = tp.params.get("EditingDialog");
		return dialog != null && "ui3CarvingForm".equals(dialog.stringValue());
	}

	/** The byte ranges of this node and of the nodes without a block of their own that
	 *  follow it. */
	static List<CRVMoveReader.Range> objectRanges(List<RawToolpath> raw, int i, int n) {
		List<CRVMoveReader.Range> out = new ArrayList<>();
		// The loop always adds node i and stops at the next node that owns a block, or at the last
		// node, which ends at n.
		for (int j = i; ; j++) {
			out.add(new CRVMoveReader.Range(raw.get(j).start,
					j + 1 < raw.size() ? raw.get(j + 1).start : n));
			if (j + 1 >= raw.size() || raw.get(j + 1).ownsNode) break;
		}
		return out;
	}

	/** Scan statistics of a laser node's saved moves, along its own line angle (and the
	 *  perpendicular when cross-hatched); null when the nodes hold no moves. */
	private static CRVMoveReader.ScanStats scanStats(RawToolpath tp, byte[] bytes, List<CRVMoveReader.Range> objects) {
		Double a = dbl(tp.params.get("_lftdLineAngle"));
		return CRVMoveReader.scanStats(bytes, objects, a != null ? a : 0,
				Boolean.TRUE.equals(boolOf(tp.params.get("_lftdIsCrossHatch"))));
	}

	/** A replayed toolpath: the file's own cut lines with the bit that cuts them. */
	record Imported(ToolpathSpec spec, ImportedMoves moves, List<String> notes) {}

	static Imported makeImportedSpec(RawToolpath tp, byte[] bytes, List<CRVMoveReader.Range> objects, Map<String, UUID> pathIDs, double scale, CRVMoveReader.Placement placement) throws Skip {
		List<String> notes = new ArrayList<>();
		List<Move> moves = CRVMoveReader.moves(bytes, objects, placement, notes);
		boolean cuts = false;
		double deepest = 0;
		for (Move m : moves) {
			if (m.kind() != MoveKind.rapid) cuts = true;
			// Z starts at 0, so the deepest depth is never above the surface; it is at most 0.
			deepest = Math.min(deepest, m.to().z());
		}
		// A toolpath made only of rapids, or with no moves at all, is skipped rather than imported
		// empty.
		if (!cuts) throw new Skip("its calculated moves couldn't be read");
		Tool tool = makeTool(tp.tool, scale, notes);
		Double sd = (tp.params.get("_vcpdStartDepth") instanceof Value v) ? v.doubleValue() : null;
		double start = Math.max(0, (sd != null ? sd : 0) * scale);
		List<UUID> ids = new ArrayList<>();
		for (String v : tp.vectors) { UUID id = pathIDs.get(v); if (id != null) ids.add(id); }
		ToolpathSpec spec = new ToolpathSpec(tp.name, ImportedMovesStrategy.kindID, tool,
				ids, Math.max(0, -deepest));
		// The start depth is held at or above the surface and never below the deepest cut.
		spec.startDepth = Math.min(start, Math.max(0, -deepest));
		ImportedMoves stored = new ImportedMoves(spec.id, moves);
		stored.importedTool = new ImportedMoves.ImportedTool(tool);
		return new Imported(spec, stored, notes);
	}

	static Made make3DSpec(RawToolpath tp, boolean roughing, List<UUID> frames, double scale) {
		return make3DSpec(tp, roughing, frames, scale, Map.of());
	}

	static Made make3DSpec(RawToolpath tp, boolean roughing, List<UUID> frames, double scale, Map<String, UUID> pathIDs) {
		List<String> notes = new ArrayList<>();
		Tool tool = makeTool(tp.tool, scale, notes);
		ToolpathKind kind = roughing ? Relief3DRoughingStrategy.kindID : Relief3DFinishingStrategy.kindID;
		/** Boundary type 2 limits the toolpath to its vectors, so they are added to the
		 *  model frames. */
		Double boundaryType = null;
		// Only the first matching key found is used. HashMap order is not fixed, so with several
		// BoundaryType keys the choice may vary.
		for (var e : tp.params.entrySet()) if (e.getKey().endsWith("BoundaryType")) { boundaryType = e.getValue().doubleValue(); break; }
		List<UUID> ids = new ArrayList<>(frames);
		if (boundaryType != null && boundaryType == 2)
			for (String v : tp.vectors) {
				UUID id = pathIDs.get(v); if (id != null && !frames.contains(id)) ids.add(id);
			}
		ToolpathSpec spec = new ToolpathSpec(tp.name, kind, tool, ids, 0);
		/** Makivo rasters only along X or Y; other angles get a note. */
		Value av = roughing ? tp.params.get("_pkpdRoughingRasterAngle") : tp.params.get("_pkpdRasterAngle");
		Double ad = av == null ? null : av.doubleValue();
		// The % keeps the sign, so abs folds it into 0..180. For example, -30 becomes 30 and 200
		// becomes 20.
		double angle = ad != null ? ad : 0, a = Math.abs(angle % 180);
		boolean alongX = (a <= 45 || a >= 135); /* 0 runs to +X; 90 is vertical. */
		// A note is added for angles more than 1° away from 0, 90 and 180, and for angles within
		// 1° of 45 or 135, where the rounding to X or Y is arbitrary.
		if (Math.abs(a - 45) < 1 || Math.abs(a - 135) < 1 || (a > 1 && Math.abs(a - 90) > 1 && a < 179))
			notes.add("The file's " + (long) CFormat.rounded(angle) + "\u00b0 raster angle isn't available; Makivo runs along " + (alongX ? "X" : "Y") + ".");
		/** A second raster pass maps to the "xy" direction. */
		if (roughing) {
			spec.parameters.set("rasterDirection", alongX ? "x" : "y");
			var allow = tp.params.get("_pkpdRoughingAllowance");
			if (allow != null && allow.doubleValue() != null) spec.parameters.set("allowance", allow.doubleValue() * scale);
		} else {
			var s = tp.params.get("_pkpdDo2ndRaster");
			boolean second = s != null && s.boolValue() != null && s.boolValue();
			spec.parameters.set("rasterDirection", second ? "xy" : (alongX ? "x" : "y"));
		}
		return new Made(spec, notes);
	}

	record Made(ToolpathSpec spec, List<String> notes) {}

	static final class Skip extends Exception {
		private static final long serialVersionUID = 1L;
		/**
		 * No stack trace is recorded; this exception only carries a skip reason.
		 */
		Skip(String m) { super(m, null, false, false); }
	}

	private static Double dbl(Value v) { return v == null ? null : v.doubleValue(); }
	private static Integer intOf(Value v) { return v == null ? null : v.intValue(); }
	private static Boolean boolOf(Value v) { return v == null ? null : v.boolValue(); }

	/** Builds a 2.5D or 3D spec from a node; guessed values get a note. */
	static Made makeSpec(RawToolpath tp, Map<String, UUID> pathIDs, double scale,
			boolean inches, List<UUID> modelFrames) throws Skip {
		Map<String, Value> params = tp.params;
		/** Keys in sorted order, so suffix lookups are repeatable. */
		List<String> sortedKeys = new ArrayList<>(params.keySet()); java.util.Collections.sort(sortedKeys);
		java.util.function.Function<List<String>, Value> any =
				names -> { for (String n : names) if (params.get(n) != null) return params.get(n); return null; };
		/** The first key, in sorted order, that ends with the suffix. */
		java.util.function.Function<String, Value> suffix = s -> {
			for (String key : sortedKeys) if (key.endsWith(s)) return params.get(key);
			return null;
		};
		/** The node's own type and dialog. */
		String type = params.get("ToolpathType") != null && params.get("ToolpathType").stringValue() != null
				? params.get("ToolpathType").stringValue() : "";
		String dialog = params.get("EditingDialog") != null && params.get("EditingDialog").stringValue() != null
				? params.get("EditingDialog").stringValue() : "";
		String lowered = (type + " " + dialog).toLowerCase(java.util.Locale.ROOT);
		List<String> notes = new ArrayList<>();

		ToolpathKind kind;
		boolean laserKeys = false;
		for (String k : params.keySet()) if (k.startsWith("_lftd")) { laserKeys = true; break; }
		if (dialog.equals("uiProfileMachineForm") || type.startsWith("Profile")) kind = ToolpathKind.profile;
		else if (dialog.contains("Pocket") || type.equals("Pocket") || type.equals("AreaClearToolpath")) kind = ToolpathKind.pocket;
		else if (dialog.contains("Laser") || laserKeys) throw new Skip("laser toolpath");
		else if (lowered.contains("vcarve") || lowered.contains("v-carve") || lowered.contains("engrav"))
			{ kind = ToolpathKind.vcarve; notes.add("depth and bit come from an unconfirmed part of the file. Check them."); }
		else if (lowered.contains("drill"))
			{ kind = ToolpathKind.drill; notes.add("depth and pecking come from an unconfirmed part of the file. Check them."); }
		else if (type.equals("RoughMachine") || type.equals("FinishMachine")) {
			if (modelFrames.isEmpty()) throw new Skip("3D toolpath without a 3D model Makivo could read");
			return make3DSpec(tp, type.equals("RoughMachine"), modelFrames, scale, pathIDs);
		}
		else if (type.equals("Fluting")) throw new Skip("fluting toolpaths aren't supported yet");
		else if (dialog.contains("Extruded") || type.contains("Roughing") || type.contains("Finishing"))
			throw new Skip("3D toolpath");
		else if (dialog.contains("Imported") || type.contains("lua"))
			throw new Skip("imported or gadget toolpath");
		else throw new Skip(type.isEmpty() ? "unrecognized type" : "unsupported type “" + type + "”");

		/** Shapes: the vector references map onto imported path IDs. */
		List<UUID> ids = new ArrayList<>();
		for (String v : tp.vectors) { UUID id = pathIDs.get(v); if (id != null) ids.add(id); }
		if (ids.isEmpty()) throw new Skip("its vectors were not imported");
		if (ids.size() < tp.vectors.size())
			{ int missing = tp.vectors.size() - ids.size();
			  notes.add(0, missing + (missing == 1 ? " shape wasn't" : " shapes weren't") + " imported, so it may cut less than in the original file."); }

		Tool tool = makeTool(tp.tool, scale, notes);
		Double sd = dbl(suffix.apply("StartDepth"));
		double startDepth = Math.max(0, (sd != null ? sd : 0) * scale);
		Double cd = dbl(suffix.apply("CutDepth"));
		// The start depth is clamped at 0, but the cut depth is not clamped here. The spec takes
		// at least startDepth + 0.01, so a cut is always deeper than its start.
		double cutDepth = (cd != null ? cd : 0) * scale;
		/** A cut depth marked as mm in an inch file is already in millimetres. */
		if (Boolean.TRUE.equals(boolOf(suffix.apply("InMM"))) && inches)
			cutDepth = (cd != null ? cd : 0);
		ToolpathSpec spec = new ToolpathSpec(UUID.randomUUID(), tp.name, kind, tool, ids,
				startDepth, Math.max(startDepth + 0.01, cutDepth), ProfileSide.outside,
				CutDirection.climb, new TabSettings(), 0, 0.15, true, true, new ParameterValues());

		/** Cut direction: the named keys first, else any key with that suffix; 1 is conventional. */
		Integer dir = intOf(any.apply(List.of("_ppdCutDirection", "_mtpkptpdCutDirection")));
		if (dir == null) dir = intOf(suffix.apply("CutDirection"));
		if (dir != null) spec.direction = dir == 1 ? CutDirection.conventional : CutDirection.climb;

		if (kind.equals(ToolpathKind.profile)) {
			Integer pt = intOf(suffix.apply("ProfileType"));
			spec.side = switch (pt != null ? pt : -1) {
				case 0 -> ProfileSide.outside; case 1 -> ProfileSide.inside;
				case 2 -> ProfileSide.on;
				default -> type.contains("Inside") ? ProfileSide.inside
						: type.contains("Outside") ? ProfileSide.outside : ProfileSide.on;
			};
			if (Boolean.TRUE.equals(boolOf(params.get("_ppdUseTabs")))) {
				Integer nt = intOf(params.get("tabsNumTabs"));
				Double tl = dbl(params.get("_ppdTabLength")), tt = dbl(params.get("_ppdTabThickness"));
				// Defaults in the file's unit: 4 tabs, 0.25 long and 0.125 thick, for example 6.35
				// mm by 3.175 mm in an inch file. At least one tab is always used.
				spec.tabs = new TabSettings(true, Math.max(1, nt != null ? nt : 4),
						(tl != null ? tl : 0.25) * scale, (tt != null ? tt : 0.125) * scale);
			}
			Double a = dbl(params.get("_ppdAllowance"));
			// Values near zero are treated as no allowance, so a stored 0.0 adds no parameter and
			// no note.
			if (a != null && Math.abs(a) > 1e-12) {
				spec.parameters.set(ProfileStrategy.allowance.key(), a * scale);
				if (spec.side == ProfileSide.on) notes.add("its allowance only applies to inside and outside profiles.");
			}
		} else if (kind.equals(ToolpathKind.pocket)) {
			Integer strategy = intOf(params.get("_mtpkpdStrategy"));
			boolean raster = Boolean.TRUE.equals(boolOf(params.get("_mtpkpdDoRaster")))
					|| (strategy != null && strategy == 1);
			if (raster) {
				spec.parameters.set(PocketStrategy.clearing.key(), "raster");
				Double ra = dbl(params.get("_mtpkpdRasterAngle"));
				spec.parameters.set(PocketStrategy.rasterAngle.key(), ra != null ? ra : 0.0);
			} else if (strategy != null && strategy != 0)
				notes.add("its clearing strategy (" + strategy + ") is not understood; offset clearing was used.");
		} else if (kind.equals(ToolpathKind.vcarve)) {
			/** V-carves start at the surface; a flat depth, if any, is the cut depth. */
			spec.startDepth = 0;
			Double flat = null;
			for (String k : sortedKeys) if (k.contains("FlatDepth")) { flat = dbl(params.get(k)); break; }
			spec.cutDepth = (flat != null ? flat * scale : 0.0);
			/** Without a flat depth, a V-bit cuts to its full cone depth. */
			if (spec.cutDepth <= 0)
				spec.cutDepth = tool.type == ToolType.vBit ? tool.radius() / tool.vTan() : spec.startDepth + 1;
		} else if (kind.equals(ToolpathKind.drill)) {
			/** The peck depth is the first key naming a peck that holds a number. */
			for (String k : sortedKeys)
				if (k.toLowerCase(java.util.Locale.ROOT).contains("peck") && dbl(params.get(k)) != null)
					{ spec.peckDepth = dbl(params.get(k)) * scale; break; }
		}

		/** Ramping applies to profiles and pockets. */
		if ((kind.equals(ToolpathKind.profile) || kind.equals(ToolpathKind.pocket))
				&& Boolean.TRUE.equals(boolOf(any.apply(List.of("_mcrdDoRamping", "_mtpkptpdDoRamping"))))) {
			spec.parameters.set(ToolpathGenerator.rampParameter.key(), true);
			Double a = dbl(params.get("_mcrdRampingAngle"));
			if (a != null && a > 0) spec.parameters.set(ToolpathGenerator.rampAngleParameter.key(),
					Math.min(45, Math.max(1, a)));
		}
		return new Made(spec, notes);
	}

	/** Builds the Makivo tool from the node's definition, with its dimensions in
	 *  millimetres. */
	static Tool makeTool(RawTool t, double jobScale, List<String> notes) {
		double scale = t.scale();
		ToolType type = switch (t.type()) {
			case 0 -> ToolType.ballNose; case 2 -> ToolType.radiusedEndMill;
			case 3 -> ToolType.vBit; case 4 -> ToolType.engraving;
			case 5 -> ToolType.taperedBallNose; case 6 -> ToolType.drill; case 8 -> ToolType.form;
			default -> ToolType.endMill;
		};
		Double[] shape = nameShape(t.name());
		/** Default angle: 118° for drills, otherwise 90°. */
		double angle = (type == ToolType.drill) ? 118 : 90;
		double tipRadius = 0;
		switch (type) {
			case vBit, engraving -> {
				if (shape[0] != null) angle = shape[0];
				else notes.add("the bit's angle is not stored where Makivo can read it yet; "
						+ "90\u00b0 was assumed. A bit of the same name in your Tool Library supplies the real shape.");
			}
			case radiusedEndMill, taperedBallNose, form -> {
				/** Only a tapered ball nose takes its shape from the name; the others
				 *  preview as flat end mills. */
				if (type == ToolType.taperedBallNose && shape[0] != null && shape[1] != null)
					{ angle = shape[0] * 2; tipRadius = shape[1] * scale; }
				else notes.add("the bit's " + (type == ToolType.form ? "profile" : "tip radius")
						+ " is not stored where Makivo can read it yet, so it previews as a flat end mill. "
						+ "A bit of the same name in your Tool Library supplies the real shape.");
			}
			default -> {}
		}
		// Tool dimensions use the tool's unit, not jobScale. The diameter has a 0.1 mm floor, and
		// the stepover is held to 1%–95% of the diameter.
		double dia = Math.max(0.1, t.diameter() * scale);
		double feed = VTDBToolDatabaseImporter.mmPerMinute(t.feed(), t.rateUnits());
		double plunge = VTDBToolDatabaseImporter.mmPerMinute(t.plunge(), t.rateUnits());
		Tool tool = new Tool(t.name().isEmpty() ? "Imported tool" : t.name(), type, dia, angle,
				Math.max(0.05, t.passDepth() * scale), Math.min(0.95, Math.max(0.01, t.stepover() * scale / dia)),
				Math.max(1, feed), Math.max(1, plunge));
		// A missing or non-positive RPM becomes 18000.
		tool.spindleRPM = t.rpm() > 0 ? t.rpm() : 18000;
		tool.tipRadius = tipRadius;
		return tool;
	}

	/** The shape written inside the parentheses of a tool's name: the number before a
	 *  degree sign and the number after "tip ". Result: {angle, tip}. */
	static Double[] nameShape(String name) {
		Double[] out = {null, null};
		int open = name.indexOf('(');
		if (open < 0) return out;
		String inside = name.substring(open + 1);
		int deg = inside.indexOf('\u00b0');
		if (deg > 0) {
			// Walks back over digits and dots just before the degree sign, so "(60° V" gives 60.
			// Angles of 0 or 180 and above are dropped.
			int s = deg; while (s > 0 && (Character.isDigit(inside.charAt(s - 1)) || inside.charAt(s - 1) == '.')) s--;
			try { double a = Double.parseDouble(inside.substring(s, deg)); if (a > 0 && a < 180) out[0] = a; }
			catch (NumberFormatException ignored) {}
		}
		/** The tip is read only after a spelled "tip ", so a bare number in a name is
		 *  not taken as a radius. */
		int tip = inside.toLowerCase(java.util.Locale.ROOT).indexOf("tip ");
		if (tip >= 0) {
			// Only digits and dots directly after "tip " are read. A unit or space first makes the
			// parse fail, and the tip stays null.
			int s = tip + 4, e = s; while (e < inside.length() && (Character.isDigit(inside.charAt(e)) || inside.charAt(e) == '.')) e++;
			try { double v = Double.parseDouble(inside.substring(s, e)); if (v > 0) out[1] = v; }
			catch (NumberFormatException ignored) {}
		}
		return out;
	}

	// decoding

	private record CStr(String value, int end) {}
	private record Param(String name, Value value, int end) {}

	/** Finds the toolpath nodes, their parameters and their vector references. */
	static List<RawToolpath> parse(byte[] bytes, Set<String> knownVectors) {
		return new Parser(bytes).run(knownVectors);
	}

	private static final class Parser {
		final byte[] bytes; final int n;
		static final byte[] uniMark = CRVBytes.bytes(0xff, 0xfe, 0xff);
		Parser(byte[] bytes) { this.bytes = bytes; this.n = bytes.length; }

		/**
		 * Returns Long.MIN_VALUE when the four bytes run past the end, so callers can compare it
		 * against a wanted value without a separate bounds check.
		 */
		long i32(int p) { return p >= 0 && p + 4 <= n ? CRVBytes.i32(bytes, p) : Long.MIN_VALUE; }
		/**
		 * Little-endian u16; -1 past the end, which every length check below treats as unreadable.
		 */
		int u16(int p) { return p >= 0 && p + 2 <= n ? (bytes[p] & 0xff) | ((bytes[p + 1] & 0xff) << 8) : -1; }
		int b(int p) { return bytes[p] & 0xff; }
		double f64(int p) { return CRVBytes.f64(bytes, p); }
		boolean matches(int p, byte[] pattern) {
			if (p < 0 || p + pattern.length > n) return false;
			for (int k = 0; k < pattern.length; k++) if (bytes[p + k] != pattern[k]) return false;
			return true;
		}

		/** A length-prefixed string: FF FE FF marks UTF-16, otherwise Latin-1. A length
		 *  byte of FF is followed by a u16 length, and a u16 of FFFF by an i32 length. */
		CStr cstring(int at) {
			int p = at;
			if (p < 0 || p + 4 > n) return null;
			boolean uni = b(p) == 0xff && b(p + 1) == 0xfe && b(p + 2) == 0xff;
			if (uni) p += 3;
			long len = b(p++);
			// Lengths escalate: a length byte of 0xFF means a u16 follows, and a u16 of 0xFFFF
			// means an i32 follows. A length of 300 takes FF then 2C 01.
			if (len == 0xff) { len = u16(p); p += 2; if (len == 0xffff) { len = i32(p); p += 4; } }
			// Catches both the -1 from u16 and the Long.MIN_VALUE from i32 when the extended
			// length runs past the end.
			if (len < 0) return null;
			// In UTF-16 the length counts characters, so 5 characters take 10 bytes.
			long byteLen = uni ? len * 2 : len;
			// Done in long arithmetic so that an i32 length near its maximum can't wrap the
			// position before the bounds check.
			if (p + byteLen > n) return null;
			int e = (int) (p + byteLen);
			String s = new String(bytes, p, e - p,
					uni ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
			return new CStr(s, e);
		}

		/** Skips one parameter, with or without its "utParameter" intro; returns its end,
		 *  or -1 when it can't be read. */
		int skipParam(int at) {
			int p = at;
			// With the intro, the 6 marker bytes plus the 11-byte "utParameter" name make 17
			// bytes. Without it, only the 2-byte tag in front of the parameter is skipped.
			if (matches(p, CRVBytes.bytes(0xff, 0xff, 1, 0, 11, 0))) p += 17; else p += 2;
			if (i32(p) != 2) return -1;
			CStr nm = cstring(p + 4); if (nm == null) return -1;
			int q = nm.end() + 4;
			long type = i32(nm.end());
			// Value sizes by type: 0 double 8, 1 int 4, 2 bool 1, 3 string, 4 uuid 16. Any other
			// type makes the parameter unreadable.
			if (type == 0) return q + 8;
			if (type == 1) return q + 4;
			if (type == 2) return q + 1;
			if (type == 3) { CStr v = cstring(q); return v == null ? -1 : v.end(); }
			if (type == 4) return q + 16;
			return -1;
		}

		/** Reads a tool definition: type, version 7 or 8, dimensions, feeds, and the name
		 *  (a zero-padded Latin-1 field in version 7, a UTF-16 string after the tool's
		 *  parameters in version 8). */
		RawTool tool(int at) {
			int p = at;
			if (i32(p) != 2) return null;
			long type = i32(p + 4);
			long version = i32(p + 16);
			// These checks on the type and version keep byte runs that happen to start with 2 from
			// being read as tools.
			if (type < 0 || type >= 64 || (version != 7 && version != 8)) return null;
			// The metric flag sits at byte 20 of the definition (read as b(at + 20) below), just
			// before the dimensions start.
			p += 21;
			double dia = f64(p), pass = f64(p + 8), step = f64(p + 16),
					feed = f64(p + 24), plunge = f64(p + 32);
			p += 40;
			long rate = i32(p), rpm = i32(p + 4);
			// 12 bytes skip the rate and rpm plus 4 further bytes.
			p += 12;
			// A non-finite dimension means this wasn't a real tool, so the node is dropped instead
			// of producing NaN sizes.
			if (!Double.isFinite(dia) || !Double.isFinite(pass) || !Double.isFinite(step) ||
					!Double.isFinite(feed) || !Double.isFinite(plunge)) return null;
			String name = "";
			if (version == 7) {
				long nameLen = i32(p);
				p += 4;
				// The 4096 cap keeps a stray length from reading a huge block as a name.
				if (nameLen < 0 || nameLen >= 4096 || p + nameLen > n) return null;
				String raw = new String(bytes, p, (int) nameLen, StandardCharsets.ISO_8859_1);
				int s = 0, e = raw.length();
				while (s < e && raw.charAt(s) == '\0') s++;
				while (e > s && raw.charAt(e - 1) == '\0') e--;
				name = raw.substring(s, e);
			} else {
				p += 16;
				long count = i32(p); p += 4;
				// A count outside 0..63 means the node is misread, so the tool is rejected.
				if (count < 0 || count >= 64) return null;
				for (int k = 0; k < count; k++) { /* skip the tool's own parameters */
					int e = skipParam(p);
					if (e < 0) return null;
					p = e;
				}
				for (int k = 0; k < 2; k++) { /* two strings before the name */
					CStr c = matches(p, uniMark) ? cstring(p) : null;
					if (c == null) return null;
					p = c.end();
				}
				// The name comes 132 bytes after the second string. If it isn't there, the tool
				// keeps an empty name, which makeTool turns into "Imported tool".
				if (matches(p + 132, uniMark)) {
					CStr c = cstring(p + 132);
					if (c != null) name = c.value();
				}
			}
			// Byte 20 is 1 when the tool is metric; RawTool.scale() then uses 1 instead of 25.4.
			return new RawTool((int) type, dia, pass, step, feed, plunge, (int) rate, (int) rpm, name, b(at + 20) == 1);
		}

		List<RawToolpath> toolpaths = new ArrayList<>();

		/** Binary-searches the toolpath containing a position (toolpaths stay in file order). */
		int owner(int pos) {
			// Finds the last toolpath that starts strictly before pos, or -1 when pos comes before
			// the first one. This relies on the list being in ascending start order, which the
			// forward scan in run guarantees.
			int lo = 0, hi = toolpaths.size() - 1, best = -1;
			while (lo <= hi) {
				int mid = (lo + hi) / 2;
				if (toolpaths.get(mid).start < pos) { best = mid; lo = mid + 1; }
				else hi = mid - 1;
			}
			return best;
		}

		Param param(int at) {
			if (i32(at) != 2) return null;
			CStr nm = cstring(at + 4); if (nm == null) return null;
			int q = nm.end(); long type = i32(q); q += 4;
			if (type == 0) { if (q + 8 > n) return null; return new Param(nm.value(), new DoubleV(f64(q)), q + 8); }
			if (type == 1) { if (q + 4 > n) return null; return new Param(nm.value(), new IntV((int) i32(q)), q + 4); }
			if (type == 2) { if (q + 1 > n) return null; return new Param(nm.value(), new BoolV(bytes[q] != 0), q + 1); }
			if (type == 3) { CStr s = cstring(q); if (s == null) return null; return new Param(nm.value(), new StringV(s.value()), s.end()); }
			if (type == 4) { if (q + 16 > n) return null; return new Param(nm.value(), new UuidV(Arrays.copyOfRange(bytes, q, q + 16)), q + 16); }
			return null;
		}

		List<RawToolpath> run(Set<String> knownVectors) {
			// A byte-by-byte scan, so toolpaths are added in increasing start order, as owner's
			// binary search requires.
			for (int p = 0; p + 24 < n; p++) { /* a node: 10 0 0 0, its name, then its tool */
				if (!(b(p) == 10 && b(p + 1) == 0 && b(p + 2) == 0 && b(p + 3) == 0)) continue;
				if (!matches(p + 20, uniMark)) continue;
				CStr nm = cstring(p + 20); if (nm == null) continue;
				int q = nm.end();
				/** A class tag (FF FF, an ASCII name with its u16 length at +4) must name a
				 *  "...Tool"; without one, two bytes are skipped. */
				if (matches(q, CRVBytes.bytes(0xff, 0xff))) {
					int len = u16(q + 4);
					// A tag name of 4 bytes or fewer, or of 64 or more, is taken as a false match
					// and the candidate is skipped.
					if (len <= 4 || len >= 64 || q + 6 + len > n) continue;
					boolean ascii = true;
					// Java bytes are signed, so a negative byte is one at or above 0x80, which
					// isn't ASCII.
					for (int k = q + 6; k < q + 6 + len; k++) if (bytes[k] < 0) { ascii = false; break; }
					if (!ascii) continue;
					String cls = new String(bytes, q + 6, len, StandardCharsets.US_ASCII);
					if (!cls.endsWith("Tool")) continue;
					q += 6 + len;
				} else q += 2;
				RawTool t = tool(q);
				if (t != null) toolpaths.add(new RawToolpath(p, nm.value(), t));
			}
			// With no tool nodes, both passes are skipped and the caller gets an empty list.
			if (toolpaths.isEmpty()) return new ArrayList<>();

			/** Nodes with a block of their own: a name followed by the version signature
			 *  leads to the node's start. */
			byte[] versionSig = CRVBytes.concat(CRVBytes.bytes(16, 0, 0, 0), CRVToolpathReader.versionTag, CRVBytes.bytes(1, 0, 0, 0, 0x24, 0, 0, 0));
			Set<Integer> owned = new HashSet<>();
			for (int p = 0; p + 8 < n; p++) {
				if (!((b(p) == 4 || b(p) == 3) && b(p + 1) == 0 && b(p + 2) == 0 && b(p + 3) == 0)) continue;
				if (!matches(p + 4, uniMark)) continue;
				CStr nm = cstring(p + 4); if (nm == null || !matches(nm.end(), versionSig)) continue;
				// The node's tool begins 36 + 1 bytes past the signature, after the same class-tag
				// or two-byte skip used for tool nodes. A start of two zero bytes means there is
				// no tool there.
				int q = nm.end() + versionSig.length + 36 + 1;
				if (matches(q, CRVBytes.bytes(0, 0))) continue;
				if (matches(q, CRVBytes.bytes(0xff, 0xff))) q += 6 + Math.max(0, u16(q + 4)); else q += 2;
				// Only positions that equal a tool node's start mark it as owning; other positions
				// are ignored.
				owned.add(q);
			}
			for (RawToolpath tp : toolpaths) if (owned.contains(tp.start)) tp.ownsNode = true;

			/** Pass 1: parameters. Each comes either after a "utParameter" intro or after
			 *  the most common high-bit u16 tag. */
			byte[] intro = CRVBytes.concat(CRVBytes.bytes(0xff, 0xff, 1, 0, 11, 0), CRVBytes.ascii("utParameter"));
			Map<Integer, Integer> tally = new HashMap<>();
			for (int p = 2; p + 7 <= n; p++)
				if (b(p) == 2 && b(p + 1) == 0 && b(p + 2) == 0 && b(p + 3) == 0 && matches(p + 4, uniMark)) {
					int t = u16(p - 2);
					// 0xFFFF is excluded because it starts the utParameter intro and is not a tag.
					if ((t & 0x8000) != 0 && t != 0xffff) tally.merge(t, 1, Integer::sum);
				}
			/** The most frequent tag, the lowest one on a tie. */
			Integer tag = null;
			// A HashMap has no fixed order, so ties go to the lowest key to keep the chosen tag
			// the same on every run.
			for (var e : tally.entrySet())
				if (tag == null || e.getValue() > tally.get(tag)
						|| (e.getValue().equals(tally.get(tag)) && e.getKey() < tag))
					tag = e.getKey();
			int p = 0;
			while (p + 8 < n) {
				int payload = -1;
				if (b(p) == 0xff && matches(p, intro)) { payload = p + intro.length; }
				else if (tag != null && b(p + 2) == 2 && u16(p) == tag && b(p + 3) == 0
						&& b(p + 4) == 0 && b(p + 5) == 0 && matches(p + 6, uniMark))
					payload = p + 2; /* the parameter after the tag */
				if (payload >= 0) {
					Param prm = param(payload);
					// A parameter belongs to the last toolpath starting before it. Parameters
					// before the first toolpath are dropped.
					int o = owner(p);
					if (prm != null && o >= 0) {
						// putIfAbsent keeps the first value read under a name; later duplicates in
						// the same node are ignored.
						toolpaths.get(o).params.putIfAbsent(prm.name(), prm.value());
						// Jumping past a decoded parameter keeps its inner bytes from being read
						// as further parameters.
						p = prm.end();
						continue;
					}
				}
				p++;
			}

			/** Pass 2: vector references. A count of UUIDs whose first one is known and at
			 *  least half of which are known. */
			if (!knownVectors.isEmpty())
				for (int i = 0; i < toolpaths.size(); i++) {
					int end = i + 1 < toolpaths.size() ? toolpaths.get(i + 1).start : n;
					// The search stays within this node's bytes, up to the next node's start.
					for (int q = toolpaths.get(i).start; q + 25 <= end; q++) {
						if (!(b(q) == 2 && b(q + 1) == 0 && b(q + 2) == 0 && b(q + 3) == 0 && b(q + 4) == 0)) continue;
						long count = i32(q + 5);
						// The 200,000 cap and the bounds check reject counts that are really other
						// data.
						if (count <= 0 || count >= 200_000 || q + 9 + 16 * count > n) continue;
						if (!knownVectors.contains(CRVBytes.key(bytes, q + 9, q + 25))) continue;
						List<String> ids = new ArrayList<>();
						for (int k = 0; k < count; k++) ids.add(CRVBytes.key(bytes, q + 9 + 16 * k, q + 25 + 16 * k));
						int resolved = 0;
						for (String id : ids) if (knownVectors.contains(id)) resolved++;
						// At least half must resolve, so 3 known out of 6 is accepted. The first
						// match found wins.
						if (resolved * 2 >= ids.size()) { toolpaths.get(i).vectors = ids; break; }
					}
				}
			return toolpaths;
		}
	}

	/** The "Vectric__Version" name that marks a node's own block. */
	static final byte[] versionTag = CRVBytes.bytes(
			'V','e','c','t','r','i','c','_','_','V','e','r','s','i','o','n');

	/** Maps one saved laser operation onto a tool, paths and engrave/cut settings. */
	static Made makeLaserSpec(RawToolpath tp, Map<String, UUID> pathIDs, double scale,
			CRVMoveReader.ScanStats scan) throws Skip {
		Map<String, Value> params = tp.params;
		/** Laser picture toolpaths are skipped. */
		Value dialog = params.get("EditingDialog");
		if (dialog != null && dialog.stringValue() != null && dialog.stringValue().contains("Image"))
			throw new Skip("laser picture toolpath; place the picture in Makivo and use Laser Image");
		List<UUID> ids = new ArrayList<>();
		for (String v : tp.vectors) { UUID id = pathIDs.get(v); if (id != null) ids.add(id); }
		if (ids.isEmpty()) throw new Skip("its vectors were not imported");
		List<String> notes = new ArrayList<>();
		if (ids.size() < tp.vectors.size()) {
			int missing = tp.vectors.size() - ids.size();
			notes.add(missing + (missing == 1 ? " shape wasn't" : " shapes weren't")
					+ " imported, so it may burn less than in the original file.");
		}
		boolean inMM = Boolean.TRUE.equals(boolOf(params.get("_lftdInMM")));
		/** The maximum power is a percentage; without one above 0 and up to 100, 30% is set. */
		Double maxPower = dbl(params.get("_ptdMaxPower"));
		double power;
		if (maxPower != null && maxPower > 0 && maxPower <= 100) power = maxPower / 100;
		else { power = 0.30; notes.add("the power isn't in the file, so 30% was set. Check it."); }
		/** The file stores a minimum power too; Makivo's laser model has a single power. */
		Double minPower = dbl(params.get("_ptdMinPower"));
		if (minPower != null && minPower > 0)
			notes.add("The file's minimum power (" + Math.round(minPower) + "%) isn't used by Makivo.");
		double speed = VTDBToolDatabaseImporter.mmPerMinute(tp.tool.feed(), tp.tool.rateUnits());
		if (!(speed > 0)) { speed = 3000; notes.add("the speed isn't in the file, so 3000 mm/min was set. Check it."); }
		// The beam uses the tool's own unit scale; a missing diameter gives 0.1 mm.
		double beam = tp.tool.diameter() > 0 ? Math.max(0.01, tp.tool.diameter() * tp.tool.scale()) : 0.1;
		Tool tool = new Tool(UUID.randomUUID(), tp.tool.name().isEmpty() ? "Imported laser" : tp.tool.name(),
				ToolType.laser, beam, 90, 0.1, 1, speed, speed, 0, null, 0, 0, 0, List.of(), power);
		/** Fill or outline comes from the scanned moves; without them it is a fill. */
		boolean fill = scan == null || scan.isFill();
		if (scan == null) notes.add("fill or outline couldn't be read, so it's a fill. Check it.");
		ToolpathSpec spec;
		if (fill) {
			spec = new ToolpathSpec(tp.name, LaserEngraveStrategy.kindID, tool, ids, 0);
			spec.side = ProfileSide.on;
			boolean outline = Boolean.TRUE.equals(boolOf(params.get("DoOutline")));
			spec.parameters.set(LaserEngraveStrategy.mode.key(),
					outline ? LaserEngraveStrategy.Mode.fillLine.rawValue
							: LaserEngraveStrategy.Mode.fill.rawValue);
			Double step = dbl(params.get("_lftdStepover"));
			if (step != null && step > 0)
				spec.parameters.set(LaserEngraveStrategy.interval.key(),
						Math.min(5, Math.max(0.02, inMM ? step : step * scale)));
			else
				notes.add("the line spacing isn't in the file, so Makivo's 0.1 mm was set.");
			Double a = dbl(params.get("_lftdLineAngle"));
			double angle = (a != null ? a : 0) % 180;
			// Folds negative angles into 0..180, so -30 becomes 150.
			if (angle < 0) angle += 180;
			spec.parameters.set(LaserEngraveStrategy.angle.key(), angle);
			spec.parameters.set(LaserEngraveStrategy.crossHatch.key(),
					Boolean.TRUE.equals(boolOf(params.get("_lftdIsCrossHatch"))));
			if (scan != null)
				spec.parameters.set(LaserEngraveStrategy.bidirectional.key(), scan.bothWays());
			Double over = dbl(params.get("_lftdOverscanPct"));
			if (over != null) {
				/** Only a zero overscan carries over; a percentage has no millimetre
				 *  equivalent here. */
				if (Math.abs(over) < 1e-9)
					spec.parameters.set(LaserParameters.overscan.key(), 0.0);
				else notes.add("The file's overscan (" + Math.round(over)
						+ "%) can't be converted, so Makivo's 2 mm was set.");
			}
		} else {
			spec = new ToolpathSpec(tp.name, LaserCutStrategy.kindID, tool, ids, 0);
			Integer side = intOf(params.get("_lftdProfileType"));
			spec.side = side == null ? ProfileSide.on : switch (side) {
				case 0 -> ProfileSide.outside; case 1 -> ProfileSide.inside;
				default -> ProfileSide.on; };
			notes.add("cut " + (spec.side == ProfileSide.on ? "on the line"
					: spec.side == ProfileSide.outside ? "outside" : "inside")
					+ " from an unconfirmed part of the file. Check the side.");
		}
		/** Repeats become passes, from 1 to 50. */
		Integer repeats = intOf(params.get("_mctddNumRepeats"));
		// For example, 0 repeats becomes 1 pass and 80 becomes 50.
		spec.parameters.set(LaserParameters.passes.key(), Math.min(50, Math.max(1, repeats != null ? repeats : 1)));
		spec.parameters.set(LaserParameters.followSurface.key(),
				Boolean.TRUE.equals(boolOf(params.get("_lftdProjectOntoModel"))) ? "auto" : "off");
		/** The power mode (M3 or M4) is not read from the file. */
		notes.add("the file doesn't say constant (M3) or dynamic (M4) power; "
				+ "your laser's setting in Makivo is used.");
		return new Made(spec, notes);
	}
}
