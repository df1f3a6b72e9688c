package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.machine.CardDialect;
import com.evmevik.burin.core.machine.CardJob;
import com.evmevik.burin.core.machine.CardListing;
import com.evmevik.burin.core.machine.CardUploader;
import com.evmevik.burin.core.machine.ControllerIdentity;
import com.evmevik.burin.core.machine.Grbl;
import com.evmevik.burin.core.machine.GrblSDProgress;
import com.evmevik.burin.core.machine.GrblStatus;
import com.evmevik.burin.core.machine.JobProgress;
import com.evmevik.burin.core.machine.JobResumeStore;
import com.evmevik.burin.core.machine.MachineEventLog;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Running a job from the controller's memory card: the whole program is uploaded over the
 * board's web interface ({@link CardUploader}), checked against what was sent, and started on
 * the card, after which the machine finishes on its own even if Wi-Fi drops. The card's
 * progress comes from the status reports ({@link GrblSDProgress}); the wording and the estimate
 * are {@link CardJob}'s.
 *
 * <p>Everything here runs on the controller's UI executor, except the HTTP calls, which run on
 * a background thread and hand their outcome back through that executor.
 */
public final class CardMode {

    /** A job waiting to run from the card, as {@link LaserController#run} was asked for it. */
    public record Pending(List<String> lines, String name, List<String> steps, boolean learn,
                          Runnable onStarted) {}

    /** Whether the board holds a card, as far as it has said. */
    public enum Availability { unknown, present, absent }

    /**
     * A cached pool gives each upload or card check its own thread, so a slow board never holds up
     * another request. Daemon threads don't keep the application running if it quits mid-upload.
     */
    private static final ExecutorService WORK = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "card-upload");
        t.setDaemon(true);
        return t;
    });
    /**
     * This single thread only times the wait for a start. The check itself is posted back to the
     * UI executor.
     */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "card-timer");
        t.setDaemon(true);
        return t;
    });

    /** The {@code BURIN_SD_STATE} preview to show, in development runs only; null otherwise. */
    public static String hook() {
        String v = System.getenv("BURIN_SD_STATE");
        // A blank value counts as unset, and outside development runs the variable is ignored.
        return v != null && !v.isBlank() && HookSwitch.development() ? v.strip() : null;
    }

    private final LaserController controller;

    /** The board's web port; discovery or the demo board may set another. */
    public int httpPort = CardUploader.httpPort;
    /** The board's network address while connected over Wi-Fi, else null. */
    private String host;
    private Availability availability = Availability.unknown;
    private CardJob.Phase phase = CardJob.Phase.none;
    private String errorText;

    /** The job being uploaded or run from here, kept for Try Again and Stream Instead. */
    private Pending pending;
    private String jobName;
    /** The file on the card the run uses. */
    private String file;
    private Double sdPercent;
    private long uploadDone;
    private long uploadTotal;
    private CardUploader.Cancel cancel;
    /** The file started on the card whose first status report is awaited. */
    private String awaiting;
    private boolean stopping;
    /** Bumped for every new upload, so late answers of an earlier one are dropped. */
    private int token;
    /** A card run that was going when the connection dropped: job name and file. */
    private String[] away;
    private boolean previewing;

    public CardMode(LaserController controller) {
        this.controller = controller;
    }

    // ----- Reading -----

    public CardJob.Phase phase() { return phase; }
    public Availability availability() { return availability; }
    public String host() { return host; }
    /** Whether the connection reaches a board with a web interface, so a card can be used. */
    public boolean wifi() { return previewing || host != null; }
    public boolean previewing() { return previewing; }
    public String jobName() { return jobName; }
    public String file() { return file; }
    /** The card's own percentage from the last status report, or null. */
    public Double sdPercent() { return sdPercent; }
    public boolean stopping() { return stopping; }

    /** Whether the board runs a job from its card. */
    public boolean runs() {
        return phase == CardJob.Phase.sent || phase == CardJob.Phase.running;
    }

    /** Whether a card job is under way: uploading, checking or running. */
    public boolean busy() {
        return phase == CardJob.Phase.uploading || phase == CardJob.Phase.verifying || runs();
    }

    /** Whether the run going on the card was started from here. */
    public boolean startedHere() { return phase == CardJob.Phase.sent; }

    /** Whether the next learned job goes to the card, given the operator's choice. */
    public boolean willRun(boolean runFromCard) {
        // An unknown availability doesn't count; the board must have said it holds a card.
        return runFromCard && !previewing && host != null && availability == Availability.present;
    }

    /** What went wrong with the last card job, or null. */
    public String errorText() { return errorText; }

    public boolean canTryAgain() {
        return pending != null && errorText != null && controller.connected() && host != null;
    }

    public double uploadFraction() {
        // Capped at 1 so a count past the total never draws past full, and 0 until a total is
        // known. For example, 737,280 of 1,843,200 bytes gives 0.4.
        return uploadTotal > 0 ? Math.min(1, (double) uploadDone / uploadTotal) : 0;
    }

    public String uploadingText() {
        return CardJob.uploading(controller.noun, uploadDone, uploadTotal);
    }

    /** How far the card run is, 0 to 1. */
    public double fraction() {
        // The card's own percentage wins over the streamed estimate; 42.0 gives 0.42.
        if (sdPercent != null) return sdPercent / 100;
        JobProgress p = controller.progress();
        return p != null ? p.fraction() : 0;
    }

    public String runningText() {
        JobProgress p = controller.progress();
        return CardJob.running(fraction(), p != null ? p.remaining() : null);
    }

    // ----- The connection -----

    /** A new connection begins; {@code host} is the board's address when it has a web interface. */
    void connecting(String host) {
        this.host = host;
        availability = Availability.unknown;
        // Bumping the token drops any answer the earlier connection's upload posts from now on.
        token++;
        if (cancel != null) cancel.cancel();
        cancel = null;
        // A run on the card outlives the connection, so its phase is kept. Everything else starts
        // over.
        if (!runs()) {
            phase = CardJob.Phase.none;
            pending = null;
            errorText = null;
            awaiting = null;
        }
    }

    /** The controller answered: ask the board whether it holds a card. */
    void connected() {
        if (host != null) lookAgain();
    }

    /** Asks the board again whether it holds a card. */
    public void lookAgain() {
        if (previewing || host == null) return;
        CardUploader uploader = uploader();
        // The address is captured so an answer that arrives after a reconnect to another board, or
        // after Wi-Fi is gone, is dropped.
        String asked = host;
        WORK.execute(() -> {
            CardUploader.Presence p = uploader.presence();
            controller.ui().execute(() -> {
                if (!asked.equals(host)) return;
                availability = switch (p) {
                    // A busy card is still a card that is there.
                    case present, busy -> Availability.present;
                    case absent -> Availability.absent;
                    case unknown -> Availability.unknown;
                };
                controller.changed();
            });
        });
    }

    /** The connection dropped; a card run goes on without us. */
    void disconnected() {
        if (runs()) {
            // Kept so the next status report after reconnecting can say how this run ended.
            away = new String[] {jobName, file};
            controller.cardLost();
            controller.allowLongSilence(false);
            // With the phase back to none, a report still naming a file after reconnecting picks
            // the run up again as followed.
            phase = CardJob.Phase.none;
        } else if (phase == CardJob.Phase.uploading || phase == CardJob.Phase.verifying) {
            // The upload thread's later answers are dropped; the upload is also told to stop.
            token++;
            if (cancel != null) cancel.cancel();
            phase = CardJob.Phase.none;
        }
        awaiting = null;
        stopping = false;
        sdPercent = null;
        availability = Availability.unknown;
    }

    /** The controller greeted again: a reset ends a card run. */
    void controllerReset() {
        // Nothing to end unless a run is going or a started file is awaited.
        if (!runs() && awaiting == null) return;
        // Both are read before endRun clears them. Stopping means the reset was our own stop.
        boolean began = runs();
        boolean ours = stopping;
        String reason = "The controller reset.";
        endRun();
        if (ours) controller.cardStopped(began);
        else if (began) {
            controller.jobStopped(null);
            controller.cardEnded(reason);
        }
    }

    /** The controller raised an alarm; a card run has stopped. */
    void alarm(String text) {
        if (!runs()) return;
        boolean ours = stopping;
        endRun();
        if (ours) controller.cardStopped(true);
        else controller.cardEnded("Alarm: " + text);
    }

    /** A status report: the card's progress, the run's start and its end. */
    void status(GrblStatus s) {
        if (previewing) return;
        GrblSDProgress sd = s.sd;
        if (sd != null) {
            // A report without a percentage keeps the last one.
            if (sd.percent() != null) sdPercent = sd.percent();
            String name = sd.fileName();
            if (awaiting != null && name != null && name.equals(awaiting)) {
                // Our file is running: the job has begun.
                awaiting = null;
                file = sd.file();
                // Sent marks a run started here; running marks one that was found already going.
                phase = CardJob.Phase.sent;
                controller.allowLongSilence(true);
                MachineEventLog.note("card: “" + jobName + "” started from " + file);
                controller.cardBegan(pending);
            } else if (phase == CardJob.Phase.none && awaiting == null) {
                // Found the board already running a file: followed, not started here.
                away = null;
                file = sd.file();
                jobName = name != null ? name : "Job";
                phase = CardJob.Phase.running;
                errorText = null;
                controller.allowLongSilence(true);
                controller.cardFoundRunning(jobName);
            }
            return;
        }
        // Reports that carry card progress returned above, so this is reached only once the file
        // is gone.
        if (runs() && "Idle".equals(s.baseState())) {
            // The card no longer reports a file and the machine is idle: the run is over.
            boolean ours = stopping;
            // Always true here, since runs() held.
            boolean began = true;
            endRun();
            if (ours) controller.cardStopped(began);
            else controller.cardFinished();
            return;
        }
        // Only once the board is back with no run and no start awaited. Away is cleared first so
        // the end is reported once.
        if (away != null && phase == CardJob.Phase.none && awaiting == null) {
            String[] a = away;
            away = null;
            controller.cardEndedWhileAway(a[0], a[1], s);
        }
    }

    /**
     * The job name, file, pending job and error are left for the views.
     */
    private void endRun() {
        phase = CardJob.Phase.none;
        stopping = false;
        awaiting = null;
        sdPercent = null;
        controller.allowLongSilence(false);
    }

    // ----- Running a job -----

    /** Uploads and starts a job on the card; false when there is no card to use. */
    boolean start(Pending p) {
        // Only one card job at a time. A refused start leaves every field as it was.
        if (previewing || host == null || busy() || !controller.connected()) return false;
        pending = p;
        jobName = p.name();
        errorText = null;
        stopping = false;
        sdPercent = null;
        file = null;
        byte[] data = CardJob.program(p.lines());
        // The name comes from the current time; the leftover cleanup below spares it.
        String name = CardJob.fileName(LocalDateTime.now());
        uploadDone = 0;
        uploadTotal = data.length;
        phase = CardJob.Phase.uploading;
        CardUploader.Cancel c = new CardUploader.Cancel();
        cancel = c;
        int mine = ++token;
        // Built here, on the UI executor, because it reads the host, port and identity.
        CardUploader uploader = uploader();
        controller.clearStopAlert();
        controller.changed();
        WORK.execute(() -> upload(uploader, name, data, c, mine));
        return true;
    }

    /** On the background thread: room, upload, check, start. */
    private void upload(CardUploader uploader, String name, byte[] data, CardUploader.Cancel c, int mine) {
        String noun = controller.noun;
        try {
            CardListing before = null;
            try {
                before = uploader.list();
            } catch (IOException unreadable) {
                // Room can't be checked; the upload itself says whether it fits.
            }
            if (before != null) {
                Double free = before.free();
                // Unknown free space doesn't block the upload. For example, 614,400 bytes free
                // against 1,843,200 fails here.
                if (free != null && free < data.length) {
                    String text = CardJob.full(noun, free.longValue(), data.length);
                    post(mine, () -> fail(CardJob.Phase.full, text));
                    return;
                }
                for (String old : CardJob.leftovers(before, LocalDateTime.now(), name)) {
                    try {
                        uploader.delete(old);
                    } catch (IOException ignored) {
                        // An old upload left behind only takes room.
                    }
                }
            }
            CardListing after = uploader.upload(name, data,
                    done -> post(mine, () -> { uploadDone = done; controller.changed(); }), c);
            // Cancelling is checked between steps. The CancellationException catch below turns it
            // into a stop.
            if (c.cancelled()) throw new CancellationException();
            post(mine, () -> { phase = CardJob.Phase.verifying; controller.changed(); });
            CardListing.Entry entry = after != null ? after.find(name) : null;
            if (entry == null) {
                String text = CardJob.failed(CardJob.couldNotCheck);
                post(mine, () -> fail(CardJob.Phase.failed, text));
                return;
            }
            // An unknown size answer (null) doesn't count against the file; only a definite false
            // does.
            Boolean sizeOK = CardListing.sizeMatches(entry.size(), data.length);
            boolean same = !Boolean.FALSE.equals(sizeOK);
            // Files over the read-back limit are checked by size alone.
            if (same && data.length <= CardUploader.readBackLimit) {
                same = Arrays.equals(uploader.readBack(name), data);
            }
            if (!same) {
                post(mine, () -> fail(CardJob.Phase.mismatch, CardJob.mismatch));
                return;
            }
            // The last check before the board is told to start.
            if (c.cancelled()) throw new CancellationException();
            post(mine, () -> controller.keepJobCopy(data, JobResumeStore.CopyKind.card, jobName, name));
            if (uploader.dialect().runsOverStream()) {
                post(mine, () -> {
                    // Checked again here, because a stop can land between the worker's check and
                    // this task.
                    if (c.cancelled()) {
                        phase = CardJob.Phase.none;
                        boolean ours = stopping;
                        stopping = false;
                        if (ours) controller.cardStopped(false);
                        else controller.changed();
                        return;
                    }
                    // Set before the command goes out so the first status report naming the file
                    // is taken as the start.
                    awaiting = name;
                    controller.send(uploader.dialect().streamRunCommand(name));
                    awaitStart(mine);
                });
            } else {
                // Posted ahead of the run request, so it is queued before any report the start
                // produces.
                post(mine, () -> awaiting = name);
                // A failed request ends up in the IOException catch below as a failure.
                uploader.run(name);
                post(mine, () -> awaitStart(mine));
            }
        } catch (CancellationException stopped) {
            post(mine, () -> {
                phase = CardJob.Phase.none;
                boolean ours = stopping;
                stopping = false;
                // False: nothing began on the card.
                if (ours) controller.cardStopped(false);
                else controller.changed();
            });
        } catch (IOException | RuntimeException e) {
            String text = CardJob.failed(CardUploader.describe(e, noun, host));
            post(mine, () -> fail(CardJob.Phase.failed, text));
        }
    }

    /** Gives the board a moment to report the started file, else says it didn't start. */
    private void awaitStart(int mine) {
        // If a report already cleared awaiting, the timer does nothing. A newer upload also drops
        // it through the token.
        TIMER.schedule(() -> post(mine, () -> {
            if (awaiting == null) return;
            awaiting = null;
            fail(CardJob.Phase.failed, CardJob.failed(CardJob.didNotStart(controller.noun)));
        }), CardUploader.startTimeoutMs, TimeUnit.MILLISECONDS);
    }

    /** Hands work back to the UI executor, unless a newer upload or connection took over. */
    private void post(int mine, Runnable r) {
        controller.ui().execute(() -> {
            // The token is bumped by a new connection, a dropped upload, cancel() and every new
            // start.
            if (mine == token) r.run();
        });
    }

    private void fail(CardJob.Phase p, String text) {
        phase = p;
        errorText = text;
        // Cleared so a late report of the file isn't taken as this job's start.
        awaiting = null;
        MachineEventLog.note("card: " + text);
        controller.changed();
    }

    /** Stops the card job: cancels an upload, or halts and resets the board running it. */
    boolean stop() {
        // While a start is awaited the phase is still verifying, so a stop may come after the file
        // began.
        if (phase == CardJob.Phase.uploading || phase == CardJob.Phase.verifying) {
            stopping = true;
            if (cancel != null) cancel.cancel();
            if (awaiting != null) {
                // The file may already be starting: reset the board too.
                controller.realtime(Grbl.Realtime.feedHold);
                controller.realtime(Grbl.Realtime.softReset);
            }
            controller.changed();
            return true;
        }
        if (!runs()) return false;
        stopping = true;
        // Feed hold comes before the reset so the machine slows to a stop first. The end is
        // reported when the reset or an idle report arrives, with stopping set.
        controller.realtime(Grbl.Realtime.feedHold);
        controller.realtime(Grbl.Realtime.softReset);
        controller.changed();
        return true;
    }

    /** Cancels the upload in progress; nothing runs. */
    public void cancel() {
        if (phase != CardJob.Phase.uploading && phase != CardJob.Phase.verifying) return;
        // Unlike stop(), this drops the upload's later answers outright and reports no stop. The
        // board is not reset, even if a start is awaited.
        token++;
        if (cancel != null) cancel.cancel();
        phase = CardJob.Phase.none;
        awaiting = null;
        controller.changed();
    }

    /** Uploads the failed job again. */
    public void tryAgain() {
        Pending p = pending;
        if (p == null) return;
        // Cleared first so a refused start still shows no stale failure. The pending job is kept.
        phase = CardJob.Phase.none;
        errorText = null;
        if (!start(p)) controller.changed();
    }

    /** Streams the failed job over the connection instead. */
    public void streamInstead() {
        Pending p = pending;
        if (p == null) return;
        phase = CardJob.Phase.none;
        errorText = null;
        // Cleared so Try Again is no longer offered for it.
        pending = null;
        controller.stream(p);
    }

    private CardUploader uploader() {
        ControllerIdentity id = controller.identity();
        // A missing identity is passed as null firmware.
        CardDialect dialect = CardDialect.of(id != null ? id.firmware() : null);
        return new CardUploader(CardUploader.base(host, httpPort), CardUploader.standard,
                line -> controller.ui().execute(() -> controller.cardLog(line)), dialect);
    }

    // ----- Preview -----

    /**
     * Shows one stage of a card job without a board, for checking the views: a phase name
     * ({@code uploading}, {@code verifying}, {@code sent}, {@code running}, {@code failed},
     * {@code mismatch}, {@code full}) or {@code absent} / {@code present} for the toggle.
     */
    public void preview(String state, String job) {
        // From now on status reports are ignored, and start and lookAgain refuse.
        previewing = true;
        jobName = job;
        String s = state.toLowerCase(Locale.ROOT);
        // Any state but absent shows a card.
        availability = s.equals("absent") ? Availability.absent : Availability.present;
        errorText = null;
        // Uploading shows 2/5 of this, 737,280 bytes. Full shows a third, 614,400 bytes free.
        long size = 1_843_200;
        switch (s) {
            case "uploading" -> {
                phase = CardJob.Phase.uploading;
                uploadTotal = size;
                uploadDone = size * 2 / 5;
            }
            case "verifying" -> phase = CardJob.Phase.verifying;
            case "sent" -> { phase = CardJob.Phase.sent; sdPercent = 42.0; }
            case "running" -> { phase = CardJob.Phase.running; sdPercent = 42.0; }
            case "failed" -> {
                phase = CardJob.Phase.failed;
                errorText = CardJob.failed(CardUploader.describe(new IOException(), controller.noun, "the board"));
            }
            case "mismatch" -> { phase = CardJob.Phase.mismatch; errorText = CardJob.mismatch; }
            case "full" -> {
                phase = CardJob.Phase.full;
                errorText = CardJob.full(controller.noun, size / 3, size);
            }
            // An unknown name shows no card job.
            default -> phase = CardJob.Phase.none;
        }
        controller.changed();
    }
}
