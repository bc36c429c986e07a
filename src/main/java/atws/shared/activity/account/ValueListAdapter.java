/*
 * Defines the single table column of account values. Its items are the labels that
 * AccountTableAdapter sets, upper-cased on phones, and its holder fills each row's title and value
 * views. The column cannot be resized and reports a different width while it holds more than one
 * item.
 */
package atws.shared.activity.account;

import android.view.View;
import android.widget.TextView;

import app.LogUtils;
import app.accountdata.AccountColumn;
import app.rows.Row;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ViewUtils;

public class ValueListAdapter extends TableColumn {

    public ValueListAdapter() {
        // Starts with one placeholder label from resources until setValues replaces the list.
        super(50, 5, AppResources.ViewIds.column_1, new String[]{ResourceLookup.getString(AppResources.StringRes.UNKNOWN)});
    }

    @Override
    public boolean isResizable() {
        return false;
    }

    @Override
    public int getWidthPercent() {
        if (hasMultipleItems()) {
            return ViewUtils.isPhone() ? AppResources.ViewIds.text_column_1 : AppResources.ViewIds.column_1_multiple;
        }
        return super.getWidthPercent();
    }

    @Override
    public CellHolder createHolder(View view) {
        return new ValueViewHolder(view);
    }

    public void setValues(String... labels) {
        // Replaces rather than appends, so the items mirror the latest header list.
        getItems().clear();
        for (String label : labels) {
            getItems().add(ViewUtils.isPhone() ? label.toUpperCase() : label);
        }
    }

    private static class ValueViewHolder extends CellHolder {
        private TextView titleView;
        private TextView valueView;

        public ValueViewHolder(View view) {
            super(view);

            titleView = (TextView) view.findViewById(AppResources.ViewIds.TITLE);
            valueView = (TextView) view.findViewById(AppResources.ViewIds.VALUE);
        }

        @Override
        public void bindRow(Row row) {
            if (row instanceof AccountColumn) {
                titleView.setText(((AccountColumn) row).getKey());
                String value = ((AccountColumn) row).getValue();
                valueView.setText(value);
                // An empty value hides the value view; rows that are not AccountColumn leave both
                // views unchanged.
                valueView.setVisibility(LogUtils.isNotEmpty(value) ? View.VISIBLE : View.GONE);
            }
        }
    }
}
