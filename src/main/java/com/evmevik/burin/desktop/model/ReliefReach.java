package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolpathResult;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.relief.HeightMap;
import com.evmevik.burin.core.relief.PlacedModel;
import com.evmevik.burin.core.relief.Relief3DDetailStrategy;
import com.evmevik.burin.core.relief.Relief3DFinishingStrategy;
import com.evmevik.burin.core.relief.ReliefDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Reach analysis for relief finishing tools, plus the background check that rewrites a reach warning when a better finishing tool is available.
 */
public final class ReliefReach {

	private ReliefReach() {
	}

	/** A relief model resolved to the inputs the detail analysis needs: its height map, its frame's width and its depth. */
	public record ReliefModel(UUID id, HeightMap map, double width, double depth) {
	}

	/** A reach note's text and its rating. */
	public record ReachNote(String text, String rating) {
	}

	/** The project's relief models under a path list, resolved to the inputs the detail analysis needs. */
	public static List<ReliefModel> reliefModels(List<UUID> ids, Project proj) {
		List<ReliefModel> out = new ArrayList<>();
		for (UUID id : ids) {
			PlacedModel m = proj.model(id);
			if (m == null) continue;
			VectorPath frame = null;
			for (VectorPath p : proj.paths) {
				if (p.id.equals(id)) {
					frame = p;
					break;
				}
			}
			// Models without a frame of positive width, or whose height map fails, are skipped.
			if (frame == null || frame.bounds().width() <= 0) continue;
			HeightMap map;
			try {
				map = m.heightMap();
			} catch (RuntimeException e) {
				continue;
			}
			// A negative model depth is clamped to zero before analysis.
			out.add(new ReliefModel(m.id, map, frame.bounds().width(), Math.max(0.0, m.depth)));
		}
		return out;
	}

	// The key names everything the reach result depends on: the chosen tool's shape, the other finishing candidates (which change BestTool),
	// and each model's id and footprint.
	public static String reliefReachKey(Tool chosen, List<Tool> tools, List<ReliefModel> models) {
		StringBuilder s = new StringBuilder();
		s.append(chosen.id).append('|').append(chosen.type.rawValue).append('|').append(chosen.diameter).append('|')
				.append(chosen.tipRadius).append('|').append(chosen.angle);
		for (Tool t : tools) {
			if (ReliefDetail.isFinishingCandidate(t))
				s.append('|').append(t.id).append('|').append(t.diameter).append('|').append(t.tipRadius).append('|').append(t.angle);
		}
		for (ReliefModel m : models)
			s.append('|').append(m.id()).append('|').append(m.width()).append('|').append(m.depth());
		return s.toString();
	}

	private static final Map<String, ReliefReachInfo> reliefReachCache = new HashMap<>();

	/**
	 * The chosen tool's reach (the minimum over the models) and the best finishing tool available, over the given relief models, or null when there are none.
	 * Results are cached by key; the cache is cleared once it holds more than 64 entries.
	 */
	public static ReliefReachInfo reliefReach(Tool tool, List<Tool> tools, List<ReliefModel> models) {
		if (models.isEmpty()) return null;
		String key = reliefReachKey(tool, tools, models);
		// The lookup and the store are locked separately, so two threads can compute the same key
		// at once; both store equal results, and the later store wins.
		synchronized (reliefReachCache) {
			ReliefReachInfo cached = reliefReachCache.get(key);
			if (cached != null) return cached;
		}
		// Reach starts at 1.0 and only falls, so a model can lower the chosen tool's reach but
		// never raise it above 1.
		double reach = 1.0;
		ReliefDetail.BestTool best = null;
		for (ReliefModel m : models) {
			reach = Math.min(reach, ReliefDetail.reach(m.map(), m.width(), m.depth(), tool));
			ReliefDetail.BestTool candidate = ReliefDetail.bestFinishingTool(tools, m.map(), m.width(), m.depth());
			// The 2.0 start sits above any reach that can reach this point, so the first non-null
			// candidate is taken; after that a candidate replaces the best only with a strictly
			// lower reach.
			if (candidate != null && candidate.reach() < (best != null ? best.reach() : 2.0)) best = candidate;
		}
		ReliefReachInfo info = new ReliefReachInfo(reach, best);
		synchronized (reliefReachCache) {
			// Reaching 65 entries empties the whole map before the new entry goes in, which keeps
			// the cache small without any eviction order.
			if (reliefReachCache.size() > 64) reliefReachCache.clear();
			reliefReachCache.put(key, info);
		}
		return info;
	}

	/** The best finishing tool for a path list's relief, judged with the first finishing candidate as the chosen tool, or null when there's no relief or no candidate. */
	public static ReliefDetail.BestTool bestFinishingTool(List<Tool> ballNoses, List<UUID> ids, Project proj) {
		List<ReliefModel> models = reliefModels(ids, proj);
		if (models.isEmpty()) return null;
		// The first finishing candidate is the chosen tool here, so the result depends on the
		// list's order as well as its contents.
		Tool def = null;
		for (Tool t : ballNoses)
			if (ReliefDetail.isFinishingCandidate(t)) {
				def = t;
				break;
			}
		if (def == null) return null;
		ReliefReachInfo info = reliefReach(def, ballNoses, models);
		return info != null ? info.best() : null;
	}

	/** The spec's tool reach as a note and rating, or null when the path carries no relief. */
	public static ReachNote finishingReachNote(ToolpathSpec spec, List<Tool> tools, Project proj) {
		List<ReliefModel> models = reliefModels(spec.pathIDs, proj);
		ReliefReachInfo info = reliefReach(spec.tool, tools, models);
		if (info == null) return null;
		return new ReachNote(ReliefDetail.note(info.reach(), spec.tool, info.best(), proj.job.units),
				ReliefDetail.rating(info.reach()));
	}

	/**
	 * When a relief finishing or detail result carries a reach warning, recomputes the reach on a background thread and, if the best finishing tool
	 * beats the chosen one by more than 0.02, replaces that warning on the stored result, provided its warnings haven't changed meanwhile.
	 */
	public static void completeReachWarning(AppModel app, ToolpathSpec spec, ToolpathResult result) {
		if (!spec.kind.equals(Relief3DFinishingStrategy.kindID) && !spec.kind.equals(Relief3DDetailStrategy.kindID)) return;
		int i = -1;
		for (int k = 0; k < result.warnings.size(); k++)
			if (ReliefDetail.isReachWarning(result.warnings.get(k))) {
				i = k;
				break;
			}
		if (i < 0) return;
		// The lambda needs an effectively final copy of the index, and i is reassigned in the
		// loop.
		int index = i;
		// Snapshot what the background survey needs, so it reads nothing live off the UI thread.
		List<Tool> tools = new ArrayList<>();
		for (Tool t : app.toolsForMaterialOrAll())
			tools.add(t.copy());
		Project snapshot = app.project().copy();
		ToolpathSpec s = spec.copy();
		List<String> before = new ArrayList<>(result.warnings);
		Thread t = new Thread(() -> {
			List<ReliefModel> models = reliefModels(s.pathIDs, snapshot);
			ReliefReachInfo info = reliefReach(s.tool, tools, models);
			// The warning is rewritten only when the best tool's reach beats the chosen tool's by
			// more than 0.02; with reach 0.80 the best must exceed 0.82.
			if (info == null || info.best() == null || info.best().reach() <= info.reach() + 0.02) return;
			String text = ReliefDetail.warning(info.reach(), info.best(), snapshot.job.units);
			app.ui.execute(() -> {
				ToolpathResult r = app.results.get(s.id);
				// A result replaced or recomputed while the survey ran has different warnings, and
				// then the stale text is dropped instead of overwriting the newer warnings.
				if (r == null || !r.warnings.equals(before)) return;
				java.util.List<String> warnings = new java.util.ArrayList<>(r.warnings);
				// The index was found before the copy was taken; it is still valid here only
				// because the warnings list equals that copy.
				warnings.set(index, text);
				app.results.put(s.id, new ToolpathResult(r.specID, r.tool, r.moves, warnings));
				app.changed();
			});
		}, "reach-warning");
		// As a daemon thread it never keeps the application from exiting.
		t.setDaemon(true);
		t.start();
	}
}
