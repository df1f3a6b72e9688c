package com.evmevik.burin.core.machine;

import com.evmevik.burin.core.BurinException;

/**
 * Why the serial channel failed. open/configure carry the failing device path, so the
 * message names which adapter is meant; the reason, when there is one, reaches the user.
 */
public final class SerialPortError extends BurinException {
  public enum Kind {
    open, configure, write, closed
  }

  /** errno for a device held by another process. */
  public static final int EBUSY = 16;

  public final Kind kind;
  public final String path;
  public final int errno;
  public final String reason;

  public SerialPortError(Kind kind, String path, int errno, String reason) {
    // The message is built before the fields are set, from the same arguments.
    super(describe(kind, path, errno, reason));
    this.kind = kind;
    this.path = path;
    this.errno = errno;
    this.reason = reason;
  }

  public static SerialPortError open(String path, int errno, String reason) {
    return new SerialPortError(Kind.open, path, errno, reason); }
  public static SerialPortError configure(String path, int errno, String reason) {
    return new SerialPortError(Kind.configure, path, errno, reason); }
  public static SerialPortError write(int errno, String reason) {
    // Write and closed errors carry no device path.
    return new SerialPortError(Kind.write, null, errno, reason); }
  public static SerialPortError closed() {
    return new SerialPortError(Kind.closed, null, 0, null); }

  static String describe(Kind kind, String path, int errno, String reason) {
    // The reason wins over the errno. The bare number is shown only when no reason is given.
    String why = reason == null ? "error " + errno : reason;
    return switch (kind) {
      // EBUSY gets its own message, which sends the user to quit the other sender holding the
      // port. The errno is not shown in that message.
      case open -> errno == EBUSY
          ? path + " is in use by another app. Quit any other laser or CNC sender and try again."
          : "Couldn't open " + path + ": " + why + ".";
      case configure -> "Couldn't set up " + path + ": " + why + ".";
      case write -> "Couldn't send to the machine: " + why + ".";
      case closed -> "The connection is closed.";
    };
  }
}
