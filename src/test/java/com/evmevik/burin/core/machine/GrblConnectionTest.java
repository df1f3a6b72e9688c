/*
 * Drives GrblConnection against FakeGrbl, through the fake port directly, through the installed
 * serial provider, or through a TCP link server, and waits on the events Heard gathers. Each test
 * gets a fresh fake and connection. After each test the connection is dropped and the serial
 * provider uninstalled, so neither carries over. The tests cover identification, streaming within
 * the receive buffer, pause, resume and stop, jogging and macros, pauses inside a program, and
 * controllers that freeze, refuse lines, alarm, reset or do not name themselves.
 */
package com.evmevik.burin.core.machine;

import com.evmevik.burin.core.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class GrblConnectionTest {

    /**
     * JUnit creates a new test instance for each test method, the nested ones included, so every
     * test starts with a fresh fake.
     */
    private final FakeGrbl grbl = new FakeGrbl();
    /** Short waits: poll 20 ms, banner 0.2 s, identification 0.3 s more, silence 0.4 s. */
    private final GrblConnection connection = new GrblConnection(0.02, 0.2, 0.3, 0.4, 5);
    /**
     * Attached as the test instance is built, before any connect, so the earliest events are
     * recorded too.
     */
    private final Heard heard = Heard.on(connection);

    @AfterEach
    void disconnect() {
        connection.disconnect();
        // Removes the provider the probe test installs, so later tests do not find ports through
        // it.
        SerialPort.install(null);
    }

    private ControllerIdentity connectAndIdentify() {
        // The noun is used in user-facing messages, such as the stopped-answering reason checked
        // below.
        connection.noun("router");
        connection.connect(grbl, 115200, GrblFlavor.grbl11);
        heard.await(GrblConnection.Event.Settings.class);
        return heard.await(GrblConnection.Event.Identified.class,
                i -> i.identity().source() == ControllerIdentity.Source.info).identity();
    }

    private static List<String> program(int n) {
        List<String> lines = new ArrayList<>(List.of("G21", "G90"));
        // For example, i = 3 gives "G1X3.000Y3.500F1500", 20 bytes with its newline; keys such as
        // "X5.000" match exactly one line of this form.
        for (int i = 1; i <= n; i++) lines.add(String.format("G1X%d.000Y%d.500F1500", i, i));
        return lines;
    }

    @Test
    void connectsOverALinkAndIdentifiesTheController() throws Exception {
        // The port is found the way the app finds one: through the installed serial provider, and
        // the probe hears it first.
        SerialPort.install(new SerialPort.Provider() {
            @Override public List<String> available() { return List.of(grbl.path()); }
            @Override public SerialPort port(String path) { return grbl; }
        });
        CompletableFuture<List<ControllerProbe.Attempt>> probed = new CompletableFuture<>();
        // The probe finds the port through the provider installed above, which hands back this
        // same fake.
        ControllerProbe.run("fake", List.of(115200), 0.1, probed::complete);
        List<ControllerProbe.Attempt> attempts = probed.get(3, TimeUnit.SECONDS);
        assertTrue(attempts.get(0).heardGRBL());
        assertEquals("GRBL 1.1h", attempts.get(0).identity().name());
        assertTrue(ControllerProbe.report(attempts).startsWith("It says it runs GRBL 1.1h at 115200 baud"));

        connection.noun("router");
        connection.connect("fake", 115200, GrblFlavor.grbl11, null);
        heard.await(GrblConnection.Event.Connected.class);
        assertEquals(ControllerIdentity.Source.banner, heard.await(GrblConnection.Event.Identified.class).identity().source());
        ControllerIdentity identity = heard.await(GrblConnection.Event.Identified.class,
                i -> i.identity().source() == ControllerIdentity.Source.info).identity();
        assertEquals(ControllerFirmware.grbl, identity.firmware());
        assertEquals("1.1h", identity.version());
        GrblSettings settings = heard.await(GrblConnection.Event.Settings.class).settings();
        // The fake's $130 is 800.
        assertEquals(800.0, settings.number(130));
        assertTrue(grbl.lines.containsAll(List.of("$I", "$$")));
    }

    @Test
    void connectsOverTcpAndIdentifiesTheController() throws Exception {
        grbl.banner = "GrblHAL 1.1f ['$' or '$HELP' for help]";
        try (LinkServer server = new LinkServer(grbl)) {
            // The link server carries the same byte stream over a socket to the fake.
            connection.connect(new TcpLink("127.0.0.1", server.port()), 115200, GrblFlavor.grbl11, null);
            ControllerIdentity identity = heard.await(GrblConnection.Event.Identified.class).identity();
            assertEquals(ControllerFirmware.grblHAL, identity.firmware());
            assertEquals("1.1f", identity.version());
            GrblStatus status = heard.await(GrblConnection.Event.Status.class).status();
            // (0, 0, 40) is the fake's starting MPos minus its WCO.
            assertEquals(new Vec3(0, 0, 40), status.workPosition);
        }
    }

    @Test
    void streamsWithinTheReceiveBufferAndPausesResumesAndStops() {
        connectAndIdentify();
        // 2 ms per line keeps an 82-line job quick while still letting the buffer fill.
        grbl.millisPerLine = 2;
        List<String> job = program(80);
        connection.start(job, "job");
        heard.await(GrblConnection.Event.JobFinished.class);
        // Lines sent during identification come first, so only the last ones are compared with the
        // job, in order.
        assertEquals(job, grbl.lines.subList(grbl.lines.size() - job.size(), grbl.lines.size()));
        // Character counting keeps several lines in the controller at once, never more than it holds.
        assertFalse(grbl.overflowed);
        // At about 20 bytes a line, more than 100 bytes means five or so lines were queued at
        // once.
        assertTrue(grbl.maxBuffered > 100, "at most " + grbl.maxBuffered + " bytes were in the controller");
        // Cleared so the awaits below see only the second job's events.
        heard.events.clear();

        // Slower lines make sure the pause lands mid-job.
        grbl.millisPerLine = 20;
        connection.start(program(60), "second");
        // Waiting for more than two acknowledged lines makes the pause land mid-job rather than
        // before the first answer.
        heard.await(GrblConnection.Event.Job.class, j -> j.state() == GrblConnection.JobState.running && j.acknowledged() > 2);
        connection.pause();
        heard.await(GrblConnection.Event.Job.class, j -> j.state() == GrblConnection.JobState.paused);
        Heard.until("the feed hold", () -> grbl.realtime.contains((int) '!'));
        heard.events.clear();
        connection.resume();
        heard.await(GrblConnection.Event.Job.class, j -> j.state() == GrblConnection.JobState.running);
        Heard.until("the cycle start", () -> grbl.realtime.contains((int) '~'));
        connection.stop();
        assertEquals("Stopped.", heard.await(GrblConnection.Event.JobEnded.class).reason());
        Heard.until("the soft reset", () -> grbl.realtime.contains(0x18));
        // A stopped job ends without a finished event.
        assertTrue(heard.all(GrblConnection.Event.JobFinished.class).isEmpty());
    }

    @Test
    void jogsHomesUnlocksSetsTheOriginAndRunsAMacro() throws Exception {
        connectAndIdentify();
        connection.home();
        connection.unlock();
        connection.setWorkPosition(0.0, 0.0, null);
        connection.jog(10, 0, 0, 1000);
        heard.await(GrblConnection.Event.Status.class,
                s -> s.status().workPosition != null && s.status().workPosition.equals(new Vec3(10, 0, 50)));
        assertEquals(List.of("$H", "$X", "G10L20P1X0Y0", "$J=G91G21X10.000F1000"),
                grbl.lines.subList(grbl.lines.size() - 4, grbl.lines.size()));

        // A held jog sends a first step, then increments, and a jog cancel on release.
        JogStream.Direction right = new JogStream.Direction(1, 0, 0);
        connection.jogPress(right, 1, 600, null);
        // Holding for 400 ms leaves time for several increments; the count of at least 4 includes
        // the first step.
        Thread.sleep(400);
        connection.jogRelease(right, JogStream.StopReason.release);
        // 0x85 is GRBL 1.1's jog cancel realtime byte.
        Heard.until("the jog cancel", () -> grbl.realtime.contains(0x85));
        assertTrue(grbl.lines.stream().filter(l -> l.startsWith("$J=G91G21X")).count() >= 4, grbl.lines.toString());

        CompletableFuture<MacroRunner.Outcome> done = new CompletableFuture<>();
        new MacroRunner(connection, new Macro("Park", List.of("G0 X5 Y5", "?", "$X")), done::complete).start();
        assertInstanceOf(MacroRunner.Outcome.Finished.class, done.get(3, TimeUnit.SECONDS));
        // The macro's lines go out without spaces; its "?" is a realtime query and is never
        // recorded as a line.
        assertEquals(List.of("G0X5Y5", "$X"), grbl.lines.subList(grbl.lines.size() - 2, grbl.lines.size()));
    }

    @Test
    void aJogAnOldControllerRefusesIsSentAsAMoveInTheJogsOwnMode() {
        connectAndIdentify();
        // Every $J= line is refused with error 20, as an older controller would refuse it.
        grbl.errorsOn.put("$J=", 20);
        connection.send("G0X30");
        connection.send("$J=G90X10F600");
        heard.await(GrblConnection.Event.Status.class,
                s -> s.status().workPosition != null && s.status().workPosition.x() == 10);
        // The jog's target and feed are sent again as a G1 move, with G21 and the jog's own G90
        // ahead of it.
        assertTrue(grbl.lines.contains("G21G90G1X10F600"), grbl.lines.toString());
    }

    @Test
    void stopsAtAProgramPauseAndAToolChangeUntilResumed() {
        connectAndIdentify();
        // In the fake, M0 holds as a program pause and T2M6 holds with the Tool state, so two
        // resumes are needed.
        connection.start(List.of("G1X1F500", "M0", "G1X2", "T2M6", "G1X3"), "pauses");
        heard.await(GrblConnection.Event.ProgramPause.class);
        assertEquals(GrblConnection.JobState.paused, heard.all(GrblConnection.Event.Job.class).getLast().state());
        connection.resume();
        heard.await(GrblConnection.Event.ToolChange.class);
        connection.resume();
        heard.await(GrblConnection.Event.JobFinished.class);
        // G1X3 as the last line heard shows that the job ran past both holds.
        assertEquals("G1X3", grbl.lines.getLast());
    }

    @Nested
    class WhenTheControllerFails {

        @Test
        void aControllerThatStopsAnsweringIsDisconnected() {
            connectAndIdentify();
            // Slow lines keep the job running when the freeze hits.
            grbl.millisPerLine = 30;
            connection.start(program(40), "job");
            heard.await(GrblConnection.Event.Job.class, j -> j.acknowledged() > 1);
            // From here the fake answers nothing, status queries included.
            grbl.frozen = true;
            GrblConnection.Event.Disconnected d = heard.await(GrblConnection.Event.Disconnected.class);
            assertTrue(d.stoppedAnswering());
            assertEquals(GrblConnection.stoppedAnsweringMessage("router", true), d.reason());
            assertEquals("The controller stopped answering.", heard.await(GrblConnection.Event.JobEnded.class).reason());
        }

        @Test
        void anErrorLineHoldsTheJobUntilResumed() {
            connectAndIdentify();
            grbl.errorsOn.put("X5.000", 33);
            connection.start(program(8), "job");
            GrblConnection.Event.LineError e = heard.await(GrblConnection.Event.LineError.class);
            assertEquals("G1X5.000Y5.500F1500", e.line());
            assertEquals(33, e.code());
            assertEquals("The arc or move target is invalid.", e.reason());
            assertFalse(GrblConnection.saysLifted(e.reason()));
            // The job stays held on the error until resumed; the remaining lines then run to the
            // end.
            heard.await(GrblConnection.Event.Job.class, j -> j.state() == GrblConnection.JobState.heldOnError);
            connection.resume();
            heard.await(GrblConnection.Event.JobFinished.class);
        }

        @Test
        void anAlarmEndsTheJobAndDropsTheRest() {
            connectAndIdentify();
            grbl.alarmsOn.put("X3.000", 2);
            connection.start(program(30), "job");
            assertEquals(2, heard.await(GrblConnection.Event.Alarm.class).code());
            assertEquals("Alarm: " + Grbl.alarmText(2), heard.await(GrblConnection.Event.JobEnded.class).reason());
            assertEquals(GrblConnection.JobState.none, heard.all(GrblConnection.Event.Job.class).getLast().state());
        }

        @Test
        void aResetMidJobEndsItWithoutSendingTheRest() throws Exception {
            connectAndIdentify();
            grbl.millisPerLine = 10;
            connection.start(program(100), "job");
            heard.await(GrblConnection.Event.Job.class, j -> j.acknowledged() > 2);
            // The reset is written straight into the fake, as if it came from the machine side,
            // without going through the connection.
            grbl.write(new byte[] {0x18});
            assertEquals("The controller reset. Start the job again when ready.",
                    heard.await(GrblConnection.Event.JobEnded.class).reason());
            // The pause gives any late lines time to arrive before the check that the last line
            // was never sent.
            Thread.sleep(100);
            assertTrue(grbl.lines.stream().noneMatch(l -> l.startsWith("G1X100.000")));
        }

        @Test
        void aControllerThatDoesNotNameItselfIsOnlyReadFrom() {
            grbl.banner = "Welcome to the Laser 3000";
            grbl.version = null;
            connection.noun("laser");
            connection.connect(grbl, 115200, GrblFlavor.grbl11);
            connection.send("G0 X5");
            connection.start(program(3), "job");
            ControllerNotice notice = heard.await(GrblConnection.Event.Unidentified.class).notice();
            assertTrue(notice.heard().contains("“Welcome to the Laser 3000”"), notice.heard());
            assertEquals("Start", notice.refused());
            assertTrue(notice.message().startsWith("Makivo moves a laser only once it knows its controller."));
            connection.jog(1, 0, 0, 100);
            assertEquals("Jog", heard.await(GrblConnection.Event.Unidentified.class,
                    u -> "Jog".equals(u.notice().refused())).notice().refused());
            assertTrue(heard.console.contains(new ConsoleEntry(ControllerGate.refusedLine("G0X5"), ConsoleEntry.Kind.error)));
            // Everything the fake heard is a line the gate counts as read-only; the move, the
            // start and the jog never reached it.
            assertTrue(grbl.lines.stream().allMatch(ControllerGate::isReadOnly), grbl.lines.toString());
        }
    }
}
