/*
 * A table column that shows a record's name in the row's description view. Each row holder looks
 * the TextView up once. On binding, it writes the name only for Record rows that have a position,
 * and logs a failure for a Record without one.
 */
package atws.activity.exercise;

import android.view.View;
import android.widget.TextView;

import app.LogUtils;
import app.rows.Row;
import app.market.Record;

import atws.app.R;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.TableColumn;

public class DescriptionColumn extends TableColumn {

    public DescriptionColumn() {
        super("no", 0x7fffffff, 3, R.id.description, new String[0]);
    }

    @Override
    public CellHolder createHolder(View row) {
        return new DescriptionCellHolder(row);
    }

    private static class DescriptionCellHolder extends CellHolder {
        private final TextView descriptionView;

        DescriptionCellHolder(View rowView) {
            super(rowView);
            descriptionView = (TextView) rowView.findViewById(R.id.description);
        }

        @Override
        public final void bindRow(Row row) {
            // Rows that are not Records, and Records without a position, leave the view untouched,
            // so a recycled view keeps its earlier text.
            if (row instanceof Record) {
                Record record = (Record) row;
                if (record.getPosition() == null) {
                    LogUtils.logFailure("no position for row: " + row);
                } else {
                    String description = record.getName();
                    descriptionView.setText(LogUtils.nullToEmpty(description));
                }
            }
        }
    }
}
