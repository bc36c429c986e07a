/*
 * Passes protocol replies on to an OrderCallback. Parsed replies become preview details, bare text
 * becomes an error, and a timeout becomes a translated warning.
 */
package app.order.callback;

import app.handlers.AbstractFixHandler;
import app.i18n.AppStrings;
import messages.MessageProxy;

public class OrderCallbackAdapter extends AbstractFixHandler {

    private final OrderCallback listener;

    public OrderCallbackAdapter(OrderCallback listener) {
        this.listener = listener;
    }

    @Override
    protected void handleMessage(MessageProxy message) {
        listener.onPreview(new OrderPreviewMessage.OrderPreviewDetails(message));
    }

    /**
     * Text that arrives with a full reply goes through the base handling first, and the same reply
     * is then also turned into preview details.
     */
    @Override
    protected void dispatchText(String orderId, MessageProxy message) {
        super.dispatchText(orderId, message);
        handleMessage(message);
    }

    @Override
    protected void handleText(String text) {
        listener.onError(text);
    }

    @Override
    public void onTimeout() {
        listener.onWarning(AppStrings.translate(AppStrings.FAILED_BY_TIMEOUT));
    }
}
