/*
 * Shows the probability chart screen for one expiry, read from the launching intent, and keeps it
 * in step with the contract held by the shared PdfRequestManager. onCreateGuarded builds the chart
 * view, the PdfChartOverlay laid over it and two PriceVolumeRow readouts, then wires them
 * together. The PdfChartSubscription calls back into updateChart, getProcessor and refreshChart
 * when data arrives, and user edits on the chart go back out through the subscription's
 * requestChart. Leaving the screen and opening the strategy builder both ask the subscription
 * first, because it decides whether adjusted values exist.
 */
package atws.activity.pdf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.pdf.PdfMod;
import app.pdf.PdfStrategyValues;

import app.LogUtils;

import atws.activity.base.BaseActivity;
import atws.app.AppRegistry;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.BaseSubscription.SubscriptionKey;
import atws.shared.activity.base.GatedRefreshable;
import atws.shared.activity.base.WindowHeader;
import atws.shared.lang.ResourceLookup;
import atws.helper.ActivityUtils;

import pricing.TradingControl;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class PdfChartActivity extends BaseActivity<PdfChartSubscription> implements GatedRefreshable {
    private PdfChartSubscription subscription;
    private PdfChartView chartView;
    private PdfChartOverlay overlay;
    private PriceVolumeRow marketRow, customRow;
    private String expiry;
    private PdfOptionsMenu optionsMenu;

    @Override
    protected BaseSubscription getDefaultState() {
        return getSubscription();
    }

    public String getExpiry() {
        return expiry;
    }

    @Override
    public boolean isEnabled() {
        return !TradingControl.isTestBuild();
    }

    @Override
    public SubscriptionKey getActivityState() {
        return AppRegistry.PdfKey;
    }

    /**
     * Created lazily and cached: the window component is reused when the base returns one,
     * otherwise a new subscription is built for this activity's key.
     */
    protected PdfChartSubscription getSubscription() {
        if (subscription == null) {
            PdfChartSubscription wc = getWindowComponent();
            if (wc != null) {
                subscription = wc;
            } else {
                subscription = new PdfChartSubscription(this, getActivityState());
            }
        }
        return subscription;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        // the base's disableWindowTitle sets up the window (no title bar) for this screen
        disableWindowTitle();

        // Must run before getSubscription, because the PdfChartSubscription constructor reads
        // getExpiry() and keeps that value for its later loads.
        expiry = getIntent().getStringExtra("atws.intent.expiry");

        getSubscription();

        // The extra PdfChartOverlay sets its own id to pdf_chart_overlay in its constructor, which
        // is how findViewById locates it below.
        ViewGroup view = ActivityUtils.createContentView(this, R.layout.pdf_chart, TradingControl.isTestBuild(),
                new View[]{new PdfChartOverlay(this)});
        setContentView(view);
        view.setBackgroundColor(getResources().getColor(R.color.BLACK));
        new WindowHeader(this);

        Button btnBack = (Button) findViewById(R.id.header_to_left_of_label);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        final Button cancel = (Button) findViewById(R.id.header_to_right_of_label);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAuthCancelled();
            }
        });

        chartView = (PdfChartView) findViewById(R.id.pdf_chart_area);
        overlay = (PdfChartOverlay) findViewById(R.id.pdf_chart_overlay);
        // The overlay needs the chart view to map tooltip bounds into its own coordinates, and the
        // chart in turn notifies the overlay when it updates.
        overlay.setChartView(chartView);
        chartView.setUpdateListener(overlay);

        marketRow = new PriceVolumeRow(this, R.id.mkt_forecast, R.string.MARKET_FORECAST);
        customRow = new PriceVolumeRow(this, R.id.custom_forecast, R.string.CUSTOM_FORECAST);
        // setForecastVisible dereferences overlay, and updateChartPrice uses chartView, so both
        // calls must stay after the fields above are assigned.
        setForecastVisible(false);
        updateChartPrice();

        PdfChartView chartView = (PdfChartView) findViewById(R.id.pdf_chart_area);
        // Each user modification on the chart is forwarded to the subscription, which asks the
        // request manager for a recalculated chart.
        chartView.setChangeListener(new PdfChartView.UserChangeListener() {
            @Override
            public void onUserChange(PdfMod mod) {
                subscription.requestChart(mod);
            }
        });

        optionsMenu = new PdfOptionsMenu(this, R.id.options);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return optionsMenu.inflateMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return optionsMenu.updateMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (optionsMenu.handleMenuItem(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the chart title from the PDF name and the selected contract when a contract is loaded,
     * and clears it otherwise.
     */
    public void updateChartPrice() {
        PdfRequestManager manager = PdfRequestManager.getInstance();
        if (manager.getContract() != null) {
            String text = ResourceLookup.getFormattedString(R.string.PRICE_ON,
                    new Object[]{manager.getPdfName(), manager.getSelectedContract()});
            chartView.setTitle(text);
        } else {
            chartView.setTitle("");
        }
    }

    @Override
    protected void resumeDelegate() {
        super.resumeDelegate();
        PdfRequestManager manager = PdfRequestManager.getInstance();
        PdfStrategyValues chartData = manager.getContract();
        LogUtils.logDebug("PdfChartActivity.onResumeGuarded() chartData=" + chartData);
        // The forecast panel is shown at once if a contract is already loaded; the full refresh is
        // then posted 100 ms later on a Handler for the current thread.
        boolean visible = chartData != null;
        setForecastVisible(visible);

        if (visible) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateChart();
                }
            }, 100);
        }
    }

    /**
     * The forecast label and the forecast panel are always in opposite states. The overlay
     * receives the custom-forecast row as its anchor only while the panel is visible, so the
     * overlap highlight applies only then.
     */
    private void setForecastVisible(boolean visible) {
        findViewById(R.id.forecast_label).setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.pdf_forecast).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        View anchor = findViewById(R.id.custom_forecast);
        overlay.setAnchorView(visible ? anchor : null);
    }

    /**
     * Fills both rows from the loaded contract. The first argument of setValues is shown with two
     * decimals and the second as a percentage. The custom row falls back to each market value when
     * its own value is null. For example, a Sharpe ratio of 1.2, a price of 0.35, a probMaxLoss of
     * 0.4 and a null maxLoss put "0.40" and "35.00%" on the custom row. With no contract, both
     * rows show "0.00" and "0.00%", and the chart shows its loading state only while a request is
     * pending.
     */
    public void updateChart() {
        PdfRequestManager manager = PdfRequestManager.getInstance();
        PdfStrategyValues chartData = manager.getContract();
        boolean chartLoading = manager.isContractRequested();
        LogUtils.logDebug("PdfChartActivity.update() chartLoading=" + chartLoading + "; chartData=" + chartData);

        if (chartData != null) {
            Double mktSharpe = chartData.getSharpeRatio();
            Double mktPrice = chartData.getPrice();
            marketRow.setValues(mktSharpe, mktPrice);
            Double probMaxLoss = chartData.getProbMaxLoss();
            Double maxLoss = chartData.getMaximumLoss();
            boolean chartVisible = probMaxLoss != null || maxLoss != null;
            setForecastVisible(chartVisible);
            if (probMaxLoss != null) mktSharpe = probMaxLoss;
            if (maxLoss != null) mktPrice = maxLoss;
            customRow.setValues(mktSharpe, mktPrice);
            chartView.refreshChart();
            overlay.refreshBitmap();
        } else {
            if (chartLoading) {
                chartView.setLoading();
                overlay.refreshBitmap();
            }
            customRow.setValues(0d, 0d);
            marketRow.setValues(0d, 0d);
            setForecastVisible(false);
        }
        updateChartPrice();
    }

    /**
     * Binds one included row layout, which has a header, a price text and a volume text, and
     * removes the background of its block.
     */
    private static class PriceVolumeRow {
        /**
         * Both formats use US symbols, so the decimal separator is always '.'. For example, 0.1234
         * shows as "0.12" in the price view and "12.34%" in the volume view.
         */
        private static final DecimalFormat PRICE_FORMAT = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
        private static final DecimalFormat PERCENT_FORMAT = new DecimalFormat("0.00%", new DecimalFormatSymbols(Locale.US));

        private final TextView priceView, volumeView;

        public PriceVolumeRow(PdfChartActivity activity, int layout, int titleId) {
            View group = activity.findViewById(layout);
            TextView head = (TextView) group.findViewById(R.id.head);
            head.setText(titleId);
            priceView = (TextView) group.findViewById(R.id.price);
            volumeView = (TextView) group.findViewById(R.id.vol);
            group.findViewById(R.id.block).setBackgroundDrawable(null);
        }

        public void setValues(Double marketPrice, Double probability) {
            priceView.setText(PRICE_FORMAT.format(marketPrice));
            volumeView.setText(PERCENT_FORMAT.format(probability));
        }
    }


    /**
     * Called by the subscription after a load error, to complete the chart's pending update.
     */
    public void refreshChart() {
        chartView.finishUpdate();
    }

    /**
     * Called from the request listener on a TYPE_REDRAW key. Posting through runOnUiThread lets
     * that callback come from any thread.
     */
    public void getProcessor() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chartView.redraw();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // When the subscription returns true, it has opened a confirm dialog, and finishing is
        // left to that dialog's OK path through finishConfirmed.
        if (!getSubscription().shouldConfirmBack()) {
            finishConfirmed();
        }
    }

    public void finishConfirmed() {
        LogUtils.logMessage("back confirmed - finish");
        finish();
    }

    /**
     * Handler for the right header button: it opens the strategies screen only when custom
     * forecast values exist; otherwise the subscription shows an explanatory message.
     */
    public void onAuthCancelled() {
        if (getSubscription().canOpenStrategyBuilder()) {
            Intent i = new Intent(this, PdfStrategiesActivity.class);
            startActivity(i);
        }
    }
}
