package app.core;

/**
 * Logger to use for error reporting.
 */
public interface Reporter {
    /**
     * Reports a caught exception without rethrowing it.
     */
    void reportException(Exception e);

    void logInfo(String text);

    void logDebug(String text);

    void logWarning(String text);

    void logError(String text);

    /**
     * True when this reporter produces output.
     */
    boolean isEnabled();
}
