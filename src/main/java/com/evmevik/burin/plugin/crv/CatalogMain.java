/*
 * Parses the burin-catalog command line and runs one of three commands. build hands a designs
 * folder to CatalogBuilder and prints its report. list decodes an index and prints one line per
 * entry. publish signs in to a library server and uploads each entry whose title is not already
 * there. main calls run, which returns an exit status or throws Exit on bad arguments. Index,
 * design and thumbnail bytes all come through read, and an error inside a command is printed as
 * one line and becomes status 1.
 */
package com.evmevik.burin.plugin.crv;

import com.evmevik.burin.core.BurinException;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.catalog.CatalogBuilder;
import com.evmevik.burin.core.catalog.CatalogClient;
import com.evmevik.burin.core.catalog.CatalogEntry;
import com.evmevik.burin.core.catalog.CatalogIndex;
import com.evmevik.burin.core.catalog.CloudDesign;
import com.evmevik.burin.core.catalog.CloudError;
import com.evmevik.burin.core.catalog.CloudPage;
import com.evmevik.burin.core.catalog.CloudSession;
import com.evmevik.burin.core.catalog.CloudSignUp;
import com.evmevik.burin.core.catalog.CloudSubmission;
import com.evmevik.burin.core.catalog.CloudTransports;
import com.evmevik.burin.core.extensions.ImporterRegistry;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * {@code burin-catalog} — turns a folder of designs into a catalog, lists a catalog, and
 * shares a catalog on a Burin Library server under one account.
 *
 * <pre>
 * burin-catalog build &lt;designs> &lt;output> [--name N] [--summary S] [--homepage URL] [--thumb-size N]
 * burin-catalog list &lt;index.json | location&gt;
 * burin-catalog publish &lt;index.json | location&gt; --server URL --email E --password P [--name N]
 * </pre>
 */
public final class CatalogMain {

	/**
	 * Unchecked carrier for an exit status, so a usage error found deep in argument parsing ends
	 * the run without each caller returning a code; main catches it and exits with its status.
	 */
	static final class Exit extends RuntimeException {
	private static final long serialVersionUID = 1L;

	final int status;

		Exit(int status) {
			super(null, null, false, false); // no message, no stack trace
			this.status = status;
		}
	}

	private CatalogMain() {
	}

	/**
	 * stdout is flushed before System.exit so lines printed by run are written out before the
	 * process ends.
	 */
	public static void main(String[] args) {
		int status;
		try {
			status = run(args);
		} catch (Exit e) {
			status = e.status;
		}
		System.out.flush();
		System.exit(status);
	}


	/**
	 * Returns the Exit instead of throwing it, so callers write throw usage() and the compiler
	 * sees the branch end there; the help text goes to stderr and the status is 2.
	 */
	static Exit usage() {
		System.err.print("""
			usage: burin-catalog build <designs-folder> <output-folder> [--name NAME] [--summary TEXT] [--homepage URL]
			       burin-catalog list <index.json | folder>
			       burin-catalog publish <index.json | folder> --server URL --email EMAIL --password PASSWORD [--name NAME]

			build: every SVG, DXF, .burin or .crv file under the designs folder becomes a catalog entry; the
			       first folder level is its category and an optional < file>.json next to it gives the title,
			       summary, creator, license, tags, featured and version. A catalog.json at the top names the
			       catalog and sets defaults. The output folder gets index.json, files/ and thumbs/.
			list:  prints the entries of a catalog.
			publish: shares every entry of a built catalog on a Burin Library server under one account
			       (created if it doesn't exist), with its thumbnail, and features the featured ones when the
			       account may. Designs the account already has with the same title are skipped.

			""");
		return new Exit(2);
	}


	/**
	 * Registers the CRV project importer on a new ImporterRegistry for build to pass to
	 * CatalogBuilder.
	 */
	static ImporterRegistry importers() {
		ImporterRegistry registry = new ImporterRegistry();
		registry.register(new CRVProjectImporter());
		return registry;
	}


	/**
	 * A BurinException reports its errorDescription; any other exception reports getMessage.
	 */
	private static String message(Throwable e) {
		return e instanceof BurinException burin ? burin.errorDescription() : e.getMessage();
	}


	/** Runs the command, returning its exit status. Throws {@link Exit} on a usage error. */
	static int run(String[] args) {
		if (args.length == 0) {
			throw usage();
		}
		String command = args[0];
		switch (command) {
			case "build" -> {
				List<String> positional = new ArrayList<>();
				CatalogBuilder.Options options = new CatalogBuilder.Options();
				// Flags may sit anywhere among the positionals; each flag takes the next argument
				// through value, which throws the usage Exit when none is left.
				for (int i = 1; i < args.length; i++) {
					String arg = args[i];
					switch (arg) {
						case "--name" -> options.name = value(args, ++i);
						case "--summary" -> options.summary = value(args, ++i);
						case "--homepage" -> options.homepage = value(args, ++i);
						// A value that is not an integer is ignored, so --thumb-size big leaves
						// thumbnailSize as Options already had it.
						case "--thumb-size" -> {
							String v = value(args, ++i);
							try {
								options.thumbnailSize = Integer.parseInt(v);
							} catch (NumberFormatException ignore) {
							}
						}
						// Any other token, unknown flags included, counts as positional, so build
						// a b --foo has three positionals and fails the check below.
						default -> positional.add(arg);
					}
				}
				if (positional.size() != 2) {
					throw usage();
				}
				Path designs = Path.of(positional.get(0)).toAbsolutePath();
				Path output = Path.of(positional.get(1)).toAbsolutePath();
				try {
					CatalogBuilder.Report report = CatalogBuilder.build(designs, output, importers(), options);
					System.out.println("Wrote " + report.index.entries.size() + " designs in "
						+ report.index.categories.size() + " categories to " + output + "/index.json");
					for (String w : report.warnings) {
						System.out.println("note: " + w);
					}
					for (String s : report.skipped) {
						System.out.println("skipped: " + s);
					}
					// An empty catalog still returns 1, even after the Wrote line has been
					// printed.
					return report.index.entries.isEmpty() ? 1 : 0;
				} catch (RuntimeException e) {
					System.err.println("error: " + message(e));
					return 1;
				}
			}
			case "list" -> {
				if (args.length != 2) {
					throw usage();
				}
				try {
					URI url = CatalogClient.indexURL(args[1]);
					CatalogIndex index = CatalogIndex.decode(read(url));
					// The updated part is left out when the index has no updated value.
					System.out.println(index.name + " — " + index.entries.size() + " designs"
						+ (index.updated != null ? ", updated " + index.updated : ""));
					for (CatalogEntry e : index.entries) {
						System.out.println("  " + e.id + "  " + e.title + "  " + e.sizeText(Units.millimeters)
							+ "  [" + e.license + "]" + (e.featured ? " ★" : ""));
					}
					return 0;
				} catch (RuntimeException | IOException e) {
					System.err.println("error: " + message(e));
					return 1;
				}
			}
			case "publish" -> {
				List<String> positional = new ArrayList<>();
				// Empty strings mark options that were not given; the check below turns a missing
				// server, email or password into the usage Exit.
				String server = "", email = "", password = "";
				String name = "Example Studio";
				for (int i = 1; i < args.length; i++) {
					String arg = args[i];
					switch (arg) {
						case "--server" -> server = value(args, ++i);
						case "--email" -> email = value(args, ++i);
						case "--password" -> password = value(args, ++i);
						case "--name" -> name = value(args, ++i);
						default -> positional.add(arg);
					}
				}
				URI base;
				// A malformed server becomes null instead of an exception. A server without a
				// scheme, such as --server localhost, parses as a bare path with no host, so it
				// also ends in the usage Exit.
				try {
					base = new URI(server);
				} catch (Exception e) {
					base = null;
				}
				if (positional.size() != 1 || base == null || base.getHost() == null || email.isEmpty() || password.isEmpty()) {
					throw usage();
				}
				try {
					publishCatalog(positional.get(0), base, email, password, name);
					return 0;
				} catch (RuntimeException | IOException e) {
					System.err.println("error: " + message(e));
					return 1;
				}
			}
			default -> throw usage();
		}
	}


	/**
	 * Callers pass the index already moved past the flag, so build a b --name asks for index 4 of
	 * 4 and throws the usage Exit.
	 */
	private static String value(String[] args, int i) {
		if (i >= args.length) {
			throw usage();
		}
		return args[i];
	}


	/** Reads a file the index points at — over HTTP, or from disk for a local build. */
	static byte[] read(URI url) throws IOException {
		// A file URI, as a local build gives, is read straight from disk; any other scheme goes
		// over HTTP.
		if ("file".equalsIgnoreCase(url.getScheme())) {
			return Files.readAllBytes(Path.of(url));
		}
		// Each call builds and closes its own HttpClient, which follows normal redirects.
		try (HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()) {
			HttpResponse<byte[]> response = client.send(HttpRequest.newBuilder(url).GET().build(),
				HttpResponse.BodyHandlers.ofByteArray());
			// Only 2xx is accepted, e.g. 404 / 100 = 4 gives an IOException naming the status and
			// URL.
			if (response.statusCode() / 100 != 2) {
				throw new IOException("HTTP " + response.statusCode() + " for " + url);
			}
			return response.body();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
	}


	/**
	 * Shares every entry of an index on a server under one account (created if it doesn't exist).
	 * Designs the account already has with the same title are skipped.
	 */
	static void publishCatalog(String path, URI base, String email, String password, String name) throws IOException {
		URI indexURL = CatalogClient.indexURL(path);
		CatalogIndex index = CatalogIndex.decode(read(indexURL));
		CloudSession session = new CloudSession(base, null, "0.1", "burin-catalog", CloudTransports.urlSession, t -> {});
		// Sign in, or create the account on the first run.
		try {
			session.login(email, password);
		} catch (CloudError e) {
			// Only a 401 from login leads to registering; any other server error goes up to run,
			// which prints it and returns 1.
			if (e.status != 401) {
				throw e;
			}
			// When sign-up needs the email confirmed, a 403 CloudError carrying the server's
			// instruction stops the run with status 1; otherwise publishing goes on with the same
			// session.
			if (session.register(email, password, name) instanceof CloudSignUp.CheckEmail check) {
				throw new CloudError(403, "email_unverified",
					"Created the account " + email + ". " + check.needed().message() + " Then run burin-catalog again.");
			}
			System.out.println("Created the account " + email);
		}
		// Titles already on the server under this account — not to publish twice.
		Set<String> have = new HashSet<>();
		String cursor = null;
		// Starts with a null cursor and pages until nextCursor is null; designs whose status is
		// removed are not collected, so their titles can be published again.
		do {
			CloudPage page = session.myDesigns(cursor);
			for (CloudDesign d : page.items()) {
				if (!"removed".equals(d.status)) {
					have.add(d.entry.title);
				}
			}
			cursor = page.nextCursor();
		} while (cursor != null);

		int published = 0, featured = 0, skipped = 0;
		for (CatalogEntry e : index.entries) {
			// Matching is by exact title only, and the set is not updated while publishing, so two
			// catalog entries sharing a title not yet on the server are both published.
			if (have.contains(e.title)) {
				skipped++;
				continue;
			}
			// File and thumbnail paths resolve against the index's own URI, so a local build is
			// read from disk and a remote one over HTTP; an entry missing either is passed over
			// without adding to skipped.
			URI fileURL = CatalogIndex.url(e.file, indexURL);
			URI thumbURL = e.thumbnail == null ? null : CatalogIndex.url(e.thumbnail, indexURL);
			if (fileURL == null || thumbURL == null) {
				System.out.println("skipped " + e.id + ": no file or thumbnail");
				continue;
			}
			String filePath = fileURL.getPath();
			// The upload filename is the last path segment, e.g. /cat/files/owl.svg gives owl.svg;
			// a path with no slash stays whole because lastIndexOf returns -1 and the substring
			// starts at 0.
			String filename = filePath == null ? "" : filePath.substring(filePath.lastIndexOf('/') + 1);
			CloudSubmission submission = new CloudSubmission(e.title, e.summary, e.category, e.license,
				e.tags, filename, read(fileURL), read(thumbURL), e.width, e.height);
			// Entries are uploaded one by one, so a failure partway leaves the earlier ones on the
			// server, and a rerun skips them by title.
			CloudDesign d = session.publish(submission);
			published++;
			if (e.featured) {
				try {
					// A 403 from featuring only prints a note and the design stays published; any
					// other error stops the run.
					session.moderate("design", d.id(), "feature");
					featured++;
				} catch (CloudError err) {
					if (err.status != 403) {
						throw err;
					}
					System.out.println("note: " + email + " may not feature designs, so "
						+ e.title + " is not featured");
				}
			}
			System.out.println("published " + e.title + " → " + d.id());
		}
		System.out.println("Published " + published + " designs (" + featured + " featured), skipped "
			+ skipped + " already there, on " + base);
	}
}
