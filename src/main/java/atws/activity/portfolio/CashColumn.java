/*
 * Defines a table column for cash rows. Each cell shows the formatted exchange of the record and,
 * when the position has a title, that title as a coloured value with a caption. The column makes
 * one CashViewHolder per row view. The holder looks up its three text views once, then fills them
 * on every bind from the record's position. The public constructor and the partition factory
 * differ only in the sort key they pass.
 */
package atws.activity.portfolio;

import android.view.View;
import android.widget.TextView;

import app.LogUtils;

import atws.activity.partitions.PortfolioModelsRowType;
import atws.app.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ViewUtils;

import app.rows.Row;
import app.market.Order;
import app.market.Record;

public class CashColumn extends TableColumn {

    public CashColumn() {
        this("p.cash");
    }

    private CashColumn(final String sortKey) {
        // The header is a single localized SYMBOL string; the other arguments go to TableColumn as
        // they stand.
        super(sortKey, 100, 3, R.id.COLUMN_0, new String[]{ResourceLookup.getString(R.string.SYMBOL)});
    }

    public static CashColumn createPartitionCashColumn() {
        return new CashColumn("pp.cash");
    }

    @Override public CellHolder createHolder(View view) {
        // Each holder receives the column's cell style, which later decides the colour of the
        // value text.
        return new CashViewHolder(view, getCellStyle());
    }

    private static class CashViewHolder extends PortfolioModelsRowType.PortfolioModelsRowViewHolder {

        private final TextView marketValueCaptionView;
        private final TextView marketValueView;
        private final TextView symbolView;
        /**
         * Passed to ViewUtils.getValueColor together with the title when the value is coloured.
         */
        private final int textStyle;

        CashViewHolder(View view, int textStyle) {
            super(view);
            this.textStyle = textStyle;
            symbolView = (TextView) view.findViewById(R.id.SYMBOL);
            // The symbol and market-value views may be absent from the layout, so their content
            // descriptions are set only when the view is found.
            if (symbolView != null) {
                ViewUtils.setContentDescription(symbolView, symbolView.getText().toString(), "SYMBOL");
            }
            marketValueView = (TextView) view.findViewById(R.id.MARKET_VALUE);
            if (marketValueView != null) {
                ViewUtils.setContentDescription(marketValueView, marketValueView.getText().toString(), "MARKET_VALUE");
            }
            marketValueCaptionView = (TextView) view.findViewById(R.id.MARKET_VALUE_CAPTION);
            ViewUtils.setContentDescription(marketValueCaptionView, R.string.MARKET_VALUE, "MARKET_VALUE_CAPTION");
        }


        @Override public String toString() {
            return "PortfolioCashViewHolder[rowType=" + getRowType() + ']';
        }

        @Override public void bind(Row position) {
            // The base holder binds first; the rest applies only to rows that are Records.
            super.bind(position);

            if (position instanceof Record) {
                Record row = (Record) position;
                Order order = row.getPosition();
                // A record without a position is logged and the views are left untouched for this
                // bind.
                if (order == null) {
                    LogUtils.logFailure("no position for row: " + position);
                    return;
                }
                final String symbolText = ViewUtils.formatExchange(row.getExchange());
                symbolView.setText(symbolText);
                String title = order.getTitle();
                // With a non-empty title, the title is shown, coloured by its own value, and the
                // caption appears. Otherwise the value is cleared and the caption is set to GONE,
                // so it takes no space.
                if (LogUtils.isNotEmpty(title)) {
                    marketValueView.setText(title);
                    marketValueView.setTextColor(ViewUtils.getValueColor(order.getTitle(), textStyle));
                    marketValueCaptionView.setVisibility(View.VISIBLE);
                } else {
                    marketValueView.setText("");
                    marketValueCaptionView.setVisibility(View.GONE);
                }
            }
        }
    }
}
