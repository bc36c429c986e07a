/*
 * Binds a trades data model to a fragment-hosted trades screen and holds its filter state. The
 * model subclass reaches the activity through getFragment().getFragment(), showing message dialogs
 * there and running work on its UI thread, or posting through TwsPlatform when no fragment is
 * attached. Table changes refresh the table only when the fragment is a TradesFragment.
 * setSubscription, which applyFilter delegates to, stores a changed TradeFilter and forwards it to
 * the activity-level subscription given at construction when that is a FilterHolder. It then
 * reloads by resubscribing or by starting the subscription.
 */
package atws.activity.trades;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import app.LogUtils;

import atws.app.R;
import atws.app.TwsPlatform;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StatefulActivityBinder;

import marketdata.ColumnIds;
import marketdata.Flags;

import data.feed.trades.TradeFilter;
import data.feed.trades.TradesDataModel;

public class TradesFragmentSubscription extends StatefulActivityBinder<Activity> implements FilterHolder<TradeFilter> {

    private TradeFilter subscription;
    /**
     * A day position; a null filter is compared as TradeFilter.ofMask(1 << filterMask).
     */
    private int filterMask;
    private Flags filter = new Flags();
    private TradesDataModel model = new TradesDataModel() {
        @Override
        protected void showMessage(String message) {
            // Like postToUi, this checks getFragment() for null.
            FragmentActivity activity = TradesFragmentSubscription.this.getFragment() == null
                    ? null
                    : TradesFragmentSubscription.this.getFragment().getFragment().getActivity();
            if (activity != null) {
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(R.string.CLOSE, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).create();
                dialog.show();
            }
        }

        @Override
        protected void postToUi(Runnable runnable) {
            Activity activity = TradesFragmentSubscription.this.getFragment() == null
                    ? null
                    : TradesFragmentSubscription.this.getFragment().getFragment().getActivity();
            // With no fragment or activity the runnable still runs, posted through the platform.
            if (activity == null) {
                TwsPlatform.post(runnable);
            } else {
                activity.runOnUiThread(runnable);
            }
        }

        @Override
        protected Flags getFlags() {
            return TradesFragmentSubscription.this.filter;
        }
    };    
    /**
     * The activity-level subscription; filter changes that start here are passed on to it.
     */
    private BaseSubscription listener;

    TradesFragmentSubscription(BaseSubscription.SubscriptionKey subscriptionKey, BaseSubscription activitySubscription) {
        super(subscriptionKey);
        listener = activitySubscription;
        model.setChangeListener(new Runnable() {
            @Override
            public void run() {
                LogUtils.logMessage("TradesDataModel.TableChanged");
                Fragment fragment = getFragment() != null ? getFragment().getFragment() : null;
                // Fragments of other types are ignored.
                if (fragment != null && fragment instanceof TradesFragment) {
                    ((TradesFragment) fragment).refreshTable();
                }
            }
        });
    }

    public TradesDataModel getModel() {
        return model;
    }

    public int getFilterMask() {
        return filterMask;
    }

    public TradeFilter getSubscription() {
        return subscription;
    }

    public void setFilterMask(int filterMask) {
        this.filterMask = filterMask;
    }

    public boolean setFilter(Flags filter) {
        Flags old = this.filter;
        this.filter = filter;
        return ColumnIds.flagsDiffer(old, this.filter);
    }

    @Override
    protected void subscribe() {
        LogUtils.logMessage("TradesSubscription: subscribing...");
        // The model subscribes with the stored filter, which may be null.
        model.subscribe(subscription);
    }

    @Override
    public void resubscribe() {
        // After the base resubscribe, a TradesFragment reloads its list state; other fragments are
        // left alone.
        super.resubscribe();
        Fragment fragment = getFragment() != null ? getFragment().getFragment() : null;
        if (fragment != null && fragment instanceof TradesFragment) {
            ((TradesFragment) fragment).reloadListState();
        }
    }

    @Override
    protected void unsubscribe() {
        LogUtils.logMessage("TradesSubscription: unsubscribing...");
        model.unsubscribe();
    }

    /**
     * Applies the filter to the trades list; returns whether it changed.
     */
    public boolean applyFilter(TradeFilter filter, Object sender, boolean reload) {
        return setSubscription(filter, sender, reload);
    }

    @Override
    public boolean setSubscription(TradeFilter subscription, Object sender, boolean reload) {
        // a missing filter is compared as the default filter of the current mask
        TradeFilter current = subscription == null ? TradeFilter.ofMask(1 << filterMask) : subscription;
        // For example, with filterMask 2 a null argument is compared as TradeFilter.ofMask(4); if
        // that equals the stored filter, nothing happens.
        boolean modified = !LogUtils.equalsNullSafe(this.subscription, current);
        if (modified) {
            // The raw argument is stored, so a null filter stays null rather than becoming the
            // mask-derived default.
            this.subscription = subscription;
            // Only changes made here or by a TradesFragment go on to the listener, with this as
            // sender; a change pushed in by any other sender, such as the listener, is not sent
            // back.
            if (sender == this || sender instanceof TradesFragment) {
                if (listener != null && listener instanceof FilterHolder) {
                    ((FilterHolder) listener).setSubscription(subscription, this, reload);
                }
            }
            // Without reload the filter is only stored; with it, an active subscription is
            // restarted and an inactive one is started.
            if (reload) {
                if (isSubscribed()) {
                    resubscribe();
                } else {
                    setSubscribed(true);
                }
            }
        }
        // Reports the change even when no reload was requested.
        return modified;
    }
}
