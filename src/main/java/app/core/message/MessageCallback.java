package app.core.message;

import app.core.model.TypedKey;

/**
 * Callback notified about the result of requests.
 */
public interface MessageCallback<T> {

	/**
	 * Called when a request was acknowledged.
	 * 
	 * @param type
	 *            the message type or command of the reply
	 * @param id
	 *            the request id to be correlated with the request
	 * @param payload
	 *            the payload passed along with the request
	 */
	void onReply(TypedKey type, int id, T payload);

	/**
	 * This is the error callback.
	 * 
	 * @param type
	 *            the message type or command of the reply
	 * @param id
	 *            the request id
	 * @param cause
	 *            the backend error message
	 * @param payload
	 *            the payload passed along with the request
	 */
	void onReplyWithKey(TypedKey type, int id, String cause, T payload);

}
