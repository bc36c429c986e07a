package com.connection.thread;

import com.connection.util.AppLog;

/**
 * A thread that registers with ThreadMonitor when started and keeps a running flag that interrupt
 * clears. run is final: it calls runTarget, which subclasses override, and logs any Throwable
 * before passing it to onUncaughtError.
 */
public class DumpableThread extends java.lang.Thread {
	public boolean isRunning() {
		return running;
	}

	private volatile boolean running;
	private Runnable target;
	
	public DumpableThread(String name) {
		super(name);
	}

	@Override
	public void start() {
		ThreadMonitor.getInstance().register(this);
		running = true;
		super.start();
	}
	
	@Override
	public final void run() {
		try {
			runTarget();
		} catch (Throwable e) {
			AppLog.logError("Uncaught error: " + AppLog.describe(e), e);
			onUncaughtError(e);
		}
	}

	public void runTarget() {
		// Does nothing when no target is set.
		if (target != null) {
			target.run();
		}
	}
	
	protected void onUncaughtError(Throwable e) {}
	
	@Override
	public String toString() {
		return "ThreadDumpable[name=" + getName() + ", target=" + target + "]";
	}

	@Override
	public void interrupt() {
		running = false;
		super.interrupt();
	}
}
