/*
 * Column of per-row check boxes: the cell finds the check_id box in its parent and copies a
 * CheckableRow's checkable and checked state onto it.
 */
package atws.shared.ui.table;

import android.view.View;
import android.widget.CheckBox;

import atws.shared.AppResources;
import app.rows.Row;

public class CheckBoxColumn extends TableColumn {

    public CheckBoxColumn() {
        super(10, 5, -1, new String[]{""});
    }

    @Override
    public CellHolder createHolder(View parent) {
        return new CheckBoxCell(parent);
    }

    private static class CheckBoxCell extends CellHolder {

        private CheckBox checkBox;

        public CheckBoxCell(View parent) {
            super(parent);
            // This is null if the layout has no check_id view, and bind then does nothing.
            checkBox = (CheckBox) parent.findViewById(AppResources.ViewIds.check_id);
        }

        @Override
        public void bind(Row e_) {
            if (e_ instanceof CheckableRow && checkBox != null) {
                // Removing the listener first keeps setChecked from firing a listener left over
                // from an earlier binding.
                checkBox.setOnCheckedChangeListener(null);

                CheckableRow r = (CheckableRow) e_;
                boolean isCheckable = r.isCheckable();
                if (isCheckable) {
                    checkBox.setChecked(r.isChecked());
                }
                // INVISIBLE rather than GONE keeps the box's space, and a row that is not
                // checkable leaves the checked state as it was.
                checkBox.setVisibility(isCheckable ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    public interface CheckableRow {

        public boolean isCheckable();

        public boolean isChecked();
    }
}
