/*
 * Holds the session's server-granted feature bits in one BigInteger and answers feature questions
 * from them, combined with simulation flags and static overrides. A login reply goes through
 * apply, which parses the tag value, derives read-write or read-only mode from bit 1 and then
 * raises the shared ready flag; the updater class calls parseFeatures directly, which changes only
 * the bits. Many is-methods test one Feature's bit index through hasFeature, some hand that bit to
 * a SimulationFlag, and some let a non-null static override win over it. The long tail of methods
 * are further names that forward to those answers, so several names can depend on the same bit.
 */
package pricing;

import app.Base64Codec;
import app.DeviceIdentity;
import app.LogUtils;
import app.SimulationFlag;
import app.SorterHolder;

import java.math.BigInteger;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Allowed features are held as bits of a BigInteger; each Feature gives its bit index.
 */
 public class AllowedFeatures {

    /**
     * Hot backup
     */
    public static final Feature hotBackup = new Feature(0,"HOT_BACKUP");
    /**
     * Read-only access
     */
    public static final Feature readOnlyAccess = new Feature(1,"READ_ONLY_ACCESS");

    public static final Feature allowHalted = new Feature(2,"ALLOW_HALTED");

    public static final Feature allowCloud = new Feature(3,"ALLOW_CLOUD");

    /**
     * Allow socket drop on inactivity
     */
    public static final Feature allowSocketDropOnInactivity = new Feature(4,"ALLOW_SOCKET_DROP_ON_INACTIVITY");

    /**
     * Allow MobileTradingAssistant
     */
    public static final Feature allowMobileTradingAssistant = new Feature(5,"ALLOW_MOBILE_TRADING_ASSISTANT");
    /**
     * Holds bit 7 with an empty name; no method in this class tests it.
     */
    public static final Feature emptyFeature = new Feature(7, "");
    public static final Feature allowNews = new Feature(6,"ALLOW_NEWS");
    public static final Feature allowStudyConfig = new Feature(8,"ALLOW_STUDY_CONFIG");
    public static final Feature allowAboutLinks = new Feature(9,"ALLOW_ABOUT_LINKS");
    public static final Feature allowShowLastKnownQuote = new Feature(10,"ALLOW_SHOW_LAST_KNOWN_QUOTE");

    public static final Feature allowFxPrecision = new Feature(11, "ALLOW_FX_PRECISION");

    public static final Feature allowPdf = new Feature(12,"ALLOW_PDF");
    public static final Feature allowAccountDailyPnl = new Feature(13,"ALLOW_ACCOUNT_DAILY_PNL");
    public static final Feature allowRealtimeCharts = new Feature(14,"ALLOW_REALTIME_CHARTS");
    public static final Feature allowCheckMargin = new Feature(15,"ALLOW_CHECK_MARGIN");
    public static final Feature allowResearch = new Feature(16,"ALLOW_RESEARCH");
    public static final Feature allowSha1ReadOnly = new Feature(17,"ALLOW_SHA1_READ_ONLY");


    public static final Feature allowFyi = new Feature(18, "ALLOW_FYI");

    /**
     * No method in this class tests bit 19.
     */
    @Deprecated
    public static final Feature allowAutoDelayed = new Feature(19,"ALLOW_AUTO_DELAYED");

    public static final Feature allowRepeatableCushionAlerts = new Feature(20,"ALLOW_REPEATABLE_CUSHION_ALERTS");

    public static final Feature allowFxPreciseOrders = new Feature(21,"ALLOW_FX_PRECISE_ORDERS");

    public static final Feature allowContractPnl = new Feature(22,"ALLOW_CONTRACT_PNL");

    /**
     * No constant here uses index 23, so a server bit 23 is parsed but never read by this class.
     */
    public static final Feature allowPartitionPortfolio = new Feature(24,"ALLOW_PARTITION_PORTFOLIO");
    public static final Feature applicant = new Feature(25,"APPLICANT");
    public static final Feature ordAnyMd = new Feature(26, "ORDANYMD");
    public static final Feature allowRo = new Feature(27, "ALLOW_RO");
    public static final Feature mdFinishApp = new Feature(28, "MD_FINISHAPP");
    public static final Feature mcScan = new Feature(29, "MCSCAN");
    public static final Feature allowComboPositions = new Feature(30,"ALLOW_COMBO_POSITIONS");
    
    /**
     * Indices 31 and 32 have no constant here.
     */
    public static final Feature allowFa = new Feature(33, "ALLOW_FA");
    public static final Feature allowCloseAll = new Feature(34,"ALLOW_CLOSEALL");
    public static final Feature allowSevenDaysTrades = new Feature(35,"ALLOW_SEVEN_DAYS_TRADES");

    public static final Feature allowFuturesDisambiguation = new Feature(36,"ALLOW_FUTURES_DISAMBIGUATION");

    public static final Feature allowRollingPnl = new Feature(37, "ALLOW_ROLLING_PNL");
    public static final Feature allowIbBot = new Feature(38, "ALLOW_IBBOT");
    public static final Feature allowOrderPresets = new Feature(39, "ALLOW_ORDER_PRESETS");

    public static final Feature allowShowExchanges = new Feature(41, "ALLOW_SHOW_EXCHANGES");

    public static final Feature allowRatingSolicitation = new Feature(43, "ALLOW_RATING_SOLICITATION");
    public static final Feature allowSearchByCompanyName = new Feature(44, "ALLOW_SEARCH_BY_COMPANY_NAME");

    public static final Feature allowAttachToWorkingOrder = new Feature(45, "ALLOW_ATTACH_TO_WORKING_ORDER");
    public static final Feature allowOptionExercise = new Feature(46, "ALLOW_OPTION_EXERCISE");
    public static final Feature allowFopChainCombo = new Feature(47, "ALLOW_FOP_CHAIN_COMBO");

    public static final Feature allowNightly = new Feature(49, "ALLOW_NIGHTLY");
    public static final Feature allowOnDemandAccountList = new Feature(50, "ALLOW_ON_DEMAND_ACCOUNT_LIST");
    public static final Feature allowBetterComboUi = new Feature(52, "ALLOW_BETTER_COMBO_UI");
    public static final Feature allowMobileTelemetry = new Feature(53, "ALLOW_MOBILE_TELEMETRY");

    public static final Feature allowBondTrading = new Feature(54, "ALLOW_BOND_TRADING");

    public static final Feature allowTradingSettings = new Feature(56, "ALLOW_TRADING_SETTINGS");
    public static final Feature allowIbotFeedback = new Feature(57, "ALLOW_IBOT_FEEDBACK");
    public static final Feature allowTradeLaunchpad = new Feature(58, "ALLOW_TRADE_LAUNCHPAD");

    public static final Feature allowCalendar = new Feature(59, "ALLOW_CALENDAR");

    public static final Feature allowMobileDecisionMaker = new Feature(60, "ALLOW_MOBILE_DECISION_MAKER");

    public static final Feature allowPermissionInfo = new Feature(61, "ALLOW_PERMISSION_INFO");

    public static final Feature allowCcpWatchlist = new Feature(62, "ALLOW_CCP_WATCHLIST");

    /**
     * Bits 63 and above cannot come from a positive decimal value, because Long.parseLong stops at
     * 2^63-1; only the base64 branch of parseFeatures can set 63 through 66.
     */
    public static final Feature allowAsyncPresets = new Feature(63, "ALLOW_ASYNC_PRESETS");

    public static final Feature allowPositionContext = new Feature(64, "ALLOW_POSITION_CONTEXT");

    public static final Feature allowCcpScanners = new Feature(65, "ALLOW_CCP_SCANNERS");

    public static final Feature allowFxConversion = new Feature(66, "ALLOW_FX_CONVERSION");

    /**
     * resetFeatures assigns this shared reference to features; setFeature and clearFeature build
     * new BigInteger values, so they never alter it.
     */
    private static final BigInteger defaultFeatures;
    static {
        defaultFeatures = BigInteger.ZERO;
        defaultFeatures.setBit(hotBackup.getIndex());
    }


    /**
     * Set once the login's features are applied; isReady reads it.
     */
    public static AtomicBoolean ready = new AtomicBoolean();

    /**
     * Static overrides shared by every instance: null means the server bit decides, and a non-null
     * value replaces the bit in the is-method that reads it. The setters take a primitive boolean,
     * so once set, an override never returns to null here. The get-methods report an unset
     * override as false, so they cannot tell unset from false.
     */
    private static Boolean sha1ReadOnlyOverride;
    private static Boolean attachToWorkingOrderOverride = null;
    private static Boolean partitionPortfolioOverride;
    private static Boolean closeAllOverride;
    private static Boolean orderPresetsOverride;
    private static Boolean exchangesOverride;
    private static Boolean ratingSolicitationOverride;
    private static Boolean searchByNameOverride;
    /**
     * Named simulation flags; the methods below pass each one the server bit or a fixed value
     * through isEnabled, or read isSet, and return what the flag answers.
     */
    public static SimulationFlag optionExerciseFlag = new SimulationFlag("OptionExercise", true);
    public static final SimulationFlag columnsChooserFlag = new SimulationFlag("Web App Columns Chooser", true);
    private static final SimulationFlag webAppComboFlag = new SimulationFlag("Web App Combo", true);
    public static final SimulationFlag ibotShortcutsFlag = new SimulationFlag("IBot shortcuts", true);
    public static final SimulationFlag performanceDetailsFlag = new SimulationFlag("Performance Details", true);
    public static final SimulationFlag tradeLaunchpadFlag = new SimulationFlag("Trade Launchpad");
    public static final SimulationFlag debitCardFlag = new SimulationFlag.UnsetFlag("IbKey-DebitCard");
    public static final SimulationFlag directDebitFlag = new SimulationFlag("IbKey-DirectDebit");

    public static final SimulationFlag chartTraderFlag = new SimulationFlag("ChartTrader", true);

    public static final SimulationFlag eventCalendarFlag =   new SimulationFlag("Event Calendar");
    public static final SimulationFlag contractDetailsCalendarFlag =   new SimulationFlag.AlwaysOffFlag("Contract Details Event Calendar");
    public static final SimulationFlag decisionMakerFlag =   new SimulationFlag("Decision maker");

    public static final SimulationFlag ccpWatchlistsFlag =   new SimulationFlag.ConditionalFlag("CCP Watchlists");

    public static final SimulationFlag positionContextFlag =   new SimulationFlag("Position aggregation context");

    public static final SimulationFlag showPositionContextFlag =   new SimulationFlag.AlwaysOffFlag("Show position aggregation context");

    public static final SimulationFlag showPositionValuesFlag =   new SimulationFlag("Show position values in base currency");
    public static final SimulationFlag showCombinedOrdersFlag =   new SimulationFlag("Show Only Combined Orders and Trades");



    public static final SimulationFlag priceAlgoFlag =  new SimulationFlag.GlobalFlag("Price Algo Attribute");

    public static final SimulationFlag fxConversionFlag =  new SimulationFlag.KernelFlag("Allow FX Conversion");

    public static final SimulationFlag ccpScannersFlag =  new SimulationFlag.KernelFlag("CCP Scanners");


    /**
     * Set true by parseFeatures and false by resetFeatures; setFeature and clearFeature leave it
     * unchanged.
     */
    private boolean parsed;
    /**
     * Starts at zero, so every hasFeature call is false before the first parse. Each update
     * replaces the reference with a new BigInteger, and volatile lets another thread see the
     * latest one.
     */
    private volatile BigInteger features = BigInteger.ZERO;

    public boolean isParsed() {
        return parsed;
    }

    /**
     * Turns on one bit locally, e.g. index 12 makes isPdf true, and logs the full set. A later
     * parseFeatures call replaces all bits and drops this change.
     */
    public void setFeature(Feature feature){
    	features = features.setBit(feature.getIndex()); 
    	LogUtils.logValue("Feature " + feature.getName() + " is set!" + Feature.describeFeatures(features), true);
    }
    
    /**
     * Clearing a bit that is already clear leaves the value equal but still writes the log line.
     */
    public void clearFeature(Feature feature){
    	features = features.clearBit(feature.getIndex()); 
    	LogUtils.logValue("Feature " + feature.getName() + " is unset!" + Feature.describeFeatures(features), true);
    }

    
    /**
     * Accepts either a decimal long or base64 bytes, optionally after one leading "$". Example:
     * "12" is binary 1100, which sets bits 2 and 3, so isAllowHalted and isAllowCloud become true.
     * Text that isEmptyText reports as empty gives zero.
     */
    void parseFeatures(String tagValueStr) {
        if (LogUtils.isEmptyText(tagValueStr)) {
            features = BigInteger.ZERO;
        } else {
            try {
                // BigInteger tests bits in two's complement, so a negative decimal turns on every
                // bit above its highest clear bit; "-1" would make hasFeature true for every
                // feature.
                features = BigInteger.valueOf(Long.parseLong(tagValueStr));
            } catch (NumberFormatException e) {
                // Not a decimal long: the text is treated as base64 after skipping a single
                // leading "$".
                int start = 0;
                if(tagValueStr.startsWith("$"))
                    start += "$".length();

                tagValueStr = tagValueStr.substring(start);

                // A lone "$" leaves nothing to decode, so it lands in the logged zero branch.
                if(LogUtils.isNotEmptyText(tagValueStr)){
                    byte[] bytes = Base64Codec.decode(tagValueStr.getBytes());
                    byte[] newBytes = bytes;
                    // BigInteger reads bytes as big-endian two's complement, so a first byte with
                    // its top bit set would give a negative value. A zero byte is put in front to
                    // keep it positive: decoded {0x80} alone is -128, but {0x00, 0x80} is 128,
                    // which is bit 7.
                    if(bytes.length > 0 && bytes[0] < 0){
                        newBytes = new byte[bytes.length + 1];
                        System.arraycopy(bytes, 0, newBytes, 1, bytes.length);
                    }
                    features = new BigInteger(newBytes);
                } else {
                    LogUtils.logFailure("Unable to parse allowed features. Empty string. Setting to 0");
                    features = BigInteger.ZERO;
                }
            }
        }
        LogUtils.logValue("Features are set!" + Feature.describeFeatures(features), true);
        // Reached after every branch, including the two that give zero, so isParsed means a parse
        // ran, not that any bit is set.
        parsed = true;
    }

    public boolean isReadOnlyAccess() {
        return hasFeature(readOnlyAccess);
    }

    public boolean isHotBackup() {
        return hasFeature(hotBackup);
    }

    public boolean isAllowHalted() {
        return hasFeature(allowHalted);
    }

    public boolean isAllowCloud() {
        return hasFeature(allowCloud);
    }

    public boolean isStudyConfig() {
        return hasFeature(allowStudyConfig);
    }

    public boolean isAboutLinks() {
        return hasFeature(allowAboutLinks);
    }

    public boolean isSocketDropOnInactivity() {
        return hasFeature(allowSocketDropOnInactivity);
    }

    public boolean isMobileTradingAssistant() {
        return hasFeature(allowMobileTradingAssistant);
    }

    public boolean isNews() {
        return hasFeature(allowNews);
    }

    public boolean isFxPrecision() {
        return hasFeature(allowFxPrecision);
    }

    public boolean isFxPreciseOrders() {
        return hasFeature(allowFxPreciseOrders);
    }

    public boolean isContractPnl() {
        return hasFeature(allowContractPnl);
    }

    public boolean isAccountDailyPnl() {
        // The simulator always gets this, whatever the server bit says.
        return hasFeature(allowAccountDailyPnl) || DeviceIdentity.getInstance().isSimulator();
    }

    public boolean isCheckMargin() {
        return hasFeature(allowCheckMargin);
    }

    public boolean isPdf() {
        return hasFeature(allowPdf);
    }

    public boolean isRealtimeCharts() {
        return hasFeature(allowRealtimeCharts);
    }

    public boolean isResearch() {
        return hasFeature(allowResearch);
    }

    public boolean isSha1ReadOnly() {
        return hasFeature(allowSha1ReadOnly);
    }

    public boolean isFyi() {
        // An override that is set decides the result; otherwise bit 18 does.
        return sha1ReadOnlyOverride != null ? sha1ReadOnlyOverride : hasFeature(allowFyi);
    }

    public static Boolean getSha1ReadOnlyOverride() {
        // Gives false both when unset and when explicitly set to false.
        return sha1ReadOnlyOverride != null ? sha1ReadOnlyOverride : false;
    }

    public static void setSha1ReadOnlyOverride(boolean sha1ReadOnlyOverride) {
        AllowedFeatures.sha1ReadOnlyOverride = sha1ReadOnlyOverride;
    }

    public boolean isPartitionPortfolio() {
        return partitionPortfolioOverride != null ? partitionPortfolioOverride : hasFeature(allowPartitionPortfolio);
    }

    public boolean isOptionExercise() {
        // True only when the flag, given bit 46, answers true and SorterHolder.isSorting is also
        // true.
        return optionExerciseFlag.isEnabled(hasFeature(allowOptionExercise)) && SorterHolder.isSorting();
    }

    public boolean isRo() { return hasFeature(allowRo); }

    public boolean isMcScan() { return hasFeature(mcScan); }

    public boolean isComboPositions() { return hasFeature(allowComboPositions); }

    public boolean isFa() {
        return hasFeature(allowFa);
    }

    public boolean isCloseAll(){
        // A closeAllOverride that is set decides the result; otherwise bit 34 does.
        return closeAllOverride != null ? closeAllOverride : hasFeature(allowCloseAll);
    }

    /**
     * An instance method that reads the static field, so every instance gets the same answer.
     */
    public boolean getCloseAllOverride () {
        return closeAllOverride != null ? closeAllOverride : false;
    }

    /**
     * An instance method that writes the static field, so the change reaches every AllowedFeatures
     * instance, including ones created later.
     */
    public void setCloseAllOverride (boolean override) {
        closeAllOverride = override;
    }

    public boolean isSevenDaysTrades() {
        return hasFeature(allowSevenDaysTrades);
    }
    public boolean isFuturesDisambiguation() { return hasFeature(allowFuturesDisambiguation);}

    public boolean isOrderPresets() {
        return orderPresetsOverride != null ? orderPresetsOverride : hasFeature(allowOrderPresets);
    }

    public boolean getOrderPresetsOverride() {
        return orderPresetsOverride != null ? orderPresetsOverride : false;
    }

    public void setOrderPresetsOverride(boolean orderPresetsOverride) {
        // The field is static although it is written through this, so the change is seen by all
        // instances.
        this.orderPresetsOverride = orderPresetsOverride;
    }

    public boolean isShowExchanges() {
        return exchangesOverride != null ? exchangesOverride : hasFeature(allowShowExchanges);
    }

    public static boolean getExchangesOverride () {
        return exchangesOverride != null ? exchangesOverride : false;
    }

    public static void setExchangesOverride (boolean override) {
        exchangesOverride = override;
    }

    public boolean isIbBot() {
        return hasFeature(allowIbBot);
    }



    public boolean isAttachToWorkingOrder() {
        return attachToWorkingOrderOverride != null ? attachToWorkingOrderOverride : hasFeature(allowAttachToWorkingOrder);
    }

    public boolean isFopChainCombo() {
        return hasFeature(allowFopChainCombo);
    }

    public boolean isBondTrading() { return hasFeature(allowBondTrading); }


    public boolean isTradingSettings() {
        // Needs bit 56 and SorterHolder.isSorting; either one false makes the result false.
        return hasFeature(allowTradingSettings) && SorterHolder.isSorting();
    }

    public boolean isMobileDecisionMaker() {
        return decisionMakerFlag.isEnabled(hasFeature(allowMobileDecisionMaker));
    }

    public boolean isApplicant(){
        return hasFeature(applicant);
    }

    public boolean isOrdAnyMd(){
        return hasFeature(ordAnyMd);
    }

    public static void setRatingSolicitationOverride(boolean override) { ratingSolicitationOverride = override; }

    public static boolean getRatingSolicitationOverride()
    {
        return ratingSolicitationOverride != null ? ratingSolicitationOverride : false;
    }

    public boolean isRatingSolicitation() { return ratingSolicitationOverride != null ? ratingSolicitationOverride : hasFeature(allowRatingSolicitation); }

    /**
     * Reads the static ready flag, so once apply has run on any instance, every instance reports
     * ready; reset does not lower it.
     */
    public boolean isReady() {
        return ready.get();
    }

    public boolean isSearchByCompanyName() {
        return searchByNameOverride != null ? searchByNameOverride : hasFeature(allowSearchByCompanyName);
    }

    public boolean isRepeatableCushionAlerts() { return hasFeature(allowRepeatableCushionAlerts);}

    public boolean isNightly() {
        return hasFeature(allowNightly);
    }

    public boolean isOnDemandAccountList() { return hasFeature(allowOnDemandAccountList);  }

    public boolean isColumnsChooser() {
        // No server bit is involved; only the flag's isSet decides.
        return columnsChooserFlag.isSet();
    }

    public boolean isWebAppCombo() {
        // No server bit: the flag is given a fixed true, and sorting must also be on.
        return webAppComboFlag.isEnabled(true) && SorterHolder.isSorting();
    }

    public boolean isIbotShortcuts() {
        return ibotShortcutsFlag.isSet();
    }

    /**
     * Static because it reads only a static flag with a fixed input.
     */
    public static boolean isPerformanceDetails() {
        return performanceDetailsFlag.isEnabled(true);
    }

    public boolean isMobileTelemetry() {
        return hasFeature(allowMobileTelemetry);
    }

    public boolean isPermissionInfo() {
        return hasFeature(allowPermissionInfo);
    }

    public boolean isTradeLaunchpad() {
        return tradeLaunchpadFlag.isEnabled(hasFeature(allowTradeLaunchpad));
    }

    /**
     * Returns true regardless of bits, flags, overrides or mode.
     */
    public boolean isUnconditional() {
        return true;
    }

    public boolean isCalendar() {
        return eventCalendarFlag.isEnabled(hasFeature(allowCalendar));
    }

    public boolean isContractDetailsCalendar(){
        // Needs the contract-details flag's answer to a fixed true and isCalendar, which passes
        // bit 59 to the event calendar flag.
        return contractDetailsCalendarFlag.isEnabled(true) && isCalendar();
    }

    public boolean isCcpWatchlist() {
        return ccpWatchlistsFlag.isEnabled(hasFeature(allowCcpWatchlist));
    }

    /**
     * Calls AlvoVik.IbKeyClient on every call, passing needNotify and log through, and hands its
     * answer to the debit card flag; no feature bit is read.
     */
    public boolean isDebitCardAllowed(boolean needNotify, AlvoVik.ApiLogger log) {
        boolean isAllowed = AlvoVik.IbKeyClient.hasAssociatedDebitCard(needNotify, log);
        return debitCardFlag.isEnabled(isAllowed);
    }

    public boolean isDirectDebitAllowed(boolean needNotify, AlvoVik.ApiLogger log) {
        // Same shape as isDebitCardAllowed, using the client's direct-debit answer and the
        // direct-debit flag.
        boolean directDebitAllowed = AlvoVik.IbKeyClient.isDirectDebitEnabled2(needNotify, log);
        return directDebitFlag.isEnabled(directDebitAllowed);
    }

    public boolean isAsyncPresets() {
        return hasFeature(allowAsyncPresets);
    }

    public boolean isChartTrader(){
        // The flag gets a fixed false rather than a server bit.
        return chartTraderFlag.isEnabled(false);
    }

    public boolean isPositionContext() {
        return positionContextFlag.isEnabled(hasFeature(allowPositionContext));
    }

    public boolean isShowPositionContext() {
        // This method and the next two give their flags a fixed true, so they ignore the server
        // bits.
        return showPositionContextFlag.isEnabled(true);
    }

    public boolean isShowPositionValues() {
        return showPositionValuesFlag.isEnabled(true);
    }

    public boolean isShowCombinedOrders() {
        return showCombinedOrdersFlag.isEnabled(true);
    }

    public boolean isFxConversion(){
        // Bit 66 is beyond the reach of a decimal long, so it can be on only after a base64 parse.
        return fxConversionFlag.isEnabled(hasFeature(allowFxConversion));
    }


    public static Boolean getPartitionPortfolioOverride() {
        if (partitionPortfolioOverride == null) {
            partitionPortfolioOverride = false;
        }
        return partitionPortfolioOverride;
    }

    public static void setPartitionPortfolioOverride(boolean partitionPortfolioOverride) {
        AllowedFeatures.partitionPortfolioOverride = partitionPortfolioOverride;
    }

    /**
     * No setter here returns this to null; afterwards isAttachToWorkingOrder ignores bit 45 for
     * every instance.
     */
    public static void setAttachToWorkingOrderOverride(boolean override) {
        attachToWorkingOrderOverride = override;
    }

    /**
     * Nothing here clears searchByNameOverride, so once this runs, isSearchByCompanyName stays
     * true for every instance.
     */
    public static void enableSearchByNameOverride() {
        searchByNameOverride = true;
    }

    public boolean hasFeature(Feature feature){
        // An index past the value's length reads false for a non-negative value; e.g. bit 66 of 12
        // is false.
        return features.testBit(feature.getIndex());
    }

    /**
     * Session modes: read-write, or read-only until the user re-authenticates.
     */
    public static final int READ_WRITE = 0;
    public static final int READ_ONLY = 1;

    /**
     * Written by apply, reset and setMode. isReadOnly is true only for exactly 1, so any other int
     * counts as read-write.
     */
    private volatile int mode = READ_WRITE;

    public void setMode(int mode) {
        // No range check is made; the next apply recomputes the mode from bit 1.
        this.mode = mode;
    }

    public boolean isReadOnly() {
        return mode == READ_ONLY;
    }

    /**
     * Takes the features of a login reply; the read-only access feature puts the session in
     * read-only mode.
     */
    public void apply(String features) {
        // The order matters: the mode is derived from the bits just parsed, and ready is raised
        // last, so a reader that sees ready also sees the new bits and mode. Example: "2" sets
        // only bit 1, so the mode becomes READ_ONLY.
        parseFeatures(features);
        mode = isReadOnlyAccess() ? READ_ONLY : READ_WRITE;
        ready.set(true);
    }

    public void reset() {
        // Restores the default bits, clears parsed and returns to read-write; the static ready
        // flag and all overrides keep their values.
        resetFeatures();
        mode = READ_WRITE;
    }

    public boolean isModeSwitchSupported() {
        // Reads bit 27 directly.
        return isRo();
    }

    public boolean isCloudEnabled() {
        return isAllowCloud();
    }

    public boolean isEntitled() {
        // Reads bit 61, with no flag in between.
        return isPermissionInfo();
    }

    /**
     * Allocation models are only loaded for advisor (FA) sessions.
     */
    public boolean shouldLoadModels() {
        return isFa();
    }

    public boolean isCalendarEnabled() {
        return isCalendar();
    }

    public boolean isNewsEnabled() {
        return isNews();
    }

    public boolean isNewsAndVideoEnabled() {
        // Needs both bit 6 and bit 16.
        return isNews() && isResearch();
    }

    /*
     * Names the screens ask the session's features by; each reads the feature or mode it names.
     */
    public boolean isPartitioned() {
        // All five partition names read isPartitionPortfolio, so a partitionPortfolioOverride that
        // is set decides them together; otherwise bit 24 does.
        return isPartitionPortfolio();
    }

    public boolean isPartitionEnabled() {
        return isPartitionPortfolio();
    }

    public boolean isPartitionedView() {
        return isPartitionPortfolio();
    }

    public boolean isPartitionedFeed() {
        return isPartitionPortfolio();
    }

    public boolean allowsPartitions() {
        return isPartitionPortfolio();
    }

    public boolean isCloseAllAllowed() {
        // Override first, then bit 34.
        return isCloseAll();
    }

    public boolean isExerciseAllowed() {
        // Same conditions as isOptionExercise: the flag's answer for bit 46, and sorting.
        return isOptionExercise();
    }

    public boolean supportsOrderPresets() {
        // Three names for isOrderPresets: the override if set, otherwise bit 39.
        return isOrderPresets();
    }

    public boolean presetsSupported() {
        return isOrderPresets();
    }

    public boolean isPresetEnabled() {
        return isOrderPresets();
    }

    public boolean isScannerEnabled() {
        // Bit 29.
        return isMcScan();
    }

    public boolean isBondEnabled() {
        // Bit 54.
        return isBondTrading();
    }

    public boolean isWebAppColumns() {
        // These two depend only on the columns chooser flag's isSet.
        return isColumnsChooser();
    }

    public boolean isWebAppColumnsEnabled() {
        return isColumnsChooser();
    }

    public boolean isWebApp() {
        // These two need the web app combo flag and sorting.
        return isWebAppCombo();
    }

    public boolean isWebAppEnabled() {
        return isWebAppCombo();
    }

    public boolean isLaunchpadAvailable() {
        // Bit 58, passed through the trade launchpad flag.
        return isTradeLaunchpad();
    }

    public boolean isAskIbotEnabled() {
        // Bit 38.
        return isIbBot();
    }

    public boolean isReadOnlyState() {
        // This name and isRoFlag follow the session mode, while isReadOnlyEnabled reads bit 1
        // directly; they disagree after setMode changes the mode without a new apply.
        return isReadOnly();
    }

    public boolean isRoFlag() {
        return isReadOnly();
    }

    public boolean isReadOnlyEnabled() {
        return isReadOnlyAccess();
    }

    /**
     * Orders can be placed only in a read-write session.
     */
    public boolean isOrderAllowed() {
        return !isReadOnly();
    }

    public boolean isTradeAllowed() {
        // Like isOrderAllowed, this method and the five after it depend on the mode only, never on
        // a feature bit.
        return !isReadOnly();
    }

    public boolean isTradingEnabled() {
        return !isReadOnly();
    }

    public boolean isTradeButtonAllowed() {
        return !isReadOnly();
    }

    public boolean isOrderEntryAllowed() {
        return !isReadOnly();
    }

    public boolean isOrderEntryEnabled() {
        return !isReadOnly();
    }

    public boolean isFullAccess() {
        return !isReadOnly();
    }

    /**
     * Allocation models are managed by advisors only.
     */
    public boolean manageModels() {
        // Both this and usesAllocIds read bit 33.
        return isFa();
    }

    public boolean usesAllocIds() {
        return isFa();
    }

    public boolean isWatchlistLibraryEnabled() {
        // These two read bit 62 through the CCP watchlists flag.
        return isCcpWatchlist();
    }

    public boolean allowsWatchlistLibrary() {
        return isCcpWatchlist();
    }

    public boolean isOrdersTradesEnabled() {
        // No bit: the combined orders flag gets a fixed true.
        return isShowCombinedOrders();
    }

    /*
     * What the contract details screen shows, by the feature each part needs.
     */
    public boolean calendarEnabled() {
        // Needs both the contract-details flag and bit 59 through the event calendar flag.
        return isContractDetailsCalendar();
    }

    public boolean newsEnabled() {
        return isNews();
    }

    public boolean ibotEnabled() {
        return isIbBot();
    }

    public boolean partitionedPortfolio() {
        return isPartitionPortfolio();
    }

    public boolean reportsEnabled() {
        // Reads bit 16, the same bit as isResearch.
        return isResearch();
    }

    public boolean positionSectionsEnabled() {
        // Flag-only, with a fixed true input.
        return isShowPositionContext();
    }

    public boolean bondAndFundDetailsEnabled() {
        return isBondTrading();
    }

    public boolean extendedDetailsEnabled() {
        // Reads the static performance details flag.
        return isPerformanceDetails();
    }

    public boolean styledFuturesTitle() {
        // Bit 36.
        return isFuturesDisambiguation();
    }

    public boolean useOrdersTradesTabs() {
        return isShowCombinedOrders();
    }

    /**
     * Quotes carry the position context of an override account only with that feature.
     */
    public boolean isOverrideAccountSet() {
        // Bit 64 through the position context flag, so it is reachable only through a base64
        // parse.
        return isPositionContext();
    }

    public boolean isExtendedFutureDescription() {
        return isFuturesDisambiguation();
    }

    public boolean supportsBaseCurrencyValues() {
        return isShowPositionValues();
    }

    /*
     * Names other screens ask the read-only state by; each reads the feature or mode it stands for.
     */
    private volatile String loginName;
    private volatile String userName;

    /**
     * The login name the server confirmed and the user name typed for it, kept with the session's
     * features so screens can record the last login.
     */
    public void setLoginNames(String loginName, String userName) {
        // Both are stored as given, null included; nothing checks that one matches the other.
        this.loginName = loginName;
        this.userName = userName;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getUname() {
        return userName;
    }

    public boolean allowsQuoteField186() {
        // Bit 22.
        return isContractPnl();
    }

    public boolean allowsQuoteField224() {
        // The show position values flag with a fixed true.
        return isShowPositionValues();
    }

    public boolean allowsQuoteField228() {
        // Bit 64 through the position context flag.
        return isPositionContext();
    }

    public boolean getCompanyCode() {
        // Returns a boolean: the show position context flag with a fixed true.
        return isShowPositionContext();
    }

    public boolean getOrderBook() {
        // The attach override if set, otherwise bit 45.
        return isAttachToWorkingOrder();
    }

    public boolean getQueue() {
        return isShowCombinedOrders();
    }

    public boolean getSecurityState() {
        // Reads bit 52 directly; no other method tests it.
        return hasFeature(allowBetterComboUi);
    }

    public boolean hasActiveAllocation() {
        // The chart trader flag with a fixed false.
        return isChartTrader();
    }

    /**
     * True while the session is read-only: its callers read it as "account restricted".
     */
    public boolean isAccountRestricted() {
        return isReadOnly();
    }

    public boolean isAccountScoped() {
        // Bit 50; isAutoLoginFlag and isSynchronized read the same bit.
        return isOnDemandAccountList();
    }

    /**
     * The read-only state is active.
     */
    public boolean isActive() {
        return isReadOnly();
    }

    public boolean isAllowed() {
        // Bit 22, the same as isContractPnl.
        return isContractPnl();
    }

    public boolean isAutoLoginFlag() {
        return isOnDemandAccountList();
    }

    public boolean isAvailable() {
        // Bit 8; isTestBuild reads the same bit.
        return isStudyConfig();
    }

    public boolean isBasicDisplayMode() {
        // The mode only.
        return isReadOnly();
    }

    public boolean isCachedStreams() {
        // Bit 36, shared with isDescriptionPreferred and styledFuturesTitle.
        return isFuturesDisambiguation();
    }

    public boolean isCompactLayout() {
        // Bit 56 together with sorting, like isRulesEnabled.
        return isTradingSettings();
    }

    /**
     * Web app columns are on, so column tags and names come from the columns descriptor.
     */
    public boolean isConflictFlag() {
        return isColumnsChooser();
    }

    public boolean isConsolidatedAllowed() {
        // The exchanges override if set, otherwise bit 41; isExchangeConsolidationAllowed is
        // identical.
        return isShowExchanges();
    }

    public boolean isDayFilterEnabled() {
        // Bit 35.
        return isSevenDaysTrades();
    }

    public boolean isDescriptionPreferred() {
        return isFuturesDisambiguation();
    }

    /**
     * The session's features have been received.
     */
    public boolean isEnabled() {
        return isReady();
    }

    public boolean isEnabledForSnapshot() {
        // Bit 14.
        return isRealtimeCharts();
    }

    public boolean isExchangeConsolidationAllowed() {
        return isShowExchanges();
    }

    public boolean isExtraFlag() {
        // Bit 10, also read by isSnapshotEnabled and showSnapshotLabel.
        return hasFeature(allowShowLastKnownQuote);
    }

    public boolean isFieldBgEnabled() {
        // The show position values flag with a fixed true.
        return isShowPositionValues();
    }

    public boolean isFieldBhEnabled() {
        // Reads bit 37 directly; no is-method of its own exists.
        return hasFeature(allowRollingPnl);
    }

    public boolean isFieldBiEnabled() {
        // Bit 13, or always true on a simulator.
        return isAccountDailyPnl();
    }

    public boolean isFieldEnabled() {
        // Bit 64 through the position context flag, as isPortfolioView is.
        return isPositionContext();
    }

    public boolean isFundEnabled() {
        // Bit 54.
        return isBondTrading();
    }

    public boolean isIdMode() {
        // Bit 33 by way of usesAllocIds.
        return usesAllocIds();
    }

    public boolean isMarketDataAllowed() {
        // These two read bit 26.
        return isOrdAnyMd();
    }

    public boolean isMarketDataFlag() {
        return isOrdAnyMd();
    }

    public boolean isMidPriceHelpEnabled() {
        // The presets override if set, otherwise bit 39.
        return isOrderPresets();
    }

    public boolean isMidPricePresetsSupported() {
        // Bit 63, which only a base64 parse can set.
        return isAsyncPresets();
    }

    public boolean isOrderTabsEnabled() {
        return isShowCombinedOrders();
    }

    public boolean isOverrideEnabled() {
        // Bit 30.
        return isComboPositions();
    }

    public boolean isPortfolioView() {
        return isPositionContext();
    }

    public boolean isPreviewEnabled() {
        // Bit 15.
        return isCheckMargin();
    }

    public boolean isRulesEnabled() {
        return isTradingSettings();
    }

    public boolean isSeamlessFallback() {
        // Bit 27 by way of isModeSwitchSupported.
        return isModeSwitchSupported();
    }

    public boolean isServerSortingEnabled() {
        // Follows the partition override, or bit 24.
        return isPartitionPortfolio();
    }

    public boolean isSessionActive() {
        // The mode only: true unless the mode is 1.
        return !isReadOnly();
    }

    public boolean isSessionFlag() {
        // Bit 25.
        return isApplicant();
    }

    public boolean isShowExtraColumn() {
        return isShowPositionContext();
    }

    public boolean isSlidingPanelEnabled() {
        // The chart trader flag with a fixed false.
        return isChartTrader();
    }

    public boolean isSnapshotEnabled() {
        return hasFeature(allowShowLastKnownQuote);
    }

    public boolean isSupported() {
        // Bit 9.
        return isAboutLinks();
    }

    public boolean isSynchronized() {
        return isOnDemandAccountList();
    }

    public boolean isTestBuild() {
        // Bit 8, the same as isAvailable.
        return isStudyConfig();
    }

    public boolean isTradeAlertDirect() {
        // Bit 5.
        return isMobileTradingAssistant();
    }

    public boolean isWebDriven() {
        // The web app combo flag with a fixed true, and sorting.
        return isWebAppCombo();
    }

    public boolean requiresCurrencies() {
        // Bit 66 through the FX conversion flag.
        return isFxConversion();
    }

    public boolean showAccountName() {
        // Bit 33; isFinancialAdvisor and usesIdSeparator read it too.
        return isFa();
    }

    public boolean showSnapshotLabel() {
        return hasFeature(allowShowLastKnownQuote);
    }

    public boolean usesIdSeparator() {
        return usesAllocIds();
    }

    public boolean usesOrdersTab() {
        return isShowCombinedOrders();
    }

    public boolean isFinancialAdvisor() {
        return isFa();
    }

    public boolean isDebitCardEnabled(boolean needNotify, AlvoVik.ApiLogger log) {
        // Calls the IbKeyClient each time, like isDebitCardAllowed.
        return isDebitCardAllowed(needNotify, log);
    }

    public boolean isDirectDebitEnabled(boolean needNotify, AlvoVik.ApiLogger log) {
        return isDirectDebitAllowed(needNotify, log);
    }

    public boolean allowShowSearchSettings() {
        // The search override if set, otherwise bit 44.
        return isSearchByCompanyName();
    }

    public boolean isCellEnabled() {
        return isShowPositionValues();
    }

    public boolean isFabEnabled() {
        // Bit 62 through the CCP watchlists flag.
        return isCcpWatchlist();
    }

    public boolean isOrdersTabEnabled() {
        return isShowCombinedOrders();
    }

    public boolean isPdfAllowed() {
        // Bit 12.
        return isPdf();
    }

    public boolean isSpreadTemplateEnabled() {
        // Bit 47.
        return isFopChainCombo();
    }

    /**
     * The columns descriptor is loaded from the server after login when web app columns are on.
     */
    public boolean needsColumnsDownload() {
        return isColumnsChooser();
    }

    public boolean supportsCurrencyColumn() {
        return isShowPositionValues();
    }

    public boolean supportsExtendedRisk() {
        // Bit 22.
        return isContractPnl();
    }

    /**
     * Shares the static defaultFeatures reference and lowers parsed, so isParsed is false until
     * the next parseFeatures; the mode is left for reset to restore.
     */
    public void resetFeatures() {
        features = defaultFeatures;
        parsed = false;
        LogUtils.logValue("Features are reset!", true);
    }
}
