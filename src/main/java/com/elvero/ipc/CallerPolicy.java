/*
 * Stateless decision functions that turn gathered facts about a caller into verdicts. The verify
 * methods, processNameMatches and allowsUnverifiedProcess decide which Status a fresh caller
 * earns. The matches methods decide whether a cached Status still belongs to the process now
 * calling, so a reused pid does not inherit it. The allows methods gate single requests by Status.
 * DELEGATED passes the broad gate but is never trusted for permissions or uids.
 */
package com.elvero.ipc;

/**
 * The decisions {@link CallerVerifier} takes about a calling process, from the facts it gathered
 * (pid, uid, /proc start times and names, the name the activity manager reports, whether the
 * registered record and its binder are still alive).
 */
public final class CallerPolicy {

    /** What a caller was found to be. */
    public enum Status {
        /** Nothing could be verified. */
        UNKNOWN,
        /** The SDK's own service process. */
        SELF,
        /** The host app's main process. */
        HOST_PROCESS,
        /** A guest process registered with its record. */
        VERIFIED,
        /** A guest slot process known by its name only, not registered yet. */
        DELEGATED
    }

    private CallerPolicy() {
    }

    static boolean isTrusted(Status status) {
        return status == Status.SELF || status == Status.HOST_PROCESS || status == Status.VERIFIED;
    }

    public static boolean isAllowed(Status status) {
        // DELEGATED passes here but not isTrusted, so allowsPermission and allowsUid still refuse
        // it.
        return isTrusted(status) || status == Status.DELEGATED;
    }

    public static boolean allowsPermission(Status status, String permission) {
        // A null permission is refused even for a trusted caller.
        return permission != null && isTrusted(status);
    }

    public static boolean allowsUid(Status status, int expectedUid, int appUid) {
        if (status == Status.SELF || status == Status.HOST_PROCESS) {
            return true;
        }
        // A verified guest gets only its own uid: expected 10123 and appUid 10123 pass. A negative
        // expected uid refuses everyone except SELF and the host, and DELEGATED is refused
        // whatever the uids.
        return status == Status.VERIFIED && expectedUid >= 0 && appUid == expectedUid;
    }

    public static boolean allowsScope(Status status, String packageName, boolean trustedCaller) {
        // trustedCaller can stand in for an untrusted status, but a null package is refused
        // regardless.
        return packageName != null && (trustedCaller || isAllowed(status));
    }

    private static boolean sameProcess(int cachedPid, int cachedUid, int pid, int uid) {
        // A pid of 0 or less never matches, so an unset cache entry cannot match a caller.
        return pid > 0 && cachedPid == pid && cachedUid == uid;
    }

    /** Does a cached HOST_PROCESS entry still describe the host's process with this pid? */
    public static boolean matchesHostProcess(Status cached, int cachedPid, int cachedUid, int pid,
            int uid, String hostPackageName, String processName, long startTime) {
        return cached == Status.HOST_PROCESS && sameProcess(cachedPid, cachedUid, pid, uid)
            && hostPackageName != null && hostPackageName.equals(processName) && startTime >= 0;
    }

    /**
     * Does a cached entry still describe the same process? A {@code currentStart} of 0 means the
     * start time was not read again; a registered guest also needs its record and binder alive.
     */
    public static boolean matchesStartTime(Status cached, int cachedPid, int cachedUid, int pid,
            int uid, long cachedStart, long currentStart, boolean sourceValid,
            boolean binderAlive) {
        // Only trusted statuses are ever re-matched, so UNKNOWN and DELEGATED callers are judged
        // afresh each time.
        if (!sameProcess(cachedPid, cachedUid, pid, uid) || !isTrusted(cached)) {
            return false;
        }
        if (cached == Status.VERIFIED && (!sourceValid || !binderAlive)) {
            return false;
        }
        // If cached is 5000 and current is 5000, the match passes; if current is 7000, the pid now
        // belongs to another process and it fails. A value of 0 on either side skips the
        // comparison.
        return currentStart == 0L || cachedStart <= 0L || cachedStart == currentStart;
    }

    public static boolean matchesProcessName(Status cached, int cachedPid, int cachedUid, int pid,
            int uid, String cachedName, String currentName, long startTime, boolean binderAlive) {
        return sameProcess(cachedPid, cachedUid, pid, uid) && isTrusted(cached)
            && cachedName != null && cachedName.equals(currentName) && startTime >= 0
            && (cached != Status.VERIFIED || binderAlive);
    }

    private static boolean isHostIdentity(String hostPackageName, String contextPackageName,
            int myUid, int appInfoUid, int callingUid) {
        // Three uid facts must agree: the process's own uid, the uid in its ApplicationInfo, and
        // the caller's. Only a caller with the host's own uid qualifies.
        return hostPackageName != null && !hostPackageName.isEmpty()
            && hostPackageName.equals(contextPackageName)
            && myUid == appInfoUid && callingUid == myUid;
    }

    private static boolean isStable(long firstStart, long secondStart) {
        // Two positive, equal reads are needed, so the pid cannot have changed hands between them:
        // 900 and 900 pass, but 900 and 0 fail.
        return firstStart > 0 && firstStart == secondStart;
    }

    /** The caller is the host's main process: same app, same uid, a stable /proc identity. */
    public static boolean verifyHostProcess(String hostPackageName, String contextPackageName,
            int myUid, int appInfoUid, int callingUid, String rawName, String runningName,
            long firstStart, long secondStart) {
        // The /proc name must equal the host package exactly. The activity manager's name may be
        // missing, but if it is present it must agree.
        return isHostIdentity(hostPackageName, contextPackageName, myUid, appInfoUid, callingUid)
            && isStable(firstStart, secondStart) && hostPackageName.equals(rawName)
            && (runningName == null || runningName.isEmpty() || runningName.equals(rawName));
    }

    /** As {@link #verifyHostProcess}, with only the activity manager's name (/proc unreadable). */
    public static boolean verifyHostProcessName(String hostPackageName, String contextPackageName,
            int myUid, int appInfoUid, int callingUid, String runningName) {
        // Without /proc start times, the activity manager's name must equal the host package
        // exactly; a null or empty name fails.
        return isHostIdentity(hostPackageName, contextPackageName, myUid, appInfoUid, callingUid)
            && hostPackageName.equals(runningName);
    }

    public static boolean verifyProcess(String expectedName, String rawName, String systemName,
            long firstStart, long secondStart) {
        // Same rule for a guest: a stable /proc identity whose name equals the expected one, and a
        // system name that is either absent or agrees.
        return expectedName != null && !expectedName.isEmpty() && isStable(firstStart, secondStart)
            && expectedName.equals(rawName)
            && (systemName == null || systemName.isEmpty() || expectedName.equals(systemName));
    }

    public static boolean processNameMatches(String expectedName, String systemName) {
        return expectedName != null && !expectedName.isEmpty() && expectedName.equals(systemName);
    }

    /**
     * With /proc unreadable and no name from the activity manager, a process is taken on the word
     * of its live registered record and binder only.
     */
    public static boolean allowsUnverifiedProcess(String expectedName, String systemName,
            boolean procReadFailed, boolean sourceValid, boolean binderAlive) {
        // Every condition must hold: the /proc read failed, the record is valid, its binder is
        // alive, an expected name exists, and the system gave no name. A system name that is
        // present but wrong is never overridden here.
        return procReadFailed && sourceValid && binderAlive
            && expectedName != null && !expectedName.isEmpty()
            && (systemName == null || systemName.isEmpty());
    }
}
