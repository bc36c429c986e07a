/*
 * Builds the quote table's name cell. A selected row only has its description hidden and capped at
 * one line; any other row is bound normally. bindDetails takes the text from the row's display
 * label, falls back to the quote item's local symbol when the company-name preference is on, hides
 * the view when no text results, and colours the label by security type.
 */
package atws.activity.quotes;

import android.view.View;
import android.widget.TextView;

import app.HtmlFormatter;
import app.LogUtils;
import app.quote.QuotePersistentItem;
import app.rows.ContractRow;
import app.rows.Row;

import atws.app.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.DescriptionColumn;
import atws.shared.ui.table.OrderColumn;

import pricing.CachedRecord;

/**
 * Factory creates view holder with handling colors for Quote name and hiding row when it selected
 */
public class QuoteNameViewFactory extends DescriptionColumn {
    /**
     * Resolved once per factory and used when neither the quote item nor the contract gives a
     * security type.
     */
    private final int grayColor = ResourceLookup.getColor(R.color.GRAY);

    @Override
    public CellHolder createHolder(View view) {
        return new OrderColumn.OrderCell(view) {

            @Override
            public void bindRow(Row row) {
                // Selected rows skip super.bindRow, so bindDetails does not run for them.
                if(row.isSelected()) {
                    getDescriptionView().setVisibility(View.INVISIBLE);
                    getDescriptionView().setMaxLines(1);
                } else {
                    super.bindRow(row);
                }
            }

            @Override
            protected void bindDetails(ContractRow row) {
                TextView nameView = getDescriptionView();
                String name = row.getDisplayLabel();
                final QuotePersistentItem quoteItem = row.getQuoteItem();
                if(LogUtils.isEmpty(name) && AppPreferences.INSTANCE.isShowCompanyName()) {
                    name = quoteItem.getLocalSymbol();
                }
                // If the text is still empty after the fallback, for example with no label and the
                // preference off, the view is removed from layout rather than left blank.
                if(LogUtils.isEmpty(name)) {
                    getDescriptionView().setVisibility(View.GONE);
                } else {
                    nameView.setVisibility(View.VISIBLE);
                    nameView.setText(HtmlFormatter.toHtml(name));
                    // The quote item's security type wins; the contract's colour key is asked for
                    // only when that is null or empty.
                    String secType = quoteItem != null ? quoteItem.getSecType() : null;
                    if (LogUtils.isEmpty(secType)) {
                        final CachedRecord quoteContract = row.getContract();
                        if(quoteContract != null) {
                            secType = quoteContract.getColorKey();
                        }
                    }
                    nameView.setTextColor(secType != null ? getColorFor(secType) : grayColor);
                }
            }
        };
    }
}
