/*
 * Builds the entries of a navigation drawer menu from feature flags, build type and session state,
 * and handles taps on them. The constructor runs populateMenu. Its add helpers each create a
 * MenuItem in one group's submenu and give it the next number from nextMenuId. Each helper also
 * attaches an action view and stores a NavItem in navItems under that menu id. navItems is the
 * state the rest of the class shares. onNavItemSelected looks up the tapped entry and routes it by
 * its intent extras. toggleSection and refreshActionViews rebind the action views through the
 * NavItemViewHolder kept in each view's tag. Subclasses decide how a screen is actually shown
 * through showFragment and launchIntentDirectly.
 */
package atws.activity.menu;

import AlvoVik.IbKeyClient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import app.allocation.Account;
import app.allocation.AllocationDataHolder;

import app.LogUtils;
import app.SettingNames;
import app.DeviceIdentity;

import atws.activity.account.AccountActivity;
import atws.activity.alerts.AlertsListActivity;
import atws.activity.base.FragmentMode;
import atws.activity.calendar.CalendarActivity;
import atws.activity.calendar.CalendarFragment;
import atws.activity.config.ConfigurationActivity;
import atws.activity.config.ConfigurationFragment;
import atws.activity.converter.ConverterActivity;
import atws.activity.debug.DebugActivity;
import atws.activity.exercise.OptionExerciseListActivity;
import atws.activity.fyi.NotificationActivity;
import atws.activity.ibbot.IBBotActivity;
import atws.activity.ibbot.IBBotFragment;
import atws.activity.ibkey.challenge.IbKeyChallengeActivity;
import atws.activity.ibkey.debitcard.IbKeyCardPreAuthActivity;
import atws.activity.ibkey.directdebit.IbKeyDdActivity;
import atws.activity.ibkey.enableuser.IbKeyEnableUserActivity;
import atws.activity.ibkey.enableuser.IbKeyRecoveryActivity;
import atws.activity.ibkey.enableuser.IbKeyUuidRecoveryActivity;
import atws.activity.ibkey.migrate.IbKeyMigrateActivity;
import atws.activity.ibkey.migrate.IbKeyMigrateController;
import atws.activity.links.AboutLinksActivity;
import atws.activity.links.AccountLinksActivity;
import atws.activity.links.LinksListActivity;
import atws.activity.liveorders.LiveOrdersActivity;
import atws.activity.mta.MtaActivity;
import atws.activity.news.NewsAndVideoActivity;
import atws.activity.news.NewsListActivity;
import atws.activity.partitions.PartitionedPortfolioActivity;
import atws.activity.portfolio.PortfolioActivity;
import atws.activity.privatelabel.PrivateLabelInfoActivity;
import atws.activity.quotes.QuotesActivity;
import atws.activity.quotes.QuotesFragment;
import atws.activity.rating.RatingActivity;
import atws.activity.scanners.ScannersListActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.activity.swiftorder.SwiftOrderActivity;
import atws.activity.trades.TradesActivity;
import atws.activity.video.VideoActivity;
import atws.app.R;
import atws.app.SessionClient;
import atws.helper.ActivityUtils;
import atws.ibkey.model.BaseIbKeyModel;
import atws.ibkey.model.IbKeyMigration;
import atws.ibkey.model.IbKeyPlatformAccessor;
import atws.shared.app.MainActivityHost;
import atws.shared.app.StatusCodeTracker;
import atws.shared.fyi.FyiType;
import atws.shared.fyi.FyiUnreadTracker;
import atws.shared.raltara.messages.PushSubscriptionManager;
import atws.shared.intro.RatingsIntro;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.sso.SsoAuthenticator;
import atws.shared.ui.component.ChevronDrawable;
import atws.shared.ui.component.ChevronView;
import atws.shared.ui.table.Predicate;
import atws.shared.util.PipHelper;
import atws.shared.util.ViewUtils;

import contract.SecType;

import java.util.HashMap;
import java.util.Set;

import pricing.AllowedFeatures;
import pricing.TradingControl;

import sso.SsoAction;

public abstract class NavMenuBuilder {
    /**
     * Marker intent shared by every section header. onNavItemSelected compares it by identity
     * (==), not by content, so a header is only recognised when it holds this exact instance.
     */
    public static final Intent sectionIntent = new Intent();
    private final LayoutInflater inflater;
    private final Activity activity;
    private final NavigationView navigationView;
    /**
     * Keys are the ids that createMenuItem gives out, so every key has a matching item in
     * navigationView's menu. onNavItemSelected, toggleSection and refreshActionViews all look
     * items up by these keys.
     */
    private final HashMap<Integer, NavItem> navItems = new HashMap<>();
    private final boolean collapseStack;
    /**
     * Starts at 1 and is post-incremented for each created item, so ids are unique within one
     * builder. Each id serves as both the MenuItem id and the navItems key.
     */
    private int nextMenuId = 1;

    /**
     * Static finals, so these strings are resolved once, when the class is initialised, and are
     * shared by every builder instance.
     */
    private final static String tradingAssistantTitle = ResourceLookup.getString(R.string.TRADING_ASSISTANT);
    private final static String portfolioNewsTitle = ResourceLookup.getString(R.string.PORTFOLIO_NEWS);
    private final static String notificationsTitle = ResourceLookup.getString(R.string.NOTIFICATIONS);

    /**
     * Describes the badge drawn in the counter layout. NavItemViewHolder.bind reads every property
     * on each bind. A null or empty counter text makes the badge invisible.
     */
    private interface NavCounter {
        String getCounterText();

        int getTextColor();

        Drawable getBackground();

        int getTextStyle();

        float getTextSize();
    }

    /**
     * Sets the starting checked state for bundle-based items, so that two entries that open the
     * same activity class can be told apart by the WHEEL_EXTRA extra.
     */
    private class WheelExtraFilter implements Predicate<Class<? extends Activity>> {
        String wheelExtra;

        WheelExtraFilter(String wheelExtra) {
            this.wheelExtra = wheelExtra;
        }

        @Override
        public boolean accept(Class<? extends Activity> testedClass) {
            boolean classEqual = activity.getClass().equals(testedClass);
            // True when two things agree: whether the current activity's intent carries a
            // WHEEL_EXTRA string, and whether this filter was built with "WHEEL_EXTRA". Example:
            // the current screen is QueryContractActivity opened with WHEEL_EXTRA. For the order
            // wheel item this gives true == true, so it is checked. For the order ticket item
            // (wheelExtra null) it gives true == false, so it stays unchecked.
            boolean menuExtraMatches = (activity.getIntent().getExtras() != null && activity.getIntent().getExtras().getString("WHEEL_EXTRA") != null) == "WHEEL_EXTRA".equals(wheelExtra);
            return classEqual && menuExtraMatches;
        }
    }

    /**
     * Checks an item only when the current activity's class equals the item's class exactly; a
     * subclass does not match. Items created with a null class, such as the upgrade and feedback
     * entries, are never checked, because equals(null) is false.
     */
    private class ActivityClassFilter implements Predicate<Class<? extends Activity>> {
        @Override
        public boolean accept(Class<? extends Activity> testedClass) {
            return activity.getClass().equals(testedClass);
        }
    }

    /**
     * Badge for the IBot entry. The text is the status code of the main host's price ladder, with
     * a bold red style.
     */
    private static class FyiCounter implements NavCounter {
        @Override
        public int getTextColor() {
            return ResourceLookup.getColor(R.color.primary_text_dark);
        }

        @Override
        public Drawable getBackground() {
            return ResourceLookup.getDrawable(R.drawable.nav_counter_red_bg);
        }

        @Override
        public int getTextStyle() {
            return Typeface.BOLD;
        }

        @Override
        public float getTextSize() {
            // bind applies this value with COMPLEX_UNIT_PX, so it is treated as a pixel size.
            return ResourceLookup.getDimensionPixels(R.dimen.nav_counter_text_size);
        }

        @Override
        public String getCounterText() {
            StatusCodeTracker priceLadder = ComponentLocator.getAppHost().getMainActivityHost().getPriceLadder();
            // A missing price ladder counts as code 0. Example: code 3 gives the text "3", while 0
            // or a negative code gives null, which hides the badge.
            int statusCode = priceLadder != null ? priceLadder.getStatusCode() : 0;
            return statusCode > 0 ? Integer.toString(statusCode) : null;
        }
    }

    /**
     * Badge that shows the NEW_ALL_CAPS text while a subclass's isShown is true. The background
     * and text colour are resolved once, when the instance is built. Size and text are looked up
     * on every bind.
     */
    private static abstract class NewFeatureCounter implements NavCounter {
        private final Drawable background = ResourceLookup.getDrawable(R.drawable.nav_new_feature_orange_bg);
        private final int textColor = ResourceLookup.getColor(R.color.primary_text_light);

        @Override
        public int getTextColor() {
            return textColor;
        }

        @Override
        public Drawable getBackground() {
            return background;
        }

        @Override
        public int getTextStyle() {
            return Typeface.NORMAL;
        }

        @Override
        public float getTextSize() {
            return ResourceLookup.getDimensionPixels(R.dimen.nav_counter_text_small_size);
        }

        @Override
        public String getCounterText() {
            // Returning null hides the badge once the feature is no longer pending.
            return isShown() ? ResourceLookup.getString(R.string.NEW_ALL_CAPS) : null;
        }

        protected abstract boolean isShown();
    }

    /**
     * Collapsible groups of menu rows. value is the key under which PersistentSettings stores
     * whether the group is expanded, so changing a value makes the stored state be read from a
     * different key.
     */
    private enum NavSection {
        FEEDBACK(0);

        final int value;

        int getValue() {
            return value;
        }

        NavSection(int val) {
            value = val;
        }
    }

    /**
     * Model of one menu row. It holds the intent to launch, an optional fragment class shown in
     * place of that intent, an optional badge counter, its leaf or section type and the section it
     * belongs to. For a section header, checked means expanded. Equality depends on key alone,
     * which is the row title.
     */
    protected static class NavItem {
        private final String key;
        private final Intent intent;
        private final NavItemType type;
        private final NavSection section;
        private Class<? extends Fragment> fragmentClass;
        private NavCounter counter;
        private boolean checked;
        private String trackingName;

        Intent getIntent() {
            return intent;
        }

        Class<? extends Fragment> getFragmentClass() {
            return fragmentClass;
        }

        /**
         * A SECTION row only expands or collapses its group. A LEAF row is one that opens
         * something when tapped.
         */
        enum NavItemType {
            LEAF, SECTION;

            public boolean isSection() {
                return this == SECTION;
            }

            public boolean isLeaf() {
                return this == LEAF;
            }

            /**
             * Only a leaf opens a screen; a section just expands.
             */
            public boolean opensActivity() {
                return isLeaf();
            }
        }

        public boolean isChecked() {
            return checked;
        }

        public NavItemType getType() {
            return type;
        }

        NavSection getSection() {
            return section;
        }

        String getTrackingName() {
            return trackingName;
        }

        void setFragmentClass(Class<? extends Fragment> fragmentClass) {
            this.fragmentClass = fragmentClass;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        /**
         * Leaf row with no counter and no section. It chains to the six-argument constructor, so
         * the tracking name is filled in there.
         */
        NavItem(String keyVal, Intent intent, String trackingName) {
            this(keyVal, null, intent, NavItemType.LEAF, null, trackingName);
        }

        /**
         * Used for feedback rows, where a section and a non-leaf type must be given.
         */
        NavItem(String keyVal, Intent intent, NavItemType type, NavSection section, String trackingName) {
            this(keyVal, null, intent, type, section, trackingName);
        }

        /**
         * Sets every field except trackingName, which stays null unless the six-argument
         * constructor fills it.
         */
        NavItem(String keyVal, NavCounter counter, Intent intent, NavItemType type, NavSection section) {
            key = keyVal;
            this.intent = intent;
            this.counter = counter;
            this.type = type;
            this.section = section;
        }

        NavItem(String keyVal, NavCounter counter, Intent intent, NavItemType type, NavSection section, String trackingName) {
            this(keyVal, counter, intent, type, section);
            // A null or empty tracking name becomes the literal "NULL", so the content description
            // set from it is never null. addRegisterSecondFactorItem and the combined banking item
            // both pass null and so end up with "NULL".
            if (LogUtils.isEmpty((CharSequence) trackingName)) {
                this.trackingName = "NULL";
            } else {
                this.trackingName = trackingName;
            }
        }

        NavItem(String keyVal, NavCounter counter, Intent intent, String trackingName) {
            this(keyVal, counter, intent, NavItemType.LEAF, null, trackingName);
        }

        NavCounter getCounter() {
            return counter;
        }


        /**
         * Depends on key alone, matching equals: a null key gives 31, otherwise 31 plus the key's
         * hash. Two rows with the same title are therefore equal and hash alike.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result;
            result = (key == null) ? 0 : key.hashCode();
            result = prime + result;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof NavItem)) {
                return false;
            }
            NavItem item = (NavItem) obj;
            return LogUtils.equalsNullSafe(key, item.key);
        }
    }

    /**
     * Returns the live map, not a copy, so subclasses see and affect the same state used by tap
     * handling.
     */
    protected HashMap<Integer, NavItem> getItems() {
        return navItems;
    }

    /**
     * Called by openItem for rows that have a fragment class when single-fragment mode is off.
     */
    protected abstract void showFragment(Class<? extends Fragment> fragmentClass);

    public abstract void launchIntent(Intent intent);

    /**
     * Launches the intent directly, without a fragment.
     */
    protected abstract void launchIntentDirectly(Intent intent);

    /**
     * populateMenu runs before collapseStack is assigned; it never reads that field, only openItem
     * does, on later taps. navigationView's menu must already contain the trade, monitor and app
     * settings groups with submenus, because createMenuItem calls findItem(groupId).getSubMenu().
     */
    NavMenuBuilder(Activity context, NavigationView navigationView) {
        inflater = LayoutInflater.from(context);
        activity = context;
        this.navigationView = navigationView;
        populateMenu(context);
        collapseStack = FragmentMode.isSingleFragmentMode();
    }

    /**
     * Adds rows in a fixed order, group by group. Read-only trading state, the session client,
     * preferences and build type decide which rows exist. Rows added later get higher ids.
     */
    private void populateMenu(Context context) {
        TradingControl control = TradingControl.getInstance();
        AllowedFeatures state = control.getReadOnlyState();
        SessionClient ssoManager = SessionClient.configureLoginMonitor();
        //add trading items
        Bundle bundle = new Bundle();
        // This bundle is shared with the order ticket row only. Later rows get a fresh Bundle
        // before reuse, so extras do not leak between rows.
        bundle.putBoolean("atws.intent.collapse.stack.on.done", Boolean.TRUE);
        addItemWithBundle(ResourceLookup.getString(R.string.ORDER_TICKET), R.drawable.orderticket, QueryContractActivity.class, bundle, "OrderTicket", R.id.trade_group);
        // The order wheel is offered only when the allocation query returns fewer than two entries
        // and the current account is null or not pending.
        if (hasAtMostOneAccount() && isSessionInactive()) {
            bundle = new Bundle();
            String wheelExtra = "WHEEL_EXTRA";
            bundle.putString(wheelExtra, wheelExtra);
            bundle.putBoolean("atws.intent.collapse.stack.on.done", Boolean.TRUE);
            bundle.putString("atws.selectcontract.redirect_to", SwiftOrderActivity.class.getName());
            // Both security type codes are passed as a string array filter to the contract
            // selection screen. The company search types come from the joined codes of all order
            // security types.
            bundle.putStringArray("atws.form.selectcontract.secTypeFilter", new String[]{SecType.INDEX.toString(), SecType.BAG.toString()});
            bundle.putString("atws.form.selectcontract.companySearchSecTypes", SecType.joinCodes(SecType.getOrderTypes()));
            addItemWithBundle(ResourceLookup.getString(R.string.ORDER_WHEEL), R.drawable.orderwheel, QueryContractActivity.class, bundle, "OrderWheel", R.id.trade_group);
        }
        addItem(ResourceLookup.getString(R.string.PORTFOLIO), R.drawable.portfolio, state.isPartitionPortfolio() ? PartitionedPortfolioActivity.class : PortfolioActivity.class, "Portfolio", R.id.trade_group);
        if (state.isIbBot()) {
            // The add helpers return the NavItem that is already stored in navItems, so setting
            // the fragment class afterwards still affects tap handling.
            addCounterItemWithTags(ResourceLookup.getString(R.string.IBOT), R.drawable.ibmarketb, new FyiCounter(), IBBotActivity.class, null, null, "IBot", R.id.trade_group).setFragmentClass(IBBotFragment.class);
        }
        if (control.getReadOnlyState().isFxConversion()) {
            bundle = new Bundle();
            bundle.putString("no_collapse", "true");
            bundle.putString("CONVERT_EXTRA", "CONVERT_EXTRA");
            // The counter is null, so this row's badge stays invisible. CONVERT_EXTRA sends taps
            // through the full-authentication check in onNavItemSelected.
            addCounterItemWithBundle(ResourceLookup.getString(R.string.CONVERT_CURRENCY), R.drawable.orderticket, null, ConverterActivity.class, bundle, SettingNames.defaultTitle, R.id.trade_group);
        }

        //add monitor items
        addItem(ResourceLookup.getString(R.string.ACCOUNT), R.drawable.account, AccountActivity.class, "Account", R.id.monitor_group);
        addItem(ResourceLookup.getString(R.string.WATCHLISTS), R.drawable.watchlist, QuotesActivity.class, "Watchlists", R.id.monitor_group).setFragmentClass(QuotesFragment.class);
        if (state.isShowCombinedOrders()) {
            bundle = new Bundle();
            bundle.putBoolean("atws.activity.search.resetFilter", true);
            // The activity class comes from the activity provider. asSubclass throws
            // ClassCastException if it is not an Activity subclass.
            addCounterItemWithBundle(ResourceLookup.getString(R.string.ORDERS_AND_TRADES), R.drawable.orders, null, ComponentLocator.getActivityProvider().getOrdersAndTradesActivity().asSubclass(Activity.class), bundle, "TradesAndTrades", R.id.monitor_group);
        } else {
            addItem(ResourceLookup.getString(R.string.ORDERS), R.drawable.orders, LiveOrdersActivity.class, "Orders", R.id.monitor_group);
            addItem(ResourceLookup.getString(R.string.TRADES), R.drawable.trades, TradesActivity.class, "Trades", R.id.monitor_group);
        }
        addAccountManagementItem();
        if (state.isOptionExercise()) {
            addItem(ResourceLookup.getString(R.string.OPTION_EXERCISE), R.drawable.option_ex, OptionExerciseListActivity.class, "OptionExercise", R.id.monitor_group);
        }
        addItem(ResourceLookup.getString(R.string.SCANNERS), R.drawable.scanner, ScannersListActivity.class, "Scanners", R.id.monitor_group);
        // Badge priority: a pending push shows a fixed two-letter text with dark text on red.
        // Otherwise an unread bulletin shows "!" with light text on yellow. Failing both, it shows
        // the FyiUnreadTracker text on red, which is hidden when that text is null or empty.
        if (state.isFyi()) {
            NavCounter fyiCounter = new NavCounter() {

                private final int darkText = ResourceLookup.getColor(R.color.primary_text_dark);
                private final int lightText = ResourceLookup.getColor(R.color.primary_text_light);

                private final Drawable yellowBackground = ResourceLookup.getDrawable(R.drawable.nav_counter_yellow_bg);
                private final Drawable redBackground = ResourceLookup.getDrawable(R.drawable.nav_counter_red_bg);

                @Override
                public String getCounterText() {
                    if (hasPushPending()) {
                        return "IB";
                    }
                    return hasUnreadFyi() ? "!" : FyiUnreadTracker.getInstance().getText();
                }

                @Override
                public int getTextColor() {
                    if (hasPushPending()) {
                        return darkText;
                    }
                    return hasUnreadFyi() ? lightText : darkText;
                }

                @Override
                public Drawable getBackground() {
                    if (hasPushPending()) {
                        return redBackground;
                    }
                    return hasUnreadFyi() ? yellowBackground : redBackground;
                }

                @Override
                public int getTextStyle() {
                    return Typeface.BOLD;
                }

                @Override
                public float getTextSize() {
                    return ResourceLookup.getDimension(R.dimen.nav_counter_text_size);
                }


                // With no main activity host, this counts as having no unread bulletin.
                private boolean hasUnreadFyi() {
                    MainActivityHost host = ComponentLocator.getAppHost().getMainActivityHost();
                    return host != null && !host.getStatusCallbacks().hasNoVisibleBulletin();
                }

                private boolean hasPushPending() {
                    return !PushSubscriptionManager.getInstance().hasNoPending();
                }
            };
            // The NOTIFICATION extra makes taps go through openFyiItem, which chooses the screen
            // mode with the same priority the badge uses.
            addCounterItemWithTags(notificationsTitle, R.drawable.fyi, fyiCounter, NotificationActivity.class, "NOTIFICATION", "NOTIFICATION", "Notifications", R.id.monitor_group);
        }
        if (ssoManager.isTradingAssistantEnabled()) {
            addItem(tradingAssistantTitle, R.drawable.tradingassistant, MtaActivity.class, "MTA", R.id.monitor_group);
        }
        if (ssoManager.isAlertsEnabled()) {
            addItem(ResourceLookup.getString(R.string.ALERTS), R.drawable.alerts, AlertsListActivity.class, "Alerts", R.id.monitor_group);
        }
        if (state.isCalendarEnabled()) {
            // The badge shows while the "CALENDAR" intro is pending. A tap marks that intro done
            // through CALENDAR_EXTRA, so the next bind hides the badge.
            NewFeatureCounter calendarCounter = new NewFeatureCounter() {
                @Override
                protected boolean isShown() {
                    return SessionClient.configureLoginMonitor().getIntroManager().isPending("CALENDAR");
                }
            };
            addCounterItemWithTags(ResourceLookup.getString(R.string.CALENDAR), R.drawable.calendar, calendarCounter, CalendarActivity.class, "CALENDAR_EXTRA", "CALENDAR_EXTRA", "Calendar", R.id.monitor_group).setFragmentClass(CalendarFragment.class);
        }
        if (state.isNewsEnabled()) {
            if (state.isNewsAndVideoEnabled()) {
                NewFeatureCounter counter = new NewFeatureCounter() {
                    @Override
                    protected boolean isShown() {
                        return SessionClient.configureLoginMonitor().getIntroManager().isPending("NEW_AND_VIDEO");
                    }
                };

                // On API 26 or later with picture-in-picture support, video and portfolio news
                // become two rows; otherwise one combined row is added. Every news and video
                // variant with a counter carries NEWS_AND_VIDEO_EXTRA, so tapping it marks the
                // "NEW_AND_VIDEO" intro done, which is the same key the counter checks.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && PipHelper.isPipSupported()) {
                    bundle = new Bundle();
                    bundle.putString("no_collapse", "true");
                    bundle.putString("NEWS_AND_VIDEO_EXTRA", "NEWS_AND_VIDEO_EXTRA");
                    addCounterItemWithBundle(ResourceLookup.getString(R.string.VIDEO), R.drawable.video, counter, VideoActivity.class, bundle, "Video", R.id.monitor_group);
                    addItem(portfolioNewsTitle, R.drawable.portnews, NewsListActivity.class, "PortfolioNews", R.id.monitor_group);
                } else {
                    addCounterItemWithTags(ResourceLookup.getString(R.string.NEWS_AND_VIDEO), R.drawable.portnews, counter, NewsAndVideoActivity.class, "NEWS_AND_VIDEO_EXTRA", "NEWS_AND_VIDEO_EXTRA", "NewsAndVideo", R.id.monitor_group);
                }
            }
            else {
                addItem(portfolioNewsTitle, R.drawable.portnews, NewsListActivity.class, "PortfolioNews", R.id.monitor_group);
            }
        }

        addResearchItem();

        // The second-factor rows need both the preference and alerts to be enabled. An activated
        // app gets the authenticate and banking rows; otherwise it gets the single registration
        // row.
        if (AppPreferences.instance.isIbKeyInNavmenu() && ssoManager.isAlertsEnabled()) {
            final boolean online = BaseIbKeyModel.isOnline();
            final IbKeyPlatformAccessor platform = new IbKeyPlatformAccessor(ComponentLocator.getAppSettings().getPlatformContext());
            if (IbKeyClient.isAppActivatedLite2(online, platform)) {
                addItemWithTags(ResourceLookup.getString(R.string.AUTHENTICATE), R.drawable.authenticate, IbKeyChallengeActivity.class, "no_collapse", "true", "Authenticate", R.id.app_settings_group);

                final boolean isDebitCardAllowed = TradingControl.getInstance().getReadOnlyState().isDebitCardAllowed(online, platform);
                final boolean isDirectDebitAllowed = TradingControl.getInstance().getReadOnlyState().isDirectDebitAllowed(online, platform);
                // At most one banking row is added: a combined row when both flags are set, a row
                // for whichever single flag is set, and none when both are false.
                if (isDebitCardAllowed && isDirectDebitAllowed) {
                    addItemWithTags(ResourceLookup.getString(R.string.IBKEY_DEBITCARD_BANKING_TITLE), R.drawable.banking, IbKeyCardPreAuthActivity.class, "no_collapse", "true", null, R.id.app_settings_group);
                } else if (isDebitCardAllowed) {
                    addItemWithTags(ResourceLookup.getString(R.string.AUTHORIZE_DEBIT_CARD), R.drawable.debitcard, IbKeyCardPreAuthActivity.class, "no_collapse", "true", "Authorize debit card", R.id.app_settings_group);
                } else if (isDirectDebitAllowed) {
                    addItemWithTags(ResourceLookup.getString(R.string.IBKEY_DIRECTDEBIT_TITLE), R.drawable.directdebit, IbKeyDdActivity.class, "no_collapse", "true", "Authorize debit card", R.id.app_settings_group);
                }
            } else {
                addRegisterSecondFactorItem();
            }
        }
        addItem(ResourceLookup.getString(R.string.CONFIGURATION), R.drawable.config, ConfigurationActivity.class, "Configuration", R.id.app_settings_group).setFragmentClass(ConfigurationFragment.class);

        addHelpItem();
        //add UPGRADE item
        if (LogUtils.isNotEmpty(ssoManager.getUpgradeUrl())) {
            Intent intent = new Intent();
            intent.putExtra("UPGRADE", "UPGRADE");
            NavItem item = new NavItem(ResourceLookup.getString(R.string.UPGRADE), intent, "Upgrade");
            MenuItem menuItem = createMenuItem(R.drawable.ib_icon, R.id.app_settings_group, item.key, null);
            // The resource icon is replaced by the session-supplied bitmap only on a release
            // build, and only when that bitmap is present.
            if (TradingControl.isReleaseBuild() && ssoManager.getUpgradeIcon() != null) {
                menuItem.setIcon(new BitmapDrawable(context.getResources(), ssoManager.getUpgradeIcon()));
            }
            menuItem.setActionView(createActionView(item));
            navItems.put(menuItem.getItemId(), item);
        }

        // The feedback header uses sectionIntent and the SECTION type. Its checked state starts
        // from the stored expanded flag, which counts as collapsed when there are no user
        // settings. Each child row starts visible only when the section is expanded, and
        // toggleSection changes this later.
        if (RatingsIntro.canShowRatings()) {
            final PersistentSettings settings = UserPersistentStorage.getUserSettings();
            final boolean isFeedbackShown = settings != null && settings.isSectionExpanded(NavSection.FEEDBACK.getValue());

            NavItem feedback = new NavItem(ResourceLookup.getString(R.string.FEEDBACK), sectionIntent, NavItem.NavItemType.SECTION, NavSection.FEEDBACK, "Feedback");
            feedback.setChecked(isFeedbackShown);

            MenuItem section = createMenuItem(R.drawable.feedback, R.id.app_settings_group, ResourceLookup.getString(R.string.FEEDBACK), null);
            section.setActionView(createActionView(feedback));
            navItems.put(section.getItemId(), feedback);


            Intent ratingIntent = ActivityUtils.createIntent(context, RatingActivity.class);
            ratingIntent.putExtra("no_collapse", "true");
            // The resource string is formatted with a placeholder argument, which becomes the tile
            // title and the NavItem key.
            final String tileText = ResourceLookup.getStringWithArg(R.string.DO_YOU_LIKE_IB_TWS, "${mobileTws}");
            NavItem item = new NavItem(tileText, ratingIntent, NavItem.NavItemType.LEAF, NavSection.FEEDBACK, "Like");
            MenuItem createMenuItem = createMenuItem(R.drawable.rate, R.id.app_settings_group, tileText, null);
            createMenuItem.setActionView(createActionView(item));
            createMenuItem.setVisible(isFeedbackShown);
            navItems.put(createMenuItem.getItemId(), item);


            // IBOT_FEEDBACK makes a tap run the feedback SSO action rather than launch this
            // intent.
            Intent feedbackIntent = new Intent();
            feedbackIntent.putExtra("IBOT_FEEDBACK", "IBOT_FEEDBACK");
            item = new NavItem(ResourceLookup.getString(R.string.PROVIDE_FEEDBACK), feedbackIntent, NavItem.NavItemType.LEAF, NavSection.FEEDBACK, "IBotFeedback");
            createMenuItem = createMenuItem(R.drawable.featurerequest, R.id.app_settings_group, ResourceLookup.getString(R.string.PROVIDE_FEEDBACK), null);
            createMenuItem.setActionView(createActionView(item));
            createMenuItem.setVisible(isFeedbackShown);
            navItems.put(createMenuItem.getItemId(), item);


            // The BETA_VERSION_EXTRA value is an int, and onNavItemSelected matches it by key
            // presence with containsKey.
            if (!ViewUtils.isBetaBuild()) {
                feedbackIntent = new Intent();
                feedbackIntent.putExtra("BETA_VERSION_EXTRA", 1);
                item = new NavItem(ResourceLookup.getString(R.string.BETA_VERSION), feedbackIntent, NavItem.NavItemType.LEAF, NavSection.FEEDBACK, "Feedback");
                createMenuItem = createMenuItem(R.drawable.beta, R.id.app_settings_group, ResourceLookup.getString(R.string.BETA_VERSION), null);
                createMenuItem.setActionView(createActionView(item));
                createMenuItem.setVisible(isFeedbackShown);
                navItems.put(createMenuItem.getItemId(), item);
            }
        }

        // Requires both the debug menu preference and a debug device.
        if (AppPreferences.instance.isDebugMenuEnabled() && DeviceIdentity.getInstance().isDebugDevice()) {
            addItem("Debug", R.drawable.config, DebugActivity.class, "DebugSettings", R.id.app_settings_group);
        }
    }

    /**
     * The three flags are read once, when the menu is built, and both the counter and the intent
     * use those captured values.
     */
    private void addRegisterSecondFactorItem() {
        final boolean isUuidChanged = AppPreferences.instance.isUuidChanged();
        final boolean isIbKeyMigrationAvailable = IbKeyMigration.isMigrationAvailable();
        final boolean isRecoveryAvailableViaView = IbKeyMigration.isRecoveryAvailable(false);
        NavCounter alertCounter = new NavCounter() {
            private final Drawable redBackground = ResourceLookup.getDrawable(R.drawable.nav_counter_red_bg);
            private final int darkText = ResourceLookup.getColor(R.color.primary_text_dark);


            @Override
            public String getCounterText() {
                // Shows "!" when any of the three flags is true, and null otherwise, which hides
                // the badge.
                return !isUuidChanged && !isIbKeyMigrationAvailable && !isRecoveryAvailableViaView ? null : "!";
            }

            @Override
            public int getTextColor() {
                return darkText;
            }

            @Override
            public Drawable getBackground() {
                return redBackground;
            }

            @Override
            public int getTextStyle() {
                return Typeface.BOLD;
            }

            @Override
            public float getTextSize() {
                return ResourceLookup.getDimension(R.dimen.nav_counter_text_size);
            }
        };
        // The intent is chosen in priority order: UUID changed, then migration, then recovery,
        // then plain enable-user. Example: UUID unchanged, no migration, recovery available gives
        // IbKeyRecoveryActivity and an "!" badge. When migration is available, the recovery flag
        // only picks the migrate screen's fallback.
        Intent intent;
        if (isUuidChanged) {
            intent = IbKeyUuidRecoveryActivity.createIntent(inflater.getContext(), true);
        } else if (isIbKeyMigrationAvailable) {
            intent = IbKeyMigrateActivity.createIntent(inflater.getContext(), isRecoveryAvailableViaView ? IbKeyMigrateController.Fallback.RECOVERY : IbKeyMigrateController.Fallback.ENABLE_USER);
        } else if (isRecoveryAvailableViaView) {
            intent = IbKeyRecoveryActivity.createIntent(inflater.getContext(), true);
        } else {
            intent = new Intent(inflater.getContext(), IbKeyEnableUserActivity.class);
        }

        intent.putExtra("no_collapse", "true");

        final String title = ResourceLookup.getString(R.string.REGISTER_SECOND_FACTOR);
        // The tracking name is null, so it becomes "NULL" and serves as the content description.
        final NavItem navItem = new NavItem(title, alertCounter, intent, null);
        MenuItem menuItem = createMenuItem(R.drawable.authenticate, R.id.app_settings_group, title, null);
        menuItem.setActionView(createActionView(navItem));
        menuItem.getActionView().setContentDescription(navItem.getTrackingName());
        navItems.put(menuItem.getItemId(), navItem);
    }

    /**
     * Adds the Help item: the private label info page for release builds, otherwise the about links page.
     */
    private void addHelpItem() {
        final TradingControl tradingControl = TradingControl.getInstance();
        if (tradingControl.isFullyConnected()) {
            final String title = ResourceLookup.getString(R.string.HELP);
            final int imageRes = R.drawable.help;
            final int groupId = R.id.app_settings_group;

            if (TradingControl.isReleaseBuild()) {
                addItem(title, imageRes, PrivateLabelInfoActivity.class, "Help", groupId);
            } else if (tradingControl.isTradingAllowed()) {
                addItem(title, imageRes, AboutLinksActivity.class, "Help", groupId);
            }
        }
    }

    /**
     * Added only on non-release builds where the app host does not hide account management.
     */
    private void addAccountManagementItem() {
        if (!TradingControl.isReleaseBuild() && !ComponentLocator.getAppHost().isAccountManagementHidden()) {
            addItem(ResourceLookup.getString(R.string.ACCOUNT_MANAGEMENT), R.drawable.manage_account, AccountLinksActivity.class, "AccountManagement", R.id.monitor_group);
        }
    }

    /**
     * On non-release builds, opens the links list with the links type extra set to "Research".
     */
    private void addResearchItem() {
        if (!TradingControl.isReleaseBuild()) {
            addItemWithTags(ResourceLookup.getString(R.string.RESEARCH), R.drawable.marketbrief, LinksListActivity.class, "atws.activity.links.linksType", "Research", "Research", R.id.monitor_group);
        }
    }

    /**
     * A plain leaf row: no extra, no counter, and checked by exact class match.
     */
    private NavItem addItem(String title, int imageRes, Class<? extends Activity> clazz, String trackingName, int groupId) {
        return addItemWithTags(title, imageRes, clazz, null, (String) null, trackingName, groupId);
    }

    private NavItem addItemWithTags(String title, int imageRes, Class<? extends Activity> clazz, String extraName, String extraValue, String trackingName, int groupId) {
        // The extra name and value may both be null, as they are for addItem.
        Intent intent = ActivityUtils.createIntentWithExtra(inflater.getContext(), clazz, extraName, extraValue);
        intent.putExtra("from_nav_menu", true);
        NavItem item = new NavItem(title, intent, trackingName);
        MenuItem createMenuItem = createMenuItem(imageRes, groupId, title, clazz);
        // The dummy action view gets no NavItemViewHolder tag, so refreshActionViews skips it and
        // these rows never show a badge.
        createMenuItem.setActionView(inflater.inflate(R.layout.nav_menu_action_dummy, null, false));
        createMenuItem.getActionView().setContentDescription(item.getTrackingName());
        navItems.put(createMenuItem.getItemId(), item);
        return item;
    }

    /**
     * Every bundle row also gets no_collapse, and its checked state comes from WheelExtraFilter.
     * bundle must be non-null, because its WHEEL_EXTRA string is read here.
     */
    private NavItem addItemWithBundle(String title, int imageRes, Class<? extends Activity> clazz, Bundle bundle, String trackingName, int groupId) {
        Intent intent = ActivityUtils.createIntentWithBundle(inflater.getContext(), clazz, bundle);
        intent.putExtra("from_nav_menu", true);
        intent.putExtra("no_collapse", "true");
        NavItem item = new NavItem(title, intent, trackingName);
        MenuItem createMenuItem = createMenuItem(imageRes, groupId, title, clazz, new WheelExtraFilter(bundle.getString("WHEEL_EXTRA")));
        createMenuItem.setActionView(createActionView(item));
        createMenuItem.getActionView().setContentDescription(item.getTrackingName());
        navItems.put(createMenuItem.getItemId(), item);
        return item;
    }

    /**
     * Like addItemWithTags, but the counter action view is bound to a holder, so the badge appears
     * and later refreshes update it.
     */
    private NavItem addCounterItemWithTags(String title, int image, NavCounter counter, Class<? extends Activity> clazz, String extraName, String extraValue, String trackingName, int groupId) {
        Intent intent = ActivityUtils.createIntentWithExtra(inflater.getContext(), clazz, extraName, extraValue);
        intent.putExtra("from_nav_menu", true);
        NavItem item = new NavItem(title, counter, intent, trackingName);
        MenuItem createMenuItem = createMenuItem(image, groupId, title, clazz);
        createMenuItem.setActionView(createActionView(item));
        createMenuItem.getActionView().setContentDescription(item.getTrackingName());
        navItems.put(createMenuItem.getItemId(), item);
        return item;
    }

    /**
     * Bundle variant with a counter. It is checked by plain class match, and unlike
     * addItemWithBundle it does not add no_collapse.
     */
    private NavItem addCounterItemWithBundle(String title, int image, NavCounter counter, Class<? extends Activity> clazz, Bundle bundle, String trackingName, int groupId) {
        Intent intent = ActivityUtils.createIntentWithBundle(inflater.getContext(), clazz, bundle);
        intent.putExtra("from_nav_menu", true);
        NavItem item = new NavItem(title, counter, intent, trackingName);
        MenuItem createMenuItem = createMenuItem(image, groupId, title, clazz);
        createMenuItem.setActionView(createActionView(item));
        createMenuItem.getActionView().setContentDescription(item.getTrackingName());
        navItems.put(createMenuItem.getItemId(), item);
        return item;
    }

    /**
     * Default overload: the item is checked when the current activity's class equals clazz.
     */
    private MenuItem createMenuItem(int imageRes, final int groupId, String title, Class<? extends Activity> clazz) {
        return createMenuItem(imageRes, groupId, title, clazz, new ActivityClassFilter());
    }

    private MenuItem createMenuItem(int imageRes, final int groupId, String title, Class<? extends Activity> clazz, Predicate<Class<? extends Activity>> filter) {
        // Ids come from the post-increment, so the first row gets 1. Inside the submenu every row
        // uses group 0 and order 0.
        MenuItem menuItem = navigationView.getMenu().findItem(groupId).getSubMenu().add(0, nextMenuId++, 0, title).setCheckable(true);
        menuItem.setIcon(imageRes);
        menuItem.setChecked(filter.accept(clazz));
        return menuItem;
    }

    /**
     * Sections get the chevron layout and leaves get the counter layout. The holder is stored as
     * the view's tag, so toggleSection and refreshActionViews can rebind without new lookups.
     */
    private View createActionView(NavItem item) {
        final View result = inflater.inflate(item.getType().isSection() ? R.layout.nav_menu_action_chevron : R.layout.nav_menu_action_counter, null, false);
        NavItemViewHolder holder = new NavItemViewHolder(result);
        result.setTag(holder);
        holder.bind(item);
        return result;
    }

    /**
     * Only one of the two views exists in a given layout, and findViewById returns null for the
     * other, so bind checks each for null.
     */
    static class NavItemViewHolder {
        private final TextView counterView;
        private final ChevronView chevronView;

        NavItemViewHolder(View view) {
            counterView = (TextView) view.findViewById(R.id.counter);
            chevronView = (ChevronView) view.findViewById(R.id.chevron);
        }

        void bind(NavItem item) {
            if (counterView != null) {
                final NavCounter counter = item.getCounter();
                // INVISIBLE rather than GONE keeps the badge's space in the row. The style is
                // still applied whenever a counter exists, even if its text is currently empty.
                counterView.setVisibility(counter != null && !LogUtils.isEmpty((CharSequence) counter.getCounterText()) ? View.VISIBLE : View.INVISIBLE);
                if (counter != null) {
                    counterView.setText(counter.getCounterText());
                    counterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, counter.getTextSize());
                    counterView.setTextColor(counter.getTextColor());
                    counterView.setBackground(counter.getBackground());
                    // Keeps the current typeface family and changes only its style, bold or
                    // normal.
                    counterView.setTypeface(counterView.getTypeface(), counter.getTextStyle());
                }
            }

            if (chevronView != null) {
                // An expanded section points its chevron down; a collapsed one points it right.
                chevronView.setDirection(item.isChecked() ? ChevronDrawable.Direction.DOWN : ChevronDrawable.Direction.RIGHT);
            }
        }
    }

    /**
     * The sectionIntent identity test comes first. After that, extras are tested in a fixed order
     * and the first match decides what happens. A row without extras, or with extras that match
     * none of the keys, opens through openItem.
     */
    protected void onNavItemSelected(MenuItem menuItem) {
        final NavItem item = navItems.get(menuItem.getItemId());
        final Intent intent = item.getIntent();
        final Bundle itemExtras = intent.getExtras();

        if (intent == sectionIntent) {
            toggleSection(navItems.get(menuItem.getItemId()).section);
        } else if (itemExtras != null) {
            if (itemExtras.get("UPGRADE") != null) {
                SessionClient.configureLoginMonitor().startUpgrade();
            } else if (itemExtras.get("LOGOUT") != null) {
                // Unless the session client skips confirmation, a dialog is shown through the
                // activity by its numeric id; otherwise the app logs out at once.
                if (!SessionClient.configureLoginMonitor().skipsLogoutConfirmation()) {
                    activity.showDialog(3);
                } else {
                    SessionClient.configureLoginMonitor().initFyiAndAppData().logout();
                }
            } else if (itemExtras.containsKey("BETA_VERSION_EXTRA")) {
                SessionClient.configureLoginMonitor().openUrl("https://play.google.com/apps/testing/atws.app", false);
                RatingsIntro.logUserFeedback("BETA");
            } else if (itemExtras.get("NOTIFICATION") != null) {
                openFyiItem(item.getFragmentClass(), intent);
            } else if (itemExtras.get("WHEEL_EXTRA") != null || itemExtras.get("CONVERT_EXTRA") != null) {
                // The row opens only when startFullAuth returns false.
                if (!ActivityUtils.startFullAuth(activity)) {
                    openItem(item.getFragmentClass(), intent);
                }
            } else if (itemExtras.get("IBOT_FEEDBACK") != null) {
                // Client parameters are added to the feedback action before it runs, and the
                // feedback is logged only when runSsoAction returns true.
                SsoAction.feedback.addClientParams();
                if (SsoAuthenticator.runSsoAction(SsoAction.feedback, true)) {
                    RatingsIntro.logUserFeedback("FEEDBACK");
                }
            } else if (itemExtras.get("NEWS_AND_VIDEO_EXTRA") != null) {
                // Marking the intro done here is what later makes NewFeatureCounter.isShown false
                // for this row.
                SessionClient.configureLoginMonitor().getIntroManager().markDone("NEW_AND_VIDEO");
                openItem(item.getFragmentClass(), intent);
            } else if (itemExtras.get("CALENDAR_EXTRA") != null) {
                SessionClient.configureLoginMonitor().getIntroManager().markDone("CALENDAR");
                openItem(item.getFragmentClass(), intent);
            } else {
                openItem(item.getFragmentClass(), intent);
            }
        } else {
            openItem(item.getFragmentClass(), intent);
        }
    }

    /**
     * The notification mode follows the badge's priority: pending push, then unread bulletin, then
     * plain FYI. putExtra writes into the intent stored in the NavItem itself, so the mode is
     * overwritten on each tap.
     */
    private void openFyiItem(Class<? extends Fragment> fragmentClass, Intent intent) {
        final MainActivityHost host = ComponentLocator.getAppHost().getMainActivityHost();
        final boolean hasUnreadFyi = host != null && !host.getStatusCallbacks().hasNoVisibleBulletin();
        final boolean isPushEnabled = !PushSubscriptionManager.getInstance().hasNoPending();

        intent.putExtra("atws.fyi.notification_mode", isPushEnabled ? FyiType.TWS_PUSH : (hasUnreadFyi ? FyiType.BULLETIN : FyiType.FYI));
        openItem(fragmentClass, intent);
    }

    /**
     * A fragment is shown in place only when the row has a fragment class and single-fragment mode
     * is off. Otherwise the intent is launched directly.
     */
    private void openItem(Class<? extends Fragment> fragmentClass, Intent intent) {
        if (fragmentClass != null && !collapseStack) {
            showFragment(fragmentClass);
        } else {
            launchIntentDirectly(intent);
        }
    }


    /**
     * Finds the header row for the section, flips its checked state and saves the new state. It
     * then resets visibility for every sectioned leaf and rebinds the header's chevron. Nothing
     * changes when user settings are null.
     */
    private void toggleSection(NavSection section) {
        NavItem item = null;
        Integer key = null;

        PersistentSettings settings = UserPersistentStorage.getUserSettings();
        if (settings != null) {
            // adjust state for section
            Set<Integer> itemKeys = navItems.keySet();
            // Matches on section and SECTION type together, because the child leaves carry the
            // same section.
            for (Integer itemKey : itemKeys) {
                NavItem menuItem = navItems.get(itemKey);
                if (section == menuItem.getSection() && menuItem.getType().isSection()) {
                    item = menuItem;
                    key = itemKey;
                    break;
                }
            }

            if (item == null) {
                LogUtils.logError("Unable to locate section + " + section);
                return;
            }
            final boolean isActivated = item.isChecked();
            // The new state is saved before the visibility loop, because that loop reads expanded
            // state back from settings.
            settings.setSectionExpanded(item.getSection().getValue(), !isActivated);
            item.setChecked(!isActivated);

            //set visibility for section rows
            for (Integer ckey : itemKeys) {
                // Every sectioned leaf, in any section, is set from its own stored flag, not just
                // the toggled section's leaves.
                NavItem citem = navItems.get(ckey);
                if (citem.getType().isLeaf() && citem.getSection() != null) {
                    MenuItem menuItem = navigationView.getMenu().findItem(ckey);
                    menuItem.setVisible(settings.isSectionExpanded(citem.getSection().getValue()));
                }
            }

            // redraw section action view with new state
            NavItemViewHolder holder = (NavItemViewHolder) navigationView.getMenu().findItem(key).getActionView().getTag();
            // The header was created with createActionView, so its tag holds a NavItemViewHolder.
            holder.bind(item);
        } else {
            LogUtils.logError("Failed to load nav menu expanded sections on user tap!");
        }
    }

    /**
     * Counters work out their text when bound, so calling this rebinds every tagged action view
     * and shows current badges and chevrons. Dummy views with no tag are skipped.
     */
    void refreshActionViews() {
        final Menu menu = navigationView.getMenu();
        for (Integer key : navItems.keySet()) {
            final View actionView = menu.findItem(key).getActionView();
            if (actionView != null) {
                final Object tag = actionView.getTag();
                if (tag != null) {
                    NavItemViewHolder holder = (NavItemViewHolder) tag;
                    holder.bind(navItems.get(key));
                }
            }
        }
    }

    /**
     * True when there is no account, or when the account is not pending.
     */
    private boolean isSessionInactive() {
        final Account account = TradingControl.getInstance().getAccount();
        return account == null || !account.isPending();
    }

    /**
     * True when the allocation query, called with 2L, returns fewer than two entries.
     */
    private boolean hasAtMostOneAccount() {
        return AllocationDataHolder.queryAllocations(2L).size() < 2;
    }
}
