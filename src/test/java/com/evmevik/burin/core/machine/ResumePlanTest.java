/*
 * Runs a 48-line pocket job on FakeGrbl, which raises an alarm at the X20.000 move. It saves what
 * the app would keep to a JobResumeStore in a temporary directory: the highest acknowledged count
 * and the work position at the alarm. After reloading, it derives the stop line and a ResumePlan.
 * It then clears the alarm, runs the plan, and checks that the controller's last lines are exactly
 * the plan's.
 */
package com.evmevik.burin.core.machine;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class ResumePlanTest {

    @Test
    void resumesAStoppedJobFromTheLineItStoppedAt(@TempDir Path dir) throws Exception {
        List<String> lines = new ArrayList<>(List.of("G21", "G90", "M3S12000", "G0Z5", "G0X0Y0", "G1Z-1F300"));
        for (int i = 1; i <= 40; i++) lines.add(String.format("G1X%d.000F1000", i));
        lines.addAll(List.of("G0Z5", "M5"));
        StreamProgram program = new StreamProgram(lines);

        FakeGrbl grbl = new FakeGrbl();
        grbl.alarmsOn.put("X20.000", 2);
        GrblConnection connection = new GrblConnection(0.02, 0.2, 0.3, 2, 5);
        Heard heard = Heard.on(connection);
        connection.connect(grbl, 115200, GrblFlavor.grbl11);
        heard.await(GrblConnection.Event.Identified.class);
        try {
            connection.start(program.lines(), "pocket");
            heard.await(GrblConnection.Event.JobEnded.class);
            // What the app keeps while the job runs: the lines answered, and where the head was.
            int acknowledged = heard.all(GrblConnection.Event.Job.class).stream()
                    .filter(j -> j.state() != GrblConnection.JobState.none)
                    .mapToInt(GrblConnection.Event.Job::acknowledged).max().orElse(0);
            // The first Alarm status gives where the head stood when the job stopped.
            GrblStatus alarmed = heard.await(GrblConnection.Event.Status.class, s -> "Alarm".equals(s.status().state)).status();
            JobResumeRecord record = new JobResumeRecord("pocket", "router", UUID.randomUUID(),
                    GrblFlavor.grbl11, List.of("Pocket"), program);
            record.acknowledged = acknowledged;
            record.position = alarmed.workPosition;
            JobResumeStore store = new JobResumeStore(dir);
            store.begin(record, program.lines());

            JobResumeStore.Loaded loaded = store.load("router");
            assertNotNull(loaded);
            ResumeStop stop = ResumePoints.stopLine(loaded.program(), loaded.record().acknowledged,
                    loaded.record().position, loaded.record().startedAt);
            // The saved acknowledged count and the saved position point to the same line.
            assertTrue(stop.matchedPosition());
            ResumePlan plan = new ResumePlan(loaded.program(), stop.line(), new ResumeMachine(ResumeMachine.Kind.router));
            // The resume starts with the cut that was interrupted. The preamble's G0 X19.000 is
            // where the previous cut, G1X19.000, ended, so the plunge lands where the interrupted
            // move began.
            assertEquals("G1X20.000F1000", plan.firstLine());
            // The preamble raises, restarts the spindle, goes back over the stop and plunges.
            assertEquals(List.of("G90", "G21", "G17", "G54", "G0 Z5.000", "M3 S12000", "G0 X19.000 Y0.000",
                    "G1 Z-1.000 F300.0", "F1000.0"), plan.preamble);

            grbl.alarmsOn.clear();
            connection.unlock();
            // Cleared so the JobFinished awaited comes from the resumed run.
            heard.events.clear();
            connection.start(plan.lines, "pocket (resumed)");
            heard.await(GrblConnection.Event.JobFinished.class);
            // The controller's log holds both runs, so only a tail as long as the plan is
            // compared.
            assertEquals(plan.lines, grbl.lines.subList(grbl.lines.size() - plan.lines.size(), grbl.lines.size()));
        } finally {
            connection.disconnect();
        }
    }
}
