/*
 * Handles the reply to a login request. A reply without a request id whose read-only access field
 * is 2 clears the listener. Any other reply passes its auth message text to logUnrecognizedError.
 * Text replies and timeouts both go to logAccessError, the timeout with a translated failure text.
 */
package app.login;

import app.handlers.AbstractFixHandler;

import messages.MessageProxy;
import messages.core.FixTags;

import app.i18n.AppStrings;

public class LoginResponseHandler2 extends AbstractFixHandler {

    private final AccessErrorHandler listener;

    public LoginResponseHandler2(AccessErrorHandler handler) {
        this.listener = handler;
    }

    @Override
    protected void handleMessage(MessageProxy fix) {
        Integer accessMode = FixTags.readOnlyAccessManagement.parse(fix.getFields());
        // The null check must come before the comparison, because unboxing a null accessMode would
        // throw.
        if (!FixTags.requestId.isPresent(fix.getFields()) && accessMode != null && accessMode == 2) {
            this.listener.clear();
            return;
        }
        String reply = fix.getFields().getFieldValue(FixTags.authMessage.getTagId());
        this.listener.logUnrecognizedError(reply);
    }

    @Override
    protected void handleText(String text) {
        this.listener.logAccessError(text);
    }

    @Override
    public void onTimeout() {
        this.listener.logAccessError(AppStrings.translate(AppStrings.FAILED_BY_TIMEOUT));
    }
}
