package com.elvero.sdk;

import android.content.Context;

import com.elvero.ipc.ElveRoManager;

import java.io.File;
import java.util.List;

/**
 * Public Java entry point for ElveRo.
 */
public final class ElveRo {
    public static final int DEFAULT_USER_ID = 0;

    private ElveRo() {
    }

    /**
     * Initializes ElveRo.
     */
    public static void initialize(Context context) {
        ElveRoManager.initialize(context);
    }

    /**
     * Applies the ElveRo license code.
     */
    public static void configureLicense(String license) {
        ElveRoManager.applyLicense(license);
    }

    /**
     * Verifies the ElveRo license now.
     */
    public static void verifyLicenseNow() {
        ElveRoManager.refreshLicense();
    }

    /**
     * Returns whether ElveRo has been initialized.
     */
    public static boolean isInitialized() {
        return ElveRoManager.isInitialized();
    }

    /**
     * Returns whether the license has been authorized.
     */
    public static boolean isLicenseAuthorized() {
        return ElveRoManager.isLicensed();
    }

    /**
     * Returns whether the license code has already been supplied.
     */
    public static boolean isLicenseConfigured() {
        return ElveRoManager.isTrialActive();
    }

    /**
     * Ensures that the license has been authorized.
     */
    public static void ensureLicensed() {
        ElveRoManager.verifyLicense();
    }

    /**
     * Returns the current license server base URL.
     */
    public static String getLicenseServerBaseUrl() {
        return ElveRoManager.getLicenseCode();
    }

    /**
     * Returns a new nonce for a resource manifest request.
     */
    public static String newResourceManifestNonce() {
        return ElveRoManager.getLicenseId();
    }

    /**
     * Verifies a server-provided resource manifest.
     *
     * @return the verified manifest, or {@code null} if verification fails.
     */
    public static VerifiedResourceManifest verifyServerResourceManifest(
            String responseJson,
            String resourcePath,
            String nonce) {
        String[] result = ElveRoManager.resolveLicense(responseJson, resourcePath, nonce);
        if (result == null || result.length != 5) return null;
        try {
            long size = Long.parseLong(result[2]);
            if (size < 0 || !resourcePath.equals(result[0]) || !nonce.equals(result[4])) {
                return null;
            }
            return new VerifiedResourceManifest(
                result[0],
                result[1],
                size,
                result[3],
                result[4]);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Creates a clone of the given package.
     */
    public static CloneInfo createClone(String packageName) {
        return ElveRoManager.installClone(packageName);
    }

    /**
     * Creates a clone of the given package for a specific user id.
     *
     * @param packageName package to clone.
     * @param userId user id of the clone.
     * @return clone info.
     */
    public static CloneInfo createClone(String packageName, int userId) {
        return ElveRoManager.installClone(packageName, userId);
    }

    /**
     * Creates a clone from an APK file.
     */
    public static CloneInfo createClone(File apkFile) {
        return ElveRoManager.installApk(apkFile);
    }

    /**
     * Creates a clone from an APK file for a specific user id.
     *
     * @param apkFile APK file to clone.
     * @param userId user id of the clone.
     * @return clone info.
     */
    public static CloneInfo createClone(File apkFile, int userId) {
        return ElveRoManager.installApkToUser(apkFile, userId);
    }

    /**
     * Stops clone process(es) for package and user id.
     */
    public static void stopClone(String packageName, int userId) {
        ElveRoManager.stopClone(packageName, userId);
    }

    /**
     * Stops the clone identified by {@code cloneId}.
     */
    public static void stopClone(CloneId cloneId) {
        ElveRoManager.stopCloneById(cloneId);
    }

    /**
     * Returns the created clones.
     */
    public static List<CloneInfo> getCreatedClones() {
        return ElveRoManager.getClones();
    }

    /**
     * Returns the currently running clone processes.
     */
    public static List<CloneProcess> getRunningCloneProcesses() {
        return ElveRoManager.getCloneProcesses();
    }

    /**
     * Registers a callback invoked when a clone process is ready.
     */
    public static void setGuestReadyCallback(GuestReadyCallback callback) {
        ElveRoManager.setGuestReadyCallback(callback);
    }

    /**
     * Returns the runtime log directory.
     */
    public static File getRuntimeLogDirectory() {
        return ElveRoManager.getLogDir();
    }

    /**
     * Returns whether log collection is enabled.
     */
    public static boolean isLogCollectionEnabled(Context context) {
        return ElveRoManager.isLogCollectionEnabled(context);
    }

    /**
     * Enables or disables log collection.
     */
    public static boolean setLogCollectionEnabled(Context context, boolean enabled) {
        return ElveRoManager.setLogCollectionEnabled(context, enabled);
    }

    /**
     * Returns a description of the runtime.
     */
    public static String getRuntimeDescription() {
        return ElveRoManager.getDeviceInfo();
    }

    /**
     * Returns compatibility warnings detected by the runtime.
     */
    public static List<String> getCompatibilityWarnings() {
        return ElveRoManager.getCompatibilityIssues();
    }
}
