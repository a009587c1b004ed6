/*
 * Closes a stream or other Closeable without throwing: null is ignored and an IOException from
 * close is swallowed.
 */
package com.elvero.ipc;

import java.io.Closeable;
import java.io.IOException;

public final class StreamUtils {

  private StreamUtils() {
  }

  public static void closeQuietly(final Closeable closeable) {
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (final IOException ignored) {
      // nothing left to do with a stream that will not close
    }
  }
}
