/*
 * Runs a full-screen chart screen for one contract. attach reads a ContractSelection from the
 * host's intent, looks up its market record, adds a chart panel to the full_screen_chart container
 * and builds a header from views already in the activity window. After the container's first
 * layout the presenter is asked for chart data and the panel is sized to fit. The panel reports
 * finished loads to the host, turns touches on trader lines into order-editor requests and closes
 * the screen on a click. The header switches between last-price fields and cursor price and time
 * as the chart's drag state changes. attach must run before the other instance methods, and
 * destroy drops the panel.
 */
package atws.shared.chart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.TextView;

import java.util.TimeZone;

import atws.shared.AppResources.ColorIds;
import atws.shared.AppResources.StringRes;
import atws.shared.AppResources.ViewIds;
import atws.shared.activity.base.ChartPresenter;
import atws.shared.activity.base.WindowHeader;
import atws.shared.activity.options.ContractSelection;
import atws.shared.state.StateHolder;
import atws.shared.util.ViewUtils;
import chart.TimeSeriesKey;
import contract.ContractDescription2;
import marketdata.ColumnIds;
import marketdata.Flags;
import pricing.MarketDataAvailability;
import pricing.MarketRecord;
import pricing.TradingControl;
import app.order.OrderReport;
import app.LogUtils;

public class ChartActivityLogic {

    /**
     * Column flags given to the state holder that attach creates when the host provider has none
     * yet.
     */
    private static final Flags defaultKey = new Flags(ColumnIds.PRIMARY_FIELD, ColumnIds.SECONDARY_FIELD);
    private ChartHost host;
    private View fullScreenView;
    private ChartHeaderView headerView;
    private MarketRecord marketRecord;
    private ChartPanel chartPanel;
    /**
     * Colours are resolved from the activity in attach. The header uses naColor when the change is
     * not available and the negative or positive colour otherwise, with the frozen_* variants in
     * their place when the availability code passes isCodeZ.
     */
    private int negativeColor, positiveColor, naColor;
    private int frozenUpColor;
    private int frozenDownColor;
    private int frozenFgColor;

    /**
     * Set only as a side effect of getHostProvider. attach reaches that call through
     * createChartPanel before it reads this field.
     */
    private ChartHostProvider hostProvider;

    public MarketRecord getMarketRecord() {
        return marketRecord;
    }

    /**
     * Requires the intent extras to hold a ContractSelection under "atws.contractdetails.data",
     * and must run before any other instance method.
     */
    public void attach(ChartHost host, View fullScreenView) {
        Activity activity = host.getActivity();

        negativeColor = ViewUtils.resolveColor(activity, ColorIds.negative_red_100);
        positiveColor = ViewUtils.resolveColor(activity, ColorIds.positive_green_100);
        naColor = ViewUtils.resolveColor(activity, ColorIds.na_color);
        frozenUpColor = ViewUtils.resolveColor(activity, ColorIds.frozen_up);
        frozenDownColor = ViewUtils.resolveColor(activity, ColorIds.frozen_down);
        frozenFgColor = ViewUtils.resolveColor(activity, ColorIds.frozen_fg);

        this.host = host;
        this.fullScreenView = fullScreenView;

        ContractSelection contractSelection = this.host.getIntent().getExtras().getParcelable("atws.contractdetails.data");

        ContractDescription2 cd = contractSelection.getDetails();
        marketRecord = TradingControl.getInstance().getRecord(contractSelection.conidEx());

        final ViewGroup container = (ViewGroup) findView(ViewIds.full_screen_chart);
        // createChartPanel calls getHostProvider, which fills hostProvider. The state-holder check
        // further down relies on this call coming first.
        chartPanel = createChartPanel(container);
        container.addView(chartPanel.getView());

        headerView = new ChartHeaderView(this.host.getActivity(), cd);
        container.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removing the listener before anything else makes this body run for the
                        // container's first layout only.
                        container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        // destroy may have run before the first layout. The panel is then gone and
                        // nothing is requested.
                        if (null == chartPanel)
                            return;
                        container.requestLayout();
                        // Posting defers the update until after the requested layout pass, so
                        // updateChartSize reads the container's new width and height.
                        container.post(new Runnable() {
                            @Override
                            public void run() {
                                getHostProvider().getPresenter().requestChartUpdate();
                                updateChartSize();
                            }
                        });
                    }
                }
        );

        // An existing holder is kept. Only a missing one is replaced by a new holder bound to the
        // host with defaultKey.
        if (hostProvider.getStateHolder() == null) {
            final StateHolder stateHolder = new StateHolder(this.host, defaultKey);
            hostProvider.setStateHolder(stateHolder);
        }

        // From here on the header receives the chart view's drag-state and cursor-text callbacks.
        chartPanel.getChartView().setStateListener(headerView);
    }

    /**
     * Re-reads the provider from the host on every call and overwrites the cached field, so later
     * direct reads of hostProvider see the latest provider.
     */
    protected ChartHostProvider getHostProvider() {
        this.hostProvider = host.getHostProvider();
        return this.hostProvider;
    }

    /**
     * Returns null for any id other than 40 or 86, and for 40 once the panel is destroyed. The
     * settings dialog gets the panel, the record, the activity state and the host's trading
     * permission.
     */
    public Dialog createDialog(int id, Bundle bundle) {
        Dialog dlg = null;

        final Activity activity = host.getActivity();
        if (40 == id) {
            if (chartPanel != null) {
                dlg = new ChartSettingsDialog(activity, chartPanel, marketRecord, hostProvider.getActivityState(), host.isTradingAllowed());
                dlg.setOwnerActivity(activity);
            }
        } else if (86 == id) {
            dlg = StudyChartHelper.createStudyDialog(bundle, activity);
        }
        return dlg;
    }

    /**
     * Only a ChartSettingsDialog is touched: its settings are reloaded into it. Any other dialog
     * is left unchanged.
     */
    public static void prepareDialog(int id, Dialog dialog) {
        if (dialog instanceof ChartSettingsDialog) {
            ChartSettingsDialog dlg = (ChartSettingsDialog) dialog;
            dlg.loadSettings();
        }
    }

    /**
     * Makes the panel exactly as wide and high as the full_screen_chart container. Does nothing
     * after destroy.
     */
    private void updateChartSize() {
        if (null != chartPanel) {
            final ViewGroup container = (ViewGroup) findView(ViewIds.full_screen_chart);
            int containerWidth = container.getWidth();
            int containerHeight = container.getHeight();
            chartPanel.setChartSize(containerWidth, containerHeight);
        }
    }

    /**
     * The field is cleared, so a second call does nothing. Afterwards getChartListener returns
     * null, and restoreState and saveState must no longer be called.
     */
    public void destroy() {
        if (null != chartPanel) {
            chartPanel.destroy();
            chartPanel = null;
        }
    }

    /**
     * Needs the headerView built by attach. The actual view updates are posted to the UI thread.
     */
    public void updateHeader() {
        headerView.onChartSnapshot(marketRecord);
    }

    private ChartPanel createChartPanel(ViewGroup container) {
        ChartPresenter chartPresenter = getHostProvider().getPresenter();
        ChartPanel chartPanel = new ChartPanel(host.getActivity(), container, true, chartPresenter, ChartView.ChartInteractionMode.chartTrader) {

            @Override
            public void onChartData(TimeSeriesKey settings, ChartPaintData data) {
                super.onChartData(settings, data);
                // The host is told of a load when there is no error text, or when the text is not
                // a progress message. For example: null → notified, "loading data" → not notified,
                // "No data" → notified. The match is case-sensitive, so "Loading" counts as a
                // final error.
                boolean succ = data.getErrorText() == null;
                String msg = data.getErrorText();
                if (succ || msg != null && !msg.contains("loading")) {
                    host.onChartLoaded();
                }
            }

            @Override
            public void onChartTouch(ChartTraderLine line, MotionEvent event) {
                ChartView chartView = getChartView();
                // ChartLineSelector interprets the touch on the line. Only its resulting action
                // reaches the host, as the changed price and the order report; the order id is
                // used only in the debug log.
                ChartLineSelector.handleLineSelect(new ChartLineSelector.ChartLineCallback() {
                    @Override
                    public Context getContext() {
                        return host.getActivity();
                    }

                    @Override
                    public void onLineAction(Double changedPrice, OrderReport orderRecord, Long orderId) {
                        if (ChartTraderModel.isDebug())
                            LogUtils.logRecord("FullScreenChartActLogic.openOrderEditActivity: changedPrice=" + changedPrice + "; orderId=" + orderId + "; orderRecord=" + orderRecord);
                        host.openOrderEditor(changedPrice, orderRecord);
                    }
                }, line, event, chartView);
            }
        };
        // Any plain click on the panel closes the whole screen.
        chartPanel.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });
        return chartPanel;
    }

    /**
     * The panel doubles as the chart data listener. Returns null before attach and after destroy.
     */
    public ChartListener getChartListener() {
        return chartPanel;
    }

    private View findView(final int viewId) {
        return fullScreenView.findViewById(viewId);
    }

    protected void finishActivity() {
        host.getActivity().finish();
    }

    /**
     * Lets header updates be posted from any thread.
     */
    private void runOnUi(Runnable runnable) {
        host.getActivity().runOnUiThread(runnable);
    }

    /**
     * Header bound to views already present in the activity window rather than inflated, hence
     * getLayoutId returning -1. It shows either the last price, change and data availability, or,
     * while the chart has a price indicator, the cursor's price and time.
     */
    public class ChartHeaderView extends WindowHeader implements ChartView.ChartStateListener {
        private final TextView symbolView;
        private final TextView lastPriceView;
        /**
         * The layout's own text colour, captured so the last price can return to it when the data
         * is no longer frozen.
         */
        private final int lastPriceColor;
        private final TextView changePriceView;
        private final TextView changePercentView;
        private final TextView mdAvailabilityView;
        private final View headerLayout;
        private final TextView timeView;
        private final TextView timeZoneView;
        private final TextView priceView;

        @Override
        protected int getLayoutId() {
            return -1;
        }

        private ChartHeaderView(Activity activity, ContractDescription2 cd) {
            super(activity);

            Window window = activity.getWindow();
            symbolView = (TextView) window.findViewById(ViewIds.symbol);
            lastPriceView = (TextView) window.findViewById(ViewIds.last_price);
            ViewUtils.setAutomationTag(lastPriceView, StringRes.LAST_PRICE, "LAST_PRICE");
            lastPriceColor = lastPriceView.getCurrentTextColor();
            changePriceView = (TextView) window.findViewById(ViewIds.change_price);
            ViewUtils.setAutomationTag(changePriceView, StringRes.CHANGE_PRICE_FULL, "CHANGE_PRICE");
            changePercentView = (TextView) window.findViewById(ViewIds.change_percent);
            ViewUtils.setAutomationTag(changePercentView, StringRes.CHANGE_PERCENT, "CHANGE_PERCENT");
            mdAvailabilityView = (TextView) window.findViewById(ViewIds.md_availability);
            ViewUtils.setAutomationTag(mdAvailabilityView, StringRes.MD_AVAILABILITY, "MD_AVAILABILITY");
            headerLayout = window.findViewById(ViewIds.window_header_layout);
            ViewUtils.setAutomationTag(headerLayout, null, "WINDOW_HEADER_LAYOUT");
            priceView = (TextView) window.findViewById(ViewIds.price);
            ViewUtils.setAutomationTag(priceView, StringRes.PRICE, "PRICE");
            timeView = (TextView) window.findViewById(ViewIds.time);
            ViewUtils.setAutomationTag(timeView, StringRes.TIME, "TIME");
            timeZoneView = (TextView) window.findViewById(ViewIds.time_zone);
            ViewUtils.setAutomationTag(timeZoneView, StringRes.TIME_ZONE, "TIME_ZONE");

            String text = cd.getDescription();
            symbolView.setText(text);
            ViewUtils.setAutomationTag(symbolView, text, "SYMBOL");
            TextView exchangeLabel = (TextView) window.findViewById(ViewIds.exchange_label);
            text = cd.getExchange();
            exchangeLabel.setText(text);
            ViewUtils.setAutomationTag(exchangeLabel, text, "EXCHANGE");

            // Starts in the last-price state with every value blank until the first snapshot or
            // cursor update.
            setDetailsVisible(false);
            lastPriceView.setText("");
            changePriceView.setText("");
            changePercentView.setText("");
            mdAvailabilityView.setText("");
            priceView.setText("");
            timeView.setText("");
            // Standard-time short name of the device zone, even during daylight saving. A device
            // in New York, for example, shows EST all year.
            timeZoneView.setText(TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
        }

        /**
         * The two groups are mutually exclusive. true shows price, time and time zone and hides
         * last price, change, percent and md_container; false does the reverse.
         */
        private void setDetailsVisible(boolean visible) {
            ViewUtils.setVisible(priceView, visible);
            ViewUtils.setVisible(timeView, visible);
            ViewUtils.setVisible(timeZoneView, visible);

            ViewUtils.setVisible(lastPriceView, !visible);
            ViewUtils.setVisible(changePriceView, !visible);
            ViewUtils.setVisible(changePercentView, !visible);
            ViewUtils.setVisible(headerLayout.findViewById(ViewIds.md_container), !visible);
        }

        public void onChartSnapshot(final MarketRecord record) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    String code = record.getAvailabilityCode();
                    boolean isFrozen = MarketDataAvailability.isCodeZ(code);

                    int precision = record.getPrecision();
                    // isCodeZ marks the data as frozen. The last price then takes frozenFgColor
                    // and the change fields take the frozen up or down colour.
                    lastPriceView.setTextColor(isFrozen ? frozenFgColor : lastPriceColor);

                    String formattedPrice = ViewUtils.formatWithPrecision(ViewUtils.formatPrice(precision, record.getLastPrice()), precision);
                    lastPriceView.setText(formattedPrice);

                    int color;

                    String sourceObj = record.getSourceName();
                    // The change colour follows the change text: not available → naColor, negative
                    // → down colour, anything else → up colour. The percent field reuses the same
                    // colour.
                    if (ViewUtils.isNotAvailable(sourceObj)) {
                        color = naColor;
                    } else if (ViewUtils.isNegative(sourceObj)) {
                        color = isFrozen ? frozenDownColor : negativeColor;
                    } else {
                        color = isFrozen ? frozenUpColor : positiveColor;
                    }
                    ViewUtils.setColoredText(ViewUtils.formatWithPrecision(sourceObj, precision), changePriceView, color);

                    String sourcePct = LogUtils.asText(record.getChangePercent());
                    // Non-empty percent text is wrapped in parentheses, e.g. 1.25 → (1.25). Empty
                    // text is set as it is.
                    ViewUtils.setColoredText(LogUtils.isNotEmpty(sourcePct) ? "(" + sourcePct + ")" : sourcePct, changePercentView, color);

                    String description = MarketDataAvailability.fromCode(code).getDescription();
                    mdAvailabilityView.setText(description);

                    headerLayout.requestLayout();
                }
            });
        }

        @Override
        public void onDragStateChanged(boolean hasPriceIndicator) {
            setDetailsVisible(hasPriceIndicator);
            headerLayout.requestLayout();
        }

        @Override
        public void updateCursorText(BarChartRenderer.CursorText cursorText) {
            priceView.setText(LogUtils.asText(cursorText.getValue()));
            timeView.setText(cursorText.getTitle());
        }

    }

    /**
     * Both this method and saveState go straight to chartPanel, so they must run between attach
     * and destroy.
     */
    public void restoreState(Bundle state) {
        chartPanel.restoreState(state);
    }

    public void saveState(Bundle state) {
        chartPanel.saveState(state);
    }
}
