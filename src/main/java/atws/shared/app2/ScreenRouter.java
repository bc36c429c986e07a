package atws.shared.app2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Navigation between screens within the app.
 */
public interface ScreenRouter {

    /**
     * Each getter returns the class of one screen, so callers can build intents without depending
     * on the activities.
     */
    Class<?> getContractDetailsClass();

    Class<?> getOrderEditClass();

    /**
     * Only getLoginActivityClass and getMtaActivityClass are typed to Activity subclasses.
     */
    Class<? extends Activity> getLoginActivityClass();

    Class<?> getMtaClass();

    Class<?> getWatchlistSyncClass();

    Class<?> getComboLegsClass();

    Class<?> getDisplayWheelEditorClass();

    Class<?> getPriceWheelEditorClass();

    Class<?> getIntegerWheelEditorClass();

    Class<?> getBookTraderModifyClass();

    Class<?> getBookTraderOrderEntryClass();

    Class<?> getLiveOrdersClass();

    Class<?> getConditionEditClass();

    Class<?> getQueryContractClass();

    Class<?> getEditFiltersClass();

    Class<?> getScannerClass();

    Class<?> getSelectInstrumentClass();

    Class<?> getSelectScannerTypeClass();

    Class<?> getWebViewClass();

    Class<?> getAlertEditClass();

    Class<?> getLauncherClass();

    Class<?> getMobileTourClass();

    Class<?> getPartitionedPortfolioClass();

    Class<?> getNotificationClass();

    Class<?> getFyiSettingsClass();

    Class<?> getFyiNotificationClass();
    
    Class<? extends Activity> getMtaActivityClass();
    
    Class<?> getIBBotClass();
    
    Class<?> getFilterResultClass();
    
    Class getIbKeyChallengeClass();
    
    Class getIbKeyLandingClass();
    
    Class getIbKeyChallengeSingleClass();
    
    Class getIbKeyCustomerVerificationClass();
    
    Class getOptionExerciseClass();
    
    Class getOptionExerciseListClass();
    
    Class getTradesClass();
    
    Class getOrdersTradesClass();
    
    Class getPortfolioClass();
    
    Class getAccountClass();
    
    Class getCalendarClass();
    
    Class getScannersListClass();

    /**
     * Builds an intent for the screen an incoming URI points to.
     */
    Intent buildIntentForUri(Activity activity, Uri data);

    /** Opens the authenticator's migration; closeOnDecline: declining only closes it, with no fallback flow. */
    void startIbKeyMigration(Activity activity, boolean closeOnDecline);

    /**
     * The intent of the debit card push pre-authorization screen.
     */
    Intent createCardPushIntent(Context context, String accountName, String serverId, String serverResponse, String sessionType);

    /**
     * Starts the IB Key enable-user flow; bioGood tells whether biometrics may be used.
     */
    void startEnableUser(Context context, boolean bioGood);

    /** Whether the second-factor screen offers read-only access: the login's auth offers it (B2FRO) in place of the second factor. */
    boolean isReadOnlyPanelVisible();

    // The names some callers use for the same screens.

    default Class<?> getContractDetailsActivity() { return getContractDetailsClass(); }

    default Class<?> contractDetailsActivity() { return getContractDetailsClass(); }

    default Class<?> contractDetailsActivityClass() { return getContractDetailsClass(); }

    default Class<?> contractDetails() { return getContractDetailsClass(); }

    default Class<?> orderActivity() { return getOrderEditClass(); }

    default Class<?> newOrderActivity() { return getBookTraderOrderEntryClass(); }

    default Class<?> modifyOrderActivity() { return getBookTraderModifyClass(); }

    default Class<?> ordersActivity() { return getLiveOrdersClass(); }

    default Class<?> getOrdersActivity() { return getLiveOrdersClass(); }

    default Class<?> comboLegs() { return getComboLegsClass(); }

    default Class<?> getTradesActivity() { return getTradesClass(); }

    default Class<?> tradeActivityClass() { return getTradesClass(); }

    default Class<?> getMtaActivity() { return getMtaClass(); }

    default Class<?> getTradingAssistantActivity() { return getMtaClass(); }

    default Class<?> getPortfolioActivity() { return getPortfolioClass(); }

    default Class<?> getAccountActivity() { return getAccountClass(); }

    default Class<?> getCalendarActivity() { return getCalendarClass(); }

    default Class<?> getScannersActivity() { return getScannersListClass(); }

    default Class<?> getOptionExerciseActivity() { return getOptionExerciseClass(); }

    default Class<?> getWatchlistActivity() { return getWatchlistSyncClass(); }

    default Class<?> getContractSearchActivity() { return getQueryContractClass(); }

    default Class<?> getSelectContractActivityClass() { return getQueryContractClass(); }

    // The scanner screens' callers name the screen that their step opens: a scanner tapped in the
    // list opens its results, "add" the instrument picker, a picked instrument the type picker, a
    // picked type and "edit scanner" the filter editor.

    default Class<?> getScannerTypePickerActivity() { return getEditFiltersClass(); }

    default Class<?> getScannerEditActivity() { return getScannerClass(); }

    default Class<?> getScannerActivity() { return getSelectInstrumentClass(); }

    default Class<?> getScannerActivityClass() { return getEditFiltersClass(); }

    default Class<?> getInstrumentPickerActivity() { return getSelectScannerTypeClass(); }

    /** The contract search's settings: the security types a search offers. */
    default Class<?> getSettingsActivity() { return getFilterResultClass(); }

    default Class<?> getBotActivityClass() { return getIBBotClass(); }

    default Class<?> getWebActivityClass() { return getWebViewClass(); }

    default Class<?> getConditionEditorClass() { return getConditionEditClass(); }

    default Class<?> getAlertActivity() { return getAlertEditClass(); }

    default Class<?> getLaunchActivity() { return getLauncherClass(); }

    default Class<?> getFyiActivityClass() { return getNotificationClass(); }

    /** The main (launcher) screen the app restarts with. */
    default Class<?> getMainActivityClass() { return getLauncherClass(); }

    /** Its one caller, the intro to the new mobile tour, opens the tour on OK. */
    default Class<?> getMainActivity() { return getMobileTourClass(); }

    default Class<?> getIbKeyActivityClass() { return getIbKeyLandingClass(); }

    default Class<?> getChallengeActivityClass() { return getIbKeyChallengeClass(); }

    default Class<?> getSettingsClass() { return getFyiSettingsClass(); }

}
