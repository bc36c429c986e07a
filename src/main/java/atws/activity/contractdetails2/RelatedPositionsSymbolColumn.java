/*
 * Defines the instrument column of the related-positions table. It registers its id, width, cell
 * and header layouts and string sorting, shows each row's display name, and requests the two
 * listed market-data fields.
 */
package atws.activity.contractdetails2;

import atws.app.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.sorting.ValueComparator;

import marketdata.ColumnIds;

public class RelatedPositionsSymbolColumn extends RelatedPositionsTable {

    /**
     * Shared static array, returned as is by getColumnIds.
     */
    private static final Integer[] columnIds = {ColumnIds.FIELD_14, ColumnIds.FIELD_16};

    /**
     * The width is read from resources once, when the class is initialised.
     */
    private final static int columnWidth = ResourceLookup.getInteger(R.integer.related_positions_symbol_column_width);

    public RelatedPositionsSymbolColumn() {
        super("rp.sy", columnWidth, 3, ResourceLookup.getString(R.string.INSTRUMENT));

        setSavedIndex(R.layout.related_positions_symbol_text_cell);
        // The cell's text view id where formatted values are placed.
        setValueColumn(R.id.TEXT);
        setHeaderStyle(R.layout.symbol_header_cell_new);
        // Rows are sorted by comparing the column's string values.
        setSortOption(ValueComparator.stringComparator);
    }

    @Override
    protected String formatCell(RelatedPositionsTableRow source) {
        // The cell shows the row's display name, not the raw symbol field.
        return source.getDisplayName();
    }

    @Override
    protected String getColumnTitle() {
        return "SYMBOL";
    }

    @Override
    public Integer[] getColumnIds() {
        return columnIds;
    }

}
