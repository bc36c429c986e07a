/*
 * Routes each FIX reply to an OrderListener. A message with a non-empty message options value
 * becomes OrderDetails for onOrder, and any other message becomes a ScanRequest for onWrite. Text
 * replies go to onError, and a timeout triggers onComplete.
 */
package app.order;

import app.LogUtils;
import app.handlers.AbstractFixHandler;
import messages.MessageProxy;
import messages.core.FixTags;

public class OrderMessageRouter extends AbstractFixHandler {
	private final OrderListener handler;

	public OrderMessageRouter(OrderListener handler) {
		this.handler = handler;
	}

	@Override
	protected void handleMessage(MessageProxy body) {
		if (LogUtils.isNotEmpty(FixTags.messageOptions.readFrom(body.getFields()))) {
			OrderDetails details = new OrderDetails(body);
			this.handler.onOrder(details);
		} else {
			ScanRequest elem = new ScanRequest(body);
			this.handler.onWrite(elem);
		}
	}

	@Override
	protected void handleText(String err) {
		this.handler.onError(err);
	}

	@Override
	public void onTimeout() {
		// The handler's completion callback is driven by onTimeout.
		this.handler.onComplete();
	}
}
