/*
 * Binds the expanded row of a market data table: bid and ask as size-x-price texts, an embedded
 * chart or its status text, partition details, a snapshot or consolidated caption, and a portfolio
 * hint. The constructor looks up each view once and wires the click handlers. bind fills the views
 * from the row's ExpanderCell and stores the contract id and exchange that those handlers and
 * updateSnapshotCaption read, so a click before the first bind passes null values. A row with no
 * data clears the texts and hides the chart, caption and hint.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.shared.AppResources.ColumnDimens;
import atws.shared.AppResources.DimenRes;
import atws.shared.AppResources.StringRes;
import atws.shared.AppResources.ViewIds;
import atws.shared.activity.partitions.PartitionDetailsTable;
import atws.shared.activity.snapshot.SnapshotDialog;
import atws.shared.chart.ChartPaintData;
import atws.shared.chart.ChartView;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.OptionExerciseHelper;
import atws.shared.util.ViewUtils;
import app.rows.Row;
import pricing.MarketDataAvailability;
import pricing.MarketRecord;
import pricing.TradingControl;
import app.session.ServerRecord;
import app.LogUtils;

public abstract class ChartRowHolder extends CellHolder<Row<ExpanderCell, ServerRecord>, ExpanderCell, ServerRecord> {

    /**
     * Resolved once at class load and reused by every holder.
     */
    public static final String SNAPSHOT_TEXT = ResourceLookup.getString( StringRes.SNAPSHOT );
    public static final String CONSOLIDATED_TEXT = ResourceLookup.getString( StringRes.CONSOLIDATED );

    private final ChartView chartView;
    private final TextView bidSizeView;
    private final TextView askPriceView;
    private final View snapshotContainer;
    private final TextView snapshotCaption;
    private final View portfolioContainer;
    private final PartitionDetailsTable partitionsView;
    private final int chartHeight;
    private final TextView chartStatusView;

    /**
     * Set on each bind from the record; read by the snapshot and portfolio click handlers and by
     * updateSnapshotCaption.
     */
    private String conid;
    private String exchange;

    public static float getChartRowFontSize() {
        return ResourceLookup.getDimension( DimenRes.chart_row_font_size );
    }

    private final View itemView;

    /**
     * The view of the expanded row.
     */
    protected View getItemView() {
        return itemView;
    }

    /**
     * The theme's text colour for the row's values.
     */
    protected int getDefaultColor() {
        return getTextColor();
    }

    public ChartRowHolder( final View parent ) {
        super( parent );
        itemView = parent;

        chartView = ( ChartView )parent.findViewById( ViewIds.chart_view );
        chartView.setRecycleBitmaps( false );
        chartView.setFontSize( getChartRowFontSize() );
        // Chart height is the same for every row; only the width depends on the screen.
        chartHeight = ResourceLookup.getDimensionPixels( DimenRes.embedded_chart_height_new );

        chartStatusView = ( TextView )parent.findViewById( ViewIds.chart_status_view );

        bidSizeView = ( TextView )parent.findViewById( ViewIds.bidSizeXPrice );
        ViewUtils.tagView( bidSizeView, null, "BID_SIZE_X_PRICE" );

        askPriceView = ( TextView )parent.findViewById( ViewIds.askPriceXSize );
        ViewUtils.tagView( askPriceView, null, "ASK_PRICE_X_SIZE" );

        snapshotContainer = parent.findViewById( ViewIds.snapshot_container );
        // The handler reads the fields at click time, so it opens the snapshot for the row last
        // bound into this holder, not the one bound when it was created.
        snapshotContainer.setOnClickListener( new View.OnClickListener() {
            @Override public void onClick( View _v ) {
                SnapshotDialog.show( ComponentLocator.getCurrentActivityInstance(), conid, exchange );
            }
        } );

        snapshotCaption = ( TextView )snapshotContainer.findViewById( ViewIds.snapshot_caption );

        portfolioContainer = parent.findViewById( ViewIds.portfolio_position_container );
        // Looks up the position by the conid last bound, at click time.
        portfolioContainer.setOnClickListener( new View.OnClickListener() {
            @Override public void onClick( View _v ) {
                OptionExerciseHelper.openOptionExercise( TradingControl.getInstance().getPositionRecord( conid ) );
            }
        } );

        LayoutInflater inflater = ( LayoutInflater )parent.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        partitionsView = new PartitionDetailsTable(inflater, parent);
    }

    private int getChartWidth( View parent ) {
        // Multiplies before dividing so integer division loses less: a 1080 px screen with weight
        // 60 gives 1080 * 60 / 100 = 648 px.
        return ViewUtils.getScreenWidth( parent.getContext() ) * ( ResourceLookup.getInteger( ColumnDimens.embedded_chart_width_weight ) ) / 100;
    }

    @Override
    public void bind( Row<ExpanderCell, ServerRecord> rowData ) {
        ExpanderCell data = rowData.getData();
        if ( data != null ) {
            // The cell must carry a record, since getStatus is called on it without a null check.
            MarketRecord record = data.getRecord();

            // The status decides whether prices are shown at all: state 2 replaces both texts with
            // "???".
            int recordState = ViewUtils.resolveState( record, record.getStatus(), false );

            conid = record.getConid();
            exchange = record.getLabel();

            // update bid / ask prices
            if ( recordState != 2 ) {
                final String bidSize = record.getTimeZone();
                final String askSize = record.getBondType();

                final CharSequence bidPrice = ViewUtils.formatPrice( record.getRegion(), record.getProviderCode() );
                final CharSequence askPrice = ViewUtils.formatPrice( record.getCurrencyCode(), record.getProviderCode() );

                boolean isBid = LogUtils.hasText( bidPrice ) || LogUtils.hasText( bidSize );
                boolean isAsk = LogUtils.hasText( askPrice ) || LogUtils.hasText( askSize );

                // When both sides are empty both views are cleared.
                if ( isBid || isAsk ) {
                    // A side is shown when its price or its size has text, so bid size 100 and
                    // price 12.50 give "100 x 12.50". A side with neither gets an empty view even
                    // when the other side is shown.
                    bidSizeView.setText( isBid ? TextUtils.concat( LogUtils.safeText( bidSize ), " x ", LogUtils.nullToEmpty(bidPrice) ) : "" );
                    askPriceView.setText( isAsk ? TextUtils.concat(  LogUtils.nullToEmpty(askPrice), " x ", LogUtils.safeText( askSize ) ) : "");
                } else {
                    bidSizeView.setText( "" );
                    askPriceView.setText( "" );
                }
            } else {
                bidSizeView.setText( "???" );
                askPriceView.setText( "???" );
            }

            ChartPaintData chartData = data.getChartData();
            // Without a bitmap the chart view is hidden and the status view takes the chart's
            // width and height, so the row keeps its size while showing the error text.
            if ( !chartData.hasBitmap() ) {

                String text = chartData.getErrorText();

                chartView.setVisibility( View.GONE );
                chartStatusView.setVisibility( View.VISIBLE );
                chartStatusView.setText( text );

                ViewGroup.LayoutParams lp = chartStatusView.getLayoutParams();
                lp.width = getChartWidth( chartStatusView );
                lp.height = chartHeight;

                // Logging runs only while a login is pending.
                if ( TradingControl.isLoginPending() ) {
                    LogUtils.logValue( "Adapter bitmap REMOVED " + data.getKey() + " TEXT:" + text, true );
                }
            } else {
                chartStatusView.setVisibility( View.GONE );
                chartView.setVisibility( View.VISIBLE );
                chartView.setChartPaintData( chartData );
                // The width is recomputed on every bind from the current screen width.
                ViewGroup.LayoutParams lp = chartView.getLayoutParams();
                lp.width = getChartWidth( chartView );
                lp.height = chartHeight;
                chartView.setLayoutParams( lp );

                if ( TradingControl.isLoginPending() ) {
                    LogUtils.logValue( "Adapter ChartPaintData SET " + data.getRowKey() + " " + chartData, true );
                }
            }

            partitionsView.updateDetails( record );

            updateSnapshotCaption( record );

            String displayTooltip = record.getDisplayTooltip();
            // The portfolio hint shows when the tooltip has text and is not the same as "false",
            // the text of Boolean.FALSE; a tooltip of "false" hides it.
            boolean displayPortfolioHint = LogUtils.hasText( displayTooltip ) &&
                    !LogUtils.isSameAs( displayTooltip, String.valueOf( Boolean.FALSE ) );
            ViewUtils.setVisible( portfolioContainer, displayPortfolioHint );

        } else {

            // Every view is reset so that nothing from an earlier bind of this holder stays
            // visible; conid and exchange keep their last values.
            bidSizeView.setText( "" );
            askPriceView.setText( "" );
            chartStatusView.setVisibility( View.GONE );
            chartView.setVisibility( View.GONE );
            partitionsView.updateDetails( null );
            snapshotContainer.setVisibility( View.GONE );
            portfolioContainer.setVisibility( View.GONE );
        }
    }

    /**
     * Shows a caption only in read-only state with a conid set. A subscription key passing isCodeP
     * shows the snapshot text, one passing isCodeLowerP shows the consolidated text, and any other
     * key hides the container. Called from bind, and being public it can also be called alone; it
     * then tests the conid from the last bind against the record passed in.
     */
    public void updateSnapshotCaption( MarketRecord record ) {
        // check if we need to display either snapshot or consolidated labels
        if ( TradingControl.getInstance().getReadOnlyState().isReadOnly() && LogUtils.hasText( conid ) ) {
            String subscriptionKey = record.getSubscriptionKey();
            if ( MarketDataAvailability.isCodeP(subscriptionKey) ) {
                snapshotCaption.setText( SNAPSHOT_TEXT );
                snapshotContainer.setVisibility( View.VISIBLE );
            } else if ( MarketDataAvailability.isCodeLowerP(subscriptionKey)) {
                snapshotCaption.setText( CONSOLIDATED_TEXT );
                snapshotContainer.setVisibility( View.VISIBLE );
            } else {
                snapshotContainer.setVisibility( View.GONE );
            }
        } else {
            snapshotContainer.setVisibility( View.GONE );
        }
    }
}
