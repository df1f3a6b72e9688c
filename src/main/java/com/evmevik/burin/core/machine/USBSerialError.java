package com.evmevik.burin.core.machine;

import com.evmevik.burin.core.BurinException;

import java.util.Locale;

/**
 * Failure driving a USB serial link. {@code gone} is the recoverable case: the cable or power
 * was pulled, and the user is told to reconnect rather than shown an error code.
 */
public final class USBSerialError extends BurinException {

  public enum Kind { gone, open, write, closed }

  public final Kind kind;
  public final int code;

  public USBSerialError(Kind kind, int code) {
    super(describe(kind, code));
    this.kind = kind;
    this.code = code;
  }

  static String describe(Kind kind, int errorCode) {
    return switch (kind) {
      // This message ignores the code, since reconnecting is the remedy.
      case gone -> "The machine is no longer on the USB port. Plug it in, switch it on, and press Refresh.";
      case open -> "Couldn't open the USB connection (" + code(errorCode) + ").";
      case write -> "Couldn't send to the machine (" + code(errorCode) + ").";
      case closed -> "The connection is closed.";
    };
  }

  /** The return code as {@code error 0x%08x}. */
  static String code(int errorCode) {
    // Eight hex digits with Locale.ROOT, so negative codes print as their unsigned 32-bit pattern,
    // e.g. -1 as 0xffffffff.
    return String.format(Locale.ROOT, "error 0x%08x", errorCode);
  }
}
