package app.handlers;

/**
 * Marks a command handled as a status processor: the dispatcher does not keep it in the command
 * table by request id, it only registers it as a processor.
 */
public interface StatusHandler {
}
