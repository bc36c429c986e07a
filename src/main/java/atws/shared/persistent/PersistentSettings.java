package atws.shared.persistent;

import android.app.Activity;
import android.support.v4.app.Fragment;

import atws.shared.bulletin.ReadBulletinsData;

import contract.SecType;

import properties.PropertyMap;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Settings view of storage: login, layout, news, section and display flags, on top of the common
 * load and save operations.
 */
public interface PersistentSettings extends CommonPersistentStorage {
    String getUserId();

    boolean isSaveCredentials();

    void clearSession();

    boolean isTrustedDevice();

    boolean isAutoLogin();

    void resetLayout();

    /**
     * Returns the raw settings map that getSettingsForKey and putAllSettings work on.
     */
    PropertyMap getSettingsMap();

    void clearCache();

    String getLoginHost();

    String getFarmName();

    boolean isSslEnabled();

    void resetDefaults();

    boolean isDebugMode();

    boolean isLayoutLocked();

    float getScale();

    boolean isTablet();

    void reload();

    String getThemeName();

    Map<String, String> getExtraSettings();

    Map<String, String> getOverrides();

    int getWindowMode();

    int getScreenOrientation();

    String getLocale();

    boolean isFirstRun();

    void applyChanges();

    void setScale(float scale);

    /**
     * Turns the given flag on or off depending on enable.
     */
    void setFlag(int flag, boolean enable);

    void setBulletinData(ReadBulletinsData bulletinData);

    void setOptionalFlag(Boolean flag);

    void setStartActivity(Class<? extends Activity> activityClass);

    void setToken(String newToken);

    void setValues(String token, Map<String, String> newValues);

    void setOrderedNames(LinkedHashSet<String> names);

    void setNames(List<String> names);

    void setSecTypeEnabled(SecType secType, boolean enabled);

    void setEnabled(boolean enabled);

    boolean isSecTypeEnabled(SecType filterType);

    boolean isRememberOptions();

    String getLastMessage();

    void clearMessages();

    /**
     * Open or closed state per section, keyed by section id.
     */
    Map<CdSectionWrapperId, Boolean> getSectionStates();

    /**
     * An ordered set, so the order of selected sections is kept.
     */
    LinkedHashSet<String> getSelectedSections();

    /**
     * An ordered set, so section order is kept as given.
     */
    LinkedHashSet<String> getOrderedSections();

    boolean isTimeStamped();

    String getNewsLanguage();

    String getNewsRegion();

    boolean isNewsEnabled();

    void resetNews();

    void setFragmentClass(Class<? extends Fragment> fragmentClass);

    void setPrimaryKey(String primaryKey);

    void setSelectedSections(LinkedHashSet<String> selectedSections);

    void setSettingsMap(Map<String, String> m);

    void setDisplayFlag(boolean b);

    /**
     * Tells whether the given slot number is enabled.
     */
    boolean isSlotEnabled(int slot);

    void setSlot(int slot);

    void setSecondaryKey(String secondaryKey);

    void putAllSettings(Map<String, String> settings);

    /**
     * Returns a boolean result for the given flag value.
     */
    boolean updateFlag(boolean b);

    void clearFilters();

    void setIndex(int index);

    void setSectionStates(Map<CdSectionWrapperId, Boolean> sectionStates);

    void setVisible(boolean visibility);

    /**
     * Returns the stored settings for one named group.
     */
    Map<String, String> getSettingsForKey(String settingsName);

    void setCompact(boolean compact);

    boolean isCompact();

    String getCurrentValue();

    void setCurrentValue(String transform);

    void setHighlighted(boolean highlighted);

    void setLabel(String name);

    void setShowHeader(boolean showHeader);

    boolean isShowHeader();

    /**
     * Entries are added one at a time through setHistoryEntry.
     */
    List<String> getHistory();

    void setHistoryEntry(String entry);

    void setLocked(boolean locked);

    void resetAll();

    void setDirty(boolean dirty);

    void saveState();

    void setTracked(boolean tracked);

    void setMuted(boolean muted);

    boolean isMuted();

    ReadBulletinsData getBulletinData();

    void setCollapsed(boolean collapsed);

    Class getStartActivity();

    void setStarred(boolean starred);

    Class getFragmentClass();

    void setPinned(boolean pinned);

    String getStoredValue();

    void setHidden(boolean hidden);

    String getLastValue();

    boolean isHighlighted();

    boolean isPinned();

    boolean isOrdered();

    void discard();
}
