// Smallest stand-in for a Play Services parcelable that the library fragments in the first commit
// (com/google/android/gms/d/a) read: it holds no fields.
package com.google.android.gms.common.internal;

import android.os.Parcel;
import android.os.Parcelable;

public class z_2 implements Parcelable {

    public static final Parcelable.Creator<z_2> CREATOR = new Parcelable.Creator<z_2>() {
        @Override
        public z_2 createFromParcel(Parcel parcel) {
            return new z_2();
        }

        @Override
        public z_2[] newArray(int size) {
            return new z_2[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    }
}
