// Smallest stand-in for the Play Services value that l_2 (first commit) creates from a parcel.
package com.google.android.gms.d.a;

import com.google.android.gms.common.internal.ResolveAccountRequest;

public class k_2 {
    final int value;
    final ResolveAccountRequest payload;

    public k_2(int value, ResolveAccountRequest payload) {
        this.value = value;
        this.payload = payload;
    }
}
