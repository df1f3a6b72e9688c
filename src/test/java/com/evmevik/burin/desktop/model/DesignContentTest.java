/*
 * Builds text and barcodes on a Project through small helpers that repeat the dialogs' edits:
 * fields substituted, outlines made, and paths tagged with the block's id. It checks that text
 * re-lays out when a job field changes, that a second line of text sits below the first, and that
 * a barcode arrayed in the read-only model's preview fills a grid of the expected size. A barcode
 * whose content cannot be encoded adds no paths and no block.
 */
package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.ArrayCorner;
import com.evmevik.burin.core.JobField;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.TextFieldValues;
import com.evmevik.burin.core.curves.PathCurve;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.TextBlock;
import com.evmevik.burin.core.TextFields;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.barcodes.BarcodeBlock;
import com.evmevik.burin.core.barcodes.BarcodeKind;
import com.evmevik.burin.core.barcodes.BarcodeSettings;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Text, barcodes, arrays and job fields: made on a project below the model as the dialogs'
 * edits make them, and arrayed in the read-only model's preview.
 */
class DesignContentTest {

    /** Adds straight text as the Text dialog lays it out and VectorCreation.addText stores it. */
    static TextBlock addText(Project p, String text, Vec2 origin) {
        // Left-aligned, not bold or italic, 10 for the cap height; the block gets a fresh id that
        // its letter paths are tagged with below.
        TextBlock block = new TextBlock(UUID.randomUUID(), text, "DejaVu Sans", false, false, 10,
                TextAlignment.left.rawValue(), origin);
        TextFieldValues values = TextFieldValues.of(p, null);
        // renderedText is set only when the text holds a field; the outlines are taken from
        // displayText.
        if (TextFields.containsFields(text, values)) block.renderedText = TextFields.substitute(text, values);
        List<PathCurve> loops = TextGeometry.outlines(block.displayText(), block.family, false, false,
                block.capHeight, TextAlignment.left, origin);
        // The letter paths carry block.id as their group, which is how groupPaths(block.id) finds
        // them in the tests.
        p.paths.addAll(TextGeometry.letterPaths(loops, block.id));
        p.textBlocks.add(block);
        return block;
    }

    /** Adds a barcode at the material's centre, as FieldText.addBarcode's edit does. */
    static void addBarcode(Project p, BarcodeSettings s) throws Exception {
        // Field tokens in the content are replaced before drawing, so the stored block and its
        // paths use the same rendered text.
        String content = TextFields.substitute(s.content, TextFieldValues.of(p, null));
        UUID group = UUID.randomUUID();
        Vec2 center = p.job.materialRect().center();
        p.paths.addAll(FieldText.barcodePaths(s, content, center, group));
        // The barcode list is read, appended to and written back through setBarcodes rather than
        // changed in place.
        List<BarcodeBlock> all = p.barcodes();
        all.add(new BarcodeBlock(group, s.copy(), content, center));
        p.setBarcodes(all);
    }

    /**
     * Unions each path's bounds onto Rect2.empty; an empty list gives the empty rectangle.
     */
    static Rect2 bounds(List<VectorPath> paths) {
        Rect2 b = Rect2.empty;
        for (VectorPath p : paths) b = b.union(p.bounds());
        return b;
    }

    @Test
    void textFollowsAJobField() {
        Project p = Project.newJob();
        p.setJobFields(List.of(new JobField("Name", JobField.Kind.text).text("Ada")));
        TextBlock block = addText(p, "Hi {Name}", new Vec2(20, 20));
        assertEquals("Hi Ada", p.textBlocks.get(0).renderedText);
        Rect2 before = bounds(p.groupPaths(block.id));
        assertFalse(before.isEmpty());
        // The text starts at the origin's x of 20, within 2 mm.
        assertEquals(20, before.minX(), 2);

        // The Fields sheet's edit, as JobFieldsModel.applyJobFieldEdits makes it.
        p.setJobFields(List.of(p.copyJobFields().get(0).text("Ada Lovelace")));
        // applyFields is expected to return true here, where a field's value changed.
        assertTrue(FieldText.applyFields(p, TextFieldValues.of(p, null), new ArrayLayoutCache()));
        assertEquals("Hi Ada Lovelace", p.textBlocks.get(0).renderedText);
        Rect2 after = bounds(p.groupPaths(block.id));
        // "Ada Lovelace" is far longer than "Ada", so the group must grow by more than half its
        // width.
        assertTrue(after.width() > before.width() * 1.5, before + " → " + after);
    }

    @Test
    void eachLineOfTextIsSetBelowTheOneBefore() {
        Project p = Project.newJob();
        TextBlock one = addText(p, "Oak", new Vec2(20, 100));
        TextBlock two = addText(p, "Oak\nOak", new Vec2(120, 100));
        Rect2 a = bounds(p.groupPaths(one.id)), b = bounds(p.groupPaths(two.id));
        // Each line is "Oak", so one line and two lines have the same width.
        assertEquals(a.width(), b.width(), 1e-6);
        // Two lines plus the gap between them are more than twice as tall as one.
        assertTrue(b.height() > 2 * a.height(), a + " / " + b);
        // Equal maxY means the first line keeps its place and the second goes below it.
        assertEquals(a.maxY(), b.maxY(), 1e-6);
    }

    @Test
    void aBarcodeArrayedInAGrid(@TempDir Path dir) throws Exception {
        Project p = Project.newJob();
        BarcodeSettings qr = new BarcodeSettings();
        qr.kind = BarcodeKind.qr;
        // The {job} token is replaced by the job's name, as the next assertion checks.
        qr.content = "https://example.com/{job}";
        qr.moduleSize = 1;
        addBarcode(p, qr);
        assertEquals("https://example.com/" + p.job.name, p.barcodes().get(0).renderedContent);
        int one = p.paths.size();
        assertTrue(one > 0);
        Rect2 code = bounds(p.paths);
        // addBarcode centres the code on the material, so its x centre matches the material's.
        assertEquals(p.job.materialRect().center().x(), code.center().x(), 1e-6);

        // The read-only model opens it and previews the array the Array sheet sets up.
        AppModel m = AppModelProjectTest.model(dir);
        AppModelProjectTest.open(m, p, dir.resolve("codes.burin"));
        Set<UUID> all = new LinkedHashSet<>();
        for (VectorPath v : m.project().paths) all.add(v.id);
        m.setSelection(all);
        // beginArray builds a draft from the current selection, here every path of the barcode.
        ArraysModel.beginArray(m);
        ArraysModel.Draft d = m.arrayDraft;
        assertNotNull(d);
        // Two rows by three columns with 5 mm gaps, six copies in all.
        d.settings = d.settings.grid(2, 3, 5, 5, ArrayCorner.topLeft);
        assertEquals(6, ArraysModel.summary(m, d).made());

        Project preview = ArraysModel.previewProject(m, d);
        assertEquals(1, preview.arrays.size());
        // Each copy repeats all the barcode's paths, so the preview holds 6 times as many.
        assertEquals(6 * one, preview.paths.size());
        Rect2 grid = bounds(preview.paths);
        // Three codes across with two gaps: 3w + 2 × 5 = 3w + 10; two rows down with one gap: 2h +
        // 5.
        assertEquals(3 * code.width() + 2 * 5, grid.width(), 1e-6);
        assertEquals(2 * code.height() + 5, grid.height(), 1e-6);
    }

    @Test
    void aBarcodeThatCannotBeDrawnAddsNothing(@TempDir Path dir) {
        AppModel m = AppModelProjectTest.model(dir);
        BarcodeSettings code39 = new BarcodeSettings();
        code39.kind = BarcodeKind.code39;
        code39.content = "lower-case é";

        // The problem is told before any edit is tried, read-only or not.
        assertNotNull(m.addBarcode(code39));
        // After the refusal the project has neither paths nor a barcode block.
        assertTrue(m.project().paths.isEmpty());
        assertTrue(m.project().barcodes().isEmpty());
    }
}
