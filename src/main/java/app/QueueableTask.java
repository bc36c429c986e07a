/*
 * A task that a TaskQueue runs: start calls onStart and complete calls onFinish, each only when
 * tryAddFlags succeeds for its bit. Completion then removes the task from its queue, which starts
 * the next head.
 */
package app;

import com.connection.util.SynchronizedFlags;

public abstract class QueueableTask extends SynchronizedFlags {
    private TaskQueue queue;

    void setQueue(TaskQueue queue) {
        this.queue = queue;
    }

    /**
     * True while no flag is set, i.e. the task has not started yet.
     */
    public boolean isEmpty() {
        return getFlags() == 0L;
    }

    public void start() {
        if (tryAddFlags(0x1L))
            onStart();
    }

    public void complete() {
        if (tryAddFlags(0x2L))
        {
            onFinish();
            if (queue != null)
                queue.remove(this);
        }
    }

    protected abstract void onStart();

    protected abstract void onFinish();
}
