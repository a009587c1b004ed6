/*
 * Scans a log directory for the newest file written between ten seconds before a process's exit
 * and one second past the call, whose first pid line names that process. Each candidate is read up
 * to 64 KiB as UTF-8 text and matched with regular expressions into a Tombstone. The Tombstone
 * holds pid and tid, the signal number, code and fault address when present, and the command line.
 * parse works out the time window and keeps the newest match, while read handles one file and
 * gives null when it cannot be read or belongs to another pid.
 */
package com.elvero.ipc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the native crash dump (tombstone, in the debuggerd text format) of an exited process among
 * the files of the log directory, written around its exit.
 */
public final class TombstoneReader {

    private static final long WINDOW_BEFORE_MS = 10 * 1000;
    private static final long WINDOW_AFTER_MS = 1000;
    private static final int MAX_BYTES = 64 * 1024;

    /**
     * Digit groups are capped at nine so Integer.parseInt cannot overflow: 999999999 still fits in
     * an int.
     */
    private static final Pattern PID_LINE = Pattern.compile("pid: (\\d{1,9}), tid: (\\d{1,9})");
    /**
     * Signal and code are required; the parenthesised names and the fault address are optional,
     * and the address takes at most 16 hex digits so it fits an unsigned long.
     */
    private static final Pattern SIGNAL_LINE = Pattern.compile(
        "signal (\\d{1,9}) \\([^)]*\\), code (-?\\d{1,9})(?: \\([^)]*\\))?(?:, fault addr (?:0x)?([0-9a-fA-F]{1,16}))?");
    private static final Pattern CMDLINE_LINE = Pattern.compile("(?m)^Cmdline: (.*)$");

    private TombstoneReader() {
    }

    /**
     * Fields no line supplied stay at zero: signal and signalCode without a signal line,
     * faultAddress without a fault addr part.
     */
    public static final class Tombstone {
        public File file;
        public String cmdline;
        public int pid;
        public int tid;
        public int signal;
        public int signalCode;
        public long fileTimeMs;
        public long windowStartMs;
        public long windowEndMs;
        public long faultAddress;
    }

    /** The newest tombstone of {@code pid} written in the exit window, or null. */
    public static Tombstone parse(File logDir, int pid, long exitedAtWallMs, long exitedAtElapsedMs,
            long nowWallMs, long nowElapsedMs) {
        File[] files = logDir == null ? null : logDir.listFiles();
        if (files == null || pid <= 0) {
            return null;
        }
        // Without a wall-clock exit time, it is derived from elapsed time. Example: now 1,000,000
        // wall and 50,000 elapsed, exit at 45,000 elapsed, so the exit was 5,000 ms ago at
        // 995,000, giving a window from 985,000 to 1,001,000.
        long exitWallMs = exitedAtWallMs > 0 ? exitedAtWallMs : nowWallMs - (nowElapsedMs - exitedAtElapsedMs);
        long windowStartMs = exitWallMs - WINDOW_BEFORE_MS;
        long windowEndMs = nowWallMs + WINDOW_AFTER_MS;
        Tombstone best = null;
        for (File file : files) {
            long fileTimeMs = file.lastModified();
            // Files not newer than the best match so far are skipped before reading, so the newest
            // matching file wins whatever order listFiles returns, and older files are never
            // opened once a newer match exists.
            if (!file.isFile() || fileTimeMs < windowStartMs || fileTimeMs > windowEndMs
                    || (best != null && fileTimeMs <= best.fileTimeMs)) {
                continue;
            }
            Tombstone tombstone = read(file, pid);
            if (tombstone != null) {
                tombstone.fileTimeMs = fileTimeMs;
                tombstone.windowStartMs = windowStartMs;
                tombstone.windowEndMs = windowEndMs;
                best = tombstone;
            }
        }
        return best;
    }

    private static Tombstone read(File file, int pid) {
        String text;
        try (InputStream in = new FileInputStream(file)) {
            // At most MAX_BYTES are read; a file that ends early leaves total short, and only the
            // bytes actually read are decoded.
            byte[] buffer = new byte[(int) Math.min(file.length(), MAX_BYTES)];
            int total = 0;
            int read;
            while (total < buffer.length && (read = in.read(buffer, total, buffer.length - total)) > 0) {
                total += read;
            }
            text = new String(buffer, 0, total, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
        Matcher pidLine = PID_LINE.matcher(text);
        // Only the first pid line in the text is checked; a file whose first one names another pid
        // is rejected even if a later line matches.
        if (!pidLine.find() || Integer.parseInt(pidLine.group(1)) != pid) {
            return null;
        }
        Tombstone tombstone = new Tombstone();
        tombstone.file = file;
        tombstone.pid = pid;
        tombstone.tid = Integer.parseInt(pidLine.group(2));
        Matcher signalLine = SIGNAL_LINE.matcher(text);
        if (signalLine.find()) {
            tombstone.signal = Integer.parseInt(signalLine.group(1));
            tombstone.signalCode = Integer.parseInt(signalLine.group(2));
            if (signalLine.group(3) != null) {
                // The hex digits are parsed without sign, so "fault addr 0x10" gives 16 and the
                // top bit may be set without overflow.
                tombstone.faultAddress = Long.parseUnsignedLong(signalLine.group(3), 16);
            }
        }
        Matcher cmdline = CMDLINE_LINE.matcher(text);
        // The multiline pattern takes the first line starting with "Cmdline: "; without one,
        // cmdline is empty rather than null.
        tombstone.cmdline = cmdline.find() ? cmdline.group(1).trim() : "";
        return tombstone;
    }
}
