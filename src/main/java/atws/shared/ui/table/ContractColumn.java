/*
 * Instrument column that shows a row's display value as the symbol and its sub-text as the
 * exchange. Rows must implement ValueAccessor. Selected rows and rows of other types are skipped
 * both by getCellValue, which returns null for them, and by bind, which leaves the views
 * untouched.
 */
package atws.shared.ui.table;

import android.view.View;

import app.LogUtils;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.sorting.ValueComparator;
import atws.shared.util.ViewUtils;
import contract.SecType;
import app.rows.Row;

public class ContractColumn extends TableColumn {

    public ContractColumn(String aTitle, int aWidth) {
        super(aTitle, aWidth, 3, AppResources.ViewIds.COLUMN_0, new String[]{ResourceLookup.getString(AppResources.StringRes.INSTRUMENT)});

        setSavedIndex(AppResources.LayoutIds.contract_and_addinfo_new);
        setHeaderStyle(AppResources.LayoutIds.symbol_header_cell_new);
        setSortOption(ValueComparator.stringComparator);
    }

    @Override
    public boolean isSortable() {
        return false;
    }

    @Override
    public String getDisplayText() {
        return ResourceLookup.getString(AppResources.StringRes.INSTRUMENT);
    }

    @Override
    public CellHolder createHolder(View parent) {
        return new ContractCell(parent);
    }

    @Override
    public Object getCellValue(Row e_) {
        // Passes the display value through safeText into a new String; selected rows and rows that
        // are not ValueAccessor yield null.
        return e_ instanceof ValueAccessor && !e_.isSelected() ? new StringBuilder(LogUtils.safeText(((ValueAccessor) e_).getDisplayValue())).toString() : null;
    }

    public static class ContractCell extends AbstractSymbolColumn {

        private int lightTextColor;

        public ContractCell(View parent) {
            super(parent);
            // Resolved once per cell and reused for every exchange label.
            lightTextColor = ViewUtils.resolveColor(parent, AppResources.ColorIds.light_text);
        }

        @Override
        public void bind(Row e_) {
            if (!(e_ instanceof ValueAccessor) || e_.isSelected()) {
                return;
            }

            ValueAccessor v_ = (ValueAccessor) e_;

            // instrument
            setSymbol(v_.getDisplayValue());
            final int symbolColor = getSymbolColor();
            setSymbolColor(symbolColor);

            // exchange
            setExchangeVisibility(e_.hasPosition() ? View.GONE : View.VISIBLE);


            final String exchange = v_.getSubText();
            // Forex instruments and empty sub-texts clear the exchange to an empty string, so a
            // reused cell does not keep an earlier row's label.
            if (LogUtils.isNotEmpty(exchange) && !SecType.FOREX.getCode().equals(v_.getSecType())) {
                setExchange(exchange);
                setExchangeColor(lightTextColor);
            } else {
                setExchange("");
            }
        }
    }
}
