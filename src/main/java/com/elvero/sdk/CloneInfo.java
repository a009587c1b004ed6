/*
 * Pairs a required CloneId with an APK path, which may be null, and forwards the package name and
 * user id from the id.
 */
package com.elvero.sdk;

import com.elvero.ipc.StringDecryptor;

/**
 * Metadata of a created ElveRo clone.
 */
public final class CloneInfo {
    private final CloneId id;
    private final String apkPath;

    public CloneInfo(CloneId id, String apkPath) {
        if (id == null) {
            throw new IllegalArgumentException(StringDecryptor.decrypt("", ""));
        }
        this.id = id;
        this.apkPath = apkPath;
    }

    public String getApkPath() {
        return apkPath;
    }

    public CloneId getId() {
        return id;
    }

    public String getPackageName() {
        return id.getPackageName();
    }

    public int getUserId() {
        return id.getUserId();
    }

    @Override
    public String toString() {
        // Joins the id's toString and the APK path between decrypted string pieces; a null path
        // prints as "null".
        return StringDecryptor.decrypt("", "") + id + StringDecryptor.decrypt("", "") + apkPath + StringDecryptor.decrypt("", "");
    }
}
