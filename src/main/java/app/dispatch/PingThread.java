/*
 * Keeps the connection alive by pinging the server when it has been silent too long. The loop
 * sleeps until pingInterval has passed since the last received message, then sends a heartbeat
 * ping and starts a pong timer. The ping's response listener interrupts and clears that timer. If
 * the timer fires first, the thread stops and the connection is dropped with reason "ping missed".
 */
package app.dispatch;

import app.LogUtils;
import app.StringUtils;
import app.TimerThread;
import app.handlers.CommandListener;
import com.connection.thread.DumpableThread;
import messages.MessageProxy;
import pricing.TradingControl;

public class PingThread extends DumpableThread {
	private final long pingInterval;
	private final long pongTimeout;
	private TimerThread pongTimer;

	public PingThread(long pingInterval, long pongTimeout, String threadName) {
		super(threadName);
		this.pingInterval = pingInterval;
		this.pongTimeout = pongTimeout;
	}

	/**
	 * A pending pong timer is interrupted too, the same way a received response stops it.
	 */
	public void destroy() {
		LogUtils.logVerbose("destroying PingThread");
		if (isAlive()) {
			interrupt();
		} else {
			LogUtils.logVerbose(" pingThread is not alive");
		}
		if (pongTimer != null && pongTimer.isAlive()) {
			pongTimer.interrupt();
			LogUtils.logVerbose(" interrupted pongTimer");
		}
	}

	@Override
	public void runTarget() {
		if (LogUtils.isRecording()) {
			LogUtils.logMessage("PingThread Started");
		}
		// With pingInterval 30000 and the last message 12000 ms ago, the next sleep is 18000 ms,
		// so the check lands when the silence reaches the interval.
		long next = pingInterval;
		while (isAlive() && isRunning() && sleepFor(next)) {
			long currentTime = System.currentTimeMillis();
			// getLastMessageTime is the time of the last received message; diff is the silence so
			// far.
			long diff = currentTime - TradingControl.getInstance().getLastMessageTime();
			if (diff >= pingInterval) {
				LogUtils.logVerbose(StringUtils.concat("PingThread  last message was received ", Long.toString(diff), "ms ago, - sending ping"));
				pongTimer = TimerThread.startTimer("pong waiter",
						pongTimeout,
						new Runnable() {
							@Override
							public void run() {
								if (isAlive()) {
									pongTimer = null;
									LogUtils.logFailure(StringUtils.concat("no ping response received from server in ",
											Long.toString(pongTimeout), " ms. Dropping connection..."));
									interrupt();
									TradingControl.getInstance().disconnectWithReason("ping missed", true);
								} else {
									LogUtils.logVerbose("pongTimer is not alive");
								}
							}
						}
				);
				sendPing();
				next = pingInterval;
			} else {
				next = pingInterval - diff;
			}
		}
		if (LogUtils.isRecording()) {
			LogUtils.logMessage("PingThread Terminated");
		}
	}

	private void sendPing() {
		HeartbeatMessage msg = HeartbeatMessage.createHeartbeat();
		TradingControl.getInstance().sendMessage(msg, new CommandListener() {
			@Override
			public void onMessage(MessageProxy msg) {
				LogUtils.logVerbose(StringUtils.concat("heartbeat response: ", msg));
				if (pongTimer != null) {
					pongTimer.interrupt();
					pongTimer = null;
				} else {
					LogUtils.logFailure("timer is not set yet");
				}
			}
		});
	}

	/**
	 * Returns false when interrupted, which ends the loop; the interrupt flag is set again because
	 * catching the exception cleared it.
	 */
	public boolean sleepFor(long timeToWait) {
		try {
			sleep(timeToWait);
		} catch (InterruptedException e) {
			if (LogUtils.isRecording()) {
				LogUtils.logMessage("PingThread Interrupted");
			}
			interrupt();
			return false;
		}
		return true;
	}
}
