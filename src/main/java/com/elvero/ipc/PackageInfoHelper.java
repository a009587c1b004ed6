/*
 * Turns a guest package's ApplicationInfo into the immutable records a clone's guest process runs
 * with. buildProfile gathers normalized APK and library paths, virtual dirs, host identity,
 * version, update time and a hex digest of the first signer. refresh checks that profile against a
 * running process record and, while the paths still agree, joins them into a PackageSource under a
 * SnapshotContext. From that source, toRecord, buildSpec and buildIdentity derive a manifest, an
 * 18-entry path-redirect table and a version record, and buildBundle packs all three. All helpers
 * are static and share no state.
 */
package com.elvero.ipc;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.system.Os;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PackageInfoHelper {
    private PackageInfoHelper() {
    }

    /**
     * Rejects a null info or a negative userId, then requires a non-empty package name. Version,
     * update time and signature come from resolvePackage. The data, protected data, root and user
     * dirs come from VirtualDirs for this package and user, and the gid is the current process's,
     * from Os.getgid.
     */
    public static PackageProfile buildProfile(ApplicationInfo info, int userId) {
        if (info == null || userId < 0) {
            throw new IllegalArgumentException(Refactors.decode("", ""));
        }
        String packageName = requireNonEmpty(info.packageName, Refactors.decode("", ""));
        String sourceDir = ByteChecks.normalizePath(info.sourceDir, Refactors.decode("", ""));
        String libDir = ByteChecks.normalizePath(VirtualDirs.libDir(packageName).getAbsolutePath(), Refactors.decode("", ""));
        // Example: an info whose nativeLibraryDir is "" gets libDir stored as both
        // nativeLibraryDir and libDir in the profile.
        String nativeLibraryDir = resolveDir(info.nativeLibraryDir, libDir);
        PackageResolution resolution = resolvePackage(packageName, userId, sourceDir);
        return new PackageProfile(packageName, userId, Os.getgid(), sourceDir, resolution.versionCode,
                resolution.lastUpdate, VirtualDirs.dataDir(packageName, userId).getAbsolutePath(),
                VirtualDirs.protectedDataDir(packageName, userId).getAbsolutePath(),
                VirtualDirs.rootDir().getAbsolutePath(), AndroidEnv.getHostPackageName(), AndroidEnv.getHostUid(),
                resolution.signature, nativeLibraryDir, libDir, VirtualDirs.userDir(userId).getAbsolutePath());
    }

    private static void checkNotNull(PackageSource snapshot) {
        if (snapshot == null) {
            throw new IllegalArgumentException(Refactors.decode("", ""));
        }
    }

    /**
     * Throws with the caller's label followed by a decoded suffix, so the message names which
     * value was missing.
     */
    private static String requireNonEmpty(String value, String label) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(label + Refactors.decode("", ""));
        }
        return value;
    }

    /**
     * Null and empty both count as absent and take the fallback; either way the chosen path passes
     * through normalizePath.
     */
    private static String resolveDir(String dir, String fallback) {
        return ByteChecks.normalizePath(dir == null || dir.isEmpty() ? fallback : dir, Refactors.decode("", ""));
    }

    /**
     * A null info or a negative long version code maps to -1, the same unknown marker lastUpdateOf
     * uses.
     */
    private static long versionCodeOf(PackageInfo info) {
        if (info == null) {
            return -1;
        }
        long versionCode = info.getLongVersionCode();
        return versionCode >= 0 ? versionCode : -1;
    }

    /**
     * A null info or a negative lastUpdateTime yields -1; zero is kept as a real value.
     */
    private static long lastUpdateOf(PackageInfo info) {
        if (info != null) {
            long lastUpdate = info.lastUpdateTime;
            if (lastUpdate >= 0) {
                return lastUpdate;
            }
        }
        return -1;
    }

    /**
     * True only when the info and its applicationInfo exist and the normalized sourceDir equals
     * apkPath. This stops an installed package with the same name but a different APK from
     * supplying version or signature.
     */
    private static boolean matchesSource(PackageInfo info, String apkPath) {
        if (info == null) {
            return false;
        }
        ApplicationInfo appInfo = info.applicationInfo;
        if (appInfo == null) {
            return false;
        }
        return isSameSource(apkPath, appInfo.sourceDir);
    }

    /**
     * Both paths are normalized before comparing, so differently spelled paths can match. An
     * IllegalArgumentException from normalizing either path makes the result false instead of
     * escaping.
     */
    static boolean isSameSource(String path, String otherPath) {
        try {
            return ByteChecks.normalizePath(path, Refactors.decode("", ""))
                    .equals(ByteChecks.normalizePath(otherPath, Refactors.decode("", "")));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    // Prefers the installed package if it belongs to the given APK, otherwise reads the APK archive itself.
    private static PackageResolution resolvePackage(String packageName, int userId, String apkPath) {
        PackageInfo archive = null;
        String signature = "";
        // Both flags are requested so digestSignature can use signingInfo and still fall back to
        // the legacy signatures array.
        int flags = PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES;
        PackageInfo value = null;
        try {
            // Any failure of the installed lookup is swallowed, which leaves value null and
            // signature empty and sends control to the archive read.
            PackageInfo installed = PackageManagerProxy.getInstance().getPackageInfo(packageName, flags, userId);
            if (matchesSource(installed, apkPath)) {
                value = installed;
                signature = digestSignature(installed);
            }
        } catch (Exception ignored) {
        }
        // The archive is also read when the installed package matched but gave no signer. value
        // then stays the installed info, so version and update time come from it while the
        // signature comes from the archive.
        if (signature.isEmpty()) {
            try {
                archive = AndroidEnv.getPackageManager().getPackageArchiveInfo(apkPath, flags);
                signature = digestSignature(archive);
            } catch (Exception ignored) {
            }
        }
        // Example: the installed package points to another APK and the archive parse fails or
        // returns null, so the resolution is ("", -1, -1).
        if (value == null) {
            value = archive;
        }
        return new PackageResolution(signature, versionCodeOf(value), lastUpdateOf(value));
    }

    /**
     * Returns "" for a null info or when no signer is found. A multi-signer signingInfo supplies
     * its APK content signers, and a single-signer one supplies its certificate history. An empty
     * result from either falls back to the legacy signatures array. Only the first signer is
     * hashed, giving hex text twice the digest's length.
     */
    private static String digestSignature(PackageInfo info) throws Exception {
        if (info == null) {
            return "";
        }
        Signature[] signers = null;
        if (info.signingInfo != null) {
            if (info.signingInfo.hasMultipleSigners()) {
                signers = info.signingInfo.getApkContentsSigners();
            } else {
                signers = info.signingInfo.getSigningCertificateHistory();
            }
        }
        if (signers == null || signers.length == 0) {
            Signature[] signatures = info.signatures;
            if (signatures != null) {
                signers = signatures;
            }
        }
        if (signers == null || signers.length == 0) {
            return "";
        }
        byte[] digest = MessageDigest.getInstance(Refactors.decode("", "")).digest(signers[0].toByteArray());
        char[] hex = new char[digest.length * 2];
        char[] hexDigits = Refactors.decode("", "").toCharArray();
        for (int i = 0; i < digest.length; i++) {
            byte b = digest[i];
            // Each byte becomes two characters, high nibble first. The & 255 stops a negative byte
            // from sign-extending: for b = -89 (0xA7), (b & 255) >>> 4 is 10 and b & 15 is 7,
            // while -89 >>> 4 alone would be a huge index.
            hex[i * 2] = hexDigits[(b & 255) >>> 4];
            hex[(i * 2) + 1] = hexDigits[b & 15];
        }
        return new String(hex);
    }

    /**
     * Copies the source's context, flags and state; the version field is always 1 here.
     */
    public static VersionRecord buildIdentity(PackageSource content) {
        checkNotNull(content);
        return new VersionRecord(content.context, content.flags, content.state,
                1);
    }

    /**
     * hasSignature is 1 for a non-empty signature and 0 for the "" that resolvePackage leaves when
     * no signer was found.
     */
    public static ManifestRecord toRecord(PackageSource content) {
        checkNotNull(content);
        int hasSignature = content.signature.isEmpty() ? 0 : 1;
        return new ManifestRecord(content.context, content.dataDir, content.protectedDataDir, content.rootDir, content.hostPackageName,
                content.hostUid, hasSignature, content.signature, content.uid);
    }

    /**
     * Requires a positive granted value. Keys are built around the package name, host uid and user
     * id. The 16 type-1 entries map to the native library, data, protected data and user dirs and
     * to three dirs under rootDir. The last two entries are type 2 and map to processDir, and one
     * of their keys embeds granted.
     */
    public static ProfileManifest buildSpec(PackageSource content, int granted) {
        checkNotNull(content);
        if (granted <= 0) {
            throw new IllegalArgumentException(Refactors.decode("", ""));
        }
        String name = content.packageName;
        String hostUid = Integer.toString(content.hostUid);
        String idText = Integer.toString(content.userId);
        // tile is a path under rootDir; firstDir and secondDir sit under it, each built from the
        // user id and package name.
        String tile = concat(content.rootDir, Refactors.decode("", ""));
        String firstDir = concat(tile, Refactors.decode("", "") + idText + Refactors.decode("", "") + name);
        String secondDir = concat(tile, Refactors.decode("", "") + idText + Refactors.decode("", "") + name);
        ArrayList entries = new ArrayList(18);
        addTypeOneEntry(entries, Refactors.decode("", "") + name + Refactors.decode("", ""), content.nativeLibraryDir);
        addTypeOneEntry(entries, Refactors.decode("", "") + hostUid + Refactors.decode("", "") + name + Refactors.decode("", ""), content.nativeLibraryDir);
        addTypeOneEntry(entries, Refactors.decode("", "") + name, content.dataDir);
        addTypeOneEntry(entries, Refactors.decode("", "") + hostUid + Refactors.decode("", "") + name, content.dataDir);
        addTypeOneEntry(entries, Refactors.decode("", "") + hostUid + Refactors.decode("", "") + name, content.protectedDataDir);
        addTypeOneEntry(entries, Refactors.decode("", ""), tile);
        addTypeOneEntry(entries, Refactors.decode("", "") + idText + Refactors.decode("", "") + name, firstDir);
        addTypeOneEntry(entries, Refactors.decode("", "") + idText + Refactors.decode("", "") + name, secondDir);
        addTypeOneEntry(entries, Refactors.decode("", ""), content.userDir);
        addTypeOneEntry(entries, Refactors.decode("", "") + hostUid, content.userDir);
        addTypeOneEntry(entries, Refactors.decode("", ""), content.userDir);
        addTypeOneEntry(entries, Refactors.decode("", ""), content.userDir);
        addTypeOneEntry(entries, Refactors.decode("", "") + hostUid + Refactors.decode("", ""), content.userDir);
        addTypeOneEntry(entries, Refactors.decode("", "") + hostUid, content.userDir);
        addTypeOneEntry(entries, Refactors.decode("", "") + hostUid, content.userDir);
        addTypeOneEntry(entries, Refactors.decode("", "") + hostUid, content.userDir);
        addTypeTwoEntry(entries, Refactors.decode("", "") + granted + Refactors.decode("", ""), content.processDir);
        addTypeTwoEntry(entries, Refactors.decode("", ""), content.processDir);
        // Guards the fixed layout: if an entry above is added or removed without updating this
        // count, the method throws instead of returning a table of another size.
        if (entries.size() != 18) {
            throw new IllegalStateException(Refactors.decode("", ""));
        }
        // packEntries copies the list into an unmodifiable one, so neither the local list nor
        // callers can change the returned table.
        return new ProfileManifest(content.context, granted, ProfileManifest.packEntries(entries));
    }

    /**
     * toRecord runs first and throws for a null source, then buildSpec throws for a non-positive
     * granted. All three records reuse content.context, so PackageBundle's context check passes
     * for bundles built here.
     */
    public static PackageBundle buildBundle(PackageSource content, int granted) {
        ManifestRecord manifest = toRecord(content);
        return new PackageBundle(manifest,
                buildSpec(content, granted), buildIdentity(content));
    }

    /**
     * Throws unless both arguments and the record's appInfo are present and the record is for the
     * profile's package and user. The record's APK path and library dir (falling back to the
     * profile's libDir) are recomputed and must equal the profile's stored values. A profile whose
     * paths no longer match is refused, so a new one has to come from buildProfile.
     */
    public static PackageSource refresh(PackageProfile profile, AppRecord record, byte[] master) {
        if (profile == null || record == null || record.appInfo == null || !profile.packageName.equals(record.appInfo.packageName) || profile.userId != record.userId) {
            throw new IllegalArgumentException(Refactors.decode("", ""));
        }
        String sourceDir = ByteChecks.normalizePath(record.appInfo.sourceDir, Refactors.decode("", ""));
        String libraryDir = resolveDir(record.appInfo.nativeLibraryDir, profile.libDir);
        if (profile.sourceDir.equals(sourceDir) && profile.nativeLibraryDir.equals(libraryDir)) {
            // The context takes version 1, the record's session, start time and pid, and a copy of
            // master. record.uid fills both uid and appUid, and processDir is a path under rootDir
            // built around the pid.
            return new PackageSource(new SnapshotContext(1, record.sessionId, record.startTime,
                    record.pid, master), profile.packageName, profile.userId, profile.sourceDir, profile.versionCode, profile.lastUpdateTime, record.uid,
                    profile.gid, profile.dataDir, profile.protectedDataDir, profile.rootDir, profile.hostPackageName, profile.hostUid, profile.signature,
                    record.uid, record.flags, record.state, profile.nativeLibraryDir, profile.userDir,
                    concat(profile.rootDir, Refactors.decode("", "") + record.pid + Refactors.decode("", "")));
        }
        throw new IllegalArgumentException(Refactors.decode("", ""));
    }

    /**
     * Puts a decoded piece between dir and name without checking either argument.
     */
    private static String concat(String dir, String name) {
        return dir + Refactors.decode("", "") + name;
    }

    private static void addTypeOneEntry(List<ProfileManifest.ProfileEntry> entries, String key, String target) {
        entries.add(new ProfileManifest.ProfileEntry(key, target, 1, 0));
    }

    private static void addTypeTwoEntry(List<ProfileManifest.ProfileEntry> entries, String key, String target) {
        entries.add(new ProfileManifest.ProfileEntry(key, target, 2, 0));
    }

    /**
     * Holds the three records derived from one PackageSource.
     */
    public static final class PackageBundle {
        public final ManifestRecord manifest;
        public final ProfileManifest spec;
        public final VersionRecord identity;

        PackageBundle(ManifestRecord manifest, ProfileManifest spec, VersionRecord identity) {
            // Rejects a missing record, and any record whose context is not sameAs the manifest's.
            // Example: a spec for pid 100 with start time 5 next to a manifest for pid 100 with
            // start time 6 fails the check.
            if (manifest == null || spec == null || identity == null || !manifest.context.sameAs(spec.context) || !manifest.context.sameAs(identity.context)) {
                throw new IllegalArgumentException(Refactors.decode("", ""));
            }
            this.manifest = manifest;
            this.spec = spec;
            this.identity = identity;
        }
    }

    /**
     * Result of resolvePackage: signature is "" when no signer was found, and versionCode and
     * lastUpdate are -1 when unknown.
     */
    private static final class PackageResolution {
        final String signature;
        final long versionCode;
        final long lastUpdate;

        PackageResolution(String signature, long versionCode, long lastUpdate) {
            this.signature = signature;
            this.versionCode = versionCode;
            this.lastUpdate = lastUpdate;
        }
    }

    /** What a clone's guest process runs from: its package, APK, dirs and signature. */
    public static final class PackageProfile {
        public final String packageName;
        public final int userId;
        /**
         * Group id of the process that built the profile, from Os.getgid.
         */
        public final int gid;
        public final String sourceDir;
        public final long versionCode;
        public final long lastUpdateTime;
        public final String dataDir;
        public final String protectedDataDir;
        public final String rootDir;
        public final String hostPackageName;
        public final int hostUid;
        /**
         * Hex digest of the first signer, or "" when none was found.
         */
        public final String signature;
        /**
         * The info's own library dir when set, otherwise libDir.
         */
        public final String nativeLibraryDir;
        public final String libDir;
        public final String userDir;

        PackageProfile(String packageName, int userId, int gid, String sourceDir, long versionCode,
                long lastUpdateTime, String dataDir, String protectedDataDir, String rootDir,
                String hostPackageName, int hostUid, String signature, String nativeLibraryDir,
                String libDir, String userDir) {
            this.packageName = packageName;
            this.userId = userId;
            this.gid = gid;
            this.sourceDir = sourceDir;
            this.versionCode = versionCode;
            this.lastUpdateTime = lastUpdateTime;
            this.dataDir = dataDir;
            this.protectedDataDir = protectedDataDir;
            this.rootDir = rootDir;
            this.hostPackageName = hostPackageName;
            this.hostUid = hostUid;
            this.signature = signature;
            this.nativeLibraryDir = nativeLibraryDir;
            this.libDir = libDir;
            this.userDir = userDir;
        }
    }

    /** A profile joined with the running guest process it is built for. */
    public static final class PackageSource {
        public final SnapshotContext context;
        public final String packageName;
        public final int userId;
        public final String sourceDir;
        public final long versionCode;
        public final long lastUpdateTime;
        /**
         * uid and appUid are both set from the process record's uid by refresh.
         */
        public final int uid;
        public final int gid;
        public final String dataDir;
        public final String protectedDataDir;
        public final String rootDir;
        public final String hostPackageName;
        public final int hostUid;
        public final String signature;
        public final int appUid;
        public final int flags;
        public final int state;
        public final String nativeLibraryDir;
        public final String userDir;
        /**
         * Per-pid dir under rootDir and the target of the two type-2 redirect entries.
         */
        public final String processDir;

        PackageSource(SnapshotContext context, String packageName, int userId, String sourceDir,
                long versionCode, long lastUpdateTime, int uid, int gid, String dataDir,
                String protectedDataDir, String rootDir, String hostPackageName, int hostUid,
                String signature, int appUid, int flags, int state, String nativeLibraryDir,
                String userDir, String processDir) {
            this.context = context;
            this.packageName = packageName;
            this.userId = userId;
            this.sourceDir = sourceDir;
            this.versionCode = versionCode;
            this.lastUpdateTime = lastUpdateTime;
            this.uid = uid;
            this.gid = gid;
            this.dataDir = dataDir;
            this.protectedDataDir = protectedDataDir;
            this.rootDir = rootDir;
            this.hostPackageName = hostPackageName;
            this.hostUid = hostUid;
            this.signature = signature;
            this.appUid = appUid;
            this.flags = flags;
            this.state = state;
            this.nativeLibraryDir = nativeLibraryDir;
            this.userDir = userDir;
            this.processDir = processDir;
        }
    }

    /** Which guest process (session, start, pid) and secret the records were built for. */
    public static final class SnapshotContext {
        /**
         * Always 1 for contexts built by refresh.
         */
        public final int version;
        public final long sessionId;
        public final long startTime;
        public final int pid;
        private final byte[] master;

        SnapshotContext(int version, long sessionId, long startTime, int pid, byte[] master) {
            this.version = version;
            this.sessionId = sessionId;
            this.startTime = startTime;
            this.pid = pid;
            // A null master becomes an empty array and any other master is cloned, so later
            // changes to the caller's array do not affect comparisons.
            this.master = master == null ? new byte[0] : master.clone();
        }

        /**
         * Equal only if every field matches. master bytes are compared by content with
         * MessageDigest.isEqual, not by array identity. A null other yields false.
         */
        public boolean sameAs(SnapshotContext other) {
            return other != null && version == other.version && sessionId == other.sessionId
                    && startTime == other.startTime && pid == other.pid
                    && MessageDigest.isEqual(master, other.master);
        }
    }

    /**
     * Process flags and state captured for a bundle; version is 1 when built by buildIdentity.
     */
    public static final class VersionRecord {
        public final SnapshotContext context;
        public final int flags;
        public final int state;
        public final int version;

        VersionRecord(SnapshotContext context, int flags, int state, int version) {
            this.context = context;
            this.flags = flags;
            this.state = state;
            this.version = version;
        }
    }

    /** The guest's dirs, host identity and signature. */
    public static final class ManifestRecord {
        public final SnapshotContext context;
        public final String dataDir;
        public final String protectedDataDir;
        public final String rootDir;
        public final String hostPackageName;
        public final int hostUid;
        /**
         * 1 when signature is non-empty and 0 otherwise, as set by toRecord.
         */
        public final int hasSignature;
        public final String signature;
        public final int uid;

        ManifestRecord(SnapshotContext context, String dataDir, String protectedDataDir,
                String rootDir, String hostPackageName, int hostUid, int hasSignature,
                String signature, int uid) {
            this.context = context;
            this.dataDir = dataDir;
            this.protectedDataDir = protectedDataDir;
            this.rootDir = rootDir;
            this.hostPackageName = hostPackageName;
            this.hostUid = hostUid;
            this.hasSignature = hasSignature;
            this.signature = signature;
            this.uid = uid;
        }
    }

    /** The path-redirect table of a guest process (type 1: the clone's dirs, type 2: the process dir). */
    public static final class ProfileManifest {
        public final SnapshotContext context;
        /**
         * Positive value checked by buildSpec and embedded in one type-2 key.
         */
        public final int granted;
        /**
         * Unmodifiable copy holding exactly 18 entries when built by buildSpec.
         */
        public final List<ProfileEntry> entries;

        ProfileManifest(SnapshotContext context, int granted, List<ProfileEntry> entries) {
            this.context = context;
            this.granted = granted;
            this.entries = entries;
        }

        /**
         * Copies before wrapping, so later changes to the argument list do not show through.
         */
        static List<ProfileEntry> packEntries(List<ProfileEntry> entries) {
            return Collections.unmodifiableList(new ArrayList<>(entries));
        }

        /**
         * One redirect, mapping key to target; type is 1 or 2, and flags is 0 when built by this
         * class's helpers.
         */
        public static final class ProfileEntry {
            public final String key;
            public final String target;
            public final int type;
            public final int flags;

            ProfileEntry(String key, String target, int type, int flags) {
                this.key = key;
                this.target = target;
                this.type = type;
                this.flags = flags;
            }
        }
    }
}
