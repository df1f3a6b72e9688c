package com.evmevik.burin.core.cloudfiles;

import com.fasterxml.jackson.databind.JsonNode;
import com.evmevik.burin.core.BurinJson;
import com.evmevik.burin.core.catalog.CatalogJson;
import com.evmevik.burin.core.catalog.CloudError;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * The client side of CloudFiles for one account: the server listing, the upload queue,
 * the local cache and thumbnails, and the links between local design files and server
 * rows.
 *
 * <p>Designs keep one file per path with a revision behind it. A save either moves that
 * file forward or, when another copy got there first, becomes a conflict copy next to
 * the original. Imported files are never uploaded twice and never overwrite anything;
 * they take a free numbered name instead. A job the server rejects is dropped with a
 * notice so it never blocks the ones behind it. Over-limit files stay local with a
 * notice.
 *
 * <p>State and queue are kept as JSON files in {@link #root}.
 */
public final class CloudFiles {

	/** A local file operation failed. */
	public static final class DiskError extends RuntimeException {
		private static final long serialVersionUID = 1L;

		DiskError(IOException cause) {
			super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
		}
	}

	/** {@code <support>/CloudFiles/<account>}. */
	public static Path root(Path support, String accountID) {
		return support.resolve("CloudFiles").resolve(CloudFilePaths.safe(accountID));
	}

	/** This account's folder: state, queue, staging, cache and thumbnails. */
	public final Path root;

	public final String accountID;

	/** Device label used in conflict copies and pending rows. */
	public final String device;

	private final CloudFilesServer server;
	private final CloudFileDownloader downloader;
	private final Supplier<Instant> now;

	private final Object lock = new Object();
	private CloudFilesLimits limits;
	private CloudFilesState state;
	private final List<CloudUpload> queue = new ArrayList<>();
	private CloudFilesStatus status = CloudFilesStatus.synced;
	private final List<CloudFilesNotice> notices = new ArrayList<>();
	private boolean draining = false;
	/** The one job the drain is sending right now; it is never trimmed away. */
	private UUID inFlight;
	private Instant lastUsageRefresh;
	private long uploads = 0;

	public CloudFiles(
			Path root,
			String accountID,
			String device,
			CloudFilesServer server,
			CloudFileDownloader downloader,
			CloudFilesLimits limits,
			Supplier<Instant> now) {
		this.root = root;
		this.accountID = accountID;
		this.device = device;
		this.server = server;
		this.downloader = downloader;
		// The limits are copied because the usage refresh writes a server-sent maxFileBytes into
		// them.
		this.limits = limits.copy();
		this.now = now;
		for (String dir : List.of("staging", "cache", "thumbs", "tmp")) {
			try {
				Files.createDirectories(root.resolve(dir));
			} catch (IOException ignored) {
			}
		}
		CloudFilesState loaded = null;
		try {
			CloudFilesState s = CloudFilesState.decode(Files.readAllBytes(root.resolve("state.json")));
			// A saved state is used only when it belongs to this account and its format is 1 or
			// lower; anything else, or a file that cannot be read or decoded, starts a fresh
			// state.
			if (s.accountID.equals(accountID) && s.format <= 1) {
				loaded = s;
			}
		} catch (IOException | RuntimeException ignored) {
		}
		state = loaded != null ? loaded : new CloudFilesState(accountID);

		// A queue that cannot be read is treated as empty.
		try {
			JsonNode q =
					BurinJson.mapper()
							.readTree(Files.readAllBytes(root.resolve("queue.json")));
			List<CloudUpload> read = new ArrayList<>();
			if (q != null && q.isArray()) {
				for (JsonNode j : q) {
					read.add(CloudUpload.fromJson(j));
				}
			}
			queue.addAll(read);
		} catch (IOException | RuntimeException ignored) {
		}
		// Only jobs whose staged copies survived stay queued.
		queue.removeIf(j -> !Files.exists(staging().resolve(j.staged)));
	}

	public CloudFiles(Path root, String accountID, String device, CloudFilesServer server) {
		this(root, accountID, device, server, CloudFileDownloaders.http, new CloudFilesLimits(), Instant::now);
	}

	// ---- paths ------------------------------------------------------------

	private Path staging() {
		return root.resolve("staging");
	}

	private Path cacheDir() {
		return root.resolve("cache");
	}

	private Path thumbsDir() {
		return root.resolve("thumbs");
	}

	private Path tmpDir() {
		return root.resolve("tmp");
	}

	/**
	 * The identity of a local file: its real path with symlinks resolved. The file need
	 * not exist; then its parent's real path plus its name is used, and failing that the
	 * normalized absolute path.
	 */
	public static String key(Path url) {
		Path abs = url.toAbsolutePath().normalize();
		try {
			// Resolving symlinks lets two paths to the same file share one key, which is what
			// links, queue jobs and pinned sets are keyed by.
			return abs.toRealPath().toString();
		} catch (IOException missing) {
			Path parent = abs.getParent();
			if (parent != null) {
				try {
					return parent.toRealPath().resolve(abs.getFileName().toString()).toString();
				} catch (IOException ignored) {
				}
			}
			return abs.toString();
		}
	}

	/**
	 * True when a path lies inside this account's folder. A separator-terminated prefix
	 * test so a sibling folder whose name merely starts the same never matches.
	 */
	public boolean owns(Path url) {
		// Both sides go through key(), so a symlinked route into the folder still counts as owned.
		return key(url).startsWith(key(root) + File.separator);
	}

	// ---- reading state ----------------------------------------------------

	/**
	 * Every known server row, trashed ones included, plus this device's unfinished
	 * uploads as pending rows; a pending row is left out once a live row has its path.
	 */
	public List<CloudFile> listing() {
		synchronized (lock) {
			List<CloudFile> rows = new ArrayList<>();
			Set<String> live = new HashSet<>();
			for (CloudFile f : state.files.values()) {
				rows.add(f.copy());
				if (!f.deleted) {
					live.add(f.path);
				}
			}
			for (CloudUpload job : queue) {
				if (live.contains(job.path)) {
					continue;
				}
				rows.add(new CloudFile(
						job.pendingID(),
						job.path,
						job.kind,
						job.bytes,
						job.sha256,
						job.queued,
						device,
						0,
						false,
						null,
						null,
						null));
			}
			return rows;
		}
	}

	public CloudFilesUsage usage() {
		synchronized (lock) {
			return state.usage == null ? null : state.usage.copy();
		}
	}

	public CloudFilesStatus status() {
		synchronized (lock) {
			return status;
		}
	}

	public List<CloudUpload> queue() {
		synchronized (lock) {
			List<CloudUpload> out = new ArrayList<>();
			for (CloudUpload u : queue) {
				out.add(u.copy());
			}
			return out;
		}
	}

	public Map<String, CloudFileLink> links() {
		synchronized (lock) {
			return new HashMap<>(state.links);
		}
	}

	public long rev() {
		synchronized (lock) {
			return state.rev;
		}
	}

	public CloudFilesLimits limits() {
		synchronized (lock) {
			return limits.copy();
		}
	}

	/** How many uploads actually sent bytes. */
	public long uploadCount() {
		synchronized (lock) {
			return uploads;
		}
	}

	/** Notices recorded since the last call, handed over and cleared. */
	public List<CloudFilesNotice> takeNotices() {
		synchronized (lock) {
			List<CloudFilesNotice> out = List.copyOf(notices);
			notices.clear();
			return out;
		}
	}

	/** The link recorded for a local file, or null. */
	public CloudFileLink link(Path localURL) {
		String k = key(localURL);
		synchronized (lock) {
			return state.links.get(k);
		}
	}

	/** Pulls changes, then drains the upload queue; a failed pull sets the status and skips the drain. */
	public void sync() {
		synchronized (lock) {
			status = CloudFilesStatus.syncing;
		}
		try {
			pull();
		} catch (RuntimeException e) {
			synchronized (lock) {
				status = statusFor(e);
			}
			return;
		}
		drain();
	}

	// ---- changes ----------------------------------------------------------

	/**
	 * One rev-cursored fetch: upsert what changed (or replace everything on a full
	 * listing), forget what was purged, drop trashed rows past their purge date, and
	 * refresh usage when it is due. Ends in a save.
	 */
	public void pull() {
		long since;
		synchronized (lock) {
			since = state.rev;
		}
		// The fetch runs outside the lock so reads and enqueues are not held up by the network;
		// the cursor read above may be behind by the time it returns.
		CloudFilesChanges changes = server.filesChanges(since);
		boolean refreshUsage;
		synchronized (lock) {
			boolean changed;
			if (changes.full()) {
				Map<String, CloudFile> next = new LinkedHashMap<>();
				for (CloudFile f : changes.files()) {
					next.put(f.id, f.copy());
				}
				// On a full listing, "changed" means the new map differs from the old one, so an
				// identical full listing does not by itself count as a change.
				changed = !next.equals(state.files);
				state.files = next;
				state.lastFullRefresh = now.get();
			} else {
				for (CloudFile f : changes.files()) {
					state.files.put(f.id, f.copy());
				}
				changed = !changes.files().isEmpty() || !changes.purged().isEmpty();
			}
			boolean waitingForRoom = false;
			for (CloudUpload j : queue) {
				if (state.usage != null && !state.usage.fits(j.bytes)) {
					waitingForRoom = true;
				}
			}
			// An upload that does not fit the current usage counts as waiting for room, which
			// feeds into whether usage is due for a refresh.
			refreshUsage = CloudSyncSchedule.usageRefreshDue(
					changed, false, state.usage != null, waitingForRoom, lastUsageRefresh, now.get());
			for (String id : changes.purged()) {
				state.files.remove(id);
			}
			Instant t = now.get();
			int days = limits.trashDays;
			// A trashed row is dropped locally once its purge date has passed. With no purge date,
			// it is the trash time (or, lacking that, modified) plus trashDays + 1 days: with 30
			// trash days, a row trashed on day 0 goes once the clock reaches day 31.
			state.files.values().removeIf(f -> f.deleted
					&& !(f.purgeAt != null ? f.purgeAt
							: (f.deletedAt != null ? f.deletedAt : f.modified).plus(Duration.ofDays(days + 1))).isAfter(t));
			// The cursor moves only after the whole batch is applied, so the next pull asks for
			// changes after this one.
			state.rev = changes.rev();
		}
		if (refreshUsage) refreshUsage();
		save();
	}

	/** Fetches the usage numbers without uploading anything; a failure keeps the old ones. */
	private void refreshUsage() {
		CloudFilesUsage u;
		try {
			u = server.filesUsage();
		} catch (RuntimeException e) {
			return;
		}
		synchronized (lock) {
			state.usage = u;
			lastUsageRefresh = now.get();
			if (u.maxFileBytes != null && u.maxFileBytes > 0) {
				limits.maxFileBytes = u.maxFileBytes;
			}
		}
	}

	// ---- the drain --------------------------------------------------------

	/**
	 * Sends queued uploads in order until the queue is empty or an error stops it. Only
	 * one drain runs at a time. A job the server rejects is dropped with a notice so it
	 * never blocks the ones behind it.
	 */
	public void drain() {
		synchronized (lock) {
			if (draining) return;
			draining = true;
			status = CloudFilesStatus.syncing;
		}
		CloudFilesStatus outcome = CloudFilesStatus.synced;
		boolean sent = false;
		try {
			while (true) {
				CloudUpload job;
				synchronized (lock) {
					job = null;
					for (CloudUpload j : queue) {
						// The job already being sent is skipped, so one that was put back or
						// renamed meanwhile is not picked up a second time.
						if (!j.id.equals(inFlight)) {
							job = j.copy();
							break;
						}
					}
					if (job == null) break;
					// A job over the per-file limit is dropped with a notice and the loop moves on
					// to the next one; it never stops the drain.
					if (job.bytes > limits.maxFileBytes) {
						notices.add(new CloudFilesNotice.TooBig(job.name, job.bytes));
						remove(job);
						continue;
					}
					// A job that does not fit the quota stays queued and ends the drain as over
					// quota. Everything behind it waits too, so order is kept.
					if (state.usage != null && !state.usage.fits(job.bytes)) {
						outcome = CloudFilesStatus.overQuota; // waiting, never failed
						break;
					}
					inFlight = job.id;
				}
				try {
					if (send(job)) {
						synchronized (lock) {
							uploads += 1;
						}
					}
					sent = true;
				} catch (CloudFileConflict conflict) {
					// A conflict renames the job in place and the loop continues, so the renamed
					// job is retried in this same drain.
					resolveConflict(job, conflict.current);
				} catch (CloudError e) {
					if (restartable(e)) {
						// A restartable error puts the job back with its restart count raised, and
						// the loop goes on; it gives up after a few tries.
						restart(job, e.message);
						synchronized (lock) {
							inFlight = null;
						}
						continue;
					}
					// Hitting the server's file-count limit stops the whole drain, because every
					// later job would fail the same way.
					if ("too_many_files".equals(e.code)) {
						outcome = CloudFilesStatus.problem(e.message);
						synchronized (lock) {
							inFlight = null;
						}
						break;
					}
					CloudFilesStatus s = statusFor(e);
					// Other 4xx answers drop only this job. 401, 408 and 429 are left out because
					// they concern the session, a timeout or the rate, not this job, so they stop
					// the drain with the job kept.
					if (s.is(CloudFilesStatus.Kind.problem) && e.status >= 400 && e.status < 500
							&& e.status != 401 && e.status != 408 && e.status != 429) {
						synchronized (lock) {
							if (e.status == 413 || "too_large".equals(e.code)) {
								notices.add(new CloudFilesNotice.TooBig(job.name, job.bytes));
							} else {
								notices.add(new CloudFilesNotice.Rejected(job.name, s.message()));
							}
							remove(job);
							inFlight = null;
						}
						continue;
					}
					outcome = s;
					// Refresh usage so the over-quota state shows current numbers; a
					// failure keeps the old ones.
					if (outcome.is(CloudFilesStatus.Kind.overQuota)) {
						try {
							CloudFilesUsage u = server.filesUsage();
							synchronized (lock) {
								state.usage = u;
							}
						} catch (RuntimeException ignored) {
						}
					}
					synchronized (lock) {
						inFlight = null;
					}
					break;
				} catch (RuntimeException e) {
					outcome = statusFor(e);
					synchronized (lock) {
						inFlight = null;
					}
					break;
				}
				synchronized (lock) {
					inFlight = null;
				}
			}
			// After any upload, fetch the server's usage numbers.
			if (sent) refreshUsage();
			saveQuietly();
			synchronized (lock) {
				status = outcome;
			}
		} finally {
			synchronized (lock) {
				draining = false;
				inFlight = null;
			}
		}
	}

	/**
	 * One upload. First re-checks the plan against the listing: bytes already current
	 * finish without uploading, an import whose bytes are already up is dropped, and a
	 * save with no base revision over a live row is a conflict. Returns true when bytes
	 * actually went up.
	 */
	private boolean send(CloudUpload job) {
		long baseRev = 0;
		synchronized (lock) {
			CloudFileLink link = job.localKey == null ? null : state.links.get(job.localKey);
			if (link != null && link.path().equals(job.path)) {
				CloudFile row = link.fileID() == null ? null : state.files.get(link.fileID());
				// A link to a row that is now trashed counts as no base revision, so the save goes
				// up as a new file instead of continuing the trashed one.
				baseRev = (row != null && row.deleted) ? 0 : link.rev();
			}
			CloudFile live = liveRow(job.path);
			if (live != null) {
				// A live row at this path with the same hash means the bytes are already there;
				// the job finishes without upload and returns false.
				if (live.sha256.equals(job.sha256)) {
					finish(job, live, false);
					return false;
				}
				// Other bytes at this path and no base revision to continue from: this is thrown
				// as a conflict instead of overwriting.
				if (baseRev == 0) {
					throw new CloudFileConflict(live.copy());
				}
			}
			// Imports are not uploaded when the same bytes are already live under any path; such a
			// job is dropped without a notice.
			if (job.kind != CloudFileKind.design && hasLiveBytes(job.sha256)) {
				remove(job);
				return false;
			}
		}
		CloudFileUploadStart start = server.startFileUpload(new CloudFileUploadRequest(
				job.path, job.kind, job.bytes, job.sha256, baseRev, device));
		if (start instanceof CloudFileUploadStart.Unchanged u) {
			synchronized (lock) {
				finish(job, u.file(), false);
			}
			return false;
		}
		CloudFileUpload u = ((CloudFileUploadStart.Upload) start).upload();
		Path file = staging().resolve(job.staged);
		List<CloudFilesServer.PartTag> parts = new ArrayList<>();
		try {
			if (u.request() != null) {
				server.sendUploadBytes(Files.readAllBytes(file), u.request());
			} else {
				// With no part size, the whole file is read as a single part.
				long size = u.partSize() != null ? u.partSize().intValue() : job.bytes;
				List<CloudFileUpload.Part> sorted = new ArrayList<>(u.parts());
				sorted.sort(Comparator.comparingInt(CloudFileUpload.Part::number));
				try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
					for (CloudFileUpload.Part p : sorted) {
						// Part numbers start at 1, so part n starts at (n - 1) * size. With a 5
						// MiB size, part 3 starts at 10 MiB. The max keeps a part numbered 0 at
						// offset 0.
						byte[] chunk = read(channel, (long) Math.max(0, p.number() - 1) * size, size);
						parts.add(new CloudFilesServer.PartTag(
								p.number(), server.sendUploadBytes(chunk, p.request())));
					}
				}
			}
		} catch (IOException e) {
			throw new DiskError(e);
		}
		CloudFile row = server.completeFileUpload(u.id(), parts);
		synchronized (lock) {
			finish(job, row, true);
		}
		// Thumbnail after the bytes: a failure here only means no thumbnail yet.
		byte[] png = null;
		if (job.thumbnail != null) {
			try {
				png = Files.readAllBytes(staging().resolve(job.thumbnail));
			} catch (IOException ignored) {
			}
		}
		if (png != null) {
			// Later writes use the row returned by the thumbnail call when there is one, because
			// that call can raise the revision the thumbnail file is named after.
			CloudFile current = row;
			CloudFile r = null;
			try {
				r = server.putFileThumbnail(row.id, png);
			} catch (RuntimeException ignored) {
			}
			if (r != null) {
				current = r;
				synchronized (lock) {
					CloudFile mine = state.files.get(r.id);
					// The row is replaced only when the local one is not newer, so a pull that
					// landed meanwhile is not rolled back.
					if (mine != null && mine.rev <= r.rev) {
						state.files.put(r.id, r.copy());
					}
					CloudFileLink link = job.localKey == null ? null : state.links.get(job.localKey);
					// The link moves forward only when it still points to this file and is behind,
					// so a link moved elsewhere meanwhile is left alone.
					if (link != null && r.id.equals(link.fileID()) && link.rev() < r.rev) {
						state.links.put(job.localKey, link.withRev(r.rev));
					}
				}
			}
			try {
				Files.write(
						thumbsDir().resolve(CloudFilePaths.safe(current.id) + "-" + current.rev + ".png"), png);
			} catch (IOException ignored) {
			}
			saveQuietly();
		}
		// The staged copy is removed only here, after the thumbnail step, because the thumbnail is
		// read from staging above.
		removeStaged(job);
		return true;
	}

	/** Reads up to {@code size} bytes at {@code offset}, stopping early at end of file. */
	private static byte[] read(FileChannel channel, long offset, long size) throws IOException {
		// The read length is clamped to what remains. For example, size 10 at offset 8 in a
		// 12-byte file gives 4 bytes, and an offset past the end gives an empty part.
		long left = Math.max(0L, Math.min(size, channel.size() - offset));
		ByteBuffer buffer = ByteBuffer.allocate((int) left);
		while (buffer.hasRemaining()) {
			int n = channel.read(buffer, offset + buffer.position());
			if (n < 0) break; // end of file
		}
		return Arrays.copyOf(buffer.array(), buffer.position());
	}

	/** True when the upload session is gone or refused and the whole upload should start again. */
	static boolean restartable(CloudError e) {
		return "upload_expired".equals(e.code)
				|| "upload_rejected".equals(e.code)
				|| e.status == 410
				|| e.status == 404;
	}

	private void restart(CloudUpload job, String message) {
		synchronized (lock) {
			int i = indexOf(job.id);
			if (i < 0) return;
			queue.get(i).restarts += 1;
			// Restart counts of 1 to 3 keep the job queued; the fourth restart drops it with a
			// notice.
			if (queue.get(i).restarts > 3) {
				notices.add(new CloudFilesNotice.Rejected(job.name, message));
				remove(job);
			} else {
				saveQueueQuietly();
			}
		}
	}

	private void finish(CloudUpload job, CloudFile row, boolean uploaded) {
		state.files.put(row.id, row.copy());
		if (job.localKey != null) {
			state.links.put(
					job.localKey, new CloudFileLink(row.id, row.path, row.rev, row.sha256.isEmpty() ? job.sha256 : row.sha256));
		}
		if (uploaded && state.usage != null) {
			// Local usage is raised by the job's size right away, so quota checks before the next
			// refresh account for this upload.
			state.usage.usedBytes += job.bytes;
		}
		queue.removeIf(j -> j.id.equals(job.id));
		// Staged copies of jobs finished without an upload are removed here. Uploaded ones are
		// removed by send after the thumbnail step.
		if (!uploaded) removeStaged(job);
		saveQuietly();
	}

	/**
	 * The job's path is taken by other bytes: a design becomes a conflict copy next to
	 * the original, any other file takes the next free numbered name. Gives up with a
	 * notice after five renames.
	 */
	private void resolveConflict(CloudUpload job, CloudFile current) {
		synchronized (lock) {
			if (current != null) {
				state.files.put(current.id, current.copy());
			}
			int i = indexOf(job.id);
			if (i < 0) return;
			CloudUpload j = queue.get(i).copy();
			j.renames += 1;
			// The sixth rename is refused, so a job gets at most five renames before it is
			// dropped.
			if (j.renames > 5) {
				notices.add(new CloudFilesNotice.Rejected(job.name, "The server kept refusing its name."));
				remove(job);
				return;
			}
			if (j.kind == CloudFileKind.design) {
				// An existing conflict suffix is stripped first, so a copy of a copy is named from
				// the original and suffixes do not pile up.
				String original = withoutConflictSuffix(j.path);
				int n = 1;
				String copy = CloudFilePaths.conflictCopy(original, device, now.get(), n);
				// Each try uses the same original and only raises n until a path is free. The
				// job's own path does not count, because it is excluded by id.
				while (pathTaken(copy, j.id)) {
					n += 1;
					copy = CloudFilePaths.conflictCopy(original, device, now.get(), n);
				}
				notices.add(new CloudFilesNotice.Conflict(
						CloudFilePaths.lastPathComponent(j.path),
						CloudFilePaths.lastPathComponent(copy),
						current == null ? null : current.device));
				j.path = copy;
				if (j.localKey != null) {
					// The link is reset with no file id and rev 0, so the next send of this job
					// has no base revision and goes up as a new file.
					state.links.put(j.localKey, new CloudFileLink(null, copy, 0, ""));
				}
			} else {
				String base = withoutNumber(j.path);
				// Numbering starts at 2; the base without its number is what gets numbered, so "x
				// 2" becomes "x 3" rather than "x 2 2".
				int n = 2;
				while (pathTaken(CloudFilePaths.numbered(base, n), j.id)) n += 1;
				j.path = CloudFilePaths.numbered(base, n);
			}
			queue.set(i, j);
			saveQuietly();
		}
	}

	// ---- queueing ---------------------------------------------------------

	/**
	 * Queue a design save: stage a copy and hash it, or drop it when the linked revision
	 * already has exactly these bytes and nothing else is waiting. Returns the queued
	 * job, or null when nothing needs uploading.
	 */
	public CloudUpload enqueueDesign(Path localURL, byte[] thumbnail) throws IOException {
		String key = key(localURL);
		long bytes = size(localURL);
		String name = localURL.getFileName().toString();
		synchronized (lock) {
			if (bytes > limits.maxFileBytes) {
				notices.add(new CloudFilesNotice.TooBig(name, bytes));
				return null;
			}
		}
		String staged = stage(localURL);
		String sha = sha256(staging().resolve(staged));
		synchronized (lock) {
			CloudFileLink link = state.links.get(key);
			List<CloudUpload> waiting = new ArrayList<>();
			for (CloudUpload j : queue) {
				// A job already in flight is neither counted as waiting nor superseded; it
				// finishes on its own.
				if (key.equals(j.localKey) && !j.id.equals(inFlight)) {
					waiting.add(j);
				}
			}
			// Matching bytes are skipped only when nothing else is waiting. Otherwise a queued
			// newer save could win over a revert to what the server already has.
			if (link != null && link.sha256().equals(sha) && link.fileID() != null && waiting.isEmpty()) {
				Files.deleteIfExists(staging().resolve(staged));
				return null; // the server already has exactly this
			}
			// A newer stage supersedes work not yet in flight.
			for (CloudUpload old : waiting) {
				remove(old);
			}
			// A linked file keeps its server path; an unlinked one gets a fresh path from its
			// name.
			String path = link != null ? link.path() : CloudFilePaths.path(name, CloudFileKind.design);
			CloudUpload job = new CloudUpload(
					UUID.randomUUID(), CloudFileKind.design, path, name, staged, bytes, sha, key,
					stageThumbnail(thumbnail), now.get());
			queue.add(job);
			saveQueue();
			return job.copy();
		}
	}

	public CloudUpload enqueueDesign(Path localURL) throws IOException {
		return enqueueDesign(localURL, null);
	}

	/**
	 * Queue an imported file: never an overwrite, it gets a free path of its own.
	 * {@code kind} is derived from the filename when null. Designs and files already
	 * inside this folder are refused, as are bytes already up or queued. Returns true
	 * when it was queued.
	 */
	public boolean enqueueImport(Path localURL, CloudFileKind kind, byte[] thumbnail) throws IOException {
		String name = localURL.getFileName().toString();
		CloudFileKind k = kind != null ? kind : CloudFileKind.ofPath(name);
		if (owns(localURL) || k == CloudFileKind.design) return false;
		long bytes = size(localURL);
		synchronized (lock) {
			if (bytes > limits.maxFileBytes) {
				notices.add(new CloudFilesNotice.TooBig(name, bytes));
				return false;
			}
		}
		String staged = stage(localURL);
		String sha = sha256(staging().resolve(staged));
		synchronized (lock) {
			boolean queued = false;
			for (CloudUpload j : queue) {
				// Any queued job with these bytes counts, whatever its kind or path.
				if (j.sha256.equals(sha)) {
					queued = true;
				}
			}
			if (hasLiveBytes(sha) || queued) {
				// Imports never upload the same bytes twice.
				Files.deleteIfExists(staging().resolve(staged));
				return false;
			}
			String base = CloudFilePaths.path(name, k);
			String path = base;
			int n = 2;
			// pathTaken also counts trashed rows, unlike liveRow, so a new import never takes the
			// name of something in the trash.
			while (pathTaken(path, null)) { // queued uploads count as taken too
				path = CloudFilePaths.numbered(base, n);
				n += 1;
			}
			queue.add(new CloudUpload(
					UUID.randomUUID(), k, path, name, staged, bytes, sha, null, stageThumbnail(thumbnail),
					now.get()));
			saveQueue();
			return true;
		}
	}

	public boolean enqueueImport(Path localURL) throws IOException {
		return enqueueImport(localURL, null, null);
	}

	private String stage(Path url) throws IOException {
		String ext = CloudFilePaths.pathExtension(url.getFileName().toString()).toLowerCase(Locale.ROOT);
		String name = CatalogJson.uuidString(UUID.randomUUID()) + (ext.isEmpty() ? "" : "." + ext);
		Files.createDirectories(staging());
		Files.copy(url, staging().resolve(name));
		return name;
	}

	/** Stages a thumbnail and returns its name; missing, empty, oversize or unwritable ones give null. */
	private String stageThumbnail(byte[] png) {
		if (png == null || png.length == 0 || png.length > limits.maxThumbnailBytes) return null;
		String name = CatalogJson.uuidString(UUID.randomUUID()) + ".png";
		try {
			writeAtomically(staging().resolve(name), png);
			return name;
		} catch (IOException e) {
			return null;
		}
	}

	// ---- the local file system --------------------------------------------

	/**
	 * A local copy of a file. A pending upload is served from its own file or staged
	 * bytes; a cached copy is reused while it matches the file's revision or has edits
	 * waiting; otherwise the file is downloaded, checked against its hash and cached.
	 */
	public Path localCopy(String id, CloudFileDownloader.Progress progress) throws IOException {
		if (id.startsWith("pending:")) {
			return pendingCopy(id);
		}
		CloudFile file;
		Path folder;
		Path target;
		synchronized (lock) {
			CloudFile f = state.files.get(id);
			if (f == null || f.deleted) {
				throw new CloudError(
						404, "not_found", "That file is no longer in your Makivo account.");
			}
			file = f.copy();
			folder = cacheDir().resolve(CloudFilePaths.safe(id));
			target = folder.resolve(CloudFilePaths.safe(file.name()));
			boolean exists = Files.exists(target);
			CloudCacheEntry entry = state.cache.get(id);
			// A cached copy with edits still waiting to go up is reused as it is, so it
			// is not replaced by a download.
			String targetKey = key(target);
			boolean editsWaiting = false;
			for (CloudUpload j : queue) {
				if (targetKey.equals(j.localKey)) {
					editsWaiting = true;
				}
			}
			// A cached file is reused when it exists and either matches the row's revision or has
			// local edits queued. Only the revision check needs a cache entry.
			if (exists && (entry != null && entry.rev() == file.rev || editsWaiting)) {
				if (entry != null) {
					state.cache.put(id, entry.usedAt(now.get()));
				}
				saveQuietly(); // stamp LRU eviction order
				return target;
			}
		}
		URI address = server.fileDownloadURL(id);
		Files.createDirectories(tmpDir());
		Path temp = tmpDir().resolve(CatalogJson.uuidString(UUID.randomUUID()));
		try {
			downloader.download(address, temp, progress);
			// An empty hash on the row skips the check, because there is nothing to compare
			// against.
			if (!file.sha256.isEmpty() && !sha256(temp).equals(file.sha256)) {
				throw new CloudError(
						0, "download_damaged", "“" + file.name() + "” didn't download completely. Try again.");
			}
			synchronized (lock) {
				Files.createDirectories(folder);
				// The download is verified in tmp and only then moved over the cached copy, so a
				// failed or damaged download never replaces the old file.
				Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
				state.cache.put(
						id,
						new CloudCacheEntry(
								CloudFilePaths.safe(id) + "/" + target.getFileName(),
								file.rev,
								size(target),
								now.get()));
				if (file.kind == CloudFileKind.design) {
					// A downloaded design is linked to its row, so saving that cached copy
					// continues this revision instead of causing a conflict.
					state.links.put(key(target), new CloudFileLink(id, file.path, file.rev, file.sha256));
				}
				save();
				return target;
			}
		} finally {
			// On success the temp file has already been moved, so this delete only cleans up after
			// a failure.
			Files.deleteIfExists(temp);
		}
	}

	public Path localCopy(String id) throws IOException {
		return localCopy(id, CloudFileDownloader.Progress.none);
	}

	/** Serve a pending upload from its own file or its staged bytes, under its own name. */
	private Path pendingCopy(String id) throws IOException {
		synchronized (lock) {
			CloudUpload job = null;
			for (CloudUpload j : queue) {
				if (j.pendingID().equals(id)) {
					job = j;
				}
			}
			if (job == null) {
				throw new CloudError(
						404, "not_found", "That file has already gone up; open it again from the list.");
			}
			// The design's own file is the most current copy there can be.
			if (job.localKey != null && Files.exists(Paths.get(job.localKey))) {
				return Paths.get(job.localKey);
			}
			Path folder = cacheDir().resolve("pending-" + CatalogJson.uuidString(job.id));
			Path target = folder.resolve(CloudFilePaths.safe(job.name));
			// The pending copy is made once per job and reused after that, so edits made to it are
			// not overwritten.
			if (!Files.exists(target)) {
				Files.createDirectories(folder);
				Files.copy(staging().resolve(job.staged), target);
			}
			return target;
		}
	}

	// ---- cache ------------------------------------------------------------

	/**
	 * Evicts least-recently-used cache files down to the cap, skipping pinned files and
	 * files with uploads waiting. Returns the evicted ids.
	 */
	public List<String> evict(Set<String> pinned) {
		synchronized (lock) {
			long total = 0;
			for (CloudCacheEntry e : state.cache.values()) {
				total += e.bytes();
			}
			// Nothing is evicted while the total is within the cap.
			if (total <= limits.cacheBytes) return List.of();
			Set<String> keep = new HashSet<>(pinned);
			for (CloudUpload j : queue) {
				if (j.localKey != null) keep.add(j.localKey);
			}
			List<Map.Entry<String, CloudCacheEntry>> sorted = new ArrayList<>(state.cache.entrySet());
			sorted.sort(Comparator.comparing(e -> e.getValue().lastUsed()));
			List<String> evicted = new ArrayList<>();
			for (Map.Entry<String, CloudCacheEntry> e : sorted) {
				if (total <= limits.cacheBytes) break;
				Path url = cacheDir().resolve(e.getValue().file());
				String k = key(url);
				// Pinned files, and files with queued uploads, are skipped even when that leaves
				// the total above the cap.
				if (keep.contains(k)) continue;
				// Each id has its own folder, so removing the parent removes only this file and
				// its siblings written under the same id.
				deleteTree(url.getParent()); // the file's whole folder
				state.cache.remove(e.getKey());
				state.links.remove(k);
				total -= e.getValue().bytes();
				evicted.add(e.getKey());
			}
			saveQuietly();
			return evicted;
		}
	}

	public List<String> evict() {
		return evict(Set.of());
	}

	/** The cached file for a file id, or null. */
	public Path cachedURL(String id) {
		synchronized (lock) {
			CloudCacheEntry e = state.cache.get(id);
			if (e == null) return null;
			Path url = cacheDir().resolve(e.file());
			return Files.exists(url) ? url : null;
		}
	}

	/**
	 * A thumbnail for a file or a pending upload, or null: local first (the staged
	 * copy for a pending item, then a rev-named local file), fetched from the server
	 * second and saved locally.
	 */
	public byte[] thumbnail(String id) {
		if (id.startsWith("pending:")) {
			String t = null;
			synchronized (lock) {
				for (CloudUpload j : queue) {
					if (j.pendingID().equals(id)) {
						t = j.thumbnail;
					}
				}
			}
			if (t == null) return null;
			try {
				return Files.readAllBytes(staging().resolve(t));
			} catch (IOException e) {
				return null;
			}
		}
		CloudFile file;
		synchronized (lock) {
			CloudFile f = state.files.get(id);
			if (f == null) return null;
			file = f.copy();
		}
		Path local = thumbsDir().resolve(CloudFilePaths.safe(id) + "-" + file.rev + ".png");
		try {
			if (Files.exists(local)) return Files.readAllBytes(local);
		} catch (IOException ignored) {
		}
		String address = file.thumbnail;
		if (address == null) return null;
		byte[] fetched;
		try {
			// An absolute http(s) address is fetched directly; any other value is taken as a
			// reason to ask the server for the file's thumbnail by id.
			URI url = address.startsWith("http") ? URI.create(address) : null;
			fetched = url != null ? server.fetchBytes(url) : server.fileThumbnail(id);
		} catch (RuntimeException e) {
			fetched = null;
		}
		if (fetched == null || fetched.length == 0) return null;
		try {
			Files.createDirectories(thumbsDir());
			writeAtomically(local, fetched);
		} catch (IOException ignored) {
		}
		return fetched;
	}

	/** The link, its server row and the hashes still waiting to go up for one local design. */
	public OpenDesignCloudState openDesignState(Path localURL) {
		String k = key(localURL);
		synchronized (lock) {
			CloudFileLink link = state.links.get(k);
			CloudFile row =
					link != null && link.fileID() != null ? state.files.get(link.fileID()) : null;
			Set<String> waiting = new HashSet<>();
			for (CloudUpload j : queue) {
				if (k.equals(j.localKey)) {
					waiting.add(j.sha256);
				}
			}
			return new OpenDesignCloudState(link, row == null ? null : row.copy(), waiting);
		}
	}

	/**
	 * A downloaded copy of a file's current revision. Downloading one does not adopt it
	 * or change the link.
	 */
	public record DownloadedRevision(CloudFile file, Path url) {}

	public DownloadedRevision downloadCurrentRevision(String id, CloudFileDownloader.Progress progress)
			throws IOException {
		CloudFile file;
		synchronized (lock) {
			CloudFile f = state.files.get(id);
			if (f == null || f.deleted) {
				throw new CloudError(
						404, "not_found", "That file is no longer in your Makivo account.");
			}
			file = f.copy();
		}
		URI address = server.fileDownloadURL(id);
		Files.createDirectories(tmpDir());
		Path temp = tmpDir().resolve(CatalogJson.uuidString(UUID.randomUUID()));
		try {
			downloader.download(address, temp, progress);
			if (!file.sha256.isEmpty() && !sha256(temp).equals(file.sha256)) {
				throw new CloudError(
						0, "download_damaged", "“" + file.name() + "” didn't download completely. Try again.");
			}
		} catch (IOException | RuntimeException e) {
			Files.deleteIfExists(temp);
			throw e;
		}
		// The temp file now belongs to the caller, who must move or delete it. On failure it has
		// already been deleted.
		return new DownloadedRevision(file, temp);
	}

	public DownloadedRevision downloadCurrentRevision(String id) throws IOException {
		return downloadCurrentRevision(id, CloudFileDownloader.Progress.none);
	}

	/**
	 * Links a local file to a server row: drops queued jobs for it that are not in
	 * flight, records the link, and refreshes its cache entry when it is the cached copy.
	 */
	public void adopt(CloudFile file, Path localURL) {
		String k = key(localURL);
		synchronized (lock) {
			for (CloudUpload job : new ArrayList<>(queue)) {
				if (k.equals(job.localKey) && !job.id.equals(inFlight)) {
					remove(job);
				}
			}
			state.links.put(k, new CloudFileLink(file.id, file.path, file.rev, file.sha256));
			CloudCacheEntry entry = state.cache.get(file.id);
			// The cache entry is refreshed only when the adopted file is the cached copy itself,
			// matched by key.
			if (entry != null && key(cacheDir().resolve(entry.file())).equals(k)) {
				state.cache.put(file.id, new CloudCacheEntry(entry.file(), file.rev, size(localURL), now.get()));
			}
			saveQuietly();
		}
	}

	// ---- destructive verbs ------------------------------------------------

	/** Moves a file to the server's trash; needs the server. */
	public void trash(String id) {
		synchronized (lock) {
			if (!state.files.containsKey(id)) return;
		}
		CloudFile row = server.trashFile(id, false);
		synchronized (lock) {
			CloudFile file = state.files.get(id);
			if (file == null) return;
			file = row != null ? row.copy() : file.copy();
			// A successful call that returns no row is still applied locally.
			if (row == null) { // no row came back: stamp the trash time locally
				file.deletedAt = now.get();
			}
			file.deleted = true;
			state.files.put(id, file);
		}
		refreshUsage();
		save();
	}

	public void deleteNow(String id) {
		synchronized (lock) {
			if (!state.files.containsKey(id)) return;
		}
		server.trashFile(id, true);
		synchronized (lock) {
			state.files.remove(id);
			// The local row and its cached copy go at once, without waiting for a pull to report
			// the purge.
			CloudCacheEntry e = state.cache.remove(id);
			if (e != null) {
				deleteTree(cacheDir().resolve(e.file()).getParent());
			}
		}
		refreshUsage();
		save();
	}

	public void restore(String id) {
		synchronized (lock) {
			if (!state.files.containsKey(id)) return;
		}
		CloudFile row = server.restoreFile(id);
		synchronized (lock) {
			CloudFile file = state.files.get(id);
			if (file == null) return;
			file = row != null ? row.copy() : file.copy();
			file.deleted = false;
			file.deletedAt = null;
			file.purgeAt = null;
			state.files.put(id, file);
		}
		refreshUsage();
		save();
	}

	// ---- sign-out / teardown ----------------------------------------------

	/**
	 * Erases this device's CloudFiles data for the account: staging, cache, thumbnails,
	 * queue and state. Cache folders holding a pinned file survive in place. The server
	 * is not asked to discard anything.
	 */
	public void forgetEverything(Set<String> pinned) {
		synchronized (lock) {
			queue.clear();
			Set<String> keepFolders = new HashSet<>();
			for (CloudCacheEntry e : state.cache.values()) {
				Path f = cacheDir().resolve(e.file());
				// Pins are matched by file key, but what is kept is the whole folder holding that
				// file.
				if (pinned.contains(key(f))) {
					keepFolders.add(key(f.getParent()));
				}
			}
			// The state is replaced before the cache folders are walked, so the entries read above
			// are the only record of what was pinned.
			state = new CloudFilesState(accountID);
			for (Path dir : List.of(staging(), thumbsDir(), tmpDir())) {
				deleteTree(dir);
			}
			// Cache folders holding a pinned file stay.
			try (DirectoryStream<Path> cached = Files.newDirectoryStream(cacheDir())) {
				for (Path folder : cached) {
					if (!keepFolders.contains(key(folder))) {
						deleteTree(folder);
					}
				}
			} catch (IOException ignored) {
			}
			try {
				Files.deleteIfExists(root.resolve("state.json"));
				Files.deleteIfExists(root.resolve("queue.json"));
			} catch (IOException ignored) {
			}
			status = CloudFilesStatus.signedOut;
		}
	}

	// ---- internals --------------------------------------------------------

	private CloudFile liveRow(String path) {
		for (CloudFile f : state.files.values()) {
			// Path matches ignore case here and in pathTaken, so names differing only in case are
			// treated as the same path.
			if (!f.deleted && f.path.equalsIgnoreCase(path)) {
				return f;
			}
		}
		return null;
	}

	private boolean hasLiveBytes(String sha) {
		for (CloudFile f : state.files.values()) {
			if (!f.deleted && f.sha256.equals(sha)) {
				return true;
			}
		}
		return false;
	}

	private boolean pathTaken(String path, UUID except) {
		for (CloudFile f : state.files.values()) {
			if (f.path.equalsIgnoreCase(path)) {
				return true;
			}
		}
		for (CloudUpload j : queue) {
			if (!j.id.equals(except) && j.path.equalsIgnoreCase(path)) {
				return true;
			}
		}
		return false;
	}

	private int indexOf(UUID id) {
		for (int i = 0; i < queue.size(); i++) {
			if (queue.get(i).id.equals(id)) {
				return i;
			}
		}
		return -1;
	}

	private void remove(CloudUpload job) {
		queue.removeIf(j -> j.id.equals(job.id));
		removeStaged(job);
		saveQueueQuietly();
	}

	private void removeStaged(CloudUpload job) {
		try {
			Files.deleteIfExists(staging().resolve(job.staged));
			if (job.thumbnail != null) {
				Files.deleteIfExists(staging().resolve(job.thumbnail));
			}
		} catch (IOException ignored) {
		}
	}

	/**
	 * This matches a trailing " (from …)" with an optional " <number>" after it, on the name
	 * without its extension.
	 */
	private static final Pattern conflictSuffix = Pattern.compile(" \\(from [^()]*\\)( \\d+)?$");
	private static final Pattern numberSuffix = Pattern.compile(" \\d+$");

	static String withoutConflictSuffix(String path) {
		return strip(path, conflictSuffix);
	}

	static String withoutNumber(String path) {
		return strip(path, numberSuffix);
	}

	private static String strip(String path, Pattern pattern) {
		String name = CloudFilePaths.lastPathComponent(path);
		String ext = CloudFilePaths.pathExtension(name);
		// Only the stem is stripped; the extension and folder are put back unchanged.
		String stem = pattern.matcher(CloudFilePaths.deletingPathExtension(name)).replaceAll("");
		String file = stem + (ext.isEmpty() ? "" : "." + ext);
		String folder = CloudFilePaths.deletingLastPathComponent(path);
		return folder.isEmpty() ? file : folder + "/" + file;
	}

	/** Plain-language status for a failure. */
	static CloudFilesStatus statusFor(Throwable error) {
		if (error instanceof UncheckedIOException) {
			return CloudFilesStatus.offline;
		}
		if (error instanceof CloudError e) {
			// Sign-in problems are checked first, so a 401 is never reported as a plain problem.
			if (e.equals(CloudError.notSignedIn) || e.status == 401 || e.isEmailUnverified()) {
				return CloudFilesStatus.signedOut;
			}
			if (e.status == 507 || "quota_exceeded".equals(e.code) || "over_quota".equals(e.code)
					|| "quota".equals(e.code)) {
				return CloudFilesStatus.overQuota;
			}
			// Status 0 means no HTTP answer and is reported as offline, except for the
			// "unreadable" code, which falls through to a problem.
			if (e.status == 0 && !"unreadable".equals(e.code)) {
				return CloudFilesStatus.offline;
			}
			if (e.status >= 500) {
				return CloudFilesStatus.problem(
						"The Makivo server couldn't take your files just now. They're safe on this device and will go up later.");
			}
			return CloudFilesStatus.problem(e.message);
		}
		String m = error.getMessage();
		return CloudFilesStatus.problem(m != null && !m.isEmpty() ? m : error.getClass().getSimpleName());
	}

	/** Lowercase hex SHA-256 of a file's bytes. */
	public static String sha256(Path url) throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		byte[] buffer = new byte[1 << 20];
		try (InputStream in = Files.newInputStream(url)) {
			int n;
			// read returns -1 at the end and never 0 for a non-empty buffer, so "> 0" ends exactly
			// at end of file.
			while ((n = in.read(buffer)) > 0) {
				digest.update(buffer, 0, n);
			}
		}
		StringBuilder b = new StringBuilder(64);
		for (byte x : digest.digest()) {
			// Two lowercase hex digits per byte, high nibble first: 0x3f gives "3f", for 64
			// characters in all.
			b.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
		}
		return b.toString();
	}

	static long size(Path url) {
		try {
			return Files.size(url);
		} catch (IOException e) {
			// An unreadable or missing file counts as 0 bytes, so it passes the size limit and
			// fails later when it is copied.
			return 0;
		}
	}

	private static void deleteTree(Path p) {
		// Links are not followed, so a symlink is deleted itself and whatever it points to is left
		// in place.
		if (p == null || !Files.exists(p, LinkOption.NOFOLLOW_LINKS)) {
			return;
		}
		try {
			if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
				try (DirectoryStream<Path> s = Files.newDirectoryStream(p)) {
					for (Path c : s) {
						deleteTree(c);
					}
				}
			}
			Files.deleteIfExists(p);
		} catch (IOException ignored) {
		}
	}

	/** Writes to a temporary sibling, then moves it into place, atomically where the file system allows. */
	private static void writeAtomically(Path to, byte[] data) throws IOException {
		Path tmp = to.resolveSibling(
				"." + to.getFileName() + "." + CatalogJson.uuidString(UUID.randomUUID()) + ".tmp");
		Files.write(tmp, data);
		try {
			// When an atomic move is not supported, a plain replacing move is used instead.
			Files.move(tmp, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			Files.move(tmp, to, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private void save() {
		synchronized (lock) {
			try {
				writeAtomically(root.resolve("state.json"), state.encode());
				// The queue is written in the same save, so the state and the queue on disk are
				// updated together.
				saveQueue();
			} catch (IOException e) {
				throw new DiskError(e);
			}
		}
	}

	private void saveQuietly() {
		try {
			save();
		} catch (DiskError ignored) {
		}
	}

	private void saveQueue() throws IOException {
		synchronized (lock) {
			List<Map<String, Object>> list = new ArrayList<>();
			for (CloudUpload u : queue) {
				list.add(u.json());
			}
			writeAtomically(root.resolve("queue.json"), BurinJson.encode(list));
		}
	}

	private void saveQueueQuietly() {
		try {
			saveQueue();
		} catch (IOException ignored) {
		}
	}
}
