package com.evmevik.burin.core.export;

import com.evmevik.burin.core.Layer;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.laser.MachineKind;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/** Sorts a project's toolpaths for one machine by whether they are ready to export, and phrases why
    an export can't run. Each toolpath considered lands in exactly one of ready, computing, stale,
    failed, unticked and layerOff. */
public final class ToolpathReadiness {
    public final MachineKind machine;
    /** Calculated. */
    public final List<UUID> ready = new ArrayList<>();
    /** Being computed now. */
    public final List<UUID> computing = new ArrayList<>();
    /** Ticked and output, but neither computing, calculated nor failed. */
    public final List<UUID> stale = new ArrayList<>();
    /** Calculation failed. */
    public final List<UUID> failed = new ArrayList<>();
    /** The failed ones that had nothing to cut. Always a subset of `failed`. */
    public final List<UUID> nothingToCut = new ArrayList<>();
    /** Not ticked for export. */
    public final List<UUID> unticked = new ArrayList<>();
    /** Ticked for export, but its layer has output switched off. */
    public final List<UUID> layerOff = new ArrayList<>();
    /** Names of those layers, in project layer order. */
    public final List<String> offLayerNames = new ArrayList<>();

    public ToolpathReadiness(MachineKind machine) { this.machine = machine; }

    /**
     * Treats no failure as having nothing to cut.
     */
    public static ToolpathReadiness classify(Project project, MachineKind machine,
            Function<ToolpathSpec, MachineKind> machineOf,
            Set<UUID> calculated, Set<UUID> computing, Set<UUID> failed) {
        return classify(project, machine, machineOf, calculated, computing, failed, Set.of());
    }

    /** Whether a failure had nothing to cut is decided by the caller and passed in. */
    public static ToolpathReadiness classify(Project project, MachineKind machine,
            Function<ToolpathSpec, MachineKind> machineOf,
            Set<UUID> calculated, Set<UUID> computing, Set<UUID> failed,
            Set<UUID> nothingToCut) {
        var r = new ToolpathReadiness(machine);
        Set<UUID> offLayers = new HashSet<>();
        for (var spec : project.toolpaths) {
            // A null machine considers every toolpath.
            if (machine != null && machineOf.apply(spec) != machine) continue;
            if (!spec.exportEnabled) { r.unticked.add(spec.id); continue; }
            // Checked after the tick, so an unticked toolpath on a switched-off layer counts as
            // unticked, not layerOff.
            if (!project.isToolpathOutput(spec)) {
                r.layerOff.add(spec.id);
                offLayers.add(project.layerIDOfToolpath(spec));
                continue;
            }
            // Computing is checked first, before calculated or failed.
            if (computing.contains(spec.id)) r.computing.add(spec.id);
            else if (calculated.contains(spec.id)) r.ready.add(spec.id);
            else if (failed.contains(spec.id)) {
                r.failed.add(spec.id);
                // Only failed ids are checked, which keeps nothingToCut a subset of failed.
                if (nothingToCut.contains(spec.id)) r.nothingToCut.add(spec.id);
            }
            else r.stale.add(spec.id);
        }
        // Project order rather than set order, so the message reads the same on every run.
        for (var l : project.layers) if (offLayers.contains(l.id)) r.offLayerNames.add(l.name);
        return r;
    }

    /** Names of ready toolpaths whose warnings say they cut deeper than the material. */
    public List<String> tooDeepNames(Project project, Function<UUID, List<String>> warnings) {
        List<String> out = new ArrayList<>();
        for (var id : ready) {
            var w = warnings.apply(id);
            // Matching is by substring, so warning text elsewhere must keep this exact phrase.
            if (w != null && w.stream().anyMatch(x -> x.contains(TOO_DEEP_PHRASE)))
                for (var s : project.toolpaths) if (s.id.equals(id)) { out.add(s.name); break; }
        }
        return out;
    }

    public static final String TOO_DEEP_PHRASE = "deeper than the material";

    /** `null` when there is nothing to warn about. Names at most three and counts the rest. */
    public static String tooDeepMessage(List<String> names) {
        if (names.isEmpty()) return null;
        List<String> quoted = new ArrayList<>();
        for (var n : names.subList(0, Math.min(3, names.size()))) quoted.add("\u201c" + n + "\u201d");
        // For example, five names give the first three quoted, then " and 2 more".
        String list = String.join(", ", quoted) + (names.size() > 3 ? " and " + (names.size() - 3) + " more" : "");
        return list + (names.size() == 1 ? " cuts" : " cut") + " past the bottom of the material, into the spoilboard. Check the depth before you start.";
    }

    /**
     * Counts only toolpaths that are ticked and on layers with output on.
     */
    public int ticked() { return ready.size() + computing.size() + stale.size() + failed.size(); }
    public int total() { return ticked() + unticked.size() + layerOff.size(); }
    /** No ticked toolpath is computing, stale or failed. Unticked toolpaths and switched-off layers
        don't count. */
    public boolean isUpToDate() { return computing.isEmpty() && stale.isEmpty() && failed.isEmpty(); }
    /** Up to date, and at least one toolpath is ready. */
    public boolean canRun() { return isUpToDate() && !ready.isEmpty(); }
    /** There were failures and every one of them had nothing to cut. */
    public boolean allNothingToCut() { return !failed.isEmpty() && nothingToCut.size() == failed.size(); }

    /** Ticked toolpaths that are not ready: computing, stale or failed. */
    public int notReady() { return computing.size() + stale.size() + failed.size(); }

    /** Why an export can't run. */
    public sealed interface Notice permits Calculating, NeedRecalculating, Failed, NotTicked, LayerOutputOff, NoToolpaths {}
    public record Calculating(int done, int total) implements Notice {}
    public record NeedRecalculating(int count) implements Notice {}
    public record Failed(int count, boolean nothingToCut) implements Notice {
        public Failed(int count) { this(count, false); }
    }
    public record NotTicked(int count) implements Notice {}
    public record LayerOutputOff(List<String> names) implements Notice { public LayerOutputOff { names = List.copyOf(names); } }
    public record NoToolpaths() implements Notice {}

    /** Empty when `canRun`. */
    public List<Notice> notices() {
        if (canRun()) return List.of();
        if (ticked() > 0) {
            List<Notice> out = new ArrayList<>();
            // Shows progress as ready out of ticked; stale and failed toolpaths also count in the
            // total.
            if (!computing.isEmpty()) out.add(new Calculating(ready.size(), ticked()));
            if (!stale.isEmpty()) out.add(new NeedRecalculating(stale.size()));
            if (!failed.isEmpty()) out.add(new Failed(failed.size(), allNothingToCut()));
            return out;
        }
        // Everything considered is ticked but on a layer with output off: name the layers.
        if (unticked.isEmpty() && !layerOff.isEmpty()) return List.of(new LayerOutputOff(offLayerNames));
        // Nothing matched this machine at all.
        if (unticked.isEmpty() && layerOff.isEmpty()) return List.of(new NoToolpaths());
        // Counts layer-off toolpaths too, although the text only speaks of ticking.
        return List.of(new NotTicked(unticked.size() + layerOff.size()));
    }

    /** The waiting text while anything is computing, otherwise `base`. */
    public String buttonLabel(String base) {
        return computing.isEmpty() ? base : waiting(computing.size());
    }

    /** Where a line is shown: next to the export control, or in Save GCode. */
    public enum Place { control, save }

    public String text(Notice notice) { return text(notice, Place.control); }

    public String text(Notice notice, Place place) {
        boolean laser = machine == MachineKind.laser;
        return switch (notice) {
            case Calculating c -> calculating(c.done(), c.total(), laser);
            case NeedRecalculating n -> needRecalculating(n.count(), laser);
            case Failed f -> f.nothingToCut() ? nothingToCutText(f.count(), laser) : failedText(f.count(), laser);
            case NotTicked n -> notTicked(n.count(), laser);
            case LayerOutputOff l -> layerOutputOff(l.names());
            // A null notice gives the no-toolpaths text instead of an exception.
            case null, default -> noToolpaths(laser, place);
        };
    }

    /**
     * For example, `noun(1, true)` gives "laser toolpath" and `noun(2, false)` gives "toolpaths".
     */
    static String noun(int n, boolean laser) { return (laser ? "laser " : "") + (n == 1 ? "toolpath" : "toolpaths"); }

    public static String calculating(int done, int total, boolean laser) { return "Calculating " + (laser ? "laser " : "") + "toolpaths… " + done + " of " + total; }
    public static String needRecalculating(int n, boolean laser) { return n + " " + noun(n, laser) + " " + (n == 1 ? "needs" : "need") + " recalculating."; }
    public static String failedText(int n, boolean laser) { return n + " " + noun(n, laser) + " couldn't be calculated. " + (n == 1 ? "Fix it or untick it in the Toolpaths list." : "Fix them or untick them in the Toolpaths list."); }

    public static String nothingToCutText(int n, boolean laser) { return n + " " + noun(n, laser) + (n == 1 ? " has nothing to cut; its shapes were deleted." : " have nothing to cut; their shapes were deleted."); }

    /** Label for the button that deletes failed toolpaths. */
    public static String deleteFailedButton(int n) { return n == 1 ? "Delete 1 Toolpath" : "Delete " + n + " Toolpaths"; }
    public static String deleteFailedTitle(int n) { return n == 1 ? "Delete 1 toolpath that couldn't be calculated?" : "Delete " + n + " toolpaths that couldn't be calculated?"; }

    /** Message shown with the action that deletes failed toolpaths. */
    public static final String deleteFailedMessage = "Their settings go too. Edit › Undo brings them back.";
    /** Undo label for deleting failed toolpaths. */
    public static final String deleteFailedUndoLabel = "Delete Toolpaths";
    public static final String notUpToDateHelp = "Some ticked toolpaths aren't up to date yet.";

    public static String notTicked(int n, boolean laser) {
        String kind = laser ? "laser" : "router";
        return n == 1
                ? "The " + kind + " toolpath isn't ticked for export. Tick it in the Toolpaths list."
                : "The " + kind + " toolpaths aren't ticked for export. Tick them in the Toolpaths list.";
    }

    /** Names the layer when there is only one. */
    public static String layerOutputOff(List<String> names) {
        return names.size() == 1
                ? "Layer “" + names.get(0) + "”'s output is switched off."
                : "Some layers' output is switched off.";
    }

    /** Next to the control the line also says what to add; in Save GCode it is shorter. */
    public static String noToolpaths(boolean laser, Place place) {
        if (place == Place.control) return laser
                ? "No laser toolpaths are calculated and ticked for export. Add a Laser Cut or Laser Engrave toolpath, or run a G-code file."
                : "No router toolpaths are calculated and ticked for export. Add a toolpath, or run a G-code file.";
        return laser
                ? "No calculated laser toolpaths are ticked for export."
                : "No calculated router toolpaths are ticked for export.";
    }

    /**
     * Always uses the router noun, even on a laser machine.
     */
    public static String waiting(int n) { return "Waiting for " + n + " " + noun(n, false) + "…"; }

    /**
     * Compares list contents in order, so two results equal only if the toolpaths were classified
     * in the same project order.
     */
    @Override public boolean equals(Object o) {
        return o instanceof ToolpathReadiness r && machine == r.machine && ready.equals(r.ready) && computing.equals(r.computing)
                && stale.equals(r.stale) && failed.equals(r.failed) && nothingToCut.equals(r.nothingToCut) && unticked.equals(r.unticked)
                && layerOff.equals(r.layerOff) && offLayerNames.equals(r.offLayerNames);
    }
    @Override public int hashCode() { return Objects.hash(machine, ready, computing, stale, failed, nothingToCut, unticked, layerOff, offLayerNames); }

    @Override public String toString() {
        return "ToolpathReadiness[" + machine + ": ready " + ready.size() + ", computing " + computing.size() + ", stale " + stale.size() + ", failed " + failed.size() + " (" + nothingToCut.size() + " nothing to cut), unticked " + unticked.size() + ", layerOff " + layerOff.size() + " " + offLayerNames + "]";
    }
}
