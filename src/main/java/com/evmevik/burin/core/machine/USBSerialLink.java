package com.evmevik.burin.core.machine;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A USB machine link. The backend is an {@linkplain #install(Provider) installed Provider};
 * while none is installed, enumeration reports nothing. Errors are {@link USBSerialError}.
 */
public interface USBSerialLink extends MachineLink {

  /** A discovered USB device. */
  record Device(String id, String name, long entryID) {}

  /** A backend: enumerates candidate devices and opens a link. */
  interface Provider {
    List<Device> available();
    USBSerialLink link(Device device);
  }

  /** USB {@code vid:pid} → human name. */
  Map<String, String> knownControllers = Map.of(
      "04d8:000a", "Next Wave Shark (Piranha controller)");

  final class Registry {
    static volatile Provider provider;
    private Registry() {}
  }

  Device device();

  static void install(Provider provider) {
    Registry.provider = provider;
  }

  /** Candidate devices, or empty if no backend is installed. */
  static List<Device> available() {
    Provider p = Registry.provider;
    return p == null ? List.of() : p.available();
  }

  /** Display name from the USB product string, known controller ids and the bridge chip. */
  static String displayName(String product, String chip, Integer vendor, Integer productID) {
    String name = product == null ? "" : product.strip();
    if (vendor != null && productID != null) {
      // Lowercase, zero-padded hex, so vendor 0x4D8 and product 0xA give "04d8:000a".
      String key = String.format(Locale.ROOT, "%04x:%04x", vendor, productID);
      String known = knownControllers.get(key);
      // A known controller name goes first, with the product string kept after it.
      if (known != null) name = name.isEmpty() ? known : known + " · " + name;
    }
    // The fallback comes after the known-controller lookup, so it is used only when neither source
    // gave a name.
    if (name.isEmpty()) name = "USB serial device";
    // The chip is added only when the name does not already contain it, ignoring case, so it is
    // never shown twice.
    if (chip != null && !name.toLowerCase(Locale.ROOT).contains(chip.toLowerCase(Locale.ROOT))) {
      name = name + " (" + chip + ")";
    }
    return name;
  }
}
