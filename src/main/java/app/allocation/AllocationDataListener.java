/*
 * Tracks two readiness flags, one for global models and one for groups and profiles, each set by a
 * listener registered with the allocation holder's request manager, and calls onReady once both
 * are set. subscribe resets both flags, arms a timer whose body posts a forced completion to the
 * platform, then registers the listeners. checkReady cancels that timer before calling onReady.
 * start and cancel just call subscribe and unsubscribe.
 */
package app.allocation;

import app.LogUtils;
import app.TimerThread;
import atws.shared.app.BaseTwsPlatform;
import pricing.TradingControl;

/**
 * Waits for the global models and the groups/profiles allocation data, then calls {@link #onReady()}.
 * A timer forces readiness if no response comes back in time.
 */
public abstract class AllocationDataListener {

    private final String subscriptionKey;
    private boolean globalModelsReady;
    private boolean groupsReady;
    private TimerThread snoozer;

    /**
     * Each listener's text form names its role together with the subscription key.
     */
    private final Runnable globalModelsListener = new Runnable() {
        @Override
        public void run() {
            globalModelsReady = true;
            checkReady();
        }

        public String toString() {
            return "AllocationDataGlobalModelsProfileListener.globalModelListener:" + AllocationDataListener.this.subscriptionKey;
        }
    };

    private final Runnable groupsListener = new Runnable() {
        @Override
        public void run() {
            groupsReady = true;
            checkReady();
        }

        public String toString() {
            return "AllocationDataGlobalModelsProfileListener.groupsAndProfilesListener:" + AllocationDataListener.this.subscriptionKey;
        }
    };

    public AllocationDataListener(final String subscriptionKey) {
        this.subscriptionKey = subscriptionKey;
    }

    protected abstract void onReady();

    public boolean isGlobalModelsReady() {
        return globalModelsReady;
    }

    public boolean isGroupsReady() {
        return groupsReady;
    }

    private static TradingControl getFacade() {
        return TradingControl.getInstance();
    }

    public void subscribe() {
        // Cleared first, so flags left set by an earlier subscription cannot trigger onReady
        // before the new notifications arrive.
        globalModelsReady = false;
        groupsReady = false;
        // After 1000L the timer logs a failure and posts a runnable to BaseTwsPlatform that forces
        // both flags true and runs checkReady, so onReady follows even without responses.
        snoozer = TimerThread.startTimer("AllocationDataGlobalModelsProfileListener-" + subscriptionKey + "-Alloc-Snoozer", 1000L, new Runnable() {
            @Override
            public void run() {
                LogUtils.logFailure("AllocationDataGlobalModelsProfileListener.subscribe-" + subscriptionKey + " stopped Allocation listening since no response back too long notifying");
                BaseTwsPlatform.post(new Runnable() {
                    @Override
                    public void run() {
                        globalModelsReady = true;
                        groupsReady = true;
                        checkReady();
                    }
                });
            }
        });
        final AllocationDataRequestManager observer = getFacade().getAllocationHolder().getObserver();
        // With the snapshot holder disabled, no global models request is made, so that flag is set
        // at once and only the groups notification or the timer can complete readiness.
        if (getFacade().getSnapshotHolder().isEnabled()) {
            observer.subscribe(AllocationDataRequestManager.DataType.GLOBAL_MODELS, globalModelsListener);
        } else {
            globalModelsReady = true;
        }
        observer.subscribe(AllocationDataRequestManager.DataType.GROUPS_PROFILES, groupsListener);
    }

    private void checkReady() {
        if (globalModelsReady && groupsReady) {
            if (snoozer != null) {
                snoozer.cancel();
            }
            onReady();
        }
    }

    public void start() {
        subscribe();
    }

    public void cancel() {
        unsubscribe();
    }

    /**
     * Cancels the timer and removes both listeners, even when global models were never subscribed;
     * the flags keep their current values.
     */
    public void unsubscribe() {
        if (snoozer != null) {
            snoozer.cancel();
        }
        final AllocationDataRequestManager observer = getFacade().getAllocationHolder().getObserver();
        observer.removeListener(globalModelsListener);
        observer.removeListener(groupsListener);
    }
}
