/*
 * Identifies a clone by a non-blank package name and a non-negative user id, both checked in the
 * constructor. Equality and hashing cover both fields, so it works as a map or set key.
 */
package com.elvero.sdk;

import com.elvero.ipc.StringDecryptor;

import java.util.Objects;

/**
 * Identifies one clone by its package name and user id.
 */
public final class CloneId {
    private final String packageName;
    private final int userId;

    /**
     * Blank means empty after trim, so "  " is rejected, but the stored name keeps any surrounding
     * whitespace.
     */
    public CloneId(String packageName, int userId) {
        if (packageName == null || packageName.trim().isEmpty()) {
            throw new IllegalArgumentException(StringDecryptor.decrypt("", ""));
        }
        if (userId < 0) {
            throw new IllegalArgumentException(StringDecryptor.decrypt("", ""));
        }
        this.packageName = packageName;
        this.userId = userId;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CloneId)) return false;
        CloneId that = (CloneId) other;
        return userId == that.userId && packageName.equals(that.packageName);
    }

    public String getPackageName() { return packageName; }

    public int getUserId() { return userId; }

    @Override
    public int hashCode() { return Objects.hash(packageName, userId); }

    @Override
    public String toString() { return packageName + StringDecryptor.decrypt("", "") + userId; }
}
