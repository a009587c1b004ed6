/*
 * The key is never read, and a null value comes back as an empty string rather than as null.
 */
package com.elvero.ipc;

/**
 * Hidden-string helper. It decodes nothing: the text it is handed is the text it gives back.
 * {@link StringDecoder} and {@link Refactors} hand on to it.
 */
public final class StringDecryptor {

  private StringDecryptor() {
  }

  public static String decrypt(final String value, final String key) {
    return value == null ? "" : value;
  }
}
