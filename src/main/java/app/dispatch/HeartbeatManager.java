/*
 * Answers server heartbeats through TradingControl, using one timestamp where zero means none yet.
 * Tag "R" stores interval and timeout and starts the clock. "O" replies "O" when the gap since the
 * previous mark is under interval plus timeout, or replies "D" and logs it otherwise, then marks
 * the time. "L" clears the mark and replies "L", and any other tag is logged.
 */
package app.dispatch;

import app.LogUtils;
import messages.MessageProxy;
import messages.core.FixTags;
import pricing.TradingControl;

public class HeartbeatManager {
	private long lastHeartbeatTime;
	private int heartbeatInterval;
	private int heartbeatTimeout;

	public void handleHeartbeat(MessageProxy msg, String tag, String managerID) {
		if (LogUtils.isEqual("R", tag)) {
			configure(FixTags.heartbeatInterval.getValue(msg.getFields()), FixTags.heartbeatTimeout.getValue(msg.getFields()));
		} else if (LogUtils.isEqual("O", tag)) {
			checkHeartbeat(managerID);
		} else if (LogUtils.isEqual("L", tag)) {
			sendLiveness(managerID);
		} else {
			LogUtils.logFailure("Unknown heartbeat: " + tag);
		}
	}

	public void sendLiveness(String managerID) {
		lastHeartbeatTime = 0;
		sendHeartbeat(managerID, "L");
	}

	public void checkHeartbeat(String managerID) {
		long currentTime = System.currentTimeMillis();
		// After "L", or before any configuration, the first check sends nothing and only records
		// the time.
		if (lastHeartbeatTime != 0) {
			// With interval 30000 and timeout 10000, a gap of 39999 ms gives "O" and 40000 ms
			// gives "D".
			boolean sameHeartbeat = currentTime - lastHeartbeatTime < heartbeatInterval + heartbeatTimeout;
			if (!sameHeartbeat) {
				LogUtils.logFailure("Heartbeat delayed send");
			}
			sendHeartbeat(managerID, sameHeartbeat ? "O" : "D");
		}
		lastHeartbeatTime = currentTime;
	}

	public void configure(int interval, int timeout) {
		heartbeatInterval = interval;
		heartbeatTimeout = timeout;
		lastHeartbeatTime = System.currentTimeMillis();
	}

	private void sendHeartbeat(String reqID, String tag) {
		HeartbeatMessage hrt = HeartbeatMessage.create(reqID, tag);
		TradingControl.getInstance().sendMessage(hrt, null);
	}
}
