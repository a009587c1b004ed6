/*
 * Holds an immutable Parcelable reply that is one of two kinds: mode 0 carries four cipher
 * payloads, a hash for each, and one combined digest, while every other mode carries only a
 * version and the mode. Every instance goes through the private constructor, which clones the
 * arrays and runs validate, so create, ofMode and the parcel CREATOR all enforce the same length,
 * hash and digest rules. writeToParcel and readFromParcel share one field order: version, mode,
 * then the nine arrays, each prefixed by its length or by -1 for null. Reading checks sizes before
 * allocating and reports every failure as BadParcelableException.
 */
package com.elvero.ipc;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class GuestReply implements Parcelable {

    /**
     * Only accepted format version; validate and readFromParcel both reject any other value.
     */
    public static final int VERSION_1 = 1;

    public static final int MODE_0 = 0;

    public static final int MODE_1 = 1;

    public static final int MODE_2 = 2;

    public static final int MODE_3 = 3;

    public static final int MODE_4 = 4;

    /**
     * Upper end of the range accepted by isValidMode, so a new mode needs this raised too.
     */
    public static final int MAX_MODE = MODE_4;

    /**
     * Inclusive bounds on each cipher array, applied both when reading a parcel and in validate;
     * 12 and 65536 bytes are both accepted.
     */
    public static final int MIN_PAYLOAD_LENGTH = 12;

    public static final int MAX_PAYLOAD_LENGTH = 65536;

    public static final int MAX_TOTAL_LENGTH = 262144;
    /**
     * Exact size required of every hash array and of the combined digest.
     */
    public static final int DIGEST_LENGTH = 32;

    public static final Parcelable.Creator<GuestReply> CREATOR =
            new Parcelable.Creator<GuestReply>() {
                @Override
                public GuestReply createFromParcel(Parcel parcel) {
                    // A BadParcelableException passes through unchanged and any other runtime
                    // failure becomes one, so the message ends with the original exception's
                    // simple class name and callers only ever catch one exception type.
                    try {
                        return GuestReply.readFromParcel(parcel);
                    } catch (BadParcelableException exception) {
                        throw exception;
                    } catch (RuntimeException exception) {
                        throw newParcelException(
                                StringDecoder.decode("", "")
                                        + exception.getClass().getSimpleName()
                        );
                    }
                }

                @Override
                public GuestReply[] newArray(int size) {
                    return new GuestReply[size];
                }
            };

    private final int version;
    private final int mode;
    /**
     * Each cipher pairs with the hash of the same letter, which must equal its message digest;
     * digest must match DigestCombiner over the four ciphers. All nine are null unless mode is
     * MODE_0.
     */
    private final byte[] cipherA;
    private final byte[] hashA;
    private final byte[] cipherB;
    private final byte[] hashB;
    private final byte[] cipherC;
    private final byte[] hashC;
    private final byte[] cipherD;
    private final byte[] hashD;
    private final byte[] digest;

    private GuestReply(
            int version,
            int mode,
            byte[] cipherA,
            byte[] hashA,
            byte[] cipherB,
            byte[] hashB,
            byte[] cipherC,
            byte[] hashC,
            byte[] cipherD,
            byte[] hashD,
            byte[] digest
    ) {
        this.version = version;
        this.mode = mode;
        // Cloning before validate means the checks run on private copies that a caller cannot
        // change afterwards.
        this.cipherA = copyBytes(cipherA);
        this.hashA = copyBytes(hashA);
        this.cipherB = copyBytes(cipherB);
        this.hashB = copyBytes(hashB);
        this.cipherC = copyBytes(cipherC);
        this.hashC = copyBytes(hashC);
        this.cipherD = copyBytes(cipherD);
        this.hashD = copyBytes(hashD);
        this.digest = copyBytes(digest);
        // Any broken rule throws IllegalArgumentException, so no invalid instance is returned.
        validate();
    }

    /**
     * All nine arrays are required; validate rejects the call unless every length, every hash and
     * the combined digest match.
     */
    public static GuestReply create(
            byte[] cipherA,
            byte[] hashA,
            byte[] cipherB,
            byte[] hashB,
            byte[] cipherC,
            byte[] hashC,
            byte[] cipherD,
            byte[] hashD,
            byte[] digest
    ) {
        return new GuestReply(
                VERSION_1,
                MODE_0,
                cipherA,
                hashA,
                cipherB,
                hashB,
                cipherC,
                hashC,
                cipherD,
                hashD,
                digest
        );
    }

    /**
     * Mode 0 is refused because it needs arrays; values outside 0 to 4, such as 5, fail later in
     * validate.
     */
    public static GuestReply ofMode(int mode) {
        if (mode == MODE_0) {
            throw new IllegalArgumentException(
                    StringDecoder.decode("", "")
            );
        }
        return new GuestReply(
                VERSION_1,
                mode,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null
        );
    }

    /**
     * Checks run in order: version, mode, absence or length of the arrays, per-cipher hashes,
     * total size, then the combined digest; the first failure throws.
     */
    private void validate() {
        if (version != VERSION_1) {
            throw new IllegalArgumentException(
                    StringDecoder.decode("", "")
            );
        }
        if (!isValidMode(mode)) {
            throw new IllegalArgumentException(
                    StringDecoder.decode("", "")
                            + mode
            );
        }

        // Only mode 0 carries payloads; every other mode must have none.
        if (mode != MODE_0) {
            if (
                    cipherA != null
                            || hashA != null
                            || cipherB != null
                            || hashB != null
                            || cipherC != null
                            || hashC != null
                            || cipherD != null
                            || hashD != null
                            || digest != null
            ) {
                throw new IllegalArgumentException(
                        StringDecoder.decode("", "")
                );
            }
            return;
        }

        // Lengths are checked before any hashing, so verifyDigest and DigestCombiner never receive
        // a null array.
        checkPayloadLength(cipherA, StringDecoder.decode("", ""));
        checkHashLength(hashA, StringDecoder.decode("", ""));
        checkPayloadLength(cipherB, StringDecoder.decode("", ""));
        checkHashLength(hashB, StringDecoder.decode("", ""));
        checkPayloadLength(cipherC, StringDecoder.decode("", ""));
        checkHashLength(hashC, StringDecoder.decode("", ""));
        checkPayloadLength(cipherD, StringDecoder.decode("", ""));
        checkHashLength(hashD, StringDecoder.decode("", ""));
        checkHashLength(digest, StringDecoder.decode("", ""));

        // Each hash is checked against its own cipher only; for example, hashB must equal the
        // digest of cipherB.
        verifyDigest(cipherA, hashA, StringDecoder.decode("", ""));
        verifyDigest(cipherB, hashB, StringDecoder.decode("", ""));
        verifyDigest(cipherC, hashC, StringDecoder.decode("", ""));
        verifyDigest(cipherD, hashD, StringDecoder.decode("", ""));

        // Summed in a long only after the length checks have proved all four arrays non-null.
        long totalCipherLength = cipherA.length;
        totalCipherLength += cipherB.length;
        totalCipherLength += cipherC.length;
        totalCipherLength += cipherD.length;
        if (totalCipherLength > MAX_TOTAL_LENGTH) {
            throw new IllegalArgumentException(
                    StringDecoder.decode("", "")
            );
        }

        // Recomputes the combined digest from the four ciphers and compares its bytes with the
        // stored digest.
        byte[] expectedDigest = DigestCombiner.digest(cipherA, cipherB, cipherC, cipherD);
        if (!MessageDigest.isEqual(expectedDigest, digest)) {
            throw new IllegalArgumentException(
                    StringDecoder.decode("", "")
            );
        }
    }

    /**
     * Returns a copy so callers cannot alter the reply; like every array getter, it yields null
     * outside MODE_0.
     */
    public byte[] getDigest() {
        return copyBytes(digest);
    }

    public byte[] getCipherA() {
        return copyBytes(cipherA);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    public byte[] getCipherB() {
        return copyBytes(cipherB);
    }

    public byte[] getHashB() {
        return copyBytes(hashB);
    }

    public byte[] getCipherC() {
        return copyBytes(cipherC);
    }

    public byte[] getHashC() {
        return copyBytes(hashC);
    }

    public byte[] getHashA() {
        return copyBytes(hashA);
    }

    public int getMode() {
        return mode;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This order must match readFromParcel exactly; version and mode come first so the reader
        // can reject an unknown format before touching any array.
        parcel.writeInt(version);
        parcel.writeInt(mode);
        writeBytes(parcel, cipherA);
        writeBytes(parcel, hashA);
        writeBytes(parcel, cipherB);
        writeBytes(parcel, hashB);
        writeBytes(parcel, cipherC);
        writeBytes(parcel, hashC);
        writeBytes(parcel, cipherD);
        writeBytes(parcel, hashD);
        writeBytes(parcel, digest);
    }

    public byte[] getCipherD() {
        return copyBytes(cipherD);
    }

    /**
     * Reads in writeToParcel's order; the mode, checked before any array, decides whether the
     * arrays must be present or absent.
     */
    private static GuestReply readFromParcel(Parcel parcel) {
        int version = parcel.readInt();
        if (version != VERSION_1) {
            throw newParcelException(
                    StringDecoder.decode("", "") + version
            );
        }

        int mode = parcel.readInt();
        if (!isValidMode(mode)) {
            throw newParcelException(
                    StringDecoder.decode("", "") + mode
            );
        }

        // In mode 0 all nine arrays must be present; in any other mode every length prefix must be
        // -1.
        boolean payloadRequired = (mode == MODE_0);

        byte[] cipherA = readBoundedBytes(
                parcel,
                payloadRequired,
                MIN_PAYLOAD_LENGTH,
                MAX_PAYLOAD_LENGTH,
                StringDecoder.decode("", "")
        );
        // Hash fields use 32 as both minimum and maximum, so only 32-byte arrays are read.
        byte[] hashA = readBoundedBytes(
                parcel,
                payloadRequired,
                DIGEST_LENGTH,
                DIGEST_LENGTH,
                StringDecoder.decode("", "")
        );
        byte[] cipherB = readBoundedBytes(
                parcel,
                payloadRequired,
                MIN_PAYLOAD_LENGTH,
                MAX_PAYLOAD_LENGTH,
                StringDecoder.decode("", "")
        );
        byte[] hashB = readBoundedBytes(
                parcel,
                payloadRequired,
                DIGEST_LENGTH,
                DIGEST_LENGTH,
                StringDecoder.decode("", "")
        );
        byte[] cipherC = readBoundedBytes(
                parcel,
                payloadRequired,
                MIN_PAYLOAD_LENGTH,
                MAX_PAYLOAD_LENGTH,
                StringDecoder.decode("", "")
        );
        byte[] hashC = readBoundedBytes(
                parcel,
                payloadRequired,
                DIGEST_LENGTH,
                DIGEST_LENGTH,
                StringDecoder.decode("", "")
        );
        byte[] cipherD = readBoundedBytes(
                parcel,
                payloadRequired,
                MIN_PAYLOAD_LENGTH,
                MAX_PAYLOAD_LENGTH,
                StringDecoder.decode("", "")
        );
        byte[] hashD = readBoundedBytes(
                parcel,
                payloadRequired,
                DIGEST_LENGTH,
                DIGEST_LENGTH,
                StringDecoder.decode("", "")
        );
        byte[] digest = readBoundedBytes(
                parcel,
                payloadRequired,
                DIGEST_LENGTH,
                DIGEST_LENGTH,
                StringDecoder.decode("", "")
        );

        // Bounds alone do not prove the hashes match; the constructor's validate does that, and
        // its IllegalArgumentException is rethrown as a parcel error with the same message.
        try {
            return new GuestReply(
                    version,
                    mode,
                    cipherA,
                    hashA,
                    cipherB,
                    hashB,
                    cipherC,
                    hashC,
                    cipherD,
                    hashD,
                    digest
            );
        } catch (IllegalArgumentException exception) {
            throw newParcelException(exception.getMessage());
        }
    }

    public byte[] getHashD() {
        return copyBytes(hashD);
    }

    /**
     * Null and every length other than 32 both fail; the message starts with the field name.
     */
    private static void checkHashLength(byte[] value, String field) {
        if (value == null || value.length != DIGEST_LENGTH) {
            throw new IllegalArgumentException(
                    field + StringDecoder.decode("", "")
            );
        }
    }

    /**
     * For example, a null or 11-byte cipher is rejected, while 12 and 65536 bytes pass.
     */
    private static void checkPayloadLength(byte[] value, String field) {
        if (value == null || value.length < MIN_PAYLOAD_LENGTH || value.length > MAX_PAYLOAD_LENGTH) {
            throw new IllegalArgumentException(
                    field + StringDecoder.decode("", "")
            );
        }
    }

    /**
     * Hashes the payload with the algorithm named by the decoded string and compares the whole
     * result with the stored hash; if the output length differs from the stored one, isEqual
     * returns false and the field is rejected.
     */
    private static void verifyDigest(byte[] payload, byte[] expectedDigest, String field) {
        byte[] actualDigest;
        try {
            actualDigest = MessageDigest
                    .getInstance(StringDecoder.decode("", ""))
                    .digest(payload);
        } catch (NoSuchAlgorithmException exception) {
            // A missing algorithm is treated as a platform failure, not bad input, so it is
            // reported separately from IllegalArgumentException.
            throw new AssertionError(StringDecoder.decode("", ""), exception);
        }

        if (!MessageDigest.isEqual(actualDigest, expectedDigest)) {
            throw new IllegalArgumentException(
                    field + StringDecoder.decode("", "")
            );
        }
    }

    /**
     * Accepts 0 through 4 inclusive; -1 and 5 are both invalid.
     */
    private static boolean isValidMode(int value) {
        return value >= MODE_0 && value <= MAX_MODE;
    }

    /**
     * The explicit length prefix lets the reader bound the size before allocating; an empty array
     * writes 0, which readBoundedBytes rejects in every mode.
     */
    private static void writeBytes(Parcel parcel, byte[] value) {
        if (value == null) {
            parcel.writeInt(-1);
            return;
        }

        parcel.writeInt(value.length);
        parcel.writeByteArray(value);
    }

    private static byte[] readBoundedBytes(
            Parcel parcel,
            boolean payloadRequired,
            int minLength,
            int maxLength,
            String field
    ) {
        // Only -1 means absent; absent is an error when required, and any other prefix is an error
        // when not required.
        int length = parcel.readInt();
        if (length == -1) {
            if (payloadRequired) {
                throw newParcelException(field + StringDecoder.decode("", ""));
            }
            return null;
        }

        if (!payloadRequired) {
            throw newParcelException(field + StringDecoder.decode("", ""));
        }

        // Also catches negative prefixes other than -1, such as -5, which fall below minLength, so
        // the allocation never sees a negative or oversized length.
        if (length < minLength || length > maxLength) {
            throw newParcelException(
                    field + StringDecoder.decode("", "") + (length)
            );
        }

        // readByteArray fills an array of exactly the length that was checked.
        byte[] value = new byte[length];
        parcel.readByteArray(value);
        return value;
    }

    /**
     * Null passes through so absent arrays stay null; non-null arrays get a fresh copy.
     */
    private static byte[] copyBytes(byte[] value) {
        return value == null ? null : value.clone();
    }

    /**
     * A fixed fallback message is used when detail is null, since getMessage may return null.
     */
    private static BadParcelableException newParcelException(String detail) {
        return new BadParcelableException(
                detail == null ? StringDecoder.decode("", "") : detail
        );
    }
}
