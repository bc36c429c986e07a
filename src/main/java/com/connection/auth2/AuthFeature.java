package com.connection.auth2;

/**
 * Features a server challenge may name.
 */
public enum AuthFeature {
    /** The challenge is answered by the device signature (sDSA) second factor. */
    SDSA
}
