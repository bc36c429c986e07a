/*
 * Feeds order status replies to a MarketDataSubscriber: each message becomes an OrderStatusRecord
 * filled by OrderFields.populateOrder and goes to onUpdate, text goes to onError, and a timeout
 * calls onStart. dispatch handles pushed data separately and forwards it only when its request id
 * matches the subscriber's id.
 */
package app.order;

import app.LogUtils;
import app.handlers.AbstractFixHandler;
import java.util.Hashtable;
import messages.MessageProxy;

public class OrderStatusListener extends AbstractFixHandler {
	private final MarketDataSubscriber callback;

	private final boolean requestAll;

	public boolean getRequestAll() {
		return this.requestAll;
	}

	public OrderStatusListener(MarketDataSubscriber callback, boolean requestAll) {
		this.callback = callback;
		this.requestAll = requestAll;
	}

	@Override
	protected void handleMessage(MessageProxy msgBody) {
		OrderStatusRecord orderStatusMessage = new OrderStatusRecord(msgBody);
		OrderFields.populateOrder(msgBody, orderStatusMessage);

		this.callback.onUpdate(orderStatusMessage);
	}

	@Override
	protected void handleText(String text) {
		this.callback.onError(text);
	}

	@Override
	public void onTimeout() {
		this.callback.onStart();
	}

	/**
	 * Returns whether the message belongs to this subscriber, even when its tag map is null or
	 * empty and onData is therefore not called.
	 */
	public boolean dispatch(MessageProxy proxy) {
		ScanRequest msg = new ScanRequest(proxy);
		boolean result = LogUtils.isSameId(this.callback.getSubscriptionId(), msg.getRequestId());
		if (result) {
			Hashtable fm = msg.buildTagMap();
			if ((fm != null) && (fm.size() > 0)) {
				this.callback.onData(fm, msg.getRequestId(), msg.getAccountId());
			}
		}

		return result;
	}
}
