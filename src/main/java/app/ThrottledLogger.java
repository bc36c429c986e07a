/*
 * Prefixes each message with a fixed string and a space and forwards it to LogUtils, with many
 * alias methods mapped onto a few core calls. The two keyed methods first ask a RateLimiter
 * whether that key may log now and drop the message when it may not. The other methods log
 * unconditionally, apart from debug(String, boolean), which checks isDebugEnabled itself.
 */
package app;

public class ThrottledLogger {
  private final String prefix;
  private final RateLimiter limiter;

  public ThrottledLogger(String prefix) {
    // Defaults to 200 tracked keys and a 10,000 ms window per key.
    this(prefix, 200, 10_000L);
  }

  public ThrottledLogger(String prefix, long windowMillis) {
    this(prefix, 200, windowMillis);
  }

  public ThrottledLogger(String prefix, int maxSize, long windowMillis) {
    this.prefix = prefix;
    this.limiter = new RateLimiter(maxSize, windowMillis);
  }

  public void logInfoFlag(String message, boolean value) {
    LogUtils.logValue(prefix(message, prefix), value);
  }

  /**
   * A prefix of "[Orders]" and a message of "sent" give "[Orders] sent".
   */
  private static String prefix(String message, String prefix) {
    return prefix + " " + message;
  }

  public void logInfo(String message) {
    LogUtils.logMessage(prefix(message, prefix));
  }

  public static boolean isInfoEnabled() {
    return LogUtils.isRecording();
  }

  public void logDebug(String message) {
    LogUtils.logRecord(prefix(message, prefix));
  }

  public static boolean isDebugEnabled() {
    return LogUtils.isVerbose();
  }

  public void logTrace(String message) {
    LogUtils.logVerbose(prefix(message, prefix));
  }

  /**
   * A key is allowed when it is new or more than windowMillis has passed since it last logged, and
   * the message then goes to LogUtils.logVerbose. Once more than maxSize keys are tracked, new
   * keys always pass and are never recorded.
   */
  public void logWarnIfAllowed(String key, String message) {
    if (allowsLogging(key)) {
      LogUtils.logVerbose(prefix(message, prefix));
    }
  }

  public void logError(String message, Throwable exception) {
    LogUtils.logError(prefix(message, prefix), exception);
  }

  public void logSevere(String message) {
    LogUtils.logFailure(prefix(message, prefix));
  }

  /**
   * Uses the same limiter and keys as logWarnIfAllowed, but the message goes to
   * LogUtils.logFailure.
   */
  public void logDebugIfAllowed(String key, String message) {
    if (allowsLogging(key)) {
      LogUtils.logFailure(prefix(message, prefix));
    }
  }

  private boolean allowsLogging(String key) {
    return limiter.tryAcquire(key);
  }

  public void logInfo(String message, boolean value) {
    logInfoFlag(message, value);
  }

  /**
   * Only this overload checks isDebugEnabled before it logs.
   */
  public void debug(String message, boolean value) {
    if (isDebugEnabled()) {
      logInfoFlag(message, value);
    }
  }

  public void logMessage(String message) {
    logInfo(message);
  }

  public void log(String message) {
    logInfo(message);
  }

  public void log(String message, boolean value) {
    logInfoFlag(message, value);
  }

  public void log(String message, Throwable exception) {
    logError(message, exception);
  }

  public void logValue(String message, boolean value) {
    logInfoFlag(message, value);
  }

  public void logWithFlag(String message, boolean value) {
    logInfoFlag(message, value);
  }

  public void info(String message) {
    logInfo(message);
  }

  public void debug(String message) {
    logDebug(message);
  }

  public void logRecord(String message) {
    logDebug(message);
  }

  public void trace(String message) {
    logTrace(message);
  }

  /**
   * warn, warning, err(String) and error all go to logSevere and so to LogUtils.logFailure.
   */
  public void warn(String message) {
    logSevere(message);
  }

  public void warning(String message) {
    logSevere(message);
  }

  public void err(String message) {
    logSevere(message);
  }

  public void err(String message, Throwable exception) {
    logError(message, exception);
  }

  public void error(String message) {
    logSevere(message);
  }
}
