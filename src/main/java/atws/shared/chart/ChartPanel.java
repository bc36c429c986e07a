/*
 * Inflates the chart layout, puts a ChartView and a ChartMessageView into its chart area, and
 * wires one callback into the tab bar, chart view and message view. That callback forwards
 * bar-size picks, refresh and pan-back requests to the presenter. setChartSize derives the drawing
 * area and asks the presenter for an update, and the bitmap worker then reads size, style and
 * availability through the ChartListener methods. onChartData posts each result to the handler,
 * which updates the toolbar and shows either the chart or the message view. After destroy the
 * presenter is null, which the callbacks, setChartSize and the posted runnable check for.
 */
package atws.shared.chart;

import android.widget.Toast;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import app.LogUtils;
import atws.shared.AppResources;
import atws.shared.activity.base.ChartPresenter;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;
import chart.TimeSeriesKey;
import contract.ComboContract;
import pricing.TradingControl;

/**
 * Bridges the chart views and the bitmap worker. Layout sizes, style and the destroyed flag are
 * read by the worker, and finished bitmaps are handed back through onChartData.
 */
public class ChartPanel implements ChartListener {
    /**
     * Read once at class load. The bitmap worker shows it on failure, and onChartMessage falls
     * back to it for empty text.
     */
    final static String unableToRetrieveText = ResourceLookup.getString(AppResources.StringRes.UNABLE_TO_RETRIEVE_CHART);
    public final static String noChartText = ResourceLookup.getString(AppResources.StringRes.NO_CHART_AVAILABLE);

    private final ChartColorScheme style;

    private ChartView chartView;
    private ChartMessageView statusView;

    private final ViewGroup container;

    private ChartPresenter<?> subscription;
    /**
     * Last size passed to setChartSize, kept only to skip repeated calls.
     */
    private int requestedHeight;
    private int requestedWidth;

    /**
     * Drawing area handed to the worker. It stays zero until setChartSize runs, and onChartData
     * drops results while the width is zero.
     */
    private int chartHeight;
    private int chartWidth;
    private boolean destroyed;

    private final ChartTabBar toolbar;

    /**
     * Bound to the looper of the thread that builds the panel, so results posted from the worker
     * are applied on that thread.
     */
    private final Handler handler = new Handler();

    public ChartPanel(final Activity activity, ViewGroup parent, boolean multiLine, ChartPresenter<?> subscription, ChartView.ChartInteractionMode interactionMode) {
        this.subscription = subscription;
        container = (ViewGroup)LayoutInflater.from(activity).inflate(AppResources.LayoutIds.chart, parent, false);
        style = ChartColorScheme.fromContext(activity);

        chartView = new ChartView(activity, multiLine);
        chartView.setInteractionMode(interactionMode);

        ViewGroup content = (ViewGroup)container.findViewById(AppResources.ViewIds.chart_area);
        content.setVisibility(View.VISIBLE);
        content.addView(chartView);

        statusView = new ChartMessageView(activity);
        statusView.setColorScheme(style);
        content.addView(statusView);

        ChartLoadCallback callback = new ChartLoadCallback() {
            @Override
            public void onLabelSelected(String period) {
                // "GEAR" marks the settings icon rather than a bar size.
                if (period.equals("GEAR")) {
                    onSettingsRequested();
                } else if (ChartPanel.this.subscription != null) {
                    ChartPanel.this.subscription.changeBarSize(period);
                }
            }

            @Override
            public void onSettingsRequested() {
                activity.showDialog(40);
            }

            @Override
            public void requestPanBack() {
                // Reloading the chart pans backward, which brings the earlier bars.
                if (ChartPanel.this.subscription != null) {
                    ChartPanel.this.subscription.refreshChart();
                }
            }

            @Override
            public void onTouchError(String error) {
                Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRefreshRequested() {
                if (ChartPanel.this.subscription != null) {
                    ChartPanel.this.subscription.refreshChart();
                }
            }
        };

        toolbar = new ChartTabBar(container, AppResources.ViewIds.chart_toolbar_tab, AppResources.ViewIds.chart_toolbar_settings, callback);
        chartView.setPanListener(callback);
        statusView.setListener(callback);
    }

    public ChartPresenter<?> getSubscription() {
        return subscription;
    }

    public View getView() {
        return container;
    }

    public ChartView getChartView() {
        return chartView;
    }

    public void saveState(Bundle outState) {
        chartView.saveState(outState);
    }

    public void restoreState(Bundle savedState) {
        chartView.restoreState(savedState);
    }

    /**
     * Sets the flag before releasing the view so a worker checking isAvailableFor stops early.
     * Nulling the subscription makes the callbacks and the bitmap handler skip presenter work.
     */
    public void destroy() {
        destroyed = true;
        chartView.destroy();
        subscription = null;
    }

    public void setClickListener(View.OnClickListener listener) {
        statusView.setOnClickListener(listener);
        chartView.setOnClickListener(listener);
    }

    public void setChartSize(int width, int height) {
        // && binds tighter than ||, so this returns when both sizes are unchanged or when the
        // panel is destroyed; isAvailableFor ignores its contract argument.
        if (width == requestedWidth && height == requestedHeight || !isAvailableFor(null)) {
            return;
        }

        requestedHeight = height;
        requestedWidth = width;

        ViewGroup.LayoutParams params = container.getLayoutParams();
        params.height = height;
        container.setLayoutParams(params);

        int tabHeight = toolbar.getHeight();

        // A height below the toolbar's is only logged, and layout continues.
        if (height < tabHeight) {
            LogUtils.logFailure("Chart height is set smaller then its toolbar's height.");
        }

        chartWidth = width;
        // The chart gets the full width and the height left after the padding and toolbar: 300
        // high with padding 10 and a 50-pixel toolbar leaves 240.
        chartHeight = requestedHeight - container.getPaddingBottom() - tabHeight;

        params = chartView.getLayoutParams();
        params.width = chartWidth;
        params.height = chartHeight;
        chartView.setLayoutParams(params);

        // The presenter is asked to redraw for the new size.
        if (subscription != null) {
            subscription.requestChartUpdate();
        }
    }

    @Override
    public int getChartHeight() {
        return chartHeight;
    }

    @Override
    public int getChartWidth() {
        return chartWidth;
    }

    @Override
    public boolean isAvailableFor(ComboContract contract) {
        // Availability depends only on the destroyed flag, not on the contract.
        return !destroyed;
    }

    @Override
    public ChartColorScheme getChartMode() {
        return style;
    }

    @Override
    public void onChartTouch(ChartTraderLine trader, MotionEvent event) {
    }

    @Override
    public void onChartMessage(String errorText, TimeSeriesKey key) {
        try {
            // Null or empty text becomes the generic failure message.
            if (!LogUtils.isNotEmpty(errorText)) {
                errorText = unableToRetrieveText;
            }
            // Before the first sizing the message is dropped; otherwise it goes through
            // onChartData as text-only paint data.
            if (chartWidth > 0) {
                ChartPaintData progress = new ChartPaintData(errorText);
                onChartData(key, progress);
            }
        } catch (Exception e) {
            LogUtils.logError("Failed to show progress!", e);
        }
    }

    @Override
    public void onChartData(final TimeSeriesKey key, final ChartPaintData dataObj) {
        // Read on the calling thread, which may be the worker, before the work is posted.
        final String errorText = dataObj.getErrorText();
        if (chartWidth == 0) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean showBitmap, showStatus;
                // With a bitmap the chart view is shown, and when a presenter remains, the toolbar
                // tabs are refreshed from the market record types for this key.
                boolean canPaint = dataObj.hasBitmap();
                if (TradingControl.isLoginPending()) {
                    LogUtils.logMessage("onBitmapReady().run() errorText=" + errorText + "; canPaint=" + canPaint + "; " + key);
                }
                if (canPaint) {
                    showBitmap = true;
                    showStatus = false;
                    if (subscription == null) {
                        LogUtils.logFailure("NO chartSubscription when chart is done (could be painted).");
                    } else {
                        List<String> availableTypes = subscription.getMarketRecord().getAvailableTypes(key);
                        toolbar.setTabs(availableTypes, key.getBarSize() != null, key.getTitle());
                    }
                    chartView.setChartPaintData(dataObj);
                } else {
                    // Without a bitmap, the chart view stays up when it accepts the error and the
                    // key's pan is valid. Otherwise the message view shows the text with the
                    // available types and title.
                    if (chartView.showError(errorText) && key.getPan().isValid()) {
                        showBitmap = true;
                        showStatus = false;
                    } else {
                        showBitmap = false;
                        showStatus = true;
                        if (subscription == null) {
                            LogUtils.logFailure("NO chartSubscription when processing error. errorText=" + errorText);
                        } else {
                            List<String> types = subscription.getMarketRecord().getAvailableTypes(key);
                            String title = key.getTitle();
                            statusView.setMessage(errorText, chartWidth, chartHeight, types, title);
                            toolbar.setTabs(types, key.getBarSize() != null, title);
                        }
                    }
                }
                // Every branch sets the two flags opposite each other, so exactly one of the views
                // is visible.
                ViewUtils.setViewVisible(chartView, showBitmap);
                ViewUtils.setViewVisible(statusView, showStatus);
            }
        });
    }
}
