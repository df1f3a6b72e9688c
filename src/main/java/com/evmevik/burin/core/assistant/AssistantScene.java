package com.evmevik.burin.core.assistant;

import com.evmevik.burin.core.GroupAnnotation;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.TextBlock;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.relief.PlacedModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The design as the assistant sees it: the project's groups distilled to {@link SceneGroup}s with
 * short labels ("G1", "G2", …; placed 3D models "M1", …), the design summary sent ahead of each
 * prompt, and the lookup from the references the model writes back (a label, "selection", "last",
 * "all", "the model") to the groups they name.
 */
public final class AssistantScene {
    private AssistantScene() {}

    /**
     * One entry per group of vectors, in the order the groups first appear in the project's paths.
     * An ungrouped vector is a group of its own, with the vector's id as its id. A group keeps the
     * label its annotation holds; a group without one gets the lowest free "G" number.
     */
    public static List<SceneGroup> groups(Project project, Set<UUID> selection) {
        // LinkedHashMap keeps first-appearance order. That order fixes both the order of the
        // result and which group gets the lower G number.
        Map<UUID, List<VectorPath>> byGroup = new LinkedHashMap<>();
        for (VectorPath p : project.paths) {
            byGroup.computeIfAbsent(p.groupID != null ? p.groupID : p.id, k -> new ArrayList<>()).add(p);
        }
        // Labels already held by annotations of existing groups are reserved before any new one
        // is handed out, so a kept label never moves to another group.
        Set<String> taken = new HashSet<>();
        for (UUID id : byGroup.keySet()) {
            GroupAnnotation a = project.annotation(id);
            if (a != null && a.label != null && !a.label.isEmpty()) taken.add(a.label);
        }
        Set<String> used = new HashSet<>();
        int next = 1;
        List<SceneGroup> out = new ArrayList<>();
        for (Map.Entry<UUID, List<VectorPath>> e : byGroup.entrySet()) {
            UUID id = e.getKey();
            List<VectorPath> paths = e.getValue();
            GroupAnnotation a = project.annotation(id);
            // An annotation label already given to an earlier group is not reused. Two groups both
            // annotated "Lid" become "Lid" and a G label.
            String label = a != null && a.label != null && !a.label.isEmpty() && !used.contains(a.label)
                    ? a.label : null;
            // Skips numbers reserved by annotations and numbers already handed out. With "G2"
            // reserved, three unlabeled groups get G1, G3 and G4.
            if (label == null) {
                while (taken.contains("G" + next) || used.contains("G" + next)) next++;
                label = "G" + next;
            }
            used.add(label);
            List<UUID> pathIDs = new ArrayList<>();
            // Grows by union from Rect2.empty; summary prints no box while it stays empty.
            Rect2 bounds = Rect2.empty;
            int closed = 0, open = 0;
            boolean selected = false;
            for (VectorPath p : paths) {
                pathIDs.add(p.id);
                bounds = bounds.union(p.bounds());
                if (p.closed()) closed++; else open++;
                if (selection.contains(p.id)) selected = true;
            }
            String modelLabel = null, modelName = null;
            // Only the first model whose frame path lies in the group is named. Model labels count
            // from 1 by position in project.models, matching models().
            for (int i = 0; i < project.models.size(); i++) {
                PlacedModel m = project.models.get(i);
                if (pathIDs.contains(m.frameID)) {
                    modelLabel = "M" + (i + 1);
                    modelName = m.name;
                    break;
                }
            }
            TextBlock block = project.textBlock(id);
            // An empty note counts as no note, so summary adds no empty parentheses.
            String note = a != null && a.note != null && !a.note.isEmpty() ? a.note : null;
            out.add(new SceneGroup(id, label, pathIDs, bounds, closed, open,
                    a != null && a.intent != null ? a.intent : AssistantIntent.none,
                    block != null ? block.displayText() : null, note, selected, modelLabel, modelName));
        }
        return out;
    }

    /** The placed 3D models with the groups that hold their frames. */
    static List<SceneModel> models(Project project, List<SceneGroup> groups) {
        // A model whose frame path is in no group is left out, so the list can be shorter than
        // project.models. Labels still follow each model's position.
        List<SceneModel> out = new ArrayList<>();
        for (int i = 0; i < project.models.size(); i++) {
            PlacedModel m = project.models.get(i);
            for (SceneGroup g : groups) {
                if (g.pathIDs().contains(m.frameID)) {
                    out.add(new SceneModel("M" + (i + 1), m, g));
                    break;
                }
            }
        }
        return out;
    }

    /**
     * The design summary sent ahead of the user's request: one line per group with its label,
     * shape counts, box, intent, text and note, the placed models, the toolpaths already made and
     * what is selected. Empty when the design has no vectors.
     */
    public static String summary(Project project, Set<UUID> selection, List<SceneGroup> groups) {
        if (groups.isEmpty()) return "";
        StringBuilder s = new StringBuilder();
        s.append("CURRENT DESIGN (mm, origin bottom-left; refer to groups by label):\n");
        for (SceneGroup g : groups) {
            s.append("- ").append(g.label()).append(": ");
            if (g.text() != null && !g.text().isEmpty()) s.append("text “").append(g.text()).append("”, ");
            s.append(g.closedCount()).append(" closed");
            if (g.openCount() > 0) s.append(", ").append(g.openCount()).append(" open");
            Rect2 b = g.bounds();
            if (!b.isEmpty()) {
                s.append(", box x ").append(AssistantCommand.mm(b.minX())).append("–")
                        .append(AssistantCommand.mm(b.maxX())).append(" y ").append(AssistantCommand.mm(b.minY()))
                        .append("–").append(AssistantCommand.mm(b.maxY()));
            }
            if (g.intent() != AssistantIntent.none) s.append(", intent ").append(g.intent().rawValue());
            if (g.isModel()) s.append(", frame of model ").append(g.modelLabel());
            if (g.note() != null) s.append(" (").append(g.note()).append(")");
            if (g.selected()) s.append(", selected");
            s.append("\n");
        }
        for (SceneModel m : models(project, groups)) {
            s.append("Model ").append(m.label()).append(": ");
            String name = m.model().name;
            s.append(name != null && !name.isEmpty() ? "“" + name + "”" : "unnamed")
                    .append(", ").append(AssistantCommand.mm(m.model().depth)).append(" mm deep, frame ")
                    .append(m.group().label()).append("\n");
        }
        // Maps each path to its group label so a toolpath can be reported by group. A toolpath
        // path in no group is skipped, and a toolpath with no known path gets no "on" part.
        Map<UUID, String> labelOfPath = new LinkedHashMap<>();
        for (SceneGroup g : groups) for (UUID id : g.pathIDs()) labelOfPath.put(id, g.label());
        for (ToolpathSpec t : project.toolpaths) {
            // Insertion-ordered, so a toolpath on several paths of one group names that group
            // once.
            Set<String> on = new java.util.LinkedHashSet<>();
            for (UUID id : t.pathIDs) {
                String l = labelOfPath.get(id);
                if (l != null) on.add(l);
            }
            s.append("Toolpath “").append(t.name).append("” (").append(t.kind.label()).append(")");
            if (!on.isEmpty()) s.append(" on ").append(String.join(", ", on));
            s.append("\n");
        }
        List<String> selected = new ArrayList<>();
        for (SceneGroup g : groups) if (g.selected()) selected.add(g.label());
        // The last line has no trailing newline.
        s.append("Selected: ").append(selected.isEmpty() ? "nothing" : String.join(", ", selected));
        return s.toString();
    }

    /**
     * The groups a reference names: a group label ("G2") or model label ("M1"), "selection"
     * (groups with selected vectors), "last" (the groups the previous reply made, from
     * {@code lastIDs}), "all", or "the model" (every placed model's frame group). Empty when
     * nothing matches.
     */
    public static List<SceneGroup> resolve(String ref, List<SceneGroup> groups, List<UUID> lastIDs) {
        // Case and surrounding whitespace are ignored for every form of reference.
        String r = ref.strip().toLowerCase(Locale.ROOT);
        List<SceneGroup> out = new ArrayList<>();
        if (r.isEmpty()) return out;
        // Results keep the order of groups, and each group is added at most once.
        for (SceneGroup g : groups) {
            boolean match;
            if (r.equals("all")) match = true;
            else if (isLastRef(r)) match = lastIDs.contains(g.id());
            else if (r.equals("selection") || r.equals("selected")) match = g.selected();
            else if (r.equals("the model") || r.equals("model") || r.equals("models")) match = g.isModel();
            else match = g.label().toLowerCase(Locale.ROOT).equals(r)
                        || (g.isModel() && g.modelLabel().toLowerCase(Locale.ROOT).equals(r));
            if (match) out.add(g);
        }
        return out;
    }

    /** Whether a reference means the groups the previous reply made ("last", "that", "it"). */
    public static boolean isLastRef(String ref) {
        // Also accepts "previous". resolve checks "all" and these words before labels, so a group
        // labelled "it" or "last" can't be named by its label.
        String r = ref.strip().toLowerCase(Locale.ROOT);
        return r.equals("last") || r.equals("that") || r.equals("it") || r.equals("previous");
    }
}
