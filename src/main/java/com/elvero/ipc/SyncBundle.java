/*
 * Parcelable holder of an account, its type, three string-keyed maps for user data, counters and
 * tokens, and a timestamp. writeToParcel writes the fields in a fixed order, and both the parcel
 * constructor and readFromParcel read them back in that same order, so all three must change
 * together. The maps travel through Java serialization, and readMap resolves only map, string and
 * integer classes when reading them back.
 */
package com.elvero.ipc;

import android.accounts.Account;
import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class SyncBundle implements Parcelable {
    public SyncBundle() {
    }

    protected SyncBundle(Parcel in) {
        account = in.readParcelable(Account.class.getClassLoader());
        accountType = in.readString();
        userData = readMap(in);
        counters = readMap(in);
        tokens = readMap(in);
        timestamp = in.readLong();
    }

    @SuppressWarnings("unchecked")
    private static <K, V> HashMap<K, V> readMap(Parcel in) {
        // writeSerializable writes the class name and then the serialized bytes, or only a null
        // name for a null map. A null name therefore means no bytes follow, and null is returned.
        String name = in.readString();
        if (name == null) {
            return null;
        }
        byte[] data = in.createByteArray();
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // LinkedHashMap also brings in HashMap as its superclass descriptor, and Integer
                // brings in Number, so all of them are listed. Any other class ends the read with
                // InvalidClassException, which the catch turns into BadParcelableException.
                String className = desc.getName();
                if (className.equals("java.util.HashMap") || className.equals("java.util.LinkedHashMap")
                        || className.equals("java.lang.String") || className.equals("java.lang.Integer")
                        || className.equals("java.lang.Number")) {
                    return super.resolveClass(desc);
                }
                throw new InvalidClassException(className);
            }
        }) {
            // The cast is unchecked: key and value types are limited only by the allowed classes.
            return (HashMap<K, V>) ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new BadParcelableException(e);
        }
    }

    public static final Creator<SyncBundle> CREATOR = new Creator<SyncBundle>() {
        @Override
        public SyncBundle createFromParcel(Parcel in) {
            return new SyncBundle(in);
        }

        @Override
        public SyncBundle[] newArray(int size) {
            return new SyncBundle[size];
        }
    };

    public Account account;
    public String accountType;
    /**
     * A fresh instance starts with empty insertion-ordered maps; after a read, each field holds
     * whatever map was deserialized, or null.
     */
    public HashMap<String, String> userData = new LinkedHashMap<>();
    public HashMap<String, Integer> counters = new LinkedHashMap<>();
    public HashMap<String, String> tokens = new LinkedHashMap<>();
    public long timestamp;

    /**
     * False for a null target; otherwise Account.equals is checked against the held account, which
     * may itself be null.
     */
    public boolean matchesAccount(Account target) {
        if (target == null) return false;
        return target.equals(account);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(account, flags);
        dest.writeString(accountType);
        dest.writeSerializable(userData);
        dest.writeSerializable(counters);
        dest.writeSerializable(tokens);
        dest.writeLong(timestamp);
    }

    public void putUserData(String key, String value) {
        userData.put(key, value);
    }

    /**
     * Reads the same sequence as the parcel constructor and replaces every field of this instance.
     */
    public void readFromParcel(Parcel in) {
        account = in.readParcelable(Account.class.getClassLoader());
        accountType = in.readString();
        userData = readMap(in);
        counters = readMap(in);
        tokens = readMap(in);
        timestamp = in.readLong();
    }
}
