package com.evmevik.burin.core.catalog;

import com.fasterxml.jackson.databind.JsonNode;
import com.evmevik.burin.core.step.ConversionReport;

import java.io.UncheckedIOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

/**
 * Burin Cloud conversion jobs: kinds, polling cadence, the job record and the error messages.
 */
public final class CloudConversions {
	private CloudConversions() {}

	/**
	 * Wire values are the kebab-case strings the server expects.
	 */
	public enum ConversionKind {
		/**
		 * STEP file → mesh.
		 */
		stepToMesh("step-to-mesh"),
		/**
		 * Design → STEP file.
		 */
		designToStep("design-to-step");

		public final String rawValue;

		/**
		 * Each constant carries the exact string sent on the wire, so renaming a constant must not
		 * change rawValue.
		 */
		ConversionKind(String rawValue) { this.rawValue = rawValue; }
	}

	// ────────────────────────── Job polling ──────────────────────────

	/**
	 * Polling cadence for a conversion job: the first interval, its growth factor, the largest
	 * interval, and {@code limit} bounding the whole wait.
	 */
	public record ConversionPolling(double first, double growth, double max, double limit) {
		/**
		 * Defaults: start at 1 second, grow by 1.5 times per poll, cap at 2 seconds, give up after
		 * 900 seconds. That gives 1, 1.5, 2, 2, … and 900 seconds is the 15 minutes named by the
		 * conversion_timeout message.
		 */
		public ConversionPolling() { this(1.0, 1.5, 2.0, 900.0); }
	}

	/**
	 * Lets a finished-conversion notice cut a poll's wait short. A poll sleeps here between reads;
	 * {@link #wake} ends the sleep of that conversion's poll, {@link #wakeAll} ends every sleep, and
	 * losing the live connection wakes every poll too, since a notice may have been missed. Without
	 * a wake each sleep simply ends on its own timer.
	 */
	public static final class ConversionWakeups {
		private final Set<String> sleeping = new HashSet<>();
		private final Set<String> woken = new HashSet<>();
		private long round;
		private boolean live;

		public synchronized void wake(String id) {
			// Only a poll that is sleeping now is woken; a notice between polls is met by the next read.
			if (sleeping.contains(id)) {
				woken.add(id);
				notifyAll();
			}
		}

		public synchronized void wakeAll() {
			round++;
			notifyAll();
		}

		public synchronized void setLive(boolean live) {
			boolean lost = this.live && !live;
			this.live = live;
			if (lost) wakeAll();
		}

		/** Sleeps up to {@code seconds}, returning early when woken. */
		public synchronized void sleep(String id, double seconds) throws InterruptedException {
			long deadline = System.nanoTime() + (long) (seconds * 1e9);
			long start = round;
			sleeping.add(id);
			try {
				while (!woken.remove(id) && round == start) {
					long left = deadline - System.nanoTime();
					if (left <= 0) return;
					TimeUnit.NANOSECONDS.timedWait(this, left);
				}
			} finally {
				sleeping.remove(id);
				woken.remove(id);
			}
		}
	}

	// ────────────────────────── The job record ──────────────────────────

	/**
	 * One conversion job as reported by the server.
	 */
	public record ConversionJob(String id, String kind, String status, String createdAt, String expiresAt,
			ConversionReport report, ConversionJob.Download download, ConversionJob.Failure error) {
		/**
		 * Download URL of the result and when it expires.
		 */
		public record Download(String url, String expires) {
			static Download fromJson(JsonNode n) {
				return new Download(CatalogJson.string(n, "url"), CatalogJson.optString(n, "expires"));
			}
		}

		/**
		 * The job-level error: a code and an optional message.
		 */
		public record Failure(String code, String message) {
			static Failure fromJson(JsonNode n) {
				return new Failure(CatalogJson.string(n, "code"), CatalogJson.optString(n, "message"));
			}
		}

		/**
		 * Terminal: anything but queued/running (finished OR failed — read {@link #status}).
		 */
		public boolean isFinished() { return !List.of("queued", "running").contains(status); }

		/**
		 * Report, download and error are decoded only when present, and otherwise stay null.
		 * Callers check isFinished and status before reading them.
		 */
		public static ConversionJob fromJson(JsonNode n) {
			// A null or non-object node is rejected here, before any field is read.
			if (n == null || !n.isObject()) throw new CatalogJson.DecodingError("Expected an object.");
			return new ConversionJob(
					CatalogJson.string(n, "id"), CatalogJson.string(n, "kind"), CatalogJson.string(n, "status"),
					CatalogJson.optString(n, "createdAt"), CatalogJson.optString(n, "expiresAt"),
					CatalogJson.present(n, "report") ? ConversionReport.fromJson(n.get("report")) : null,
					CatalogJson.present(n, "download") ? Download.fromJson(n.get("download")) : null,
					CatalogJson.present(n, "error") ? Failure.fromJson(n.get("error")) : null);
		}
	}

	// ────────────────────────── The error contract: code → message ──────────────────────────

	/**
	 * Conversion error codes and their user-facing messages; the server {@code message} wins when present.
	 */
	public static final class ConversionErrors {
		private ConversionErrors() {}

		/**
		 * The keys are the server's error codes together with the client's own codes, offline and
		 * not_signed_in. Map.ofEntries rejects duplicate keys when the class loads, so a repeated
		 * code fails at startup.
		 */
		public static final Map<String, String> messages = Map.ofEntries(
				Map.entry("bad_kind", "Burin Cloud doesn't know this kind of conversion. Update Makivo and try again."),
				Map.entry("upload_required", "The STEP file wasn't uploaded. Try again."),
				Map.entry("wrong_purpose", "The STEP file was uploaded for something else. Try again."),
				Map.entry("bad_design", "Burin Cloud couldn't build the part from this design."),
				Map.entry("bad_request", "Burin Cloud couldn't read the request. Update Makivo and try again."),
				Map.entry("unauthorized", "Sign in again to use Burin Cloud (Account in the toolbar)."),
				Map.entry("not_found", "Burin Cloud no longer has this file or conversion. Try again."),
				Map.entry("upload_not_ready", "The upload is still being checked. Try again in a moment."),
				Map.entry("quota_exceeded", "You've used today's Burin Cloud conversions. Try again tomorrow."),
				Map.entry("rate_limited", "Too many requests to Burin Cloud. Wait a minute and try again."),
				Map.entry("conversion_disabled", "Burin Cloud conversions are switched off at the moment."),
				Map.entry("conversion_busy", "Burin Cloud has done all the conversions it can for today. Try again tomorrow."),
				Map.entry("step_unreadable", "Burin Cloud couldn't read this STEP file."),
				Map.entry("no_shape", "The STEP file has no solids or surfaces to convert."),
				Map.entry("too_detailed", "The model is too detailed to convert (over 4 million triangles)."),
				Map.entry("timeout", "The conversion took more than 5 minutes: the model is too complex."),
				Map.entry("boolean_failed", "One of the cuts couldn't be applied to the solid."),
				Map.entry("input_missing", "Burin Cloud lost the file before converting it. Try again."),
				Map.entry("output_failed", "Burin Cloud couldn't store the result. Try again."),
				Map.entry("busy", "Burin Cloud is busy converting other files. Try again in a minute."),
				Map.entry("converter_error", "The converter failed. Try again shortly."),
				Map.entry("interrupted", "Burin Cloud restarted during the conversion. Try again."),
				Map.entry("upload_rejected", "Burin Cloud didn't accept the file."),
				Map.entry("cancelled", "The conversion was cancelled."),
				Map.entry("expired", "The result has already been deleted from Burin Cloud. Convert again."),
				Map.entry("conversion_timeout", "Burin Cloud didn't finish within 15 minutes. Try again later."),
				Map.entry("offline", "Burin Cloud can't be reached. Check the connection and try again."),
				Map.entry("not_signed_in", "Sign in to convert with Burin Cloud (Account in the toolbar).")
		);

		/**
		 * The human message: server text when present, else the code table, else a generic text.
		 */
		public static String message(String code, String server) {
			// Server text that is blank or only whitespace counts as absent. Text that is kept is
			// returned stripped.
			if (server != null && !server.strip().isEmpty()) return server.strip();
			String m = messages.get(code);
			if (m != null) return m;
			// An unknown http_ code shows its suffix in the message, so "http_502" reads "...error
			// (502)...". Code must not be null here, or startsWith throws.
			if (code.startsWith("http_")) return "Burin Cloud returned an error ("
					+ code.substring("http_".length()) + "). Try again shortly.";
			return "Burin Cloud couldn't finish the conversion (" + code + ").";
		}

		/**
		 * Normalize a conversion step's error into what the UI shows: a {@link CloudError} gets
		 * the code → message treatment ({@code http_*} codes ignore the server text); unchecked
		 * I/O failures collapse to the offline text; everything else (cancellation included)
		 * propagates untouched.
		 */
		public static RuntimeException wrap(RuntimeException error) {
			// Cancellation is returned as it is, so callers can still tell that the user
			// cancelled.
			if (error instanceof CancellationException) return error;
			if (error instanceof CloudError e) {
				// A generic http_ code drops the server text and uses the table or the generic
				// HTTP wording.
				boolean plain = e.code.startsWith("http_");
				return new CloudError(e.status, e.code,
						plain ? message(e.code, null) : message(e.code, e.message));
			}
			// Any unchecked I/O failure is reported as offline, with status 0 because no response
			// was received.
			if (error instanceof UncheckedIOException) return new CloudError(0, "offline", messages.get("offline"));
			return error;
		}

		/**
		 * This has the same code as CloudError.notSignedIn but the conversion-specific text. The
		 * two are separate instances and not equal.
		 */
		static final CloudError notSignedIn = new CloudError(401, "not_signed_in", messages.get("not_signed_in"));
	}

}
