/*
 * Writes each message to Android logcat under the "aTws" tag at debug, info, warn or error level;
 * the time argument is not used.
 */
package atws.shared.errorreport;

import android.util.Log;

/**
 * Writes log messages to logcat
 */
public class LogcatLogger extends BaseLogger {

    @Override
    protected void warn(String msg, long monNs) {
        Log.w("aTws", msg);
    }

    @Override
    protected void error(String msg, Throwable t, long monNs) {
        Log.e("aTws", msg, t);
    }

    /**
     * Logcat keeps no file, so this override and flush() do nothing.
     */
    @Override
    protected void logWarn(String message) {
    }

    @Override
    protected void debug(String msg) {
        Log.d("aTws", msg);
    }

    @Override
    protected void info(String msg, long monNs) {
        Log.i("aTws", msg);
    }

    @Override
    protected void flush() {
    }
}
