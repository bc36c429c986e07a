package trades;

import messages.Message2;
import messages.core.FixTags;

/**
 * Requests the executions of the last given number of days for an account.
 */
public class TradeRequest extends Message2 {
    private final String account;
    private final int days;

    public TradeRequest(String account, int days) {
        super("TR");
        this.account = account;
        this.days = days;
        assignId();
    }

    @Override
    protected void appendBody(StringBuffer msg) {
        FixTags.account.appendString(msg, account);
        FixTags.tradesDays.appendInt(msg, days);
    }
}
