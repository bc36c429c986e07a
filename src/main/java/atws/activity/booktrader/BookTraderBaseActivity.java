/*
 * Base activity for the book trader order screens. It lets one request through to
 * onRequestPending, holds back any more until clearRequest runs, and asks the presenter to rerun
 * its dialog check before the normal resume.
 */
package atws.activity.booktrader;

import atws.activity.base.BaseActivity;
import atws.shared.activity.base.BaseSubscription;

public abstract class BookTraderBaseActivity<T extends BaseSubscription<?>> extends BaseActivity<T> {

    /**
     * True from the first setIndex call until clearRequest; while it is true, further request
     * codes are dropped.
     */
    private boolean requestPending;

    // Forwards only the first request until clearRequest() is called
    public void setIndex(int requestCode) {
        if (!requestPending) {
            requestPending = true;
            onRequestPending(requestCode);
        }
    }

    public void clearRequest() {
        // The presenter's refresh calls this from a posted task, which opens the gate again.
        requestPending = false;
    }

    @Override
    protected void resumeDelegate() {
        ((BookTraderBasePresenter) getDefaultState()).rerunDialogCheck();
        // The cast on the line above requires getDefaultState to return a BookTraderBasePresenter.
        super.resumeDelegate();
    }

    @Override
    protected boolean hasNavMenu() {
        return true;
    }

    public abstract void onRequestPending(int index);

}
