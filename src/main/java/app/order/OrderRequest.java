/*
 * Builds a message of type "s", either from an account with an optional order id and wait value,
 * or by copying the request id, order id, text and failure list fields from a received message. It
 * reads the route and the account back from those copied fields.
 */
package app.order;

import messages.FixFieldMap;
import messages.Message2;
import messages.MessageProxy;
import messages.core.FixTags;

/**
 * Order request message of type "s". Built either from an incoming message proxy or from an
 * account with an optional order id and an optional integer value.
 */
public class OrderRequest extends Message2 {
    public static OrderRequest create(String accountId, Long orderId, Integer secondsToWait) {
        OrderRequest request = new OrderRequest();
        request.assignId();
        // Optional values are written only when non-null, and the account is always added after
        // them.
        if (orderId != null) {
            request.add(FixTags.orderId.write(orderId));
        }
        if (secondsToWait != null) {
            // secondsToWait is written under the conid tag.
            request.add(FixTags.conid.write(secondsToWait));
        }
        request.add(FixTags.account.toValue(accountId));
        return request;
    }

    public OrderRequest() {
        super("s");
    }

    public OrderRequest(MessageProxy proxy) {
        this();
        FixFieldMap fields = proxy.getFields();
        add(FixTags.requestId.toValue(FixTags.requestId.read(fields)));
        add(FixTags.orderId.write(FixTags.orderId.read(fields)));
        add(FixTags.text.toValue(FixTags.text.read(fields)));
        add(FixTags.failureList.toValue(FixTags.failureList.read(fields)));
    }

    public String getRoute() {
        return FixTags.text.read(this);
    }

    public String getAccount() {
        // The account is read from the failureList tag, which the proxy constructor copies.
        return FixTags.failureList.read(this);
    }

    @Override
    public boolean hasBody() {
        return true;
    }

    @Override
    public String encrypt(String plain) {
        // The plain text is passed to buildSummary, and its result is returned unchanged.
        return buildSummary(plain);
    }
}
