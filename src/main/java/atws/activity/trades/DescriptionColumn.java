/*
 * Draws the description cell of the trades table, which serves both day header rows and trade
 * rows. For a header row it shows the header title in a no-data view widened to the cell width.
 * That title is centered when the header mask is 0 and start-aligned otherwise. For a trade row it
 * shows the contract description, and falls back to the company name when that preference is on.
 * The column asks for id 14 only while company names are shown.
 */
package atws.activity.trades;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.rows.Row;
import atws.app.R;
import atws.shared.persistent.AppPreferences;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.ColumnIdsProvider;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ViewUtils;
import app.LogUtils;
import app.execution.Execution;

public class DescriptionColumn extends TableColumn implements ColumnIdsProvider {

    public DescriptionColumn(String[] titles) {
        super(100, 16, R.id.column_0, titles);
    }

    @Override
    public CellHolder createHolder(View cell) {
        return new DescriptionCellHolder(cell);
    }

    @Override
    public Integer[] getColumnIds() {
        // The id array is rebuilt on each call, so it follows the company name preference as that
        // preference changes.
        return new Integer[]{AppPreferences.instance.isShowCompanyName() ? 14 : Integer.MAX_VALUE};
    }

    private static class DescriptionCellHolder extends CellHolder {
        private final View container;
        private final TextView description;
        private final TextView noData;
        private final View root;

        public DescriptionCellHolder(View root) {
            super(root);
            container = root.findViewById(R.id.cell_container);
            description = (TextView) root.findViewById(R.id.DESCRIPTION);
            noData = (TextView) root.findViewById(R.id.no_data);
            this.root = root;
        }

        @Override
        public void bindRow(Row row) {
            if (row instanceof TradesTableRow) {
                // Any TradesTableRow that is not a trade row is treated as a day header and cast
                // to DayHeaderRow.
                boolean header = !((TradesTableRow) row).isTradeRow();
                if (header) {
                    TradesTableRow.DayHeaderRow dayHeaderRow = (TradesTableRow.DayHeaderRow) row;
                    String title = dayHeaderRow.getTitle();
                    noData.setText(title);

                    ViewGroup.LayoutParams layoutParams = noData.getLayoutParams();
                    layoutParams.width = ViewUtils.getCellWidth(container.getContext());

                    description.setVisibility(View.GONE);
                    int grav = dayHeaderRow.getMask() == 0 ? Gravity.CENTER : Gravity.START;
                    noData.setGravity(grav);
                } else {
                    Execution exec = ((TradesTableRow) row).getExecution();

                    String text;
                    if (exec != null) {
                        text = exec.getContractDescription2();
                    } else {
                        text = null;
                    }

                    if (LogUtils.isEmpty(text) && exec != null && AppPreferences.instance.isShowCompanyName()) {
                        text = exec.getCompanyName();
                    }

                    // An empty result hides the description view instead of leaving a blank line.
                    description.setVisibility(LogUtils.isNotEmpty(text) ? View.VISIBLE : View.GONE);
                    description.setText(text);
                }

                // These three lines run for both kinds of row, so a reused view is reset whichever
                // kind of row it showed before. Header rows are also disabled.
                noData.setVisibility(header ? View.VISIBLE : View.GONE);
                container.setVisibility(header ? View.GONE : View.VISIBLE);
                root.setEnabled(!header);
            }
        }
    }
}
