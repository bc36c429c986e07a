package atws.shared.app;

import app.LogUtils;
import app.allocation.Account;
import app.allocation.AccountChangeListener;
import app.market.StatusListener;
import atws.shared.persistent.AppPreferences;
import pricing.TradingControl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Controller of the TradeLaunchpad status subscription.
 */
public class TradeLaunchpad {

    /** The singular instance of this class. */
    private static TradeLaunchpad instance = null;

    /** Returns the singular TradeLaunchpad instance. */
    public static TradeLaunchpad getInstance() {
        // Created lazily on first call, with no synchronization.
        if (instance == null) {
            instance = new TradeLaunchpad();
        }
        return instance;
    }

    private boolean subscribed;
    private boolean isLive = false;
    private String subscribedUrl;
    private String subscribedLabel;
    private String subscribedKey;
    private String subscribedExtra;
    /**
     * A copy-on-write list lets listeners add or remove themselves while an update is being
     * relayed.
     */
    private final List<StatusListener> listeners = new CopyOnWriteArrayList<StatusListener>();

    /** Stores status updates and relays them to the registered listeners. */
    private final StatusListener relayListener = new StatusListener() {
        @Override
        public void onUpdate(String url, String label, String key, String extra, boolean live) {
            subscribedUrl = url;
            subscribedLabel = label;
            subscribedKey = key;
            subscribedExtra = extra;
            isLive = live;

            for (StatusListener listener : listeners) {
                listener.onUpdate(url, label, key, extra, live);
            }
        }

        @Override
        public void onError(String msg) {
            for (StatusListener listener : listeners) {
                listener.onError(msg);
            }
        }
    };

    /** Forces re-subscription to the current account. */
    public void refresh() {
        // Has no effect unless a subscription is currently active.
        if (subscribed) {
            unsubscribeFromServer();
            subscribeToServer();
        }
    }

    /** Subscribes for TradeLaunchpad. */
    public void subscribe() {
        if (!subscribed) {
            // Registers the account listener, so an account change re-subscribes with the new
            // account.
            TradingControl.getInstance().addListener(subscriberListener);
            subscribeToServer();
        } else {
            LogUtils.logVerbose("TradeLaunchpad already subscribed");
        }
    }

    /** If not already subscribed, subscribes for TradeLaunchpad. */
    public void subscribeIfNeeded() {
        if (!subscribed) {
            subscribe();
        }
    }

    /** Subscribes for TradeLaunchpad updates. */
    public void addListener(StatusListener listener) {
        listeners.add(listener);
        // The new listener immediately receives the last stored values. These are null if no
        // update has arrived yet or after an unsubscribe.
        listener.onUpdate(subscribedUrl, subscribedLabel, subscribedKey, subscribedExtra, isLive);
    }

    /** Unsubscribes the provided listener. */
    public void removeListener(StatusListener listener) {
        listeners.remove(listener);
    }

    /** Completely unsubscribes from TradeLaunchpad updates. */
    public void unsubscribe() {
        unsubscribeFromServer();
        // Removes the account listener registered in subscribe().
        TradingControl.getInstance().removeAccountListener(subscriberListener);
    }

    /** Marks subscription as no longer active. */
    public void markUnsubscribed() {
        subscribed = false;
    }

    /** Subscribes the relay listener for status updates. */
    private void subscribeToServer() {
        TradingControl.getInstance().subscribeStatus(relayListener, AppPreferences.instance.isFxPortfolio());
        subscribed = true;
    }

    /** Stops the status updates and clears the stored values. */
    private void unsubscribeFromServer() {
        // Passing a null listener stops status delivery for the current portfolio mode.
        TradingControl.getInstance().subscribeStatus(null, AppPreferences.instance.isFxPortfolio());
        subscribedUrl = null;
        subscribedLabel = null;
        subscribedKey = null;
        subscribed = false;
    }

    /** Called whenever the account is changed. */
    private final AccountChangeListener subscriberListener = new AccountChangeListener() {
        @Override
        public void onAccountChanged(Account account) {
            unsubscribeFromServer();
            subscribeToServer();
        }
    };
}
