package app.storage;

import app.LogUtils;
import app.QueueThread;

/**
 * Runs cloud storage work on one named background queue thread. The private constructor starts the
 * worker, getInstance creates the single instance lazily with double-checked locking on a volatile
 * field, and submit posts runnables to the queue.
 */
public class CloudWorkerThread extends QueueThread {
    private CloudWorkerThread() {
        super("CloudStorageWorkerThread");
        startWorker();
    }

    public void submit(Runnable task) {
        post(task);
    }

    @Override
    protected void onWorkerError(Thread t, Throwable e) {
        LogUtils.logError("Cloud Worker craashed", e);
    }

    private static volatile CloudWorkerThread instance;

    public static CloudWorkerThread getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (CloudWorkerThread.class) {
            if (instance == null)
                instance = new CloudWorkerThread();
        }
        return instance;
    }

}
