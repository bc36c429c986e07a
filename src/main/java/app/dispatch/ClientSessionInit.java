/*
 * All instances share one request id, taken once when the class loads.
 */
package app.dispatch;

import app.core.model.JsonMessage;

public class ClientSessionInit extends SessionInitMessage {
	private static final String sessionUser = nextId();

	public ClientSessionInit(JsonMessage init) {
		super(init, sessionUser);
	}
}
