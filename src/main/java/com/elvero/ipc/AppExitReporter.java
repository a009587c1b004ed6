/*
 * Builds a plain-text diagnostic report after a tracked app process exits. submitReport reads the
 * wall and elapsed clocks, then queues writeReport on a single daemon worker thread so the caller
 * is not blocked. writeReport gathers evidence from several sources: the platform's historical
 * exit records (API 30 and later), recent diagnostic and log files in the DiagnosticLog directory,
 * a tombstone parsed by TombstoneReader, and the filtered output of an external command. It then
 * classifies the exit with hasKnownCause, meetsReportCriteria and describeCause, and writes one
 * UTF-8 file per report into that directory. The package-level decision helpers take only plain
 * values, so they can be called without the Android objects.
 */
package com.elvero.ipc;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Only static members: the private constructor blocks instances, and the only shared mutable
 * resource is the WORKER executor, so two reports are never written at the same time.
 */
public final class AppExitReporter {

    // -------------------------------------------------------------------------
    // Constants
    // -------------------------------------------------------------------------

    private static final String TAG = StringDecryptor.decrypt("", "");

    /**
     * One daemon thread runs every report task one at a time, in submission order. Because it is a
     * daemon it does not keep the process alive, so a report still being written when the process
     * ends can be lost.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, StringDecryptor.decrypt("", ""));
        t.setDaemon(true);
        return t;
    });

    /**
     * Caps the bytes kept from an exit record's trace stream in readTraceText; longer traces are
     * cut there and get a fixed marker.
     */
    private static final int MAX_TRACE_BYTES   = 1024 * 1024;
    /**
     * Caps how many matching lines runLogcat keeps from the command output before it stops
     * reading.
     */
    private static final int MAX_LOGCAT_LINES  = 360;
    /**
     * Caps the lines collectLogTail returns; lastEntries drops the older ones.
     */
    private static final int MAX_TAIL_ENTRIES  = 180;
    /**
     * Bytes read from the end of each matching file in collectReportLines.
     */
    private static final int MAX_FILE_BYTES    = 1024 * 1024;

    /**
     * Caps the filtered lines collectLogLines returns, keeping the newest.
     */
    private static final int MAX_REPORT_ENTRIES = 420;
    /**
     * Ten seconds, used in meetsReportCriteria for two limits: the longest gap allowed between the
     * app snapshot and report time, and the slack allowed after report time for an exit record's
     * timestamp.
     */
    private static final long EXIT_WINDOW_MS = 10 * 1000;
    /**
     * One second of tolerance used when the wall clock is compared against snapshot and record
     * times.
     */
    private static final long CLOCK_SKEW_MS = 1000;
    /**
     * Compiled once and shared; Pattern instances are immutable, so the worker can reuse this one
     * on every extractTraceIds call.
     */
    private static final Pattern TRACE_ID_PATTERN = Pattern.compile(StringDecryptor.decrypt("", ""));

    private AppExitReporter() {
    }

    // -------------------------------------------------------------------------
    // Entry point
    // -------------------------------------------------------------------------

    public static void submitReport(
            String processName,
            String packageName,
            int    pid,
            int    lastExitStatus,
            int    uid,
            long   startedAtElapsedMs,
            long   exitedAtElapsedMs,
            long   exitedAtWallClockMs,
            AppRecord.Snapshot snapshot) {
        // Nothing is queued unless DiagnosticLog.hasNoMarker returns true for the app context. The
        // check runs on the caller's thread, so a report that is turned off never takes worker
        // time.
        if (!DiagnosticLog.hasNoMarker(AndroidEnv.getContext())) return;

        // Both clocks are read here, on the caller's thread, before queuing. The worker may start
        // late and findExitRecord sleeps, so reading the clocks later would shift the time window
        // used to match exit records, tombstones and files.
        long currentMs = System.currentTimeMillis();
        long elapsedMs = SystemClock.elapsedRealtime();
        try {
            // Only the submission itself can fail here, for example if the executor rejects the
            // task. Failures inside writeReport are caught inside writeReport.
            WORKER.execute(() -> writeReport(
                processName, packageName, pid, lastExitStatus, uid,
                startedAtElapsedMs, exitedAtElapsedMs, currentMs, elapsedMs,
                exitedAtWallClockMs, snapshot));
        } catch (Throwable t) {
            ErrorReporter.error(TAG, StringDecryptor.decrypt("", ""), t);
        }
    }

    // The exit record may not be published yet, so the query is retried a few times.
    private static ExitRecord findExitRecord(int pid, String processName, long startedAtMs, long exitedAtMs) {
        // ApplicationExitInfo exists only from API 30 (R) on. Older devices get null, and
        // writeReport then writes its fixed text for that case.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null;

        ExitRecord best = null;
        // Six attempts, with a 350 ms pause before each retry, so up to 1.75 s of sleeping. The
        // loop keeps going after a hit, so a newer record published later can replace an earlier
        // one.
        for (int attempt = 0; attempt < 6; attempt++) {
            if (attempt > 0) {
                SystemClock.sleep(350L);
            }
            try {
                ExitRecord record = ExitRecordQuery.queryExitRecord(pid, processName, startedAtMs, exitedAtMs);
                // A record replaces best only if its timestamp is strictly later than best's and
                // not after exitedAtMs. With best at 5,000 and exitedAtMs 8,000, a record at 7,000
                // wins, but records at 5,000 or 9,000 do not.
                if (record != null && (best == null || isWithinWindow(record.timestamp, best.timestamp, exitedAtMs))) {
                    best = record;
                }
            } catch (Throwable t) {
                ErrorReporter.warn(TAG, StringDecryptor.decrypt("", "") + attempt, t);
                // A query that throws is not retried; whatever was found on earlier attempts is
                // returned.
                break;
            }
        }
        return best;
    }

    // -------------------------------------------------------------------------
    // Core write logic
    // -------------------------------------------------------------------------

    private static void writeReport(
            String processName, String packageName, int pid,
            int lastExitStatus, int uid,
            long startedAtElapsedMs, long exitedAtElapsedMs, long currentMs, long nowElapsed,
            long exitedAtWallClockMs,
            AppRecord.Snapshot snapshot) {
        // Every failure below is caught at the end and logged with process, package and pid.
        // Nothing is rethrown to the worker thread, and on error no report file may exist.
        try {
            // Flushed first so that log lines still buffered reach disk before the files in the
            // log directory are read below.
            DiagnosticLog.flush();

            File logDir = DiagnosticLog.getLogDir();
            // The directory is created when missing; if creation fails, the report is dropped
            // after logging.
            if (!logDir.exists() && !logDir.mkdirs()) {
                ErrorReporter.error(TAG, StringDecryptor.decrypt("", "") + logDir);
                return;
            }

            String uidName = PackageInfos.nameForUid(uid);

            // The wall-clock start time is the current time minus how long ago the process
            // started. With currentMs 1,000,000, nowElapsed 50,000 and startedAtElapsedMs 20,000
            // it is 970,000, so exit records must fall within [970,000, 1,000,000].
            ExitRecord exitRecord = findExitRecord(pid, processName, currentMs - (nowElapsed - startedAtElapsedMs), currentMs);
            // currentMs is the reference point: only diagnostic files modified within 30 s of it
            // count.
            File diagFile = findLatestFile(logDir, pid, currentMs);
            // The three lists come from different file groups: the tail lines of pid-specific
            // files; lines from every log file, filtered by process, package, pid or keyword; and
            // the unfiltered tails of pid-specific report files.
            List<String> tail = collectLogTail(logDir, pid);
            List<String> filteredMessages = collectLogLines(logDir, processName, packageName, pid);
            List<String> messages = collectReportLines(logDir, pid);
            // The tombstone reader gets both exit clocks and both current clocks, so it can place
            // the exit in wall time itself. Below, a null result means no native crash.
            TombstoneReader.Tombstone tombstone =
                    TombstoneReader.parse(logDir, pid, exitedAtWallClockMs, exitedAtElapsedMs, currentMs, nowElapsed);
            // True only when a recent snapshot exists and the exit looks like a plain termination
            // rather than a crash; see meetsReportCriteria.
            boolean shouldReport = evaluateReport(snapshot, exitRecord, diagFile, currentMs, nowElapsed);
            // Self exits and user-requested or user-stopped exits also count as known here, even
            // when meetsReportCriteria rejected them.
            boolean hasKnownProcessExit = shouldReport || isIgnorableReason(exitRecord);
            // The external command is skipped, and a fixed string used in place of its output,
            // when there is no tombstone, some filtered lines were already found and the exit is
            // known. In every other case the command runs.
            String textLogcat = tombstone == null && !filteredMessages.isEmpty() && hasKnownProcessExit
                    ? StringDecryptor.decrypt("", "")
                    : runLogcat(processName, packageName, pid);
            // Either source counts: a filtered line, or the command output, that carries one of
            // the fixed keywords together with the pid.
            boolean appLifecycleMessageMatched = anyLineMentionsPid(filteredMessages, pid) || mentionsPid(textLogcat, pid);
            // Lifetime is computed from the two elapsed-clock values, so wall-clock changes cannot
            // distort it. A start at 10,000 and an exit at 11,200 give 1,200 ms.
            String likelyReason = describeCause(exitRecord, diagFile, exitedAtElapsedMs - startedAtElapsedMs, shouldReport, tombstone != null, appLifecycleMessageMatched);
            // Trace ids are searched in the exit trace, the filtered lines and the command output,
            // in that order.
            String extractedTraceIds = extractTraceIds(buildDetails(exitRecord, filteredMessages, textLogcat));

            // The name is built from the sanitized package, the pid and a formatTimestamp value.
            // If two reports produce the same name, the false append flag makes the later report
            // overwrite the earlier one.
            File outFile = new File(logDir, StringDecryptor.decrypt("", "")
                + sanitize(packageName)
                + StringDecryptor.decrypt("", "") + pid
                + StringDecryptor.decrypt("", "") + formatTimestamp(currentMs) + StringDecryptor.decrypt("", ""));
            // A 64 KiB buffer batches the many small writes. try-with-resources closes the file
            // even when a write throws, and that throw then reaches the outer catch.
            try (BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(outFile, false), StandardCharsets.UTF_8), 65536)) {

                // Header section: each fixed label is followed by its value, one field per line.
                writer.write(StringDecryptor.decrypt("", ""));
                writer.write(StringDecryptor.decrypt("", "") + formatDate(currentMs) + "\n");
                writer.write(StringDecryptor.decrypt("", "") + emptyIfBlank(processName) + "\n");
                writer.write(StringDecryptor.decrypt("", "") + emptyIfBlank(packageName) + "\n");
                writer.write(StringDecryptor.decrypt("", "") + emptyIfBlank(uidName) + "\n");
                writer.write(StringDecryptor.decrypt("", "") + pid + StringDecryptor.decrypt("", "") + lastExitStatus + "\n");
                writer.write(StringDecryptor.decrypt("", "") + uid + "\n");
                writer.write(StringDecryptor.decrypt("", "") + startedAtElapsedMs + "\n");
                // Make, model, release and API level come from Build and describe the device that
                // wrote the report.
                writer.write(StringDecryptor.decrypt("", "") + Build.MANUFACTURER + " " + Build.MODEL + StringDecryptor.decrypt("", "")
                    + Build.VERSION.RELEASE + StringDecryptor.decrypt("", "") + Build.VERSION.SDK_INT + "\n");
                // memorySummary reads memory state at report time, not at the moment of exit.
                writer.write(StringDecryptor.decrypt("", "") + memorySummary() + "\n");
                writer.write(StringDecryptor.decrypt("", "") + (diagFile == null ? StringDecryptor.decrypt("", "") : diagFile.getName()) + "\n");
                // Records whether a snapshot existed and the shouldReport verdict, so a reader can
                // see how the exit was classified.
                writer.write(StringDecryptor.decrypt("", "") + describeState(snapshot, shouldReport) + "\n");
                writer.write(StringDecryptor.decrypt("", "")
                    + (tombstone != null && tombstone.file != null ? tombstone.file.getName() : StringDecryptor.decrypt("", "")) + "\n");
                // Tombstone details are written only when one was parsed; the fault address is
                // written in hexadecimal.
                if (tombstone != null) {
                    writer.write(StringDecryptor.decrypt("", "") + tombstone.cmdline + "\n");
                    writer.write(StringDecryptor.decrypt("", "") + tombstone.pid
                        + StringDecryptor.decrypt("", "") + tombstone.tid + "\n");
                    writer.write(StringDecryptor.decrypt("", "") + tombstone.signal
                        + StringDecryptor.decrypt("", "") + tombstone.signalCode + "\n");
                    writer.write(StringDecryptor.decrypt("", "") + tombstone.fileTimeMs
                        + StringDecryptor.decrypt("", "") + tombstone.windowStartMs + StringDecryptor.decrypt("", "") + tombstone.windowEndMs + "\n");
                    writer.write(StringDecryptor.decrypt("", "") + Long.toHexString(tombstone.faultAddress) + "\n");
                }

                // Summary section: the cause from describeCause and any extracted trace ids.
                writer.write(StringDecryptor.decrypt("", ""));
                writer.write(likelyReason + "\n");
                writer.write(StringDecryptor.decrypt("", "") + extractedTraceIds + "\n");

                writer.write(StringDecryptor.decrypt("", ""));
                // With no record, one of two fixed texts is written, chosen by whether the
                // device's API level has ApplicationExitInfo at all.
                if (exitRecord == null) {
                    writer.write(Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                        ? StringDecryptor.decrypt("", "")
                        : StringDecryptor.decrypt("", ""));
                } else {
                    writeRecordDetails(writer, exitRecord);
                }

                writer.write(StringDecryptor.decrypt("", ""));
                // Each list section writes a fixed placeholder when its list is empty, so an empty
                // section is still clearly marked.
                if (tail.isEmpty()) {
                    writer.write(StringDecryptor.decrypt("", "") + pid + StringDecryptor.decrypt("", ""));
                } else {
                    for (String line : tail) writer.write(line + "\n");
                }

                writer.write(StringDecryptor.decrypt("", ""));
                if (filteredMessages.isEmpty()) {
                    writer.write(StringDecryptor.decrypt("", ""));
                } else {
                    for (String line : filteredMessages) writer.write(line + "\n");
                }

                writer.write(StringDecryptor.decrypt("", ""));
                if (messages.isEmpty()) {
                    writer.write(StringDecryptor.decrypt("", "") + pid + StringDecryptor.decrypt("", ""));
                } else {
                    for (String line : messages) writer.write(line + "\n");
                }

                writer.write(StringDecryptor.decrypt("", ""));
                // The command output, or the fixed string that replaced it, is written unchanged.
                // A newline is added when it lacks one, so the next header starts on its own line.
                writer.write(textLogcat);
                if (!textLogcat.endsWith("\n")) writer.write('\n');

                writer.write(StringDecryptor.decrypt("", ""));
                // A blank trace counts as none; any other trace passes through
                // DiagnosticLog.sanitize before it is written.
                if (exitRecord != null && exitRecord.trace != null && !exitRecord.trace.trim().isEmpty()) {
                    writer.write(DiagnosticLog.sanitize(exitRecord.trace));
                    if (!exitRecord.trace.endsWith("\n")) writer.write('\n');
                } else {
                    writer.write(StringDecryptor.decrypt("", ""));
                }

                writer.write(StringDecryptor.decrypt("", ""));
                writer.flush();
            }

            // Logged only after the file is closed. The entry names the file and repeats the cause
            // and trace ids, so the event log alone points to the report.
            DiagnosticLog.logEvent(StringDecryptor.decrypt("", ""),
                StringDecryptor.decrypt("", "") + outFile.getName()
                + StringDecryptor.decrypt("", "") + processName
                + StringDecryptor.decrypt("", "") + packageName
                + StringDecryptor.decrypt("", "") + pid
                + StringDecryptor.decrypt("", "") + likelyReason
                + StringDecryptor.decrypt("", "") + extractedTraceIds);
        } catch (Throwable t) {
            // The error entry carries process, package and pid, so a failed report can still be
            // matched to its exit.
            DiagnosticLog.logError(StringDecryptor.decrypt("", ""),
                StringDecryptor.decrypt("", "") + processName
                + StringDecryptor.decrypt("", "") + packageName
                + StringDecryptor.decrypt("", "") + pid, t);
        }
    }

    // -------------------------------------------------------------------------
    // File finders
    // -------------------------------------------------------------------------

    private static List<String> readTail(File file, int maxBytes) {
        // Takes lines from the last maxBytes of the file; shorter files are read whole. A 3 MiB
        // file with maxBytes 2 MiB is read from offset 1 MiB, so the first line returned may be
        // partial.
        List<String> lines = new ArrayList<>();
        try (RandomAccessFile raf = new RandomAccessFile(file, StringDecryptor.decrypt("", ""))) {
            long fileLen   = raf.length();
            // The cast cannot overflow, because the value is at most maxBytes, which is an int.
            int  readLen   = (int) Math.min(fileLen, maxBytes);
            byte[] buf     = new byte[readLen];
            raf.seek(fileLen - readLen);
            raf.readFully(buf);
            // Bytes are decoded as UTF-8 and then split with a fixed pattern. A multi-byte
            // character cut at the start becomes a replacement character.
            lines.addAll(Arrays.asList(new String(buf, StandardCharsets.UTF_8).split(StringDecryptor.decrypt("", ""))));
        } catch (Throwable t) {
            // Any read error becomes a single line naming the file and the exception, so callers
            // always get a list and never an exception.
            lines.add(StringDecryptor.decrypt("", "") + file.getName() + StringDecryptor.decrypt("", "") + t + StringDecryptor.decrypt("", ""));
        }
        return lines;
    }

    /**
     * Null gives a fixed fallback. Otherwise every match of a fixed regex is replaced before the
     * package name goes into the output file name.
     */
    private static String sanitize(String value) {
        if (value == null) return StringDecryptor.decrypt("", "");
        return value.replaceAll(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", ""));
    }

    /**
     * Null and empty give a fixed placeholder; a string made only of spaces is returned unchanged.
     */
    private static String emptyIfBlank(String value) {
        return value == null || value.isEmpty() ? StringDecryptor.decrypt("", "") : value;
    }

    /**
     * The lower bound is strict and the upper bound inclusive. With startedAtMs 5,000 and
     * exitedAtMs 8,000, values 5,001 through 8,000 pass and 5,000 fails. Callers also pass an
     * already-chosen timestamp as the lower bound, to demand a strictly newer record.
     */
    static boolean isWithinWindow(long recordAtMs, long startedAtMs, long exitedAtMs) {
        return recordAtMs <= exitedAtMs
                && recordAtMs > startedAtMs;
    }

    /**
     * When the start time is zero, negative or after the exit, the lower bound falls back to one
     * second before the exit. A start of 0 with an exit at 5,000 accepts 4,000 through 5,000. A
     * zero or negative record time never passes.
     */
    static boolean isRecentEnough(long recordAtMs, long startedAtMs, long exitedAtMs) {
        long minAtMs = startedAtMs > 0 && startedAtMs <= exitedAtMs
            ? startedAtMs
            : exitedAtMs - 1000;
        return recordAtMs > 0
                && recordAtMs <= exitedAtMs
                && recordAtMs >= minAtMs;
    }

    /**
     * Text counts only if it is non-null, not blank, and does not begin with a fixed prefix;
     * whitespace alone gives false.
     */
    static boolean hasText(String value) {
        return value != null
                && !value.trim().isEmpty()
                && !value.startsWith(StringDecryptor.decrypt("", ""));
    }

    /**
     * Writes the record's fields one per line. The reason line shows both the label and the raw
     * number, and for signaled exits the status line adds the signal name.
     */
    private static void writeRecordDetails(BufferedWriter writer, ExitRecord record) throws Exception {
        writer.write(StringDecryptor.decrypt("", "") + emptyIfBlank(record.processName) + "\n");
        writer.write(StringDecryptor.decrypt("", "") + record.pid + "\n");
        writer.write(StringDecryptor.decrypt("", "") + reasonLabel(record.reason)
                + StringDecryptor.decrypt("", "") + record.reason + StringDecryptor.decrypt("", ""));
        writer.write(StringDecryptor.decrypt("", "") + record.status + statusLabel(record.reason, record.status) + "\n");
        writer.write(StringDecryptor.decrypt("", "") + record.importance + "\n");
        writer.write(StringDecryptor.decrypt("", "") + record.pss
                + StringDecryptor.decrypt("", "") + record.rss + "\n");
        writer.write(StringDecryptor.decrypt("", "") + formatDate(record.timestamp) + "\n");
        writer.write(StringDecryptor.decrypt("", "") + emptyIfBlank(record.description) + "\n");
        writer.write(StringDecryptor.decrypt("", "") + hasText(record.trace) + "\n");
    }

    /**
     * Picks one readable cause. When hasKnownCause holds, a crash-like exit reason wins, then a
     * diagnostic file name, then a generic known-cause text. Otherwise the shouldReport verdict
     * wins, then the exit reason, then a short lifetime, then a generic fallback.
     */
    private static String describeCause(
            ExitRecord exitRecord, File diagFile, long lifetimeMs, boolean shouldReport,
            boolean hasNativeCrash, boolean hasAppSignal) {
        if (hasKnownCause(exitRecord, diagFile, hasNativeCrash)) {
            if (exitRecord != null) {
                // Reasons not listed here, such as a self exit with non-zero status, leave the
                // switch and fall to the file check and the generic text.
                switch (exitRecord.reason) {
                    // Here the status can be any signal number, including 9 or 15, when a trace, a
                    // file or a native crash made the cause known.
                    case ApplicationExitInfo.REASON_SIGNALED:
                        return StringDecryptor.decrypt("", "")
                                + signalName(exitRecord.status) + StringDecryptor.decrypt("", "") + exitRecord.status + StringDecryptor.decrypt("", "");
                    case ApplicationExitInfo.REASON_LOW_MEMORY:
                        return StringDecryptor.decrypt("", "");
                    case ApplicationExitInfo.REASON_CRASH:
                        return StringDecryptor.decrypt("", "");
                    case ApplicationExitInfo.REASON_CRASH_NATIVE:
                        return StringDecryptor.decrypt("", "");
                    case ApplicationExitInfo.REASON_ANR:
                        return StringDecryptor.decrypt("", "");
                    case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                        return StringDecryptor.decrypt("", "");
                    case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                        return StringDecryptor.decrypt("", "");
                    default:
                        break;
                }
            }
            // Reached when the cause was made known by the file, a native crash or a trace, or by
            // a reason not listed above.
            if (diagFile != null) {
                return StringDecryptor.decrypt("", "")
                        + diagFile.getName() + StringDecryptor.decrypt("", "");
            }
            return StringDecryptor.decrypt("", "");
        }
        // A recent snapshot with a plain termination is reported as such before the exit reason is
        // looked at.
        if (shouldReport) return StringDecryptor.decrypt("", "");
        if (hasNativeCrash) return StringDecryptor.decrypt("", "");
        if (exitRecord != null) {
            switch (exitRecord.reason) {
                // Only status 0 reaches this case, because hasKnownCause treats any other
                // self-exit status as known.
                case ApplicationExitInfo.REASON_EXIT_SELF:
                    return StringDecryptor.decrypt("", "")
                            + exitRecord.status + StringDecryptor.decrypt("", "");
                // Only status 9 or 15 reaches this case, because hasKnownCause treats other
                // signals as known causes.
                case ApplicationExitInfo.REASON_SIGNALED:
                    return StringDecryptor.decrypt("", "")
                            + signalName(exitRecord.status) + StringDecryptor.decrypt("", "") + exitRecord.status + StringDecryptor.decrypt("", "");
                case ApplicationExitInfo.REASON_LOW_MEMORY:
                    return StringDecryptor.decrypt("", "");
                case ApplicationExitInfo.REASON_CRASH:
                    return StringDecryptor.decrypt("", "");
                case ApplicationExitInfo.REASON_CRASH_NATIVE:
                    return StringDecryptor.decrypt("", "");
                case ApplicationExitInfo.REASON_ANR:
                    return StringDecryptor.decrypt("", "");
                case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                    return StringDecryptor.decrypt("", "");
                case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                    return StringDecryptor.decrypt("", "");
                case ApplicationExitInfo.REASON_USER_REQUESTED:
                case ApplicationExitInfo.REASON_USER_STOPPED:
                    return StringDecryptor.decrypt("", "");
                case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                    return StringDecryptor.decrypt("", "");
                // Any other reason is shown by its label with the raw status.
                default:
                    return StringDecryptor.decrypt("", "")
                            + reasonLabel(exitRecord.reason) + StringDecryptor.decrypt("", "") + exitRecord.status + StringDecryptor.decrypt("", "");
            }
        }
        if (diagFile != null) {
            return StringDecryptor.decrypt("", "")
                    + diagFile.getName() + StringDecryptor.decrypt("", "");
        }
        // A non-negative lifetime under 1.5 s gets its own text, so 1,200 ms qualifies and 1,500
        // does not. A negative lifetime, from inconsistent elapsed times, skips this check.
        if (lifetimeMs >= 0 && lifetimeMs < 1500) {
            return StringDecryptor.decrypt("", "");
        }
        return StringDecryptor.decrypt("", "");
    }

    /**
     * Plain-value version of the known-cause test. It builds an ExitRecord only when reason,
     * status or the tombstone flag is set, giving tombstones a fixed trace string so that hasText
     * decides whether a tombstone alone counts. Reason 0 and status 0 without a tombstone leave
     * the record null. The result is true only when an app signal exists and no cause is known.
     */
    static boolean shouldReport(
            boolean hasAppSignal, int exitReason, int exitStatus,
            boolean hasTombstone, String diagnosticFilePath, boolean hasNativeCrash) {
        ExitRecord exitRecord = null;
        if (exitReason != 0 || exitStatus != 0 || hasTombstone) {
            exitRecord = new ExitRecord();
            exitRecord.reason = exitReason;
            exitRecord.status = exitStatus;
            exitRecord.trace = hasTombstone ? StringDecryptor.decrypt("", "") : null;
        }
        File diagFile = diagnosticFilePath == null ? null : new File(diagnosticFilePath);
        return hasAppSignal && !hasKnownCause(exitRecord, diagFile, hasNativeCrash);
    }

    /**
     * A native crash or a diagnostic file decides alone. Otherwise the cause is known if the
     * record has trace text, a crash-like reason, a signal other than 9 or 15, or a self exit with
     * non-zero status. For example, SIGNALED with status 11 is known, but with status 9 it is not.
     */
    private static boolean hasKnownCause(ExitRecord exitRecord, File diagFile, boolean hasNativeCrash) {
        if (hasNativeCrash || diagFile != null) return true;
        if (exitRecord == null) return false;
        if (hasText(exitRecord.trace)) return true;
        switch (exitRecord.reason) {
            case ApplicationExitInfo.REASON_LOW_MEMORY:
            case ApplicationExitInfo.REASON_CRASH:
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
            case ApplicationExitInfo.REASON_ANR:
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return true;
            case ApplicationExitInfo.REASON_SIGNALED:
                return exitRecord.status != 9
                        && exitRecord.status != 15;
            case ApplicationExitInfo.REASON_EXIT_SELF:
                return exitRecord.status != 0;
            default:
                return false;
        }
    }

    /**
     * Stops at the first line that mentionsPid accepts; a null list gives false.
     */
    private static boolean anyLineMentionsPid(List<String> lines, int pid) {
        if (lines == null) return false;
        for (String line : lines) {
            if (mentionsPid(line, pid)) return true;
        }
        return false;
    }

    /**
     * Two stages: the lowercased text must contain at least one of ten fixed keywords, then the
     * pid must appear either between spaces or after one of three fixed prefixes. A pid of zero or
     * below always fails.
     */
    private static boolean mentionsPid(String text, int pid) {
        if (text == null) return false;
        String lower = text.toLowerCase(Locale.US);
        boolean hasLifecycleToken = lower.contains(StringDecryptor.decrypt("", "")) || lower.contains(StringDecryptor.decrypt("", "")) || lower.contains(StringDecryptor.decrypt("", "")) || lower.contains(StringDecryptor.decrypt("", "")) || lower.contains(StringDecryptor.decrypt("", ""))
                || lower.contains(StringDecryptor.decrypt("", "")) || lower.contains(StringDecryptor.decrypt("", "")) || lower.contains(StringDecryptor.decrypt("", "")) || lower.contains(StringDecryptor.decrypt("", "")) || lower.contains(StringDecryptor.decrypt("", ""));
        if (!hasLifecycleToken || pid <= 0) return false;
        String pidText = Integer.toString(pid);
        // The first prefix is matched against the original text, the other two against the
        // lowercased text.
        return text.contains(" " + pidText + " ")
                || text.contains(StringDecryptor.decrypt("", "") + pidText)
                || lower.contains(StringDecryptor.decrypt("", "") + pidText)
                || lower.contains(StringDecryptor.decrypt("", "") + pidText);
    }

    /**
     * Turns the nullable snapshot, record and file into plain values for meetsReportCriteria. A
     * missing snapshot becomes hasAppSignal false, a missing record gives reason, status and
     * timestamp 0, and only the file's name is passed on.
     */
    private static boolean evaluateReport(
            AppRecord.Snapshot snapshot, ExitRecord exitRecord,
            File diagFile, long currentMs, long elapsedMs) {
        return meetsReportCriteria(
            snapshot != null,
            snapshot == null ? 0 : snapshot.wallClockMs,
            snapshot == null ? 0 : snapshot.elapsedRealtimeMs,
            currentMs,
            elapsedMs,
            exitRecord != null,
            exitRecord == null ? 0 : exitRecord.reason,
            exitRecord == null ? 0 : exitRecord.status,
            exitRecord == null ? 0 : exitRecord.timestamp,
            exitRecord != null && hasText(exitRecord.trace),
            diagFile == null ? null : diagFile.getName()
        );
    }

    /**
     * Checks, in order: a snapshot exists; the snapshot is recent on both clocks; there is no
     * crash evidence; if no record exists, accept. Otherwise a record timed far from the snapshot
     * is rejected, and among the rest only terminating reasons are accepted.
     */
    static boolean meetsReportCriteria(
            boolean hasAppSignal, long snapshotWallMs, long snapshotElapsedMs,
            long currentMs, long elapsedMs, boolean hasExitRecord,
            int exitReason, int exitStatus, long exitRecordAtMs,
            boolean traceReady, String diagnosticFileName) {
        if (!hasAppSignal) return false;

        // Example: a snapshot at elapsed 40,000 with now 47,000 gives 7,000, inside the window;
        // now 52,000 gives 12,000 and is rejected. The wall delta may range from -1,000 to 11,000.
        long elapsedDeltaMs = elapsedMs - snapshotElapsedMs;
        long wallDeltaMs = currentMs - snapshotWallMs;
        if (elapsedDeltaMs < 0 || elapsedDeltaMs > EXIT_WINDOW_MS
                || wallDeltaMs < -CLOCK_SKEW_MS
                || wallDeltaMs > EXIT_WINDOW_MS + CLOCK_SKEW_MS) {
            return false;
        }
        // Runs before the record check, so a ready trace or a matching diagnostic file name
        // rejects the exit even when there is no record.
        if (isExpectedExit(exitReason, exitStatus, traceReady, diagnosticFileName)) return false;
        if (!hasExitRecord) return true;
        // A zero timestamp skips this check. With snapshotWallMs 100,000 and currentMs 105,000,
        // timestamps from 99,000 to 115,000 pass.
        if (exitRecordAtMs > 0
                && (exitRecordAtMs < snapshotWallMs - CLOCK_SKEW_MS || exitRecordAtMs > currentMs + EXIT_WINDOW_MS)) {
            return false;
        }

        switch (exitReason) {
            case ApplicationExitInfo.REASON_EXIT_SELF:
            case ApplicationExitInfo.REASON_USER_REQUESTED:
            case ApplicationExitInfo.REASON_USER_STOPPED:
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
            case ApplicationExitInfo.REASON_OTHER:
                return true;
            // Signals 4, 5, 6, 7, 8 and 11 were already rejected by isExpectedExit; of the rest,
            // only status 9 or 15 is accepted.
            case ApplicationExitInfo.REASON_SIGNALED:
                return exitStatus == 9 || exitStatus == 15;
            // Any other reason, including 0, is rejected.
            default:
                return false;
        }
    }

    /**
     * Returns true when any of these holds: the trace text is ready; the diagnostic file's
     * lowercased name starts with one fixed string or contains another; the exit was signaled with
     * status 4, 5, 6, 7, 8 or 11; or the exit reason is crash-like.
     */
    private static boolean isExpectedExit(
            int exitReason, int exitStatus, boolean traceReady, String diagnosticFileName) {
        if (traceReady) return true;
        if (diagnosticFileName != null) {
            String name = diagnosticFileName.toLowerCase(Locale.US);
            if (name.startsWith(StringDecryptor.decrypt("", ""))
                    || name.contains(StringDecryptor.decrypt("", ""))) {
                return true;
            }
        }
        switch (exitReason) {
            case ApplicationExitInfo.REASON_SIGNALED:
                return exitStatus == 4
                        || exitStatus == 5
                        || exitStatus == 6
                        || exitStatus == 7
                        || exitStatus == 8
                        || exitStatus == 11;
            case ApplicationExitInfo.REASON_LOW_MEMORY:
            case ApplicationExitInfo.REASON_CRASH:
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
            case ApplicationExitInfo.REASON_ANR:
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return true;
            default:
                return false;
        }
    }

    /**
     * A null snapshot gives a fixed text; otherwise the label, the snapshot's wall time and the
     * shouldReport verdict are joined.
     */
    private static String describeState(AppRecord.Snapshot snapshot, boolean shouldReport) {
        if (snapshot == null) {
            return StringDecryptor.decrypt("", "");
        }
        return StringDecryptor.decrypt("", "")
                + emptyIfBlank(snapshot.label)
                + StringDecryptor.decrypt("", "") + snapshot.wallClockMs
                + StringDecryptor.decrypt("", "") + shouldReport;
    }

    /**
     * Matches exits that the user or the app itself asked for. writeReport uses this only to
     * decide whether the external command can be skipped.
     */
    private static boolean isIgnorableReason(ExitRecord exitRecord) {
        return exitRecord != null
                && (exitRecord.reason == ApplicationExitInfo.REASON_EXIT_SELF
                        || exitRecord.reason == ApplicationExitInfo.REASON_USER_REQUESTED
                        || exitRecord.reason == ApplicationExitInfo.REASON_USER_STOPPED);
    }

    /**
     * Picks the most recently modified file whose name contains a fixed token followed by the pid,
     * plus one of three fixed markers, and whose modification time lies within 30 s of time in
     * either direction. With time 100,000, a file modified at 65,000 is rejected and one at
     * 125,000 is accepted. An unreadable directory gives null.
     */
    private static File findLatestFile(File dir, int pid, long time) {
        File[] files = dir.listFiles();
        if (files == null) return null;
        String pidToken = StringDecryptor.decrypt("", "") + pid;
        File latest = null;
        for (File file : files) {
            if (!file.isFile()) continue;
            String name = file.getName();
            if (!name.contains(pidToken)) continue;
            boolean known = name.contains(StringDecryptor.decrypt("", ""))
                    || name.contains(StringDecryptor.decrypt("", ""))
                    || name.contains(StringDecryptor.decrypt("", ""));
            if (!known) continue;
            if (Math.abs(file.lastModified() - time) > 30_000) continue;
            if (latest == null || file.lastModified() > latest.lastModified()) latest = file;
        }
        return latest;
    }

    /**
     * Reads the last 2 MiB of every file with a fixed prefix, oldest file first, and keeps the
     * sanitized lines that pass matchesLogFilter. lastEntries then keeps the newest 420 across all
     * files.
     */
    private static List<String> collectLogLines(File logDir, String processName, String packageName, int pid) {
        List<File> files = listMatchingFiles(logDir, StringDecryptor.decrypt("", ""), null);
        List<String> lines = new ArrayList<>();
        for (File file : files) {
            for (String line : readTail(file, 2 * 1024 * 1024)) {
                if (matchesLogFilter(line, processName, packageName, pid)) {
                    lines.add(DiagnosticLog.sanitize(line));
                }
            }
        }
        return lastEntries(lines, MAX_REPORT_ENTRIES);
    }

    /**
     * Uses only files whose name has the fixed prefix and the pid between two fixed strings. Their
     * last 256 KiB is read, blank lines are dropped, the rest is sanitized, and the newest 180 are
     * kept.
     */
    private static List<String> collectLogTail(File logDir, int pid) {
        List<File> files = listMatchingFiles(logDir, StringDecryptor.decrypt("", ""),
                StringDecryptor.decrypt("", "") + pid + StringDecryptor.decrypt("", ""));
        List<String> lines = new ArrayList<>();
        for (File file : files) {
            for (String line : readTail(file, 256 * 1024)) {
                if (!line.trim().isEmpty()) lines.add(DiagnosticLog.sanitize(line));
            }
        }
        return lastEntries(lines, MAX_TAIL_ENTRIES);
    }

    /**
     * Selects files by prefix and a pid-bearing token, as collectLogTail does, but with its own
     * fixed strings. Lines from the last 1 MiB of each file are kept without filtering, sanitizing
     * or a line cap, blank lines included.
     */
    private static List<String> collectReportLines(File logDir, int pid) {
        List<File> files = listMatchingFiles(logDir, StringDecryptor.decrypt("", ""),
                StringDecryptor.decrypt("", "") + pid + StringDecryptor.decrypt("", ""));
        List<String> lines = new ArrayList<>();
        for (File file : files) {
            lines.addAll(readTail(file, MAX_FILE_BYTES));
        }
        return lines;
    }

    /**
     * Returns the regular files whose names start with prefix and, when required is not null, also
     * contain required, sorted by modification time from oldest to newest. That order lets callers
     * join lines oldest first and keep the newest with lastEntries. A null listing gives an empty
     * list.
     */
    private static List<File> listMatchingFiles(File logDir, String prefix, String required) {
        File[] files = logDir.listFiles();
        if (files == null) return new ArrayList<>();

        List<File> result = new ArrayList<>();
        for (File file : files) {
            if (!file.isFile()) continue;
            String name = file.getName();
            if (!name.startsWith(prefix)) continue;
            if (required != null && !name.contains(required)) continue;
            result.add(file);
        }
        result.sort(Comparator.comparingLong(File::lastModified));
        return result;
    }

    /**
     * Maps seven signal numbers to fixed names; any other number gets a fixed prefix followed by
     * the number.
     */
    private static String signalName(int signal) {
        switch (signal) {
            case 4:
                return StringDecryptor.decrypt("", "");
            case 11:
                return StringDecryptor.decrypt("", "");
            case 15:
                return StringDecryptor.decrypt("", "");
            case 6:
                return StringDecryptor.decrypt("", "");
            case 7:
                return StringDecryptor.decrypt("", "");
            case 8:
                return StringDecryptor.decrypt("", "");
            case 9:
                return StringDecryptor.decrypt("", "");
            default:
                return StringDecryptor.decrypt("", "") + signal;
        }
    }

    /**
     * Runs an external command with thirteen fixed arguments, with stderr merged into stdout. It
     * keeps the sanitized lines that pass matchesLogFilter, up to MAX_LOGCAT_LINES, followed by a
     * fixed marker when the cap is reached.
     */
    private static String runLogcat(String processName, String packageName, int pid) {
        StringBuilder sb = new StringBuilder(32_768);
        Process process = null;
        try {
            List<String> command = Arrays.asList(
                    StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", "")
                    , StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", "")
                    , StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", ""));
            process = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .start();
            int lines = 0;
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8), 8192)) {
                String line;
                // Reading goes on until the stream ends or the cap is hit, so the three-second
                // wait below starts only after reading stops.
                while ((line = r.readLine()) != null) {
                    if (matchesLogFilter(line, processName, packageName, pid)) {
                        sb.append(DiagnosticLog.sanitize(line)).append('\n');
                        if (++lines >= MAX_LOGCAT_LINES) {
                            sb.append(StringDecryptor.decrypt("", ""));
                            break;
                        }
                    }
                }
            }
            // The process gets three seconds to end before it is destroyed. The destroy in finally
            // also covers the paths where an exception skipped this line.
            if (!process.waitFor(3, TimeUnit.SECONDS)) {
                process.destroy();
            }
            // A fixed text marks an empty result, so the report section is never blank.
            if (lines == 0) {
                sb.append(StringDecryptor.decrypt("", ""));
            }
        } catch (Throwable t) {
            // Failures are written into the returned text rather than thrown, together with any
            // lines gathered before the failure.
            sb.append(StringDecryptor.decrypt("", "")).append(t).append(StringDecryptor.decrypt("", ""));
        } finally {
            if (process != null) process.destroy();
        }
        return sb.toString();
    }

    /**
     * Returns the list itself when it is within max, otherwise a copy of the last max items. For
     * example, 500 values with max 420 keep indices 80 to 499.
     */
    private static <T> List<T> lastEntries(List<T> values, int max) {
        if (values.size() <= max) return values;
        return new ArrayList<>(values.subList(values.size() - max, values.size()));
    }

    /**
     * Builds a new SimpleDateFormat on each call, because instances must not be shared between
     * threads without locking; the default time zone applies implicitly.
     */
    private static String formatTimestamp(long timeMillis) {
        return new SimpleDateFormat(StringDecryptor.decrypt("", ""), Locale.US).format(new Date(timeMillis));
    }

    /**
     * A null or empty needle never matches, so a missing process or package name selects no lines.
     */
    private static boolean containsText(String text, String needle) {
        return needle != null && !needle.isEmpty() && text.contains(needle);
    }

    /**
     * A line matches if it contains the pid between spaces, the process name, the package name,
     * any of thirteen fixed strings (checked against the lowercased line), or both strings of a
     * further fixed pair. Null or empty lines never match. A pid of zero or below turns off only
     * the pid test.
     */
    private static boolean matchesLogFilter(String line, String processName, String packageName, int pid) {
        if (line == null || line.isEmpty()) return false;
        String lower = line.toLowerCase(Locale.US);
        return (pid > 0 && line.contains(" " + pid + " "))
                || containsText(line, processName)
                || containsText(line, packageName)
                || lower.contains(StringDecryptor.decrypt("", ""))
                || lower.contains(StringDecryptor.decrypt("", ""))
                || lower.contains(StringDecryptor.decrypt("", ""))
                || lower.contains(StringDecryptor.decrypt("", ""))
                || lower.contains(StringDecryptor.decrypt("", ""))
                || lower.contains(StringDecryptor.decrypt("", ""))
                || lower.contains(StringDecryptor.decrypt("", ""))
                || lower.contains(StringDecryptor.decrypt("", ""))
                || lower.contains(StringDecryptor.decrypt("", ""))
                || lower.contains(StringDecryptor.decrypt("", ""))
                || lower.contains(StringDecryptor.decrypt("", ""))
                || lower.contains(StringDecryptor.decrypt("", ""))
                || lower.contains(StringDecryptor.decrypt("", ""))
                || (lower.contains(StringDecryptor.decrypt("", ""))
                    && lower.contains(StringDecryptor.decrypt("", "")));
    }

    /**
     * Joins the exit trace, the filtered lines (one per line) and the command output into one text
     * for extractTraceIds.
     */
    private static String buildDetails(ExitRecord exitRecord, List<String> filteredMessages, String textLogcat) {
        StringBuilder details = new StringBuilder();
        if (exitRecord != null && exitRecord.trace != null) {
            details.append(exitRecord.trace).append('\n');
        }
        for (String line : filteredMessages) details.append(line).append('\n');
        details.append(textLogcat);
        return details.toString();
    }

    /**
     * Works in two passes. First, a line that contains one of two fixed markers plus a third fixed
     * string and matches TRACE_ID_PATTERN returns its first match alone. Failing that, up to eight
     * distinct matches from the whole text are joined in order of first appearance. Empty input or
     * no match gives a fixed text.
     */
    private static String extractTraceIds(String details) {
        if (details == null || details.isEmpty()) return StringDecryptor.decrypt("", "");
        for (String line : details.split(StringDecryptor.decrypt("", ""))) {
            String lower = line.toLowerCase(Locale.US);
            if (!lower.contains(StringDecryptor.decrypt("", "")) && !lower.contains(StringDecryptor.decrypt("", ""))) continue;
            if (!lower.contains(StringDecryptor.decrypt("", ""))) continue;
            Matcher matcher = TRACE_ID_PATTERN.matcher(line);
            if (matcher.find()) return matcher.group();
        }
        Set<String> traceIds = new LinkedHashSet<>();
        Matcher matcher = TRACE_ID_PATTERN.matcher(details);
        while (matcher.find() && traceIds.size() < 8) traceIds.add(matcher.group());
        return traceIds.isEmpty() ? StringDecryptor.decrypt("", "") : String.join(StringDecryptor.decrypt("", ""), traceIds);
    }

    /**
     * Reports available, total and threshold memory in MiB using integer division, so
     * 1,610,612,736 bytes becomes 1536. It adds the low-memory flag and this process's native heap
     * allocation. A missing context or service gives a fixed text, and any failure gives the
     * exception's class name.
     */
    private static String memorySummary() {
        try {
            Context context = AndroidEnv.getContext();
            ActivityManager activityManager = context == null
                ? null
                : (ActivityManager) context.getSystemService(StringDecryptor.decrypt("", ""));
            if (activityManager == null) return StringDecryptor.decrypt("", "");

            ActivityManager.MemoryInfo memoryInfo;
            memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            return StringDecryptor.decrypt("", "") + (memoryInfo.availMem / (1024 * 1024))
                    + StringDecryptor.decrypt("", "") + (memoryInfo.totalMem / (1024 * 1024))
                    + StringDecryptor.decrypt("", "") + (memoryInfo.threshold / (1024 * 1024))
                    + StringDecryptor.decrypt("", "") + memoryInfo.lowMemory
                    + StringDecryptor.decrypt("", "") + (Debug.getNativeHeapAllocatedSize() / (1024 * 1024));
        } catch (Throwable t) {
            return StringDecryptor.decrypt("", "") + t.getClass().getSimpleName() + StringDecryptor.decrypt("", "");
        }
    }

    /**
     * Gives each listed exit reason its own fixed label and every other value one shared fixed
     * label. Used in the record details and in describeCause's fallback text.
     */
    private static String reasonLabel(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_EXIT_SELF:
                return StringDecryptor.decrypt("", "");
            case ApplicationExitInfo.REASON_SIGNALED:
                return StringDecryptor.decrypt("", "");
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                return StringDecryptor.decrypt("", "");
            case ApplicationExitInfo.REASON_CRASH:
                return StringDecryptor.decrypt("", "");
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                return StringDecryptor.decrypt("", "");
            case ApplicationExitInfo.REASON_ANR:
                return StringDecryptor.decrypt("", "");
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                return StringDecryptor.decrypt("", "");
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                return StringDecryptor.decrypt("", "");
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return StringDecryptor.decrypt("", "");
            case ApplicationExitInfo.REASON_USER_REQUESTED:
                return StringDecryptor.decrypt("", "");
            case ApplicationExitInfo.REASON_USER_STOPPED:
                return StringDecryptor.decrypt("", "");
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                return StringDecryptor.decrypt("", "");
            case ApplicationExitInfo.REASON_OTHER:
                return StringDecryptor.decrypt("", "");
            case ApplicationExitInfo.REASON_FREEZER:
                return StringDecryptor.decrypt("", "");
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE:
                return StringDecryptor.decrypt("", "");
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED:
                return StringDecryptor.decrypt("", "");
            default:
                return StringDecryptor.decrypt("", "");
        }
    }

    /**
     * Only signaled exits get a suffix with the signal name; for any other reason the status line
     * gets nothing extra.
     */
    private static String statusLabel(int reason, int status) {
        return reason == ApplicationExitInfo.REASON_SIGNALED
            ? StringDecryptor.decrypt("", "") + signalName(status) + StringDecryptor.decrypt("", "")
            : "";
    }

    /**
     * Creates a new formatter on each call with the default time zone set explicitly, so
     * concurrent callers never share an instance.
     */
    private static String formatDate(long timeMillis) {
        SimpleDateFormat format = new SimpleDateFormat(StringDecryptor.decrypt("", ""), Locale.US);
        format.setTimeZone(TimeZone.getDefault());
        return format.format(new Date(timeMillis));
    }

    /**
     * Mutable holder that ExitRecordQuery copies from ApplicationExitInfo; shouldReport also
     * builds one with only reason, status and trace set. timestamp is wall-clock milliseconds, and
     * trace is null when the platform offers no trace stream.
     */
    private static final class ExitRecord {
        int pid;
        String processName;
        int reason;
        int status;
        int importance;
        long pss;
        long rss;
        long timestamp;
        String description;
        String trace;
    }

    /**
     * Wraps the API 30 query; callers must check the SDK level first, as findExitRecord does.
     */
    private static final class ExitRecordQuery {
        static ExitRecord queryExitRecord(
                int pid, String processName, long startedAtMs, long exitedAtMs) throws Exception {
            Context context = AndroidEnv.getContext();
            ActivityManager activityManager = context == null
                ? null
                : (ActivityManager) context.getSystemService(StringDecryptor.decrypt("", ""));
            if (activityManager == null) return null;

            // Asks for at most 16 exit records of this package for the pid; the loop below still
            // checks the pid again and skips null entries.
            List<ApplicationExitInfo> exits = activityManager.getHistoricalProcessExitReasons(
                    context.getPackageName(), pid, 16);
            if (exits == null) return null;
            ApplicationExitInfo info = null;
            for (ApplicationExitInfo candidate : exits) {
                if (candidate == null || candidate.getPid() != pid) continue;
                long candidateAtMs = candidate.getTimestamp();
                // Drops records outside the process's lifetime window; see isRecentEnough.
                if (!isRecentEnough(candidateAtMs, startedAtMs, exitedAtMs)) continue;
                String candidateProcess = candidate.getProcessName();
                // A given processName must match exactly. A candidate is also skipped unless it is
                // strictly newer than the current choice, so the newest qualifying record wins
                // whatever the list order.
                if ((processName != null && !processName.equals(candidateProcess))
                        || (info != null && !isWithinWindow(candidateAtMs, info.getTimestamp(), exitedAtMs))) {
                    continue;
                }
                info = candidate;
            }
            if (info == null) return null;

            ExitRecord record = new ExitRecord();
            record.pid = info.getPid();
            record.processName = info.getProcessName();
            record.reason = info.getReason();
            record.status = info.getStatus();
            record.importance = info.getImportance();
            record.pss = info.getPss();
            record.rss = info.getRss();
            record.timestamp = info.getTimestamp();
            record.description = info.getDescription();
            // The trace stream is read in full and closed now, so the record holds plain text.
            record.trace = readTraceText(info.getTraceInputStream());
            return record;
        }

        /**
         * Reads at most MAX_TRACE_BYTES in 8 KiB chunks, decodes them as UTF-8 and closes the
         * stream. Reaching the cap appends a fixed marker, and a read error returns the exception
         * text instead. Only a null stream gives null.
         */
        private static String readTraceText(InputStream input) {
            if (input == null) return null;
            try (InputStream stream = input;
                    ByteArrayOutputStream out = new ByteArrayOutputStream(65536)) {
                byte[] buffer = new byte[8192];
                int total = 0;
                int read;
                while ((read = stream.read(buffer)) > 0 && total < MAX_TRACE_BYTES) {
                    // Trims the last chunk so the total stops exactly at the cap. With 1,044,480
                    // bytes already read and 8,192 more arriving, only 4,096 are kept.
                    int size = Math.min(read, MAX_TRACE_BYTES - total);
                    out.write(buffer, 0, size);
                    total += size;
                }
                String text = out.toString(StandardCharsets.UTF_8.name());
                return total >= MAX_TRACE_BYTES
                        ? text + StringDecryptor.decrypt("", "")
                        : text;
            } catch (Throwable t) {
                return StringDecryptor.decrypt("", "") + t + StringDecryptor.decrypt("", "");
            }
        }
    }
}
