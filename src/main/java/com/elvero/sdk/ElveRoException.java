/*
 * An unchecked exception for the public API that pairs a message with a Code. Callers tell
 * failures apart through getCode rather than by exception type, and the cause constructor keeps
 * the underlying exception chained.
 */
package com.elvero.sdk;

/** Thrown by the public API, with a code that says which kind of failure it is. */
public class ElveRoException extends RuntimeException {

  public enum Code {
    QUERY_FAILED,
    WRONG_PROCESS,
    NOT_INITIALIZED,
    UNSUPPORTED_DEVICE_ABI,
    LAUNCH_FAILED,
    UNSUPPORTED_APP_ABI,
    STOP_FAILED,
    PACKAGE_NOT_FOUND,
    INVALID_APK,
    SPLIT_APK_UNSUPPORTED,
    INSTALL_FAILED,
    LICENSE_NETWORK,
    LICENSE_NOT_CONFIGURED,
    LICENSE_DENIED
  }

  private final Code code;

  public ElveRoException(final Code code, final String message) {
    super(message);
    this.code = code;
  }

  public ElveRoException(final Code code, final String message, final Throwable cause) {
    super(message, cause);
    this.code = code;
  }

  public Code getCode() {
    return code;
  }
}
