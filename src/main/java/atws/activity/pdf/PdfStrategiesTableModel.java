/*
 * Defines the single strategy column and the two cell holders that fill a strategy row. The name
 * holder writes the strategy name and its loss and return range, sizing each value by whether it
 * ends in the infinity sign, and shows the details area only for an expanded row. The details
 * holder writes expected profit, Sharpe ratio and price, and draws the bitmap from the row's data
 * as the chart view's background.
 */
package atws.activity.pdf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import atws.app.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.BitmapHolder;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.TableColumn;

import app.rows.Row;

public class PdfStrategiesTableModel extends TableColumn {
    public PdfStrategiesTableModel() {
        super(100, 16, R.id.column_0, new String[]{"*STRATEGY*"});
    }

    @Override
    public CellHolder createHolder(View view) {
        return new PdfStrategyNameHolder(view);
    }

    private static class PdfStrategyNameHolder extends CellHolder {
        private final TextView nameView;
        private TextView pnlToView;
        private TextView pnlFromView;
        private final View detailsView;

        public PdfStrategyNameHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.name);
            pnlFromView = (TextView) view.findViewById(R.id.pnl_from);
            pnlToView = (TextView) view.findViewById(R.id.pnl_to);
            detailsView = view.findViewById(R.id.details);
        }

        @Override
        public void bind(Row item) {
            // Only PdfStrategiesTableRow items are bound; any other row leaves the views as they
            // were.
            if (item instanceof PdfStrategiesTableRow) {
                PdfStrategiesTableRow row = (PdfStrategiesTableRow) item;
                nameView.setText(row.getName());

                pnlFromView.setText(row.getPnlFrom());
                // Values ending in "∞", such as "-∞" which PdfStrategiesTableRow makes from
                // "-inf", use the separate infinity font size; a null value takes the normal size.
                // Sizes are applied in pixels.
                float pnlFontSize = row.getPnlFrom() != null && row.getPnlFrom().endsWith("∞") ? ResourceLookup.getDimension(R.dimen.pdf_strategy_row_inf_font_size) : ResourceLookup.getDimension(R.dimen.pdf_strategy_row_font_size);
                pnlFromView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pnlFontSize);

                pnlToView.setText(row.getPnlTo());
                pnlFontSize = row.getPnlTo() != null && row.getPnlTo().endsWith("∞") ? ResourceLookup.getDimension(R.dimen.pdf_strategy_row_inf_font_size) : ResourceLookup.getDimension(R.dimen.pdf_strategy_row_font_size);
                pnlToView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pnlFontSize);

                boolean expanded = item.isExpanded();
                // GONE takes the details area out of the layout, so a collapsed row is only as
                // tall as its name line.
                detailsView.setVisibility(expanded ? View.VISIBLE : View.GONE);
            }
        }
    }

    public static class PdfStrategyDetailsHolder extends CellHolder {
        private final TextView expectedProfitView;
        private final TextView sharpeRatioView;
        private final TextView priceView;
        private final ImageView chartView;

        @Override
        public void bind(Row row) {
            // The cast throws ClassCastException for any other row type.
            bindRow((PdfStrategiesTableRow) row);
        }

        public PdfStrategyDetailsHolder(View view) {
            super(view);
            expectedProfitView = (TextView) view.findViewById(R.id.expected_profit);
            sharpeRatioView = (TextView) view.findViewById(R.id.sharpe_ratio);
            priceView = (TextView) view.findViewById(R.id.price);
            chartView = (ImageView) view.findViewById(R.id.chart);
        }

        public void bindRow(PdfStrategiesTableRow row) {
            expectedProfitView.setText(row.getExpectedProfit());
            sharpeRatioView.setText(row.getSharpeRatio());
            priceView.setText(row.getPrice());

            // Row data holds the BitmapHolder set through the expander or carried over from an old
            // row; with no data or no bitmap the background is cleared, so a reused view does not
            // keep another strategy's chart.
            BitmapHolder data = (BitmapHolder) row.getData();
            Bitmap bitmap = data == null ? null : data.getBitmap();
            if (bitmap != null) {
                chartView.setBackgroundDrawable(new BitmapDrawable(chartView.getContext().getResources(), bitmap));
            } else {
                chartView.setBackgroundDrawable(null);
            }
        }
    }
}
