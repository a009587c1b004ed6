/*
 * Hashes four byte arrays as one length-framed stream, so a tuple of values can be compared
 * through a single digest.
 */
package com.elvero.ipc;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The combined digest GuestReply checks, made with the same digest algorithm GuestReply's own checks use.
 */
final class DigestCombiner {

    private DigestCombiner() {
    }

    /**
     * The digest over the parts in order, each prefixed by its length (big-endian int, -1 for null),
     * so that no two different part lists give the same input.
     */
    static byte[] digest(byte[] a, byte[] b, byte[] c, byte[] d) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(StringDecoder.decode("", ""));
        } catch (NoSuchAlgorithmException exception) {
            throw new AssertionError(StringDecoder.decode("", ""), exception);
        }
        for (byte[] part : new byte[][]{a, b, c, d}) {
            // A null part writes FF FF FF FF and an empty part writes 00 00 00 00, so null and
            // empty give different digests. A 2-byte part writes 00 00 00 02 and then its bytes.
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
}
