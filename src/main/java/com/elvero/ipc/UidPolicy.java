/*
 * True for the root uid, or any uid whose app id (user part removed) is the system uid.
 */
package com.elvero.ipc;

import android.os.Process;
import android.os.UserHandle;

/** Which calling uids are the system's own. */
public final class UidPolicy {

    private UidPolicy() {
    }

    public static boolean isTrusted(int uid) {
        return uid == Process.ROOT_UID || UserHandle.getAppId(uid) == Process.SYSTEM_UID;
    }
}
