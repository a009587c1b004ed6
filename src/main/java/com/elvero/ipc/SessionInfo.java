/*
 * Plain holder that SessionManager.getSession fills; its list holds zero or one process.
 */
package com.elvero.ipc;

import android.app.ActivityManager;

import java.util.List;

/** One running clone (package and user) and its processes. */
public final class SessionInfo {

  public List<ActivityManager.RunningAppProcessInfo> processes;
}
