/*
 * Price drop-down wheel editor that, when given a market record, shows ask, bid and mid prices in
 * a panel and in every row of the drop-down list. The first DropDownAdapter built while the panel
 * exists subscribes a listener to the record, and onRefresh unsubscribes it. Each market event is
 * formatted through formatPrice and handed to BidAskView.repaint, which stores the strings and
 * posts a delayed redraw. The list rows are refreshed by a Runnable posted to the wheel container.
 * Taps on the panel map a container to its price text and call onCellClicked, and submitted text
 * equal to the not-available label is dropped.
 */
package atws.shared.ui.component;

import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.LogUtils;

import app.order.OrderType;
import app.order.OrderTypeSpec;

import atws.shared.AppResources;
import atws.shared.activity.orderentry.AbstractValueEditor;
import atws.shared.activity.orderentry.CharValueHolder;
import atws.shared.activity.orderentry.EditableParamItem;
import atws.shared.activity.wheeleditor.PriceWheelTextViewContainer;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.Refreshable;
import atws.shared.util.ViewUtils;

import marketdata.ColumnIds;
import marketdata.Flags;

import pricing.MarketRecord;
import pricing.Price;
import pricing.PriceRule;
import pricing.StateListener;

/**
 * Isolates the logic of the price wheel editor
 * that displays the drop down with the mid price values.
 */
public class PriceWheelDropDown extends DoubleWheelPicker implements  Refreshable {

    /**
     * Market-data columns the listener reports through getState; one set shared by all instances.
     */
    private static final Flags MARKET_DATA_FLAGS = new Flags(ColumnIds.F4, ColumnIds.F6, ColumnIds.F93);
    private final MarketRecord marketRecord;
    /**
     * Created lazily by the first DropDownAdapter built while bidAskView exists; null means no
     * subscription has been made.
     */
    private StateListener stateListener;
    private final BidAskView bidAskView;
    private final PriceRule priceRule;
    private final CharValueHolder valueHolder;
    /**
     * When false, createCell passes null instead of the default text to the adapter.
     */
    private final boolean clickMode;
    private final EditableParamItem<Double> priceItem;
    /**
     * Label shown for a missing price. onTextSubmitted also refuses this exact text, so tapping a
     * missing price submits nothing.
     */
    private static final String NOT_AVAILABLE = ResourceLookup.getString(AppResources.StringRes.N_A);


    /**
     * True only when a record exists and either its currency-code or region field is non-empty;
     * these two fields feed the ask and bid shown in the panel.
     */
    public boolean hasPriceText() {
        return marketRecord != null && (LogUtils.isNotEmpty(marketRecord.getCurrencyCode()) || LogUtils.isNotEmpty(marketRecord.getRegion()));
    }

    /** CTOR. */
    public PriceWheelDropDown(ViewGroup wheelHolder, double scale, PriceRule priceRule, MarketRecord marketRecord, boolean allowEmpty, CharValueHolder eventListener, EditableParamItem<Double> priceSupplier, boolean clickMode) {
        super(wheelHolder, scale, allowEmpty);

        valueHolder = eventListener;
        priceItem = priceSupplier;
        this.priceRule = priceRule;
        this.marketRecord = marketRecord;
        View view = wheelHolder.findViewById(AppResources.ViewIds.layout_wheel_holder);
        View wheelBidAskContainer = wheelHolder.findViewById(AppResources.ViewIds.layout_bid_ask_container);
        // The inner bid/ask layout stays hidden until the first repaint makes it visible.
        wheelBidAskContainer.findViewById(AppResources.ViewIds.layout_bid_ask).setVisibility(View.GONE);
        // The panel and its BidAskView exist only with a market record; without one bidAskView
        // stays null and no adapter subscribes.
        boolean priceTextAvailable = this.marketRecord != null;
        wheelBidAskContainer.setVisibility(priceTextAvailable ? View.VISIBLE : View.GONE);
        bidAskView = priceTextAvailable ? new BidAskView(wheelBidAskContainer, view, allowEmpty, priceItem.isPickerOnly(), eventListener.getSeparator()) : null;
        this.clickMode = clickMode;
    }

    @Override
    protected RangeWheelAdapter[] createCells(int minY, int maxY, int minX, int maxX, int step) {
        // Lower bound of the cells: -1000000 for inverse rules, 0 when the rule is enabled,
        // otherwise maxY itself.
        return super.createBoundedCells(minY, maxY, priceRule.isInverse() ? -1000000 : priceRule.isEnabled() ? 0 : maxY, step);
    }

    @Override
    protected String formatValue(int value) {
        // Integer.MIN_VALUE marks the sentinel row and gives the sentinel text. Any other index is
        // multiplied by the step before rule formatting, e.g. 1234 with step 0.01 gives 12.34.
        return value != Integer.MIN_VALUE ? AbstractValueEditor.formatPrice(Double.valueOf(value * getStep()), priceRule) : PriceRule.SENTINEL_TEXT;
    }

    @Override
    protected Double parseNumber(String text) {
        Double result;
        // Sentinel text maps to NONE_VALUE. Text the rule cannot parse, or that parses to the
        // unset value, gives null.
        if (PriceRule.isSentinel(text)) {
            result = PriceRule.NONE_VALUE;
        } else {
            Price priceObj = priceRule.parse(text);
            result = priceObj != null && !PriceRule.isUnset(priceObj.getValue()) ? priceObj.getValue() : null;
        }
        return result;
    }

    @Override
    protected WheelView createCell(View.OnClickListener onClickListener, String str) {
        return new DropDownAdapter(getRootView(), onClickListener, clickMode ? str : null);
    }


    @Override
    protected void onTextSubmitted(String text) {
        // Comparison is against the not-available label, so a tap on a missing price is logged
        // instead of submitted.
        if (!LogUtils.isSameText(text, NOT_AVAILABLE)) {
            super.onTextSubmitted(text);
        } else {
            LogUtils.logMessage("PriceWheelConrollerForDropDown.onItemClicked ignored " + text);
        }
    }

    private void selectMidPriceOrderType() {
        // Replaces the holder's value with a mid-price order type. The mid-type buttons call this
        // before the click is forwarded with a null view.
        valueHolder.setValue(new OrderTypeSpec(OrderType.MIDPRICE.getName()));
    }

    @Override
    public void onRefresh() {
        // Unsubscribes but leaves the field set, so adapters built afterwards do not subscribe
        // again.
        if (marketRecord != null && stateListener != null) {
            marketRecord.unsubscribe(stateListener);
        }
    }


    /**
     * Handler-backed panel holding the ask, bid and mid views, their labels, optional diamond
     * markers, and the none and mid-type buttons. repaint stores the latest strings and a posted
     * runnable writes them to the views.
     */
    private class BidAskView extends Handler {
        private final View wheelHolderView;
        private final View askContainer;
        private final View midContainer;
        private final TextView askPriceView;
        private final TextView askDiamond;
        private final TextView midPriceView;
        private final TextView bidPriceView;

        private final View bidAskLayout;
        private final View bidContainer;
        private final TextView bidDiamond;
        private final TextView midDiamond;
        private final TextView askLabel;
        private final TextView bidLabel;
        private final TextView midLabel;
        private final TextView noneView;
        private final View buyMidTypeView;
        private final View sellMidTypeView;
        private final Runnable repaintRunnable;
        private String askPrice;
        private String midPrice;
        private String bidPrice;
        private String priceType;

        private BidAskView(View bidAskContainer, View wheelHolderView, boolean canGoNone, boolean pickerOnly, char separator) {

            repaintRunnable = new Runnable() {
                @Override
                public void run() {

                    // A missing ask shows the not-available label and hides the ask diamond; the
                    // bid below follows the same rule.
                    if (LogUtils.isNotEmpty(askPrice)) {
                        askPriceView.setText(askPrice);
                    } else {
                        askPriceView.setText(NOT_AVAILABLE);
                        if (askDiamond != null) {
                            askDiamond.setVisibility(View.GONE);
                        }
                    }

                    if (LogUtils.isNotEmpty(bidPrice)) {
                        bidPriceView.setText(bidPrice);
                    } else {
                        bidPriceView.setText(NOT_AVAILABLE);
                        if (bidDiamond != null) {
                            bidDiamond.setVisibility(View.GONE);
                        }
                    }

                    // Mid is shown only when all three prices are present. It still reads as not
                    // available when it equals the bid or ask text, e.g. bid 10.00, ask 10.05, mid
                    // 10.00.
                    if (LogUtils.isNotEmpty(midPrice) && LogUtils.isNotEmpty(askPrice) && LogUtils.isNotEmpty(bidPrice)) {
                        boolean wrongMidPrice = LogUtils.isSameText(midPrice, bidPrice) || LogUtils.isSameText(midPrice, askPrice);
                        midPriceView.setText(wrongMidPrice ? NOT_AVAILABLE : midPrice);
                    } else {
                        midPriceView.setText(NOT_AVAILABLE);
                        if (midDiamond != null) {
                            midDiamond.setVisibility(View.GONE);
                        }
                    }

                    // Diamonds are updated from the price type only for prices that are present,
                    // using the same conditions as the text above.
                    if (bidDiamond != null && LogUtils.isNotEmpty(bidPrice)) {
                        PriceWheelTextViewContainer.updateDiamond(priceType, bidDiamond);
                    }

                    if (midDiamond != null && LogUtils.isNotEmpty(midPrice) && LogUtils.isNotEmpty(askPrice) && LogUtils.isNotEmpty(bidPrice)) {
                        PriceWheelTextViewContainer.updateDiamond(priceType, midDiamond);
                    }

                    if (askDiamond != null && LogUtils.isNotEmpty(askPrice)) {
                        PriceWheelTextViewContainer.updateDiamond(priceType, askDiamond);
                    }


                    // The first repaint reveals the layout hidden in the constructor, and each
                    // repaint sets the wheel holder to the parent's full width.
                    if (bidAskLayout.getVisibility() != View.VISIBLE) {
                        bidAskLayout.setVisibility(View.VISIBLE);
                    }
                    BidAskView.this.wheelHolderView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
            };


            this.wheelHolderView = wheelHolderView;
            askContainer = bidAskContainer.findViewById(AppResources.ViewIds.ask_container);
            midContainer = bidAskContainer.findViewById(AppResources.ViewIds.mid_container);
            bidContainer = bidAskContainer.findViewById(AppResources.ViewIds.bid_container);

            askPriceView = (TextView) bidAskContainer.findViewById(AppResources.ViewIds.ask_price);
            bidPriceView = (TextView) bidAskContainer.findViewById(AppResources.ViewIds.bid_price);
            midPriceView = (TextView) bidAskContainer.findViewById(AppResources.ViewIds.mid_price);

            noneView = (TextView) bidAskContainer.findViewById(AppResources.ViewIds.none);
            buyMidTypeView = bidAskContainer.findViewById(AppResources.ViewIds.mid_price_type_buy);
            sellMidTypeView = bidAskContainer.findViewById(AppResources.ViewIds.mid_price_type_sell);

            askLabel = (TextView) bidAskContainer.findViewById(AppResources.ViewIds.ask_label);
            bidLabel = (TextView) bidAskContainer.findViewById(AppResources.ViewIds.bid_label);
            midLabel = (TextView) bidAskContainer.findViewById(AppResources.ViewIds.mid_label);

            bidDiamond = (TextView) bidAskContainer.findViewById(AppResources.ViewIds.bid_diamond);
            midDiamond = (TextView) bidAskContainer.findViewById(AppResources.ViewIds.mid_diamond);
            askDiamond = (TextView) bidAskContainer.findViewById(AppResources.ViewIds.ask_diamond);

            // Diamond views may be absent from the layout, so each one is null-checked here and in
            // the repaint.
            if (bidDiamond != null) {
                bidDiamond.setVisibility(View.GONE);
            }

            if (midDiamond != null) {
                midDiamond.setVisibility(View.GONE);
            }

            if (askDiamond != null) {
                askDiamond.setVisibility(View.GONE);
            }


            askLabel.setText(ResourceLookup.getString(AppResources.StringRes.ASK).toUpperCase());
            bidLabel.setText(ResourceLookup.getString(AppResources.StringRes.BID).toUpperCase());
            midLabel.setText(ResourceLookup.getString(AppResources.StringRes.MID).toUpperCase());

            bidAskLayout = bidAskContainer.findViewById(AppResources.ViewIds.layout_bid_ask);

            askPriceView.setText("");
            bidPriceView.setText("");
            midPriceView.setText("");

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Container taps are turned into the matching price TextView so onCellClicked
                    // receives the view holding the text. The mid-type buttons set the order type
                    // and pass null, and the none view and outer container pass through unchanged.
                    if (view == askContainer) {
                        view = askPriceView;
                    } else if (view == bidContainer) {
                        view = bidPriceView;
                    } else if (view == midContainer) {
                        view = midPriceView;
                    } else if (view == buyMidTypeView || view == sellMidTypeView) {
                        selectMidPriceOrderType();
                        view = null;
                    }
                    onCellClicked(view);
                }
            };

            askContainer.setOnClickListener(clickListener);
            bidContainer.setOnClickListener(clickListener);
            midContainer.setOnClickListener(clickListener);
            noneView.setOnClickListener(clickListener);
            buyMidTypeView.setOnClickListener(clickListener);
            sellMidTypeView.setOnClickListener(clickListener);

            // None is offered only when empty values are allowed. The buy mid-type button appears
            // only for picker-only items with separator 'B', and the sell one only with 'S'.
            ViewUtils.setVisible((View) noneView, canGoNone);
            ViewUtils.setVisible(buyMidTypeView, pickerOnly && separator == 'B');
            ViewUtils.setVisible(sellMidTypeView, pickerOnly && separator == 'S');

            bidAskContainer.setOnClickListener(clickListener);
        }

        private void repaint(String askPrice, String bidPrice, String midPrice, String valueType) {
            this.askPrice = askPrice;
            this.bidPrice = bidPrice;
            this.midPrice = midPrice;
            this.priceType = valueType;
            // Fields are overwritten on each call and read when the runnable fires 100 ms later,
            // so bursts of events paint the newest values. Posting the same runnable again queues
            // another run rather than replacing the pending one.
            postDelayed(repaintRunnable, 100L);
        }


    }

    /**
     * Drop-down cell whose rows show the market prices next to the default text.
     */
    private final class DropDownAdapter extends DropDownWheelView {
        private final String defaultText;

        private DropDownAdapter(ViewGroup rootView, View.OnClickListener onClickListener, String str) {
            super(rootView, onClickListener, str);
            defaultText = str;
            // Subscribes only when no listener exists yet. The listener refers to this adapter's
            // container, so it refreshes this adapter's rows and the shared panel.
            if (bidAskView != null && stateListener == null) {
                stateListener = new StateListener() {

                    @Override
                    public void onEvent(MarketRecord event) {
                        // Ask comes from the currency-code field, bid from the region field and
                        // mid from the coupon-type field, each parsed and reformatted. A missing
                        // mid uses the not-available label directly, while a missing ask or bid
                        // arrives as null and repaint substitutes the label.
                        final String askValue = DropDownAdapter.this.formatPrice(marketRecord.getCurrencyCode());
                        final String bidValue = DropDownAdapter.this.formatPrice(marketRecord.getRegion());
                        final String midValue;
                        if (LogUtils.isNotEmpty(marketRecord.getCouponType())) {
                            midValue = DropDownAdapter.this.formatPrice(marketRecord.getCouponType());
                        } else {
                            midValue = PriceWheelDropDown.NOT_AVAILABLE;
                        }
                        final String priceType = event.getPriceType();
                        bidAskView.repaint(askValue, bidValue, midValue, priceType);
                        final LinearLayout layout = DropDownAdapter.this.getWheelContainer();
                        // Rows are updated later on the container's thread. Each child is cast to
                        // PriceWheelTextViewContainer, the type createItemView inflates.
                        layout.post(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < layout.getChildCount(); i++) {
                                    ((PriceWheelTextViewContainer) layout.getChildAt(i)).setValues(askValue, bidValue, midValue, DropDownAdapter.this.defaultText, priceType);
                                }
                            }
                        });
                    }

                    @Override
                    public Flags getState() {
                        return MARKET_DATA_FLAGS;
                    }
                };

                marketRecord.subscribe(stateListener);
            }
        }

        @Override
        protected ItemHolder createItemView(LayoutInflater layoutInflater) {
            PriceWheelTextViewContainer priceWheelTextViewContainer = (PriceWheelTextViewContainer) layoutInflater.inflate(AppResources.LayoutIds.wheel_item_price_drop_down, null, false);
            // New rows start with no prices, only the default text, until the next market event.
            priceWheelTextViewContainer.setValues(null, null, null, defaultText, null);
            return new ItemHolder(priceWheelTextViewContainer.getPriceTextView(), priceWheelTextViewContainer);
        }

        @Override
        protected void readResources(Resources res) {
            super.readResources(res);
            setTextSize(ResourceLookup.getDimensionPixels(AppResources.DimenRes.order_entry_drop_down_item_text_size));
            setSelectionDrawableRes(0);
        }

        private String formatPrice(String str) {
            // Empty input gives null. Other text is parsed by parseValue, formatted through
            // formatValue and trimmed, so it matches the wheel's step and rule formatting.
            return LogUtils.isNotEmpty(str) ? PriceWheelDropDown.this.formatValue(PriceWheelDropDown.this.parseValue(str, 2147483647)).trim() : null;
        }
    }


}
