/*
 * Carries a failed licence check together with a Reason, so callers can branch on a network,
 * configuration or verification failure without parsing the message.
 */
package com.elvero.license;

/** A licence check that failed, with the reason it failed for. */
public class LicenseException extends Exception {

  public enum Reason {
    NETWORK,
    CONFIGURATION,
    VERIFICATION
  }

  private final Reason reason;

  public LicenseException(final Reason reason, final String message) {
    super(message);
    this.reason = reason;
  }

  public LicenseException(final Reason reason, final String message, final Throwable cause) {
    super(message, cause);
    this.reason = reason;
  }

  public Reason getReason() {
    return reason;
  }
}
