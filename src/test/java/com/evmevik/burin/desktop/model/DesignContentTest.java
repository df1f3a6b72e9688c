package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.ArrayCorner;
import com.evmevik.burin.core.JobField;
import com.evmevik.burin.core.curves.PathCurve;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.TextBlock;
import com.evmevik.burin.core.TextFields;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.barcodes.BarcodeKind;
import com.evmevik.burin.core.barcodes.BarcodeSettings;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** Text, barcodes, arrays and job fields, added on the model as the dialogs add them. */
class DesignContentTest {

    /** Adds straight text the way the Text dialog does. */
    static TextBlock addText(AppModel m, String text, Vec2 origin) {
        TextBlock block = new TextBlock(UUID.randomUUID(), text, "DejaVu Sans", false, false, 10,
                TextAlignment.left.rawValue(), origin);
        if (TextFields.containsFields(text, m.fieldValues())) {
            block.renderedText = TextFields.substitute(text, m.fieldValues());
        }
        List<PathCurve> loops = TextGeometry.outlines(block.displayText(), block.family, false, false,
                block.capHeight, TextAlignment.left, origin);
        m.addText(block, TextGeometry.letterPaths(loops, block.id), "Add text");
        return block;
    }

    static Rect2 bounds(List<VectorPath> paths) {
        Rect2 b = Rect2.empty;
        for (VectorPath p : paths) b = b.union(p.bounds());
        return b;
    }

    @Test
    void textFollowsAJobField(@TempDir Path dir) {
        AppModel m = AppModelProjectTest.model(dir);
        JobField name = new JobField("Name", JobField.Kind.text).text("Ada");
        JobFieldsModel.applyJobFieldEdits(m, List.of(name));

        TextBlock block = addText(m, "Hi {Name}", new Vec2(20, 20));
        assertEquals("Hi Ada", m.project().textBlocks.get(0).renderedText);
        Rect2 before = bounds(m.project().groupPaths(block.id));
        assertFalse(before.isEmpty());
        assertEquals(20, before.minX(), 2);

        JobField edited = m.project().copyJobFields().get(0).text("Ada Lovelace");
        JobFieldsModel.applyJobFieldEdits(m, List.of(edited));
        assertEquals("Hi Ada Lovelace", m.project().textBlocks.get(0).renderedText);
        Rect2 after = bounds(m.project().groupPaths(block.id));
        assertTrue(after.width() > before.width() * 1.5, before + " → " + after);

        m.undo();
        assertEquals("Hi Ada", m.project().textBlocks.get(0).renderedText);
    }

    @Test
    void eachLineOfTextIsSetBelowTheOneBefore(@TempDir Path dir) {
        AppModel m = AppModelProjectTest.model(dir);
        TextBlock one = addText(m, "Oak", new Vec2(20, 100));
        TextBlock two = addText(m, "Oak\nOak", new Vec2(120, 100));
        Rect2 a = bounds(m.project().groupPaths(one.id)), b = bounds(m.project().groupPaths(two.id));
        assertEquals(a.width(), b.width(), 1e-6);
        assertTrue(b.height() > 2 * a.height(), a + " / " + b);
        assertEquals(a.maxY(), b.maxY(), 1e-6);
    }

    @Test
    void aBarcodeArrayedInAGrid(@TempDir Path dir) {
        AppModel m = AppModelProjectTest.model(dir);
        BarcodeSettings qr = new BarcodeSettings();
        qr.kind = BarcodeKind.qr;
        qr.content = "https://example.com/{job}";
        qr.moduleSize = 1;

        assertNull(m.addBarcode(qr));
        assertEquals(1, m.project().barcodes().size());
        assertEquals("https://example.com/" + m.project().job.name, m.project().barcodes().get(0).renderedContent);
        int one = m.project().paths.size();
        assertTrue(one > 0);
        Rect2 code = bounds(m.project().paths);
        assertEquals(m.project().job.materialRect().center().x(), code.center().x(), 1e-6);

        ArraysModel.beginArray(m);
        ArraysModel.Draft d = m.arrayDraft;
        assertNotNull(d);
        d.settings = d.settings.grid(2, 3, 5, 5, ArrayCorner.topLeft);
        assertEquals(6, ArraysModel.summary(m, d).made());
        ArraysModel.commitArray(m, d);

        assertEquals(1, m.project().arrays.size());
        assertEquals(6 * one, m.project().paths.size());
        Rect2 all = bounds(m.project().paths);
        assertEquals(3 * code.width() + 2 * 5, all.width(), 1e-6);
        assertEquals(2 * code.height() + 5, all.height(), 1e-6);
    }

    @Test
    void aBarcodeThatCannotBeDrawnAddsNothing(@TempDir Path dir) {
        AppModel m = AppModelProjectTest.model(dir);
        BarcodeSettings code39 = new BarcodeSettings();
        code39.kind = BarcodeKind.code39;
        code39.content = "lower-case é";

        String problem = m.addBarcode(code39);
        assertNotNull(problem);
        assertTrue(m.project().paths.isEmpty());
        assertTrue(m.project().barcodes().isEmpty());
        assertNull(m.undoLabel());
    }
}
