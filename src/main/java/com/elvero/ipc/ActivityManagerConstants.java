/*
 * Declares accessor methods for four ActivityManager activity start result codes, each marked with
 * the ActivityStartResult annotation.
 */
package com.elvero.ipc;

/**
 * Accessors for ActivityManager start result constants.
 */
@FrameworkClass("android.app.ActivityManager")
public interface ActivityManagerConstants {
    @ActivityStartResult
    int START_SUCCESS();

    @ActivityStartResult
    int START_NOT_CURRENT_USER_ACTIVITY();

    @ActivityStartResult
    int START_INTENT_NOT_RESOLVED();

    @ActivityStartResult
    int START_TASK_TO_FRONT();
}
