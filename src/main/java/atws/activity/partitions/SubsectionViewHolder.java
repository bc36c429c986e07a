/*
 * Binds a partition subsection row, whose fixed part is a subsection header view. Its weight and
 * layout hooks act only while rows are collapsing, not while they are expanding. The weight hook
 * sets visibility and restores wrap-content height once the row is fully gone. The first row of a
 * collapse registers the fixed and scrollable header pair for the animation.
 */
package atws.activity.partitions;

import android.view.View;
import android.view.ViewGroup;

import atws.app.R;
import atws.shared.activity.partitions.PartitionedPortfolioRow;
import atws.shared.activity.partitions.PartitionedRowsAnimation;
import atws.shared.activity.partitions.PartitionType;

class SubsectionViewHolder extends BaseSectionViewHolder {
    private final View fixedRow;

    @Override
    public View createView( View view, int type ) {
        return fixedRow;
    }

    public SubsectionViewHolder( View itemView ) {
        super( itemView );
        fixedRow = itemView.findViewById( R.id.pp_subsection_row_fixed );
    }

    @Override
    protected void onBindWeight( RowViewLayoutState rvs, PartitionedRowsAnimation rowsAnimation, float weight ) {
        if( !rowsAnimation.isExpanding() ) {
            final int visibility = rvs.getVisibility2();
            final int expectedVisibility = weight != 0 ? View.VISIBLE : View.GONE;
            if( expectedVisibility != visibility ) {
                rvs.setVisibility( expectedVisibility );
            }
            // A zero weight means this row has finished collapsing, so any explicit height is
            // reset to wrap content for the next time the row shows.
            if( weight == 0 ) {
                rvs.setHeight( ViewGroup.LayoutParams.WRAP_CONTENT );
            }
        }
    }

    @Override
    protected void onBindLayout( RowViewLayoutState rvs, PartitionedRowsAnimation rowsAnimation, PartitionedPortfolioRow row ) {
        // Only the animation's first row registers the header pair, so the pair is set up once per
        // collapse.
        if( !rowsAnimation.isExpanding() && rowsAnimation.getFirstRow() == row ) {
            final ViewGroup.LayoutParams layoutParams = fixedHeaderContainer.getLayoutParams();
            final int height = layoutParams.height;
            rvs.setPair( fixedHeaderContainer, scrollableHeaderContainer, layoutParams, height );
        }
    }

    @Override
    protected View createRowView( final PartitionedPortfolioRow row, PartitionType rowType ) {
        final PartitionedPortfolioRow.SubsectionData subsection = row.getSubsection();
        bindSection( subsection );
        // The whole item view is returned as the view the animation acts on.
        return itemView;
    }
}
