/*
 * A keyed subscriber that keeps one cached chart bitmap for the subscribed strategy key and sends
 * it to the bound activity when that activity is a ModelReceiver. When the subscription changes,
 * it shows a loading text and asks PdfRequestManager for the data. It uses the reader of the
 * ConnectionHolder param and the owner's listener. forceRefresh later draws the performance chart
 * from the manager's preset, and refreshForMessage draws a status text. isCurrent guards every
 * delivery: there must be a binding, the cache must match the key, and the identifier must equal
 * the key.
 */
package atws.activity.pdf;

import android.app.Activity;
import android.graphics.Bitmap;

import app.LogUtils;
import app.pdf.PdfPerformanceDetailsReply;
import app.rows.Row;
import app.session.ConnectionHolder;

import atws.app.R;
import atws.shared.activity.base.ExpandableSubscriptionHost;
import atws.shared.activity.base.KeyedSubscriber;
import atws.shared.activity.base.ModelReceiver;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.BitmapHolder;
import pricing.TradingControl;

import messages.MessageProxy;
import messages.core.FixTags;

public class PdfStrategyChart<T extends Activity> extends KeyedSubscriber implements ExpandableSubscriptionHost {

    /**
     * Chart size in pixels, read once from dimension resources; each rendered bitmap uses it.
     */
    public static final int chartWidth = ResourceLookup.getDimensionPixels(R.dimen.pdf_strategy_chart_width);
    public static final int chartHeight = ResourceLookup.getDimensionPixels(R.dimen.pdf_strategy_chart_height);

    private PdfStrategiesPresenter owner;
    private ModelReceiver<BitmapHolder> chartBinding;
    /**
     * Replaced only when the subscription key changes; otherwise each render overwrites its
     * bitmap.
     */
    private BitmapHolder cachedChart;

    @Override
    public Object extractParam(Row row) {
        return payloadOf(row);
    }

    @Override
    public void forceUpdate(Object key) {
        refreshRow((String) key);
    }

    @Override
    public Object keyFromString(String id) {
        return toKey(id);
    }

    public PdfStrategyChart(PdfStrategiesPresenter owner) {
        this.owner = owner;
    }

    @Override
    public void onActivityBound(Activity newActivity) {
        // Only an activity that implements ModelReceiver is bound; any other is logged and
        // ignored.
        if (!(newActivity instanceof ModelReceiver)) {
            LogUtils.logFailure("Unable to bind to non " + ModelReceiver.class.getSimpleName() + "activity: " + newActivity);
        } else {
            chartBinding = (ModelReceiver<BitmapHolder>) newActivity;
            // A newly bound activity gets the current chart at once if a subscription already
            // exists.
            if (isSubscribed()) {
                refreshRow((String)getKey());
            }
        }
    }

    @Override
    public void onActivityUnbound(Activity oldActivity) {
        if (!(oldActivity instanceof ModelReceiver)) {
            LogUtils.logFailure("Unable to unbind from non " + ModelReceiver.class.getSimpleName() + " activity: " + oldActivity);
        } else {
            chartBinding = null;
        }
    }

    public void refreshRow(String identifier) {
        ModelReceiver<BitmapHolder> binding = chartBinding;
        BitmapHolder chart = this.cachedChart;
        if (isCurrent(identifier, binding, chart)) {
            // A new holder built from the cached one is sent to the receiver, not the cached
            // instance itself.
            binding.onModel(new BitmapHolder(chart));
            if (TradingControl.isLoginPending()) {
                LogUtils.logValue("Row force update called :" + identifier, true);
            }
        }
    }

    public void forceRefresh() {
        PdfPerformanceDetailsReply pdfTimes = PdfRequestManager.getInstance().getPreset();
        ModelReceiver<BitmapHolder> binding = chartBinding;
        BitmapHolder holder = this.cachedChart;
        // The preset is drawn only when its strategies id equals the subscribed key and isCurrent
        // passes.
        if (pdfTimes != null && isCurrent(pdfTimes.getStrategiesId(), binding, holder)) {
            holder.setBitmap(PdfPerformanceChartRenderer.renderChart(chartWidth, chartHeight, pdfTimes), null);
            binding.onModel(new BitmapHolder(holder));
        }
    }

    @Override
    protected void doSubscribe(Object key) {
        subscribe((String) key);
    }

    protected void subscribe(String pdfRowIdentifier) {
        setKeyAndParam(null, null);
    }

    public boolean refreshForMessage(String statusText, Integer errorCode, boolean logout,
            MessageProxy messageProxy) {
        ModelReceiver<BitmapHolder> binding = chartBinding;
        BitmapHolder holder = this.cachedChart;
        // The identifier is the pdfRowIdentifier field of the message, or null when there is no
        // message proxy; the return value tells the caller whether this chart took the message.
        boolean isCurrent = isCurrent(messageProxy == null ? null : FixTags.pdfRowIdentifier.getValue(messageProxy.getFields()), binding, holder );
        if ( isCurrent ) {
            holder.setBitmap(PdfPerformanceChartRenderer.renderText(chartWidth, chartHeight, statusText), null);
            binding.onModel(new BitmapHolder(holder));
        }
        return isCurrent;
    }

    private boolean isCurrent(String identifier, ModelReceiver binding, BitmapHolder holder) {
        // The key is cast to String, so every key used here must be a String, as doSubscribe and
        // forceUpdate assume.
        return binding != null && holder != null && holder.matches(getKey()) && LogUtils.isSameValue((String)getKey(), identifier);
    }

    public String toKey(String key) {
        return key;
    }

    public ConnectionHolder payloadOf(Row<?, ConnectionHolder> row) {
        return row.getPayload();
    }

    @Override
    protected void onSubscriptionChanged() {
        String prettyName = (String) getKey();
        // A new holder is made on the first subscription or when the key differs; otherwise the
        // old one is reused and only its bitmap changes.
        if (cachedChart == null) {
            cachedChart = new BitmapHolder(prettyName);
        } else if (!cachedChart.matches(prettyName)) {
            cachedChart = new BitmapHolder(prettyName);
        }

        String text = ResourceLookup.getString(R.string.PLEASE_WAIT_WHILE_LOADING_CHART);
        Bitmap bitmap = PdfPerformanceChartRenderer.renderText(chartWidth, chartHeight, text);
        cachedChart.setBitmap(bitmap, text);
        chartBinding.onModel(new BitmapHolder(cachedChart));

        // The param must be a ConnectionHolder; its reader and the owner's listener are passed
        // along with the key as the filter request.
        PdfRequestManager.getInstance().requestPdfWithFilter(prettyName, ((ConnectionHolder) getParam()).getReader(), owner.getListener());
    }
}
