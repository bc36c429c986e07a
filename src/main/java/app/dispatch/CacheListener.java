/*
 * Records each sent message that has a non-empty type and a usable timestamp with TradingControl,
 * passing type and timestamp. Network events are ignored. The -1 check matches the default
 * sequence number that messages.Message2 reports as its timestamp.
 */
package app.dispatch;

import app.LogUtils;

import com.connection.connect.Connection;
import com.connection.connect.Message2;
import com.connection.connect.MessageSender;

import pricing.TradingControl;

public class CacheListener extends MessageSender {
	public CacheListener(String sessionName, Connection connection) {
		super(sessionName, connection);
	}

	@Override
	public void onEvent(String networkEvent) {}

	@Override
	public void onSent(Message2 message) {
		long timestamp = message.getTimestamp();
		String msgType = message.getMsgType();
		if (LogUtils.isNotEmpty(msgType) 
				&& !LogUtils.isZeroOrMaxLong(timestamp) 
				&& timestamp != -1L) {
			TradingControl.getInstance().recordSent(msgType, timestamp);
		}
	}
}
