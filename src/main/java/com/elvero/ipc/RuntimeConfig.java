/*
 * Holds fixed runtime settings and the single module spec. Its helpers look that spec up by name,
 * check a file against its minimum size and choose a buffer size from the heap limit. Each call to
 * getModules builds a new one-element array, so findModuleByName only ever sees DEFAULT_MODULE.
 */
package com.elvero.ipc;

import java.io.File;

/**
 * Centralized configuration values for the ElveRo runtime.
 *
 * <p>Provides buffer size recommendations, module specifications and
 * validation utilities.</p>
 */
public class RuntimeConfig {

    // Specification of a runtime module
    public static class ModuleSpec {
        private final String name;
        private final String hash;
        private final String path;
        private final long minSize;
        private final boolean optional;

        /**
         * The parameter order differs from the field order: hash comes fourth, after minSize.
         */
        public ModuleSpec(String name, String path, long minSize, String hash, boolean optional) {
            this.name = name;
            this.path = path;
            this.minSize = minSize;
            this.hash = hash;
            this.optional = optional;
        }

        public String getName() { return name; }
        public String getHash() { return hash; }
        public String getPath() { return path; }
        public long getMinSize() { return minSize; }
        public boolean isOptional() { return optional; }
    }

    /**
     * Built with a minimum size of 100 bytes and marked optional.
     */
    public static final ModuleSpec DEFAULT_MODULE = new ModuleSpec(
            StringDecryptor.decrypt("", ""),
            StringDecryptor.decrypt("", ""),
            100L,
            StringDecryptor.decrypt("", ""),
            true
    );

    public static final long TIMEOUT_MS = 5000;
    public static final boolean ENFORCE_CHECKS = true;
    public static final boolean USE_CACHE = true;

    public static final int MAX_RETRIES = 3;
    public static final long RETRY_DELAY_MS = 1000;
    public static final boolean ALLOW_RETRY = true;

    public static final int SMALL_BUFFER_SIZE = 1024;
    public static final int MEDIUM_BUFFER_SIZE = 8 * 1024;
    public static final int LARGE_BUFFER_SIZE = 32 * 1024;

    public static final int MAX_THREADS = 10;
    public static final long CACHE_EXPIRY_MS = 300000;

    /**
     * Returns module specifications for validation.
     */
    public static ModuleSpec[] getModules() {
        return new ModuleSpec[]{DEFAULT_MODULE};
    }

    /**
     * Uses equals on the spec's name, so a null argument never matches; returns null when no spec
     * matches.
     */
    public static ModuleSpec findModuleByName(String name) {
        for (ModuleSpec module : getModules()) {
            if (module.getName().equals(name)) {
                return module;
            }
        }
        return null;
    }

    /**
     * Verifies that a file exists and meets the minimum-size requirement for {@code spec}.
     */
    public static boolean isSizeValid(File file, ModuleSpec spec) {
        // A null or missing file fails before its length is read; spec must not be null.
        if (file == null || !file.exists()) {
            return false;
        }
        long fileSize = file.length();
        return fileSize >= spec.getMinSize();
    }

    /**
     * Selects a buffer size based on available heap memory.
     */
    public static int pickBufferSize() {
        // maxMemory is the heap limit in bytes: above 512 MiB gives 32 KiB, above 256 MiB gives 8
        // KiB, otherwise 1 KiB; for example, a 384 MiB heap returns MEDIUM_BUFFER_SIZE, which is
        // 8192.
        long maxMemory = Runtime.getRuntime().maxMemory();
        if (maxMemory > 512 * 1024 * 1024) {
            return LARGE_BUFFER_SIZE;
        }
        if (maxMemory > 256 * 1024 * 1024) {
            return MEDIUM_BUFFER_SIZE;
        }
        return SMALL_BUFFER_SIZE;
    }
}
