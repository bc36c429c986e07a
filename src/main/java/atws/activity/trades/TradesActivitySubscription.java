/*
 * Binds a trades data model to a TradesActivity and keeps the filter state behind it. The model
 * subclass shows messages as dialogs on the host, runs work on the host's UI thread or through
 * TwsPlatform when there is no host, and reads the current Flags each time it asks. subscribe
 * hands the stored TradeFilter to the model, setSubscription resubscribes when the filter changes
 * while subscribed, and resubscribe then tells the host through onIntentChanged. The binder
 * registers itself with AppRegistry when built and again on every subscribe.
 */
package atws.activity.trades;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import app.LogUtils;

import atws.app.AppRegistry;
import atws.app.R;
import atws.app.TwsPlatform;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StatefulActivityBinder;

import marketdata.ColumnIds;
import marketdata.Flags;

import data.feed.trades.TradeFilter;
import data.feed.trades.TradesDataModel;

 public class TradesActivitySubscription extends StatefulActivityBinder<TradesActivity> {
     /**
      * Passed to the model on subscribe; null until setSubscription stores one.
      */
     private TradeFilter subscription;
     private int filterMask;
     /**
      * Starts empty and is swapped wholesale by setFilter; the model reads it through getFlags.
      */
     private Flags filter = new Flags();
    private TradesDataModel model = new TradesDataModel() {
        @Override
        protected void showMessage(String message) {
            TradesActivity activity = TradesActivitySubscription.this.getHost();
            // Without a host the message is dropped; the close button has an empty listener and
            // only dismisses the dialog.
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
            TradesActivity activity = TradesActivitySubscription.this.getHost();
            // With no host attached the runnable still runs, posted through the platform instead.
            if (activity == null) {
                TwsPlatform.post(runnable);
            } else {
                activity.runOnUiThread(runnable);
            }
        }

        @Override
        protected Flags getFlags() {
            // The field is read on each call, so a filter set later is what the model sees next.
            return TradesActivitySubscription.this.filter;
        }
    };

    TradesActivitySubscription(BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
        model.setChangeListener(new Runnable() {
            @Override
            public void run() {
                LogUtils.logMessage("TradesDataModel.TableChanged");
                TradesActivity activity = getHost();
                if (activity != null) {
                    activity.getActiveActivity();
                }
            }
        });
        AppRegistry.addSubscription(this);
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

     /**
      * Sets the fields shown; returns whether they changed.
      */
     public boolean setFlags(Flags flags) {
         return setFilter(flags);
     }

     public boolean setFilter(Flags filter) {
         Flags old = this.filter;
         this.filter = filter;
         // The new flags are stored even when they match; only the return value reports whether
         // ColumnIds.flagsDiffer sees a change.
         return ColumnIds.flagsDiffer(old, this.filter);
     }

    public void setSubscription(TradeFilter subscription) {
        // An equal filter, null included, is a no-op; a new one set while unsubscribed is only
        // stored and used by the next subscribe.
        if (!LogUtils.equalsNullSafe(this.subscription, subscription)) {
            this.subscription = subscription;
            if (isSubscribed()) {
                resubscribe();
            }
        }
    }

     @Override
     protected void subscribe() {
         LogUtils.logMessage("TradesSubscription: subscribing...");
         model.subscribe(subscription);

         AppRegistry.addSubscription(this);
     }

     @Override
    public void resubscribe() {
        // The base resubscribe completes before the host is told through onIntentChanged; nothing
        // is sent when no host is attached.
        super.resubscribe();
        TradesActivity host = getHost();
        if (host != null) {
            host.onIntentChanged();
        }
    }

    @Override
    protected void unsubscribe() {
        LogUtils.logMessage("TradesSubscription: unsubscribing...");
        // Only the model is unsubscribed; this method removes nothing from AppRegistry.
        model.unsubscribe();
    }

}
