/*
 * Holds the quote rows of the quotes screen and their market data subscriptions across fragment
 * binds, and drives the subscription to the server watchlist of the current page. Visible rows are
 * subscribed through the row helper and invisible ones through the helper's inner listener on the
 * linked record. Two tracking lists let resubscribeRows move rows between these modes and let each
 * row be unsubscribed exactly once. Watchlist requests run on the worker subsystem, and their
 * callbacks post to the UI thread to notify the bound fragment and reload the adapter. rowListener
 * must be set before binding and quotesHelper before unbinding, since both are dereferenced there
 * without a null check.
 */
package atws.activity.quotes;

import app.LogUtils;
import app.SimulationFlag;
import app.quote.QuotePersistentItem;
import app.session.ServerRecord;

import atws.activity.base.DialogFragmentHost;
import atws.app.AppRegistry;
import atws.shared.activity.base.ActivityStateHolder;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.base.KeyedSubscriber;
import atws.shared.activity.quotes.QuotePage;
import atws.shared.activity.quotes.QuotePageView;
import atws.shared.activity.quotes.QuotesPageTracker;
import atws.shared.activity.quotes.QuotesTableRow;
import atws.shared.app.WorkerSubsystem;
import atws.shared.persistent.WatchlistPersistentItem;
import atws.shared.util.ViewUtils;
import atws.shared.watchlist.WatchlistStorage;
import atws.shared.watchlist.WatchlistStorage.WatchlistCallback;
import atws.shared.watchlist.WatchlistStorage.WatchlistSource;
import contract.ComboContract;
import pricing.CachedRecord;
import pricing.MarketRecord;
import pricing.TradingControl;
import watchlist.WatchlistItem;
import watchlist.WatchlistRequest.RequestType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class QuotesSubscription extends ActivityStateHolder<QuotesActivity, ComboContract, ServerRecord> implements QuotePageView {

  private List<QuotesTableRow> rows;
  private QuotesRowListener rowListener;
  private QuotesRowHelper quotesHelper;
  private boolean active;
  /**
   * The bound fragment as a listener; it is null between unbind and the next bind, so every
   * callback checks it.
   */
  private QuotesFragmentListener fragment2;
  // When set, unsubscribe() skips the onUnsubscribe() call.
  private boolean suppressUnsubscribe;
  private boolean paused;
  private boolean visibleOnly;
  /**
   * Set by notifyRowsChanged and setActive; hasPendingSubscription and canAddQuoteNow read it.
   */
  private boolean refreshPending;

  /**
   * Created in the constructor through the overridable createState.
   */
  private QuotesPageTracker quoteRowState;

  /**
   * Key returned by getAndSubscribeWatchlist on the worker thread; releaseWatchlistKey hands it to
   * TradingControl and nulls it.
   */
  private String watchlistKey;

  @Override
  public QuotesPageTracker getPageTracker() {
    return quoteRowState;
  }

  public QuotesRowListener getRowListener() {
    return rowListener;
  }

  /**
   * Only returns the row helper; it changes no state.
   */
  public QuotesRowHelper onDisconnected() {
    return quotesHelper;
  }

  @Override
  public List<QuotesTableRow> getRows() {
    return rows;
  }

  public boolean getActive() {
    return active;
  }

  /**
   * The cast holds because newStateHolder always creates an ExpandedRowSubscription.
   */
  public ExpandedRowSubscription getBaseActivity() {
    return (ExpandedRowSubscription) getStateHolder();
  }

  public boolean getRefreshPending() {
    return refreshPending;
  }

  /**
   * True while the watchlist is still loading and its rows are to be subscribed once it is in.
   */
  public boolean hasPendingSubscription() {
    return refreshPending;
  }

  /**
   * Quotes can be added once the watchlist has loaded.
   */
  public boolean canAddQuoteNow() {
    return !refreshPending;
  }

  public boolean hasRowListener() {
    return rowListener != null;
  }

  public boolean getPaused() {
    return paused;
  }

  public boolean getVisibleOnly() {
    return visibleOnly;
  }

  /**
   * Saves subscribed visible rows for unsubscribe purpose.
   */
  private final List<QuotesTableRow> subscribedVisibleRows = new ArrayList<>();

  /**
   * Saves subscribed indirectly rows for unsubscribe purpose.
   */
  private final List<QuotesTableRow> subscribedInvisibleRows = new ArrayList<>();

  /**
   * When set, the record of a row that becomes invisible has its fields cleared.
   */
  public static boolean sReleaseOnRemove;

  /**
   * Set once the 'get and subscribe' request for the CCP watchlist has completed,
   * or when no such request is needed.
   */
  private final AtomicBoolean getAndSubscribeFlag = new AtomicBoolean();

  /**
   * Last watchlist requested for the current page. Its id is compared so the same watchlist is not
   * requested twice; it is subscribed without a callback on unbind and dropped in default page
   * mode.
   */
  private WatchlistItem watchlistRequest;

  /**
   * Listener for the CCP watchlist snapshot request.
   */
  private final WatchlistCallback watchlistCallback = new WatchlistCallback() {

    @Override
    public void onRequestSent() {
      // A sent request is handled like a finished import, so the fragment gets onStop2.
      onImportFinished();
    }

    @Override
    public void onError(final RequestType type, final String message) {
      notifyStart();
      // Only snapshot and get-and-subscribe failures are recovered. A snapshot failure marks the
      // import as in progress so subscribeForCurrentWatchlist passes its import check. A
      // get-and-subscribe failure sets the flag so canSubscribeNow stops waiting.
      if ( type != null && (type.isSnapshot() || type == RequestType.GET_AND_SUBSCRIBE)) {
        ViewUtils.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (type.isSnapshot()) {
              WatchlistStorage.setImportInProgress(true);
              subscribeForCurrentWatchlist();
            }
            else if (type == RequestType.GET_AND_SUBSCRIBE) {
              getAndSubscribeFlag.set(true);
              reloadAdapter();
            }
          }
        });
      }
      if (LogUtils.isNotEmpty(message)) {
        LogUtils.logFailure("QuotesSubscription.IWatchlistFromCcpListener failed" + message);
      }
    }

    @Override
    public void onImportFinished() {
      notifyStop();
    }
    
    @Override
    public void onSourceChanged(final WatchlistSource source) {
      ViewUtils.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // A source change refreshes rows with timeElapsed false before the fragment sees the new
          // source.
          notifyRowsChanged(false);
          if (fragment2 != null) {
            fragment2.onDataUpdate(source);
          }
        }
      });
    }

    @Override
    public void onSuccess(final RequestType type, final List<WatchlistPersistentItem> data) {
      LogUtils.logMessage(String.format("QuotesSubscription.onWatchlistUpdate: action=%s, data:%s", type, data));
      ViewUtils.runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            notifyStart();
            boolean snapshot = type.isSnapshot();
            // The import must be marked in progress before subscribeForCurrentWatchlist, which
            // returns early otherwise.
            if (snapshot) {
              WatchlistStorage.setImportInProgress(true);
            }
            handleWatchlistAction(type, data);
            if (snapshot) {
              subscribeForCurrentWatchlist();
            }
          }
        }
      );
    }
  };

  @Override
  public WatchlistCallback getCallback() {
    return watchlistCallback;
  }

  public void setQuotesHelper(QuotesRowHelper quotesHelper) {
    this.quotesHelper = quotesHelper;
  }

  public void setRowListener(QuotesRowListener rowListener) {
    this.rowListener = rowListener;
  }

  public void setChildrenSubscribed(boolean active) {
    this.active = active;
  }

  public void setPaused(boolean paused) {
    this.paused = paused;
  }

  public void setVisibleOnly(boolean visibleOnly) {
    this.visibleOnly = visibleOnly;
  }

  public QuotesSubscription(BaseSubscription.SubscriptionKey key) {
    super(key);
    quoteRowState = createState();
    // Registered here and again on every subscribe.
    AppRegistry.addSubscription(this);
  }

  void markSuspended() {
    suppressUnsubscribe = true;
  }

  void clearSuspended() {
    suppressUnsubscribe = false;
  }

  public void setRefreshPending(boolean status) {
    refreshPending = status;
  }

  /** A changed watchlist (a rollover) leaves a refresh pending. */
  @Override
  public void setActive(boolean active) {
    // Maps onto the refresh-pending flag, not onto the active field; that field is written only by
    // setChildrenSubscribed.
    setRefreshPending(active);
  }

  @Override
  protected boolean allowSubscribeWithoutLogin() {
    return false;
  }

  boolean canSubscribeNow() {
    // True without full access, or once the get-and-subscribe request has succeeded or failed.
    // With full access and a request still running, it stays false.
    return !TradingControl.getInstance().getReadOnlyState().isFullAccess() || getAndSubscribeFlag.get();
  }

  boolean canSubscribeOrIdle() {
    // Same access test, but it waits on the watchlist import flag instead of the request flag.
    return !TradingControl.getInstance().getReadOnlyState().isFullAccess() || WatchlistStorage.isImportInProgress();
  }

  @Override
  protected KeyedSubscriber<QuotesActivity, ComboContract, ServerRecord> newStateHolder() {
    return new ExpandedRowSubscription<>(this);
  }

  protected QuotesPageTracker createState() {
    return new QuotesPageTracker();
  }

  @Override
  protected void onBindFragment(DialogFragmentHost fragment) {
    BaseQuotesFragment qf = (BaseQuotesFragment) fragment;

    fragment2 = qf;
    rowListener.setFragment(qf);
    // An adapter already attached to the helper is kept; only an empty slot takes the fragment's
    // current page.
    if (quotesHelper != null && quotesHelper.getSubscriber() == null) {
      quotesHelper.setSubscriber(qf.getCurrentPage());
    }
    // The watchlist is requested before the base class finishes binding.
    subscribeForCurrentWatchlist();
    super.onBindFragment(qf);
  }

  @Override
  protected void onUnbindFragment(DialogFragmentHost fragment) {
    // A request still pending is turned into a plain subscription and forgotten, so the next bind
    // requests it again.
    if (watchlistRequest != null) {
      WatchlistStorage.subscribeWatchlist(watchlistRequest);
      watchlistRequest = null;
    }
    releaseWatchlistKey();

    rowListener.setFragment(null);
    // loadIds reads the subscriber, so it must run before the subscriber is cleared.
    quotesHelper.loadIds();
    quotesHelper.setSubscriber(null);
    fragment2 = null;
    super.onUnbindFragment(fragment);
  }

  /**
   * A library default page has no watchlist of the user behind it, so its watchlist key is
   * released; once the page is taken as the user's own, its watchlist is subscribed.
   */
  public void setDefaultPageMode(boolean defaultPageMode) {
    if (defaultPageMode) {
      releaseWatchlistKey();
      watchlistRequest = null;
    } else {
      subscribeForCurrentWatchlist();
    }
  }

  /**
   * May pass a null key when nothing was subscribed.
   */
  private void releaseWatchlistKey() {
    TradingControl.getInstance().clearWatchlistKey(watchlistKey);
    watchlistKey = null;
  }

  @Override
  protected void subscribe() {
    // Rows are reconciled before the base subscription and the watchlist request.
    resubscribeRows();
    AppRegistry.addSubscription(this);
    super.subscribe();
    if (isQuotesSubscribed()) {
      subscribeForCurrentWatchlist();
    }
    LogUtils.logValue("QuotesSubscription  subscribed quotes", true);
    QuotePage page = getPageTracker().getCurrentPage();
    QuotesTableRow.logMessage(String.format(
      "QtSubscr.subscribe:sz=%s (curr=%s, currSize=%s)",
      getRows().size(), page, page != null ? page.getRows().size() : 0));
  }

  private boolean isQuotesSubscribed() {
    // Watchlist work applies only when this subscription's state is the quotes key.
    return LogUtils.equalsNullSafe(AppRegistry.QuotesKey, getState());
  }

  public boolean hasSubscribedQuotes() {
    return isQuotesSubscribed() && WatchlistStorage.isS3ImportRequired();
  }

  public boolean hasSubscribedOptions() {
    return isQuotesSubscribed() && WatchlistStorage.isReservedIdWatchlistsImportedFlag();
  }

  public boolean hasSubscribedOrders() {
    return isQuotesSubscribed() && WatchlistStorage.isRegionDefaultsWatchlistsImported();
  }

  /**
   * Reconciles the tracking lists with each row's visibility and sends every changed record in one
   * subscribeRecords call. Example: a row formerly in subscribedInvisibleRows that is now visible
   * gets subscribeUnadjusted and loses its adjusted subscription, adding both its record and its
   * linked record. A row already in the matching list adds nothing.
   */
  void resubscribeRows() {
    List<MarketRecord> records = new ArrayList<>();
    // Copies are taken before clearing; rows left in them after the loop are gone or have unknown
    // visibility, and collectRecords unsubscribes them.
    List<QuotesTableRow> wasSubscribedVisible = new ArrayList<>(subscribedVisibleRows);
    List<QuotesTableRow> wasSubscribedInvisible = new ArrayList<>(subscribedInvisibleRows);
    subscribedVisibleRows.clear();
    subscribedInvisibleRows.clear();
    List<QuotesTableRow> resubscribeVisibleRows = new ArrayList<>();
    List<QuotesTableRow> resubscribeInvisibleRows = new ArrayList<>();
    // Iterates a copy, so changes to rows during subscription calls do not disturb the loop.
    List<QuotesTableRow> allRows = new ArrayList<>(rows);
    boolean doLog = LogUtils.isRecording() && SimulationFlag.isSimulationOn();

    if (doLog) {
      LogUtils.logMessage("subscribeRows() ----- allRows.num=" + allRows.size() + "; subscribedVisibleRows.num=" + wasSubscribedVisible.size() +
                          "; subscribedInvisibleRows.num=" + wasSubscribedInvisible.size());
    }

    for (QuotesTableRow qtr : allRows) {
      if (qtr == null || qtr.getQuoteItem() == null) {
        continue;
      }
      Boolean visible = qtr.getVisible();
      // A row of unknown visibility stays in the old-list copies and is therefore unsubscribed
      // below.
      if (visible == null) {
        continue;
      }
      boolean skipUnsubscribe = false;
      // Both removals always run, so a row found in either list drops out of the leftovers.
      boolean r2 = wasSubscribedVisible.remove(qtr);
      boolean r3 = wasSubscribedInvisible.remove(qtr);
      if (visible) {
        if (!r2) {
          qtr.subscribeUnadjusted(quotesHelper, true);
          MarketRecord r = qtr.getRecord();
          records.add(r);
          // A row switching from invisible to visible has its adjusted subscription dropped here
          // rather than in collectRecords.
          skipUnsubscribe = r3;
          resubscribeVisibleRows.add(qtr);
          if (skipUnsubscribe) {
            qtr.unsubscribeAdjusted(quotesHelper.getListener(), true);
            records.add(r.getOrCreateLinkedRecord());
          }
        }
        subscribedVisibleRows.add(qtr);
      }
      else {
        if (!r3) {
          qtr.subscribeAdjusted(quotesHelper.getListener(), true);
          MarketRecord r = qtr.getRecord();
          records.add(r.getOrCreateLinkedRecord());
          skipUnsubscribe = r2;
          resubscribeInvisibleRows.add(qtr);
          if (skipUnsubscribe) {
            qtr.unsubscribe(quotesHelper, true);
            records.add(r);
            // Optionally clears the fields of the plain record once the row stops being visible.
            if (sReleaseOnRemove) {
              r.clearFields(false);
            }
          }
        }
        subscribedInvisibleRows.add(qtr);
      }
    }

    if (doLog) {
      int i1;
      // i2 counts both lists, so i2 - i1 is the invisible count; for example 2 visible and 3
      // invisible give i1=2 and i2=5, and 3 is logged.
      int i2 = (i1 = wasSubscribedVisible.size()) + wasSubscribedInvisible.size();
      LogUtils.logMessage(" subscribedVisibleRows.num=" + i1 + "; subscribedInvisibleRows.num=" + (i2 - i1));
      if (i1 > 0) {
        LogUtils.logMessage("  subscribedVisibleRows=" + wasSubscribedVisible);
      }
      if (i2 - i1 > 0) {
        LogUtils.logMessage("  subscribedInvisibleRows=" + wasSubscribedInvisible);
      }
    }

    collectRecords(records, wasSubscribedVisible);
    collectRecords(records, wasSubscribedInvisible);

    if (doLog) {
      int newRows_1 = resubscribeVisibleRows.size();
      int newRows_2 = resubscribeInvisibleRows.size();
      int recordsNum = records.size();
      LogUtils.logMessage("  newVisibleRows.num=" +newRows_1+ "; newInvisibleRows.num=" + newRows_2 + "; recordsToSubscribe.num=" + recordsNum);

      if (newRows_1 > 0) {
        LogUtils.logMessage("  newVisibleRows=" + resubscribeVisibleRows);
      }
      if (newRows_2 > 0) {
        LogUtils.logMessage("  newInvisibleRows=" + resubscribeInvisibleRows);
      }
      if (recordsNum > 0) {
        LogUtils.logMessage("   records[num="+ recordsNum + "]=" + records);
      }
    }

    // Subscriptions, unsubscriptions and mode switches reach TradingControl together.
    subscribeRecords(records);

    QuotesTableRow.logMessage("QtSubscr.subscribe: sz=" + allRows.size());
  }

  /**
   * An empty batch is not sent.
   */
  protected void subscribeRecords(List<MarketRecord> records) {
    if (!records.isEmpty()) {
      TradingControl.getInstance().subscribeRecords(records);
    }
  }

  /**
   * Adds the record each unsubscribed row returns; rows no longer tracked return null and add
   * nothing.
   */
  private void collectRecords(List<MarketRecord> records, List<QuotesTableRow> listToRemove) {
    for (QuotesTableRow qtr : listToRemove) {
      MarketRecord r = unsubscribeRowOnce(qtr);
      if (r != null) {
        records.add(r);
      }
    }
  }

  @Override
  protected void unsubscribe() {
    if (LogUtils.isRecording()) {
      LogUtils.logMessage("QuotesSubscription.unsubscribe() subscribedVisible " + subscribedVisibleRows.size() + "; subscribedInvisible " + subscribedInvisibleRows.size());
    }
    super.unsubscribe();
    for (QuotesTableRow r : rows) {
      unsubscribeRowOnce(r);
    }
    // Positions are refreshed only for a real unsubscribe of a non-empty page; the suppress flag
    // is reset afterwards, so it covers one call.
    if (!suppressUnsubscribe && !rows.isEmpty()) {
      onUnsubscribe();
    }
    suppressUnsubscribe = false;
    LogUtils.logValue("QuotesSubscription unsubscribed quotes", true);
  }

  /**
   * Removing from a tracking list before unsubscribing makes a repeat call find the row in neither
   * list and return null. For an invisible row the linked record is returned instead of the plain
   * one.
   */
  private MarketRecord unsubscribeRowOnce(QuotesTableRow qtr) {
    MarketRecord ret = null;
    if (subscribedVisibleRows.remove(qtr)) {
      qtr.unsubscribe(quotesHelper, true);
      ret = qtr.getRecord();
    }
    if (subscribedInvisibleRows.remove(qtr)) {
      qtr.unsubscribeAdjusted(quotesHelper.getListener(), true);
      ret = qtr.getRecord() != null ? qtr.getRecord().getOrCreateLinkedRecord() : null;
    }
    return ret;
  }

  @Override
  public void resubscribe() {
    // The unsubscribe half of a resubscribe skips onUnsubscribe.
    suppressUnsubscribe = true;
    unsubscribe();
    subscribe();
  }

  /**
   * The first subscribed row picks the state holder's key. With no subscribed row the holder is
   * unsubscribed; an unchanged contract leaves it as is.
   */
  public void setRows(List<QuotesTableRow> rows) {
    this.rows = rows;

    QuotesTableRow subscribedLine = null;
    for (QuotesTableRow r : rows) {
      if (r.isSubscribed()) {
        subscribedLine = r;
        break;
      }
    }

    ExpandedRowSubscription baseActivity = getBaseActivity();
    Object subscription = baseActivity.getKey();
    if (subscribedLine == null) {
      baseActivity.unsubscribe(subscription, true);
    }
    else {
      ComboContract cc = subscribedLine.getConId();
      if (!LogUtils.equalsNullSafe(subscription, cc)) {
        baseActivity.unsubscribe(subscription, true);
        baseActivity.setKeyAndParam(cc, subscribedLine.buildInfo());
      }
    }
  }

  public void addQuoteToPage(QuotePage page, QuotePersistentItem qpi, boolean forceSubscribe) {
    // The page tracker is updated before the row is built and subscribed.
    QuotesPageTracker.addQuote(page, qpi);
    QuotesTableRow row = new QuotesTableRow(qpi);
    addRow(row, forceSubscribe);
  }

  public void addRow(QuotesTableRow row) {
    addRow(row, false);
  }

  /**
   * Inserts before the last row, not after it. With 3 rows, rowPlace is 2, so the new row takes
   * index 2 and the old last row moves to 3; an empty list uses index 0.
   */
  public void addRow(QuotesTableRow row, boolean forceSubscribe) {
    List<QuotesTableRow> rows = getRows();
    int size = rows.size();
    int rowPlace;
    if (size > 0) {
      rowPlace = size - 1;
    } else {
      rowPlace = 0;
    }
    insertRow(row, forceSubscribe, rowPlace);
  }

  protected void insertRow(QuotesTableRow row, boolean forceSubscribe, int rowPlace) {
    // An index out of range falls back to appending and logs a failure.
    if (rowPlace <= rows.size()  && rowPlace >= 0) {
      rows.add(rowPlace, row);
    } else {
      rows.add(row);
      LogUtils.logFailure(String.format("QuotesSubscription: error during added row's index=%s calculation, list size=%s", rowPlace, rows.size()));
    }
    // The listener is attached before subscribing, and a subscription is made only while this
    // holder is subscribed.
    row.setListener(rowListener);
    if (isSubscribed()) {
      row.subscribe(quotesHelper, forceSubscribe);
    }
    quoteRowState.storeIfChanged();
  }

  public void removeQuoteFromPage(QuotePage page, QuotesTableRow row, boolean forceUnsubscribe) {
    QuotesPageTracker.removeQuote(page, row.getQuoteItem());
    removeRow(row, forceUnsubscribe);
  }

  public void removeRow(QuotesTableRow row, boolean forceUnsubscribe) {
    // The row leaves the list, its tracking entry and the state holder key before the tracker is
    // stored.
    rows.remove(row);
    unsubscribeRowOnce(row);
    clearRowState(row);
    quoteRowState.storeIfChanged();
  }

  /**
   * Removes the passed rows and passes their records to the trading control.
   *
   * @param rowsToRemove list of rows to be removed.
   */
  public void removeRows(List<QuotesTableRow> rowsToRemove) {
    if (!rowsToRemove.isEmpty()) {
      List<MarketRecord> records = new ArrayList<>();
      // Each row is unsubscribed before it leaves the list; its plain record is added whether or
      // not it was tracked, and the tracker is not stored here.
      for (QuotesTableRow row : rowsToRemove) {
        unsubscribeRowOnce(row);
        rows.remove(row);
        clearRowState(row);
        records.add(row.getRecord());
      }
      TradingControl.getInstance().subscribeRecords(records);
    }
  }

  /**
   * Only a row whose cached record contract matches the state holder key unsubscribes the holder.
   */
  private void clearRowState(QuotesTableRow row) {
    CachedRecord cr = row.getCachedRecord();
    // Rows with no cached record, or whose contract is not the holder's key, leave the holder
    // untouched.
    if (cr == null || !LogUtils.equalsNullSafe(cr.getContract(), getStateHolder().getKey())) {
      return;
    }
    getStateHolder().unsubscribe(cr.getContract(), true);
  }

  protected void onUnsubscribe() {
    TradingControl.getInstance().refreshPositions();
  }

  public void refreshRows() {
    // A user refresh counts as elapsed time.
    notifyRowsChanged(true);
  }

  /**
   * Applies a refresh to the row state and marks a refresh as pending.
   */
  public void notifyRowsChanged(boolean timeElapsed) {
    getPageTracker().applyRefresh(timeElapsed);
    setRefreshPending(true);
  }

  /**
   * Proceeds only when all hold in turn: the state is the quotes key, access is full, the session
   * is logged in and a watchlist import is in progress. A page whose watchlist id no longer
   * matches any stored watchlist is also skipped.
   */
  private void subscribeForCurrentWatchlist() {
    if (!isQuotesSubscribed()) {
      return;
    }
    TradingControl tc = TradingControl.getInstance();
    if (!tc.getReadOnlyState().isFullAccess()) {
      return;
    }
    if (!tc.isLoggedIn()) {
      return;
    }
    if (!WatchlistStorage.isImportInProgress()) {
      LogUtils.logMessage("IGNORED subscribeForCurrentWatchlist - ListAction is NOT finished");
      return;
    }
    QuotePage page = getPageTracker().getCurrentPage();
    String id = page.getWatchlistId();
    // skip a watchlist whose ID is set but can no longer be found
    if (LogUtils.isNotEmpty(id) && LogUtils.isEmpty(WatchlistStorage.findWatchlistsByQuery(id))) {
      return;
    }

    WatchlistPersistentItem r2 = new WatchlistPersistentItem(page);
    String currentSubs = r2.getId();
    if (LogUtils.isNotEmpty(currentSubs)) {
      // Re-requesting the id already requested does nothing; a new id releases the old key and
      // resets the flag, so canSubscribeNow waits for this request.
      if (watchlistRequest == null || !LogUtils.equalsNullSafe(currentSubs, watchlistRequest.getId())) {
        releaseWatchlistKey();
        watchlistRequest = r2;
        getAndSubscribeFlag.set(false);
        WorkerSubsystem.getInstance().post(
          new Runnable() {
            @Override
            public void run() {
              // Checked again because unbind or default page mode may clear the request before the
              // worker runs.
              if (watchlistRequest != null) {
                watchlistKey = WatchlistStorage.getAndSubscribeWatchlist(watchlistRequest, watchlistCallback);
              }
            }
          }
        );
        reloadAdapter();
      }
    } else {
      // With no id there is no request to wait for, so subscribing is allowed at once.
      getAndSubscribeFlag.set(true);
      reloadAdapter();
      if (!r2.isEnabled()) {
        LogUtils.logFailure("QuotesSubscription.subscribeForCurrentWatchlist: failed to subscribe for CCP Watchlist since ID is missing ");
      }
    }
  }

  /**
   * Updates UI after performing the action.
   * 
   * @param action
   *          an original action for which snapshot was delivered.
   * @param snapshotRows
   *          the data recevied along with the data snapshot.
   */
  private void handleWatchlistAction(RequestType action, List<WatchlistPersistentItem> snapshotRows) {
    // The && binds first: any snapshot, or a payload-carrying action with non-empty rows,
    // refreshes the rows.
    if (action.isSnapshot() || action.isPayloadCarrying() && !LogUtils.isEmpty(snapshotRows)) {
      notifyRowsChanged(false);
    }
    // Completion of get-and-subscribe unblocks canSubscribeNow and reloads the page.
    if (action.equals(RequestType.GET_AND_SUBSCRIBE)) {
      getAndSubscribeFlag.set(true);
      reloadAdapter();
    }

    if (fragment2 != null) {
      fragment2.onResumeSubscriptions();
    }
  }

  private void reloadAdapter() {
    // The helper's subscriber is the adapter; without one, nothing is reloaded.
    QuotesAdapter adapter = quotesHelper != null ? quotesHelper.getSubscriber() : null;
    if (adapter != null) {
      adapter.reloadCurrentPage();
    }
  }

  private void notifyStart() {
    ViewUtils.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (fragment2 != null) {
          fragment2.onStart3();
        }
      }
    });
  }

  private void notifyStop() {
    ViewUtils.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (fragment2 != null) {
          fragment2.onStop2();
        }
      }
    });
  }

  /**
   * The S3 import is finished on the worker thread, then the watchlist subscription is retried on
   * the UI thread.
   */
  public void refreshWatchlist( final boolean data ) {
    WorkerSubsystem.getInstance().post(new Runnable() {
      @Override
      public void run() {
        WatchlistStorage.finishS3WatchlistsImport( data, watchlistCallback);
        ViewUtils.runOnUiThread( new Runnable() {
          @Override
          public void run() {
            subscribeForCurrentWatchlist();
          }
        });
      }
    });
  }
}
