package com.connection.util;

/**
 * A LogSink that also knows whether a login is in progress.
 */
public interface Logger extends LogSink {

    boolean isLoginPending();

    default void errorOrWarn(String text, boolean flag) {
        if (flag) {
            logError(text);
        } else {
            logWarn(text);
        }
    }
}
