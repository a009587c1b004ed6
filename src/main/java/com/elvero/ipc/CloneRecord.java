/*
 * A Parcelable pair of a clone's package name and its ApplicationInfo, so the package service can
 * hand a listing across a binder. writeToParcel and the private Parcel constructor must keep the
 * same order, the string first and then the typed object. The typed calls also carry a null
 * ApplicationInfo: it is written as a marker and read back as null.
 */
package com.elvero.ipc;

import android.content.pm.ApplicationInfo;
import android.os.Parcel;
import android.os.Parcelable;

/** One clone package installed for a virtual user, as the package service lists it. */
public final class CloneRecord implements Parcelable {

  public final String packageName;
  private final ApplicationInfo applicationInfo;

  public CloneRecord(final String packageName, final ApplicationInfo applicationInfo) {
    this.packageName = packageName;
    this.applicationInfo = applicationInfo;
  }

  private CloneRecord(final Parcel in) {
    packageName = in.readString();
    applicationInfo = in.readTypedObject(ApplicationInfo.CREATOR);
  }

  public ApplicationInfo getApplicationInfo() {
    return applicationInfo;
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so no content flags are set.
    return 0;
  }

  @Override
  public void writeToParcel(final Parcel dest, final int flags) {
    dest.writeString(packageName);
    dest.writeTypedObject(applicationInfo, flags);
  }

  /**
   * Parcel finds the creator through this public static field named CREATOR, so the name must
   * stay.
   */
  public static final Parcelable.Creator<CloneRecord> CREATOR = new Parcelable.Creator<CloneRecord>() {
    @Override
    public CloneRecord createFromParcel(final Parcel in) {
      return new CloneRecord(in);
    }

    @Override
    public CloneRecord[] newArray(final int size) {
      return new CloneRecord[size];
    }
  };
}
