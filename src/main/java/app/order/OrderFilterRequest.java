/*
 * Builds the order-filter subscription message. The type code is "ll" when the server id is
 * non-empty and "l" otherwise. The body comes from an anonymous subclass that always writes the
 * account and then writes each optional filter only when it is set. The parameters are captured as
 * finals and read whenever appendBody runs, not when the request is built.
 */
package app.order;

import contract.ComboContract;
import marketdata.Bitmask;
import messages.Message2;
import messages.core.FixTags;

import static app.LogUtils.isNotEmpty;

public class OrderFilterRequest extends Message2 {

    private OrderFilterRequest(final boolean hasServerId) {
        super(hasServerId ? "ll" : "l");
    }

    public static Message2 buildRequest(final String account,
                                        final ComboContract contract,
                                        final Long orderId,
                                        final boolean isAllOrderStatus,
                                        final String symbol,
                                        final long infoFlags,
                                        final Bitmask dataFlags,
                                        final String orderAction,
                                        final String appServerId) {

        final Message2 answer = new OrderFilterRequest(isNotEmpty(appServerId)) {

            @Override
            public void appendBody(final StringBuffer stringbuffer) {
                // Always written, even when empty; the unsubscribe path in LiveOrdersProcessor
                // sends "" here.
                FixTags.account.appendValue(stringbuffer, account);

                if (contract != null) {
                    FixTags.conidex.appendValue(stringbuffer, contract.getFullName());
                }
                // A non-null orderId narrows the subscription to that single order.
                if (orderId != null) {
                    FixTags.orderId.appendValue(stringbuffer, orderId);
                }
                if (isAllOrderStatus) {
                    FixTags.orderStatus.appendValue(stringbuffer, "ALL");
                }
                if (symbol != null) {
                    FixTags.symbol.appendValue(stringbuffer, symbol);
                }
                // A negative value, such as the -1L that callers pass, means no info-flag filter;
                // zero is still sent.
                if (infoFlags >= 0L) {
                    FixTags.orderInfoFlags.appendValue(stringbuffer, new Long(infoFlags));
                }
                // Written only when Bitmask.isSet accepts the mask, and sent as base64 text.
                if (Bitmask.isSet(dataFlags)) {
                    FixTags.dataFlagsExtended.appendValue(stringbuffer, Bitmask.toBase64(dataFlags));
                }
                if (orderAction != null) {
                    FixTags.orderInfoOrderAction.appendValue(stringbuffer, orderAction);
                }
                if (appServerId != null) {
                    FixTags.serverId.appendValue(stringbuffer, appServerId);
                }
            }
        };

        // The id is assigned once, after the anonymous instance exists.
        answer.assignId();

        return answer;
    }

}
