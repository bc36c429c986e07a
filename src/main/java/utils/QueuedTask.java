package utils;

import app.QueueableTask;

/**
 * A task of a task queue that runs in two steps: prepare when it reaches the head of the queue,
 * and execute once prepare's work has called done. The next task starts only after execute.
 */
public abstract class QueuedTask extends QueueableTask {

    /**
     * Starts the task's preparation; it must end by calling done, at once or later.
     */
    public abstract void prepare();

    public abstract void execute();

    public void done() {
        complete();
    }

    @Override
    protected void onStart() {
        prepare();
    }

    @Override
    protected void onFinish() {
        execute();
    }
}
