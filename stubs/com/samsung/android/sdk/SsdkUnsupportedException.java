// Stand-in for the Samsung Pass SDK (a device's fingerprint reader, not rebuilt): thrown when the
// device does not support the SDK, which is always the case here.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {

    public static final int DEVICE_NOT_SUPPORTED = 1;

    private final int m_type;

    public SsdkUnsupportedException(String message, int type) {
        super(message);
        m_type = type;
    }

    public int getType() {
        return m_type;
    }
}
