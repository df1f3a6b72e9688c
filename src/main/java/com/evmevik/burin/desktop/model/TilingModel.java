package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.PostProcessor;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Registration;
import com.evmevik.burin.core.RegistrationSettings;
import com.evmevik.burin.core.Tile;
import com.evmevik.burin.core.Tiling;
import com.evmevik.burin.core.TilingSettings;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolpathResult;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.laser.MachineKind;
import com.evmevik.burin.core.machine.JobMachines;
import com.evmevik.burin.core.machine.RouterMachine;
import com.evmevik.burin.desktop.preview.PreviewBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Tiling over the app model: the tile grid, registration-pin layout and collisions, the seam test project,
 * tile-clipped preview results, machine tile sizes and the settings used when tiling is switched on.
 */
public final class TilingModel {
    private TilingModel() {}

    /** The tile grid of the project's job. */
    public static List<Tile> tiles(AppModel m) {
        return Tiling.tiles(m.project().job, m.project().job.tiling);
    }

    /** Registration layout; empty unless there is more than one tile and registration is on. */
    public static Registration.Layout registrationLayout(AppModel m) {
        var t = tiles(m);
        if (t.size() > 1 && m.project().job.tiling.registration != null)
            return Registration.layout(m.project().job, m.project().job.tiling, t);
        return new Registration.Layout(List.of(), List.of());
    }

    /** Message about paths crossing tile seams. */
    public static String seamWarning(AppModel m) {
        return Tiling.seamMessage(Tiling.seamCrossings(m.project(), tiles(m)));
    }

    /** Collisions of the registration pins with the project; empty without registration. */
    public static List<String> pinCollisions(AppModel m) {
        var reg = m.project().job.tiling.registration;
        if (reg == null) return List.of();
        return Registration.collisions(registrationLayout(m), m.project(), reg);
    }

    /** Replaces the project with a seam test project, after confirming the discard. */
    public static void makeSeamTest(AppModel m) {
        // The job's first bit, else the first default tool.
        List<Tool> bits = ExportPlanner.jobBits(m);
        Tool tool = bits.isEmpty() ? Tool.defaults.get(0) : bits.get(0);
        Project test = Tiling.seamTestProject(m.project(), tool);
        m.confirmDiscard(() -> m.install(test));
    }

    /**
     * Visible preview results; for {@code tile} 1..N of a multi-tile grid, clipped to that tile with its
     * registration holes added first.
     */
    public static List<ToolpathResult> previewResults(AppModel m, int tile) {
        var all = PreviewBuilder.visibleResults(m.project(), m.results);
        var t = tiles(m);
        if (tile >= 1 && tile <= t.size() && t.size() > 1) {
            Tile tileRect = t.get(tile - 1);
            var job = m.project().job;
            var out = new ArrayList<>(PreviewBuilder.tileResults(all, tileRect, job.safeZ));
            ExportPlanner.RegistrationPlan reg = ExportPlanner.registrationPlan(m, job, t);
            if (reg != null) {
                PostProcessor.Entry holes = Registration.toolpath(
                        tile, reg.layout(), job, tileRect.rect(), reg.settings(), reg.tool());
                if (holes != null) {
                    // Shift the tile-local holes by the tile's corner.
                    out.add(0, PreviewBuilder.translated(
                            holes.result(), new Vec2(tileRect.rect().minX(), tileRect.rect().minY())));
                }
            }
            return out;
        }
        return all;
    }

    /** Largest tile the job's router can take, or null without a router. */
    public static Tiling.Size machineTileSize(AppModel m, double margin) {
        return machineTileSize(m, margin, null);
    }

    /** As above; with a {@code job}, its router is resolved from the model's routers. */
    public static Tiling.Size machineTileSize(AppModel m, double margin, JobSetup job) {
        RouterMachine r = job != null
                ? JobMachines.router(job, m.routers.machines(), m.routers.selected()).machine()
                : JobMachinesModel.jobRouter(m);
        return r != null ? Tiling.machineTileSize(r, margin) : null;
    }

    /** A copy of {@code tiling} sized to the machine, with registration added where a router is used. */
    public static TilingSettings tilingSwitchedOn(AppModel m, TilingSettings tiling) {
        return tilingSwitchedOn(m, tiling, null);
    }

    /** As above, for {@code job} or, when null, the project's job. */
    public static TilingSettings tilingSwitchedOn(AppModel m, TilingSettings tiling, JobSetup job) {
        TilingSettings t = tiling.copy();
        var j = job != null ? job : m.project().job;
        Tiling.Size size = machineTileSize(m, t.tileMargin, j);
        if (size != null) {
            t.tileWidth = size.width();
            t.tileHeight = size.height();
        }
        // No registration for jobs without a router or with laser output only.
        boolean laserOnly = JobMachinesModel.hasOutputFor(m, MachineKind.laser)
                && !JobMachinesModel.hasOutputFor(m, MachineKind.router);
        if (!j.noRouter && !laserOnly && t.registration == null) t.registration = new RegistrationSettings();
        return t;
    }

    /**
     * Applies tiling from {@code BURIN_TILING} (colon-separated: tile size in project units, optional overlap,
     * optional {@code pins} for registration) and the preview tile from {@code BURIN_PREVIEW_TILE}. Returns
     * whether anything was set; without two size values the tiling spec is ignored.
     */
    public static boolean runTilingHooks(AppModel m, Map<String, String> env) {
        boolean ran = false;
        String spec = env.get("BURIN_TILING");
        if (spec != null) {
            String[] parts = spec.split(":");
            List<Double> size = new ArrayList<>();
            for (String s : parts[0].toLowerCase(Locale.ROOT).split("x")) {
                Double v = parse(s);
                if (v != null) size.add(v);
            }
            if (size.size() == 2) {
                Units u = m.project().job.units;
                TilingSettings t = m.project().job.tiling.copy(); // keep the other settings
                t.enabled = true;
                t.tileWidth = u.toMM(size.get(0));
                t.tileHeight = u.toMM(size.get(1));
                if (parts.length > 1) {
                    Double ov = parse(parts[1]);
                    if (ov != null) t.overlap = u.toMM(ov);
                }
                if (java.util.Arrays.asList(parts).contains("pins")) t.registration = new RegistrationSettings();
                m.project().job.tiling = t;
                ran = true;
            }
        }
        String n = env.get("BURIN_PREVIEW_TILE");
        if (n != null) {
            try {
                m.previewTileRequest = Integer.parseInt(n.strip());
                ran = true;
            } catch (NumberFormatException ignored) {}
        }
        return ran;
    }

    private static Double parse(String s) {
        try {
            return Double.parseDouble(s.strip());
        } catch (NumberFormatException e) {
            return null;
        }
    }

}
