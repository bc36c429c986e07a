/*
 * Shows the underlying of a contract on the contract details screen. Collapsed, it shows a header
 * with last price and change; expanded, it shows bid, ask, high, low and position rows. The
 * section's own config requests one field, and onDataChanged passes an id from that record to the
 * presenter, UnderlyingSubscriptionSection, which subscribes to the underlying through
 * UnderlyingDataListener. The listener's field set follows the expanded state. Each record it
 * receives is drawn on the UI thread by BidAskSection or QuoteHeaderSection, and the section stays
 * hidden until the first such record arrives.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.LogUtils;
import app.NumberUtils;
import app.quote.QuotePersistentItem;
import app.market.PositionDetails;
import app.market.SnapshotTracker;
import app.market.SubscriptionSet;

import atws.app.R;
import atws.app.SessionClient;
import atws.helper.ActivityUtils;
import atws.shared.activity.options.ContractSelection;
import atws.shared.app2.ComponentLocator;
import atws.shared.state.StateSource;
import atws.shared.persistent.AppPreferences;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.util.ViewUtils;

import contract.ContractDescription2;

import marketdata.ColumnIds;
import marketdata.Flags;

import pricing.MarketRecord;
import pricing.TradingControl;

import java.util.ArrayList;
import java.util.List;

class UnderlyingSection extends ContractDetailsSection {

    public static CdSectionWrapperId underlyingPersistentKey = CdSectionWrapperId.UNDERLYING;

    /**
     * Fields requested while the section is expanded; onDataLoaded copies them into currentFields
     * and may add more.
     */
    private static final Flags underlyingFields = new Flags( ColumnIds.FIELD_0, ColumnIds.FIELD_2, ColumnIds.FIELD_4,
            ColumnIds.FIELD_3, ColumnIds.FIELD_6, ColumnIds.FIELD_5, ColumnIds.FIELD_8, ColumnIds.FIELD_9, ColumnIds.FIELD_10,
            ColumnIds.FIELD_48, ColumnIds.FIELD_46, ColumnIds.FIELD_19, ColumnIds.FIELD_14, ColumnIds.FIELD_18, ColumnIds.FIELD_15,
            ColumnIds.FIELD_16, ColumnIds.FIELD_51);

    /**
     * Smaller field set used while the section is collapsed.
     */
    private static final Flags fieldsNoUnderlying = new Flags( ColumnIds.FIELD_0, ColumnIds.FIELD_2, ColumnIds.FIELD_48, ColumnIds.FIELD_46,
            ColumnIds.FIELD_19, ColumnIds.FIELD_14, ColumnIds.FIELD_18, ColumnIds.FIELD_15, ColumnIds.FIELD_16, ColumnIds.FIELD_51 );

    /**
     * Keys of the style set used while expanded; onDataLoaded may add a DPL key.
     */
    private static final String[] sectionKeys = {"c", "cl", "fp", "p"};
    /**
     * The section's own subscription asks only for this field, and onDataChanged reads the
     * underlying id from the resulting record.
     */
    private static final Flags emptyFields = new Flags( ColumnIds.FIELD_135 );

    private SubscriptionSet fieldSet;

    /**
     * Fresh copy of underlyingFields made on each data load, so the additions never change the
     * static set.
     */
    private Flags currentFields;
    private QuoteHeaderSection quoteHeader;
    private BidAskSection bidAskSection;
    private View moreButton;
    /**
     * Written on each update and compared with 1 and 6 for the delayed and frozen styling.
     */
    private int sectionTextColor;

    private UnderlyingDataListener listener = new UnderlyingDataListener();

    public UnderlyingDataListener getListener() {
        return listener;
    }

    @Override
    public Flags getConfig() {
        return emptyFields;
    }

    @Override
    protected void onDataLoaded(Object data) {
        View section = getSectionView();
        // Stays hidden until UnderlyingDataListener delivers the first record, which makes it
        // visible.
        section.setVisibility( View.GONE );
        quoteHeader = new QuoteHeaderSection( section );
        fieldSet = new SubscriptionSet( sectionKeys );
        currentFields = new Flags(underlyingFields);

        if (SessionClient.getInstance().isDplEnabled()) {
            // The DPL field and style key follow the open-position PnL preference as read at this
            // moment: FIELD_54 with "dpl" when it is included, FIELD_55 with "dplt" otherwise.
            currentFields.add( AppPreferences.instance.isPnlIncludeOpenPosition() ? ColumnIds.FIELD_54 : ColumnIds.FIELD_55  );
            fieldSet.add( AppPreferences.instance.isPnlIncludeOpenPosition() ? "dpl" : "dplt" );
        }

        if (TradingControl.getInstance().getReadOnlyState().isFieldEnabled()) {
            // FIELD_228 is added only when the read-only state reports the field enabled.
            currentFields.add( ColumnIds.FIELD_228 );
        }
    }

    @Override
    protected View bindTitle(String title) {
        View title_view = super.bindTitle( title );
        ViewGroup title_extra = (ViewGroup) title_view.findViewById( R.id.sectionTitleExtraContainer );
        // The extra value layout is inflated into the title's extra container and attached to it.
        LayoutInflater.from(title_view.getContext()).inflate( R.layout.contract_details_section_underlying_value, title_extra );
        return title_view;
    }

    public UnderlyingSection(ViewGroup parent, ContractDetailsHost c, ContractDescription2 contractDescription, String title) {
        super(underlyingPersistentKey.getName(), parent, c, contractDescription, R.layout.contract_details_section_underlying, title );
    }

    @Override
    protected void onContentInflated() {
        bidAskSection = new BidAskSection( getSectionView() );
        moreButton = getSectionView().findViewById( R.id.btn_more );
        moreButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreContract();
            }
        });
        // Stays disabled until a record with a currency arrives, since showMoreContract uses that
        // currency as the security type.
        moreButton.setEnabled( false );
    }

    @Override
    public void onDataChanged(MarketRecord record) {
        ((UnderlyingSubscriptionSection) getPresenter()).loadContract( record.getMinTick() ); // underlyingContract id
    }

    /**
     * StateSource that UnderlyingSubscriptionSection binds to its own StateHolder for the
     * underlying contract, separate from the section's own source.
     */
    class UnderlyingDataListener implements StateSource {

        private MarketRecord contractData;

        private UnderlyingDataListener() {
        }

        @Override
        public Flags getConfig() {
            // Expanded sections request the full field set, collapsed ones the smaller list.
            return isExpanded() ? currentFields : fieldsNoUnderlying;
        }

        @Override
        public SubscriptionSet getStyle() {
            // Style keys are requested only while the section is expanded.
            return isExpanded() ? fieldSet : SubscriptionSet.EMPTY;
        }

        @Override
        public void onStateChanged(MarketRecord record) {
            // Only the latest record is kept; if several arrive before the runnable runs, the run
            // draws the newest one.
            contractData = record;
            getHost().getHostActivity().runOnUiThread( updateRunnable );
        }

        /**
         * One shared runnable instance is posted for every change.
         */
        private Runnable updateRunnable = new Runnable() {
            public void run() {
                MarketRecord marketData = contractData;
                // sectionTextColor is derived from the record and its last description.
                sectionTextColor = ActivityUtils.getSectionTextColor( marketData, marketData.getLastDescription(), false );
                getSectionView().setVisibility( View.VISIBLE );
                if (marketData.getCurrency() != null) {
                    // Once enabled, the button is not disabled again here.
                    moreButton.setEnabled( true );
                }
                // When expanded, BidAskSection draws the header fields too; quoteHeader exists
                // only after onDataLoaded, hence its null check.
                if (isExpanded()) {
                    bidAskSection.update( marketData, sectionTextColor );
                } else if (quoteHeader != null) {
                    quoteHeader.update( marketData, sectionTextColor );
                }
            }
        };
    }

    /**
     * Draws the title, last price and change percent of a record, using theme colors resolved once
     * when it is built.
     */
    private class QuoteHeaderSection {

        private final TextView titleView;
        private final TextView lastView;
        private final TextView changeView;
        private final int positiveColor;
        private final int negativeColor;
        private final int primaryTextColor;

        private final int naColor;
        private final int haltedFgColor;
        private final int haltedBgColor;
        private final int delayedBgColor;
        private final int frozenUpColor;
        private final int frozenDownColor;
        private final int windowBgColor;
        /**
         * Last text set on the title, used to skip rebuilding identical text.
         */
        private String lastDescription;

        QuoteHeaderSection(View parent) {
            final Context ctx = parent.getContext();
            titleView = (TextView) parent.findViewById(R.id.sectionTitle);
            lastView = (TextView) parent.findViewById(R.id.last);
            changeView = (TextView) parent.findViewById(R.id.chg_percent);

            positiveColor = ViewUtils.getThemeColor(ctx, R.attr.positive_green_100);
            negativeColor = ViewUtils.getThemeColor(ctx, R.attr.negative_red_100);
            primaryTextColor = ViewUtils.getThemeColor(ctx, R.attr.primary_text);

            naColor = ViewUtils.getThemeColor(ctx, R.attr.na_color);

            haltedFgColor = ViewUtils.getThemeColor(ctx, R.attr.halted_fg);
            haltedBgColor = ViewUtils.getThemeColor(ctx, R.attr.halted_bg);
            delayedBgColor = ViewUtils.getThemeColor(ctx, R.attr.delayed_bg);

            frozenUpColor = ViewUtils.getThemeColor(ctx, R.attr.frozen_up);
            frozenDownColor = ViewUtils.getThemeColor(ctx, R.attr.frozen_down);

            windowBgColor = ViewUtils.getThemeColor(ctx, android.R.attr.windowBackground);
        }

        void update(MarketRecord data, int sectionTextColor) {
            bindDescription(titleView, data);
            lastView.setText(ViewUtils.formatWithDefault(data.getLastPrice(), data.getProviderCode()));
            changeView.setText(ViewUtils.formatWithDefault(data.getChangePercent(), data.getProviderCode()));
            updateTextColor(lastView, data, sectionTextColor, false);
            updateTextColor(changeView, data, sectionTextColor, true);
        }

        private void bindDescription(TextView textView, final MarketRecord record) {
            // Example: ticker "ABC" and description "desc" give "ABC desc"; a non-empty
            // description gets styled text built from the full string and the ticker, an empty one
            // gets plain text, and the view tag always matches the shown text.
            String tickerStr = ViewUtils.formatWithDefault(ContractDescription2.getLongNameForQuoteHeader(record), record.getCurrency());
            String text = record.getLastDescription();
            String descString = LogUtils.orEmpty(tickerStr) + " " + LogUtils.orEmpty(text);
            // Identical text is left alone, so repeated records do not restyle the title.
            if (!descString.equals(lastDescription)) {
                lastDescription = descString;
                if (text != null && text.length() > 0) {
                    SpannableString msg = ViewUtils.buildStyledText( descString, tickerStr, textView.getContext());
                    textView.setText(msg);
                    ViewUtils.setViewTag(textView, msg.toString(), "CONTRACT_DESC");
                } else {
                    textView.setText(descString);
                    ViewUtils.setViewTag(textView, descString, "CONTRACT_DESC");
                }
            }
        }

        protected void updateTextColor(TextView view, MarketRecord record, int sectionTextColor, boolean isTwoColorsEnabled) {
            // Halted styling applies only outside the read-only state.
            boolean isHalted = record.isHalted() && !TradingControl.getInstance().getReadOnlyState().isReadOnlyState();
            boolean isDelayed = sectionTextColor == 1;
            boolean isFrozen = sectionTextColor == 6;

            // Halted comes first; otherwise two-color views take their color from their own text
            // and the rest use the primary color, so the text must be set before this call, as
            // update does.
            view.setTextColor(isHalted ? haltedFgColor : isTwoColorsEnabled ? pickColor(isFrozen, view.getText().toString()) : primaryTextColor);
            updateBackground(view, isHalted, isDelayed);
        }

        protected void updateBackground(TextView view, boolean isHalted, boolean isDelayed){
            // Background precedence is halted, then delayed, then the window background.
            view.setBackgroundColor( isHalted ? haltedBgColor : isDelayed ? delayedBgColor : windowBgColor);
        }

        private int pickColor(boolean isFrozen, String value) {
            // Example: "-1.25%" gives negativeColor, or frozenDownColor when frozen; a value
            // ViewUtils.isNa accepts takes naColor; anything else takes positiveColor, or
            // frozenUpColor when frozen.
            return ViewUtils.isNa(value) ? naColor : ViewUtils.isNegative(value) ? isFrozen ? frozenDownColor : negativeColor : isFrozen ? frozenUpColor : positiveColor;
        }
    }

    /**
     * Expanded layout: reuses the header views through its superclass and adds bid, ask, high, low
     * and the position rows.
     */
    private class BidAskSection extends QuoteHeaderSection {

        private final TextView bidValueView;
        private final TextView bidSizeView;
        private final View bidXView;

        private final TextView askValueView;
        private final TextView askSizeView;
        private final View askXView;
        private final TextView highView;
        private final TextView lowView;
        private final View moreSeparator;
        private ContractPositionSection sectionsWidget;
        private ArrayList<PositionSection> sectionList = new ArrayList<>();
        private final ViewGroup sectionsContainer;

        BidAskSection(final View parent_) {
            super(parent_);
            bidValueView = (TextView) parent_.findViewById(R.id.bid_value);
            bidSizeView = (TextView) parent_.findViewById(R.id.bid_size);
            bidXView = parent_.findViewById(R.id.bid_x);

            askValueView = (TextView) parent_.findViewById(R.id.ask_value);
            askSizeView = (TextView) parent_.findViewById(R.id.ask_size);
            askXView = parent_.findViewById( R.id.ask_x);
            highView = (TextView) parent_.findViewById(R.id.high);
            lowView = (TextView) parent_.findViewById(R.id.low);
            moreSeparator = parent_.findViewById( R.id.more_separator);
            sectionsContainer = (ViewGroup) parent_.findViewById( R.id.sections_container );
        }

        void update(MarketRecord data, int sectionTextColor) {
            super.update(data, sectionTextColor);

            bidValueView.setText(ViewUtils.formatPrice(data.getRegion(), data.getProviderCode()));
            bidSizeView.setText(NumberUtils.normalizeAmount(data.getTimeZone()));
            // The "x" view between value and size shows when either the value or the size is
            // present.
            ViewUtils.setVisible(bidXView, !LogUtils.isNullOrEmpty(data.getRegion()) || !LogUtils.isNullOrEmpty(data.getTimeZone()));

            askValueView.setText(ViewUtils.formatPrice(data.getCurrencyCode(), data.getProviderCode()));
            askSizeView.setText(NumberUtils.normalizeAmount(data.getBondType()));
            ViewUtils.setVisible(askXView, !LogUtils.isNullOrEmpty(data.getCurrencyCode()) || !LogUtils.isNullOrEmpty(data.getBondType()));

            highView.setText(ViewUtils.formatWithDefault(data.getSettlement(), data.getProviderCode()));
            lowView.setText(ViewUtils.formatWithDefault(data.getBondRating(), data.getProviderCode()));

            boolean isHalted = data.isHalted() && !TradingControl.getInstance().getReadOnlyState().isReadOnlyState();
            boolean isDelayed = sectionTextColor == 1;
            // Bid and ask cells get only the halted or delayed background; their text color is
            // left as is.
            updateBackground(bidValueView, isHalted, isDelayed);
            updateBackground(bidSizeView, isHalted, isDelayed);
            updateBackground(askValueView, isHalted, isDelayed);
            updateBackground(askSizeView, isHalted, isDelayed);
            updateTextColor(highView, data, sectionTextColor, false);
            updateTextColor(lowView, data, sectionTextColor, false);

            // update sections
            SnapshotTracker tracker = data.getTickBuffer();
            // When the tick buffer is enabled for this record, one PositionSection row is kept per
            // active item; otherwise a single ContractPositionSection is shown.
            if (tracker != null && SnapshotTracker.isEnabledFor( data )) {
                List<PositionDetails> items = tracker.getActiveItems();
                // Rows are rebuilt only when the item count changes; with an equal count, the
                // existing rows receive the new items by position.
                if (sectionList.size() != items.size()) {
                    sectionsContainer.removeAllViews();
                    sectionList.clear();
                    sectionsWidget = null;
                    for (int i = 0; i < items.size(); i++) {
                        sectionList.add( PositionSection.createFlat( items.get( i ).getId(), sectionsContainer, getHost(), getDataProvider()) );
                    }
                }
                for (int i = 0; i < sectionList.size(); i++) {
                    sectionList.get( i ).update( data, items.get( i ) );
                }
            } else {
                // The widget is created on the first record without a tick buffer, and it gets
                // onDataChanged only from the next record on; creating it clears any rows left
                // from the other mode.
                if (sectionsWidget == null) {
                    sectionsContainer.removeAllViews();
                    sectionList.clear();
                    sectionsWidget = null;
                    sectionsWidget = new ContractPositionSection( sectionsContainer, getHost(), getDataProvider(), false );
                } else {
                    sectionsWidget.onDataChanged( data );
                }
            }

            // The separator shows while tracked rows are shown, or when getBidPrice is non-empty
            // and not "0".
            ViewUtils.setVisible(moreSeparator, (tracker != null && (tracker != null && SnapshotTracker.isEnabledFor(data))) || (!LogUtils.isNullOrEmpty(data.getBidPrice()) && !LogUtils.equalsValue(data.getBidPrice(), "0")));
        }
    }

    private void showMoreContract() {
        // Nothing happens until the presenter has loaded the underlying contract.
        MarketRecord contract = ((UnderlyingSubscriptionSection) getPresenter()).getContract();
        if (contract != null) {
            QuotePersistentItem qpi = new QuotePersistentItem( contract.getComboContract() );
            if (contract.getUnderlying() != null) {
                // The contract details give the underlying by its symbol only, which serves as
                // its local symbol too.
                qpi.setUnderlying( contract.getUnderlying() );
                qpi.setLocalSymbol( contract.getUnderlying() );
            }
            // The record's currency is used as the security type of the new quote item.
            qpi.setSecType( contract.getCurrency() );

            Activity ctx = getHost().getHostActivity();
            // Opens another contract details screen for the underlying, passing the selection
            // under "atws.contractdetails.data".
            Intent intent = new Intent(ctx, ComponentLocator.getLocator().getContractDetailsClass());
            intent.putExtra("atws.contractdetails.data", new ContractSelection(qpi));
            ctx.startActivity(intent);
        }
    }
}
