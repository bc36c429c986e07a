package com.connection.threads;

import com.connection.thread.DumpableThread;

/**
 * A named worker thread whose work is doRun; it is registered with the thread monitor when started
 * and an uncaught error is logged.
 */
public abstract class NamedThread extends DumpableThread {

	public NamedThread(String name) {
		super(name);
	}

	@Override
	public final void runTarget() {
		doRun();
	}

	public abstract void doRun();
}
