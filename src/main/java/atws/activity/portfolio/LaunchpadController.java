/*
 * Connects a trade launchpad fragment to market data for recently visited records and to launchpad
 * status updates. On subscribe it loads records from the recent-visited cache, subscribes each one
 * to one StateHolder with a fixed field set, refreshes positions and registers a status listener.
 * Unsubscribe undoes the same steps against the same list and clears the cached status. Each
 * status update goes to the bound fragment's data listener and is also cached, so binding a
 * fragment later, or calling refreshState, replays the last values. Binding supplies the
 * StateHolder listener and the data listener; unbinding detaches both but leaves the subscription
 * running.
 */
package atws.activity.portfolio;

import app.LogUtils;

import atws.activity.base.DialogFragmentHost;
import atws.app.TwsApp;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StatefulActivityBinder;
import atws.shared.app.TradeLaunchpad;
import atws.shared.state.StateHolder;
import atws.shared.state.StateListener;
import atws.shared.recent.visited.RecentVisitedCache;
import atws.shared.recent.visited.RecentVisitedItem;

import java.util.ArrayList;
import java.util.List;

import marketdata.ColumnIds;
import marketdata.Flags;
import pricing.MarketRecord;
import pricing.TradingControl;
import app.market.StatusListener;

public class LaunchpadController extends StatefulActivityBinder {

    /**
     * Non-null exactly while subscribed; subscribe, unsubscribe and recentRecords test it as the
     * subscribed marker.
     */
    private StateHolder subscription;
    private LaunchpadListener listener;
    /**
     * The bound fragment, or null before any bind. When subscribe runs before a bind, the
     * StateHolder gets null here and onBindFragment sets the listener afterwards.
     */
    private StateListener view;

    /**
     * Built when the controller is constructed, from the application context, so it does not
     * depend on a bound fragment.
     */
    private RecentVisitedCache store = new RecentVisitedCache(TwsApp.getInstance().getApplicationContext());

    /**
     * The exact list that was subscribed; unsubscribe walks this same list to undo each
     * subscription.
     */
    private List<MarketRecord> items;

    /**
     * Last status values from the launchpad. refreshUi replays them, and unsubscribe resets them
     * to null and false.
     */
    private String firstText;
    private String secondText;
    private String thirdText;
    private String fourthText;
    private boolean flag;

    LaunchpadController(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    /**
     * Market data fields requested for every recent record through the shared StateHolder.
     */
    private static final Flags fields = new Flags(
            ColumnIds.FIELD_0,
            ColumnIds.FIELD_2,
            ColumnIds.FIELD_14,
            ColumnIds.FIELD_18,
            ColumnIds.FIELD_19,
            ColumnIds.FIELD_46,
            ColumnIds.FIELD_48);

    private StatusListener updateListener = new StatusListener() {
        @Override
        public void onUpdate(String first, String second, String third, String fourth, boolean flag) {
            // Forwards the new values from the parameters first, then caches them, so the order of
            // these steps does not change what the fragment receives.
            deliverState(first, second, third, fourth, flag);
            firstText = first;
            secondText = second;
            thirdText = third;
            fourthText = fourth;
            LaunchpadController.this.flag = flag;
        }

        @Override
        public void onError(String text) {
            // An error sends blank values but leaves the cached fields untouched, so a later
            // refreshUi replays the last successful update and not the blanks.
            deliverState("", "", "", "", false);
        }
    };

    @Override
    protected void subscribe() {
        // This guard makes a repeated subscribe a no-op until unsubscribe clears the holder.
        if (subscription == null) {
            items = loadItems();
            subscription = new StateHolder(view, fields, null);

            for (MarketRecord item : items) {
                item.subscribe(subscription, true);
            }

            // Positions are refreshed on both subscribe and unsubscribe.
            TradingControl.getInstance().refreshPositions();

            TradeLaunchpad.getInstance().addListener(updateListener);
        }
    }

    @Override
    protected void unsubscribe() {
        // The same item list loaded in subscribe is unsubscribed, so the list must not be
        // replaced while subscribed.
        if (subscription != null) {
            for (MarketRecord item : items) {
                item.unsubscribe(subscription, true);
            }

            TradingControl.getInstance().refreshPositions();

            TradeLaunchpad.getInstance().removeListener(updateListener);
            // After the reset, a fragment bound while unsubscribed receives four empty strings and
            // false, because deliverState maps null to "".
            firstText = null;
            secondText = null;
            thirdText = null;
            fourthText = null;
            flag = false;

            if (subscription != null) {
                subscription.setListener((StateListener) null);
                subscription = null;
            }
        }
    }

    @Override
    protected void onBindFragment(DialogFragmentHost view) {
        super.onBindFragment(view);
        // Assumes the host is a TradeLaunchpadFragment; any other host fails here with a
        // ClassCastException.
        TradeLaunchpadFragment fragment = (TradeLaunchpadFragment) view;
        this.view = fragment;
        // Only set when already subscribed; otherwise subscribe picks up the view.
        if (subscription != null) {
            subscription.setListener(fragment);
        }

        // The data listener must exist before refreshUi, otherwise deliverState drops the replayed
        // state.
        listener = fragment.createDataListener();

        refreshUi();
    }

    void refreshUi() {
        deliverState(firstText, secondText, thirdText, fourthText, flag);
    }

    /**
     * Replays the stored state to the view again, e.g. after its views were rebuilt.
     */
    public void refreshState() {
        refreshUi();
    }

    /**
     * The recently visited records shown while subscribed; loaded from the cache otherwise.
     */
    public List<MarketRecord> recentRecords() {
        // While subscribed this returns the live subscribed list. Otherwise every call builds a
        // new list from the cache, and those records are not subscribed.
        return subscription != null && items != null ? items : loadItems();
    }

    @Override
    protected void onUnbindFragment(DialogFragmentHost view) {
        super.onUnbindFragment(view);
        // The subscription stays active after unbind; only its listener is removed.
        if (subscription != null) {
            subscription.setListener((StateListener) null);
        }
        this.listener = null;
    }

    private void deliverState(String first, String second, String third, String fourth, boolean flag) {
        // With no fragment bound the state is dropped, but cached fields, when the caller set
        // them, survive for the next replay.
        if (listener != null) {
            listener.onStateChanged(LogUtils.nullToEmpty(first), LogUtils.nullToEmpty(second), LogUtils.nullToEmpty(third), LogUtils.nullToEmpty(fourth), flag);
        }
    }

    /**
     * Builds one record per cache entry, in cache order, by looking up each entry's key in trading
     * control. It then ends the cache transaction and closes the store. An empty cache yields an
     * empty list.
     */
    public List<MarketRecord> loadItems() {
        ArrayList<RecentVisitedItem> all = store.getAll();
        ArrayList<MarketRecord> result = new ArrayList<>();
        for (RecentVisitedItem recent : all) {
            result.add(TradingControl.getInstance().getMarketRecord(recent.getKey()));
        }
        store.endTransaction();
        store.close();
        return result;
    }

    /**
     * Receives the four status texts, never null after deliverState, plus the enabled flag.
     */
    public interface LaunchpadListener {
        void onStateChanged(String first, String second, String third, String forth, boolean enabled);
    }
}
