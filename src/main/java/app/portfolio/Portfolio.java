/*
 * Keeps a windowed client-side copy of one account's portfolio rows, fed by a back-end
 * subscription, and passes each change on to registered listeners. subscribe creates a fresh
 * MainProcessor and Storage and sends the first request. Later sort, search, move, expand/collapse
 * and visibility requests go through dispatch, which cancels the previous session subscription id
 * before registering the next one. Responses reach MainProcessor.onMessage, which waits for an
 * initial snapshot, checks a modulo-10 generation counter, writes rows into Storage and then calls
 * the notify methods; the partition tree itself lives in the TradingControl session. Removing the
 * last listener tears this down and nulls subscription, after which request methods only log a
 * failure until subscribe runs again.
 */
package app.portfolio;

import app.allocation.Account;
import app.allocation.AccountAllocationUpdater;
import app.ListenerList;
import app.LogUtils;
import app.TimerThread;
import app.i18n.AppStrings;
import app.market.Order;
import app.market.Position;
import marketdata.Bitmask;
import marketdata.Flags;
import messages.core.FixTags;
import pricing.TradingControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Portfolio of one account on the UI side. Caches the portfolio data received from the back end and forwards it to
 * the registered listeners (UI subscriptions). The back-end subscription is dropped when the last listener is removed.
 * Missing data is requested when the viewport moves.
 */
public class Portfolio
{

  public Account            getAccount()
  {
    return account;
  }

  public PortfolioType      getPortfolioType()
  {
    return portfolioType;
  }

  /**
   * Returns Storage's list itself, not a copy; storage is only created in subscribe, so this is
   * usable only after that call.
   */
  public List<PartitionNode> getPositions()
  {
    return storage.getPositions();
  }

  /**
   * Allocation updater created by subscribePartitions; it receives subscribeAndReport when
   * replaced or when the last listener goes, and refresh from closePartitionSubscription.
   */
  private AccountAllocationUpdater partitionSubscription;

  /**
   * Selects the handler class in createRequestHandler: NON_PARTITIONED gives a plain
   * UPortfolioHandler, PARTITIONED its DefaultHandler2 subtype.
   */
  public static enum PortfolioMode
  {
    NON_PARTITIONED, PARTITIONED
  }

  /**
   * Created lazily by the first addListener and never set back to null; an empty list is what
   * starts the back-end teardown in removeListener.
   */
  private ListenerList<PortfolioListener> listeners;

  private Storage                       storage;

  /**
   * Current sort order and direction, kept so that requestFullSynch can repeat them in its fetch
   * request.
   */
  private SortOrder                     sortingType;
  private boolean                       reverseSort;

  /**
   * Message of the current subscription; null means unsubscribed, and every request method checks
   * it before sending anything.
   */
  private UPortfolioMessage             subscription;
  /**
   * Callback for all data responses; replaced on every subscribe and reset whenever a fresh
   * snapshot has to be awaited.
   */
  private MainProcessor                 processor;

  /**
   * Last position handed to moveViewport; a forced move to this same position goes through the
   * timer instead of being sent at once. Reset to 0 on teardown.
   */
  private int                           lastMoveViewportRequested;

  /**
   * Pending delayed move; each new move request cancels it, so several calls within 100 ms send
   * only the last position.
   */
  private TimerThread                   moveTimer;

  /**
   * Session id of the active back-end request; dispatch cancels it before storing the id of the
   * next request.
   */
  private String                        subscriptionId;

  /**
   * Read by createRequestHandler on each request, so setMode only affects requests sent after it.
   */
  private PortfolioMode                 mode = PortfolioMode.NON_PARTITIONED;

  public void setMode(PortfolioMode mode)
  {
    this.mode = mode;
  }

  private final Account             account;
  private PortfolioType portfolioType;

  public Portfolio(Account account, PortfolioType portfolioType)
  {
    super();
    // A null account is only logged with a stack trace; the object is still built and subscribe
    // then sends a null account id.
    if (account == null)
      LogUtils.logError("Attempt to create UPortfolio with null account", new Exception("Trace"));
    this.account = account;
    this.portfolioType = portfolioType;
  }

  private static TradingControl getSession()
  {
    return TradingControl.getInstance();
  }

  /**
   * The partition tree is held by the TradingControl session rather than by this object, so all
   * portfolios read the same tree, and storePartitions replaces it there.
   */
  public static PartitionTree getPartitionHolder()
  {
    return getSession().getAccountQuery();
  }

  /**
   * Null when the session has no partition tree yet.
   */
  public static List<Position> getPartitions()
  {
    return getPartitionHolder() != null ? getPartitionHolder().getRoots() : null;
  }

  public static String getPositionsHolderId()
  {
    return getPartitionHolder() != null ? getPartitionHolder().getPositionsHolderId() : null;
  }

  /**
   * Reg. UI subscription to portfolio.
   */
  public void addListener(PortfolioListener listener)
  {
    // The list is created on first use, and a listener already present is not added a second time.
    if (listeners == null)
    {
      listeners = new ListenerList<PortfolioListener>();
    }
    if (!listeners.contains(listener))
    {
      listeners.add(listener);
    }
  }

  /**
   * Unreg. UI subscription.
   */
  public void removeListener(PortfolioListener listener)
  {
    if (listeners == null)
    {
      LogUtils.logVerbose("removePortfolioListener() : m_listeners == null");
    }
    else
    {
      listeners.remove(listener);
      // Teardown runs whenever the list is empty after the remove call, including when the removed
      // listener was not in the list.
      if (listeners.isEmpty())
      {

        if (LogUtils.isRecording())
        {
          LogUtils.logMessage("UPortfolio[" + account + "] no more listeners - unsubscribing...");
        }

        // No more listeners -> remove back-end subscription.

        MessageCallback callback = new MessageCallback()
        {
          @Override
          public void onMessage(UPortfolioResponse response)
          {
            if (LogUtils.isRecording())
            {
              LogUtils.logMessage("UPortfolio[" + account + "].unsubscribe OK: " + response);
            }
          }

          @Override
          public void onMessage(String text, UPortfolioResponse response)
          {
            if (LogUtils.isRecording())
            {
              LogUtils.logMessage("UPortfolio[" + account + "].unsubscribe fail: " + text);
            }

          }
        };

        // The pending delayed move is dropped so it cannot send a request after teardown.
        if (moveTimer != null)
        {
          moveTimer.cancel();
          moveTimer = null;
        }
        // Reset clears snapshotReceived, so later responses on this processor are held back by the
        // snapshot wait in onMessage.
        if (processor != null)
          processor.reset();
        // Sends an empty subscription (null account, empty flags, zero viewport) through dispatch,
        // which cancels the previous id; the id registered for this empty request is itself
        // cancelled a few lines below.
        createSubscription(null, Bitmask.EMPTY, 0, 0, null, null, false, null, null, null, null, null, null, null, null, callback);
        subscription = null;
        lastMoveViewportRequested = 0;

        // The updater gets subscribeAndReport but is kept, so subscribePartitions calls it again
        // when it later replaces it.
        if (partitionSubscription != null)
        {
          partitionSubscription.subscribeAndReport();
        }

        getSession().cancelSubscription(subscriptionId);
        subscriptionId = null;
        getSession().unregisterHandler(new UPortfolioHandler(null));
      }
    }
  }

  public void closePartitionSubscription()
  {
    if (partitionSubscription != null)
    {
      partitionSubscription.refresh();
    }
  }

  /**
   * Back-end subscription.
   */
  public void subscribe(
      Flags flags,
      int viewportHeight,
      final int viewportStartPosition,
      String agent,
      SortOrder sortOrderId,
      boolean reverseSort,
      Integer sortIndex,
      Integer pageSize,
      String partitions[],
      String positionsHolderId,
      String expandPartitionRowId,
      String collapsePartitionRowId,
      Integer partitionsRequestInterval,
      Boolean returnInfoOnly,
      String sessionId,
      AccountAllocationUpdater.AccountUpdateListener partitionUpdateListener)
  {
    // A null account, which the constructor allows, turns into a null account id in the request.
    String accountId = account == null ? null : account.getDisplayKey();
    // Fresh processor and storage on every subscribe, so rows, key map, viewport, generation id
    // and snapshot state from an earlier subscription are discarded.
    processor = new MainProcessor();
    storage = new Storage();
    storage.setViewportHeight(viewportHeight);

    this.sortingType = sortOrderId;
    this.reverseSort = reverseSort;

    // The processor is the callback for this request, so its responses drive onMessage.
    subscription =
        createSubscription(
            accountId,
            Bitmask.fromFlags(flags),
            viewportHeight,
            viewportStartPosition,
            agent,
            sortOrderId,
            reverseSort,
            sortIndex,
            pageSize,
            positionsHolderId,
            expandPartitionRowId,
            collapsePartitionRowId,
            partitionsRequestInterval,
            returnInfoOnly,
            sessionId,
            processor);

    // Must come after the assignment above, because subscribePartitions refuses to run while
    // subscription is null.
    subscribePartitions(partitions, partitionUpdateListener);
  }

  public void subscribePartitions(String partitions[], AccountAllocationUpdater.AccountUpdateListener partitionUpdateListener)
  {

    // Only allowed while subscribed; otherwise the call only logs a failure and keeps the current
    // updater.
    if (subscription == null)
    {
      LogUtils.logFailure("Attempt to subscribe portfolio account data!");
    }
    else
    {
      // Any previous updater gets subscribeAndReport and is dropped before a new one is
      // considered, so at most one is kept.
      if (partitionSubscription != null)
      {
        partitionSubscription.subscribeAndReport();
        partitionSubscription = null;
      }

      // A new updater is created only with a listener and a non-empty partition array; otherwise
      // the portfolio is left with none.
      if (partitionUpdateListener != null && partitions != null && partitions.length > 0)
      {
        partitionSubscription = new AccountAllocationUpdater(partitions, partitionUpdateListener);
        partitionSubscription.subscribe();
      }
    }

  }

  private UPortfolioMessage createSubscription(
      String accountId,
      Bitmask flags,
      int viewportHeight,
      int viewportStartPosition,
      String agent,
      SortOrder sortOrderId,
      boolean reverseSort,
      Integer sortIndex,
      Integer pageSize,
      String positionsHolderId,
      String expandPartitionRowId,
      String collapsePartitionRowId,
      Integer partitionsRequestInterval,
      Boolean returnInfoOnly,
      String sessionId,
      MessageCallback callback)
  {
    // The handler type depends on mode; the given callback receives the responses.
    UPortfolioHandler handler = createRequestHandler(callback);

    UPortfolioMessage message =
        UPortfolioMessage.createSubscription(
            this.portfolioType,
            accountId,
            flags,
            viewportHeight,
            viewportStartPosition,
            agent,
            sortOrderId,
            reverseSort,
            sortIndex,
            pageSize,
            positionsHolderId,
            expandPartitionRowId,
            collapsePartitionRowId,
            partitionsRequestInterval,
            returnInfoOnly,
            sessionId);

    // dispatch cancels whatever request was active, so this subscription replaces it.
    dispatch(handler, message);

    return message;
  }

  public UPortfolioHandler createRequestHandler(MessageCallback callback)
  {
    return mode == PortfolioMode.NON_PARTITIONED ? new UPortfolioHandler(callback) : new UPortfolioHandler.DefaultHandler2(callback);
  }

  private void dispatch(UPortfolioHandler handler, UPortfolioMessage message)
  {
    // subscriptionId is null before the first request and after teardown, and is passed to
    // cancelSubscription as it is.
    getSession().cancelSubscription(subscriptionId);
    subscriptionId = getSession().subscribeRequest(message, handler);
  }

  private void sendRequest(UPortfolioMessage message)
  {

    // Uses the current processor as callback, so every request sent here feeds the same onMessage
    // as the subscription.
    UPortfolioHandler handler = createRequestHandler(processor);
    dispatch(handler, message);
  }

  /**
   * The processor is passed in because requestPartitionExpandCollapse may have reset it just
   * before calling.
   */
  private void sendExpandCollapse(MainProcessor h, String positionsHolderId, String expandPartitionRowId, String collapsePartitionRowId)
  {

    UPortfolioHandler handler = createRequestHandler(h);
    UPortfolioMessage message = UPortfolioMessage.createExpandRequest(this.portfolioType, expandPartitionRowId, collapsePartitionRowId, positionsHolderId);
    if (TradingControl.isLoginPending()) {
      LogUtils.logVerbose("send ExpandCollapseRequest: expandPartitionRowId=" + expandPartitionRowId + "; collapsePartitionRowId=" + collapsePartitionRowId
          + "; positionsHolderId=" + positionsHolderId + " ...");
    }
    dispatch(handler, message);
  }

  /**
   * Requests a viewport move. A move within the live area is ignored unless forced; a forced move to a new position is
   * sent at once, any other move after a 100 ms timer.
   */
  public void requestMoveViewport(final int viewportPos, final boolean forced)
  {

    // isLoginPending serves as the debug-logging switch throughout this class.
    final boolean debug = TradingControl.isLoginPending();

    if (debug) {
      LogUtils.logVerbose("UPortfolio requestMoveViewport() viewportPos=" + viewportPos + "; forced=" + forced
          + "; m_lastMoveViewportRequested=" + lastMoveViewportRequested);
    }

    if (subscription == null)
    {
      LogUtils.logFailure("Move viewport attempt on unsubscribed portfolio!");
    }
    else if (viewportPos < 0)
    {
      LogUtils.logFailure("Invalid viewport position" + viewportPos);
    }
    else if (processor != null && processor.snapshotReceived == false)
    {
      LogUtils.logVerbose("Skip viewport move due to missing snapshot! pos:" + viewportPos);
    }
    else
    {

      // Any pending delayed move is cancelled first, so in every branch below only the newest
      // request survives.
      if (moveTimer != null)
      {
        moveTimer.cancel();
        moveTimer = null;
      }

      // Example: start 20, height 10 and 100 rows give live rows 10..39; a non-forced move to 25
      // is ignored, a move to 31 is not, because the live end would change.
      if (!forced && storage.isInLiveArea(viewportPos))
      {
        if (debug) {
          LogUtils.logVerbose(" ignored - still in live area - do nothing");
        }
      }
      else if (forced && lastMoveViewportRequested != viewportPos)
      {
        // execute immediately

        if (debug) {
          LogUtils.logVerbose(" requestMoveViewportInt...");
        }
        moveViewport(viewportPos);
      }
      else
      {
        // create timer and set "execute in 100ms"

        if (debug) {
          LogUtils.logVerbose(" timer.runLater requestMoveViewportInt(viewportPos=" + viewportPos + ")...");
        }
        // Non-forced moves outside the live area and repeated forced moves are sent after 100 ms
        // from the timer thread, unless a further call cancels the timer first.
        moveTimer = TimerThread.startTimer("UPorfolioMoveTimer", 100L, new Runnable()
        {
          @Override
          public void run()
          {

            if (debug) {
              LogUtils.logVerbose(" requestMoveViewportInt delayed...");
            }
            moveViewport(viewportPos);
          }
        });
      }
    }
  }

  // execute immediately
  private void moveViewport(int viewportPosition)
  {
    // The position is recorded only after the request has been dispatched; requestMoveViewport
    // compares forced moves against it.
    sendRequest(UPortfolioMessage.createViewportMoveRequest(this.portfolioType, viewportPosition));
    this.lastMoveViewportRequested = viewportPosition;
  }

  /**
   * Requests a new sort order.
   */
  public void requestSort(SortOrder sortOrderStr, boolean sortDirection)
  {
    if (subscription == null)
    {
      LogUtils.logFailure("Sorting attempt on unsubscribed portfolio!");
    }
    else
    {
      // The reset makes onMessage wait for a fresh account-flagged S or T snapshot, so row updates
      // in the old order are ignored meanwhile.
      if (processor != null)
        processor.reset();
      // Stored so that a later full synch fetch asks for this same order.
      this.sortingType = sortOrderStr;
      this.reverseSort = sortDirection;
      dispatch(createRequestHandler(processor), UPortfolioMessage.createSortRequest(this.portfolioType, sortOrderStr, sortDirection));
    }
  }

  /**
   * Requests a search around the given position.
   */
  public void requestSearch(int searchAround, String searchString)
  {
    if (subscription == null)
    {
      LogUtils.logFailure("Search attempt on unsubscribed portfolio!");
    }
    else
    {
      // The reply reaches onMessage; an account-flagged J response hands its viewport position to
      // listeners through setSortIndex.
      sendRequest(UPortfolioMessage.createJumpRequest(this.portfolioType, searchAround, searchString));
    }
  }

  /**
   * Requests expanding and/or collapsing a partition.
   */
  public void requestPartitionExpandCollapse(String expandPartitionRowId, String collapsePartitionRowId)
  {
    final boolean debug = TradingControl.isLoginPending();
    if (debug) {
      LogUtils.logVerbose("UPortfolio.requestPartitionExpandCollapse() expandPartitionRowId=" + expandPartitionRowId + "; collapsePartitionRowId=" + collapsePartitionRowId );
    }
    
    if (subscription == null)
    {
      LogUtils.logFailure("PartitionExpandCollapse attempt on unsubscribed portfolio!");
    }
    else
    {
      // Stays null for a pure collapse, so that request carries no holder id.
      String positionsHolderId = null;
      PartitionTree partitionHolder = getPartitionHolder();
      // Without a partition tree in the session nothing is sent at all.
      if (partitionHolder != null) {

        if (expandPartitionRowId == null) {
          if (collapsePartitionRowId == null) {
            LogUtils.logFailure("requestPartitionExpandCollapse error. both are null: expandPartitionRowId=" + expandPartitionRowId + "; collapsePartitionRowId=" + collapsePartitionRowId );
            return;
          }
          // collapse only 
          if (debug) {
            LogUtils.logVerbose(" just collapsing collapsePartitionRowId=" + collapsePartitionRowId);
          }
          // A collapse is announced to listeners right away; an unknown row id only skips that
          // notification, and the request is still sent.
          Position partition = partitionHolder.findPartition(collapsePartitionRowId);
          if (partition!=null) {
            notifyPartitionRemoved(partition);
          }
        }
        else {
          Position expandPartition = partitionHolder.findPartition(expandPartitionRowId);
          if (expandPartition==null) {
            LogUtils.logFailure("requestPartitionExpandCollapse error. not found partition with expandPartitionRowId=" + expandPartitionRowId );
            return;
          }
          if (debug) {
            LogUtils.logVerbose(" partition=" + expandPartition);
          }
          
          // A closed partition becomes the new positions holder: its own row id is sent as holder
          // id instead of the tree's current one.
          boolean changePartitionHolder = expandPartition.isClosed(); 
          
          positionsHolderId = partitionHolder.getPositionsHolderId();
          
          if (debug) {
            LogUtils.logVerbose(" changePartitionHolder=" + changePartitionHolder + "; positionsHolderId=" + positionsHolderId);
          }
          
          if (debug) {
            LogUtils.logVerbose("  expandPartitionRowId=" + expandPartitionRowId + "; collapsePartitionRowId=" + collapsePartitionRowId );
          }

          if (changePartitionHolder) {
            positionsHolderId = expandPartitionRowId;
          }
        }
        
        MainProcessor h = processor;
        // When the holder id matches the expanded row, the processor is reset so rows are awaited
        // as a new snapshot; this also covers an open partition that already is the holder.
        if (positionsHolderId!=null && LogUtils.codeMatches(positionsHolderId, expandPartitionRowId) && h != null) {
          h.reset();
        }
        sendExpandCollapse(h, positionsHolderId, expandPartitionRowId, collapsePartitionRowId);
      }
    }
  }

  /**
   * Requests toggling the visibility of a row.
   */
  public void requestVisibilityToggle(String memoPartitionRowId, String shadyRowsMemoStr)
  {

    if (TradingControl.isLoginPending()) {
      LogUtils.logVerbose("UPortfolio.requestVisibilityToggle() rowId=" + memoPartitionRowId + "; partitionFlags=" + shadyRowsMemoStr );
    }
    
    if (subscription == null)
    {
      LogUtils.logFailure("VisibilityToggle attempt on unsubscribed portfolio!");
    }
    else
    {
      sendRequest(UPortfolioMessage.createPartitionFlagsRequest(this.portfolioType, memoPartitionRowId, shadyRowsMemoStr));
    }

  }

  /**
   * Sends a copy of all stored positions to the listeners.
   */
  private void notifyPositionsChanged(final boolean fullSnapshot)
  {

    ListenerList<PortfolioListener> listeners = this.listeners; // thread safety
    if (listeners != null)
    {
      final int _viewportPos = this.storage.getViewportStart();

      List<PartitionNode> positions = this.storage.getPositions();

      // Listeners receive the Orders produced by snapshot() rather than the nodes, in one array
      // shared by all listeners.
      Order[] p = new Order[positions.size()];
      for (int i = 0; i < positions.size(); i++)
      {
        p[i] = positions.get(i).snapshot();
      }

      final Order[] items = p;

      listeners.dispatch(new ListenerList.Callback()
      {
        @Override
        public void invoke(Object listener)
        {
          ((PortfolioListener) listener).setItems(Portfolio.this, items, _viewportPos,fullSnapshot);

        }
      });

    }
  }

  /**
   * Used for A (insert) messages; hands the row to each listener's setItem.
   */
  private void notifyPositionUpdated(final Order position, final int index)
  {

    ListenerList<PortfolioListener> listeners = this.listeners; // thread safety
    if (listeners != null)
    {
      listeners.dispatch(new ListenerList.Callback()
      {
        @Override
        public void invoke(Object l)
        {
          ((PortfolioListener) l).setItem(Portfolio.this, position, index);
        }

      });
    }
  }

  /**
   * Carries either the updated and cleared indices of an M move or the edge rows whose live flag
   * flipped in flushPending.
   */
  private void notifyMove(final ColumnSet columnSet)
  {

    ListenerList<PortfolioListener> listeners = this.listeners; // thread safety
    if (listeners != null)
    {
      listeners.dispatch(new ListenerList.Callback()
      {

        @Override
        public void invoke(Object listener)
        {
          ((PortfolioListener) listener).setColumns(Portfolio.this, columnSet);

        }
      });
    }
  }

  /**
   * Used for P and for plain row updates; hands the row to each listener's updateItem.
   */
  private void notifyPositionAdded(final Order position, final int index)
  {
    ListenerList<PortfolioListener> listeners = this.listeners; // thread safety
    if (listeners != null)
    {
      listeners.dispatch(new ListenerList.Callback()
      {
        @Override
        public void invoke(Object listener)
        {
          ((PortfolioListener) listener).updateItem(Portfolio.this, position, index);
        }
      });
    }

  }

  /**
   * Used for D messages after the row has been removed; index is the position the row had.
   */
  private void notifyPositionRemoved(final int index)
  {

    ListenerList<PortfolioListener> listeners = this.listeners; // thread safety
    if (listeners != null)
    {

      listeners.dispatch(new ListenerList.Callback()
      {
        @Override
        public void invoke(Object listener)
        {
          ((PortfolioListener) listener).setPosition(Portfolio.this, index);
        }
      });
    }

  }

  /**
   * Called for a collapse before the expand/collapse request is sent.
   */
  private void notifyPartitionRemoved(final Position memoPartition)
  {
    ListenerList<PortfolioListener> listeners = this.listeners; // thread safety
    if (listeners != null)
    {
      listeners.dispatch(new ListenerList.Callback()
      {
        @Override
        public void invoke(Object listener)
        {
          ((PortfolioListener) listener).updatePartition(Portfolio.this, memoPartition);
        }
      });
    }

  }

  /**
   * critical is true only for a failed response whose session value is J.
   */
  private void notifyPortfolioError(final String message, final boolean critical)
  {

    ListenerList<PortfolioListener> listeners = this.listeners; // thread safety
    if (listeners != null)
    {
      listeners.dispatch(new ListenerList.Callback()
      {
        @Override
        public void invoke(Object listener)
        {
          ((PortfolioListener) listener).setFlag(message, critical);
        }
      });
    }

  }

  /**
   * Sent when requestFullSynch is called with notifyUIList set.
   */
  private void notifyFullSynch()
  {
    ListenerList<PortfolioListener> listeners = this.listeners; // thread safety
    if (listeners != null)
    {
      listeners.dispatch(new ListenerList.Callback()
      {
        @Override
        public void invoke(Object listener)
        {
          ((PortfolioListener) listener).refresh();
        }
      });
    }
  }

  private void notifyViewportMoved(final Integer sortIndex)
  {
    ListenerList<PortfolioListener> listeners = this.listeners; // thread safety
    if (listeners != null)
    {
      listeners.dispatch(new ListenerList.Callback()
      {
        @Override
        public void invoke(Object listener)
        {
          ((PortfolioListener) listener).setSortIndex(Portfolio.this, sortIndex);
        }
      });
    }
  }

  private void notifyPartitionUpdated(final Position partition)
  {
    ListenerList<PortfolioListener> listeners = this.listeners; // thread safety
    if (listeners != null)
    {
      listeners.dispatch(new ListenerList.Callback()
      {
        @Override
        public void invoke(Object listener)
        {
          ((PortfolioListener) listener).setPartition(Portfolio.this, partition);
        }
      });
    }
  }

  /**
   * Sent as false after an M move, and as true from flushPending only when clamping moved the
   * viewport start.
   */
  private void notifyLoaded(final boolean loaded)
  {
    ListenerList<PortfolioListener> listeners = this.listeners; // thread safety
    if (listeners != null)
    {
      listeners.dispatch(new ListenerList.Callback()
      {
        @Override
        public void invoke(Object listener)
        {
          ((PortfolioListener) listener).setLive(loaded);
        }
      });
    }
  }

  /**
   * Back-end(server)-to-portfolio synch.
   */
  private class MainProcessor implements MessageCallback
  {

    /**
     * Set once an account-flagged S or T message arrives; until then every message except Z
     * returns after its partition updates.
     */
    private volatile boolean snapshotReceived;
    /**
     * True from requestFullSynch until an F message arrives; other messages in between are
     * dropped.
     */
    private volatile boolean fullSynchRequested;

    /**
     * Clears the snapshot and full-synch state.
     */
    void reset()
    {
      snapshotReceived = false;
      fullSynchRequested = false;
    }

    /*
     * Applies a server portfolio message to the storage and notifies the listeners; a generation gap triggers a
     * full synch request.
     */
    @Override
    public void onMessage(UPortfolioResponse response)
    {
      
      List orders = response.getOrders();
      final String sessionValue = response.getSessionValue();
      Integer genId = response.getSortIndex(); // Means GenId in case of server
                                               // response
      List partitions = response.getNestedPositions();
      // -1 marks a missing partition list, and only in the log lines.
      int partitionsNum = (partitions == null) ? -1 : partitions.size();

      final boolean debug = TradingControl.isLoginPending();
      
      // Z carries a partition tree: it replaces the session tree and sends listeners a full
      // snapshot, without waiting for or setting snapshotReceived, and then still runs the shared
      // handling below.
      if (LogUtils.codeMatches(sessionValue, "Z"))
      {
        if (debug) {
          LogUtils.logVerbose("UPortfolioMainProcessor.onPortfolio(SUB_TYPE_PARTITION_TREE) partitionsNum=" + partitionsNum);
          LogUtils.logVerbose(" partitions=" + partitions);
        }

        storePartitions(response);

        storePositionsHolder(response);
        notifyPositionsChanged(true);
      }
      else
      {

        PartitionTree partitionHolder = getPartitionHolder();

        boolean updated = false;
        // Each nested position is merged into the shared tree; only those for which
        // updatePartition returns a result are passed to listeners.
        if (partitions != null && partitionHolder != null)
        {
          if (debug) {
            LogUtils.logVerbose("UPortfolioMainProcessor.onPortfolio() update for partitions: partitionsNum=" + partitionsNum);
            LogUtils.logVerbose(" partitions=" + partitions);
          }

          Iterator i = partitions.iterator();
          while (i.hasNext())
          {
            Position partition = (Position) i.next();
            Position updateResult = partitionHolder.updatePartition(partition);
            if (updateResult != null)
            {
              notifyPartitionUpdated(updateResult);
              updated = true;
            }
          }
        }

        if (!snapshotReceived)
        {
          // Since && binds tighter than ||, only an account-flagged S or T gets past; anything
          // else returns here, after the partition updates above.
          if (!response.isAccountFlag() || !LogUtils.codeMatches(sessionValue, "S") && !LogUtils.codeMatches(sessionValue, "T"))
          {
            // Wait for snapshot...
            if (!updated)
              LogUtils.logVerbose("Ignored - waiting for snapshot!");
            return;
          }
          snapshotReceived = true;
        }

        // E only refreshes the positions holder id and then continues to the shared handling
        // below.
        if (LogUtils.codeMatches(sessionValue, "E"))
        {
          storePositionsHolder(response);
        }

      }

      if (LogUtils.codeMatches(sessionValue, "F"))
      {
        // F resets the generation, so the check below adopts this message's genId as the new base.
        storage.clearGenId();
      }

      final boolean _fullSynchRequested = fullSynchRequested; // To avoid 2
                                                              // additional
                                                              // volatile reads
      // ...gap in messages requires immediate full synch. request
      if (genId != null)
      {
        // D and A must advance the generation by exactly one modulo 10, and every other message
        // must repeat it. Example: stored 9, an A with 0 passes, an A with 1 fails.
        boolean moveGen = LogUtils.codeMatches(sessionValue, "D") || LogUtils.codeMatches(sessionValue, "A");
        boolean gCheck = storage.checkGenId(genId, moveGen);

        // A gap starts a full synch and drops this message; while one is pending, failed checks
        // fall through to the filter below, which drops anything but F.
        if (!gCheck && !_fullSynchRequested)
        {
          requestFullSynch(true);
          return;
        }
      }

      if (_fullSynchRequested && !LogUtils.codeMatches(sessionValue, "F"))
      {
        LogUtils.logVerbose("Ignored - fullSynchRequested");
        return;
      }
      // Reached by F, or when no full synch was pending.
      fullSynchRequested = false;

      // orders must be non-null here, since even responses without rows call size().
      final int listSize = orders.size();

      // Read as (account flag and S) or F or T; F and T need no account flag.
      if (response.isAccountFlag() && LogUtils.codeMatches(sessionValue, "S") || LogUtils.codeMatches(sessionValue, "F")
          || LogUtils.codeMatches(sessionValue, "T"))
      {
        Integer viewportPosition = response.getViewportPosition();
        // An empty list forces page size 0, so replaceItems builds an empty row list.
        Integer pageSize = (listSize > 0) ? response.getPageSize() : Integer.valueOf(0);

        if (viewportPosition != null && pageSize != null)
        {
          // For T, rows with known keys are updated first; if that fails, replaceItems is tried
          // again with the same list.
          if (LogUtils.codeMatches(sessionValue, "T") && storage.updateItems(orders, viewportPosition, pageSize))
          {
            storePartitions(response);

            storePositionsHolder(response);
            notifyPositionsChanged(false);
          }
          else if (storage.replaceItems(orders, viewportPosition, pageSize))
          {
            storePartitions(response);

            storePositionsHolder(response);
            notifyPositionsChanged(false);
          }
          else
          {
            // Goes through the failure callback with a null response, so the error reaches
            // listeners as non-critical.
            onMessage(AppStrings.translate(AppStrings.DATA_PROCESSING_ERROR), null);
          }
        }
        else
        {
          LogUtils.logFailure("Missing viewport position or list size! viewportPosition=" + viewportPosition + "; listSize=" + pageSize);
          onMessage(AppStrings.translate(AppStrings.DATA_PROCESSING_ERROR), null);
        }
      }
      else if (response.isAccountFlag() && LogUtils.codeMatches(sessionValue, "J"))
      {
        Integer sortIndex = response.getViewportPosition();
        notifyViewportMoved(sortIndex);
      }
      else if (LogUtils.codeMatches(sessionValue, "M"))
      {
        try
        {
          Integer viewportPos = response.getViewportPosition();
          if (viewportPos == null)
          {
            LogUtils.logFailure("Move viewport missing pos!");
            onMessage(AppStrings.translate(AppStrings.DATA_PROCESSING_ERROR), null);
            return;
          }
          int _viewportPos = viewportPos.intValue();

          // Storage flips the live flags for the new window and returns the indices that left it,
          // or null.
          int[] clearedSet = storage.moveViewport(_viewportPos);

          int[] updatedSet = new int[listSize];

          for (int w = 0; w < listSize; w++)
          {
            Order order = (Order) orders.get(w);
            // Each order carries its absolute row index in getSubsystem; a bad number or an
            // out-of-range index throws and ends in the catch below.
            int index = Integer.parseInt(order.getSubsystem());
            storage.updateAt(order, index);
            updatedSet[w] = index;
          }

          // Listeners get one ColumnSet with the updated and cleared indices, followed by
          // setLive(false).
          ColumnSet columnSet = new ColumnSet(updatedSet, clearedSet, Portfolio.this);
          notifyMove(columnSet);
          notifyLoaded(false);
        }
        catch (Exception e)
        {
          LogUtils.logError("Failed to process portfolio move!", e);
          notifyPortfolioError(AppStrings.translate(AppStrings.DATA_PROCESSING_ERROR), false);
        }
      }
      else if (listSize > 0)
      {
        try
        {

          PartitionTree partitionHolder = getPartitionHolder();
          // Row updates are dropped while a partition tree exists but has no holder id yet; with
          // no tree at all they are applied.
          if (partitionHolder != null && partitionHolder.getPositionsHolderId() == null)
          {
            LogUtils.logVerbose("ignored positions update - no storage or no positionsHolder. " + orders);
          }
          else
          {
            Iterator it = orders.iterator();
            while (it.hasNext())
            {
              final Order order = (Order) it.next();
              final int index = Integer.parseInt(order.getSubsystem());
              // P and any other value replace the row in place; D removes and A inserts, after
              // which flushPending checks the live edges and clamps the viewport.
              if (LogUtils.codeMatches(sessionValue, "P"))
              {

                final PartitionNode partition = storage.updateAt(order, index);

                Order p = partition.snapshot();
                notifyPositionAdded(p, index);
              }
              else if (LogUtils.codeMatches(sessionValue, "D"))
              {
                // Later rows move up by one, so further orders in the same message index into the
                // shifted list.
                storage.removeAt(index);
                notifyPositionRemoved(index);
                flushPending();
              }
              else if (LogUtils.codeMatches(sessionValue, "A"))
              {
                // Later rows move down by one; the new row is live only if its index falls inside
                // the live window.
                PartitionNode partition = storage.insertItem(order, index, genId);
                Order p = partition.snapshot();
                notifyPositionUpdated(p, index);
                flushPending();
              }
              else
              {
                final PartitionNode partition = storage.updateAt(order, index);
                notifyPositionAdded(partition.snapshot(), index);
              }
            }
          }
        }
        catch (Exception e)
        {
          LogUtils.logError("Failed to process portfolio update!", e);
          notifyPortfolioError(AppStrings.translate(AppStrings.DATA_PROCESSING_ERROR), false);
        }
      }
      else
      {
        if (listSize == 0 && LogUtils.codeMatches(sessionValue, "D"))
        {
          // An empty D clears all rows and sends an empty list; with no rows flushPending then
          // sends nothing more.
          storage.clear();
          notifyPositionsChanged(false);
          flushPending();
        }
      }

    }

    private void storePartitions(UPortfolioResponse response)
    {

      // The tree is replaced only when nested positions are present; callers run
      // storePositionsHolder right after, which puts the response's holder id on the new tree.
      List<Position> p = response.getNestedPositions();
      if (p != null)
      {
        getSession().setPartitionHolder(new PartitionTree(p));
      }

    }

    private void storePositionsHolder(UPortfolioResponse response)
    {
      PartitionTree partitionHolder = getPartitionHolder();
      if (partitionHolder != null)
      {
        String positionsHolderId = response.getFilter();
        // A filter without text leaves the current holder id in place.
        if (LogUtils.hasText(positionsHolderId))
        {
          partitionHolder.setPositionsHolderId(positionsHolderId);
        }
      }
    }

    private void flushPending()
    {
      // The start is compared before and after buildSnapshot, whose clamp may move it, to decide
      // whether listeners get setLive(true).
      int lastStart = storage.getViewportStart();
      ColumnSet cl = storage.buildSnapshot();
      if (cl != null)
      {
        notifyMove(cl);
      }
      if (lastStart != storage.getViewportStart())
        notifyLoaded(true);

    }

    @Override
    public void onMessage(String statusMsg, UPortfolioResponse response)
    {
      LogUtils.logFailure("UPortfolioProcessor  failed!:" + statusMsg);

      // Internal calls pass a null response and so are never reported as critical.
      notifyPortfolioError(statusMsg, response != null && LogUtils.codeMatches(response.getSessionValue(), "J"));
    }

    /**
     * Requesting full synch.
     * fullSynchRequested marks that the full synch response has not yet been received.
     * 
     * @param notifyUIList -
     *          notify UI list
     */
    private void requestFullSynch(boolean notifyUIList)
    {
      LogUtils.logVerbose("requestFullSynch() notify=" + notifyUIList);

      // Set before sending, so responses already in flight are dropped until the F reply.
      fullSynchRequested = true;
      if (notifyUIList)
        notifyFullSynch();

      // The fetch asks for the current viewport start with the stored sort order and direction.
      UPortfolioMessage message = UPortfolioMessage.createFetchRequest(portfolioType, storage.getViewportStart(), sortingType, reverseSort);
      sendRequest(message);
    }

  }

  /**
   * Main storage, de facto "model", although not "immutable".
   */

  private static class Storage
  {
    /**
     * Rows by absolute position; getPositions and updateAt read it without the lock, while
     * replaceItems and clear replace it whole.
     */
    private List<PartitionNode> positions = new ArrayList<PartitionNode>(); // model
    /**
     * Handed to every PartitionNode created here and never cleared by this class; updateItems
     * looks rows up in it by order key.
     */
    private Map<String, PartitionNode> positionsByKey = new HashMap<String, PartitionNode>();

    private int                 viewportStart = 0;
    /**
     * Stays 1 until subscribe sets it; it sizes the live window, which starts one height above the
     * viewport start and ends two heights after it.
     */
    private int                 viewportHeight = 1;

    /**
     * Last accepted generation, or null when the next one is adopted without a check.
     */
    private Integer             genId = null;

    /**
     * Guards list swaps, structural changes and the viewport start, so they are always read
     * together.
     */
    private final Object        lock = new Object();

    void setViewportHeight(int viewportHeight)
    {
      this.viewportHeight = viewportHeight;
    }

    List<PartitionNode> getPositions()
    {
      return positions;
    }

    int getViewportStart()
    {
      return viewportStart;
    }

    void clear()
    {
      // Only the row list is replaced; viewport start, key map and generation id stay as they are.
      synchronized (lock)
      {
        positions = new ArrayList<PartitionNode>();
      }
    }

    /**
     * Updates the known rows by key, then replaces the stored items.
     */
    boolean updateItems(List<Order> list, int viewportStart, int viewportSize)
    {

      // Rows already known by key get the new data before replaceItems rebuilds the list from
      // scratch.
      for (Order order : list) {
        PartitionNode p = positionsByKey.get(order.getKey());
        if (p!=null) {
          // update non-live part of rows
          p.update(order);
        }
        
      }

      
      return replaceItems(list, viewportStart, viewportSize);
    }

    @Override
    public String toString()
    {
      return "Storage[m_viewportStart=" + viewportStart + ", m_viewportHeight=" + viewportHeight + "]";
    }

    boolean replaceItems(List<Order> list, int viewportStart, int viewportSize)
    {

      // startIdx is the absolute index of the first order, read from its serverId tag; an empty
      // list leaves -1, which matches no slot.
      int startIdx = -1;
      try
      {
        if (!list.isEmpty())
        {
          Order order = list.get(0);
          startIdx = Integer.parseInt(FixTags.serverId.getValue(order));
        }
      }
      catch (NumberFormatException e)
      {
        LogUtils.logFailure("Failed to parse position index!");
        return false;
      }

      int compactedSize = list.size();

      // Live area optimization
      int liveStart = liveStart(viewportStart, viewportSize, viewportHeight);
      // The live window is computed with the page size as list length. Example: start 5, height 2,
      // size 10 gives live rows 3..8.
      int liveEnd = liveEnd(viewportStart, viewportSize, viewportHeight);

      List<PartitionNode> n = new ArrayList<PartitionNode>(viewportSize);

      // Builds exactly viewportSize slots; orders fill slots startIdx..startIdx+n-1, the rest get
      // empty nodes, and orders past the last slot are left out. Example: size 10, startIdx 3,
      // four orders fill slots 3..6.
      for (int i = 0; i < viewportSize; i++)
      {
        boolean live = i >= liveStart && i <= liveEnd;

        Order o = null;
        if (i >= startIdx && i <= (startIdx + compactedSize - 1))
        {
          o = list.get(i - startIdx);
        }

        n.add(new PartitionNode(o, live, positionsByKey));
      }

      // List and start are swapped together under the lock, so isInLiveArea never sees one without
      // the other.
      synchronized (lock)
      {
        this.viewportStart = viewportStart;
        this.positions = n;
      }
      // Clearing the generation lets the next checked message set the new base.
      clearGenId();
      return true;
    }

    /**
     * Inserts at offset and "pushes down" the rest.
     * 
     * @param i
     *          offset of the inserted item
     */
    PartitionNode insertItem(Order order, int i, Integer growFactor)
    {

      int size = -1;
      int vStart = -1;

      PartitionNode inserted = new PartitionNode(order, true, positionsByKey);
      synchronized (lock)
      {
        positions.add(i, inserted);

        size = positions.size();
        vStart = viewportStart;
      }

      // clear if not in live area
      int liveStart = liveStart(vStart, size, viewportHeight);
      // The window uses the size after insertion. Example: start 0, height 10, 30 rows give 0..19,
      // so a row inserted at 25 is not live.
      boolean liveA = i <= liveEnd(vStart, size, viewportHeight) && i >= liveStart;
      if (!liveA)
      {
        inserted.setLive(false);
      }

      if (TradingControl.isLoginPending()) {
        LogUtils.logValue("Position " + i + " added as live=" + liveA, true);
      }

      return inserted;
    }

    void removeAt(int index)
    {
      synchronized (lock)
      {
        // An out-of-range index throws, and onMessage catches it and reports an error.
        positions.remove(index);
      }
    }

    /**
     * Updates the live flags around the edges of the live area and clamps the viewport.
     * 
     * @return the rows whose live flag changed, or null if none changed.
     */
    private ColumnSet buildSnapshot()
    {

      ColumnSet nCl = null;

      // An empty list returns before clamping, so the viewport start stays unchanged.
      if (positions.size() == 0)
      {
        return nCl;
      }

      List<Order> ordernCl = new ArrayList<Order>(4);

      List<Integer> indexnCl = new ArrayList<Integer>(4);

      synchronized (lock)
      {

        int size = positions.size();
        int viewportPos = viewportStart;

        int liveStart = liveStart(viewportPos, size, viewportHeight);

        int liveEnd = liveEnd(viewportPos, size, viewportHeight);

        // The rows just outside the window must be non-live and its first and last rows live; only
        // these four rows are checked and flipped.
        if (liveStart > 0)
        {
          collectChange(positions.get(liveStart - 1), liveStart - 1, ordernCl, indexnCl, false);
        }
        if (liveEnd < size - 1)
        {
          collectChange(positions.get(liveEnd + 1), liveEnd + 1, ordernCl, indexnCl, false);
        }

        collectChange(positions.get(liveStart), liveStart, ordernCl, indexnCl, true);
        collectChange(positions.get(liveEnd), liveEnd, ordernCl, indexnCl, true);

        if (TradingControl.isLoginPending()) {
          LogUtils.logValue("LStart:" + liveStart + " lEnd:" + liveEnd + " size:" + size, true);
        }
      }

      if (ordernCl.size() > 0)
      {
        Order[] np = new Order[ordernCl.size()];
        int[] n = new int[indexnCl.size()];
        for (int i = 0; i < n.length; i++)
        {
          np[i] = ordernCl.get(i);
          n[i] = indexnCl.get(i).intValue();
        }

        nCl = new ColumnSet(n, np);
      }
      else
      {
        nCl = null;
      }

      // Clamping happens after the edges were computed from the unclamped start.
      clampViewport();
      return nCl;
    }

    /**
     * Flips the live flag of the node and records it, only if it differs from the given flag.
     * 
     * @return the node, or null if nothing changed
     */
    private PartitionNode collectChange(PartitionNode node, int index, List<Order> ordernCl, List<Integer> indexnCl, boolean flag)
    {

      if (node.isLive() != flag)
      {

        node.setLive(!node.isLive());
        ordernCl.add(node.snapshot());
        indexnCl.add(new Integer(index));
      }
      else
      {
        return null;
      }
      return node;
    }

    private boolean clampViewport()
    {

      boolean ret = true;
      boolean clamped = false;
      synchronized (lock)
      {
        int size = positions.size();
        // Example: 20 rows, height 10, start 15 becomes 10 and returns true; 5 rows give -5, then
        // 0, also true; start 4 with 20 rows returns false.
        if (viewportStart > size - viewportHeight)
        {
          viewportStart = size - viewportHeight;
          clamped = true;
        }
        if (viewportStart < 0)
        {
          viewportStart = 0;
        }
        else
        {
          ret = clamped;
        }

      }
      return ret;
    }

    // --- Advanced methods

    public void clearGenId()
    {
      genId = null;
    }

    boolean checkGenId(Integer is, boolean check)
    {

      // The first value after a reset is adopted without any check.
      if (genId == null)
      {
        genId = is;
        return true;
      }

      boolean ret = true;

      if (check)
      {
        // A failed check keeps the stored value, so the next message is compared with the same
        // base.
        int intE = (genId.intValue() + 1) % 10;
        if (is.intValue() == intE)
        {
          genId = is;
        }
        else
        {
          LogUtils.logVerbose("GenId failed exp:" + intE + " inc:" + is);
          ret = false;
        }
      }
      else
      {
        // Messages that do not advance must carry exactly the stored generation.
        ret = is.intValue() == genId.intValue();
        if (!ret)
        {
          LogUtils.logVerbose("GenId failed eq:" + genId + " inc:" + is);
        }
      }

      return ret;
    }

    PartitionNode updateAt(Order order, int index)
    {
      // get throws on an out-of-range index, which the caller in onMessage catches.
      PartitionNode node = positions.get(index);

      boolean wasEmpty = node.isEmpty2();

      node.update(order, positionsByKey);

      boolean isEmtty = node.isEmpty2();
      // The session is told only when this update turns a non-empty node empty; a node that stays
      // empty or fills up sends nothing.
      if (isEmtty && !wasEmpty)
      {
        getSession().notifyPartitionChanged(node.getSize(), node.getName());
      }

      return node;
    }

    int[] moveViewport(int newStart)
    {
      synchronized (lock)
      {
        // Both windows use the current list size; only the start changes.
        int previousSize = positions.size();
        
        // Calc previous live area
        int previousLiveStart = liveStart(viewportStart, previousSize, viewportHeight);
        int previousLiveEnd = liveEnd(viewportStart, previousSize, viewportHeight);

        // Set new viewport start
        this.viewportStart = newStart;

        // Calc new live area
        int currentLiveStart = liveStart(viewportStart, previousSize, viewportHeight);
        int currentLiveEnd = liveEnd(viewportStart, previousSize, viewportHeight);

        // Find the range of items to clear
        int clearedStart = clampStart(previousLiveStart, currentLiveStart, currentLiveEnd, previousSize);
        int clearedEnd = clampEnd(previousLiveEnd, currentLiveStart, currentLiveEnd);

        int setSize = (clearedEnd - clearedStart) + 1;

        int[] clearedSet = null;
        // If the new window covers both old edges, start exceeds end and null is returned, and the
        // clearing loop never runs.
        if (setSize > 0)
        {
          clearedSet = new int[setSize];
        }

        for (int i = clearedStart; i <= clearedEnd; i++)
        {
          positions.get(i).setLive(false);
          clearedSet[i - clearedStart] = i;
        }
        for (int i = currentLiveStart; i <= currentLiveEnd; i++)
        {
          positions.get(i).setLive(true);
        }
        return clearedSet;
      }
    }

    // Start of the cleared range: moves past the new live area if the old start lies inside it.
    private int clampStart(int liveStart, int newLiveStart, int newLiveEnd, int size)
    {
      int clamped = (liveStart >= newLiveStart && liveStart <= newLiveEnd) ? Math.min(size, newLiveEnd + 1) : liveStart;
      return clamped;
    }

    // End of the cleared range: moves before the new live area if the old end lies inside it.
    private int clampEnd(int liveEnd, int newLiveStart, int newLiveEnd)
    {
      return (liveEnd >= newLiveStart && liveEnd <= newLiveEnd) ? Math.max(0, newLiveStart - 1) : liveEnd;
    }

    
    /**
     * A start past the list is first pulled back to the last row. With start v and height h the
     * window is v-h..v+2h-1, floored at 0 and capped at the last row.
     */
    static int liveStart(int currentViewport, int currentLength, int currentHeight) {
      if (currentViewport>=currentLength) {
        currentViewport = (currentLength-1);
      }
      return Math.max(0, currentViewport - currentHeight);
    }
    
    static int liveEnd(int currentViewport, int currentLength, int currentHeight) {
      // The cap is length-1, so an empty list yields the range 0..-1, which holds no rows.
      return Math.min(currentViewport + currentHeight - 1 + currentHeight, currentLength - 1);
    }
    
    boolean isInLiveArea(int newViewportPos)
    {
      int currentLength;
      int currentViewport;
      int currentHeight;

      synchronized (lock)
      {
        currentLength = positions.size();
        currentViewport = viewportStart;
        currentHeight = viewportHeight;
      }

      boolean debug = TradingControl.isLoginPending();

      if (debug) {
        LogUtils.logVerbose("inLiveArea(newViewportStart=" + newViewportPos + ") storageSize=" + currentLength + "; storageViewportPos=" + currentViewport + "; storageViewportHeight=" + currentHeight);
      }

      int liveEnd = liveEnd(currentViewport, currentLength, currentHeight);
      int newLiveEnd = liveEnd(newViewportPos, currentLength, currentHeight);

      int liveStart = liveStart(currentViewport, currentLength, currentHeight);

      if (debug) {
        LogUtils.logVerbose(" liveEnd=" + liveEnd + "; newLiveEnd=" + newLiveEnd + "; liveStart=" + liveStart);
      }

      // Inside when the new start is not before the live start and is either at most liveEnd minus
      // height or leaves the live end unchanged. Example: 100 rows, height 10, start 20: 25 is
      // inside, 31 and 5 are not; with 40 rows 35 is inside because the end stays 39.
      boolean ret = !(newViewportPos < liveStart || newViewportPos > liveEnd - currentHeight && liveEnd != newLiveEnd);

      if (TradingControl.isLoginPending()) {
        LogUtils.logValue("In live area: " + ret + " nViewport" + newViewportPos + " oldV:" + currentViewport + " liveS:" + liveStart + " liveE" + liveEnd, true);
      }

      return ret;
    }

    public void decrementGenId()
    {
      // With no generation stored it sets 5; otherwise it steps back one, so a checked message
      // repeating the current generation passes next. Example: stored 3 becomes 2, and an A with 3
      // is then accepted.
      if (genId == null)
      {
        genId = new Integer(5);
      }
      else
      {
        genId = new Integer(genId.intValue() - 1);
      }
    }

  }

  @Override
  public String toString()
  {
    return "UPortfolio [mode=" + mode + ", account=" + account + ", portfolioType=" + portfolioType + ", sortingType=" + sortingType + ", reverseSort=" + reverseSort + "]";
  }

  public void refresh()
  {
    // Does nothing before subscribe; otherwise it starts a full synch with listener notification,
    // and row messages are dropped until the F reply.
    if (processor != null)
    {
      processor.requestFullSynch(true);
    }

  }

  /**
   * Steps the expected generation id back.
   */
  public void retryGenId()
  {
    // storage exists only after subscribe has run.
    storage.decrementGenId();
  }

}
