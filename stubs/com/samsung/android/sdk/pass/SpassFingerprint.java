// Stand-in for the Samsung Pass SDK's fingerprint reader. Spass never initializes here, so the app
// never creates one; it holds the members and status codes that the app's code names.
package com.samsung.android.sdk.pass;

import android.content.Context;

public class SpassFingerprint {

    public static final int STATUS_AUTHENTIFICATION_SUCCESS = 0;
    public static final int STATUS_TIMEOUT_FAILED = 4;
    public static final int STATUS_SENSOR_FAILED = 7;
    public static final int STATUS_USER_CANCELLED = 8;
    public static final int STATUS_QUALITY_FAILED = 12;
    public static final int STATUS_AUTHENTIFICATION_FAILED = 16;

    public interface IdentifyListener {
        void onFinished(int eventStatus);

        void onReady();

        void onStarted();

        void onCompleted();
    }

    public SpassFingerprint(Context context) {
    }

    public boolean hasRegisteredFinger() {
        return false;
    }

    public void startIdentify(IdentifyListener listener) {
        throw new IllegalStateException("Samsung Pass is not initialized");
    }

    public void cancelIdentify() {
    }

    public String getGuideForPoorQuality() {
        return "";
    }
}
