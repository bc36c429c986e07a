/*
 * Supplies the token codec, a readiness check and a way to post tasks.
 */
package com.connection.util;

public interface ConnectionContext {
    MessageCodec getCodec();

    boolean isReady();

    void post(Runnable runnable);
}
