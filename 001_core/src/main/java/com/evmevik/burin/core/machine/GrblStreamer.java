package com.evmevik.burin.core.machine;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The character-counting streaming queue. The controller has a fixed receive
 * buffer: a line is sent as soon as it fits beside the bytes already in
 * flight (each line counted with its {@code '\n'}), and the {@code ok} for it
 * frees the space.
 *
 * <p>Queued commands go before the loaded {@linkplain #load job}, which is
 * fed lazily by a cursor. This is only the data structure and its rules;
 * timing and I/O are the caller's.
 */
public final class GrblStreamer {
    /** The controller's serial buffer, in bytes (127 by default; settable). */
    public int capacity;

    /** A line handed to the controller: bytes in, not yet acknowledged. */
    public record Sent(String line, Integer jobIndex) { }

    /**
     * Commands are stored oldest first, and index 0 is always the next one sent.
     */
    private final ArrayList<String> commands = new ArrayList<>();

    private ArrayList<String> job = new ArrayList<>();
    private int jobCursor = 0;
    /**
     * The invariant is jobAcknowledged ≤ jobCursor ≤ job.size().
     */
    private int jobAcknowledged = 0;

    private final ArrayList<Sent> inFlight = new ArrayList<>();
    /**
     * This holds the sum of size() over inFlight, and it must match acknowledge's subtraction
     * exactly.
     */
    private int inFlightBytes = 0;

    /** While true the loaded job is not sent; queued commands still are. */
    public boolean holdJob = false;

    public GrblStreamer() {
        this(127);
    }

    public GrblStreamer(int capacity) {
        this.capacity = capacity;
    }

    /** A copy of the whole transfer state. */
    public GrblStreamer copy() {
        GrblStreamer s = new GrblStreamer(capacity);
        s.commands.addAll(commands);
        s.job = new ArrayList<>(job);
        s.jobCursor = jobCursor;
        s.jobAcknowledged = jobAcknowledged;
        s.inFlight.addAll(inFlight);
        s.inFlightBytes = inFlightBytes;
        s.holdJob = holdJob;
        return s;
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

    /** The loaded job is fully acknowledged (false with nothing loaded). */
    public boolean jobFinished() {
        // This compares acknowledgements rather than the cursor, so a job whose last lines are
        // only sent is not yet finished.
        return hasJob() && jobAcknowledged == job.size();
    }

    /** Loads {@code lines} as the job: the cursor and acknowledgements reset at line 0 and hold releases. */
    public void load(List<String> lines) {
        this.job = new ArrayList<>(lines);
        this.jobCursor = 0;
        this.jobAcknowledged = 0;
        this.holdJob = false;
    }

    public void enqueue(String command) {
        commands.add(command);
    }

    private static int size(String line) {
        // The count is in bytes, not chars; a multibyte character counts more than once against
        // the capacity.
        return line.getBytes(StandardCharsets.UTF_8).length + 1; // final '\n'
    }

    /**
     * Sends what fits, commands before job, one at a time. An empty in-flight
     * always takes the next line, so a line longer than the whole capacity
     * does not block the queue forever.
     */
    public List<Sent> take() {
        List<Sent> out = new ArrayList<>();
        while (true) {
            String line;
            boolean fromJob;
            if (!commands.isEmpty()) {
                line = commands.get(0);
                fromJob = false;
            } else if (!holdJob && jobCursor < job.size()) {
                line = job.get(jobCursor);
                fromJob = true;
            } else {
                break;
            }
            int size = size(line);
            // The loop stops at the first line that does not fit; it never skips ahead to a
            // smaller one, which keeps the order.
            if (inFlightBytes + size > capacity && !inFlight.isEmpty()) {
                break;
            }
            Sent sent = new Sent(line, fromJob ? jobCursor : null);
            if (fromJob) {
                jobCursor++;
            } else {
                commands.remove(0);
            }
            inFlight.add(sent);
            inFlightBytes += size;
            out.add(sent);
        }
        return out;
    }

    /** Books the oldest in-flight line's {@code ok}; null with nothing in flight. */
    public Sent acknowledge() {
        if (inFlight.isEmpty()) {
            return null;
        }
        // Answers arrive in send order, so each ok belongs to the oldest line.
        Sent s = inFlight.remove(0);
        inFlightBytes -= size(s.line());
        if (s.jobIndex() != null) {
            jobAcknowledged++;
        }
        return s;
    }

    /** Forgets every in-flight line: the byte ledger restarts at zero. */
    public void dropInFlight() {
        // The job cursor is not rewound, so lines dropped here are not resent.
        inFlight.clear();
        inFlightBytes = 0;
    }

    /** Clears every queue, job and commands both. */
    public void clear() {
        commands.clear();
        job.clear();
        jobCursor = 0;
        jobAcknowledged = 0;
        holdJob = false;
        dropInFlight();
    }
}
