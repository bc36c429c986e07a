/*
 * Holds process-wide persistent state in one key-value store. The constructor builds each
 * sub-storage and loads it from its own key; later calls write it back under the same key, some on
 * the caller's thread and some posted to the worker subsystem. The four token storages persist
 * themselves through change callbacks that call saveStorage, and the watchlist is copied and then
 * written on the worker. Web app and ad files are kept as plain files in folders under the app's
 * files directory. The static accessors return whichever instance setInstance was last given.
 */
package atws.shared.persistent;

import android.content.Context;

import app.AsyncLogger;
import app.DirtyList;
import app.LogUtils;
import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.MiscUrlsChecker;
import atws.shared.app.WorkerSubsystem;
import atws.shared.auth.token.StTokenManager;
import atws.shared.app2.AppHost;
import atws.shared.app2.ComponentLocator;
import atws.shared.intro.AppIntroDescriptor;
import atws.shared.intro.IntroStorage;
import atws.shared.ui.DetailHeaderHolder;
import atws.shared.ui.table.BaseLayoutManager;
import com.connection.auth2.LoadedTokenData;
import contract.ComboContract;
import app.quote.QuotePersistentItem;
import app.login.LoginCredentials;
import properties.Loadable;
import properties.PropertyMap;
import properties.TextSerializable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SharedPersistentStorage extends BasePersistentStorage implements PersistentStorage{

    /**
     * Null until a subclass calls setInstance; read it through getInstance where possible.
     */
    public static SharedPersistentStorage instance;

    /**
     * Source of the app files directory used for the web app, ad and legacy token files.
     */
    private final Context context;
    protected final KeyValueStorage storage;
    private final FeatureIntroStorage featureIntro;

    /**
     * runWhenReady writes only when its dirty flag is set; loadQuotes and saveItems clear that
     * flag.
     */
    protected DirtyList<WatchlistPersistentItem> quotes;
    /**
     * Settings objects per symbol string, filled lazily by getSettingsFor and emptied by
     * clearSymbolCache; this map is never written to storage.
     */
    private final Map<String, QuotePersistentItem> symbolCache = new HashMap<String, QuotePersistentItem>();
    /**
     * Stored under "messages" and returned by getSettings; dialogs below is stored under "dialogs"
     * and returned by getConfig.
     */
    private final PropertyMap messages = new PropertyMap() {
        @Override
        protected Parser getParser() {
            return keyValueParser;
        }
    };
    private final PropertyMap dialogs = new PropertyMap() {
        @Override
        protected Parser getParser() {
            return keyValueParser;
        }
    };

    private final DataAvailabilityStorage dataAvailability;
    private final SslStatusStorage conmanSsl;
    private final MiscUrlStorage miscUrls;
    private final DemoEmailsStorage demo;
    private final KnownUserStorage knownUsers;
    private final IntroStorage<AppIntroDescriptor> newIntros;
    /**
     * Maps web app file names to their data; the whole map is saved under "web_app_files" each
     * time a file is added.
     */
    private final PropertyMap webAppFiles;

    /**
     * Each token storage is saved by its change callback under its own key: tst as "tst", st as
     * "st_storage", pst as "pst_storage" and sst as "sst_storage".
     */
    private final TokenStorage tst;

    private final TokenStorage st;


    private final PermanentTokenStorage pst;
    private final TokenStorage sst;


    protected SharedPersistentStorage(Context context) {
        this.featureIntro = FeatureIntroStorage.getInstance();
        this.quotes = new DirtyList<WatchlistPersistentItem>();
        this.dataAvailability = new DataAvailabilityStorage();
        this.webAppFiles = new PropertyMap() {
            @Override
            protected Parser getParser() {
                return keyValueParser;
            }
        };
        this.conmanSsl = new SslStatusStorage();
        this.miscUrls = new MiscUrlStorage();
        this.demo = new DemoEmailsStorage();
        this.knownUsers = new KnownUserStorage();
        this.newIntros = new IntroStorage<AppIntroDescriptor>();

        // The callbacks read the fields only when a token changes, after construction has assigned
        // them, and they write to the same keys that the init methods load from.
        this.tst = new TokenStorage( "TST: ", new Runnable() {
            @Override
            public void run() {
                saveStorage( tst, "tst");
            }
        });
        this.st = new TokenStorage(StTokenManager.logPrefix, new Runnable() {
            @Override
            public void run() {
                saveStorage( st, "st_storage");
            }
        });
        this.pst = new PermanentTokenStorage( "PST: ", new Runnable() {
            @Override
            public void run() {
                saveStorage( pst, "pst_storage");
            }
        });
        this.sst = new TokenStorage( "SST: ", new Runnable() {
            @Override
            public void run() {
                saveStorage( sst, "sst_storage");
            }
        });
        // Preferences and the key-value store must exist before the loads below, since every
        // loader reads from storage and initAppSettings and initPstStorage read preferences.
        this.context = context;
        AppPreferences.init(context);
        storage = new KeyValueStorage("atws.app.persistance.storage", context);

        // Feature intro state is not loaded here; it waits for a subclass to call initialize.
        loadQuotes();
        initMessages();
        initDialogs();
        initDataAvailability();
        initConmanSsl();
        loadLayouts();
        initMiscUrls();
        initDemo();
        initKnownUsers();
        loadWebAppFiles();
        initTst();
        initStStorage();
        initPstStorage();
        initSstStorage();
        initAppSettings();
        initNewIntro();
    }

    public static SharedPersistentStorage getInstance() {
        return instance;
    }

    public static SharedPersistentStorage instance() {
        return instance;
    }

    public boolean isBeepForTrade() {
        return AppPreferences.instance.isBeepForTrade();
    }

    /**
     * An SSL check is needed for the farm unless ConMan reported SSL off for it.
     */
    public boolean isSslRequiredFor(String host) {
        // A null host gives false, and a host with no stored status gives true.
        return isUserKnown(host);
    }

    /** The label (user, group and subgroup) of the account logged in last. */
    public void setLastFarm(String label) {
        storage.putString("last_farm", label);
    }

    public String getLastFarm() {
        return storage.getStringOrNull("last_farm");
    }

    public void setServerBuildAndRev(String value) {
        storage.putString("server_build_and_rev", value);
    }

    public String getServerBuildAndRev() {
        return storage.getStringOrNull("server_build_and_rev");
    }

    /** The stored delayed data acceptance of the trading class on the exchange; null when none. */
    public DataAvailabilityPersistentItem findStored(String tradingClass, String exchange) {
        return dataAvailability.findItem(tradingClass, exchange);
    }

    /** The data saved for the web app file; null when none. */
    public String getFileContent(String name) {
        return getWebAppFile(name);
    }

    @Override
    public List<WatchlistPersistentItem> getItems() {
        // Returns the live watchlist; saveItems replaces it rather than changing it, so a caller
        // holding this reference will not see the saved copy.
        return quotes;
    }

    @Override
    public PropertyMap getConfig() {
        return dialogs;
    }

    @Override
    public PropertyMap getSettings() {
        return messages;
    }

    @Override
    public boolean isChanged() {
        // Always reports no pending change, whatever the watchlist's dirty flag says.
        return false;
    }

    @Override
    protected KeyValueStorage getStore() {
        return storage;
    }

    /**
     * The last call wins; destroyInstance sets the field back to null.
     */
    protected static void setInstance(SharedPersistentStorage instance) {
        LogUtils.logValue( "SharedPersistentStorage.instance(): " + instance, true );
        SharedPersistentStorage.instance = instance;
    }

    public static void destroyInstance() {
        LogUtils.logValue( "SharedPersistentStorage.destroy(): " + instance, true );
        instance = null;
    }

    private void loadWebAppFiles() {
        String key = "web_app_files";
        String value = storage.getStringOrNull(key);
        // An absent or empty value leaves the map empty.
        if (LogUtils.isNotEmpty(value)) {
            webAppFiles.restore(value);
        }
    }

    protected void initAppSettings() {
        // Sets the sell/buy button order only when no value is stored yet, so an existing choice
        // is kept; a new-user startup turns off the IbKeyInNavmenu preference every time.
        if ( !AppPreferences.instance.contains( "TRADE_BUTTON_SELL_BUY")) {
            boolean sellBuy = BaseTwsPlatform.isAccountMatching("830.a-928");
            AppPreferences.instance.setTradeButtonSellBuy(sellBuy);
        }
        if ( BaseTwsPlatform.getStartupMode() == BaseTwsPlatform.StartupMode.NEW_USER ) {
            AppPreferences.instance.setIbKeyInNavmenu( false );
        }
    }

    public void loadLayouts() {
        // Clearing first means a missing or empty stored value leaves no layouts from an earlier
        // load.
        BaseLayoutManager.clearCache();
        String key = "layouts";
        String value = storage.getStringOrNull(key);
        if (!LogUtils.isEmptyText(value)) {
            BaseLayoutManager.loadLayouts(value);
        } else {
            LogUtils.logValue("'" + key + "' storage is empty", true);
        }
    }

    @Override
    public void clearState() {
        // Writes the current layouts under "layouts", the key loadLayouts reads; an empty
        // serialization leaves the stored layouts as they were.
        String val = BaseLayoutManager.getInstance().serialize();
        if (LogUtils.isNotEmpty(val)) {
            storage.putString("layouts", val);
        }
    }

    public void saveWebAppFile(String key, String data, String encoding) {
        try {
            // The file is written before the map is updated, so an IOException leaves both the map
            // and its stored copy unchanged.
            File storageFolder = getStorageDir(context, "atws.app.web_app_storage");
            File imageFile = new File(storageFolder, key);
            writeFileBytes(encoding.getBytes(), imageFile);
            webAppFiles.put(key, data);
            String val = webAppFiles.serialize();
            storage.putString("web_app_files", val);
        } catch (IOException e) {
            LogUtils.logError("Error saving file: name=" + key + ": " + e, e);
        }

    }

    /**
     * Decodes with the platform default charset; a missing file raises an IOException from the
     * stream.
     */
    public String readWebAppFile(String fileName) throws IOException {
        File storageFolder = getStorageDir(context, "atws.app.web_app_storage");
        File imageFile = new File(storageFolder, fileName);
        return new String(readFileBytes(imageFile));
    }

    public String getWebAppFileUrl(String fileName) {
        String imageUrl = null;
        try {
            File storageFolder = getStorageDir(context, "atws.app.web_app_storage");
            File imageFile = new File(storageFolder, fileName);
            // Returns null when the file is absent or the folder cannot be created.
            if (imageFile.exists()) {
                imageUrl = "file:///" + imageFile.getAbsolutePath();
            }
        } catch (IOException e) {
            LogUtils.logError("error loading image: " + e, e);
        }
        return imageUrl;
    }

    public String getWebAppFile(String name) {
        // Returns null when no data was saved under that name.
        return (String) webAppFiles.get(name);
    }

    private void loadQuotes() {
        quotes.clear();
        String key = "quotes";
        String value = storage.getStringOrNull( key);
        if (!LogUtils.isEmptyText(value)) {
            List<WatchlistPersistentItem> list = WatchlistPersistentItem.deserializeList(value);
            quotes.addAll(list);
            // Marks the items just loaded as already saved, so runWhenReady does not write them
            // back.
            quotes.clearDirty();
        } else {
            LogUtils.logValue("'" + key + "' storage is empty", true);
        }
    }

    @Override
    public void runWhenReady(Runnable onReady) {
        // A clean list runs the callback right away on the calling thread; otherwise both the
        // write and the callback happen on the worker thread.
        if ( !quotes.isDirty() ) {
            if ( onReady != null )
                onReady.run();
            return;
        }

        saveItems(quotes, onReady);
    }

    @Override
    public void saveItems(List<WatchlistPersistentItem> items, final Runnable onReady) {
        // Items are copied on the calling thread, so later edits to the caller's list cannot
        // change what the worker writes.
        final DirtyList<WatchlistPersistentItem> updated = new DirtyList<WatchlistPersistentItem>();
        for (WatchlistPersistentItem item : items) {
            updated.add(new WatchlistPersistentItem(item));
        }
        updated.clearDirty();
        WorkerSubsystem.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // The copy becomes the live watchlist with a clear dirty flag, so a following
                // runWhenReady needs no write until it changes.
                quotes = updated;
                String serialized = WatchlistPersistentItem.serializeList(updated);
                // An empty serialization skips the write and leaves the previously stored
                // watchlist in place.
                if (LogUtils.isNotEmpty(serialized)) {
                    storage.putString("quotes", serialized);
                }
                if (onReady != null) {
                    onReady.run();
                }
            }
        });
    }

    @Override
    public byte[] loadBinary(String image, boolean isSecondary) {
        byte[] res = null;
        // isSecondary picks one of the two ads folders; the result is null when the file is
        // missing or reading fails.
        final String adsStorage = isSecondary ? "atws.app.ads_storage" : "atws.app.ads_storage_secondary";
        try {
            res = readAdFile(context, image, adsStorage);
        } catch (IOException e) {
            LogUtils.logError("error loading image: " + e, e);
        }
        return res;
    }

    private static byte[] readAdFile(Context context, String image, final String adsStorage) throws IOException {
        File storageFolder = getStorageDir(context, adsStorage);
        File imageFile = new File(storageFolder, image);
        if (imageFile.exists()) {
            return readFileBytes(imageFile);
        }
        return null;
    }

    private static byte[] readFileBytes(File file) throws IOException {
        FileInputStream instream = new FileInputStream(file);
        try {
            ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
            byte[] buffer = new byte[128];
            // Reads 128-byte chunks until end of stream; the finally block closes the stream even
            // when a read throws.
            for (int count; (count = instream.read(buffer)) != -1; bytestream.write(buffer, 0, count)) {
            }
            return bytestream.toByteArray();
        } finally {
            instream.close();
        }
    }

    private static void writeFileBytes(byte[] data, File imageFile) throws IOException {
        FileOutputStream os = new FileOutputStream(imageFile);
        try {
            os.write(data);
            os.flush();
        } finally {
            os.close();
        }
    }

    private static File getStorageDir(Context mContext, String storageName) throws IOException {
        return getOrCreateStorageDir(mContext, storageName, true);
    }

    private static File getOrCreateStorageDir(Context mContext, String storageName, boolean createIfNotExist) throws IOException {
        File storageDir = mContext.getFilesDir();
        File res = new File(storageDir, storageName);
        // When mkdirs fails, the exception names the parent files directory.
        if (!res.exists() && createIfNotExist) {
            if (!res.mkdirs()) {
                throw new IOException("unable to create storage dir: " + storageDir.getCanonicalPath());
            }
        }
        return res;
    }

    private void initDataAvailability() {
        loadStorage(dataAvailability, "data_availability");
    }

    @Override
    public void save() {
        // Persists the delayed-data acceptance list, then logs its contents.
        saveStorage(dataAvailability, "data_availability");
        logDataAvailability( "MD Availability delayed data acceptance save:");
    }

    @Override
    public void clearUsers() {
        // Only logs the acceptance list; nothing is removed.
        logDataAvailability( "MD Availability delayed data acceptance state:");
    }

    private void logDataAvailability(String prefix) {
        StringBuilder items = new StringBuilder();
        for (DataAvailabilityPersistentItem item : dataAvailability.getItems()) {
            if ( items.length() > 0 ) {
                items.append(",");
            }
            items.append( item.describe());
        }
        // Example: two items log the prefix followed by their two descriptions joined by a comma;
        // no items log "empty".
        LogUtils.logValue(prefix + (items.length() > 0 ? items.toString() : "empty"), true);
    }

    @Override
    public void setCredentials(String tradingClass, String mdExchange, boolean allowed) {
        DataAvailabilityPersistentItem item = new DataAvailabilityPersistentItem(tradingClass, mdExchange, allowed);
        // Only the in-memory list changes; save writes it to storage.
        dataAvailability.addItem(item);
    }

    @Override
    public boolean matchesCredentials(String tradingClass, String mdExchange) {
        DataAvailabilityPersistentItem item = validateCredentials(tradingClass, mdExchange);
        // A missing item, or missing user storage, counts as not allowed.
        return item != null ? item.isAllowed() : false;
    }

    @Override
    public DataAvailabilityPersistentItem validateCredentials(String tradingClass, String mdExchange) {
        PersistentSettings settings = UserPersistentStorage.instance();
        if (settings == null) {
            LogUtils.logFailure("Error: no UserPersistentStorage");
            return null;
        }
        // Demo users always get the EMPTY item instead of a lookup.
        return settings.isDemoUser() ? DataAvailabilityPersistentItem.EMPTY : dataAvailability.findItem(tradingClass, mdExchange);
    }

    private void initMessages() {
        loadStorage(messages, "messages");
    }

    private void initDialogs() {
        loadStorage(dialogs, "dialogs");
    }

    @Override
    public void saveDialogs() {
        saveStorage(dialogs, "dialogs");
    }

    @Override
    public void clearAll() {
        // Writes the messages map under "messages" and nothing else.
        saveStorage(messages, "messages");
    }

    public void resetMessagesAndDialogs() {
        try {
            // Both maps are emptied and written back so the cleared state survives a restart, then
            // the app host caches are cleared if a host exists; any exception is only logged.
            messages.clear();
            dialogs.clear();
            clearAll();
            saveDialogs();
            AppHost appHost = ComponentLocator.getAppHost();
            if (appHost != null) {
                appHost.clearCaches();
            }
        } catch (Exception e) {
            AsyncLogger.describe(e);
        }
    }

    @Override
    public boolean hasReadOnlyUserName() {
        String value = AppPreferences.instance.getRoUname();
        return LogUtils.isNotEmpty(value);
    }

    @Override
    public void load2() {
        boolean wasCleared = false;
        // Clears the permanent token only when it is usable, and logs whether it did.
        if ( pst.hasUsableToken() ) {
            pst.clearToken();
            wasCleared = true;
        }
        LogUtils.logValue("Permanent cleared:" + wasCleared, true);
    }

    @Override
    public void commit() {
        // Clears the permanent token first, then removes the read-only user name and turns
        // read-only login off.
        load2();
        AppPreferences.instance.setRoUname(null);
        AppPreferences.instance.setEnableReadOnlyLogin(false);
    }

    private void initTst() {
        loadStorage( tst, "tst");
    }

    @Override
    public TokenStorage getPrimaryAccount() {
        return tst;
    }

    private void initStStorage() {
        loadStorage( st, "st_storage");
    }

    @Override
    public TokenStorage getSecondaryAccount() {
        return st;
    }

    private void initPstStorage() {
        loadStorage( pst, "pst_storage");

        pst.clearMarkedForRemoving();

        try {
            // A token left in the legacy raw_data file is moved into pst only when pst has no
            // usable token; the move needs non-empty bytes and a stored read-only user name, and
            // saveToken persists pst through its change callback.
            File f = new File( context.getFilesDir().getAbsolutePath() + "/raw_data" );
            if (f.exists() && !pst.hasUsableToken()) {
                byte[] rawData = readFileBytes(f);
                String ro = AppPreferences.instance.getRoUname();
                if ( rawData != null && rawData.length > 0 && LogUtils.isNotEmpty( ro )) {
                    LoadedTokenData token = BaseClient.getInstance().getTokenManager().fromBytes( rawData, ro );
                    pst.saveToken( token );
                    LogUtils.logMessage( String.format("SharedPersistentStorage.initPstStorage: successfully migrated \"%s\" into key store.", token));
                } else {
                    LogUtils.logFailure( String.format( "SharedPersistentStorage.initPstStorage: failed to migrate PST key - %s",
                                                        LogUtils.isEmptyText( ro ) ? "RO user is missing" : "file exists but data is missing") );
                }
            } else if (f.exists()) {
                // Once pst holds a usable token, the legacy file is deleted, so a migrated file is
                // removed on the next start.
                f.delete();
            }
        } catch (Throwable t) {
            // Throwable, Errors included, is caught, so a read or conversion failure is only
            // logged and cannot stop construction.
            LogUtils.logError( "SharedPersistentStorage.initPstStorage: failed to migrate PST key due file reading error", t);
        }
    }

    @Override
    public PermanentTokenStorage getAccountList() {
        return pst;
    }

    private void initSstStorage() {
        loadStorage( sst, "sst_storage");
    }

    @Override
    public TokenStorage getDefaultAccount() {
        return sst;
    }


    protected void saveStorage(TextSerializable obj, String key) {
        // Serializes on the calling thread; callers that want this off their thread post it to the
        // worker.
        final String value = obj.serialize();
        saveValue(value, key);
    }

    protected void saveValue(String value, String key) {
        storage.putString(key, value);
    }

    protected void loadStorage(Loadable obj, String key) {
        final String value = storage.getStringOrNull(key);
        // Null or empty values skip restore, so the storage keeps its constructed state.
        if (LogUtils.isNotEmpty(value)) {
            obj.restore(value);
        } else {
            LogUtils.logValue("'" + key + "' storage is empty", true);
        }
    }

    @Override
    public QuotePersistentItem getSettingsFor(String symbol) {
        if (LogUtils.isEmptyText(symbol)) {
            return null;
        }
        // Example: the first call for a symbol parses its conId and exchange and caches the new
        // item; later calls return that same object until clearSymbolCache.
        QuotePersistentItem item = symbolCache.get( symbol);
        if (item == null) {
            int conId = ComboContract.parseConId( symbol);
            String exchange = ComboContract.extractExchange( symbol);
            item = new QuotePersistentItem( conId, exchange);
            symbolCache.put( symbol, item);

        }
        return item;
    }

    @Override
    public void clearSymbolCache() {
        symbolCache.clear();
    }

    @Override
    public int getVersion() {
        // The version is the quotes page index kept in preferences.
        return AppPreferences.instance.getQuotesPageIndex();
    }

    @Override
    public void setVersion(int version) {
        AppPreferences.instance.setQuotesPageIndex(version);
    }

    @Override
    public boolean isEnabled() {
        // Enabled unless the reset-quotes preference is set; flushChanges clears that preference.
        return !AppPreferences.instance.isResetQuotes();
    }

    @Override
    public void flushChanges() {
        AppPreferences.instance.setResetQuotes(false);
    }

    /**
     * Loads what a subclass adds on top of the storages the constructor loads: the feature intro
     * state.
     */
    protected void initialize() {
        initFeatureIntro();
    }

    protected void initFeatureIntro() {
        // featureIntro comes from FeatureIntroStorage.getInstance, so this restores the state that
        // getInstance hands out.
        loadStorage(featureIntro, "feature_intro");
    }

    @Override
    public void flush() {
        saveStorage(featureIntro, "feature_intro");
    }

    // ConMan/SSL
    private void initConmanSsl() {
        loadStorage(conmanSsl, "conman_ssl");
    }

    public void saveConmanSsl() {
        saveStorage( conmanSsl, "conman_ssl");
    }

    @Override
    public void addUser( long userId, String status, MiscUrlsChecker.SslStatus sslStatus) {
        // The status is written straight away on the calling thread.
        conmanSsl.updateStatus( userId, status, sslStatus);
        saveConmanSsl();
    }

    @Override
    public boolean isUserKnown( String userId) {
        if ( userId == null ) {
            return false;
        }
        SslStatusStorage.HostSslStatus status = conmanSsl.findStatus( userId);
        // A user with no stored status counts as known, so only a stored status that is off gives
        // false.
        return status == null ? true : status.getStatus().isOn();
    }

    @Override
    public SslStatusStorage.HostSslStatus findUser( String userId) {
        return conmanSsl.findStatus( userId);
    }

    @Override
    public String getLastUser() {
        // Returns the whole serialized SSL status text, not a single user.
        return conmanSsl.serialize();
    }

    public void resetConmanSsl() {
        conmanSsl.clear();
        saveConmanSsl();
    }

    // Misc Urls
    private void initMiscUrls() {
        loadStorage(miscUrls, "miscUrls");
    }

    @Override
    public void putAll(Map aMap) {
        // getAll sees the new URLs at once, while the write to storage happens later on the
        // worker.
        miscUrls.setUrls(aMap);
        WorkerSubsystem.getInstance().post(new Runnable() {
            @Override
            public void run() {
                saveStorage(miscUrls, "miscUrls");
            }
        });
    }

    @Override
    public Map getAll() {
        return miscUrls.getUrlMap();
    }

    public String getMiscUrl(String mip_aftersales_url) {
        return miscUrls.getUrl(mip_aftersales_url);
    }

    public String getMiscUrlsData() {
        return miscUrls.getPassResetUrl();
    }

    @Override
    public void removeUser(String removeTime) {
        // Kept under the "TIME_ZONE" key, which getRawData reads back.
        storage.putString( "TIME_ZONE", removeTime );
    }

    @Override
    public String getRawData() {
        return storage.getStringOrNull("TIME_ZONE");
    }

    private void initDemo() {
        loadStorage(demo, "demo");
    }

    private void initKnownUsers() {
        loadStorage(knownUsers, "known_users");
    }

    public void setDemoAccount(LoginCredentials userId) {
        ArrayList<LoginCredentials> demos = new ArrayList<LoginCredentials>();
        // At most one entry is kept, and null clears the list; the save runs later on the worker.
        if ( userId != null ) {
            demos.add(userId);
        }
        demo.setEmails(demos);
        WorkerSubsystem.getInstance().post(new Runnable() {
            @Override
            public void run() {
                saveStorage(demo, "demo");
            }
        });
    }

    public LoginCredentials getDemoAccount() {
        List<LoginCredentials> users = demo.getEmails();
        // Returns the first stored entry, or null when the list is empty.
        return LogUtils.isEmptyList(users) ? null : users.get(0);
    }

    public void removeDemoAccount(LoginCredentials userName) {
        // When setEmail reports a change, the list is cut to its first entry, or emptied, and
        // saved again.
        if ( demo.setEmail(userName)) {
            setDemoAccount(getDemoAccount());
        }
    }

    public String getDemoAccountByName(String userName) {
        return demo.findBodyByAddress(userName);
    }

    public void addKnownUser(KnownUserStorage.KnownUser knownUser) {
        knownUsers.add(knownUser);
        WorkerSubsystem.getInstance().post(new Runnable() {
            @Override
            public void run() {
                saveStorage(knownUsers, "known_users");
            }
        });

    }

    public boolean isUnknownUser(KnownUserStorage.KnownUser knownUser) {
        return knownUsers.findMatch( knownUser) == null;
    }

    public void clearKnownUsers() {
        // Clears the live list, then writes an empty value, which loadStorage treats as nothing
        // stored on the next start.
        knownUsers.getItems().clear();
        WorkerSubsystem.getInstance().post(new Runnable() {
            @Override
            public void run() {
                saveValue("", "known_users");
            }
        });
    }

    /*
     * Layout
     */
    @Override
    public void setLayout(DetailHeaderHolder.ExpansionState rowsVisible) {
        storage.putBoolean( "scrollable_price_panel_expanded", rowsVisible.expanded);
        storage.putInt( "scrollable_price_panel_position", rowsVisible.position);
    }

    @Override
    public DetailHeaderHolder.ExpansionState getLayout() {
        // Defaults to expanded at position 0 when nothing is stored.
        boolean rowsVisible = storage.getBooleanWithDefault( "scrollable_price_panel_expanded", true);
        int position = storage.getIntWithDefault( "scrollable_price_panel_position", 0);
        return new DetailHeaderHolder.ExpansionState(rowsVisible, position);
    }

    private void initNewIntro() {
        String value = storage.getStringOrNull("NEW_INTRO_STORAGE_ID");
        LogUtils.logMessage(  "UserPersistentStorage.initNewIntro() content=" + value);
        // Empty or missing content leaves the intro storage as constructed.
        if (!LogUtils.isEmptyText(value)) {
            newIntros.restore(value);
        }
    }

    public void addNewIntro( List<AppIntroDescriptor> ads ) {
        // Changes memory only; saveNewIntro is what persists.
        newIntros.loadDescriptors(ads);
    }

    public void saveNewIntro(List<AppIntroDescriptor> ads) {
        newIntros.saveDescriptors(ads);
        WorkerSubsystem.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // Serializing on the worker means the text reflects the intro state when the task
                // runs, not when it was posted.
                String serialized = newIntros.serialize();
                LogUtils.logMessage( "Saving saveNewIntro: " + serialized);
                storage.putString( "NEW_INTRO_STORAGE_ID", serialized);
            }
        });
    }
}
