package com.evmevik.burin.core.machine;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.ToDoubleFunction;

/**
 * Sends a {@link Macro} line by line: each line goes out only after the machine has answered the
 * one before with {@code ok}. An error, an ALARM, a line left unanswered too long or a cancel
 * ends the run, and the completion hears the outcome once.
 */
public final class MacroRunner
{
	public sealed interface Outcome permits Outcome.Finished, Outcome.Failed
	{
		record Finished() implements Outcome { }
		record Failed(String reason) implements Outcome { }
	}

	private final MachineSession session;
	private final List<String> lines;

	/** Seconds one line may stay unanswered. */
	private final ToDoubleFunction<String> timeout;
	private final Consumer<Outcome> completion;

	/// All work runs on this one thread; it is shut down once the run has finished.
	private final ScheduledExecutorService queue = Executors.newSingleThreadScheduledExecutor(r ->
	{
		final var t = new Thread(r, "com.burin.macro");
		t.setDaemon(true);
		return t;
	});
	private ConsoleListenerToken token;
	/**
	 * These fields are read and written only on the queue thread, which is why they carry no
	 * locks.
	 */
	private int index = 0;
	private String waiting;
	private boolean seenSent = false;
	private int generation = 0;
	private boolean done = false;

	public MacroRunner(final MachineSession session, final Macro macro,
		final ToDoubleFunction<String> timeout, final Consumer<Outcome> completion)
	{
		this.session = session;
		this.lines = macro.lines();
		this.timeout = timeout;
		this.completion = completion;
	}

	public MacroRunner(final MachineSession session, final Macro macro,
		final Consumer<Outcome> completion)
	{
		this(session, macro, Macro::timeout, completion);
	}

	public void start()
	{
		// The listener is added before the first line goes out, so the reply to that line cannot
		// be missed.
		token = session.addConsoleListener(e -> async(() -> heard(e)));
		async(this::next);
	}

	/** Abandons the rest of the macro. Lines already answered stay done. */
	public void cancel()
	{
		async(() -> finish(new Outcome.Failed("Canceled.")));
	}

	/// Every entry point on the queue: the run is sequential by construction, and the
	/// callbacks can trust that. A queue that is already shut down is the run already ending.
	private void async(final Runnable r)
	{
		try { queue.execute(r); }
		catch (final RejectedExecutionException ignored) { }
	}

	private void next()
	{
		if (done) return;
		while (index < lines.size())
		{
			final var raw = lines.get(index++);
			switch (ConsoleCommand.parse(raw))
			{
				case ConsoleCommand.Empty e -> { /* blank lines are the macro's whitespace */ }
				case ConsoleCommand.Realtime r ->
					/// Sent and done: a realtime byte gets no reply, so there is nothing to
					/// wait for.
					session.realtime(r.realtime());
				case ConsoleCommand.Line line ->
				{
					final var l = line.line();
					waiting = l;
					seenSent = false;
					// A generation number ties each timeout to its own line: a timer left over
					// from a line that was already answered finds the number changed and does
					// nothing.
					final var g = ++generation;
					final var limit = timeout.applyAsDouble(l);
					session.send(l);
					queue.schedule(() ->
					{
						if (generation != g || waiting == null) return;
						finish(new Outcome.Failed("No answer to \u201c" + l + "\u201d after "
							+ (int) limit + " s; the macro stopped."));
					}, (long) (limit * 1000), TimeUnit.MILLISECONDS);
					return;
				}
			}
		}
		finish(new Outcome.Finished());
	}

	private void heard(final ConsoleEntry e)
	{
		final var w = waiting;
		if (done || w == null || e.isStatusPoll()) return;
		switch (e.kind())
		{
			// An "ok" only counts after this line's own echo has been seen, so a late "ok" for an
			// earlier command cannot move the macro on.
			case sent -> { if (e.text().equals(w)) seenSent = true; }
			case received ->
			{
				if (seenSent && e.text().equals("ok"))
				{
					waiting = null;
					next();
				}
			}
			case error ->
			{
				/// An ALARM stops the macro even before its line has been seen sent.
				if (e.text().startsWith("ALARM"))
					finish(new Outcome.Failed("The controller raised " + e.text() + " during \u201c"
						+ w + "\u201d; the macro stopped."));
				else if (seenSent)
					finish(new Outcome.Failed("The controller rejected \u201c" + w + "\u201d: "
						+ Grbl.errorText(e.text()) + " The macro stopped."));
			}
			default -> { }
		}
	}

	private void finish(final Outcome o)
	{
		if (done) return;
		done = true;
		waiting = null;
		if (token != null) session.removeConsoleListener(token);
		// The queue is shut down even if the completion throws. Any later async call is then
		// rejected and dropped on purpose.
		try { completion.accept(o); }
		finally { queue.shutdownNow(); }
	}
}
