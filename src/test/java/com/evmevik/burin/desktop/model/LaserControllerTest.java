/*
 * Runs the CNC controller against a simulated machine: a streamed job on the demo link, and
 * memory-card runs against a simulated board offering both a GRBL port and an HTTP port. The card
 * cases cover a run that completes, a full card refused and then streamed instead, and an upload
 * found corrupt and not run. Each test stores its controller and board in fields so the shared
 * teardown can disconnect the controller before stopping the board and closing the UI thread.
 */
package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.machine.CardJob;
import com.evmevik.burin.core.machine.GrblFlavor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.*;

/** The CNC controller against the simulated machine: a streamed job and a run from the memory card. */
class LaserControllerTest {

    /**
     * Each test gets its own TestUi, since JUnit makes a new instance per test.
     */
    private final TestUi ui = new TestUi();
    /**
     * Left null in tests without a card board; the teardown checks for that.
     */
    private FakeCardBoard board;
    private LaserController controller;

    @AfterEach
    void stop() throws Exception {
        // Disconnects on the UI thread and waits for it before the board is stopped, so the
        // controller is not left talking to a stopped port.
        if (controller != null) {
            ui.run(controller::disconnect);
            ui.await(() -> !controller.connected(), "the machine is disconnected");
        }
        if (board != null) board.stop();
        ui.close();
    }

    /**
     * Reads controller state on the UI thread where it is kept.
     */
    private <T> T onUi(Callable<T> read) throws Exception {
        return ui.get(read);
    }

    private void await(Callable<Boolean> condition, String what) throws Exception {
        ui.await(condition, what);
    }

    /**
     * A 20 mm square at 1 mm depth: millimetres and absolute coordinates (G21, G90), lift, move
     * over, plunge, cut four sides, lift.
     */
    static final List<String> job = List.of("G21", "G90", "G0 Z5", "G0 X10 Y10", "G1 Z-1 F300",
            "G1 X30 Y10 F800", "G1 X30 Y30", "G1 X10 Y30", "G1 X10 Y10", "G0 Z5");

    @Test
    void streamsAJobToTheSimulatedMachine(@TempDir Path dir) throws Exception {
        AppModel m = AppModelProjectTest.model(dir, ui);
        LaserController c = controller = m.cncController;
        // The demo link runs the simulated machine with the GRBL 1.1 flavour; identity is set once
        // it answers.
        ui.run(() -> c.connectDemo(new DemoMachine.Link(true), GrblFlavor.grbl11));
        await(() -> c.connected() && c.identity() != null, "the machine is identified");

        // run returns true when the job is accepted; finishedCount then rises to 1 when it ends.
        assertTrue(onUi(() -> c.run(job, "Square", null)));
        await(() -> c.finishedCount() == 1, "the job finishes");
        assertFalse(onUi(c::running));
        assertNotNull(onUi(c::lastResult));
    }

    @Test
    void runsAJobFromTheMemoryCard(@TempDir Path dir) throws Exception {
        AppModel m = AppModelProjectTest.model(dir, ui);
        LaserController c = controller = m.cncController;
        board = new FakeCardBoard(true);
        // A short run time keeps the card job running long enough for the running state to be
        // seen.
        board.runSeconds = 0.6;
        board.start();
        ui.run(() -> {
            // The HTTP port is set before connecting, so the card can be found when the machine
            // connects.
            c.card.httpPort = board.httpPort();
            c.connectDemo(board.grblPort(), GrblFlavor.grbl11);
        });
        await(() -> c.connected() && c.identity() != null
                && c.card.availability() == CardMode.Availability.present, "the card is found");
        assertTrue(onUi(c::cardWillRun));

        // This overload is given an empty list and true, and the job goes to the card; phase sent
        // means the upload is done and the board is running it.
        assertTrue(onUi(() -> c.run(job, "Square", List.of(), true, null)));
        await(() -> c.card.phase() == CardJob.Phase.sent, "the card runs the job");
        assertTrue(onUi(() -> c.card.startedHere() && c.running()));
        // What the board holds is the program as sent.
        byte[] stored = board.files.values().iterator().next();
        // The board stores the lines joined with newlines, with a trailing newline, in ASCII.
        assertEquals(String.join("\n", job) + "\n", new String(stored, StandardCharsets.US_ASCII));

        await(() -> c.finishedCount() == 1, "the card run finishes");
        // When the card run ends, the phase returns to none and the controller is no longer
        // running.
        assertEquals(CardJob.Phase.none, onUi(c.card::phase));
        assertFalse(onUi(c::running));
    }

    @Test
    void aFullCardRunsNothingAndCanStreamInstead(@TempDir Path dir) throws Exception {
        AppModel m = AppModelProjectTest.model(dir, ui);
        LaserController c = controller = m.cncController;
        board = new FakeCardBoard(true);
        // 16L << 20 is 16,777,216 bytes, and all of it is used, so there is no room for the job.
        board.cardBytes = 16L << 20;
        board.usedBytes = 16L << 20;
        board.start();
        ui.run(() -> {
            c.card.httpPort = board.httpPort();
            c.connectDemo(board.grblPort(), GrblFlavor.grbl11);
        });
        await(() -> c.connected() && c.identity() != null
                && c.card.availability() == CardMode.Availability.present, "the card is found");

        assertTrue(onUi(() -> c.run(job, "Square", List.of(), true, null)));
        await(() -> c.card.phase() == CardJob.Phase.full, "the card is found full");
        // Nothing is written to a full card, and the error text says so.
        assertTrue(board.files.isEmpty());
        assertTrue(onUi(c.card::errorText).contains("card is full"));
        assertFalse(onUi(c::running));

        // Streaming instead sends the job over the serial link, so the card still holds no file.
        ui.run(c.card::streamInstead);
        await(() -> c.finishedCount() == 1, "the streamed job finishes");
        assertTrue(board.files.isEmpty());
    }

    @Test
    void aCorruptUploadIsNotRun(@TempDir Path dir) throws Exception {
        AppModel m = AppModelProjectTest.model(dir, ui);
        LaserController c = controller = m.cncController;
        board = new FakeCardBoard(true);
        // The board reports a corrupt copy of what it received, so the check after upload fails.
        board.corrupt = true;
        board.start();
        ui.run(() -> {
            c.card.httpPort = board.httpPort();
            c.connectDemo(board.grblPort(), GrblFlavor.grbl11);
        });
        await(() -> c.connected() && c.identity() != null
                && c.card.availability() == CardMode.Availability.present, "the card is found");

        assertTrue(onUi(() -> c.run(job, "Square", List.of(), true, null)));
        // The mismatch phase carries CardJob.mismatch as its error text, and the board never
        // starts the program.
        await(() -> c.card.phase() == CardJob.Phase.mismatch, "the upload is found corrupt");
        assertEquals(CardJob.mismatch, onUi(c.card::errorText));
        assertNull(board.running());
        assertFalse(onUi(c::running));
    }
}
