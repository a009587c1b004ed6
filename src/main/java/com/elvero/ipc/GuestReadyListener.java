/*
 * Callback interface for a guest process becoming ready, carrying its package, process name,
 * context and user.
 */
package com.elvero.ipc;

import android.content.Context;

/** Told when a clone's guest process has been bound and is ready. */
public interface GuestReadyListener {
  void onGuestReady(String packageName, String processName, Context context, int userId);
}
