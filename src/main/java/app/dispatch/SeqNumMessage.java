/*
 * Builds a "U" message whose autoLogoutTimeout field holds the given mtu value, then assigns its
 * id.
 */
package app.dispatch;

import static messages.core.FixTags.autoLogoutTimeout;

import messages.Message2;

public class SeqNumMessage extends Message2 {
	private SeqNumMessage() {
		super("U");
	}

	public static SeqNumMessage findField(int mtu) {
		SeqNumMessage msg = new SeqNumMessage();
		msg.add(autoLogoutTimeout.create(mtu));
		msg.assignId();
		return msg;
	}
}
