/*
 * Shows the trade symbol with a second line of extra info taken from the execution's listing
 * exchange. The symbol text comes through TradeCell and extractText. The holder's bindRow then
 * fills the extra info view, which is looked up once when the holder is created. The column asks
 * for four ids and sorts by string.
 */
package atws.activity.trades;

import android.view.View;
import android.widget.TextView;

import app.rows.Row;
import atws.app.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.sorting.ValueComparator;
import app.LogUtils;
import contract.SecType;
import app.execution.Execution;

public class SymbolColumn extends TradeColumn {
    protected static final int columnWeight = ResourceLookup.getInteger(R.integer.trade_symbol_column_weight);

    public SymbolColumn() {
        super("t.sy", columnWeight, 3, ResourceLookup.getString(R.string.INSTRUMENT));
        this.setSavedIndex(R.layout.contract_and_addinfo_trades_new);
        this.setValueColumn(R.id.SYMBOL);
        this.setSortOption(ValueComparator.stringComparator);
    }

    @Override
    public Integer[] getColumnIds() {
        return new Integer[]{1, 15, 16, 19};
    }

    @Override
    protected String extractText(TradesTableRow row) {
        CharSequence sym = row.getSymbol();
        return sym != null ? sym.toString() : null;
    }

    @Override
    public CellHolder createHolder(View cell) {
        int valueColumn = getValueColumn();
        final TextView addInfo = (TextView) cell.findViewById(R.id.ADD_INFO);
        return new TradeCell(cell, valueColumn, getCellStyle()) {
            @Override
            public void bindRow(Row row) {
                super.bindRow(row);
                // Starts empty, so header rows and rows without an execution clear any info left
                // from a previous bind.
                String info = "";
                if (row instanceof TradesTableRow) {
                    Execution execution = ((TradesTableRow) row).getExecution();
                    if (execution != null) {
                        info = execution.getListingExchange();
                        boolean forex = SecType.FOREX.getCode().equals(execution.getSecurityType());
                        // Forex executions never show the listing exchange. A null or empty
                        // exchange is replaced by an empty string, so setText never receives null.
                        if (!LogUtils.isNotEmpty(info) || forex) {
                            info = "";
                        }
                    }
                }
                addInfo.setText(info);
            }
        };
    }

}
