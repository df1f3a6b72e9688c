/*
 * Builds and manages suggestions for a computed toolpath, either adding an area clearance pass
 * with a larger end mill or adding a 3D roughing pass. considerSuggestion runs the cheap checks on
 * the caller's thread, copies the project, and hands the costly trial generations to one
 * low-priority background thread. Each result goes back through the model's UI executor to offer,
 * which drops it if the toolpath, its paths or the job settings changed since the copy was taken.
 * applySuggestion turns a stored suggestion into a project mutation plus recomputation.
 * dismissSuggestion records the id so both considerSuggestion and offer skip it afterwards.
 */
package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.Move;
import com.evmevik.burin.core.MoveKind;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.ToolpathGenerator;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.ToolpathResult;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.compute.ComputeBudget;
import com.evmevik.burin.core.compute.GenerationContext;
import com.evmevik.burin.core.extensions.ToolpathRegistry;
import com.evmevik.burin.core.extensions.ToolpathStrategy;
import com.evmevik.burin.core.machine.JobTimeText;
import com.evmevik.burin.core.relief.Relief3DFinishingStrategy;
import com.evmevik.burin.core.relief.Relief3DRoughingStrategy;
import com.evmevik.burin.core.toolpaths.AreaClearanceStrategy;
import com.evmevik.burin.desktop.panels.UI;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/// # Suggestions
///
/// Offers faster or safer alternatives for a computed toolpath.
///
/// It comes in two flavours:
/// - A clearance suggestion. When a path that supports area clearance has no clearance companion and is estimated to
/// take over 5 minutes, a larger end mill is tried for the bulk of the work and suggested if it saves enough time.
/// - A roughing suggestion. When a 3D finishing pass warns that it should be roughed first, a 3D roughing pass with the
/// largest candidate end mill is suggested.
public final class ClearanceSuggestions {

    /**
     * Holds only static members, so the private constructor keeps it from being instantiated.
     */
    private ClearanceSuggestions() {}

    /**
     * With a single worker, queued trials run one at a time in submission order. The daemon flag
     * keeps this thread from holding the JVM open at exit, and minimum priority lets it yield to
     * interactive work.
     */
    private static final ExecutorService background = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "clearance suggestions");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);

        return t;
    });

    // If any of these words are in the name of the tool, we never recommend them as a roughing cutter.
    public static final List<String> notForClearing = List.of(
            "surfacing", "flattening", "spoilboard", "flycutter", "fly cutter",
            "planer", "slab", "rabbet", "keyhole", "t-slot", "tslot");

    /**
     * Keeps end mills that are not lasers, have no excluded word in their name (matched
     * case-insensitively, so "Spoilboard Surfacing" is dropped), and fall between 3.0 and a hair
     * above 12.7. A diameter of exactly 12.7 is therefore included. The result is sorted largest
     * first, with one tool per diameter rounded to hundredths.
     */
    public static List<Tool> clearanceCandidates(List<Tool> tools) {
        List<Tool> flat = new ArrayList<>();

        for (Tool t: tools) {
            String name = t.name.toLowerCase(Locale.ROOT);

            boolean excluded = false;
            for (String w : notForClearing) {
                if (name.contains(w)) {
                    excluded = true;
                }
            }

            if (t.type == ToolType.endMill && !t.isLaser() && (t.diameter >= 3.0 && t.diameter <= 12.700000999999999) && !excluded) {
                flat.add(t);
            }
        }

        // List.sort is stable, so among tools of equal diameter the one earlier in the input comes
        // first and wins the dedupe below.
        flat.sort(Comparator.comparingDouble((Tool t) -> t.diameter).reversed());

        Set<Integer> seen = new HashSet<>();
        List<Tool> out = new ArrayList<>();
        for (Tool t : flat) {
            // Keys on the diameter times 100, rounded. For example, 6.35 and 6.352 both give 635,
            // so only the first of the two is kept.
            if (seen.add(CFormat.roundedInt(t.diameter * 100.0))) {
                out.add(t);
            }
        }

        return out;
    }

    public static void considerSuggestion(AppModel m, ToolpathSpec spec, ToolpathResult result) {

        // When the default budget disallows suggestions, no trial generation is ever queued.
        ComputeBudget budget = ComputeBudget.defaultBudget();
        if (!budget.suggestClearance()) {
            return;
        }

        // Skips ids the user dismissed, and toolpaths that already have a pending suggestion.
        if (m.dismissedSuggestions.contains(spec.id)) {
            return;
        }

        if (m.suggestions.containsKey(spec.id)) {
            return;
        }

        // The background work reads only this copy, and offer later compares the live project
        // against it to detect edits.
        Project snapshot = m.project().copy();
        ToolpathRegistry registry = m.plugins.toolpaths;
        double safeZ = snapshot.job.safeZ;
        Units units = snapshot.job.units;

        // Flat end mills from 3 mm to 1/2 inch that aren't surfacing or specialty cutters, largest first, one per
        // diameter.
        List<Tool> all = clearanceCandidates(m.toolsForMaterialOrAll());

        // This branch returns in every case, so a path that qualifies here never reaches the
        // roughing check below.
        if (AreaClearanceStrategy.supportedKinds.contains(spec.kind) && AreaClearanceStrategy.companion(spec.id, snapshot) == null) {
            List<Tool> candidates = new ArrayList<>();
            for (Tool t : all) {
                // Takes at most three candidates, largest first. For a pocket, each must be at
                // least 1.5 times the current tool. A 3.175 tool needs 4.7625 or more, so 6.35
                // qualifies and 4.0 does not.
                if (candidates.size() == 3) {
                    break;
                }
                if (spec.kind.equals(ToolpathKind.pocket) && !(t.diameter >= spec.tool.diameter * 1.5)) {
                    continue;
                }

                candidates.add(t.copy());
            }

            if (candidates.isEmpty()) {
                return;
            }

            // The baseline must exceed 300 seconds. The negated comparison also rejects NaN.
            double baseline = result.estimatedSeconds(safeZ);
            if (!(baseline > 5 * 60)) {
                return;
            }

            // The background task works on this copy, so later edits to the live spec can't change
            // the trial.
            ToolpathSpec s0 = spec.copy();
            background.execute(() -> {
                Tool bestTool = null;
                double bestSeconds = Double.POSITIVE_INFINITY;
                for (Tool tool : candidates) {
                    // Each candidate gets a fresh project copy. It is skipped when setClearance
                    // produced no companion.
                    Project p = snapshot.copy();
                    AppModel.setClearance(tool, s0, p);
                    ToolpathSpec c = AreaClearanceStrategy.companion(s0.id, p);
                    if (c == null) {
                        continue;
                    }

                    ToolpathResult clear;
                    ToolpathResult rest;
                    try {
                        GenerationContext context = new GenerationContext(budget);
                        clear = ToolpathGenerator.generate(c, p, registry, context);
                        // A clearance pass with only rapid moves removes nothing, so it is
                        // skipped. The original path is then generated in the same copy, which now
                        // holds the companion. Any RuntimeException skips the candidate.
                        if (!cuts(clear)) {
                            continue;
                        }

                        rest = ToolpathGenerator.generate(s0, p, registry, context);
                    } catch (RuntimeException _) {
                        continue;
                    }
                    double total = clear.estimatedSeconds(safeZ) + rest.estimatedSeconds(safeZ);
                    if (total < bestSeconds) {
                        bestSeconds = total;
                        bestTool = tool;
                    }
                }

                if (bestTool == null) {
                    return;
                }

                // The saving must be at least the larger of 3 minutes and a quarter of the
                // baseline. With a 1200 s baseline the threshold is 300 s, so the best total must
                // be 900 s or less. With a 600 s baseline, 420 s or less.
                if (baseline - bestSeconds < Math.max(3 * 60, baseline * 0.25)) {
                    return;
                }

                String what = s0.kind.equals(ToolpathKind.pocket) ? "the bulk of this pocket" : "the flat areas";
                ToolpathSuggestion s = new ToolpathSuggestion(
                        "Clearing " + what + " with the " + bestTool.shortName()
                                + " first would cut this from " + UI.formatDuration(baseline) + " to "
                                + JobTimeText.about(bestSeconds) + ".",
                        "Add clearance bit",
                        new ToolpathSuggestion.Clearance(bestTool));

                // Model state is only touched on the UI executor, never on the background thread.
                m.ui.execute(() -> {
                    offer(m, s, s0, snapshot);
                });
            });

            return;
        }

        // A 3D finishing pass that warns it should be roughed first gets a roughing suggestion, with the time the
        // roughing pass would take when it can be generated.
        if (spec.kind.equals(Relief3DFinishingStrategy.kindID)
                && !all.isEmpty()
                && result.warnings.stream().anyMatch(w -> w.startsWith("Run a 3D Roughing"))) {

            // Without a registered roughing strategy there is nothing to suggest.
            ToolpathStrategy rough = registry.strategy(Relief3DRoughingStrategy.kindID);
            if (rough == null) {
                return;
            }

            // The list is sorted largest first, and the condition above ensures it is not empty.
            Tool tool = all.get(0).copy();
            ToolpathSpec s0 = spec.copy();

            // Depth is the negated lowest z of any move's end point. Moves reaching z = -4.5 give
            // a depth of 4.5. With no moves the depth is 0.
            double deepest = 0;
            if (!result.moves.isEmpty()) {
                deepest = Double.POSITIVE_INFINITY;
                for (Move mv : result.moves) {
                    deepest = Math.min(deepest, mv.to().z());
                }
            }

            double depth = -deepest;

            background.execute(() -> {
                Project p = snapshot.copy();
                // The roughing spec is added to the copy before generation, so the generator sees
                // it in the project.
                ToolpathSpec r = rough.defaultSpec("3D Roughing", tool, s0.pathIDs, p.job);
                p.toolpaths.add(r);

                // Null when generation throws, in which case the message leaves out the time
                // estimate.
                Double seconds;
                try {
                    seconds = ToolpathGenerator.generate(r, p, registry, new GenerationContext(budget)).estimatedSeconds(safeZ);
                } catch (RuntimeException _) {
                    seconds = null;
                }

                ToolpathSuggestion s = new ToolpathSuggestion(
                        "This finishing pass cuts up to " + units.format(depth) + " " + units.abbreviation()
                                + " deep in one go. Roughing first with the "
                                + tool.shortName() + (seconds != null ? " (" + JobTimeText.about(seconds) + ")" : "")
                                + " protects the bit and gives a cleaner finish.",
                        "Add 3D Roughing",
                        new ToolpathSuggestion.Roughing(tool));

                m.ui.execute(() -> {
                    offer(m, s, s0, snapshot);
                });
            });
        }
    }

    /**
     * True as soon as any move is not rapid. An empty result counts as not cutting.
     */
    private static boolean cuts(ToolpathResult r) {
        for (Move mv : r.moves) {
            if (mv.kind() != MoveKind.rapid) {
                return true;
            }
        }

        return false;
    }

    /**
     * Stores the suggestion only if it is still relevant. It must not have been dismissed
     * meanwhile, the live toolpath must have the same inputs as the copied spec, its paths and the
     * non-machine job settings must equal the snapshot's, and a result must still exist.
     */
    static void offer(AppModel m, ToolpathSuggestion s, ToolpathSpec spec, Project snapshot) {
        if (m.dismissedSuggestions.contains(spec.id)) {
            return;
        }

        if (!m.sameInputs(m.toolpath(spec.id), spec)) {
            return;
        }

        if (!m.project().paths(spec.pathIDs).equals(snapshot.paths(spec.pathIDs))) {
            return;
        }

        if (!m.project().job.withoutMachines().equals(snapshot.job.withoutMachines())) {
            return;
        }

        if (!m.results.containsKey(spec.id)) {
            return;
        }

        m.suggestions.put(spec.id, s);
        m.changed();
    }

    /**
     * The suggestion is removed before acting, so it is gone even when the roughing strategy turns
     * out to be missing.
     */
    public static void applySuggestion(AppModel m, UUID id) {
        ToolpathSuggestion s = m.suggestions.get(id);
        ToolpathSpec spec = m.toolpath(id);
        if (s == null || spec == null) {
            return;
        }

        m.suggestions.remove(id);
        if (s.action() instanceof ToolpathSuggestion.Clearance c) {
            Tool tool = c.tool();
            ToolpathSpec parent = spec.copy();
            // A copy of the current spec serves as the parent for the companion. computeWithLinks
            // then regenerates the path along with its links.
            m.mutate("Add clearance bit", p -> AppModel.setClearance(tool, parent, p));
            m.computeWithLinks(id);
        }
        else if (s.action() instanceof ToolpathSuggestion.Roughing r) {
            ToolpathStrategy strategy = m.plugins.toolpaths.strategy(Relief3DRoughingStrategy.kindID);
            if (strategy == null) {
                m.changed(); return;
            }

            // Numbers the new pass after existing roughing paths. With two already present it
            // becomes "3D Roughing 3".
            int count = 1;
            for (ToolpathSpec t : m.project().toolpaths) {
                if (t.kind.equals(Relief3DRoughingStrategy.kindID)) {
                    count++;
                }
            }

            ToolpathSpec rough = strategy.defaultSpec("3D Roughing " + count, r.tool().copy(), spec.pathIDs, m.project().job);
            m.mutate("Add 3D Roughing", p -> {
                // Inserts the roughing pass just before the finishing path, or at the end if the
                // id is no longer found.
                int i = p.toolpaths.size();
                for (int k = 0; k < p.toolpaths.size(); k++) {
                    if (p.toolpaths.get(k).id.equals(id)) {
                        i = k;
                        break;
                    }
                }
                p.toolpaths.add(i, rough.copy());
            });

            // The roughing pass is computed before the finishing path it precedes.
            m.compute(rough.id);
            m.compute(id);
        }

        m.changed();
    }

    /**
     * The recorded id makes considerSuggestion and any pending offer skip this toolpath from now
     * on.
     */
    public static void dismissSuggestion(AppModel m, UUID id) {
        m.suggestions.remove(id);
        m.dismissedSuggestions.add(id);
        m.changed();
    }
}
