/*
 * Static logging front end. Until init installs a LogSink, messages go to the Android log under
 * one tag; after that, each call is forwarded to the sink. init may succeed only once, and a
 * second call throws IllegalStateException.
 */
package com.connection.util;

import android.util.Log;

public class AppLog {

    public static void init(LogSink sink){
        if (logger!=null)
            throw new IllegalStateException("BaseLog Already initialized");

        logger = sink;
    }

    public static boolean isTraceEnabled() {
        return logger!=null && logger.isTraceEnabled();
    }

    public static boolean isDebugEnabled() {
        // Without a sink, debug and info count as enabled, while trace and recording count as
        // disabled.
        return logger==null || logger.isDebugEnabled();
    }

    public static boolean isInfoEnabled() {
        return logger == null || logger.isInfoEnabled();
    }

    public static boolean isRecording() {
        return logger != null && logger.isRecording();
    }

    /**
     * Written only while recording is on.
     */
    public static void record(String message) {
        if (logger != null) {
            logger.record(message);
        }
    }

    /**
     * The flag is passed to the sink; without a sink it is dropped and the message is written at
     * debug level.
     */
    public static void logWithFlag(String message, boolean flag) {
        if (logger != null) {
            logger.logWithFlag(message, flag);
        } else {
            Log.d("aTws", message);
        }
    }

    public static void info(String message) {
        if (logger != null) {
            logger.info(message);
        } else {
            Log.d("aTws", message);
        }
    }

    public static void trace(String message) {
        if (logger != null) {
            logger.trace(message);
        } else {
            Log.d("aTws", message);
        }
    }

    public static void warn(String message) {
        if (logger != null) {
            logger.warn(message);
        } else {
            Log.w("aTws", message);
        }
    }

    public static void logError(String message, Throwable error) {
        if (logger != null) {
            logger.logError(message, error);
        } else {
            Log.e("aTws", message, error);
        }
    }

    public static void error(String message) {
        if (logger != null) {
            logger.error(message);
        } else {
            Log.e("aTws", message);
        }
    }

    public static void logException(Exception error) {
        if (logger != null) {
            logger.logException(error);
        } else {
            Log.e("aTws", error.getMessage(), error);
        }
    }

    /**
     * Without a sink, returns the message (empty if null) followed by ;class= and the class name,
     * such as timeout;class=java.net.SocketTimeoutException.
     */
    public static String describe(Throwable e) {
        if (logger!=null){
            return logger.describe(e);
        }

         return new StringBuilder(BaseUtils.nullToEmpty(e.getMessage())).append(";class=").append(e.getClass().getName()).toString();
    }

    /**
     * Set once by init and never cleared.
     */
    private static LogSink logger;

}
