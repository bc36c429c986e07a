/*
 * Provides a column whose cells show a delete button for rows that opt in through the Deletable
 * interface. On each bind, a Deletable row that allows deletion gets a visible button whose image
 * shows whether it is checked. Every other row hides the button.
 */
package atws.shared.ui.table;

import android.view.View;
import android.widget.ImageView;

import app.rows.Row;
import atws.shared.AppResources;

public class DeleteColumn extends TableColumn {
    public interface Deletable {
        boolean isDeleteChecked();

        boolean isDeleteAllowed();

        void setDeleteChecked(boolean val);
    }

    private static class DeleteHolder extends CellHolder {
        private static final int deleteIconRes = AppResources.DrawableRes.delete;

        private final ImageView deleteButton;

        public DeleteHolder(View view) {
            super(view);
            deleteButton = (ImageView) view.findViewById(AppResources.ViewIds.ImageButtonDelete);
        }

        @Override
        public void bindRow(Row row) {
            // Only Deletable rows whose isDeleteAllowed is true reach this branch. A checked row
            // shows the app's delete drawable and an unchecked one the platform's ic_menu_delete.
            // The null checks let layouts without ImageButtonDelete bind without error.
            if (row instanceof Deletable &&
                    (!(row instanceof Deletable) || ((Deletable) row).isDeleteAllowed())) {
                if (((Deletable) row).isDeleteChecked() && deleteButton != null) {
                    deleteButton.setVisibility(View.VISIBLE);
                    deleteButton.setImageResource(deleteIconRes);
                } else if (deleteButton != null) {
                    deleteButton.setVisibility(View.VISIBLE);
                    deleteButton.setImageResource(android.R.drawable.ic_menu_delete);
                }
            } else if (deleteButton != null) {
                deleteButton.setVisibility(View.GONE);
            }
        }
    }

    public DeleteColumn() {
        // Maps to cellStyle 10, gravity 5 and widthPercent -1 with one empty item. The chained
        // constructor leaves settingId at -1, so no selection is read from or written to
        // preferences.
        super(10, 5, -1, "");
    }

    @Override
    public CellHolder createHolder(View cellView) {
        return new DeleteHolder(cellView);
    }
}
