package orders;

import messages.Message2;
import messages.core.FixTags;

/**
 * Asks for the notice the exchange attaches to orders of one contract (named by its conidex),
 * for the given account; without an account the session's default account is meant.
 */
public class OrderNoticeRequest extends Message2 {
    private final String conidex;
    private final String account;

    private OrderNoticeRequest(String conidex, String account) {
        super("ON");
        this.conidex = conidex;
        this.account = account;
    }

    public static OrderNoticeRequest create(String conidex, String account) {
        OrderNoticeRequest request = new OrderNoticeRequest(conidex, account);
        request.assignId();
        return request;
    }

    @Override
    protected void appendBody(StringBuffer msg) {
        FixTags.conidex.appendString(msg, conidex);
        if (account != null) {
            FixTags.account.appendString(msg, account);
        }
    }
}
