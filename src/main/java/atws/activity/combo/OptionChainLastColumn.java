/*
 * Defines the option chain column under the LAST caption. It asks for FIELD_0 and FIELD_1, cannot
 * be sorted, and renders a two-line cell whose secondary line is colored from the row's change
 * data. createLastColumn builds it with the shared side-column weight from resources and the
 * text-cell layout id.
 */
package atws.activity.combo;

import android.view.View;

import app.LogUtils;

import atws.app.R;
import atws.shared.activity.optionchain.ColorResolver;
import atws.shared.activity.optionchain.OptionChainRow;
import atws.shared.activity.optionchain.OptionChainUtils;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ViewUtils;

import app.rows.Row;

import marketdata.ColumnIds;

@SuppressWarnings({"UnusedDeclaration"})
public class OptionChainLastColumn extends OptionChainColumn {

    // Resolved once when the class initializes, and shared by every column createLastColumn
    // builds.
    private static final int sideColumnWeight = ResourceLookup.getInteger(R.integer.side_column_weight);

    public static TableColumn<? extends Row> createLastColumn() {
        TableColumn<Row> lastColumn = new OptionChainLastColumn(sideColumnWeight);
        lastColumn.setSavedIndex(R.layout.option_chain_text_cell);
        return lastColumn;
    }

    public OptionChainLastColumn(int sideColumnWeight) {
        super("oc.l", sideColumnWeight, 5, 0, ResourceLookup.getString(R.string.LAST));
    }

    @Override
    public boolean isSortable() {
        // Fixed at false; this is the only column in these files that overrides isSortable.
        return false;
    }

    @Override
    public Integer[] getColumnIds() {
        return new Integer[]{ColumnIds.FIELD_0, ColumnIds.FIELD_1};
    }

    @Override
    public CellHolder createCell(View cellView, boolean isBig, ColorResolver resolver) {
        return new OptionChainCell(cellView, isBig, resolver) {
            @Override
            void render(OptionChainRow data, int mainTextColor, int additionalTextColor) {
                String change = data.change(isBig);
                String theta = data.theta(isBig);
                // A missing value becomes an empty string for both the description and the primary
                // text.
                String lastStr = LogUtils.nullToEmpty(data.bid(isBig));
                ViewUtils.setDescription(cellView, lastStr, "OPTION_CHAIN_LAST_COLUMN");
                primaryText.setTextColor(mainTextColor);
                primaryText.setText(lastStr);
                secondaryText.setText(LogUtils.nullToEmpty(theta));
                // The secondary color comes from getChangeColor using both change and theta, with
                // the cell's secondary color as the neutral one; the primary text always keeps
                // mainTextColor.
                int color = ViewUtils.getChangeColor(change, theta, additionalTextColor);
                secondaryText.setTextColor(color);
                // As in the other side columns, the row background is applied after both lines are
                // filled.
                OptionChainUtils.setRowBackground(data, isBig, cellView, resolver);
            }
        };
    }
}
