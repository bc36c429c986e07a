/*
 * Extends the partition row holder for section and subsection headers. bindSection fills title,
 * P&L and market value from a row's expandable data and decides which header, loading and no-data
 * views show. createExtraView hands out the header container when the row's header is visible, and
 * the content view serves as the section view for SECTION and SUBSECTION rows. When an expansion
 * starts, onBindPartition clears the row's loading state and hides the loading view. Child views
 * are looked up on first use and cached in fields.
 */
package atws.activity.partitions;

import android.view.View;
import android.widget.TextView;

import app.rows.Row;

import atws.app.R;
import atws.helper.ActivityUtils;
import atws.shared.activity.partitions.PartitionType;
import atws.shared.activity.partitions.PartitionedPortfolioRow;
import atws.shared.activity.partitions.PartitionedRowsAnimation;
import atws.shared.util.ViewUtils;

import java.util.List;

abstract class BaseSectionViewHolder extends BasePartitionPortfolioRowViewHolder
{
    private TextView titleView;
    private TextView pnlView;
    private TextView marketValueView;
    TextView marketValueTitle;

    private View loadingView;
    private View noDataView;

    final View fixedHeaderContainer;
    final View scrollableHeaderContainer;

    private View headerContainer;

    BaseSectionViewHolder(View itemView)
    {
        super(itemView);
        // Both containers must exist in the layout, since listeners are set on them right away.
        fixedHeaderContainer = itemView.findViewById(R.id.fixed_header_container);
        scrollableHeaderContainer = itemView.findViewById(R.id.scrollable_header_container);
        fixedHeaderContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
            }
        });
        scrollableHeaderContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
            }
        });
    }

    @Override
    protected void onBindPartition(PartitionedPortfolioRow row, PartitionedRowsAnimation animation, PartitionType type)
    {
        // Acts only at the very start of an expansion (interpolated time 0); collapsing animations
        // and later frames leave the loading state alone.
        if (animation.isExpanding()) {
            float time = animation.getInterpolatedTime();
            if (time == 0f) {
                row.getExpandableData().setLoading(false);
                getLoadingView().setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected View getSectionView(PartitionType type)
    {
        return type == PartitionType.SECTION || type == PartitionType.SUBSECTION ?
                getContentView() :
                null;
    }

    void bindSection(PartitionedPortfolioRow.ExpandableRowData expRowData)
    {
        String title = expRowData.getTitle();
        String pnl = expRowData.getPnl();
        String marketValue = expRowData.getMarketValue();
        boolean isLoading = expRowData.isLoading();
        boolean showHeader = expRowData.isHeaderVisible();
        boolean expanded = expRowData.isExpanded2();

        List<PartitionedPortfolioRow.PositionData> positions = expRowData.getPositions();

        // A null positions list does not count as empty, so the no-data view shows only for an
        // expanded, finished section whose list is present and has no entries.
        boolean showNoData = expanded && !isLoading && positions != null && positions.isEmpty();

        if (titleView == null) {
            titleView = (TextView) itemView.findViewById(R.id.title);
        }
        titleView.setText(title);
        if (pnlView == null) {
            pnlView = (TextView) itemView.findViewById(R.id.pnl);
        }
        pnlView.setText(pnl);
        int pnlColor = ViewUtils.getPnlColor(pnl, getContext());
        pnlView.setTextColor(pnlColor);
        // A null P&L hides the P&L view, while its text and colour are still set.
        ActivityUtils.setVisibleOrInvisible(pnlView, pnl != null);
        if (marketValueTitle == null) {
            marketValueTitle = (TextView) itemView.findViewById(R.id.mkt_val_title);
        }
        // The market value title may be absent from the layout, so it is only touched when found.
        if (marketValueTitle != null) {
            ActivityUtils.setVisibleOrInvisible(marketValueTitle, marketValue != null);
        }
        if (marketValueView == null) {
            marketValueView = (TextView) itemView.findViewById(R.id.mkt_val);
        }
        marketValueView.setText(marketValue);
        ActivityUtils.setVisibleOrInvisible(marketValueView, marketValueView != null);

        // Headers show only when enabled and the section is expanded or loading; for example, a
        // section with a visible header that is collapsed and not loading hides both containers.
        boolean showHeader2 = showHeader && (expanded || isLoading);
        ActivityUtils.setVisibleOrGone(fixedHeaderContainer, showHeader2);
        ActivityUtils.setVisibleOrGone(scrollableHeaderContainer, showHeader2);
        ActivityUtils.setVisibleOrGone(getLoadingView(), isLoading);
        if (noDataView == null) {
            noDataView = itemView.findViewById(R.id.no_data);
        }
        ActivityUtils.setVisibleOrGone(noDataView, showNoData);
    }

    private View getLoadingView()
    {
        if (loadingView == null) {
            loadingView = itemView.findViewById(R.id.loading);
        }
        return loadingView;
    }

    @Override
    public View createExtraView(View rowView, Row row)
    {
        View view;
        if (row instanceof PartitionedPortfolioRow &&
            ((PartitionedPortfolioRow)row).getExpandableData().isHeaderVisible()
        ) {
            if (headerContainer == null) {
                headerContainer = itemView.findViewById(R.id.header_container);
            }
            view = headerContainer;
        } else {
            view = null;
        }
        return view;
    }

    @Override
    public String toString()
    {
        return "BaseSectionViewHolder[rowType=" + getRowType() + "]";
    }
}
