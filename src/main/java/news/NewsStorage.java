/*
 * Caches the news records received for one server id and optional filter, keyed by each message's
 * news id through the SnapshotCache base. subscribe builds a news message and either sends it or
 * only registers the handler. Replies arrive in onNewsReceived, which records whether more news is
 * available and passes the bulk to onUpdate. A fresh flag makes createRecord call setStale(true)
 * on records whose key is not yet cached. The flag is set at once by a fresh subscribe, or by a 15
 * second timer started on a plain subscribe and after each snapshot. unsubscribe clears the
 * listener, the cached records and the timer.
 */
package news;

import app.BaseDataRecord;
import app.LogUtils;
import app.ObjectVector;
import app.SnapshotCache;
import app.StringUtils;
import app.ThrottledLogger;
import app.TimerThread;
import app.order.StatusListener;
import messages.Message2;
import messages.core.FixTags;
import pricing.TradingControl;

public class NewsStorage extends SnapshotCache implements NewsDetailsRequest.Listener {
    private static final ThrottledLogger log = new ThrottledLogger("NewsStorage: ");

    
    /**
     * Returned as this storage's news id. An empty value turns off snapshots and, when there is
     * also no filter, makes unsubscribe send an explicit request.
     */
    private final String serverId;      
    /**
     * A non-empty filter selects createRecordWithRef and makes every subscribe send the message.
     */
    private final String filter;        
    /**
     * Taken from the hasMore flag of the last bulk received.
     */
    private boolean moreAvailable;      

    /**
     * While true, createRecord flags records that are new to the cache; startFreshTimer clears it.
     */
    private boolean freshMarkPending;   
    private TimerThread freshTimer;

    
    public NewsStorage(String serverId, String filter) {
        this.serverId = serverId;
        this.filter = filter;
    }
    
    @Override
    protected boolean needsSnapshot() {
        // Only a storage tied to a server id asks for a snapshot.
        return LogUtils.isNotEmpty(serverId);
    }
    
    public boolean isMoreAvailable() {
        return moreAvailable;
    }
    
    @Override
    public String getNewsId() {
        return this.serverId;
    }   
    
    private boolean hasFilter() {
        return LogUtils.isNotEmpty(this.filter);
    }
    
    public void subscribe(StatusListener listener) {
        subscribe(listener, null, null, false); // no filter
        startFreshTimer();
    }
    
    public void subscribe(StatusListener listener, String conId, String underlying, boolean fresh) {
        boolean doingFresh = false;
        
        if (LogUtils.isNotEmpty(conId) || LogUtils.isNotEmpty(underlying) || fresh) {
            doingFresh = true;
        }
        
        Message2 m = hasFilter() ? NewsMessage.createRecordWithRef(conId, underlying, serverId, this.filter) :
            NewsMessage.createRecord(conId, underlying, serverId);
        sendSubscribe(m, listener, doingFresh);
        // A fresh subscribe sets the flag without waiting for the timer, so records not already
        // cached are flagged from the first reply.
        if (doingFresh){
            markFreshTask.run();
        }
    }

    private void sendSubscribe(Message2 m, StatusListener listener, boolean fresh) {
        setListener(listener);
        NewsDetailsRequest req = new NewsDetailsRequest(this, this.filter != null);
        
        if (hasFilter()) {
            // always re-subscribe if filter exists
            TradingControl.instance().sendMessage(m, req);

        } else {
            // With a news id and no fresh subscribe, the handler is only registered as the news
            // processor for the running subscription. Otherwise the full message is sent.
            if (LogUtils.isNotEmpty(req.getNewsId()) && !fresh) {
                TradingControl.instance().registerHandler(req); // subscribe
            } else {
                TradingControl.instance().sendMessage(m, req);
            }
        }
        log.logInfo("News storage subscribed. ServerId:" + this.serverId);
    }
    
    public void unsubscribe() {
        // Without a server id or filter, send an explicit unsubscribe request
        if (LogUtils.isEmpty(this.serverId) && !hasFilter()) {
            NewsDetailsRequest req = new NewsDetailsRequest(new NewsDetailsRequest.Listener() {
                @Override
                public void onNewsReceived(NewsMessage.Bulk bulk) {
                    if (LogUtils.isRecording()) {
                        LogUtils.logMessage("unsubscribeNews OK");
                    }
                }
                @Override
                public void onError(String message) {
                    NewsStorage.log.logSevere("unsubscribeNews fail: " + message);
                }
                @Override
                public String getNewsId() {
                    return NewsStorage.this.serverId;
                }
            });
            TradingControl.instance().sendMessage(NewsMessage.createBlank(), req);
        }
        setListener((StatusListener) null);
        if (this.orders != null) {
            this.orders.clear();
        }
        stopFreshTimer();
        LogUtils.logMessage("News storage unsubscribed. ServerId:" + this.serverId);
    }

    @Override
    protected void applyUpdates(ObjectVector source, ObjectVector orders) {
        for (int i=0; i<source.size(); i++) {
            Message2 o = (Message2)source.get(i);
            addMessage(orders, o, false);
        }
    }

    @Override
    protected void buildSnapshot(final ObjectVector data, final int snapshotSize, final ObjectVector ordersToReplace) {
        super.buildSnapshot(data, snapshotSize, ordersToReplace);
        // The fresh flag is cleared after the snapshot is built and the 15 second timer restarts,
        // so updates arriving in that window are not flagged.
        startFreshTimer();
    }

    
    @Override
    public void onNewsReceived(NewsMessage.Bulk bulk) {
        // Set before onUpdate runs, so isMoreAvailable already reflects this bulk during the
        // update.
        this.moreAvailable = bulk.hasMore();
        if (LogUtils.isRecording()) {
            LogUtils.logMessage(StringUtils.concat("requestNews OK: ", bulk));
        }
        int t = bulk.getRecords().size();
        if (LogUtils.isRecording()) {
            LogUtils.logMessage(StringUtils.concat((Object) "Received ", (Object) Integer.toString(t), (Object) " news records"));
        }
        onUpdate(bulk);
    }
    
    @Override
    public void onError(String message) {
        LogUtils.logFailure("requestNews fail: " + message);
        // Errors go to the current listener only; after unsubscribe there is none, so they are
        // just logged.
        StatusListener listener = this.getListener();
        if (listener != null) {
            listener.onError(message);
        }
    }

    private void startFreshTimer() {
        // Clearing first keeps the flag off for the full 15000 ms, and cancelling the previous
        // timer leaves just one pending task.
        this.freshMarkPending = false;
        stopFreshTimer();
        this.freshTimer = TimerThread.startTimer("Fresh_Rows_Mark_Starter", 15000L, markFreshTask);
    }
    
    
    /**
     * Only sets the flag. The timer runs it, and fresh subscribes call run directly on the
     * caller's thread.
     */
    private final Runnable markFreshTask = new Runnable() {
        
        @Override
        public void run() {
            freshMarkPending = true;
        }
    };

    private void stopFreshTimer() {
        if (this.freshTimer != null) {
            this.freshTimer.cancel();
            this.freshTimer = null;
        }
    }
    
    @Override
    protected void onOrderRemoved(Object order) {
    }
    
    @Override
    protected BaseDataRecord createRecord(Message2 message) {
        NewsDataRecord rec = new NewsDataRecord(message);

        // The lookup uses convertMessage, the same key the cache uses, so a record already stored
        // under this news id is not flagged.
        if (this.freshMarkPending) {
            // Not yet in the cache: mark the new record
            Object key = convertMessage(message);
            BaseDataRecord data = (BaseDataRecord) this.orders.get(key);
            if (data == null) {
                rec.setStale(true);
            }
        }
        return rec;
    }
    
    @Override
    public Object convertMessage(Message2 message) {
        // Cache key; createRecord looks records up by this same value.
        return FixTags.newsId.get(message);
    }
}
