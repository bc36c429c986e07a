/*
 * Builds an outgoing message of type "y" with account, conid and exchange fields. The id is
 * assigned after the account is added and before the rest, and FeedModel reads it back to match
 * replies.
 */
package app.feed;

import messages.Message2;
import messages.core.FixTags;

public class RequestMessage extends Message2 {
    public RequestMessage() {
        super("y");
    }


    public static Message2 create(String account, Integer conid, String exchange) {
        RequestMessage m = new RequestMessage();
        m.add(FixTags.account.createField(account));
        m.assignId();
        m.add(FixTags.conid.createField(conid));
        m.add(FixTags.exchange.createField(exchange));
        return m;
    }
}
