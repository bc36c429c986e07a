/*
 * Runs QueueableTasks in insertion order. enqueue appends a task and links the task back to this
 * queue. startHead starts the first task only while none of its flags are set, and a task's
 * complete removes it so the next one starts. The item list is guarded by lock.
 */
package app;

public class TaskQueue
{
    private final ObjectVector items = new ObjectVector();
    private final Object lock = new Object();

    public void enqueue(QueueableTask item) {
        synchronized(lock) {
            int index = items.indexOf(item);
            if (index != -1)
                LogUtils.logFailure("Attempt to add duplicate to StatefullItemsQueue !:" + item);
            else {
                item.setQueue(this);
                items.add(item);
            }
        }

        startHead();
    }

    public void add(QueueableTask item) {
        enqueue(item);
    }

    public void startHead()
    {
        QueueableTask head;
        synchronized(lock) {
            head = items.size() > 0 ? (QueueableTask)items.get(0) : null;
            if (head != null && !head.isEmpty())
                head = null;
        }
        // The head is started outside the lock, so onStart runs without lock held.
        if (head != null)
            head.start();
    }

    public void remove(QueueableTask item) {
        synchronized(lock) {
            int index = items.indexOf(item);
            // A task not at the head is still removed; the mismatch is only logged.
            if (index != 0) {
                LogUtils.logFailure("Done StatefullItemsQueue item index!==0. index=" + index + " " + item);
            }
            items.remove(item);
        }
        startHead();
    }

    public void clear() {
        synchronized (lock) {
            items.removeAllElements();
            LogUtils.logMessage("StatefullItemsQueue cleared!");
        }
    }
}
