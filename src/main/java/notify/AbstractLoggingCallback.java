package notify;

import app.config.ConfigurationWatcher;

/**
 * Logging callback that also receives configuration updates.
 */
public abstract class AbstractLoggingCallback extends LoggingCallback implements ConfigurationWatcher {
}
