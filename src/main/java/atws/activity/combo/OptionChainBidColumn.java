/*
 * Defines the option chain column under the BID caption, which asks for market-data fields FIELD_3
 * and FIELD_4 and renders each row's leg in a two-line cell. createBidColumn builds it with the
 * shared side-column weight from resources and tags it with the text-cell layout id. A cell colors
 * both of its lines with the highlight color when the leg's selected side is SELL. A tap sorts the
 * list's adapter before the click is passed on.
 */
package atws.activity.combo;

import android.view.View;
import android.widget.ListView;

import app.LogUtils;

import atws.app.R;
import atws.shared.activity.optionchain.ColorResolver;
import atws.shared.activity.optionchain.OptionChainRow;
import atws.shared.activity.optionchain.OptionChainUtils;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ViewUtils;

import app.rows.Row;

import marketdata.ColumnIds;

import pricing.OrderSide;

public class OptionChainBidColumn extends OptionChainColumn {

    /**
     * Resolved once when the class initializes, and shared by every column that createBidColumn
     * builds.
     */
    private static final int sideColumnWeight = ResourceLookup.getInteger(R.integer.side_column_weight);

    public static TableColumn<? extends Row> createBidColumn() {
        TableColumn<Row> bidColumn = new OptionChainBidColumn(sideColumnWeight);
        // The text-cell layout id is stored through setSavedIndex, the same value that the last
        // and greek columns set.
        bidColumn.setSavedIndex(R.layout.option_chain_text_cell);
        return bidColumn;
    }

    public OptionChainBidColumn(int sideColumnWeight) {
        // Gives the base column the text id, the weight, a minimum width of 5 and gravity 0, with
        // the localized BID string as the only header caption.
        super("oc.b", sideColumnWeight, 5, 0, ResourceLookup.getString(R.string.BID));
    }

    @Override
    public Integer[] getColumnIds() {
        return new Integer[]{ColumnIds.FIELD_3, ColumnIds.FIELD_4};
    }

    @Override
    public CellHolder createCell(View cellView, boolean isBig, ColorResolver resolver) {
        return new OptionChainCell(cellView, isBig, resolver) {
            @Override
            void render(OptionChainRow data, int mainTextColor, int additionalTextColor) {
                // isSell decides the color of both lines. With SELL selected, each line takes
                // highlightColor in place of the color passed in.
                boolean isSell = data.getData(isBig).getSelectedSide() == OrderSide.SELL;
                String ask = data.ask(isBig);
                primaryText.setText(LogUtils.nullToEmpty(ask));
                primaryText.setTextColor(isSell ? highlightColor : mainTextColor);
                String impliedVol = data.impliedVol(isBig);
                // The formatted string serves both as the description set on the cell view and as
                // the secondary text, so the two always agree.
                String str = formatNumber(impliedVol);
                ViewUtils.setDescription(cellView, str, "OPTION_CHAIN_BID_COLUMN");
                secondaryText.setText(str);
                secondaryText.setTextColor(isSell ? highlightColor : additionalTextColor);
                OptionChainUtils.setRowBackground(data, isBig, cellView, resolver);
            }

            @Override
            protected void onCellTapped(ListView list, int position, boolean isCall) {
                // The cast means this cell works only in lists backed by ChainColumnAdapter; any
                // other adapter throws ClassCastException here.
                OptionChainTableAdapter.ChainColumnAdapter adapter = (OptionChainTableAdapter.ChainColumnAdapter) list.getAdapter();
                // The adapter is sorted and notified first. onRowClicked is then called on what
                // sortAndNotify returns, with the tapped position, the call/put flag and true.
                adapter.sortAndNotify().onRowClicked(position, isCall, true);
            }
        };
    }
}
