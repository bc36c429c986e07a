/*
 * Declares the store for the logged-in user's settings, built on CommonPersistentStorage. It
 * exposes watchlist pages and quote items, read bulletins, message and confirmation maps, layout
 * and section expansion state, option chain and exercise settings, search filters, cloud watchlist
 * sync flags and many one-time display flags. Most values come as getter and setter pairs, carried
 * as booleans, ints, strings, string maps or ordered sets of ids. The interface fixes no storage
 * format and no call order.
 */
package atws.shared.persistent;

import android.app.Activity;
import android.support.v4.app.Fragment;

import atws.shared.bulletin.ReadBulletinsData;

import contract.SecType;

import app.quote.QuotePersistentItem;

import properties.PropertyMap;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Settings of the logged in user: watchlist pages, bulletins, messages, sections, chain and
 * exercise settings and display flags, on top of the common load and save operations.
 */
public interface PersistentSettings extends CommonPersistentStorage {
    List<WatchlistPersistentItem> getQuotePages();

    ReadBulletinsData getBulletins();

    PropertyMap getMessageMap();

    /**
     * Expand states for allocation groups cross this interface as serialized strings in both
     * directions, with separate primary and secondary values.
     */
    String getAllocationGroupsExpandState();

    String getAllocationGroupsSecondaryExpandState();

    void setAllocationGroupsExpandState(String serializedState);

    void setAllocationGroupsSecondaryExpandState(String serializedState);

    void saveMessages();

    void resetMessages();

    void saveLayouts();

    void setNavExpansion(int pos, boolean expanded);

    boolean isNavExpanded(int pos);

    void saveOrderedCdSections();

    void setLastReadBulletin(ReadBulletinsData raw);

    boolean isImported();

    void markImported();

    boolean hasOptionPermission();

    void setOptionPermission(boolean opt);

    String getPermissionTimestamp();

    void setPermissionTimestamp(String ts);

    boolean isSaveWatchlistToCloud();

    void setSaveWatchlistToCloud(boolean save);

    String getWatchlistMigrateSource();

    boolean isCcpCloudMigrateDone();

    void setCcpCloudMigrateDone(boolean done);

    void setPrevImportedPages(List<String> prevImportedPages);

    List<String> getPrevImportedPages();

    /**
     * Quote dirtiness has three operations: a query that takes allowRemove, a clear and a mark.
     */
    boolean isQuotesDirty(boolean allowRemove);

    void clearQuotesDirty();

    void markQuotesDirty();

    QuotePersistentItem getQuoteItem(String name);

    void clearQuotes();

    int getQuotePageIndex();

    void setQuotePageIndex(int idx);

    boolean isInitialized();

    void clearInitialized();

    void markInitialized();

    boolean isDeleteCloudFile();

    void setDeleteCloudFile(boolean delete);

    Class getLastActiveActivity();

    void setLastActiveActivity(Class<? extends Activity> clazz);

    Class getLastActiveFragment();

    void setLastActiveFragment(Class<? extends Fragment> clazz);

    String getGcmRegistrationId();

    String getGcmSenderId();

    void setCloudScanners(String cloudScanners);

    String getCloudScanners();

    boolean isDisplayCashRows();

    void setDisplayCashRows(boolean display);

    boolean isOrdAnymdSeen();

    void setOrdAnymdSeen(boolean seen);

    boolean isPaperAccountNoLongerPreviewAccepted();

    void setPaperAccountNoLongerPreviewAccepted(boolean noLonger);

    boolean isPushNotificationsEnabled();

    void setPushNotificationsEnabled(boolean enabled);

    void setPaperUserLoggedInAsApplicant(boolean readOnly);

    void markWatchListChanged();

    boolean isUserState();

    void clearUserState();

    boolean hasIbbotUserState();

    void decrementIbbotUserState();

    boolean isAllowAutoDelayed();

    void setAllowAutoDelayed(boolean allowAutoDelayed);

    void setScannerMsgSeen(boolean scannerMsgSeen);

    boolean isScannerMsgSeen();

    boolean isFaFirstOrderTransmit();

    void setFaFirstOrderTransmit(boolean firstTransmit);

    void updateFaFirstOrderTransmit();

    void setShowConsolidatedExchange(boolean value);

    boolean isShowConsolidatedExchange();

    void setChartZoom(float zoom);

    float getChartZoom();

    boolean isSearchFilterSelected(SecType type);

    void setSearchFilter(SecType type, boolean selected);

    String getSearchFilterString();

    /**
     * Chain settings come in a general form, a custom-values form and a per-symbol form keyed by
     * the symbol string.
     */
    void saveChainSettings(Map<String, String> settings);

    Map<String, String> getChainSettings();

    void saveCustomChainValues(Map<String, String> values);

    Map<String, String> getCustomChainValues();

    void saveUnderlyingChainSettings(String symbol, Map<String, String> settings);

    Map<String, String> getUnderlyingChainSettings(String symbol);

    int getOptionExerciseFilterIndex();

    void setOptionExerciseFilterIndex(int index);

    void setOptionExerciseExpiringInDays(int index);

    int getOptionExerciseExpiringInDays();

    String getOptionExerciseExpiringDaysArray();

    void setOptionExerciseExpiringDaysArray(String daysArray);

    boolean isShowOrderWheelAd();

    void clearOrderWheelAd();

    String getOrderWheelAdRaw();

    void setOrderWheelAd(Boolean flag);

    Map<CdSectionWrapperId, Boolean> getCdSectionChecks();

    void setCdSectionChecks(Map<CdSectionWrapperId, Boolean> ids);

    String getShownTooltips();

    void setShownTooltips(String tooltip);

    boolean isShownMidpriceHelp();

    void setShownMidpriceHelp(boolean shown);

    /**
     * LinkedHashSet keeps the ids in insertion order for callers.
     */
    LinkedHashSet<String> getSectionIds();

    void setSectionIds(LinkedHashSet<String> set);

    LinkedHashSet<String> getRecentSectionIds();

    void setRecentSectionIds(LinkedHashSet<String> set);

    boolean isSecTypeEnabled(SecType type);

    void setSecTypeEnabled(SecType type, boolean enabled);

    void save();

    void commit();

    PropertyMap getProperties();

    PropertyMap getConfirmations();

    PropertyMap getSuppressedMessages();

    ReadBulletinsData getReadBulletins();

    void setReadBulletins(ReadBulletinsData data);

    String getCompanySearchSecTypes();

    Map<String, String> getAll();

    Map<String, String> getGeneralChoices();

    void setGeneralChoices(Map<String, String> choices);

    Map<String, String> getGeneralUserValues();

    void setGeneralUserValues(Map<String, String> values);

    /**
     * Choices can also be stored per conid as a separate string map.
     */
    Map<String, String> getConidChoices(String conid);

    void setConidChoices(String conid, Map<String, String> choices);

    Map<String, String> optionChainSettings();

    Map<String, String> underlyingSettings(String underlying);

    void setUnderlyingSettings(String underlying, Map<String, String> settings);

    String getDismissedTooltips();

    void setDismissedTooltips(String tooltips);

    int getExerciseFilterType();

    int getOptionExerciseFilter();

    void setOptionExerciseFilter(int filter);

    int getExpiringInDays();

    void setExpiringInDays(int days);

    String getRecentDays();

    void setRecentDays(String days);

    String getGroups();

    String getSubAccountGroups();

    long getLastServerTimeCheck();

    void setLastServerTimeCheck(long time);

    String getPermissionAccount();

    void setPermissionAccount(String account);

    void setPermissionEnabled(boolean enabled);

    String getSavedScanners();

    void setSavedScanners(String scanners);

    String getSenderId();

    String getServiceId();

    Class getStartupClass();

    void registerActivity(Class<? extends Activity> activityClass);

    void saveRootActivityClass(Class<? extends Activity> activityClass);

    Class lastOrdersTradesActivity();

    boolean hasLoggedIn();

    void setLoggedIn(boolean loggedIn);

    void setLoggedOut(boolean loggedOut);

    boolean isNewUser();

    void clearNewUser();

    boolean isAllocationDisabled();

    void setPersistentFlag(boolean flag);

    boolean isCFlagEnabled();

    boolean isShowCashRows();

    void setShowCashRows(boolean show);

    boolean showExchanges();

    boolean isExtraLabelEnabled();

    boolean isFlagEnabled();

    boolean showPricingField();

    boolean isGotItShown();

    void setGotItShown(boolean shown);

    boolean isHighlightShown();

    void setHighlightShown(boolean shown);

    boolean isPushEnabled();

    void setPushEnabled(boolean enabled);

    void setPreviewNotified(boolean notified);

    boolean isDemoUser();

    boolean isSectionExpanded(int section);

    void setSectionExpanded(int section, boolean expanded);

    LinkedHashSet<String> expandedSections();

    void setExpandedSections(LinkedHashSet<String> sections);

    LinkedHashSet<String> expandedPositionSections();

    void setExpandedPositionSections(LinkedHashSet<String> sections);

    Map<ContractPageKey, Boolean> sectionFlags();

    void saveSections(Map<CdSectionWrapperId, Boolean> sections);

    boolean showWheelAd();

    void markDismissed();

    void swiftOrderShown();

    boolean isSaveWatchlistsToCloud();

    void setSaveWatchlistsToCloud(boolean save);

    void setWatchlistsLocal(boolean local);

    boolean isCloudEnabled(boolean allowRetry);

    void setCloudEnabled(boolean enabled);

    boolean hasCloudData();

    void clearCloudData();

    boolean needsCloudUpload();

    void markDone();

    void markExported();

    void prepareWatchlistSync();

    boolean isSyncBlocked();

    List<String> getSavedDevice();

    void setPageNames(List<String> pageNames);

    void clearSelection();

    boolean isCcpMigrateDone();

    void setCcpMigrateDone(boolean done);
}
