/*
 * Validates a path string and returns its normalized form, so later uses and comparisons see one
 * spelling per path. Bad input is refused with an IllegalArgumentException that names the label.
 */
package com.elvero.ipc;

import java.io.File;
import java.nio.file.InvalidPathException;

/** Checks on path strings before they are used or compared. */
public final class ByteChecks {

  private ByteChecks() {
  }

  /**
   * The path with "." and ".." parts and doubled separators resolved.
   *
   * @param label names the value in the exception
   * @throws IllegalArgumentException when the path is null, empty, holds a NUL byte or is no path
   */
  public static String normalizePath(final String path, final String label) {
    if (path == null || path.isEmpty() || path.indexOf('\0') >= 0) {
      throw new IllegalArgumentException(label + ": " + path);
    }
    try {
      // Normalization is lexical only and symlinks are not resolved: "a/./b//c/../d" becomes
      // "a/b/d", while a leading ".." of a relative path stays.
      return new File(path).toPath().normalize().toString();
    } catch (InvalidPathException e) {
      throw new IllegalArgumentException(label + ": " + path, e);
    }
  }
}
