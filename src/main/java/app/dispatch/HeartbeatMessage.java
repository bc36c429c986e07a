package app.dispatch;

import static messages.core.FixTags.requestId;
import static messages.core.FixTags.subType;

import app.LogUtils;
import com.connection.connect.FixMessage;
import messages.Message2;

public class HeartbeatMessage extends Message2 implements FixMessage {
	public boolean isReply() {
		String tag = subType.get(this);
		// Every subtype except "O" and the ping "H" counts as a reply; a message without a subtype
		// is never a reply.
		return tag != null && !"O".equals(tag) && !"H".equals(tag);
	}

	public static HeartbeatMessage createHeartbeat() {
		HeartbeatMessage msg = new HeartbeatMessage("H"); // Heartbeat 'ping'
		msg.assignId();
		return msg;
	}

	public static HeartbeatMessage createHeartbeatReply(String reqID) {
		return create(reqID, "h");
	}

	public static HeartbeatMessage create(String reqID, String tag) {
		HeartbeatMessage hrt = new HeartbeatMessage(tag);
		// A supplied request id is echoed back, and a new id is assigned only when none is given.
		if (LogUtils.isNotEmpty(reqID)) {
			hrt.add(requestId.create(reqID));
		} else {
			hrt.assignId();
		}
		return hrt;
	}

	public HeartbeatMessage(String tag) {
		super("u");
		add(subType.create(tag));
	}
}
