package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.extensions.ToolpathStrategy;
import com.evmevik.burin.core.laser.MachineKind;
import com.evmevik.burin.core.relief.Relief3DFinishingStrategy;
import com.evmevik.burin.core.relief.Relief3DRoughingStrategy;
import com.evmevik.burin.core.toolpaths.LaserCutStrategy;
import com.evmevik.burin.core.toolpaths.LaserEngraveStrategy;
import com.evmevik.burin.core.toolpaths.LaserImageStrategy;

import java.util.ArrayList;
import java.util.List;

/**
 * The Toolpaths panel's behavior: the toolbar contents, how rows overflow into menus, and the
 * gates that enable them. Every item carries its own {@code action}. Nothing in this file draws.
 */
public final class ToolpathButtons {

    public static final String title = "Toolpaths";
    public static final String more = "More";
    public static final String moreRouterHelp = "More CNC toolpaths, and toolpaths from layers";
    public static final String moreLaserHelp = "More laser toolpaths, and toolpaths from layers";
    public static final String routerMenu = "CNC";
    public static final String laserMenu = "Laser";
    public static final String fromLayers = "Toolpaths from layers";
    public static final String listHelp = "The job's toolpaths: tick, show, edit, and the time they take";
    public static final String recalculate = "Recalculate";
    public static final String recalculateHelp = "Toolpaths recalculate by themselves after a change. Press to calculate them all again now.";
    public static final String saveGCode = "Save G-code";
    public static final String saveGCodeHelp = "Save toolpaths as G-code";
    public static final String noToolpathsHelp = "Make a toolpath first";
    public static final String needsSelection = "Select vectors first, then pick a toolpath.";
    public static final String accessibilityLabel = "Toolpaths toolbar";
    public static final String emptyList = "No toolpaths yet. Select vectors, then pick a toolpath from the toolbar.";
    public static final String fromLayersRouterHelp =
            "One router toolpath per layer with a cut depth (in its name, or set in Layer Settings), cut shallow to deep. Run it again to bring them up to date.";
    public static final String fromLayersLaserHelp =
            "One laser toolpath per layer with laser defaults and output on, of the type its mode names; run again to bring them up to date. It never changes a toolpath's type or touches a layer's other toolpaths. When layers have a cut depth, deeper layers can burn darker or with more passes.";

    private ToolpathButtons() {
    }

    /**
     * id comes from the kind, so two items of the same kind share one id.
     */
    public record Item(ToolpathKind kind, String label, String symbol, String summary,
                       MachineKind machine, Runnable action) {
        public String id() {
            return kind.rawValue();
        }
    }

    /** The toolbar's direct buttons, in order. Kinds listed here that aren't registered
     *  simply don't show. */
    public static final List<ToolpathKind> routerBar = List.of(
            ToolpathKind.profile, ToolpathKind.pocket, ToolpathKind.drill, ToolpathKind.vcarve,
            Relief3DRoughingStrategy.kindID, Relief3DFinishingStrategy.kindID);
    public static final List<ToolpathKind> laserBar = List.of(
            LaserCutStrategy.kindID, LaserEngraveStrategy.kindID, LaserImageStrategy.kindID);

    /** {@code {router, laser}} items kept per machine, before the overflow menus. */
    public static final int[][] folds = {{6, 3}, {4, 3}, {2, 3}, {2, 0}, {0, 0}};

    /** Registered strategies for a machine, excluding companions, which never show standalone. */
    public static List<ToolpathStrategy> strategies(AppModel m, MachineKind kind) {
        List<ToolpathStrategy> out = new ArrayList<>();
        for (ToolpathStrategy s : m.plugins.toolpathStrategies()) {
            // Companions are dropped here as well as in make, so neither path shows one as a
            // button.
            if (!s.isCompanion() && s.machine() == kind) {
                out.add(s);
            }
        }
        return out;
    }

    /** A strategy's button: create its default toolpath off the selection. */
    public static Item item(AppModel m, ToolpathStrategy s) {
        return new Item(s.kind(), s.label(), s.symbol(), s.summary(), s.machine(),
                () -> m.newToolpath(s.kind()));
    }

    /** Laser builds the toolpaths at once; the router shows its layer toolpaths view. */
    public static Runnable fromLayersAction(AppModel m, MachineKind kind) {
        // Only the laser builds toolpaths directly; every other machine kind opens the router's
        // layer view.
        return kind == MachineKind.laser ? m::toolpathsFromLayers : () -> {
            m.showRouterLayerToolpaths = true;
            m.changed();
        };
    }

    public static String fromLayersHelp(MachineKind kind) {
        return kind == MachineKind.laser ? fromLayersLaserHelp : fromLayersRouterHelp;
    }

    /** Why toolpath creation is disabled, else absent. */
    public static String disabledReason(int selectionCount) {
        return selectionCount == 0 ? needsSelection : null;
    }

    /** A button's help text: its own summary, led by {@link #disabledReason} when disabled. */
    public static String help(Item item, int selectionCount) {
        String what = item.summary().isEmpty() ? item.label() : item.summary();
        String why = disabledReason(selectionCount);
        // For example with nothing selected: "Select vectors first, then pick a toolpath." then
        // the summary.
        return why == null ? what : why + " " + what;
    }

    /**
     * The panel's rows: per machine, the toolbar buttons and the overflow menu's items. A machine
     * the job doesn't have shows no row.
     */
    public record Contents(boolean showsRouter, boolean showsLaser,
                           List<Item> router, List<Item> routerMore,
                           List<Item> laser, List<Item> laserMore) {

        /** The same shape with at most the given counts kept per row, pushing the extras into
         *  that row's overflow menu ahead of what was already there. */
        public Contents folded(int keepRouter, int keepLaser) {
            // Negative counts are treated as zero, so the whole row moves into its menu.
            int r = Math.max(0, keepRouter);
            int l = Math.max(0, keepLaser);
            List<Item> router = this.router;
            List<Item> routerMore = this.routerMore;
            List<Item> laser = this.laser;
            List<Item> laserMore = this.laserMore;
            if (router.size() > r) {
                // Extras go ahead of the existing menu items, keeping the toolbar's order at the
                // top of the menu.
                List<Item> m = new ArrayList<>(router.subList(r, router.size()));
                m.addAll(routerMore);
                routerMore = List.copyOf(m);
                router = List.copyOf(router.subList(0, r));
            }
            if (laser.size() > l) {
                List<Item> m = new ArrayList<>(laser.subList(l, laser.size()));
                m.addAll(laserMore);
                laserMore = List.copyOf(m);
                laser = List.copyOf(laser.subList(0, l));
            }
            return new Contents(showsRouter, showsLaser, router, routerMore, laser, laserMore);
        }

        public String routerMenuLabel() {
            // An empty toolbar row makes the menu the whole row, so it takes the machine's name
            // instead of "More".
            return router.isEmpty() ? routerMenu : more;
        }

        public String laserMenuLabel() {
            return laser.isEmpty() ? laserMenu : more;
        }

        public String routerMenuSymbol() {
            return router.isEmpty() ? "gearshape.2" : "ellipsis.circle";
        }

        public String laserMenuSymbol() {
            return laser.isEmpty() ? "rays" : "ellipsis.circle";
        }

        /** Every item, both rows and both menus. */
        public List<Item> allItems() {
            List<Item> out = new ArrayList<>(router);
            out.addAll(routerMore);
            out.addAll(laser);
            out.addAll(laserMore);
            return out;
        }
    }

    /** Builds the panel contents; {@code router} and {@code laser} decide which machine rows show. */
    public static Contents make(AppModel m, List<ToolpathStrategy> strategies,
                                boolean router, boolean laser) {
        List<Item> all = new ArrayList<>();
        for (ToolpathStrategy s : strategies) {
            if (!s.isCompanion()) {
                all.add(item(m, s));
            }
        }
        // A machine the job lacks gets empty lists, so its row and menu show nothing.
        Split r = router ? split(all, MachineKind.router, routerBar) : Split.none;
        Split l = laser ? split(all, MachineKind.laser, laserBar) : Split.none;
        return new Contents(router, laser, r.bar, r.more, l.bar, l.more);
    }

    private record Split(List<Item> bar, List<Item> more) {
        static final Split none = new Split(List.of(), List.of());
    }

    private static Split split(List<Item> all, MachineKind machine, List<ToolpathKind> order) {
        List<Item> mine = new ArrayList<>();
        for (Item i : all) {
            if (i.machine() == machine) {
                mine.add(i);
            }
        }
        List<Item> bar = new ArrayList<>();
        List<Item> rest = new ArrayList<>();
        // Bar order follows the fixed list, not registration order; only the first item of each
        // kind is kept.
        for (ToolpathKind k : order) {
            for (Item i : mine) {
                if (i.kind().equals(k)) {
                    bar.add(i);
                    break;
                }
            }
        }
        for (Item i : mine) {
            // Kinds in the bar list never reach the menu, even a second registered item of a kind
            // already on the bar.
            if (!order.contains(i.kind())) {
                rest.add(i);
            }
        }
        return new Split(List.copyOf(bar), List.copyOf(rest));
    }

    /** The contents for the job's machines, from the registered strategies. */
    public static Contents contents(AppModel m) {
        return make(m, m.plugins.toolpathStrategies(),
                JobMachinesModel.jobRouter(m) != null,
                JobMachinesModel.jobLaser(m) != null);
    }

    // MARK: The lower block

    /** Whether there are toolpaths to recalculate. */
    public static boolean canRecalculate(AppModel m) {
        return !m.project().toolpaths.isEmpty();
    }

    /** Whether there are toolpaths to save. */
    public static boolean canSave(AppModel m) {
        return !m.project().toolpaths.isEmpty();
    }

    /** Opens the export view. */
    public static void save(AppModel m) {
        m.showExport = true;
        m.changed();
    }
}
