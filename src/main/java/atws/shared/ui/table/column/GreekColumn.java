/*
 * Provides the four Greek columns of the portfolio tables as small subclasses of one abstract
 * column. Each subclass picks the text shown for a position, the text shown for a copied
 * position's contract, and the market data field it needs. The shared cell holder tags and
 * decorates cells the same way for all four. Two factories map a Greek type to a configured
 * column: one for the portfolio table with text defaults, one for the partitioned table with
 * header defaults. The two differ only in the "p." or "pp." name they pass.
 */
package atws.shared.ui.table.column;

import android.view.View;
import android.widget.TextView;

import app.rows.Row;
import atws.shared.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.PriceDecorations;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ViewUtils;
import app.market.Order;
import marketdata.ColumnIds;
import pricing.MarketRecord;

/**
 * Base class for the portfolio Greeks columns.
 * Use createPortfolioGreek() or createPartitionGreek() to create the column for a Greek.
 */
public abstract class GreekColumn extends BaseColumn {

    private static final int WIDTH = ResourceLookup.getInteger(R.dimen.portfolio_greek_col_width);

    /**
     * Set once from the first header. A constructor call with no headers throws
     * ArrayIndexOutOfBoundsException. Each subclass passes exactly one header, so the title equals
     * that header.
     */
    private String m_shortName;

    @Override
    public String getTitle() {
        return m_shortName;
    }

    public GreekColumn(final String title, final String... headers) {
        // Every Greek column shares WIDTH and the value view R.id.COLUMN_4. The first argument
        // goes where BaseColumn takes its icon name.
        super(title, WIDTH, R.id.COLUMN_4, headers);
        m_shortName = headers[0];
    }

    @Override
    protected CellHolder newCellHolder(final View convert) {
        return new CellHolder(convert, getValueColumn(), getCellStyle()) {
            @Override
            protected String getText3(Order position) {
                // A copied position shows its contract's quote text, or "" without a contract; any
                // other position shows getPositionText. The result is tagged on the view under
                // "GREEK_COLUMN" each time.
                String text3 = GreekColumn.this.getCellText(position);
                ViewUtils.setViewTag(convert, text3, "GREEK_COLUMN");
                return text3;
            }

            @Override
            protected void bindCell(Row row, int idx) {
                TextView textView3 = getTextView();
                // Decoration is applied before the base binding. Rows without a position, meaning
                // selected rows or rows that are not Records, decorate with "".
                PriceDecorations.decorate(toAtRow(row), textView3, getCellText(row));
                super.bindCell(row, idx);
            }
        };
    }

    public static TableColumn<? extends Row> createPortfolioGreek(final atws.shared.ui.table.GreekColumn.GreekType greekType) {
        // Stays null for any type not matched below, so such a type returns null to the caller.
        // For example, THETA yields a ThetaColumn named "p.theta" with text defaults.
        TableColumn ortColumn = null;
        switch (greekType) {
            case DELTA:
                ortColumn = applyTextDefaults(new DeltaColumn("p.delta"));
                break;
            case THETA:
                ortColumn = applyTextDefaults(new ThetaColumn("p.theta"));
                break;
            case GAMMA:
                ortColumn = applyTextDefaults(new GammaColumn("p.gamma"));
                break;
            case VEGA:
                ortColumn = applyTextDefaults(new VegaColumn("p.vega"));
                break;
            default:
                break;
        }
        return ortColumn;
    }

    public static TableColumn<? extends Row> createPartitionGreek(final atws.shared.ui.table.GreekColumn.GreekType greekType) {
        // Same mapping as createPortfolioGreek, but with "pp." names and header defaults; an
        // unmatched type again returns null.
        TableColumn ortColumn = null;
        switch (greekType) {
            case DELTA:
                ortColumn = applyHeaderDefaults(new DeltaColumn("pp.delta"));
                break;
            case THETA:
                ortColumn = applyHeaderDefaults(new ThetaColumn("pp.theta"));
                break;
            case GAMMA:
                ortColumn = applyHeaderDefaults(new GammaColumn("pp.gamma"));
                break;
            case VEGA:
                ortColumn = applyHeaderDefaults(new VegaColumn("pp.vega"));
                break;
            default:
                break;
        }
        return ortColumn;
    }

    /**
     * Package-private, so outside this package these columns come only from the two factories.
     * Each subclass pairs one resource header with a single data key.
     */
    static class VegaColumn extends GreekColumn {

        public VegaColumn(final String iconSmart) {
            super(iconSmart, ResourceLookup.getString(R.string.VEGA_COLUMN));
        }

        @Override
        public String getPositionText(Order position) {
            return position.getRoute();
        }

        @Override
        public String getQuoteText(MarketRecord contract) {
            return contract.getVega();
        }

        @Override
        public Integer[] getDataKeys() {
            return new Integer[] {ColumnIds.VEGA};
        }
    }

    /**
     * Differs from its siblings only in the header, the two text getters and the GAMMA data key.
     */
    static class GammaColumn extends GreekColumn {

        public GammaColumn(final String iconSmart) {
            super(iconSmart, ResourceLookup.getString(R.string.GAMMA_COLUMN));
        }

        @Override
        public String getPositionText(Order position) {
            return position.getSeriesGroup();
        }

        @Override
        public String getQuoteText(MarketRecord contract) {
            return contract.getPrimaryExchange();
        }

        @Override
        public Integer[] getDataKeys() {
            return new Integer[] {ColumnIds.GAMMA};
        }
    }

    /**
     * Differs from its siblings only in the header, the two text getters and the THETA data key.
     */
    static class ThetaColumn extends GreekColumn {

        public ThetaColumn(final String iconSmart) {
            super(iconSmart, ResourceLookup.getString(R.string.THETA_COLUMN));
        }

        @Override
        public String getPositionText(Order position) {
            return position.getLot();
        }

        @Override
        public String getQuoteText(MarketRecord contract) {
            return contract.getCategory();
        }

        @Override
        public Integer[] getDataKeys() {
            return new Integer[] {ColumnIds.THETA};
        }
    }

    /**
     * Differs from its siblings only in the header, the two text getters and the DELTA data key.
     */
    static class DeltaColumn extends GreekColumn {

        public DeltaColumn(final String iconSmart) {
            super(iconSmart, ResourceLookup.getString(R.string.DELTA_COLUMN));
        }

        @Override
        public String getPositionText(Order position) {
            return position.getSeries();
        }

        @Override
        public String getQuoteText(MarketRecord contract) {
            return contract.getExchange();
        }

        @Override
        public Integer[] getDataKeys() {
            return new Integer[] {ColumnIds.DELTA};
        }
    }
}
