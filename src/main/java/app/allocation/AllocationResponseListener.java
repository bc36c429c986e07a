/*
 * Turns the response to an allocation request into a call on the given callback: a message with
 * isOk false reports failure with its text, and an OK message reports success. The handleMessage
 * and handleText overrides map straight to onSuccess and onFailure.
 */
package app.allocation;

import app.LogUtils;
import app.handlers.AbstractFixHandler;
import messages.MessageProxy;
import messages.core.FixTags;

public class AllocationResponseListener extends AbstractFixHandler {
    private final LinePriceType callback;

    public AllocationResponseListener(LinePriceType callback) {
        this.callback = callback;
    }

    @Override
    public void onMessage(MessageProxy message) {
        if (!FixTags.isOk.get(message.getFields())) {
            callback.onFailure(FixTags.text.get(message.getFields()));
        } else {
            boolean v = FixTags.isOk.get(message.getFields());
            if (v) {
                callback.onSuccess();
            } else {
                LogUtils.logVerbose("can't recognize response [" + message + "]");
            }
        }
    }

    @Override
    protected void handleMessage(MessageProxy message) {
        callback.onSuccess();
    }

    @Override
    protected void handleText(String text) {
        callback.onFailure(text);
    }

}
