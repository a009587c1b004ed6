/*
 * Normalizes a PackageInfo in place: each component is pointed at the package's ApplicationInfo,
 * and split names and gids become empty arrays when missing.
 */
package com.elvero.ipc;

import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;

/** Fix-ups of a PackageInfo that came from the package service. */
public final class PackageInfoUtils {

  private PackageInfoUtils() {
  }

  /**
   * Gives every component the package's own ApplicationInfo and empty arrays where the lists
   * are missing (the shape the fallback info has). Mutates in place; null passes through.
   */
  public static PackageInfo fixUp(final PackageInfo info) {
    if (info == null) {
      return null;
    }
    // Without a package ApplicationInfo there is nothing to link, so the components keep whatever
    // they had.
    if (info.applicationInfo != null) {
      link(info, info.activities);
      link(info, info.receivers);
      link(info, info.services);
      link(info, info.providers);
    }
    if (info.splitNames == null) {
      // Empty rather than null, so readers can loop over it without a null check.
      info.splitNames = new String[0];
    }
    if (info.gids == null) {
      info.gids = new int[0];
    }
    return info;
  }

  private static void link(final PackageInfo info, final ComponentInfo[] components) {
    if (components != null) {
      for (final ComponentInfo component : components) {
        // Null entries inside an array are skipped instead of failing the whole fix-up.
        if (component != null) {
          component.applicationInfo = info.applicationInfo;
        }
      }
    }
  }
}
