/*
 * Keeps one active chart series and fans its updates out to every subscribed listener. globalId
 * describes the current request, with a pan request chained through its next link, and each
 * listener gets a TimeSeriesReplayProcessor holding a copy of that id. responseListener routes
 * each server reply to the processors whose ids match. The first matching processor applies the
 * reply to the shared uiData/tickData: a snapshot, a pan merge or a tick. Every matching processor
 * then pushes a wrapper of tickData to its listener. Snapshots for long-bar keys go into a
 * five-entry LRU cache that subscribeWithKey reads first, and removing the last listener sends a
 * reset request and clears memory.
 */
package timeseries;

import app.Factory;
import app.LogUtils;
import app.LruCache;
import app.ThrottledLogger;
import chart.FixDate;
import chart.TimeSeriesKey;
import contract.ComboContract;
import messages.Message2;
import messages.core.FixTags;
import pricing.TradingControl;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class owns and manipulates the actual time series of data.
 *
 * This class is thread safe.
 */
public class TimeSeriesManager implements TimeSeriesHolder {
  private static final ThrottledLogger LOG = new ThrottledLogger("35=w TimeSeriesManager: ");
  private static TimeSeriesManager instance;
  /**
   * Monitor for the synchronized blocks that read or replace globalId and the data fields; some
   * accessors below read those fields without it.
   */
  private final Object lock = new Object();
  /**
   * Maps a TimeSeriesKey to the TimeSeriesData last stored for it; entries are added only by
   * setUiData when needsRerequest allows.
   */
  private LruCache cache = new LruCache(5);//TODO check cache size
  /**
   * Null after a clear; setKeyData either replaces it or hangs a pan id on its next link.
   */
  private TimeSeriesId globalId;
  /**
   * At most one processor per listener, since addProcessor drops an earlier one for the same
   * callback; the copy-on-write list lets the response handler iterate while subscribers are added
   * or removed.
   */
  private CopyOnWriteArrayList<TimeSeriesReplayProcessor> processors = new CopyOnWriteArrayList<>();
  private TimeSeriesData uiData;
  private TimeSeriesData tickData;
  /**
   * Tick number of the last tick stored by setTickData; onMessage copies it into appliedTick once
   * a reply is handled, and isNextTick compares the two.
   */
  private Long latestTick;
  private Long appliedTick;
  /**
   * Raised just before a new series request is sent and lowered by a failure or by a reply
   * carrying a request id; while it is raised, uncached pans are dropped.
   */
  private boolean waitingForData;

  private final ResponseHandler responseListener = new ResponseHandler() {

    @Override
    public void onBarResponse(String message, String reqId, String serverId, Integer barCount) {
      waitingForData = false;
      boolean known = false;
      for (TimeSeriesReplayProcessor processor : processors) {
        known |= processor.handleFailure(message, reqId, serverId);
      }
      if (!known) {
        LOG.logTrace("Processor for failure not found! request:" + reqId + " serverId:" + serverId);
      }
    }

    @Override
    public void onMessage(StudyInfo reply) {
      // Tick replies have no request id (see processMessage), so only answers to a request end the
      // wait.
      if (reply.getRequestId() != null) {
        waitingForData = false;
      }
      boolean known = false;
      for (TimeSeriesReplayProcessor processor : processors) {
        if (processor.idsMatch(reply.getRequestId(), reply.getServerId())) {
          // processMessage always returns true, so only the first matching processor applies the
          // reply to the shared data; each later match only pushes the result.
          if (!known && processor.processMessage(reply)) {
            known = true;
          }
          processor.pushUpdate();
        }
      }
      if (!known) {
        LOG.logTrace("Processor for incoming not found! request:" + reply.getRequestId() + " serverId:"
            + reply.getServerId());
      }
      // Marks the current latestTick as applied, so isNextTick turns false for that number until
      // setTickData stores a newer one.
      appliedTick = latestTick;
    }
  };

  private TimeSeriesManager() {
  }

  private Long getLatestTick() {
    return latestTick;
  }

  private TimeSeriesData getUiData() {
    return uiData;
  }

  private TimeSeriesData getTickData() {
    return tickData;
  }

  private static TradingControl getDataFeed() {
    return TradingControl.getInstance();
  }

  /**
   * Creates the instance on the first call; a later call logs a failure and returns the existing
   * instance.
   */
  public static TimeSeriesManager getInstance() {
    if (instance != null) {
      LogUtils.logFailure("Duplicate TimeSeriesManager init call!");
    } else {
      instance = new TimeSeriesManager();
    }
    return instance;
  }

  /** Clears the cache, all processors and the current key data. */
  public void clearAll() {
    clear(true, true);
  }

  @Override
  public void clear() {
    clearAll();
  }

  /**
   * Same as {@link #clearAll()}, but logs a warning when more than one processor was still
   * registered.
   */
  public void clearSoft() {
    clear(false, true);
  }

  /**
   * isEnabled decides whether the cache is emptied, and isFullClear false enables the severe log
   * when several processors remain. waitingForData is left as it is.
   */
  private void clear(boolean isFullClear, boolean isEnabled) {
    if (isEnabled) {
      cache.clear();
    }
    if (!isFullClear && processors.size() > 1) {
      LOG.logSevere("non zero on clear" + processors);
    }
    processors.clear();
    synchronized (lock) {
      uiData = null;
      tickData = null;
      globalId = null;
      latestTick = null;
      appliedTick = null;
      LOG.logInfoFlag("Clear", true);
    }
  }

  /**
   * Interface for the caller to specify we want to listen to values for this time series. It is
   * possible for multiple callers to subscribe to the same time series. However, the caller must
   * behave and unsubscribe at the appropriate time for things to play out nicely.
   * 
   * @param contract
   * @param exchange
   * @param regRth
   * @param whatToShow
   * @param callback
   */
  public void subscribe(ComboContract contract, String exchange, Boolean regRth,
      RowType whatToShow, ChartListener callback) {
    // A bar count of -1 keeps the bar-count field out of the request, because createRequest only
    // adds positive counts.
    TimeSeriesKey key = new TimeSeriesKey(contract, "%c/%t", exchange, regRth);
    subscribeWithKey(key, -1, whatToShow, callback);
  }

  /**
   * Subscribes the caller to the key. Cached data is returned to the callback first; a new request
   * is sent when the key differs from the current one or a pan is requested and nothing is cached.
   * 
   * @param key a data source key - what data to load
   * @param currentBarCount the number of bars to request
   * @param whatToShow the kind of data to return
   * @param callback a callback that will be notified when new data is available
   */
  public void subscribeWithKey(TimeSeriesKey key, int currentBarCount, RowType whatToShow,
      ChartListener callback) {
    // The request is built under the lock but sent only after the lock is released, together with
    // any reset request.
    ChartRequest timeSeriesRequest = null;// defer
    // True when globalId or the pan id chained to it has the same key, bar count and RowType.
    boolean sameKey = hasKeyData(key, currentBarCount, whatToShow);
    boolean panning = key.getPan().isSet();
    // The local name shadows the field; this.cache is the LRU store, and getAndPromote marks the
    // key as recently used.
    TimeSeriesData cache = (TimeSeriesData) this.cache.getAndPromote(key);
    boolean doCacheOnly = false;
    if (cache != null) {
      // The listener is repainted from cache before any state changes, outside the lock.
      callback.onSeriesUpdate(key, cache);// repaint
      LOG.logInfoFlag("cached data returned to processor " + key + callback, true);
    }
    TimeSeriesReplayProcessor p;
    synchronized (lock) {
      // process against current
      TimeSeriesId id = globalId;
      // "chachedData" is the request id setKeyData gets on a cache hit, so notClear means a live
      // server request is current.
      boolean notClear = id != null && !"chachedData".equals(id.getReqId());
      // When the key is the same and no pan is asked for, the listener only joins the current
      // stream through addProcessor.
      if (!sameKey || panning) {
        if (cache == null) {
          if (panning && waitingForData) {
            LogUtils.logVerbose("ignoring pan - waitingForData");
            // The listener is told the pan is pending and is not added as a processor.
            callback.onPairUpdate(key, null, "...");
            return;
          }
          LogUtils.logRecord(
              "requesting " + currentBarCount + " chart bars; isPan=" + panning + "; " + key);
          // Null unless the pan is backward and tick data exists; createRequest then logs a
          // failure and leaves out the pan fields.
          String panStartTime = calculatePanStartTime(key);
          timeSeriesRequest = ChartRequest.createRequest(key, whatToShow, currentBarCount,
              panStartTime);
          setKeyDataFromResponse(timeSeriesRequest, currentBarCount, whatToShow, key);
        } else {
          // On a cache hit that replaces a live request, a reset request is sent after the lock to
          // stop that stream while memory is kept. The cached data becomes both ui and tick data
          // without being stored again.
          doCacheOnly = notClear;
          setKeyData("chachedData", currentBarCount, whatToShow, key);
          setUiData(id, cache, cache, false);
        }
      }
      // globalId is non-null here in every branch that reaches this call, as addProcessor
      // requires.
      p = addProcessor(callback);
    }
    if (cache == null && p != null) {
      // After a new non-pan request the data was just nulled, so nothing is pushed; on a same-key
      // subscribe this delivers the current series to the new listener.
      p.pushUpdate();// init
    }
    if (doCacheOnly) {
      sendRequest(false);
    }
    if (timeSeriesRequest != null) {
      RequestCallback callback2 = new RequestCallback(responseListener);
      // Raised before the send, so the flag cannot be set again after a reply has already cleared
      // it.
      waitingForData = true;
      getDataFeed().sendRequest(timeSeriesRequest, callback2);
    }
    LOG.logInfoFlag("Subscribe response processors count:" + processors.size(), true);
  }

  /**
   * Replaces the listener's earlier processor, then gives existing processors whose requests match
   * the new id the new request and server ids, so that they keep receiving replies.
   */
  private TimeSeriesReplayProcessor addProcessor(ChartListener callback) {
    TimeSeriesReplayProcessor toRemove = null;
    for (TimeSeriesReplayProcessor pr : processors) {
      if (LogUtils.equalsNullSafe(pr.getType(), callback)) {
        toRemove = pr;
        break;
      }
    }
    if (toRemove != null) {
      processors.remove(toRemove);
    }
    // The copy has its own reqId and serverId but shares the next pan link with globalId.
    TimeSeriesId id = globalId.copy();// defer
    TimeSeriesReplayProcessor processor = new TimeSeriesReplayProcessor(id, this, callback);
    for (TimeSeriesReplayProcessor pp : processors) {
      if (id.matches(pp.getId())) {
        pp.updateIds(id.getReqId(), id.getServerId());
      }
    }
    processors.add(processor);
    LOG.logInfoFlag("Added processor for " + processor, true);
    return processor;
  }

  /**
   * Set key data
   * 
   * @param reckey
   * @param currentBarCount
   * @param whatToShow
   * @param key
   */
  private void setKeyDataFromResponse(Message2 reckey, int currentBarCount, RowType whatToShow,
      TimeSeriesKey key) {
    // Reads the id that assignId placed in the built request, so the stored reqId is the one the
    // server's replies will carry.
    String reqId = FixTags.requestId.readFrom(reckey);
    setKeyData(reqId, currentBarCount, whatToShow, key);
  }

  /**
   * A pan request with a current id is chained as globalId.next, replacing any earlier pan id and
   * keeping the data and tick numbers. Any other request replaces globalId and resets uiData,
   * tickData and both tick counters.
   */
  private void setKeyData(String reqId, int bars, RowType callback, TimeSeriesKey key) {
    TimeSeriesId pan = null;
    synchronized (lock) {
      if (key.getPan().isSet() && globalId != null) {
        pan = new TimeSeriesId(bars, key, callback, reqId);
      }
      if (pan != null) {
        globalId.setNext(pan);
      } else {
        globalId = new TimeSeriesId(bars, key, callback, reqId);
        uiData = null;
        tickData = null;
        latestTick = null;
        appliedTick = null;
      }
      LOG.logInfoFlag("setKeyData reqId:" + reqId + " key:" + key, true);
    }
  }

  /**
   * Only backward pans get a time: the start time of tickData as a key string. A forward pan, or
   * one with no tick data yet, returns null.
   */
  private String calculatePanStartTime(TimeSeriesKey key) {
    String time = null;
    if (key != null && key.getPan().isSet()) {
      TimeSeriesId id;
      synchronized (lock) {
        id = globalId;
      }
      if (id == null) {
        LogUtils.logFailure("Pan ignored due to global key is null: " + key);
      } else {
        PanDirection pan = key.getPan();
        TimeSeriesData uiCopy = getTickData();
        if (uiCopy != null) {
          if (pan.isBackward()) { // panning earlier in time
            time = uiCopy.getStartTime().getTimeSeriesKey();
          }
        } else {
          LogUtils.logVerbose("calculatePanStartTimeIfNecessary() error: uiCopy is null; key=" + key);
        }
      }
    }
    return time;
  }

  /**
   * Subscribes the listener to the chart of one contract over the given period; fxPriceOn asks for
   * the forex precision prices.
   */
  public void requestChartData(ComboContract contract, String period, Boolean fxPriceOn, RowType whatToShow,
      ChartListener callback) {
    // period and fxPriceOn fill subscribe's third and fourth arguments, which become the key's
    // exchange and regRth values.
    subscribe(contract, period, fxPriceOn, whatToShow, callback);
  }

  /** Subscribes the listener to the key's chart with the given bar count, see subscribeWithKey. */
  public void requestChart(TimeSeriesKey key, int barCount, RowType whatToShow, ChartListener callback) {
    subscribeWithKey(key, barCount, whatToShow, callback);
  }

  /** Stops the chart data of the listener, see unsubscribe. */
  public void cancelChartData(ChartListener callback) {
    unsubscribe(callback);
  }

  /** Removes the listener, see unsubscribe. */
  public void removeListener(ChartListener callback) {
    unsubscribe(callback);
  }

  /**
   * Request to unsubscribe a listener. Once all listeners for a time series are unsubscribed, we
   * stop requesting (streaming) data.
   *
   * @param callback the caller's callback
   */
  public void unsubscribe(ChartListener callback) {
    // The reset request and memory clear happen only when the list ends up empty, including when
    // the listener was not registered and no processors were left.
    if (removeProcessor(callback)) {
      sendRequest(true);
    }
  }

  /**
   * With cleanInMemory false, as on a cache hit, the data just installed and the processors stay.
   * With true, the cache is kept so a later subscribe can repaint from it.
   */
  private void sendRequest(boolean cleanInMemory) {
    ChartRequest request = ChartRequest.createReset();
    RequestCallback requestCallback = new RequestCallback(responseListener);
    getDataFeed().sendRequest(request, requestCallback);
    if (cleanInMemory) {
      clear(false, false);
    }
  }

  /**
   * Resends the request of the given processor and moves all processors with the same request id
   * to the new one.
   * 
   * @param ppp the processor whose request is resent
   */
  private void resubscribe(TimeSeriesReplayProcessor ppp) {
    // contains uses the processors' equals, so a different processor with a matching id and the
    // same listener also counts.
    if (!processors.contains(ppp)) {
      return;
    }
    // extract key,id and callback
    TimeSeriesId id = ppp.getId();
    String oldReqId = id.getReqId();
    // Sent without a pan time, so the refreshed request is a plain one for the processor's key.
    ChartRequest timeSeriesRequest =
        ChartRequest.createRequest(id.getKey(), id.getCallback(), id.getBars());
    // For a non-pan key this replaces globalId and nulls latestTick, so the next tick of any
    // number is accepted.
    setKeyDataFromResponse(timeSeriesRequest, id.getBars(), id.getCallback(), id.getKey());
    String reqId;
    synchronized (lock) {
      reqId = globalId.getReqId();
    }
    for (TimeSeriesReplayProcessor pr : processors) {
      if (LogUtils.equalsText(pr.getId().getReqId(), oldReqId)) {
        // The server id is nulled so that matchesOrUpdate can bind the new one from the first
        // reply.
        pr.updateIds(reqId, null);
        LOG.logInfoFlag("resubscribe " + pr + " new req id:" + reqId, true);
      }
    }
    RequestCallback callback = new RequestCallback(responseListener);
    getDataFeed().sendRequest(timeSeriesRequest, callback);
  }

  /**
   * Remove a processor.
   * 
   * @param callback used for processors search
   * @return true if no more processors
   */
  boolean removeProcessor(ChartListener callback) {
    TimeSeriesReplayProcessor pp = null;
    for (TimeSeriesReplayProcessor p : processors) {
      if (LogUtils.equalsNullSafe(p.getType(), callback)) {
        pp = p;
        break;
      }
    }
    if (pp != null) {
      processors.remove(pp);
      LOG.logInfoFlag("processor removed unsubscribe " + pp + " total proc:" + processors.size(),
          true);
    }
    return processors.size() == 0;
  }

  // #region helpers
  boolean isNextTick(Long currentTick) {
    // True only for a non-null number equal to latestTick that onMessage has not yet marked
    // applied.
    return currentTick != null && LogUtils.equalsNullSafe(currentTick, latestTick)
        && !LogUtils.equalsNullSafe(currentTick, appliedTick);
  }

  boolean hasKeyData(TimeSeriesKey key, int bars, RowType callback) {
    synchronized (lock) {
      return globalId != null && globalId.matchesRequest(key, bars, callback);
    }
  }

  boolean matchesId(String reqId, String serverId) {
    synchronized (lock) {
      return globalId != null && globalId.matchesIds(reqId, serverId);
    }
  }

  public boolean matchesKeyData(TimeSeriesId id) {
    synchronized (lock) {
      return globalId != null && globalId.matches(id);
    }
  }

  /**
   * Returns the chained pan id only when reqId names it; processMessage uses this to tell pan
   * replies from snapshots.
   */
  private TimeSeriesId findKeyData(String reqId) {
    synchronized (lock) {
      return globalId != null && globalId.matchesReqId(reqId) ? globalId.getNext() : null;
    }
  }

  /**
   * Wraps the data into a tick copy tagged with updateType and stores both, caching if allowed. It
   * then gives a server id to the first id in globalId's chain whose reqId matches, unless one is
   * already set.
   */
  private void setServerId(TimeSeriesData keyDataFromStudy, TimeSeriesId keyData,
      UpdateType updateType) {
    TimeSeriesData tickData = new TimeSeriesData(keyDataFromStudy, updateType);
    setUiData(keyData, keyDataFromStudy, tickData, true);
    synchronized (lock) {
      if (globalId != null) {
        globalId.matchesOrUpdate(keyData.getReqId(), keyData.getServerId());
        LOG.logInfoFlag("Server id set:" + keyData.getServerId(), true);
      } else {
        LOG.logTrace("Server id not set!" + keyData.getServerId());
      }
    }
  }

  /**
   * Runs without the lock; the cache entry is keyed by the key of the given id, not by the data's
   * own key.
   */
  void setUiData(TimeSeriesId keys, TimeSeriesData uiCopy, TimeSeriesData tickCopy,
      boolean doCache) {
    uiData = uiCopy;
    tickData = tickCopy;
    if (doCache && needsRerequest(uiCopy)) {
      cache.put(keys.getKey(), uiCopy);
    }
  }

  /**
   * Checks whether the given data may be cached: it must be neither extended nor panned, and the
   * current key must use long bars.
   * 
   * @param uiData the data to check
   */
  boolean needsRerequest(TimeSeriesData uiData) {
    // The thresholds use strict greater-than for the name and greater-or-equal for the bar size: a
    // name parsing to exactly 50400 does not qualify, while a bar size parsing to exactly 25200
    // does.
    boolean cacheable = false;
    if (!uiData.isExtended() && !uiData.getKey().getPan().isSet()) {
      TimeSeriesKey keyData;
      synchronized (lock) {
        keyData = globalId == null ? null : globalId.getKey();
      }
      if (keyData != null) {
        String name = keyData.getName();
        String actualTimePeriod = keyData.getBarSize();
        boolean timeBars = LogUtils.isNotEmpty(name) && (actualTimePeriod == null || "l".equals(actualTimePeriod));
        if ((timeBars && TimePeriods.parsePeriod(name) > 50400L)
            || (LogUtils.isNotEmpty(actualTimePeriod) && TimePeriods.parseTradingPeriod(actualTimePeriod) >= 25200L)) {
          cacheable = true;
        }
      }
    }
    return cacheable;
  }

  /**
   * uiData becomes the series with the tick applied, and tickData a TICK copy of it; the Long
   * parameter is the tick number.
   */
  private void setTickData(TimeSeriesData tickCopy, Long uiCopy) {
    synchronized (lock) {
      uiData = tickCopy;
      tickData = new TimeSeriesData(tickCopy, UpdateType.TICK);
      latestTick = uiCopy;
      LOG.logInfo("tick" + uiCopy);
    }
  }

  // #endregion

  /**
   * The type of update proposed to the time series.
   */
  public enum UpdateType {
    /**
     * TimeSeriesData copies are tagged with these values: SNAPSHOT for the first reply, PAN_BACK
     * for pan merges, TICK for tick copies.
     */
    SNAPSHOT, PAN_BACK, TICK, ERROR
  }

  /**
   * Identity of one request: key, bar count and RowType, plus reqId until the server answers and
   * serverId afterwards. next links a pan request, and each matching method below checks this
   * node, then recurses down the chain.
   */
  private static class TimeSeriesId implements Factory {
    private final int bars;
    private final TimeSeriesKey key;
    private final RowType callback;
    private String reqId; //current request before server answers
    private String serverId;//current request, after ack from server
    private TimeSeriesId next;

    @Override
    public Object create() {
      return copy();
    }

    void setNext(TimeSeriesId ccc) {
      next = ccc;
    }

    public int getBars() {
      return bars;
    }

    public String getReqId() {
      return reqId;
    }

    public String getServerId() {
      return serverId;
    }

    public RowType getCallback() {
      return callback;
    }

    public TimeSeriesKey getKey() {
      return key;
    }

    TimeSeriesId getNext() {
      return next;
    }

    public TimeSeriesId(int bars, TimeSeriesKey key, RowType callback, String reqId) {
      this.bars = bars;
      this.key = key;
      this.callback = callback;
      this.reqId = reqId;
    }

    /**
     * Shallow: the copy gets its own id fields but shares the same next object.
     */
    public TimeSeriesId(TimeSeriesId shallowCopy) {
      this.bars = shallowCopy.getBars();
      this.key = shallowCopy.getKey();
      this.callback = shallowCopy.getCallback();
      this.serverId = shallowCopy.getServerId();
      this.reqId = shallowCopy.getReqId();
      this.next = shallowCopy.getNext();
    }

    public TimeSeriesId copy() {
      return new TimeSeriesId(this);
    }

    boolean matches(TimeSeriesId pretendent) {
      return matchesRequest(pretendent.getKey(), pretendent.getBars(), pretendent.getCallback());
    }

    /**
     * Empty ids never match; a non-empty reqId or serverId equal to this node's id matches,
     * otherwise the chain is searched.
     */
    public boolean matchesIds(String reqId, String serverId) {
      return (LogUtils.isNotEmpty(reqId) && LogUtils.equalsText(this.reqId, reqId))
          || (LogUtils.isNotEmpty(serverId) && LogUtils.equalsText(serverId, this.serverId)) ? true
              : next == null ? false : next.matchesIds(reqId, serverId);
    }

    /**
     * Keys compare with equals, bar counts by value and RowType by identity.
     */
    public boolean matchesRequest(TimeSeriesKey pretendent, int pretendent3, RowType pretendent4) {
      return (this.key.equals(pretendent) && this.bars == pretendent3 && this.callback == pretendent4)
          ? true
          : next == null ? false : next.matchesRequest(pretendent, pretendent3, pretendent4);
    }

    /**
     * Stops at the first node whose reqId is equal and does not continue past it, even when that
     * node's server id is unchanged.
     */
    boolean matchesOrUpdate(String reqId, String serverId) {
      return LogUtils.equalsText(reqId, this.reqId) ? updateServerIdIfChanged(serverId)
          : next == null ? false : next.matchesOrUpdate(reqId, serverId);
    }

    /**
     * The first server id sticks: with null, "s1" is stored and true returned; a later "s2" leaves
     * "s1" and returns false.
     */
    private boolean updateServerIdIfChanged(String c) {
      String old = this.serverId;
      this.serverId = this.serverId != null ? this.serverId : c;
      return !LogUtils.equalsText(old, this.serverId);
    }

    /**
     * Checks only the chained pan id, never this node's own reqId.
     */
    public boolean matchesReqId(String reqId) {
      return next != null && LogUtils.equalsText(next.getReqId(), reqId);
    }

    void updateIds(String reqId, String serverId) {
      this.reqId = reqId;
      this.serverId = serverId;
    }

    @Override
    public String toString() {
      return "TimeSeriesId [m_key=" + key + ", m_serverId=" + serverId + ", m_reqId=" + reqId + "]"
          + (next != null ? ", pan:=" + next : "");
    }
  }

  /**
   * Binds one listener to a copy of the request id. It applies the replies it consumes to the
   * manager's shared data and pushes a wrapper of tickData to its listener.
   */
  private static class TimeSeriesReplayProcessor {

    private TimeSeriesId id;

    private final TimeSeriesManager manager;

    private ChartListener type;

    public ChartListener getType() {
      return type;
    }

    public TimeSeriesId getId() {
      return id;
    }

    TimeSeriesReplayProcessor(TimeSeriesId id, TimeSeriesManager timeSeriesManager,
        ChartListener callback) {
      this.id = id;
      this.type = callback;
      this.manager = timeSeriesManager;
    }

    /**
     * Consume update
     * 
     * @param update the incoming message
     */
    boolean processMessage(StudyInfo update) {
      // A reply with a request id is a pan answer when it names globalId's chained pan id, and a
      // snapshot otherwise; a reply without one is a tick.
      if (id.matchesOrUpdate(update.getRequestId(), update.getServerId())) {
        LOG.logInfo("bind to server id: " + this);
      }
      if (update.getRequestId() != null) {
        TimeSeriesId keyData = manager.findKeyData(update.getRequestId());
        if (keyData != null) {
          applyUpdate(update, keyData.getKey());
        } else {
          createSnapshot(update);
        }
      } else {
        applyTick(update);
      }
      return true;
    }

    /**
     * For a failed pan request the message is applied to uiData, and the listener gets its own
     * key, the pan key or null, and the message.
     */
    boolean handleFailure(String message, String reqId, String serverId) {
      boolean known = idsMatch(reqId, serverId);
      if (known) {
        TimeSeriesId keyData = manager.findKeyData(reqId);
        if (keyData != null) {
          applyKey(message);
        }
        type.onPairUpdate(id.getKey(), keyData == null ? null : keyData.getKey(), message);
      }
      return known;
    }

    private boolean idsMatch(String requestId, String serverId) {
      // Checks the processor's request and the incoming ids against globalId's chain, not against
      // the processor's own ids.
      return manager.matchesKeyData(id) && manager.matchesId(requestId, serverId);
    }

    private void initSize(TimeSeriesData incoming) {
      // Example: bars -1 and a data limit of 300 give 300; with useExtendedLimit set, the limit is
      // raised to 1500.
      int maxTicks = Math.max(incoming.getMaxTicks(), id.getBars());
      incoming.setMaxTicks(TimeSeriesData.useExtendedLimit ? Math.max(maxTicks, 1500) : maxTicks);
      incoming.applyLimit();
    }

    private void createSnapshot(StudyInfo update) {
      TimeSeriesData uiCopy = manager.getTickData();
      // Only the first snapshot is built; later non-pan answers are ignored while tick data
      // exists.
      if (uiCopy == null) {
        TimeSeriesData keyDataFromStudy = new TimeSeriesData(update, id.getKey(), UpdateType.SNAPSHOT);
        int maxTicks = keyDataFromStudy.getMaxTicks();
        keyDataFromStudy.applyRange(maxTicks, keyDataFromStudy.getStartTime());
        initSize(keyDataFromStudy);
        manager.setServerId(keyDataFromStudy, id, UpdateType.SNAPSHOT);
      }
    }

    private void applyUpdate(StudyInfo update, TimeSeriesKey keyData) {
      TimeSeriesData uiCopy = manager.getUiData();
      if (uiCopy == null) {// a uis has not been setup yet
        LOG.logTrace("Pan ignored - no data in storage! id=" + id + "; key=" + keyData);
        return;
      }
      TimeSeriesData keyDataFromStudy = new TimeSeriesData(update, keyData, UpdateType.PAN_BACK);
      // The pan reply is merged into the current series in the key's direction, then setServerId
      // builds a PAN_BACK copy of it.
      uiCopy.pan(keyDataFromStudy, keyData.getPan());
      manager.setServerId(uiCopy, id, UpdateType.PAN_BACK);
    }

    private void applyKey(String message) {
      TimeSeriesData currentUiCopy = manager.getUiData();
      currentUiCopy.applyKey(message);
    }

    // handler for tick updates
    private void applyTick(StudyInfo update) {
      Long currentTick = update.getTickNumber();
      Long latestTick = manager.getLatestTick();
      // Returns early when the incoming number equals latestTick and onMessage has not yet marked
      // it applied.
      if (latestTick != null && manager.isNextTick(currentTick)) {
        return;
      }
      // A missing number, or any gap, forces a fresh request. Example: with latest 41, tick 42 is
      // applied and 44 triggers resubscribe. The first tick after a reset is accepted whatever its
      // number.
      if (currentTick == null
          || (latestTick != null && (latestTick.longValue() + 1) != currentTick.longValue())) {
        LOG.logTrace("Tick num mismatch! incoming:" + currentTick + " current:" + latestTick
            + " Rerequest chart!");
        manager.resubscribe(this);
        return;
      }
      TimeSeriesData currentUiCopy = manager.getUiData();
      if (currentUiCopy == null) {
        LOG.logTrace("Tick ignored - no data in storage! id=" + id);
        return;
      }
      FixDate time = currentUiCopy.getFixDate();
      TimeSeriesTickData tickDataFromStudy = new TimeSeriesTickData(update, id.getKey(), time);
      currentUiCopy.applyTick(tickDataFromStudy);
      manager.setTickData(currentUiCopy, currentTick);
    }

    public void updateIds(String reqId, String serverId) {
      id.updateIds(reqId, serverId);
    }

    void pushUpdate() {
      TimeSeriesData uiCopy = manager.getTickData();
      if (uiCopy != null) {
        // The listener gets a new TimeSeriesData built over tickData with no UpdateType, not
        // tickData itself.
        TimeSeriesData data = new TimeSeriesData(uiCopy, null);
        type.onSeriesUpdate(id.getKey(), data);
      }
    }

    @Override
    public String toString() {
      return "TimeSeriesReplayProcessor: #" + System.identityHashCode(this) + " "
          + type.hashCode() + " " + id;
    }

    @Override
    public boolean equals(Object obj) {
      // Processors are equal when their request matches and the listener is the same; the list's
      // contains and remove rely on this.
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      TimeSeriesReplayProcessor other = (TimeSeriesReplayProcessor) obj;
      return id.matches(other.getId()) && LogUtils.equalsNullSafe(type, other.type);
    }

    @Override
    public int hashCode() {
      return id.hashCode();
    }
  }
}
