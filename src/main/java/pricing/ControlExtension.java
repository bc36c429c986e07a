package pricing;

/**
 * Marks an object an application hangs on the session controller to keep its own state for the
 * session's lifetime; the controller only holds it.
 */
public interface ControlExtension {
}
