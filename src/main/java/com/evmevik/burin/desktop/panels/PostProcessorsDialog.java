/*
 * Builds a modal window that lists the user's own post processors and the shipped ones, and shows
 * either a read-only card or an editable form for the one selected, beside a live G-code preview.
 * Control runs from show() through build() to select(), which sets selection and draft, rebuilds
 * both lists and then fills the detail pane. Each editor control writes straight into the draft's
 * fields and calls refresh(), which derives the preview, the problem card, the byte count and the
 * Save/Revert state from draft.cleaned(). Every way out (another list row, Done, closing the
 * window, a new post) goes through leave(), which saves pending edits or asks to discard them.
 * settingsPane() is a separate static entry that lists the posts and opens the window.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.CustomPost;
import com.evmevik.burin.core.CustomPostSample;
import com.evmevik.burin.core.DisplayOrder;
import com.evmevik.burin.core.PostProcessor;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.machine.JobMachines;
import com.evmevik.burin.desktop.Icons;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.CustomPostsModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Post Processors: your own, and the built-in ones. Built-ins can be used
 * and duplicated as a starting point, but not altered.
 */
public final class PostProcessorsDialog {

    private final AppModel model;
    /**
     * The store of the user's posts; an empty result from save() is taken as success everywhere in
     * this class, and canAdd() gates both ways of adding a post.
     */
    private final CustomPostsModel library;
    private final Stage stage = new Stage();
    /**
     * Holds postID() values; select() finds the draft only for ids that start with "custom-".
     */
    private final ListView<String> yours = new ListView<>();
    /** Built-ins, under controller group headers. */
    private final ListView<String> builtIn = new ListView<>();
    /**
     * Its center and bottom are swapped by select() for the selected kind of post.
     */
    private final BorderPane detail = new BorderPane();
    private final TextArea preview = new TextArea();
    private final Label bytes = new Label();
    /**
     * Holds no children when the cleaned draft has no problems, otherwise one warning card.
     */
    private final VBox problemsBox = new VBox();
    /**
     * Save and Revert are created once and placed in each new save bar; refresh() decides whether
     * they are enabled.
     */
    private final Button save = new Button("Save");
    private final Button revert = new Button("Revert");
    private final MenuButton create = new MenuButton("New from Template");

    /**
     * The listener ignores a row that equals this, so reselecting the shown post does nothing.
     */
    private String selection; // "custom-…" or a shipped (built-in) post id
    /**
     * The post open in the editor, read from the library by select(); editor controls change its
     * fields directly. Null while a built-in or nothing is shown.
     */
    private CustomPost draft;
    /**
     * True while refreshLists() replaces items and selection, so the selection listener does not
     * treat those changes as the user moving to another post.
     */
    private boolean updatingLists;
    /** Marks a group header row; the list's cell factory shows it as a bold
        caption instead of a post. */
    private static final String groupPrefix = "group:";

    /**
     * Only show() constructs the dialog.
     */
    private PostProcessorsDialog(AppModel model) {
        this.model = model;
        this.library = model.customPosts;
    }

    /** Shows the window, selecting initialSelection, or else the first of
        your posts, or else the first built-in. */
    public static void show(Window owner, AppModel model, String initialSelection) {
        PostProcessorsDialog d = new PostProcessorsDialog(model);
        d.build(owner);
        String first = initialSelection;
        // With no requested id, the user's first post wins; with none, the first entry of
        // PostProcessor.builtins.
        if (first == null) {
            List<CustomPost> mine = d.library.posts();
            first = !mine.isEmpty() ? mine.get(0).postID() : PostProcessor.builtins.get(0).id;
        }
        d.select(first);
        // Blocks until the stage closes; settingsPane() relies on this to refill its summary
        // afterwards.
        d.stage.showAndWait();
    }

    /** The built-in posts (everything shipped that isn't a user post). */
    private List<PostProcessor> builtins() {
        var out = new java.util.ArrayList<PostProcessor>();
        // Rebuilt on each call from the router posts, keeping those not marked as user posts.
        for (var p : JobMachines.routerPosts()) if (!p.isUserPost()) out.add(p);
        return out;
    }

    private void build(Window owner) {
        if (owner != null) stage.initOwner(owner);
        // Blocks input to the owner window only, not to the whole application.
        stage.initModality(Modality.WINDOW_MODAL);
        stage.setTitle("Post Processors");

        var title = new Label("Post Processors");
        title.setStyle("-fx-font-size: 18px; -fx-font-weight: bold;");
        var gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        // Done goes through leave(null) so unsaved edits are saved, or the user is asked, before
        // closing.
        var done = UI.button("Done", () -> leave(null));
        done.setDefaultButton(true);
        var top = new HBox(12, title, gap, done);
        top.setAlignment(Pos.CENTER_LEFT);
        top.setPadding(new Insets(12, 16, 12, 16));

        // Both lists share one cell factory and one selection rule.
        for (var list : List.of(yours, builtIn)) {
            list.setCellFactory(lv -> new ListCell<>() {
                @Override protected void updateItem(String id, boolean empty) {
                    super.updateItem(id, empty);
                    // Cells are reused for other rows, so the disabled state and style from a
                    // header row are cleared before each new item.
                    setDisable(false);
                    setStyle(null);
                    if (empty || id == null) {
                        setText(null); setGraphic(null);
                        return;
                    }
                    // Group header rows look like captions and can't be selected.
                    if (id.startsWith(groupPrefix)) {
                        // For "group:Built in: Routers" the cell shows "Built in: Routers".
                        setText(id.substring(groupPrefix.length()));
                        setGraphic(null);
                        setDisable(true);
                        setStyle("-fx-font-size: 11px; -fx-font-weight: bold; -fx-opacity: 1;"
                            + " -fx-text-fill: -fx-mid-text-color; -fx-background-color: transparent;");
                        return;
                    }
                    setText(nameOf(id));
                    // Ids starting with "custom-" get a document icon; everything else gets a
                    // lock.
                    setGraphic(Icons.node(id.startsWith("custom-") ? "doc" : "lock", 14));
                }
            });
            list.getSelectionModel().selectedItemProperty().addListener((ob, was, now) -> {
                // Skips programmatic changes, cleared selections and the post already shown.
                if (updatingLists || now == null || now.equals(selection)) return;
                // A header row was clicked: refreshLists() puts the highlight back on the current
                // post, deferred so the selection is not changed from inside its own listener.
                if (now.startsWith(groupPrefix)) { Platform.runLater(this::refreshLists); return; }
                // May save, prompt to discard, or stay put, depending on the draft.
                leave(now);
            });
        }
        // Both lists grow to share the height of the column.
        builtIn.setPrefHeight(316);
        VBox.setVgrow(yours, Priority.ALWAYS);
        VBox.setVgrow(builtIn, Priority.ALWAYS);

        // "New from Template" is one button with a menu item per template,
        // sorted by title.
        for (var t : DisplayOrder.sorted(CustomPost.templates, CustomPost.Template::title)) {
            var item = new MenuItem(t.title());
            item.setOnAction(e -> createPost(CustomPost.fromTemplate(t)));
            create.getItems().add(item);
        }
        create.setGraphic(Icons.node("plus", 14));
        UI.help(create, "Start a post processor from Mach3, Mach4, LinuxCNC or a blank one");
        var left = new VBox(6, UI.caption("Yours"), yours, builtIn, create);
        left.setPadding(new Insets(8));
        left.setPrefWidth(250);

        preview.setEditable(false);
        preview.setWrapText(true);
        preview.setStyle("-fx-font-family: monospace; -fx-font-size: 11px;");
        VBox.setVgrow(preview, Priority.ALWAYS);
        var previewTitle = new Label("Preview");
        previewTitle.setStyle("-fx-font-weight: bold;");
        var right = new VBox(4, previewTitle,
            UI.caption("A 30 mm square, an arch and a bit change, as this post writes them."),
            preview);
        right.setPadding(new Insets(12));
        right.setPrefWidth(360);

        BorderPane root = new BorderPane();
        root.setTop(top);
        root.setLeft(left);
        root.setCenter(detail);
        root.setRight(right);
        var scene = new javafx.scene.Scene(root, 1100, 720);
        // Copies the owner's stylesheets so the dialog looks like the window that opened it.
        if (owner != null && owner.getScene() != null)
            scene.getStylesheets().addAll(owner.getScene().getStylesheets());
        stage.setScene(scene);
        // The close is consumed so leave() decides; it closes the stage itself once edits are
        // saved or discarded.
        stage.setOnCloseRequest(e -> { e.consume(); leave(null); });

        save.setOnAction(e -> {
            if (draft == null) return;
            // On success select() reloads the post, rebuilding the editor so it no longer counts
            // as dirty; on failure nothing changes, since the problems are already on screen.
            if (library.save(draft).isEmpty()) {
                select(draft.postID());
            }
        });
        // Re-reads the stored post through select(), replacing the draft and the editor, which
        // drops the edits.
        revert.setOnAction(e -> { if (draft != null) select(draft.postID()); });
        // Fills both lists before show() selects anything.
        refreshLists();
    }

    /** The display name of the post with this id, or the id itself when no
        post matches. */
    private String nameOf(String id) {
        // Linear scan of every known post; unknown ids are shown as they are.
        for (var p : PostProcessor.all()) if (p.id.equals(id)) return p.name;
        return id;
    }

    private void refreshLists() {
        updatingLists = true;
        var mine = new ArrayList<String>();
        for (var p : library.posts()) mine.add(p.postID());
        // Each call swaps in a new item list rather than editing the old one.
        yours.setItems(FXCollections.observableArrayList(mine));
        // Built-ins: a group header row, then its posts, for each group.
        var built = new ArrayList<String>();
        // A group titled "Routers" with posts a and b yields "group:Built in: Routers", "a", "b".
        for (var g : JobMachines.postGroups(builtins())) {
            built.add(groupPrefix + "Built in: " + g.title());
            for (var p : g.posts()) built.add(p.id);
        }
        builtIn.setItems(FXCollections.observableArrayList(built));
        // Clears both lists, then highlights the current post in whichever list holds it; if
        // neither holds it, nothing stays selected.
        yours.getSelectionModel().clearSelection();
        builtIn.getSelectionModel().clearSelection();
        if (selection != null) {
            if (mine.contains(selection)) yours.getSelectionModel().select(selection);
            if (built.contains(selection)) builtIn.getSelectionModel().select(selection);
        }
        // Creating from a template is blocked whenever the library can take no more posts.
        create.setDisable(!library.canAdd());
        yours.setPlaceholder(UI.caption("None yet. Start one from a template below."));
        updatingLists = false;
    }

    private void select(String id) {
        selection = id;
        // "custom-abc" loads library.post("abc"); any other id, or a lookup that returns null,
        // leaves draft null.
        draft = id != null && id.startsWith("custom-")
            ? library.post(id.substring("custom-".length())) : null;
        // Rebuilt before the detail pane so the list highlight matches what is shown.
        refreshLists();

        PostProcessor builtin = null;
        // Keeps the last matching built-in if several share the id.
        for (var p : builtins()) if (p.id.equals(id)) { builtin = p; }
        if (builtin != null) {
            detail.setCenter(builtinDetail(builtin));
            detail.setBottom(null);
            preview.setText(CustomPostSample.gcode(builtin));
        } else if (draft != null) {
            // The editor is built fresh for each selected custom post and scrolls vertically only.
            var scroll = new ScrollPane(editor());
            scroll.setFitToWidth(true);
            scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            detail.setCenter(scroll);
            detail.setBottom(saveBar());
            // Must follow editor() and saveBar(): it sets the bit note, the preview and the button
            // states for the new draft.
            refresh();
        } else {
            // Reached when the id is neither a built-in nor a custom post the library returns.
            detail.setCenter(UI.caption("Choose a post processor, or start one from a template."));
            detail.setBottom(null);
            preview.setText("");
        }
    }

    // MARK: built-in detail

    /** What a built-in post processor is: read only, and how to turn it into
        an editable copy. */
    private Node builtinDetail(PostProcessor p) {
        var name = new Label(p.name);
        name.setStyle("-fx-font-size: 15px; -fx-font-weight: bold;");
        // Duplicating goes through createPost(), which stores the copy and selects it.
        var dup = UI.button("Duplicate as My Own…",
            () -> createPost(CustomPost.duplicate(p)));
        // Greyed out when the library can take no more posts.
        dup.setDisable(!library.canAdd());
        var v = new VBox(12, name);
        // The post's machine note, if it has one, above the card.
        var note = PostNote.of(p);
        // PostNote.of returns null for posts without a note, and then nothing is added.
        if (note != null) v.getChildren().add(note);
        v.getChildren().addAll(
            new AdviceCard(AdviceCard.Tone.tip, "Built into Makivo",
                "This one can't be changed. Duplicate it to make your own version,"
                + " or start from a template.", "lock", null, null),
            dup);
        v.setPadding(new Insets(16));
        return v;
    }

    // MARK: the save bar, problems and size

    private Node saveBar() {
        // Deletion asks for confirmation first.
        var delete = UI.button("Delete…", this::confirmDelete);
        var gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        bytes.getStyleClass().add("caption");
        UI.help(bytes, "Each post processor syncs to your other devices through"
            + " your Makivo account, up to 4096 bytes.");
        // The bytes label, Revert and Save are the shared fields, so they move into this new bar
        // each time.
        var row = new HBox(8, delete, gap, bytes, revert, save);
        row.setAlignment(Pos.CENTER_LEFT);
        var bar = new VBox(8, problemsBox, row);
        bar.setPadding(new Insets(10));
        return bar;
    }

    private void refresh() {
        // Nothing to derive for built-ins or an empty selection.
        if (draft == null) return;
        // All derived values come from the cleaned copy, not the raw fields the editor writes.
        var clean = draft.cleaned();
        // The bit-change note follows whether this post writes bit changes.
        ((Label) bitNote.getChildren().get(0)).setText(clean.writesBitChanges()
            ? "Makivo writes one file per bit, or, with Save G-code\u2019s \u201cOne file with bit changes\u201d,"
              + " every bit in one file: then the tool change lines (or the pause) go at each bit change."
              + " {toolNumber} is the bit's number in the job."
              + " A bit change parks where Save G-code says."
            : "Makivo writes one file per bit; {toolNumber} is the bit's number in the job."
              + " The end of a file followed by a bit change parks where Save G-code says.");
        // The preview runs the cleaned draft through the same sample job as the built-ins.
        preview.setText(CustomPostSample.gcode(PostProcessor.custom(clean)));
        var problems = clean.problems();
        // All problems are joined with spaces into a single warning card.
        problemsBox.getChildren().setAll(problems.isEmpty() ? List.of()
            : List.of(new AdviceCard(AdviceCard.Tone.warning, "Not saved yet",
                String.join(" ", problems), "exclamationmark.triangle", null, null)));
        // With a 1234-byte post in an English locale this reads "1,234 of 4,096 bytes".
        bytes.setText(String.format("%,d of %,d bytes",
            clean.byteCount(), 4096));
        boolean dirty = isDirty();
        // Save needs both a change and no problems; Revert needs only a change.
        save.setDisable(!dirty || !problems.isEmpty());
        revert.setDisable(!dirty);
    }

    private boolean isDirty() {
        // Dirty means the cleaned draft differs from what the library holds under draft.id; if the
        // library returns null for that id, the draft counts as dirty.
        return draft != null && !draft.cleaned().equals(library.post(draft.id));
    }

    // MARK: the editor

    private Node editor() {
        // Every handler below writes into this same draft object.
        var d = draft;
        var form = new VBox(16);
        form.setPadding(new Insets(16));

        form.getChildren().add(UI.group("File",
            UI.fieldRow("Name", UI.wrappingField(d.name, v -> { d.name = v; refresh(); })),
            UI.groupRow("File extension", text(d.ext, v -> d.ext = v)),
            UI.groupRow("Units", choice(Map.of(Units.inches, "Inches", Units.millimeters, "Millimeters"),
                List.of(Units.inches, Units.millimeters), d.units, v -> d.units = v)),
            UI.groupRow("Line endings", choice(Map.of(true, "Windows (CRLF)", false, "Unix (LF)"),
                List.of(true, false), d.crlf, v -> d.crlf = v)),
            toggle("% on the first and last line", d.percent, v -> d.percent = v)));

        // The line-number controls show only when numbers are on.
        Spinner<Integer> lineStart = spinner(0, 99999, 10, d.lineStart, v -> d.lineStart = v);
        Spinner<Integer> lineStep = spinner(1, 1000, 1, d.lineStep, v -> d.lineStep = v);
        Node startRow = UI.groupRow("Start at N", lineStart);
        Node stepRow = UI.groupRow("Go up by", lineStep);
        // Start and step rows begin hidden when line numbers are off.
        showIf(d.lineNumbers, startRow, stepRow);
        form.getChildren().add(UI.group("Numbers",
            UI.groupRow("Coordinates: decimal places",
                spinner(0, 6, 1, d.decimals, v -> d.decimals = v)),
            UI.groupRow("Feed rates: decimal places",
                spinner(0, 4, 1, d.feedDecimals, v -> d.feedDecimals = v)),
            toggle("Line numbers (N10, N20, …)", d.lineNumbers, v -> {
                d.lineNumbers = v;
                // Turning numbers on or off shows or hides the two rows at once.
                showIf(v, startRow, stepRow);
            }),
            startRow, stepRow));

        var style = choice(Map.of(CustomPost.CommentStyle.parentheses, "(In brackets)",
                CustomPost.CommentStyle.semicolon, "; After a semicolon"),
            List.of(CustomPost.CommentStyle.values()), d.commentStyle,
            v -> d.commentStyle = v);
        // The style choice only matters while comments are written, so it starts greyed to match.
        style.setDisable(!d.comments);
        form.getChildren().add(UI.group("Comments",
            toggle("Write comments", d.comments, v -> { d.comments = v; style.setDisable(!v); }),
            UI.groupRow("Style", style)));

        form.getChildren().add(UI.group("Start of the file",
            toggle("G90 absolute coordinates", d.absolute, v -> d.absolute = v),
            toggle("G17 XY plane", d.plane, v -> d.plane = v),
            UI.groupRow("More start codes", prompt(text(d.startCodes,
                v -> d.startCodes = v), "G40 G49 G80")),
            toggle("Each start code on its own line", d.startCodesOnePerLine,
                v -> d.startCodesOnePerLine = v),
            toggle("G20 / G21 units code", d.unitsCode, v -> d.unitsCode = v),
            template("Header lines", d.header, v -> d.header = v)));
        form.getChildren().add(UI.groupNote("Header lines come after the start"
            + " codes. They can use variables such as {jobName}; see Variables"
            + " below. One code per line suits Carbide Motion, which refuses some combined lines."));

        // Built by hand rather than with toggle() so the arc choice below can grey it out.
        var helices = new CheckBox("Helical arcs (arcs that change Z)");
        helices.setSelected(d.helices);
        helices.setOnAction(e -> { d.helices = helices.isSelected(); refresh(); });
        // Helices need arcs, so the box is greyed while arcs are off.
        helices.setDisable(d.arcs == CustomPost.ArcMode.off);
        // Insertion order fixes the key list, though choice() re-sorts it by display name.
        Map<CustomPost.ArcMode, String> arcNames = new LinkedHashMap<>();
        arcNames.put(CustomPost.ArcMode.ij, "G2/G3 with I J centers");
        arcNames.put(CustomPost.ArcMode.r, "G2/G3 with R radius");
        arcNames.put(CustomPost.ArcMode.off, "Off: straight lines only");
        // The rapid feed row shows only while "Feed on every G0" is on.
        Spinner<Integer> rapidFeed = spinner(1, 100000, 100,
            d.rapidFeed != null ? d.rapidFeed : 2100,
            v -> { if (draft.rapidFeed != null) draft.rapidFeed = v; });
        Node rapidRow = UI.groupRow("Rapid feed (mm/min)", rapidFeed);
        Node rapidNote = UI.caption("For controllers that run G0 at the feed in"
            + " force, such as Marlin: every G0 carries this feed, and the next"
            + " cut writes its own again.");
        // Row and note start hidden when the draft has no rapid feed.
        showIf(d.rapidFeed != null, rapidRow, rapidNote);
        form.getChildren().add(UI.group("Moves",
            toggle("Two-digit G words (G00, G01)", d.twoDigitG, v -> d.twoDigitG = v),
            toggle("G word on every line", d.repeatMotion, v -> d.repeatMotion = v),
            toggle("X, Y and Z on every line", d.repeatCoords, v -> d.repeatCoords = v),
            UI.groupRow("Arcs", choice(arcNames, List.copyOf(arcNames.keySet()), d.arcs,
                v -> { d.arcs = v; helices.setDisable(v == CustomPost.ArcMode.off); })),
            helices,
            toggle("Feed on every G0", d.rapidFeed != null, v -> {
                // Turning the option on stores 2100 and resets the spinner to match; turning it
                // off stores null.
                d.rapidFeed = v ? 2100 : null;
                if (v) rapidFeed.getValueFactory().setValue(2100);
                showIf(v, rapidRow, rapidNote);
            }),
            rapidRow, rapidNote));

        // Milliseconds show as seconds, so 2500 ms shows as 2.5; with no wait the spinner starts
        // at 5 s.
        var wait = new Spinner<Double>(0, 600, d.spinUpMs != null ? d.spinUpMs / 1000.0 : 5, 0.5);
        wait.setEditable(true);
        wait.setPrefWidth(100);
        wait.valueProperty().addListener((o, a, v) -> {
            // Only written while a custom wait is in use; 2.5 s is stored as 2500 ms.
            if (v != null && draft.spinUpMs != null) {
                draft.spinUpMs = (int) Math.round(v * 1000);
                refresh();
            }
        });
        Node waitRow = UI.groupRow("Wait after starting (s)", wait);
        showIf(d.spinUpMs != null, waitRow);
        form.getChildren().add(UI.group("Spindle and coolant",
            template("Spindle on", d.spindleOn, v -> d.spindleOn = v),
            template("Spindle off", d.spindleOff, v -> d.spindleOff = v),
            toggle("Use the CNC's spin-up wait", d.spinUpMs == null, v -> {
                // Checked means the CNC's own wait (null); unchecked takes the spinner, so 5.0 s
                // becomes 5000 ms.
                d.spinUpMs = v ? null : (int) Math.round(wait.getValue() * 1000);
                showIf(!v, waitRow);
            }),
            waitRow,
            // Locked dwell units show as a plain label instead of a choice.
            d.dwellUnitsLocked()
                ? UI.groupRow("Pauses (G4)", new Label("P in seconds (G4 P5)"))
                : UI.groupRow("Pauses (G4)", dwellChoice(d)),
            UI.caption(d.dwellUnitsLocked()
                ? "LinuxCNC always reads G4 P in seconds."
                : d.streamFamily() != null
                    ? "GRBL and the Shark read G4 P in seconds; CNC Control sends seconds whatever this says."
                    : "Match the controller: Mach3 follows its ‘G04 Dwell param in"
                        + " Milliseconds’ setting, Mach4 reads P5.0 as seconds and P5 as"
                        + " milliseconds, UCCNC reads milliseconds unless set to seconds."),
            UI.groupRow("Coolant", choice(Map.of(CustomPost.Coolant.off, "Off",
                    CustomPost.Coolant.flood, "Flood (M8)", CustomPost.Coolant.mist, "Mist (M7)"),
                List.of(CustomPost.Coolant.values()), d.coolant, v -> d.coolant = v))));
        form.getChildren().add(UI.groupNote("The spindle lines are written when"
            + " the CNC switches its own spindle (CNC Control's machine settings)."));

        var tcText = template("Tool change lines", d.toolChangeText, v -> d.toolChangeText = v);
        // Tool change text is hidden while the mode is a pause, since a pause does not write it.
        showIf(d.toolChange != CustomPost.ToolChangeMode.pause, tcText);
        form.getChildren().add(UI.group("Bit changes",
            UI.groupRow("At the start of the file", choice(Map.of(
                    CustomPost.ToolChangeMode.none, "Nothing",
                    CustomPost.ToolChangeMode.m6, "Tool change (T M6)",
                    CustomPost.ToolChangeMode.pause, "Pause (M0) to fit the bit"),
                List.of(CustomPost.ToolChangeMode.values()), d.toolChange,
                v -> { d.toolChange = v; showIf(v != CustomPost.ToolChangeMode.pause, tcText); })),
            tcText));

        // The one shared note is added to each new form; a JavaFX node has one parent, so it
        // leaves the previous form.
        form.getChildren().add(bitNote);

        form.getChildren().add(UI.group("End of the file",
            UI.groupRow("Finish", choice(Map.of(
                    CustomPost.EndPosition.origin, "Over X0 Y0 at Safe Z",
                    CustomPost.EndPosition.safeZ, "At Safe Z where it stopped"),
                List.of(CustomPost.EndPosition.values()), d.endPosition, v -> d.endPosition = v)),
            template("Footer lines", d.footer, v -> d.footer = v),
            UI.groupRow("Program end", prompt(text(d.programEnd, v -> d.programEnd = v), "M30"))));

        var vars = new VBox(4);
        // One row per variable: the name in braces on the left, its meaning on the right.
        for (var v : CustomPost.variables) {
            var k = new Label("{" + v.name() + "}");
            k.setStyle("-fx-font-family: monospace;");
            var g = new Region();
            HBox.setHgrow(g, Priority.ALWAYS);
            vars.getChildren().add(new HBox(8, k, g, UI.caption(v.meaning())));
        }
        var varPane = new TitledPane("Variables", vars);
        // The list starts collapsed to keep the form short.
        varPane.setExpanded(false);
        form.getChildren().add(varPane);

        return form;
    }

    /** The bit-change note. One object, created once: refresh() changes the
        text inside it. */
    private final VBox bitNote = UI.groupNote("");

    private ComboBox<CustomPost.DwellUnits> dwellChoice(CustomPost d) {
        Map<CustomPost.DwellUnits, String> names = new LinkedHashMap<>();
        names.put(CustomPost.DwellUnits.milliseconds, "P in milliseconds (G4 P5000)");
        names.put(CustomPost.DwellUnits.seconds, "P in seconds (G4 P5)");
        names.put(CustomPost.DwellUnits.secondsWithPoint, "P in seconds with a decimal point (G4 P5.0)");
        names.put(CustomPost.DwellUnits.secondsS, "S in seconds (G4 S5)");
        // Offers four dwell formats, each labelled with a worked G4 example.
        return choice(names, List.copyOf(names.keySet()), d.dwellUnits, v -> d.dwellUnits = v);
    }

    private TextField text(String value, Consumer<String> set) {
        var f = new TextField(value);
        f.setPrefColumnCount(16);
        // Each keystroke updates the draft and the preview.
        f.textProperty().addListener((ob, a, v) -> { set.accept(v); refresh(); });
        return f;
    }

    private static TextField prompt(TextField f, String text) {
        // Returns the same field so it can wrap text() inline.
        f.setPromptText(text);
        return f;
    }

    private Node template(String title, String value, Consumer<String> set) {
        var a = new TextArea(value);
        a.setPrefRowCount(3);
        a.setStyle("-fx-font-family: monospace;");
        // Like text(), every edit writes through and refreshes.
        a.textProperty().addListener((ob, o, v) -> { set.accept(v); refresh(); });
        return new VBox(4, new Label(title), a);
    }

    private CheckBox toggle(String title, boolean on, Consumer<Boolean> set) {
        var c = new CheckBox(title);
        c.setSelected(on);
        // setOnAction fires on user clicks, not on the setSelected call above.
        c.setOnAction(e -> { set.accept(c.isSelected()); refresh(); });
        return c;
    }

    private <T> ComboBox<T> choice(Map<T, String> names, List<T> order, T value, Consumer<T> set) {
        var c = new ComboBox<T>(FXCollections.observableArrayList(
            DisplayOrder.sorted(order, t -> names.getOrDefault(t, String.valueOf(t)))));
        c.setConverter(new javafx.util.StringConverter<>() {
            public String toString(T t) { return t == null ? "" : names.getOrDefault(t, String.valueOf(t)); }
            @Override
            public T fromString(String s) { return null; }
        });
        // Set before the listener is attached, so the initial value is not written back or
        // refreshed.
        c.setValue(value);
        // Null values are ignored so clearing the combo does not blank the draft.
        c.valueProperty().addListener((o, a, v) -> { if (v != null) { set.accept(v); refresh(); } });
        return c;
    }

    private Spinner<Integer> spinner(int min, int max, int step, int value, Consumer<Integer> set) {
        // The start value is clamped, so 150000 with a maximum of 100000 shows 100000; since the
        // listener comes later, the draft keeps its original value until the user edits it.
        var s = new Spinner<Integer>(min, max, Math.max(min, Math.min(max, value)), step);
        s.setEditable(true);
        s.setPrefWidth(100);
        s.valueProperty().addListener((o, a, v) -> { if (v != null) { set.accept(v); refresh(); } });
        return s;
    }

    /** A row that follows a toggle: hidden and out of layout, not greyed. */
    private static void showIf(boolean on, Node... nodes) {
        // Unmanaged nodes leave the layout entirely, so hidden rows leave no gap.
        for (var n : nodes) { n.setVisible(on); n.setManaged(on); }
    }

    // MARK: leaving

    /** Switches to `id` (or closes when it is null). Unsaved work is saved
        first; when it can't be saved, an alert asks whether to discard it. */
    private void leave(String id) {
        // Clean drafts skip saving; dirty ones are saved, and only a failed save raises the alert.
        if (isDirty() && !library.save(draft).isEmpty()) {
            var a = new Alert(Alert.AlertType.CONFIRMATION,
                String.join(" ", draft.cleaned().problems()),
                new ButtonType("Keep Editing", ButtonBar.ButtonData.CANCEL_CLOSE),
                new ButtonType("Discard", ButtonBar.ButtonData.OK_DONE));
            a.initOwner(stage);
            a.setHeaderText("Discard your changes?");
            boolean discard = a.showAndWait()
                .map(b -> b.getButtonData() == ButtonBar.ButtonData.OK_DONE).orElse(false);
            // The list has already moved to the clicked row, so refreshLists() restores the
            // highlight to the post still being edited.
            if (!discard) { refreshLists(); return; }
            // With draft null, the next select() or close goes ahead without the unsaved edits.
            draft = null; // abandoned on the alert's say-so
        }
        if (id != null) select(id);
        else stage.close();
    }

    /** Stores a new post produced by the template menu or a duplicate and
        shows it, unless the library refuses it. */
    private void createPost(CustomPost post) {
        // Save unsaved work before the editor is rebuilt; when it can't be saved, the user
        // chooses to discard it or keep editing.
        if (isDirty()) {
            leave(selection);
            // After a discard, leave() reloads the stored post so the draft is clean; after Keep
            // Editing it is still dirty and nothing is created.
            if (isDirty()) return;
        }
        var p = library.add(post);
        // A null result means the library refused the post, and the current view stays.
        if (p != null) select(p.postID());
    }

    private void confirmDelete() {
        if (draft == null) return;
        var a = new Alert(Alert.AlertType.CONFIRMATION,
            "It goes from your other devices too. Jobs that use it write their CNC's own format instead.",
            new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE),
            new ButtonType("Delete", ButtonBar.ButtonData.OK_DONE));
        a.initOwner(stage);
        a.setHeaderText("Delete “" + draft.name + "”?");
        boolean ok = a.showAndWait().map(b -> b.getButtonData() == ButtonBar.ButtonData.OK_DONE).orElse(false);
        if (!ok) return;
        // Removes the stored post by draft.id before the draft is dropped.
        library.delete(draft.id);
        draft = null;
        var mine = library.posts();
        // Falls back to the user's first remaining post, otherwise the first built-in.
        select(!mine.isEmpty() ? mine.get(0).postID() : builtins().get(0).id);
    }

    // MARK: the Settings page's summary and entry point

    /** The Settings page: a summary of your posts and the button that opens
        this window. */
    public static VBox settingsPane(AppModel model) {
        var list = new VBox(6);
        // Rebuilds the summary from the library: a caption when empty, otherwise one label per
        // post.
        Runnable fill = () -> {
            list.getChildren().clear();
            if (model.customPosts.posts().isEmpty())
                list.getChildren().add(UI.caption("None yet."));
            for (var p : model.customPosts.posts())
                list.getChildren().add(new Label(p.displayName()));
        };
        fill.run();

        var edit = UI.button("Edit Post Processors…", () -> {
            // The summary's window, when it is in a scene, becomes the owner; show() blocks, so
            // fill runs after the dialog closes and picks up any changes.
            show(list.getScene() != null ? list.getScene().getWindow() : null, model, null);
            fill.run();
        });
        var box = new VBox(12,
            UI.group("Your CNC post processors", list, edit),
            UI.groupNote("Makivo has post processors built in for GRBL, Next Wave,"
                + " grblHAL, FluidNC, Carbide Motion, Mach3, Mach4, LinuxCNC, UCCNC"
                + " and Centroid. Make your own from a template or a copy of a"
                + " built-in. They show in Job Setup and Save G-code, and sync to"
                + " your other devices when you're signed in to your Makivo account."));
        return box;
    }
}
