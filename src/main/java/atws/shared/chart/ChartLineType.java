/*
 * Gives each kind of chart trader line its drawing rules. colorFor picks the line and label-fill
 * color, backgroundColorFor gives the color ChartTraderLine uses for text drawn on that fill, and
 * drawsLabel decides whether the right-side price arrow is drawn. Price and order lines take their
 * color from the line's order side; alerts, new lines and groups use fixed scheme colors.
 */
package atws.shared.chart;

import android.graphics.Color;

import pricing.OrderSide;

/**
 * Defines chart line type
 */
public enum ChartLineType {

    /**
     * Primary price line.
     */
    price() {
        @Override
        public int colorFor(ChartColorScheme chartStyle, ChartTraderLine chartLine) {
            OrderSide side = chartLine.getSide();
            if (side != null) {
                if (side.isBuy()) {
                    return chartStyle.getBuyBackground();
                } else if (side.isSell()) {
                    return chartStyle.getSellBackground();
                }
            }
            // With no side, or a side that is neither buy nor sell, this returns 0, a fully
            // transparent color int.
            return 0;
        }

        @Override
        public int backgroundColorFor(ChartColorScheme chartStyle) {
            return Color.WHITE;
        }

        @Override
        public boolean drawsLabel(boolean showOrderType) {
            return true;
        }
    },

    /**
     * Line for old orders.
     */
    order {
        @Override
        public int colorFor(ChartColorScheme chartStyle, ChartTraderLine line) {
            OrderSide side = line.getSide();
            if (side != null) {
                if (side.isBuy()) {
                    return chartStyle.getBuyBackground();
                } else if (side.isSell()) {
                    return chartStyle.getSellBackground();
                }
            }
            return 0;
        }

        @Override
        public int backgroundColorFor(ChartColorScheme chartStyle) {
            return Color.WHITE;
        }

        @Override
        public boolean drawsLabel(boolean showOrderType) {
            // Order lines show the price arrow only while touched, focused or dragged, which is
            // what ChartTraderLine passes as showOrderType.
            return showOrderType;
        }
    },

    /**
     * Line for chart Alerts.
     */
    alert {
        @Override
        public int colorFor(ChartColorScheme chartStyle, ChartTraderLine chartLine) {
            return chartStyle.getAlertBackground();
        }

        @Override
        public int backgroundColorFor(ChartColorScheme chartStyle) {
            // Alert labels draw black text, unlike the white used by price, order and group lines.
            return Color.BLACK;
        }
    },

    /**
     * New line.
     */
    new_line {
        @Override
        public int colorFor(ChartColorScheme chartStyle, ChartTraderLine chartLine) {
            return chartStyle.getTraderLineBackground();
        }

        @Override
        public int backgroundColorFor(ChartColorScheme chartStyle) {
            return chartStyle.getTraderLineText();
        }
    },

    /**
     * Collapsed group of lines.
     */
    orders_group {
        @Override
        public int colorFor(ChartColorScheme chartStyle, ChartTraderLine chartLine) {
            return chartStyle.getTraderOrdersGroup();
        }

        @Override
        public int backgroundColorFor(ChartColorScheme chartStyle) {
            return Color.WHITE;
        }
    };

    public abstract int colorFor(ChartColorScheme chartStyle, ChartTraderLine monRep);

    public abstract int backgroundColorFor(ChartColorScheme chartStyle);

    /**
     * Default for alert, new_line and orders_group: no price arrow, only the left description box.
     */
    public boolean drawsLabel(boolean showOrderType) {
        return false;
    }
}
