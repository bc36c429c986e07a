/*
 * Tracks an Android activity's lifecycle as a set of bit flags. Each on* callback sets one bit and
 * logs the resulting state, except onResume, which clears the paused and save-instance bits
 * instead. The is* queries test single bits. The created, destroyed and finished bits are only
 * ever added here, so once set they stay set for the life of the mask.
 */
package atws.shared.activity.base;

import app.LogUtils;

import com.connection.util.SynchronizedFlags;

public class ActivityStateMask extends SynchronizedFlags {
    /**
     * Each flag has its own bit (1, 2, 4, 8, 16), so several can be held at once and tested
     * independently.
     */
    private static long saveInstanceFlag = 1;
    private static long pausedFlag = 1 << 1;
    private static long destroyedFlag = 1 << 2;
    private static long createdFlag = 1 << 3;
    private static long finishedFlag = 1 << 4;

    public boolean isCreated() {
        return hasFlags(createdFlag);
    }

    public boolean isPaused() {
        return hasFlags(pausedFlag);
    }

    public boolean isDestroyed() {
        return hasFlags(destroyedFlag);
    }

    public boolean isFinished() {
        return hasFlags(finishedFlag);
    }

    /**
     * Created and neither paused nor destroyed.
     */
    public boolean isActive() {
        return isCreated() && !isPaused() && !isDestroyed();
    }

    public boolean isSaveInstance() {
        return hasFlags(saveInstanceFlag);
    }

    public void onCreate() {
        addFlags(createdFlag);
        logState("Create");
    }

    public void onResume() {
        // Resuming undoes both a pause and a save-instance mark; e.g. after onCreate, onPause and
        // onSaveInstanceState, toString gives "created paused save instance ", and after onResume
        // it gives just "created ".
        tryRemoveFlags(saveInstanceFlag);
        tryRemoveFlags(pausedFlag);
        logState("Resume");
    }

    public void onDestroy() {
        addFlags(destroyedFlag);
        logState("Destroy");
    }

    public void onSaveInstanceState() {
        addFlags(saveInstanceFlag);
        logState("SaveInstanceState");
    }

    public void onPause() {
        addFlags(pausedFlag);
        logState("Pause");
    }

    public void onFinish() {
        // Unlike the other callbacks, finishing is not logged.
        addFlags(finishedFlag);
    }

    private void logState(String state) {
        LogUtils.logMessage("ActivityStateMask: " + state + " " + this);
    }

    @Override
    public String toString() {
        // Lists the set flags in a fixed order, each followed by a space; an empty mask yields an
        // empty string.
        StringBuilder result = new StringBuilder();

        if (isCreated()) {
            result.append("created ");
        }

        if (isPaused()) {
            result.append("paused ");
        }

        if (isFinished()) {
            result.append("finished ");
        }

        if (isSaveInstance()) {
            result.append("save instance ");
        }

        if (isDestroyed()) {
            result.append("destroyed ");
        }
        return result.toString();
    }
}
