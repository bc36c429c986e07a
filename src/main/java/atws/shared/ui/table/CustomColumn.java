/*
 * Column with a caller-given title whose cells all take their text from one shared TextProvider.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.AppResources;

/**
 * Miscellaneous column with custom header title and text.
 */
public class CustomColumn extends TableColumn {

    private final TextProvider textProvider;

    public CustomColumn(String title, TextProvider textProvider) {
        super(90, 3, AppResources.ViewIds.column_0, new String[]{title});
        
        this.textProvider = textProvider;
    }

    @Override
    public CellHolder createHolder(View parent) {
        // This 90 matches the column width, and the cell fits its text to 90 percent of the
        // display width.
        return new CustomCell(parent, textProvider, 90);
    }
}
