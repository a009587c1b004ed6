/*
 * Tracks cloned apps in a fixed array of guest process slots, with one record per package and
 * user, guarded by the manager's own monitor. launch claims or reuses a slot and starts the stub
 * command activity carrying a fresh command id. The process that runs that activity then calls
 * attach with the same id to bind its pid and uid and to register as the slot's caller. getSession
 * reports the bound process while the system still lists its pid. stopSession frees every matching
 * slot, kills running guests and submits their exit reports. Binder lookups, activity starts,
 * kills and caller registration run outside the lock, which covers only the slot array and record
 * fields.
 */
package com.elvero.ipc;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.IInterface;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;

import com.elvero.sdk.ElveRoCommandActivity;

import java.util.ArrayList;
import java.util.List;

/** Keeps one session per (package, user) with its guest processes. */
public final class SessionManager {

  /** Guest process slots 0..49, as CallerVerifier accepts them. */
  static final int SLOT_COUNT = 50;

  /** The exit status of a stopped guest: killed (SIGKILL). */
  private static final int STATUS_KILLED = 9;

  private static final SessionManager INSTANCE = new SessionManager();

  /**
   * Indexed by slot number, so a held record's slot field equals its index, and null marks a free
   * slot; launch reuses what find returns, which keeps one record per package and user.
   */
  private final AppRecord[] slots = new AppRecord[SLOT_COUNT];

  private SessionManager() {
  }

  public static SessionManager getInstance() {
    return INSTANCE;
  }

  /**
   * Resolves the clone's launcher activity through the package service, gives the clone a slot
   * and starts the stub activity that binds it there. False when the clone is not installed or has
   * no launcher activity, or no slot is free.
   */
  public boolean launch(final String packageName, final int userId) {
    // Both package-service queries below run before the lock is taken, so the monitor is not held
    // across them; an early false here leaves no slot claimed and nothing to undo.
    final Context context = AndroidEnv.getContext();
    if (context == null || packageName == null) {
      return false;
    }
    final PackageManagerProxy packageService = AndroidEnv.getPackageService();
    final List<ResolveInfo> launchers = packageService.queryIntentActivities(
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName),
        0, null, userId);
    if (launchers == null || launchers.isEmpty()) {
      return false;
    }
    final ApplicationInfo appInfo = packageService.getApplicationInfo(packageName, 0, userId);
    if (appInfo == null) {
      return false;
    }
    final AppRecord record;
    final boolean created;
    // The lookup and the slot claim share one lock, so two launches of the same package and user
    // cannot take two slots.
    synchronized (this) {
      final AppRecord current = find(packageName, userId);
      created = current == null;
      if (created) {
        final int slot = freeSlot();
        if (slot < 0) {
          return false;
        }
        record = new AppRecord();
        record.appInfo = appInfo;
        record.userId = userId;
        record.sessionId = CallerVerifier.nextSequence();
        record.slot = slot;
        record.processName = PackageInfos.processNameForSlot(slot);
        record.appUid = appInfo.uid;
        slots[slot] = record;
      } else {
        record = current;
      }
      // Every launch, new or reused, gets a fresh command id, and attach accepts only the id now
      // stored, so a stub activity left from an earlier launch cannot bind the record.
      record.commandId = CallerVerifier.nextSequence();
    }
    final Intent intent = new Intent(context, ElveRoCommandActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra(ElveRoCommandActivity.EXTRA_COMMAND_ID,
        CommandActivityBase.commandExtra(packageName, userId, record.commandId));
    // The activity is started outside the lock; if it throws, a slot claimed by this call is
    // handed back, while a reused record keeps its slot.
    try {
      context.startActivity(intent);
    } catch (final RuntimeException e) {
      ErrorReporter.error(e);
      if (created) {
        release(record);
      }
      return false;
    }
    return true;
  }

  /**
   * The clone's running processes, with uid and importance from the system's entry for their pid
   * (a pid the system does not list is not running), or null when it has no session.
   */
  public SessionInfo getSession(final String packageName, final int userId) throws RemoteException {
    final SessionInfo session = new SessionInfo();
    session.processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
    // The running-process list is fetched before locking; a null manager or list leaves the
    // session with an empty process list rather than failing.
    final ActivityManager manager = AndroidEnv.getContext().getSystemService(ActivityManager.class);
    final List<ActivityManager.RunningAppProcessInfo> system = manager != null
        ? manager.getRunningAppProcesses() : null;
    synchronized (this) {
      final AppRecord record = find(packageName, userId);
      if (record == null) {
        return null;
      }
      // Only a running record whose pid the system still lists yields an entry: name and pid come
      // from the record, uid and importance from the system's entry.
      if (record.state == AppRecord.STATE_RUNNING && system != null) {
        for (final ActivityManager.RunningAppProcessInfo entry : system) {
          if (entry.pid == record.pid) {
            final ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                record.processName, record.pid, new String[] {packageName});
            info.uid = entry.uid;
            info.importance = entry.importance;
            session.processes.add(info);
            break;
          }
        }
      }
    }
    return session;
  }

  /** Ends the clone's processes, frees their slots and reports each exit. */
  public void stopSession(final String packageName, final int userId) {
    // Matching records leave the array under the lock and are handled afterwards, so
    // unregistering, killing and reporting never run while the monitor is held; every slot is
    // visited, not just the first match.
    final List<AppRecord> stopped = new ArrayList<AppRecord>();
    synchronized (this) {
      for (int slot = 0; slot < SLOT_COUNT; slot++) {
        final AppRecord record = slots[slot];
        if (record != null && record.userId == userId
            && record.getPackageName().equals(packageName)) {
          slots[slot] = null;
          stopped.add(record);
        }
      }
    }
    for (final AppRecord record : stopped) {
      CallerVerifier.unregisterCaller(record);
      // A record that never reached running has no bound process, so it is only unregistered and
      // marked stopped, with no kill and no report.
      final boolean running = record.state == AppRecord.STATE_RUNNING;
      record.state = AppRecord.STATE_STOPPED;
      if (!running) {
        continue;
      }
      // The snapshot is taken before the kill, so its times mark the moment of stopping.
      final AppRecord.Snapshot snapshot = new AppRecord.Snapshot(
          System.currentTimeMillis(), SystemClock.elapsedRealtime(), record.processName);
      Process.killProcess(record.pid);
      AppExitReporter.submitReport(record.processName, record.getPackageName(), record.pid,
          STATUS_KILLED, record.uid, record.startTime, SystemClock.elapsedRealtime(),
          System.currentTimeMillis(), snapshot);
    }
  }

  /**
   * Binds the process that runs the stub activity of a pending launch to its record and registers
   * it as the caller of that slot. Null when no launch waits for this command or the registration
   * fails.
   */
  AppRecord attach(final String packageName, final int userId, final long commandId,
      final IInterface callback) {
    final AppRecord record;
    synchronized (this) {
      record = find(packageName, userId);
      // A launch is pending only while the record is launching and its command id matches; an
      // unknown clone, a stale id or an already running record all give null.
      if (record == null || record.commandId != commandId
          || record.state != AppRecord.STATE_LAUNCHING) {
        return null;
      }
      record.pid = Process.myPid();
      record.uid = Process.myUid();
      record.startTime = SystemClock.elapsedRealtime();
      record.callback = callback;
      record.state = AppRecord.STATE_RUNNING;
    }
    // The guest is this process: it vouches for its own slot name.
    final CallerVerifier.ProcessInfo processInfo = new CallerVerifier.ProcessInfo(
        record.pid, record.processName, CallerVerifier.readStableStartTime(record.pid));
    // Registration runs outside the lock; on failure the record goes back to launching with pid 0,
    // so an attach with the same command id can try again.
    if (!CallerVerifier.registerCaller(record, processInfo)) {
      synchronized (this) {
        record.state = AppRecord.STATE_LAUNCHING;
        record.pid = 0;
      }
      return null;
    }
    return record;
  }

  /**
   * Linear scan of all slots; both callers hold the monitor while using it.
   */
  private AppRecord find(final String packageName, final int userId) {
    for (final AppRecord record : slots) {
      if (record != null && record.userId == userId
          && record.getPackageName().equals(packageName)) {
        return record;
      }
    }
    return null;
  }

  /**
   * Lowest free index, or -1 when all SLOT_COUNT slots are taken; only called under the lock.
   */
  private int freeSlot() {
    for (int slot = 0; slot < SLOT_COUNT; slot++) {
      if (slots[slot] == null) {
        return slot;
      }
    }
    return -1;
  }

  /**
   * Clears the slot only if it still holds this record, so a slot that stopSession freed and
   * another launch claimed again is left alone.
   */
  private synchronized void release(final AppRecord record) {
    if (slots[record.slot] == record) {
      slots[record.slot] = null;
    }
  }
}
