/*
 * Holds the received push log entries for the process in one lazily created instance, and tells
 * registered listeners and the FYI bulletin UI when entries are added, cleared or dismissed.
 * Additions and clears are applied in tasks posted through BaseTwsPlatform, each changing the set
 * before dispatching to listeners. Entries still open count as unviewed; dismiss closes one, while
 * getLatestPending and countPending read the open entries. Readers get copies of the set, so they
 * can iterate while entries change.
 */
package atws.shared.raltara.messages;

import android.app.Activity;

import app.ListenerList;
import app.LogUtils;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.app2.ComponentLocator;
import atws.shared.bulletin.BulletinHost;
import atws.shared.fyi.FyiDialogs;

import com.connection.util.BaseUtils;
import com.raltara.service.LogEntry;

import pricing.TradingControl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PushSubscriptionManager {
    private static PushSubscriptionManager instance;
    private final ListenerList listeners = new ListenerList();
    /**
     * A set, so an entry equal to one already held is stored once.
     */
    private final Set<LogEntry> subscriptions = new HashSet<LogEntry>(1);

    public boolean unregister(Listener l) {
        return listeners.remove(l);
    }

    public void register(Listener l) {
        // A listener already present is logged and skipped, so it is not called twice for one
        // event.
        if (listeners.contains(l)) {
            LogUtils.logVerbose("TwsPushMessageHandler: ignored duplicated subscription " + l);
        } else {
            listeners.add(l);
        }
    }

    /**
     * @return number of subscriptions which user haven't viewed yet
     */
    public int countPending() {
        int rc = 0;
        // Entries are counted only while the read-only state's flag is set; otherwise the count is
        // 0 and hasNoPending is true.
        if (TradingControl.getInstance().getReadOnlyState().isRoFlag()) {
            for (final LogEntry subscription : subscriptions) {
                // Open entries are the unviewed ones; dismiss closes them.
                rc = subscription.isOpen() ? rc + 1: rc;
            }
        }
        return rc;
    }

    /**
     * @return copy of the subscriptions
     */
    public List<LogEntry> getSubscriptions() {
        return new ArrayList<LogEntry>(subscriptions);
    }

    public static PushSubscriptionManager getInstance() {
        // Created on first call; later callers share this instance.
        if (instance == null) {
            instance = new PushSubscriptionManager();
        }
        return instance;
    }

    public void addSubscription(final LogEntry subscription) {
        BaseTwsPlatform.post(new Runnable() {
            public void run() {
                // The set changes before listeners are told, so a listener that reads
                // getSubscriptions already sees the new entry.
                subscriptions.add(subscription);
                listeners.dispatch(new ListenerList.Callback() {
                    public void invoke(Object o) {
                        ((Listener)o).onAdded(subscription);
                    }
                });

                notifyUiRefresh();
            }
        });
    }

    public void clearSubscriptions() {
        BaseTwsPlatform.post(new Runnable() {
            public void run() {
                subscriptions.clear();
                listeners.dispatch(new ListenerList.Callback() {
                    public void invoke(Object o) {
                        ((Listener)o).onCleared();
                    }
                });
            }
        });
        // Requested after posting the clear; notifyUiRefresh posts its own task.
        notifyUiRefresh();
    }

    public void dismiss(final LogEntry message) {
        // Only an open entry is closed and triggers a refresh; a closed entry is left alone.
        if (message.isOpen()) {
            message.close();
            notifyUiRefresh();
        }
    }

    private static void notifyUiRefresh() {
        BaseTwsPlatform.post(new Runnable() { public void run() {
                // Before the locator has a provider, or with no FYI host, nothing is refreshed.
                if (ComponentLocator.isInitialized()) {
                    final FyiDialogs fyiHost = ComponentLocator.getFyiHost();
                    if (fyiHost != null) {
                        final Activity activity = ComponentLocator.getCurrentActivityInstance();
                        // The current activity may be null here; the FYI host receives it as it
                        // is.
                        fyiHost.onBulletinsUpdated(activity);
                        // The bulletin dialog is shown only when the screen in front can host
                        // bulletins.
                        if (activity instanceof BulletinHost) {
                            ((BulletinHost) activity).showBulletinDialog();
                        }
                    }
                }
            }
        });
    }

    public boolean hasNoPending() {
        return countPending() == 0;
    }

    public LogEntry getLatestPending() {
        LogEntry rc = null;
        final List<LogEntry> subscriptions = getSubscriptions();
        if (!BaseUtils.isEmptyCollection(subscriptions)) {
            for (final LogEntry subscription : subscriptions) {
                // Keeps the open entry with the latest time; after is strict, so of two open
                // entries with equal times the first seen stays. For example, open entries at 9:00
                // and 10:00 and a closed one at 11:00 give the 10:00 entry; with no open entries
                // the result is null.
                rc = subscription.isOpen() && (rc == null || subscription.getTime().after(rc.getTime())) ? subscription : rc;
            }
        }
        return rc;
    }

    /**
     * Its calls come from the tasks posted by addSubscription and clearSubscriptions.
     */
    public interface Listener {
        void onCleared();

        void onAdded(LogEntry subscription);
    }
}
