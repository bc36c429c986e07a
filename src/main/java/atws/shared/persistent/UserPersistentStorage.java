/*
 * Keeps one user's persisted settings in a single static instance. init with a non-blank user name
 * builds it over a PreferencesWrapper named from that user, and reset or a blank name drops it.
 * The constructor loads cached structures (watchlist pages, read bulletins, layouts, messages,
 * navigation expansions, intros, search filter, CD sections, combo and chain settings) from string
 * preferences, and the matching save methods serialize them back, some on the calling thread and
 * some through WorkerSubsystem. Watchlist pages are saved from a copy that is written on the
 * worker and only then swapped in, while an elapsedRealtime timestamp under quotes_dirty marks
 * unsent changes. Most other methods read or write one key with a default, and many interface
 * methods forward to another method under a second name.
 */
package atws.shared.persistent;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.support.v4.app.Fragment;

import app.DirtyList;
import app.LogUtils;

import atws.shared.activity.quotes.QuotesPageTracker;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.WorkerSubsystem;
import atws.shared.bulletin.ReadBulletinsData;
import atws.shared.intro.IntroStorage;
import atws.shared.intro.MobileIntroDescriptor;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.Predicate;
import atws.shared.util.ViewUtils;
import atws.shared.watchlist.WatchlistStorage;

import contract.ComboContract;
import contract.SecType;

import app.quote.QuotePersistentItem;

import pricing.TradingControl;

import properties.PropertyMap;
import properties.TextSerializable;

import watchlist.WatchlistItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Gives ClosePositionsStorage this user's preferences through getStore, so the parent class reads
 * and writes the same file.
 */
public class UserPersistentStorage extends ClosePositionsStorage implements PersistentSettings {
    /**
     * Set by init and cleared by reset; every static accessor in this class returns it, so it is
     * null until init gets a non-blank user name.
     */
    private static UserPersistentStorage instance = null;
    /**
     * Preferences named by prefixedName(user); the keys of this class and of chainSettings are
     * stored here.
     */
    private final PreferencesWrapper storage;
    /**
     * Not final because saveQuotePages swaps in its written copy. Its dirty flag, together with
     * page states, decides in runWhenReady whether a save is needed.
     */
    private DirtyList<WatchlistPersistentItem> quotePages = new DirtyList<WatchlistPersistentItem>();
    /**
     * Filled lazily by getQuoteItem and emptied by clearQuotes; this class does not write it to
     * storage.
     */
    private final Map<String, QuotePersistentItem> quoteItems = new HashMap<>();

    private ReadBulletinsData bulletins;
    private final IntroStorage<MobileIntroDescriptor> introStorage = new IntroStorage<>();
    private final CdSectionIdsStorage cdSections = new CdSectionIdsStorage();
    private final ComboWebAppSettingsStorage comboSettings = new ComboWebAppSettingsStorage();
    /**
     * Parsed with the key-value parser, loaded from the messages key and written back by
     * saveMessages. getProperties, getConfirmations and getSuppressedMessages all return this same
     * map.
     */
    private final PropertyMap messages = new PropertyMap() {
        @Override
        protected Parser getParser() {
            return keyValueParser;
        }
    };
    /**
     * Expansion state by navigation position, written to nav_expansions after each change.
     */
    private final PropertyMap navExpansions = new PropertyMap();
    /**
     * Loaded once in the constructor; later reads use this list, and only setSearchFilter writes
     * it back.
     */
    private List<SecType> searchFilter;
    /**
     * USER_SETTINGS_KEYS is assigned this same set object, so changes made through either name are
     * seen through the other.
     */
    public static Set<String> sharedKeys = new HashSet<>(Arrays.asList(
            "initialized",
            "BULLETINS",
            "LAST_READ_BULLETIN_ID",
            "TIME_ZONE",
            "LAST_ACTIVE_ACTIVITY",
            "layouts",
            "gcm_registration_id",
            "gcm_registration_version",
            "gcm_sender_id",
            "save_watchlist_to_cloud"
    ));
    /**
     * WATCH_LIST_FILTER is assigned this same set object.
     */
    public static Set<String> userKeys = new HashSet<>(Arrays.asList(
            "quote_page_index",
            "quotes",
            "prev_imported_pages"
    ));
    /** Keys copied when a user's settings move to another storage. */
    public static final Set<String> USER_SETTINGS_KEYS = sharedKeys;
    /** Keys of the watchlist pages. */
    public static final Set<String> WATCH_LIST_FILTER = userKeys;

    /**
     * Loaded from getStore() in the constructor; the save methods pass the store in again for each
     * write.
     */
    private ChainSettingsStorage chainSettings = new ChainSettingsStorage();

    @Override
    protected PreferencesWrapper getStore() {
        return storage;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public List<WatchlistPersistentItem> getQuotePages() {
        return quotePages;
    }

    @Override
    public ReadBulletinsData getBulletins() {
        return bulletins;
    }

    @Override
    public PropertyMap getMessageMap() {
        return messages;
    }

    /**
     * Checked exception thrown by requireInstance and requireSettings when no user storage exists.
     */
    public static class NoUserPersistentStorageException extends Exception {
    }

    /**
     * Loads every cached structure from the user's preferences in turn. Each init step reads only
     * its own key, so their order matters only for initLayouts, which clears the shared layout
     * cache before loading.
     */
    private UserPersistentStorage(String user, Context ctx) {
        storage = new PreferencesWrapper(prefixedName(user), ctx);
        initQuotePages();
        initLastReadBulletin();
        LogUtils.logValue("User persistent init!", true);
        initLayouts();
        initMessages();
        initNavExpansions();
        initFyiIntro();
        initSearchFilter();
        initOrderedCdSections();
        initComboSettings();
        chainSettings.loadSettings(getStore());
        // One-time reset: on the first open the shared pnl-info-seen flag is cleared and
        // PNL_INFO_SEEN_RESET_DONE is stored as true, so later opens skip this branch.
        if (!storage.getBooleanWithDefault("PNL_INFO_SEEN_RESET_DONE", false)) {
            AppPreferences.instance.setPnlInfoSeen(false);
            storage.putBoolean("PNL_INFO_SEEN_RESET_DONE", true);
        }
        // Same one-time pattern for the base currency intro, guarded by its own DONE key.
        if (!storage.getBooleanWithDefault("BASE_CURRENCY_INTRO_RESET_DONE", false)) {
            AppPreferences.instance.setBaseCurrencyIntroSeen(false);
            storage.putBoolean("BASE_CURRENCY_INTRO_RESET_DONE", true);
        }
        initOrderWheelAd();
    }

    @Override
    public String getAllocationGroupsExpandState() {
        return storage.getStringOrNull("ALLOCATION_GROUPS_EXPAND_STATE");
    }

    @Override
    public String getAllocationGroupsSecondaryExpandState() {
        return storage.getStringOrNull("ALLOCATION_GROUPS_SECONDARY_EXPAND_STATE");
    }

    @Override
    public void setAllocationGroupsExpandState(String serializedState) {
        // A null state is stored as an empty string rather than passed through.
        storage.putString("ALLOCATION_GROUPS_EXPAND_STATE", LogUtils.nullToEmpty(serializedState));
    }

    @Override
    public void setAllocationGroupsSecondaryExpandState(String serializedState) {
        storage.putString("ALLOCATION_GROUPS_SECONDARY_EXPAND_STATE", LogUtils.nullToEmpty(serializedState));
    }

    /**
     * Returns null before init or after reset; requireInstance turns that case into an exception
     * instead.
     */
    public static UserPersistentStorage getInstance() {
        return instance;
    }

    public static PersistentSettings getSettings() {
        return instance;
    }

    public static PersistentSettings requireSettings() throws NoUserPersistentStorageException {
        return requireInstance();
    }

    /**
     * Unlike getInstance, turns a missing user storage into a checked exception the caller must
     * handle.
     */
    public static UserPersistentStorage requireInstance() throws NoUserPersistentStorageException {
        if (instance == null) {
            throw new NoUserPersistentStorageException();
        } else {
            return instance;
        }
    }

    public static String prefixedName(String userName) {
        // Fixed prefix plus user name: for the user abc the preferences are named
        // atws.app.persistance.storage.abc.
        return "atws.app.persistance.storage." + userName;
    }

    private void initNavExpansions() {
        String content = storage.getStringOrNull("nav_expansions");
        // Blank or missing content leaves the map empty rather than loading text.
        if (LogUtils.isNotBlank(content)) {
            navExpansions.load(content);
        }
    }

    private void initMessages() {
        String s = storage.getStringOrNull("messages");
        if (LogUtils.isNotBlank(s)) {
            messages.load(s);
        }
    }

    /**
     * Writes on the calling thread, unlike the CD section and intro saves, which go through the
     * worker.
     */
    @Override
    public void saveMessages() {
        String s = messages.serialize();
        storage.putString("messages", s);
    }

    @Override
    public void resetMessages() {
        // The map is emptied in memory first, so the value then written is the serialized empty
        // map.
        messages.clear();
        saveMessages();
    }

    public void initLayouts() {
        // The cache is cleared before loading, so a blank layouts key leaves no layouts from an
        // earlier user behind.
        BaseLayoutManager.clearCache();
        String s = storage.getStringOrNull("layouts");
        if (!LogUtils.isBlank(s)) {
            BaseLayoutManager.loadLayouts(s);
        }
    }

    @Override
    public void saveLayouts() {
        String s = BaseLayoutManager.getInstance().serialize();
        // Blank output is not written, so the stored layouts survive when the layout manager
        // serializes to nothing.
        if (LogUtils.isNotBlank(s)) {
            storage.putString("layouts", s);
        }
    }

    /**
     * Reads the quotes key, keeps at most QuotesPageTracker.MAX_PAGES pages and marks the list as
     * matching storage. For example, with 12 stored pages and a limit of 10, only the first 10
     * pages are kept.
     */
    private void initQuotePages() {
        quotePages.clear();
        String content = storage.getStringOrNull("quotes");
        LogUtils.logMessage("UserPersistentStorage.initQuotePages() content=" + content);
        if (!LogUtils.isBlank(content)) {
            List<WatchlistPersistentItem> pages = WatchlistPersistentItem.deserializeList(content);
            LogUtils.logMessage(" pages=" + pages);
            if (pages != null && pages.size() > QuotesPageTracker.MAX_PAGES) {
                // subList is a view of the parsed list; addAll below copies its pages into
                // quotePages.
                pages = pages.subList(0, QuotesPageTracker.MAX_PAGES);
            }
            if (pages != null) {
                quotePages.addAll(pages);
            }
            // Freshly loaded pages match storage, so runWhenReady saves them again only if a page
            // reports being initialized.
            quotePages.clearDirty();
        }
    }

    @Override
    public void setNavExpansion(int pos, boolean expanded) {
        // Each change serializes the whole map and writes it at once on the calling thread.
        navExpansions.setObject(pos, expanded);
        String s = navExpansions.serialize();
        storage.putString("nav_expansions", s);
    }

    @Override
    public boolean isNavExpanded(int pos) {
        return navExpansions.isExpanded(pos);
    }

    private void initOrderedCdSections() {
        String s = storage.getStringOrNull("ORDERED_CD_SECTIONS");
        if (!LogUtils.isBlank(s)) {
            cdSections.load(s);
        }
    }

    private void initComboSettings() {
        String s = storage.getStringOrNull("COMBO_WEB_APP_SETTINGS");
        if (LogUtils.isNotBlank(s)) {
            comboSettings.load(s);
        }
    }

    @Override
    public void saveOrderedCdSections() {
        // The map is serialized when the worker task runs, so the text written reflects cdSections
        // at that moment rather than at the call.
        WorkerSubsystem.getInstance().post(new Runnable() {
            @Override
            public void run() {
                String s = cdSections.serialize();
                storage.putString("ORDERED_CD_SECTIONS", s);
            }
        });
    }

    private void initFyiIntro() {
        // This key name must match the one written by saveFyiIntros.
        String content = storage.getStringOrNull("FYI_INTRO_STORAGE_ID_2");
        LogUtils.logMessage("UserPersistentStorage.initFYIIntro() content=" + content);
        if (!LogUtils.isBlank(content)) {
            introStorage.load(content);
        }
    }

    public void loadFyiIntros(List<MobileIntroDescriptor> items) {
        introStorage.loadDescriptors(items);
    }

    public void saveFyiIntros(List<MobileIntroDescriptor> items) {
        // The in-memory intro storage is updated on the calling thread; serialization and the
        // write happen later on the worker.
        introStorage.saveDescriptors(items);
        WorkerSubsystem.getInstance().post(new Runnable() {
            @Override
            public void run() {
                String s = introStorage.serialize();
                LogUtils.logMessage("Saving saveFYIIntro: " + s);
                storage.putString("FYI_INTRO_STORAGE_ID_2", s);
            }
        });
    }

    /**
     * A non-blank name always builds a new instance, replacing one that already exists after
     * logging a failure. A blank or null name calls reset, so instance becomes null. syncTimeZone
     * runs in both cases.
     */
    public static void init(String userName, Context ctx) {
        if (LogUtils.isNotBlank(userName)) {
            if (instance != null) {
                LogUtils.logFailure("User persistent storage is already initialized!");
            }
            instance = new UserPersistentStorage(userName, ctx);
            LogUtils.logValue("SharedPersistentStorage.init(): " + instance, true);
        } else {
            reset();
        }
        syncTimeZone();
    }

    /**
     * When shared storage holds no data, the stored time zone is removed from it. This reads
     * instance.storage, so it is skipped when instance is null, as after reset() from a blank
     * user name.
     */
    private static void syncTimeZone() {
        PersistentStorage shared = SharedPersistentStorage.getInstance();
        if (instance != null && LogUtils.isBlank(shared.getRawData())) {
            shared.removeUser(instance.storage.getStringOrNull("TIME_ZONE"));
        }
    }

    /**
     * Only drops the static reference; nothing is written here, and worker tasks already posted
     * keep using the old object.
     */
    public static void reset() {
        final UserPersistentStorage old = instance;
        LogUtils.logValue("User persistent storage reset! " + old, true);
        instance = null;
    }

    /**
     * When a save is needed, the callback runs from the save's worker task after the pages are
     * written; otherwise it runs at once on the calling thread. A null callback is allowed in both
     * paths.
     */
    @Override
    public void runWhenReady(final Runnable callback) {
        boolean waitingForWatchlists = true;

        // Pages need saving when they are dirty or when any of them is initialized.
        if (!quotePages.isDirty()) {
            waitingForWatchlists = false;
            for (WatchlistPersistentItem item : quotePages) {
                if (item.isInitialized()) {
                    waitingForWatchlists = true;
                    break;
                }
            }
        }

        if (waitingForWatchlists) {
            saveItems(quotePages, callback);
        } else {
            if (callback != null) {
                callback.run();
            }
        }
    }

    @Override
    public void saveItems(List<WatchlistPersistentItem> items, Runnable callback) {
        saveQuotePages(items, false, callback);
    }

    /**
     * Works on a copy of the given pages. Pages of the current list that are missing from the copy
     * and disabled are collected as removed. Initialized, discardable pages are passed to
     * WatchlistStorage and reset, and the copy is marked clean. The worker task then writes the
     * serialized copy, updates the dirty timestamp and change time, and only then replaces
     * quotePages.
     */
    public void saveQuotePages(final List<WatchlistPersistentItem> quotePages, final boolean saveOnUpgrade, final Runnable callback) {
        LogUtils.logMessage("  UserPersistentStorage.saveQuotePages(saveOnUpgrade=" + saveOnUpgrade + ")... items=" + quotePages);
        final DirtyList<WatchlistPersistentItem> pagesCopy = new DirtyList<>();
        for (WatchlistPersistentItem item : quotePages) {
            pagesCopy.add(new WatchlistPersistentItem(item));
        }
        LogUtils.logMessage("   pagesCopy=" + pagesCopy);
        // this.quotePages is the stored list; the parameter of the same name shadows it. A page
        // counts as removed when no equal page is in the copy and it is disabled.
        List<WatchlistItem> removed = ViewUtils.filter(this.quotePages, new Predicate<WatchlistItem>() {
            @Override
            public boolean test(WatchlistItem watchlistItem) {
                return !pagesCopy.contains(watchlistItem) && !watchlistItem.isEnabled();
            }
        });

        List<WatchlistItem> saved = new ArrayList<>();
        for (WatchlistPersistentItem item : pagesCopy) {
            // Only pages that are both initialized and discardable go to WatchlistStorage, and
            // each is reset in the copy that will be serialized.
            if (item.isInitialized() && item.isDiscardable()) {
                saved.add(item);
                item.reset();
            }
        }

        // Cleared before the worker task runs, so the list that later replaces quotePages starts
        // clean.
        pagesCopy.clearDirty();

        WatchlistStorage.saveWatchList(saved, saveOnUpgrade);
        if (!LogUtils.isEmpty(removed)) {
            ArrayList<WatchlistItem> items = new ArrayList<>(removed);
            if (!LogUtils.isEmpty(removed)) {
                WatchlistStorage.removeLocalWatchLists(removed);
            }
        }

        // The callback runs on the worker thread, after the quotes key is written.
        WorkerSubsystem.getInstance().post(new Runnable() {
            @Override
            public void run() {
                String toWrite = WatchlistPersistentItem.serializeList(pagesCopy);
                LogUtils.logMessage("    saveQuotePages().run() toWrite=" + toWrite);
                // Must come before putString, since updateDirtyFlag compares toWrite with the text
                // still stored under quotes.
                updateDirtyFlag(toWrite, pagesCopy);
                storage.putString("quotes", toWrite);
                markWatchListChanged();
                // Assigned last, so readers keep seeing the old list until storage holds the new
                // one.
                UserPersistentStorage.this.quotePages = pagesCopy;
                if (callback != null) {
                    callback.run();
                }
            }
        });
    }

    @Override
    public void setLastReadBulletin(ReadBulletinsData raw) {
        // raw is dereferenced at once, then stored before being cached in bulletins.
        String s = raw.serialize();
        storage.putString("LAST_READ_BULLETIN_ID", s);
        bulletins = raw;
    }

    private void initLastReadBulletin() {
        String raw = storage.getStringOrNull("LAST_READ_BULLETIN_ID");
        // A ReadBulletinsData is built even when the key is missing, with null passed in, so
        // bulletins is set after construction.
        bulletins = new ReadBulletinsData(raw);
    }

    /**
     * Clears the flag when every page is synced. Otherwise, a flag that is already set gets a
     * fresh timestamp, and an unset flag is set only when toWrite differs from the stored text.
     * For example, with unsynced pages, no flag and unchanged text, the flag stays unset.
     */
    private void updateDirtyFlag(String toWrite, List<WatchlistPersistentItem> quotePages) {
        if (allSynced(quotePages)) {
            clearQuotesDirty();
            return;
        }

        if (!isQuotesDirty(false)) {
            boolean changed = !LogUtils.sameText(toWrite, storage.getStringOrNull("quotes"));
            if (changed) {
                markQuotesDirty();
            }
        } else {
            markQuotesDirty();
        }
    }

    /**
     * An empty list counts as synced, so saving zero pages clears the dirty flag.
     */
    private boolean allSynced(List<WatchlistPersistentItem> quotePages) {
        for (WatchlistPersistentItem page : quotePages) {
            if (!page.isSynced()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isImported() {
        return storage.getBoolean("has_imported");
    }

    @Override
    public void markImported() {
        storage.putBoolean("has_imported", true);
    }

    /**
     * Defaults to true when the key was never written.
     */
    @Override
    public boolean hasOptionPermission() {
        return storage.getBooleanWithDefault("has_option_permission", true);
    }

    @Override
    public void setOptionPermission(boolean opt) {
        storage.putBoolean("has_option_permission", opt);
    }

    @Override
    public String getPermissionTimestamp() {
        return storage.getStringOrNull("permission_timestamp");
    }

    @Override
    public void setPermissionTimestamp(String ts) {
        storage.putString("permission_timestamp", ts);
    }

    @Override
    public boolean isSaveWatchlistToCloud() {
        return storage.getBooleanWithDefault("save_watchlist_to_cloud", true);
    }

    @Override
    public void setSaveWatchlistToCloud(boolean save) {
        storage.putBoolean("save_watchlist_to_cloud", save);
    }

    @Override
    public String getWatchlistMigrateSource() {
        return storage.getStringOrNull("watchlist_migrate_source");
    }

    @Override
    public boolean isCcpCloudMigrateDone() {
        return storage.getBooleanWithDefault("ccp_cloud_migrate_done", false);
    }

    @Override
    public void setCcpCloudMigrateDone(boolean done) {
        storage.putBoolean("ccp_cloud_migrate_done", done);
    }

    /**
     * Joins page names with U+FFFC between them, so ["A", "B"] becomes A, U+FFFC, B. Names must
     * not contain that character, since getPrevImportedPages splits on it. null removes the key,
     * and an empty list stores an empty string.
     */
    @Override
    public void setPrevImportedPages(List<String> prevImportedPages) {
        PreferencesWrapper w = storage;
        if (prevImportedPages == null) {
            w.remove("prev_imported_pages");
        } else {
            StringBuilder sb = new StringBuilder();
            for (String page : prevImportedPages) {
                if (sb.length() != 0) {
                    sb.append('\uFFFC');
                }
                sb.append(page);
            }
            w.putString("prev_imported_pages", sb.toString());
        }
    }

    @Override
    public List<String> getPrevImportedPages() {
        // A blank or missing value gives null, so an empty list saved earlier reads back as null.
        // A non-blank value gives a fixed-size Arrays.asList view.
        String provision = storage.getStringOrNull("prev_imported_pages");
        // Unicode OBJECT REPLACEMENT CHARACTER is used as the delimiter.
        return LogUtils.isNotBlank(provision) ? Arrays.asList(provision.split("\uFFFC")) : null;
    }

    @Override
    public boolean isQuotesDirty(boolean allowRemove) {
        // The flag holds an elapsedRealtime timestamp; a missing key gives -1, and any value of 0
        // or less counts as clean. For example, marked at 100000 ms and checked at 130000 ms, it
        // is true without allowRemove and false with it, since 30000 is under a minute.
        long val = storage.getLongWithDefault("quotes_dirty", -1);
        return val > 0 && (!allowRemove || isDirtyExpired(val));
    }

    // True when the dirty flag is at least a minute old or the clock went backwards.
    private boolean isDirtyExpired(long quotesDirty) {
        long delta = SystemClock.elapsedRealtime() - quotesDirty;
        return delta < 0 || delta >= 60000L;
    }

    @Override
    public void clearQuotesDirty() {
        storage.remove("quotes_dirty");
    }

    @Override
    public void markQuotesDirty() {
        // elapsedRealtime restarts at boot, which is why isDirtyExpired treats a negative delta as
        // expired.
        storage.putLong("quotes_dirty", SystemClock.elapsedRealtime());
    }

    @Override
    public QuotePersistentItem getQuoteItem(String name) {
        // Blank names give null. Otherwise the first call for a name parses its conid and exchange
        // with ComboContract and caches the item, so later calls return the same object.
        if (LogUtils.isBlank(name)) return null;
        QuotePersistentItem item = quoteItems.get(name);
        if (item == null) {
            int conId = ComboContract.parseConId(name);
            String exchange = ComboContract.extractExchange(name);
            item = new QuotePersistentItem(conId, exchange);
            quoteItems.put(name, item);
        }
        return item;
    }

    @Override
    public void clearQuotes() {
        // In memory only; the quotes key and the dirty flag stay as they are.
        quoteItems.clear();
        quotePages.clear();
    }

    @Override
    public int getQuotePageIndex() {
        return storage.getIntOrZero("quote_page_index");
    }

    @Override
    public void setQuotePageIndex(int idx) {
        storage.putInt("quote_page_index", idx);
    }

    @Override
    public boolean isInitialized() {
        // True if either the local or the cloud initialized flag is set; clearInitialized removes
        // both.
        return storage.getBoolean("initialized") || isInitializedFromCloud();
    }

    public boolean isInitializedFromCloud() {
        return storage.getBoolean("INITIALIZED_FROM_CLOUD");
    }

    @Override
    public void clearInitialized() {
        // Also removes the stored pages and page index, but leaves the in-memory quotePages list
        // unchanged.
        storage.remove("INITIALIZED_FROM_CLOUD");
        storage.remove("initialized");
        storage.remove("quotes");
        storage.remove("quote_page_index");
    }

    @Override
    public void markInitialized() {
        storage.putBoolean("initialized", true);
    }

    @Override
    public boolean isDeleteCloudFile() {
        return storage.getBoolean("delete_cloud_file");
    }

    @Override
    public void setDeleteCloudFile(boolean delete) {
        storage.putBoolean("delete_cloud_file", delete);
    }

    @Override
    public Class getLastActiveActivity() {
        // A blank name, or a class that no longer exists, gives null; only the second case is
        // logged.
        Class clazz = null;
        String clazzName = storage.getStringOrNull("LAST_ACTIVE_ACTIVITY");
        try {
            if (!LogUtils.isBlank(clazzName)) {
                clazz = Class.forName(clazzName);
            }
        } catch (ClassNotFoundException e) {
            LogUtils.logFailure("last activity class not matched existing class name!" + clazzName);
        }
        return clazz;
    }

    @Override
    public void setLastActiveActivity(Class<? extends Activity> clazz) {
        // clazz is dereferenced; only its name is stored.
        storage.putString("LAST_ACTIVE_ACTIVITY", clazz.getName());
    }

    @Override
    public Class getLastActiveFragment() {
        Class clazz = null;
        // Same lookup as for the last activity, under LAST_ACTIVE_FRAGMENT.
        String clazzName = storage.getStringOrNull("LAST_ACTIVE_FRAGMENT");
        try {
            if (!LogUtils.isBlank(clazzName)) {
                clazz = Class.forName(clazzName);
            }
        } catch (ClassNotFoundException e) {
            LogUtils.logFailure("last fragment class not matched existing class name!" + clazzName);
        }
        return clazz;
    }

    @Override
    public void setLastActiveFragment(Class<? extends Fragment> clazz) {
        storage.putString("LAST_ACTIVE_FRAGMENT", clazz.getName());
    }

    /**
     * Puts separator between serialized items, not after the last, so items a and b with ";" give
     * a;b, and an empty list gives an empty string. A separator is added only once the builder
     * holds text, so leading items that serialize to empty text get no separator.
     */
    public static String serializeAll(List<? extends TextSerializable> trades, String separator) {
        StringBuilder sb = new StringBuilder();
        Iterator<? extends TextSerializable> iter = trades.iterator();
        while (iter.hasNext()) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(iter.next().serialize());
        }
        return sb.toString();
    }

    @Override
    public String getGcmRegistrationId() {
        String ret;
        int savedVersion;
        // The id and version are read together while holding the storage object's monitor. A blank
        // id returns null before the version is read.
        synchronized (storage) {
            ret = storage.getStringWithDefault("gcm_registration_id", "");
            if (LogUtils.isBlank(ret)) {
                return null;
            }
            // A missing version defaults to Integer.MIN_VALUE and is then compared with the build
            // number like any other value.
            savedVersion = storage.getIntWithDefault("gcm_registration_version", Integer.MIN_VALUE);
        }
        int curVersion = ViewUtils.getBuildNumber();

        if (savedVersion != curVersion) {
            // If application has been updated, a new registration ID is required
            LogUtils.logValue(String.format("UserPersistentStorage: ignoring saved GCM reg ID since App version changed [%s -> %s], is required new registration.", savedVersion, curVersion), true);
            return null;
        }

        return ret;
    }

    @Override
    public String getGcmSenderId() {
        // A blank stored sender id is returned as null.
        String senderId = storage.getStringWithDefault("gcm_sender_id", "");
        return LogUtils.isBlank(senderId) ? null : senderId;
    }

    @Override
    public void setCloudScanners(String cloudScanners) {
        storage.putString("cloud_scanners", cloudScanners);
    }

    @Override
    public String getCloudScanners() {
        String ret = storage.getStringWithDefault("cloud_scanners", "");
        return LogUtils.isBlank(ret) ? null : ret;
    }

    @Override
    public boolean isDisplayCashRows() {
        return storage.getBooleanWithDefault("display_cash_rows", true);
    }

    @Override
    public void setDisplayCashRows(boolean display) {
        storage.putBoolean("display_cash_rows", display);
    }

    @Override
    public boolean isOrdAnymdSeen() {
        return storage.getBooleanWithDefault("ORDANYMD_SEEN", false);
    }

    @Override
    public void setOrdAnymdSeen(boolean seen) {
        storage.putBoolean("ORDANYMD_SEEN", seen);
    }

    @Override
    public boolean isPaperAccountNoLongerPreviewAccepted() {
        return storage.getBooleanWithDefault("PAPER_ACCOUNT_NO_LONGER_PREVIEW_ACCEPTED", false);
    }

    @Override
    public void setPaperAccountNoLongerPreviewAccepted(boolean noLonger) {
        storage.putBoolean("PAPER_ACCOUNT_NO_LONGER_PREVIEW_ACCEPTED", noLonger);
    }

    @Override
    public boolean isPushNotificationsEnabled() {
        return storage.getBooleanWithDefault("push_notifications_enabled", true);
    }

    @Override
    public void setPushNotificationsEnabled(boolean enabled) {
        storage.putBoolean("push_notifications_enabled", enabled);
    }

    @Override
    public void setPaperUserLoggedInAsApplicant(boolean readOnly) {
        storage.putBoolean("PAPER_USER_LOGGED_IN_AS_APPLICANT", readOnly);
    }

    @Override
    public void markWatchListChanged() {
        // Wall-clock time, unlike the quotes dirty flag, which uses elapsedRealtime.
        long ts = System.currentTimeMillis();
        storage.putLong("WATCH_LIST_CHANGE_TIMESTAMP", ts);
    }

    @Override
    public boolean isUserState() {
        // Defaults to true; clearUserState is the only writer in this class, and it only sets
        // false.
        return storage.getBooleanWithDefault("userstate", true);
    }

    @Override
    public void clearUserState() {
        storage.putBoolean("userstate", false);
    }

    @Override
    public boolean hasIbbotUserState() {
        // A counter that reads as 1 when absent. One decrement from the default gives 0, so this
        // returns false, and later decrements go negative and still read as false.
        return storage.getIntWithDefault("ibbot_userstate", 1) > 0;
    }

    @Override
    public void decrementIbbotUserState() {
        int current = storage.getIntWithDefault("ibbot_userstate", 1);
        storage.putInt("ibbot_userstate", current - 1);
    }

    @Override
    public boolean isAllowAutoDelayed() {
        return storage.getBoolean("allow_auto_delayed");
    }

    @Override
    public void setAllowAutoDelayed(boolean allowAutoDelayed) {
        storage.putBoolean("allow_auto_delayed", allowAutoDelayed);
    }

    @Override
    public void setScannerMsgSeen(boolean scannerMsgSeen) {
        storage.putBoolean("SCANNER_MSG_SEEN", scannerMsgSeen);
    }

    @Override
    public boolean isScannerMsgSeen() {
        return storage.getBooleanWithDefault("SCANNER_MSG_SEEN", false);
    }

    @Override
    public boolean isFaFirstOrderTransmit() {
        return storage.getBooleanWithDefault("FA_FIRST_ORDER_TRANSMIT", false);
    }

    @Override
    public void setFaFirstOrderTransmit(boolean firstTransmit) {
        storage.putBoolean("FA_FIRST_ORDER_TRANSMIT", firstTransmit);
    }

    @Override
    public void updateFaFirstOrderTransmit() {
        // Only for FA accounts. While the user state is true the transmit flag is forced to false;
        // once that state is cleared, the flag is set to true only if it was never stored, so an
        // earlier explicit value is kept.
        if (TradingControl.getInstance().getSnapshotHolder().isFaAccount()) {
            if (isUserState()) {
                setFaFirstOrderTransmit(false);
            } else if (!storage.contains("FA_FIRST_ORDER_TRANSMIT")) {
                setFaFirstOrderTransmit(true);
            }
        }
    }

    @Override
    public void setShowConsolidatedExchange(boolean value) {
        storage.putBoolean("SHOW_CONSOLIDATED_EXCHANGE", value);
    }

    @Override
    public boolean isShowConsolidatedExchange() {
        // Needs both the server-side permission from TradingControl and the stored choice, which
        // defaults to false.
        return TradingControl.getInstance().getReadOnlyState().isExchangeConsolidationAllowed() &&
                storage.getBooleanWithDefault("SHOW_CONSOLIDATED_EXCHANGE", false);
    }

    @Override
    public void setChartZoom(float zoom) {
        storage.putFloat("CHART_ZOOM", zoom);
    }

    @Override
    public float getChartZoom() {
        return storage.getFloatWithDefault("CHART_ZOOM", 1f);
    }

    private void initSearchFilter() {
        String content = getSearchFilterString();
        LogUtils.logMessage("UserPersistentStorage.initSearchFilter() content=" + content);
        searchFilter = SecType.parseList(content);
    }

    /**
     * Sets the flag to true when the last startup was an upgrade.
     */
    private void initOrderWheelAd() {
        // Written only when the key is absent, so later startups never change a flag that is
        // already stored.
        String flag = storage.getStringOrNull("show_order_wheel_ad");
        if (flag == null) {
            BaseTwsPlatform.StartupMode lastStartupMode = null;
            String lastUpgradeState = AppPreferences.instance.getLastUpgradeState();
            if (LogUtils.isNotBlank(lastUpgradeState)) {
                // valueOf throws IllegalArgumentException if the stored state names no StartupMode
                // constant.
                lastStartupMode = BaseTwsPlatform.StartupMode.valueOf(lastUpgradeState);
            }
            storage.putString("show_order_wheel_ad", lastStartupMode == BaseTwsPlatform.StartupMode.UPGRADE ?
                    Boolean.TRUE.toString() : Boolean.FALSE.toString());
        } // else do nothing (need to leave value as is).
    }


    /**
     * @param type - type to verify.
     * @return true if specified sec type selected for search.
     */
    @Override
    public boolean isSearchFilterSelected(SecType type) {
        // A linear contains on the list loaded at construction.
        return searchFilter.contains(type);
    }

    /**
     * Changes search filter state for specified sec type.
     *
     * @param type     - sec type to select/deselect
     * @param selected - selection state.
     */
    @Override
    public void setSearchFilter(SecType type, boolean selected) {
        // Adds only when absent and removes only when present, so repeated calls do not create
        // duplicates.
        if (selected && !searchFilter.contains(type)) {
            searchFilter.add(type);
        }
        if (!selected && searchFilter.contains(type)) {
            searchFilter.remove(type);
        }
        // The whole list is rewritten on each call, even when nothing changed. From then on the
        // stored value replaces the primary-type default.
        storage.putString("SEARCH_FILTER", SecType.joinCodes(searchFilter));
    }

    /**
     * @return string preference for search filter
     */
    @Override
    public String getSearchFilterString() {
        String content = storage.getStringOrNull("SEARCH_FILTER");
        // Only a null result triggers the default; any stored string is returned as it is.
        if (content == null) {
            content = SecType.joinCodes(SecType.getPrimaryTypes());
        }
        return content;
    }

    @Override
    public void saveChainSettings(Map<String, String> settings) {
        // The chain setting saves pass the shared store to chainSettings, while the getters read
        // only from chainSettings.
        chainSettings.saveSettings(getStore(), settings);
    }

    @Override
    public Map<String, String> getChainSettings() {
        return chainSettings.getSettings();
    }

    @Override
    public void saveCustomChainValues(Map<String, String> values) {
        chainSettings.saveCustomValues(getStore(), values);
    }

    @Override
    public Map<String, String> getCustomChainValues() {
        return chainSettings.getCustomValues();
    }

    @Override
    public void saveUnderlyingChainSettings(String symbol, Map<String, String> settings) {
        chainSettings.saveUnderlyingSettings(getStore(), symbol, settings);
    }

    @Override
    public Map<String, String> getUnderlyingChainSettings(String symbol) {
        return chainSettings.getUnderlyingSettings(symbol);
    }

    @Override
    public int getOptionExerciseFilterIndex() {
        return storage.getIntWithDefault("OPTION_EXERCISE_SELECTED_FILTER_INDEX", 0);
    }

    @Override
    public void setOptionExerciseFilterIndex(int index) {
        storage.putInt("OPTION_EXERCISE_SELECTED_FILTER_INDEX", index);
    }

    @Override
    public void setOptionExerciseExpiringInDays(int index) {
        storage.putInt("OPTION_EXERCISE_EXPIRING_IN_DAYS", index);
    }

    @Override
    public int getOptionExerciseExpiringInDays() {
        return storage.getIntWithDefault("OPTION_EXERCISE_EXPIRING_IN_DAYS", 10);
    }

    @Override
    public String getOptionExerciseExpiringDaysArray() {
        return storage.getStringWithDefault("OPTION_EXERCISE_EXPIRING_DAYS_ARRAY", "10;20");
    }

    @Override
    public void setOptionExerciseExpiringDaysArray(String daysArray) {
        storage.putString("OPTION_EXERCISE_EXPIRING_DAYS_ARRAY", daysArray);
    }

    @Override
    public boolean isShowOrderWheelAd() {
        String flag = getOrderWheelAdRaw();
        // A blank or missing value means show. Otherwise Boolean.parseBoolean decides, so any text
        // other than true, in any case, means hide.
        return LogUtils.isBlank(flag) ? true : Boolean.parseBoolean(flag);
    }

    @Override
    public void clearOrderWheelAd() {
        setOrderWheelAd(Boolean.FALSE);
    }

    @Override
    public String getOrderWheelAdRaw() {
        return storage.getStringOrNull("show_order_wheel_ad");
    }

    @Override
    public void setOrderWheelAd(Boolean flag) {
        storage.putString("show_order_wheel_ad", flag != null ? flag.toString() : null);
    }

    @Override
    public Map<CdSectionWrapperId, Boolean> getCdSectionChecks() {
        return cdSections.getCheckedSections();
    }

    @Override
    public void setCdSectionChecks(Map<CdSectionWrapperId, Boolean> ids) {
        // Memory is updated at once; the write happens later on the worker thread through
        // saveOrderedCdSections.
        cdSections.setCheckedSections(ids);
        saveOrderedCdSections();
    }


    @Override
    public String getShownTooltips() {
        return LogUtils.nullToEmpty(storage.getStringOrNull("SHOWN_TOOLTIPS"));
    }

    @Override
    public void setShownTooltips(String tooltip) {
        storage.putString("SHOWN_TOOLTIPS", tooltip);
    }

    @Override
    public boolean isShownMidpriceHelp() {
        return storage.getBooleanWithDefault("SHOWN_MIDPRICE_HELP", false);
    }

    @Override
    public void setShownMidpriceHelp(boolean shown) {
        storage.putBoolean("SHOWN_MIDPRICE_HELP", shown);
    }

    @Override
    public LinkedHashSet<String> getSectionIds() {
        return cdSections.getSectionIds();
    }

    @Override
    public void setSectionIds(LinkedHashSet<String> set) {
        // Changes cdSections only; nothing is written until saveOrderedCdSections runs.
        cdSections.setSectionIds(set);
    }

    @Override
    public LinkedHashSet<String> getRecentSectionIds() {
        return cdSections.getRecentSectionIds();
    }

    @Override
    public void setRecentSectionIds(LinkedHashSet<String> set) {
        // Like setSectionIds, this stays in memory until the next ordered-sections save.
        cdSections.setRecentSectionIds(set);
    }

    // ===== common storage operations on the user's quote pages =====

    @Override
    public List<WatchlistPersistentItem> getItems() {
        return quotePages;
    }

    @Override
    public int getVersion() {
        // The stored quote page index serves as the version of these items.
        return getQuotePageIndex();
    }

    @Override
    public void setVersion(int version) {
        setQuotePageIndex(version);
    }

    @Override
    public QuotePersistentItem getSettingsFor(String name) {
        return getQuoteItem(name);
    }

    @Override
    public void flushChanges() {
        // Clears the dirty flag only; no pages are written.
        clearQuotesDirty();
    }

    @Override
    public boolean isChanged() {
        return isQuotesDirty(false);
    }

    @Override
    public void markChanged() {
        markQuotesDirty();
    }

    @Override
    public void clearState() {
        // Writes the current layouts; nothing is removed from storage.
        saveLayouts();
    }

    // ===== settings under the names their callers use =====

    @Override
    public boolean isSecTypeEnabled(SecType type) {
        return isSearchFilterSelected(type);
    }

    @Override
    public void setSecTypeEnabled(SecType type, boolean enabled) {
        setSearchFilter(type, enabled);
    }

    /** Writes the messages, confirmations and suppressed ids. */
    @Override
    public void save() {
        saveMessages();
    }

    @Override
    public void commit() {
        // Same write as save.
        saveMessages();
    }

    @Override
    public PropertyMap getProperties() {
        // All three accessors return the one messages map, so their entries share one key space.
        return messages;
    }

    @Override
    public PropertyMap getConfirmations() {
        return messages;
    }

    @Override
    public PropertyMap getSuppressedMessages() {
        return messages;
    }

    @Override
    public ReadBulletinsData getReadBulletins() {
        return getBulletins();
    }

    @Override
    public void setReadBulletins(ReadBulletinsData data) {
        setLastReadBulletin(data);
    }

    @Override
    public String getCompanySearchSecTypes() {
        return getSearchFilterString();
    }

    @Override
    public Map<String, String> getAll() {
        return getChainSettings();
    }

    @Override
    public Map<String, String> getGeneralChoices() {
        return getChainSettings();
    }

    @Override
    public void setGeneralChoices(Map<String, String> choices) {
        saveChainSettings(choices);
    }

    @Override
    public Map<String, String> getGeneralUserValues() {
        return getCustomChainValues();
    }

    @Override
    public void setGeneralUserValues(Map<String, String> values) {
        saveCustomChainValues(values);
    }

    @Override
    public Map<String, String> getConidChoices(String conid) {
        return getUnderlyingChainSettings(conid);
    }

    @Override
    public void setConidChoices(String conid, Map<String, String> choices) {
        saveUnderlyingChainSettings(conid, choices);
    }

    @Override
    public Map<String, String> optionChainSettings() {
        return getChainSettings();
    }

    @Override
    public Map<String, String> underlyingSettings(String underlying) {
        return getUnderlyingChainSettings(underlying);
    }

    @Override
    public void setUnderlyingSettings(String underlying, Map<String, String> settings) {
        saveUnderlyingChainSettings(underlying, settings);
    }

    @Override
    public String getDismissedTooltips() {
        return LogUtils.nullToEmpty(getShownTooltips());
    }

    @Override
    public void setDismissedTooltips(String tooltips) {
        setShownTooltips(tooltips);
    }

    @Override
    public int getExerciseFilterType() {
        return getOptionExerciseFilterIndex();
    }

    @Override
    public int getOptionExerciseFilter() {
        return getOptionExerciseFilterIndex();
    }

    @Override
    public void setOptionExerciseFilter(int filter) {
        setOptionExerciseFilterIndex(filter);
    }

    @Override
    public int getExpiringInDays() {
        return getOptionExerciseExpiringInDays();
    }

    @Override
    public void setExpiringInDays(int days) {
        setOptionExerciseExpiringInDays(days);
    }

    @Override
    public String getRecentDays() {
        return getOptionExerciseExpiringDaysArray();
    }

    @Override
    public void setRecentDays(String days) {
        setOptionExerciseExpiringDaysArray(days);
    }

    @Override
    public String getGroups() {
        return getAllocationGroupsExpandState();
    }

    @Override
    public String getSubAccountGroups() {
        return getAllocationGroupsSecondaryExpandState();
    }

    @Override
    public long getLastServerTimeCheck() {
        return storage.getLongWithDefault("LAST_SERVER_TIME_CHECK", 0L);
    }

    @Override
    public void setLastServerTimeCheck(long time) {
        storage.putLong("LAST_SERVER_TIME_CHECK", time);
    }

    @Override
    public String getPermissionAccount() {
        return getPermissionTimestamp();
    }

    @Override
    public void setPermissionAccount(String account) {
        setPermissionTimestamp(account);
    }

    @Override
    public void setPermissionEnabled(boolean enabled) {
        setOptionPermission(enabled);
    }

    @Override
    public String getSavedScanners() {
        return getCloudScanners();
    }

    @Override
    public void setSavedScanners(String scanners) {
        setCloudScanners(scanners);
    }

    @Override
    public String getSenderId() {
        return getGcmSenderId();
    }

    @Override
    public String getServiceId() {
        return getGcmRegistrationId();
    }

    @Override
    public Class getStartupClass() {
        return getLastActiveActivity();
    }

    @Override
    public void registerActivity(Class<? extends Activity> activityClass) {
        setLastActiveActivity(activityClass);
    }

    /** The orders or trades screen the user had open last. */
    @Override
    public void saveRootActivityClass(Class<? extends Activity> activityClass) {
        storage.putString("LAST_ORDERS_TRADES_ACTIVITY", activityClass.getName());
    }

    /**
     * A blank or unknown class name gives null; only an unknown name is logged.
     */
    @Override
    public Class lastOrdersTradesActivity() {
        String clazzName = storage.getStringOrNull("LAST_ORDERS_TRADES_ACTIVITY");
        try {
            return LogUtils.isBlank(clazzName) ? null : Class.forName(clazzName);
        } catch (ClassNotFoundException e) {
            LogUtils.logFailure("last orders/trades class not matched existing class name!" + clazzName);
            return null;
        }
    }

    @Override
    public boolean hasLoggedIn() {
        return storage.getBooleanWithDefault("HAS_LOGGED_IN", false);
    }

    @Override
    public void setLoggedIn(boolean loggedIn) {
        storage.putBoolean("HAS_LOGGED_IN", loggedIn);
    }

    @Override
    public void setLoggedOut(boolean loggedOut) {
        storage.putBoolean("LOGGED_OUT", loggedOut);
    }

    @Override
    public boolean isNewUser() {
        // True while the ibbot counter is above zero; clearNewUser lowers it by one.
        return hasIbbotUserState();
    }

    @Override
    public void clearNewUser() {
        decrementIbbotUserState();
    }

    @Override
    public boolean isAllocationDisabled() {
        // True unless FA_FIRST_ORDER_TRANSMIT is stored as true; a missing key reads as false, so
        // allocation counts as disabled.
        return !isFaFirstOrderTransmit();
    }

    @Override
    public void setPersistentFlag(boolean flag) {
        setFaFirstOrderTransmit(flag);
    }

    /** The "C" (cash rows) flag of the portfolio columns. */
    @Override
    public boolean isCFlagEnabled() {
        return isDisplayCashRows();
    }

    @Override
    public boolean isShowCashRows() {
        return isDisplayCashRows();
    }

    @Override
    public void setShowCashRows(boolean show) {
        setDisplayCashRows(show);
    }

    @Override
    public boolean showExchanges() {
        return isShowConsolidatedExchange();
    }

    /** The "new" label of the extra order panel shows until the panel has been seen. */
    @Override
    public boolean isExtraLabelEnabled() {
        return !isOrdAnymdSeen();
    }

    @Override
    public boolean isFlagEnabled() {
        return storage.getBooleanWithDefault("ORDER_PRESETS_FIELD", false);
    }

    @Override
    public boolean showPricingField() {
        return storage.getBooleanWithDefault("SHOW_PRICING_FIELD", false);
    }

    @Override
    public boolean isGotItShown() {
        return isScannerMsgSeen();
    }

    @Override
    public void setGotItShown(boolean shown) {
        setScannerMsgSeen(shown);
    }

    @Override
    public boolean isHighlightShown() {
        return isShownMidpriceHelp();
    }

    @Override
    public void setHighlightShown(boolean shown) {
        setShownMidpriceHelp(shown);
    }

    @Override
    public boolean isPushEnabled() {
        return isPushNotificationsEnabled();
    }

    @Override
    public void setPushEnabled(boolean enabled) {
        setPushNotificationsEnabled(enabled);
    }

    @Override
    public void setPreviewNotified(boolean notified) {
        setPaperAccountNoLongerPreviewAccepted(notified);
    }

    /** A paper user logged in as an applicant sees demo data only. */
    @Override
    public boolean isDemoUser() {
        return storage.getBooleanWithDefault("PAPER_USER_LOGGED_IN_AS_APPLICANT", false);
    }

    @Override
    public boolean isSectionExpanded(int section) {
        return isNavExpanded(section);
    }

    @Override
    public void setSectionExpanded(int section, boolean expanded) {
        setNavExpansion(section, expanded);
    }

    @Override
    public LinkedHashSet<String> expandedSections() {
        // Returns a new set on each call, empty when no ids are stored, so callers can change it
        // without affecting cdSections.
        LinkedHashSet<String> ids = getSectionIds();
        return ids == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(ids);
    }

    @Override
    public void setExpandedSections(LinkedHashSet<String> sections) {
        setSectionIds(sections);
    }

    @Override
    public LinkedHashSet<String> expandedPositionSections() {
        // Same copying rule for the recent section ids.
        LinkedHashSet<String> ids = getRecentSectionIds();
        return ids == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(ids);
    }

    @Override
    public void setExpandedPositionSections(LinkedHashSet<String> sections) {
        setRecentSectionIds(sections);
    }

    @Override
    public Map<ContractPageKey, Boolean> sectionFlags() {
        // Converts the stored CD section checks into flags keyed by ContractPageKey.
        return ContractPageKey.fromSections(getCdSectionChecks());
    }

    @Override
    public void saveSections(Map<CdSectionWrapperId, Boolean> sections) {
        setCdSectionChecks(sections);
    }

    @Override
    public boolean showWheelAd() {
        return isShowOrderWheelAd();
    }

    @Override
    public void markDismissed() {
        clearOrderWheelAd();
    }

    @Override
    public void swiftOrderShown() {
        storage.putBoolean("SWIFT_ORDER_SHOWN", true);
    }

    @Override
    public boolean isSaveWatchlistsToCloud() {
        return isSaveWatchlistToCloud();
    }

    @Override
    public void setSaveWatchlistsToCloud(boolean save) {
        setSaveWatchlistToCloud(save);
    }

    /** Going local removes the cloud copy on the next sync. */
    @Override
    public void setWatchlistsLocal(boolean local) {
        setDeleteCloudFile(local);
    }

    @Override
    public boolean isCloudEnabled(boolean allowRetry) {
        // Cloud saving on gives true. With allowRetry, a pending cloud file deletion also counts,
        // so with saving off and delete_cloud_file true it is false without allowRetry and true
        // with it.
        return isSaveWatchlistToCloud() || (allowRetry && isDeleteCloudFile());
    }

    @Override
    public void setCloudEnabled(boolean enabled) {
        setSaveWatchlistToCloud(enabled);
    }

    /** Watchlist changes that the cloud has not got yet (settled for a minute). */
    @Override
    public boolean hasCloudData() {
        return isQuotesDirty(true);
    }

    @Override
    public void clearCloudData() {
        // Removes the initialized flags, stored pages and page index, then clears the delete flag.
        clearInitialized();
        setDeleteCloudFile(false);
    }

    @Override
    public boolean needsCloudUpload() {
        return isDeleteCloudFile();
    }

    @Override
    public void markDone() {
        clearQuotesDirty();
    }

    @Override
    public void markExported() {
        markImported();
    }

    @Override
    public void prepareWatchlistSync() {
        markInitialized();
    }

    /** Sync waits while local page changes are not written yet. */
    @Override
    public boolean isSyncBlocked() {
        return isQuotesDirty(false);
    }

    @Override
    public List<String> getSavedDevice() {
        return getPrevImportedPages();
    }

    @Override
    public void setPageNames(List<String> pageNames) {
        setPrevImportedPages(pageNames);
    }

    @Override
    public void clearSelection() {
        // Removes prev_imported_pages, so getSavedDevice then returns null.
        setPrevImportedPages(null);
    }

    @Override
    public boolean isCcpMigrateDone() {
        return isCcpCloudMigrateDone();
    }

    @Override
    public void setCcpMigrateDone(boolean done) {
        setCcpCloudMigrateDone(done);
    }

    // ===== accessors of the current user's storage =====

    public static UserPersistentStorage instance() {
        return instance;
    }

    /**
     * These static accessors all return the same field and give null when no user is initialized.
     */
    public static PersistentSettings getPersistentSettings() {
        return instance;
    }

    public static PersistentSettings getCurrentUserSettings() {
        return instance;
    }

    public static PersistentSettings getUserSettings() {
        return instance;
    }

    public static PersistentSettings persistentSettings() {
        return instance;
    }

    public static PersistentSettings currentSettings() {
        return instance;
    }

    public static PersistentSettings current() {
        return instance;
    }

    public static PersistentSettings getCurrent() {
        return instance;
    }

    public static PersistentSettings settings() {
        return instance;
    }

    public static PersistentSettings getStorage() {
        return instance;
    }

    public static UserPersistentStorage getCurrentUser() {
        return instance;
    }

    public static void initialize(String userName, Context ctx) {
        // Behaves exactly like init, including the reset for a blank name.
        init(userName, ctx);
    }

    public static String getStorageName(String userName) {
        return prefixedName(userName);
    }
}
