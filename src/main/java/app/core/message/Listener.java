package app.core.message;

import app.core.protocol.BaseListener;

/**
 * Listener notified about disclaimer requests.
 */
public interface Listener extends BaseListener {


	/**
	 * Called with each disclaimer request received.
	 */
	void onMessage(DisclaimerRequest message);




}
