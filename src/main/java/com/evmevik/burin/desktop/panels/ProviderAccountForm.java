/*
 * Builds a settings form that edits one AI provider account at a time: a picker chooses the
 * provider, and the rows below are rebuilt to show only what that provider uses. The chosen id
 * lives outside the form, read through selection and written through setSelection, and load()
 * copies stored values from AISettings into the controls. The loading flag stops listeners from
 * writing back while load() fills the controls. Endpoint, model and extra fields are written on
 * every edit. The key is written only by saveKey, which runs after a 700 ms pause, on Enter, when
 * switching providers or when the window hides.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.DisplayOrder;
import com.evmevik.burin.core.extensions.AccountField;
import com.evmevik.burin.desktop.library.Links;
import com.evmevik.burin.desktop.model.AISettings;
import com.evmevik.burin.desktop.model.ProviderAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.animation.PauseTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.WindowEvent;
import javafx.util.Duration;
import javafx.util.StringConverter;

// Shows one provider at a time: a picker, then only the fields that
// provider needs
public final class ProviderAccountForm extends VBox {
    private final AISettings settings;
    private final List<ProviderAccount> providers;
    private final Supplier<String> selection;
    private final Consumer<String> setSelection;
    private final String title;
    private final String note;

    private final ComboBox<ProviderAccount> picker = new ComboBox<>();
    private final VBox body = new VBox(6);
    private final PasswordField key = new PasswordField();
    private final TextField model = new TextField();
    private final TextField endpoint = new TextField();
    private final Label status = new Label();

    /**
     * Key as last read from or written to the store; saveKey compares against it to skip writes
     * that change nothing.
     */
    private String storedKey = "";
    /**
     * Provider whose values the controls currently hold; the listeners write under its id.
     */
    private ProviderAccount shown;
    /**
     * True while load() fills the controls, so its setText and setValue calls do not save or
     * re-run the picker action.
     */
    private boolean loading;

    // debounces the key write: the key is saved once it has stopped
    // changing for 700 ms
    private final PauseTransition settle;

    public ProviderAccountForm(AISettings settings, List<ProviderAccount> providers,
            Supplier<String> selection, Consumer<String> setSelection, String title, String note) {
        super(10);
        this.settings = settings;
        // List.copyOf gives an unmodifiable copy and rejects null elements.
        this.providers = List.copyOf(providers);
        this.selection = selection;
        this.setSelection = setSelection;
        this.note = note;
        this.title = title;
        this.settle = new PauseTransition(Duration.millis(700));

        setPadding(new Insets(20));
        setPrefWidth(480);

        // With no providers, only a caption is shown and no listeners or picker are set up.
        if (providers.isEmpty()) {
            getChildren().add(UI.group(title, UI.caption("No AI providers are loaded.")));
            return;
        }

        picker.getItems().setAll(DisplayOrder.sorted(this.providers, ProviderAccount::name));
        picker.setConverter(new StringConverter<>() {
            @Override
            public String toString(ProviderAccount p) {
                return p == null ? "" : p.name();
            }

            @Override
            public ProviderAccount fromString(String s) {
                // The picker is never made editable here, so only toString is used.
                return null;
            }
        });
        // load() calls picker.setValue, which fires this action; the loading check stops that from
        // recursing.
        picker.setOnAction(e -> {
            if (loading || picker.getValue() == null) return;
            // The old provider's key is flushed before shown changes, so a pending edit is saved
            // under the right keychain account.
            if (shown != null) saveKey(shown); // leaving this provider: flush pending key edit
            setSelection.accept(picker.getValue().id());
            // current() re-reads the selection through the supplier rather than using the picker
            // value directly.
            load(current());
        });

        getChildren().add(body);

        // endpoint and model are stored, stripped, on every change
        endpoint.textProperty().addListener((o, a, b) -> {
            if (!loading && shown != null) settings.setEndpoint(b.strip(), shown.id());
        });
        model.textProperty().addListener((o, a, b) -> {
            if (!loading && shown != null) settings.setModel(b.strip(), shown.id());
        });

        // Fires once the key has been still for 700 ms.
        settle.setOnFinished(e -> {
            if (shown != null) saveKey(shown);
        });
        key.textProperty().addListener((o, a, b) -> {
            // Each keystroke restarts the timer. For example, three keys typed 200 ms apart give
            // one save about 700 ms after the last key.
            if (!loading) settle.playFromStart();
        });
        // Enter saves at once. If the timer fires later, saveKey finds the text equal to storedKey
        // and returns.
        key.setOnAction(e -> {
            if (shown != null) saveKey(shown);
        });

        status.setWrapText(true);
        status.getStyleClass().add("caption");

        // flush the key when the window closes
        sceneProperty().addListener((o, was, scene) -> {
            if (scene == null) return;
            scene.windowProperty().addListener((o2, a2, w) -> {
                if (w != null) w.addEventHandler(
                        WindowEvent.WINDOW_HIDING, ev -> {
                            if (shown != null) saveKey(shown);
                        });
            });
        });

        load(current());
    }

    /**
     * Linear lookup by id. An unknown or null id falls back to the first provider in the given
     * (unsorted) order, and null is returned only for an empty list.
     */
    private ProviderAccount provider(String id) {
        for (ProviderAccount p : providers) {
            if (p.id().equals(id)) return p;
        }
        return providers.isEmpty() ? null : providers.get(0);
    }

    private ProviderAccount current() {
        return provider(selection.get());
    }

    private void load(ProviderAccount a) {
        if (a == null) return; // nothing to edit
        loading = true;
        try {
            shown = a;
            picker.setValue(a);

            model.setText(settings.model(a.id(), a.defaultModel()));
            // "Server default" is shown only for endpoint-based providers that have no default
            // model.
            model.setPromptText(a.needsEndpoint() && a.defaultModel().isEmpty() ? "Server default" : a.defaultModel());

            endpoint.setText(settings.endpoint(a.id(), a.defaultEndpoint()));
            endpoint.setPromptText(a.defaultEndpoint());

            key.setPromptText(a.needsAPIKey() ? "API key" : "API key (optional)");
            // If the secret store read throws, the field is cleared and the error is shown in the
            // status line.
            try {
                String k = settings.apiKey(a.keychainAccount());
                // storedKey matches what was loaded, so the loaded key does not count as an edit.
                key.setText(k); storedKey = k; status.setText("");
            } catch (RuntimeException err) { key.setText(""); storedKey = ""; failed(err.getMessage()); }
            layoutRows(a);
        } finally {
            loading = false;
        }
    }

    // only the fields this provider needs
    private void layoutRows(ProviderAccount a) {
        // rows collected into one group box
        List<Node> rows = new ArrayList<>();
        // Rows are rebuilt on every load, and body's children are replaced wholesale at the end.
        rows.add(UI.groupRow("Provider", picker));
        if (a.needsEndpoint()) rows.add(fieldRow("Server address", endpoint));

        HBox modelRow = new HBox(4, model);
        modelRow.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(model, Priority.ALWAYS);
        if (!a.suggestedModels().isEmpty()) { // model popdown
            MenuButton menu = new MenuButton("");
            for (String m : DisplayOrder.sortedLabels(a.suggestedModels())) {
                MenuItem item = new MenuItem(m);
                // Mnemonic parsing is turned off so underscores in model names are shown
                // literally.
                item.setMnemonicParsing(false);
                item.setOnAction(e -> model.setText(m));
                menu.getItems().add(item);
            }
            menu.setTooltip(new Tooltip("Suggested models"));
            menu.setStyle("-fx-background-color: transparent; -fx-padding: 0;");
            modelRow.getChildren().add(menu);
        }
        rows.add(fieldRow("Model", modelRow));

        rows.add(fieldRow(a.needsAPIKey() ? "API key" : "API key (optional)", key));
        for (AccountField f : a.fields()) {
            // The listener is added after the initial text is set, so building the row writes
            // nothing.
            TextField t = new TextField(settings.extra(f.key(), a.id()));
            t.setPromptText("Optional");
            t.setTooltip(new Tooltip(f.help()));
            t.textProperty().addListener((o, p, x) -> settings.setExtra(x.strip(), f.key(), a.id()));
            // field's help inline in its row so it isn't hidden in a tooltip
            Label help = UI.caption(f.help());
            help.setMaxWidth(Double.MAX_VALUE);
            rows.add(new VBox(2, fieldRow(f.label(), t), help));
        }

        // status + sign-up link, with the trailing gap stretching so
        // the link stays pinned right
        Region gap = new Region(); HBox.setHgrow(gap, Priority.ALWAYS);
        status.setMinWidth(0);
        HBox statusRow = new HBox(6, status, gap);
        statusRow.setAlignment(Pos.CENTER_LEFT);
        // The status sits in this row only when there is a sign-up link; otherwise it goes into
        // the footer below.
        if (a.signUpURL() != null) {
            Hyperlink link = new Hyperlink("Get a " + a.name() + " key…");
            link.setOnAction(e -> Links.open(a.signUpURL()));
            statusRow.getChildren().add(link);
            rows.add(statusRow);
        }

        VBox group = UI.group(title, rows.toArray(Node[]::new));
        // note on its own line below the group
        Label n = UI.caption(note);
        n.setMaxWidth(Double.MAX_VALUE);
        VBox footer = new VBox(4);
        footer.setPadding(new Insets(0, 14, 0, 14));
        if (a.signUpURL() == null) {
            // no sign-up row to carry the status, so it leads the footer
            footer.getChildren().add(status);
            // Without a link row, the status collapses out of layout while its text is empty.
            status.managedProperty().bind(status.textProperty().isNotEmpty());
            status.visibleProperty().bind(status.textProperty().isNotEmpty());
        } else {
            // The bindings must be removed before the plain setters are called, because setting a
            // bound property throws.
            status.managedProperty().unbind(); status.visibleProperty().unbind();
            status.setManaged(true); status.setVisible(true);
        }
        footer.getChildren().add(n);
        // A node has one parent, so adding status to a new row or footer detaches it from the
        // previous layout.
        body.getChildren().setAll(group, footer);
    }

    private static HBox fieldRow(String label, Node field) {
        return UI.fieldRow(label, field);
    }

    private void saveKey(ProviderAccount a) {
        String k = key.getText().strip();
        // Comparison is on stripped text. For example, typing "abc " when "abc" is stored writes
        // nothing.
        if (k.equals(storedKey)) return;
        try {
            settings.setAPIKey(k, a.keychainAccount());
            storedKey = k;
            status.setStyle("");
            status.setText(storedKey.isEmpty() ? "✓ No key stored" : "✓ Key saved in your system's secret store");
        } catch (RuntimeException err) {
            // storedKey is left unchanged on failure, so the next trigger tries the write again.
            failed(err.getMessage());
        }
    }

    private void failed(String message) {
        // A successful saveKey resets this style.
        status.setStyle("-fx-text-fill: #c62828;");
        status.setText("⚠ " + message);
    }
}
