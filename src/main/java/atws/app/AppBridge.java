/*
 * Connects the shared application layer to this app by implementing ComponentProvider and
 * ConnectionContext on top of the app's singletons. Five helper objects (push services, device
 * info, activity provider, screen router and FYI dialogs) are built once as anonymous classes in
 * fields, and their getters hand out those same instances. Most helper methods forward straight to
 * TwsApp, AppRegistry, TwsPlatform, SessionClient, TradingControl or ActivityDialogController.
 * Some helpers call into each other: the activity provider asks the screen router for activity
 * classes, and the FYI dialogs use the screen router and getAppHost. The router chooses some
 * classes from the current trading state, so callers get a fresh answer each time.
 */
package atws.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.support.v4.app.DialogFragment;

import app.LogUtils;
import app.login.UserCredentials;
import atws.activity.account.AccountActivity;
import atws.activity.ibkey.migrate.IbKeyMigrateActivity;
import atws.activity.ibkey.migrate.IbKeyMigrateController;
import atws.activity.alerts.AlertEditActivity;
import atws.activity.alerts.ConditionEditActivity;
import atws.activity.base.ActivityDialogController;
import atws.activity.booktrader.BookTraderModifyOrderActivity;
import atws.activity.booktrader.BookTraderOrderEntryActivity;
import atws.activity.bulletin.BulletinFragmentDialog;
import atws.activity.calendar.CalendarActivity;
import atws.activity.contractdetails.ComboLegsQuotesActivity;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.exercise.OptionExerciseActivity;
import atws.activity.exercise.OptionExerciseListActivity;
import atws.activity.fyi.FyiSettingsActivity;
import atws.activity.fyi.NotificationActivity;
import atws.activity.ibbot.IBBotActivity;
import atws.activity.ibkey.challenge.IbKeyChallengeActivity;
import atws.activity.ibkey.challenge.IbKeyChallengeActivitySingleInstance;
import atws.activity.ibkey.custverify.IbKeyCustomerVerificationActivity;
import atws.activity.ibkey.debitcard.IbKeyCardPushPreAuthActivity;
import atws.activity.ibkey.enableuser.IbKeyEnableUserActivity;
import atws.activity.ibkey.landing.IbKeyLandingActivity;
import atws.activity.launcher.LauncherActivity;
import atws.activity.links.MobileTourActivity;
import atws.activity.links.WebViewActivity;
import atws.activity.liveorders.LiveOrdersActivity;
import atws.activity.liveorders.OrdersTradesActivity;
import atws.activity.menu.MenuAction;
import atws.activity.menu.NavMenu;
import atws.activity.menu.PendingActionHost;
import atws.activity.mta.MtaActivity;
import atws.activity.orders.OrderEditActivity;
import atws.activity.partitions.PartitionedPortfolioActivity;
import atws.activity.portfolio.PortfolioActivity;
import atws.activity.scanners.EditFiltersActivity;
import atws.activity.scanners.ScannerActivity;
import atws.activity.scanners.ScannersListActivity;
import atws.activity.scanners.SelectInstrumentActivity;
import atws.activity.scanners.SelectScannerTypeActivity;
import atws.activity.selectcontract.FilterResultActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.activity.storage.WatchlistSyncActivity;
import atws.activity.trades.TradesActivity;
import atws.activity.trades.TradingSettingsActivity;
import atws.activity.wheeleditor.DisplayWheelEditorActivity;
import atws.activity.wheeleditor.IntegerWheelEditorActivity;
import atws.activity.wheeleditor.PriceWheelEditorActivity;
import atws.helper.ActivityUtils;
import atws.shared.activity.alerts.OrderRulesCallbacks;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.optionchain.ComboPresenter;
import atws.shared.activity.callback.Callback;
import atws.shared.activity.quotes.QuotePageView;
import atws.shared.activity.options.SelectionListener;
import atws.shared.activity.scanner.Editor;
import atws.shared.activity.scanner.ListPresenter;
import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.MainActivityHost;
import atws.shared.app2.ActivityProvider;
import atws.shared.app2.AppHost;
import atws.shared.app2.ComponentLocator;
import atws.shared.app2.ComponentProvider;
import atws.shared.app2.DeviceInfo;
import atws.shared.app2.IntentLauncher;
import atws.shared.app2.PushServices;
import atws.shared.app2.ScreenRouter;
import atws.shared.bulletin.BulletinHost;
import atws.shared.fyi.FyiDialogs;
import atws.shared.fyi.FyiLogicBase;
import atws.shared.fyi.FyiType;
import atws.shared.raltara.messages.PushSubscriptionManager;
import atws.shared.persistent.AppPreferences;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.PersistentStorageImpl;
import atws.shared.util.ViewUtils;
import com.connection.util.ConnectionContext;
import com.connection.util.MessageCodec;
import com.raltara.service.PushConnectionHandler;
import com.raltara.service.PushEventListener;
import com.raltara.service.PushServiceConfig;
import pricing.TradingControl;
import sso.SsoAction;

/**
 * The helper getters return the single object held in each field, so every caller of one bridge
 * shares that helper. getAppHost, getStorage and getCodec instead look up their result anew on
 * each call.
 */
public class AppBridge implements ComponentProvider, ConnectionContext {
    /**
     * Every Context getter here returns the TwsApp singleton itself rather than an activity, so
     * callers with no activity still get a usable context.
     */
    private PushServices appEnvironment = new PushServices() {
        // Holds a context that getAppData fills lazily and that setAppData can replace or clear.
        private Context appData;

        @Override
        public Application getApplication() {
            return TwsApp.getInstance();
        }

        @Override
        public Context getContext() {
            return TwsApp.getInstance();
        }

        @Override
        public Context getPlatformContext() {
            return TwsApp.getInstance();
        }

        @Override
        public Context getAppData() {
            // Loaded again after setAppData(null), so readers get the current application context.
            if (appData == null) {
                appData = TwsApp.getInstance().getApplicationContext();
            }
            return appData;
        }

        @Override
        public void setAppData(Context data) {
            appData = data;
        }

        @Override
        public void setListener(PushEventListener listener) {
            TwsApp.getInstance().setPushListener(listener);
        }

        @Override
        public boolean isReady() {
            return TwsApp.isReady();
        }

        // Counts as background whenever ActivityDialogController has no current activity
        // registered. getCurrentActivity below reads the same source, so the two always agree.
        @Override
        public boolean isBackground() {
            return ActivityDialogController.getCurrentActivity() == null;
        }

        // A bitmask test against FLAG_DEBUGGABLE in ApplicationInfo.flags. It is true only when
        // the debuggable bit is set, whatever other flags are present.
        @Override
        public boolean isStrictMode() {
            return (TwsApp.getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }

        @Override
        public float getDisplayScale() {
            return TwsApp.getInstance().getResources().getConfiguration().fontScale;
        }

        @Override
        public int getLayoutMode() {
            // Returns 1 for a tablet and 2 otherwise, using the same ActivityUtils.isTablet check
            // as DeviceInfo.isTablet but always against the application context.
            return ActivityUtils.isTablet(TwsApp.getInstance()) ? 1 : 2;
        }

        @Override
        public BaseTwsPlatform getPlatform() {
            return TwsPlatform.getInstance();
        }

        @Override
        public void startOrStopRaltaRaService(PushServiceConfig config) {
            // Only forwards the config, so the choice between starting and stopping is made inside
            // TwsApp.
            TwsApp.getInstance().startOrStopRaltaRaService(config);
        }

        @Override
        public PushConnectionHandler getPushHandler() {
            return TwsApp.getInstance().getPushHandler();
        }
    };

    /**
     * Unlike the push services, these methods use the context the caller passes, so results follow
     * that context's resources and configuration.
     */
    private DeviceInfo resourceHelper = new DeviceInfo() {
        @Override
        public int getResourceId(String pVariableName, Context pContext) {
            return ViewUtils.getResourceId(pVariableName, pContext);
        }

        @Override
        public boolean isTablet(Context pContext) {
            return ActivityUtils.isTablet(pContext);
        }
    };

    /**
     * Subscription calls go to the static AppRegistry, so all bridge instances share one registry.
     * The page getters return AppRegistry's current page objects typed as shared interfaces, and
     * they may be null when no such page exists.
     */
    private ActivityProvider activityHooks = new ActivityProvider() {
        @Override
        public void unsubscribeAll() {
            AppRegistry.unsubscribeAll();
        }

        @Override
        public BaseSubscription<?> getSubscription(BaseSubscription.SubscriptionKey key) {
            return AppRegistry.getSubscription(key);
        }

        @Override
        public void removeByKey(BaseSubscription.SubscriptionKey key) {
            AppRegistry.removeByKey(key);
        }

        @Override
        public void removeSubscription(BaseSubscription<?> subscription) {
            AppRegistry.removeSubscription(subscription);
        }

        @Override
        public void addSubscription(BaseSubscription<?> subscription) {
            AppRegistry.addSubscription(subscription);
        }

        @Override
        public ComboPresenter getComboPresenter() {
            return AppRegistry.getOptionChainPage();
        }

        @Override
        public QuotePageView getQuotePageView() {
            return AppRegistry.getQuotesPage();
        }

        @Override
        public SelectionListener getSelectionListener() {
            return AppRegistry.getSelectContractPage();
        }

        @Override
        public OrderRulesCallbacks getOrderRulesCallbacks() {
            return AppRegistry.getAlertsPage();
        }

        @Override
        public BaseSubscription.SubscriptionKey getImageActivityKey() {
            return AppRegistry.ImageActivityKey;
        }

        @Override
        public Editor getEditor() {
            return AppRegistry.getScannersListPage();
        }

        @Override
        public ListPresenter getListPresenter() {
            return AppRegistry.getScannerPage();
        }

        @Override
        public void resetIdleSubscriptions() {
            AppRegistry.resetIdleSubscriptions();
        }

        @Override
        public FyiLogicBase getFyiLogicBase() {
            return AppRegistry.getFyiPage();
        }

        @Override
        public Class<?> getConditionEditActivity() {
            // Reads activityClasses when called, not at construction. The later-declared field is
            // assigned by then, unless this is called while the bridge's field initializers are
            // still running.
            return activityClasses.getConditionEditClass();
        }

        @Override
        public Class<?> getOrdersAndTradesActivity() {
            return activityClasses.getOrdersTradesClass();
        }
    };

    /**
     * Maps each screen role to the activity class that implements it. Most mappings are fixed, but
     * the login, live orders, trades and portfolio classes are resolved on every call. A caller
     * that caches those results can open the wrong screen after the trading state changes.
     */
    private ScreenRouter activityClasses = new ScreenRouter() {
        @Override
        public Class<?> getContractDetailsClass() {
            return ContractDetailsActivity2.class;
        }

        @Override
        public Class<?> getOrderEditClass() {
            return OrderEditActivity.class;
        }

        @Override
        public Class<? extends Activity> getLoginActivityClass() {
            // Left to LoginSubscription, so the login screen can vary at runtime instead of being
            // fixed here.
            return LoginSubscription.getLoginActivityClass();
        }

        @Override
        public Class<?> getMtaClass() {
            return MtaActivity.class;
        }

        @Override
        public Class<?> getWatchlistSyncClass() {
            return WatchlistSyncActivity.class;
        }

        @Override
        public Class<?> getComboLegsClass() {
            return ComboLegsQuotesActivity.class;
        }

        @Override
        public Class<?> getDisplayWheelEditorClass() {
            return DisplayWheelEditorActivity.class;
        }

        @Override
        public Class<?> getPriceWheelEditorClass() {
            return PriceWheelEditorActivity.class;
        }

        @Override
        public Class<?> getIntegerWheelEditorClass() {
            return IntegerWheelEditorActivity.class;
        }

        @Override
        public Class<?> getBookTraderModifyClass() {
            return BookTraderModifyOrderActivity.class;
        }

        @Override
        public Class<?> getBookTraderOrderEntryClass() {
            return BookTraderOrderEntryActivity.class;
        }

        @Override
        public Class<?> getLiveOrdersClass() {
            // If the read-only trading state enables combined orders and trades, this returns
            // getOrdersTradesClass(), i.e. OrdersTradesActivity; otherwise it returns
            // LiveOrdersActivity. getTradesClass makes the same switch with TradesActivity as its
            // fallback.
            return (TradingControl.getInstance().getReadOnlyState().isOrdersTradesEnabled()) ? getOrdersTradesClass() : LiveOrdersActivity.class;
        }

        @Override
        public Class<?> getConditionEditClass() {
            return ConditionEditActivity.class;
        }

        @Override
        public Class<?> getQueryContractClass() {
            return QueryContractActivity.class;
        }

        @Override
        public Class<?> getEditFiltersClass() {
            return EditFiltersActivity.class;
        }

        @Override
        public Class<?> getScannerClass() {
            return ScannerActivity.class;
        }

        @Override
        public Class<?> getSelectInstrumentClass() {
            return SelectInstrumentActivity.class;
        }

        @Override
        public Class<?> getSelectScannerTypeClass() {
            return SelectScannerTypeActivity.class;
        }

        @Override
        public Class<?> getWebViewClass() {
            return WebViewActivity.class;
        }

        @Override
        public Class<?> getAlertEditClass() {
            return AlertEditActivity.class;
        }

        @Override
        public Class<?> getLauncherClass() {
            return LauncherActivity.class;
        }

        @Override
        public Class<?> getMobileTourClass() {
            return MobileTourActivity.class;
        }

        @Override
        public Class<?> getPartitionedPortfolioClass() {
            return PartitionedPortfolioActivity.class;
        }

        @Override
        public Class<?> getNotificationClass() {
            return NotificationActivity.class;
        }

        @Override
        public Class<?> getFyiSettingsClass() {
            return FyiSettingsActivity.class;
        }

        @Override
        public Class<?> getFyiNotificationClass() {
            // getNotificationClass returns this same activity. The FYI openers below tell FYI,
            // bulletin and push views apart only through the notification_mode extra.
            return NotificationActivity.class;
        }

        @Override
        public Class<? extends Activity> getMtaActivityClass() {
            return MtaActivity.class;
        }

        @Override
        public Class<?> getIBBotClass() {
            return IBBotActivity.class;
        }

        @Override
        public Class<?> getFilterResultClass() {
            return FilterResultActivity.class;
        }

        @Override
        public Class getIbKeyChallengeClass() {
            return IbKeyChallengeActivity.class;
        }

        @Override
        public Class getIbKeyLandingClass() {
            return IbKeyLandingActivity.class;
        }

        @Override
        public Class getIbKeyChallengeSingleClass() {
            return IbKeyChallengeActivitySingleInstance.class;
        }

        @Override
        public Intent createCardPushIntent(Context pActivity, String pAccountName, String pServerId, String pServerResponse, String pSessionType) {
            // The extras are laid out by IbKeyCardPushPreAuthActivity.createIntent; this method
            // adds nothing to the intent.
            return IbKeyCardPushPreAuthActivity.createIntent(pActivity, pAccountName, pServerId, pServerResponse, pSessionType);
        }

        @Override
        public void startEnableUser(Context pActivity, boolean pBioGoodFlag) {
            IbKeyEnableUserActivity.start(pActivity, pBioGoodFlag);
        }

        @Override
        public boolean isReadOnlyPanelVisible() {
            // Derived from whether SessionClient's login subscription reports ready, not from the
            // state of any view.
            return SessionClient.getInstance().getLoginSubscription().isReady();
        }

        @Override
        public Class getIbKeyCustomerVerificationClass() {
            return IbKeyCustomerVerificationActivity.class;
        }

        @Override
        public Class getOptionExerciseClass() {
            return OptionExerciseActivity.class;
        }

        @Override
        public Class getOptionExerciseListClass() {
            return OptionExerciseListActivity.class;
        }

        @Override
        public Class getTradesClass() {
            // Uses the same orders-and-trades switch as getLiveOrdersClass, so both roles resolve
            // to one combined screen when that mode is on.
            return (TradingControl.getInstance().getReadOnlyState().isOrdersTradesEnabled()) ? getOrdersTradesClass() : TradesActivity.class;
        }

        @Override
        public Class getOrdersTradesClass() {
            return OrdersTradesActivity.class;
        }

        @Override
        public void startIbKeyMigration(Activity activity, boolean closeOnDecline) {
            // closeOnDecline true maps to NO_FALLBACK and false to ENABLE_USER, so only the false
            // case keeps an enable-user path after the user declines.
            IbKeyMigrateActivity.start(activity, closeOnDecline ? IbKeyMigrateController.Fallback.NO_FALLBACK
                    : IbKeyMigrateController.Fallback.ENABLE_USER);
        }

        @Override
        public Intent buildIntentForUri(Activity activity, Uri uri) {
            return TradingSettingsActivity.intentFromUri(activity, uri);
        }

        @Override
        public Class getPortfolioClass() {
            // A partitioned account gets PartitionedPortfolioActivity, otherwise
            // PortfolioActivity. getPartitionedPortfolioClass always returns the partitioned
            // class, whatever the account state.
            return (TradingControl.getInstance().getReadOnlyState().isPartitioned()) ? PartitionedPortfolioActivity.class : PortfolioActivity.class;
        }

        @Override
        public Class getAccountClass() {
            return AccountActivity.class;
        }

        @Override
        public Class getCalendarClass() {
            return CalendarActivity.class;
        }

        @Override
        public Class getScannersListClass() {
            return ScannersListActivity.class;
        }
    };

    /**
     * The bulletin hooks act only on activities that implement BulletinHost and do nothing for any
     * other activity. The open methods build a NotificationActivity intent tagged with a mode
     * extra and pass it to launchIntent.
     */
    private FyiDialogs fyiProvider = new FyiDialogs() {
        @Override
        public void hideBulletinDialog(Activity pActivity) {
            if (pActivity instanceof BulletinHost) {
                ((BulletinHost) pActivity).hideBulletinDialog();
            }
        }

        @Override
        public void onBulletinsUpdated(Activity pActivity) {
            if (pActivity instanceof BulletinHost) {
                ((BulletinHost) pActivity).onBulletinsUpdated();
            }
        }

        @Override
        public boolean openFyiMenu() {
            // getMainActivityHost may return null, so the bulletin check below is guarded and that
            // case falls through to the FYI action.
            MainActivityHost mainActivityHost = getAppHost().getMainActivityHost();
            // Pending push messages come first, then bulletins, otherwise FYIs
            if (!PushSubscriptionManager.getInstance().hasNoPending()) {
                // Each branch runs on ComponentLocator's current activity and returns
                // performAction's result as it is. With a push pending and bulletins present, only
                // the push action runs.
                return MenuAction.performAction(ComponentLocator.getCurrentActivityInstance(), MenuAction.ActionType.TwsPush);
            }
            if (mainActivityHost != null && mainActivityHost.getStatusCallbacks().hasBulletins()) {
                return MenuAction.performAction(ComponentLocator.getCurrentActivityInstance(), MenuAction.ActionType.Bulletin);
            }
            return MenuAction.performAction(ComponentLocator.getCurrentActivityInstance(), MenuAction.ActionType.Fyi);
        }

        @Override
        public void openFyiScreen(Activity activity, boolean expandLatestUnread) {
            LogUtils.logRecord("IFyiProvider.openFyiScreen(...) expandLatestUnread == " + expandLatestUnread);
            // The target class comes from getScreenRouter, so changing the notification activity
            // in the router moves all three openers at once.
            final Intent intent = new Intent(activity, getScreenRouter().getFyiNotificationClass());
            // The extra keys are plain string literals, so whatever reads this intent must use
            // exactly the same strings.
            intent.putExtra("atws.fyi.notification_mode", FyiType.FYI);
            intent.putExtra("atws.fyi.expand_latest_unread", expandLatestUnread);
            launchIntent(activity, intent);
        }

        @Override
        public void openBulletinScreen(Activity activity, int orderId) {
            LogUtils.logRecord("IFyiProvider.openBulletinScreen(...) expandLatestUnread == ");
            final Intent intent = new Intent(activity, getScreenRouter().getFyiNotificationClass());
            intent.putExtra("atws.fyi.notification_mode", FyiType.BULLETIN);
            // Bulletins carry an order id instead of an expand flag. The id is stored as an int
            // extra under the order key.
            intent.putExtra("atws.act.order.orderId", orderId);
            launchIntent(activity, intent);
        }


        @Override
        public void openTwsPushMessages(Activity pActivity, boolean expandLatestUnread) {
            LogUtils.logRecord("IFyiProvider.openTwsPushMessages");
            final Intent intent = new Intent(pActivity, getScreenRouter().getFyiNotificationClass());
            intent.putExtra("atws.fyi.notification_mode", FyiType.TWS_PUSH);
            // Push messages use their own expand key, separate from the FYI one, so setting one
            // flag does not affect the other view.
            intent.putExtra("atws.ib_push.expand_latest_unread", expandLatestUnread);
            launchIntent(pActivity, intent);
        }

        // When the activity implements PendingActionHost, the launch waits until that host runs
        // the deferred Runnable. The launch then uses whatever activity is current when it runs,
        // which need not be the activity that was passed in.
        private void launchIntent(final Activity activity, final Intent intent) {
            if (activity instanceof PendingActionHost) {
                ((PendingActionHost) activity).runWhenReady(new Runnable() {
                    @Override
                    public void run() {
                        NavMenu.launchWithCollapse(ComponentLocator.getCurrentActivityInstance(), intent);
                    }
                });
            } else {
                NavMenu.launchWithCollapse(ComponentLocator.getCurrentActivityInstance(), intent);
            }
        }

        @Override
        public DialogFragment createBulletinDialog() {
            // Creates a new dialog on every call, so callers own the instance and must show or
            // dismiss it themselves.
            return new BulletinFragmentDialog();
        }
    };

    @Override
    public AppHost getAppHost() {
        // This is resolved again on every call instead of being cached. setAccountCode and
        // setCredentials use the same lookup.
        return SessionClient.configureLoginMonitor();
    }

    @Override
    public PushServices getPushServices() {
        return appEnvironment;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return resourceHelper;
    }

    @Override
    public ActivityProvider getActivityProvider() {
        return activityHooks;
    }

    @Override
    public PersistentStorage getStorage() {
        // Always the PersistentStorageImpl singleton, never a per-bridge store.
        return PersistentStorageImpl.getInstance();
    }

    @Override
    public ScreenRouter getScreenRouter() {
        return activityClasses;
    }

    @Override
    public Activity getCurrentActivity() {
        return ActivityDialogController.getCurrentActivity();
    }

    @Override
    public Class<Activity> getCurrentActivityClass() {
        // Reads the same controller as getCurrentActivity, so the class reflects the activity
        // currently registered there.
        return ActivityDialogController.getCurrentActivityClass();
    }

    @Override
    public Callback getCallback(Object id) {
        return null;
    }

    @Override
    public IntentLauncher getLauncher(Object fragmentType) {
        return null;
    }

    @Override
    public boolean hasAction(SsoAction ssoAction) {
        // The current activity may be null when the app is in the background. That value goes
        // straight to startFullAuthIfNeeded, whose result is returned.
        Activity activity = getCurrentActivity();
        return ActivityUtils.startFullAuthIfNeeded(activity, ssoAction);
    }

    @Override
    public void setAccountCode(String accountCode) {
        // The host is looked up again for each call, so the account goes to whichever AppHost
        // configureLoginMonitor returns at that moment.
        getAppHost().setAccount(accountCode);
    }

    @Override
    public void setCredentials(UserCredentials credentials) {
        getAppHost().setCredentials(credentials);
    }

    @Override
    public FyiDialogs getFyiDialogs() {
        return fyiProvider;
    }

    @Override
    public MessageCodec getCodec() {
        // Returns null until a BaseClient instance exists; otherwise it returns the client's key
        // store as the codec.
        BaseClient client = BaseClient.getInstance();
        return client != null ? client.getKeyStore() : null;
    }

    @Override
    public void post(Runnable r) {
        // On the main thread the Runnable runs at once, before post returns. From any other thread
        // it is queued through BaseTwsPlatform.post, so callers must not assume the work is always
        // deferred.
        if (ViewUtils.isMainThread()) {
            r.run();
        } else {
            BaseTwsPlatform.post(r);
        }
    }

    @Override
    public boolean isReady() {
        return AppPreferences.instance.isRaltaRaExtendedLog();
    }

    @Override
    public void setApplicationType(BaseTwsPlatform.ApplicationType appType) {
        // When no platform exists yet, it is created with the given type. Once one exists, only
        // TwsApp is forwarded to handleApplicationType, and any other type is ignored. For
        // example, if initialization used some other type, a later TwsApp call still reaches
        // handleApplicationType, but a second non-TwsApp call changes nothing.
        TwsPlatform platform = TwsPlatform.getInstance();
        if (platform == null) {
            TwsPlatform.initPlatform(appType);
        } else if (appType == BaseTwsPlatform.ApplicationType.TwsApp) {
            platform.handleApplicationType(appType);
        }
    }
}
