// Smallest stand-in for the Play Services value that n_2 (first commit) creates from a parcel.
package com.google.android.gms.d.a;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.ResolveAccountResponse;

public class m_2 {
    final int value;
    final ConnectionResult result;
    final ResolveAccountResponse response;

    public m_2(int value, ConnectionResult result, ResolveAccountResponse response) {
        this.value = value;
        this.result = result;
        this.response = response;
    }
}
