package com.connection.thread;

import com.connection.util.AppLog;
import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 * Holds registered threads only through weak references and logs a dump of them once
 * Thread.activeCount reaches the limit. One lock guards the list; the dump copies the list under
 * the lock and formats it outside the lock.
 */
public class ThreadMonitor {
	private static final ThreadMonitor INSTANCE = new ThreadMonitor();
	private final Object lock = new Object();
	private final Vector threads = new Vector();
	private byte maxActiveThreads = 127;
	
	private ThreadMonitor() {}
	public static ThreadMonitor getInstance() {return INSTANCE;}
	
	public void register(Thread thread) {
		synchronized(lock) {
			threads.addElement(new WeakReference(thread));
			if(Thread.activeCount() >= maxActiveThreads) {
				dumpThreads();
			}
			// Cleared references are pruned only once more than 25 entries are held; the i--
			// re-checks the element that shifted into the removed slot.
			if (threads.size() > 25) {
				for (int i=0; i < threads.size(); i++) {
					if (((WeakReference)threads.elementAt(i)).get() == null) {
						threads.removeElementAt(i);
						i--;
					}
				}
			}
		}
	}
	
	public void dumpThreads() {
		WeakReference[] threadsLocal;
		synchronized(lock) {
			threadsLocal = new WeakReference[threads.size()];
			threads.copyInto(threadsLocal);
		}
		StringBuffer sb = new StringBuffer("....Threads dump(");
		sb.append(Thread.activeCount());
		
		sb.append(")....:\n");
		for (int i=0; i < threadsLocal.length; i++) {
			Thread thred = (Thread)threadsLocal[i].get();
			if(thred != null) {
				appendThreadInfo(thred, sb);
			}
		}
		AppLog.warn(sb.toString());
	}
	
	private void appendThreadInfo(Thread t, StringBuffer sb) {
		sb.append(t.getName());
		sb.append(" ");
		sb.append(t.isAlive() ? "alive" : "dead");
		sb.append(" ");
		sb.append(t.getPriority());
		sb.append("\n");
	}
}
