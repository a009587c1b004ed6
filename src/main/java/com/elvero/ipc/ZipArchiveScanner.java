/*
 * Scans each entry name of a ZIP once, recording whether any name has a given prefix and suffix
 * (the marker) and whether any name has a second prefix, and caches one scanner per File.
 * checkArchive passes an archive with no marker entry, and passes one with a marker only when the
 * required name was recorded.
 */
package com.elvero.ipc;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Scans ZIP archive contents for a specific marker and required entry.
 *
 * <p>Results are cached per file to avoid repeated scans of the same file.</p>
 */
public class ZipArchiveScanner {

    /**
     * A plain HashMap keyed by File with no locking; a result stays cached for the life of the
     * process, so later changes to a file are not rescanned.
     */
    private static final Map<File, ZipArchiveScanner> cache = new HashMap<>();

    private boolean hasMarker;
    private final Set<String> allowedNames = new HashSet<>();

    /**
     * A failure to open or read the archive is reported and leaves hasMarker false, so
     * checkArchive then returns true; the file is closed in every case.
     */
    public ZipArchiveScanner(File input) {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(input);

            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                String entryName = entries.nextElement().getName();

                if (entryName.startsWith(StringDecryptor.decrypt("", "")) &&
                        entryName.endsWith(StringDecryptor.decrypt("", ""))) {
                    hasMarker = true;
                }

                if (entryName.startsWith(StringDecryptor.decrypt("", ""))) {
                    allowedNames.add(StringDecryptor.decrypt("", ""));
                }
            }
        } catch (Exception e) {
            ErrorReporter.error(e);
        } finally {
            StreamUtils.closeQuietly(zipFile);
        }
    }

    public static boolean checkArchive(File input) {
        ZipArchiveScanner scanner = cache.get(input);
        if (scanner == null) {
            scanner = new ZipArchiveScanner(input);
            cache.put(input, scanner);
        }
        return !scanner.hasMarker || scanner.hasRequiredEntry();
    }

    public boolean hasRequiredEntry() {
        return allowedNames.contains(StringDecryptor.decrypt("", ""));
    }
}
