/*
 * Instrument column for order rows, also the base for order-value cells. OrderCell binds a
 * contract row into a description view and a secondary exchange label. It sets font size, margin,
 * typeface and line count by whether the row holds a position, builds the symbol plus suffix text,
 * adds the exchange unless the instrument is forex, and calls bindDetails last. The abstract
 * TextCell routes getText3 to getOrderText, which each subclass implements.
 */
package atws.shared.ui.table;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.HtmlFormatter;
import app.LogUtils;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import contract.SecType;
import app.rows.ContractRow;
import app.rows.Row;
import app.market.Order;

public class OrderColumn extends TableColumn {

    /**
     * Both sizes are resolved once when the class loads.
     */
    private static final int ORDERS_FONT_SIZE = ResourceLookup.getDimensionPixels(AppResources.DimenRes.orders_font_size);
    private static final int ORDERS_EXCHANGE_FONT_SIZE = ResourceLookup.getDimensionPixels(AppResources.DimenRes.orders_exchange_font_size);

    public OrderColumn() {
        this(50, ResourceLookup.getString(AppResources.StringRes.INSTRUMENT));
    }

    public OrderColumn(int aInitialWidth, String... aTitle) {
        super(aInitialWidth, 3, AppResources.ViewIds.COLUMN_0, aTitle);
    }

    @Override
    public CellHolder createHolder(View parent) {
        return new OrderCell(parent);
    }

    public static class OrderCell extends AbstractDescriptionColumn {

        /**
         * Only the three-argument constructor can turn this off; when it is false, every row uses
         * ORDERS_FONT_SIZE.
         */
        private boolean allowLargeFont = true;

        public OrderCell(View parent, int aLayoutID) {
            super(parent, aLayoutID);
        }

        protected OrderCell(View parent) {
            // 95 is passed as the layout id to the two-argument constructor.
            this(parent, 95);
        }

        public OrderCell(View parent, int aAyoutID, boolean aAllowLargeFont) {
            this(parent, aAyoutID);
            allowLargeFont = aAllowLargeFont;
        }

        @Override
        public void bind(Row e_) {
            // Non-contract rows are left exactly as they were last bound.
            if (!(e_ instanceof ContractRow)) {
                return;
            }
            final boolean hasPosition = e_.hasPosition();

            final TextView descriptionView = getDescriptionView();
            if (descriptionView instanceof FixedColumnTextView) {
                FixedColumnTextView fctv = (FixedColumnTextView) descriptionView;
                // Position rows use the exchange font size when large fonts are allowed; all other
                // rows use the orders font size. Only a FixedColumnTextView gets this size.
                fctv.setFixedTextSize(hasPosition && allowLargeFont ? (float) ORDERS_EXCHANGE_FONT_SIZE : ORDERS_FONT_SIZE);
            }

            final ViewGroup.LayoutParams lp = descriptionView.getLayoutParams();
            if (lp instanceof RelativeLayout.LayoutParams) {
                ((RelativeLayout.LayoutParams) lp).leftMargin = 0;
            }

            descriptionView.setTypeface(null, Typeface.NORMAL);
            // Position rows may wrap to as many as 100 lines and hide the separate description;
            // other rows stay on one line and show it.
            descriptionView.setMaxLines(hasPosition ? 100 : 1);
            setDescriptionVisibility(hasPosition ? View.GONE : View.VISIBLE);

            final ContractRow row = (ContractRow) e_;

            final StringBuilder symbolAndSuffix = new StringBuilder(LogUtils.safeText(row.getText(false)));

            // Example: text ABC with suffix X on a position row gives "ABC X". An empty suffix
            // adds nothing, and rows without a position never get the suffix.
            if (row.hasPosition()) {
                final String suffix = row.getSource().getSuffix();
                if (!LogUtils.isEmptyText(suffix)) {
                    symbolAndSuffix.append(" ").append(LogUtils.isEmptyText(suffix) ? "" : suffix);
                }
            }

            setDescriptionText(symbolAndSuffix.toString());
            applyColor(getPrimaryColor());

            // Add exchange label. Don't do it for FX instruments.
            final String exchangeLabel = row.getSource().getExchange();
            // Forex is detected by comparing the source's code with the FOREX code; forex rows and
            // empty labels clear the secondary text.
            if (LogUtils.isNotEmpty(exchangeLabel) && !SecType.FOREX.getCode().equals(row.getSource().getCode())) {
                setSecondaryText(exchangeLabel);
                setSecondaryColor(getSecondaryColor());
            } else {
                setSecondaryText("");
            }

            // Runs last, so the text, line count and colour it sets on the description view
            // replace what the steps above set on that view.
            bindDetails(row);
        }

        protected void bindDetails(ContractRow c_) {
            TextView tv = getDescriptionView();
            tv.setMaxLines(c_.hasPosition() ? 100 : 1);
            tv.setText(HtmlFormatter.toHtml(LogUtils.safeText(c_.getShortLabel())));
            // The colour is chosen from the source's code.
            tv.setTextColor(getColorFor(c_.getSource().getCode()));
        }
    }

    /**
     * Cell of an order value: getOrderText turns the row's order into the text of the cell.
     */
    public static abstract class TextCell extends atws.shared.ui.table.column.BaseColumn.CellHolder {

        public TextCell(View view, int textViewId, int cellStyle) {
            super(view, textViewId, cellStyle);
        }

        @Override
        protected String getText3(Order order) {
            return getOrderText(order);
        }

        protected abstract String getOrderText(Order order);
    }
}
