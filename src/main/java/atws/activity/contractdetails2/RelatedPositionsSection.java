/*
 * Contract details section listing the positions named by a symbol list on the contract's market
 * record. When data loads, it wraps the controller's table model in a RelatedPositionsAdapter and
 * hands the adapter's positions model back to the controller. Once the content is inflated, that
 * adapter drives a fixed-column recycler view whose rows open the contract details of the tapped
 * position. onDataChanged passes the symbol list to the model as a filter, hides the section when
 * the list is empty and shows the row count beside the title. Nested scrolling is off, so
 * refreshHeight sizes the list to the summed height of its rows.
 */
package atws.activity.contractdetails2;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.LogUtils;

import atws.app.R;
import atws.shared.activity.options.ContractSelection;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.ui.table.ActivityHost;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;

import contract.ContractDescription2;

import app.quote.QuotePersistentItem;

import marketdata.ColumnIds;
import marketdata.Flags;

import pricing.MarketRecord;

public class RelatedPositionsSection extends ContractDetailsSection {

    // default sorting for that section
    public static final Flags defaultSort = new Flags(ColumnIds.COL_DESCRIPTION);
    public static CdSectionWrapperId RELATED_POS_KEY = CdSectionWrapperId.RELATED_POS;

    /**
     * Horizontal gap in pixels, shared by the layout manager and by the adapter's width
     * calculations.
     */
    private static final int gap = ResourceLookup.getDimensionPixels(R.dimen.general_gap);
    private RelatedPositionsAdapter tableAdapter;
    private OneWayScrollPaceableRecyclerView recyclerView;
    /**
     * Row count the current height was computed for; -1 makes the next refreshHeight measure
     * again.
     */
    private int visibleRowCount = -1;
    /**
     * Set in bindTitle; onDataChanged writes the row count or a blank into it.
     */
    private TextView counterView;

    RelatedPositionsSection(final ViewGroup container,
                            final ContractDetailsHost host,
                            final ContractDescription2 contract) {
        super(RELATED_POS_KEY.getName(), container, host, contract,
                R.layout.contract_details_section_related_positions, RELATED_POS_KEY.getTitleId());
    }

    public RelatedPositionsAdapter getTableAdapter() {
        return tableAdapter;
    }

    /**
     * The adapter that drives the related positions table; null until the data has loaded.
     */
    RelatedPositionsAdapter model() {
        return tableAdapter;
    }

    @Override
    protected void onDataLoaded(Object data) {
        // The presenter is cast to RelatedPositionsController, which keeps the positions model;
        // its current model is wrapped by a new adapter, and the model the adapter returns is
        // stored back.
        RelatedPositionsController controller = (RelatedPositionsController) getPresenter();
        RelatedPositionsTableModel tableModel = controller.getTableModel();
        tableAdapter = new RelatedPositionsAdapter(new ActivityHost.DirectActivityHost(
                getHost().getHostActivity()), this, tableModel, gap);
        controller.setTableModel(tableAdapter.getPositionsModel());
    }

    @Override
    protected View bindTitle(String title) {
        // bind default title
        View rootView = super.bindTitle(title);

        // add custom controls to title
        ViewGroup container = (ViewGroup) rootView.
                findViewById(R.id.sectionTitleExtraContainer);

        LayoutInflater inflater = LayoutInflater.from(rootView.getContext());
        // The header layout is inflated into the title's extra container, where its counter view
        // shows the row count.
        inflater.inflate(R.layout.contract_details_section_related_positions_header, container);

        counterView = (TextView) container.findViewById(R.id.counter);

        return rootView;
    }

    @Override
    protected void onContentInflated() {
        super.onContentInflated();

        recyclerView = (OneWayScrollPaceableRecyclerView)
                getSectionView().findViewById(R.id.related_positions_list);

        int maxScrollableWidth = ResourceLookup.getDimensionPixels(R.dimen.max_scroll);
        FixedColumnTableLayoutManager manager = new FixedColumnTableLayoutManager(
                getSectionView().getContext(), maxScrollableWidth, gap);
        recyclerView.setLayoutManager(manager);

        // The list height is set explicitly and item animations are disabled, so row changes
        // redraw without animation.
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(tableAdapter);

        // individual item click
        recyclerView.setOnRowClickListener(new BaseFixedColumnTableRowAdapter.RowClickListener() {
            @Override
            public void onRowClick(int position, RecyclerView.Adapter adapter) {
                // The tapped row's record supplies the contract and security type for a new quote
                // item, which is passed to the contract details screen.
                RelatedPositionsTableRow row = tableAdapter.getRow(position);
                MarketRecord record = row.getRecord();
                QuotePersistentItem item = new QuotePersistentItem(record.getContract());
                // pass security type along
                item.setSecType(record.getSecType());

                Intent intent = new Intent(getHost().getHostActivity(),
                        ComponentLocator.getProvider().getContractDetailsActivity());

                intent.putExtra("atws.contractdetails.data", new ContractSelection(item));
                // While the host is active, CLEAR_TOP brings back an existing instance of the
                // target activity in the task and clears the activities above it.
                if (getHost().isActive()) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                getHost().getHostActivity().startActivity(intent);
            }
        });

        // Posted so the first height is measured after layout, when the recycler view has a width;
        // the check skips a view that has been detached meanwhile.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (recyclerView.isAttachedToWindow()) {
                    refreshHeight();
                }
            }
        });
    }

    @Override
    public void applyExpanded(boolean expanded) {
        super.applyExpanded(expanded);
        // Resetting the cached count forces a full re-measure even when the row count is
        // unchanged.
        visibleRowCount = -1;
        refreshHeight();
    }

    @Override
    public Flags getConfig() {
        return defaultSort;
    }

    /**
     * The record's related-position symbols are the separated symbol list; with no symbols the
     * section is hidden and the filter stays unchanged.
     */
    @Override
    public void onDataChanged(MarketRecord record) {
        // The symbol text comes from getOrderTypes; updateVisibility returns true when it is
        // empty, which skips the rest.
        String symbols = record.getOrderTypes();
        if (!updateVisibility(symbols)) {
            RelatedPositionsTableModel model = tableAdapter.getPositionsModel();
            if (model != null) {
                // The subscription state decides whether the model unsubscribes old rows and loads
                // new ones.
                model.setFilter(symbols, getHost().getSubscription().isSubscribed());
                // Example: three symbols give three rows, so the counter shows 3; a repeated
                // filter keeps the previous rows and count.
                String count = Integer.toString(model.getRowCount());
                counterView.setText(count);
            } else {
                counterView.setText("");
            }
        }
    }

    /**
     * Returns true when the symbol text is null or empty; visibility is set only when it differs
     * from the current value.
     */
    private boolean updateVisibility(String symbols) {
        boolean noSymbols = LogUtils.isEmptyText(symbols);
        int desired = noSymbols ? View.GONE : View.VISIBLE;
        int view = getSectionView().getVisibility();
        if (view != desired) {
            getSectionView().setVisibility(desired);
        }
        return noSymbols;
    }

    void refreshHeight() {
        if (recyclerView != null) {
            // Nothing is measured while the row count matches the last measured count.
            int count = tableAdapter.getItemCount();
            if (count != visibleRowCount) {
                visibleRowCount = count;

                ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                // Rows are measured with at most the list's current width; the height spec 0 is
                // UNSPECIFIED, so each row takes its natural height.
                int spec = View.MeasureSpec.makeMeasureSpec(recyclerView.getWidth(), View.MeasureSpec.AT_MOST);

                int itemHeight = 0;
                for (int i = 0; i < count; i++) {
                    int type = tableAdapter.getItemViewType(i);
                    // A fresh view holder is created per row only for measuring and is never bound
                    // to data.
                    View view = tableAdapter.onCreateViewHolder(null, type).itemView;
                    view.measure(spec, 0);
                    itemHeight += view.getMeasuredHeight();
                }
                // Example: three rows of 48 px each give a list height of 144 px; with no rows the
                // height is 0.
                params.height = itemHeight;
                recyclerView.setLayoutParams(params);
                recyclerView.requestLayout();
            }
        }
    }
}
