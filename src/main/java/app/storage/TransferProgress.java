/*
 * Tracks one transfer's accumulated percent progress and done flag. complete marks the transfer
 * done and runs the optional callback, fail reports an error only while the transfer is not done,
 * and reset allows the object to be reused.
 */
package app.storage;

public abstract class TransferProgress {
    private volatile boolean done;
    private volatile Runnable onComplete;

    public int getProgress() {
        return progress;
    }

    protected void setOnComplete(Runnable r) {
        onComplete = r;
    }

    public void complete() {
        done = true;
        progress = 0;
        if (onComplete != null) {
            onComplete.run();
        }
    }

    public boolean isDone() {
        return done;
    }

    private int progress;

    void addProgress(int percents) {
        progress += percents;
        onProgress(progress);
    }

    public void updateProgress(int current, int max, int segmentCount) {
        if (max <= 0) max = 1024 / 2;
        if (current > max) max = current;
        // A max of 0 or less becomes 512, and a current above max raises max to it; e.g. current
        // 50, max 200, segmentCount 40 and accumulated 20 report 40*50/200+20 = 30.
        onProgress(segmentCount * current / (max) + progress);
    }

    public void reset() {
        progress = 0;
        done = false;
    }

    protected abstract void onProgress(int percents);

    protected abstract void onError(String message);

    public final void fail(String message) {
        if (!isDone()) {
            onError(message);
        }
    }
}
