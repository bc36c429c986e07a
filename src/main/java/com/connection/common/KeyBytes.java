package com.connection.common;

import com.connection.util.BaseUtils;

/**
 * Key material for the locally kept secrets.
 */
public final class KeyBytes {

    private KeyBytes() {
    }

    /**
     * 512 random bytes from a secure generator when one is available.
     */
    public static byte[] generate() {
        return BaseUtils.randomBytes();
    }
}
