/*
 * Holds how a machine connects and converts it to and from JSON and to a TCP target. fromJson
 * starts from the USB defaults and overwrites only the keys present. It throws a DecodingError for
 * an unknown kind or Wi-Fi mode. toJson writes back all six fields. tcpTarget turns a Wi-Fi
 * connection into a host and port and leaves other kinds without one.
 */
package com.evmevik.burin.core.machine;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evmevik.burin.core.catalog.CatalogJson;

import java.util.Objects;

/**
 * How a machine connects: USB cable (the default), Wi-Fi or a Makivo
 * Laser Server. Wi-Fi either joins the laser's own network, where the
 * machine sits at its access point's address, or reaches the machine on
 * the user's network by the host name or IP address entered.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({"kind", "wifi", "ssid", "password", "address", "port"})
public final class MachineConnection {

	public static final String accessPointHost = "192.168.4.1";
	public static final int defaultPort = 23;
	public static final int mecpowPort = 8080;

	public static final String defaultAccessPointPassword = "12345678";

	public enum Kind {
		usb,
		wifi,
		server;

		public String label()
		{
			return switch (this) {
				case usb -> "USB cable";
				case wifi -> "Wi-Fi";
				case server -> "Makivo Laser Server (Raspberry Pi)";
			};
		}
	}

	public enum WifiMode {
		laserNetwork,
		myNetwork;

		public String label()
		{
			return this == laserNetwork ? "The laser's own network" : "My Wi-Fi network";
		}
	}

	@JsonProperty("kind") public Kind kind = Kind.usb;
	@JsonProperty("wifi") public WifiMode wifi = WifiMode.myNetwork;
	@JsonProperty("ssid") public String ssid = "";
	@JsonProperty("password") public String password = "";
	@JsonProperty("address") public String address = "";
	// Stored as given; it is clamped to the port range only when tcpTarget builds a Target.
	@JsonProperty("port") public int port = defaultPort;

	/** Creates USB defaults for deserializers. */
	public MachineConnection()
	{
		this(Kind.usb, WifiMode.myNetwork, "", "", "", defaultPort);
	}

	public MachineConnection(Kind kind, WifiMode wifi, String ssid, String password, String address, int port)
	{
		this.kind = kind;
		this.wifi = wifi;
		this.ssid = ssid;
		this.password = password;
		this.address = address;
		this.port = port;
	}

	public static MachineConnection usb() { return new MachineConnection(); }

	public static MachineConnection laserNetwork(String ssid, String password)
	{
		return laserNetwork(ssid, password, defaultPort);
	}

	public static MachineConnection laserNetwork(String ssid, String password, int port)
	{
		return new MachineConnection(Kind.wifi, WifiMode.laserNetwork, ssid, password, "", port);
	}

	// An empty network name with the default access-point password and defaultPort.
	public static MachineConnection laserNetwork() { return laserNetwork("", defaultAccessPointPassword); }

	public static MachineConnection myNetwork(String address, int port)
	{
		return new MachineConnection(Kind.wifi, WifiMode.myNetwork, "", "", address, port);
	}

	// Every field is an enum, a String or an int, so a field-by-field copy shares no mutable state
	// with the original.
	public MachineConnection copy() { return new MachineConnection(kind, wifi, ssid, password, address, port); }

	/** A Wi-Fi serial endpoint's target host and port, for {@link TcpLink}. */
	public record Target(String host, int port) {}

	@JsonIgnore
	public Target tcpTarget()
	{
		// USB and server connections get null, so callers must check before opening a TCP link.
		if (kind != Kind.wifi) return null;
		// Clamps the port so a bad stored value still gives a usable one: 0 becomes 1, 70000
		// becomes 65535, and 8080 stays 8080.
		int p = Math.max(1, Math.min(65535, port));
		// On the laser's own network the entered address is ignored and the fixed access-point
		// host is used.
		if (wifi == WifiMode.laserNetwork) return new Target(accessPointHost, p);
		// Hands the entered address and the clamped port to TcpLink.parse and returns its result
		// unchanged.
		return TcpLink.parse(address, p);
	}

	/** Whether the adapter must first join the machine's own access point. */
	@JsonIgnore
	public boolean joinsLaserNetwork()
	{
		return kind == Kind.wifi && wifi == WifiMode.laserNetwork;
	}

	public static MachineConnection fromJson(JsonNode c)
	{
		var m = new MachineConnection();
		// A missing or non-object node gives USB defaults instead of an error.
		if (c == null || !c.isObject()) return m;
		String kind = CatalogJson.optString(c, "kind");
		if (kind != null)
		{
			// valueOf is case-sensitive, so "USB" fails here and is rethrown as a DecodingError
			// that names the bad value.
			try { m.kind = Kind.valueOf(kind); }
			catch (IllegalArgumentException e) { throw new CatalogJson.DecodingError("Unknown connection \"" + kind + "\"."); }
		}
		String wifi = CatalogJson.optString(c, "wifi");
		if (wifi != null)
		{
			try { m.wifi = WifiMode.valueOf(wifi); }
			catch (IllegalArgumentException e) { throw new CatalogJson.DecodingError("Unknown Wi-Fi mode \"" + wifi + "\"."); }
		}
		String s;
		// Each assignment happens only when the key is present, so a partial object keeps the
		// defaults for the rest.
		if ((s = CatalogJson.optString(c, "ssid")) != null) m.ssid = s;
		if ((s = CatalogJson.optString(c, "password")) != null) m.password = s;
		if ((s = CatalogJson.optString(c, "address")) != null) m.address = s;
		Integer p;
		// Any integer is accepted here, including 0 or negative values; only tcpTarget clamps the
		// port.
		if ((p = CatalogJson.optInteger(c, "port")) != null) m.port = p;
		return m;
	}

	public ObjectNode toJson()
	{
		var o = CatalogJson.object();
		// Writes every field so that fromJson(toJson()) gives back an equal connection.
		o.put("kind", kind.name());
		o.put("wifi", wifi.name());
		o.put("ssid", ssid);
		o.put("password", password);
		o.put("address", address);
		o.put("port", port);
		return o;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (!(o instanceof MachineConnection c)) return false;
		return kind == c.kind && wifi == c.wifi && Objects.equals(ssid, c.ssid)
			&& Objects.equals(password, c.password) && Objects.equals(address, c.address)
			&& port == c.port;
	}

	@Override
	public int hashCode()
	{
		// Hashes the same six fields that equals compares, so equal connections get equal hashes.
		return Objects.hash(kind, wifi, ssid, password, address, port);
	}

	@Override
	@JsonIgnore
	public String toString()
	{
		// Prints only the kind and the Wi-Fi mode; the network name, password, address and port
		// are left out.
		return "MachineConnection(" + kind + ", " + wifi + ")";
	}
}
