/*
 * Static helpers that move watchlist pages between local storage and a cloud resource. Downloaded
 * XML is parsed into pages. Those pages are compared with local pages by name to build selectable
 * progress items (collectSyncResults), then merged in append or overwrite mode within per-page and
 * page-count limits (mergeWatchlists), and every truncation is reported as a message. For outgoing
 * data, silentExportIfAllowed checks connection and settings before exportSilentWatchlists writes
 * the user's pages as XML and uploads them under the phone resource name. initWatchlistsConfig
 * prepares user-specific storage at startup, and a delete callback turns cloud sync off once the
 * cloud copy is removed.
 */
package atws.shared.activity.watchlistsync;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import app.DeviceIdentity;
import app.DirtyList;
import app.LogUtils;
import app.StringUtils;
import app.StringVector;

import atws.shared.AppResources.StringRes;

import atws.shared.activity.quotes.QuotePage;
import atws.shared.activity.quotes.QuotesPageTracker;

import atws.shared.app2.ComponentLocator;

import atws.shared.dialog.FeatureIntroDialog;

import atws.shared.lang.ResourceLookup;

import atws.shared.persistent.AppPreferences;
import atws.shared.persistent.CommonPersistentStorage;
import atws.shared.persistent.FeatureIntro;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.persistent.WatchlistPersistentItem;

import app.storage.CloudStorage;
import app.storage.CloudStorage.ListTask;
import app.storage.CloudStorage.UploadTask;

import com.connection.connect.Connection;

import contract.ComboContract;

import app.quote.QuotePersistentItem;

import app.session2.UserSession;

import app.login.UserCredentials;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import pricing.TradingControl;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Every method is static, and the limits come from QuotePage.MAX_ROWS rows per page and
 * QuotesPageTracker.MAX_PAGES pages through the two getters below, so changing those constants
 * changes all truncation and progress ranges here.
 */
public final class WatchlistSyncHelper {
    private final static WatchlistSyncHelper INSTANCE = new WatchlistSyncHelper();


    /**
     * Single access point to TradingControl, used here for cloud storage, the connection and the
     * account id string.
     */
    private static TradingControl getManager() {
        return TradingControl.getInstance();
    }

    private static int getMaxPages() {
        return QuotesPageTracker.MAX_PAGES;
    }

    private static int getMaxContractsPerPage() {
        return QuotePage.MAX_ROWS;
    }

    private WatchlistSyncHelper() {
    }

    /**
     * Parses a whole in-memory XML document with a fresh parser and a new WatchlistXmlHandler. IO,
     * configuration and SAX errors propagate to the caller, and pages come back in document order
     * as the handler collected them.
     */
    public static Vector<WatchlistPersistentItem> parseWatchlists(byte[] xmlBytes) throws IOException, ParserConfigurationException, SAXException {
        ByteArrayInputStream bais = new ByteArrayInputStream(xmlBytes);
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // the handler matches elements by local name, which only a namespace-aware parser reports
        spf.setNamespaceAware(true);
        SAXParser sp = spf.newSAXParser();
        XMLReader xr = sp.getXMLReader();
        // external entities are never resolved for watchlist content
        try {
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // the parser does not offer these features
        }
        WatchlistXmlHandler watchlistXmlHandler = new WatchlistXmlHandler();
        xr.setContentHandler(watchlistXmlHandler);
        xr.parse(new InputSource(bais));
        return watchlistXmlHandler.getWatchlists();
    }

    /**
     * Sorts each remote page into collisions when a local page has exactly the same name, or into
     * noCollisions otherwise, keeping remote order. Local pages are indexed by name first, so when
     * two local pages share a name the later one is compared. Both output lists are appended to,
     * not cleared, and local pages with no remote match produce no item.
     */
    public static void collectSyncResults(int rzMode, List<WatchlistPersistentItem> local, List<WatchlistPersistentItem> rz, List<ProgressCheckItem> collisions, List<ProgressCheckItem> noCollisions) {
        Map<String, WatchlistPersistentItem> localMap = new LinkedHashMap<>();
        for (WatchlistPersistentItem i : local) {
            localMap.put(i.getName(), i);
        }
        for (WatchlistPersistentItem r : rz) {
            WatchlistPersistentItem localWl = localMap.get(r.getName());
            if (localWl != null) {
                ProgressCheckItem collisionItem = mergeByMode(rzMode, localWl, r, getMaxContractsPerPage());
                collisions.add(collisionItem);
            } else {
                ProgressCheckItem collisionItem = createItemForNewPage(r);
                noCollisions.add(collisionItem);
            }
        }
    }

    /**
     * A remote page that will be taken whole: the item is built with its disabled flag false, and
     * its progress range is set only when the page overflows the row limit.
     */
    private static ProgressCheckItem createItemForNewPage(WatchlistPersistentItem pageConfig) {
        int maxContractsPerPage = getMaxContractsPerPage();
        ProgressCheckItem item = new ProgressCheckItem(pageConfig, false, false);
        return applyRange(item, 0, item.getWatchlist().getInstruments().size(), maxContractsPerPage);
    }

    /**
     * Sets current to the rows that still fit after offset and total to the row count, but only
     * when offset plus count exceeds the limit; otherwise the item keeps whatever its constructor
     * set. With a limit of 100, offset 0 and 120 rows give current 100, total 120, while 80 rows
     * leave the item unchanged. Both callers pass offset 0.
     */
    private static ProgressCheckItem applyRange(ProgressCheckItem item, int offset, int configCount, int maxContractsPerPage) {
        if ((offset + configCount) > maxContractsPerPage) {
            item.setCurrent(maxContractsPerPage - offset);
            item.setTotal(configCount);
        }
        return item;
    }

    /**
     * Builds the progress item for a remote page that collides by name with a local page. In
     * overwrite mode, a local page whose row count differs from what the remote page keeps after
     * truncation is handled like a new page; equal counts fall to the third branch. Any mode other
     * than append or overwrite throws.
     */
    private static ProgressCheckItem mergeByMode(int rzMode, WatchlistPersistentItem localWl, WatchlistPersistentItem r, int maxContractsPerPage) {
        ProgressCheckItem collisionItem;
        if (rzMode == StringRes.OVERWRITE && localWl.getInstruments().size() != Math.min(r.getInstruments().size(), maxContractsPerPage)) {
            collisionItem = createItemForNewPage(r);
        } else if (rzMode == StringRes.APPEND) {
            // Counts remote rows absent locally. With none, or with a full local page, appending
            // would change nothing, so the item is disabled.
            int countOfNewEntries = countNewEntries(localWl.getInstruments(), r.getInstruments());
            boolean itemDisabled = countOfNewEntries == 0 || (localWl.getInstruments().size() >= maxContractsPerPage);
            collisionItem = new ProgressCheckItem(r, false, itemDisabled);
            int localLength = localWl.getInstruments().size();
            int rzLength = r.getInstruments().size();
            // A full local page sets current to the remote rows already present: with a limit of
            // 100, 10 remote rows of which 3 are new give current 7, total 10.
            if (localLength == maxContractsPerPage) {
                collisionItem.setCurrent(rzLength - countOfNewEntries);
                collisionItem.setTotal(rzLength);
            } else if (countOfNewEntries > 0 && (countOfNewEntries + localLength) > maxContractsPerPage) {
                collisionItem.setCurrent(maxContractsPerPage - localLength);
                collisionItem.setTotal(rzLength);
            }
        } else if (rzMode == StringRes.OVERWRITE) {
            // Counts were equal, so only the conidexes in order decide. An identical page disables
            // the item because overwriting would not change it.
            boolean isItemDisabled = hasSameConids(localWl, r, maxContractsPerPage);
            collisionItem = new ProgressCheckItem(r, false, isItemDisabled);
            collisionItem = applyRange(collisionItem, 0, r.getInstruments().size(), maxContractsPerPage);
        } else {
            throw new IllegalArgumentException("Unsupported mode " + rzMode);
        }
        return collisionItem;
    }

    /**
     * Counts remote rows whose conidex matches no local row, using a nested scan. A row repeated
     * in the remote list is counted each time, and an empty local list makes every remote row new.
     */
    private static int countNewEntries(List<QuotePersistentItem> local, List<QuotePersistentItem> remote) {
        int originalCount = 0;
        for (QuotePersistentItem remoteContract : remote) {
            boolean found = false;
            for (QuotePersistentItem localContract : local) {
                if (LogUtils.sameValue(localContract.getConIdExSymbol(), remoteContract.getConIdExSymbol())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                originalCount++;
            }
        }
        return originalCount;
    }

    /**
     * @return the store the user's watchlists are kept in; same as getWatchlistStorage
     */
    public static CommonPersistentStorage getStorage() {
        return getWatchlistStorage();
    }

    /**
     * @return the cloud key the device type's watchlists are stored under
     */
    public static String getCloudKey(int deviceType) {
        return getWatchlistResourceName(deviceType);
    }

    /**
     * Maps a device-type string id to its cloud file name. Any id other than desktop, smartphone
     * or tablet throws, so callers must pass one of those three.
     */
    public static String getWatchlistResourceName(int defaultDevice) {
        String rzFileName;
        if (defaultDevice == StringRes.DESKTOP) {
            rzFileName = "tws.wlist";
        } else if (defaultDevice == StringRes.SMARTPHONE) {
            rzFileName = "phone.wlist";
        } else if (defaultDevice == StringRes.TABLET) {
            rzFileName = "tablet.wlist";
        } else {
            throw new IllegalArgumentException("Unsupported device type resource id " + defaultDevice);
        }
        return rzFileName;
    }

    /**
     * Builds the export list from the current user settings, serializes it with WatchlistXmlWriter
     * and uploads it asynchronously. resultTimeout is told fail on every early exit and told
     * succeed only from the upload callback. Without user settings nothing is exported.
     */
    private static void exportSilentWatchlists(ResultTimeout resultTimeout) {
        final PersistentSettings persistentSettings = UserPersistentStorage.getCurrent();
        if (persistentSettings == null) {
            resultTimeout.fail();
            return;
        }

        final boolean acInProgress = TradingControl.getInstance().getSnapshotHolder().isAllowed();
        final UserSession session = ComponentLocator.getAppHost().getUserSession();
        final UserCredentials creds = session != null ? session.getUser() : null;
        // synced pages are left out unless allowed and the user is connected or unknown
        final boolean logout = !(acInProgress && (creds == null || creds.isConnected()));
        // Removals below change only this new Vector, not the list that getItems returned.
        Vector<WatchlistPersistentItem> exported = new Vector<>(persistentSettings.getItems());
        List<String> ee = new ArrayList<>();
        for (Iterator<WatchlistPersistentItem> it = exported.iterator(); it.hasNext(); ) {
            WatchlistPersistentItem itm = it.next();
            if (logout && itm.isSynced()) {
                it.remove();
                continue;
            }
            // Names are compared upper-cased, so "Tech" and "TECH" count as one page. The first
            // one in storage order is exported and later ones are dropped with a log line.
            if (!ee.contains(itm.getName().toUpperCase())) {
                ee.add(itm.getName().toUpperCase());
            } else {
                it.remove();
                LogUtils.logVerbose(String.format("WatchlistSyncHelper.handleSilentExport: excluded %s from export since duplicated name found", itm));
            }
        }
        final Vector<WatchlistPersistentItem> PhoneExportedConfig = exported;
        byte[] bytes;
        try {
            bytes = WatchlistXmlWriter.export(PhoneExportedConfig);
        } catch (Exception e) {
            LogUtils.logError("Error generating config file content", e);
            resultTimeout.fail();
            return;
        }

        // Callback for the upload: execute runs on success and onError on failure, and both guard
        // resultTimeout against null.
        ListTask uploadTask = new ListTask() {
            @Override
            protected void onProgress(int value) {
            }

            @Override
            public void onError(String error) {
                LogUtils.logFailure("Silent watchlist export failed: " + error);
                if (resultTimeout != null) {
                    resultTimeout.fail();
                }
            }

            @Override
            protected void execute() {
                // Marks the settings captured before the upload, then re-reads the current
                // settings and marks those exported, since the current object need not be the same
                // one.
                persistentSettings.markDone();
                LogUtils.logValue("Silent watchlist export completed", true);
                final PersistentSettings updated = UserPersistentStorage.getCurrent();
                if (updated != null) {
                    updated.markExported();
                }
                if (resultTimeout != null) {
                    resultTimeout.succeed();
                }
            }
        };

        // A missing cloud driver and an exception from uploadBytes are both reported through the
        // same task's fail with a message.
        CloudStorage cloudDriver = getManager().getCloudStorage();
        if (cloudDriver != null) {
            try {
                // The resource is always the smartphone one, because getDefaultDeviceType returns
                // that id.
                cloudDriver.uploadBytes(getWatchlistResourceName(getDefaultDeviceType()), bytes, uploadTask);
            } catch (Exception e) {
                LogUtils.logError("Can't sync to S3 Cloud", e);
                uploadTask.fail("Can't sync to S3 Cloud due:" + e.getMessage());
            }
        } else {
            uploadTask.fail("CloudStorageManager is null.");
        }
    }

    /**
     * Deletes the resource and relies on the callback's start to disable cloud sync and clear
     * local cloud data. getCloudStorage must not return null here; it is called without a check.
     */
    public static void deleteCloudConfig(PersistentSettings persistentSettings) {
        LogUtils.logValue("Deleting Phone configuration from the cloud", true);
        CloudStorage cloudDriver = getManager().getCloudStorage();
        cloudDriver.delete(getWatchlistResourceName(getDefaultDeviceType()), new DeleteCloudConfigCallback(persistentSettings));
    }

    /**
     * Exports only when every check holds: cloud storage exists, user settings exist, cloud sync
     * is enabled (allowRetry is passed through to isCloudEnabled), cloud data exists, the device
     * has network, the session is ready and the connection is up. A failed check reports fail when
     * a resultTimeout is given and returns without uploading.
     */
    public static void silentExportIfAllowed(boolean allowRetry, final ResultTimeout resultTimeout) {
        PersistentSettings settings = UserPersistentStorage.getCurrent();
        Connection con = getManager().getConnection();
        boolean allowed = getManager().getCloudStorage() != null && settings != null && settings.isCloudEnabled(allowRetry) && settings.hasCloudData() &&
                DeviceIdentity.getInstance().isNetworkConnected() && ComponentLocator.getAppHost().isSessionReady() && con != null && con.isConnected();
        if (!allowed) {
            if (resultTimeout != null) {
                resultTimeout.fail();
            }
            return;
        }
        LogUtils.logValue("Starting user quote storage silent export", true);
        exportSilentWatchlists(resultTimeout);
    }

    /**
     * Produces the new page list in three passes. First, colliding remote pages replace the local
     * page of the same name by append or overwrite. Next, pages flagged synced are dropped from
     * the result. Last, imported pages with new names are added while the page count is under the
     * limit. Each truncation or skipped page adds a readable line to skippedInstructions, and the
     * linked map keeps merged pages in their local position.
     */
    public static Vector<WatchlistPersistentItem> mergeWatchlists(List<WatchlistPersistentItem> local, Vector<WatchlistPersistentItem> rz, Vector<WatchlistPersistentItem> imported, int mode, List<String> skippedInstructions) {
        Map<String, WatchlistPersistentItem> localDub = new LinkedHashMap<>(local.size() + rz.size() + imported.size());
        for (WatchlistPersistentItem itm : local) {
            localDub.put(itm.getName(), itm);

        }

        // Remote pages with no local counterpart are only logged here; new pages enter through
        // imported.
        for (WatchlistPersistentItem r : rz) {
            String key = r.getName();
            if (localDub.containsKey(key)) {
                WatchlistPersistentItem repacked = null;
                if (mode == StringRes.APPEND) {
                    repacked = appendPage(localDub.get(key), r, skippedInstructions);
                } else if (mode == StringRes.OVERWRITE) {
                    repacked = overwritePage(localDub.get(key), r, skippedInstructions);
                } else {
                    throw new IllegalArgumentException("Unsupported mode " + mode);
                }
                localDub.put(key, repacked);
            } else {
                LogUtils.logVerbose("Synchronized page " + key + " is not present in map");
            }
        }

        Vector<WatchlistPersistentItem> result = new Vector<>(localDub.values());
        // Synced pages are removed only from the result; their names stay in localDub, so an
        // imported page with the same name is still skipped below.
        for (Iterator<WatchlistPersistentItem> it = result.iterator(); it.hasNext(); ) {
            WatchlistPersistentItem item = it.next();
            if (item.isSynced()) {
                it.remove();
            }
        }
        // With a limit of 10 pages, 9 pages left after removal admit one new import, and every
        // further new name is reported as skipped.
        for (WatchlistPersistentItem importItem : imported) {
            if (localDub.containsKey(importItem.getName())) {
                LogUtils.logVerbose("Imported key " + importItem.getName() + " already present in map");
            } else if (result.size() < getMaxPages()) {
                result.add(truncatePage(importItem, skippedInstructions));
            } else {
                skippedInstructions.add(ResourceLookup.getFormattedString(StringRes.SKIPPED_PAGES_INFO, importItem.getName()));
            }
        }
        return result;
    }

    /**
     * Returns the page unchanged when it fits. Otherwise it keeps the first limit rows in order in
     * a new page of the same name and reports how many of the original rows were kept.
     */
    private static WatchlistPersistentItem truncatePage(WatchlistPersistentItem remote, List<String> skippedInstructions) {

        if (remote.getInstruments().size() > getMaxContractsPerPage()) {
            skippedInstructions.add(truncatedContractsMessage(remote, getMaxContractsPerPage(), remote.getInstruments().size()));
            DirtyList<QuotePersistentItem> newItems = new DirtyList<>();
            for (int i = 0; i < getMaxContractsPerPage(); i++) {
                QuotePersistentItem q = remote.getInstruments().get(i);
                newItems.add(q);
            }
            remote = createWatchlist(remote.getName(), newItems);
        }
        return remote;
    }

    /**
     * Starts from the local rows keyed by conidex and adds remote rows not yet present until the
     * page reaches the row limit. Local rows with a repeated conidex collapse into one entry at
     * the first one's position. The message reports rows actually added against the remote row
     * count, e.g. 4 of 12 when only four slots were free.
     */
    private static WatchlistPersistentItem appendPage(WatchlistPersistentItem local, WatchlistPersistentItem remote, List<String> skippedInstructions) {
        int itemsCount = 0;
        Map<String, QuotePersistentItem> base = new LinkedHashMap<>();
        for (QuotePersistentItem q : local.getInstruments()) {
            base.put(q.getConIdExSymbol(), q);
        }
        int skipped = 0;

        for (QuotePersistentItem q : remote.getInstruments()) {
            if (!base.containsKey(q.getConIdExSymbol())) {
                if (base.size() < getMaxContractsPerPage()) {
                    base.put(q.getConIdExSymbol(), q);
                    itemsCount++;
                } else {
                    skipped++;
                }
            }
        }
        if (skipped > 0) {
            skippedInstructions.add(truncatedContractsMessage(remote, itemsCount, remote.getInstruments().size()));
        }
        return createWatchlist(remote.getName(), new DirtyList<>(base.values()));
    }

    /**
     * Takes remote rows in remote order up to the row limit, then swaps in the local row object
     * for every conidex both pages share. Shared contracts thus keep their local entries while
     * order and membership follow the remote page. The result keeps the local name, and a repeated
     * remote conidex keeps one slot and is only logged.
     */
    private static WatchlistPersistentItem overwritePage(WatchlistPersistentItem local, WatchlistPersistentItem remote, List<String> skippedInstructions) {
        Map<String, QuotePersistentItem> base = new LinkedHashMap<>();
        int skipped = 0;
        for (QuotePersistentItem q : remote.getInstruments()) {
            // The limit check comes before the key check, so once the map is full, even repeats of
            // conidexes already kept count as skipped.
            if (base.size() < getMaxContractsPerPage()) {
                if (base.containsKey(q.getConIdExSymbol())) {
                    LogUtils.logVerbose("New page " + remote.getName() + " contains multiple entries with same conidex " + q.getConIdExSymbol());
                }
                base.put(q.getConIdExSymbol(), q);
            } else {
                skipped++;
            }
        }
        for (QuotePersistentItem q : local.getInstruments()) {
            if (base.containsKey(q.getConIdExSymbol())) {
                base.put(q.getConIdExSymbol(), q);
            }
        }
        if (skipped > 0) {
            // The kept count is remote size minus skipped: 120 remote rows with 20 skipped report
            // 100 of 120.
            skippedInstructions.add(truncatedContractsMessage(remote, remote.getInstruments().size() - skipped, remote.getInstruments().size()));
        }
        return createWatchlist(local.getName(), new DirtyList<>(base.values()));
    }

    /**
     * Wraps the rows in a new QuotePage with the given name and the same two false flags used for
     * every page built in this class.
     */
    private static WatchlistPersistentItem createWatchlist(String name, DirtyList<QuotePersistentItem> q) {
        WatchlistPersistentItem repacked;
        QuotePage page = new QuotePage(name, false, false);
        repacked = new WatchlistPersistentItem(page);
        repacked.setInstruments(q);
        return repacked;
    }

    /**
     * Formats the shared truncation message from the page name, the kept count and the original
     * count.
     */
    private static String truncatedContractsMessage(WatchlistPersistentItem remote, int itemsCount, int instrumentSizes) {
        return ResourceLookup.getFormattedString(StringRes.TRUNCATED_CONTRACTS_INFO, remote.getName(), Integer.toString(itemsCount), Integer.toString(instrumentSizes));
    }

    /**
     * Collects names of selected items from the phone list, then the pad list. A null list is
     * skipped, and duplicates across the lists are kept.
     */
    public static List<String> collectSelectedNames(SyncCheckList phoneRzList, SyncCheckList padRzList) {
        List<String> selectedNames = new ArrayList<>();
        addSelectedNames(phoneRzList, selectedNames);
        addSelectedNames(padRzList, selectedNames);
        return selectedNames;
    }

    private static void addSelectedNames(SyncCheckList phoneRzList, List<String> selectedNames) {
        if (phoneRzList != null) {
            for (ProgressCheckItem i : phoneRzList.getItems()) {
                if (i.isSelected()) {
                    selectedNames.add(i.getWatchlist().getName());
                }
            }
        }
    }

    /**
     * Sets one flag per collision item, true when the item is locked or its name is in
     * selectedWatchlists. A null selection leaves every flag false, even for locked items.
     */
    public static boolean[] getSelectionMask(List<String> selectedWatchlists, List<ProgressCheckItem> collisions) {
        boolean[] mask = new boolean[collisions.size()];
        if (selectedWatchlists != null) {
            for (int i = 0; i < collisions.size(); i++) {
                ProgressCheckItem itm = collisions.get(i);
                if (itm.isLocked() || selectedWatchlists.contains(itm.getWatchlist().getName())) {
                    mask[i] = true;
                }
            }
        }
        return mask;
    }

    /**
     * Returns every item's page from both lists, selected or not, phone list first.
     */
    public static Vector<WatchlistPersistentItem> collectWatchlists(SyncCheckList phoneRzList, SyncCheckList padRzList) {
        Vector<WatchlistPersistentItem> result = new Vector<>();
        addWatchlists(phoneRzList, result, false);
        addWatchlists(padRzList, result, false);
        return result;
    }

    /**
     * With aggregatedPageWatchlistsOnly set, only items that are selected and not locked are
     * added; otherwise all items are. A null list adds nothing.
     */
    public static void addWatchlists(SyncCheckList phoneRzList, Vector<WatchlistPersistentItem> result, boolean aggregatedPageWatchlistsOnly) {
        if (phoneRzList != null) {
            for (ProgressCheckItem i : phoneRzList.getItems()) {
                if (aggregatedPageWatchlistsOnly && (i.isLocked() || !i.isSelected())) {
                    continue;
                }
                result.add(i.getWatchlist());
            }
        }
    }

    /**
     * Prefers the current user's storage and falls back to the common storage when there is none.
     */
    public static CommonPersistentStorage getWatchlistStorage() {
        final CommonPersistentStorage us = UserPersistentStorage.getCurrent();
        return us != null ? us : ComponentLocator.getCommonStorage();
    }

    /**
     * True when both pages are null, false when exactly one is. Otherwise rows are compared by
     * position after both sizes are capped at maxContractsPerPage when it is not null; different
     * sizes or any differing conidex at the same index give false. With a cap of 100, pages of 120
     * and 100 rows both count as 100, and only their first 100 rows are compared.
     */
    private static boolean hasSameConids(WatchlistPersistentItem item1, WatchlistPersistentItem item2, Integer maxContractsPerPage) {
        boolean result = true;
        if (item1 != null || item2 != null) {
            if (item1 == null || item2 == null) {
                result = false;
            } else {
                List<QuotePersistentItem> localRows = item1.getInstruments();
                List<QuotePersistentItem> rzRows = item2.getInstruments();
                int localSize = localRows.size();
                int rzSize = rzRows.size();
                if (maxContractsPerPage != null) {
                    localSize = Math.min(maxContractsPerPage, localSize);
                    rzSize = Math.min(maxContractsPerPage, rzSize);
                }
                if (localSize == rzSize) {
                    for (int i = 0; i < localSize; i++) {
                        QuotePersistentItem localContract = localRows.get(i);
                        QuotePersistentItem rzContract = rzRows.get(i);
                        if (!LogUtils.sameValue(localContract.getConIdExSymbol(), rzContract.getConIdExSymbol())) {
                            result = false;
                            break;
                        }
                    }
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Builds and shows the import prompt, so the returned dialog is already visible. The positive
     * button opens the navigator's watchlist activity. "No thanks" records the remind intro as
     * shown only for the new-feature variant, and "remind me" asks for it again only for the other
     * variant.
     */
    public static Dialog createImportDialog(final Activity activity, final int typeId) {

        final FeatureIntroDialog d;

        // type 52 shows the new-feature variant of the dialog
        final boolean isNew = 52 == typeId;

        final int bodyId = isNew ? StringRes.WATCHLIST_IMPORT_AND_SYNC_NEW_FEATURE_BODY : StringRes.WATCHLIST_IMPORT_AND_SYNC_BODY;
        final int okayId = isNew ? StringRes.TRY_IT : StringRes.YES;

        d = new FeatureIntroDialog(activity, typeId, false, false, ResourceLookup.getString(StringRes.WATCHLIST_IMPORT));
        d.setBody(ResourceLookup.getString(bodyId));
        d.setPositiveButton(ResourceLookup.getString(okayId), new Runnable() {
            @Override
            public void run() {
                d.dismiss();
                final Intent intent = new Intent(activity, ComponentLocator.getNavigator().getWatchlistActivity());
                activity.startActivity(intent);
            }
        });

        d.setNeutralButton(ResourceLookup.getString(StringRes.NO_THANKS), new Runnable() {
            @Override
            public void run() {
                d.dismiss();
                if (isNew) {
                    FeatureIntro.SYNC_WATCHLIST_REMIND.markShown();
                }
            }
        });

        d.setNegativeButton(ResourceLookup.getString(StringRes.REMIND_ME), new Runnable() {
            @Override
            public void run() {
                d.dismiss();
                if (!isNew) {
                    FeatureIntro.SYNC_WATCHLIST_REMIND.markToBeShown();
                }
            }
        });

        d.showWithOkColor();
        return d;
    }

    private static boolean shouldSkipLegacyCleanup() {
        return true;
    }

    /**
     * When not in basic display mode and the storage is not yet enabled, saves a merge of the
     * common pages and the pages decoded from the getAccountId string, then flushes. Otherwise,
     * for changed storage, it deletes the cloud copy when the settings need an upload but hold no
     * cloud data.
     */
    public static void initWatchlistsConfig() {
        final CommonPersistentStorage uwl = getWatchlistStorage();
        boolean userConfigAvailable = uwl.isChanged();

        if (userConfigAvailable && !shouldSkipLegacyCleanup() && !uwl.isEnabled()) {
            UserPersistentStorage.reset();
        }

        // Fetched again rather than reusing uwl, so a reset above is taken into account.
        final CommonPersistentStorage us = getWatchlistStorage();
        if (!TradingControl.getInstance().getReadOnlyState().isBasicDisplayMode() && !us.isEnabled()) {
            List<WatchlistPersistentItem> wlistPersistentItems = ComponentLocator.getCommonStorage().getItems();
            List<WatchlistPersistentItem> user = null;
            // Common pages pass through a serialize and deserialize round trip before
            // uniquifyNames renames and flags them. When the storage is unchanged, user stays null
            // and only the decoded pages are saved.
            if (us.isChanged()) {
                user = WatchlistPersistentItem.deserializeList(WatchlistPersistentItem.serializeList(wlistPersistentItems));
            }
            final String encoded = getManager().getAccountId();
            Vector<WatchlistPersistentItem> shared = parseWatchlistsString(encoded);
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    us.flushChanges();
                }
            };
            // flushChanges runs as the save's completion callback.
            us.saveItems(uniquifyNames(user, shared), r);
            if (us.isChanged()) {
                AppPreferences.INSTANCE.setUserSpecificWatchlists();
                LogUtils.logValue("User watchlists config migrated to specific file", true);
            } else {
                LogUtils.logValue("Watchlists SHARED config initialized", true);
            }
        } else {
            // The deletion also requires cloud storage to exist, since deleteCloudConfig uses it
            // without a null check.
            if (us.isChanged()) {
                final PersistentSettings uws = UserPersistentStorage.getCurrent();
                if (uws != null && getManager().getCloudStorage() != null
                        && uws.needsCloudUpload()
                        && !uws.hasCloudData()) {
                    deleteCloudConfig(uws);
                }
            }
        }
    }

    /**
     * With no user pages, the decoded shared pages are returned as they are. Otherwise each
     * repeated user name gets the first free " (n)" suffix and is marked temporary, so A, A, A
     * become A, A (1), A (2). A page that kept its name and matches a shared page of that name
     * conidex by conidex, uncapped, is marked synced. Only user names reserve a name; shared names
     * never do.
     */
    private static List<WatchlistPersistentItem> uniquifyNames(List<WatchlistPersistentItem> user, Vector<WatchlistPersistentItem> sharedWatchlistPersistentItems) {
        if (user != null && !user.isEmpty()) {
            Set<String> uniqueNames = new HashSet<>(user.size());
            Map<String, WatchlistPersistentItem> shared = new HashMap<>();
            for (WatchlistPersistentItem sharedWatchlistPersistentItem : sharedWatchlistPersistentItems) {
                shared.put(sharedWatchlistPersistentItem.getName(), sharedWatchlistPersistentItem);
            }
            for (WatchlistPersistentItem i : user) {
                int collisionIndex = 1;
                String name = i.getName();
                String uniqueIndex = name;
                // collisionIndex restarts at 1 for each page, so the loop walks the suffixes until
                // it reaches one not yet taken.
                while (uniqueNames.contains(uniqueIndex)) {
                    uniqueIndex = name + " (" + (collisionIndex++) + ")";
                }
                if (!LogUtils.sameValue(name, uniqueIndex)) {
                    i.setName(uniqueIndex);
                    i.setTemporary(true);
                } else {
                    if (shared.get(i.getName()) != null) {
                        if(hasSameConids(i, shared.get(i.getName()), null)){
                            i.setSynced(true);
                        }
                    }
                }
                uniqueNames.add(uniqueIndex);
            }
        } else {
            user = sharedWatchlistPersistentItems;
        }
        return user;
    }

    /**
     * Decodes pages from a string in which ";" separates pages and "," separates a page's fields.
     * The first field is the name with its first character dropped, and each further field becomes
     * one quote from its conidex, so "#Tech,a,b" gives page "Tech" with two quotes. Each decoded
     * page is marked synced, and null input yields an empty list.
     */
    public static Vector<WatchlistPersistentItem> parseWatchlistsString(String encoded) {
        Vector<WatchlistPersistentItem> result = new Vector<>();
        if (encoded != null) {
            StringVector tws = StringUtils.splitToStrings(encoded, ";");
            for (int j = 0; j < tws.size(); j++) {
                String watch = tws.getString(j);
                StringVector vector = StringUtils.splitToStrings(watch, ",");
                String wlName = vector.getString(0);
                QuotePage workingPage = new QuotePage(wlName.substring(1), false, false);
                for (int k = 1; k < vector.size(); k++) {
                    String rawConidEx = vector.getString(k);
                    QuotePersistentItem q = new QuotePersistentItem(new ComboContract(rawConidEx));
                    workingPage.addQuote(q);
                }
                WatchlistPersistentItem watchlistPersistentItem = new WatchlistPersistentItem(workingPage);
                watchlistPersistentItem.setSynced(true);
                result.add(watchlistPersistentItem);
            }
        }
        return result;
    }

    /**
     * Fixed to the smartphone id, so silent export and cloud deletion always target phone.wlist.
     */
    public static int getDefaultDeviceType() {
        return StringRes.SMARTPHONE;
    }

    /**
     * Completion handler for deleteCloudConfig: progress and errors are ignored, and only start
     * acts.
     */
    private static class DeleteCloudConfigCallback extends UploadTask {
        private final PersistentSettings persistentSettings;

        private DeleteCloudConfigCallback(PersistentSettings persistentSettings) {
            this.persistentSettings = persistentSettings;
        }

        @Override
        protected void onProgress(int value) {
        }

        @Override
        public void onError(String error) {
        }

        @Override
        protected void start() {
            LogUtils.logValue("Phone configuration deleted from the cloud", true);
            // Cloud data is cleared only if the settings now report cloud sync disabled when
            // retries are not allowed.
            persistentSettings.setCloudEnabled(false);
            if (!persistentSettings.isCloudEnabled(false)) {
                persistentSettings.clearCloudData();
            }
        }
    }
}
