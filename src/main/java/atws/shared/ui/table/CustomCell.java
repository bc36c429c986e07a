/*
 * Cell holder that shows text from a TextProvider in one of two text views: the auxiliary view for
 * selected rows and the row view otherwise, with the other view set to GONE. The text is fitted to
 * a fixed pixel width, worked out once from the display width and the percentage given at
 * construction.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.AppResources;
import atws.shared.util.ViewUtils;
import app.rows.Row;

public class CustomCell extends CellHolder {
    private final int width;
    private final TextProvider textProvider;
    private final TextCell rowTextCell;
    private final TextCell auxiliaryTextCell;

    public CustomCell(View parent, TextProvider textProvider, int aPercent) {
        super(parent);

        // Example: 1080 px wide at 90 percent gives 1080*90/100 = 972 px fitting width.
        width = ViewUtils.getDisplayMetrics(parent.getContext()).widthPixels * aPercent / 100;
        this.textProvider = textProvider;
        this.rowTextCell = new TextCell(parent, AppResources.ViewIds.row_text) {
            @Override
            protected String getText(Row e_) {
                // Returns null because bind sets the text of these views itself.
                return null;
            }
        };
        this.auxiliaryTextCell = new TextCell(parent, AppResources.ViewIds.auxiliary_row_text) {
            @Override
            protected String getText(Row e_) {
                return null;
            }
        };

    }

    @Override
    public void bind(Row e_) {
        TextCell visibleTextCell, hideTextCell;
        if (e_.isSelected()) {
            visibleTextCell = auxiliaryTextCell;
            hideTextCell = rowTextCell;
        } else {
            visibleTextCell = rowTextCell;
            hideTextCell = auxiliaryTextCell;
        }

        hideTextCell.getTextView().setVisibility(View.GONE);
        visibleTextCell.getTextView().setVisibility(View.VISIBLE);

        final String text = textOf(e_);

        // The paint size is reset to the cell's base text size on every bind, so each fit starts
        // from the same size whatever an earlier bind left on the view.
        visibleTextCell.getTextView().getPaint().setTextSize(visibleTextCell.getTextSize());
        ViewUtils.fitText(visibleTextCell.getTextView(), text, width);
        visibleTextCell.getTextView().setText(text);

    }

    private String textOf(Row e_) {
        return textProvider.getText(e_);
    }

}
