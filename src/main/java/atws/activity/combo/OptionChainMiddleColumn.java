/*
 * Defines the center strike column of the option chain. It shows each row's strike and tints the
 * cell according to which sides are selected on the row's two legs. The class extends SimpleColumn
 * directly, so createHolder builds the cell with a resolver that answers 0 for every attribute.
 * Its three colors are resolved once per cell, when createCell runs. Each leg's selected side maps
 * to a bit, and the OR of the two picks the background.
 */
package atws.activity.combo;

import android.view.View;

import atws.app.R;
import atws.shared.activity.optionchain.ColorResolver;
import atws.shared.activity.optionchain.OptionChainRow;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.SimpleColumn;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ViewUtils;

import optionchain.OptionChainLegData;

import app.rows.Row;

import marketdata.ColumnIds;

import pricing.OrderSide;

@SuppressWarnings({"UnusedDeclaration"})
public class OptionChainMiddleColumn extends SimpleColumn {

    // Resolved once when the class initializes, from a resource separate from the side columns'
    // weight.
    private static final int strikeColumnWeight = ResourceLookup.getInteger(R.integer.strike_column_weight);

    public OptionChainMiddleColumn(int strikeColumnWeight) {
        // A minimum width of 17, against 5 for the side columns, and an empty header caption.
        super("oc.s", strikeColumnWeight, 17, 0, "");
    }

    public static TableColumn<? extends Row> createMiddleColumn() {
        TableColumn<Row> strikeColumn = new OptionChainMiddleColumn(strikeColumnWeight);
        strikeColumn.setSavedIndex(R.layout.option_chain_middle_cell);
        return strikeColumn;
    }

    @Override
    public Integer[] getColumnIds() {
        return new Integer[]{ColumnIds.FIELD_0};
    }

    @Override
    public CellHolder createHolder(View cellView) {
        // With this resolver, all three colors in createCell resolve to 0, which as an ARGB value
        // is fully transparent.
        return createCell(cellView, new ColorResolver() {
            @Override
            public int resolveAttr(int attrId) {
                return 0;
            }
        });
    }

    public CellHolder createCell(final View cellView, final ColorResolver resolver) {
        // Resolved once when the cell is created, not on each render, so a render always uses the
        // colors from that moment.
        final int callColor = resolver.resolveAttr(R.attr.buy_blue_5);
        final int putColor = resolver.resolveAttr(R.attr.negative_red_5);
        final int mixedColor = resolver.resolveAttr(R.attr.buy_sell_color);
        // The cell is always built at normal size, with false passed for isBig.
        return new OptionChainCell(cellView, false, resolver, false) {
            @Override
            void render(OptionChainRow row, int unused, int unused2) {
                String strike = row.getStrike();
                primaryText.setText(strike);
                ViewUtils.setDescription(cellView, strike, "OPTION_CHAIN_MIDDLE_COLUMN");

                updateBackground(row, cellView);
            }

            private void updateBackground(OptionChainRow row, View cellView) {
                OptionChainLegData legCall = row.getData(true);
                OptionChainLegData legPut = row.getData(false);
                int callCode = sideCode(legCall.getSelectedSide());
                // Each side becomes 1 for BUY, 2 for SELL and 0 otherwise, so the OR below can
                // tell one-sided rows from mixed ones.
                int putCode = sideCode(legPut.getSelectedSide());

                // 1: only buy selected, 2: only sell selected, 3: both
                int combined = callCode | putCode;
                int color;
                // Examples: call BUY with nothing on the put gives 1|0 = 1 and callColor. Call
                // SELL with put BUY gives 2|1 = 3 and mixedColor. Both SELL gives 2 and putColor,
                // so the color follows the side, not the leg.
                switch (combined) {
                    case 1:
                        color = callColor;
                        break;
                    case 2:
                        color = putColor;
                        break;
                    case 3:
                        color = mixedColor;
                        break;
                    default:
                        // With no side selected on either leg, the background is set to the
                        // transparent system color, so a tint from an earlier render of this cell
                        // does not remain.
                        color = ResourceLookup.getColor(android.R.color.transparent);
                        break;
                }
                cellView.setBackgroundColor(color);
            }

            private int sideCode(OrderSide side) {
                // BUY maps to 1, SELL maps to 2, and any other value, null included, maps to 0.
                return side == OrderSide.BUY ? 1 : side == OrderSide.SELL ? 2 : 0;
            }
        };
    }
}
