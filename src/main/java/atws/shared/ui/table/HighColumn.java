/*
 * Builds the high price column. create gives it the default width and double sorting. Its holder
 * reads the record's settlement getter, tags the view and colours the price.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.AppResources.StringRes;
import atws.shared.AppResources.ViewIds;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.sorting.ValueComparator;
import atws.shared.util.ViewUtils;
import app.rows.Row;
import marketdata.ColumnIds;
import pricing.CachedRecord;
import pricing.MarketRecord;

public class HighColumn extends SimpleColumn {

    public static TableColumn<? extends Row> create() {
        return applySortOption( new HighColumn( columnWidthPercent ), ValueComparator.doubleComparator );
    }

    /**
     * Public, so a width other than the shared one can be given; create uses columnWidthPercent.
     */
    public HighColumn( int widthPercent ) {
        super( "q.high", widthPercent, 5, ViewIds.COLUMN_6, new String[]{ ResourceLookup.getString( StringRes.HIGH ) } );
    }

    @Override public Integer[] getColumnIds() {
        return new Integer[] {ColumnIds.FIELD_8};
    }

    @Override protected String getText( CachedRecord data ) {
        return ( ( MarketRecord )data ).getSettlement();
    }

    @Override
    public CellHolder createHolder( final View view ) {
        // The value column is used as is, with no fallback id.
        final int column = getValueColumn();
        return new AbstractTextCell( view, column, getCellStyle() ) {
            @Override
            protected String getText( CachedRecord data ) {
                String value = HighColumn.this.getText( data );
                ViewUtils.tagView( view, value, "HIGH_COLUMN" );
                return value;
            }

            @Override
            protected void bindCell( Row data, int position ) {
                // Base binding runs first and the price colour is applied after it, the reverse of
                // AskColumn.
                super.bindCell( data, position );
                PriceDecorations.applyColor( toColorProvider( data ), getTextView(), getRowText( data ) );
            }
        };
    }

    /**
     * The column as the layouts create it by default.
     */
    public static TableColumn<? extends Row> saveIndex() {
        return create();
    }
}
