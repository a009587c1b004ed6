/*
 * Passes value and key straight to StringDecryptor.decrypt and returns its result unchanged.
 */
package com.elvero.ipc;

/** Hidden-string helper; hands on to {@link StringDecryptor}. */
public final class StringDecoder {

  private StringDecoder() {
  }

  public static String decode(final String value, final String key) {
    return StringDecryptor.decrypt(value, key);
  }
}
