/*
 * Holds a snapshot of one clone process: its CloneId, process name, pid, uid and importance, all
 * fixed at construction with no checks. The package name and user id come from the id, so a null
 * id makes those getters throw NullPointerException.
 */
package com.elvero.sdk;

import com.elvero.ipc.StringDecryptor;

/**
 * Immutable status of a process hosting one cloned package.
 */
public final class CloneProcess {
    private final CloneId id;
    private final String processName;
    private final int pid;
    private final int uid;
    private final int importance;

    public CloneProcess(CloneId id, String processName, int pid, int uid, int importance) {
        this.id = id;
        this.processName = processName;
        this.pid = pid;
        this.uid = uid;
        this.importance = importance;
    }

    public CloneId getId() {
        return id;
    }

    public int getImportance() {
        return importance;
    }

    public String getPackageName() {
        return id.getPackageName();
    }

    public int getPid() {
        return pid;
    }

    public String getProcessName() {
        return processName;
    }

    public int getUid() {
        return uid;
    }

    public int getUserId() {
        return id.getUserId();
    }

    @Override
    public String toString() {
        // Leaves out importance; only the id, process name, pid and uid appear between the
        // separator strings.
        return StringDecryptor.decrypt("", "") + id
                + StringDecryptor.decrypt("", "") + processName
                + StringDecryptor.decrypt("", "") + pid
                + StringDecryptor.decrypt("", "") + uid + StringDecryptor.decrypt("", "");
    }
}
