/*
 * Answers questions about the running Android release from Build.VERSION.SDK_INT: two fixed
 * threshold checks, R and Tiramisu, and a tag naming the release.
 */
package com.elvero.ipc;

import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Checks of the running Android release. */
public final class BuildVersionCheck {

  private BuildVersionCheck() {
  }

  public static boolean isAtLeastR() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
  }

  public static boolean isNewApi() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
  }

  /** The release's code name as Build.VERSION_CODES spells it, or its API level where none fits. */
  public static String getVersionTag() {
    // Scans the public static int constants of VERSION_CODES and returns the name of the first one
    // equal to the running level. Where none matches, it falls back to the number itself, so a
    // level of 34 with no matching constant gives "34".
    for (final Field field : Build.VERSION_CODES.class.getFields()) {
      try {
        if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class
            && field.getInt(null) == Build.VERSION.SDK_INT) {
          return field.getName();
        }
      } catch (final IllegalAccessException ignored) {
        // public constants: not reached
      }
    }
    return String.valueOf(Build.VERSION.SDK_INT);
  }
}
