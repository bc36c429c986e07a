// Stand-in for Play Services' availability check, under the name the app calls: the push stand-in
// (stubs/com/google/android/gms/gcm, iid) is always present, so the check reports SUCCESS.
package com.google.android.gms.common;

import android.content.Context;

public class e_2 {

    private static final e_2 INSTANCE = new e_2();

    public static e_2 a() {
        return INSTANCE;
    }

    public int a(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
