/*
 * Implementations supply the primitive writers and switches, and every named level is a default
 * method built on them. info, log, warn and error forward unconditionally, while trace, verbose
 * and record first check the trace or fine switch. isDebugEnabled and isRecording follow
 * isFineEnabled, isVerbose follows isTraceEnabled, and isInfoEnabled is always true.
 */
package com.connection.util;

/**
 * Logging entry points used by the connection layer (AppLog) and by app.LogUtils. Implementations
 * supply the primitive writers; the named levels below map onto them.
 */
public interface LogSink {

    boolean isTraceEnabled();

    boolean isFineEnabled();

    String describe(Throwable throwable);

    void logInfo(String text);

    void logInfo(String text, boolean flag);

    void logPlain(String text);

    void logWarn(String text);

    void logError(String text);

    void logError(Exception exception);

    void logError(String text, Throwable throwable);

    default boolean isDebugEnabled() {
        return isFineEnabled();
    }

    default boolean isInfoEnabled() {
        return true;
    }

    default boolean isVerbose() {
        return isTraceEnabled();
    }

    default boolean isRecording() {
        return isFineEnabled();
    }

    /**
     * Both flagged variants pass the flag to logInfo unchanged.
     */
    default void logWithFlag(String text, boolean flag) {
        logInfo(text, flag);
    }

    default void log(String text) {
        logInfo(text);
    }

    default void log(String text, boolean flag) {
        logInfo(text, flag);
    }

    default void info(String text) {
        logInfo(text);
    }

    /**
     * trace tests isTraceEnabled directly, while verbose goes through isVerbose, so overriding
     * isVerbose changes only verbose.
     */
    default void trace(String text) {
        if (isTraceEnabled()) {
            logInfo(text);
        }
    }

    default void verbose(String text) {
        if (isVerbose()) {
            logInfo(text);
        }
    }

    /**
     * Written through logPlain rather than logInfo, and only while isRecording, which defaults to
     * the fine switch.
     */
    default void record(String text) {
        if (isRecording()) {
            logPlain(text);
        }
    }

    default void warn(String text) {
        logWarn(text);
    }

    /**
     * A failure is written at warning level, not error.
     */
    default void failure(String text) {
        logWarn(text);
    }

    default void error(String text) {
        logError(text);
    }

    default void error(String text, Throwable throwable) {
        logError(text, throwable);
    }

    /**
     * Same as error(String).
     */
    default void severe(String text) {
        logError(text);
    }

    default void exception(Exception exception) {
        logError(exception);
    }

    default void logException(Exception exception) {
        logError(exception);
    }
}
