package com.evmevik.burin.core.machine;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Consumer;

/**
 * Finds Makivo Laser Servers on the local network by browsing for
 * {@code _burinlaser._tcp} services. The platform installs the
 * {@link Discovery} that does the browsing.
 */
public final class LaserServerBrowser {
	/**
	 * Volatile, so an install on one thread is seen by start and resolve on another without a
	 * lock.
	 */
	private static volatile Discovery discovery;

	/** The platform's service browsing and resolution. */
	public interface Discovery
	{
		/**
		 * Resolves the service to an address, or null when it can't.
		 */
		default InetSocketAddress resolve(RemoteLaserConnection.Endpoint.Service service) { return null; }

		/**
		 * Starts browsing for services of this type and delivers the current
		 * set of service names through {@code onNames} as it changes. Closing
		 * the result stops browsing.
		 */
		AutoCloseable browse(String serviceType, java.util.function.Consumer<List<String>> onNames);
	}

	/** Install before the first {@link #start}; a later call replaces it without restarting a running browser. */
	public static void install(Discovery d) { discovery = d; }
	public static Discovery discovery() { return discovery; }
	/** Resolves through the installed {@link Discovery}; null when none is installed. */
	static InetSocketAddress resolve(RemoteLaserConnection.Endpoint.Service service) {
		// Read once into a local, so a concurrent install can't swap the discovery between the
		// null check and the call.
		Discovery d = discovery;
		return d == null ? null : d.resolve(service);
	}

	/**
	 * Called with the sorted service names each time the set of
	 * discovered servers changes.
	 */
	public volatile Consumer<List<String>> onChange;

	private java.lang.AutoCloseable browser;

	/** Stops browsing. */
	public synchronized void stop()
	{
		// The field is cleared before close, so a close that fails or calls back in still leaves
		// the browser stopped and a later start free to begin again.
		var b = browser;
		browser = null;
		if (b != null)
		{
			// A close failure is swallowed because browsing is over either way.
			try { b.close(); } catch (Exception ignored) { }
		}
	}

	/**
	 * Starts browsing; does nothing when already browsing or when no
	 * {@link Discovery} is installed.
	 */
	public synchronized void start()
	{
		// Guards against a second browse, which would deliver names twice.
		if (browser != null) return;
		Discovery d = discovery;
		if (d == null) return;
		// The callback may run on the discovery's thread; the handler is read once per delivery,
		// so setting onChange applies from the next change.
		browser = d.browse("_burinlaser._tcp", names -> {
			Consumer<List<String>> handler = onChange;
			// TreeSet sorts the names and drops duplicates, and the result is a fresh list the
			// handler may keep or change.
			if (handler != null) handler.accept(new ArrayList<>(new TreeSet<>(names)));
		});
	}
}
