/*
 * Makes a single subscription to the disclaimer topic and hands its result to every callback. The
 * state moves from 0 to 10 when the first requester triggers the subscribe, and to 20 once the
 * handler has parsed a response. Callbacks arriving at 0 or 10 are queued under the lock, while
 * those arriving at 20 are called at once with the shared map. Each account response is a
 * SEPARATOR-delimited list of key=value pairs, stored with upper-cased keys.
 */
package commands;

import app.LogUtils;
import pricing.TradingControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Requests the disclaimers once and hands them to every callback
 * registered while the request is pending or after it completed
 */
public class PendingDisclaimersHolder {
	public static final String SEPARATOR = Character.toString((char) 30);
	/**
	 * Static, so parsed disclaimers gather in one map shared by every holder instance, and a later
	 * response overwrites an equal upper-cased key.
	 */
	private static final Map<String, String> disclaimers = new HashMap<String, String>();
	private final Object lock = new Object();
	// 0 - not requested, 10 - request pending, 20 - loaded
	private final AtomicInteger state = new AtomicInteger(0);
	private final List<DisclaimerCallback> callbacks = new ArrayList<DisclaimerCallback>();
	public void requestDisclaimers(DisclaimerCallback callback) {
		boolean requestNeeded = false;
		boolean ready = false;
		synchronized(lock) {
			// Only the caller that finds state 0 sets requestNeeded, so each holder subscribes at
			// most once.
			if (state.get() == 0) {
				callbacks.add(callback);
				requestNeeded = true;
				state.set(10);
			} else if (state.get() == 10) {
				callbacks.add(callback);
			} else {
				ready = true;
			}
		}
		// The subscribe call is made after leaving the synchronized block.
		if (requestNeeded) {
				TradingControl.getInstance().subscribe(DisclaimerAccount.TOPIC, new CommandHandler() {
					@Override
					public void handle(List<DisclaimerAccount> items) {
						for (DisclaimerAccount u : items) {
							StringTokenizer st = null;
							if (LogUtils.isNotEmpty(u.getResponse())) {
								st = new StringTokenizer(u.getResponse(), SEPARATOR);
							}
							while (st != null && st.hasMoreTokens()) {
								String token = st.nextToken();
								StringTokenizer st1 = new StringTokenizer(token, "=");
								String key = null;
								String s = null;
								if (st1.hasMoreTokens()) {
									key = st1.nextToken();
								}
								if (st1.hasMoreTokens()) {
									s = st1.nextToken();
								}
								// A token with a missing part, such as "A=" or "=A", is logged and
								// skipped; for "A=b=c" only "b" is kept as the value.
								if (LogUtils.isNotEmpty(key) && LogUtils.isNotEmpty(s)) {
									disclaimers.put(key.toUpperCase(), s);
								} else {
									LogUtils.logFailure(String.format("PendingAccountsDisclaimersHolder: wrong format in response'%s'", u.getResponse()));
								}
							}
						}
						synchronized(lock) {
							state.set(20);
						}
						for (final DisclaimerCallback callback : callbacks) {
							callback.onDisclaimers(disclaimers);
						}

						callbacks.clear();
					}
				});
		} else if (ready) {
			callback.onDisclaimers(disclaimers);
		}
	}

}
