/*
 * Binds live market data into a collapsible detail header inside an AppBarLayout: the last price
 * and change cells through PriceCellBinder, a bid/ask pair, and a RecyclerView of extra fields.
 * Record updates reach onStateChanged and are posted to the UI thread before binding. Tapping the
 * main row or any extra item toggles the app bar, and the offset listener keeps the expanded flag.
 * On each change it notifies the ExpansionListeners, one of which turns the chevron. getState and
 * restoreState carry the expansion flag and the list's scroll position across recreation.
 */
package atws.shared.ui;

import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import app.LogUtils;

import atws.shared.AppResources.ViewIds;
import atws.shared.activity.optionchain.ComboPresenter;
import atws.shared.state.StateHolder;
import atws.shared.state.StateListener;
import atws.shared.ui.component.ChevronDrawable;
import atws.shared.ui.component.ChevronView;
import atws.shared.util.ViewUtils;

import pricing.MarketRecord;

import marketdata.ColumnIds;
import marketdata.Flags;

import java.util.ArrayList;
import java.util.List;

public class DetailHeaderHolder extends PriceCellBinder implements StateListener {
    /**
     * Columns always requested for the header; the adapter's extra field ids are merged into these
     * when the StateHolder is built.
     */
    private static final Flags defaultColumns = new Flags(ColumnIds.BID, ColumnIds.ASK, ColumnIds.BID_SIZE, ColumnIds.ASK_SIZE, ColumnIds.CHANGE);

    private final AppBarLayout appBar;
    private final TextView lastPriceView, changePriceView, changePercentView;
    private final TextView bidPriceView, askPriceView;
    private final ChevronView chevron;
    /**
     * Notified in registration order, so the chevron updater added in the constructor runs first;
     * addExpansionListener keeps out duplicates.
     */
    private final List<ExpansionListener> listeners = new ArrayList<>(2);
    private final RecyclerView additionalDataList;
    private final MarketDataAdapter additionalDataAdapter;
    private final int minimumHeight;

    /**
     * True while the app bar sits at offset 0 (fully shown). Only AppBarOffsetListener changes it;
     * toggling requests a change but does not set it.
     */
    private boolean expanded = true;

    public DetailHeaderHolder(AppBarLayout appBar, final View header, ComboPresenter comboPresenter) {
        super(header);

        this.appBar = appBar;

        View mainData = header.findViewById(ViewIds.mainData);
        lastPriceView = (TextView) mainData.findViewById(ViewIds.lastPrice);
        changePriceView = (TextView) mainData.findViewById(ViewIds.changePrice);
        changePercentView = (TextView) mainData.findViewById(ViewIds.changePercent);

        bidPriceView = (TextView) mainData.findViewById(ViewIds.bidPrice);
        askPriceView = (TextView) mainData.findViewById(ViewIds.askPrice);

        chevron = (ChevronView) mainData.findViewById(ViewIds.expansion);
        // The offset listener must be registered before any toggle, because it is the only path
        // that updates the expanded flag and notifies listeners.
        appBar.addOnOffsetChangedListener(new AppBarOffsetListener());
        addExpansionListener(new ChevronUpdater());

        // One instance serves both the main-row click and the extra-item clicks, so every tap in
        // the header toggles expansion.
        HeaderClickListener headerClickListener = new HeaderClickListener();
        mainData.setOnClickListener(headerClickListener);

        additionalDataList = (RecyclerView) header.findViewById(ViewIds.additionalData);
        additionalDataAdapter = new MarketDataAdapter(header.getContext());
        additionalDataList.setAdapter(additionalDataAdapter);
        additionalDataAdapter.setItemClickListener(headerClickListener);

        minimumHeight = header.getMinimumHeight();

        // Runs on every layout pass of the main row, so the bid/ask visibility is re-evaluated
        // after each width change.
        mainData.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnVisibilityListener());

        // A StateHolder is created only when the presenter has none; if one already exists, this
        // header is not attached as its listener here.
        if (comboPresenter.getStateHolder() == null) {
            List<Integer> fieldIds = additionalDataAdapter.getFieldIds();
            // With adapter field ids such as two extra columns, the Flags combine the five default
            // columns with those ids; when isEmptyList reports the list empty, only the defaults
            // are requested.
            Flags requiredColumns = !LogUtils.isEmptyList(fieldIds) ? new Flags(defaultColumns, fieldIds) : defaultColumns;
            comboPresenter.setStateHolder(new StateHolder(this, requiredColumns));
        }
    }

    @Override
    protected TextView primaryTextView() {
        return lastPriceView;
    }

    @Override
    protected TextView secondaryTextView() {
        return changePriceView;
    }

    @Override
    protected TextView tertiaryTextView() {
        return changePercentView;
    }

    private void bindQuote(MarketRecord data) {
        CharSequence bidPrice = ViewUtils.formatPrice(data.getRegion(), data.getProviderCode());
        bidPriceView.setText(bidPrice);
        CharSequence askPrice = ViewUtils.formatPrice(data.getCurrencyCode(), data.getProviderCode());
        askPriceView.setText(askPrice);
    }

    /**
     * Extends the base binding so the bid/ask pair is refreshed on every full bind, not just the
     * price cells.
     */
    @Override
    protected void bindAll(MarketRecord data, int upDownCol) {
        super.bindAll(data, upDownCol);
        bindQuote(data);
    }

    @Override
    public void onStateChanged(final MarketRecord record) {
        // Posting to the view's queue runs both updates on the UI thread in order: the inherited
        // price binding first, then the extra-fields adapter.
        lastPriceView.post(new Runnable() {
            @Override
            public void run() {
                DetailHeaderHolder.super.onStateChanged(record);
                additionalDataAdapter.updateData(record);
            }
        });
    }

    public void addExpansionListener(ExpansionListener expansionListener) {
        if (!listeners.contains(expansionListener)) {
            listeners.add(expansionListener);
        }
    }

    /**
     * The position comes from findFirstCompletelyVisibleItemPosition, which yields
     * RecyclerView.NO_POSITION when no item is fully visible. Both this and restoreState require a
     * LinearLayoutManager on the list.
     */
    public ExpansionState getState() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) additionalDataList.getLayoutManager();
        return new ExpansionState(expanded, layoutManager.findFirstCompletelyVisibleItemPosition());
    }

    /**
     * Scrolling with offset 0 puts the saved item at the top edge of the list again.
     */
    public void restoreState(ExpansionState state) {
        appBar.setExpanded(state.expanded);
        ((LinearLayoutManager) additionalDataList.getLayoutManager())
                .scrollToPositionWithOffset(state.position, 0);
    }

    public static class ExpansionState {
        public final boolean expanded;
        public final int position;

        public ExpansionState(boolean expanded, int position) {
            this.expanded = expanded;
            this.position = position;
        }
    }

    public interface ExpansionListener {
        void onExpansionChanged(DetailHeaderHolder holder, boolean expanded);
    }

    private class HeaderClickListener implements View.OnClickListener, SelectableAdapter.OnItemClickListener<Integer> {
        @Override
        public void onClick(View view) {
            toggleExpanded();
        }

        @Override
        public void onItemClick(SelectableAdapter selectableAdapter, Integer item, View view) {
            toggleExpanded();
        }

        /**
         * Asks the app bar for the opposite state; the expanded field and listeners update later,
         * when the resulting offset arrives.
         */
        private void toggleExpanded() {
            appBar.setExpanded(!expanded);
        }
    }

    private class ChevronUpdater implements ExpansionListener {
        @Override
        public void onExpansionChanged(DetailHeaderHolder holder, boolean expanded) {
            chevron.setDirection(expanded ? ChevronDrawable.Direction.UP : ChevronDrawable.Direction.DOWN);
        }
    }

    private class AppBarOffsetListener implements AppBarLayout.OnOffsetChangedListener {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
            // Offset 0 means fully expanded; any other offset counts as collapsed. For example,
            // collapsing moves the offset from 0 to -1 and further: the first non-zero value flips
            // expanded to false and notifies once, and later offsets change nothing until it
            // returns to 0.
            boolean offScreen = offset == 0;

            if (expanded != offScreen) {
                expanded = !expanded;

                for (ExpansionListener listener : listeners) {
                    listener.onExpansionChanged(DetailHeaderHolder.this, expanded);
                }
            }
        }
    }

    private class ColumnVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            // Hides bid and ask together when they would overlap the change percent. For example,
            // a bid left edge of 300 and a change-percent right edge of 320 hides both; a bid left
            // edge of 340 shows them.
            if (bidPriceView.getLeft() < changePercentView.getRight()) {
                bidPriceView.setVisibility(View.GONE);
                askPriceView.setVisibility(View.GONE);
            } else {
                bidPriceView.setVisibility(View.VISIBLE);
                askPriceView.setVisibility(View.VISIBLE);
            }
        }
    }
}
