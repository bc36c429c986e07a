/*
 * Runs one background queue thread for miscellaneous tasks, held in a static field. init creates
 * and starts it once, and both accessors return that field, which is null before init and after
 * shutdown. shutdown swaps the queues, stops the worker and clears the field, so init can then
 * create a new one. Errors on the worker go to the process-wide default uncaught exception
 * handler.
 */
package atws.shared.app;

import app.LogUtils;
import app.QueueThread;

/**
 *
 * Implements general worker for miscellaneous tasks.
 */
public class WorkerSubsystem extends QueueThread {

    private static WorkerSubsystem instance;

    /**
     * Retrieves reference to the instance of WorkerSubsystem
     *
     * @return WorkerSubsystem instance
     */
    public static WorkerSubsystem getInstance() {
        return instance;
    }

    public static WorkerSubsystem instance() {
        return instance;
    }

    /** True when called on the worker thread itself. */
    public boolean isOnWorkerThread() {
        return isWorkerThread();
    }

    private WorkerSubsystem() {
        super(" WorkerThread");
    }

    public static void init() {
        // A second init only logs; the running worker is kept and no new thread starts.
        if (WorkerSubsystem.getInstance() != null) {
            LogUtils.logFailure("Worker sub-system is already initialized!");
        } else {
            instance = new WorkerSubsystem();
            instance.startWorker();
        }
    }

    public static void shutdown() {
        if (instance != null) {
            instance.swapQueues();
            instance.stopWorker();
            // Cleared last, so the accessors still return the worker while it is being stopped.
            instance = null;
        }
    }

    @Override
    protected void onWorkerError(final Thread thread, final Throwable error) {
        // Routes worker errors through the same handler that uncaught exceptions on other threads
        // use.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(thread, error);
    }
}
