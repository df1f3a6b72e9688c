package com.evmevik.burin.core.machine;

import com.evmevik.burin.core.BurinException;

/**
 * Failure opening or driving a machine serial port. A busy port is reported as held by another
 * app rather than as a bare error code.
 */
public final class SerialPortError extends BurinException {

  public enum Kind { open, configure, write, closed }

  /** {@code EBUSY} (16) — the port is exclusively locked by another process. */
  public static final int EBUSY = 16;

  public final Kind kind;
  public final String path;
  public final int errno;
  public final String reason;

  public SerialPortError(Kind kind, String path, int errno, String reason) {
    super(describe(kind, path, errno, reason));
    this.kind = kind;
    this.path = path;
    this.errno = errno;
    this.reason = reason;
  }

  public static SerialPortError open(String path, int errno, String reason) {
    return new SerialPortError(Kind.open, path, errno, reason);
  }

  public static SerialPortError configure(String path, int errno, String reason) {
    return new SerialPortError(Kind.configure, path, errno, reason);
  }

  public static SerialPortError write(int errno, String reason) {
    return new SerialPortError(Kind.write, null, errno, reason);
  }

  public static SerialPortError closed() {
    // Has no path or errno; its message uses neither.
    return new SerialPortError(Kind.closed, null, 0, null);
  }

  /** The user-facing message for a failure. */
  static String describe(Kind kind, String path, int errno, String reason) {
    // Falls back to the numeric code when the backend gives no text.
    String why = reason == null ? ("error " + errno) : reason;
    return switch (kind) {
      // A busy port names the likely culprit instead of showing the code, since the fix is to quit
      // the other program.
      case open -> errno == EBUSY
          ? path + " is in use by another app. Quit LightBurn or any other sender and try again."
          : "Couldn't open " + path + ": " + why + ".";
      case configure -> "Couldn't set up " + path + ": " + why + ".";
      case write -> "Couldn't send to the machine: " + why + ".";
      case closed -> "The connection is closed.";
    };
  }
}
