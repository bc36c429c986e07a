/*
 * Synchronizes the user's locally persisted watchlists with the cloud watchlist service through
 * TradingControl requests, and merges the server's answers back into local storage. Outgoing
 * requests carry a CallbackHandler.Callback; responses are posted to the WorkerSubsystem, parsed
 * by parseWatchlistsFromMessage and merged by processCcpWlResponse, which saves the pages before
 * it reports to a WatchlistCallback. Static state is shared by all callers: atomic flags guard
 * initial setup and a single pending list fetch, subscribedIds records IDs the server has answered
 * for, and three flags record how the first sync filled the local list. Local add, rename and
 * remove act on PersistentSettings items and bump the settings version after saving.
 */
package atws.shared.watchlist;

import android.widget.Toast;

import app.LogUtils;

import atws.shared.AppResources;
import atws.shared.activity.base.ServerConfigType;
import atws.shared.activity.quotes.QuotePage;
import atws.shared.activity.quotes.QuotePageView;
import atws.shared.activity.quotes.QuotesPageTracker;
import atws.shared.activity.watchlistsync.WatchlistSyncHelper;
import atws.shared.app.WorkerSubsystem;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.persistent.WatchlistPersistentItem;
import atws.shared.ui.table.Predicate;
import atws.shared.util.ViewUtils;

import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import messages.FixFieldMap;
import messages.MessageParser;
import messages.MessageProxy;
import messages.core.FixTags;

import pricing.TradingControl;

import app.quote.QuotePersistentItem;

import watchlist.CallbackHandler;
import watchlist.WatchlistItem;
import watchlist.WatchlistRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps local watchlists in sync with the CCP cloud.
 */
public class WatchlistStorage {

    /**
     * The requests below are sent through this singleton controller.
     */
    private static TradingControl getController() {
        return TradingControl.getInstance();
    }

    /**
     * Read from the controller's read-only state on each call, so the answer follows the current
     * session rather than a cached value.
     */
    private static boolean isCcpWatchlistEnabled() {
        return getController().getReadOnlyState().isCcpWatchlist();
    }

    /**
     * Set while an initial-setup response is processed, when S3-migrated local lists are kept;
     * read by isS3ImportRequired and cleared only by resetFlags.
     */
    private static boolean s3ImportRequired;
    /**
     * Set when reserved-ID watchlists from the cloud replace the local list during initial setup;
     * cleared only by resetFlags.
     */
    private static boolean reservedIdWatchlistsImported;
    /**
     * Set only when applyRegionDefaults runs without a callback, which is the initial-setup path;
     * cleared only by resetFlags.
     */
    private static boolean regionDefaultsImported;
    /**
     * True while the next list request must be an initial-setup request; getWatchlistFromCcpCloud
     * sets it from the settings, the list response consumes it with getAndSet(false), and
     * resetState clears it.
     */
    private static final AtomicBoolean initialSetup = new AtomicBoolean();
    /**
     * Lets only one list fetch from getWatchlistFromCcpCloud be pending at a time; the response
     * handler, the error handler and resetState release it.
     */
    private static final AtomicBoolean fetchInProgress = new AtomicBoolean();

    /**
     * Set current watchlists setup state: init request needed or not.
     */
    public static void setInitialSetup(boolean isInitialSetup) {
        initialSetup.set(isInitialSetup);
    }

    // list of watchlist IDs responded to  a subscription request - be AWARE may be subscribed but receive NO data
    private static final List<String> subscribedIds = new CopyOnWriteArrayList<>();

    /**
     * Only written and read through the two accessors below; no method in this class checks it
     * before acting.
     */
    private static final AtomicBoolean importInProgress = new AtomicBoolean();

    /**
     * Is the initial import in progress or not
     */
    public static boolean isImportInProgress() {
        return importInProgress.get();
    }

    /**
     * Set initial import in progress state.
     */
    public static void setImportInProgress(boolean importInProgress) {
        WatchlistStorage.importInProgress.set(importInProgress);
    }

    // IDs of RegionDefaults watchlists start from this value
    private static int predefinedIdBase = 10;

    /**
     * Builds the request used to fetch watchlists from the CCP cloud.
     *
     * @return the request or null if user storage isn't initialized
     */
    private static WatchlistRequest buildWatchlistMessage() {
        WatchlistRequest message;
        // Without user settings there is nothing to describe, so null is returned and
        // getWatchlistFromCcpCloud treats it as an empty success.
        PersistentSettings pStg = UserPersistentStorage.getPersistentSettings();
        if (pStg == null) {
            message = null;
        } else {
            if (initialSetup.get()) {
                LogUtils.logMessage(" fresh setup: client starts from scratch");
                message = WatchlistRequest.forInitSetup();
            } else {
                List<WatchlistPersistentItem> watchlistsList = pStg.getItems();
                boolean allRegularWatchLists = true;
                // The copy starts with every stored item; items flagged enabled are removed from
                // it below, so the request names only the rest.
                List<WatchlistItem> ccpWatchlistsList = new ArrayList<>(watchlistsList);
                List<WatchlistItem> modifiedExchangesWatchlistsList = new ArrayList<>();

                // watchlists flagged by isEnabled() are excluded from the request
                for (WatchlistItem watchlist : watchlistsList) {
                    String hash = watchlist.getHash();
                    String id = watchlist.getId();
                    // A single item with a non-empty hash or id clears the flag. The
                    // save-flagged request is used only when no item has either value and at least
                    // one item remains after filtering.
                    if (BaseUtils.isNotEmpty(hash) || BaseUtils.isNotEmpty(id)) {
                        allRegularWatchLists = false;
                    }

                    if (watchlist.isEnabled()) {
                        modifiedExchangesWatchlistsList.add(watchlist);
                    }
                }
                // removeAll compares with equals, so any item equal to an enabled one is taken out
                // of the copy as well.
                if (!LogUtils.isEmpty(modifiedExchangesWatchlistsList)) {
                    ccpWatchlistsList.removeAll(modifiedExchangesWatchlistsList);
                }

                // Example: two items with no hash and no id, none enabled, give forSaveFlagged
                // with both; if one of them has id "5", forWatchlist with both is used instead; if
                // every item is enabled the filtered list is empty and forWatchlist gets an empty
                // list.
                if (allRegularWatchLists && !LogUtils.isEmpty(ccpWatchlistsList)) {
                    message = WatchlistRequest.forSaveFlagged(ccpWatchlistsList);
                } else {
                    message = WatchlistRequest.forWatchlist(ccpWatchlistsList);
                }
            }
        }
        return message;
    }

    /**
     * Fetches watchlist from server and subscribes to updates
     *
     * Once the data is obtained - response handler {@link WatchlistCallback#onSuccess(WatchlistRequest.RequestType, List)} is called
     */
    public static String getAndSubscribeWatchlist(final WatchlistItem watchlist,
                                                  final WatchlistCallback callback) {
        // Each response delivered to this callback is processed by sendUpdate with the caller's
        // callback; errors are reported with the sent request's type, since no response type is
        // known then.
        final WatchlistRequest request = WatchlistRequest.forGetAndSubscribe(watchlist);
        final CallbackHandler.Callback requestCallback = new CallbackHandler.Callback() {
            @Override
            public void handleResponse(JSONObject jsonObject, MessageProxy protoMessage) {
                sendUpdate(callback, protoMessage);
            }

            @Override
            public void handleError(String errorMsg) {
                LogUtils.logFailure("WatchlistToCcpStorageMgr.getAndSubscribeForWatchlist failed:" + errorMsg);
                callback.onError(request.getType(), errorMsg);
            }
        };
        return getController().sendWatchlistSubscribeRequest(request, requestCallback);
    }

    /**
     * Just get watchlist snapshot once - do not subscribe
     */
    public static void getWatchlistSnapshot(final WatchlistItem watchlist,
                                            final WatchlistCallback callback) {
        // Same flow as getAndSubscribeWatchlist, but built with forGetAndSubscribeOnce, sent
        // through the snapshot channel and returning nothing; WatchlistImportQueue uses this and
        // moves to its next item once the callback fires.
        final WatchlistRequest request = WatchlistRequest.forGetAndSubscribeOnce(watchlist);
        final CallbackHandler.Callback requestCallback = new CallbackHandler.Callback() {
            @Override
            public void handleResponse(JSONObject jsonObject, MessageProxy protoMessage) {
                sendUpdate(callback, protoMessage);
            }

            @Override
            public void handleError(String errorMsg) {
                LogUtils.logFailure("WatchlistToCcpStorageMgr.getWatchlistSnapshot failed:" + errorMsg);
                callback.onError(request.getType(), errorMsg);
            }
        };
        getController().sendWatchlistSnapshotRequest(request, requestCallback);
    }

    /**
     * Does nothing for a null or ID-less watchlist; the answer goes to noOpCallback, so callers
     * get no result.
     */
    public static void subscribeWatchlist(WatchlistItem watchlist) {
        if (watchlist != null && !LogUtils.isEmpty(watchlist.getId())) {
            sendWatchListMessage(WatchlistRequest.forUnsubscribe(watchlist), noOpCallback);
        }
    }

    /**
     * Runs on the WorkerSubsystem thread rather than the network callback thread. The action tag
     * in the message sets the request type: an unknown code reports onError with a null type,
     * UNSUBSCRIBE answers are dropped without any callback, and any other type is parsed and
     * merged into storage.
     */
    private static void sendUpdate(final WatchlistCallback callback, final MessageProxy protoMessage) {
        WorkerSubsystem.getInstance().post(new Runnable() {
            @Override
            public void run() {
                String wlActionKey = protoMessage.getValue(FixTags.watchlistAction.getTag());
                WatchlistRequest.RequestType requestType = WatchlistRequest.fromCode(wlActionKey);
                if (requestType == null) {
                    LogUtils.logFailure("WatchlistToCcpStorageMgr.sendUpdate: unknown action =" + wlActionKey);
                    callback.onError(null, "unknown action =" + wlActionKey);
                } else if (requestType != WatchlistRequest.RequestType.UNSUBSCRIBE) {
                    try {
                        List<WatchlistPersistentItem> respItemsList = parseWatchlistsFromMessage(protoMessage);
                        // A response that yields no watchlists is reported as an error, with the
                        // server's text field as the message.
                        if (LogUtils.isEmpty(respItemsList)) {
                            callback.onError(requestType, protoMessage.getValue(FixTags.text.getTag()));
                        } else {
                            processCcpWlResponse(requestType, respItemsList, callback, null, false);
                        }
                    } catch (Exception e) {
                        LogUtils.logException(e);
                        callback.onError(requestType, e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Null or empty input sends nothing and notifies nobody. The result goes to the current quote
     * page view's callback when there is one, else to noOpCallback. With the CCP watchlist feature
     * off, SAVE is reported as an error with no message; otherwise saveOnUpgrade picks the
     * save-flagged request over the plain save.
     */
    public static void saveWatchList(List<WatchlistItem> watchlist,
                                      final boolean saveOnUpgrade) {
        if (LogUtils.isEmpty(watchlist))
            return;

        LogUtils.logMessage("saveWatchList() saveOnUpgrade=" + saveOnUpgrade + "; watchlist=" + watchlist);
        QuotePageView qpView = ComponentLocator.getQuotesComponents().getCurrentPageView();
        WatchlistCallback callback = qpView != null ? qpView.getWatchlistCallback() : null;

        if (callback == null) {
            callback = noOpCallback;
        }

        if (!isCcpWatchlistEnabled()) {
            callback.onError(WatchlistRequest.RequestType.SAVE, (String) null);
        } else {
            sendWatchListMessage(saveOnUpgrade ? WatchlistRequest.forSaveFlagged(watchlist) : WatchlistRequest.forSave(watchlist),
                    callback);
        }
    }

    /**
     * Removes locally first; only an item that was found is then unsubscribed on the server
     * through removeLocalWatchLists. onRequestCompleted runs at once on this thread, without
     * waiting for the local save or the server answer, and also runs when nothing was found.
     */
    public static void removeWatchlist(String id, final Runnable onRequestCompleted) {
        // the removal is sent to the server only if the item existed in local storage
        WatchlistPersistentItem toRemove = doActionInLocalStorage(WatchlistAction.REMOVE, id, null);
        if (toRemove != null) {
            List<WatchlistItem> watchlists = new ArrayList<>(
                    Arrays.asList(toRemove));
            removeLocalWatchLists(watchlists);
        }
        if (onRequestCompleted != null) {
            onRequestCompleted.run();
        }
    }

    /**
     * Rename watchlist in storage
     * @param watchlistId ID of renamed watchlist
     * @param newWatchlistName new name
     * @return renamed item or null if some error occured
     */
    public static WatchlistPersistentItem renameWatchlist(String watchlistId, String newWatchlistName) {
        return doActionInLocalStorage(WatchlistAction.RENAME, watchlistId, newWatchlistName);
    }

    /**
     * Removes watchlist from local storage.
     * @param watchlistId id of watchlist that is removed
     * @param name name of page that will be removed
     * @return removed item or null if some error occurred
     */
    public static WatchlistPersistentItem removeLocalWatchlist(String watchlistId, String name) {
        return doActionInLocalStorage(WatchlistAction.REMOVE, watchlistId, name);
    }

    /**
     * The item is located with indexOf on a probe WatchlistPersistentItem built from a throwaway
     * QuotePage, so matching depends on WatchlistPersistentItem.equals; for RENAME the probe
     * carries only the ID, for REMOVE the ID and the given name, which lets
     * removeLocalWatchlist(null, name) match by name. Returns null when storage is missing, no
     * match exists or the action is unknown; otherwise the removed or renamed item after the list
     * is handed to saveItems.
     */
    private static WatchlistPersistentItem doActionInLocalStorage(WatchlistAction action, String watchlistId, String newWatchlistName) {
        WatchlistPersistentItem item = null;
        final PersistentSettings settings = UserPersistentStorage.getPersistentSettings();
        if (settings == null) {
            LogUtils.logFailure("WatchlistToCcpStorageMgr.addWatchlistFromLibrary: user storage isn't initialized");
        } else {
            final List<WatchlistPersistentItem> watchlists = settings.getItems();
            QuotePage dummyQuotePage = (action == WatchlistAction.RENAME) ?
                    new QuotePage(null, false, false, watchlistId, null, false) :
                    new QuotePage(newWatchlistName, false, false, watchlistId, null, false);
            int idx = watchlists.indexOf(new WatchlistPersistentItem(dummyQuotePage));
            if (idx < 0) {
                LogUtils.logVerbose(String.format("WatchlistToCcpStorageMgr.doActionInLocalStorage: watchlist with ID=%s " +
                        "wasn't found in storage", watchlistId));
                return item;
            }
            if (action == WatchlistAction.REMOVE) {
                item = watchlists.remove(idx);
            } else if (action == WatchlistAction.RENAME) {
                item = watchlists.get(idx);
                item.rename(newWatchlistName);
            } else {
                LogUtils.logFailure("WatchlistToCcpStorageMgr.doActionInLocalStorage: unknown action=" + action);
                return item;
            }
            // After a removal is saved, the version is set to the remaining item count minus one,
            // e.g. three items left gives version 2; an emptied list leaves the version as it was.
            // Renames keep the version.
            settings.saveItems(watchlists, (action == WatchlistAction.REMOVE) ?
                    new Runnable() {
                        @Override
                        public void run() {
                            int size = settings.getItems().size();
                            if (size > 0) {
                                settings.setVersion(size - 1);
                            }
                        }
                    }
                    : noOpRunnable);
        }
        return item;
    }

    /**
     * Only talks to the server: it sends one unsubscribe-list request and drops the IDs from
     * subscribedIds so that a later WatchlistImportQueue may fetch them again. Local storage is
     * left to callers such as removeWatchlist. Nothing is sent when the feature is off or the list
     * is empty.
     */
    public static void removeLocalWatchLists(List<WatchlistItem> watchlists) {
        if (!isCcpWatchlistEnabled())
            return;
        if (LogUtils.isEmpty(watchlists))
            return;

        sendWatchListMessage(WatchlistRequest.forUnsubscribeList(watchlists), noOpCallback);
        for (WatchlistItem watchlist : watchlists) {
            subscribedIds.remove(watchlist.getId());
        }

        LogUtils.logMessage("WatchlistToCcpStorageMgr.removeLocalWatchList: from local storage " +
                watchlists);
    }

    /**
     * Shared sender for save and unsubscribe requests: answers go through sendUpdate, errors
     * report the request's own type. Callers pass noOpCallback when they want no result, because
     * the callback is invoked without a null check.
     */
    private static void sendWatchListMessage(final WatchlistRequest message,
                                              final WatchlistCallback callback) {
        LogUtils.logMessage("sendWatchListMessage() message=" + message);
        getController().sendWatchlistRequest(message,
                new CallbackHandler.Callback() {
                    @Override
                    public void handleResponse(JSONObject jsonObject, MessageProxy protoMessage) {
                        sendUpdate(callback, protoMessage);
                    }

                    @Override
                    public void handleError(String errorMsg) {
                        LogUtils.logFailure("WatchlistToCcpStorageMgr.saveWatchList failed:" + errorMsg);
                        callback.onError(message.getType(), errorMsg);
                    }
                });
    }

    /**
     * Get watchlist from CCP cloud
     *
     * @param callback receives the result; if null, completion is run instead
     * @return true if the request was sent
     */
    public static boolean getWatchlistFromCcpCloud(final WatchlistCallback callback, final Runnable completion) {
        LogUtils.logMessage("getWatchlistFromCcpCloud()");
        boolean result = false;
        PersistentSettings pStg = UserPersistentStorage.getPersistentSettings();
        if (pStg != null) {
            // Storage that is not enabled yet means the client starts from scratch, so the next
            // request is built as an initial-setup request; prepareWatchlistSync runs before any
            // request is built.
            boolean isSetup = pStg.isEnabled();
            setInitialSetup(!isSetup);
            pStg.prepareWatchlistSync();
        }
        boolean connected = getController().isLoggedIn();
        // fetchInProgress is set here and cleared when the fetch completes or by resetState, so
        // while a fetch is pending, later calls take the error branch.
        if (connected && isCcpWatchlistEnabled() && !fetchInProgress.getAndSet(true)) {
            final WatchlistRequest request = buildWatchlistMessage();
            // Null only when user storage is missing: the fetch flag is released and
            // LIST_WATCHLIST reports success with no watchlists.
            if (request == null) {
                fetchInProgress.set(false);
                callback.onSuccess(WatchlistRequest.RequestType.LIST_WATCHLIST, null);
            } else {
                final String requestId = getController().sendWatchlistRequest(request, new CallbackHandler.Callback() {
                            @Override
                            public void handleResponse(JSONObject jsonObject, final MessageProxy protoMessage) {
                                // Released before the worker task runs, so another fetch may start
                                // while this response is still being merged.
                                fetchInProgress.set(false);
                                // was the state INITIAL SETUP?
                                final boolean wasInitialSetup = initialSetup.getAndSet(false);
                                LogUtils.logMessage(" .onReceiveData() wasInitialSetup=" + wasInitialSetup + "; messageProxy=" + protoMessage);
                                WorkerSubsystem.getInstance().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The sent request's type, not the response's action
                                            // tag, is passed on and decides how
                                            // processCcpWlResponse merges the items.
                                            List<WatchlistPersistentItem> respItemsList = parseWatchlistsFromMessage(protoMessage);
                                            processCcpWlResponse(request.getType(), respItemsList, callback, completion, wasInitialSetup);
                                        } catch (Exception e) {
                                            LogUtils.logException(e);
                                            if (callback != null) {
                                                callback.onError(request.getType(), e.getMessage());
                                            } else {
                                                completion.run();
                                            }
                                        }
                                    }
                                });
                            }

                            @Override
                            public void handleError(String errorMsg) {
                                // Failure releases the fetch flag but leaves initialSetup as it
                                // was set at the start of this call.
                                LogUtils.logFailure("WatchlistToCcpStorageMgr.getWatchlistFromCcpCloud failed:" + errorMsg);
                                fetchInProgress.set(false);
                                if (callback != null) {
                                    callback.onError(request.getType(), errorMsg);
                                } else {
                                    completion.run();
                                }
                            }
                        }
                );
                // True when the controller returned a non-empty request ID; onRequestSent fires
                // right after sending, before any answer.
                result = !LogUtils.isEmpty(requestId);
                if (callback != null) {
                    callback.onRequestSent();
                }
            }
        } else {
            // Not logged in, feature off, or a fetch already pending: reported as a LIST_WATCHLIST
            // error with no message, or completion runs when there is no callback.
            if (callback != null) {
                callback.onError(WatchlistRequest.RequestType.LIST_WATCHLIST, (String) null);
            } else {
                completion.run();
            }
        }
        return result;
    }

    /**
     * Persists the page as saved (not locally modified), then asks for its snapshot through
     * WatchlistImportQueue, which skips it when the ID is empty or already subscribed. The
     * snapshot step is started right after the save call and does not wait for onRequestCompleted.
     */
    public static void saveWatchlist(final String watchlistId,
                                     final String name,
                                     boolean canTrade,
                                     final Runnable onRequestCompleted) {
        saveWatchlistIntoPersistence(watchlistId, name, canTrade, onRequestCompleted, false);
        WatchlistPersistentItem wlItem = new WatchlistPersistentItem(new QuotePage(name, false, false, watchlistId, null, canTrade));
        List<WatchlistPersistentItem> singleton = Arrays.asList(wlItem);
        sendWatchlistsSequentially(singleton, noOpRunnable);
    }

    /**
     * Adds an ID-less page marked as locally modified, so markAsSaved is skipped; nothing is sent
     * to the server here.
     */
    public static void addLocalWatchlist(final String name, final Runnable onComplete) {
        saveWatchlistIntoPersistence(null, name, false, onComplete, true);
    }

    /**
     * Counts stored names that contain the base name to keep the copy's name distinct. Example
     * with copy label C: page "Tech" gives base "Tech (C"; if two stored names contain it the
     * result is "Tech (C 2)", if none it is "Tech (C)". Since the test is contains, a name like
     * "My Tech (C 1)" counts too. Missing storage still runs onLocalStorageUpdated so the caller
     * is not left waiting.
     */
    public static void addWatchlistFromLibrary(final QuotePage qp, final Runnable onLocalStorageUpdated) {
        WatchlistPersistentItem watchlist = WatchlistPersistentItem.create(qp);
        String nameBase = watchlist.getName() + " (" + ResourceLookup.getString(AppResources.StringRes.COPY);
        watchlist.setName(nameBase);
        final PersistentSettings settings = UserPersistentStorage.getPersistentSettings();
        if (settings == null) {
            LogUtils.logFailure("WatchlistToCcpStorageMgr.addWatchlistFromLibrary: user storage isn't initialized");
            if (onLocalStorageUpdated != null) {
                onLocalStorageUpdated.run();
            }
        } else {
            final List<WatchlistPersistentItem> existingItems = settings.getItems();
            int nameModifyCounter = 0;
            for (WatchlistPersistentItem item : existingItems) {
                if (item.getName().contains(watchlist.getName())) {
                    nameModifyCounter++;
                }
            }
            if (nameModifyCounter > 0) {
                watchlist.setName(watchlist.getName() + " " + nameModifyCounter + ")");
            } else {
                watchlist.setName(watchlist.getName() + ")");
            }
            existingItems.add(watchlist);
            // The version becomes the new item count minus one once the save completes, and only
            // then is the caller told; e.g. four items after adding gives version 3.
            settings.saveItems(existingItems, new Runnable() {
                @Override
                public void run() {
                    settings.setVersion(settings.getItems().size() - 1);
                    if (onLocalStorageUpdated != null) {
                        onLocalStorageUpdated.run();
                    }
                }
            });
        }
    }

    /**
     * A matching stored item that is not enabled counts as a duplicate: a toast is shown on the UI
     * thread and the method returns without running onLocalStorageUpdated. A matching enabled item
     * is removed by name and replaced. Otherwise the new page is appended, marked saved unless
     * isLocallyModified, and the version bumped after saving, before the caller is notified.
     */
    private static void saveWatchlistIntoPersistence(String watchlistId, final String name,
                                                     boolean canTrade,
                                                     final Runnable onLocalStorageUpdated,
                                                     boolean isLocallyModified) {
        final PersistentSettings settings = UserPersistentStorage.getPersistentSettings();
        if (settings == null) {
            LogUtils.logFailure("WatchlistToCcpStorageMgr.addWatchlistFromLibrary: user storage isn't initialized");
            if (onLocalStorageUpdated != null) {
                onLocalStorageUpdated.run();
            }
        } else {
            final List<WatchlistPersistentItem> existingItems = settings.getItems();
            QuotePage dummyQuotePage = new QuotePage(name, false, false, watchlistId, null, canTrade);
            int idx = existingItems.indexOf(new WatchlistPersistentItem(dummyQuotePage));
            if (idx > -1) {
                WatchlistPersistentItem oldWatchlist = existingItems.get(idx);
                if (!oldWatchlist.isEnabled()) {
                    LogUtils.logFailure("Attempt to add duplicated watchlist " + dummyQuotePage);
                    ViewUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ComponentLocator.getAppComponents().getContext(),
                                    AppResources.StringRes.PAGE_NAME_ALREADY_USED,
                                    Toast.LENGTH_LONG).show();

                        }
                    });
                    return;
                } else {
                    // the existing item is replaced by the new one
                    LogUtils.logVerbose(String.format("WatchlistToCcpStorageMgr.saveWatchlistIntoPersistence: replaced local " +
                            "empty watchlist by [id=%s, name=%s]", watchlistId, name));
                    // This removal saves the list on its own and bumps the version in its own
                    // completion, before the add below saves again.
                    removeLocalWatchlist(null, oldWatchlist.getName());
                }
            }
            if (!isLocallyModified) {
                dummyQuotePage.markAsSaved();
            }
            existingItems.add(new WatchlistPersistentItem(dummyQuotePage));
            settings.saveItems(existingItems, new Runnable() {
                @Override
                public void run() {
                    settings.setVersion(settings.getItems().size() - 1);
                    if (onLocalStorageUpdated != null) {
                        onLocalStorageUpdated.run();
                    }
                }
            });
        }
    }

    /**
     * Compares the stored page count with QuotesPageTracker.MAX_PAGES; missing storage or an empty
     * list counts as zero, so adding is allowed then.
     */
    public static boolean canAddWatchlist() {
        PersistentSettings settings = UserPersistentStorage.getPersistentSettings();
        List<WatchlistPersistentItem> wpList = settings != null ? settings.getItems() : null;
        return (LogUtils.isEmpty(wpList) ? 0 : wpList.size()) < QuotesPageTracker.MAX_PAGES;
    }

    /**
     * Sync with CCP cloud result processor.
     * Process watchlists from respItemsList.
     */
    private static void processCcpWlResponse(final WatchlistRequest.RequestType requestType,
                                              final List<WatchlistPersistentItem> respItemsList,
                                              final WatchlistCallback callback,
                                              Runnable completion,
                                              final boolean wasInitialSetup) {
        LogUtils.logMessage("processCcpWlResponse() wasInitialSetup=" + wasInitialSetup + "; wlAction=" +
                requestType + "; respItems=" + respItemsList);
        final UserPersistentStorage storage = UserPersistentStorage.getInstance();
        final List<WatchlistPersistentItem> localWlList = storage.getItems();
        PersistentSettings settings = UserPersistentStorage.getPersistentSettings();
        // Missing settings is treated as migration done, so the response is then merged item by
        // item.
        boolean ccpCloudMigrateDone = settings == null || settings.isCcpMigrateDone();
        LogUtils.logMessage(" ccpCloudMigrateDone=" + ccpCloudMigrateDone + "; localWlList=" + localWlList);
        boolean isS3Import = false;
        boolean updated = false;
        final List<WatchlistPersistentItem> acceptedWatchlists = new ArrayList<>();
        final List<WatchlistPersistentItem> removedWatchlists = new ArrayList<>();
        boolean cloudWithoutPositionFields = false;
        // INIT_SETUP is handed to processCcpWlResponseInit, which may replace localWlList in
        // place; only when it did (true) is the whole local list accepted and saved. When S3 lists
        // are kept instead, nothing is marked updated, so the callback gets an error here and
        // s3ImportRequired is left set for callers to check.
        if (requestType == WatchlistRequest.RequestType.INIT_SETUP) {
            cloudWithoutPositionFields = processCcpWlResponseInit(respItemsList, localWlList, callback);
            if (cloudWithoutPositionFields) {
                updated = true;
                acceptedWatchlists.addAll(localWlList);
            }
        } else {
            // client in INITIAL SETUP = FALSE state
            if (ccpCloudMigrateDone) {
                for (WatchlistPersistentItem respWatchlist : respItemsList) {
                    // Response items are matched to local ones by equals; unmatched ones are only
                    // logged. A matched spread item is dropped from local storage; otherwise
                    // updateFrom decides whether anything changed, copying the payload only for
                    // payload-carrying request types. Subscription is recorded even when nothing
                    // changed.
                    int idxSrc = localWlList.indexOf(respWatchlist);
                    if (idxSrc >= 0) {
                        WatchlistPersistentItem srcWatchlist = localWlList.get(idxSrc);
                        // spread items are removed from local storage
                        if (WatchlistRequest.isSpreadItem(respWatchlist)) {
                            removedWatchlists.add(srcWatchlist);
                            updated = true;
                        } else if (srcWatchlist.updateFrom(respWatchlist, requestType.isPayloadCarrying())) {
                            updated = true;
                            acceptedWatchlists.add(srcWatchlist);
                        }
                        markWatchlistSubscribed(srcWatchlist, respWatchlist, requestType);
                    } else {
                        LogUtils.logFailure(String.format("WatchlistToCcpStorageMgr.processCcpWlResponse: " +
                                "failed to find watchlist with name='%s', id='%s'", respWatchlist.getName(),
                                respWatchlist.getId()));
                    }
                }
            } else {
                // CCP migration not done yet: keep all local watchlists and mark migration done
                isS3Import = true;
                // The local list is taken over whole and saved with the S3-import flag, and its
                // items are not reset.
                updated = true;
                acceptedWatchlists.addAll(localWlList);
                cloudWithoutPositionFields = true;
                setCcpMigrateDone(true);
            }
        }
        if (updated) {
            // Removed spread items leave the list before saving so they are not written back.
            if (!LogUtils.isEmpty(removedWatchlists)) {
                localWlList.removeAll(removedWatchlists);
                LogUtils.logValue("WatchlistToCcpStorageMgr.processCcpWlResponse: removed watchlist:" + removedWatchlists, true);
            }
            if (!cloudWithoutPositionFields) {
                // items are reset only when the local list was not taken over as a whole
                for (WatchlistPersistentItem watchlist : localWlList) {
                    watchlist.reset();
                }
            }
            // Callbacks fire only after the save completes and the change is marked, so listeners
            // that read storage see the merged list.
            storage.saveQuotePages(localWlList, isS3Import, new Runnable() {
                @Override
                public void run() {
                    storage.markWatchListChanged();
                    if (callback != null) {
                        callback.onSuccess(requestType, acceptedWatchlists);
                    } else {
                        completion.run();
                    }
                }
            });
        } else {
            // No change is reported as an error with no message, or as plain completion when there
            // is no callback.
            if (callback != null) {
                callback.onError(requestType, (String) null);
            } else {
                completion.run();
            }
        }
    }

    /**
     * @return true if the local list was replaced by reserved-ID or RegionDefaults watchlists
     */
    private static boolean processCcpWlResponseInit(List<WatchlistPersistentItem> respItemsList,
                                                    List<WatchlistPersistentItem> localWlList, WatchlistCallback callback) {
        boolean cloudWithoutPositionFields = false;
        // client in INIT SETUP STATE
        LogUtils.logMessage("INIT_SETUP - processCcpWlResponseInit");
        List<WatchlistPersistentItem> reservedIdWatchlists = new ArrayList<>();
        // Only items whose ID parses to 1..99 are taken; any other item in an initial-setup
        // response is ignored.
        for (WatchlistPersistentItem wi : respItemsList) {
            LogUtils.logMessage(" page=" + wi);
            if (isReservedId(wi.getId())) {
                reservedIdWatchlists.add(wi);
            }
        }
        LogUtils.logMessage(" reservedIdPages=" + reservedIdWatchlists);

        if (reservedIdWatchlists.isEmpty()) {
            // no watchlists with reserved IDs (in range 1...99) in the cloud response:
            // keep S3 watchlists if they were migrated from LIVE or PAPER cloud, else apply RegionDefaults
            boolean watchlistsMigratedFromS3 = false;
            PersistentSettings p = UserPersistentStorage.getPersistentSettings();
            if (p != null) {
                String watchlistMigrateSource = p.getWatchlistMigrateSource();
                LogUtils.logMessage(" watchlistMigrateSource=" + watchlistMigrateSource);
                if (LogUtils.isNotEmpty(watchlistMigrateSource)) {
                    ServerConfigType serverType = ServerConfigType.findByValue(watchlistMigrateSource);
                    if (serverType == ServerConfigType.LIVE_CLOUD || serverType == ServerConfigType.PAPER_CLOUD) {
                        // client migrates from S3
                        int size = localWlList.size();
                        LogUtils.logMessage(" watchlists Migrated from s3, pages size = " + size);
                        // An empty local list falls back to RegionDefaults even when the migration
                        // source is a cloud server.
                        if (size > 0) {
                            watchlistsMigratedFromS3 = true;
                        } else {
                            LogUtils.logFailure("  no watchlists downloaded from s3 - will use RegionDefaults");
                        }
                    }
                }
            }
            LogUtils.logMessage(" fromS3=" + watchlistsMigratedFromS3);
            if (watchlistsMigratedFromS3) {
                // S3 watchlists are kept without filtering
                s3ImportRequired = true;
            } else {
                // RegionDefaults replace localWlList in place; applyRegionDefaults gets no
                // callback here, so it sets regionDefaultsImported instead of reporting a source
                // change.
                cloudWithoutPositionFields = true;
                applyRegionDefaults(localWlList, null);
            }
        } else {
            // if reservedIdWatchlists are >0  replace existing local WL pages by them
            localWlList.clear();
            localWlList.addAll(reservedIdWatchlists);
            LogUtils.logMessage("added watchlists with reserved IDs from CCP cloud " + reservedIdWatchlists);
            // Migration is marked done at once, and reservedIdWatchlistsImported is left set for
            // callers to check.
            setCcpMigrateDone(true);
            reservedIdWatchlistsImported = true;
            cloudWithoutPositionFields = true;
        }
        return cloudWithoutPositionFields;
    }

    /**
     * An ID is recorded once and only when non-empty: GET_AND_SUBSCRIBE answers record it,
     * LIST_WATCHLIST answers only when the local and response hashes are equal by
     * LogUtils.areEqual, and other request types do not. Recorded IDs make WatchlistImportQueue
     * skip those watchlists.
     */
    private static void markWatchlistSubscribed(WatchlistItem destWatchlist,
                                                WatchlistItem sourceWatchlist,
                                                WatchlistRequest.RequestType requestType) {
        String id = sourceWatchlist.getId();
        if (!LogUtils.isEmpty(id) && !subscribedIds.contains(id)) {
            if (requestType == WatchlistRequest.RequestType.GET_AND_SUBSCRIBE) {
                subscribedIds.add(id);
            } else if ((requestType == WatchlistRequest.RequestType.LIST_WATCHLIST)
                    && LogUtils.areEqual(destWatchlist.getHash(), sourceWatchlist.getHash())) {
                subscribedIds.add(id);
            }
        }
    }

    /**
     * Only reads the flag; resetFlags is the only place that clears it.
     */
    public static boolean isS3ImportRequired() {
        LogUtils.logMessage("continueWithS3ImportIfNeeded() importWatchlistsFromS3required=" + s3ImportRequired);
        return s3ImportRequired;
    }

    /**
     * @return true if watchlists with reserved IDs were imported from the CCP cloud
     */
    public static boolean isReservedIdWatchlistsImportedFlag() {
        LogUtils.logMessage("isReservedIdWatchlistsImported() reservedIdWatchlistsImported=" + reservedIdWatchlistsImported);
        return reservedIdWatchlistsImported;
    }

    /**
     * @return true if RegionDefaults watchlists were added to local storage
     * (see applyRegionDefaults())
     */
    public static boolean isRegionDefaultsWatchlistsImported() {
        LogUtils.logMessage("isReservedIdWatchlistsImported() regionDefaultsWatchlistsImported=" + regionDefaultsImported);
        return regionDefaultsImported;
    }

    /**
     * Finishes watchlists import from S3.
     *
     * @param confirmImport true if import was confirmed, false if it was cancelled
     */
    public static boolean finishS3WatchlistsImport(final boolean confirmImport, final WatchlistCallback callback) {
        // onImportFinished is called first, before storage is touched. Confirming keeps the local
        // list and marks migration done; cancelling swaps in RegionDefaults and, because a
        // callback is given, reports onSourceChanged(SYSTEM) instead of setting
        // regionDefaultsImported. onSuccess with INIT_SETUP and the whole local list fires after
        // the save completes. The return value is false in every case.
        LogUtils.logMessage("finishS3WatchlistsImport() confirmed=" + confirmImport);
        callback.onImportFinished();

        final UserPersistentStorage storage = UserPersistentStorage.getInstance();
        final List<WatchlistPersistentItem> localWlList = storage.getItems();

        LogUtils.logMessage(" localWlList=" + localWlList);
        if (confirmImport) {
            // Import was confirmed so we keep the list imported previously
            setCcpMigrateDone(true);
        } else {
            // Import was cancelled so we get RegionDefaults
            applyRegionDefaults(localWlList, callback);
        }
        // The second argument passes whether the import was confirmed, matching the isS3Import
        // flag used in processCcpWlResponse.
        storage.saveQuotePages(localWlList, confirmImport, new Runnable() {
            @Override
            public void run() {
                storage.markWatchListChanged();
                callback.onSuccess(WatchlistRequest.RequestType.INIT_SETUP, localWlList);
            }
        });

        return false;
    }

    /**
     * Replaces the local watchlists by RegionDefaults watchlists.
     */
    private static void applyRegionDefaults(final List<WatchlistPersistentItem> localWlList, WatchlistCallback callback) {
        // The predefined list comes from parsing the string returned by the controller's
        // getAccountId.
        String predefined = getController().getAccountId();
        LogUtils.logMessage("applyRegionDefaults() predefined=" + predefined);
        List<WatchlistPersistentItem> predefinedWatchLists = WatchlistSyncHelper.parseWatchlistsString(predefined);
        LogUtils.logMessage(" predefinedWatchlists=" + predefinedWatchLists);

        localWlList.clear();
        localWlList.addAll(predefinedWatchLists);
        // IDs are assigned after the items were added, which still reaches localWlList because
        // both lists hold the same objects; with base 10, three defaults get IDs 10, 11 and 12,
        // which isReservedId accepts.
        for (int idx = 0; idx < predefinedWatchLists.size(); idx++) {
            predefinedWatchLists.get(idx).setId(String.valueOf(predefinedIdBase + idx));
        }
        LogUtils.logMessage(String.format("WatchlistToCcpStorageMgr.applyRegionDefaults:added RegionDefaults watchlists %s",
                predefinedWatchLists));
        setCcpMigrateDone(true);
        // The callback decides how the switch is reported: the initial-setup path passes none and
        // sets regionDefaultsImported, the cancelled S3 import passes one and gets
        // onSourceChanged(SYSTEM).
        if (callback == null) {
            regionDefaultsImported = true;
        } else {
            callback.onSourceChanged(WatchlistSource.SYSTEM);
        }
    }

    /**
     * Stores the CCP cloud migration flag in user settings.
     */
    private static void setCcpMigrateDone(boolean isDone) {
        // Missing settings leaves the flag unstored without any error.
        PersistentSettings settings = UserPersistentStorage.getPersistentSettings();
        if (settings != null) {
            settings.setCcpMigrateDone(isDone);
        }
    }

    /**
     * Reserved watchlist IDs are in range 1...99.
     */
    public static boolean isReservedId(String id) {
        // Examples: "1" and "42" are reserved; "0", "100", "-5" and "abc" are not, and neither is
        // a null or empty ID.
        if (LogUtils.isNotEmpty(id)) {
            try {
                int idInt = Integer.parseInt(id);
                return idInt >= 1 && idInt <= 99;
            } catch (NumberFormatException ignored) {
            }
        }
        return false;
    }

    /**
     * Parses watchlists from a CCP cloud response.
     */
    private static List<WatchlistPersistentItem> parseWatchlistsFromMessage(MessageProxy protoMessage) {
        // Fields are split into one group per watchlist, keyed by the ID tag when the message
        // carries one and by the name tag otherwise. Each group becomes a QuotePage with name, ID,
        // hash and a can-trade flag taken from the subscribe bit of the flags; a JSON payload,
        // when present, supplies quotes from its "I" array. A malformed payload is logged and the
        // page is still added with the quotes read before the error.
        String normalizedMsg = protoMessage.getNormalized();
        List<FixFieldMap> watchlistsMap;
        int watchlistId = FixTags.watchlistId.getTag();
        if (protoMessage.getFields().containsField(watchlistId)) {
            watchlistsMap = MessageParser.groupByTag(watchlistId, normalizedMsg);
        } else {
            watchlistsMap = MessageParser.groupByTag(FixTags.watchlistName.getTag(), normalizedMsg);
        }
        List<WatchlistPersistentItem> resultList = new ArrayList<>();
        MessageParser.groupByTagsOrdered(new int[]{FixTags.watchlistName.getTag()}, normalizedMsg, false);
        for (FixFieldMap watchlistMap : watchlistsMap) {
            String wlId = watchlistMap.getString(watchlistId);
            String wlHash = watchlistMap.getString(FixTags.watchlistHash.getTag());
            String wlName = watchlistMap.getString(FixTags.watchlistName.getTag());
            long wlFlags = watchlistMap.getLong(FixTags.watchlistFlags.getTag());
            String wlJsonPayload = watchlistMap.getString(FixTags.jsonPayload.getTag());
            QuotePage qp = new QuotePage(wlName, false, false, wlId, wlHash, WatchlistRequest.hasSubscribeFlag(wlFlags));
            if (LogUtils.isNotEmpty(wlJsonPayload)) {
                JSONObject jsonObj;
                JSONArray jsonArray;
                JSONObject jsonArrayObj;
                try {
                    jsonObj = new JSONObject(wlJsonPayload);
                    jsonArray = jsonObj.optJSONArray("I");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonArrayObj = jsonArray.getJSONObject(i);
                        QuotePersistentItem qpItem = QuotePersistentItem.fromJson(jsonArrayObj);
                        qp.addQuote(qpItem);
                    }
                } catch (JSONException e) {
                    LogUtils.logException(e);
                }
            }
            resultList.add(new WatchlistPersistentItem(qp));
        }
        return resultList;
    }

    /**
     * Resets the request state.
     */
    public static void resetState() {
        // Clears per-session request state so a new fetch can start and every watchlist is
        // eligible for a snapshot again; the import flags are left to resetFlags.
        initialSetup.set(false);
        fetchInProgress.set(false);
        subscribedIds.clear();
    }

    public static void resetFlags() {
        s3ImportRequired = false;
        reservedIdWatchlistsImported = false;
        regionDefaultsImported = false;
    }

    /**
     * Fetches watchlist data one by one
     *
     * NB It prevents flood of multiple watchlist subscription requests
     *
     * @param watchlists   to fetch.
     * @param callRiRtData runs after all watchlists are requested
     */
    public static void sendWatchlistsSequentially(List<? extends WatchlistItem> watchlists, Runnable callRiRtData) {
        // With the feature off or no watchlists, callRiRtData runs at once on this thread;
        // otherwise the queue takes the list and runs it after the last item has been answered or
        // skipped.
        boolean isCcpEnabled = TradingControl.getInstance().getReadOnlyState().isCcpWatchlist();
        if (isCcpEnabled && !LogUtils.isEmpty(watchlists)) {
            // The constructor starts processing, so no reference is kept; the instance stays
            // reachable through the callbacks it hands to each request.
            new WatchlistImportQueue(watchlists, callRiRtData);
        } else {
            callRiRtData.run();
        }
    }

    /**
     * Actions on the local storage.
     */
    private static enum WatchlistAction {
        REMOVE,
        RENAME
    }

    /**
     * An interface of the callback for a watchlists manager handlers.
     */
    public interface WatchlistCallback {

        /**
         * Called right after a list fetch has been handed to the controller, before any answer
         * arrives.
         */
        void onRequestSent();

        /**
         * Will be called once the server sends a response back and it is processed by a local storage, when watchlists list is changed (out of S3 import).
         *
         * @param watchlistSource Watchlist source.
         */
        void onSourceChanged(WatchlistSource watchlistSource);

        /**
         * Will be called once the server sends an error for any of the watchlists requests.
         *
         * @param requestType a request type
         * @param errorMessage an error message
         */
        void onError(WatchlistRequest.RequestType requestType,
                     String errorMessage);

        /**
         * Will be called once the server sends a success response back and it is processed by a local storage.
         *
         * @param requestType        a request type
         * @param acceptedWatchlists watchlists accepted and updated to be saved
         */
        void onSuccess(WatchlistRequest.RequestType requestType,
                       List<WatchlistPersistentItem> acceptedWatchlists);

        /**
         * Will be called once S3 watchlist import dialog is closed, including "Cancel" and "OK" buttons.
         */
        void onImportFinished();
    }

    /**
     * List of watchlist sources.
     */
    public enum WatchlistSource {
        USER,
        SYSTEM
    }

    /**
     * Used wherever a callback is required but no result is wanted, since several paths invoke the
     * callback without a null check.
     */
    public static final WatchlistCallback noOpCallback = new WatchlistCallback() {
        @Override
        public void onRequestSent() {
        }

        @Override
        public void onSourceChanged(WatchlistSource watchlistSource) {
        }

        @Override
        public void onError(WatchlistRequest.RequestType requestType, String errorMessage) {
        }

        @Override
        public void onSuccess(WatchlistRequest.RequestType requestType,
                              List<WatchlistPersistentItem> acceptedWatchlists) {
        }

        @Override
        public void onImportFinished() {
        }
    };

    /**
     * Completion for saves that need no follow-up work.
     */
    private static final Runnable noOpRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Helper class used to send wlSnapshot messages sequentially for each watchlist
     * one by one.
     */
    private static class WatchlistImportQueue implements WatchlistCallback {

        private WatchlistItem currentWatchlist;
        /**
         * Items not yet requested, taken from the front; a private copy, so the caller's list is
         * left unchanged.
         */
        private final List<WatchlistItem> pendingWatchlists = new ArrayList<>();
        private final Runnable completionCallback;

        WatchlistImportQueue(List<? extends WatchlistItem> watchlists, Runnable completionCallback) {
            this.pendingWatchlists.addAll(watchlists);
            this.completionCallback = completionCallback;
            scheduleNext();
        }

        /**
         * Each step is posted to the worker, so the next request starts from a fresh task rather
         * than inside the previous response's handling.
         */
        private void scheduleNext() {
            WorkerSubsystem.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    processNext();
                }
            });
        }

        /**
         * Takes the next item; one with an empty ID or already in subscribedIds is skipped by a
         * direct call to this method, so a run of skipped items recurses within one task. Only a
         * sent snapshot waits for its callback before the next step.
         */
        private void processNext() {
            if (LogUtils.isEmpty(pendingWatchlists)) {
                // All the watchlists were requested
                completionCallback.run();
            } else {
                WatchlistItem next = pendingWatchlists.remove(0);
                String id = next.getId();
                if (!LogUtils.isEmpty(id) && !subscribedIds.contains(id)) {
                    currentWatchlist = next;
                    getWatchlistSnapshot(currentWatchlist, this);
                } else {
                    processNext();
                }
            }
        }

        @Override
        public void onRequestSent() {
        }

        @Override
        public void onSourceChanged(WatchlistSource watchlistSource) {
        }

        @Override
        public void onError(WatchlistRequest.RequestType requestType, String errorMessage) {
            // A failed or empty snapshot does not stop the queue; the item is dropped and the next
            // one is scheduled.
            skipAndContinue();
        }

        @Override
        public void onSuccess(WatchlistRequest.RequestType requestType, List<WatchlistPersistentItem> acceptedWatchlists) {
            // Success moves on to the next item; the merge into storage has already been saved by
            // processCcpWlResponse before this is called.
            scheduleNext();
        }

        @Override
        public void onImportFinished() {
        }

        private void skipAndContinue() {
            scheduleNext();
        }
    }

    /**
     * Items with an ID are matched on it, others on their name; equalsOrBothEmpty lets an empty
     * query match an empty value. Example: query "7" returns items with ID "7" and ID-less items
     * named "7".
     */
    public static List<WatchlistPersistentItem> findWatchlistsByQuery(final String queryId) {
        List<WatchlistPersistentItem> items = WatchlistSyncHelper.getWatchlistStorage().getItems();
        return ViewUtils.filter(items, new Predicate<WatchlistPersistentItem>() {
            //check for existance of saved watchlist with same id
            @Override
            public boolean accept(WatchlistPersistentItem item) {
                String alias = item.getId();
                return alias != null ?
                        BaseUtils.equalsOrBothEmpty(alias, queryId) : BaseUtils.equalsOrBothEmpty(item.getName(), queryId);
            }

        });
    }
}
