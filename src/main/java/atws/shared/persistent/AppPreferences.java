/*
 * Keeps the app's settings as named keys in the store that PreferencesWrapper provides, with a
 * typed getter and setter for each setting. Getters supply a per-key fallback when nothing is
 * stored, and a few fallbacks are computed from the DeviceIdentity singleton at call time. One
 * instance is created by init(Context) and kept in the two static fields. User names pass through
 * StringUtils.encryptWithMac and decryptWithMac. Some string settings are removed rather than
 * stored when empty, and redirect hosts are kept per host kind and cleared together with a reset
 * of the SessionConnectionBase singleton.
 */
package atws.shared.persistent;

import android.content.Context;

import app.DeviceIdentity;
import app.LogUtils;
import app.StringUtils;
import atws.shared.app2.AppHost;
import app.dispatch.SessionConnectionBase;
import app.portfolio.SortOrder;

/**
 * The constructor is protected, so code outside this package and its subclasses gets the shared
 * instance from init(Context) instead of building one.
 */
public class AppPreferences extends PreferencesWrapper {

    /**
     * Null until init(Context) runs. init only assigns it while it is null, so the first Context
     * passed decides which store is used for the rest of the process.
     */
    public static AppPreferences instance;

    /**
     * The same store as instance, set together with it by init(Context).
     */
    public static AppPreferences INSTANCE;

    /**
     * The Context goes straight to PreferencesWrapper, which backs every get and put call below.
     */
    protected AppPreferences(Context ctx) {
        super(ctx);
    }

    // Moves user names stored under the legacy keys to the current keys.
    public void migrateLegacyUsernames() {
        // Each legacy key is handled on its own, so a store holding only one of the two old keys
        // is still migrated. The legacy key is removed whether or not its value was copied. A
        // value skipped because it was empty or because DeviceIdentity had no instance is
        // therefore not seen by a later call.
        if (contains("USERNAME")) {
            final String uname = getStringOrNull("USERNAME");
            if (LogUtils.isNotEmpty(uname) && DeviceIdentity.getInstance() != null) {
                // The copy goes through setUname, so the name is written encrypted under UNAME,
                // where getUname decrypts it.
                setUname(uname);
            }
            remove("USERNAME");
        }
        if (contains("RO_USER")) {
            final String uname = getStringOrNull("RO_USER");
            if (LogUtils.isNotEmpty(uname) && DeviceIdentity.getInstance() != null) {
                // setRoUname writes the name encrypted under RO_UNAME, the key read by getRoUname.
                setRoUname(uname);
            }
            remove("RO_USER");
        }
    }

    public String getChartPeriod() {
        // Falls back to "2h" when nothing is stored. setChartPeriod removes the key for an empty
        // value, so after setChartPeriod("") this getter returns "2h" again.
        return getStringWithDefault("CHART_PERIOD", "2h");
    }

    public String getDefaultFullChartPeriod() {
        // Same fallback of "2h". setDefaultFullChartPeriod removes the key on empty input, which
        // brings the fallback back.
        return getStringWithDefault("DEFAULT_FULL_CHART_PERIOD", "2h");
    }

    public String getChartPeriodChanger() {
        // Returns null once setChartPeriodChanger has removed the key for an empty value.
        return getStringOrNull("CHART_PERIOD_CHANGER");
    }

    public String getChartBarSize() {
        return getStringOrNull("CHART_BAR_SIZE");
    }

    public String getChartType() {
        return getStringOrNull("CHART_TYPE");
    }

    public boolean isChartAnnotations() {
        return getBoolean("CHART_ANNOTATIONS");
    }

    public boolean isChartStudies() {
        return getBoolean("CHART_STUDIES");
    }

    public String getChartStudyConfig() {
        return getStringOrNull("CHART_STUDY_CONFIG");
    }

    public String getChartStudyGroupConfig() {
        return getStringOrNull("CHART_STUDY_GROUP_CONFIG");
    }

    public String getChartUserStudiesConfig() {
        return getStringOrNull("CHART_USER_STUDIES_CONFIG");
    }

    public boolean isFirstChartStudyPreselected() {
        return getBoolean("FIRST_CHART_STUDY_PRESELECTED");
    }

    public boolean isChartIndicators() {
        // Falls back to true, so charts show indicators until setChartIndicators(false) is stored.
        return getBooleanWithDefault("CHART_INDICATORS", true);
    }

    public boolean isShowLiveOrders() {
        return getBooleanWithDefault("SHOW_LIVE_ORDERS", true);
    }

    public boolean isLargerCharts() {
        return getBooleanWithDefault("LARGER_CHARTS", false);
    }

    /** The larger-charts setting: a chart takes the whole height of the screen. */
    public boolean chartFillsScreen() {
        // Has no key of its own. It reads LARGER_CHARTS, so it changes only through
        // setLargerCharts and starts as false when nothing is stored.
        return isLargerCharts();
    }

    /**
     * Daily P&L of the position (open position included) rather than of the day's trades only;
     * the same setting as isPnlIncludeOpenPosition.
     */
    public boolean showDailyPnl() {
        // Reads PNL_INCLUDE_OPEN_POSITION, which falls back to true. It changes only through
        // setPnlIncludeOpenPosition.
        return isPnlIncludeOpenPosition();
    }

    public boolean isChartOrth() {
        return getBoolean("CHART_ORTH");
    }

    public String getScanners() {
        return getStringOrNull("SCANNERS");
    }

    public boolean isSaveUsername() {
        return getBoolean("SAVE_USERNAME");
    }

    public boolean isBeepForTrade() {
        return getBooleanWithDefault("BEEP_FORTRADE", true);
    }

    public boolean isFxPortfolio() {
        return getBooleanWithDefault("FX_PORTFOLIO", true);
    }

    public boolean isPaidWasLogged() {
        return getBoolean("PAID_WAS_LOGGED");
    }

    public boolean isShowHelpHints() {
        return getBooleanWithDefault("SHOW_HELP_HINTS", true);
    }

    public String getSwitchingColumnConfig() {
        return getStringOrNull("SWITCHING_COLUMN_CONFIG");
    }

    public String getEmail() {
        return getStringOrNull("EMAIL");
    }

    public int getBookTraderFont() {
        return getIntOrZero("BOOK_TRADER_FONT");
    }

    public boolean isFutureRoll() {
        return getBooleanWithDefault("FUTURE_ROLL", true);
    }

    public boolean isShowCompanyName() {
        return getBooleanWithDefault("SHOW_COMPANY_NAME", false);
    }

    public boolean isResetScanners() {
        return getBoolean("RESET_SCANNERS");
    }

    public String getBookTraderOrderParams() {
        return getStringOrNull("BOOK_TRADER_ORDER_PARAMS");
    }

    public boolean isExtendedLog() {
        return getBoolean("EXTENDED_LOG");
    }

    public boolean isDebug() {
        return getBoolean("DEBUG");
    }

    public boolean isResetQuotes() {
        return getBooleanWithDefault("RESET_QUOTES", true);
    }

    public boolean isAqaMode() {
        return getBoolean("AQA_MODE");
    }

    // ib-key
    public int getIbKeyMigrateCheckCounter() {
        return getIntOrZero("IB_KEY_MIGRATE_CHECK_COUNTER");
    }

    public boolean isIbKeyMigrateDialogDeclined() {
        return getBoolean("IB_KEY_MIGRATE_DIALOG_DECLINED");
    }

    public boolean isIbKeyMigrateFailed() {
        return getBoolean("IB_KEY_MIGRATE_FAILED");
    }

    public boolean isIbKeyRecoveryDialogDeclined() {
        return getBoolean("IB_KEY_RECOVERY_DIALOG_DECLINED");
    }

    public boolean isIbKeyQaMode() {
        return getBoolean("IB_KEY_QA_MODE");
    }

    public boolean isIbKeySimulateMigrationPossible() {
        return getBoolean("IB_KEY_SIMULATE_MIGRATION_POSSIBLE");
    }

    public boolean isIbKeySimulateMigrationFail() {
        return getBoolean("IB_KEY_SIMULATE_MIGRATION_FAIL");
    }

    public boolean isIbKeySimulateSlowRecoveryCheck() {
        return getBoolean("IB_KEY_SIMULATE_SLOW_RECOVERY_CHECK");
    }

    public boolean isIbKeySimulateLegacyIbkeyPresent() {
        return getBoolean("IB_KEY_SIMULATE_LEGACY_IBKEY_PRESENT");
    }

    public boolean isUuidChanged() {
        return getBoolean("UUID_CHANGED");
    }

    public boolean isIbKeyUuidRecoveryDeclined() {
        return getBoolean("IB_KEY_UUID_RECOVERY_DECLINED");
    }

    public boolean isIbKeySimulateChangeUuid() {
        return getBoolean("IB_KEY_SIMULATE_CHANGE_UUID");
    }

    public boolean isIbKeySimulateEligibleUuid() {
        return getBoolean("IB_KEY_SIMULATE_ELIGIBLE_UUID");
    }

    public int getIbKeySleep() {
        return getIntOrZero("IB_KEY_SLEEP");
    }

    public boolean isIbKeyInNavmenu() {
        return getBooleanWithDefault("IB_KEY_IN_NAVMENU", true);
    }

    public String getUname() {
        // Decrypts the text that setUname stores under UNAME. The stored form is ciphertext, so
        // reading UNAME directly with getStringOrNull would not give the plain name.
        return StringUtils.decryptWithMac(getStringOrNull("UNAME"));
    }

    public String getDeviceVer() {
        return getStringOrNull("DEVICE_VER");
    }

    public String getDeviceManufacture() {
        return getStringOrNull("DEVICE_MANUFACTURE");
    }

    public String getOsVersion() {
        return getStringOrNull("OS_VERSION");
    }

    public String getBuildId() {
        return getStringOrNull("BUILD_ID");
    }

    public String getLastUpgradeState() {
        return getStringOrNull("LAST_UPGRADE_STATE");
    }

    public int getNewsAndVideoTabIndex() {
        return getIntOrZero("NEWS_AND_VIDEO_TAB_INDEX");
    }

    public long getUpgradeReminderTime() {
        return getLongOrZero("UPGRADE_REMINDER_TIME");
    }

    public String getTheme() {
        // The fallback is the string "0", not a number. Callers compare or parse the text
        // themselves.
        return getStringWithDefault("THEME", "0");
    }

    public String getLanguage() {
        return getStringOrNull("LANGUAGE");
    }

    public boolean isLanguageEnabled() {
        return getBooleanWithDefault("LANGUAGE_ENABLED", true);
    }

    public boolean isPnlIncludeOpenPosition() {
        return getBooleanWithDefault("PNL_INCLUDE_OPEN_POSITION", true);
    }

    public boolean isBasicDisplayMode() {
        return getBooleanWithDefault("BASIC_DISPLAY_MODE", false);
    }

    public boolean isTradeButtonSellBuy() {
        return getBoolean("TRADE_BUTTON_SELL_BUY");
    }

    public boolean isAskIbotInOe() {
        return getBooleanWithDefault("ASK_IBOT_IN_OE", true);
    }

    public boolean isPortfolioShowZeroPositions() {
        return getBooleanWithDefault("PORTFOLIO_SHOW_ZERO_POSITIONS", false);
    }

    public boolean isOrderEditAccountData() {
        return getBooleanWithDefault("ORDER_EDIT_ACCOUNT_DATA", true);
    }

    public boolean isUseNsSecureConnect() {
        // The default is computed from DeviceIdentity, so DeviceIdentity.getInstance() must be
        // non-null whenever this key has not been stored yet. Outside the simulator the default is
        // true; in the simulator it is false.
        return getBooleanWithDefault("USE_NS_SECURE_CONNECT", !DeviceIdentity.getInstance().isSimulator());
    }

    public boolean isPublicNetwork() {
        return getBooleanWithDefault("PUBLIC_NETWORK", true);
    }

    public String getFarm() {
        return getStringOrNull("FARM");
    }

    /** The error report server's address; null: the uploader's own. */
    public String getReportUrl() {
        return getStringOrNull("REPORT_URL");
    }

    public String getRaltaRaServiceFarm() {
        return getStringOrNull("IB_PUSH_SERVICE_FARM");
    }

    public boolean isRaltaRaTestCipher() {
        return getBooleanWithDefault("IB_PUSH_TEST_CIPHER", false);
    }

    public boolean isRaltaRaDebugInNotificationBar() {
        // Same dependency on DeviceIdentity as the secure-connect default. Here the default is
        // true in the simulator and false elsewhere.
        return getBooleanWithDefault("IB_PUSH_DEBUG_IN_NOTIFICATION_BAR", DeviceIdentity.getInstance().isSimulator());
    }

    public boolean isRaltaRaExtendedLog() {
        // Java evaluates the default argument before the call, so DeviceIdentity.getInstance()
        // runs and must be non-null on every call, even when a value is stored. With nothing
        // stored, the result is the device's rooted state.
        return getBooleanWithDefault("IB_PUSH_EXTENDED_LOG", DeviceIdentity.getInstance().isRooted());
    }

    public long getRaltaRaSuppressTime() {
        // Falls back to 0L. setRaltaRaSuppressTime writes the same key.
        return getLongWithDefault("IB_PUSH_SUPPRESS_TIME", 0L);
    }

    public String getRaltaRaMsgsIds() {
        return getStringOrNull("IB_PUSH_MSGS_IDS");
    }

    public boolean isEnableRaltaRa() {
        return getBooleanWithDefault("ENABLE_IB_PUSH", false);
    }

    public String getLastFarm() {
        return getStringOrNull("LAST_FARM");
    }

    public String getServerBuildAndRev() {
        return getStringOrNull("SERVER_BUILD_AND_REV");
    }

    public int getQuotesPageIndex() {
        return getIntOrZero("QUOTES_PAGE_INDEX");
    }

    public boolean isRtaoWelcomeScreen() {
        return getBooleanWithDefault("RTAO_WELCOME_SCREEN", false);
    }

    public boolean isPaperTrading() {
        return getBooleanWithDefault("PAPER_TRADING", false);
    }

    public int getPaperTradingLogonState() {
        // Falls back to 0, the same value an int getter gives for a never-stored key. A stored 0
        // cannot be told apart from an unset one.
        return getIntWithDefault("PAPER_TRADING_LOGON_STATE", 0);
    }

    public boolean isRegisterFreeTrialAccountDialogShown() {
        return getBoolean("REGISTER_FREE_TRIAL_ACCOUNT_DIALOG_SHOWN");
    }

    public boolean isSdsaLandingAuthPreferred() {
        return getBooleanWithDefault("SDSA_LANDING_AUTH_PREFERRED", true);
    }

    public boolean isNearestServerDisabled() {
        // Inverts USE_NEAREST_SERVER, which falls back to true, so a store without that key
        // reports false here. A stored false gives true.
        return !getBooleanWithDefault("USE_NEAREST_SERVER", true);
    }

    public long getLastLoginTime() {
        return getLongOrZero("LAST_LOGIN_TIME");
    }

    public String getLastLoginUsername() {
        return getStringOrNull("LAST_LOGIN_USERNAME");
    }

    /** Null or "" removes the stored name. */
    public void setLastLoginUsername(String userName) {
        // Goes through storeOrRemove, so a null or empty name deletes LAST_LOGIN_USERNAME and
        // getLastLoginUsername then returns null.
        storeOrRemove("LAST_LOGIN_USERNAME", userName);
    }

    public String getLastLoginHost() {
        return getStringOrNull("LAST_LOGIN_HOST");
    }

    public boolean isShowAllOrders() {
        return getBooleanWithDefault("SHOW_ALL_ORDERS", false);
    }

    public SortOrder getPortfolioSorting() {
        // The key is spelled PORFOLIO_SORTING, and setPortfolioSorting writes the same spelling.
        // Changing the text in only one place would strand stored values. The stored value is the
        // one-character string made from SortOrder.toChar. With nothing stored, null goes to
        // SortOrder.fromString.
        return SortOrder.fromString(getStringOrNull("PORFOLIO_SORTING"));
    }

    public boolean isPortfolioSortingAscending() {
        // Shares the PORFOLIO_SORTING prefix spelling with the sort key. Both keys are written
        // together by setPortfolioSorting.
        return getBooleanWithDefault("PORFOLIO_SORTING_ASCENDING", false);
    }

    public boolean isPortfolioShowAccountData() {
        return getBooleanWithDefault("PORTFOLIO_SHOW_ACCOUNT_DATA", true);
    }

    public boolean isPortfolioShowDeltaTheta2() {
        return getBooleanWithDefault("PORTFOLIO_SHOW_DELTA_THETA_2", true);
    }

    public int getPortfolioScreenMaxHeight() {
        // Falls back to -1 rather than 0, so an unset height is distinct from a stored 0.
        return getIntWithDefault("PORTFOLIO_SCREEN_MAX_HEIGHT", -1);
    }

    public long getLastPingTime() {
        return getLongOrZero("LAST_PING_TIME");
    }

    public boolean isAllowHotbackup() {
        return getBooleanWithDefault("ALLOW_HOTBACKUP", true);
    }

    /**
     * Package-private, unlike most getters here. Its setter at setReadOnlyAccessAdShown is public.
     */
    boolean isReadOnlyAccessAdShown() {
        return getBooleanWithDefault("READ_ONLY_ACCESS_AD_SHOWN", false);
    }

    public String getMac() {
        return getStringOrNull("MAC");
    }

    public String getUid() {
        return getStringOrNull("UID");
    }

    String getRoUname() {
        // Package-private decryption of the value that setRoUname encrypts. getRoUnameKey exposes
        // the same key text for callers that need the raw key.
        return StringUtils.decryptWithMac(getStringOrNull("RO_UNAME"));
    }

    public boolean isEnableReadOnlyLogin() {
        return getBooleanWithDefault("ENABLE_READ_ONLY_LOGIN", false);
    }

    public boolean isRememberMeIntroDisplayed() {
        return getBooleanWithDefault("REMEMBER_ME_INTRO_DISPLAYED", false);
    }

    public boolean isDebugKeys() {
        return getBoolean("DEBUG_KEYS");
    }

    public boolean isMtaShown() {
        return getBoolean("MTA_SHOWN");
    }

    public boolean isMtaCreated() {
        return getBoolean("MTA_CREATED");
    }

    public String getMtaNotChecked() {
        return getStringOrNull("MTA_NOT_CHECKED");
    }

    public boolean isSslRequiredFor(String host) {
        // Requires both conditions. When USE_SSL is false or unset, the && stops before
        // isSecureHost, so SharedPersistentStorage is not consulted. With USE_SSL true, the result
        // is whatever isUserKnown reports for the given string.
        return getBooleanWithDefault("USE_SSL", false) && isSecureHost(host);
    }

    /** The connection settings for a "host:port" address: SSL as this address requires it. */
    public com.connection.connect.ConnectionParams getConnectionSettings(String address) {
        // Splits at the last colon, so only the final segment becomes the port. For "srv:4000" the
        // host is "srv" and the port is 4000. An address without a colon makes lastIndexOf return
        // -1, and substring(0, -1) then throws StringIndexOutOfBoundsException. A non-numeric port
        // throws NumberFormatException from Integer.parseInt.
        int colon = address.lastIndexOf(':');
        // The SSL decision is made on the whole address argument, port included, so isUserKnown
        // receives "srv:4000" rather than "srv". The host and port passed to ConnectionParams come
        // from the split above.
        return new com.connection.connect.ConnectionParams("iserver", address.substring(0, colon),
                Integer.parseInt(address.substring(colon + 1)), isSslRequiredFor(address), false);
    }

    public boolean isNonSslConnectionAcceptedByUser() {
        return getBooleanWithDefault("NON_SSL_CONNECTION_ACCEPTED_BY_USER", false);
    }

    public boolean isShowFxPrecision() {
        return getBooleanWithDefault("SHOW_FX_PRECISION", false);
    }

    public boolean isAllowFxPreciseOrders() {
        return getBooleanWithDefault("ALLOW_FX_PRECISE_ORDERS", false);
    }

    public boolean isSyncColumnsLayout() {
        return getBooleanWithDefault("SYNC_COLUMNS_LAYOUT", true);
    }

    public boolean isPdfDeltaNeutral() {
        return getBooleanWithDefault("PDF_DELTA_NEUTRAL", true);
    }

    public boolean isPdfIncludeStockLeg() {
        return getBooleanWithDefault("PDF_INCLUDE_STOCK_LEG", false);
    }

    public String getPdfMaxLegs() {
        // The maximum leg count is stored and returned as text, with "2" as the fallback.
        // setPdfMaxLegs writes a string as well.
        return getStringWithDefault("PDF_MAX_LEGS", "2");
    }

    public boolean isPdfIntroShown() {
        // Falls back to true, so with nothing stored the intro already counts as shown.
        return getBooleanWithDefault("PDF_INTRO_SHOWN", true);
    }

    public String getVersion() {
        return getStringOrNull("VERSION");
    }

    public int getDsaAdsShownCounter() {
        // Falls back to 0. setDsaAdsShownCounter overwrites the count, and the caller does any
        // incrementing.
        return getIntWithDefault("DSA_ADS_SHOWN_COUNTER", 0);
    }

    public long getDsaAdsShownDate() {
        return getLongOrZero("DSA_ADS_SHOWN_DATE");
    }

    public boolean isDsaAdsShowAllowed() {
        return getBoolean("DSA_ADS_SHOW_ALLOWED");

    }

    public boolean isDsaAdsLastPaidSecondFactor() {
        return getBooleanWithDefault("DSA_ADS_LAST_PAID_SECOND_FACTOR", false);
    }

    public int getBingoShownCounter() {
        return getIntOrZero("BINGO_SHOWN_COUNTER");
    }

    public boolean isShowMenuBack() {
        // SHOW_MENU_BACK is kept as text, not as a boolean. Boolean.parseBoolean returns true only
        // for "true" ignoring case, and false for anything else. setShowMenuBack writes
        // Boolean.toString, so the key must keep being written as a string for this read to match.
        return Boolean.parseBoolean(getStringWithDefault("SHOW_MENU_BACK", Boolean.toString(false)));
    }

    public boolean isNavMenuHint() {
        return getBooleanWithDefault("NAV_MENU_HINT", false);
    }

    public boolean isStoreDemoPwd() {
        return getBooleanWithDefault("STORE_DEMO_PWD", false);
    }

    public boolean isPartitionInfoSeen() {
        return getBooleanWithDefault("PARTITION_INFO_SEEN", false);
    }

    public boolean isLastLoginIsDemo() {
        return getBooleanWithDefault("LAST_LOGIN_IS_DEMO", false);
    }

    public String getTimeZone() {
        // Falls back to the text "ROLLING_TIME_ZONE" when no zone is stored. setTimeZone stores
        // whatever string it receives.
        return getStringWithDefault("TIME_ZONE", "ROLLING_TIME_ZONE");
    }

    public boolean isPnlInfoSeen() {
        return getBooleanWithDefault("PNL_INFO_SEEN", false);
    }

    public String get2ndFactor() {
        // The key "2ndFactor" is mixed-case, unlike the others. set2ndFactor writes the identical
        // text, and both must change together.
        return getStringOrNull("2ndFactor");
    }

    public boolean isDevBuild() {
        return getBooleanWithDefault("DEV_BUILD", false);
    }

    public boolean isAutoReconnect() {
        return getBooleanWithDefault("AUTO_RECONNECT", true);
    }

    public boolean isAllowNightly() {
        return getBoolean("ALLOW_NIGHTLY");
    }

    public boolean isCrashOnInit() {
        return getBoolean("CRASH_ON_INIT");
    }

    public String getFyiSystemNotifyIds() {
        // Falls back to an empty string instead of null, so callers can work on the result without
        // a null check.
        return getStringWithDefault("FYI_SYSTEM_NOTIFY_IDS", "");
    }

    public Boolean getSimGcmAvailability() {
        // Tri-state read. A stored "true" or "false" gives the matching Boolean. Nothing stored,
        // or the "?" that setSimGcmAvailability(null) writes, gives null.
        return getBooleanOrNull("SIM_GCM_AVAILABILITY");
    }

    public boolean isShowTradeLaunchpad() {
        return getBooleanWithDefault("SHOW_TRADE_LAUNCHPAD", true);
    }

    public String getWebViewVersion() {
        // Falls back to the literal text "Not found" rather than null.
        return getStringWithDefault("WEB_VIEW_VERSION", "Not found");
    }

    public int getOrdersTradesTabIndex() {
        return getIntWithDefault("ORDERS_TRADES_TAB_INDEX", 0);
    }

    public boolean isComboPositionsEnabled() {
        return getBooleanWithDefault("COMBO_POSITIONS_ENABLED", true);
    }

    public boolean isShowPositionValueInBaseCurrency() {
        return getBooleanWithDefault("SHOW_POSITION_VALUE_IN_BASE_CURRENCY", false);
    }

    public boolean isBaseCurrencyIntroSeen() {
        return getBooleanWithDefault("IS_BASE_CURRENCY_INTRO_SEEN", false);
    }

    public void setRaltaRaMsgsIds(String msgsIds) {
        // Writes with putString directly. Unlike the setters that go through storeOrRemove, an
        // empty value is stored as is and the key is not removed.
        putString("IB_PUSH_MSGS_IDS", msgsIds);
    }

    public void setRaltaRaSuppressTime(long time) {
        putLong("IB_PUSH_SUPPRESS_TIME", time);
    }

    public void setEnableRaltaRa(boolean flag) {
        putBoolean("ENABLE_IB_PUSH", flag);
    }

    public void setScanners(String scanners) {
        putString("SCANNERS", scanners);
    }

    public void setChartPeriod(String value) {
        // An empty value removes the key, and getChartPeriod then reverts to "2h" instead of
        // returning "".
        storeOrRemove("CHART_PERIOD", value);
    }

    public void setDefaultFullChartPeriod(String value) {
        storeOrRemove("DEFAULT_FULL_CHART_PERIOD", value);
    }

    public void setChartPeriodChanger(String changer) {
        // Removal on empty input makes getChartPeriodChanger return null afterwards.
        storeOrRemove("CHART_PERIOD_CHANGER", changer);
    }

    public void setChartBarSize(String value) {
        // Like the chart period setters, an empty value deletes the key, so getChartBarSize then
        // returns null.
        storeOrRemove("CHART_BAR_SIZE", value);
    }

    public void setChartType(String value) {
        // Stored without the empty check, so "" is kept and read back as "".
        putString("CHART_TYPE", value);
    }

    public void setChartAnnotations(boolean value) {
        putBoolean("CHART_ANNOTATIONS", value);
    }

    public void setChartStudies(boolean value) {
        putBoolean("CHART_STUDIES", value);
    }

    public void setChartStudyConfig(String value) {
        putString("CHART_STUDY_CONFIG", value);
    }

    public void setChartStudyGroupConfig(String value) {
        putString("CHART_STUDY_GROUP_CONFIG", value);
    }

    public void setFirstChartStudyPreselected(boolean val) {
        putBoolean("FIRST_CHART_STUDY_PRESELECTED", val);
    }

    public void setChartUserStudiesConfig(String value) {
        putString("CHART_USER_STUDIES_CONFIG", value);
    }

    public void setChartIndicators(boolean val) {
        putBoolean("CHART_INDICATORS", val);
    }

    public void setShowLiveOrders(boolean val) {
        putBoolean("SHOW_LIVE_ORDERS", val);
    }

    public void setLargerCharts(boolean val) {
        putBoolean("LARGER_CHARTS", val);
    }

    public void setChartOrth(boolean val) {
        putBoolean("CHART_ORTH", val);
    }

    public void setBeepForTrade(boolean val) {
        putBoolean("BEEP_FORTRADE", val);
    }

    public void setFxPortfolio(boolean val) {
        putBoolean("FX_PORTFOLIO", val);
    }

    public void setPaidWasLogged(boolean val) {
        putBoolean("PAID_WAS_LOGGED", val);
    }

    public void setLastSplashLoadTime(long val) {
        putLong("LAST_SPLASH_LOAD_TIME", val);
    }

    public void setShowHelpHints(boolean value) {
        putBoolean("SHOW_HELP_HINTS", value);
    }

    public void setSwitchingColumnConfig(String value) {
        putString("SWITCHING_COLUMN_CONFIG", value);
    }

    public void setEmail(String email) {
        putString("EMAIL", email);
    }

    public void setBookTraderFont(int font) {
        putInt("BOOK_TRADER_FONT", font);
    }

    public void setResetScanners(boolean reset) {
        putBoolean("RESET_SCANNERS", reset);
    }

    public void setBookTraderOrderParams(String params) {
        putString("BOOK_TRADER_ORDER_PARAMS", params);
    }

    public void setFutureRoll(boolean futureRoll) {
        putBoolean("FUTURE_ROLL", futureRoll);
    }

    public void setResetQuotes(boolean resetQuotes) {
        putBoolean("RESET_QUOTES", resetQuotes);
    }

    public void setAqaMode(boolean aqaMode) {
        putBoolean("AQA_MODE", aqaMode);
    }

    // ib-key
    public void setIbKeyMigrateDialogDeclined(boolean val) {
        putBoolean("IB_KEY_MIGRATE_DIALOG_DECLINED", val);
    }

    public void setIbKeyMigrateFailed(boolean val) {
        putBoolean("IB_KEY_MIGRATE_FAILED", val);
    }

    public void setIbKeyRecoveryDialogDeclined(boolean val) {
        putBoolean("IB_KEY_RECOVERY_DIALOG_DECLINED", val);
    }

    public void setIbKeyQaMode(boolean val) {
        putBoolean("IB_KEY_QA_MODE", val);
    }

    public void setIbKeyMigrateCheckCounter(int val) {
        putInt("IB_KEY_MIGRATE_CHECK_COUNTER", val);
    }

    public void setIbKeySimulateMigrationPossible(boolean val) {
        putBoolean("IB_KEY_SIMULATE_MIGRATION_POSSIBLE", val);
    }

    public void setIbKeySimulateMigrationFail(boolean val) {
        putBoolean("IB_KEY_SIMULATE_MIGRATION_FAIL", val);
    }

    public void setUuidChanged(boolean value) {
        putBoolean("UUID_CHANGED", value);
    }

    public void setIbKeyUuidRecoveryDeclined(boolean val) {
        putBoolean("IB_KEY_UUID_RECOVERY_DECLINED", val);
    }

    public void setIbKeySimulateChangeUuid(boolean val) {
        putBoolean("IB_KEY_SIMULATE_CHANGE_UUID", val);
    }

    public void setIbKeySimulateEligibleUuid(boolean val) {
        putBoolean("IB_KEY_SIMULATE_ELIGIBLE_UUID", val);
    }

    public void setIbKeySimulateSlowRecoveryCheck(boolean val) {
        putBoolean("IB_KEY_SIMULATE_SLOW_RECOVERY_CHECK", val);
    }

    public void setIbKeySimulateLegacyIbkeyPresent(boolean val) {
        putBoolean("IB_KEY_SIMULATE_LEGACY_IBKEY_PRESENT", val);
    }

    public void setIbKeySleep(int val) {
        putInt("IB_KEY_SLEEP", val);
    }

    public void setIbKeyInNavmenu(boolean val) {
        putBoolean("IB_KEY_IN_NAVMENU", val);
    }

    public void setUname(String userName) {
        // Encrypts before storing, so UNAME holds ciphertext. Only getUname returns the plain
        // name.
        putString("UNAME", StringUtils.encryptWithMac(userName));
    }

    public void setOsVersion(String osVersion) {
        putString("OS_VERSION", osVersion);
    }

    public void setBuildId(String buildId) {
        putString("BUILD_ID", buildId);
    }

    public void setUpgradeReminderTime(long val) {
        putLong("UPGRADE_REMINDER_TIME", val);
    }

    public void setTheme(String val) {
        putString("THEME", val);
    }

    public void setLanguage(String val) {
        putString("LANGUAGE", val);
    }

    public void setLanguageEnabled(boolean val) {
        putBoolean("LANGUAGE_ENABLED", val);
    }

    public void setPnlIncludeOpenPosition(boolean val) {
        putBoolean("PNL_INCLUDE_OPEN_POSITION", val);
    }

    public void setPortfolioShowZeroPositions(boolean val) {
        putBoolean("PORTFOLIO_SHOW_ZERO_POSITIONS", val);
    }

    public void setBasicDisplayMode(boolean val) {
        putBoolean("BASIC_DISPLAY_MODE", val);
    }

    void setTradeButtonSellBuy(boolean val) {
        putBoolean("TRADE_BUTTON_SELL_BUY", val);
    }

    public void setAskIbotInOe(boolean val) {
        putBoolean("ASK_IBOT_IN_OE", val);
    }

    public void setOrderEditAccountData(boolean val) {
        putBoolean("ORDER_EDIT_ACCOUNT_DATA", val);
    }

    public void setPublicNetwork(boolean val) {
        putBoolean("PUBLIC_NETWORK", val);
    }

    public void setFarm(String val) {
        putString("FARM", val);
    }

    public void setReportUrl(String val) {
        putString("REPORT_URL", val);
    }

    public void setLastFarm(String val) {
        putString("LAST_FARM", val);
    }

    public void setServerBuildAndRev(String val) {
        putString("SERVER_BUILD_AND_REV", val);
    }

    public void setQuotesPageIndex(int val) {
        putInt("QUOTES_PAGE_INDEX", val);
    }

    public void setRtaoWelcomeScreen(boolean val) {
        putBoolean("RTAO_WELCOME_SCREEN", val);
    }

    public void setPaperTrading(boolean val) {
        putBoolean("PAPER_TRADING", val);
    }

    public void setPaperTradingLogonState(int state) {
        putInt("PAPER_TRADING_LOGON_STATE", state);
    }

    public void setVersion(String version) {
        putString("VERSION", version);
    }

    public void setBuildDate(String version) {
        putString("BUILD_DATE", version);
    }

    public void setBuildBranch(String version) {
        putString("BUILD_BRANCH", version);
    }

    public void setLastLoginTime(long time) {
        putLong("LAST_LOGIN_TIME", time);
    }

    public void setLastLoginHost(String host) {
        putString("LAST_LOGIN_HOST", host);
    }

    public void setPortfolioSorting(SortOrder sptOrder, boolean ascending) {
        // Saves the sort column as the single character from SortOrder.toChar, which
        // getPortfolioSorting hands back to SortOrder.fromString. A null sptOrder throws
        // NullPointerException before anything is written.
        putString("PORFOLIO_SORTING", new String(new char[]{sptOrder.toChar()}));
        // A separate write from the column above. The direction is stored even when the column is
        // unchanged.
        putBoolean("PORFOLIO_SORTING_ASCENDING", ascending);
    }

    public void setPortfolioShowAccountData(boolean val) {
        putBoolean("PORTFOLIO_SHOW_ACCOUNT_DATA", val);
    }

    public void setPortfolioShowDeltaTheta2(boolean val) {
        putBoolean("PORTFOLIO_SHOW_DELTA_THETA_2", val);
    }

    public void setPortfolioScreenMaxHeight(int val) {
        putInt("PORTFOLIO_SCREEN_MAX_HEIGHT", val);
    }

    public void setShowAllOrders(boolean val) {
        putBoolean("SHOW_ALL_ORDERS", val);
    }

    public void setLastPingTime(long val) {
        putLong("LAST_PING_TIME", val);
    }

    public void setAllowHotbackup(boolean val) {
        putBoolean("ALLOW_HOTBACKUP", val);
    }

    public void setReadOnlyAccessAdShown(boolean readOnlyAccessAdShown) {
        putBoolean("READ_ONLY_ACCESS_AD_SHOWN", readOnlyAccessAdShown);
    }

    public void setMac(String mac){
        putString("MAC", mac);
    }

    public void setUid(String uid) {
        putString("UID", uid);
    }

    public void setRoUname(String userName) {
        // Encrypts the read-only user name, matching the decryption in getRoUname and in
        // migrateLegacyUsernames' copy path.
        putString("RO_UNAME", StringUtils.encryptWithMac(userName));
    }

    public void setEnableReadOnlyLogin(boolean value) {
        putBoolean("ENABLE_READ_ONLY_LOGIN", value);
    }

    public void setRememberMeIntroDisplayed(boolean val) {
        putBoolean("REMEMBER_ME_INTRO_DISPLAYED", val);
    }

    public void setLastUpgradeState(String val) {
        putString("LAST_UPGRADE_STATE", val);
    }

    public void setNewsAndVideoTabIndex(int val) {
        putInt("NEWS_AND_VIDEO_TAB_INDEX", val);
    }

    public void setUserSpecificWatchlists() {
        // Takes no argument and only ever stores true. This class has no call that clears the
        // flag.
        putBoolean("USER_SPECIFIC_WATCHLISTS", true);
    }

    public void setMtaShown(boolean val) {
        putBoolean("MTA_SHOWN", val);
    }

    public void setMtaCreated(boolean val) {
        putBoolean("MTA_CREATED", val);
    }

    public void setMtaNotChecked(String val) {
        putString("MTA_NOT_CHECKED", val);
    }

    public boolean isUseSsl() {
        return getBooleanWithDefault("USE_SSL", false);
    }

    public void setUseSsl(boolean val) {
        // The same USE_SSL key gates isSslRequiredFor, so turning it off makes every connection
        // built by getConnectionSettings non-SSL.
        putBoolean("USE_SSL", val);
    }

    public void setNonSslConnectionAcceptedByUser(boolean val) {
        putBoolean("NON_SSL_CONNECTION_ACCEPTED_BY_USER", val);
    }

    public void setShowFxPrecision(boolean val) {
        putBoolean("SHOW_FX_PRECISION", val);
    }

    public void setAllowFxPreciseOrders(boolean val) {
        putBoolean("ALLOW_FX_PRECISE_ORDERS", val);
    }

    public void setSyncColumnsLayout(boolean val) {
        putBoolean("SYNC_COLUMNS_LAYOUT", val);
    }

    public void setPdfDeltaNeutral(boolean val) {
        putBoolean("PDF_DELTA_NEUTRAL", val);
    }

    public void setPdfIncludeStockLeg(boolean val) {
        putBoolean("PDF_INCLUDE_STOCK_LEG", val);
    }

    public void setPdfMaxLegs(String val) {
        putString("PDF_MAX_LEGS", val);
    }

    public void setPdfIntroShown(boolean val) {
        putBoolean("PDF_INTRO_SHOWN", val);
    }

    public void setDsaAdsShownCounter(int val) {
        putInt("DSA_ADS_SHOWN_COUNTER", val);
    }

    public void setDsaAdsShownDate(long val) {
        putLong("DSA_ADS_SHOWN_DATE", val);
    }

    public void setDsaAdsShowAllowed(boolean val) {
        putBoolean("DSA_ADS_SHOW_ALLOWED", val);
    }

    public void setDsaAdsLastPaidSecondFactor(boolean val) {
        putBoolean("DSA_ADS_LAST_PAID_SECOND_FACTOR", val);
    }

    public void setBingoShownCounter(int val) {
        putInt("BINGO_SHOWN_COUNTER", val);
    }

    public void setRegisterFreeTrialAccountDialogShown(boolean val) {
        putBoolean("REGISTER_FREE_TRIAL_ACCOUNT_DIALOG_SHOWN", val);
    }

    public void setSdsaLandingAuthPreferred(boolean val) {
        putBoolean("SDSA_LANDING_AUTH_PREFERRED", val);
    }

    public void setShowMenuBack(boolean val) {
        // Written as the text "true" or "false" because isShowMenuBack parses the key as a string.
        putString("SHOW_MENU_BACK", Boolean.toString(val));
    }

    public void setNavMenuHint(boolean val) {
        putBoolean("NAV_MENU_HINT", val);
    }

    public void setStoreDemoPwd(boolean val) {
        putBoolean("STORE_DEMO_PWD", val);
    }

    public void setPartitionInfoSeen(boolean val) {
        putBoolean("PARTITION_INFO_SEEN", val);
    }

    public void setLastLoginIsDemo(boolean val) {
        putBoolean("LAST_LOGIN_IS_DEMO", val);
    }

    public void setTimeZone(String timeZone) {
        putString("TIME_ZONE", timeZone);
    }

    public void setPnlInfoSeen(boolean val) {
        putBoolean("PNL_INFO_SEEN", val);
    }

    public void set2ndFactor(String val) {
        putString("2ndFactor", val);
    }

    public void setDevBuild(boolean val) {
        putBoolean("DEV_BUILD", val);
    }

    public void setAutoReconnect(boolean val) {
        putBoolean("AUTO_RECONNECT", val);
    }

    public void setAllowNightly(boolean val) {
        putBoolean("ALLOW_NIGHTLY", val);
    }

    public void setCrashOnInit(boolean val) {
        putBoolean("CRASH_ON_INIT", val);
    }

    public void setFyiSystemNotifyIds(String val) {
        putString("FYI_SYSTEM_NOTIFY_IDS", val);
    }

    public void setUseNsSecureConnect(boolean val) {
        putBoolean("USE_NS_SECURE_CONNECT", val);
    }

    public void setRaltaRaDebugInNotificationBar(boolean val) {
        putBoolean("IB_PUSH_DEBUG_IN_NOTIFICATION_BAR", val);
    }

    public void setRaltaRaExtendedLog(boolean val) {
        putBoolean("IB_PUSH_EXTENDED_LOG", val);
    }

    public void setSimGcmAvailability(Boolean val) {
        // Goes through putBooleanOrNull, which stores "?" for null so that getSimGcmAvailability
        // reads null back.
        putBooleanOrNull("SIM_GCM_AVAILABILITY", val);
    }

    public void setShowTradeLaunchpad(boolean val) {
        putBoolean("SHOW_TRADE_LAUNCHPAD", val);
    }

    public void setWebViewVersion(String val) {
        putString("WEB_VIEW_VERSION", val);
    }

    public void setOrdersTradesTabIndex(int val) {
        putInt("ORDERS_TRADES_TAB_INDEX", val);
    }

    public void setComboPositionsEnabled(Boolean val) {
        // Unboxes the Boolean argument, so passing null throws NullPointerException and nothing is
        // stored.
        putBoolean("COMBO_POSITIONS_ENABLED", val.booleanValue());
    }

    public void setShowPositionValueInBaseCurrency(boolean val) {
        putBoolean("SHOW_POSITION_VALUE_IN_BASE_CURRENCY", val);
    }

    public void setBaseCurrencyIntroSeen(boolean val) {
        putBoolean("IS_BASE_CURRENCY_INTRO_SEEN", val);
    }

    public static String getRoUnameKey() {
        // Returns the same key text that getRoUname and setRoUname use. Any rename must keep all
        // three in step.
        return "RO_UNAME";
    }

    public boolean isDebugMenuEnabled() {
        return getBooleanWithDefault("DEBUG_MENU_ENABLED", false);
    }

    /** A setting a web app stored under its own key; null when none. */
    public String loadSetting(String key) {
        // Every web app key gets the WEB_APP_SETTING_ prefix, so these entries cannot collide with
        // the fixed keys above. A null key becomes "WEB_APP_SETTING_null" through string
        // concatenation.
        return getStringOrNull("WEB_APP_SETTING_" + key);
    }

    /** Stores a web app's setting; an empty value removes it. */
    public void saveSetting(String key, String value) {
        // Uses the same prefix as loadSetting. storeOrRemove deletes the entry when
        // LogUtils.isEmpty reports the value empty.
        storeOrRemove("WEB_APP_SETTING_" + key, value);
    }

    public String getStringIfNearestEnabled(String key) {
        // Returns null whenever USE_NEAREST_SERVER is stored as false, whatever is stored under
        // the key. Otherwise it reads the key as usual.
        return isNearestServerDisabled() ? null : getStringOrNull(key);
    }

    public void setRedirectHost(AppHost host, String domain) {
        // The key is chosen from the host kind through getRedirectHostKey. An empty domain removes
        // that kind's entry instead of storing "".
        storeOrRemove(getRedirectHostKey(host), domain);
    }

    public void resetRedirectHosts(boolean resetKnownHosts) {
        // With false, nothing changes. With true, all three redirect keys are removed before
        // SessionConnectionBase is reset, and SessionConnectionBase.getInstance() must be non-null
        // at that point.
        if (resetKnownHosts) {
            remove("REDIRECT_HOST_FOR_FREE");
            remove("REDIRECT_HOST_FOR_DEMO");
            remove("REDIRECT_HOST_FOR_PAID");
            SessionConnectionBase.getInstance().reset();
        }
    }

    private void storeOrRemove(String key, String val) {
        // The only place that decides between writing and deleting for the setters that use it.
        // Every caller passing an empty string gets a removal.
        if (!LogUtils.isEmpty(val)) {
            putString(key, val);
        } else {
            remove(key);
        }
    }

    private static String getRedirectHostKey(AppHost host) {
        // Free is checked before demo, so a host reporting both maps to REDIRECT_HOST_FOR_FREE. A
        // host that is neither maps to REDIRECT_HOST_FOR_PAID.
        return host.isFree() ? "REDIRECT_HOST_FOR_FREE" : (host.isDemo() ? "REDIRECT_HOST_FOR_DEMO" : "REDIRECT_HOST_FOR_PAID");
    }

    public static boolean isSecureHost(String serverHost) {
        // Static and independent of this store. It asks the SharedPersistentStorage singleton
        // whether the string is a known user, and that singleton must exist when this is called.
        return SharedPersistentStorage.getInstance().isUserKnown(serverHost);
    }

    public static void init(Context context) {
        // Only the first call creates the store. Later calls, even with another Context, keep the
        // existing instance.
        if (instance == null) {
            instance = new AppPreferences(context);
            // Both static fields refer to the same object, so callers may use either name.
            INSTANCE = instance;
        }
    }

    // Reads a value stored as text; anything other than "true" or "false" yields null.
    private Boolean getBooleanOrNull(String keyName) {
        String val = getStringOrNull(keyName);
        // Compares the stored text with "true" and "false", the results of Boolean.TRUE.toString()
        // and Boolean.FALSE.toString(). Any other stored text, including "?", and a missing key
        // fall through to null.
        return LogUtils.matches(val, Boolean.TRUE.toString()) ? Boolean.TRUE :
                LogUtils.matches(val, Boolean.FALSE.toString()) ? Boolean.FALSE : null;
    }

    private void putBooleanOrNull(String key, Boolean val) {
        // Null is written as "?", which matches neither boolean string. For example,
        // putBooleanOrNull(k, null) stores "?" and getBooleanOrNull(k) returns null.
        putString(key, val == null ? "?" : val.toString());
    }
}
