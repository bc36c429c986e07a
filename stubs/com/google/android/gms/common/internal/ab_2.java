// Smallest stand-in for a Play Services parcelable that the library fragments in the first commit
// (com/google/android/gms/d/a) read: it holds no fields.
package com.google.android.gms.common.internal;

import android.os.Parcel;
import android.os.Parcelable;

public class ab_2 implements Parcelable {

    public static final Parcelable.Creator<ab_2> CREATOR = new Parcelable.Creator<ab_2>() {
        @Override
        public ab_2 createFromParcel(Parcel parcel) {
            return new ab_2();
        }

        @Override
        public ab_2[] newArray(int size) {
            return new ab_2[size];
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
