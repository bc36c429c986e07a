/*
 * Option chain column that shows each row's status text for the call or put side, under a time
 * value title and the TIME_VALUE field id. The cell from createCell passes that text through
 * LogUtils.safeString, tags the view for automation with it, puts it in the primary text view with
 * the bound color and sets the row background through OptionChainUtils.
 */
package atws.activity.combo;

import android.view.View;

import app.LogUtils;

import atws.app.R;
import atws.shared.activity.optionchain.OptionChainRow;
import atws.shared.activity.optionchain.OptionChainUtils;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ViewUtils;

import app.rows.Row;

import marketdata.ColumnIds;

import pricing.CachedRecord;
import pricing.MarketRecord;

public class TimeValueColumn extends OptionChainColumn {

    private static final int timeValueWeight = ResourceLookup.getInteger(R.integer.time_value_column_weight);

    @Override
    public String getTitle() {
        return ResourceLookup.getString(R.string.TIME_VALUE_PCT);
    }

    public TimeValueColumn(int cellStyle) {
        super("oc.time.val", cellStyle, 5, 0, ResourceLookup.getString(R.string.TIME_VALUE_PCT_FULL));
    }

    public static TableColumn<? extends Row> create() {
        // The resource weight becomes the cell style, and the text cell layout id is stored as the
        // saved index.
        TableColumn<Row> column = new TimeValueColumn(timeValueWeight);
        column.setSavedIndex(R.layout.option_chain_text_cell);
        return column;
    }

    @Override
    public CellHolder createCell(final View view, final boolean isCall, final atws.shared.activity.optionchain.ColorResolver attrColorResolver) {
        return new OptionChainCell(view, isCall, attrColorResolver) {
            @Override
            void render(OptionChainRow row, int primaryTextColor, int secondaryTextColor) {
                // Only primaryText is used. Its color is what bindRow passed in, which is frozenFg
                // for code Z rows.
                String text = timeValueText(row, isCall);
                text = LogUtils.safeString(text);
                ViewUtils.setAutomationTag(view, text, "OPTION_CHAIN_TIME_VALUE_COLUMN");
                primaryText.setText(text);
                primaryText.setTextColor(primaryTextColor);
                OptionChainUtils.setRowBackground(row, isCall, view, attrColorResolver);
            }
        };
    }

    protected String timeValueText(OptionChainRow row, boolean isCall) {
        String text;
        // The text is the row's status text for the given side. Subclasses can override this
        // method to show other text.
        text = row.statusText(isCall);
        return text;
    }

    @Override
    protected String getText(CachedRecord record) {
        return ((MarketRecord) record).getCountry();
    }

    @Override
    public Integer[] getFieldIds() {
        // The column requests only the TIME_VALUE field.
        return new Integer[]{ColumnIds.TIME_VALUE};
    }
}
