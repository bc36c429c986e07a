package portfolio;

import messages.Message2;
import messages.core.FixTags;

/**
 * Requests the statement of an account for a period (such as "1D", "1M").
 */
public class StatementRequest extends Message2 {
    private final String accountId;
    private final String period;

    public StatementRequest(String accountId, String period) {
        super("ST");
        this.accountId = accountId;
        this.period = period;
        assignId();
    }

    @Override
    protected void appendBody(StringBuffer msg) {
        FixTags.account.appendString(msg, accountId);
        FixTags.timePeriod.appendString(msg, period);
    }
}
