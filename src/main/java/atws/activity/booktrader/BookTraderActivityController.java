/*
 * Binds the ladder activity to a state manager that outlives any single activity instance. The
 * manager is built once from the contract and security type, and every BookTraderContext getter
 * returns one of its tasks or values. Binding calls the host's refresh, which resumes the ladder,
 * and unbinding calls resetState, which pauses it. subscribe shows the summary task and registers
 * this controller with AppRegistry, and unsubscribe hides the summary task.
 */
package atws.activity.booktrader;

import android.app.Activity;

import app.LogUtils;

import atws.app.AppRegistry;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ReceiverProvider;
import atws.shared.activity.base.StatefulActivityBinder;
import atws.shared.activity.booktrader.BookTraderContext;
import atws.shared.activity.booktrader.BookTraderStateManager;
import atws.shared.activity.booktrader.BookTraderRow;
import atws.shared.activity.booktrader.IntentHost;

class BookTraderActivityController extends StatefulActivityBinder<BookTraderActivity> implements BookTraderContext {

    /**
     * Created in the constructor and never replaced, so every getter below reads the same manager;
     * this controller is passed to it twice.
     */
    private final BookTraderStateManager subscriptionHelper;

    BookTraderActivityController(BaseSubscription.SubscriptionKey subscriptionKey, String conidExchange, String secType) {
        super(subscriptionKey);
        subscriptionHelper = new BookTraderStateManager(this, this, conidExchange, secType);
    }

    /**
     * On bind the ladder is bound to its model: showActivity, refresh and resumeUpdates bind it.
     */
    @Override
    protected void onBindActivity(BookTraderActivity host) {
        showActivity(host);
    }

    /**
     * When unbound, the ladder keeps its rows and leaves the model (hideActivity, resetState and
     * pauseUpdates unbind it).
     */
    @Override
    protected void onUnbindActivity(BookTraderActivity host) {
        hideActivity(host);
    }

    @Override
    protected void subscribe() {
        // The summary task is the same object that getTableModel returns, so showing and hiding it
        // follows the subscription state.
        subscriptionHelper.getSummaryTask().onShow();
        AppRegistry.addSubscription(this);
        LogUtils.logValue("BookTrader subscribed", true);
    }

    @Override
    protected void unsubscribe() {
        subscriptionHelper.getSummaryTask().onHide();
        LogUtils.logValue("BookTrader unsubscribed", true);
    }

    protected void hideActivity(BookTraderActivity host) {
        host.resetState();
    }

    protected void showActivity(BookTraderActivity host) {
        host.refresh();
    }

    /**
     * Stored as the helper's last refresh time.
     */
    @Override
    public void setLastTouchTime(long millis) {
        // Touch time and refresh time are one stored value, so getLastTouchTime returns whatever
        // was last set here.
        subscriptionHelper.setLastRefreshTime(millis);
    }

    @Override
    public long getLastTouchTime() {
        return subscriptionHelper.getLastRefreshTime();
    }

    @Override
    public StatefulActivityBinder.FullScreenProgressState getDetails() {
        return subscriptionHelper.getAccountTask();
    }

    @Override
    public MessageState getPriceHolder() {
        return subscriptionHelper.getOrdersTask();
    }

    @Override
    public Runnable getRefreshTask() {
        // Returns the finishTask field inherited from StatefulActivityBinder.
        return finishTask;
    }

    @Override
    public IntentHost getIntentHost() {
        // The cast holds for a bound host, because BookTraderActivity implements IntentHost.
        return (IntentHost) this.getHost();
    }

    @Override
    public BookTraderStateManager.OrderConfirmTask getOrderPreview() {
        return subscriptionHelper.getOrderTask();
    }

    @Override
    public BookTraderRow getTableModel() {
        return subscriptionHelper.getSummaryTask();
    }

    @Override
    public StatefulActivityBinder<?> getPriceLadder() {
        // The controller is itself the ladder binder that the context hands out.
        return this;
    }

}
