/*
 * Binds to PdfActivity and keeps the symbol and chosen expiry between activity instances; it
 * registers itself with AppRegistry when built. loadSymbol starts a progress state and sends the
 * request with a listener that accepts only the "PU" type. When the reply arrives, the listener
 * clears the progress and asks the activity to refresh its symbol and expiries. The inactive flag,
 * set by onRefresh or markInactive and cleared by loadSymbol, makes the listener ignore replies
 * that come after the screen has moved on.
 */
package atws.activity.pdf;

import android.app.Activity;

import app.LogUtils;
import app.pdf.PdfExpiry;

import atws.app.AppRegistry;
import atws.shared.activity.base.StatefulActivityBinder;

import messages.MessageProxy;

public class PdfController extends StatefulActivityBinder<PdfActivity> {

    private static final String[] requestTypes = new String[]{PdfRequestListener.puType};
    private boolean inactive;
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            onRefresh();
        }
    };
    /**
     * The progress state runs refreshRunnable, that is onRefresh, when it is refreshed.
     */
    private final ProgressState progressState = new ProgressState(true, refreshRunnable);
    private final MessageDialogState messageDialogState = new MessageDialogState();

    private String symbol;
    private PdfExpiry contract;

    public PdfController(Activity activity) {
        super(activity);
        AppRegistry.addSubscription(this);
    }

    public PdfExpiry getContract() {
        return contract;
    }

    public String getSymbol() {
        return symbol;
    }

    @Override
    protected void subscribe() {
        // Subscribing makes this controller's listener the request manager's listener.
        PdfRequestManager.getInstance().setListener(requestListener);
    }

    @Override
    protected void unsubscribe() {
    }

    @Override
    public void resubscribe() {
        super.resubscribe();
        // After resubscribing, the progress state is put back as the row.
        setRow(progressState);
    }

    private final PdfRequestListener requestListener = new PdfRequestListener(requestTypes) {
        @Override
        public void onSymbolLoaded(String symbol) {
            if (!inactive) {
                progressState.clearState();
                postCheckStates();
                PdfActivity activity = getActivity();
                if (activity != null) {
                    activity.resetSymbolAsync();
                }
            }
        }

        @Override
        public void onLoadError(String titleText, String text, Integer errorCode, boolean logout, MessageProxy messageProxy) {
            // Errors that come while inactive are only logged, not shown.
            if (inactive) {
                LogUtils.logValue("onError() comes when inactive. errorMessage=" + text, true);
            } else {
                messageDialogState.showMessage(text);
            }
        }
    };


    public void loadSymbol(String symbol) {
        contract = null;
        progressState.startOnWorker();
        // Cleared after the progress starts, so callbacks for this new request are handled again.
        inactive = false;
        PdfRequestManager.getInstance().requestPdf(symbol, requestListener);
    }

    public void onRefresh() {
        // Setting inactive first means a reply that arrives after this refresh is ignored.
        inactive = true;
        progressState.clearState();
        postCheckStates();
        PdfActivity activity = getActivity();
        if (activity != null) {
            activity.clearSymbol();
        }
    }

    public void setSymbolAndContract(String symbol, PdfExpiry contract) {
        this.symbol = symbol;
        this.contract = contract;
    }

    public void markInactive() {
        inactive = true;
    }
}
