/*
 * Builds the ask price table column and its cell holders. The factories pick the field id, width
 * and sort comparator. createHolder then makes a text cell that reads the record's ask value and
 * tags the view. The cell shows a dash for combos with legs on tablets, colours the price, and for
 * the related positions variant draws the base colour in red.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.AppResources.ColorIds;
import atws.shared.AppResources.ColumnDimens;
import atws.shared.AppResources.LayoutIds;
import atws.shared.AppResources.StringRes;
import atws.shared.AppResources.ViewIds;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.sorting.ValueComparator;
import atws.shared.util.ViewUtils;
import contract.ComboContract;
import app.rows.Row;
import marketdata.ColumnIds;
import pricing.CachedRecord;
import pricing.MarketRecord;
import app.LogUtils;

/**
 * Ask price column.
 */
public class AskColumn extends SimpleColumn {

    /**
     * Set only through createRelatedBid; when true, every cell's base colour is negative_red_100
     * instead of the inherited one.
     */
    private boolean highlightNegative = false;

    private AskColumn( String fieldId, int widthPercent, boolean highlightNegative ) {
        super( fieldId, widthPercent, 5, ViewIds.COLUMN_6, new String[]{ ResourceLookup.getString( StringRes.ASK ) } );
        this.highlightNegative = highlightNegative;
    }

    /**
     * Chains to the ask field id "q.ask" and then to the three-argument constructor with
     * highlighting off.
     */
    private AskColumn( int widthPercent ) {
        this( "q.ask", widthPercent );
    }

    private AskColumn( String fieldId, int widthPercent ) {
        this( fieldId, widthPercent, false );
    }

    public static TableColumn<? extends Row> create() {
        return applySortOption( new AskColumn( columnWidthPercent ), ValueComparator.doubleComparator );
    }

    @Override
    public Integer[] getColumnIds() {
        return new Integer[]{ColumnIds.FIELD_6};
    }

    @Override
    protected String getText( CachedRecord data ) {
        return ((MarketRecord) data).getCurrencyCode();
    }

    @Override
    public CellHolder createHolder( final View view ) {
        // A value column of zero or below is replaced by the ask_price view id; createRelatedBid
        // sets TEXT instead.
        int column = getValueColumn();
        if ( column <= 0 ) {
            column = ViewIds.ask_price;
        }
        return new AbstractTextCell( view, column, getCellStyle() ) {
            @Override
            protected String getText( CachedRecord data ) {
                String value = AskColumn.this.getText( data );
                ViewUtils.tagView( view, value, "ASK_COLUMN" );
                ComboContract c = data.getCombo();

                // The dash replaces only non-empty text, so an empty ask stays empty even for a
                // combo.
                if ( LogUtils.hasContent( value ) && ComponentLocator.getDeviceInfo().isTablet( view.getContext() ) && c != null && c.hasLegs() ) {
                    // on tablets a combo with legs shows a dash in this column
                    value = " - ";
                }
                return value;
            }

            @Override
            protected void bindCell( Row data, int position ) {
                // Price colouring runs before the base binding here, whereas HighColumn colours
                // after it.
                PriceDecorations.applyColor( toColorProvider( data ), getTextView(), getRowText( data ) );
                super.bindCell( data, position );
            }

            @Override
            protected int getBaseColor( Row data ) {
                return highlightNegative ? ViewUtils.resolveColor( getTextView(), ColorIds.negative_red_100 ) : super.getBaseColor( data );
            }
        };
    }

    /**
     * Creates the ask column for related positions.
     */
    public static TableColumn createRelatedBid() {
        // Unlike create, this builds the column by hand: field "rp.ask", a width from the related
        // positions dimension, red base colour, the TEXT view as value column and double sorting.
        AskColumn column = new AskColumn( "rp.ask", ResourceLookup.getInteger( ColumnDimens.related_positions_bid_column_width ), true );
        column.setValueColumn( ViewIds.TEXT );
        column.setSavedIndex( LayoutIds.related_pos_text_cell );
        column.setSortOption( ValueComparator.doubleComparator );
        return column;
    }

    /**
     * The column as the layouts create it by default.
     */
    public static TableColumn<? extends Row> saveIndex() {
        return create();
    }

    /**
     * The ask column of the related positions table.
     */
    public static TableColumn createRelatedPositions() {
        return createRelatedBid();
    }
}
