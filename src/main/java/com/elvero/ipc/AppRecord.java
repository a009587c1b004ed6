/*
 * Holds one guest process's bookkeeping for a clone. A launch fills in the package, user, command
 * id and slot, and the record stays in STATE_LAUNCHING. When the guest binds, it sets the pid,
 * uid, start time and binder and moves the record to STATE_RUNNING. matches then gates later calls
 * on that binding. Snapshot carries an exited app's last label together with both clocks.
 */
package com.elvero.ipc;

import android.content.pm.ApplicationInfo;
import android.os.IInterface;

/** A clone's guest process in its slot: given out by launch, filled in when the guest binds. */
public final class AppRecord {

    public static final int STATE_LAUNCHING = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_STOPPED = 2;

    public ApplicationInfo appInfo;
    public int userId;
    public long sessionId;
    /** The launch command this record waits for (the stub activity's command id). */
    public long commandId;
    /** The guest process slot, 0..49. */
    public int slot;
    public String processName;
    /** The clone's uid in the virtual package service. */
    public int appUid;
    /** The process that bound the record, 0 until then. */
    public int pid;
    public int uid;
    /** elapsedRealtime when the guest bound. */
    public long startTime;
    public int flags;
    public int state = STATE_LAUNCHING;
    /** The guest's binder; alive while the guest process is. */
    public IInterface callback;

    public String getPackageName() {
        // Null until appInfo is set, so callers must allow for a record that is not filled in yet.
        return appInfo == null ? null : appInfo.packageName;
    }

    /** True while the record is bound to that live pid and uid. */
    public boolean matches(int pid, int uid) {
        // A record answers only to the exact pid and uid that bound it while running. A stopped
        // record matches no one, and neither does an unbound one whose pid is still 0, because pid
        // 0 never matches.
        return state == STATE_RUNNING && pid > 0 && this.pid == pid && this.uid == uid;
    }

    /** The app's last state before it exited. */
    public static final class Snapshot {
        public final long wallClockMs;
        public final long elapsedRealtimeMs;
        public final String label;

        public Snapshot(long wallClockMs, long elapsedRealtimeMs, String label) {
            this.wallClockMs = wallClockMs;
            this.elapsedRealtimeMs = elapsedRealtimeMs;
            this.label = label;
        }
    }
}
