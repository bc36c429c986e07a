/*
 * Renders each ValueAccessor row's text as HTML in one text view, styled by whether the row has a
 * position. bindRow picks the font size, left margin, weight and line limit from hasPosition.
 * bindDescription then sets the text and a color chosen from the row's type code. Selected rows
 * and rows that are not ValueAccessor are not rebound, so the view keeps whatever it last showed.
 */
package atws.shared.ui.table;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.HtmlFormatter;
import app.LogUtils;
import app.rows.Row;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import contract.SecType;

/**
 * Column showing the description of ValueAccessor rows
 */
public class DescriptionColumn extends TableColumn {
    /**
     * These pixel sizes are read once when the class loads, and bindRow switches between them per
     * row.
     */
    private static final int ordersFontSize = ResourceLookup.getDimensionPixels(AppResources.DimenRes.orders_font_size);
    private static final int ordersExchangeFontSize = ResourceLookup.getDimensionPixels(AppResources.DimenRes.orders_exchange_font_size);
    private static final int componentGap = ResourceLookup.getDimensionPixels(AppResources.DimenRes.component_gap);

    public DescriptionColumn() {
        this("no", 95);
    }

    public DescriptionColumn(String key, int widthPercent) {
        super(key, widthPercent,  3, AppResources.ViewIds.COLUMN_0, ResourceLookup.getString(AppResources.StringRes.DESCRIPTION));
    }

    @Override
    public CellHolder createHolder(View cellView) {
        return new DescriptionHolder(cellView);
    }

    public class DescriptionHolder extends CellHolder {
        private final TextView descriptionView;
        private final float defaultTextSize;

        protected TextView getDescriptionView() {
            return descriptionView;
        }

        public DescriptionHolder(View cellView) {
            this(cellView, AppResources.ViewIds.DESCRIPTION, 95);
        }

        public DescriptionHolder(View cellView, int textViewId, int columnWidthPercent) {
            super(cellView);

            // The layout must contain a TextView with textViewId, since its size is read right
            // away. The size is captured before adjustTextSize runs, so the value passed in is the
            // layout's own.
            descriptionView = (TextView) cellView.findViewById(textViewId);
            defaultTextSize = descriptionView.getTextSize();
            FixedWidthColumn.adjustTextSize(cellView, columnWidthPercent, defaultTextSize, descriptionView);
        }

        @Override
        public void bindRow(Row row) {
            if (row instanceof ValueAccessor && !row.isSelected()) {
                final boolean isMessage = row.hasPosition();
                final TextView descriptionView = getDescriptionView();

                // Rows with a position get the exchange font size and other rows the orders size,
                // but only when the view is a FixedColumnTextView.
                if (descriptionView instanceof FixedColumnTextView) {
                    ((FixedColumnTextView) descriptionView).setFixedTextSize(isMessage ? (float) ordersExchangeFontSize : ordersFontSize);
                }

                ViewGroup.LayoutParams layoutParams = descriptionView.getLayoutParams();
                // The indent applies only when the view's layout params are RelativeLayout params;
                // other layouts keep their margin.
                if (layoutParams instanceof RelativeLayout.LayoutParams) {
                    ((RelativeLayout.LayoutParams) layoutParams).leftMargin = isMessage ? componentGap : 0;
                }

                descriptionView.setTypeface(null, isMessage ? Typeface.BOLD : Typeface.NORMAL);
                descriptionView.setMaxLines(isMessage ? 100 : 1);

                final ValueAccessor va = (ValueAccessor) row;
                bindDescription(va);
            }
        }

        protected void bindDescription(ValueAccessor va) {
            TextView descriptionView = getDescriptionView();

            descriptionView.setMaxLines(va.hasPosition() ? 100 : 1);
            // A null text becomes an empty string before HTML formatting, so the view is cleared
            // rather than left with old text.
            descriptionView.setText(HtmlFormatter.toHtml(LogUtils.nullToEmptyString(va.getText())));
            descriptionView.setTextColor(colorFor(va.getColor()));
        }

        private int colorFor(String type) {
            // Stock, future, forex and index codes show in gray. Any other code, including one
            // that matches none of these, shows in black.
            return ResourceLookup.getColor(SecType.STOCK.matchesCode(type) || SecType.FUTURE.matchesCode(type) || SecType.FOREX.matchesCode(type) || SecType.INDEX.matchesCode(type) ? AppResources.ColorRes.GRAY : AppResources.ColorRes.BLACK);
        }
    }
}
