/*
 * Wraps one Execution as a trades table row and derives its display text from it: description,
 * detail line, formatted time, side color, key and per-column cell values. DayHeaderRow is a row
 * with no execution that carries a title and a mask and reports itself as not a trade row. The
 * adapters use it for day headers and empty-list placeholders.
 */
package atws.activity.trades;

import android.content.Context;

import app.DateUtils;
import app.LogUtils;

import atws.shared.columns.Flag;
import atws.shared.app2.LabelFormatter;
import atws.shared.ui.table.ExpanderCell;
import atws.shared.util.ViewUtils;

import app.rows.ContractRow;
import app.rows.Row;

import java.util.Calendar;

import pricing.OrderSide;

import app.session.ServerRecord;

import app.execution.Execution;
import app.execution.ExecutionProvider;

public class TradesTableRow extends Row<ExpanderCell, ServerRecord> implements ExecutionProvider, LabelFormatter {
    private final Execution trade;
    private final OrderSide securityType;
    /**
     * Created once when the class is initialized and shared by every row as the reference time for
     * formatting.
     */
    private static final Calendar now = Calendar.getInstance();
    /**
     * Set only when symbol and description are combined; otherwise the description is worked out
     * again on each call.
     */
    private String cachedTitle;

    @Override
    public Execution getExecution() {
        return trade;
    }

    public OrderSide getSecurityType() {
        return securityType;
    }

    public TradesTableRow(Execution trade) {
        this.trade = trade;
        // Null for header rows and for trades without a side; otherwise looked up from the side
        // code.
        securityType = trade != null && trade.getSide() != null ? OrderSide.fromCode(trade.getSide()) : null;
    }

    @Override
    public String getDescription() {
        if (!LogUtils.isEmpty(cachedTitle)) return cachedTitle;
        if (trade == null) return null;
        String desc1 = trade.getContractDescription1();
        String result = trade.getSymbol();
        // An empty first description yields the bare symbol. Symbol and description are joined, as
        // SYM and DESC giving "SYM DESC", only when the symbol is non-empty and
        // ContractRow.matchesAccount accepts the security type; otherwise the description alone is
        // returned.
        if (LogUtils.isEmpty(desc1)) return result;
        if (LogUtils.isNotEmpty(result) && ContractRow.matchesAccount(trade.getSecurityType())) {
            cachedTitle = result + " " + desc1;
            return cachedTitle;
        }
        return desc1;
    }

    /**
     * Like the formatted date, color and key, this reads the trade without a null check, so it
     * applies to trade rows only.
     */
    public CharSequence getDetail() {
        final String desc2 = trade.getContractDescription2();
        // An empty second description falls back to the listing exchange.
        if (LogUtils.isEmpty(desc2)) {
            return trade.getListingExchange();
        }
        return desc2;
    }

    public String getFormattedDate() {
        return DateUtils.formatTimeWithSeconds(trade.getLastTradeTime(), now);
    }

    public int getTypeColor(Context context) {
        return ViewUtils.getSideColor(trade.getSide(), context);
    }

    public String getTradeKey() {
        return trade.getExecutionId();
    }

    @Override
    public String toString() {
        return "TradesTableRow[" + getDescription() + ", TradeRow=" + isTradeRow() + "]";
    }

    public boolean isTradeRow() {
        return true;
    }

    @Override
    public String getCellText(int columnId, Flag flag) {
        // Header rows have no trade and give null for every column.
        return trade != null ? trade.getFieldValue(columnId) : null;
    }

    public static class DayHeaderRow extends TradesTableRow {
        private String title;
        private int mask;

        public String getTitle() {
            return title;
        }

        DayHeaderRow(String title) {
            super(null);
            this.title = title;
            // Mask 0 marks a plain header, as used by the empty-list placeholder.
            this.mask = 0;
        }

        DayHeaderRow(String title, int flags) {
            this(title);
            // The grouped adapter passes 1 for its day headers.
            mask = flags;
        }

        @Override
        public boolean isTradeRow() {
            return false;
        }

        public int getMask() {
            return mask;
        }
    }
}
