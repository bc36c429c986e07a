/*
 * Builds cells that put a market record's exchange code into the unrlz_pnl text view and show or
 * hide it together with its unrlz_pnl_prefix view. The column asks for the UNREALIZED_PNL field.
 * Each holder looks the prefix up once, from the row layout it is made for, and reuses it on every
 * later bind of that layout.
 */
package atws.shared.ui.table;

import android.view.View;

import app.LogUtils;
import app.rows.ContractRow;
import app.rows.Row;
import atws.shared.AppResources;
import atws.shared.util.ViewUtils;
import marketdata.ColumnIds;
import pricing.CachedRecord;
import pricing.MarketRecord;

public class CashRowColumnTable extends SimpleColumn {

    public CashRowColumnTable() {
        super(Integer.MAX_VALUE, 1, AppResources.ViewIds.unrlz_pnl, new String[]{""});
    }

    public Integer[] getRequiredFields() {
        return new Integer[]{ColumnIds.UNREALIZED_PNL};
    }

    public CellHolder createHolder(final View view) {
        final View prefix = view.findViewById(AppResources.ViewIds.unrlz_pnl_prefix);

        return new AbstractTextCell(view, AppResources.ViewIds.unrlz_pnl, getCellStyle()) {
            // Tags the inner view and refreshes the record before visibility is decided. Text and
            // prefix show only when the record has prices and the code is non-empty and does not
            // start with "e:". The code is returned whether or not it is shown.
            protected String onFlagChanged(CachedRecord record) {
                final MarketRecord mr = (MarketRecord) record;
                final String flagCode = mr.getExchangeCode();

                View innerView = view.findViewById(AppResources.ViewIds.unrlz_pnl);
                ViewUtils.tagView(innerView, flagCode, "UNRLZ_PNL");
                record.refresh();

                int show;
                if (mr.hasPrices() && LogUtils.isNotEmpty(flagCode) && !flagCode.startsWith("e:")) {
                    show = View.VISIBLE;
                } else {
                    show = View.GONE;
                }
                getTextView().setVisibility(show);
                prefix.setVisibility(show);
                applyItalicStyle(mr);

                return flagCode;
            }

            @Override
            public void bindRow(Row rowData) {
                // A selected row hides both views and skips the default binding entirely.
                if (rowData.isSelected()) {
                    getTextView().setVisibility(View.GONE);
                    prefix.setVisibility(View.GONE);
                } else {
                    super.bindRow(rowData);
                }
            }

            @Override
            protected boolean isBoldEnabled() {
                return false;
            }

            @Override
            protected int getColumnWidth(Row rowData) {
                // Answers with what ViewUtils.getChangeColor gives for the record's changes and
                // the formatted text. A row with no record passes null changes.
                CachedRecord rec = SimpleColumn.getRecord(rowData);

                return ViewUtils.getChangeColor(rec == null ? null : rec.getChanges(), formatText(rowData), getContext());
            }

            @Override
            protected boolean shouldHighlight(ContractRow contractRow) {
                return true;
            }
        };
    }
}
