package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.machine.WifiHelp;
import com.evmevik.burin.desktop.Icons;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * The Wi-Fi help card: an optional "reachable" caption line above a blue-tinted icon + text cell
 * holding the card's title, message, action buttons and footnote. Button actions are reported
 * through the callback.
 */
public final class WifiHelpCard extends VBox {
    private final Consumer<WifiHelp.Button> onAction;
    private final Label reachable = new Label();
    private final HBox card = new HBox(10);
    /**
     * Null whenever the card body is hidden, so the next visible card is always rebuilt.
     */
    private WifiHelp.Card shown; // the card body currently built, so a repeat poll is a no-op

    public WifiHelpCard(Consumer<WifiHelp.Button> onAction) {
        super(0);
        this.onAction = onAction;
        getStyleClass().add("wifi-help");
        reachable.setWrapText(true);
        reachable.getStyleClass().add("caption");
        reachable.setStyle("-fx-font-size: 12px; -fx-text-fill: rgba(0,0,0,0.6);");
        card.setAlignment(Pos.TOP_LEFT);
        card.setPadding(new Insets(12, 14, 12, 12));
        card.setMaxWidth(Double.MAX_VALUE);
        card.setStyle("-fx-background-color: rgba(0,122,255,0.07);"
                + " -fx-background-radius: 10; -fx-border-color: rgba(0,122,255,0.20);"
                + " -fx-border-radius: 10; -fx-border-width: 1;");
        getChildren().addAll(reachable, card);
        // Starts fully hidden and unmanaged, taking no layout space until a card arrives.
        show(null, false);
    }

    public WifiHelp.Card card() { return shown; }

    /** Show the given card, plus the reachable line when asked for and the card is in the
     * reachable state; everything hides when nothing is shown. */
    public void show(WifiHelp.Card c, boolean reachableLine) {
        // The reachable line reuses the card's message, and only for the reachable state.
        boolean line = reachableLine && c != null && c.state() == WifiHelp.State.reachable;
        reachable.setText(line ? c.message() : "");
        setShown(reachable, line);
        boolean visible = c != null && c.shown();
        setShown(card, visible);
        // The whole component collapses only when both the line and the card body are hidden.
        setShown(this, line || visible);
        if (!visible) { shown = null; return; }
        // Equality, not identity: a freshly polled but equal card keeps the existing buttons, so a
        // click in progress is not lost.
        if (c.equals(shown)) return; // an unchanged card: the buttons are not rebuilt under the mouse
        shown = c;
        card.getChildren().setAll(icon(), body(c));
    }

    private static void setShown(Node n, boolean on) { n.setVisible(on); n.setManaged(on); }

    /** The blue wifi glyph, nudged down slightly to line up with the title. */
    private static Node icon() {
        Node icon = Icons.node("wifi", 16);
        icon.setStyle("-fx-text-base-color: #007AFF; -fx-text-background-color: #007AFF;");
        StackPane box = new StackPane(icon);
        box.setAlignment(Pos.TOP_CENTER);
        box.setPadding(new Insets(1, 0, 0, 0));
        return box;
    }

    private Node body(WifiHelp.Card c) {
        VBox text = new VBox(8);
        Label title = new Label(c.title());
        title.setWrapText(true);
        title.setStyle("-fx-font-weight: bold; -fx-font-size: 13px;");
        // Wrapping text keeps its preferred height as its minimum, so a multi-line message is
        // not squeezed to one line and clipped.
        Label message = new Label(c.message());
        message.setWrapText(true);
        message.setLineSpacing(2);
        message.setMinHeight(Region.USE_PREF_SIZE);
        message.setStyle("-fx-font-size: 13px; -fx-text-fill: rgba(0,0,0,0.65);");
        if (c.state() == WifiHelp.State.joining) {
            // While joining, an indeterminate spinner sits before the message.
            ProgressIndicator spin = new ProgressIndicator();
            spin.setPrefSize(16, 16);
            spin.setMaxSize(16, 16);
            HBox row = new HBox(8, spin, message);
            row.setAlignment(Pos.CENTER_LEFT);
            text.getChildren().addAll(title, row);
        } else {
            text.getChildren().addAll(title, message);
        }
        // A card with picks shows its buttons via pickList, which also places the non-pick
        // actions; the flat button row is used otherwise.
        if (c.picks()) {
            text.getChildren().add(pickList(c));
        } else if (!c.buttons().isEmpty()) {
            FlowPane row = new FlowPane(8, 6);
            for (WifiHelp.Button b : c.buttons()) row.getChildren().add(button(b));
            row.setPadding(new Insets(2, 0, 0, 0));
            text.getChildren().add(row);
        }
        // Only a null footnote is skipped; an empty string still adds an empty label.
        if (c.footnote() != null) {
            Label foot = new Label(c.footnote());
            foot.setWrapText(true);
            foot.setMinHeight(Region.USE_PREF_SIZE);
            foot.setStyle("-fx-font-size: 11px; -fx-text-fill: rgba(0,0,0,0.5);");
            text.getChildren().add(foot);
        }
        HBox.setHgrow(text, Priority.ALWAYS);
        text.setMaxWidth(Double.MAX_VALUE);
        // A zero minimum lets the text column shrink so its labels wrap instead of pushing the
        // card wider.
        text.setMinWidth(0);
        return text;
    }

    /** The network picks as a list, those among the card's other networks under a smaller
     * "Other networks" header; the remaining actions sit beneath. */
    private Node pickList(WifiHelp.Card c) {
        VBox list = new VBox(6);
        List<Node> others = new ArrayList<>();
        FlowPane rest = new FlowPane(8, 6);
        for (WifiHelp.Button b : c.buttons()) {
            // Non-pick buttons keep their order and go beneath the list.
            if (b.action() != WifiHelp.Action.pick) { rest.getChildren().add(button(b)); continue; }
            // A pick whose network is among others goes under the header; the rest stay in the
            // main list in their original order.
            if (c.others().contains(b.network())) others.add(row(b));
            else list.getChildren().add(row(b));
        }
        // The header appears only when at least one pick falls under it.
        if (!others.isEmpty()) {
            Label header = new Label("Other networks");
            header.setStyle("-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: rgba(0,0,0,0.5);");
            header.setPadding(new Insets(4, 0, 0, 0));
            list.getChildren().add(header);
            list.getChildren().addAll(others);
        }
        if (!rest.getChildren().isEmpty()) {
            rest.setPadding(new Insets(4, 0, 0, 0));
            list.getChildren().add(rest);
        }
        return list;
    }

    private Button row(WifiHelp.Button b) {
        Button button = button(b);
        button.setMaxWidth(Double.MAX_VALUE);
        button.setAlignment(Pos.CENTER_LEFT);
        return button;
    }

    private Button button(WifiHelp.Button b) {
        Button button = new Button(b.label());
        // Applies to every button here, including picks, whose labels carry network names.
        button.setMnemonicParsing(false); // a literal SSID/label must never arm an Alt+key
        if (b.prominent())
            button.setStyle("-fx-base: #007AFF; -fx-text-fill: white; -fx-font-weight: bold;");
        // The callback receives the button value itself; the card does not interpret the action.
        button.setOnAction(e -> onAction.accept(b));
        return button;
    }
}
