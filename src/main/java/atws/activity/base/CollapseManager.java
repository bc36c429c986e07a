package atws.activity.base;

import android.app.Activity;
import android.content.Intent;

import app.Filter;
import app.LogUtils;

import atws.activity.menu.NavMenu;
import atws.activity.quotes.QuotesActivity;
import atws.app.LoginSubscription;
import atws.shared.activity.base.ActivityBinder;

public class CollapseManager {

    /**
     * Holder for passing data into collapse finish initiated for another activity to be processed when activity is collapsed
     * later on.
     */
    public static class CollapseResult {
        /**
         * Stores the result carried into a collapse, later given to the target through
         * handleCollapseResult.
         */
        private Intent m_resultIntent;
        private int m_resultCode;
        private int m_resultFlags;
        private int m_requestCode;

        /**
         * @return the request code the result answers
         */
        int getRequestCode() {
            return m_requestCode;
        }

        /**
         * @return the resultIntent
         */
        Intent getResultIntent() {
            return m_resultIntent;
        }

        /**
         * @return the resultCode
         */
        int getResultCode() {
            return m_resultCode;
        }

        /**
         * @return the resultFlags
         */
        int getResultFlags() {
            return m_resultFlags;
        }

    }

    /**
     * Controls collapse process. Stores information about what to collapse to and what to do when activity to collapse to is reached
     */
    private static CollapseManager instance = new CollapseManager();
    private ActivityBinder onDone;
    private CollapseResult collapseData;
    private Filter collapseTo;

    public static CollapseManager getInstance() {
        return instance;
    }

    public boolean isCollapsing() {
        return collapseTo != null;
    }

    private CollapseManager() {
    }

    public void collapseToNavigationRoot(final Activity from, ActivityBinder onDoneBinder) {
        // A collapse to the first activity for which NavMenu reports the page is ready.
        collapseToCriteria(from, null, onDoneBinder, null, new Filter() {
            @Override
            public boolean accept(Object activity) {
                return NavMenu.isPageReady(activity);
            }

            @Override
            public String toString() {
                return "Collapse to Navigation root";
            }
        });
    }

    public void collapseTo(Activity from, Class activityClass) {
        collapseToCriteria(from, activityClass, null, null, null);
    }

    /**
     * Request for collapsing activity stack to the specified activity type and calls onDone binder when target is reached. If
     * from itself is the target of collapse onDone is called immediately.
     */
    public void collapseToWithCallback(Activity from, Class activityClass, ActivityBinder onDoneBinder) {
        collapseToCriteria(from, activityClass, onDoneBinder, null, null);
    }

    private void collapseToCriteria(Activity from, final Class activityClass, ActivityBinder onDoneBinder, CollapseResult collapseData,
            final Filter targetCriteria) {
        // Any earlier pending collapse is dropped before the new one starts.
        resetCollapse();
        Filter collapseToCriteria = new Filter() {
            @Override
            public boolean accept(Object activity) {
                // A class match takes precedence; targetCriteria is used only when no class is
                // given and must then be non-null.
                return (activityClass != null) ? activity.getClass().equals(activityClass) : targetCriteria.accept(activity);
            }

            @Override
            public String toString() {
                return "CollapseToActivity:" + activityClass + " targetCriteria:" + targetCriteria;
            }
        };

        LogUtils.logValue(collapseToCriteria.toString(), true);
        // When already on the target nothing is finished and no collapse state is stored; onDone
        // runs immediately.
        if (collapseToCriteria.accept(from)) {
            // Ignore clicks on the activity requested to be collapsed to
            LogUtils.logValue(collapseToCriteria + " click ignored due to already collapsed", true);
            if (onDoneBinder != null) {
                runOnDone(onDoneBinder, from);
            }
        } else {
            onDone = onDoneBinder;
            this.collapseData = collapseData;
            collapseTo = collapseToCriteria;

            if (this.collapseData != null) {
                // Sets the result on the activity being finished so the one below receives it.
                from.setResult(this.collapseData.getResultCode(), this.collapseData.getResultIntent());
            }

            Class lac = LoginSubscription.getLoginActivityClass();
            // The login activity is never finished, although the collapse state stays set.
            if (isActivityOf(from, lac)) {
                LogUtils.logFailure("Attempt to collapse Login Activity!!!");
            } else {
                from.finish();
            }
        }
    }

    /**
     * Returns TRUE if and only if:
     * <li>we are currently collapsing</li>
     * <li>the given activity should be finished and collapse should continue after the activity is created</li>
     * This will also set the expanded state on the activity: if the activity is the one we are trying to collapse to the return will
     * return FALSE.</li>
     */
    public boolean tryCompleteCollapse(Activity activity) {
        boolean wasCollapsing = collapseTo != null;
        // Done when the target criteria match or when the onDone binder is already bound to this
        // activity.
        boolean done = wasCollapsing && (collapseTo.accept(activity) || (onDone != null && onDone.isBound(activity)));

        // Reaching the login activity mid-collapse cancels it and opens the watchlist instead.
        if (wasCollapsing && !done && LogUtils.areEqual(LoginSubscription.getLoginActivityClass(), activity.getClass())) {
            LogUtils.logFailure("Attempt to collapse Login Activity!!! colapseTo:" + collapseTo + " onDone:" + onDone + " data:" + this.collapseData + "\nFalling back to watchlist");
            resetCollapse();
            activity.startActivity(new Intent(activity, QuotesActivity.class));
            wasCollapsing = false;
        }

        if (wasCollapsing && done) {
            if (onDone != null) {
                runOnDone(onDone, activity);
            }
            // Activities outside BaseActivity are treated as already created.
            final boolean isResumed = activity instanceof BaseActivity ? ((BaseActivity) activity).getReceiver().isCreated() : true;
            if (isResumed) {
                if (collapseData != null) {
                    if (activity instanceof BaseActivity) {
                        ((BaseActivity) activity).handleCollapseResult(this.collapseData);
                    } else {
                        LogUtils.logFailure("Failed to pass result data to non base activity:" + activity);
                    }
                }
                resetCollapse();
            } else {
                LogUtils.logValue("activity not yet passed create state - leave collapse data: " + activity, true);
            }
        }

        // return true if we had to collapse, but we were already collapsed. This will suppress the creation of the activity if we did have
        // one. After this method call the activity should finish
        return wasCollapsing && !done;
    }

    private void runOnDone(ActivityBinder binder, Activity activity) {
        boolean ready = binder.isBound(activity);
        if (activity instanceof ExpandableListener) {
            ((ExpandableListener) activity).setExpanded(ready);
        }
        // ready is the binder's bound state and also sets the expanded flag on activities that
        // support it.
        binder.setActive(activity, ready);
        subscribeIfNeeded(activity, ready);
    }

    private static void subscribeIfNeeded(Activity activity, boolean skipSubscribing) {
        // Refreshes only when the binder was not bound to the activity.
        if (!skipSubscribing && activity instanceof BaseActivity) {
            LogUtils.logValue("collapse is done; final target is not yet reached; skip subscribe for " + activity, true);
            ((BaseActivity) activity).refreshDelegate();
        }
    }

    /**
     * Clears collapse states.
     */
    private void resetCollapse() {
        onDone = null;
        collapseData = null;
        collapseTo = null;
    }

    public static boolean isActivityOf(Activity activity, Class activityClass) {
        // A null class compares against a null name through LogUtils.areEqual.
        return isActivityNamed(activity, activityClass == null ? null : activityClass.getName());
    }

    public static boolean isActivityNamed(Activity activity, String fullyQualifiedActivityClassName) {
        return activity != null && LogUtils.areEqual(activity.getClass().getName(), fullyQualifiedActivityClassName);
    }
}
