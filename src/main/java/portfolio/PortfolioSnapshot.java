/*
 * Keeps the rows of one portfolio keyed by conidex, in the order the conidexes first appeared.
 * parseRows turns a reply's parallel repeated fields into Row objects, apply merges such a list
 * into the map, and rows() returns a copy of the current state. apply and rows share the instance
 * lock, so a reader sees an update either not yet applied or applied in full.
 */
package portfolio;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.StringVector;
import messages.FixFieldMap;
import messages.core.FixTags;

/**
 * The rows of one portfolio, keyed by conidex. Updates replace the rows they name and keep the
 * others; a row whose position is zero or empty is removed.
 */
public class PortfolioSnapshot {

    /**
     * One portfolio row as the server formats it.
     */
    public static class Row {
        private final String conidex;
        private final String position;
        private final String marketValue;
        private final String averagePrice;
        private final String unrealizedPnl;

        Row(String conidex, String position, String marketValue, String averagePrice, String unrealizedPnl) {
            this.conidex = conidex;
            this.position = position;
            this.marketValue = marketValue;
            this.averagePrice = averagePrice;
            this.unrealizedPnl = unrealizedPnl;
        }

        public String conidex() {
            return conidex;
        }

        public String position() {
            return position;
        }

        public String marketValue() {
            return marketValue;
        }

        public String averagePrice() {
            return averagePrice;
        }

        public String unrealizedPnl() {
            return unrealizedPnl;
        }

        /**
         * A row is closed when its position is missing, empty or parses to zero once commas are
         * stripped: "0.00" closes, "1,000" reads as 1000 and stays open, and text that is not a
         * number keeps the row.
         */
        boolean isClosed() {
            if (position == null || position.isEmpty()) {
                return true;
            }
            try {
                return Double.parseDouble(position.replace(",", "")) == 0d;
            } catch (NumberFormatException e) {
                return false;
            }
        }

        @Override
        public String toString() {
            return "Row[" + conidex + ", " + position + "]";
        }
    }

    private final Long id;
    /**
     * Replacing a row keeps its place in the order; a row that is removed and later added again
     * moves to the end.
     */
    private final Map<String, Row> rows = new LinkedHashMap<>();

    public PortfolioSnapshot(Long id) {
        this.id = id;
    }

    public Long id() {
        return id;
    }

    /**
     * Reads the repeated row fields of a portfolio reply; the n-th value of each field belongs to
     * the n-th conidex.
     */
    public static List<Row> parseRows(FixFieldMap fields) {
        StringVector conidexes = fields.getGroup(FixTags.conidex.getTag());
        StringVector positions = fields.getGroup(FixTags.position.getTag());
        StringVector values = fields.getGroup(FixTags.marketValue.getTag());
        StringVector prices = fields.getGroup(FixTags.averagePrice.getTag());
        StringVector pnls = fields.getGroup(FixTags.unrealizedPnl.getTag());
        // The conidex group sets the row count. A shorter group leaves that column null, and
        // values beyond the conidex count are ignored. With 3 conidexes and 2 positions, the third
        // row gets a null position, which apply treats as closed.
        List<Row> result = new ArrayList<>(conidexes.size());
        for (int i = 0; i < conidexes.size(); i++) {
            result.add(new Row(conidexes.getString(i), at(positions, i), at(values, i), at(prices, i), at(pnls, i)));
        }
        return result;
    }

    private static String at(StringVector values, int index) {
        return index < values.size() ? values.getString(index) : null;
    }

    /**
     * Entries are applied in list order, so a later entry for the same conidex wins within one
     * update.
     */
    public synchronized void apply(List<Row> update) {
        for (Row row : update) {
            if (row.isClosed()) {
                rows.remove(row.conidex());
            } else {
                rows.put(row.conidex(), row);
            }
        }
    }

    public synchronized List<Row> rows() {
        // A copy is returned so callers can iterate it without holding the lock while apply runs.
        return new ArrayList<>(rows.values());
    }
}
