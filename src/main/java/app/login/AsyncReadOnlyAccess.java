/*
 * Base access-error handler for asynchronous read-only access: failures go to LogUtils, and
 * getRetryDelay returns -1. Subclasses still provide clear.
 */
package app.login;

import app.LogUtils;

public abstract class AsyncReadOnlyAccess implements AccessErrorHandler {
	@Override
	public long getRetryDelay() {
		return -1L;
	}

	@Override
	public void logUnrecognizedError(String message) {
		LogUtils.logFailure("Async RO Access error: message not recoginzed");
	}

	@Override
	public void logAccessError(String message) {
		LogUtils.logFailure("Async RO Access error:" + message);
	}

}
