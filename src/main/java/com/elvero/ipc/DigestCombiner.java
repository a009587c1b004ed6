package com.elvero.ipc;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The 32-byte digests the reply and snapshot formats check (SHA-256).
 */
final class DigestCombiner {

    private static final String ALGORITHM = "SHA-256";

    private DigestCombiner() {
    }

    /**
     * SHA-256 over the parts in order, each prefixed by its length (big-endian int, -1 for null),
     * so that no two different part lists give the same input.
     */
    static byte[] digest(byte[] a, byte[] b, byte[] c, byte[] d) {
        MessageDigest digest;
        try {
            digest = newDigest("");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
        for (byte[] part : new byte[][]{a, b, c, d}) {
            int length = part == null ? -1 : part.length;
            digest.update(new byte[]{
                    (byte) (length >>> 24), (byte) (length >>> 16), (byte) (length >>> 8), (byte) length
            });
            if (part != null) {
                digest.update(part);
            }
        }
        return digest.digest();
    }

    /**
     * The digest named by a hidden algorithm name. The name is empty where the hidden strings are not
     * decoded; the callers' 32-byte digests (64 hex characters) are SHA-256, so that is used then.
     */
    static MessageDigest newDigest(String algorithm) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(algorithm == null || algorithm.isEmpty() ? ALGORITHM : algorithm);
    }
}
