/*
 * A parcelable key and value pair with a flag that stays true until either setter runs. Both
 * setters return this so calls can chain, and each logs the new value through ErrorReporter.debug.
 * In the parcel, the flag goes first as one byte, then the key, then the value, and the Parcel
 * constructor reads them back in that order.
 */
package com.elvero.ipc;

import android.os.Parcel;
import android.os.Parcelable;

public class TagMessage implements Parcelable {
    public static final String TAG = StringDecryptor.decrypt("", "");
    public String key;
    public String value;
    /**
     * True means neither setter has been called; the flag travels in the parcel so a receiver can
     * tell that too.
     */
    public boolean isDefault = true;

    public TagMessage() {
    }

    public TagMessage setKeyValue(String key, String value) {
        this.value = value;
        this.isDefault = false;
        this.key = key;
        ErrorReporter.debug(TAG, value);
        return this;
    }

    /**
     * Leaves the key unchanged, so a default object set this way keeps a null key.
     */
    public TagMessage setValue(String value) {
        this.value = value;
        this.isDefault = false;
        ErrorReporter.debug(TAG, value);
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A true flag is written as 1 and false as 0; the reader treats any nonzero byte as true.
        dest.writeByte(this.isDefault ? (byte) 1 : (byte) 0);
        dest.writeString(this.key);
        dest.writeString(this.value);
    }

    protected TagMessage(Parcel in) {
        this.isDefault = in.readByte() != 0;
        this.key = in.readString();
        this.value = in.readString();
    }

    public static final Parcelable.Creator<TagMessage> CREATOR = new Parcelable.Creator<TagMessage>() {
        @Override
        public TagMessage createFromParcel(Parcel source) {
            return new TagMessage(source);
        }

        @Override
        public TagMessage[] newArray(int size) {
            return new TagMessage[size];
        }
    };
}
