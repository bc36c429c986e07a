/*
 * A BaseListener that only logs: errors go to the logger as severe, or to LogUtils.logFailure when
 * there is no logger, and success values are logged at debug level only when a logger is set.
 */
package notify;

import app.LogUtils;
import app.ThrottledLogger;
import app.core.protocol.BaseListener;

public class LoggingCallback implements BaseListener {
	
	private final ThrottledLogger logger;

	LoggingCallback(ThrottledLogger logger) {
		this.logger = logger;
	}

	LoggingCallback() {
		this(null);
	}

	@Override
	public void onStringValue(String msg) {
		if(logger == null) {
			LogUtils.logFailure(msg);
		} else {
			logger.logSevere(msg);
		}
	}

	@Override
	public void onIntValue(int value) {
		if (logger != null) {
			logger.logDebug(String.format("IFYICallbackResponse.onOK(version = %d )", value));
		}
	}
	
}
