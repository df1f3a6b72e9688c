/*
 * Tests path arrays and job fields. A grid array copies its source path, and the copies join the
 * source's toolpaths and stand for it when selected. A list field with fewer values left limits
 * the copies that are cut. Advancing fields wraps lists with a note, but number fields never wrap,
 * and fields no text shows stay put. Renaming a field rewrites its tokens in the text, undo can
 * restore field positions, and arrays and fields survive encoding.
 */
package com.evmevik.burin.core;

import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** Arrays of copies and the job fields their text shows. */
class ProjectArraysTest {

    private static Project project() {
        JobSetup job = new JobSetup();
        job.units = Units.millimeters;
        job.width = 300;
        job.height = 300;
        return new Project(job);
    }

    /** A text group: one outline path standing in for its glyphs, and its text block. */
    private static UUID text(Project p, String text) {
        UUID g = UUID.randomUUID();
        p.paths.add(new VectorPath(List.of(new Vec2(10, 10), new Vec2(30, 10), new Vec2(30, 20),
                new Vec2(10, 20)), true, g));
        // The text block shares the group id g with the path, which makes the path its outline.
        p.textBlocks.add(new TextBlock(g, text, "Helvetica", false, false, 10, "left", new Vec2(10, 10)));
        return g;
    }

    private static TextFieldValues values(Project p) {
        return TextFieldValues.of(p, "job");
    }

    /**
     * A single row, so columns is the number of places in the array, the source included.
     */
    private static ArraySettings grid(int columns) {
        ArraySettings s = new ArraySettings(ArrayLayoutKind.grid);
        s.rows = 1;
        s.columns = columns;
        return s;
    }

    @Test
    void anArrayCopiesItsSourcesAndTheirToolpathsAndCopiesCountAsTheirSources() {
        Project p = project();
        UUID g = text(p, "Table {Name}");
        UUID source = p.groupPaths(g).get(0).id;
        ToolpathSpec cut = new ToolpathSpec("Cut", ToolpathKind.profile, Tool.defaults.get(0),
                List.of(source), 3);
        p.toolpaths.add(cut);
        JobField names = new JobField("Name", JobField.Kind.list).values("Ann, Bob, Cy, Dee");
        p.setJobFields(List.of(names));

        // Three grid places hold the source plus two copies, taking the paths from one to three.
        UUID arrayID = p.addArray(Set.of(source), grid(3), UUID.randomUUID(), values(p), null);

        PathArray a = p.arrays.get(0);
        assertEquals(arrayID, a.id);
        assertEquals(2, a.copyCount);
        // Copies(3, 3): three places in the layout, and all three cut, since four names are left.
        assertEquals(new ProjectArrays.Copies(3, 3), p.arrayCopies(a));
        Set<UUID> copies = p.arrayCopyPathIDs();
        assertEquals(2, copies.size());
        assertEquals(3, p.paths.size());
        // The toolpath that cuts the source cuts the copies too.
        assertTrue(p.toolpaths.get(0).pathIDs.containsAll(copies));
        // A selected copy stands for its source, also for the fields it shows.
        assertEquals(Set.of(source), p.redirectingArrayCopies(copies));
        // The copies show no text of their own, yet report the Name field through their source.
        assertEquals(List.of("Name"), p.jobFieldsUsedByPaths(copies).stream().map(f -> f.name).toList());
        // One run uses a value per copy.
        assertEquals(3, p.runCopies(p.jobFields.get(0)));
        assertEquals(4, p.arrayValuesLeft(a).left());

        // Unchanged inputs leave the copies as they are.
        assertFalse(p.regenerateArrays(values(p), null));
        // Breaking the array apart keeps the copies as plain paths.
        p.breakApartArray(arrayID);
        assertTrue(p.arrays.isEmpty());
        assertEquals(3, p.paths.size());
    }

    @Test
    void aListWithFewerValuesLeftLimitsTheCopiesAndAdvancingWrapsItWithANote() {
        Project p = project();
        UUID g = text(p, "{Name}");
        UUID source = p.groupPaths(g).get(0).id;
        // Position 2 makes Cy the next value, so only Cy and Dee are left.
        p.setJobFields(List.of(new JobField("Name", JobField.Kind.list).values("Ann, Bob, Cy, Dee").position(2)));

        p.addArray(Set.of(source), grid(3), UUID.randomUUID(), values(p), null);
        PathArray a = p.arrays.get(0);
        // Two values left (Cy, Dee): the 3-copy layout cuts only two.
        assertEquals(new ProjectArrays.Copies(3, 2), p.arrayCopies(a));
        // Only the source and one copy fit the two values left.
        assertEquals(1, a.copyCount);

        // Advancing from position 2 by the two copies runs past the last value, so it wraps to 0
        // and returns the wrap note. The following single step to 1 returns no note.
        List<String> notes = p.advanceJobFieldsAfterRun();
        assertEquals(List.of(JobFields.wrapNote(p.jobFields.get(0))), notes);
        assertEquals(0, p.jobFields.get(0).position);
        assertEquals(List.of(), p.advanceJobFields(1));
        assertEquals(1, p.jobFields.get(0).position);
    }

    @Test
    void fieldsNobodyShowsStayPutAndNumbersDoNotWrap() {
        Project p = project();
        text(p, "No {Serial}");
        // The first argument is the start and the second the step: three runs later the value is
        // 100 + 3 × 5 = 115.
        JobField serial = new JobField("Serial", JobField.Kind.number).number(100, 5, 0);
        JobField unused = new JobField("Unused", JobField.Kind.list).values("a, b");
        p.setJobFields(List.of(serial, unused));

        // No notes, since numbers do not wrap. The unused list field keeps position 0 because no
        // text shows it.
        assertEquals(List.of(), p.advanceJobFields(3));
        assertEquals(3, p.jobFields.get(0).position);
        assertEquals("115", p.jobFields.get(0).value(values(p)));
        assertEquals(0, p.jobFields.get(1).position);
        assertEquals(List.of(p.jobFields.get(0)), p.usedJobFields());
        assertEquals(1, p.jobFieldUseCount(p.jobFields.get(0)));
        assertEquals(0, p.jobFieldUseCount(p.jobFields.get(1)));
    }

    @Test
    void renamingAFieldRenamesItsTokensAndUndoKeepsThePositions() {
        Project p = project();
        // The {date} token makes the project show the clock; only Lot is a job field.
        UUID g = text(p, "Lot {Lot} / {date}");
        JobField lot = new JobField("Lot", JobField.Kind.number);
        p.setJobFields(List.of(lot));
        assertTrue(p.showsClock());

        List<JobField> edited = p.copyJobFields();
        edited.get(0).name = "Batch";
        // Renaming the field on a copy and setting it rewrites {Lot} to {Batch}, but the plain
        // word "Lot" stays.
        p.setJobFields(edited);
        assertEquals("Lot {Batch} / {date}", p.textBlock(g).text);
        assertEquals(1, p.jobFieldUseCount(p.jobFields.get(0)));

        // The snapshot is taken before the advance, so its position is still 0.
        Project before = p.copy();
        p.advanceJobFields(2);
        // keepJobFieldPositions takes p's position, 2, and returns true; the second call finds
        // them equal and returns false.
        assertTrue(before.keepJobFieldPositions(p));
        assertEquals(2, before.jobFields.get(0).position);
        assertFalse(before.keepJobFieldPositions(p));
    }

    @Test
    void arraysAndFieldsTravelWithTheProject() {
        Project p = project();
        UUID g = text(p, "{Name}");
        p.setJobFields(List.of(new JobField("Name", JobField.Kind.list).values("x, y").position(1)));
        p.addArray(new HashSet<>(List.of(p.groupPaths(g).get(0).id)), grid(2), UUID.randomUUID(), values(p), null);

        // A round trip through the encoded form must keep the arrays and the list position.
        Project back = Project.decode(p.encoded());
        assertEquals(p.arrays, back.arrays);
        assertEquals(p.jobFields, back.jobFields);
        assertEquals(1, back.jobFields.get(0).position);
    }
}
