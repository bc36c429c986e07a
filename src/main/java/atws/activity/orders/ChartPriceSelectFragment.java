/*
 * Shows a price-select chart with a quote header and lets the user set order prices by moving
 * chart trader lines. The controller comes from the base fragment model, or is created for the
 * market record of the contract named in the activity intent. Its presenter holds the chart trader
 * model. onOeChange pushes order entry data into that model while a flag blocks the echo. A
 * listener registered from resume to pause writes line moves back to the activity, which must
 * implement ChartModel. Quotes go to an inner header holder, and a second holder switches between
 * two price lines.
 */
package atws.activity.orders;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import app.LogUtils;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragment;
import atws.app.AppRegistry;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartPresenter;
import atws.shared.activity.options.ContractSelection;
import atws.shared.activity.orderentry.OrderEntryDataHolder;
import atws.shared.activity.snapshot.SnapshotDialog;
import atws.shared.chart.ChartLineType;
import atws.shared.chart.ChartListener;
import atws.shared.chart.ChartModel;
import atws.shared.chart.ChartPanel;
import atws.shared.chart.ChartPriceType;
import atws.shared.chart.ChartSettingsDialog;
import atws.shared.chart.ChartTraderLine;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.ChartView;
import atws.shared.ui.table.AdjustableTextView;
import atws.shared.util.ViewUtils;

import java.util.List;

import app.order.OrderRulesResponse;
import app.order.OrderType;

import pricing.MarketDataAvailability;
import pricing.MarketRecord;
import pricing.TradingControl;

/**
 * Chart screen for selecting order prices with chart trader lines. Wrapper for {@link ChartView}.
 */
public class ChartPriceSelectFragment<PA extends BaseActivity> extends BaseFragment<OrderChartController<PA>> implements ChartPresenter.DelegateProvider {

    @Override
    public BaseSubscription<?> getContent() {
        return getController();
    }

    private ChartPresenter<PA> getActivityController() {
        return getController().getPresenter();
    }

    /**
     * The trader model lives in the presenter of the controller, so listeners, price rules and
     * line focus all go through getController.
     */
    private ChartTraderModel getChartHelper() {
        return getActivityController().getChartTraderModel();
    }

    private ChartPanel chart;
    private OrderChartController<PA> controller;
    /**
     * Handling is moved to the UI thread with runOnUiThread. When no activity is attached, the
     * change is dropped.
     */
    private ChartTraderModel.LineListener lineChangeListener = new ChartTraderModel.LineListener() {
        @Override
        public void onLineChanged(ChartTraderLine line, MotionEvent e) {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onChartTraderChange();
                    }
                });
            }
        }
    };
    /**
     * Created in initFragment and used to defer the chart resize after an order entry change.
     */
    private Handler handler;
    /**
     * True only while onOeChange pushes order data into the trader model. This keeps line changes
     * caused by that push from being written back as prices.
     */
    private boolean inOeChange;
    /**
     * The last settings dialog built by createDialog, kept so dismissDialog can close it.
     */
    private ChartSettingsDialog dialog;
    /**
     * Market record of the selected contract, resolved in initFragment. It is used for the
     * settings dialog, the support checks, the snapshot dialog and a newly created controller.
     */
    private MarketRecord contractDetails;

    @Override
    public Dialog createDialog(int id, Bundle args) {
        // Before the chart panel exists, even the settings id falls through to the base class.
        final Dialog dlg;
        // 40: chart settings dialog
        if (id == 40 && chart != null) {
            final FragmentActivity activity = getActivity();
            boolean isDark = ViewUtils.isDarkTheme();
            dialog = new ChartSettingsDialog(activity, chart, contractDetails, controller, isDark);
            dialog.setOwnerActivity(activity);
            dlg = dialog;
        } else {
            dlg = super.createDialog(id, args);
        }
        return dlg;
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }



    private ChartModel getPriceSelectProvider() {
        // The hosting activity must implement ChartModel, or this cast throws ClassCastException.
        return (ChartModel) getActivity();
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        if (ChartTraderModel.isDebug()) {
            LogUtils.logRecord("ChartPriceSelectFragment.onCreateGuarded()");
        }
        // The activity intent extras must hold a ContractSelection under this key. If the extras
        // are missing, the chained calls throw NullPointerException.
        ContractSelection contractSelect = (ContractSelection) getActivity().getIntent().getExtras().getParcelable("atws.contractdetails.data");
        // Resolved before the view is built, because getController creates a new controller from
        // contractDetails when the base fragment has no model.
        contractDetails = TradingControl.getInstance().getMarketRecord(contractSelect);
        handler = new Handler();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (ChartTraderModel.isDebug()) {
            LogUtils.logRecord("ChartPriceSelectFragment.onCreateViewGuarded()");
        }
        View rootView = inflater.inflate(R.layout.chart_price_select, container, false);
        final ViewGroup chartContainer = (ViewGroup) rootView.findViewById(R.id.full_screen_chart);
        chart = new ChartPanel(getActivity(), chartContainer, true, getActivityController(), ChartView.ChartInteractionMode.priceSelect);
        chartContainer.addView(chart.getView());
        // Waits for the container's first layout so its size is known. The listener removes
        // itself, requests another layout, then posts a chart update request followed by a resize
        // of the chart to the container's width and height.
        chartContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                chartContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // The chart may already have been destroyed by onFinalDestroy when the layout
                // arrives.
                if (chart != null) {
                    chartContainer.requestLayout();
                    chartContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            getActivityController().requestChartUpdate();
                            releaseLifecycle();
                        }
                    });
                }
            }
        });

        View headerView = rootView.findViewById(R.id.chart_price_select_header);
        // Both holders are created here, so onQuoteUpdate and onOeChange need createView to have
        // run.
        headerHolder = new HeaderHolder(headerView);
        priceSelectorHolder = new PriceSelectorHolder(rootView);

        rootView.findViewById(R.id.arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings open through the activity in its ChartModel role, not through this
                // fragment's createDialog.
                getPriceSelectProvider().openSettings();
            }
        });
        return rootView;
    }


    @Override
    protected void onViewReady(View rootView, Bundle savedState) {
        super.onViewReady(rootView, savedState);
        boolean isReadOnly = TradingControl.getInstance().getReadOnlyState().isReadOnly();
        // The chart shows unless the session is read-only.
        ViewUtils.setVisible(rootView, !isReadOnly);
    }

    @Override
    protected void onPreResume() {
        super.onPreResume();
        // The line listener is registered only between onPreResume and onPause, so no line change
        // is forwarded while the fragment is paused.
        getChartHelper().addListener(lineChangeListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        getChartHelper().removeListener(lineChangeListener);
    }

    /**
     * Gives the chart the placeholder's current width and height. It runs after the first layout
     * and, while resumed, after each supported order entry change.
     */
    void releaseLifecycle() {
        if (chart != null) {
            final ViewGroup placeHolder = (ViewGroup) findView(R.id.full_screen_chart);
            int width = placeHolder.getWidth();
            int height = placeHolder.getHeight();
            chart.setChartSize(width, height);
        }
    }

    public void setController(OrderChartController controller) {
        this.controller = controller;
    }

    /**
     * Lookup order: the cached field, then the model stored by the base fragment, then a new
     * controller over contractDetails. The result is cached for later calls.
     */
    public OrderChartController<PA> getController() {
        if (controller == null) {
            final OrderChartController model = (OrderChartController) getModel();
            if (model != null) {
                controller = model;
            } else {
                controller = new OrderChartController<PA>(contractDetails);
            }
        }
        return controller;
    }

    @Override
    public BaseSubscription.SubscriptionKey getFragmentKey() {
        return AppRegistry.ChartPriceSelectKey;
    }

    @Override
    protected void onFinalDestroy() {
        // Destroys the panel and clears the field. The layout callback, releaseLifecycle and
        // createDialog check for null, so they skip the chart afterwards.
        if (chart != null) {
            chart.destroy();
            chart = null;
        }
    }

    @Override
    public ChartListener getChartDelegate() {
        // The chart panel serves as the presenter's chart delegate. It is null before createView
        // and after onFinalDestroy.
        return chart;
    }

    /**
     * If the order is supported, the method updates the price switch, requests a layout, pushes
     * the order into the trader model with inOeChange set, and posts a resize. Support is then
     * reported to the activity and the chart is redrawn whether or not it is supported. Nothing
     * happens at all when the activity is not a ChartModel provider.
     */
    public void onOeChange(OrderEntryDataHolder orderDataHolder, Long ts, final OrderRulesResponse listener) {
        ChartModel priceSelectProvider = getPriceSelectProvider();
        if (priceSelectProvider != null) {
            boolean available = isChartTraderSupported(orderDataHolder);
            if (ChartTraderModel.isDebug()) {
                LogUtils.logRecord("ChartPriceSelectFragment.onOeChange() isChartTraderSupported=" + available);
            }
            if (available) {
                priceSelectorHolder.updatePriceTypes(orderDataHolder.getOrderType());
                getRootView().requestLayout();
                // Set only for the duration of the trader model update, so onChartTraderChange
                // ignores line changes raised during that call.
                inOeChange = true;
                getChartHelper().onOeChange(orderDataHolder, ts, listener);
                inOeChange = false;
                // Posted so the resize comes after the requested layout. It is skipped if the
                // fragment is no longer resumed by then.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isResumed()) {
                            releaseLifecycle();
                        }
                    }
                });
            }
            priceSelectProvider.setChartTraderSupported(available);
            if (chart != null) {
                chart.getChartView().invalidate();
            }
        }
    }

    /**
     * All three conditions must hold: the order type is supported, the contract is supported, and
     * the holder is editable or matches one of the type's order messages. For example, a supported
     * type on a supported contract in a non-editable holder with no match gives false.
     */
    private boolean isChartTraderSupported(OrderEntryDataHolder orderDataHolder) {
        OrderType orderType = orderDataHolder.getOrderType();
        final boolean ot = ChartTraderModel.supportsOrderType(orderType);
        boolean instrument = ChartTraderModel.isContractSupported(contractDetails);
        boolean editable = orderDataHolder.isEditable() ||
                orderDataHolder.matchesAnyType(ChartTraderModel.getOrderTypeMessages(orderType));
        if (ChartTraderModel.isDebug()) {
            LogUtils.logRecord("isChartTraderSupported() orderTypeSupported=" + ot + "; contractSupported=" + instrument + "; editable=" + editable);
        }
        return editable && ot && instrument;
    }


    private HeaderHolder headerHolder;

    private class HeaderHolder {
        private final int defaultTextColor;
        private final int frozenFgColor;
        private final int naColor;
        private final int frozenUpColor;
        private final int frozenDownColor;
        private final int negativeColor;
        private final int positiveColor;
        private final View headerView;
        private final TextView lastPriceView;
        private final TextView changePriceView;
        private final TextView changePercentView;
        private final TextView bidPriceView;
        private final TextView askPriceView;
        private final View snapshotIconView;

        HeaderHolder(View headerView) {
            this.headerView = headerView.findViewById(R.id.chart_price_select_header);
            lastPriceView = (TextView) headerView.findViewById(R.id.last_price);
            changePriceView = (TextView) headerView.findViewById(R.id.change_price);
            changePercentView = (TextView) headerView.findViewById(R.id.change_percent);
            bidPriceView = (TextView) headerView.findViewById(R.id.bid_price);
            askPriceView = (TextView) headerView.findViewById(R.id.ask_price);
            snapshotIconView = headerView.findViewById(R.id.snapshotIconS);

            FragmentActivity activity = getActivity();
            // The text color before any quote is taken as the normal color, used whenever the data
            // is not frozen.
            defaultTextColor = lastPriceView.getCurrentTextColor();
            frozenFgColor = ViewUtils.resolveColor(activity, R.attr.frozen_fg);
            naColor = ViewUtils.resolveColor(activity, R.attr.na_color);
            frozenUpColor = ViewUtils.resolveColor(activity, R.attr.frozen_up);
            frozenDownColor = ViewUtils.resolveColor(activity, R.attr.frozen_down);
            negativeColor = ViewUtils.resolveColor(activity, R.attr.negative_red_100);
            positiveColor = ViewUtils.resolveColor(activity, R.attr.positive_green_100);
            snapshotIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SnapshotDialog.show(getActivity(), contractDetails.getConid(), contractDetails.getLabel());
                }
            });
        }

        private CharSequence formatPrice(int defaultMinTick, String value) {
            // Formats the value with the min tick first, then adds the sign.
            return ViewUtils.formatWithSign(ViewUtils.formatValue(defaultMinTick, value), defaultMinTick);
        }

        /**
         * Runs on the UI thread and does nothing when no activity is attached. The record is read
         * inside the posted task.
         */
        public void updateQuote(final MarketRecord record) {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String availabilityCode = record.getAvailabilityCode();
                        // A Z availability code counts as frozen data and switches the last price
                        // and change colors to their frozen variants.
                        boolean isFrozen = MarketDataAvailability.isCodeZ(availabilityCode);

                        lastPriceView.setTextColor((isFrozen) ? frozenFgColor : defaultTextColor);
                        // The record's getProviderCode value is used as the min tick for every
                        // price formatted below.
                        int defaultMinTick = record.getProviderCode();
                        lastPriceView.setText(formatPrice(defaultMinTick, record.getLastPrice()));
                        bidPriceView.setText(formatPrice(defaultMinTick, record.getRegion()));
                        askPriceView.setText(formatPrice(defaultMinTick, record.getCurrencyCode()));
                        String changeSign = record.getSourceName();
                        // The change color is the not-available color if getSourceName is not
                        // available. Otherwise it is the down or up color, each with a frozen
                        // variant. For example, a negative change on frozen data gets
                        // frozenDownColor.
                        final int color;
                        if (ViewUtils.isNotAvailable(changeSign)) {
                            color = naColor;
                        } else if (ViewUtils.isNegative(changeSign)) {
                            color = (isFrozen) ? frozenDownColor : negativeColor;
                        } else {
                            color = (isFrozen) ? frozenUpColor : positiveColor;
                        }
                        String change = ViewUtils.formatChange(changeSign, defaultMinTick);
                        ViewUtils.setColoredText(change, changePriceView, color);
                        String changePercent = record.getChangePercent();
                        // A missing value is shown as empty text.
                        changePercent = LogUtils.orEmpty(changePercent);
                        ViewUtils.setColoredText(changePercent, changePercentView, color);
                        updateSnapshotIcon(record);
                        headerView.requestLayout();
                    }
                });
            }
        }

        /**
         * The icon shows only when the session is enabled for snapshots and the availability code
         * passes isCodeP or isCodeLowerP. A code shorter than two characters hides it before those
         * checks run.
         */
        private void updateSnapshotIcon(MarketRecord record) {
            final boolean isEnabledForSnapshot = TradingControl.getInstance().getReadOnlyState().isEnabledForSnapshot();
            final boolean isWithSnapshot;
            if (!isEnabledForSnapshot) {
                isWithSnapshot = false;
            } else {
                final String availabilityCode = record.getAvailabilityCode();
                final boolean realTimeSnapshot;
                if (availabilityCode != null && availabilityCode.length() < 2) {
                    realTimeSnapshot = false;
                } else {
                    realTimeSnapshot = MarketDataAvailability.isCodeP(availabilityCode) || MarketDataAvailability.isCodeLowerP(availabilityCode);
                }
                isWithSnapshot = realTimeSnapshot;
            }
            ViewUtils.setVisible(snapshotIconView, isWithSnapshot);
        }

    }

    public void onQuoteUpdate(MarketRecord record) {
        // Needs createView to have built headerHolder.
        headerHolder.updateQuote(record);
    }

    /**
     * Writes line prices back to the activity. It is ignored during onOeChange and when the
     * presenter has no price rule. Each enabled price line has its price passed through the trader
     * model's price rule and set only if it differs from the activity's current price for that
     * type. A focused price line also selects its type in the switch, even when the line is
     * disabled.
     */
    private void onChartTraderChange() {
        if (ChartTraderModel.isDebug()) {
            LogUtils.logRecord("ChartPriceSelectFragment.onChartTraderChange() inOeChange=" + inOeChange);
        }
        if (!inOeChange) {
            if (getActivityController().getPriceRule() != null) {
                List<ChartTraderLine> lines = getChartHelper().getLines();
                ChartModel priceSelectProvider = getPriceSelectProvider();
                if (ChartTraderModel.isDebug()) {
                    LogUtils.logRecord(" lines=" + lines + "; priceSelectProvider=" + priceSelectProvider);
                }
                if (priceSelectProvider != null) {
                    for (ChartTraderLine line : lines) {
                        if (ChartTraderModel.isDebug()) {
                            LogUtils.logRecord("  line=" + line);
                        }
                        final ChartLineType type = line.getType();
                        if (ChartTraderModel.isDebug()) {
                            LogUtils.logRecord("   type=" + type);
                        }
                        if (type == ChartLineType.price) {
                            boolean disabled = line.isDisabled();
                            final ChartPriceType priceType = line.getPriceType();
                            if (ChartTraderModel.isDebug()) {
                                LogUtils.logRecord("    priceType=" + priceType + "; isGuessPrice=" + disabled);
                            }
                            if (!disabled) {
                                double priceIn = line.getPrice();
                                // For example, if the activity holds 10.5 for this type and the
                                // rule gives 10.5, nothing is set. If the rule gives 10.75, the
                                // activity is updated to 10.75.
                                double linePrice = getChartHelper().applyPriceRule(priceIn);
                                if (ChartTraderModel.isDebug()) {
                                    LogUtils.logRecord("     priceIn=" + priceIn + "; linePrice=" + linePrice);
                                }
                                Object currentPrice = priceSelectProvider.getPrice(priceType);
                                if (ChartTraderModel.isDebug()) {
                                    LogUtils.logRecord("     priceType=" + priceType + "; limitPrice=" + linePrice + "; currentPrice=" + currentPrice);
                                }
                                if (isPriceChanged(linePrice, currentPrice)) {
                                    priceSelectProvider.setPrice(priceType, linePrice);
                                }
                            }
                            if (line.isFocused()) {
                                priceSelectorHolder.selectPriceType(priceType);
                            }
                        }
                    }
                }
            } else {
                LogUtils.logVerbose("onChartTraderChange() no priceRule - ignored");
            }
        }
    }

    /**
     * A null current price counts as changed. A non-null value must be a Double, or the cast
     * throws ClassCastException. The comparison is exact, so any difference counts as a change.
     */
    private static boolean isPriceChanged(double linePrice, Object currentPrice) {
        boolean result;
        if (currentPrice == null) {
            result = true;
        } else {
            result = ((Double) currentPrice).doubleValue() != linePrice;
        }
        return result;
    }

    /**
     * Segmented switch choosing which of the two order price lines is edited,
     * shown only for order types with two price lines.
     */
    private PriceSelectorHolder priceSelectorHolder;

    /**
     * Keeps the two price types shown in the switch. Clicking a side asks the trader model to
     * focus the line of that side's type.
     */
    private class PriceSelectorHolder {
        private final int accentColor;
        private final int backgroundColor;
        private final View priceSelectorView;
        private final AdjustableTextView primaryPriceView;
        private final AdjustableTextView secondaryPriceView;
        private ChartPriceType primaryPriceType;
        private ChartPriceType secondaryPriceType;

        PriceSelectorHolder(View rootView) {
            accentColor = ViewUtils.resolveColor(rootView, R.attr.colorAccent);
            backgroundColor = ViewUtils.resolveColor(rootView, android.R.attr.windowBackground);
            priceSelectorView = rootView.findViewById(R.id.price_selector);
            primaryPriceView = (AdjustableTextView) rootView.findViewById(R.id.primary_price);
            primaryPriceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getChartHelper().focusLineOfType(primaryPriceType);
                }
            });
            secondaryPriceView = (AdjustableTextView) rootView.findViewById(R.id.secondary_price);
            secondaryPriceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getChartHelper().focusLineOfType(secondaryPriceType);
                }
            });
        }

        private void selectPrimary() {
            setSelectedStyle(primaryPriceView, true);
            setSelectedStyle(secondaryPriceView, false);

        }

        private void selectSecondary() {
            setSelectedStyle(primaryPriceView, false);
            setSelectedStyle(secondaryPriceView, true);
        }

        /**
         * The selected side uses the accent color as background and the window background as text
         * color. The unselected side swaps the two.
         */
        private void setSelectedStyle(AdjustableTextView tv, boolean selected) {
            tv.setTextColor(selected ? backgroundColor : accentColor);
            tv.setBackgroundColor(selected ? accentColor : backgroundColor);
        }

        /**
         * With two or more line types, the first two fill the switch and it is shown. With fewer,
         * it is hidden and both types become null. The primary side is restyled as selected only
         * when the primary type changes, so the current selection survives updates with the same
         * types. For example, types [A, B] after [A, B] keep the selection, while [A, B] after a
         * single-type order reselects the primary side.
         */
        public void updatePriceTypes(OrderType orderType) {
            final List<ChartPriceType> chartTraderLinePriceTypes = ChartTraderModel.getLinePriceTypes(orderType);
            if (ChartTraderModel.isDebug()) {
                LogUtils.logRecord(" chartTraderLinePriceTypes: " + chartTraderLinePriceTypes);
            }
            final ChartPriceType primary;
            final ChartPriceType secondary;
            final boolean dualPrice = chartTraderLinePriceTypes.size() > 1;
            if (dualPrice) {
                primary = chartTraderLinePriceTypes.get(0);
                secondary = chartTraderLinePriceTypes.get(1);
                if (ChartTraderModel.isDebug()) {
                    LogUtils.logRecord("  primaryPriceType: " + primary + "; secondaryPriceType=" + secondary);
                }
            } else {
                primary = null;
                secondary = null;
            }
            ViewUtils.setVisible(priceSelectorView, dualPrice);
            if (dualPrice) {
                String primaryLabel = primary.getLabel();
                String secondaryLabel = secondary.getLabel();
                primaryPriceView.setText(primaryLabel);
                secondaryPriceView.setText(secondaryLabel);
                if (primaryPriceType != primary) {
                    setSelectedStyle(primaryPriceView, true);
                    setSelectedStyle(secondaryPriceView, false);
                }
            }
            primaryPriceType = primary;
            secondaryPriceType = secondary;
        }

        /**
         * Types are compared by identity. A type that matches neither side leaves the styling
         * unchanged.
         */
        void selectPriceType(ChartPriceType priceType) {
            if (primaryPriceType == priceType) {
                selectPrimary();
            } else if (secondaryPriceType == priceType) {
                selectSecondary();
            }
        }
    }
}
