package com.elvero.sdk;

import android.content.Context;

/**
 * Called when a clone process is ready.
 */
@FunctionalInterface
public interface GuestReadyCallback {
    void onGuestReady(Context context, String packageName, String processName, int userId);
}
