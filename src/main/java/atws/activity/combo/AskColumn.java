/*
 * Defines the option chain column headed by the ask label, placed at side index 5 and sized by a
 * weight read from a resource integer. Each cell it creates shows two values for its side of the
 * row: row.last formatted as the primary text and row.vega formatted as the secondary text. Both
 * texts switch to the highlight color when that side's data has OrderSide.BUY. The static factory
 * builds the column and stores the text cell layout id through setSavedIndex.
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

import pricing.OrderSide;

public class AskColumn extends OptionChainColumn {

    /**
     * Read once when the class loads, so every column built by createAskColumn shares the same
     * weight.
     */
    private static final int sideColumnWeight = ResourceLookup.getInteger(R.integer.side_column_weight);
    private static final int ASK_SIDE_COLUMN_INDEX = 5;

    public AskColumn(int weight) {
        super("oc.a", weight, ASK_SIDE_COLUMN_INDEX, 0, ResourceLookup.getString(R.string.ASK));
        initCells();
    }

    /**
     * The ask price is the primary text of each cell; the secondary text holds the extra value.
     */
    private void initCells() {
        setValueColumn(R.id.primary_text);
    }

    public static TableColumn<? extends Row> createAskColumn() {
        // The weight passed here comes from the resource; callers of the constructor may pass any
        // other weight instead.
        TableColumn<Row> c = new AskColumn(sideColumnWeight);
        c.setSavedIndex(R.layout.option_chain_text_cell);
        return c;
    }

    @Override
    public Integer[] getColumnIds() {
        return new Integer[]{ColumnIds.FIELD_5, ColumnIds.FIELD_6};
    }

    @Override
    public CellHolder createCell(final View container, final boolean leftSide, final ColorResolver optionChainContext) {
        return new OptionChainCell(container, leftSide, optionChainContext) {
            @Override
            void render(OptionChainRow row, int colorF, int colorF2) {
                // A buy-side entry puts both texts in the highlight color; otherwise the caller's
                // colorF and colorF2 apply to the primary and secondary text.
                boolean askSide = row.getData(leftSide).getSide() == OrderSide.BUY;
                primaryText.setText(LogUtils.formatValue(row.last(leftSide)));
                primaryText.setTextColor(askSide ? highlightColor : colorF);
                String iv = formatNumber(row.vega(leftSide));
                // The same formatted vega string is passed to the container with a fixed tag name
                // before the secondary text shows it.
                ViewUtils.setTextAndTag(container, iv, "OPTION_CHAIN_ASK_COLUMN");
                secondaryText.setText(iv);
                secondaryText.setTextColor(askSide ? highlightColor : colorF2);
                // The background is set last, after both texts and colors are in place.
                OptionChainUtils.setRowBackground(row, leftSide, container, optionChainContext);
            }
        };
    }
}
