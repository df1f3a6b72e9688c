package com.evmevik.burin.core;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The run sheet's notes and steps, written as G-code comments ahead of their toolpaths. */
class RunSheetTest {

    @Test
    void notesAndStepsPrintWithTheirToolpathAsSafeComments() {
        RunSheet sheet = new RunSheet();
        // The note holds a ")", a blank line and padding; each line is trimmed and the degree sign
        // becomes "deg".
        sheet.setNote("Clamp the (left) edge\n\n  check 90\u00b0  ", "pocket");
        sheet.addStep("pocket", "Flip the board", "Same origin");
        sheet.addStep(null, "Vacuum the bed", "");
        // "deleted-op" is not among the toolpaths, so this step counts as orphaned.
        sheet.addStep("deleted-op", "Orphan", "");
        List<String> ops = List.of("pocket", "profile");

        // A ")" would close the comment early, so it becomes a bracket; blank lines go.
        assertEquals(List.of("( Note: Clamp the [left] edge)", "( Note: check 90 deg)",
                        "( Note: Flip the board)", "( Note: Same origin)"),
                sheet.headerComments("pocket", false, ops));
        // Profile has no notes or steps of its own and is not first.
        assertEquals(List.of(), sheet.headerComments("profile", false, ops));
        // The first toolpath also takes the steps at the start, and those whose toolpath is gone.
        assertEquals(List.of("( Note: Clamp the [left] edge)", "( Note: check 90 deg)", "( Note: Flip the board)",
                        "( Note: Same origin)", "( Note: Vacuum the bed)", "( Note: Orphan)"),
                sheet.headerComments("pocket", true, ops));
    }
}
