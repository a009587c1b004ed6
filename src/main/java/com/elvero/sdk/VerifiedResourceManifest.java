/*
 * Holds a resource manifest's path, name, size, SHA-256 and nonce. Only code in this package can
 * build one, and matches compares a given size and hash against it.
 */
package com.elvero.sdk;

/**
 * Resource manifest that passed verification.
 */
public final class VerifiedResourceManifest {
    private final String path;
    private final String name;
    private final long size;
    private final String sha256;
    private final String nonce;

    VerifiedResourceManifest(String path, String name, long size, String sha256, String nonce) {
        this.path = path;
        this.name = name;
        this.size = size;
        this.sha256 = sha256;
        this.nonce = nonce;
    }

    public String getName() {
        return name;
    }

    public String getNonce() {
        return nonce;
    }

    public String getPath() {
        return path;
    }

    public String getSha256() {
        return sha256;
    }

    public long getSize() {
        return size;
    }

    /**
     * Returns whether the given size and SHA-256 match this manifest.
     */
    public boolean matches(long size, String sha256) {
        // The hash comparison is exact and case-sensitive, and a null stored sha256 throws
        // NullPointerException.
        return this.size == size && this.sha256.equals(sha256);
    }
}
