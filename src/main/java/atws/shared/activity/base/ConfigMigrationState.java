package atws.shared.activity.base;

import android.app.Application;

import app.LogUtils;
import app.StringUtils;
import atws.shared.activity.watchlistsync.WatchlistSyncHelper;
import atws.shared.app2.ComponentLocator;
import atws.shared.persistent.PreferencesWrapper;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.persistent.WatchlistPersistentItem;
import app.storage.CloudStorage;
import app.storage.CloudWorkerThread;
import com.connection.auth2.AuthenticationHandler;
import app.login.UserCredentials;
import pricing.AccountFlags;
import pricing.TradingControl;
import app.session2.UserSession;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * mapProdToPaper-ConfigMigrationState
 */
public class ConfigMigrationState {

    /**
     * When non-null, applyWatchlistMigration records this value instead of the computed source,
     * and seeds the login-name storage with a fixed watchlist string if it has no "quotes" entry;
     * the computed source is still logged.
     */
    public static ServerConfigType sourceOverride; // simulate watchlist migration, for each type of source
    /**
     * Used only to format timestamps for log lines; zero and Long.MAX_VALUE stamps are logged as
     * NULL instead.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");

    /**
     * Starts the migration from the constructor; onDone may run later from a cloud callback, and
     * the disconnect and missing-session exits return without calling it.
     */
    public ConfigMigrationState(Runnable onDone) {
        m_onDone = onDone;
        migrate();
    }

    /**
     * App data directory; getPaperConfigPath and isOnlyFreeUtilitiesUsed resolve shared_prefs
     * files beneath it.
     */
    private static String getDataDir() {
        return ComponentLocator.getAppSettings().getApplication().getApplicationInfo().dataDir;
    }

    private static TradingControl getAppSettings() {
        return TradingControl.getInstance();
    }
    private final Runnable m_onDone;

    /**
     * copyConfigIfNeeded runs before any PreferencesWrapper is opened, so a file still under a
     * plain name is moved to the transformed name the wrappers below use. Local timestamps are
     * filled on this thread. Cloud timestamps are fetched on CloudWorkerThread, prod first and
     * then paper inside the prod callback, so findNewerSource sees all four values.
     */
    private void migrate() {
        final TradingControl appSettings = getAppSettings();

        if (!appSettings.isConnected()) {
            LogUtils.logValue("mapProdToPaper-ConfigMigrationState: finishing due disconnect", true);
            return;
        }

        final UserSession session = ComponentLocator.getAppHost().getSession();
        if (session == null) {
            LogUtils.logValue("mapProdToPaper-ConfigMigrationState: finishing due no login parameters", true);
            return;
        }

        final UserCredentials user = session.getUser();
        final String paperUserName = user.getPaperUserName();
        final String loginName = user.getDisplayLogin();
        // Empty names return early inside copyConfigIfNeeded, so a user without a paper name is
        // handled here too.
        copyConfigIfNeeded(paperUserName);
        copyConfigIfNeeded(loginName);

        final String crPaperUserName = StringUtils.obfuscate(paperUserName);
        final String crLoginName = StringUtils.obfuscate(loginName);

        final AccountFlags accountFlags = appSettings.getSnapshotHolder();
        // A login counts as production only when the snapshot flags are neither paper nor demo.
        boolean prodLogin = !(accountFlags.isPaper() || accountFlags.isDemo());
        boolean forcedAllowCloud = TradingControl.getInstance().isSeamlessFallback();

        LogUtils.logMessage("migrateApplicantPaperSettingsIfNeeded() prodLogin=" + prodLogin + "; forcedAllowCloud=" + forcedAllowCloud);

        final boolean paperUserAvailable = user.hasPaperUserName();
        // Migration proceeds for a production login that has a paper user name, or whenever
        // seamless fallback is on: a paper login with fallback gives true, while a production
        // login with no paper name and no fallback gives false.
        boolean allowCloud = (paperUserAvailable && prodLogin) || forcedAllowCloud;
        if (!allowCloud) {
            LogUtils.logValue(String.format("mapProdToPaper-ConfigMigrationState: NO migration needed: RTAO is ON, with %s mode, 'paperUserName' %s",
                    (prodLogin ? "PROD" : "PAPER or DEMO"), (paperUserAvailable ? "is available" : "is NOT available")), true);

            m_onDone.run();
            return;
        }

        final Application app = ComponentLocator.getAppSettings().getApplication();

        // prodPrefs opens the storage derived from the paper user name, and paperPrefs below opens
        // the one derived from the display login, which receives the settings and watchlist writes
        // that follow.
        final PreferencesWrapper prodPrefs = new PreferencesWrapper(UserPersistentStorage.getStorageName(crPaperUserName), app);

        // Shared by the callbacks below; its four long fields start at 0, which findNewerSource
        // treats like Long.MAX_VALUE as no timestamp.
        final WatchlistSourceFinder finder = new WatchlistSourceFinder();

        final PreferencesWrapper paperPrefs = new PreferencesWrapper(UserPersistentStorage.getStorageName(crLoginName), app);

        // Stops early when the current login is not an applicant and the login-name storage
        // already recorded PAPER_USER_LOGGED_IN_AS_APPLICANT as false; a missing key does not stop
        // it.
        if (!appSettings.getLoginState().isApplicant() && paperPrefs.contains("PAPER_USER_LOGGED_IN_AS_APPLICANT") && !paperPrefs.getBoolean("PAPER_USER_LOGGED_IN_AS_APPLICANT")) {
            LogUtils.logValue(String.format("mapProdToPaper-ConfigMigrationState: no Migration needed since was already logged in as NONE-Applicant"), true);
            m_onDone.run();
            return;
        }

        // Without the applicant flag in the paper-name storage, its local watchlist is excluded,
        // since findNewerSource never chooses a Long.MAX_VALUE time.
        if (!prodPrefs.getBoolean("PAPER_USER_LOGGED_IN_AS_APPLICANT")) {
            LogUtils.logMessage(String.format("mapProdToPaper-ConfigMigrationState: no user's settings migrate needed from PAPER config due user %s wasn't logged as APPLICANT", crLoginName));
            finder.paperConfigTime = Long.MAX_VALUE;
        } else {
            // A missing timestamp defaults to Long.MAX_VALUE, which likewise excludes this source.
            finder.paperConfigTime = prodPrefs.getLongWithDefault("WATCH_LIST_CHANGE_TIMESTAMP", Long.MAX_VALUE);
            LogUtils.logMessage(String.format("mapProdToPaper-ConfigMigrationState: needs to check user's settings migration, since under PAPER user %s was logged as APPLICANT, it's watchlist timestamp=%s",
                    crLoginName, dateFormat.format(new Date(finder.paperConfigTime))));
        }

        // The login-name storage's own watchlist time is the baseline LIVE_CONFIG candidate; if it
        // is missing, any other valid timestamp wins.
        finder.liveConfigTime = paperPrefs.getLongWithDefault("WATCH_LIST_CHANGE_TIMESTAMP", Long.MAX_VALUE);

        // User settings are copied synchronously, whichever watchlist source later wins.
        migrateUserSettings(paperPrefs, prodPrefs, crLoginName, crPaperUserName);

        CloudWorkerThread.getInstance().submit(new Runnable() {
            @Override public void run() {
                final CloudStorage prodCloud = appSettings.getCloudStorage();

                // Without cloud storage both cloud times stay 0, so only the two local sources
                // compete, and no key or storages are passed on.
                if (prodCloud == null) {
                    LogUtils.logMessage("mapProdToPaper-'importDeviceConfiguration' Cloud-Storage isn't available.");
                    applyWatchlistMigration(null, finder.findNewerSource(), prodPrefs, paperPrefs, null, null);
                } else {
                    // A second storage is opened under the paper user name with the session's
                    // account code, endpoint and token, so both clouds can be asked for the same
                    // key.
                    final CloudStorage paperCloud = CloudStorage.create(crPaperUserName, appSettings.getAccountCode(), appSettings.getCloudEndpoint(), appSettings.getCloudToken(), true);

                    // The same key is queried in both clouds and later downloaded from whichever
                    // cloud wins.
                    final String cloudKey = WatchlistSyncHelper.getCloudKey(WatchlistSyncHelper.getDefaultDeviceType());

                    LogUtils.logMessage("mapProdToPaper-ConfigMigrationState: getting sync timestamp for " + cloudKey);
                    prodCloud.download(cloudKey, new TimestampDownloadCallback("PROD-" + crLoginName) {
                        @Override protected void setLength(long prodTimeStamp) {
                            String stampString = !LogUtils.isZeroOrMaxLong(prodTimeStamp) ? dateFormat.format(new Date(prodTimeStamp)) : "NULL";
                            LogUtils.logMessage(String.format("mapProdToPaper-ConfigMigrationState: received PROD %s=%s", getKey(), stampString));

                            // Zero and Long.MAX_VALUE, which the callback also delivers on
                            // not-found or error, are stored as Long.MAX_VALUE so that this source
                            // is excluded.
                            finder.liveCloudTime = LogUtils.isZeroOrMaxLong(prodTimeStamp) ? Long.MAX_VALUE : prodTimeStamp;

                            // Nested so the paper timestamp is requested only after the prod one
                            // has been stored in finder.
                            paperCloud.download(cloudKey, new TimestampDownloadCallback("PAPER-" + crPaperUserName) {
                                @Override protected void setLength(long paperTimeStamp) {
                                    String stampString = !LogUtils.isZeroOrMaxLong(paperTimeStamp) ? dateFormat.format(new Date(paperTimeStamp)) : "NULL";
                                    LogUtils.logMessage(String.format("mapProdToPaper-ConfigMigrationState: received PAPER %s=%s", getKey(), stampString));

                                    finder.paperCloudTime = LogUtils.isZeroOrMaxLong(paperTimeStamp) ? Long.MAX_VALUE : paperTimeStamp;

                                    // Runs only once both timestamps are known, including when
                                    // either request failed.
                                    applyWatchlistMigration(cloudKey, finder.findNewerSource(), prodPrefs, paperPrefs, paperCloud, prodCloud);
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Records the chosen source in the login-name storage under watchlist_migrate_source and then
     * runs onDone. For a cloud source whose storage is present, this happens from
     * WatchlistDownloadCallback once the download ends in any way; otherwise it happens at once.
     * LIVE_CONFIG keeps the existing watchlist, and PAPER_CONFIG copies the WATCH_LIST_FILTER keys
     * from the paper-name storage. An unavailable cloud or an unknown source is logged and still
     * completes.
     */
    private void applyWatchlistMigration(final String cloudKey, final ServerConfigType source, final PreferencesWrapper prodPrefs, final PreferencesWrapper paperPrefs, final CloudStorage paperCloud, final CloudStorage prodCloud) {
        boolean completeNow;
        final Runnable RUNNABLE = new Runnable() {
            @Override
            public void run() {
                ServerConfigType src = source;
                if (sourceOverride != null) {
                    src = sourceOverride;

                    LogUtils.logRecord("simulateS3watchlistMigrateTarget -> source=" + source);

                    // Seeding happens only when the login-name storage has no quotes yet, so an
                    // existing watchlist is kept under the override.
                    final String quotes = paperPrefs.getStringOrNull("quotes");
                    if (LogUtils.isEmpty(quotes)) {
                        LogUtils.logFailure("simulate hardcoded watchlist from s3");
                        Vector<WatchlistPersistentItem> hardcodedWatchlists = WatchlistSyncHelper.parseWatchlistsString("$Favorites,416904@CBOE,265598,3691937");
                        String toWrite = WatchlistPersistentItem.serializeList(hardcodedWatchlists);
                        paperPrefs.putString("quotes", toWrite);
                        LogUtils.logMessage(" hardcodedWatchlists=" + hardcodedWatchlists);
                    }
                }

                String sourceName = src.getValue();
                LogUtils.logMessage("migrate sourceName=" + sourceName);
                // Written after any download has finished, so the source name is stored alongside
                // the watchlist it produced.
                paperPrefs.putString("watchlist_migrate_source", sourceName);
                m_onDone.run();
            }
        };

        if (source == ServerConfigType.LIVE_CONFIG) {
            completeNow = true;
            LogUtils.logMessage("mapProdToPaper-ConfigMigrationState: NO migrate needed, keep PROD watchlist");
        } else {
            completeNow = true;
            LogUtils.logValue(String.format("mapProdToPaper-ConfigMigrationState: migrating %s watchlist", source), true);
            if (source == ServerConfigType.PAPER_CONFIG) {
                paperPrefs.copyPreferences(prodPrefs, UserPersistentStorage.WATCH_LIST_FILTER);
            } else if (source == ServerConfigType.PAPER_CLOUD || source == ServerConfigType.LIVE_CLOUD) {
                CloudStorage toUse = source == ServerConfigType.PAPER_CLOUD ? paperCloud : prodCloud;

                if (toUse != null) {
                    toUse.download(cloudKey, new WatchlistDownloadCallback(paperPrefs, RUNNABLE));
                    // The download callback now owns completion; running RUNNABLE here as well
                    // would call onDone twice.
                    completeNow = false;
                } else {
                    LogUtils.logFailure(String.format("mapProdToPaper-ConfigMigrationState: failed %s migration since cloud isn't available. ", source));
                }
            } else {
                LogUtils.logFailure(String.format("mapProdToPaper-ConfigMigrationState: unknown %s migration", source));
            }
        }

        if (completeNow) {
            RUNNABLE.run();
        }
    }

    /**
     * Copies USER_SETTINGS_KEYS from the paper-name storage into the login-name storage when the
     * source has data and the target is empty or its file is older. Age is compared by
     * File.lastModified of both shared_prefs XML files. A missing file reports 0, so an existing
     * paper-name file beats a missing login-name file.
     */
    private void migrateUserSettings(PreferencesWrapper paperPrefs, PreferencesWrapper prodPrefs, String crLoginName, String crPaperUserName) {

        final String paperConfigPath = getPaperConfigPath(crPaperUserName);
        final File paperConfigFile = new File(paperConfigPath);

        final String prodConfigPath = getPaperConfigPath(crLoginName);
        final File prodConfigFile = new File(prodConfigPath);

        boolean migrationNeeded = !prodPrefs.isEmpty() && (paperPrefs.isEmpty() || (paperConfigFile.lastModified() > prodConfigFile.lastModified()));

        if (migrationNeeded) {
            LogUtils.logValue(String.format("mapProdToPaper-ConfigMigrationState: migrating user's settings from PAPER %s to PROD %s", crPaperUserName, crLoginName), true);

            paperPrefs.copyPreferences(prodPrefs, UserPersistentStorage.USER_SETTINGS_KEYS);
        } else {
            LogUtils.logMessage("mapProdToPaper-ConfigMigrationState: migrating user's settings from PAPER is NOT needed");
        }
    }

    /**
     * Returns true only when the general storage holds saved watchlists and shared_prefs holds no
     * per-user storage file; the two general files are skipped. A null listing (missing or
     * unreadable directory) or an empty directory counts as no per-user file.
     */
    public static boolean isOnlyFreeUtilitiesUsed() {
        if (!hasFreeWatchlists()) {
            if (LogUtils.isVerbose()) {
                LogUtils.logRecord("ConfigMigrationState.isOnlyFreeUtilitiesUsed=false since not found free-user's saved watch-lists.");
            }

            return false;
        }

        final String data_dir = getDataDir();
        final String base = String.format("%s/shared_prefs/", data_dir);
        final File folder = new File(base);
        final String[] files = folder.list();
        if (files != null && files.length > 0) {
            for (String s : files) {
                // ignore the two general storage files
                if (LogUtils.equalsIgnoreEmpty(s, "atws.app.persistance.storage.xml") || LogUtils.equalsIgnoreEmpty(s, "atws.app_preferences.xml")) {
                    continue;
                }

                // Any file with this prefix other than the two general ones is treated as
                // user-specific config.
                if (s.startsWith("atws.app.persistance.storage.")) {
                    if (LogUtils.isVerbose()) {
                        LogUtils.logRecord(String.format("ConfigMigrationState.isOnlyFreeUtilitiesUsed=false since found at least one user specific config '%s'", s));
                    }

                    return false; // there is something in save dir - has contents
                }
            }
        }

        return true;
    }

    private static boolean hasFreeWatchlists() {
        List<WatchlistPersistentItem> items = ComponentLocator.getStorage().getItems();
        return items != null && !items.isEmpty();
    }

    /**
     * Chooses among four watchlist timestamps in a fixed order. LIVE_CONFIG is the default, and
     * PAPER_CONFIG, PAPER_CLOUD and LIVE_CLOUD may each replace the current best in turn. A
     * candidate counts only if it is neither 0 nor Long.MAX_VALUE.
     */
    public static class WatchlistSourceFinder {

        private long liveConfigTime;
        private long liveCloudTime;

        private long paperConfigTime;
        private long paperCloudTime;

        /**
         * Tolerance in milliseconds: times within 10 seconds of each other count as equal, and the
         * earlier-checked source keeps the win.
         */
        private static long maxDelta = 10 * 1000; // 10 seconds

        /**
         * Example: with liveConfigTime=MAX, paperConfigTime=1,000,000 wins because best is MAX.
         * paperCloudTime=1,005,000 is only 5,000 later and loses. liveCloudTime=1,020,000 is
         * 20,000 later and gives LIVE_CLOUD. If every candidate is excluded, LIVE_CONFIG is
         * returned even when its own time is missing.
         */
        public ServerConfigType findNewerSource() {
            ServerConfigType src = ServerConfigType.LIVE_CONFIG;

            long best = liveConfigTime;

            if (!LogUtils.isZeroOrMaxLong(paperConfigTime) && isNewer(paperConfigTime, best)) {
                best = paperConfigTime;
                src = ServerConfigType.PAPER_CONFIG;
            }

            if (!LogUtils.isZeroOrMaxLong(paperCloudTime) && isNewer(paperCloudTime, best)) {
                best = paperCloudTime;
                src = ServerConfigType.PAPER_CLOUD;
            }

            if (!LogUtils.isZeroOrMaxLong(liveCloudTime) && isNewer(liveCloudTime, best)) {
                best = liveCloudTime;
                src = ServerConfigType.LIVE_CLOUD;
            }

            LogUtils.logMessage("findNewerWatchlistSource() ret=" + src);
            return src;
        }

        private static boolean isNewer(long candidate, long best) {
            // && binds tighter than ||, so a missing best is always beaten; otherwise the
            // candidate must be later by more than maxDelta.
            return LogUtils.isZeroOrMaxLong(best) || (Math.abs(candidate - best) > maxDelta) && (candidate > best);
        }
    }

    /**
     * Writes the downloaded cloud watchlist into the given storage, then runs onComplete on every
     * outcome: bytes received, not found or error.
     */
    public static class WatchlistDownloadCallback extends CloudStorage.ByteTransfer {

        private final PreferencesWrapper storage;
        private final Runnable onComplete;

        @Override protected void onProgress(int d) {
        }

        WatchlistDownloadCallback(PreferencesWrapper storage, Runnable onComplete) {
            this.storage = storage;
            this.onComplete = onComplete;
        }

        /**
         * Unparseable bytes leave items null, so nothing is written but completion still runs.
         */
        @Override protected void onBytes(byte[] dataToUpdate) {

            Vector<WatchlistPersistentItem> items = null;
            try {
                items = WatchlistSyncHelper.parseWatchlists(dataToUpdate);
            } catch (Exception ex) {
                LogUtils.logError("mapProdToPaper-ConfigMigrationState: failed to parse data from cloud" + new String(dataToUpdate), ex);
            }

            // mapProdToPaper-download to 'storage'

            if (items != null) {
                String toWrite = WatchlistPersistentItem.serializeList(items);
                LogUtils.logMessage("mapProdToPaper-ConfigMigrationState toWrite=" + toWrite);
                storage.putString("quotes", toWrite);
                // Flags the storage as filled from cloud together with the new quotes.
                storage.putBoolean("INITIALIZED_FROM_CLOUD", true);
            }

            onComplete.run();
        }

        @Override
        protected void finishTransfer() {
            LogUtils.logFailure("mapProdToPaper-ConfigMigrationState: Watchlist Download onNotFound");
            onComplete.run();
        }

        @Override
        protected void onError(String error) {
            LogUtils.logFailure(String.format("mapProdToPaper-ConfigMigrationState: WatchlistDownload onFailureInt %s", error));
            onComplete.run();
        }
    }

    /**
     * Builds the Android SharedPreferences file path <dataDir>/shared_prefs/<storage name>.xml for
     * any user name; callers pass both plain and transformed names.
     */
    public static String getPaperConfigPath(String user) {
        return String.format("%s/shared_prefs/%s.xml", getDataDir(), UserPersistentStorage.getStorageName(user));
    }

    private static void copyConfigIfNeeded(String userName) {
        if (LogUtils.isEmpty(userName)) {
            return;
        }

        final String path = getPaperConfigPath(userName);
        final File file = new File(path);

        final String crUserName = StringUtils.obfuscate(userName);
        final String crPath = getPaperConfigPath(crUserName);
        final File crFile = new File(crPath);

        boolean bothExists = crFile.exists() && file.exists();

        if (bothExists) {
            LogUtils.logFailure("ConfigMigrationState: both files with original name and encrypted name exists, skipping copying.");
            return;
        }

        if (file.exists()) {    // we have file in old name
            final Application app = ComponentLocator.getAppSettings().getApplication();

            final PreferencesWrapper originFile = new PreferencesWrapper(UserPersistentStorage.getStorageName(userName), app);

            final PreferencesWrapper crNameTarget = new PreferencesWrapper(UserPersistentStorage.getStorageName(crUserName), app);
            crNameTarget.copyPreferences(originFile, null);

            boolean deleted = file.delete();

            // Logging only; the copy and delete have already happened either way.
            if (AuthenticationHandler.isEnabled()) {
                LogUtils.logValue(String.format("ConfigMigrationState: copied not crypted config data from '%s' to crypted in same folder", path), true);
                LogUtils.logValue(String.format("ConfigMigrationState:  %s to remove original file '%s' ", (deleted ? "succeeded" : "failed"), path), true);
            }
        }
    }

    /**
     * Fetches only the Last-Modified value of a cloud object and hands it to setLength, which the
     * anonymous subclasses in migrate override to store it in the finder. Not-found and error both
     * pass Long.MAX_VALUE, so the prod-then-paper chain always continues and the failed source is
     * excluded.
     */
    public abstract static class TimestampDownloadCallback extends CloudStorage.ObjectInfo {

        private final String tag;

        @Override protected String getKey() {
            return "Last-Modified";
        }

        @Override protected void onBytes(byte[] bytes) {
        }

        @Override protected void onProgress(final int length) {
        }

        TimestampDownloadCallback(String tag) {
            this.tag = tag;
        }

        @Override
        protected void finishTransfer() {
            LogUtils.logFailure(String.format("mapProdToPaper-ConfigMigrationState: %s onNotFound", tag));
            setLength(Long.MAX_VALUE);
        }

        @Override
        protected void onError(String error) {
            LogUtils.logFailure(String.format("mapProdToPaper-ConfigMigrationState: %s onFailureInt %s", tag, error));
            setLength(Long.MAX_VALUE);
        }
    }
}
