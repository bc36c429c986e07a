/*
 * Builds the delta, gamma, theta and vega table columns. Each subclass pairs one record getter
 * with one market data field id and its title. createGreekColumn picks the subclass by type and
 * gives it a double comparator. createHolder makes a text cell that reads through the subclass's
 * getText and tags the view.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.AppResources.ColumnDimens;
import atws.shared.AppResources.StringRes;
import atws.shared.AppResources.ViewIds;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.sorting.ValueComparator;
import atws.shared.util.ViewUtils;
import app.rows.Row;
import marketdata.ColumnIds;
import pricing.CachedRecord;
import pricing.MarketRecord;

public abstract class GreekColumn extends SimpleColumn {
    public enum GreekType {
        DELTA, GAMMA, THETA, VEGA;
    }

    /**
     * titles must have at least one entry: the first becomes the title this column reports.
     */
    public GreekColumn( String id, String... titles ) {
        super( id, greekColumnWidth, 5, ViewIds.COLUMN_4, titles );
        columnTitle = titles[0];
    }

    private String columnTitle;

    @Override
    public String getTitle() {
        return columnTitle;
    }

    /**
     * Static, so it is resolved when the class initialises, before any constructor reads it; all
     * four greeks share this width.
     */
    private final static int greekColumnWidth = ResourceLookup.getInteger( ColumnDimens.greek_col_width_percent );

    public static TableColumn<? extends Row> createGreekColumn( GreekType type ) {
        TableColumn<? extends Row> column = null;
        // A null type throws NullPointerException at the switch; every enum value has a case, so
        // the null return is not reached for a valid type.
        switch ( type ) {
            case DELTA:
                column = applySortOption( new DeltaColumn(), ValueComparator.doubleComparator );
                break;
            case THETA:
                column = applySortOption( new ThetaColumn(), ValueComparator.doubleComparator );
                break;
            case GAMMA:
                column = applySortOption( new GammaColumn(), ValueComparator.doubleComparator );
                break;
            case VEGA:
                column = applySortOption( new VegaColumn(), ValueComparator.doubleComparator );
                break;
        }
        return column;
    }

    static class DeltaColumn extends GreekColumn {
        public DeltaColumn() {
            super( "q.delta", ResourceLookup.getString( StringRes.DELTA_COLUMN ) );
        }

        @Override protected String getText( CachedRecord data ) {
            // The same getter the expanded chart row shows beside δ.
            return ( ( MarketRecord )data ).getExchange();
        }

        @Override public Integer[] getColumnIds() {
            return new Integer[] {ColumnIds.FIELD_65};
        }
    }

    static class  GammaColumn extends GreekColumn {

        public GammaColumn() {
            super( "q.gamma", ResourceLookup.getString( StringRes.GAMMA_COLUMN ) );
        }

        @Override protected String getText( CachedRecord data ) {
            // The same getter the expanded chart row shows beside γ.
            return ( ( MarketRecord )data ).getPrimaryExchange();
        }

        @Override public Integer[] getColumnIds() {
            return new Integer[] {ColumnIds.FIELD_66};
        }
    }

    static class ThetaColumn extends GreekColumn {
        public ThetaColumn() {
            super( "q.theta", ResourceLookup.getString( StringRes.THETA_COLUMN ) );
        }

        @Override protected String getText( CachedRecord data ) {
            return ( ( MarketRecord )data ).getCategory();
        }

        @Override public Integer[] getColumnIds() {
            return new Integer[] {ColumnIds.FIELD_68};
        }
    }

    static class VegaColumn extends GreekColumn {
        public VegaColumn() {
            super( "q.vega", ResourceLookup.getString( StringRes.VEGA_COLUMN ) );
        }

        @Override protected String getText( CachedRecord data ) {
            return ( ( MarketRecord )data ).getIndustry();
        }

        @Override public Integer[] getColumnIds() {
            // Vega uses FIELD_67 and theta FIELD_68; the ids do not follow the order of the class
            // declarations.
            return new Integer[] {ColumnIds.FIELD_67};
        }
    }

    @Override
    public CellHolder createHolder( final View view ) {
        // Taken as is: unlike AskColumn, there is no fallback view id when it is zero or below.
        final int column = getValueColumn();
        return new AbstractTextCell( view, column, getCellStyle() ) {
            @Override
            protected String getText( CachedRecord data ) {
                String value = GreekColumn.this.getText( data );
                ViewUtils.tagView( view, value, "GREEK_COLUMN" );
                return value;
            }
        };
    }
}
