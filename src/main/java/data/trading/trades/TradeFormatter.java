package data.trading.trades;

import java.util.Calendar;
import java.util.Locale;

import app.DateUtils;
import app.execution.Execution;

/**
 * Formats the values of an execution for the trade details: the trade time as HH:mm:SS in local
 * time, and money amounts with two decimals. A value the execution lacks gives null.
 */
public final class TradeFormatter {

    private TradeFormatter() {
    }

    public static String formatTime(Execution execution, Calendar calendar) {
        String time = execution.getLastTradeTime();
        return time != null ? DateUtils.formatTimeWithSeconds(time, calendar) : null;
    }

    public static String formatCommission(Execution execution) {
        return formatAmount(execution.getCommission());
    }

    public static String formatNetAmount(Execution execution) {
        return formatAmount(execution.getNetAmount());
    }

    public static String formatRealizedPnl(Execution execution) {
        return formatAmount(execution.getRealPnl());
    }

    /**
     * 1234.5 gives "1234.50", rounded half up.
     */
    private static String formatAmount(Double value) {
        return value != null ? String.format(Locale.US, "%.2f", value) : null;
    }
}
