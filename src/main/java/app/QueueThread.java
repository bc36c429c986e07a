package app;

import java.util.Enumeration;
import java.util.Vector;

import com.connection.thread.DumpableThread;

/**
 * providing a thread instance and asynchronous method of invocation, many classes elect to 
 * use a thread to process messages in a given queue. 
 */
public class QueueThread
{ 
    private RunnableQueue pending = new RunnableQueue();
    private Object lock = new Object();
    private final Vector activities = new Vector(); // live activities, the one in front last
    private volatile boolean telemetryEnabled;
    
    /**
     * Posted runnables run only after startWorker has been called.
     */
    private final Thread worker;
    
    /**
     * create a new executable queue thread instance with the provided <arg>name</arg>
     * @param name - may be used to name the thread.
     */
    protected QueueThread(String name)
    {
        this.worker = new WorkerThread(name);
    }

    protected Object getLock()
    {
    	return lock;
    }

    /**
     * posting a runnable places the given runnable on the thread's queue and the thread instance
     * is woken up, if asleep. this method may be safely called from any thread.
     * @param runnable - to be executed.
     */
    public final void post(Runnable runnable)
    {
        // Enqueue and notify happen under the same lock the worker waits on, so a post made just
        // before the worker waits is not missed.
        synchronized(lock)
        {
            pending.enqueue(runnable);
            lock.notify();
        }
    }

    protected void startWorker()
    {
    	worker.start();
    }

    protected Object takePending()
    {
    	return pending.getQueueLock();
    }

    protected void swapQueues()
    {
    	// Runs both queues on the caller's thread, items swapped out before newly posted ones.
    	pending.drain();    
    }

    protected void stopWorker()
    {
    	worker.interrupt();
    }

    /**
     * indicates whether the caller's thread is the background thread or not.
     * @return true if the caller is the thread instance.
     */
    public boolean isWorkerThread()
    {
        return worker == Thread.currentThread();
    }
    
    /**
     * The activity came to the front: it becomes the current one. With telemetry on, the screen
     * change is logged.
     */
    public void handleActivity(Object activity)
    {
        synchronized(activities)
        {
            activities.removeElement(activity);
            activities.addElement(activity);
        }
        if(telemetryEnabled)
        {
            LogUtils.logMessage("telemetry: screen " + activity.getClass().getSimpleName());
        }
    }

    /**
     * The activity is gone; the one shown before it becomes the current one again.
     */
    public void removeActivity(Object activity)
    {
        synchronized(activities)
        {
            activities.removeElement(activity);
        }
    }

    /**
     * The activity last brought to the front and not yet removed, or null.
     */
    public Object getCurrentActivity()
    {
        synchronized(activities)
        {
            return activities.isEmpty() ? null : activities.lastElement();
        }
    }

    public boolean isTelemetryEnabled()
    {
        return telemetryEnabled;
    }

    public void setTelemetryEnabled(boolean enabled)
    {
        telemetryEnabled = enabled;
    }

    /**
     * overridable on error routines
     */
    protected void onWorkerError(Thread thread, Throwable e)
    {
    }
    
    /**
     * item queue
     */
    private class RunnableQueue
    {
        private Vector readQueue = new Vector(); // newly posted items are added here
        private Vector writeQueue = new Vector(); // items moved here by swap, waiting to run
        private Object queueLock = new Object();
        
        Object getQueueLock()
        {
        	return queueLock;
        }
        
        /**
         * Callers hold the outer lock while swapping so that enqueue never races with the swap.
         */
        void swap()
        {
            Vector temp = readQueue;
            readQueue = writeQueue; // new posts go here.
            writeQueue = temp;
        }
        
        void enqueue(Runnable runnable)
        {
            readQueue.addElement(runnable);
        }
        
        void drain()
        {
            drainWriteQueue(); // items already swapped out
            
            Vector posted;
            synchronized(lock)
            {
                posted = readQueue;
                readQueue = new Vector(); // new posts go here.
            }
            runAll(posted); // items posted since the last swap
        }
        
        void drainWriteQueue()
        {
        	synchronized(queueLock)
        	{
        		runAll(writeQueue);
        	}
        }
        
        /**
         * Runs items in posting order. The vector is cleared only after all of them finish, so an
         * exception leaves every item in place.
         */
        private void runAll(Vector vector)
        {
            if(vector.size() == 0)
            {
                // nothing to do.
                return;
            }
    
            // execute everything
            for(Enumeration e = vector.elements(); e.hasMoreElements();)
                ((Runnable)e.nextElement()).run();
    
            vector.removeAllElements();
        }
    }
    
    /**
     * thread wrapper with exception handling. the thread will exit immediately if an interrupted 
     * wait exception is thrown. errors reported by the base thread are passed to onWorkerError.
     */
    private class WorkerThread extends DumpableThread
    {
        private WorkerThread(String name) 
        {
            super(name);
        }

        /**
         * waits for posted items, swaps the queues and runs the swapped items until stopped.
         */
        @Override
        public void runTarget()
        {
            // Waits only while nothing is pending, so items posted during a drain get picked up on
            // the next pass without blocking.
            while(isAlive() && isRunning())
            {
                synchronized(lock)
                {
                	try
                	{
	                    if(pending.readQueue.size() == 0)
	                        lock.wait();
	                        
	                    pending.swap();
	                    
	                    // leave current lock.
                	}
                	catch(InterruptedException written)
                	{
                		// terminate the thread immediately - this is likely a request to stop.
                		break;
                	}
                }
                
                // run the items that were swapped out
                pending.drainWriteQueue();
            }
        }
        
        @Override
        protected void onUncaughtError(Throwable t)
        {
            onWorkerError(this, t);
        }
    }
}
