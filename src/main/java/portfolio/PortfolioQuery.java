/*
 * Builds the "PQ" request, whose body is only the account id; the id is assigned in the
 * constructor, so each new instance is ready to send.
 */
package portfolio;

import messages.Message2;
import messages.core.FixTags;

/**
 * Asks which portfolio (positions holder) serves an account.
 */
public class PortfolioQuery extends Message2 {
    private final String accountId;

    public PortfolioQuery(String accountId) {
        super("PQ");
        this.accountId = accountId;
        assignId();
    }

    @Override
    protected void appendBody(StringBuffer msg) {
        FixTags.account.appendString(msg, accountId);
    }
}
