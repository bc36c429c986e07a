// Stand-in for Play Services' ArrayUtils: the one helper the authenticator calls.
package com.google.android.gms.common.util;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    /** Appends the values to the builder, separated by commas. */
    public static void writeArray(StringBuilder out, long[] values) {
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                out.append(',');
            }
            out.append(values[i]);
        }
    }
}
