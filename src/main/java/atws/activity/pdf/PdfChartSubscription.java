/*
 * Links PdfChartActivity to the shared PdfRequestManager and holds the dialogs and toasts the
 * screen shows. Its request listener handles two keys: TYPE_REDRAW asks the activity to redraw,
 * and TYPE_UPDATE refreshes the activity and may first show a reset toast. subscribe reloads the
 * contract when a refresh was requested, when the expiry differs from the selected contract, or
 * when no contract is loaded, and then registers the listener. Whether custom values exist, as
 * tested by hasMarketOrCustomPdf, governs both the back confirmation and access to the strategy
 * builder.
 */
package atws.activity.pdf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Toast;

import app.pdf.PdfMod;
import app.pdf.PdfStrategyValues;

import app.LogUtils;

import atws.app.AppRegistry;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription.SubscriptionKey;
import atws.shared.activity.base.StatefulActivityBinder;
import atws.shared.dialog.ConfirmDialog;
import atws.shared.lang.ResourceLookup;

import messages.MessageProxy;

public class PdfChartSubscription extends StatefulActivityBinder<PdfChartActivity> {

    private static final String[] subscriptionKeys = new String[] {PdfRequestListener.TYPE_REDRAW, PdfRequestListener.TYPE_UPDATE};
    private boolean refreshRequested;
    private boolean chartChanged;
    /**
     * Shown once, on the next TYPE_UPDATE, after a requery that started while custom values
     * existed, to tell the user those values were reset.
     */
    private final ToastState resetNotifier = new ToastState(R.string.PDF_CHART_RESET_ON_RECONNECT, Toast.LENGTH_LONG);
    private final MessageDialogState messageNotifier = new MessageDialogState();
    private final ConfirmBackState confirmBackState = new ConfirmBackState();
    private final PdfRequestListener chartCallback = new PdfRequestListener(subscriptionKeys) {
        @Override
        public void onSymbolLoaded(String key) {
            PdfChartActivity activity = getHost();
            // A redraw request only repaints the chart. An update also rechecks the pending dialog
            // and toast states before refreshing the activity's rows and chart. Both paths skip
            // the activity when no host is attached.
            if (LogUtils.equalsIgnoreEmpty(key, PdfRequestListener.TYPE_REDRAW)) {
                if (activity != null) activity.getProcessor();
            } else if (LogUtils.equalsIgnoreEmpty(key, PdfRequestListener.TYPE_UPDATE)) {
                if (chartChanged) {
                    chartChanged = false;
                    resetNotifier.start();
                }
                postCheckStates();
                if (activity != null) activity.updateChart();
            }
        }

        @Override
        public void onLoadError(String key, String error, Integer errorCode, boolean allowRetry, MessageProxy messageProxy) {
            // Shows the error text and completes the chart's pending update so the chart does not
            // wait for data.
            messageNotifier.showMessage(error);
            PdfChartActivity activity = getHost();
            if (activity != null) activity.refreshChart();
        }
    };
    private final String expiry;

    public PdfChartSubscription(PdfChartActivity activity, SubscriptionKey key) {
        super(key);
        expiry = activity.getExpiry();
        AppRegistry.addSubscription(this);
    }

    /**
     * Records before the reload whether custom values exist, so that the next update knows they
     * were reset, and forces the next subscribe to reload.
     */
    public void markForRequery() {
        chartChanged = hasMarketOrCustomPdf();
        refreshRequested = true;
    }

    @Override
    public void resubscribe() {
        chartChanged = hasMarketOrCustomPdf();
        refreshRequested = true;
        super.resubscribe();
    }

    @Override
    protected void subscribe() {
        LogUtils.logValue("PdfChartSubscription subscribe() queryPdfChart... ", true);
        PdfRequestManager manager = PdfRequestManager.getInstance();
        // refreshRequested is also passed to loadContract, so a forced requery differs from a
        // plain first load or an expiry change.
        if (refreshRequested || !LogUtils.equalsIgnoreEmpty(expiry, manager.getSelectedContract()) || manager.getContract() == null) {
            manager.loadContract(chartCallback, expiry, refreshRequested);
        }
        // Re-evaluated after the load call when the earlier check found no custom values.
        if (refreshRequested && !chartChanged) {
            chartChanged = hasMarketOrCustomPdf();
        }

        manager.setListener(chartCallback);
        // Cleared so that later subscribes reload only on an expiry mismatch or a missing
        // contract.
        refreshRequested = false;
    }

    /**
     * Uses the same test as the activity's forecast visibility: a loaded contract with a
     * probMaxLoss or a maxLoss value.
     */
    public static boolean hasMarketOrCustomPdf() {
        PdfRequestManager manager = PdfRequestManager.getInstance();
        PdfStrategyValues strategy = manager.getContract();
        return strategy != null && (strategy.getProbMaxLoss() != null || strategy.getMaximumLoss() != null);
    }

    @Override
    protected void unsubscribe() {
    }

    public void requestChart(PdfMod mod) {
        PdfRequestManager manager = PdfRequestManager.getInstance();
        manager.loadFromRequest(mod, chartCallback);
    }

    /**
     * Returns true only after opening the confirm dialog; the caller must then leave finishing to
     * that dialog.
     */
    public boolean shouldConfirmBack() {
        boolean result = false;
        boolean hasPdf = hasMarketOrCustomPdf();
        LogUtils.logMessage("showConfirmBackDlgIfNeeded() pdfChanged=" + hasPdf);
        if (hasPdf) {
            confirmBackState.showConfirmMessage();
            result = true;
        }
        return result;
    }

    /**
     * Yes finishes the host through finishConfirmed; No does nothing, so the screen stays open.
     */
    private final class ConfirmBackState extends OkCancelDialogState {

        private ConfirmBackState() {
            super(R.string.YES, R.string.NO, Integer.MAX_VALUE);
        }

        /**
         * Yes (ok) confirms that the adjustments may be lost and finishes the screen; No keeps it.
         */
        @Override
        protected void onOk() {
            LogUtils.logMessage("PdfChartSubscription.ConfirmBackState.onOk()");
            getHost().finishConfirmed();
        }

        @Override
        protected void onCancel2() {}

        public void showConfirmMessage() {
            LogUtils.logMessage("PdfChartSubscription.ConfirmBackState.showConfirmMessage()");
            show(ResourceLookup.getString(R.string.ALL_USR_ADJ_WILL_BE_LOST));
        }

        @Override
        protected Dialog createQuestionDialog(Activity activity, String m, int okRes, int cancelRes, int neutralRes, Runnable cancel,
                Runnable ok, Runnable dismiss) {
            return new ConfirmDialog(activity, 79, ok, cancel, m);
        }
    }

    /**
     * When it returns false, a message explaining how to build a strategy has already been shown.
     */
    public boolean canOpenStrategyBuilder() {
        boolean pdfValid = hasMarketOrCustomPdf();
        if (!pdfValid) {
            messageNotifier.showMessage(ResourceLookup.getString(R.string.TO_BUILD_STRATEGY_MSG));
        }
        return pdfValid;
    }
}
