/*
 * Decides who is calling into this process over Binder and whether the call may proceed.
 * resolveCaller turns the calling pid and uid into a CallerIdentity whose Status the check methods
 * test, mostly through CallerPolicy, throwing SecurityException on refusal. A pid cache guarded by
 * CACHE_LOCK holds HOST_PROCESS entries filled on demand and VERIFIED entries stored by
 * registerCaller; before an entry is reused, it is checked against the start time and name read
 * for that pid. A token table guarded by ENTRY_LOCK links tokens from registerBinder to binder
 * records for isRegisteredBinder. IdentityScope pins an identity in a thread-local, so
 * currentCaller skips resolution until the scope is closed.
 */
package com.elvero.ipc;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;

import com.elvero.ipc.CallerPolicy.Status;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class CallerVerifier {
    /**
     * Byte caps passed to readFileLimited: FILE_READ_LIMIT for the start-time read and
     * NAME_READ_LIMIT for the raw process name. A file longer than its cap makes the read fail
     * instead of being cut short.
     */
    private static final int FILE_READ_LIMIT = 4096;
    private static final int NAME_READ_LIMIT = 4096;
    private static final long RECHECK_INTERVAL_MS = 2000L;
    /**
     * Buffer size for readFileLimited; each read asks for the smaller of this and the bytes still
     * allowed under the limit.
     */
    private static final int COPY_CHUNK_SIZE = 512;

    private static final Object CACHE_LOCK = new Object();
    /**
     * Maps a calling pid to its last accepted CachedCaller. Every access holds CACHE_LOCK.
     * resolveCaller does its slow process checks outside the lock, then confirms with an identity
     * comparison that the entry is still the same object before changing it.
     */
    private static final Map<Integer, CachedCaller> pidCache = new HashMap<>();
    /**
     * Counter behind nextSequence; it starts at zero, so the first value handed out is 1.
     */
    private static final AtomicLong sequence = new AtomicLong();
    private static final Object ENTRY_LOCK = new Object();
    /**
     * Insertion order lets the eviction loop in registerBinder drop the oldest tokens first;
     * guarded by ENTRY_LOCK.
     */
    private static final Map<Long, BinderRecord> binderRecords = new LinkedHashMap<>();
    /**
     * Tokens start at 1, and isRegisteredBinder rejects a token of 0 or less, so zero never names
     * a record.
     */
    private static final AtomicLong binderSequence = new AtomicLong();
    /**
     * Identity pinned for the current thread by enterSelfScope or enterCallerScope; while it is
     * null, currentCaller resolves from the Binder calling pid and uid.
     */
    private static final ThreadLocal<CallerIdentity> callerContext = new ThreadLocal<>();

    private CallerVerifier() {
    }

    /**
     * Compare-and-set loop, so concurrent callers each get a distinct value. Once the counter
     * reaches Long.MAX_VALUE it throws IllegalStateException instead of wrapping to a negative
     * number.
     */
    public static long nextSequence() {
        for (;;) {
            long current = sequence.get();
            if (current == Long.MAX_VALUE) {
                throw new IllegalStateException(StringDecoder.decode("", ""));
            }

            long next = current + 1L;
            if (sequence.compareAndSet(current, next)) {
                return next;
            }
        }
    }

    /**
     * Always resolves from the Binder calling identity and ignores any identity pinned on the
     * thread. It then lets CallerPolicy decide whether that status may use the permission; the
     * exception message names the permission, pid and status.
     */
    public static CallerIdentity checkPermission(String permission) {
        CallerIdentity caller = resolveCaller();
        if (!CallerPolicy.allowsPermission(caller.state, permission)) {
            throw newSecurityException(StringDecoder.decode("", ""), permission, caller);
        }
        return caller;
    }

    /**
     * Pins a SELF identity for this pid and uid on the current thread. The returned scope restores
     * the previous value on close, so callers should hold it in try-with-resources.
     */
    static IdentityScope enterSelfScope() {
        CallerIdentity saved = callerContext.get();
        callerContext.set(
            CallerIdentity.forSelf(android.os.Process.myPid(), android.os.Process.myUid()));
        return new IdentityScope(saved);
    }

    /**
     * Same compare-and-set scheme as nextSequence but on its own counter, so the two sequences
     * advance independently.
     */
    private static long nextBinderToken() {
        for (;;) {
            long current = binderSequence.get();
            if (current == Long.MAX_VALUE) {
                throw new IllegalStateException(StringDecoder.decode("", ""));
            }

            long next = current + 1L;
            if (binderSequence.compareAndSet(current, next)) {
                return next;
            }
        }
    }

    /**
     * Uses currentCaller, so a pinned identity counts. Only SELF, HOST_PROCESS and VERIFIED pass;
     * DELEGATED and UNKNOWN callers are refused here.
     */
    public static CallerIdentity checkTrustedCaller() {
        CallerIdentity caller = currentCaller();
        if (caller.state != Status.SELF && caller.state != Status.HOST_PROCESS
                && caller.state != Status.VERIFIED) {
            throw newSecurityException(StringDecoder.decode("", ""), "", caller);
        }
        return caller;
    }

    // Cached callers are trusted without a new check for at most RECHECK_INTERVAL_MS.
    private static CallerIdentity resolveCaller() {
        // A non-positive pid or a uid other than this process's uid yields UNKNOWN before any
        // cache lookup. The cache is therefore consulted only for callers sharing this uid.
        int pid = Binder.getCallingPid();
        int uid = Binder.getCallingUid();
        if (pid <= 0 || uid != android.os.Process.myUid()) {
            return CallerIdentity.forUnknown(pid, uid);
        }
        // A call from this same pid is SELF in the server process, HOST_PROCESS under the current
        // process name in a host process, and UNKNOWN otherwise. None of these results is cached.
        if (pid == android.os.Process.myPid()) {
            if (AndroidEnv.getInstance().isServerProcess()) {
                return CallerIdentity.forSelf(pid, uid);
            }
            if (AndroidEnv.getInstance().isHostProcess()) {
                return CallerIdentity.forProcess(pid, uid, AndroidEnv.currentProcessName());
            }
            return CallerIdentity.forUnknown(pid, uid);
        }

        // The entry is fetched under the lock but examined outside it. Later writes re-check
        // pidCache.get(pid) against cached, so a concurrent replacement is never silently
        // overwritten.
        String packageName = AndroidEnv.getHostPackageName();
        CachedCaller cached;
        synchronized (CACHE_LOCK) {
            cached = pidCache.get(pid);
        }

        if (cached != null) {
            // A pid now reported with a different uid gets UNKNOWN, and the entry is left in
            // place.
            if (cached.uid != uid) {
                return CallerIdentity.forUnknown(pid, uid);
            }
            // HOST_PROCESS entries skip the recheck interval and re-run the host-process check on
            // every call. On any mismatch the entry is evicted and resolution restarts.
            if (cached.state == Status.HOST_PROCESS) {
                ProcessInfo processInfo = verifyCaller(pid, uid, packageName);
                if (processInfo == null || !CallerPolicy.matchesHostProcess(
                        cached.state, cached.pid, cached.uid, pid, uid, packageName,
                        processInfo.processName, processInfo.startTime)) {
                    synchronized (CACHE_LOCK) {
                        if (pidCache.get(pid) == cached) pidCache.remove(pid);
                    }
                    // After eviction the recursive call finds no entry for this pid, unless
                    // another thread stored one meanwhile, and takes the fresh host or slot path.
                    return resolveCaller();
                }

                synchronized (CACHE_LOCK) {
                    // Another thread swapped the entry while this one verified without the lock,
                    // so neither version is trusted and the caller is UNKNOWN.
                    if (pidCache.get(pid) != cached) {
                        return CallerIdentity.forUnknown(pid, uid);
                    }
                    // Same pid but a different start time or name means a new process instance now
                    // holds the pid, so a fresh HOST_PROCESS entry replaces the old one.
                    if (!cached.matchesProcess(processInfo)) {
                        cached = CachedCaller.fromProcess(pid, uid, processInfo);
                        pidCache.put(pid, cached);
                        ErrorReporter.info(StringDecoder.decode("", ""), StringDecoder.decode("", "") + pid
                            + StringDecoder.decode("", "") + processInfo.startTime
                            + StringDecoder.decode("", "")
                            + StringDecoder.decode(processInfo.startTime > 0L ? "" : "",
                                processInfo.startTime > 0L ? "" : ""));
                    } else {
                        cached.lastVerifiedAt = SystemClock.elapsedRealtime();
                    }
                }
                return cached.toIdentity();
            }
            // For other entries, two facts feed CallerPolicy before the recheck timer is
            // consulted: whether the registered callback binder is still alive, and whether the
            // registering AppRecord still matches this pid and uid.
            boolean binderAlive = cached.binder != null && cached.binder.isBinderAlive();
            boolean sourceValid = cached.source != null && cached.source.matches(pid, uid);

            // Passes 0 as the current start time, so this first check uses only pid, uid, binder
            // and source and reads no process files.
            if (!CallerPolicy.matchesStartTime(cached.state, cached.pid, cached.uid, pid, uid,
                    cached.processStartTime, 0L, sourceValid, binderAlive)) {
                synchronized (CACHE_LOCK) {
                    if (pidCache.get(pid) == cached) pidCache.remove(pid);
                }
                return resolveCaller();
            }

            long now = SystemClock.elapsedRealtime();
            // The now >= lastVerifiedAt guard keeps a timestamp later than now from counting as
            // fresh. Example: verified at 10000 ms and called at 11500 ms, the gap is 1500 < 2000
            // and the cached identity is returned; at 12000 ms the entry is rechecked.
            if (now >= cached.lastVerifiedAt
                && now - cached.lastVerifiedAt < RECHECK_INTERVAL_MS) {
                return cached.toIdentity();
            }

            // Entries with a known start time reread it. readStableStartTime yields 0 when two
            // reads differ or fail, and CallerPolicy judges that result.
            if (cached.processStartTime > 0) {
                long currentStartTime = readStableStartTime(pid);
                if (!CallerPolicy.matchesStartTime(cached.state, cached.pid, cached.uid, pid, uid,
                        cached.processStartTime, currentStartTime, sourceValid, binderAlive)) {
                    synchronized (CACHE_LOCK) {
                        if (pidCache.get(pid) == cached) pidCache.remove(pid);
                    }
                    return resolveCaller();
                }

                synchronized (CACHE_LOCK) {
                    if (pidCache.get(pid) != cached) {
                        return CallerIdentity.forUnknown(pid, uid);
                    }
                    // Binder and source are re-read under the lock because either may have died
                    // while the start time was read. Both must still hold to refresh the
                    // timestamp; otherwise the entry is evicted and resolution restarts.
                    boolean currentBinderAlive = cached.binder != null
                        && cached.binder.isBinderAlive();
                    boolean currentSourceValid = cached.source != null
                        && cached.source.matches(pid, uid);
                    if (currentBinderAlive && currentSourceValid) {
                        cached.lastVerifiedAt = now;
                        return cached.toIdentity();
                    }
                    pidCache.remove(pid);
                }
                return resolveCaller();
            }

            // Entries without a start time fall back to a name check. verifyProcess may accept an
            // unreadable process only when CallerPolicy allows it for the given source and binder
            // state.
            ProcessInfo processInfo = verifyProcess(
                pid, cached.processName, sourceValid, binderAlive);
            if (processInfo == null || !CallerPolicy.matchesProcessName(cached.state, cached.pid,
                    cached.uid, pid, uid, cached.processName, processInfo.processName,
                    processInfo.startTime, binderAlive)) {
                synchronized (CACHE_LOCK) {
                    // Unlike the other failure paths, a concurrently replaced entry here yields
                    // UNKNOWN instead of a retry.
                    if (pidCache.get(pid) != cached) {
                        return CallerIdentity.forUnknown(pid, uid);
                    }
                    pidCache.remove(pid);
                }
                return resolveCaller();
            }

            synchronized (CACHE_LOCK) {
                if (pidCache.get(pid) != cached) {
                    return CallerIdentity.forUnknown(pid, uid);
                }
                // A changed start time or name rebuilds the entry as VERIFIED with the new process
                // data. The original slot, package, owner, binder and source are kept.
                if (!cached.matchesProcess(processInfo)) {
                    CachedCaller replacement = CachedCaller.refresh(cached, processInfo);
                    pidCache.put(pid, replacement);
                    ErrorReporter.info(StringDecoder.decode("", ""), StringDecoder.decode("", "")
                        + pid + StringDecoder.decode("", "") + cached.slot
                        + StringDecoder.decode("", "") + processInfo.startTime
                        + StringDecoder.decode("", "") + processInfo.tag);
                    cached = replacement;
                } else {
                    cached.lastVerifiedAt = now;
                }
            }
            return cached.toIdentity();
        }

        // No cache entry exists, so the first attempt is to prove the caller is the host process;
        // success is cached as HOST_PROCESS.
        ProcessInfo processInfo = verifyCaller(pid, uid, packageName);
        if (processInfo != null) {
            CachedCaller replacement = CachedCaller.fromProcess(pid, uid, processInfo);
            synchronized (CACHE_LOCK) {
                // Another thread may have cached this pid in the meantime. If the host check holds
                // for that entry, it is kept when its process data match and replaced when they
                // differ; otherwise replacement becomes null and the call fails.
                CachedCaller current = pidCache.get(pid);
                if (current == null) {
                    pidCache.put(pid, replacement);
                } else if (CallerPolicy.matchesHostProcess(current.state, current.pid, current.uid,
                        pid, uid, packageName, processInfo.processName, processInfo.startTime)) {
                    if (current.matchesProcess(processInfo)) {
                        current.lastVerifiedAt = SystemClock.elapsedRealtime();
                        replacement = current;
                    } else {
                        pidCache.put(pid, replacement);
                    }
                } else {
                    replacement = null;
                }
            }
            // Only a HOST_PROCESS result whose data match what was just read is returned. A kept
            // entry of another status, such as VERIFIED, makes this call return UNKNOWN.
            if (replacement == null || replacement.state != Status.HOST_PROCESS
                || !replacement.matchesProcess(processInfo)) {
                return CallerIdentity.forUnknown(pid, uid);
            }
            ErrorReporter.info(StringDecoder.decode("", ""), StringDecoder.decode("", "") + pid
                + StringDecoder.decode("", "") + processInfo.startTime
                + StringDecoder.decode("", "")
                + StringDecoder.decode(processInfo.startTime > 0L ? "" : "",
                    processInfo.startTime > 0L ? "" : ""));
            return replacement.toIdentity();
        }

        // Last resort: a process named after the host package plus a fixed suffix and a slot
        // number is DELEGATED for that slot. The result is not cached, so each call repeats this
        // lookup.
        ProcessInfo slotProcess = lookupProcessInfo(pid, packageName);
        if (slotProcess == null) {
            return CallerIdentity.forUnknown(pid, uid);
        }
        int index = parseSuffixIndex(slotProcess.processName, packageName);
        if (index >= 0) {
            return CallerIdentity.forPackage(
                pid, uid, index, slotProcess.processName, slotProcess.startTime);
        }
        return CallerIdentity.forUnknown(pid, uid);
    }

    /**
     * Requires a trusted status first, then lets CallerPolicy compare expectedUid with the
     * caller's appUid, which is -1 for SELF and HOST_PROCESS identities.
     */
    public static CallerIdentity checkUid(int expectedUid) {
        CallerIdentity caller = checkTrustedCaller();
        if (!CallerPolicy.allowsUid(caller.state, expectedUid, caller.appUid)) {
            throw newSecurityException(StringDecoder.decode("", ""),
                Integer.toString(expectedUid), caller);
        }
        return caller;
    }

    /**
     * An identity pinned by an open IdentityScope wins, so code inside a scope is judged as the
     * pinned caller and not the Binder caller.
     */
    public static CallerIdentity currentCaller() {
        CallerIdentity caller = callerContext.get();
        return caller != null ? caller : resolveCaller();
    }

    /**
     * A null or empty name always fails. For a VERIFIED caller the name must equal the cached
     * packageName, while other trusted statuses pass any non-empty name.
     */
    public static CallerIdentity checkPackageName(String packageName, int expectedUid) {
        CallerIdentity caller = checkUid(expectedUid);
        if (packageName == null || packageName.isEmpty()
            || (caller.isVerified() && !packageName.equals(caller.packageName))) {
            throw newSecurityException(StringDecoder.decode("", ""), packageName, caller);
        }
        return caller;
    }

    /**
     * Accepts the pid only when its activity-manager name parses as a slot process of packageName.
     * It then cross-checks through verifyProcessName against the raw name and two start-time
     * reads; any exception yields null.
     */
    private static ProcessInfo lookupProcessInfo(int pid, String packageName) {
        try {
            if (pid <= 0 || packageName == null || packageName.isEmpty()) {
                return null;
            }

            String processName = getProcessName(pid);
            if (parseSuffixIndex(processName, packageName) < 0) {
                return null;
            }

            return verifyProcessName(pid, processName);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Scans the running-process list of the system service cast to ActivityManager. Returns an
     * empty string, never null, when the context, service, list or a matching entry is missing, so
     * callers test isEmpty.
     */
    private static String getProcessName(int pid) {
        Context context = AndroidEnv.getContext();
        if (context == null) {
            return "";
        }

        ActivityManager activityManager = (ActivityManager)
            context.getSystemService(StringDecoder.decode("", ""));
        if (activityManager == null) {
            return "";
        }

        List<ActivityManager.RunningAppProcessInfo> processes =
            activityManager.getRunningAppProcesses();
        if (processes == null) {
            return "";
        }

        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process != null && process.pid == pid && process.processName != null) {
                return process.processName;
            }
        }
        return "";
    }

    /**
     * Validates the AppRecord and binder, then stores a snapshot of slot, package, process name
     * and app uid under a fresh token. isRegisteredBinder later looks this token up. Any invalid
     * field throws IllegalArgumentException.
     */
    public static long registerBinder(AppRecord caller, IBinder binder) {
        if (caller == null || caller.slot < 0 || caller.slot >= SessionManager.SLOT_COUNT
            || caller.startTime <= 0 || caller.getPackageName() == null
            || caller.processName == null || caller.appUid < 0 || binder == null) {
            throw new IllegalArgumentException(StringDecoder.decode("", ""));
        }

        long token = nextBinderToken();
        BinderRecord binderRecord = new BinderRecord(
            caller.slot, caller.getPackageName(), caller.processName, caller.appUid, binder);
        synchronized (ENTRY_LOCK) {
            binderRecords.put(token, binderRecord);
            // Drop the oldest records once more than 512 are kept.
            while (binderRecords.size() > 512) {
                // The iterator's first key is the oldest insertion still kept. With no earlier
                // removals, the 513th registration evicts token 1.
                Iterator<Long> iterator = binderRecords.keySet().iterator();
                if (!iterator.hasNext()) {
                    break;
                }
                iterator.next();
                iterator.remove();
            }
        }
        return token;
    }

    /**
     * Reads the start time, the raw name, the activity-manager name, and the start time again.
     * Differing start times mean the pid was recycled mid-check. Both names must be non-empty and
     * equal, and any failure returns null.
     */
    public static ProcessInfo readProcessInfo(int pid) {
        try {
            if (pid <= 0) {
                return null;
            }

            long firstStartTime = readStartTime(pid);
            String rawName = readRawProcessName(pid);
            String contextName = getProcessName(pid);
            long secondStartTime = readStartTime(pid);
            if (firstStartTime <= 0 || firstStartTime != secondStartTime
                || rawName.isEmpty() || contextName.isEmpty()
                || !rawName.equals(contextName)) {
                return null;
            }

            return new ProcessInfo(pid, contextName, firstStartTime);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static CallerIdentity checkCallerPackage(String packageName, int expectedUid) {
        CallerIdentity caller = checkUid(expectedUid);
        if (packageName == null || packageName.isEmpty()
            || (caller.isVerified() && !packageName.equals(caller.sharedPackage))) {
            throw newSecurityException(StringDecoder.decode("", ""), packageName, caller);
        }
        return caller;
    }

    /**
     * Same bracketed start-time reads as readProcessInfo, but only the raw name is used and the
     * activity-manager lookup is skipped.
     */
    public static ProcessInfo readProcessInfoStrict(int pid) {
        try {
            if (pid <= 0) {
                return null;
            }

            long firstStartTime = readStartTime(pid);
            String rawName = readRawProcessName(pid);
            long secondStartTime = readStartTime(pid);
            if (firstStartTime <= 0 || firstStartTime != secondStartTime
                || rawName.isEmpty()) {
                return null;
            }
            return new ProcessInfo(pid, rawName, firstStartTime);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns the start time only when two consecutive reads agree and are positive, else 0. A
     * result of 0 therefore covers unreadable, invalid and changing values alike.
     */
    static long readStableStartTime(int pid) {
        try {
            if (pid <= 0) {
                return 0L;
            }

            long firstStartTime = readStartTime(pid);
            long secondStartTime = readStartTime(pid);
            return firstStartTime > 0 && firstStartTime == secondStartTime
                ? firstStartTime : 0L;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    // Reads at most limit bytes and fails if the file holds more.
    private static byte[] readFileLimited(String path, int limit) throws IOException {
        try (FileInputStream inputStream = new FileInputStream(path);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[COPY_CHUNK_SIZE];
            int total = 0;
            // A zero-byte read is retried, and EOF before the limit returns what was read. Example
            // with limit 4096: a 300-byte file returns 300 bytes; a file of exactly 4096 bytes
            // ends the loop and the extra read sees EOF, so it is returned; a 4097-byte file
            // throws.
            while (total < limit) {
                int read = inputStream.read(buffer, 0, Math.min(COPY_CHUNK_SIZE, limit - total));
                if (read < 0) {
                    return output.toByteArray();
                }
                if (read == 0) {
                    continue;
                }
                output.write(buffer, 0, read);
                total += read;
            }
            if (inputStream.read() != -1) {
                throw new IOException(StringDecoder.decode("", ""));
            }
            return output.toByteArray();
        }
    }

    /**
     * Only DELEGATED callers qualify. The record under the token must match the caller's slot and
     * the given package, owner process name, uid and binder. The binder must also be an
     * ActivityRecordToken whose canStart holds.
     */
    public static boolean isRegisteredBinder(CallerIdentity caller, String packageName,
            String owner, int uid, long token, IBinder binder) {
        if (caller == null || !caller.isDelegated()
            || token <= 0 || packageName == null || owner == null || binder == null) {
            return false;
        }

        final BinderRecord binderRecord;
        synchronized (ENTRY_LOCK) {
            binderRecord = binderRecords.get(token);
        }
        if (binderRecord == null || binderRecord.slot != caller.slot
            || !binderRecord.packageName.equals(packageName)
            || !binderRecord.processName.equals(owner)
            || binderRecord.uid != uid || !binderRecord.binder.equals(binder)) {
            return false;
        }
        if (!(binderRecord.binder instanceof ActivityRecordToken)) {
            return false;
        }
        ActivityRecordToken activityRecord = (ActivityRecordToken) binderRecord.binder;
        // The token's monitor is held while canStart is checked and the table re-read, so the
        // record must still be registered under this token when the start is permitted. Locks are
        // taken in the order activity record, then ENTRY_LOCK.
        synchronized (activityRecord) {
            if (!activityRecord.canStart()) {
                return false;
            }
            synchronized (ENTRY_LOCK) {
                return binderRecords.get(token) == binderRecord;
            }
        }
    }

    /**
     * Removes every token whose record holds an equal binder, because one binder can be registered
     * under several tokens.
     */
    public static void unregisterBinder(IBinder binder) {
        if (binder == null) {
            return;
        }
        synchronized (ENTRY_LOCK) {
            Iterator<Map.Entry<Long, BinderRecord>> iterator =
                binderRecords.entrySet().iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getValue().binder.equals(binder)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Accepts only a live callback, a pid matching processInfo, and a process name equal to the
     * name expected for the slot. A start time of 0 in processInfo is allowed here through
     * matchesName.
     */
    public static boolean registerCaller(AppRecord caller, ProcessInfo processInfo) {
        if (caller == null || processInfo == null || caller.pid <= 0
            || caller.slot < 0 || caller.slot >= SessionManager.SLOT_COUNT || caller.startTime <= 0
            || caller.callback == null
            || !caller.callback.asBinder().isBinderAlive()
            || !caller.matches(processInfo.pid, caller.uid)
            || !processInfo.matchesName(PackageInfos.processNameForSlot(caller.slot))) {
            return false;
        }

        CachedCaller cached = CachedCaller.fromCaller(caller, processInfo);
        synchronized (CACHE_LOCK) {
            CachedCaller current = pidCache.get(caller.pid);
            // A different existing entry survives if it is VERIFIED with a live binder, and then
            // this registration fails. Entries of other statuses, or with dead binders, are
            // replaced.
            if (current != null && !current.matchesCaller(caller)) {
                if (current.state == Status.VERIFIED && current.binder != null
                    && current.binder.isBinderAlive()) {
                    return false;
                }
                pidCache.remove(caller.pid);
            }
            pidCache.put(caller.pid, cached);
        }
        return true;
    }

    /**
     * Evicts only an entry built from this very AppRecord with unchanged fields, so a stale
     * unregister cannot remove a newer registration for a reused pid.
     */
    public static void unregisterCaller(AppRecord caller) {
        if (caller == null || caller.pid <= 0) {
            return;
        }

        synchronized (CACHE_LOCK) {
            CachedCaller current = pidCache.get(caller.pid);
            if (current != null && current.matchesCaller(caller)) {
                pidCache.remove(caller.pid);
            }
        }
    }

    /**
     * Checks only the cached state, with no file reads and no timestamp refresh. True for a
     * VERIFIED entry whose binder is alive and whose source still matches the pid and cached uid.
     */
    public static boolean isRegisteredPid(int pid) {
        synchronized (CACHE_LOCK) {
            CachedCaller cached = pidCache.get(pid);
            return cached != null && cached.state == Status.VERIFIED
                && cached.binder != null && cached.binder.isBinderAlive()
                && cached.source != null && cached.source.matches(pid, cached.uid);
        }
    }

    /**
     * Resolves from the Binder identity and ignores any pinned one. trustedCaller is true when
     * packageName equals a fixed name and UidPolicy trusts the uid. The identity is pinned only
     * after the policy check passes, so a refused call leaves the thread-local untouched.
     */
    public static IdentityScope enterCallerScope(String packageName, int uid) {
        CallerIdentity resolved = resolveCaller();
        boolean trustedCaller = StringDecoder.decode("", "").equals(packageName)
            && UidPolicy.isTrusted(uid);
        if (!CallerPolicy.allowsScope(resolved.state, packageName, trustedCaller)) {
            throw newSecurityException(StringDecoder.decode("", ""),
                packageName + StringDecoder.decode("", "") + uid, resolved);
        }

        CallerIdentity saved = callerContext.get();
        callerContext.set(resolved);
        return new IdentityScope(saved);
    }

    /**
     * packageName only feeds the exception message; the decision rests on the status of
     * currentCaller.
     */
    public static CallerIdentity checkAllowed(String packageName) {
        CallerIdentity caller = currentCaller();
        if (!CallerPolicy.isAllowed(caller.state)) {
            throw newSecurityException(StringDecoder.decode("", ""), packageName, caller);
        }
        return caller;
    }

    /**
     * The message carries operation, subject, pid and status; uid and names from the identity are
     * not included.
     */
    private static SecurityException newSecurityException(String operation, String subject,
            CallerIdentity caller) {
        return new SecurityException(StringDecoder.decode("", "") + operation
            + StringDecoder.decode("", "") + subject + StringDecoder.decode("", "")
            + caller.pid + StringDecoder.decode("", "") + caller.state);
    }

    /**
     * Returns the slot number that follows packageName plus a fixed separator. It returns -1 for a
     * missing prefix, a non-numeric tail, or a number outside 0 to SLOT_COUNT - 1. Example: a tail
     * of 3 gives 3 when SLOT_COUNT exceeds 3, while a tail of -1 parses but is rejected.
     */
    private static int parseSuffixIndex(String processName, String packageName) {
        if (processName == null || packageName == null) {
            return -1;
        }

        String prefix = packageName + StringDecoder.decode("", "");
        if (!processName.startsWith(prefix)) {
            return -1;
        }

        try {
            int index = Integer.parseInt(processName.substring(prefix.length()));
            return index >= 0 && index < SessionManager.SLOT_COUNT ? index : -1;
        } catch (NumberFormatException error) {
            return -1;
        }
    }

    /**
     * Proves the caller is the host process. CallerPolicy receives the expected package, this
     * app's package, both uids, the raw and activity-manager names, and two start-time reads. If
     * the per-pid files cannot be read, only the activity-manager name is judged, and success
     * returns a ProcessInfo named packageName with start time 0.
     */
    static ProcessInfo verifyCaller(int pid, int uid, String packageName) {
        try {
            if (pid <= 0 || uid < 0 || packageName == null || packageName.isEmpty()) {
                return null;
            }
            Context context = AndroidEnv.getContext();
            if (context == null || context.getApplicationInfo() == null) return null;
            String runningProcessName;
            try {
                // An activity-manager failure leaves the name empty instead of aborting, so the
                // file-based check still runs.
                runningProcessName = getProcessName(pid);
            } catch (Throwable ignored) {
                runningProcessName = "";
            }

            try {
                long firstStartTime = readStartTime(pid);
                String rawProcessName = readRawProcessName(pid);
                long secondStartTime = readStartTime(pid);
                if (!CallerPolicy.verifyHostProcess(packageName, context.getPackageName(),
                        android.os.Process.myUid(), context.getApplicationInfo().uid, uid,
                        rawProcessName, runningProcessName, firstStartTime, secondStartTime)) {
                    return null;
                }
                return new ProcessInfo(pid, rawProcessName, firstStartTime);
            } catch (IOException | SecurityException error) {
                // Fall back to the name reported by the activity manager.
            }

            if (CallerPolicy.verifyHostProcessName(packageName, context.getPackageName(),
                    android.os.Process.myUid(), context.getApplicationInfo().uid,
                    uid, runningProcessName)) {
                return new ProcessInfo(pid, packageName, 0L);
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Passes no cached binder or source, so the unverified fallback in verifyProcess is judged
     * with both flags false.
     */
    public static ProcessInfo verifyProcessName(int pid, String expectedProcessName) {
        return verifyProcess(pid, expectedProcessName, false, false);
    }

    /**
     * On success the returned ProcessInfo carries the expected name, not the raw name read. When
     * files cannot be read, a matching activity-manager name gives start time 0 with the default
     * tag. Otherwise CallerPolicy may still admit the process with start time 0 and a separate
     * tag, depending on sourceValid and binderAlive.
     */
    static ProcessInfo verifyProcess(int pid, String expectedProcessName,
            boolean sourceValid, boolean binderAlive) {
        if (pid <= 0 || expectedProcessName == null || expectedProcessName.isEmpty()) {
            return null;
        }

        try {
            String systemProcessName = "";
            try {
                // Failure here leaves systemProcessName empty, so the file-based check still runs.
                systemProcessName = getProcessName(pid);
            } catch (Throwable ignored) {
            }

            try {
                long firstStartTime = readStartTime(pid);
                String processName = readRawProcessName(pid);
                long secondStartTime = readStartTime(pid);
                if (!CallerPolicy.verifyProcess(expectedProcessName, processName, systemProcessName,
                        firstStartTime, secondStartTime)) {
                    return null;
                }
                return new ProcessInfo(pid, expectedProcessName, firstStartTime);
            } catch (IOException | SecurityException error) {
                if (CallerPolicy.processNameMatches(expectedProcessName, systemProcessName)) {
                    return new ProcessInfo(pid, expectedProcessName, 0L);
                }
                if (CallerPolicy.allowsUnverifiedProcess(expectedProcessName, systemProcessName,
                        true, sourceValid, binderAlive)) {
                    return new ProcessInfo(
                        pid, expectedProcessName, 0L, StringDecoder.decode("", ""));
                }
                return null;
            }
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Skips everything up to the last ')' plus one more character, splits the rest, and parses
     * index 19. Using the last ')' means an earlier ')' in the text does not end the skipped part.
     * Short content, fewer than 20 fields, or a non-number raise IOException.
     */
    private static long readStartTime(int pid) throws IOException {
        byte[] source = readFileLimited(StringDecoder.decode("", "") + pid
            + StringDecoder.decode("", ""), FILE_READ_LIMIT);
        String content = new String(source, StandardCharsets.US_ASCII).trim();
        int end = content.lastIndexOf(')');
        if (end < 0 || end + 2 >= content.length()) {
            throw new IOException(StringDecoder.decode("", ""));
        }

        String[] fields = content.substring(end + 2)
            .trim().split(StringDecoder.decode("", ""));
        if (fields.length <= 19) {
            throw new IOException(StringDecoder.decode("", ""));
        }
        try {
            return Long.parseLong(fields[19]);
        } catch (NumberFormatException error) {
            throw new IOException(StringDecoder.decode("", ""), error);
        }
    }

    /**
     * Keeps the bytes before the first NUL, or the whole content if there is none, and decodes
     * them as UTF-8. An empty file or a leading NUL yields an empty string, which callers treat as
     * failure.
     */
    private static String readRawProcessName(int pid) throws IOException {
        byte[] source = readFileLimited(StringDecoder.decode("", "") + pid
            + StringDecoder.decode("", ""), NAME_READ_LIMIT);
        int end = 0;
        while (end < source.length && source[end] != 0) {
            end++;
        }
        if (end == 0) return "";
        return new String(source, 0, end, StandardCharsets.UTF_8);
    }

    /**
     * close works only once, and it must run on the opening thread because callerContext is
     * per-thread. It restores saved, or removes the value when saved was null. Nested scopes
     * unwind correctly only when closed in reverse order of opening.
     */
    public static final class IdentityScope implements AutoCloseable {
        private final CallerIdentity saved;
        private boolean closed;

        IdentityScope(CallerIdentity saved) {
            this.saved = saved;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            if (saved == null) {
                callerContext.remove();
            } else {
                callerContext.set(saved);
            }
        }
    }

    /**
     * Copies the AppRecord fields at registration, so isRegisteredBinder compares against the
     * values as they were then.
     */
    private static final class BinderRecord {
        final int slot;
        final String packageName;
        final String processName;
        final int uid;
        final IBinder binder;

        BinderRecord(int slot, String packageName, String processName, int uid, IBinder binder) {
            this.slot = slot;
            this.packageName = packageName;
            this.processName = processName;
            this.uid = uid;
            this.binder = binder;
        }
    }

    /**
     * Factory identities carry slot -1, appUid -1, flags -1 and a null packageName and
     * sharedPackage, except where a factory sets them. Only toIdentity fills the package, appUid,
     * flags and sharedPackage, the last taken from the cache's owner field.
     */
    public static final class CallerIdentity {
        public final Status state;
        public final int pid;
        public final int uid;
        public final int slot;
        public final long startTime;
        public final long processStartTime;
        public final String processName;
        public final String packageName;
        public final String sharedPackage;
        public final int appUid;
        public final int flags;

        private CallerIdentity(Status state, int pid, int uid, int slot, long startTime,
                long processStartTime, String processName, String packageName,
                String sharedPackage, int appUid, int flags) {
            this.state = state;
            this.pid = pid;
            this.uid = uid;
            this.slot = slot;
            this.startTime = startTime;
            this.processStartTime = processStartTime;
            this.processName = processName;
            this.packageName = packageName;
            this.sharedPackage = sharedPackage;
            this.appUid = appUid;
            this.flags = flags;
        }

        public boolean isVerified() {
            return state == Status.VERIFIED;
        }

        public boolean isAllowed() {
            return CallerPolicy.isAllowed(state);
        }

        public boolean isDelegated() {
            return state == Status.DELEGATED;
        }

        static CallerIdentity forUnknown(int pid, int uid) {
            return new CallerIdentity(Status.UNKNOWN, pid, uid, -1, 0L, 0L, "", null, null, -1, -1);
        }

        static CallerIdentity forSelf(int pid, int uid) {
            return new CallerIdentity(
                Status.SELF, pid, uid, -1, 0L, 0L, StringDecoder.decode("", ""), null, null, -1, -1);
        }

        static CallerIdentity forProcess(int pid, int uid, String processName) {
            return new CallerIdentity(
                Status.HOST_PROCESS, pid, uid, -1, 0L, 0L, processName, null, null, -1, -1);
        }

        static CallerIdentity forPackage(
                int pid, int uid, int slot, String processName, long processStartTime) {
            return new CallerIdentity(Status.DELEGATED, pid, uid, slot, 0L, processStartTime, processName, null, null, -1, -1);
        }
    }

    /**
     * startTime 0 marks a process accepted without a readable start time, and the default tag
     * depends on whether startTime is positive. matchesRunningName requires a positive start time,
     * while matchesName also accepts 0.
     */
    public static final class ProcessInfo {
        public final int pid;
        public final String processName;
        public final long startTime;
        public final String tag;

        ProcessInfo(int pid, String processName, long startTime) {
            this(pid, processName, startTime,
                StringDecoder.decode(startTime > 0L ? "" : "", startTime > 0L ? "" : ""));
        }

        ProcessInfo(int pid, String processName, long startTime, String tag) {
            this.pid = pid;
            this.processName = processName;
            this.startTime = startTime;
            // A null tag falls back to a fixed default, so tag is never null.
            this.tag = tag == null ? StringDecoder.decode("", "") : tag;
        }

        public boolean matchesRunningName(String actualProcessName) {
            return pid > 0 && startTime > 0 && actualProcessName != null
                && actualProcessName.equals(processName);
        }

        public boolean matchesName(String actualProcessName) {
            return pid > 0 && startTime >= 0 && actualProcessName != null
                && actualProcessName.equals(processName);
        }
    }

    /**
     * Holds either HOST_PROCESS data from fromProcess, with no binder, source or slot, or VERIFIED
     * data from fromCaller or refresh. lastVerifiedAt is the only mutable field; it is volatile
     * and set at construction, so a new entry counts as just verified.
     */
    private static final class CachedCaller {
        final Status state;
        final int pid;
        final int uid;
        final int slot;
        final long startTime;
        final long processStartTime;
        final String processName;
        final String packageName;
        final String owner;
        final int appUid;
        final int flags;
        final IBinder binder;
        final AppRecord source;

        volatile long lastVerifiedAt;

        private CachedCaller(Status state, int pid, int uid, int slot, long startTime,
                long processStartTime, String processName, String packageName,
                String owner, int appUid, int flags, IBinder binder, AppRecord source) {
            this.state = state;
            this.pid = pid;
            this.uid = uid;
            this.slot = slot;
            this.startTime = startTime;
            this.processStartTime = processStartTime;
            this.processName = processName;
            this.packageName = packageName;
            this.owner = owner;
            this.appUid = appUid;
            this.flags = flags;
            this.binder = binder;
            this.source = source;
            this.lastVerifiedAt = SystemClock.elapsedRealtime();
        }

        static CachedCaller fromCaller(AppRecord caller, ProcessInfo processInfo) {
            return new CachedCaller(Status.VERIFIED, caller.pid, caller.uid, caller.slot,
                caller.startTime, processInfo.startTime, processInfo.processName,
                caller.getPackageName(), caller.processName, caller.appUid,
                caller.flags, caller.callback.asBinder(), caller);
        }

        /**
         * Keeps everything from the old entry except the process start time and name, marks it
         * VERIFIED, and gives it a fresh lastVerifiedAt.
         */
        static CachedCaller refresh(CachedCaller cache, ProcessInfo processInfo) {
            return new CachedCaller(Status.VERIFIED, cache.pid, cache.uid, cache.slot, cache.startTime,
                processInfo.startTime, processInfo.processName, cache.packageName,
                cache.owner, cache.appUid, cache.flags, cache.binder, cache.source);
        }

        /**
         * Both startTime and processStartTime take the process start time. Slot, appUid and flags
         * are -1, and package, owner, binder and source are null.
         */
        static CachedCaller fromProcess(int pid, int uid, ProcessInfo processInfo) {
            return new CachedCaller(Status.HOST_PROCESS, pid, uid, -1,
                processInfo.startTime, processInfo.startTime, processInfo.processName, null,
                null, -1, -1, null, null);
        }

        /**
         * Used by registerCaller and unregisterCaller: it requires the same AppRecord object and
         * equal copies of every registered field, including the callback binder.
         */
        boolean matchesCaller(AppRecord caller) {
            return state == Status.VERIFIED
                && source == caller && pid == caller.pid && uid == caller.uid
                && slot == caller.slot && startTime == caller.startTime
                && packageName.equals(caller.getPackageName())
                && owner.equals(caller.processName)
                && appUid == caller.appUid && flags == caller.flags
                && binder != null && caller.callback != null
                && binder.equals(caller.callback.asBinder());
        }

        /**
         * Compares pid, start time and name only; state, uid and binder play no part.
         */
        boolean matchesProcess(ProcessInfo processInfo) {
            return processInfo != null && pid == processInfo.pid
                && processStartTime == processInfo.startTime
                && processName.equals(processInfo.processName);
        }

        CallerIdentity toIdentity() {
            return new CallerIdentity(state, pid, uid, slot, startTime,
                processStartTime, processName, packageName, owner, appUid, flags);
        }
    }
}
