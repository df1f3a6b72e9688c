/*
 * Decides which lines to send to the controller while keeping the bytes awaiting acknowledgement
 * within capacity. take draws from two sources: a queue of standalone commands, which always goes
 * first, and a loaded job sent in order from jobCursor. Each sent line joins inFlight, and
 * acknowledge retires lines oldest first, so acknowledgements must arrive in the order the lines
 * were sent. holdJob and waitForIdentity pause only the job; queued commands still flow.
 */
package com.evmevik.burin.core.machine;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class GrblStreamer {
    public GrblStreamer() {
        // Default budget of 127 bytes in flight.
        this(127);
    }

    public GrblStreamer(int capacity) {
        this.capacity = capacity;
    }

    /**
     * Each mark array is cloned, so changing the copy's flags cannot affect this streamer; Sent
     * records are shared.
     */
    public GrblStreamer copy() {
        var copy = new GrblStreamer(capacity);
        copy.commands.addAll(commands);
        for (var mark : marks) {
            copy.marks.add(mark.clone());
        }
        copy.job = new ArrayList<>(job);
        copy.jobCursor = jobCursor;
        copy.jobAcknowledged = jobAcknowledged;
        copy.inFlight.addAll(inFlight);
        copy.inFlightBytes = inFlightBytes;
        copy.holdJob = holdJob;
        copy.waitForIdentity = waitForIdentity;
        return copy;
    }

    public List<String> commands() {
        return Collections.unmodifiableList(commands);
    }

    public List<String> job() {
        return Collections.unmodifiableList(job);
    }

    public int jobCursor() {
        return jobCursor;
    }

    public int jobAcknowledged() {
        return jobAcknowledged;
    }

    public List<Sent> inFlight() {
        return Collections.unmodifiableList(inFlight);
    }

    public int inFlightBytes() {
        return inFlightBytes;
    }

    public boolean hasJob() {
        return !job.isEmpty();
    }

    /**
     * True only once every job line has been acknowledged, and false when no job is loaded.
     */
    public boolean jobFinished() {
        return hasJob() && jobAcknowledged == job.size();
    }

    /**
     * Replaces the job and rewinds both counters. Queued commands, in-flight lines and
     * waitForIdentity are kept.
     */
    public void load(List<String> lines) {
        job = new ArrayList<>(lines);
        jobCursor = 0;
        jobAcknowledged = 0;
        holdJob = false;
    }

    public void enqueue(String command) {
        enqueue(command, false, false);
    }

    /**
     * The jog and quiet flags are stored in marks at the same index, so commands and marks must
     * always change together.
     */
    public void enqueue(String command, boolean jog, boolean quiet) {
        commands.add(command);
        marks.add(new boolean[]{jog, quiet});
    }

    /**
     * Goes ahead of every queued command and is never marked as a jog line.
     */
    public void enqueueFirst(String command, boolean quiet) {
        commands.add(0, command);
        marks.add(0, new boolean[]{false, quiet});
    }

    /**
     * Refuses once any job line has been sent; otherwise it drops the job and both pause flags.
     */
    public boolean unloadJob() {
        if (jobCursor != 0) {
            return false;
        }
        job.clear();
        jobAcknowledged = 0;
        holdJob = false;
        waitForIdentity = false;
        return true;
    }

    public int dropQueuedJogLines() {
        var dropped = 0;
        // Walks backwards so that removing an index doesn't shift the entries still to be checked.
        for (var i = commands.size() - 1; i >= 0; i--) {
            if (marks.get(i)[0]) {
                commands.remove(i);
                marks.remove(i);
                dropped++;
            }
        }
        return dropped;
    }

    private static int size(String line) {
        // UTF-8 length plus one, so "G0 X1" counts as 6 bytes.
        return line.getBytes(StandardCharsets.UTF_8).length + 1;
    }

    /**
     * Keeps taking lines until nothing is left, the job is paused or finished, or the next line
     * would overflow capacity. Lines are never skipped, so one that doesn't fit holds back
     * everything behind it.
     */
    public List<Sent> take() {
        var out = new ArrayList<Sent>();

        while (true) {
            String line;
            boolean fromJob;

            if (!commands.isEmpty()) {
                line = commands.get(0);
                fromJob = false;
            } else if (holdJob || waitForIdentity || jobCursor >= job.size()) {
                break;
            } else {
                line = job.get(jobCursor);
                fromJob = true;
            }

            var size = size(line);
            // Never stall a large line forever: send it when nothing else is in flight.
            if (inFlightBytes + size > capacity && !inFlight.isEmpty()) {
                break;
            }

            Sent sent;
            if (fromJob) {
                sent = new Sent(line, jobCursor);
                jobCursor++;
            } else {
                commands.remove(0);
                var mark = marks.remove(0);
                sent = new Sent(line, null, mark[0], mark[1]);
            }

            inFlight.add(sent);
            inFlightBytes += size;
            out.add(sent);
        }

        return out;
    }

    /**
     * Returns null when nothing is in flight; only job lines advance jobAcknowledged.
     */
    public Sent acknowledge() {
        if (inFlight.isEmpty()) {
            return null;
        }

        var sent = inFlight.remove(0);
        inFlightBytes -= size(sent.line());
        if (sent.jobIndex() != null) {
            jobAcknowledged += 1;
        }
        return sent;
    }

    public boolean retryLastJobLine() {
        if (!inFlight.isEmpty()) {
            return false;
        }
        if (jobCursor == 0 || jobCursor != jobAcknowledged) {
            return false;
        }
        jobCursor -= 1;
        jobAcknowledged -= 1;
        return true;
    }

    /**
     * Only unsent lines (index at or after jobCursor) that lie inside the job are replaced; other
     * indices are ignored.
     */
    public void patchJob(Map<Integer, String> lines) {
        for (var entry : lines.entrySet()) {
            var i = entry.getKey();
            if (i >= jobCursor && i < job.size()) {
                job.set(i, entry.getValue());
            }
        }
    }

    /**
     * Job counters are left alone, so lines dropped here are never counted in jobAcknowledged.
     */
    public void dropInFlight() {
        inFlight.clear();
        inFlightBytes = 0;
    }

    /**
     * Unlike unloadJob, this works mid-job and rewinds the cursor; queued commands and in-flight
     * lines remain.
     */
    public void clearJob() {
        job.clear();
        jobCursor = 0;
        jobAcknowledged = 0;
        holdJob = false;
        waitForIdentity = false;
    }

    public void clear() {
        commands.clear();
        marks.clear();
        job.clear();
        jobCursor = 0;
        jobAcknowledged = 0;
        holdJob = false;
        waitForIdentity = false;
        dropInFlight();
    }

    /**
     * jobIndex is null for queued commands, and jog and quiet are always false for job lines.
     */
    public record Sent(String line, Integer jobIndex, boolean jog, boolean quiet) {
        public Sent(String line, Integer jobIndex) {
            this(line, jobIndex, false, false);
        }
    }

    /**
     * While set, take sends no job lines.
     */
    public boolean holdJob;
    public boolean waitForIdentity;
    /**
     * take reads this on every pass, so changing it affects the next take call.
     */
    public int capacity;

    private final ArrayList<String> commands = new ArrayList<>();
    /**
     * Runs parallel to commands: index 0 is the jog flag and index 1 the quiet flag.
     */
    private final ArrayList<boolean[]> marks = new ArrayList<>();
    private ArrayList<String> job = new ArrayList<>();
    private int jobCursor = 0;
    private int jobAcknowledged = 0;
    private final ArrayList<Sent> inFlight = new ArrayList<>();
    private int inFlightBytes = 0;
}
