package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.ClearedFloor;
import com.evmevik.burin.core.DisplayOrder;
import com.evmevik.burin.core.GrainDirection;
import com.evmevik.burin.core.JobLaser;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Registration;
import com.evmevik.burin.core.SawCut;
import com.evmevik.burin.core.Tiling;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.WoodSpecies;
import com.evmevik.burin.core.XYOrigin;
import com.evmevik.burin.core.ZOrigin;
import com.evmevik.burin.core.laser.LaserMachine;
import com.evmevik.burin.core.laser.LaserPreset;
import com.evmevik.burin.core.laser.MachineKind;
import com.evmevik.burin.core.machine.JobMachines;
import com.evmevik.burin.core.machine.RouterMachine;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.JobMachinesModel;
import com.evmevik.burin.desktop.model.TilingModel;
import com.evmevik.burin.kit.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/** Job setup sheet: name, units, material, zero position, machines, tiling and
 * fields. It edits a copy of the job, and only OK commits the edits in one undoable
 * step. Adding a machine or making a seam test closes the sheet, and show() carries
 * on with that action once the sheet is down. */
public final class JobSetupDialog {
    private final JobSetup job;
    private final AppModel model;
    private final VBox form = new VBox(18);
    private Dialog<ButtonType> dialog;
    /** The seam test was chosen: close the sheet (committing the job setup) and open
     * the generator once it is down. */
    private boolean pendingSeamTest;
    /** Whether tiling has been on for this job: only the first switch-on fills the
     * tiling in from the machine. Starts true when there is no model. */
    private boolean tilingWasOn;
    /** A machine editor was chosen: commit the job setup (machine picks included),
     * close the sheet, and open that editor once it is down. */
    private MachineKind pendingEditor;
    private VBox tilingBox;
    static final double swatchWidth = 120.0;
    static final double swatchHeight = 60.0;
    static final double swatchWidthMM = 160.0;
    static final double swatchHeightMM = 80.0;

    public static void show(Window owner, AppModel model) {
        JobSetupDialog sheet = new JobSetupDialog(model.project().job.copy(), model);
        Dialog<ButtonType> d = new Dialog<>();
        d.initOwner(owner);
        d.setTitle("Job Setup");
        ButtonType ok = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        d.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, ok);
        ScrollPane scroll = UI.dialogScroll(sheet.form);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        sheet.form.setPrefWidth(420);
        d.getDialogPane().setContent(scroll);
        d.setResizable(true);
        sheet.dialog = d;
        // A machine-add or seam-test action closes the dialog with CANCEL. The pending flags are
        // therefore checked before the answer, and they commit the setup anyway.
        var answer = d.showAndWait().orElse(ButtonType.CANCEL);
        // The editor opens only after apply has committed the job, so it sees this job's machine
        // picks.
        if (sheet.pendingEditor != null) {
            // A new machine was set up: apply the picks first (undoable), then open the
            // machine's Control window.
            apply(model, sheet.job);
            JobMachinesModel.openMachineEditor(model, sheet.pendingEditor);
        } else if (sheet.pendingSeamTest) {
            // Commit the job setup, then open the seam test generator on it.
            apply(model, sheet.job);
            TilingModel.makeSeamTest(model);
        } else if (answer == ok) {
            apply(model, sheet.job);
        }
    }

    /** Commit the edited setup: undoable, depths follow a thickness change, and
     * remembered machines and posts follow the picks. */
    static void apply(AppModel model, JobSetup edited) {
        JobSetup j = sanitized(edited);
        // This comparison, and the post comparisons below, run against the project before mutate
        // replaces its job. Running them after would always see the two as the same.
        boolean machinesChanged = !JobMachines.sameMachines(j, model.project().job);
        // A post chosen in the sheet is also a remembered choice, saved only once the
        // edit actually lands (below) - same rule as the machines.
        String postPicked = java.util.Objects.equals(j.routerPostID, model.project().job.routerPostID)
                ? null : j.routerPostID;
        boolean laserPostPicked = !java.util.Objects.equals(j.laserPostID, model.project().job.laserPostID);
        double was = model.project().job.thickness;
        model.mutate("Job setup", p -> {
            p.job = j.copy();
            // Scale depths by the change in thickness.
            if (was > 0 && Math.abs(j.thickness - was) > 1e-9) {
                p.scaleDepths(j.thickness / was);
            }
        });
        if (machinesChanged) {
            JobMachinesModel.rememberJobMachines(model, j);
            JobMachinesModel.selectJobMachinesInControls(model); // the job's machines follow it
        }
        if (postPicked != null) JobMachinesModel.rememberRouterPost(model, postPicked);
        if (laserPostPicked) JobMachinesModel.rememberLaserPost(model, j.laserPostID);
        model.zoomToFitRequest++; // request a zoom to fit
        model.changed();
    }

    private JobSetupDialog(JobSetup job, AppModel model) {
        this.job = job;
        this.model = model;
        // A job that is already tiled counts as "on": only a fresh off->on toggle in
        // this sheet fills the tiling in from the machine.
        this.tilingWasOn = model == null || model.project().job.tiling.enabled;
        build();
    }

    private JobMachines.Router routerChoice() {
        return JobMachines.router(job, model.routers.machines(), model.routers.selected());
    }

    /** The Machines group: a CNC picker with its post-processor picker, a laser picker
     * (offering the CNC's laser module when the picked CNC has one) with its own post
     * picker, notes for machines or posts missing here, and a menu that adds a new
     * machine. */
    private Node machines() {
        Units u = job.units;
        JobMachines.Router router = routerChoice();
        JobMachines.Laser laser = JobMachines.laser(job, model.lasers.machines(),
            model.lasers.selected(), router.machine());

        // CNC
        List<Object> rItems = new ArrayList<>();
        for (RouterMachine r : model.routers.machines()) rItems.add(r.id);
        rItems.add("none");
        // A machine that cannot be resolved shows as "none", even when the job still names a
        // router.
        Object rValue = (router.none() || router.machine() == null) ? "none" : router.machine().id;
        ComboBox<Object> cnc = combo(rItems, rValue, item -> {
            if (item instanceof UUID id) {
                for (RouterMachine r : model.routers.machines()) {
                    if (r.id.equals(id)) return JobMachines.label(r.name, r.width, r.height, u);
                }
            }
            return "None (no router work)";
        }, v -> {
            if (v instanceof UUID id) {
                job.noRouter = false;
                job.routerID = id;
                RouterMachine picked = null;
                for (RouterMachine r : model.routers.machines()) if (r.id.equals(id)) picked = r;
                job.routerName = picked != null ? picked.name : null;
                // A laser that lived on the previous CNC cannot follow to a machine
                // without a module.
                if (JobLaser.cncModule.equals(job.laser)
                    && (picked == null || !picked.hasLaserModule())) job.laser = null;
                // Drop a stored post that does not suit the new CNC, so the default
                // applies instead.
                com.evmevik.burin.core.PostProcessor storedPost =
                    JobMachines.storedRouterPost(job);
                // A stored post is dropped only when the new CNC is known and the post does not
                // suit it. An unknown CNC keeps the stored post.
                if (storedPost != null && picked != null
                    && !JobMachines.postSuits(storedPost, picked)) {
                    job.routerPostID = null;
                    job.routerPostName = null;
                }
            } else {
                job.noRouter = true;
                job.routerID = null;
                job.routerName = null;
            }
            // Each pick rebuilds the whole form, so the laser list, post pickers and cards follow
            // the new machine.
            build();
        });

        // Laser (same dropdown style).
        List<JobLaser> lItems = new ArrayList<>();
        for (LaserMachine l : model.lasers.machines()) lItems.add(JobLaser.profile(l.id));
        RouterMachine cncMachine = router.machine();
        if (cncMachine != null && !router.none() && cncMachine.hasLaserModule()) {
            lItems.add(JobLaser.cncModule);
        }
        lItems.add(JobLaser.none);
        JobLaser lValue = laser.none() ? JobLaser.none
            : (laser.cncModule() ? JobLaser.cncModule
                : (laser.machine() != null ? JobLaser.profile(laser.machine().id) : JobLaser.none));
        // The combo matches its value by identity through the listener, so the value is swapped
        // for the equal instance held in the list.
        for (JobLaser x : lItems) if (x.equals(lValue)) lValue = x; // the instance in the list
        ComboBox<JobLaser> laserPicker = combo(lItems, lValue, item -> {
            if (item.isProfile()) {
                for (LaserMachine l : model.lasers.machines()) {
                    if (l.id.equals(item.id)) return JobMachines.label(l.name, l.width, l.height, u);
                }
            }
            if (item.kind == JobLaser.Kind.cncModule) {
                return (cncMachine != null ? cncMachine.name : "CNC") + "'s laser module";
            }
            return "None";
        }, v -> {
            job.laser = v;
            String name = null;
            LaserMachine picked = null;
            if (v.isProfile()) {
                for (LaserMachine l : model.lasers.machines()) {
                    if (l.id.equals(v.id)) {
                        name = l.name;
                        picked = l;
                    }
                }
            }
            job.laserName = name;
            // Same rule as the CNC switch: drop a stored laser post that does not suit
            // the new laser, so the default applies instead.
            com.evmevik.burin.core.LaserProfile storedLaser =
                JobMachines.storedLaserProfile(job);
            if (picked != null && storedLaser != null
                && !JobMachines.laserPostSuits(storedLaser, picked)) {
                job.laserPostID = null;
                job.laserPostName = null;
            }
            build();
        });

        List<Node> rows = new ArrayList<>();
        rows.add(UI.groupRow("CNC", cnc));
        // Post processors belong under the CNC they drive, the way the Laser group
        // below carries its own post picker.
        com.evmevik.burin.core.PostProcessor shownPost = null;
        if (!router.none()) {
            List<com.evmevik.burin.core.PostProcessor> posts = JobMachines.routerPosts();
            com.evmevik.burin.core.PostProcessor fallback =
                JobMachinesModel.defaultRouterPost(model, job);
            com.evmevik.burin.core.PostProcessor stored = JobMachines.storedRouterPost(job);
            shownPost = stored != null ? stored : fallback; // the resolved item
            // If the resolved post is not among the listed posts, shownID stays null and the
            // picker shows no selection.
            String shownID = null; // snap to an actual item instance by id
            for (com.evmevik.burin.core.PostProcessor p : posts) {
                if (shownPost != null && p.id.equals(shownPost.id)) shownID = p.id;
            }
            ComboBox<String> postPicker = PostPickers.combo(
                JobMachines.postGroups(posts), shownID, p -> {
                    job.routerPostID = p.id;
                    job.routerPostName = p.name;
                    build();
                });
            rows.add(UI.groupRow("Post processor", postPicker));
            javafx.scene.Node postNote = PostNote.of(shownPost);
            if (postNote != null) rows.add(postNote);
            Button editPosts = UI.button("Edit Post Processors…", () -> {
                PostProcessorsDialog.show(form.getScene() != null
                    ? form.getScene().getWindow() : null, model, stored != null ? stored.id : null);
                build();
            });
            UI.help(editPosts, "See the built-in post processors, or make your own for another controller");
            rows.add(new HBox(editPosts));
            if (shownPost != null && router.machine() != null) {
                JobMachines.PostMismatch card = JobMachines.postMismatch(shownPost, router.machine());
                if (card != null) rows.add(new AdviceCard(AdviceCard.Tone.warning,
                    card.headline(), card.message(), "exclamationmark.triangle", null, null));
            }
        }
        rows.add(UI.groupRow("Laser", laserPicker));
        // The laser's own post processor picker, for a laser profile (not the CNC's
        // laser module).
        if (!laser.none() && !laser.cncModule() && laser.machine() != null) {
            rows.addAll(laserPostPicker(laser.machine()));
        }
        // Quiet cross-references: a picked machine or post absent on this computer
        // arrives by name until it is re-added here.
        for (String note : new String[]{router.note(), laser.note()}) {
            if (note != null) rows.add(new AdviceCard(AdviceCard.Tone.tip,
                "A machine from another computer", note, "questionmark.circle", null, null));
        }
        if (!router.none()) {
            com.evmevik.burin.core.PostProcessor fallback =
                JobMachinesModel.defaultRouterPost(model, job);
            String postNote = JobMachines.missingPostNote(job,
                fallback != null ? fallback.name : null);
            if (postNote != null) rows.add(new AdviceCard(AdviceCard.Tone.tip,
                "A post processor from another computer", postNote,
                "questionmark.circle", null, null));
        }
        // No laser post note appears for the CNC's laser module, which has no post picker of its
        // own.
        if (!laser.cncModule()) {
            // The default names track what the dropdown would select.
            String laserPostNote = JobMachines.missingLaserPostNote(job,
                laser.machine() != null
                    ? JobMachines.defaultLaserProfile(laser.machine()).name : null);
            if (laserPostNote != null) rows.add(new AdviceCard(AdviceCard.Tone.tip,
                "A laser post processor from another computer", laserPostNote,
                "questionmark.circle", null, null));
        }

        // Add a machine from here (CNC routers and lasers, grouped like the two
        // pickers above): the new machine joins the library, becomes this job's
        // machine, and its Control window opens once the sheet closes. Laser presets
        // bring their tools, which are merged into the tool library.
        MenuButton add = new MenuButton("Add a machine…");
        javafx.scene.control.MenuItem cncHead = new javafx.scene.control.MenuItem("CNC router");
        cncHead.setDisable(true);
        javafx.scene.control.MenuItem grbl = new javafx.scene.control.MenuItem("GRBL CNC");
        grbl.setOnAction(e -> addRouter(RouterMachine.generic()));
        javafx.scene.control.MenuItem shark = new javafx.scene.control.MenuItem("Next Wave Shark");
        shark.setOnAction(e -> addRouter(RouterMachine.nextWaveShark()));
        javafx.scene.control.MenuItem laserHead =
            new javafx.scene.control.MenuItem("Laser");
        laserHead.setDisable(true);
        javafx.scene.control.MenuItem grblLaser =
            new javafx.scene.control.MenuItem("GRBL Laser");
        grblLaser.setOnAction(e -> addLaser(LaserMachine.generic(), List.of()));
        add.getItems().addAll(cncHead, grbl, shark,
            new javafx.scene.control.SeparatorMenuItem(), laserHead, grblLaser);
        for (LaserPreset preset : DisplayOrder.sorted(LaserPreset.all, p -> p.title)) {
            javafx.scene.control.MenuItem item =
                new javafx.scene.control.MenuItem(preset.title);
            item.setOnAction(e -> addLaser(preset.machine.get(), preset.tools));
            add.getItems().add(item);
        }
        // A negative-infinity minimum width keeps the button at its computed size when the caption
        // grows to fill the row.
        add.setMinWidth(Double.NEGATIVE_INFINITY);
        add.setTooltip(new Tooltip("Set up a new CNC or laser: it becomes this job's, "
            + "and its Control window opens at the profile editor"));
        Label caption = wrapped(
            "Save G-code and Simulate use these. CNC Control and Laser Control "
            + "pick them when the job opens.");
        HBox.setHgrow(caption, Priority.ALWAYS);
        HBox addRow = new HBox(12, caption, add);
        addRow.setAlignment(Pos.CENTER_LEFT);
        rows.add(addRow);
        return UI.group("Machines", rows.toArray(Node[]::new));
    }

    /** The laser-post picker for a picked laser: the grouped combo, the post's note,
     * and a mismatch card when the post does not suit the machine. A stored pick wins
     * over the machine's default. */
    private List<Node> laserPostPicker(LaserMachine machine) {
        com.evmevik.burin.core.LaserProfile stored = JobMachines.storedLaserProfile(job);
        com.evmevik.burin.core.LaserProfile shown = stored != null
            ? stored : JobMachines.defaultLaserProfile(machine);
        ComboBox<String> picker = PostPickers.laserCombo(
            JobMachines.laserPostGroups(), shown.id, p -> {
                job.laserPostID = p.id;
                job.laserPostName = p.name;
                build();
            });
        List<Node> rows = new ArrayList<>();
        rows.add(UI.groupRow("Laser post processor", picker));
        rows.add(PostNote.ofLaser(shown));
        JobMachines.PostMismatch card = JobMachines.laserPostMismatch(shown, machine);
        if (card != null) rows.add(new AdviceCard(AdviceCard.Tone.warning,
            card.headline(), card.message(), "exclamationmark.triangle", null, null));
        return rows;
    }

    private void addRouter(RouterMachine m) {
        RouterMachine added = model.routers.add(m);
        job.noRouter = false;
        job.routerID = added.id;
        job.routerName = added.name;
        closeFor(MachineKind.router);
    }

    private void addLaser(LaserMachine m, java.util.List<com.evmevik.burin.core.Tool> tools) {
        // Preset tools are merged into the tool library right away, before the sheet closes and
        // before the job commits. Cancel does not undo this merge, and the machines added to the
        // library stay added too.
        if (!tools.isEmpty()) model.toolLibrary.merge(tools);
        LaserMachine added = model.lasers.add(m);
        job.laser = JobLaser.profile(added.id);
        job.laserName = added.name;
        closeFor(MachineKind.laser);
    }

    /** Remember which machine editor to open and close the sheet; show() opens the
     * editor after committing the job setup. */
    private void closeFor(MachineKind kind) {
        pendingEditor = kind;
        if (dialog != null) {
            // Setting CANCEL means the answer in show() is never OK. The pending flag alone
            // decides what gets committed.
            dialog.setResult(ButtonType.CANCEL);
            dialog.close();
        }
    }

    /** A copy of the job setup with its numbers kept in bounds: overlap at most half
     * the tile, and bottom-left XY zero for tiled jobs. */
    public static JobSetup sanitized(JobSetup job) {
        JobSetup j = job.copy();
        j.width = Math.max(1, j.width);
        j.height = Math.max(1, j.height);
        // The floors are 1 for width and height, 0.1 for thickness and 0.5 for safe Z, in whatever
        // unit the job uses.
        j.thickness = Math.max(0.1, j.thickness);
        j.safeZ = Math.max(0.5, j.safeZ);
        j.tiling.tileWidth = Math.max(10, j.tiling.tileWidth);
        j.tiling.tileHeight = Math.max(10, j.tiling.tileHeight);
        // Overlap is clamped to at most half the smaller tile side, after the tile sizes are
        // floored at 10, so the half is taken of the final sizes. A 10 × 40 tile allows at most 5
        // of overlap; a negative overlap becomes 0.
        j.tiling.overlap = Math.min(Math.max(0, j.tiling.overlap),
            Math.min(j.tiling.tileWidth, j.tiling.tileHeight) / 2);
        // The margin stays between 0 and 50.
        j.tiling.tileMargin = Math.min(Math.max(0, j.tiling.tileMargin), 50);
        // The registration settings are sanitized by their own rules, and null, meaning pins are
        // off, is kept.
        j.tiling.registration = j.tiling.registration != null
            ? j.tiling.registration.sanitized() : null;
        // Tiled jobs always zero at the bottom-left corner.
        if (j.tiling.enabled) j.xyOrigin = XYOrigin.bottomLeft;
        return j;
    }

    /** The Z-zero advice card, with a button that moves Z zero to the machine bed and
     * an optional "Not now" button. */
    public static AdviceCard zZeroCard(com.evmevik.burin.core.ZZeroAdvice advice,
        Runnable useMachineBed, Runnable dismiss) {
        Button use = UI.button("Use Machine Bed", useMachineBed);
        use.getStyleClass().add("small");
        UI.help(use, "Set Z zero to the machine bed (the bottom of the material), "
            + "which is still there after the clear");
        HBox actions = new HBox(10, use);
        if (dismiss != null) {
            Button later = UI.button("Not now", dismiss);
            later.getStyleClass().addAll("small", "borderless");
            actions.getChildren().add(later);
        }
        actions.setPadding(new Insets(2, 0, 0, 0));
        return new AdviceCard(AdviceCard.Tone.warning, advice.headline(), advice.message(),
            "arrow.down.to.line", advice.help(), actions);
    }

    public static String zeroNote(JobSetup job) {
        return "On the Shark, jog to this XY zero and touch off Z on the "
            + (job.zOrigin == ZOrigin.materialTop ? "top of the material" : "spoilboard")
            + " before running the file.";
    }

    public static String tilingNote(JobSetup job) {
        int n = Tiling.tiles(job, job.tiling).size();
        // One tile or none reads as "no tiling needed".
        return n > 1
            ? n + " tiles. Save G-code writes each tile's files with its own zero; "
                + "cuts crossing a seam are finished in both tiles."
            : "The material fits in one tile, so no tiling is needed.";
    }

    /** A caption that may stretch to the full width. */
    private static Label wrapped(String text) {
        Label l = UI.caption(text);
        l.setMaxWidth(Double.MAX_VALUE);
        return l;
    }

    /** A copy of the open project carrying this sheet's job, for seam and pin
     * advice. */
    private com.evmevik.burin.core.Project projectWithThisJob() {
        if (model == null) return null; // seam advice needs the open project
        com.evmevik.burin.core.Project p = model.project().copy();
        p.job = job.copy();
        return p;
    }

    private void build() {
        // The whole form is rebuilt from the job copy. Nodes and listeners from the previous build
        // are discarded, so no control keeps state of its own.
        form.getChildren().clear();
        Units u = job.units;
        TextArea name = UI.wrappingField(job.name, v -> job.name = v);
        ComboBox<Units> units = combo(List.of(Units.inches, Units.millimeters), job.units,
            x -> x == Units.inches ? "Inches" : "Millimeters", v -> {
            job.units = v;
            build(); // fields re-read job.units: relabel in the new unit
        });
        ComboBox<WoodSpecies> wood = combo(List.of(WoodSpecies.values()), job.species,
            WoodSpecies::label, v -> {
            job.species = v;
            build(); // the color swatch and note follow the pick
        });
        // The cut row only for materials that support a cut; the help describes the
        // effective cut.
        Node cutRow = null;
        Label cutHelp = null;
        if (job.species.supportsCut()) {
            cutRow = UI.groupRow("Cut", TextDialog.segmented(SawCut.values(), job.effectiveCut(),
                v -> {
                // Flat is stored as null, so a job left at the default does not record a cut.
                job.cut = (v == SawCut.flat) ? null : v; // flat is the stored default
                build();
            }, SawCut::shortLabel));
            cutRow.getStyleClass().add("job-cut");
            cutHelp = UI.caption(job.effectiveCut().label() + ": " + job.effectiveCut().help());
            cutHelp.setWrapText(true);
            cutHelp.setMaxWidth(Double.MAX_VALUE);
        }
        // Grain direction only for real wood other than generic stock and MDF.
        Node grainRow = null;
        if (job.species.isWood() && job.species != WoodSpecies.generic
            && job.species != WoodSpecies.mdf) {
            grainRow = UI.groupRow("Grain runs along",
                TextDialog.segmented(GrainDirection.values(), job.grainDirection,
                    v -> {
                    job.grainDirection = v;
                    build(); // the swatch rotates with it
                }, GrainDirection::label));
            grainRow.getStyleClass().add("job-grain");
        }
        // A swatch and a note for every material but generic, plus a note when the
        // texture for this cut is missing.
        HBox swatch = null;
        if (job.species != WoodSpecies.generic) {
            Label note = UI.caption(job.species.isWood()
                ? "Shown with this wood in the 2D view, the 3D preview and Simulate. "
                    + "Visual only."
                : "Shown in this color in the 3D preview.");
            note.setWrapText(true);
            note.setMaxWidth(Double.MAX_VALUE);
            VBox notes = new VBox(4, note);
            String missing = com.evmevik.burin.desktop.preview.WoodTextures
                .missingCutNote(job.species, job.effectiveCut());
            if (missing != null) {
                Label missingNote = UI.caption(missing);
                missingNote.setWrapText(true);
                missingNote.setMaxWidth(Double.MAX_VALUE);
                missingNote.getStyleClass().add("job-cut-missing");
                notes.getChildren().add(missingNote);
            }
            HBox.setHgrow(notes, Priority.ALWAYS);
            swatch = new HBox(10, woodSwatch(job.species, job.effectiveCut(),
                job.grainDirection), notes);
            swatch.setAlignment(Pos.CENTER_LEFT);
        }
        // How bit pickers filter by the material.
        Label pickers = UI.caption("Bit pickers offer only the bits marked for "
            + job.species.shortLabel()
            + " (Tool Library › Materials); each picker can show every bit instead.");
        pickers.setWrapText(true);
        pickers.setMaxWidth(Double.MAX_VALUE);
        VBox material = UI.group("Material",
            UI.groupRow("Material", wood), cutRow, cutHelp, grainRow, swatch, pickers,
            new Fields.LengthField("Width (X)", () -> job.width,
                v -> {
                job.width = v;
                // Only the tiling section is rebuilt here, not the whole form, so the width field
                // being edited stays in place.
                refreshTiling(); // tile counts follow the new width
            }, u),
            new Fields.LengthField("Height (Y)", () -> job.height, v -> {
                job.height = v;
                refreshTiling();
            }, u),
            new Fields.LengthField("Thickness (Z)", () -> job.thickness, v -> job.thickness = v, u));
        ComboBox<XYOrigin> xy = combo(List.of(XYOrigin.values()), job.xyOrigin,
            XYOrigin::label, v -> job.xyOrigin = v);
        xy.setDisable(job.tiling.enabled); // tiled jobs force bottom-left
        Label xyNote = job.tiling.enabled
            ? UI.caption("Tiled jobs use the bottom-left corner as XY zero.") : null;
        ComboBox<ZOrigin> z = combo(List.of(ZOrigin.values()), job.zOrigin,
            ZOrigin::label, v -> {
            job.zOrigin = v;
            build(); // the zero note follows the pick
        });
        // When the Z-zero advice applies to this job, offer its fix: zero on the
        // machine bed.
        Node zCard = null;
        // Advice is evaluated on a copy carrying the edited job, so the open project is not
        // changed before OK.
        if (model != null) {
            Project p = model.project().copy();
            p.job = job.copy();
            com.evmevik.burin.core.ZZeroAdvice advice = com.evmevik.burin.core.ZZeroAdvice
                .evaluate(p, ClearedFloor.runOrder(p, model.plugins.toolpaths),
                    model.plugins.toolpaths);
            if (advice != null) {
                zCard = zZeroCard(advice, () -> {
                    job.zOrigin = ZOrigin.machineBed;
                    build();
                }, null);
            }
        }
        VBox zero = UI.group("Zero position",
            UI.groupRow("XY zero", xy),
            xyNote,
            UI.groupRow("Z zero", z),
            zCard,
            new Fields.LengthField("Safe Z (above material)", () -> job.safeZ, v -> job.safeZ = v, u));
        name.getStyleClass().add("job-name");
        form.getChildren().add(UI.group(null,
            UI.groupRow("Job name", name),
            UI.groupRow("Units", units)));
        if (model != null) form.getChildren().add(machines());
        form.getChildren().addAll(material,
            new VBox(8, zero, UI.groupNote(zeroNote(job))),
            tiling());
        if (model != null) form.getChildren().add(fields()); // the project's field list
        fitWindow();
    }

    /** The project's job fields: their names at a glance (or what they are for when
     * there are none), with Fields… to open the editor. */
    private Node fields() {
        List<com.evmevik.burin.core.JobField> f = model.project().jobFields;
        List<String> names = new ArrayList<>();
        for (com.evmevik.burin.core.JobField x : f) names.add(x.name);
        Label summary = new Label(f.isEmpty()
            ? "Names, numbers or dates that change from run to run." : String.join(", ", names));
        summary.setWrapText(true);
        if (f.isEmpty()) summary.getStyleClass().add("caption");
        Button open = UI.button("Fields…", () -> {
            JobFieldsDialog.show(form.getScene() != null ? form.getScene().getWindow() : null, model);
            build(); // show the new field list
        });
        UI.help(open, "Names, numbers, dates and lists that fill in text and barcodes, run after run");
        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        HBox row = new HBox(12, summary, gap, open);
        row.setAlignment(Pos.CENTER_LEFT);
        return UI.group("Fields", row);
    }

    private Node tiling() {
        tilingBox = new VBox(8);
        refreshTiling();
        Label h = new Label("Tiling");
        h.getStyleClass().add("form-group-title");
        return new VBox(h, tilingBox);
    }

    /** The tiling section, rebuilt in place whenever its inputs change (board size,
     * margin, toggle, offsets) so totals, the use-my-machine values and the travel
     * guard stay live. */
    private void refreshTiling() {
        // This is null during the first build, until tiling() has created the box. Field callbacks
        // before then do nothing.
        if (tilingBox == null) return;
        Units u = job.units;
        tilingBox.getChildren().clear();
        HBox on = UI.switchRow("Split into tiles (job bigger than the machine)", job.tiling.enabled,
            v -> {
            job.tiling.enabled = v;
            // The first switch-on fills the tiling in from the model and the job.
            if (v && !tilingWasOn && model != null) {
                job.tiling = TilingModel.tilingSwitchedOn(model, job.tiling, job);
            }
            // Switching tiling off does not restore the previous XY origin.
            if (v) job.xyOrigin = XYOrigin.bottomLeft;
            tilingWasOn = true;
            build(); // the XY zero lock and note follow the switch
        });
        if (job.tiling.enabled) {
            tilingBox.getChildren().add(UI.group(null,
                on,
                new Fields.LengthField("Tile width (machine X travel)",
                    () -> job.tiling.tileWidth, v -> {
                    job.tiling.tileWidth = v;
                    refreshTiling();
                }, u),
                new Fields.LengthField("Tile height (machine Y travel)",
                    () -> job.tiling.tileHeight, v -> {
                    job.tiling.tileHeight = v;
                    refreshTiling();
                }, u),
                new Fields.LengthField("Overlap", () -> job.tiling.overlap, v -> {
                    job.tiling.overlap = v;
                    refreshTiling();
                }, u)));
            tilingSection(u);
        } else {
            tilingBox.getChildren().add(UI.group(null, on));
        }
        fitWindow(); // size the window to the new content
    }

    /** The live tiling section: use-my-machine values, totals, the seam advice with
     * its shift, and the dowel pins with their warnings. */
    private void tilingSection(Units u) {
        List<com.evmevik.burin.core.Tile> tiles = Tiling.tiles(job, job.tiling);
        int n = tiles.size();
        RouterMachine router = model != null ? routerChoice().machine() : null;
        if (router != null) {
            // The size comes from the machine's travel less the margin. It is computed on every
            // refresh, so a margin edit is reflected the next time the button is pressed.
            Tiling.Size size = Tiling.machineTileSize(router, job.tiling.tileMargin);
            Button use = UI.button("Use my machine's travel", () -> {
                job.tiling.tileWidth = size.width();
                job.tiling.tileHeight = size.height();
                refreshTiling();
            });
            use.getStyleClass().add("small");
            // The tile size comes from the machine's travel less this margin.
            HBox row = new HBox(10, use, new Fields.LengthField(
                "less a margin of", () -> job.tiling.tileMargin, v -> {
                job.tiling.tileMargin = v;
                refreshTiling();
            }, u));
            row.setAlignment(Pos.CENTER_LEFT);
            java.util.List<javafx.scene.Node> rows = new ArrayList<>();
            rows.add(row);
            rows.add(wrapped("Your " + router.name + " cuts "
                + u.format(router.width) + " × " + u.format(router.height)
                + " " + u.abbreviation() + ", so this board needs "
                + (n == 1 ? "no tiles" : n + " tiles") + "."));
            if (Tiling.exceedsTravel(job.tiling, router)) {
                rows.add(new AdviceCard(AdviceCard.Tone.warning,
                    "Bigger than the machine",
                    "A tile is larger than the " + router.name + "'s travel. The machine "
                    + "can't reach all of it unless you know something Makivo doesn't.",
                    "arrow.left.and.right.square", null, null));
            }
            tilingBox.getChildren().add(UI.group(null, rows.toArray(javafx.scene.Node[]::new)));
        } else {
            tilingBox.getChildren().add(UI.groupNote(
                "Choose a CNC under Machines to fill this in from its travel."));
        }
        tilingBox.getChildren().add(UI.groupNote(tilingNote(job)));
        // A single tile has no seams, so the seam, pin and test controls are left out.
        if (n <= 1) return; // nothing to slide
        java.util.List<javafx.scene.Node> seams = new ArrayList<>();
        com.evmevik.burin.core.Project withThisJob = projectWithThisJob();
        String msg = withThisJob != null ? Tiling.seamMessage(
            Tiling.seamCrossings(withThisJob, tiles)) : null;
        if (msg != null) {
            seams.add(new AdviceCard(AdviceCard.Tone.warning, "A seam crosses the design",
                msg, "scissors", null, null));
        }
        seams.add(new Fields.LengthField("Shift seams across (X)", () -> job.tiling.offsetX,
            v -> {
            job.tiling.offsetX = v;
            refreshTiling();
        }, u));
        boolean rows = false;
        // The Y shift only appears when some tile sits above row 0.
        for (com.evmevik.burin.core.Tile t : tiles) if (t.row() > 0) rows = true;
        if (rows) {
            seams.add(new Fields.LengthField("Shift seams up (Y)",
                () -> job.tiling.offsetY, v -> {
                job.tiling.offsetY = v;
                refreshTiling();
            }, u));
        }
        tilingBox.getChildren().add(UI.group(null, seams.toArray(javafx.scene.Node[]::new)));
        // Registration pins: dowel holes in the spoilboard, with an advice card that
        // explains the slide.
        java.util.List<javafx.scene.Node> pins = new ArrayList<>();
        pins.add(UI.switchRow("Registration pins (dowels in the spoilboard)",
            job.tiling.registration != null, v -> {
            // Switching pins back on keeps the earlier settings while the object still exists.
            // Turning them off discards the settings.
            job.tiling.registration = v ? (job.tiling.registration != null
                ? job.tiling.registration : new com.evmevik.burin.core.RegistrationSettings()) : null;
            refreshTiling();
        }));
        com.evmevik.burin.core.RegistrationSettings reg = job.tiling.registration;
        if (reg != null) {
            VBox fields = new VBox(6,
                new Fields.LengthField("Dowel diameter", () -> reg.pinDiameter, v -> {
                    reg.pinDiameter = v; refreshTiling(); }, u),
                new Fields.LengthField("Holes in from the edges", () -> reg.inset, v -> {
                    reg.inset = v; refreshTiling(); }, u),
                new Fields.LengthField("Spoilboard hole depth", () -> reg.holeDepth, v -> {
                    reg.holeDepth = v; refreshTiling(); }, u));
            com.evmevik.burin.core.Tool bit = model != null
                ? Registration.pinBit(reg, com.evmevik.burin.desktop.model.ExportPlanner
                    .jobBits(model)) : null;
            if (bit != null) fields.getChildren().add(UI.caption("Bored with " + bit.name + "."));
            fields.setPadding(new Insets(4, 0, 0, 0));
            pins.add(new AdviceCard(AdviceCard.Tone.tip,
                "Slide the board onto dowels, no measuring",
                "Cut the spoilboard holes once (their own file). Tile 1 drills the first "
                + "holes through the board; drop two dowels in. Each tile then drills the "
                + "next tile's holes, and you slide the board until they drop onto the dowels.",
                "circle.grid.2x1", null, fields));
            Registration.Layout layout = Registration.layout(job, job.tiling, tiles);
            if (!layout.lateTiles.isEmpty()) {
                pins.add(new AdviceCard(AdviceCard.Tone.warning,
                    "The holes are too far in",
                    "Tile " + layout.lateTiles.get(0) + "'s holes fall outside the tile before "
                    + "it, so they can't be drilled in time. Bring the holes in no more than the "
                    + "overlap, or widen the overlap.", "ruler", null, null));
            }
            java.util.List<String> hit = withThisJob != null
                ? Registration.collisions(layout, withThisJob, reg)
                    : java.util.List.<String>of();
            if (!hit.isEmpty()) {
                pins.add(new AdviceCard(AdviceCard.Tone.warning,
                    "A pin hole lands on the design",
                    "A hole is under " + String.join(", ", hit.subList(0, Math.min(3, hit.size())))
                    + (hit.size() > 3 ? " and more" : "") + ". Move the design in from the "
                    + "edge, or change the holes' inset.", "circle.dashed", null, null));
            }
        }
        tilingBox.getChildren().add(UI.group(null, pins.toArray(javafx.scene.Node[]::new)));
        // The seam test closes this sheet; show() commits the job and opens the
        // generator.
        Button test = UI.button("Make Seam Test…", () -> {
            // Closing with CANCEL is fine here because show() checks pendingSeamTest before the
            // answer.
            pendingSeamTest = true;
            if (dialog != null) {
                dialog.setResult(ButtonType.CANCEL);
                dialog.close();
            }
        });
        UI.help(test, "A new small job: two tiles with a line and a circle across "
            + "the seam, with these settings. Cut it in an offcut to prove the slide lines up.");
        test.setDisable(model == null);
        HBox testRow = new HBox(10, test, UI.caption("Try the seam on scrap first."));
        testRow.setAlignment(Pos.CENTER_LEFT);
        tilingBox.getChildren().add(UI.group(null, testRow));
        tilingBox.getChildren().add(UI.groupNote("Tiled jobs use the bottom-left corner as XY zero."));
    }

    /** Size the window to the rebuilt form, once it is shown. */
    private void fitWindow() {
        // Nothing happens before the dialog is shown, which includes the build in the constructor.
        if (form.getScene() != null && form.getScene().getWindow() != null) {
            // The resize is deferred so it runs after the rebuilt nodes are laid out. The scene is
            // checked again because the window may have closed in between.
            Platform.runLater(() -> {
                if (form.getScene() != null && form.getScene().getWindow() != null) {
                    form.getScene().getWindow().sizeToScene();
                }
            });
        }
    }

    /** A swatch of the material for the given cut and grain direction, from
     * WoodTextures, clipped to rounded corners with a hairline edge; a solid
     * rectangle in the species' base color when there is no texture. */
    static Node woodSwatch(WoodSpecies species, SawCut cut, GrainDirection grain) {
        final int pw = 360, ph = 180; // pixel size of the baked texture
        // 160 × 80 mm of material, baked at pw × ph and shown at 120 × 60.
        int[] argb = com.evmevik.burin.desktop.preview.WoodTextures
            .swatch(species, cut, grain, swatchWidthMM, swatchHeightMM, pw, ph);
        Node face;
        if (argb != null) {
            WritableImage img = new WritableImage(pw, ph);
            // Scanline stride is pw, because the array is row-major at exactly 360 ints per row.
            img.getPixelWriter().setPixels(0, 0, pw, ph,
                PixelFormat.getIntArgbInstance(), argb, 0, pw);
            ImageView v = new ImageView(img);
            v.setFitWidth(swatchWidth);
            v.setFitHeight(swatchHeight);
            v.setSmooth(true);
            face = v;
        } else {
            com.evmevik.burin.core.WoodSpecies.RGB c = species.baseColor();
            face = new javafx.scene.shape.Rectangle(swatchWidth, swatchHeight, javafx.scene.paint.Color.color(c.r(), c.g(), c.b()));
        }
        // Clip the face to rounded corners.
        javafx.scene.shape.Rectangle clip = new javafx.scene.shape.Rectangle(swatchWidth, swatchHeight);
        clip.setArcWidth(12);
        clip.setArcHeight(12);
        face.setClip(clip);
        // A hairline border, one pixel smaller than the box.
        javafx.scene.shape.Rectangle border =
            new javafx.scene.shape.Rectangle(119, 59, javafx.scene.paint.Color.TRANSPARENT);
        // Translating half a pixel puts the 1-pixel stroke on pixel centres, so the hairline stays
        // sharp.
        border.setTranslateX(0.5);
        border.setTranslateY(0.5); // centers the inset stroke on the box edge
        border.setArcWidth(12);
        border.setArcHeight(12);
        border.setStroke(javafx.scene.paint.Color.color(0, 0, 0, 0.15));
        StackPane box = new StackPane(face, border);
        box.setMinSize(swatchWidth, swatchHeight);
        box.setMaxSize(swatchWidth, swatchHeight);
        box.getStyleClass().add("wood-swatch");
        box.setAccessibleText(species.label() + ", "
            + (species.supportsCut() ? cut.label().toLowerCase(java.util.Locale.ROOT) + ", " : "")
            + "grain along " + grain.rawValue.toUpperCase(java.util.Locale.ROOT));
        return box;
    }

    private static <T> ComboBox<T> combo(List<T> items, T value, java.util.function.Function<T, String> label,
                                         Consumer<T> set) {
        ComboBox<T> c = new ComboBox<>(FXCollections.observableArrayList(
            DisplayOrder.sorted(items, label)));
        c.setCellFactory(listView -> new LabelCell<>(label));
        c.setButtonCell(new LabelCell<>(label));
        c.setValue(value);
        // Added after setValue, so only later changes reach set.
        c.valueProperty().addListener((o, was, now) -> {
            if (now != null && now != was) set.accept(now);
        });
        return c;
    }

    /** A list cell that shows each item through a label function. */
    private static final class LabelCell<T> extends ListCell<T> {
        private final java.util.function.Function<T, String> label;

        LabelCell(java.util.function.Function<T, String> label) {
            this.label = label;
        }

        @Override
        protected void updateItem(T item, boolean empty) {
            super.updateItem(item, empty);
            // Empty or null cells clear their text, because cells are reused.
            setText(empty || item == null ? null : label.apply(item));
        }
    }
}
