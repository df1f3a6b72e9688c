package com.evmevik.burin.desktop.panels;

import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;

/* Section header: a fixed-size square chip in the category's colour holding
 * the category's glyph, followed by the title. A heading without a category
 * gets a fallback glyph and colour. */
public final class SectionChipHeader extends HBox {

    private final StackPane chip = new StackPane();
    private final SVGPath glyph = new SVGPath();
    private final Label title = new Label();
    private FormCategory category;

    /* The category is matched from the heading's text. */
    public SectionChipHeader(String heading) {
        this(heading, FormCategory.forHeading(heading));
    }

    public SectionChipHeader(String heading, FormCategory category) {
        getStyleClass().add("section-chip-header");
        setAlignment(Pos.CENTER_LEFT);
        setSpacing(7);

        /* The glyph is drawn at half scale inside the chip. */
        glyph.getStyleClass().add("section-chip-glyph");
        glyph.setStrokeWidth(2.25);
        glyph.setStrokeLineCap(StrokeLineCap.ROUND);
        glyph.setStrokeLineJoin(StrokeLineJoin.ROUND);
        // With half scale the glyph fits the 18-unit chip; glyphSize states the size after
        // scaling.
        glyph.setScaleX(0.5);
        glyph.setScaleY(0.5);

        chip.getStyleClass().add("section-chip");
        chip.getChildren().add(new Group(glyph));
        // Setting min, pref and max to the same value keeps the chip square at chipSize however
        // the row is laid out.
        chip.setMinSize(chipSize, chipSize);
        chip.setPrefSize(chipSize, chipSize);
        chip.setMaxSize(chipSize, chipSize);

        title.getStyleClass().add("section-chip-title");
        title.setText(heading);
        /* The title never shrinks below its preferred width. */
        title.setMinWidth(Region.USE_PREF_SIZE);

        getChildren().addAll(chip, title);
        setCategory(category);
    }

    public FormCategory category() { return category; }

    public void setCategory(FormCategory category) {
        this.category = category;

        /* Chip colour depends on the category and on the dark or light theme. */
        boolean dark = FormCategory.darkTheme();
        String fill = category != null
            ? category.chipFillHex(dark)
            : FormCategory.chipFillHex(dark ? "#98989D" : "#8E8E93");
        // Used when no category matched; the chip then carries no accessible text.
        String fallbackIcon = "M9.671 4.136a2.34 2.34 0 0 1 4.659 0 2.34 2.34 0 0 0 3.319 1.915 2.34 2.34 0 0 1 2.33 4.033 2.34 2.34 0 0 0 0 3.831 2.34 2.34 0 0 1-2.33 4.033 2.34 2.34 0 0 0-3.319 1.915 2.34 2.34 0 0 1-4.659 0 2.34 2.34 0 0 0-3.32-1.915 2.34 2.34 0 0 1-2.33-4.033 2.34 2.34 0 0 0 0-3.831A2.34 2.34 0 0 1 6.35 6.051a2.34 2.34 0 0 0 3.319-1.915 M9 12a3 3 0 1 0 6 0a3 3 0 1 0 -6 0Z";
        glyph.setContent(category != null ? category.iconPath : fallbackIcon);
        chip.setStyle("-burin-chip-color: " + fill + ";");
        chip.setAccessibleText(category != null ? category.title : null);
    }

    public String heading() { return title.getText(); }

    public void setHeading(String heading) { title.setText(heading); }

    public StackPane chip() { return chip; }

    public Label titleLabel() { return title; }

    public static final double chipSize = 18;

    public static final double glyphSize = 12;
}
