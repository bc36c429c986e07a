/*
 * Supplies the nine columns of a position table row. Each column is an anonymous ColumnSpec whose
 * getValue reads a field of the PositionDetails taken from the position when the object is built.
 * Values are read at call time, not stored in the column.
 */
package atws.shared.activity.partitions;

import app.market.Position;
import app.market.PositionDetails;

/**
 * Data model for a position table row's columns.
 */
public class PositionColumns {

    /**
     * Pairs a numeric flag, set once by the subclass, with a value fetched on each call.
     */
    public static abstract class ColumnSpec {
        private boolean numeric;

        public boolean isNumeric() {
            return numeric;
        }

        public ColumnSpec(boolean numeric) {
            this.numeric = numeric;
        }

        public abstract String getValue();
    }

    private final Position sourceRow;
    private final PositionDetails positionInfo;
    
    /**
     * Each column below maps to one PositionDetails getter. Symbol reads getNameLimit, market
     * reads getMarketMode, quantity reads getFupLimit, avg cost reads getExpiryLimit, last price
     * reads getSummary, pnl reads getRealizedPl, daily pnl reads getIdentifier, market value reads
     * getGroupTotal and unrealized reads getGroupValue.
     */
    private final ColumnSpec symbolColumn = new ColumnSpec(false) {
        public String getValue() {
            return positionInfo.getNameLimit();
        }
    };

    private final ColumnSpec marketColumn = new ColumnSpec(false) {
        public String getValue() {
            return positionInfo.getMarketMode();
        }
    };

    /**
     * Only this column and the pnl column are flagged numeric; the other seven are not.
     */
    private final ColumnSpec quantityColumn = new ColumnSpec(true) {
        public String getValue() {
            return positionInfo.getFupLimit();
        }
    };

    private final ColumnSpec avgCostColumn = new ColumnSpec(false) {
        public String getValue() {
            return positionInfo.getExpiryLimit();
        }
    };

    private final ColumnSpec lastPriceColumn = new ColumnSpec(false) {
        public String getValue() {
            return positionInfo.getSummary();
        }
    };
    
    private final ColumnSpec pnlColumn = new ColumnSpec(true) {
        public String getValue() {
            return positionInfo.getRealizedPl();
        }
    };

    private final ColumnSpec dailyPnlColumn = new ColumnSpec(false) {
        public String getValue() {
            return positionInfo.getIdentifier();
        }
    };

    private final ColumnSpec marketValueColumn = new ColumnSpec(false) {
        public String getValue() {
            return positionInfo.getGroupTotal();
        }
    };

    private final ColumnSpec unrealizedColumn = new ColumnSpec(false) {
        public String getValue() {
            return positionInfo.getGroupValue();
        }
    };

    /**
     * getDetails is called once here. Every column then reads from that same object, so the
     * position must have details when this is built.
     */
    public PositionColumns(Position pos) {
        sourceRow = pos;
        positionInfo = pos.getDetails();
    }
    
    public ColumnSpec getSymbolColumn() {
        return symbolColumn;
    }

    public ColumnSpec getMarketColumn() {
        return marketColumn;
    }

    public ColumnSpec getQuantityColumn() {
        return quantityColumn;
    }

    public ColumnSpec getAvgCostColumn() {
        return avgCostColumn;
    }

    public ColumnSpec getLastPriceColumn() {
        return lastPriceColumn;
    }

    public ColumnSpec getPnlColumn() {
        return pnlColumn;
    }

    public ColumnSpec getDailyPnlColumn() {
        return dailyPnlColumn;
    }
    
    public ColumnSpec getMarketValueColumn() {
        return marketValueColumn;
    }

    public ColumnSpec getUnrealizedColumn() {
        return unrealizedColumn;
    }
}
