/*
 * Persists diagnostic output for an Android process: lifecycle events, prioritized log messages,
 * thread dumps, crash reports and the line-by-line output of a child capture process, each written
 * either through a RollingFile sink or into a one-off report file under a session directory.
 * Logging is on while the marker file in the app's files directory is absent; setEnabled creates
 * or deletes that file, and isLoggingAllowed rereads it at most once per cooldown. init, guarded
 * by lock and the initialized flag, resolves the process name, picks a writable root and a
 * per-brand folder, chooses a session directory shared between processes through a session marker,
 * opens the sinks and installs the crash handler and shutdown hook. Only the process named after
 * the package prunes old files, writes the session marker and starts the capture reader thread.
 * RollingFile passes every line through redact before writing it, and stopLogging tears the state
 * down so that a later init can start over.
 */
package com.elvero.ipc;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Debug;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * Diagnostic logger that writes events, crash reports and the output of a
 * capture process into rotating files under a per-session directory.
 */
public final class DiagnosticLog {

    // ---------------------------------------------------------------
    // Configuration
    // ---------------------------------------------------------------

    /**
     * Preferred base directory for log sessions; also returned by
     * {@link #getLogDir()} while no session directory is chosen.
     */
    public static final String baseDir = StringDecryptor.decrypt("",
            "");

    /**
     * Tag passed to ErrorReporter when this class reports its own failures.
     */
    private static final String logTag = StringDecryptor.decrypt("", "");
    /**
     * File-name prefix that collectLogFiles uses to decide which files count toward the pruning
     * limits.
     */
    private static final String logPrefix = StringDecryptor.decrypt("", "");
    // The markers are keyed by this class as well, so that neither resolves to the directory
    // that holds it (new File(dir, "") is dir itself).
    private static final String sessionMarkerName = StringDecryptor.decrypt("", "") + DiagnosticLog.class.getName();
    /**
     * Its presence as a regular file in getFilesDir() is what turns logging off; markerFile builds
     * the path and hasNoMarker tests it.
     */
    private static final String markerFileName = StringDecryptor.decrypt("", "") + DiagnosticLog.class.getName();

    /**
     * Filter argument passed to the capture process.
     */
    private static final String captureFilter = StringDecryptor.decrypt("", "");

    // Size limits and flush thresholds
    private static final long maxFileBytes = 4 * 1024 * 1024;
    /**
     * Rotation size of the capture sink; with four rotated copies plus the active file, one
     * capture file set holds at most 5 x 16 MiB = 80 MiB.
     */
    private static final long maxCaptureFileBytes = 16 * 1024 * 1024;
    private static final int maxCaptureRotatedFiles = 4;
    /**
     * pruneOldFiles deletes the oldest files until the total is at or below 192 MiB and the count
     * is at or below maxLogFilesPerPackage.
     */
    private static final long maxTotalLogBytes = 192 * 1024 * 1024;
    private static final int maxLogFilesPerPackage = 60;
    /**
     * The event log keeps the active file plus two rotated copies, so it holds at most 3 x 4 MiB =
     * 12 MiB.
     */
    private static final int maxRotatedFiles = 2;
    /**
     * writeCrashReport copies at most this many trailing bytes (256 KiB) of the active event log
     * into each crash report.
     */
    private static final int tailBytes = 256 * 1024;
    /**
     * Time-based flush that appendLine checks only when a line arrives, so an idle sink is not
     * flushed on a timer.
     */
    private static final long flushIntervalMs = 1500;

    // ---------------------------------------------------------------
    // Log priority constants and message/report limits
    // ---------------------------------------------------------------

    private static final int maxMessageChars = 128 * 1024;
    /**
     * Number of lines appended since the last flush that forces a flush.
     */
    private static final int flushThreshold = 128;
    /**
     * isLoggingAllowed rereads the marker file at most once per second and returns the cached
     * loggingAllowed in between.
     */
    private static final long cooldownMs = 1000;
    // Minimum priority captured into the persistent file.
    private static final int minLogLevel = Log.DEBUG;

    // ---------------------------------------------------------------
    // Regex and state
    // ---------------------------------------------------------------

    private static final Object lock = new Object();
    /**
     * Lets only the first uncaught exception write a report; it is cleared by stopLogging or when
     * no previous handler exists.
     */
    private static final AtomicBoolean handlingCrash = new AtomicBoolean();
    // Guards against recursion when a sink itself logs.
    private static final ThreadLocal<Boolean> reentryGuard = new ThreadLocal<>();

    // Masking patterns applied to every written line
    private static final Pattern maskPattern = Pattern.compile(StringDecryptor.decrypt("",
            ""));
    /**
     * Applied by redact only when the lower-cased text contains one of its six keyword substrings.
     */
    private static final Pattern keywordMaskPattern = Pattern.compile(StringDecryptor.decrypt("",
            ""));

    // ---------------------------------------------------------------
    // Runtime fields
    // ---------------------------------------------------------------

    private static volatile boolean initialized;
    /**
     * Application context stored by setEnabled or init; while it is null, isLoggingEnabled returns
     * false and nothing is written.
     */
    private static volatile Context appContext;
    /**
     * Set once by init; while it is null, getLogDir falls back to baseDir.
     */
    private static volatile File sessionDir;
    /**
     * Published by the reader thread once the process starts, so that stopLogging and the shutdown
     * hook can destroy it.
     */
    private static volatile Process captureProcess;
    private static volatile RollingFile captureFile;
    private static volatile RollingFile logFile;
    /**
     * Default name used in file names and headers until resolveProcessName replaces it inside
     * init.
     */
    private static volatile String processName = StringDecryptor.decrypt("", "");
    /**
     * Cached result of the last marker check or explicit setting; lastEnabledCheck holds the
     * elapsedRealtime of that moment.
     */
    private static volatile boolean loggingAllowed = true;
    private static volatile long lastEnabledCheck;
    /**
     * Never reset, so an init after stopLogging does not register a second shutdown hook.
     */
    private static volatile boolean shutdownHookAdded;

    private DiagnosticLog() {
    }

    // ---------------------------------------------------------------
    // Enable / disable switches
    // ---------------------------------------------------------------


    /**
     * Returns the marker file for {@code context}.
     *
     * @throws IllegalArgumentException if {@code context} is {@code null}
     */
    public static File markerFile(Context context) {
        // setEnabled and hasNoMarker test for null before calling this, so the exception only
        // reaches other callers.
        if (context == null) {
            throw new IllegalArgumentException(StringDecryptor.decrypt("", ""));
        }

        return new File(context.getFilesDir(), markerFileName);
    }

    /**
     * Turns on or off diagnostic logging.
     *
     * @return {@code true} when the on-disk state matches the request
     */
    public static boolean setEnabled(Context context, boolean enabled) {
        // A null context changes no state and reports failure.
        if (context == null) {
            return false;
        }

        // The application context is preferred so that the static appContext field does not keep a
        // shorter-lived context.
        Context app = context.getApplicationContext();
        if (app != null) {
            context = app;
        }
        // appContext is stored before any marker work so that init and later isLoggingEnabled
        // calls have a context even if the marker step fails.
        appContext = context;

        File marker = markerFile(context);
        try {
            if (enabled) {
                // A failed delete counts as failure only when the file still exists afterward, for
                // example when another process has removed it meanwhile.
                if (marker.exists() && !marker.delete() && marker.exists()) {
                    return false;
                }

                // Setting the cached flag also restarts the cooldown, so checks within the next
                // second see true without rereading the marker.
                setLoggingAllowed(true);
                init(context);
            } else {
                // Disabling overwrites or creates the marker with fixed content; stopLogging then
                // closes the sinks and destroys the capture process.
                try (FileOutputStream os = new FileOutputStream(marker, false)) {
                    os.write(StringDecryptor.decrypt("", "")
                            .getBytes(StandardCharsets.UTF_8));
                    os.flush();
                }

                setLoggingAllowed(false);
                stopLogging();
            }

            // The result compares the on-disk state with the request: enabling expects no marker,
            // and disabling expects one.
            return hasNoMarker(context) == enabled;
        } catch (Throwable t) {
            // Any failure while creating or deleting the marker is reported and returns false.
            ErrorReporter.error(logTag, StringDecryptor.decrypt("", ""), t);
            return false;
        }
    }

    /**
     * Writes a single-file dump of one thread (header lines, then its stack) named from the date,
     * the sanitized detail and the pid; subject, detail and frames pass through redact, while the
     * thread name, id and state do not. isLoggingEnabled may run init first, and any write error
     * is swallowed.
     */
    public static void dumpThreadState(String subject, String detail, long value, Thread target) {
        if (!isLoggingEnabled() || target == null) {
            return;
        }

        // If init failed before choosing a session, this is baseDir rather than a session
        // directory.
        File dir = getLogDir();
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }

        File dumpFile = new File(dir, StringDecryptor.decrypt("", "")
                + fileDateText()
                + StringDecryptor.decrypt("", "")
                + sanitizeFileName(detail)
                + StringDecryptor.decrypt("", "")
                + android.os.Process.myPid()
                + StringDecryptor.decrypt("", ""));

        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(dumpFile, false), StandardCharsets.UTF_8))) {
            writer.write(StringDecryptor.decrypt("", ""));
            writer.write(StringDecryptor.decrypt("", "") + currentTimestamp() + "\n");
            writer.write(StringDecryptor.decrypt("", "") + redact(subject) + "\n");
            writer.write(StringDecryptor.decrypt("", "") + redact(detail) + "\n");
            writer.write(StringDecryptor.decrypt("", "") + android.os.Process.myPid() + "\n");
            writer.write(StringDecryptor.decrypt("", "") + value + "\n");
            writer.write(StringDecryptor.decrypt("", "") + target.getName()
                    + StringDecryptor.decrypt("", "")
                    + target.getId() + StringDecryptor.decrypt("", "") + target.getState()
                    + "\n\n");
            // The header is flushed before the stack is read, so it is already in the file if
            // collecting the stack fails.
            writer.flush();

            StackTraceElement[] stack = target.getStackTrace();
            writer.write(StringDecryptor.decrypt("", ""));
            // A thread that is no longer alive can yield an empty stack, which is written as a
            // placeholder line.
            if (stack == null || stack.length == 0) {
                writer.write(StringDecryptor.decrypt("", ""));
            } else {
                for (StackTraceElement frame : stack) {
                    writer.write(StringDecryptor.decrypt("", "")
                            + redact(String.valueOf(frame)) + "\n");
                }
            }
        } catch (Throwable writeError) {
        }
    }

    // ---------------------------------------------------------------
    // Initialization and teardown
    // ---------------------------------------------------------------

    /**
     * Starts diagnostic logging if the marker file allows it.
     * Safe to call multiple times.
     */
    public static void init(Context context) {
        // A null context leaves appContext and every other field untouched.
        if (context == null) {
            return;
        }

        Context application = context.getApplicationContext();
        // appContext is refreshed even when the checks below return early.
        appContext = application != null ? application : context;

        // This unlocked check skips the lock on the common path; the same test is repeated inside
        // the lock because another thread may have finished init, or the marker may have appeared,
        // in between.
        if (!hasNoMarker(appContext) || initialized) {
            return;
        }

        setLoggingAllowed(true);
        synchronized (lock) {
            if (initialized || !hasNoMarker(appContext)) {
                return;
            }

            try {
                processName = resolveProcessName(appContext);
                // Only the process whose name equals the package name prunes, writes the session
                // marker and runs the capture; other processes join its session.
                boolean ownProcess = appContext.getPackageName().equals(processName);

                File root = chooseLogDir(appContext);
                // Sessions are grouped under a folder named after the device brand below the
                // chosen root.
                File logRoot = new File(root, deviceBrand());

                if (ownProcess) {
                    // Pruning runs before this session creates any files, so the new files are
                    // never candidates.
                    pruneOldFiles(logRoot);
                }

                sessionDir = pickSessionDir(logRoot, ownProcess);

                // Shared by both sink file names; the date, process name and pid keep the files of
                // different processes apart inside a shared session directory.
                String suffix = fileDateText()
                        + StringDecryptor.decrypt("", "")
                        + sanitizeFileName(processName)
                        + StringDecryptor.decrypt("", "")
                        + android.os.Process.myPid();

                logFile = new RollingFile(new File(sessionDir, StringDecryptor.decrypt("", "")
                        + suffix
                        + StringDecryptor.decrypt("", "")), maxFileBytes, maxRotatedFiles);
                // This must be set before writeEvent, because writeEvent goes through
                // isLoggingEnabled, which calls init again while initialized is false; the lock is
                // reentrant, so the whole setup would run a second time.
                initialized = true;

                installCrashHandler();
                writeEvent(StringDecryptor.decrypt("", ""), buildDeviceInfo());

                if (ownProcess) {
                    captureFile = new RollingFile(new File(sessionDir, StringDecryptor.decrypt("", "")
                            + suffix
                            + StringDecryptor.decrypt("", "")), maxCaptureFileBytes, maxCaptureRotatedFiles);
                    // The capture file starts with a report header, flushed at once.
                    captureFile.appendLine(buildReportHeader(StringDecryptor.decrypt("", "")), true);
                    startCaptureReader();
                }

                registerShutdownHook();
            } catch (Throwable t) {
                // initialized is also set on failure, so later log calls do not retry init each
                // time; the sinks may then be null, and isReady returns false when both are.
                initialized = true;
                ErrorReporter.error(logTag, StringDecryptor.decrypt("", ""), t);
            }
        }
    }

    /**
     * Returns the directory diagnostic logs for this process are written to.
     */
    public static File getLogDir() {
        // The volatile field is read once so that the null test and the returned value agree.
        File dir = sessionDir;
        return dir != null ? dir : new File(baseDir);
    }

    /**
     * Returns {@code true} when no marker file exists (logging is allowed).
     */
    public static boolean hasNoMarker(Context context) {
        // A null context, like any failure below, counts as "logging allowed".
        if (context == null) {
            return true;
        }

        try {
            // isFile means a directory with the marker's name does not turn logging off.
            return !markerFile(context).isFile();
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Returns {@code true} when {@code path} points into a log location.
     */
    public static boolean isLogPath(String path) {
        if (path == null) {
            return false;
        }

        // The first test matches paths that start with one fixed prefix and contain a fixed
        // segment, independently of any session.
        if (path.startsWith(StringDecryptor.decrypt("",
                "")) && path.contains(StringDecryptor.decrypt("", ""))) {
            return true;
        }

        File dir = sessionDir;
        // Otherwise the path must be the session directory itself or start with its absolute path
        // followed by a fixed suffix.
        return dir != null && (path.equals(dir.getAbsolutePath())
                || path.startsWith(dir.getAbsolutePath() + StringDecryptor.decrypt("", "")));
    }

    /**
     * Package-level entry point that flushes both sinks without closing them.
     */
    static void flush() {
        flushLogs();
    }

    private static void registerShutdownHook() {
        if (shutdownHookAdded) {
            return;
        }

        try {
            // At JVM shutdown the hook destroys any capture process and then flushes both sinks.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                Process process = captureProcess;
                if (process != null) {
                    process.destroy();
                }
                flushLogs();
            }, StringDecryptor.decrypt("", "")));
            // The flag is set only after registration succeeds; addShutdownHook throws once
            // shutdown has begun, and a later init then tries again.
            shutdownHookAdded = true;
        } catch (Throwable ignored) {
        }
    }

    private static void installCrashHandler() {
        // Each successful init wraps whichever default handler is current at that moment and
        // forwards to it afterward.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler((thr, throwable) -> {
            // compareAndSet lets only one thread write a report when several threads throw at the
            // same time; the others go straight to the previous handler.
            if (isLoggingEnabled() && handlingCrash.compareAndSet(false, true)) {
                try {
                    ErrorReporter.error(logTag, StringDecryptor.decrypt("", "") + processName
                            + StringDecryptor.decrypt("", "") + android.os.Process.myPid()
                            + StringDecryptor.decrypt("", "")
                            + thr.getName(), throwable);
                    writeCrashReport(thr, throwable);
                } catch (Throwable reportError) {
                    ErrorReporter.error(logTag, StringDecryptor.decrypt("", ""), reportError);
                } finally {
                    // Flushing in finally puts buffered lines on disk even when writing the report
                    // throws.
                    flushLogs();
                }
            }

            // The previous handler always receives the exception; with no previous handler the
            // flag is cleared, because the process may keep running and later crashes should still
            // be reported.
            if (previous != null) {
                previous.uncaughtException(thr, throwable);
            } else {
                handlingCrash.set(false);
            }
        });
    }

    /**
     * Unlike isLoggingEnabled, this never calls init, so logAtLevel cannot trigger initialization;
     * it still rereads the marker after the cooldown.
     */
    static boolean isReady() {
        Context context = appContext;
        return initialized
                && context != null
                && isLoggingAllowed(context)
                && (logFile != null || captureFile != null);
    }

    private static void startCaptureReader() {
        // Computed on the calling thread before the reader starts: date text two seconds in the
        // past, passed to the process just before the filter argument.
        String startTime = recentDateText();

        Thread reader = new Thread(() -> {
            Process process = null;
            try {
                process = new ProcessBuilder(
                        StringDecryptor.decrypt("", ""),
                        StringDecryptor.decrypt("", ""),
                        StringDecryptor.decrypt("", ""),
                        StringDecryptor.decrypt("", ""),
                        StringDecryptor.decrypt("", ""),
                        StringDecryptor.decrypt("", ""),
                        StringDecryptor.decrypt("", ""),
                        StringDecryptor.decrypt("", ""),
                        StringDecryptor.decrypt("", ""),
                        StringDecryptor.decrypt("", ""),
                        startTime,
                        captureFilter)
                        .redirectErrorStream(true)
                        .start();
                captureProcess = process;
                writeEvent(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", "")
                        + android.os.Process.myPid()
                        + StringDecryptor.decrypt("", "") + android.os.Process.myUid()
                        + StringDecryptor.decrypt("", "") + captureFilter
                        + StringDecryptor.decrypt("", "") + startTime
                        + StringDecryptor.decrypt("", ""));

                try (BufferedReader output = new BufferedReader(new InputStreamReader(
                        process.getInputStream(), StandardCharsets.UTF_8))) {

                    String line;
                    // Reading stops when the process's combined output stream ends; destroying the
                    // process ends that stream.
                    while ((line = output.readLine()) != null) {
                        // Checked per line, so a marker written by any process stops the capture
                        // within about one cooldown once the next line arrives.
                        if (!isLoggingEnabled()) {
                            process.destroy();
                            break;
                        }

                        // captureFile is read anew for each line because stopLogging may clear it;
                        // lines that arrive after that are dropped.
                        RollingFile file = captureFile;
                        if (file != null) {
                            file.appendLine(line, needsImmediateFlush(line));
                        }
                    }
                }

                // The exit code is collected only after the stream ends; a non-zero code becomes
                // an event only while logging is still on.
                int exitCode = process.waitFor();
                if (exitCode != 0 && isLoggingEnabled()) {
                    writeEvent(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", "") + exitCode);
                }
            } catch (Throwable throwable) {
                // A failure to start the process or to read its output is written to the event log
                // through logError.
                if (isLoggingEnabled()) {
                    logError(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", ""), throwable);
                }
            } finally {
                // The field is cleared only if it still refers to this process, so a process
                // started later by a newer reader is not forgotten.
                if (captureProcess == process) {
                    captureProcess = null;
                }
            }
        }, StringDecryptor.decrypt("", ""));
        // Daemon, so the reader thread never keeps the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Runs under lock so it cannot interleave with init; the flags are cleared first so other
     * threads see logging off, and each field is nulled before its sink is closed so new callers
     * cannot pick up a closing sink.
     */
    private static void stopLogging() {
        synchronized (lock) {
            initialized = false;
            setLoggingAllowed(false);

            Process process = captureProcess;
            captureProcess = null;
            if (process != null) {
                process.destroy();
            }

            RollingFile javaSink = logFile;
            logFile = null;
            if (javaSink != null) {
                javaSink.close();
            }

            RollingFile captureSink = captureFile;
            captureFile = null;
            if (captureSink != null) {
                captureSink.close();
            }

            // Cleared so that a crash in a later session can be reported again.
            handlingCrash.set(false);
        }
    }

    private static String currentDateText() {
        // A new SimpleDateFormat is built on each call because the class is not thread-safe; this
        // text names new session directories.
        return new SimpleDateFormat(StringDecryptor.decrypt("", ""), Locale.US).format(new Date());
    }

    private static String fileDateText() {
        // Date text used in sink, dump and crash file names.
        return new SimpleDateFormat(StringDecryptor.decrypt("", ""), Locale.US).format(new Date());
    }

    private static String recentDateText() {
        // The same kind of text for a moment 2000 ms before now.
        return new SimpleDateFormat(StringDecryptor.decrypt("", ""), Locale.US)
                .format(new Date(System.currentTimeMillis() - 2000));
    }

    /**
     * Writes a lifecycle event line when logging is enabled.
     */
    private static void writeEvent(String tag, String message) {

        // isLoggingEnabled may run init lazily here; events are dropped when the event sink is
        // null.
        if (!isLoggingEnabled()) {
            return;
        }

        RollingFile file = logFile;
        if (file != null) {
            // Events are always flushed immediately.
            file.appendLine(currentTimestamp() + StringDecryptor.decrypt("", "") + tag + " " + message, true);
        }
    }

    public static void logEvent(String tag, String message) {
        // Public entry point that replaces a null tag with a fixed default and a null message with
        // an empty string.
        writeEvent(tag == null ? StringDecryptor.decrypt("", "") : tag, message == null ? "" : message);
    }

    /**
     * Tries baseDir first, then the parent of the app's external files directory, then a folder
     * under the internal files directory; each candidate must pass isDirWritable except the last,
     * which is returned even if it could not be created.
     */
    private static File chooseLogDir(Context context) {
        // Touch the external files dir first, then prefer the base directory when writable.
        try {
            context.getExternalFilesDir(null);
        } catch (Throwable ignored) {
        }

        File preferred = new File(baseDir);
        if (isDirWritable(preferred)) {
            return preferred;
        }

        try {
            File externalFiles = context.getExternalFilesDir(null);
            // The parent of the external files directory is the app's own directory on external
            // storage.
            File app = externalFiles != null ? externalFiles.getParentFile() : null;
            if (app != null && isDirWritable(app)) {
                return app;
            }
        } catch (Throwable ignored) {
        }

        File fallback = new File(context.getFilesDir(), StringDecryptor.decrypt("", ""));
        if (!fallback.exists()) {
            // The result of mkdirs is ignored; RollingFile.openWriter tries to create the parent
            // again when it opens a file.
            fallback.mkdirs();
        }

        return fallback;
    }

    private static String resolveProcessName(Context context) {
        // Four sources are tried in order: Application.getProcessName, the running-process entry
        // whose pid matches this one, the first chunk of a fixed file, and finally the package
        // name plus a fixed suffix.
        String name = Application.getProcessName();
        if (name != null && !name.isEmpty()) {
            return name;
        }

        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(StringDecryptor.decrypt("",
                    ""));
            if (manager != null) {
                List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
                if (processes != null) {
                    for (ActivityManager.RunningAppProcessInfo info : processes) {
                        if (info.pid == android.os.Process.myPid()) {
                            return info.processName;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        try (FileInputStream in = new FileInputStream(StringDecryptor.decrypt("", ""))) {
            byte[] buffer = new byte[256];
            // A single read of at most 256 bytes; at end of stream count is -1.
            int count = in.read(buffer);
            int length;
            // The name ends at the first zero byte.
            for (length = 0; length < count && buffer[length] != 0; length++) {
            }
            // With count -1 or a leading zero byte the loop leaves length at 0, and the next
            // fallback is used.
            if (length > 0) {
                return new String(buffer, 0, length, StandardCharsets.UTF_8);
            }
        } catch (Throwable ignored) {
        }

        return context.getPackageName() + StringDecryptor.decrypt("", "");
    }

    static String sanitize(String message) {
        // Package-level access to the same truncation and masking that every sink applies.
        return redact(message);
    }

    /**
     * Truncates overlong text and masks matching values.
     */
    private static String redact(String value) {
        // Null becomes an empty string, so every caller and sink can append the result directly.
        if (value == null) {
            return "";
        }

        String text = value;
        // Text longer than 131072 characters is cut to that length, and a fixed marker is
        // appended.
        if (text.length() > maxMessageChars) {
            text = text.substring(0, maxMessageChars) + StringDecryptor.decrypt("", "");
        }

        // Lower-cased once from the truncated text, before any masking, so the keyword test below
        // sees the text as it was before maskPattern ran.
        String lower = text.toLowerCase(Locale.US);
        // The full mask pattern runs only when both fixed substrings are present, which keeps the
        // regex off most lines.
        if (lower.contains(StringDecryptor.decrypt("", ""))
                && lower.contains(StringDecryptor.decrypt("", ""))) {
            text = maskPattern.matcher(text).replaceAll(StringDecryptor.decrypt("", ""));
        }

        // Without any of the six keywords the text is returned after at most the first masking
        // step.
        if (!lower.contains(StringDecryptor.decrypt("", ""))
                && !lower.contains(StringDecryptor.decrypt("", ""))
                && !lower.contains(StringDecryptor.decrypt("", ""))
                && !lower.contains(StringDecryptor.decrypt("", ""))
                && !lower.contains(StringDecryptor.decrypt("", ""))
                && !lower.contains(StringDecryptor.decrypt("", ""))) {
            return text;
        }

        return keywordMaskPattern.matcher(text).replaceAll(StringDecryptor.decrypt("", ""));
    }

    private static boolean needsImmediateFlush(String value) {
        // Case-insensitive substring test against ten fixed words; a matching capture line is
        // flushed at once, while other lines wait for the count or time threshold.
        String text = value.toLowerCase(Locale.US);
        return text.contains(StringDecryptor.decrypt("", ""))
                || text.contains(StringDecryptor.decrypt("", ""))
                || text.contains(StringDecryptor.decrypt("", ""))
                || text.contains(StringDecryptor.decrypt("", ""))
                || text.contains(StringDecryptor.decrypt("", ""))
                || text.contains(StringDecryptor.decrypt("", ""))
                || text.contains(StringDecryptor.decrypt("", ""))
                || text.contains(StringDecryptor.decrypt("", ""))
                || text.contains(StringDecryptor.decrypt("", ""))
                || text.contains(StringDecryptor.decrypt("", ""));
    }

    // ---------------------------------------------------------------
    // Status checks
    // ---------------------------------------------------------------

    private static boolean isLoggingAllowed(Context context) {
        // elapsedRealtime is monotonic, so changing the wall clock does not affect the cooldown;
        // with lastEnabledCheck still 0 the first call rereads the marker once the device has been
        // up longer than a second.
        if (SystemClock.elapsedRealtime() - lastEnabledCheck >= cooldownMs) {
            setLoggingAllowed(hasNoMarker(context));
        }

        return loggingAllowed;
    }

    private static String sanitizeFileName(String value) {
        // Null gives a fixed default name; otherwise every match of a fixed pattern is replaced.
        return value == null ? StringDecryptor.decrypt("", "")
                : value.replaceAll(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", ""));
    }

    /**
     * Returns the trimmed content of the session marker in logRoot, read in one call of at most
     * 128 bytes, or null when the file is missing, empty or unreadable.
     */
    private static String readSessionName(File dir) {
        File marker = new File(dir, sessionMarkerName);
        if (!marker.isFile()) {
            return null;
        }

        try (FileInputStream in = new FileInputStream(marker)) {
            byte[] buffer = new byte[128];
            int count = in.read(buffer);
            return count > 0 ? new String(buffer, 0, count, StandardCharsets.UTF_8).trim() : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * When logging is allowed but not yet initialized, for example after another process removed
     * the marker, this runs init; the second check covers an init that found a marker.
     */
    private static boolean isLoggingEnabled() {
        Context context = appContext;
        if (context == null || !isLoggingAllowed(context)) {
            return false;
        }

        if (!initialized) {
            init(context);
        }

        return initialized && isLoggingAllowed(context);
    }

    // ---------------------------------------------------------------
    // File path and session helpers
    // ---------------------------------------------------------------

    private static boolean isSessionNameValid(String name) {
        // A session name read from disk is used as a child folder only when it fully matches a
        // fixed pattern.
        return name != null && name.matches(StringDecryptor.decrypt("", ""));
    }

    private static String deviceBrand() {
        // Falls back to the manufacturer when the brand is null or blank.
        String brand = Build.BRAND;
        if (brand == null || brand.trim().isEmpty()) {
            brand = Build.MANUFACTURER;
        }

        String safe = sanitizeFileName(brand == null ? StringDecryptor.decrypt("", "") : brand.trim());
        // An empty result, or one equal to either of two fixed values, is replaced by a fixed
        // default folder name.
        return safe.isEmpty() || StringDecryptor.decrypt("", "").equals(safe) || StringDecryptor.decrypt("", "").equals(safe)
                ? StringDecryptor.decrypt("", "")
                : safe;
    }

    /**
     * Other processes first try the directory named in the session marker, provided it is valid
     * and writable; otherwise a new directory is named from the current date, with the pid
     * appended for other processes so that they do not share it.
     */
    private static File pickSessionDir(File logRoot, boolean ownProcess) {
        if (!logRoot.exists()) {
            logRoot.mkdirs();
        }

        if (!ownProcess) {
            String sharedSession = readSessionName(logRoot);
            if (isSessionNameValid(sharedSession)) {
                File sharedDir = new File(logRoot, sharedSession);
                if (isDirWritable(sharedDir)) {
                    return sharedDir;
                }
            }
        }

        String name = currentDateText();
        if (!ownProcess) {
            name += StringDecryptor.decrypt("", "") + android.os.Process.myPid();
        }

        File dir = new File(logRoot, name);
        if (isDirWritable(dir)) {
            if (ownProcess) {
                // The package process records its session only after confirming the directory is
                // writable, so other processes are never pointed to a directory that failed the
                // probe.
                writeSessionName(logRoot, name);
            }

            return dir;
        }

        // When no session directory is writable, files go straight into logRoot, where the date,
        // process name and pid in the suffix still keep them apart.
        return logRoot;
    }

    /**
     * Writability is proven by writing one byte to a probe file whose name contains the pid, so
     * concurrent processes probe different files; the probe is deleted, or marked for deletion at
     * exit.
     */
    private static boolean isDirWritable(File dir) {
        try {
            if (!dir.exists() && !dir.mkdirs()) {
                return false;
            }

            File probe = new File(dir, StringDecryptor.decrypt("", "") + android.os.Process.myPid() + StringDecryptor.decrypt("", ""));
            try (FileOutputStream out = new FileOutputStream(probe, true)) {
                out.write(0);
                out.flush();
            }

            if (!probe.delete()) {
                probe.deleteOnExit();
            }

            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void writeSessionName(File logRoot, String sessionName) {
        // Overwrites any earlier session name in logRoot.
        File marker = new File(logRoot, sessionMarkerName);

        try (FileOutputStream out = new FileOutputStream(marker, false)) {
            out.write(sessionName.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (Throwable t) {
            ErrorReporter.error(logTag, StringDecryptor.decrypt("", ""), t);
        }
    }

    /**
     * Sorts the collected files oldest first and deletes from the front until both the file count
     * and the byte total are within their limits. For example, 70 files totalling 100 MiB lose
     * their 10 oldest; a failed delete leaves both totals unchanged, so the next file is tried.
     */
    private static void pruneOldFiles(File logRoot) {
        List<File> logs = new ArrayList<>();
        collectLogFiles(logRoot, logs);
        if (logs.isEmpty()) {
            return;
        }

        logs.sort(Comparator.comparingLong(File::lastModified));

        long totalBytes = 0;
        int totalFiles = 0;
        for (File file : logs) {
            totalBytes += file.length();
            totalFiles++;
        }

        for (File file : logs) {
            if (totalFiles <= maxLogFilesPerPackage && totalBytes <= maxTotalLogBytes) {
                break;
            }

            long size = file.length();
            if (file.delete()) {
                totalBytes -= size;
                totalFiles--;
            }
        }

        // Empty subdirectories are removed, but logRoot itself is kept.
        deleteEmptyDirs(logRoot, false);
    }

    private static void collectLogFiles(File dir, List<File> logs) {
        // listFiles returns null for a non-directory or on an I/O error, which ends the walk for
        // that branch.
        File[] entries = dir.listFiles();
        if (entries == null) {
            return;
        }

        for (File entry : entries) {
            if (entry.isDirectory()) {
                collectLogFiles(entry, logs);
            } else if (entry.getName().startsWith(logPrefix) && !sessionMarkerName.equals(entry.getName())) {
                logs.add(entry);
            }
        }
    }

    /**
     * Depth-first; the directory is listed again after its children are handled, so a folder
     * emptied by the recursion is removed in the same pass, except the starting directory when
     * removeRoot is false.
     */
    private static void deleteEmptyDirs(File dir, boolean removeRoot) {
        File[] entries = dir.listFiles();
        if (entries == null) {
            return;
        }

        for (File entry : entries) {
            if (entry.isDirectory()) {
                deleteEmptyDirs(entry, true);
            }
        }

        entries = dir.listFiles();
        if (removeRoot && entries != null && entries.length == 0) {
            dir.delete();
        }
    }

    private static String currentTimestamp() {
        // A new formatter for each call, set to the device's current default time zone.
        DateFormat fmt = new SimpleDateFormat(StringDecryptor.decrypt("", ""), Locale.US);
        fmt.setTimeZone(TimeZone.getDefault());
        return fmt.format(new Date());
    }

    private static void flushLogs() {
        // Each volatile sink is read once; flushNow leaves the writer open.
        RollingFile file = logFile;
        if (file != null) {
            file.flushNow();
        }

        RollingFile captured = captureFile;
        if (captured != null) {
            captured.flushNow();
        }
    }

    public static void logError(String tag, String message, Throwable error) {
        // Null tag and message are replaced before the enabled check; the entry goes to the event
        // sink only, with the stack trace from ErrorReporter, and is flushed at once.
        if (tag == null) {
            tag = StringDecryptor.decrypt("", "");
        }
        if (message == null) {
            message = "";
        }

        if (!isLoggingEnabled()) {
            return;
        }

        RollingFile file = logFile;
        if (file == null) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(currentTimestamp()).append(StringDecryptor.decrypt("", "")).append(tag).append(' ').append(message);
        if (error != null) {
            sb.append('\n').append(ErrorReporter.stackTrace(error));
        }

        file.appendLine(sb.toString(), true);
    }

    // ---------------------------------------------------------------
    // Prioritized log capture
    // ---------------------------------------------------------------

    static void logAtLevel(int prio, String tag, String message, Throwable err) {

        // VERBOSE messages are dropped because they rank below DEBUG; isReady is used so that this
        // path never runs init.
        if (prio < minLogLevel || !isReady()) {
            return;
        }

        // Refuse to log if we are already inside a sink operation on this thread.
        Boolean guard = reentryGuard.get();
        if (Boolean.TRUE.equals(guard)) {
            return;
        }
        reentryGuard.set(Boolean.TRUE);

        try {
            // Processes that run a capture send these lines into the capture file; other processes
            // use the event log.
            RollingFile sink = captureFile != null ? captureFile : logFile;
            if (sink == null) {
                return;
            }

            StringBuilder sb = new StringBuilder(256);
            sb.append(currentTimestamp())
                    .append(StringDecryptor.decrypt("", "")).append(levelName(prio))
                    .append(StringDecryptor.decrypt("", ""))
                    .append(tag != null ? tag : StringDecryptor.decrypt("", "")).append(' ')
                    .append(message != null ? message : "");
            if (err != null) {
                sb.append('\n').append(Log.getStackTraceString(err));
            }

            // ERROR and ASSERT lines are flushed at once, since ASSERT (7) is greater than ERROR
            // (6).
            sink.appendLine(sb.toString(), prio >= Log.ERROR);
        } finally {
            // remove clears the thread-local entry entirely instead of leaving a false value.
            reentryGuard.remove();
        }
    }

    private static String levelName(int prio) {
        switch (prio) {
            case Log.VERBOSE:
                return StringDecryptor.decrypt("", "");
            case Log.DEBUG:
                return StringDecryptor.decrypt("", "");
            case Log.INFO:
                return StringDecryptor.decrypt("", "");
            case Log.WARN:
                return StringDecryptor.decrypt("", "");
            case Log.ERROR:
                return StringDecryptor.decrypt("", "");
            case Log.ASSERT:
                return StringDecryptor.decrypt("", "");
            default:
                // Unknown priorities are printed as their number, for example 9 becomes "9".
                return Integer.toString(prio);
        }
    }

    /**
     * The report contains a header, the crashed thread, the throwable's stack, the stacks of all
     * threads sorted by name and the tail of the active event log; it is written to getLogDir,
     * which is baseDir if no session was chosen.
     */
    private static void writeCrashReport(Thread crashedThread, Throwable throwable) {
        File logRoot = getLogDir();
        if (!logRoot.exists() && !logRoot.mkdirs()) {
            return;
        }

        File crashFile = new File(logRoot, StringDecryptor.decrypt("", "") + fileDateText()
                + StringDecryptor.decrypt("", "") + sanitizeFileName(processName)
                + StringDecryptor.decrypt("", "") + android.os.Process.myPid()
                + StringDecryptor.decrypt("", ""));

        // The PrintWriter wraps the same BufferedWriter, so it is flushed before each direct write
        // to keep the sections in order.
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(crashFile, false), StandardCharsets.UTF_8));
             PrintWriter printWriter = new PrintWriter(writer)) {

            writer.write(buildReportHeader(StringDecryptor.decrypt("", "")));
            writer.write(StringDecryptor.decrypt("", "") + crashedThread.getName()
                    + StringDecryptor.decrypt("", "") + crashedThread.getId()
                    + StringDecryptor.decrypt("", "") + crashedThread.getState() + "\n\n");

            throwable.printStackTrace(printWriter);
            printWriter.flush();

            writer.write(StringDecryptor.decrypt("", ""));
            // The map entries are copied into a list so that they can be sorted by thread name.
            List<Map.Entry<Thread, StackTraceElement[]>> stacks = new ArrayList<>(Thread.getAllStackTraces().entrySet());
            stacks.sort(Comparator.comparing(entry -> entry.getKey().getName()));

            for (Map.Entry<Thread, StackTraceElement[]> entry : stacks) {
                Thread thread = entry.getKey();
                writer.write(StringDecryptor.decrypt("", "") + thread.getName()
                        + StringDecryptor.decrypt("", "") + thread.getId()
                        + StringDecryptor.decrypt("", "") + thread.getState()
                        + StringDecryptor.decrypt("", "") + thread.isDaemon() + StringDecryptor.decrypt("", ""));

                for (StackTraceElement element : entry.getValue()) {
                    writer.write(StringDecryptor.decrypt("", "") + element + "\n");
                }
            }

            writer.write(StringDecryptor.decrypt("", ""));
            RollingFile sessionLog = logFile;
            if (sessionLog != null) {
                // Flushing first puts the event log's buffered lines into the file before its tail
                // is read; rotated copies are not included.
                sessionLog.flushNow();
                appendTail(writer, sessionLog.getFile(), tailBytes);
            }

            writer.flush();
        } catch (Throwable t) {
            // A failed report is reported with the crash file's path.
            ErrorReporter.error(logTag, StringDecryptor.decrypt("", "") + crashFile, t);
        }
    }

    // ---------------------------------------------------------------
    // Small utilities
    // ---------------------------------------------------------------

    private static void setLoggingAllowed(boolean enabled) {
        // Updating the timestamp as well makes an explicitly set value last for one cooldown
        // before the marker is reread.
        loggingAllowed = enabled;
        lastEnabledCheck = SystemClock.elapsedRealtime();
    }

    private static String buildDeviceInfo() {
        // Reads appContext without a null check; init calls this only after appContext has been
        // set.
        return StringDecryptor.decrypt("", "") + processName
                + StringDecryptor.decrypt("", "") + android.os.Process.myPid()
                + StringDecryptor.decrypt("", "") + android.os.Process.myUid()
                + StringDecryptor.decrypt("", "") + appContext.getPackageName()
                + StringDecryptor.decrypt("", "") + Build.VERSION.RELEASE
                + StringDecryptor.decrypt("", "") + Build.VERSION.SDK_INT
                + StringDecryptor.decrypt("", "") + Build.MANUFACTURER
                + StringDecryptor.decrypt("", "") + Build.MODEL
                + StringDecryptor.decrypt("", "") + Arrays.toString(Build.SUPPORTED_ABIS)
                + StringDecryptor.decrypt("", "") + getLogDir().getAbsolutePath();
    }

    /**
     * Fixed lines come first; the version line and the storage line each sit in their own try, so
     * a failure leaves out only that line, and a blank line ends the header.
     */
    private static String buildReportHeader(String reportName) {
        StringBuilder sb = new StringBuilder();

        sb.append(StringDecryptor.decrypt("", "")).append(reportName).append(StringDecryptor.decrypt("", ""));
        sb.append(StringDecryptor.decrypt("", "")).append(currentTimestamp()).append('\n');
        sb.append(StringDecryptor.decrypt("", "")).append(processName).append('\n');
        sb.append(StringDecryptor.decrypt("", "")).append(android.os.Process.myPid()).append('/').append(android.os.Process.myUid()).append('\n');
        sb.append(StringDecryptor.decrypt("", "")).append(appContext.getPackageName()).append('\n');
        sb.append(StringDecryptor.decrypt("", "")).append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append(StringDecryptor.decrypt("", "")).append(Build.PRODUCT).append('\n');
        sb.append(StringDecryptor.decrypt("", "")).append(Build.VERSION.RELEASE).append(StringDecryptor.decrypt("", "")).append(Build.VERSION.SDK_INT).append(StringDecryptor.decrypt("", "")).append(Build.FINGERPRINT).append('\n');
        sb.append(StringDecryptor.decrypt("", "")).append(Arrays.toString(Build.SUPPORTED_ABIS)).append('\n');
        sb.append(StringDecryptor.decrypt("", "")).append(SystemClock.elapsedRealtime()).append('\n');
        sb.append(StringDecryptor.decrypt("", "")).append(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()).append('/').append(Runtime.getRuntime().maxMemory()).append('\n');
        sb.append(StringDecryptor.decrypt("", "")).append(Debug.getNativeHeapAllocatedSize()).append('\n');
        sb.append(StringDecryptor.decrypt("", "")).append(android.os.Process.myUid())
                .append(StringDecryptor.decrypt("", "")).append(captureFilter)
                .append(StringDecryptor.decrypt("", ""))
                .append(StringDecryptor.decrypt("", "")).append(getLogDir().getAbsolutePath()).append('\n');

        try {
            PackageInfo info = appContext.getPackageManager()
                    .getPackageInfo(appContext.getPackageName(), 0);
            // getLongVersionCode needs API 28 or later; failures are ignored.
            long versionCode = info.getLongVersionCode();
            sb.append(StringDecryptor.decrypt("", "")).append(info.versionName)
                    .append(StringDecryptor.decrypt("", "")).append(versionCode).append(StringDecryptor.decrypt("", ""));
        } catch (Throwable ignored) {
        }

        try {
            // Free and total bytes of the file system that holds the log directory.
            StatFs stat = new StatFs(getLogDir().getAbsolutePath());
            sb.append(StringDecryptor.decrypt("", "")).append(stat.getAvailableBytes()).append('/').append(stat.getTotalBytes()).append('\n');
        } catch (Throwable ignored) {
        }

        return sb.append('\n').toString();
    }

    /**
     * Copies the last min(size, maxBytes) bytes of the file; for example, a 300 KiB file is read
     * from offset 44 KiB, while a 10 KiB file is copied whole. Any read failure is written into
     * the report as one line instead.
     */
    private static void appendTail(BufferedWriter writer, File file, int maxBytes) {
        if (file == null || !file.isFile()) {
            return;
        }

        try (RandomAccessFile source = new RandomAccessFile(file, StringDecryptor.decrypt("", ""))) {
            long size = source.length();
            // The cast cannot overflow because the value is at most maxBytes, which is an int.
            int length = (int) Math.min(size, maxBytes);
            byte[] data = new byte[length];
            source.seek(size - length);
            source.readFully(data);
            // The copy starts at a byte offset, so a multi-byte character cut at the start decodes
            // as a replacement character.
            writer.write(new String(data, StandardCharsets.UTF_8));
        } catch (Throwable t) {
            try {
                writer.write(StringDecryptor.decrypt("", "") + t + "\n");
            } catch (Throwable ignored) {
            }
        }
    }

    // ---------------------------------------------------------------
    // Rolling text log file
    // ---------------------------------------------------------------

    private static final class RollingFile {
        /**
         * The active file; rotated copies sit beside it, named by rotatedFile with numbers 1
         * through maxFiles, with 1 the newest.
         */
        private final File file;
        private final long maxBytes;
        private final int maxFiles;
        private BufferedWriter writer;
        /**
         * Bytes in the active file, seeded from its length on open so that content appended
         * earlier counts toward maxBytes.
         */
        private long size;
        /**
         * Lines appended since the last flush.
         */
        private int count;
        private long lastFlushMs;

        /**
         * The file is opened immediately; a failure propagates to init, whose catch handles it.
         */
        RollingFile(File file, long maxBytes, int maxFiles) throws Exception {
            this.file = file;
            this.maxBytes = maxBytes;
            this.maxFiles = maxFiles;
            openWriter();
        }

        private void openWriter() throws Exception {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }

            // Append mode with a 64 KiB buffer, so existing content is kept across sessions and
            // reopens.
            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(file, true), StandardCharsets.UTF_8), 64 * 1024);
            size = file.length();
            count = 0;
            lastFlushMs = SystemClock.elapsedRealtime();
        }

        /**
         * Drops copy maxFiles, shifts each older copy up by one, renames the active file to copy 1
         * and opens a fresh one; with maxFiles 2 that is delete .2, .1 to .2, active to .1.
         * renameTo results are ignored, and if a rename fails, openWriter appends to the existing
         * file and size picks up its length.
         */
        private void rotate() throws Exception {
            if (writer != null) {
                writer.flush();
                writer.close();
            }

            File last = rotatedFile(maxFiles);
            if (last.exists()) {
                last.delete();
            }

            for (int index = maxFiles - 1; index >= 1; index--) {
                File source = rotatedFile(index);
                if (source.exists()) {
                    source.renameTo(rotatedFile(index + 1));
                }
            }

            if (file.exists()) {
                file.renameTo(rotatedFile(1));
            }

            openWriter();
        }

        synchronized void appendLine(String line, boolean forceFlush) {
            try {
                // Redaction runs inside the sink, so every line reaching disk has been truncated
                // and masked, whoever the caller is.
                String safeLine = redact(line);
                byte[] encoded = (safeLine + '\n').getBytes(StandardCharsets.UTF_8);
                // Rotation happens before writing whenever the line would push the file past
                // maxBytes; a line larger than maxBytes is still written whole into the fresh
                // file.
                if (size + encoded.length > maxBytes) {
                    rotate();
                }

                writer.write(safeLine);
                writer.newLine();
                size += encoded.length;
                count++;

                long now = SystemClock.elapsedRealtime();
                // Any one condition flushes: a forced flush, 128 pending lines, or 1500 ms since
                // the last flush.
                if (forceFlush || count >= flushThreshold || now - lastFlushMs >= flushIntervalMs) {
                    flushNow();
                }
            } catch (Throwable t) {
                // Failures are reported and swallowed, so callers of appendLine never see an
                // exception.
                ErrorReporter.error(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", "") + file, t);
            }
        }

        synchronized void flushNow() {
            try {
                if (writer != null) {
                    writer.flush();
                }
                // The counters are reset even when there is no writer, so the thresholds restart
                // from this moment.
                count = 0;
                lastFlushMs = SystemClock.elapsedRealtime();
            } catch (Throwable ignored) {
            }
        }

        synchronized File getFile() {
            return file;
        }

        synchronized void close() {
            try {
                if (writer != null) {
                    writer.flush();
                    // Once closed, the writer field stays null; this sink is not reopened, and
                    // init creates new RollingFile instances.
                    writer.close();
                    writer = null;
                }
            } catch (Throwable ignored) {
            }
        }

        private File rotatedFile(int number) {
            // Rotated copy names are the active file's absolute path, a fixed separator and the
            // number.
            return new File(file.getAbsolutePath() + StringDecryptor.decrypt("", "") + number);
        }
    }
}
