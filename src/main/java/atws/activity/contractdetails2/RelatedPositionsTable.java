/*
 * Describes one text column of the related-positions table. Every cell is a single TextView whose
 * text comes from the subclass's formatCell, and sorting compares cells as strings. The column
 * title supplied by the subclass becomes each cell's content description.
 */
package atws.activity.contractdetails2;

import android.view.View;
import android.widget.TextView;

import app.rows.Row;
import atws.app.R;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.ColumnIdsProvider;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.sorting.ValueComparator;
import atws.shared.util.ViewUtils;

abstract class RelatedPositionsTable extends TableColumn<RelatedPositionsTableRow> implements ColumnIdsProvider {
    RelatedPositionsTable(String columnTitle, int relatedPosLabelId, int relatedPosPercent, String... relatedPosFields) {
        // Every column of this kind uses the R.id.COLUMN_0 cell id, the related_pos_text_cell
        // layout and the R.id.TEXT view for its value.
        super(columnTitle, relatedPosLabelId, relatedPosPercent, R.id.COLUMN_0, relatedPosFields);
        setSavedIndex(R.layout.related_pos_text_cell);
        setValueColumn(R.id.TEXT);
        setSortOption(ValueComparator.stringComparator);
    }

    protected abstract String formatCell(RelatedPositionsTableRow row);

    @Override
    public CellHolder createHolder(View cellLayout) {
        return new RelatedPosTextCell(cellLayout, getColumnTitle());
    }

    protected abstract String getColumnTitle();

    private class RelatedPosTextCell extends CellHolder {

        private final TextView textView;

        /**
         * Text color and content description are set once when the holder is created, not on each
         * bind.
         */
        RelatedPosTextCell(View savedView, String shortColTitle) {
            super(savedView);
            textView = (TextView) ViewUtils.findView(savedView, getValueColumn());
            textView.setTextColor(getTextColor());
            ViewUtils.setContentDescription(textView, null, shortColTitle);
        }

        @Override
        public void bindRow(Row recRow) {
            // Rows of any other type leave the view's current text unchanged.
            if (recRow instanceof RelatedPositionsTableRow) {
                RelatedPositionsTableRow row = (RelatedPositionsTableRow) recRow;
                String text = formatCell(row);
                textView.setText(text);
            }
        }
    }
}
