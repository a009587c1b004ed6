/*
 * Carries the launch data for one activity record as a Binder and controls its start through a
 * small state machine. The create method fills in the intent, activity info, component name,
 * client binder and user id, and callers set the other public fields. Each synchronized token
 * method locks the token and then the inner TokenState, so the finished flag and the state change
 * together. A token starts at most once: tryStart or markFinished move it to done, and
 * tryMarkStopping blocks a later start without finishing it.
 */
package com.elvero.ipc;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Binder;
import android.os.IBinder;

/**
 * Binder token for an activity record.
 *
 * <p>The state machine lets the token be started at most once.</p>
 */
public class ActivityRecordToken extends Binder {
    public Intent intent;
    public ActivityInfo activityInfo;
    public ComponentName componentName;
    public String label;
    public IBinder clientBinder;
    public IBinder remoteBinder;
    public AppRecord owner;
    public ServiceConnectionRecord connection;
    public int userId;
    public boolean finished;
    private final TokenState state = new TokenState();

    /**
     * Derives componentName from activityInfo's package and class name, so activityInfo must not
     * be null; label, remoteBinder, owner and connection stay null.
     */
    public static ActivityRecordToken create(Intent intent, ActivityInfo activityInfo, IBinder clientBinder, int userId) {
        ActivityRecordToken token = new ActivityRecordToken();
        token.intent = intent;
        token.activityInfo = activityInfo;
        token.componentName = new ComponentName(activityInfo.packageName, activityInfo.name);
        token.clientBinder = clientBinder;
        token.userId = userId;
        return token;
    }

    public synchronized boolean canStart() {
        return !finished && state.isActive();
    }

    /**
     * Moves a new or stopping token to stopping and returns true, or returns false once done; a
     * stopping token cannot start, because tryBegin needs the new state.
     */
    public synchronized boolean tryMarkStopping() {
        return state.tryMarkStopping();
    }

    /**
     * Returns false when the token was already done, for example after a successful tryStart, but
     * sets finished in either case.
     */
    public synchronized boolean markFinished() {
        boolean changed = state.finish();
        finished = true;
        return changed;
    }

    public synchronized boolean tryStart() {
        if (finished || !state.tryBegin()) return false;
        finished = true;
        return true;
    }

    static final class TokenState {
        private static final int STATE_NEW = 0;
        private static final int STATE_STOPPING = 1;
        private static final int STATE_DONE = 2;

        private int state = STATE_NEW;

        synchronized boolean tryBegin() {
            if (state != STATE_NEW) return false;
            state = STATE_DONE;
            return true;
        }

        boolean isActive() {
            synchronized (this) {
                return state == STATE_NEW;
            }
        }

        synchronized boolean tryMarkStopping() {
            if (state == STATE_DONE) return false;
            state = STATE_STOPPING;
            return true;
        }

        synchronized boolean finish() {
            boolean changed = state != STATE_DONE;
            state = STATE_DONE;
            return changed;
        }
    }
}
