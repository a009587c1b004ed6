/*
 * Tests the binary and Parcel formats that cross the process boundary: SnapshotHeader's byte
 * encoding, GuestReply's factory and parcel checks, and the SyncBundle, TagMessage and
 * InstallOption parcels. header builds a SnapshotHeader with fixed fields and a chosen hash and
 * reserved value. roundTrip writes a value into a fresh Parcel and reads it back through a
 * creator. replyParcel writes a GuestReply parcel by hand so that malformed layouts can be fed to
 * the creator. Every Parcel is recycled in a finally block, whether reading succeeds or throws.
 */
package com.elvero.ipc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import com.elvero.entity.pm.InstallOption;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormatsTest {

    /**
     * 64 lowercase hex characters, a hash form the header accepts; the 3-character and uppercase
     * variants in the rejection test are refused.
     */
    private static final String HASH = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    private static SnapshotHeader header(String hash, long reserved1) {
        // hash is the 16th argument and reserved1 the 18th; every other field is fixed so the
        // round-trip test can compare them.
        return new SnapshotHeader(7, 1000L, 2000L, "name", "label", 1, 3, 10, 4096, 60, 2,
                "description", "", "note", "", hash, "", reserved1, 0L);
    }

    private static <T extends Parcelable> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            // Reading must start where writing began; without this rewind, createFromParcel would
            // read from the end of the written data.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    private static GuestReply readReply(Parcel parcel) {
        parcel.setDataPosition(0);
        try {
            return GuestReply.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Writes version and mode, then each part as its length followed by writeByteArray, or -1 for
     * a null part. writeByteArray also writes its own length, so a present part appears as length,
     * length, bytes.
     */
    private static Parcel replyParcel(int version, int mode, byte[]... parts) {
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(version);
        parcel.writeInt(mode);
        for (byte[] part : parts) {
            if (part == null) {
                parcel.writeInt(-1);
            } else {
                parcel.writeInt(part.length);
                parcel.writeByteArray(part);
            }
        }
        return parcel;
    }

    private static byte[] payload(int seed) {
        byte[] bytes = new byte[16];
        Arrays.fill(bytes, (byte) seed);
        return bytes;
    }

    /** cipherA, hashA, ... cipherD, hashD, digest of a mode-0 reply whose lengths all pass. */
    private static byte[][] wellFormedParts() {
        // Indices 0, 2, 4 and 6 get 16-byte payloads filled with their index. Indices 1, 3, 5 and
        // 7, and the digest at 8 (even but not below 8), get DIGEST_LENGTH zero bytes, so every
        // length check passes.
        byte[][] parts = new byte[9][];
        for (int i = 0; i < 9; i++) {
            parts[i] = i % 2 == 0 && i < 8 ? payload(i) : new byte[GuestReply.DIGEST_LENGTH];
        }
        return parts;
    }

    private static GuestReply create(byte[][] p) {
        // Passes the nine parts in the order wellFormedParts lays them out.
        return GuestReply.create(p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7], p[8]);
    }

    @Test
    public void snapshotHeaderRoundTrip() {
        byte[] bytes = header(HASH, 0L).toBytes();
        SnapshotHeader read = SnapshotHeader.fromBytes(bytes);
        assertEquals(7, read.recordId);
        assertEquals(1000L, read.startTime);
        assertEquals("label", read.label);
        assertEquals(4096, read.maxBytes);
        assertEquals("description", read.description);
        assertEquals(HASH, read.hash);
        // Re-encoding the parsed header gives identical bytes, so no field is lost or altered on
        // the way through.
        assertArrayEquals(bytes, read.toBytes());
    }

    @Test
    public void snapshotHeaderRejectsBadInput() {
        byte[] bytes = header("", 0L).toBytes();
        // Each bad input changes one thing: one byte short, a flipped low bit at index 0, or byte
        // 5 or byte 13 set to 2. null and an 11-byte array are rejected as well.
        byte[] truncated = Arrays.copyOf(bytes, bytes.length - 1);
        byte[] wrongMagic = bytes.clone();
        wrongMagic[0] ^= 1;
        byte[] wrongVersion = bytes.clone();
        wrongVersion[5] = 2;
        byte[] wrongTag = bytes.clone();
        wrongTag[13] = 2;
        for (byte[] bad : new byte[][]{null, new byte[11], truncated, wrongMagic, wrongVersion, wrongTag}) {
            assertThrows(IllegalArgumentException.class, () -> SnapshotHeader.fromBytes(bad));
        }
        // The constructor validates too: "ABC", an uppercase hash and a reserved1 of 1 are all
        // refused, while "" and HASH with 0 are accepted above.
        assertThrows(IllegalArgumentException.class, () -> header("ABC", 0L));
        assertThrows(IllegalArgumentException.class, () -> header(HASH.toUpperCase(), 0L));
        assertThrows(IllegalArgumentException.class, () -> header("", 1L));
        assertThrows(IllegalArgumentException.class, () -> SnapshotHeader.digest(null));
    }

    @Test
    public void digestsFailWhileTheHiddenAlgorithmNameIsEmpty() {
        // The algorithm names are hidden strings (all "" here), so no digest can be made.
        IllegalStateException snapshot = assertThrows(IllegalStateException.class,
                () -> SnapshotHeader.digest(header("", 0L).toBytes()));
        // A failing digest is wrapped: the IllegalStateException carries the
        // NoSuchAlgorithmException as its cause.
        assertTrue(snapshot.getCause() instanceof NoSuchAlgorithmException);
        byte[][] parts = wellFormedParts();
        // These parts pass every length check, so create, the parcel creator and DigestCombiner
        // each reach their digest step, and that is where the AssertionError surfaces.
        assertThrows(AssertionError.class, () -> create(parts));
        assertThrows(AssertionError.class, () -> readReply(replyParcel(1, GuestReply.MODE_0, parts)));
        assertThrows(AssertionError.class, () -> DigestCombiner.digest(parts[0], null, parts[4], parts[6]));
    }

    @Test
    public void guestReplyOfModeRoundTrip() {
        // A reply built from a mode alone carries no byte parts, so its cipher and digest read
        // back as null.
        GuestReply read = roundTrip(GuestReply.ofMode(GuestReply.MODE_3), GuestReply.CREATOR);
        assertEquals(GuestReply.MODE_3, read.getMode());
        assertNull(read.getCipherA());
        assertNull(read.getDigest());
        // MODE_0 is refused here, and so are values below 0 or above MAX_MODE; MODE_3 is accepted
        // above.
        assertThrows(IllegalArgumentException.class, () -> GuestReply.ofMode(GuestReply.MODE_0));
        assertThrows(IllegalArgumentException.class, () -> GuestReply.ofMode(GuestReply.MAX_MODE + 1));
        assertThrows(IllegalArgumentException.class, () -> GuestReply.ofMode(-1));
    }

    @Test
    public void guestReplyChecksLengthsBeforeDigests() {
        byte[][] parts = wellFormedParts();
        byte[][] shortCipher = parts.clone();
        // parts.clone() copies only the outer array, so replacing one element leaves parts intact.
        // Each copy breaks a single length: a cipher one byte under MIN_PAYLOAD_LENGTH, a hash one
        // byte under DIGEST_LENGTH, or a null digest. Each must give IllegalArgumentException
        // rather than the digest step's AssertionError, which shows that lengths are checked
        // first.
        shortCipher[0] = new byte[GuestReply.MIN_PAYLOAD_LENGTH - 1];
        byte[][] shortHash = parts.clone();
        shortHash[3] = new byte[GuestReply.DIGEST_LENGTH - 1];
        byte[][] missing = parts.clone();
        missing[8] = null;
        for (byte[][] bad : new byte[][][]{shortCipher, shortHash, missing}) {
            assertThrows(IllegalArgumentException.class, () -> create(bad));
        }
    }

    @Test
    public void guestReplyParcelRejectsInvalidInput() {
        byte[][] parts = wellFormedParts();
        byte[][] none = new byte[9][];
        // Rejected layouts, in order: version 2, a mode above MAX_MODE, mode 0 with every part
        // null, MODE_2 with parts present, and mode 0 with only seven parts, so the parcel ends
        // early.
        Parcel[] bad = {
                replyParcel(2, GuestReply.MODE_0, parts),
                replyParcel(1, GuestReply.MAX_MODE + 1, none),
                replyParcel(1, GuestReply.MODE_0, none),
                replyParcel(1, GuestReply.MODE_2, parts),
                replyParcel(1, GuestReply.MODE_0, Arrays.copyOf(parts, 7)),
        };
        for (Parcel parcel : bad) {
            // readReply recycles each parcel, so each one can be read only once.
            assertThrows(BadParcelableException.class, () -> readReply(parcel));
        }
    }

    @Test
    public void syncBundleParcelRoundTrip() {
        SyncBundle bundle = new SyncBundle();
        // After the round trip the account is compared through matchesAccount, not by identity.
        bundle.account = new Account("user", "type");
        bundle.accountType = "type";
        bundle.putUserData("key", "value");
        bundle.counters.put("count", 3);
        bundle.tokens.put("auth", "token");
        bundle.timestamp = 42L;
        SyncBundle read = roundTrip(bundle, SyncBundle.CREATOR);
        assertTrue(read.matchesAccount(new Account("user", "type")));
        assertEquals("type", read.accountType);
        assertEquals("value", read.userData.get("key"));
        assertEquals(Integer.valueOf(3), read.counters.get("count"));
        assertEquals("token", read.tokens.get("auth"));
        assertEquals(42L, read.timestamp);
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void syncBundleRejectsClassOutsideWhitelist() {
        SyncBundle bundle = new SyncBundle();
        ((HashMap) bundle.userData).put("key", 5L);
        assertThrows(BadParcelableException.class, () -> roundTrip(bundle, SyncBundle.CREATOR));
    }

    @Test
    public void tagMessageParcelRoundTrip() {
        TagMessage read = roundTrip(new TagMessage().setKeyValue("key", "value"), TagMessage.CREATOR);
        assertFalse(read.isDefault);
        assertEquals("key", read.key);
        assertEquals("value", read.value);
        // A new TagMessage is the default one, and setKeyValue clears isDefault.
        assertTrue(roundTrip(new TagMessage(), TagMessage.CREATOR).isDefault);
    }

    @Test
    public void installOptionParcelRoundTrip() {
        // Sets two flags; FLAG_TWO must still be unset after the round trip.
        InstallOption read = roundTrip(InstallOption.withFlagOne().addFlagEight(), InstallOption.CREATOR);
        assertTrue(read.hasFlag(InstallOption.FLAG_ONE));
        assertTrue(read.hasFlag(InstallOption.FLAG_EIGHT));
        assertFalse(read.hasFlag(InstallOption.FLAG_TWO));
    }
}
