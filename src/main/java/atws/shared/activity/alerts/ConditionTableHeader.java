/*
 * Adds a header column to the alerts table that is labelled with the ALL_ALERTS string.
 * createHolder wraps each cell view in a holder that copies an AlertItem's marker, colours and
 * message into a status view and a name view.
 */
package atws.shared.activity.alerts;

import android.view.View;
import android.widget.TextView;

import app.orders.AlertItem;
import app.rows.Row;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.FixedWidthColumn;
import atws.shared.ui.table.TableColumn;

public class ConditionTableHeader extends TableColumn {

    public ConditionTableHeader() {
        super(100, 3,
                AppResources.ViewIds.table_header,
                new String[] { ResourceLookup.getString(AppResources.StringRes.ALL_ALERTS) });
    }

    @Override
    public CellHolder createHolder(View view) {
        return new HeaderViewHolder(view);
    }

    private static class HeaderViewHolder extends CellHolder {

        private final TextView statusView;
        private final TextView nameView;

        public HeaderViewHolder(View view) {
            super(view);
            statusView = (TextView) view.findViewById(AppResources.ViewIds.view_status);
            nameView = (TextView) view.findViewById(AppResources.ViewIds.text_alert_name);

            // Fixes the name column at width 90, scaled with the name view's text size.
            FixedWidthColumn.apply(view, 90, nameView.getTextSize(), nameView);
        }

        @Override
        public void bind(Row row) {
            // Rows that are not AlertItem, and selected rows, are skipped, so their views keep
            // what they showed before.
            if (!(row instanceof AlertItem) || row.isSelected()) {
                return;
            }
            AlertItem item = (AlertItem) row;
            statusView.setBackgroundColor(item.getBackgroundColor());
            statusView.setTextColor(item.getTextColor());
            statusView.setText(item.getMarker());
            nameView.setText(item.getMessage());
        }
    }

}
