/*
 * Filters log calls by two flags and forwards them to four abstract output methods that subclasses
 * implement. Both flags start true, so every plain and info message passes until close() runs.
 * close() reloads the flags from AppPreferences: the debug setting gates plain messages and the
 * extended-log setting gates info messages. Info messages marked detailed pass whatever the
 * extended-log flag says, and warnings and errors are always forwarded.
 */
package atws.shared.errorreport;

import android.util.Log;

import app.LogSink;

import atws.shared.persistent.AppPreferences;

public abstract class BaseLogger extends LogSink {

    private boolean enabled = true;
    private boolean verbose = true;

    @Override
    protected boolean isTraceEnabled() {
        return enabled;
    }

    @Override
    protected boolean isFineEnabled() {
        return verbose;
    }

    @Override
    protected void close() {
        AppPreferences preferences = AppPreferences.instance;
        // Without preferences both flags keep their current values, which on first use are true.
        if (preferences == null) {
            Log.e("aTws", "applyConfig(): Config system is not initialized yet");
            // this is actually okay, because by default the log is set in a verbose mode
        } else {
            enabled = preferences.isDebug();
            verbose = preferences.isExtendedLog();
        }
    }

    @Override
    protected void logPlain(String msg) {
        if (isTraceEnabled()) {
            debug(msg);
        }
    }

    @Override
    protected void logInfo(String msg, boolean detailed, long monNs) {
        if (isFineEnabled() || detailed) {
            info(msg, monNs);
        }
    }

    @Override
    protected void logWarnTimed(String msg, long monNs) {
        warn(msg, monNs);
    }

    @Override
    protected void logError(String message, Throwable throwable, long monNs) {
        error(message, throwable, monNs);
    }

    protected abstract void debug(String msg);

    protected abstract void warn(String msg, long monNs);

    protected abstract void error(String msg, Throwable t, long monNs);

    protected abstract void info(String msg, long monNs);

}
