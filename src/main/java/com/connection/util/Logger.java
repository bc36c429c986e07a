package com.connection.util;

/**
 * A LogSink that also knows whether a login is in progress.
 */
public interface Logger extends LogSink {

    boolean isLoginPending();

    default void error2(String text, boolean flag) {
        if (flag) {
            logError(text);
        } else {
            logWarn(text);
        }
    }
}
