/*
 * Holds a bit mask of install flags and carries it between Android processes as a Parcelable. The
 * static factories start from an empty mask and set one flag each, addFlagEight sets another bit
 * in place and returns the same object for chaining, and hasFlag tests bits. writeToParcel and the
 * Parcel constructor move exactly one int, so they must stay in step.
 */
package com.elvero.entity.pm;

import android.os.Parcel;
import android.os.Parcelable;

public class InstallOption implements Parcelable {

    public static final int FLAG_ONE = 1;
    public static final int FLAG_TWO = 2;
    public static final int FLAG_EIGHT = 8;

    public static final Parcelable.Creator<InstallOption> CREATOR = new Parcelable.Creator<InstallOption>() {
        @Override
        public InstallOption createFromParcel(Parcel in) {
            return new InstallOption(in);
        }

        @Override
        public InstallOption[] newArray(int size) {
            return new InstallOption[size];
        }
    };

    public int options;

    public InstallOption() {
        this.options = 0;
    }

    public static InstallOption withFlagTwo() {
        InstallOption option = new InstallOption();
        option.options |= FLAG_TWO;
        return option;
    }

    public static InstallOption withFlagOne() {
        InstallOption option = new InstallOption();
        option.options |= FLAG_ONE;
        return option;
    }

    public InstallOption addFlagEight() {
        options |= FLAG_EIGHT;
        return this;
    }

    public boolean hasFlag(int flag) {
        // True when any bit is shared: for a mask of 2, hasFlag(FLAG_ONE | FLAG_TWO) is true, and
        // hasFlag(0) is always false.
        return (options & flag) != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.options);
    }

    protected InstallOption(Parcel in) {
        this.options = in.readInt();
    }
}
