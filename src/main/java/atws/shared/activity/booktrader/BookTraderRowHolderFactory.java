/*
 * Provides the single table column for book trader rows. Its holder binds a ZoneRow to three
 * cells. The bid cell gets the primary label and the ask cell the secondary label. The price cell
 * shows the title in the row's index colour, on a BorderDrawable filled according to the row's
 * count. In a dark theme some fills are replaced with theme or bid and ask background colours.
 */
package atws.shared.activity.booktrader;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import app.rows.Row;
import app.view.ZoneRow;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.CountProvider;
import atws.shared.ui.table.FixedColumnTextView;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ViewUtils;

public class BookTraderRowHolderFactory extends TableColumn {

    @Override
    public CellHolder createHolder(View rootView) {
        return new RowViewHolder(rootView);
    }

    private static class RowViewHolder extends CellHolder {
        private final BookTraderBidAskCell bidCell;
        private final BookTraderBidAskCell askCell;
        private final FixedColumnTextView priceView;
        private final BorderDrawable priceBackground;
        private int textColor;
        private int windowBackgroundColor;
        private int maxWidth;

        public RowViewHolder(View rootView) {
            super(rootView);
            Context context = rootView.getContext();
            // The width percentages 33, 33 and 34 split the whole row between the bid, ask and
            // price cells.
            bidCell = (BookTraderBidAskCell) findCell(rootView, AppResources.ViewIds.text_bid, 33);
            askCell = (BookTraderBidAskCell) findCell(rootView, AppResources.ViewIds.text_ask, 33);
            priceView = (FixedColumnTextView) findCell(rootView, AppResources.ViewIds.text_price, 34);
            priceBackground = new BorderDrawable(context);
            priceView.setBackgroundDrawable(priceBackground);
            textColor = ViewUtils.getAttrColor(context, AppResources.ColorIds.primary_text);
            windowBackgroundColor = ViewUtils.getAttrColor(context, android.R.attr.windowBackground);
            maxWidth = ViewUtils.getMaxCellWidth();
        }

        private View findCell(View rootView, int viewId, int widthPercent) {
            FixedColumnTextView resultView = (FixedColumnTextView) rootView.findViewById(viewId);
            // The text size from the layout becomes the cell's fixed text size.
            resultView.setFixedTextSize(resultView.getTextSize());
            resultView.setWidthPercent(widthPercent);
            if(rootView instanceof CountProvider) {
                resultView.setMeasureSource((CountProvider) rootView);
            }
            return resultView;
        }

        @Override
        public void bind(Row row) {
            ZoneRow zoneRow = (ZoneRow) row;
            bidCell.setSizeInfo(zoneRow.getPrimaryLabel());
            askCell.setSizeInfo(zoneRow.getSecondaryLabel());
            priceView.setText(zoneRow.getTitle());
            // An index of Color.BLACK means the row has no colour of its own, so the theme's
            // primary text colour is used.
            int color = zoneRow.getIndex() == Color.BLACK ? textColor : zoneRow.getIndex();
            priceView.setTextColor(color);
            int fillColor;
            if (ViewUtils.isDarkTheme()) {
                // In a dark theme, a count of -1 becomes the window background. A row without its
                // own colour gets the bid background if it has a bid label, otherwise the ask
                // background if it has an ask label, otherwise its count. A row with its own
                // colour keeps its count.
                fillColor = zoneRow.getCount();
                if (fillColor == -1) {
                    fillColor = windowBackgroundColor;
                } else {
                    boolean hasColor = zoneRow.getIndex() != Color.BLACK;
                    if (!hasColor) {
                        if (zoneRow.getPrimaryLabel().getLabelOrEmpty().length() > 0) {// bids
                            fillColor = ResourceLookup.getColor(AppResources.ColorRes.book_trader_bid_bg_dark);
                        } else if (zoneRow.getSecondaryLabel().getLabelOrEmpty().length() > 0) {
                            fillColor = ResourceLookup.getColor(AppResources.ColorRes.book_trader_ask_bg_dark);
                        } else {
                            fillColor = zoneRow.getCount();
                        }
                    }
                }
            } else {
                fillColor = zoneRow.getCount();
            }
            priceBackground.setFillColor(fillColor);
        }
    }
}
