/*
 * Presenter base for the book trader order screens with no subscription or request handling of its
 * own, since subscribe, unsubscribe, sendRequest and setRequestState do nothing. refresh posts a
 * task that clears the host's pending request, so the next setIndex reaches the host again.
 * isValidPrice turns down a zero price by showing a message and then calling refresh. Warning
 * requests start the finish state on a worker instead.
 */
package atws.activity.booktrader;

import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.orderentry.DialogHostActivity;
import atws.shared.lang.ResourceLookup;

public abstract class BookTraderBasePresenter<T extends BookTraderBaseActivity> extends DialogHostActivity<T> {

    /**
     * Created with the presenter and used only by requestWarnings.
     */
    private FinishActivityState finishState = new FinishActivityState();

    protected BookTraderBasePresenter(BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
    }

    @Override
    public void refresh() {
        postTask(new Runnable() {
            @Override
            public void run() {
                // The task runs later, when no activity may be bound, so the host is checked
                // before its pending flag is cleared.
                if (getHost() != null) {
                    getHost().clearRequest();
                }
            }
        });
    }

    @Override
    protected void requestWarnings(Long requestId, Long executionId) {
        finishState.startOnWorker();
    }

    public boolean isValidPrice(double value) {
        // Only an exact zero is turned down, so 0.0 fails and 0.01 passes; refresh then clears the
        // pending request, so the user can try again.
        if (value == 0) {
            showMessage(ResourceLookup.getString(R.string.INVALID_PRICE));
            refresh();
            return false;
        }
        return true;
    }

    @Override
    protected final void subscribe() {
        // do nothing
    }

    @Override
    protected final void unsubscribe() {
        // do nothing
    }

    @Override
    protected void sendRequest(Long requestId, Long executionId, boolean fromResume) {
        // do nothing
    }

    @Override
    protected final void setRequestState(Long requestId, boolean status) {
        // do nothing
    }
}
