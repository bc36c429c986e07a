/*
 * Keeps a static, process-wide map from each screen's SubscriptionKey to its BaseSubscription, and
 * drives the registered subscriptions through pause, unbind, hide, resubscribe, enable and
 * recreate passes. A removed entry is not deleted but overwritten with
 * BaseSubscription.NULL_SUBSCRIPTION, and getSubscription turns that marker back into null, so the
 * typed page getters return null for absent and removed screens alike. The passes that take an
 * except argument skip that subscription, compared by identity, and any entry that is not
 * subscribable. Its one instance method arms the delayed unsubscribe-all task, and setUser empties
 * the map whenever the user changes.
 */
package atws.app;

import android.app.Activity;

import app.LogUtils;

import atws.activity.account.AccountActivity;
import atws.activity.alerts.AlertEditActivity;
import atws.activity.alerts.AlertsController;
import atws.activity.alerts.AlertsListActivity;
import atws.activity.alerts.ConditionEditActivity;
import atws.activity.booktrader.BookTraderActivity;
import atws.activity.booktrader.BookTraderModifyOrderActivity;
import atws.activity.booktrader.BookTraderOrderEntryActivity;
import atws.activity.ccpcloud.WatchlistLibraryWebAppFragment;
import atws.activity.closeallpositions.CloseAllPositionsActivity;
import atws.activity.columnchooser.WebAppColumnsChooserFragment;
import atws.activity.combo.OptionChainActivity;
import atws.activity.combo.OptionChainController;
import atws.activity.converter.ConverterFragment;
import atws.activity.debug.DebugActivity;
import atws.activity.exercise.OptionExerciseActivity;
import atws.activity.exercise.OptionExerciseListActivity;
import atws.activity.futurespread.FutureSpreadActivity;
import atws.activity.fyi.FyiSettingsActivity;
import atws.activity.fyi.NotificationActivity;
import atws.activity.ibbot.IBBotFragment;
import atws.activity.raltara.TwsPushFragment;
import atws.activity.image.AboutActivity;
import atws.activity.image.StartupActivity;
import atws.activity.liveorders.LiveOrdersActivity;
import atws.activity.liveorders.OrdersFragment;
import atws.activity.liveorders.OrdersTradesFragment;
import atws.activity.mta.MtaActivity;
import atws.activity.news.NewsActivityWrapper;
import atws.activity.news.NewsAndVideoActivity;
import atws.activity.news.NewsListActivity;
import atws.activity.news.NewsListController;
import atws.activity.orderpresets.OrderPresetsActivity;
import atws.activity.orders.ChartPriceSelectFragment;
import atws.activity.partitions.PartitionedPortfolioActivity;
import atws.activity.pdf.PdfChartActivity;
import atws.activity.pdf.PdfIntroActivity;
import atws.activity.portfolio.PortfolioActivity;
import atws.activity.portfolio.PortfolioController;
import atws.activity.quotes.QuotesFragment;
import atws.activity.quotes.QuotesSubscription;
import atws.activity.scanners.ScannerActivity;
import atws.activity.scanners.ScannerQuotesController;
import atws.activity.scanners.ScannersListActivity;
import atws.activity.scanners.ScannersListController;
import atws.activity.selectcontract.SelectContractBaseActivity;
import atws.activity.selectcontract.SelectContractController;
import atws.activity.swiftorder.SwiftOrderFragment;
import atws.activity.trades.TradeDetailsActivity;
import atws.activity.trades.TradesActivity;
import atws.activity.trades.TradesFragment;
import atws.activity.trades.TradingSettingsFragment;
import atws.activity.video.VideoFragment;
import atws.activity.wheeleditor.BaseWheelEditorActivity;
import atws.chart.FullScreenChartActivity;
import atws.shared.activity.base.ActivityStateHolder;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartPresenter;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.base.KeyedSubscriber;
import atws.shared.app.ScheduledTask;
import atws.shared.fyi.FyiLogicBase;

import contract.SecType;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds all open activity subscriptions (states) and controls
 * their subscriptions to data updates.
 */
public class AppRegistry extends ScheduledTask {

    /**
     * Shared by every startAutoUnsubscriber call. When the delay fires it pauses every
     * subscribable entry, excepting none, but leaves the entries in the map so resubscribeAll can
     * bring them back later.
     */
    private static final Runnable unsubscribeAllTask = new Runnable() {
        @Override
        public void run() {
            unsubscribeAllExcept(null);
        }
    };

    /**
     * Each key wraps the fully qualified class name of one screen class. addSubscription stores
     * under whatever key getState returns, so a second subscription returning the same key object
     * replaces the first.
     */
    public final static BaseSubscription.SubscriptionKey
            ImageActivityKey = new BaseSubscription.SubscriptionKey(AboutActivity.class.getName()),
            AccountKey = new BaseSubscription.SubscriptionKey(AccountActivity.class.getName()),
            AlertsListKey = new BaseSubscription.SubscriptionKey(AlertsListActivity.class.getName()),
            AlertEditKey = new BaseSubscription.SubscriptionKey(AlertEditActivity.class.getName()),
            BookTraderKey = new BaseSubscription.SubscriptionKey(BookTraderActivity.class.getName()),
            BookTraderModifyKey = new BaseSubscription.SubscriptionKey(BookTraderModifyOrderActivity.class.getName()),
            BookTraderOrderEntryKey = new BaseSubscription.SubscriptionKey(BookTraderOrderEntryActivity.class.getName()),
            ConditionEditKey = new BaseSubscription.SubscriptionKey(ConditionEditActivity.class.getName()),
            CloseAllPositionsKey = new BaseSubscription.SubscriptionKey(CloseAllPositionsActivity.class.getName()),
            OrderPresetsKey = new BaseSubscription.SubscriptionKey(OrderPresetsActivity.class.getName()),
            FullScreenChartKey = new BaseSubscription.SubscriptionKey(FullScreenChartActivity.class.getName()),
            LiveOrdersKey = new BaseSubscription.SubscriptionKey(LiveOrdersActivity.class.getName()),
            WheelEditorKey = new BaseSubscription.SubscriptionKey(BaseWheelEditorActivity.class.getName()),
            MtaKey = new BaseSubscription.SubscriptionKey(MtaActivity.class.getName()),
            FyiSettingsKey = new BaseSubscription.SubscriptionKey(FyiSettingsActivity.class.getName()),
            NotificationKey = new BaseSubscription.SubscriptionKey(NotificationActivity.class.getName()),
            TwsPushKey = new BaseSubscription.SubscriptionKey(TwsPushFragment.class.getName()),
            NewsListKey = new BaseSubscription.SubscriptionKey(NewsListActivity.class.getName()),
            OptionChainKey = new BaseSubscription.SubscriptionKey(OptionChainActivity.class.getName()),
            PortfolioKey = new BaseSubscription.SubscriptionKey(PortfolioActivity.class.getName()),
            PartitionedPortfolioKey = new BaseSubscription.SubscriptionKey(PartitionedPortfolioActivity.class.getName()),
            OptionExerciseListKey = new BaseSubscription.SubscriptionKey(OptionExerciseListActivity.class.getName()),
            OptionExerciseKey = new BaseSubscription.SubscriptionKey(OptionExerciseActivity.class.getName()),
            SelectContractKey = new BaseSubscription.SubscriptionKey(SelectContractBaseActivity.class.getName()),
            QuotesKey = new BaseSubscription.SubscriptionKey(QuotesFragment.class.getName()),
            ScannerKey = new BaseSubscription.SubscriptionKey(ScannerActivity.class.getName()),
            ScannersListKey = new BaseSubscription.SubscriptionKey(ScannersListActivity.class.getName()),
            StartupKey = new BaseSubscription.SubscriptionKey(StartupActivity.class.getName()),
            TradesKey = new BaseSubscription.SubscriptionKey(TradesActivity.class.getName()),
            TradeDetailsKey = new BaseSubscription.SubscriptionKey(TradeDetailsActivity.class.getName()),
            DebugKey = new BaseSubscription.SubscriptionKey(DebugActivity.class.getName()),
            PdfKey = new BaseSubscription.SubscriptionKey(PdfChartActivity.class.getName()),
            PdfViewerKey = new BaseSubscription.SubscriptionKey(PdfIntroActivity.class.getName()),
            FutureSpreadKey = new BaseSubscription.SubscriptionKey(FutureSpreadActivity.class.getName()),
            IBBotKey = new BaseSubscription.SubscriptionKey(IBBotFragment.class.getName()),
            SwiftOrderKey = new BaseSubscription.SubscriptionKey(SwiftOrderFragment.class.getName()),
            TradingSettingsKey = new BaseSubscription.SubscriptionKey(TradingSettingsFragment.class.getName()),
            WebAppColumnsChooserKey = new BaseSubscription.SubscriptionKey(WebAppColumnsChooserFragment.class.getName()),
            VideoKey = new BaseSubscription.SubscriptionKey(VideoFragment.class.getName()),
            NewsAndVideoKey = new BaseSubscription.SubscriptionKey(NewsAndVideoActivity.class.getName()),
            WatchlistLibraryKey = new BaseSubscription.SubscriptionKey(WatchlistLibraryWebAppFragment.class.getName()),
            OrdersTradesKey = new BaseSubscription.SubscriptionKey(OrdersTradesFragment.class.getName()),
            OrdersKey = new BaseSubscription.SubscriptionKey(OrdersFragment.class.getName()),
            TradesFragmentKey = new BaseSubscription.SubscriptionKey(TradesFragment.class.getName()),
            ChartPriceSelectKey = new BaseSubscription.SubscriptionKey(ChartPriceSelectFragment.class.getName()),
            ConverterKey = new BaseSubscription.SubscriptionKey(ConverterFragment.class.getName());

    /** The names some screens use for the keys above. */
    public final static BaseSubscription.SubscriptionKey
            TRADES_KEY = TradesKey,
            TRADE_DETAILS_KEY = TradeDetailsKey,
            DefaultTradesKey = TradesFragmentKey,
            WATCHLIST_LIBRARY_KEY = WatchlistLibraryKey;

    /** The user whose subscriptions are held; another user's login drops them. */
    private static String user;

    /**
     * The field is reassigned, not just mutated, when removeByKey compacts it, so code must read
     * the field afresh rather than hold on to the map. ConcurrentHashMap forbids null values, so
     * NULL_SUBSCRIPTION marks a removed screen; marked entries still count toward size().
     */
    private static ConcurrentHashMap<BaseSubscription.SubscriptionKey, BaseSubscription<? extends Activity>>
            subscriptions = new ConcurrentHashMap<>();

    /**
     * Each typed getter casts the registered subscription. It returns null when the key was never
     * registered or was removed, and throws ClassCastException if a subscription of another type
     * sits under that key.
     */
    public static ScannerQuotesController getScannerPage() {
        return (ScannerQuotesController) getSubscription(ScannerKey);
    }

    public static ScannersListController getScannersListPage() {
        return (ScannersListController) getSubscription(ScannersListKey);
    }

    public static PortfolioController getPortfolioPage() {
        return (PortfolioController) getSubscription(PortfolioKey);
    }

    public static NewsListController getNewsPage() {
        return (NewsListController) getSubscription(NewsListKey);
    }

    public static QuotesSubscription getQuotesPage() {
        return (QuotesSubscription) getSubscription(QuotesKey);
    }

    public static SelectContractController getSelectContractPage() {
        return (SelectContractController) getSubscription(SelectContractKey);
    }

    public static OptionChainController getOptionChainPage() {
        return (OptionChainController) getSubscription(OptionChainKey);
    }

    public static AlertsController getAlertsPage() {
        return (AlertsController) getSubscription(AlertsListKey);
    }

    public static FyiLogicBase getFyiPage() {
        return (FyiLogicBase) getSubscription(NotificationKey);
    }

    public static NewsActivityWrapper getNewsAndVideoPage() {
        return (NewsActivityWrapper) getSubscription(NewsAndVideoKey);
    }

    /**
     * Restarts, with stop then start, only the subscribed state holders whose record is FOREX.
     * Holders of any type other than ChartPresenter or ExpandedRowSubscription keep isForex false
     * and are left alone, as are unsubscribed holders and entries that are not
     * ActivityStateHolders.
     */
    public static void resetIdleSubscriptions() {
        for (Iterator<BaseSubscription<? extends Activity>> i = subscriptions.values().iterator(); i.hasNext();) {
            Object subscription = i.next();
            if (subscription instanceof ActivityStateHolder) {
                KeyedSubscriber keyedSubscriber = ((ActivityStateHolder) subscription).getStateHolder();
                boolean isForex = false;
                if (keyedSubscriber != null && keyedSubscriber.isSubscribed()) {
                    if (keyedSubscriber instanceof ChartPresenter) {
                        ChartPresenter chartPresenter = (ChartPresenter) keyedSubscriber;
                        // The FOREX check reads the record's last source for chart presenters and
                        // the server record's security type for expanded rows.
                        isForex = SecType.FOREX.matchesCode(chartPresenter.getRecord().getLastSource());
                    } else if (keyedSubscriber instanceof ExpandedRowSubscription) {
                        ExpandedRowSubscription row = (ExpandedRowSubscription) keyedSubscriber;
                        isForex = SecType.FOREX.matchesCode(row.getRecord().getSecType());
                    }
                }

                // keyedSubscriber is non-null here, because isForex can only become true inside
                // the null-and-subscribed check above.
                if (isForex) {
                    keyedSubscriber.stop();
                    keyedSubscriber.start();
                }
            }
        }
    }

    /**
     * Arms the inherited delayed task at most once. While hasTask reports a pending task the call
     * only logs; otherwise unsubscribeAllTask is scheduled with 45 * 1000 = 45000, the 45 seconds
     * named in the log line. TwsPlatform.enable calls this, and disable and onScreenOn stop it.
     */
    public void startAutoUnsubscriber() {
        if (hasTask()) {
            LogUtils.logValue("AutoUnsubscriber already set, ignoring", true);
        } else {
            LogUtils.logValue("AutoUnsubscriber timer set for 45 sec", true);
            schedule(45 * 1000, unsubscribeAllTask);
        }
    }

    /**
     * Adds subscription to activity mgr
     * @param subscription reference to an instance of activity subscription
     */
    public static void addSubscription(BaseSubscription<?> subscription) {
        // A subscription still on DEFAULT_KEY, compared by reference, is not stored at all, so
        // getSubscription can never reach it. Any other key overwrites what is stored under it, a
        // NULL_SUBSCRIPTION marker included, which revives a removed entry.
        if (subscription.getState() != BaseSubscription.SubscriptionKey.DEFAULT_KEY) {
            subscriptions.put(subscription.getState(), subscription);
            LogUtils.logValue("Set Subscription " + subscription.toString(), true);
        }
    }

    public static void removeSubscription(BaseSubscription<?> subscription) {
        // Removal goes by the key the subscription reports now. Whatever is stored under that key
        // is replaced, even if it is a different subscription object.
        removeByKey(subscription.getState());
    }

    public static void removeByKey(BaseSubscription.SubscriptionKey key) {
        // put returns the previous value. The storage dump runs when a live entry was replaced or
        // the key was absent, in which case the key is added holding the marker. It is skipped
        // when the key already held the marker. The key stays in the map until compaction.
        if (subscriptions.put(key, BaseSubscription.NULL_SUBSCRIPTION) != BaseSubscription.NULL_SUBSCRIPTION) {
            dumpStorage();
        }

        // compact storage
        if (subscriptions.size() > 50)
        {
            // Compaction counts marker entries too. Example: 51 keys, 40 of them holding
            // NULL_SUBSCRIPTION, give a new map of the 11 live entries, and the log reads "reduced
            // from 51 to 11".
            ConcurrentHashMap new_map = new ConcurrentHashMap();

            for (Map.Entry entry: subscriptions.entrySet()) {
                if (entry.getValue() != BaseSubscription.NULL_SUBSCRIPTION) {
                    new_map.put(entry.getKey(), entry.getValue());
                }
            }

            LogUtils.logValue("Subscription map reduced from " + subscriptions.size() + " to " + new_map.size(), true);
            // From here every static method works on the compacted map.
            subscriptions = new_map;
        }
    }

    /**
     * Unsets current subscription in all subscriptions except given one.
     * Does NOT lose state records
     * @param state current subscription
     */
    public static void unbindAll(BaseSubscription<?> state) {
        // Calls unbindCurrent on every subscribable entry other than state, leaving all entries in
        // the map. TwsPlatform.onScreenOff passes null, which excludes none.
        LogUtils.logValue("Unbind All", true);
        for (BaseSubscription<?> s: subscriptions.values()) {
            releaseSubscription(state, s);
        }
    }

    static void resubscribeAll() {
        // Each subscribed, subscribable entry is resubscribed.
        for (BaseSubscription<?> s: subscriptions.values()) {
            resubscribeEntry(s);
        }
    }

    /**
     * TwsPlatform calls this with false when the screen turns off and with true when it turns on.
     */
    public static void setSubscriptionsEnabled(boolean aEnabled) {
        for (BaseSubscription<?> subscription: subscriptions.values()) {
            // Turning subscriptions off here does not unsubscribe them; each one is told whether
            // it is enabled.
            if (subscription != null)
                subscription.propagateEnabled(aEnabled);
        }
    }

    /**
     * Same as clearOthers with unconditional true: every other subscribable entry is paused and
     * then replaced by the marker, whether saved or not.
     */
    public static void hideOthers(BaseSubscription<?> except) {
        clearOthers(except, true);
    }

    /**
     * loses all state records except given one.
     * Combined with unsubscribeAllExcept
     * @param except state to except
     * @param unconditional flag which forces to clear even saved records.
     */
    public static void clearOthers(BaseSubscription<?> except, boolean unconditional) {
        // Records whether any entry was dropped, so the storage dump runs at most once and only
        // when something changed.
        boolean stored = false;
        // Pausing runs first, over the whole map, so each entry dropped below has already received
        // setSubscribed(false). The except entry is neither paused nor dropped.
        unsubscribeAllExcept(except);

        for (Iterator<Map.Entry<BaseSubscription.SubscriptionKey, BaseSubscription<? extends Activity>>> i = subscriptions.entrySet().iterator(); i.hasNext();) {
            Map.Entry<BaseSubscription.SubscriptionKey, BaseSubscription<? extends Activity>> e = i.next();

            // Markers, the except subscription and entries that are not subscribable are kept.
            // Example: with unconditional false an entry whose isSaved is true survives; with true
            // it is dropped as well.
            if (e.getValue() != null && e.getValue() != except && e.getValue().isSubscribable() && e.getValue() != BaseSubscription.NULL_SUBSCRIPTION) {
                BaseSubscription<? extends Activity> b = e.getValue();
                if (unconditional || !b.isSaved()) {
                    // Writing to an existing key while iterating a ConcurrentHashMap raises no
                    // ConcurrentModificationException. The key stays in the map, now holding the
                    // marker.
                    subscriptions.put(e.getKey(), BaseSubscription.NULL_SUBSCRIPTION);
                    stored = true;
                }
            }
        }

        if (stored) {
            dumpStorage();
        }
    }

    /**
     * Returns null both when the key is absent and when it holds the marker, so callers never see
     * NULL_SUBSCRIPTION.
     */
    public static BaseSubscription<? extends Activity> getSubscription(BaseSubscription.SubscriptionKey key) {
        BaseSubscription<?> b = subscriptions.get(key);
        if (b == BaseSubscription.NULL_SUBSCRIPTION)
            b = null;
        return b;
    }

    /** A screen's logic registers itself under its key (again on each subscribe). */
    public static void register(BaseSubscription<?> subscription) {
        addSubscription(subscription);
    }

    /**
     * Holders go through the same path, so a holder on DEFAULT_KEY is ignored too.
     */
    public static void registerStateHolder(ActivityStateHolder<?, ?, ?> holder) {
        addSubscription(holder);
    }

    /**
     * Same lookup as getSubscription, with the marker mapped to null.
     */
    public static BaseSubscription<? extends Activity> findSubscription(BaseSubscription.SubscriptionKey key) {
        return getSubscription(key);
    }

    /** The screen's model is no longer kept. */
    public static void releaseModel(BaseSubscription.SubscriptionKey key) {
        removeByKey(key);
    }

    /** Recreates every screen that is shown, so it is built again for the new access mode. */
    public static void restartActivities() {
        // Every value is visited, markers included. Only entries whose host exists and is not
        // finishing are recreated.
        for (BaseSubscription<?> s : subscriptions.values()) {
            Activity activity = s.getHost();
            if (activity != null && !activity.isFinishing()) {
                activity.recreate();
            }
        }
    }

    /**
     * Sets the logged in user (null at logout). The subscriptions kept for another user are
     * dropped, so nothing of that user's session is shown to the next one.
     */
    public static void setUser(String newUser) {
        // Clears only when a user was set and the new value differs. Example: with user A,
        // setUser(B) pauses and clears everything, then stores B. setUser(null) also clears but
        // leaves A stored, so a later setUser(A) keeps the map. On the very first login user is
        // null and nothing is cleared.
        if (user != null && !user.equals(newUser)) {
            // Entries are paused before the map is emptied, because after clear() they can no
            // longer be reached.
            unsubscribeAll();
            subscriptions.clear();
        }
        if (newUser != null) {
            user = newUser;
        }
    }

    /**
     * The same pass the scheduled unsubscribeAllTask runs.
     */
    public static void unsubscribeAll() {
        unsubscribeAllExcept(null);
    }

    /**
     * Applies setSubscribed(false) to every subscribable entry except the given one. The entries
     * stay in the map for a later resubscribeAll.
     */
    public static void unsubscribeAllExcept(BaseSubscription<?> except) {
        LogUtils.logValue("Unsubscribe All", true);
        for (BaseSubscription<?> s: subscriptions.values()) {
            pauseSubscription(except, s);
        }
    }

    /**
     * Calls resetChildren on the same entries the other except-taking passes select; nothing is
     * removed or paused.
     */
    public static void onHideAllExcept(BaseSubscription<?> except) {
        LogUtils.logValue("processOnHideAll", true);
        for (BaseSubscription<?> s: subscriptions.values()) {
            onHideSubscription(except, s);
        }
    }

    /**
     * This helper and the two after it share one filter: the entry must be non-null, must not be
     * the except object by identity, and must be subscribable.
     */
    private static void onHideSubscription(BaseSubscription<?> except, BaseSubscription<?> s) {
        if (s != null && s != except && s.isSubscribable()) {
            s.resetChildren();
        }
    }

    private static void pauseSubscription(BaseSubscription<?> except, BaseSubscription<?> s) {
        if (s != null && s != except && s.isSubscribable()) {
            s.setSubscribed(false);
        }
    }

    private static void releaseSubscription(BaseSubscription<?> except, BaseSubscription<?> s) {
        if (s != null && s != except && s.isSubscribable()) {
            s.unbindCurrent();
        }
    }

    private static void resubscribeEntry(BaseSubscription<?> s) {
        // Only entries whose isSubscribed is true are resubscribed.
        if (s != null && s.isSubscribed() && s.isSubscribable()) {
            s.resubscribe();
        }
    }

    /**
     * Writes only when verbose logging is on, with the "sMgr:" prefix.
     */
    private static void logSubscriptionMgr(String aMessage) {
        if (LogUtils.isVerbose()) {
            LogUtils.logRecord("sMgr:" + aMessage);
        }
    }

    /**
     * Lists live entries only, skipping markers, and does nothing unless verbose logging is on.
     */
    private static void dumpStorage() {
        if (LogUtils.isVerbose()) {
            logSubscriptionMgr("*************************** Storage *****************************************************************");
            for (Map.Entry entry : subscriptions.entrySet()) {
                if (entry.getValue() != BaseSubscription.NULL_SUBSCRIPTION) {
                    logSubscriptionMgr("Key:" + entry.getKey() + " Val:" + entry.getValue());
                }
            }
            logSubscriptionMgr("*************************** Storage END *************************************************************");
        }
    }
}
