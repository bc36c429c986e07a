/*
 * Binds a partition section row: a fixed header row tinted with the section color, the account
 * title and P&L title, and a details block whose expanded state is toggled by tapping it.
 * createRowView fills the views, caches view lookups and the window background color on first use,
 * and measures the row once to set the shared animation frame count. The nested DetailsViewHolder
 * shows either a collapsed header or the value body, plus an optional row of three extra values.
 * applyLayout flips the details state and makes the recycler adapter rebind every row.
 */
package atws.activity.partitions;

import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.LogUtils;

import atws.app.R;
import atws.helper.ActivityUtils;
import atws.shared.activity.partitions.PartitionedPortfolioRow;
import atws.shared.activity.partitions.PartitionedRowsAnimation;
import atws.shared.activity.partitions.PartitionsDelegate;
import atws.shared.activity.partitions.PartitionType;
import atws.shared.activity.partitions.PositionColumns;
import atws.shared.persistent.AppPreferences;
import atws.shared.ui.table.BlockingTouchListener;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.util.ViewUtils;
import pricing.TradingControl;

class SectionViewHolder extends BaseSectionViewHolder {
    private final View fixedRow;
    private TextView acctView;
    protected TextView titleView2;
    private View detailsView;
    /**
     * applyLayout uses this holder; createRowView assigns it before returning, so it is set by the
     * time a tap on the details view can run.
     */
    private DetailsViewHolder detailsHolder;
    /**
     * -1 marks the theme color as not yet looked up.
     */
    private int windowBackgroundColor = -1;

    /**
     * Holds the views of one section's details block, looked up once from the item view.
     */
    public static class DetailsViewHolder {
        private final View detailsHeader;
        private final View detailsBody;
        private final TextView netLiqView;
        private final TextView marginView;
        private final TextView unrealizedView;
        private final TextView exLiqView;
        private final TextView smaView;
        private final TextView realizedView;
        private final View deltaThetaContainer;
        private final View deltaContainer;
        private final View thetaContainer;
        private final View vegaContainer;
        private final TextView deltaView;
        private final TextView thetaView;
        private final TextView vegaView;

        public DetailsViewHolder( View view ) {
            detailsBody = view.findViewById( R.id.details_body );
            netLiqView = (TextView) detailsBody.findViewById( R.id.netLiqValue );
            marginView = (TextView) detailsBody.findViewById( R.id.mntMngValue );
            unrealizedView = (TextView) detailsBody.findViewById( R.id.unrlzdValue );
            exLiqView = (TextView) detailsBody.findViewById( R.id.exLiqValue );
            smaView = (TextView) detailsBody.findViewById( R.id.SMAValue );
            realizedView = (TextView) detailsBody.findViewById( R.id.rlzdValue );
            deltaView = (TextView) view.findViewById( R.id.deltaValue );
            vegaView = (TextView) view.findViewById( R.id.vegaValue );
            thetaView = (TextView) view.findViewById( R.id.thetaValue );
            deltaThetaContainer = view.findViewById( R.id.delta_theta_container );
            deltaContainer = view.findViewById( R.id.delta_container );
            thetaContainer = view.findViewById( R.id.theta_container );
            vegaContainer = view.findViewById( R.id.vega_container );
            detailsHeader = view.findViewById( R.id.details_header );
        }

        /**
         * The body and the header never show together: the body shows when details are expanded,
         * and the header (via bindHeader) when they are not. The extra three-value row needs
         * expanded details, the preference and at least one non-blank value among its three
         * columns. For example, a blank daily and unrealized value with a market value present
         * keeps the row, with only the middle container visible.
         */
        public void bind( PartitionedPortfolioRow.SectionData section ) {
            bindHeader( section );
            final boolean expanded = section.isDetailsExpanded();
            boolean showDeltaTheta = expanded && AppPreferences.INSTANCE.isPortfolioShowDeltaTheta2();
            ActivityUtils.setVisibleOrGone( detailsBody, expanded );
            if( section.isDetailsExpanded() ) {
                PositionColumns columns = section.getColumns();
                bindValue( netLiqView, columns.getSymbolColumn() );
                bindValue( marginView, columns.getMarketColumn() );
                bindValue( unrealizedView, columns.getQuantityColumn() );
                bindValue( exLiqView, columns.getAvgCostColumn() );
                bindValue( smaView, columns.getLastPriceColumn() );
                bindValue( realizedView, columns.getPnlColumn() );

                if( showDeltaTheta ) {
                    PositionColumns.ColumnSpec dailyPnlColumn = columns.getDailyPnlColumn();
                    PositionColumns.ColumnSpec marketValueColumn = columns.getMarketValueColumn();
                    PositionColumns.ColumnSpec unrealizedColumn = columns.getUnrealizedColumn();
                    showDeltaTheta = showDeltaTheta && ( LogUtils.isNonBlank( dailyPnlColumn.getValue() ) || LogUtils.isNonBlank( marketValueColumn.getValue() ) || LogUtils.isNonBlank( unrealizedColumn.getValue() ) );
                    // Each container is hidden as invisible rather than gone, so the three slots
                    // keep their positions when one value is blank.
                    ActivityUtils.setVisibleOrInvisible( deltaContainer, LogUtils.isNonBlank( dailyPnlColumn.getValue() ) );
                    ActivityUtils.setVisibleOrInvisible( thetaContainer, LogUtils.isNonBlank( marketValueColumn.getValue() ) );
                    ActivityUtils.setVisibleOrInvisible( vegaContainer, LogUtils.isNonBlank( unrealizedColumn.getValue() ) );
                    bindValue( deltaView, columns.getDailyPnlColumn() );
                    bindValue( thetaView, columns.getMarketValueColumn() );
                    bindValue( vegaView, columns.getUnrealizedColumn() );
                }
            }

            // Applied outside the expanded branch so that a collapsed section also hides the row.
            ActivityUtils.setVisibleOrGone( deltaThetaContainer, showDeltaTheta );
        }

        private static void bindValue( TextView acctValue, PositionColumns.ColumnSpec columnSpec ) {
            // Text is sanitized before display. Only numeric columns get a value-dependent color;
            // non-numeric ones keep whatever color the reused view already had.
            String value = LogUtils.sanitize( columnSpec.getValue() );
            acctValue.setText( value );
            if( columnSpec.isNumeric() ) {
                acctValue.setTextColor( ViewUtils.getColorForValue( value, acctValue.getContext() ));
            }
        }

        public void bindHeader( PartitionedPortfolioRow.SectionData section ) {
            boolean expanded = section.isDetailsExpanded();
            detailsHeader.setVisibility( expanded ? View.GONE : View.VISIBLE );
        }
    }

    public SectionViewHolder( View itemView ) {
        super( itemView );
        fixedRow = itemView.findViewById( R.id.pp_section_row_fixed );
    }

    @Override
    protected void onBindWeight( RowViewLayoutState rvs, PartitionedRowsAnimation rowsAnimation, float weight ) {
        // A nonzero weight means the row takes part and must be visible, while a zero weight hides
        // it with GONE. Visibility is written only when it differs from the current value.
        final int visibility = rvs.getVisibility2();
        final int expectedVisibility = weight != 0 ? View.VISIBLE : View.GONE;
        if( expectedVisibility != visibility ) {
            rvs.setVisibility( expectedVisibility );
        }
    }

    @Override
    protected void onBindLayout( RowViewLayoutState rvs, PartitionedRowsAnimation rowsAnimation, PartitionedPortfolioRow row ) {
        // Records the details view with its current layout height, so the animation can start from
        // that height.
        final View detailsView = getLoadingView();
        final ViewGroup.LayoutParams layoutParams = detailsView.getLayoutParams();
        rvs.set( detailsView, layoutParams, layoutParams.height );
    }

    @Override
    protected View createRowView( final PartitionedPortfolioRow row, PartitionType rowType ) {
        final PartitionedPortfolioRow.SectionData section = row.getSection();
        bindSection( section );

        // updateIndices returns the section color, which is used for both the tint and the corner.
        final int sectionColor = section.updateIndices();
        if( windowBackgroundColor ==  -1 ) {
            windowBackgroundColor = ViewUtils.getThemeColor( itemView, android.R.attr.windowBackground );
        }
        // Mixes 7% of the section color into the window background to give a light tint. For
        // example, white blended with pure red gives about 255, 237, 237.
        final int fixedRowColor = ColorUtils.blendARGB( windowBackgroundColor, sectionColor, 0.07f );
        fixedRow.setBackgroundDrawable( new SectionBackgroundDrawable( fixedRowColor, sectionColor ));
        // Views are looked up on the first bind and cached, because the holder is reused for other
        // sections.
        if( acctView == null ) {
            acctView = (TextView) itemView.findViewById( R.id.acct );
        }

        final String detailsTitle = LogUtils.sanitize( section.getDetailsText() );
        acctView.setText( detailsTitle );
        final String plTitle = section.getPnl();
        if( titleView2 == null ) {
            titleView2 = (TextView) itemView.findViewById( R.id.pl_title );
        }
        // The P&L title text is fixed. It shows only when the section has a P&L value; otherwise
        // it stays invisible and still takes its space.
        titleView2.setText( PartitionsDelegate.getPlTitle( true ) );
        ActivityUtils.setVisibleOrInvisible( titleView2, plTitle != null );
        final View detailsView = getLoadingView();
        // A new listener is installed on every bind, so a tap acts on the row currently bound.
        detailsView.setOnTouchListener( new BlockingTouchListener( detailsView ) {
            @Override
            protected void onTap() {
                if( TradingControl.isLoginPending() ) {
                    LogUtils.logVerbose( "onDetailsClick()" );
                }
                applyLayout( detailsView, row );
            }
        } );
        // The frame count is static and shared by all animations, so it is computed once, from the
        // first section measured. Details are hidden first so the measured height is that of the
        // collapsed row; for example, a 100 px row gives 60 frames.
        if( PartitionedRowsAnimation.frameCountOverride == null ) {
            //Need to measure the layout to get a reasonable frameCountOverride
            detailsView.setVisibility( View.GONE );
            itemView.measure( 0, 0 );
            PartitionedRowsAnimation.frameCountOverride = ( itemView.getMeasuredHeight() * 3 ) / 5;
        }
        if( detailsHolder == null ) {
            detailsHolder = new DetailsViewHolder( itemView );
        }
        detailsHolder.bind( section );
        if( marketValueTitle == null ) {
            marketValueTitle = (TextView) itemView.findViewById( R.id.mkt_val_title );
        }
        // The market value title shows only for sections that have a parent.
        ActivityUtils.setVisibleOrGone( marketValueTitle, section.getParent() != null );
        // Restores the details visibility from the section state, after the measuring step may
        // have hidden it.
        ActivityUtils.setVisibleOrGone( detailsView, section.isExpanded2() );
        final PartitionedRowsAnimation rowsAnimation = row.getRowsAnimation();
        // Without an animation, the details height goes back to wrap content and null is returned,
        // so there is nothing to animate. With an animation, the details view is returned for the
        // animation to size.
        if( rowsAnimation == null ) {
            detailsView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        return rowsAnimation == null ? null : detailsView;
    }

    @Override
    public View createView( View view, int type ) {
        return fixedRow;
    }

    /**
     * Finds the details container on first use and caches it.
     */
    private View getLoadingView() {
        if( detailsView == null ) {
            detailsView = itemView.findViewById( R.id.details );
        }
        return detailsView;
    }

    protected void applyLayout( View detailsView, PartitionedPortfolioRow row ) {
        LogUtils.logMessage( "details_header click for row " + row );
        // Taps on a collapsed section do nothing beyond a log line.
        if( !row.getSection().isExpanded2() ) {
            LogUtils.logMessage( " onDetailsClick ignored - row is collapsed: " + row );
        } else {
            final PartitionedPortfolioRow.SectionData data = row.getSection();

            data.toggleDetailsExpanded();
            // Only the header is rebound here; the body is rebound when the adapter redraws all
            // rows below.
            detailsHolder.bindHeader( data );
            final OneWayScrollPaceableRecyclerView recyclerView = OneWayScrollPaceableRecyclerView.fromView( detailsView );
            // If the view is not inside the paced recycler view, the toggle stays in the data but
            // no rebind is triggered.
            if( recyclerView != null ) {
                final PartitionedPortfolioAdapter adapter = (PartitionedPortfolioAdapter) recyclerView.getAdapter();
                adapter.setPartitionState( data );
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    public String toString() {
        return "SectionViewHolder";
    }

}
