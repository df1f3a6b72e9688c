/*
 * Builds the editing panel for one detail candidate from a snapshot taken at construction. A
 * caption and three cards choose emboss, engrave or plain. When a carve exists, length and number
 * fields, a wall picker and a tip follow. The laser row and a closing advice card come last. Every
 * edit reads the live detail through current(), copies it, changes one value and hands the copy to
 * the model. Which optional controls appear (line width, angle) is decided once, here, from the
 * snapshot.
 */
package com.evmevik.burin.desktop.panels;

import com.evmevik.burin.core.DisplayOrder;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.relief.DetailCandidate;
import com.evmevik.burin.core.relief.SurfaceDetail;
import com.evmevik.burin.desktop.Icons;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.kit.Fields;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/** Emboss / Engrave / Plain for a detail candidate, with its height or depth, line width, wall and laser options. */
@SuppressWarnings("checkstyle:HiddenField")
final class DetailSection extends VBox {
  /** Every number field this section shows. */
  final List<Fields.NumberField> fields = new ArrayList<>();

  DetailSection(AppModel model, DetailCandidate candidate) {
    super(10);
    Units units = model.units();
    int count = candidate.members().size();
    // A detail whose carve is none counts as no detail, so Plain is selected and the carve
    // controls are skipped. Its laser setting still feeds laserMode below.
    SurfaceDetail detail =
        candidate.detail() == null || candidate.detail().carve == SurfaceDetail.Carve.none
            ? null
            : candidate.detail();
    SurfaceDetail.Laser laserMode =
        candidate.detail() == null ? SurfaceDetail.Laser.none : candidate.detail().laser;
    // The caption says "over" for inferred candidates and "on" otherwise. For example, 1 member
    // gives "1 vector on “Name”" and 3 inferred members give "3 vectors over “Name”".
    getChildren()
        .add(
            UI.caption(
                (candidate.inferred()
                        ? count + " vector" + (count == 1 ? "" : "s") + " over “"
                        : count + " vector" + (count == 1 ? "" : "s") + " on “")
                    + candidate.model().name
                    + "”"));

    // Plain is on exactly when detail is null. The cards only call the model; this panel never
    // changes its own selection after a click.
    HBox cards = new HBox(8);
    cards
        .getChildren()
        .addAll(
            choice(
                "Emboss",
                "arrow.up.to.line.compact",
                "Raised",
                detail != null && detail.carve == SurfaceDetail.Carve.emboss,
                () -> model.addDetail(SurfaceDetail.Carve.emboss)),
            choice(
                "Engrave",
                "arrow.down.to.line.compact",
                "Sunk in",
                detail != null && detail.carve == SurfaceDetail.Carve.engrave,
                () -> model.addDetail(SurfaceDetail.Carve.engrave)),
            choice(
                "Plain",
                "minus",
                "Not on it",
                detail == null,
                model::removeDetail));
    getChildren().add(cards);

    if (detail != null) {
      // This is the snapshot whose id current() uses to find the live copy.
      SurfaceDetail target = detail;
      boolean anyOpen = false;
      // A single open path is enough to show the line width field, so the scan stops at the first
      // one.
      for (VectorPath path : model.project().detailPaths(target)) {
        if (!path.closed()) {
          anyOpen = true;
          break;
        }
      }
      // The label is "Height" for emboss and "Depth" for any other carve. The setter copies the
      // live detail rather than the snapshot, so values changed in other fields since construction
      // are kept.
      var height = new Fields.LengthField(
          target.carve == SurfaceDetail.Carve.emboss ? "Height" : "Depth",
          () -> current(model, target).height,
          value -> {
            var updated = current(model, target).copy();
            updated.height = value;
            model.setDetail(updated);
          },
          units);
      // The list collects every number field built here for use outside this class.
      fields.add(height);
      getChildren().add(height);
      if (anyOpen) {
        // Open paths enclose no area, so they are carved with a line width.
        var lineWidth = new Fields.LengthField(
            "Line width",
            () -> current(model, target).lineWidth,
            value -> {
              var updated = current(model, target).copy();
              updated.lineWidth = value;
              model.setDetail(updated);
            },
            units);
        fields.add(lineWidth);
        getChildren().add(lineWidth);
      }

      HBox wallRow = new HBox(6);
      wallRow.setAlignment(Pos.CENTER_LEFT);
      Label wallLabel = new Label("Wall");
      wallLabel.getStyleClass().add("form-label");
      ComboBox<String> wall = new ComboBox<>();
      wall.getItems().addAll(DisplayOrder.sortedLabels(List.of("Straight", "Sloped")));
      // Any wall other than sloped shows as Straight.
      wall.setValue(target.wall == SurfaceDetail.Wall.sloped ? "Sloped" : "Straight");
      wall.setOnAction(
          e -> {
            var updated = current(model, target).copy();
            // Any combo value other than "Sloped" maps to straight.
            updated.wall = "Sloped".equals(wall.getValue())
                ? SurfaceDetail.Wall.sloped
                : SurfaceDetail.Wall.straight;
            model.setDetail(updated);
          });
      wallRow.getChildren().addAll(wallLabel, wall);
      getChildren().add(wallRow);
      // The angle field is added only when the snapshot's wall is already sloped. Picking Sloped
      // in the combo does not add it to this panel.
      if (target.wall == SurfaceDetail.Wall.sloped) {
        var angle = new Fields.NumberField(
            "Angle",
            () -> current(model, target).wallAngle,
            value -> {
              var updated = current(model, target).copy();
              updated.wallAngle = value;
              model.setDetail(updated);
            },
            1,
            "°",
            24d);
        fields.add(angle);
        getChildren().add(angle);
      }
      getChildren()
          .add(new AdviceCard(
              AdviceCard.Tone.tip,
              "Cut it crisp",
              "Add a Detail Finishing toolpath with a small ball nose, 1/32″ or 1 mm. It re-cuts just the detail after 3D Finishing.",
              "scribble.variable", null, null));
    }

    // The laser options show whether or not there is a carve.
    getChildren().add(laserRow(model, laserMode));

    // A pending tip that names this model's id, with no carve present, takes precedence over the
    // generic tip.
    if (detail == null && model.pendingDetailTip != null && model.pendingDetailTip.equals(candidate.model().id)) {
      getChildren().add(new AdviceCard(
          AdviceCard.Tone.tip, "Make it stand out",
          "Emboss or Engrave this text onto the model. It will follow the model's curves.", "textformat",
          null, null));
    } else if (detail == null && laserMode == SurfaceDetail.Laser.none) {
      // The generic tip appears only when there is neither a carve nor a laser setting. The 0.5 is
      // formatted in the current units. The trace hint is appended only when the model has no
      // details yet.
      getChildren()
          .add(new AdviceCard(
              AdviceCard.Tone.tip,
              "Make it part of the model",
              "Emboss raises these vectors " + units.format(0.5) + " " + units.abbreviation()
                  + " above the surface. Engrave sinks them into it. Either way they follow the model's curves."
                  + (candidate.model().details.isEmpty()
                      ? " Trace Model Detail finds lettering and lines already in the model."
                      : ""),
              "cube", null, null));
    }
  }

  /** One card per laser style.
   *  Line traces the vectors.
   *  Fill scans them. */
  private static VBox laserRow(AppModel model, SurfaceDetail.Laser laserMode) {
    // Neither card is on when laserMode is none. The explanatory note appears only when a laser
    // style is set.
    VBox box = new VBox(6);
    box.getChildren().add(UI.caption("Burn with the laser after the carve"));
    HBox cards = new HBox(8);
    cards
        .getChildren()
        .addAll(
            choice(
                "Line",
                "scribble",
                "Trace it",
                laserMode == SurfaceDetail.Laser.line,
                () -> model.addLaserDetail(SurfaceDetail.Laser.line)),
            choice(
                "Fill",
                "line.3.horizontal",
                "Scan it",
                laserMode == SurfaceDetail.Laser.fill,
                () -> model.addLaserDetail(SurfaceDetail.Laser.fill)));
    box.getChildren().add(cards);
    if (laserMode != SurfaceDetail.Laser.none) {
      Label note = new Label(
          "Each press adds a laser toolpath over these vectors. It follows the carved surface on a laser with a Z axis.");
      note.setWrapText(true);
      note.getStyleClass().add("caption");
      box.getChildren().add(note);
    }
    return box;
  }

  /** The latest copy of a detail by id, so each field edits the live state rather than the candidate captured when the panel was built. */
  private static SurfaceDetail current(AppModel model, SurfaceDetail target) {
    // This is a linear search over every placed model's details. The first detail whose id matches
    // wins.
    for (var placed : model.project().models) {
      for (var detailItem : placed.details) {
        if (detailItem.id.equals(target.id)) {
          return detailItem;
        }
      }
    }
    // If the id is no longer found, the snapshot is returned, so the edit is built from the values
    // captured at construction.
    return target;
  }

  /** A segmented-style option card. */
  static Button choice(
      String title, String symbol, String detailText, boolean on, Runnable action) {
    // The card stacks the icon, the title and the subtitle in that order.
    VBox box = new VBox(4);
    box.setAlignment(Pos.CENTER); // the icon and both lines centered over the card
    Label name = new Label(title);
    name.setStyle("-fx-font-weight: 600;");
    Label sub = new Label(detailText);
    sub.getStyleClass().add("caption");
    box.getChildren().addAll(Icons.node(symbol, 17d), name, sub);
    Button b = new Button();
    b.setGraphic(box);
    // The unbounded maximum width, together with the ALWAYS grow set below, lets the cards in a
    // row share its width.
    b.setMaxWidth(Double.MAX_VALUE);
    b.getStyleClass().addAll("detail-choice");
    // The style class marks the selected card for stylesheets. The inline style below gives the
    // selected card its blue tint and border.
    if (on) {
      b.getStyleClass().add("detail-choice-on");
    }
    b.setStyle(
        on
            ? "-fx-background-color: rgba(0,122,255,0.16); -fx-border-color: rgba(0,122,255,0.6);"
                + " -fx-border-radius: 10; -fx-background-radius: 10; -fx-padding: 10 4 10 4;"
            : "-fx-background-color: rgba(0,0,0,0.05); -fx-border-color: rgba(0,0,0,0.08);"
                + " -fx-border-radius: 10; -fx-background-radius: 10; -fx-padding: 10 4 10 4;");
    // Screen readers get only the title, not the subtitle.
    b.setAccessibleText(title);
    b.setOnAction(e -> action.run());
    HBox.setHgrow(b, Priority.ALWAYS);
    return b;
  }
}
