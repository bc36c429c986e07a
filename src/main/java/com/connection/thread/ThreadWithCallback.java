package com.connection.thread;

import com.connection.util.SynchronizedFlags;

public abstract class ThreadWithCallback extends DumpableThread {
	private volatile SynchronizedFlags callback;
	private volatile long callbackArg;
	private boolean finished;
	private final Object lock = new Object();

	public ThreadWithCallback(String threadName) {
		super(threadName);
	}
	
	protected abstract void execute();
	protected void onFinished() {}
	
	@Override
	public final void runTarget() {
		try {
			execute();
		} finally {
			getUser();
		}
	}
	
	private void getUser() {
		SynchronizedFlags current;
		synchronized (lock) {
			current = callback;
			finished = true;
		}
		
		if (current != null) {
			current.addFlags(callbackArg);
		}
		
		onFinished();
	}
	
	public void setCallback(SynchronizedFlags callback, long callbackArg) {
		boolean read;
		synchronized (lock) {
			this.callback = callback;
			this.callbackArg = callbackArg;
			read = finished;
		}
		
		// once the thread has read its callback it no longer adds this one's flag itself
		if (read || !isAlive()) getUser();
	}

	/**
	 * The task gets the flag added once this thread has finished (at once if it is not running).
	 */
	public void registerDisconnectTask(SynchronizedFlags disconnectTask, long flag) {
		setCallback(disconnectTask, flag);
	}
}
