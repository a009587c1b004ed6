/*
 * Probes hidden-API reachability on every call by looking up ActivityThread.currentActivityThread.
 * Failing to find or link the class or method means unavailable.
 */
package com.elvero.ipc;

/** Reflection helpers. */
public final class ReflectUtil {

  private ReflectUtil() {
  }

  /** Whether the framework's hidden classes can be reached by reflection in this process. */
  public static boolean isHiddenApiAvailable() {
    try {
      Class.forName("android.app.ActivityThread").getDeclaredMethod("currentActivityThread");
      return true;
    } catch (final ReflectiveOperationException | LinkageError e) {
      return false;
    }
  }
}
