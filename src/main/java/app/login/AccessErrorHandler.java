/*
 * Callbacks for reporting access errors, supplying a retry delay and clearing state.
 */
package app.login;

public interface AccessErrorHandler {
	public void logUnrecognizedError(String message);

	public void logAccessError(String message);

	public long getRetryDelay();

	public void clear();
}
