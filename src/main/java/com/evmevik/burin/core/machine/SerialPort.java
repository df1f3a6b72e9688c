package com.evmevik.burin.core.machine;

import java.util.List;
import java.util.Objects;

/**
 * A machine serial port. The backend is supplied by {@linkplain #install(Provider) installing a
 * Provider}; while none is installed, discovery reports nothing and {@link #of} throws.
 */
public interface SerialPort extends MachineLink {

  /** The port's device path. */
  String path();

  /** Whether the port is currently open. */
  boolean isOpen();

  /** A backend: enumerates candidate device paths and opens ports. */
  interface Provider {
    /** Candidate serial device paths. */
    List<String> available();
    /** Opens the port at {@code path}. */
    SerialPort port(String path);
  }

  final class Registry {
    /**
     * Volatile so a provider installed on one thread is seen by callers on other threads.
     */
    static volatile Provider provider;
    private Registry() {}
  }

  static void install(Provider provider) {
    Registry.provider = provider;
  }

  /** Candidate ports, or empty if no backend is installed. */
  static List<String> available() {
    // Read once into a local so a concurrent install cannot swap the provider between the null
    // check and the call.
    Provider p = Registry.provider;
    return p == null ? List.of() : p.available();
  }

  static SerialPort of(String path) {
    // Fails fast with a message naming install rather than a bare null dereference.
    Provider p = Objects.requireNonNull(Registry.provider, "No serial port provider installed (SerialPort.install)");
    return p.port(path);
  }

  static Provider provider() {
    return Registry.provider;
  }
}
